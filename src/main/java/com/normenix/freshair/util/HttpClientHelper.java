/*
 * Sends form-encoded POST requests through Apache HttpClient, keeps the login session in a static
 * cookie store, and turns the server's JSON envelope into either a payload or a reaction the user
 * sees. getDataFromServer posts through GetContentFromUrlByPostParams. When the envelope reports a
 * lost session, it logs in again with the name and password cached in preferences and repeats the
 * request. jsonUtils then reads errorCode: success yields the object field, a lost session opens
 * the login screen, and server errors show their message. All state is static, so every caller
 * shares one session and the account fields last written by login.
 */
package com.normenix.freshair.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.normenix.freshair.R;
import com.normenix.freshair.activity.login.LoginActivity;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.AppException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class HttpClientHelper {	
	
	/**
	 * Null until a login succeeds; every request attaches it, so all callers share one session.
	 */
	public static CookieStore cookieStore ;
	public static String accId;
	public static String accType;
	public static String accName;
	public static String accYunbi;
	public static String accVipLevel;
	public static String showVipLevel;
	public static int accMsgSound;
	public static int accMsgVibrate;
	public static int canCrtTollPlan;
	
	/**
	 * Each call builds a new client with 60-second connect and read timeouts, an 8 KB socket
	 * buffer, redirects followed and the app's user agent.
	 */
	private static DefaultHttpClient getDefaultHttpClient(String charset) {
		HttpParams params = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(params, 1000*60);
		HttpConnectionParams.setSoTimeout(params, 1000*60);
		HttpConnectionParams.setSocketBufferSize(params, 1024*8);
		params.setParameter(HttpConnectionParams.SO_TIMEOUT, new Integer(1000*60));
		//设置http默认允许重定向
		HttpClientParams.setRedirecting(params, true);
		//设置http默认header为User-Agent
		String userAgent = AppConfig.USER_AGENT;
		HttpProtocolParams.setUserAgent(params, userAgent);
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		return httpclient;
	}
	
	/**
	 * 检测网络 
	 * @param context
	 * @return
	 */
	public static boolean networkIsAvailable(Context context) 
	{   
	        ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);   
	        NetworkInfo info = cManager.getActiveNetworkInfo();   
	        // Only an active network that is fully connected counts; a network that is still
	        // connecting, or no network, returns false.
	        if (info != null && info.isConnected())   
	        {   
	            //当前网络是连接的  
	            return true;
	        }   
        return false;   
	} 
	
	/**
	 * 判断当前连接状态是否为wifi
	 * @param context
	 * @return
	 */
	public static boolean isWifiEnable(Context context)
	{        
	    ConnectivityManager connectManager = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);        
	    NetworkInfo networkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);        
	    // Unlike networkIsAvailable, a Wi-Fi link that is still connecting already counts as
	    // enabled.
	    return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
	

    /**
     * 功能：登录
     * 密码必须是明文
     * 参数：
     * 	userName：用户名
     * 	password：密码
     * @return 是否登录成功
     */
    private static Boolean login(Context context,String userName, String password) throws AppException {
    	Boolean loginState = false;
    	try {
    		String url2=AppConfig.SERVER_HOST +"api/logon";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName",userName));
			params.add(new BasicNameValuePair("password",password));
			
			Map<String, Object> returnMap = GetContentFromUrlByPostParams(url2, params);
			String back = (String) returnMap.get("data");
			JSONObject jsonObject = new JSONObject(back);
    		
			// A password error leaves loginState false with no other change; any code other than
			// this one or success also returns false.
			if(jsonObject.getInt("errorCode") == AppConfig.PASSWORD_ERROR_CODE) {
				
			}else if(jsonObject.getInt("errorCode") == AppConfig.SUSS_CODE) {
				// On success the cookies from this response become the shared session, the account
				// fields are filled, and the credentials are cached so getDataFromServer can log
				// in again later.
				cookieStore = (CookieStore) returnMap.get("cookie");				
				JSONObject jsonObj = jsonObject.getJSONObject("object");
				accId = jsonObj.getString("accId");
				accType = jsonObj.getString("accType");
				accName = jsonObj.getString("accDisplayName");
				SharePreferenceUtil share = new SharePreferenceUtil(context, "normenixFresshAirLocalCache");
				share.setName(userName);
				share.setPasswd(password);
				
				loginState = true;
			}
    		
    	}catch (Exception e) {
			// Any other failure, including a body that is not JSON or a missing field, is wrapped
			// as a network AppException.
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
		return loginState;
    }

    /**
     * 登陆之后此方法才有效，如果没有登陆提示请先登陆
     * @param url 请求URL
     * @return string
     */
    public static String getDataFromServer(Context context, String url,List<NameValuePair> params) throws AppException {
		try {
			
			//获取回复信息的内容
			Map<String, Object> returnMap = GetContentFromUrlByPostParams(url, params);
			String back = (String) returnMap.get("data");
			Logger.w("没处理过的数据：", back);
			JSONObject jsonObject = new JSONObject(back);
			
			Logger.w("errorCode",jsonObject.getInt("errorCode")+"");

			Logger.w("数据", back);
			
			// A lost session triggers a login with the cached credentials. If it succeeds, the
			// same request is sent again through this method and its body replaces back; otherwise
			// the session-lost body is returned.
			if(jsonObject.getInt("errorCode") == AppConfig.SESSION_LOST_CODE){
				SharePreferenceUtil share = new SharePreferenceUtil(context, "normenixFresshAirLocalCache");
				Boolean loginState = HttpClientHelper.login(context,share.getName(), share.getPasswd()); 
				if(loginState){
					back = HttpClientHelper.getDataFromServer(context,url,params);
				}
			}
			// Returns the raw body, not the parsed object.
			return back;
		}catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	public static String jsonUtils(Context context, String str) {
		String returnData=null;
		// A null body returns null after a connection-error toast.
		if(str==null){
			Toast.makeText(context, R.string.connect_server_error, Toast.LENGTH_LONG).show();
		}else{
			try {				
				JSONObject jsonObject = new JSONObject(str);
				if(jsonObject.getInt("errorCode") == AppConfig.SUSS_CODE){
					//返回正确值
					returnData=jsonObject.getString("object");
					//防止返回值为null，gson转换异常崩溃
					if(returnData==null || returnData.equals("null") || returnData.equals("")){
						returnData="{}";
					}
				}else if (jsonObject.getInt("errorCode") == AppConfig.SESSION_LOST_CODE || jsonObject.getInt("errorCode") == AppConfig.OTHER_LOGIN_CODE) {
					//未登录
					Intent intent = new Intent();
					intent.putExtra("isFinish", true);
					intent.setClass(context, LoginActivity.class);
					context.startActivity(intent);
					// The toast appears only when no session has been stored; the login screen
					// opens either way.
					if(HttpClientHelper.cookieStore == null) {
						Toast.makeText(context.getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
					}
				} else if (jsonObject.getInt("errorCode") == AppConfig.SERVER_ERROR_CODE) {
					//错误返回
					if(!"".equals(jsonObject.getString("errorMessage"))){
						Toast.makeText(context.getApplicationContext(), jsonObject.getString("errorMessage"),
								Toast.LENGTH_SHORT).show();
					}
				}else{
					//错误返回
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(context.getApplicationContext(), 
						R.string.json_decode_error, Toast.LENGTH_LONG);
				toast.show();
			}catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context.getApplicationContext(), 
						R.string.json_decode_error, Toast.LENGTH_LONG).show();
			}
		}
		// Null for every outcome except success, so callers must treat null as failure.
		return returnData;
	}
	
	public static Map<String, Object> GetContentFromUrlByPostParams(String url, List<NameValuePair> params) throws AppException {

		String result = "";
		DefaultHttpClient httpClient = null;
		//Map,用来存放cookies和json字符串
		Map<String, Object> returnMap = new HashMap<String, Object>();
		try {
			httpClient = getDefaultHttpClient("utf8");
			//设置cookie
			httpClient.setCookieStore(cookieStore);
			HttpPost httpPost = new HttpPost(url);

            //设置请求参数
            HttpEntity  postEntity = new UrlEncodedFormEntity(params,"UTF-8");
            httpPost.setEntity(postEntity);
			HttpResponse response = httpClient.execute(httpPost);
			
			// Any status other than 200 leaves result empty, so a caller that parses it as JSON
			// fails at that point.
			if (response.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(entity.getContent(), "UTF-8"),8192);
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Each line gets a trailing newline, which JSON parsing ignores.
						sb.append(line + "\n");
					}
					reader.close();
					result = sb.toString();
				}
				// The connection manager is shut down again in finally, so every path releases the
				// client.
				httpClient.getConnectionManager().shutdown();
			}
		} catch (IOException e) {
			
			Log.e("info", "读取数据失败:" +e.toString()+"  "+url); 
			e.printStackTrace();
			// Only IOException is converted here; other exceptions propagate unchanged.
			throw AppException.network(e);
			
		} finally {
			try {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
			}
		}
		
		// The client's cookie store after the request holds any cookies the response set; login
		// keeps it as the shared session.
		returnMap.put("cookie", httpClient.getCookieStore());
		returnMap.put("data", result);
		return returnMap;
	}
}
