/*
 * Runs the login, registration and member-centre screens inside one activity by swapping its
 * content view, and edits the member profile and face photo. Each form posts through
 * doPostTaskAsync with a task id, and doTaskComplete switches on that id to parse the JSON reply,
 * save fields to the "member" and "data" SharedPreferences, and redraw the screen. The SecretKey
 * and SerialNum fields carry values from the submit handler to the matching result. The face photo
 * goes from the camera or gallery to a crop request and then to a temp file, which the profile
 * edit uploads.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseAuthCode;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.ImageTools;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.PictureUtil;
import com.telvavia.hbjj.extend.CircleImageView;
import com.telvavia.hbjj.extend.Regular;
import com.telvavia.hbjj.model.MemberModel;
import com.telvavia.hbjj.sqllite.MemberSqlite;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberActivity extends BaseUi implements OnClickListener {
	/**
	 * Task ids passed to doPostTaskAsync and matched in doTaskComplete, so the four values must
	 * stay distinct.
	 */
	private final int LOGIN = 1;
	private final int REGISTER = 2;
	private final int CHECKLOGIN = 10;
	private final int EDITMEMBER = 11;
	
	private MemberSqlite dbMember = new MemberSqlite(this);
	private String username;
	private String nickname;
	/**
	 * Defaults let memberCenter and userinfo fill text views without nulls when the reply omits
	 * phone or city; absent keys keep the previous value.
	 */
	private Integer jifen = 0;
	private String email = "";
	private String phone = "";
	private String city = "";
	
	/**
	 * Created anew on each face tap and dismissed in onActivityResult once a picture comes back.
	 */
	PhotoDialogAnimation photoDialog = null;
	private String pubKey = null;
	private String priKey = null;
	/**
	 * Generated in onClick before a login or register post and read again in doTaskComplete, so
	 * they must survive until the reply arrives.
	 */
	private String SecretKey = null;
	private String SerialNum = null;

	/**
	 * Set at the end of onCreate and cleared at the end of onResume, so the first resume after
	 * creation skips the login check; later resumes, such as returning from another activity, run
	 * it.
	 */
	private Boolean onflag = false;

	/**
	 * Set by getImageToView after a crop; when true, the edit submit attaches the temp face file.
	 */
	private Boolean faceChange = false;
	/**
	 * Set by a successful login, register or edit, so the back key returns result code 10 to the
	 * caller.
	 */
	private Boolean memberinfoChange = false;
 	/**
 	 * Request codes for onActivityResult; the crop uses the literal 2, so these must not take that
 	 * value.
 	 */
 	private static final int TAKE_PICTURE = 3;
	private static final int CHOOSE_PICTURE = 4;

	LinkedList<HashMap<String, Object>> list;
	HashMap<String, Object> map;
	/**
	 * Builds the request parameters and holds the SerialNum that an EDITMEMBER reply must echo.
	 */
	MemberModel memberModel = new MemberModel(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is locked before super.onCreate, so the first layout is built in that
		// orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// Extra "a" picks the first screen; without extras or without that key, user() decides
		// from the stored credentials.
		if (bundle != null && bundle.containsKey("a") ) {
			String action = bundle.getString("a");
			if (action.equals("register")) {
				register();
			} else if (action.equals("login")) {
				login();
			}
		} else {
			user();
		}

		onflag = true;
	}
	
 	@Override
	public void onResume() {
		super.onResume();
		
		// On a later resume, a missing or empty stored mid sends the user to the login screen;
		// loginout writes "" rather than removing the key, and the length check catches that.
		if (!onflag) {
			SharedPreferences sharedata =this.getSharedPreferences("member", 0);
			String mid = sharedata.getString("mid", null);
			sharedata.getString("SecretKey", null);
			if (mid == null || mid.length() <= 0) {
				login();
			}
		}

		onflag = false;
	}

 	@Override
 	public void onDestroy() {
 		// The key fields are cleared so the next activity instance starts with none in memory.
 		super.onDestroy();
 		pubKey = null;
 		priKey = null;
 		SerialNum = null;
 	}
	
	/**
	 * Shows the member centre only when the stored mid and SecretKey are both non-empty, then
	 * posts a CHECKLOGIN request whose reply is handled in doTaskComplete; otherwise it shows the
	 * login form.
	 */
	public void user() {
		SharedPreferences sharedata =this.getSharedPreferences("member", 0);
    	String mid = sharedata.getString("mid", null);
    	SecretKey = sharedata.getString("SecretKey", null);
    	
    	if (mid != null && mid.length() > 0 &&
    			SecretKey != null && SecretKey.length() > 0) {
    		setContentView(R.layout.activity_member_center);
        	setTopTitle("会员中心");
        	((Button) this.findViewById(R.id.checkedit)).setVisibility(View.INVISIBLE);
        	HashMap<String, String> urlParams = memberModel.getLoginParams(null);
        	doPostTaskAsync(CHECKLOGIN, L.url.memberLogin, urlParams);
    	} else {
    		login();
    	}
	}

	/**
	 * Fills the profile layout from the current fields; the nickname row opens SetDefaultActivity
	 * with the current nickname, and the logout button goes through the confirm dialog.
	 */
	public void userinfo() {
		setContentView(R.layout.activity_member);
    	setTopTitle("用户中心");
    	
    	TextView reg_username = (TextView) findViewById(R.id.reg_username);
    	reg_username.setText(username);
    	TextView reg_email = (TextView) findViewById(R.id.reg_email);
    	reg_email.setText(email);
    	TextView user_jifen = (TextView) findViewById(R.id.jifen);
    	user_jifen.setText(String.valueOf(jifen));

    	TextView user_nickname = (TextView) findViewById(R.id.nickname);
    	user_nickname.setText(nickname);
    	LinearLayout nicknamebox = (LinearLayout) findViewById(R.id.nicknamebox);
    	nicknamebox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberActivity.this, SetDefaultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("n", 3);
				bundle.putString("v", nickname);
				intent.putExtras(bundle);
				startActivity(intent);
			}
    	});
    	
		Button loginout = (Button) findViewById(R.id.loginout);
		loginout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loginout();
			}
		});
	}
	
	/**
	 * Fills the member centre from a reply; email, username and nickname are required, and a
	 * missing key throws JSONException up to doTaskComplete's catch, which shows a toast.
	 */
	public void memberCenter(JSONObject jsonObject) throws JSONException {
    	setContentView(R.layout.activity_member_center);
    	setTopTitle("会员中心");

		String.valueOf(jsonObject.getInt("mid"));
		email = jsonObject.getString("email");
		username = jsonObject.getString("username");
		nickname = jsonObject.getString("nickname");

		// The optional phone and city are also copied into "data" under "phone" and "hbcityid";
		// commit runs even when neither key is present.
		SharedPreferences.Editor sharedata = this.getSharedPreferences("data", 0).edit();
		if (jsonObject.has("phone")) {
			phone = jsonObject.getString("phone");
			sharedata.putString("phone", phone);
		}
		if (jsonObject.has("city")) {
			city = jsonObject.getString("city");
			sharedata.putString("hbcityid", city);
		}
		sharedata.commit();

		final CircleImageView image_face = (CircleImageView) this.findViewById(R.id.image_face);
		// The face is loaded only for a non-empty value; otherwise the view keeps its layout
		// image.
		if (jsonObject.has("face")) {
			String face = jsonObject.getString("face");
			if (face != null && face.length() > 0) {
				image_face.setDefaultPath("thumbface");
				image_face.setImageUrl(face);
			}
		}

    	((TextView) this.findViewById(R.id.edit_username)).setText(username);
    	((TextView) this.findViewById(R.id.edit_nickname)).setText(nickname);
    	((EditText) this.findViewById(R.id.edit_phone)).setText(phone);
		((EditText) this.findViewById(R.id.edit_email)).setText(email);

    	// Selects the spinner row whose index in hebei_city_id matches city; for example, if city
    	// equals arrCityID[3], row 3 is selected. The spinner rows must therefore line up with
    	// that array, as the submit handler also assumes.
    	final Resources res = getResources();
		final String[] arrCityID = res.getStringArray(R.array.hebei_city_id);
		if (city != null && city.length() > 0) {
			for (int i=0;i<arrCityID.length;i++) {
				if (arrCityID[i].equals(city)) {
		    		((Spinner) this.findViewById(R.id.edit_city)).setSelection(i);
				}
			}
		}

    	((ImageView) this.findViewById(R.id.change)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				login();
			}
		});
        
		image_face.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is placed at offset 0,0, so windowDeploy pins it full-width to the
				// bottom edge.
				photoDialog = new PhotoDialogAnimation(MemberActivity.this);
				DisplayMetrics metric = new DisplayMetrics();
		    	getWindowManager().getDefaultDisplay().getMetrics(metric);
				
				photoDialog.showDialog(R.layout.dialog_photo, 0, 0);
				
				Button takephoto = (Button) photoDialog.findViewById(R.id.takephoto);
				takephoto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				        // The camera writes its image to a_memberface.jpg under thumbface, and the
				        // TAKE_PICTURE result crops that same file.
				        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageTools.rootPath()+"/thumbface/a_memberface.jpg")));
				        startActivityForResult(cameraintent, TAKE_PICTURE);
					}
				});
				Button photos = (Button) photoDialog.findViewById(R.id.photos);
				photos.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The gallery returns the chosen image's Uri, which the CHOOSE_PICTURE
						// case passes to the crop.
						Intent photointent = new Intent(Intent.ACTION_GET_CONTENT);
				        photointent.setType("image/*");
				        startActivityForResult(photointent, CHOOSE_PICTURE);
					}
				});
				Button cancel = (Button) photoDialog.findViewById(R.id.cancel);
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						photoDialog.dismiss();
					}
				});
			}
		});

    	Button editpasswd = (Button) this.findViewById(R.id.editpasswd);
    	editpasswd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MemberActivity.this, MemberEditPasswdActivity.class));
			}
		});

        Button checkedit = (Button) this.findViewById(R.id.checkedit);
        checkedit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int cityid;
				// Reads all fields, then validates nickname, phone, email and city in that order;
				// the first failure shows a toast and stops.
				phone = ((EditText) MemberActivity.this.findViewById(R.id.edit_phone)).getText().toString();
				email = ((EditText) MemberActivity.this.findViewById(R.id.edit_email)).getText().toString();
				nickname = ((EditText) MemberActivity.this.findViewById(R.id.edit_nickname)).getText().toString();
				// The selected item id is used as an index into hebei_city_id.
				cityid = (int)((Spinner) MemberActivity.this.findViewById(R.id.edit_city)).getSelectedItemId();

				final String[] arrCityID = res.getStringArray(R.array.hebei_city_id);
				// city is assigned before the checks, so it changes even when a check below fails.
				city = arrCityID[cityid];
				if (!Regular.checkNickname(nickname)){
					toast("真实姓名格式2-20字符");
				} else if (!Regular.checkPhone(phone)) {
					toast("手机号格式错误");
				} else if (!Regular.checkEmail(email)) {
					toast("邮箱格式错误");
				} else if (!Regular.checkInteger(arrCityID[cityid])) {
					toast("请选择城市");
				} else {
					HashMap<String, String> urlParams = memberModel.getLoginParams(null);
					urlParams.put("phone", phone);
					urlParams.put("email", email);
	    			urlParams.put("nickname", nickname);
					urlParams.put("city", arrCityID[cityid]);
					// Only a newly cropped face is uploaded, read back from the temp file and
					// encoded to a string by PictureUtil.
					if (faceChange) {
						Bitmap photo = ImageTools.getPhotoFromSDCard("thumbface", "temp_memberface.jpg");
						String faceString = PictureUtil.bitmapToString(photo);
						urlParams.put("face", faceString);
					}
					doPostTaskAsync(EDITMEMBER, L.url.memberedit, urlParams);
				}
			}
		});
	}

	/**
	 * Shows the registration form; the top-right button switches to login, and submit is handled
	 * by this activity's onClick.
	 */
	public void register() {
    	setContentView(R.layout.activity_member_register);
    	setTopTitle("用户注册");
    	
    	TextView topRightBtn = (TextView) findViewById(R.id.topRightBtn);
    	topRightBtn.setText("登录");
    	topRightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				login();
			}
		});

		Button submit = (Button) this.findViewById(R.id.register_submit);
		submit.setOnClickListener(MemberActivity.this);
	}

	/**
	 * Shows the login form; the top-right button switches to registration, and submit goes to
	 * onClick as login_submit.
	 */
	public void login() {
		setContentView(R.layout.activity_member_login);
    	setTopTitle("用户登录");

    	TextView topRightBtn = (TextView) findViewById(R.id.topRightBtn);
    	topRightBtn.setText("注册");
    	topRightBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				register();
			}
		});

    	TextView note = (TextView) this.findViewById(R.id.note);
    	note.setText("\t\t如果您已经在河北公安交管网或者爱车俱乐部注册 可直接登录");
    	
		Button submit = (Button) this.findViewById(R.id.login_submit);
		submit.setOnClickListener(MemberActivity.this);
	}
	
	/**
	 * 退出
	 */
	public void loginout() {
		// The dialog cannot be cancelled, so the user must pick a button; logging out clears mid
		// and authcode to empty strings and leaves the other stored profile keys in place.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("河北交警提示您：").setCancelable(false)
		.setMessage("确定要退出当前用户登录？")
		.setNegativeButton("继续操作", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton("退出登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SharedPreferences.Editor sharedata = MemberActivity.this.getSharedPreferences("member", 0).edit();
				sharedata.putString("mid", "");
				sharedata.putString("authcode", "");
				sharedata.commit();
				login();
			}
		});
		Dialog dialog = alertBuilder.create();
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled: it sets result 10 if member data changed, then
		// finishes; the event still reaches super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (memberinfoChange) {
				setResult(10, new Intent());
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("CutPasteId")
	@Override
	public void onClick(View v) {
		// Handles the two submit buttons that register() and login() attach to this listener.
		switch (v.getId()) {
		case R.id.login_submit:
			EditText edit_username = (EditText) this.findViewById(R.id.edit_username);
			username = edit_username.getText().toString();
	    	EditText edit_passwd = (EditText) this.findViewById(R.id.edit_passwd);
	    	String passwd = edit_passwd.getText().toString();
			// Both fields must be non-empty before anything is sent.
			if (!username.equals("") && !passwd.equals("")) {
				// & and = are rejected because they separate the key=value pairs of authString.
				if (passwd.contains("&") || passwd.contains("=")) {
					toast("密码包含不可识别的字符");
				} else {
					BaseAuthCode baseAuthCode = new BaseAuthCode(this);
					HashMap<String, String> urlParams = new HashMap<String, String>();
					
					// A fresh key and serial are made for each attempt and kept in fields, so the
					// LOGIN result stores the same SecretKey that was sent.
					SecretKey = MemberModel.getMemberKey();
					SerialNum = MemberModel.getSerialNum();
					
					// For example, user u and password p give
					// "passwd=p&user=u&SecretKey=k&SerialNum=s", which is URL-encoded as UTF-8,
					// encrypted by keyEncrypt and signed from SerialNum.
					String authString = "passwd="+passwd+"&user="+username+"&SecretKey="+SecretKey + "&SerialNum=" + SerialNum;
					
					try {
						urlParams.put("userinfo", baseAuthCode.keyEncrypt(URLEncoder.encode(authString, "UTF-8"), null));
						urlParams.put("sign", baseAuthCode.getSign(SerialNum));
						
						this.doPostTaskAsync(LOGIN, L.url.memberLogin, urlParams);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						toast("编码失败");
					}
				}
			} else {
				toast("用户名和密码不能为空");
			}
			break;
		case R.id.register_submit:
			EditText r_username = (EditText) this.findViewById(R.id.edit_username);
			username = r_username.getText().toString();
	    	EditText r_passwd = (EditText) this.findViewById(R.id.edit_passwd);
	    	String reg_passwd = r_passwd.getText().toString();
	    	EditText r_passwd1 = (EditText) this.findViewById(R.id.edit_passwd1);
	    	String reg_passwd1 = r_passwd1.getText().toString();
	    	EditText r_email = (EditText) this.findViewById(R.id.edit_email);
	    	String reg_email = r_email.getText().toString();
	    	EditText r_phone = (EditText) this.findViewById(R.id.edit_phone);
	    	String reg_phone = r_phone.getText().toString();
	    	Spinner r_hbcity = (Spinner) this.findViewById(R.id.spinner_hbcity);
	    	// The chosen city name is looked up in hebei_city to get the id at the same index in
	    	// hebei_city_id; with no match, hbcityid stays "".
	    	String reg_hbcity = r_hbcity.getSelectedItem().toString();

	    	final Resources res = getResources(); 
			final String[] arrCity = res.getStringArray(R.array.hebei_city);
			final String[] arrCityID = res.getStringArray(R.array.hebei_city_id);

			String hbcityid = "";
			for (int i=0;i<arrCity.length;i++) {
				if (arrCity[i].equals(reg_hbcity)) {
					hbcityid = arrCityID[i];
				}
			}
	    	// Checks run in order, and the first failure shows a toast and sends nothing.
	    	if (!Regular.checkUsername(username)){
	    		toast("用户名格式不正确");
	    	} else if (!Regular.checkPasswd(reg_passwd)) {
	    		toast("密码格式不正确");
	    	} else if (!reg_passwd.equals(reg_passwd1)) {
	    		toast("两次输入的密码不一致");
	    	} else if (!Regular.checkEmail(reg_email)) {
	    		toast("邮箱格式不正确");
	    	} else if (!Regular.checkPhone(reg_phone)) {
	    		toast("手机号输入不正确");
	    	} else {
	    		BaseAuthCode baseAuthCode = new BaseAuthCode(this);
				HashMap<String, String> urlParams = new HashMap<String, String>();
				// Kept in the fields that the REGISTER result stores in prefs member.
				phone = reg_phone;
				city = hbcityid;
				email = reg_email;
				
				// As with login, the generated key and serial stay in fields for the REGISTER
				// result.
				SecretKey = MemberModel.getMemberKey();
				SerialNum = MemberModel.getSerialNum();
				String authString = "passwd="+reg_passwd+"&user="+username+"&SecretKey="+SecretKey + "&SerialNum=" + SerialNum;
				
				try {
					urlParams.put("userinfo", baseAuthCode.keyEncrypt(URLEncoder.encode(authString, "UTF-8"), null));
					urlParams.put("sign", baseAuthCode.getSign(SerialNum));
					urlParams.put("email", reg_email);
					urlParams.put("phone", reg_phone);
					urlParams.put("city", hbcityid);
					
					this.doPostTaskAsync(REGISTER, L.url.memberRegister, urlParams);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					toast("编码失败");
				}
	    	}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		try {
			String msg;
			
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			
			String mid;
			String face;
			
			switch (taskid) {
			case EDITMEMBER:
				if (status.equals("1")) {
					String chkSerial = null;
					if (jsonObject.has("SerialNum")) {
						chkSerial = jsonObject.getString("SerialNum");
					}

					// A successful edit also needs the reply's SerialNum to equal
					// memberModel.SerialNum; otherwise nothing is saved.
					if (chkSerial != null && chkSerial.equals(memberModel.SerialNum)) {
											
						toast("修改成功");
						memberinfoChange = true;
						// The uploaded temp face is deleted after the server accepts it.
						ImageTools.deletePhotoAtPathAndName("thumbface", "temp_memberface");
						
						// The edited values are saved in both preference files, so reads of either
						// file see the new phone and city.
						SharedPreferences.Editor sharedata = this.getSharedPreferences("data", 0).edit();
						sharedata.putString("phone", phone);
						sharedata.putString("hbcityid", city);
						sharedata.commit();
						
						SharedPreferences.Editor Msharedata = this.getSharedPreferences("member", 0).edit();
						Msharedata.putString("username", username);
						Msharedata.putString("nickname", nickname);
						Msharedata.putString("phone", phone);
						Msharedata.putString("city", city);
						if (jsonObject.has("face")) {
							face = jsonObject.getString("face");
							Msharedata.putString("face", face);
						}
						Msharedata.putString("email", email);
						Msharedata.commit();
						((Button) this.findViewById(R.id.checkedit)).setVisibility(View.INVISIBLE);
					} else {
						toast("服务器正在维护，请稍后操作");
					}
				} else {
					if (jsonObject.has("msg")) {
						msg = jsonObject.getString("msg");
						toast(msg);
					} else {
						toast("服务器正在维护，请稍后操作");
					}
				}
				break;
			// Stores the submitted SecretKey under both "SecretKey" and "authcode"; every profile
			// key must be in the reply, and a missing one throws before commit, so no partial
			// edits are saved.
			case LOGIN:
				if (status.equals("1")) {
					memberinfoChange = true;
					SharedPreferences.Editor mSharedata = getSharedPreferences("member", 0).edit();
					
					mSharedata.putString("SecretKey", SecretKey);
					mSharedata.putString("authcode", SecretKey);
					mid = jsonObject.getString("mid");
					mSharedata.putString("mid", mid);
					mSharedata.putString("username", jsonObject.getString("username"));
					mSharedata.putString("nickname", jsonObject.getString("nickname"));
					mSharedata.putString("phone", jsonObject.getString("phone"));
					mSharedata.putString("city", jsonObject.getString("city"));
					mSharedata.putString("face", jsonObject.getString("face"));
					mSharedata.putString("email", jsonObject.getString("email"));
					mSharedata.commit();
					
					memberCenter(jsonObject);
				} else {
					if (jsonObject.has("msg")) {
						msg = jsonObject.getString("msg");
						toast(msg);
					}
					// A failed login redraws the login form, so the typed input is cleared.
					login();
				}
				break;
			case REGISTER:
				if (status.equals("1")) {
					memberinfoChange = true;
					BaseAuthCode baseAuthCode = new BaseAuthCode(this);
					
					// The new mid is read as an int and passed to setMemberKey with the SecretKey
					// generated when the form was submitted.
					mid = String.valueOf(jsonObject.getInt("mid"));
					baseAuthCode.setMemberKey(SecretKey, mid);
					
					toast("注册成功");
					// Nickname is stored empty because the registration form does not collect one.
					nickname = "";
					SharedPreferences.Editor mSharedata = getSharedPreferences("member", 0).edit();
					mSharedata.putString("phone", phone);
					mSharedata.putString("city", city);
					mSharedata.putString("face", "");
					mSharedata.putString("email", email);
					mSharedata.putString("username", username);
					mSharedata.putString("nickname", nickname);
					mSharedata.commit();
					
					// The registration reply must also carry email, username and nickname for
					// memberCenter.
					memberCenter(jsonObject);
				} else {
					if (jsonObject.has("msg")) {
						msg = jsonObject.getString("msg");
						toast(msg);
					} else {
						toast("服务器正在维护，请稍后操作");
					}
				}
				break;
			case CHECKLOGIN:
				// A confirmed stored login shows the edit button and fills the centre; a rejected
				// one shows the login form.
				if (status.equals("1")) {
					((Button) this.findViewById(R.id.checkedit)).setVisibility(View.VISIBLE);
					memberCenter(jsonObject);
				} else {
					if (jsonObject.has("msg")) {
						msg = jsonObject.getString("msg");
						toast(msg);
					}
					login();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			toast("服务器正在维护，请稍后操作");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Only results with RESULT_OK are handled; a cancelled pick leaves the photo dialog open.
		if (resultCode == RESULT_OK) {
    		switch (requestCode) {
    		case TAKE_PICTURE:
    			if (photoDialog != null) {
    				photoDialog.dismiss();
    			}

    			// Before the camera image is cropped, storage is checked, since the image lives as
    			// a file under rootPath.
    			if (ImageTools.checkSDCardAvailable()) {
					File tempFile = new File(ImageTools.rootPath()+"/thumbface/a_memberface.jpg");
					startPhotoZoom(Uri.fromFile(tempFile));
				} else {
					toast("未找到存储设备无法存储图片");
				}
    			break;
    		case CHOOSE_PICTURE:
    			if (photoDialog != null) {
    				photoDialog.dismiss();
    			}
    			startPhotoZoom(data.getData());
    			break;
    		// Code 2 is the crop result requested by startPhotoZoom.
    		case 2:
    			if (data != null) {
    				getImageToView(data);
    			}
    			break;
    		default:
    			break;
    		}
        }
	}

	/**
	 * Asks the crop activity for a 1:1, 300x300 image; return-data true makes it return the bitmap
	 * in the result extras under "data", which getImageToView reads.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 2);
	}
	
	/**
	 * Saves the cropped bitmap as temp_memberface.jpg, deletes the camera original, shows the
	 * image, and flags it for upload on the next edit.
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = (Bitmap) extras.getParcelable("data");
			ImageTools.savePhotoToSDCard(photo, "thumbface", "temp_memberface.jpg");
			ImageTools.deletePhotoAtPathAndName("thumbface", "a_memberface");
			Drawable drawable = new BitmapDrawable(photo);
			faceChange = true;
			ImageView imageView = (ImageView) this.findViewById(R.id.image_face);
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * Dialog that slides in from the bottom at full screen width.
	 */
	public class PhotoDialogAnimation extends Dialog {
		private Window window = null;
		public PhotoDialogAnimation(Context context) {
			super(context);
		}

		/**
		 * The content is set before windowDeploy and show; a touch outside the dialog dismisses
		 * it.
		 */
		public void showDialog(int layoutResID, int x, int y) {
			setContentView(layoutResID);
	    	windowDeploy(x, y);
	    	this.setCanceledOnTouchOutside(true);
			show();
		}
		
		public void closeDialog() {
			this.dismiss();
		}
		
		/**
		 * getWindowManager here is the enclosing activity's, used to read the screen width in
		 * pixels.
		 */
		public void windowDeploy(int x, int y) {
			window = getWindow(); // 得到对话框窗口
			window.setWindowAnimations(R.style.bottom_dialog); // 设置窗口弹出动画
			window.setBackgroundDrawableResource(R.color.vifrification); // 设置对话框背景
			DisplayMetrics metric = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(metric);
			WindowManager.LayoutParams wl = window.getAttributes();
			// 根据x，y坐标设置窗口需要显示的位置，宽度与屏幕相同，贴底显示
			wl.x = x;
			wl.y = y;
			// Width matches the screen and gravity is BOTTOM, so x and y are offsets from the
			// bottom edge.
			wl.width = metric.widthPixels;
			wl.gravity = Gravity.BOTTOM;

			window.setAttributes(wl);
		}
	}
}
