/*
 * Wraps the native JdcAuth routine and a member key store. getJdcAuthCode and getSign both pass
 * their string and the stored Context to the native stringFromJNI. The key methods read and write
 * the private "member" preferences. The RSA helpers delegate to Service, falling back to
 * L.base.pubKey or the stored private key when given null.
 */
package com.telvavia.hbjj.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvavia.RSA509.Service;

import java.util.Map;

public class BaseAuthCode {
	
	static{
		// Runs once when the class is first loaded, so the library is bound before any
		// stringFromJNI call; if it cannot be found, class initialization fails.
		System.loadLibrary("JdcAuth");
	}
	
	public Context mContext;
	
	public BaseAuthCode(Context c){
		this.mContext=c;
	}
	
	public String getJdcAuthCode(String hphm){
		String authCode=this.stringFromJNI(hphm,this.mContext);
		return authCode;
	}
	
	public String getSign(String data) {
		return this.stringFromJNI(data,this.mContext);
	}
	
	public Boolean checkMemberKey() {
        SharedPreferences sharedata = this.mContext.getSharedPreferences("member", Context.MODE_PRIVATE);
        if (sharedata.contains("SecretKey")) {
            String SecretKey = sharedata.getString("SecretKey", null);
            // Null, empty or one-character values count as no key, so only a stored value of two
            // or more characters returns true.
            if (SecretKey != null && SecretKey.length() > 1) {
                return true;
            }
        }
		return false;
    }

    public String getPriKey() {
        SharedPreferences sharedata = this.mContext.getSharedPreferences("member", Context.MODE_PRIVATE);
        if (sharedata.contains("priKey")) {
            String PriKey = sharedata.getString("priKey", null);
            if (PriKey != null && PriKey.length() > 1) {
                return PriKey;
            }
        }
		return null;
    }

    public void setMemberKey( String SecretKey, String mid) {
        SharedPreferences.Editor sharedata = this.mContext.getSharedPreferences("member", Context.MODE_PRIVATE).edit();
        // Values shorter than two characters are skipped and any earlier stored value stays; the
        // secret is written under both "SecretKey" and "authcode".
        if (SecretKey != null && SecretKey.length() > 1) {
        	sharedata.putString("SecretKey", SecretKey);
        	sharedata.putString("authcode", SecretKey);
		}
        if (mid!=null && mid.length() > 1) {
        	sharedata.putString("mid", mid);
		}
        sharedata.commit();
    }
	
	public Map<String,String> getRsaKey(){
		return Service.genKeyPair();
	}
    
    public String keyEncrypt(String data,String pubKey){
    	if(pubKey==null){
    		pubKey=L.base.pubKey;
    	}
    	return Service.publicEncrypt(data, pubKey);
    }
    
    public String keySign(String data,String priKey){
    	if(priKey==null){
    		// Falls back to the stored "priKey", which comes back null when none of at least two
    		// characters is saved, and that null is then passed on to sign.
    		priKey=getPriKey();
    	}
    	return Service.sign(data, priKey);
    }
	
	public native String stringFromJNI(String hphm,Context context);
}
