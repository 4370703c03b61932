/*
 * Wraps C2DM push messaging. Registering and unregistering are requested through intents sent to
 * the Google services package, while sending a push posts form data to the push endpoint. Every
 * C2dmTrans call first runs Auth, which logs in through ClientLogin and stores the returned token
 * in the static authKey shared by all instances; androidPush then sends that token in its
 * Authorization header. handleRegistration stores the received registration id in BaseApplication,
 * and type 3 reads it back as the push target. Both handlers read the Intent given to a
 * constructor, so they need one of the constructors that takes it.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import kr.co.fensaza.MobileLearningCenterForPantech.Enum.SettingEnum;
import kr.co.fensaza.MobileLearningCenterForPantech.MainActivity;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;

public class C2dm_Cls {
	public C2dm_Cls()
	{
		
	}
	public C2dm_Cls(Context context, Intent intent)
	{
		_context = context;
		_intent = intent;
	}
	public C2dm_Cls(Context context, Intent intent, int Type)
	{
		_context = context;
		_intent = intent;
		// The type-only form passes blank title and message, so it suits types 1 and 2; with type
		// 3 the push would carry empty fields.
		C2dmTrans(Type, SettingEnum.Blank.getCode(), SettingEnum.Blank.getCode());
	}
	
	public C2dm_Cls(Context context, Intent intent, String strTitle, String strMsg)
	{
		_context = context;
		_intent = intent;
		// Without an explicit type the call is a push, type 3.
		C2dmTrans(3, strTitle, strMsg);
	}
	
	public C2dm_Cls(Context context, Intent intent, int Type, String strTitle, String strMsg)
	{
		_context = context;
		_intent = intent;
		C2dmTrans(Type, strTitle, strMsg);		
	}	
	
	Context _context;
	Intent _intent;
	/**
	 * Static, so a token fetched by one instance is reused by later ones; it stays blank until
	 * Auth parses a reply line.
	 */
	private static String authKey = SettingEnum.Blank.getCode();
	
 	private static String HOST_Auth = "https://www.google.com/accounts/ClientLogin";
 	private static String HOST_PUSH = "https://android.apis.google.com/c2dm/send";
	private String mailAddress = "sender@mail.example";
 	private String password = "PASSWORD_PLACEHOLDER";
	private String source = "예시학습센터";
 	 	 	 	  	
	/***
	 * @type 1:등록 2:삭제 3:푸시날리기
	 */
	public void C2dmTrans(int Type, String strTitle, String strMsg)
	{
		// Auth runs on the calling thread before every type, including register and unregister,
		// which never read the token.
		Auth();
		Intent i = null;
		// A Type other than 1, 2 or 3 matches no case, so only the Auth request takes place.
		switch (Type)
		{
			case 1:
				i = new Intent("com.google.android.c2dm.intent.REGISTER");
				i.setPackage("com.google.android.gsf");
				i.putExtra("app", PendingIntent.getBroadcast(_context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				i.putExtra("sender", mailAddress);
				_context.startService(i);
				break;
			case 2:
				i = new Intent("com.google.android.c2dm.intent.UNREGISTER");
				i.setPackage("com.google.android.gsf");
				i.putExtra("app", PendingIntent.getBroadcast(_context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				_context.startService(i);
				break;
			case 3:
				// Failures are printed and swallowed here; callers get no signal.
				try
				{
					androidPush(BaseApplication.getRegistId(), strTitle, strMsg);	
				}
				catch (Exception e) {
					e.printStackTrace();
				}			
				break;
		}
	}
	
	/***
	 * @내용 구글 인증
	 */
	private void Auth()
	{
		try
		{
			// ClientLogin form made of account, password, source label and the ac2dm service, sent
			// as UTF-8 bytes with a matching Content-Length.
			String post	= new StringBuffer()
				.append("Email=" + mailAddress)
				.append("&Passwd=" + password)
				.append("&accountType=GOOGLE")
				.append("&source=" + source)
				.append("&service=ac2dm")
				.toString();

			byte[] postData = post.getBytes("UTF8");
			URL url = new URL(HOST_Auth);

			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

			OutputStream out = conn.getOutputStream();
			out.write(postData);
			out.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String decodedString;
			while ((decodedString = in.readLine()) != null)
			{
				// Every line containing "Auth" replaces the token with that line minus its "Auth="
				// prefix, so the last matching line wins; with no match the previous token stays.
				if(decodedString.contains("Auth"))
				{
					authKey	= decodedString.replace("Auth=", SettingEnum.Blank.getCode());
				}
			}
		}
		catch (Exception e)
		{
			// On failure authKey keeps its earlier value, so a following push sends whatever token
			// was there before.
			e.printStackTrace();
			Log.e("Auth", "error");
		}
	}
	
	/***
	 * @내용 구글 푸시 날리기
	 * @param PushKey
	 * @param strRecMsg
	 * @throws Exception
	 */
	private void androidPush(String PushKey, String strTitle, String strRecMsg) throws Exception
	{
		try
		{
			// Title and message are URL-encoded; the registration id is appended as given. A null
			// title or message makes encode throw, which the catch below handles.
			String strData	= new StringBuffer()
				.append("registration_id=" + PushKey)				
				.append("&collapse_key=1")
				.append("&delay_while_idle=1")
				.append("&data.title=" + URLEncoder.encode(strTitle, "UTF-8") )
				.append("&data.msg=" + URLEncoder.encode(strRecMsg, "UTF-8"))
				.toString();				

			byte[] postData = strData.getBytes("UTF8");
			URL postUrl = new URL(HOST_PUSH);

			HttpURLConnection con = (HttpURLConnection)postUrl.openConnection();
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Content-Length", Integer.toString(postData.length));
			con.setRequestProperty("Authorization", "GoogleLogin auth=" + authKey);
			
			OutputStream out = con.getOutputStream();
			out.write(postData);
			out.close();
						
			// getInputStream makes the request complete and throws on an error status, which lands
			// in the catch; the response body is not read.
			con.getInputStream();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("Push", "error");
		}
	}
	
	public void handleRegistration()
	{
		Log.e("C2DM", "handleRegistration");
		
		// The reply extras are checked in order: error first, then unregistered, then a new id. A
		// reply with an error therefore never stores an id.
		String registration = _intent.getStringExtra("registration_id");
		if (_intent.getStringExtra("error") != null)
		{
			Log.e("C2DM", "error");
		}				
		else if (_intent.getStringExtra("unregistered") != null)
		{
			Log.e("C2DM", "unregistered");
		}
		else if (registration != null)
		{
			Log.e("C2DM", registration);
			BaseApplication.setRegistId(registration);
		}
	}
	
	public void handleMessage()
	{
		Log.e("C2DM", "handleMessage");
		
		String msg = _intent.getStringExtra("msg");
		Toast.makeText(_context, msg, 1000).show();
		// The CPU is woken before MainActivity starts. FLAG_ACTIVITY_NEW_TASK lets the start work
		// from a context that is not an activity, such as a receiver.
		PushWakeLock_Cls.acquireCpuWakeLock(_context);
		
		Intent intent = new Intent(_context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(intent);
		
	}
	
}
