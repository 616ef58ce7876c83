/*
 * Sends form-encoded POST or query-string GET requests, each through its own new
 * DefaultHttpClient, and returns the response body as a UTF-8 string, or "" on any non-200 status
 * or exception. Both methods share two static fields: JSESSIONID, taken from the client's cookie
 * store after a 200 response, and contentEncoding, the Content-Encoding header of the latest
 * response. Once a JSESSIONID is known, every later request adds Cookie headers built from it and
 * from values in the "save" SharedPreferences. Until then, requests carry none of these headers.
 */
package com.normenix.freshair.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetHelper {
	/**
	 * Overwritten by every request that gets any response, whatever its status; getFirstHeader
	 * gives null when the header is absent.
	 */
	public static Header contentEncoding;
	/**
	 * Stays null until a 200 response leaves a JSESSIONID cookie in the client's store; while
	 * null, no Cookie headers are sent.
	 */
	public static String JSESSIONID;
	public static final String TAG = "NetHelper";

	// 提交http请求
	public static String post(String url, List<NameValuePair> params,
			Context context) {

		SharedPreferences sp = context.getSharedPreferences("save",
				Context.MODE_PRIVATE);
		HttpPost httpPost = new HttpPost(url);
		// Each value goes out as its own Cookie header; a missing preference still sends the name
		// with an empty value, for example "name=".
		if (JSESSIONID != null) {
			httpPost.addHeader("Cookie",
					"name=" + sp.getString("cookie_name", ""));
			httpPost.addHeader("Cookie",
					"password=" + sp.getString("cookie_password", ""));
			httpPost.addHeader("Cookie", "JSESSIONID=" + JSESSIONID);
			httpPost.addHeader("Cookie", "key=" + sp.getString("cookie_key", ""));
			httpPost.addHeader("Cookie", "datasourceName=" + sp.getString("cookie_datasourceName", ""));
		}

		try {
			// With null or empty params, the POST has no body.
			if (params != null && params.size() > 0) {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// This string is built only for the log line: names and values are not encoded, and with
		// no params it ends in a bare "?"; params a=1 and b=2 give url?a=1&b=2.
		String httpurl = url;
		httpurl += "?";
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				httpurl += params.get(i).getName() + "=" + params.get(i).getValue();
				if (i != params.size() - 1) {
					httpurl += "&";
				}
			}
		}
		Log.d(TAG, "start... url: " + httpurl
				+ ",my_name=" + sp.getString("cookie_name", "")
				+",datasourceName=" + sp.getString("cookie_datasourceName", ""));
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				30000);// 设置连接到服务器的超时时间。30秒
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 120000);// 设从服务器读取数据的最大超时时间。120秒
		String str = "";
		try {
			HttpResponse httpResponse = client.execute(httpPost);
			contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			// Only a 200 reads the body and updates JSESSIONID; any other status returns "" and
			// keeps the previous session id.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				CookieStore mCookieStore = client.getCookieStore();
				List<Cookie> cookies = mCookieStore.getCookies();
				// The first cookie named JSESSIONID wins; if there is none, the earlier value is
				// kept.
				for (int i = 0; i < cookies.size(); i++) {

					if ("JSESSIONID".equals(cookies.get(i).getName())) {
						JSESSIONID = cookies.get(i).getValue();
						break;
					}
				}
				str = EntityUtils.toString(httpResponse.getEntity(), "utf-8");

				Log.i(TAG, "data... json: " + str);
			}
		} catch (Exception e) {
			// Any failure while executing or reading leaves str as "", so callers cannot tell an
			// error from an empty body.
			Log.e("调用接口报错", "" + e.getMessage());
			e.printStackTrace();
		} finally {
			// Each call owns its client, so its connections are released here on every path.
			client.getConnectionManager().shutdown();
		}
		return str;
	}

	// 提交http请求
	public static String get(String url, List<NameValuePair> params,
			Context context) {
		SharedPreferences sp = context.getSharedPreferences("save",
				Context.MODE_PRIVATE);
		if (params != null && params.size() > 0) {
			// Unlike post, get URL-encodes names and values with UTF-8 and appends them as the
			// query; a url that already holds a "?" would get a second one.
			url += "?" + URLEncodedUtils.format(params, HTTP.UTF_8);
		}
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				30000);// 设置连接到服务器的超时时间。30秒
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 120000);
		HttpGet httpGet = new HttpGet(url);
		if (JSESSIONID != null) {
			httpGet.addHeader("Cookie",
					"name=" + sp.getString("cookie_name", ""));
			httpGet.addHeader("Cookie",
					"password=" + sp.getString("cookie_password", ""));
			httpGet.addHeader("Cookie", "JSESSIONID=" + JSESSIONID);
			httpGet.addHeader("Cookie", "key=" + sp.getString("cookie_key", ""));
			httpGet.addHeader("Cookie", "datasourceName=" + sp.getString("cookie_datasourceName", ""));
		}
		Log.d(TAG, "start... url: " + url
				+ ",my_name=" + sp.getString("cookie_name", "")
				+ ",datasourceName=" + sp.getString("cookie_datasourceName", ""));
		String str = "";
		try {
			HttpResponse httpResponse = client.execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();
			contentEncoding = httpResponse.getFirstHeader("Content-Encoding");

			if (code == 200) {
				CookieStore mCookieStore = client.getCookieStore();
				List<Cookie> cookies = mCookieStore.getCookies();
				for (int i = 0; i < cookies.size(); i++) {

					if ("JSESSIONID".equals(cookies.get(i).getName())) {
						JSESSIONID = cookies.get(i).getValue();
						break;
					}
				}
				str = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				Log.i(TAG, "data... json: " + str);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return str;
	}
}
