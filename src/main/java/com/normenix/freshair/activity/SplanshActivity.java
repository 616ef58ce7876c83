/*
 * Shows a full-screen splash image, stores the WebView default user agent in AppConfig.USER_AGENT,
 * and after at most 3 seconds moves on to LoginActivity through gotoMainPage. MyHandler, created
 * on the UI thread, receives messages posted from onCreate and from the download thread, and
 * either starts a version check, dismisses the progress dialog, or navigates away. The update path
 * runs showUpdataDialog, then downLoadApk on a worker thread, then getFileFromServer, then
 * hasSameSignature, and finally installApk, which opens the system installer and ends the process.
 * gotoMainPage cancels the pending timeout and uses isGoMainActivity so that a later call starts
 * no second screen. The nested upload task sends one file as multipart form data and deletes a
 * local log file once the server confirms it.
 */
package com.normenix.freshair.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.normenix.freshair.R;
import com.normenix.freshair.activity.login.LoginActivity;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.common.CustomApplication;
import com.normenix.freshair.util.HttpClientHelper;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;

public class SplanshActivity extends Activity {
	private ImageView splanshImg;
	/**
	 * Message codes read by MyHandler.handleMessage; GET_UNDATAINFO_ERROR also serves as the
	 * splash timeout posted in onCreate.
	 */
	private final int CHECK_VERSION = 0;
	private final int UPDATA_SUCCESS = 1;
	private final int GET_UNDATAINFO_ERROR = 2;
	private final int DOWN_ERROR = 3;
	private ProgressDialog progressDialog;
	private Handler mHandler;
	/**
	 * Set to true once a non-first-run navigation has started, so repeated gotoMainPage calls from
	 * the timeout, the dialog or the error path do nothing; the first-run branch leaves it false
	 * and relies on finish().
	 */
	private boolean isGoMainActivity = false;
	private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
	
	private SharePreferenceUtil share;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The flags must be set before setContentView so the splash layout is drawn without the
		// status bar.
		getWindow().setFlags(   
				WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splansh_activity);
		splanshImg = (ImageView) findViewById(R.id.iv_splansh);
		//获取UserAgent
	     WebView webview=new WebView(this);
	     // The WebView exists only to read its default user agent string, which goes into a static
	     // AppConfig field for later use; it is destroyed straight after.
	     webview.layout(0, 0, 0, 0);
	      WebSettings settings = webview.getSettings();
	      AppConfig.USER_AGENT=settings.getUserAgentString();
	      webview.destroy();            
		// The other activities in this package open the same preferences file name, so they read
		// and write the same stored values.
		share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
		mHandler = new MyHandler();
		// If nothing navigates within 3000 ms, this message makes MyHandler call gotoMainPage;
		// gotoMainPage removes it when navigation happens earlier.
		mHandler.sendEmptyMessageDelayed(GET_UNDATAINFO_ERROR, 3000);
		// Used by initView only when a remote splash URL is stored; the local splansh_start
		// drawable shows while loading, on an empty URI and on failure.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.splansh_start) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.splansh_start) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.splansh_start) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
		.build(); // 创建配置过得DisplayImageOption对象
		initView();
	}
	
	/**
	 * Appends "\n" after every line, so a body "a\nb" with no trailing newline comes back as
	 * "a\nb\n"; on an IOException part way through, the lines read so far are returned.
	 */
	private String convertStreamToString(InputStream is) {
	    // 逐行读取输入流，读完后关闭流
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	

	/**
	 * 获取版本名称
	 */
	private String getVersionName() {
		// PackageManager管理包相关信息，
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
			// getPackageName当前包名
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionName;
	}
	
	/**
	 * 获取最新版本信息
	 */
	private void getUpdateVersionInfo() {
		// Runs off the UI thread; its onPostExecute ignores the fetched value and always calls
		// gotoMainPage.
		new GetVersionTask().execute();
	}
	
	/**
	 * 跳转到main页面
	 */
	private void gotoMainPage() {
		if (mHandler != null) {
			// Without this, the 3-second timeout could still fire after an explicit navigation and
			// call gotoMainPage again.
			mHandler.removeMessages(GET_UNDATAINFO_ERROR); // 强制跳转时，释放"加载超时"的重复调用消息
		}
		if (isGoMainActivity == false) {
			try {
				
				// Both branches open LoginActivity; the first-run branch also sets three flags on
				// CustomApplication for the screens that follow.
				if (share.getisFirst()) { //第一次运行，跳到登录成功引导界面
					((CustomApplication) getApplication()).isFirstRunCreatPlan = true;
					((CustomApplication) getApplication()).isFirstRunMotif = true;
					((CustomApplication) getApplication()).isFirstOpenApp = true;
					Intent i = new Intent(getApplication(),
							LoginActivity.class);
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(getApplication(),
							LoginActivity.class);
					startActivity(i);
					isGoMainActivity = true;
					SplanshActivity.this.finish();
				}
			} catch (Exception e) {
				Logger.e("err", "" + e);
				// If anything above throws, for example while reading preferences, MainActivity is
				// opened instead of LoginActivity.
				Intent i = new Intent(getApplication(), MainActivity.class);
				startActivity(i);
				isGoMainActivity = true;
				SplanshActivity.this.finish();
			}

		}
	}
	
	
	/** 提示更新版本 **/
	protected void showUpdataDialog(final String appUrl, int canClose,
			String msg) {
		// When canClose is 0, a "later" button that calls gotoMainPage is added and the dialog
		// becomes cancelable; any other value leaves only the update button and a dialog that
		// cannot be dismissed.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.app_update_label); // 设置对话框的标题
		alertDialog.setMessage(msg); // 设置对话框要显示的内容
		alertDialog.setCancelable(false);
		// 设置对话框的确定按钮
		alertDialog.setPositiveButton(R.string.update_now,
				new DialogInterface.OnClickListener() { // 设置一个监听器点击时的操作
					public void onClick(DialogInterface dialog, int which) {
						downLoadApk(appUrl);
					}
				});
		if (canClose == 0) {
			// 设置对话框的取消定按钮
			alertDialog.setNegativeButton(R.string.update_later,
					new DialogInterface.OnClickListener() { // 设置一个监听器点击时的操作
						public void onClick(DialogInterface dialog, int which) {
							gotoMainPage();
						}
					});
			alertDialog.setCancelable(true);
		} else {
			alertDialog.setCancelable(false);
		}
		alertDialog.show(); // 创建一个AlertDialog对话框的方法
	}

	protected void downLoadApk(final String appUrl) {
		// The dialog is not cancelable, so the user stays on it until MyHandler dismisses it on
		// UPDATA_SUCCESS or navigates away on DOWN_ERROR.
		progressDialog = new ProgressDialog(SplanshActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog
				.setMessage(getString(R.string.app_downloadding_label));
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				try {
					final File file = getFileFromServer(appUrl+"?registerChannel=",progressDialog);
					
					sleep(500);
					// Sent before the signature check, so the progress dialog closes even if
					// verification then fails and DOWN_ERROR follows.
					mHandler.sendEmptyMessage(UPDATA_SUCCESS);
					// A missing file or any signature mismatch deletes the download and throws, so
					// the catch block posts DOWN_ERROR, which shows a toast and continues to the
					// login screen.
					if (!hasSameSignature(file)) {
						if (file != null) {
							file.delete();
						}
						throw new IOException("Package signature does not match");
					}
					// installApk ends the process, so nothing after it in this thread runs.
					installApk(file);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(DOWN_ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns null when external storage is not mounted; the signature check then fails. Each
	 * download overwrites the same normenix_freshair/normenix_freshair.apk.
	 */
	private File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is limited, to 5 seconds.
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			int fileLength = conn.getContentLength();
			// Progress is shown as a percentage from 0 to 100, not in bytes.
			pd.setMax(100);
			InputStream is = conn.getInputStream();
			File dir = new File(Environment.getExternalStorageDirectory()
					+ "/normenix_freshair");
			// mkdir creates only the last directory level; the log line is written only when the
			// directory is newly created.
			if (!dir.exists() && dir.mkdir()) {
				Logger.w("文件建成：", dir.getAbsolutePath());
			}
			File file = new File(dir, "normenix_freshair.apk");
			// Opening the stream truncates any earlier download at the same path.
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0; // 总共下载多少
			try {
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// The 100L makes the product a long, so it does not overflow int for files
					// over about 21 MB; for example, total 500000 of fileLength 2000000 gives
					// 50000000 / 2000000 = 25.
					pd.setProgress((int) (total * 100L / fileLength));
				}
			} finally {
				fos.close();
				bis.close();
				is.close();
			}
			return file;
		}
		return null;

	}

	private boolean hasSameSignature(File file) {
		// Returns false for a null path (storage not mounted), an archive the PackageManager
		// cannot parse, an archive with no signatures, or a different package name.
		if (file == null || !file.isFile()) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Compared as sets, so order is ignored and duplicates merge: installed {A,B} and
			// archive {B,A} match, while archive {A} alone does not.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the system installer for the file through ACTION_VIEW with the package-archive MIME
	 * type, marks the next launch as a first run, then kills this process right after starting the
	 * installer.
	 */
	private void installApk(File file) {

		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		share.setIsFirst(true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 初始化启动图
	 */
	private void initView() {
		// An empty stored URL means no remote splash image, so the bundled drawable is shown
		// directly.
		if ("".equals(share.getSplanshImageUrl())){
			splanshImg.setImageResource(R.drawable.splansh_start);
		} else {
			ImageLoader.getInstance().displayImage(
					share.getSplanshImageUrl(),
					splanshImg, options);
		}
		if (!"".equals(share.getPasswd().trim())) {
			// 已登录
		}
	}
	
	/**
	 * Posts to a fixed URL with no form parameters and returns the "data" entry of the helper's
	 * result as a String, or null on any exception.
	 */
	private class GetVersionTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String url = "http:t.com/v.txt";
			String s = null;
			try {
				s = (String) HttpClientHelper
						.GetContentFromUrlByPostParams(url, new ArrayList()).get("data");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			
			try {
					// Called before the stored password is read, so navigation happens even when
					// that read throws; the catch calls it again, which the isGoMainActivity guard
					// makes harmless.
					gotoMainPage();
				if (!"".equals(share.getPasswd().trim())) {
					// 已登入
				} 
			} catch (Exception e) {
				e.printStackTrace();
				gotoMainPage();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Built in onCreate on the main thread, so messages posted from the download thread are
	 * handled on the UI thread, where dialogs and navigation are allowed.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_VERSION: // 检测最新版本
				// Starts GetVersionTask, which in turn always ends in gotoMainPage.
				getUpdateVersionInfo();
				break;
			case UPDATA_SUCCESS:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			case GET_UNDATAINFO_ERROR:
				Logger.w("err", "加载超时问题");
				gotoMainPage();
				break;
			case DOWN_ERROR:
				// Tells the user the download or its verification failed before leaving the splash
				// screen.
				Toast.makeText(getApplicationContext(),
						getString(R.string.down_load_app_error_label),
						Toast.LENGTH_SHORT).show();
				// 下载app出错，跳转至主页面
				gotoMainPage();
				break;
			default:
				break;

			}
			super.handleMessage(msg);
		}
	}
	
	
	class getSysData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
				return null;
		}
	}

/**
 * Uploads the file as one multipart part named "file". On HTTP 200 with errorCode 0, the file
 * under normenix/Log named by "object" is deleted. Returns the HTTP code, or 0 if the request
 * fails first.
 */
class getUpdateHeadImage extends AsyncTask<String, Void, Integer>{
	private File file;
	/**
	 * The file is fixed per task instance; doInBackground reads only this field, not the execute
	 * parameters.
	 */
	private getUpdateHeadImage(File file) {
		this.file = file;
	}
	@Override
	protected Integer doInBackground(String... params) {
		 int res = 0;
         String LINE_END = "\r\n";
	     String PREFIX = "--";
         // A new random boundary per request makes it very unlikely that the boundary text appears
         // inside the uploaded bytes.
         String BOUNDARY = UUID.randomUUID().toString();
		try {
			
			URL url = new URL(AppConfig.SERVER_HOST + "?fileName=" + file.getName());

			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("connection", "keep-alive");	
			conn.setRequestProperty("Charset", "UTF-8"); // 设置编码
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
			// When the file is not a regular file, no body is written and no response is read, so
			// 0 is returned.
			if (file != null && file.isFile()) {
				// 当文件不为空，把文件包装并且上传
			    
				StringBuffer sb1 = new StringBuffer();
				// Part header: "--" and the boundary, then the disposition and content-type lines,
				// then an empty line before the raw bytes.
				sb1.append(PREFIX);
				sb1.append(BOUNDARY);
				sb1.append(LINE_END);
				/**
				 * 这里重点注意： name里面的值为服务端需要key 只有这个key 才可以得到对应的文件
				 * filename是文件的名字，包含后缀名的 比如:abc.png
				 */
				sb1.append("Content-Disposition: form-data; "
						+ "name=\"file\";" + "filename=\"" 
						+ file.getName() + "\""+ LINE_END);
				sb1.append("Content-Type: application/octet-stream; charset=utf-8"+ LINE_END);
				sb1.append(LINE_END);
				DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			    outStream.write(sb1.toString().getBytes());    
			    InputStream  is = new FileInputStream(file);
				byte[] bytes = new byte[1024];
				int len = 0;
				try {
					while((len=is.read(bytes))!=-1){
						outStream.write(bytes, 0, len);
					}
				} finally {
					is.close();
				}
				
				// The CRLF ends the file data; the closing delimiter is "--", the boundary and
				// "--" again.
				outStream.write(LINE_END.getBytes());
				
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();	
				
				
				outStream.write(end_data);
				
				outStream.flush();
				outStream.close();
				
				// Reading the status code completes the request; this is where network failures
				// surface and jump to the catch.
				res = conn.getResponseCode();
				Logger.d("ghcc", "msg= "+conn.getResponseMessage()+"          code=   "+conn.getResponseCode());
				if (res == 200) {
					
					// A reply such as {"errorCode":"0","object":"a.log"} deletes
					// normenix/Log/a.log on external storage; a missing key throws JSONException,
					// which is caught, yet 200 is still returned.
					String str = convertStreamToString(conn.getInputStream());
					JSONObject jsonObject;
					jsonObject = new JSONObject(str);
					String fileName = jsonObject.getString("object");
		            Integer status = Integer.valueOf(jsonObject.getString("errorCode")) ;
		            if ((status == 0) && !TextUtils.isEmpty(fileName)) {
		                  File delfile = new File(Environment.getExternalStorageDirectory()+"/normenix/Log/"+ fileName);
		                  if (delfile.isFile()) {
		                        delfile.delete();
		                  }
		            }
				}
			    
				
			}

		} catch (Exception e) {
			
			// res keeps whatever it held when the exception happened: 0 before a status was read,
			// or the status code after.
			Logger.w("上传图片", "上传失败");
			e.printStackTrace();
		}
		
		return res;
	}

	@Override
	protected void onPostExecute(Integer result) {
	
	}

	@Override
	protected void onPreExecute() {

	}
}

}
