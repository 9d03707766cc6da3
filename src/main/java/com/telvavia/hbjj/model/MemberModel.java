/*
 * Reads the member id and secret key kept in the "member" preferences, and builds signed request
 * parameters from them. Each login check and each parameter build re-reads both values from
 * storage, and overwrites SecretKey and SerialNum on the way. When either value is missing or
 * empty, a dialog that cannot be cancelled sends the user to MemberActivity. getLoginParams and
 * getLoginParamsString URL-encode "mid=..&SecretKey=..&" plus the caller's string, encrypt it with
 * BaseAuthCode, and sign a fresh serial number joined to the key. loginout clears both stored
 * values.
 */
package com.telvavia.hbjj.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvavia.hbjj.MemberActivity;
import com.telvavia.hbjj.base.BaseAuthCode;
import com.telvavia.hbjj.base.StringWidthWeightRandom;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class MemberModel {
	
	/**
	 * Used by every method that takes no context, and by tologin from the parameter builders,
	 * where it must be an Activity.
	 */
	public Context mContext;
	public  String SerialNum;
	/**
	 * Holds whatever the last login check or parameter build read, so it can be null after a
	 * failed check.
	 */
	public  String SecretKey;

	/**
	 * This class only adds entries, on successful checks, and never removes them.
	 */
	public HashMap<String,String> memberMap=new HashMap<String,String>();
	
    public MemberModel(Context c){
		mContext=c;

		
	}
	/**
	 * True only when mid and SecretKey are both stored and non-empty. Mode 0 is MODE_PRIVATE.
	 */
	public boolean LoginStatus(Context c){
		boolean _LoginStatus=false;
		
		SharedPreferences memberdata = c.getSharedPreferences("member", 0);
    	String mid = memberdata.getString("mid", null);
    	SecretKey= memberdata.getString("SecretKey", null);
		if(!(mid==null || mid.length()<=0 || SecretKey==null || SecretKey.length()<=0)){
			memberMap.put("mid", mid);
			memberMap.put("SecretKey", SecretKey);
			_LoginStatus=true;
		}
		return _LoginStatus;
	}
	
	public boolean LoginStatus(){
		boolean _LoginStatus=false;
		
		SharedPreferences memberdata = mContext.getSharedPreferences("member", 0);
    	String mid = memberdata.getString("mid", null);
    	SecretKey= memberdata.getString("SecretKey", null);
		if(!(mid==null || mid.length()<=0 || SecretKey==null || SecretKey.length()<=0)){
			memberMap.put("mid", mid);
			memberMap.put("SecretKey", SecretKey);
			_LoginStatus=true;
		}
		return _LoginStatus;
	}
	
    /**
     * Returns authString, SerialNum and sign, or null when logged out (after the dialog) or when
     * encoding fails. Example: mid 7, key K and authString "a=1" give "mid=7&SecretKey=K&a=1",
     * which is URL-encoded and then encrypted.
     */
    public  HashMap<String,String> getLoginParams(String authString){
    	HashMap<String, String> urlParams = new HashMap<String,String>();
    	if(LoginStatus(mContext)){							
    		BaseAuthCode baseAuthCode=new BaseAuthCode(mContext);
        	SharedPreferences memberdata = mContext.getSharedPreferences("member", 0);
	    	String mid = memberdata.getString("mid", null);
	    	SecretKey= memberdata.getString("SecretKey", null);
	    	// A new serial on each call makes each sign different.
	    	SerialNum=getSerialNum();
	    	String auth="mid="+mid+"&SecretKey="+SecretKey+"&"+authString;
			try {
				urlParams.put("authString", baseAuthCode.keyEncrypt(URLEncoder.encode(auth, "UTF-8"), null));
				urlParams.put("SerialNum", SerialNum);
				urlParams.put("sign", baseAuthCode.getSign(SerialNum + SecretKey));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				urlParams=null;
			}
		}else{
			tologin(mContext);
			urlParams=null;
		}
		return urlParams;
    }
    
    /**
     * Same steps as getLoginParams, but it joins the three values into a form string and gives an
     * empty string where that method gives null.
     */
    public String getLoginParamsString(String authString){
    	StringBuffer returnString=new StringBuffer();
    	if(LoginStatus(mContext)){							
    		BaseAuthCode baseAuthCode=new BaseAuthCode(mContext);
        	SharedPreferences memberdata = mContext.getSharedPreferences("member", 0);
	    	String mid = memberdata.getString("mid", null);
	    	SecretKey= memberdata.getString("SecretKey", null);
	    	SerialNum=getSerialNum();
	    	String auth="mid="+mid+"&SecretKey="+SecretKey+"&"+authString;
			try {
				returnString.append("authString=");
				returnString.append(baseAuthCode.keyEncrypt(URLEncoder.encode(auth, "UTF-8"), null));
				returnString.append("&SerialNum=");
				returnString.append(SerialNum);
				returnString.append("&sign=");
				returnString.append(baseAuthCode.getSign(SerialNum + SecretKey));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				returnString.append("");
			}
		}else{
			tologin(mContext);
			returnString.append("");
		}
    	return returnString.toString();
    }
    
    
    /**
     * Shows the login dialog as a side effect when it returns false.
     */
    public boolean checkLogin(){
		boolean _LoginStatus=false;
		
		
		if(LoginStatus(mContext)){							
    		_LoginStatus=true;
		}else{
			tologin(mContext);
		}

		return _LoginStatus;
	}
    
    
	/**
	 * The parameter hides the field. The only button starts MemberActivity and casts the context
	 * to Activity to close it, so a non-Activity context throws a ClassCastException here.
	 */
	public void tologin(final Context mContext){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle("很抱歉！").setMessage("您未登录，请先设置用户").setCancelable(false).setPositiveButton("设置用户", // 确认按钮
            new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					Intent intent = new Intent(mContext, MemberActivity.class);
					mContext.startActivity(intent);
					((Activity) mContext).finish();
				}				
          })
          ;
		
        AlertDialog ad = builder.create();
        ad.show();
	}
	
    
    
	
	/**
	 * The current millisecond count followed by five random characters.
	 */
	public static String getSerialNum(){
		StringWidthWeightRandom r = new StringWidthWeightRandom(null);
	    return System.currentTimeMillis() + r.getNextString(5);
	}
	
	 /**
	  * A 25-character random string. Nothing in this file calls it.
	  */
	 public static String getMemberKey(){
		 return StringWidthWeightRandom.getRandomString(25);
	 }
	 
	 /**
	  * putString with null removes the key, so every later login check returns false. commit
	  * writes before returning.
	  */
	 public void loginout(){
		 SharedPreferences memberdata = mContext.getSharedPreferences("member", 0);
		 SharedPreferences.Editor sharedata = memberdata.edit();
		 sharedata.putString("mid", null);
		 sharedata.putString("SecretKey", null);
		 sharedata.commit();
	 }
	

}
