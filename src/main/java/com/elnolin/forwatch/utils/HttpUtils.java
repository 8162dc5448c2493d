/*
 * Provides one shared HTTP helper for the app: GET and POST requests that return either body text
 * or a decoded Bitmap, a multipart file upload, a file download, and cookie persistence. Each
 * synchronous method calls a private do* method directly. Each *Asyn method wraps the request in
 * an HttpRunnable, calls onHttpBegin on the caller's thread, and hands the runnable to
 * ThreadPoolUtils.execute; the runnable then posts its result to the static mHandler, which
 * delivers the result callback and then onHttpEnd unless the runnable was interrupted. Every
 * Apache-client request goes through one lazily built DefaultHttpClient and a fresh context that
 * points at one shared CookieStore. init loads saved cookies from an XML file on external storage
 * and uninit writes them back, so init has to run before requests if saved cookies are to be sent.
 */
package com.elnolin.forwatch.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * http请求管理类
 *
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	/**
	 * Message codes that run() posts and handleMessage switches on to pick the String or the
	 * Bitmap path.
	 */
	private static final int MSG_HTTP_RESULT = 0;

	private static final int MSG_HTTP_IMAGE_RESULT = 1;

	/**
	 * sendType codes that run() switches on: GET and POST produce a String, GET_IMAGE and
	 * POST_IMAGE produce a Bitmap.
	 */
	private static final int GET = 1;

	private static final int POST = 2;

	private static final int GET_IMAGE = 3;
	
	private static final int POST_IMAGE = 4;

	/**
	 * Called on the handler's thread with the body text, or with null when the status was not 200
	 * or the request threw.
	 */
	public interface OnHttpRequestResult {
		void onHttpRequestResult(String result);
	}

	/**
	 * Called on the handler's thread with the decoded image, or with null when the request failed
	 * or BitmapFactory could not decode the body.
	 */
	public interface OnHttpImageRequestResult {
		void onHttpRequestResult(Bitmap bitmap);
	}

	/**
	 * onHttpBegin is called synchronously by each *Asyn method before the runnable is queued.
	 * onHttpEnd is called from mHandler after the result callback, and only if the runnable has
	 * not been interrupted.
	 */
	public interface OnHttpListener {
		void onHttpBegin(HttpRunnable run);
		void onHttpEnd(HttpRunnable run);
	}

	/**
	 * An inner (non-static) class, so run() calls the do* methods of the HttpUtils instance that
	 * created it, and that instance's shared client and cookie store.
	 */
	public class HttpRunnable implements Runnable {

		private final int sendType;
		private final String url;
		private final String params;
		private OnHttpListener onHttpListener;
		private OnHttpRequestResult onHttpResult;
		private OnHttpImageRequestResult onHttpImageResult;
		/**
		 * Stays null for every constructor that takes a String body or no body, because those set
		 * MODE to 0 and never read this list.
		 */
		private List<NameValuePair> paramList = null;
		/**
		 * 0 means a POST sends the params string and 1 means it sends paramList as a form. Only
		 * the List constructors set 1, and nothing changes it afterwards.
		 */
		private int MODE = 0;
		/**
		 * Read in three places: before the request, after it, and on the handler thread. Setting
		 * it therefore drops the result at whichever of those points comes next.
		 */
		private boolean interrupt = false;
		
		/**
		 * A runnable with no body. For POST types, MODE 0 with a null params makes the do* method
		 * send an empty POST.
		 */
		public HttpRunnable(int aSendType, String aUrl, OnHttpListener aListener,
				OnHttpImageRequestResult onHttpImageResult) {
			sendType = aSendType;
			url = aUrl;
			params = null;
			this.onHttpListener = aListener;
			this.onHttpResult = null;
			this.onHttpImageResult = onHttpImageResult;
			this.paramList = null;
			this.MODE = 0;
		}
		
		public HttpRunnable(int aSendType, String aUrl, OnHttpListener aListener,
				OnHttpRequestResult onHttpResult) {
			sendType = aSendType;
			url = aUrl;
			params = null;
			this.onHttpListener = aListener;
			this.onHttpResult = onHttpResult;
			this.onHttpImageResult = null;
			this.paramList = null;
			this.MODE = 0;
		}
		
		public HttpRunnable(int aSendType, String aUrl, String aParams,
				OnHttpListener aListener, OnHttpImageRequestResult onHttpImageResult) {
			sendType = aSendType;
			url = aUrl;
			params = aParams;
			this.onHttpListener = aListener;
			this.onHttpResult = null;
			this.onHttpImageResult = onHttpImageResult;
			this.MODE = 0;
		}
		
		public HttpRunnable(int aSendType, String aUrl, String aParams,
				OnHttpListener aListener, OnHttpRequestResult onHttpResult) {
			sendType = aSendType;
			url = aUrl;
			params = aParams;
			this.onHttpListener = aListener;
			this.onHttpResult = onHttpResult;
			this.onHttpImageResult = null;
			this.MODE = 0;
		}

		/**
		 * A form body runnable: MODE 1 makes run() choose the List<NameValuePair> overloads.
		 */
		public HttpRunnable(int aSendType, String aUrl, List<NameValuePair> aParams,
				OnHttpListener aListener, OnHttpImageRequestResult onHttpImageResult) {
			sendType = aSendType;
			url = aUrl;
			params = null;
			this.onHttpListener = aListener;
			this.onHttpResult = null;
			this.onHttpImageResult = onHttpImageResult;
			this.paramList = aParams;
			this.MODE = 1;
		}
		
		public HttpRunnable(int aSendType, String aUrl, List<NameValuePair> aParams,
				OnHttpListener aListener, OnHttpRequestResult onHttpResult) {
			sendType = aSendType;
			url = aUrl;
			params = null;
			this.onHttpListener = aListener;
			this.onHttpResult = onHttpResult;
			this.onHttpImageResult = null;
			this.paramList = aParams;
			this.MODE = 1;
		}
		
		public void setOnHttpListener(OnHttpListener onHttpListener) {
			this.onHttpListener = onHttpListener;
		}

		public OnHttpListener getOnHttpListener() {
			return onHttpListener;
		}
		
		public void setOnHttpRsult(OnHttpRequestResult aOnHttpResult) {
			onHttpResult = aOnHttpResult;
		}

		public OnHttpRequestResult getOnHttpRsult() {
			return onHttpResult;
		}

		public void setOnHttpImageRsult(OnHttpImageRequestResult aOnHttpImageResult) {
			onHttpImageResult = aOnHttpImageResult;
		}

		public OnHttpImageRequestResult getOnHttpImageRsult() {
			return onHttpImageResult;
		}

		/**
		 * Does not abort a request that is already on the wire. The request finishes, and its
		 * result is discarded at the next check of the flag.
		 */
		public void setInterrupt(boolean aFlag) {
			interrupt = aFlag;
		}

		public boolean isInterrupt() {
			return interrupt;
		}
		
		@Override
		public void run() {
			// If the runnable was interrupted before it ran, it sends no request and posts no
			// message, so neither the result callback nor onHttpEnd is ever called.
			if (!isInterrupt()) {
				String result = null;
				Bitmap bitmapResult = null;

				// Any sendType outside 1 to 4 matches no case. Both results stay null, and neither
				// branch below posts a message.
				switch (sendType) {
				case GET:
					result = doHttpGet(url);
					break;
				case POST:
					// MODE picks the overload. For example, a runnable built with a List has MODE
					// 1 and sends its form through doHttpPost(url, paramList).
					if (MODE == 0)
						result = doHttpPost(url, params);
					else
						result = doHttpPost(url, paramList);
					break;
				case GET_IMAGE:
					bitmapResult = doHttpGetImage(url);
					break;
				case POST_IMAGE:
					if (MODE == 0)
						bitmapResult = doHttpPostImage(url, params);
					else
						bitmapResult = doHttpPostImage(url, paramList);
					break;
				}

				// 如果请求结束后没有被中断，则向handler发送消息，并回传请求结果
				if (!isInterrupt()) {
					Message handlerMessage = null;
					if (sendType == GET || sendType == POST) {
						// The Pair carries the runnable itself, so the handler can recheck the
						// interrupt flag and read the callbacks that are current at delivery time.
						handlerMessage = mHandler.obtainMessage(MSG_HTTP_RESULT, new Pair<HttpRunnable, String>(this, result));	
						mHandler.sendMessage(handlerMessage);
					} else if (sendType == GET_IMAGE || sendType == POST_IMAGE) {
						handlerMessage = mHandler.obtainMessage(MSG_HTTP_IMAGE_RESULT, new Pair<HttpRunnable, Bitmap>(this, bitmapResult));	
						mHandler.sendMessage(handlerMessage);
					}
				}
			}
		}
		
	}

	/**
	 * 由于这里处理的是UI相关的回调，所以使用全局Handler来处理 重写Handler
	 */
	private static Handler mHandler = new Handler() {
		// Runs on the looper of the thread that created mHandler with the no-argument constructor.
		// Here the flag is checked a third time, for interrupts set after run() posted. The result
		// callback always comes before onHttpEnd, and both are skipped for an interrupted
		// runnable.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HTTP_RESULT:
				Pair<HttpRunnable, String> ret = (Pair<HttpRunnable, String>) msg.obj;
				if (!ret.first.isInterrupt()) {
					OnHttpRequestResult result = ret.first.getOnHttpRsult();
					if (result != null) {
						result.onHttpRequestResult(ret.second);
					}

					OnHttpListener listener = ret.first.getOnHttpListener();
					if (listener != null) {
						listener.onHttpEnd(ret.first);
					}
				}
				break;
			case MSG_HTTP_IMAGE_RESULT:
				Pair<HttpRunnable, Bitmap> retImage = (Pair<HttpRunnable, Bitmap>) msg.obj;
				if (!retImage.first.isInterrupt()) {
					OnHttpImageRequestResult result = retImage.first
							.getOnHttpImageRsult();
					if (result != null) {
						result.onHttpRequestResult(retImage.second);
					}

					OnHttpListener listener = retImage.first
							.getOnHttpListener();
					if (listener != null) {
						listener.onHttpEnd(retImage.first);
					}
				}
				break;
			}
		}
	};

	/**
	 * Holder idiom: INSTANCE is created by class initialization on the first call to instance(),
	 * which the JVM runs exactly once even when threads race.
	 */
	private static class HttpHelperHolder {
		static final HttpUtils INSTANCE = new HttpUtils();
	}

	public static HttpUtils instance() {
		return HttpHelperHolder.INSTANCE;
	}
	
	protected HttpUtils() {

	}
	
	/**
	 * Built on first use by getHttpClient and reused by every request, including those sent from
	 * pool threads.
	 */
	private HttpClient mHttpClient = null;

	private HttpContext mHttpContext = null;

	/**
	 * Created lazily by getCookieStore. Each request context and the XML loader share this same
	 * store.
	 */
	private CookieStore mCookieStore = null;

	/**
	 * 初始化
	 */
	public void init() {
		Log.i(TAG, "init()");
		// Fills the cookie store from disk, so requests sent after init carry the saved session
		// cookies.
		loadCookie();
	}

	/**
	 * 去初始化
	 */
	public void uninit() {
		Log.i(TAG, "uninit()");
		// Writes the store to disk. Nothing is written if no request or load ever created the
		// store.
		saveCookie();
	}

	/**
	 * http同步GET请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @return
	 */
	public String httpGet(String urlStr) {
		return doHttpGet(urlStr);
	}

	/**
	 * http异步GET请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @param onHttpListener
	 *            访问过程回调接口
	 * @param onHttpResult
	 */
	public void httpGetAsyn(String urlStr, OnHttpListener onHttpListener,
			OnHttpRequestResult onHttpResult) {
		// Built with the GET code and no body. The result reaches onHttpResult through mHandler.
		HttpRunnable run = new HttpRunnable(GET, urlStr, onHttpListener,
				onHttpResult);
		if (onHttpListener != null) {
			onHttpListener.onHttpBegin(run);
		}
		ThreadPoolUtils.execute(run);
	}

	/**
	 * http同步POST请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @param requestParams
	 *            POST请求携带的参数
	 * @return
	 */
	public String httpPost(String urlStr, String requestParams) {
		return doHttpPost(urlStr, requestParams);
	}

	/**
	 * http同步POST请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @param params
	 *            POST请求携带的参数
	 * @return
	 */
	public String httpPost(String urlStr, List<NameValuePair> params) {
		return doHttpPost(urlStr, params);
	}

	/**
	 * http异步POST请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @param onHttpListener
	 *            访问过程回调接口
	 * @param onHttpResult
	 */
	public void httpPostAsyn(String urlStr, OnHttpListener onHttpListener,
			OnHttpRequestResult onHttpResult) {
		// Uses the no-body constructor, so MODE is 0 and params is null. TextUtils.isEmpty(null)
		// is true, so doHttpPost sends a POST with no entity.
		HttpRunnable run = new HttpRunnable(POST, urlStr, onHttpListener,
				onHttpResult);
		if (onHttpListener != null) {
			onHttpListener.onHttpBegin(run);
		}
		ThreadPoolUtils.execute(run);
	}

	/**
	 * http异步POST请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @param requestParams
	 *            POST请求携带的参数
	 * @param onHttpListener
	 *            访问过程回调接口
	 * @param onHttpResult
	 */
	public void httpPostAsyn(String urlStr, String requestParams,
			OnHttpListener onHttpListener, OnHttpRequestResult onHttpResult) {
		// MODE 0: the string is sent as a text/plain entity encoded in UTF-8.
		HttpRunnable run = new HttpRunnable(POST, urlStr, requestParams,
				onHttpListener, onHttpResult);
		if (onHttpListener != null) {
			onHttpListener.onHttpBegin(run);
		}
		ThreadPoolUtils.execute(run);
	}

	/**
	 * http异步POST请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @param params
	 *            POST请求携带的参数
	 * @param onHttpListener
	 *            访问过程回调接口
	 * @param onHttpResult
	 */
	public void httpPostAsyn(String urlStr, List<NameValuePair> params,
			OnHttpListener onHttpListener, OnHttpRequestResult onHttpResult) {
		// MODE 1: the list is sent URL-encoded as a form.
		HttpRunnable run = new HttpRunnable(POST, urlStr, params,
				onHttpListener, onHttpResult);
		if (onHttpListener != null) {
			onHttpListener.onHttpBegin(run);
		}
		ThreadPoolUtils.execute(run);
	}
	
	/**
	 * http同步GET请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @return 返回Bitmap图像
	 */
	public Bitmap httpGetImage(String urlStr) {
		return doHttpGetImage(urlStr);
	}

	/**
	 * http异步GET请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @param aOnHttpListener
	 *            访问过程回调接口
	 * @param aOnHttpImageResult
	 *            在UI线程中回传得到的Bitmap
	 */
	public void httpGetImageAsyn(String urlStr,
			OnHttpListener aOnHttpListener,
			OnHttpImageRequestResult aOnHttpImageResult) {
		HttpRunnable run = new HttpRunnable(GET_IMAGE, urlStr, aOnHttpListener,
				aOnHttpImageResult);
		if (aOnHttpListener != null) {
			aOnHttpListener.onHttpBegin(run);
		}
		ThreadPoolUtils.execute(run);
	}

	/**
	 * http同步POST请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @param requestParams
	 *            POST请求携带的参数
	 * @return
	 */
	public Bitmap httpPostImage(String urlStr, String requestParams) {
		return doHttpPostImage(urlStr, requestParams);
	}

	/**
	 * http异步POST请求接口
	 * 
	 * @param urlStr
	 *            访问的网络地址
	 * @param aOnHttpListener
	 *            访问过程回调接口
	 */
	public void httpPostImageAsyn(String urlStr,
			OnHttpListener aOnHttpListener,
			OnHttpImageRequestResult aOnHttpImageResult) {
		// No body: doHttpPostImage(url, null) skips the entity and posts an empty request.
		HttpRunnable run = new HttpRunnable(POST_IMAGE, urlStr, aOnHttpListener,
				aOnHttpImageResult);
		if (aOnHttpListener != null) {
			aOnHttpListener.onHttpBegin(run);
		}
		ThreadPoolUtils.execute(run);
	}

	/**
	 * http异步POST请求接口
	 */
	public void httpPostImageAsyn(String urlStr, String requestParams,
			OnHttpListener aOnHttpListener,
			OnHttpImageRequestResult aOnHttpImageResult) {
		HttpRunnable run = new HttpRunnable(POST_IMAGE, urlStr, requestParams,
				aOnHttpListener, aOnHttpImageResult);
		if (aOnHttpListener != null) {
			aOnHttpListener.onHttpBegin(run);
		}
		ThreadPoolUtils.execute(run);
	}

	/**
	 * http异步POST请求接口
	 * 
	 * @param aOnHttpImageResult
	 *            访问的返回值得到一个Bitmap
	 */
	public void httpPostImageAsyn(String urlStr,
			List<NameValuePair> requestParams, OnHttpListener aOnHttpListener,
			OnHttpImageRequestResult aOnHttpImageResult) {
		HttpRunnable run = new HttpRunnable(POST_IMAGE, urlStr, requestParams,
				aOnHttpListener, aOnHttpImageResult);
		if (aOnHttpListener != null) {
			aOnHttpListener.onHttpBegin(run);
		}
		ThreadPoolUtils.execute(run);
	}

	/**
	 * http同步上传文件请求接口
	 */
	public String uploadFile(String actionUrl, String filePath,
			List<NameValuePair> requestParams) {

		// Multipart framing: each part is "--"+boundary+CRLF, a Content-Disposition line, a blank
		// line, the body and a CRLF. The stream ends with "--"+boundary+"--"+CRLF. For example,
		// one param a=1 and no file gives "--B\r\nContent-Disposition: form-data;
		// name=\"a\"\r\n\r\n1\r\n--B--\r\n".
		String end = "\r\n";
		String hyphens = "--";
		String boundary = "PIASDFOLSKDF";
		String result = null;

		DataOutputStream os = null;
		FileInputStream fis = null;
		InputStream is = null;
		HttpURLConnection con = null;

		try {
			URL url = new URL(actionUrl);
			// Uses HttpURLConnection rather than the shared Apache client, so this upload sends
			// none of the stored cookies.
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			// 不允许使用缓存
			con.setUseCaches(false);

			// 使用POST方法
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			// 设置为UTF-8编码
			con.setRequestProperty("Charset", "UTF-8");
			// 设置文件类型
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			os = new DataOutputStream(con.getOutputStream());
			// 发送请求参数
			for (int i = 0; i < requestParams.size(); i++) {
				os.writeBytes(hyphens + boundary + end);
				// Names and values are written as UTF-8 bytes. The fixed ASCII framing uses
				// writeBytes, which keeps only the low byte of each char.
				os.write(("Content-Disposition: form-data; name=\""
						+ requestParams.get(i).getName() + "\"" + end).getBytes("UTF-8"));
				os.writeBytes(end);
				os.write(requestParams.get(i).getValue().getBytes("UTF-8"));
				os.writeBytes(end);
			}

			// A null or empty filePath sends only the form fields and the closing boundary.
			if (!TextUtils.isEmpty(filePath)) {
				os.writeBytes(hyphens + boundary + end);
				// The filename is the text after the last '/'. For example, "/sdcard/a/b.jpg"
				// gives "b.jpg". A path with no '/' gives lastIndexOf -1, so the substring starts
				// at 0 and the whole path is used.
				os.write(("Content-Disposition: form-data; name=\"uploadedfile\""
						+ ";filename=\""
						+ filePath.substring(filePath.lastIndexOf("/") + 1)
						+ "\"" + end).getBytes("UTF-8"));
				os.writeBytes(end);

				fis = new FileInputStream(filePath);
				// 将要上传的文件写入流中
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = fis.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
				os.writeBytes(end);
				fis.close();
			}
			os.writeBytes(hyphens + boundary + hyphens + end);
			os.flush();

			// 获取响应流
			is = con.getInputStream();

			StringBuffer b = new StringBuffer();
			// The response is decoded as UTF-8 whatever charset the server declares, and it is
			// read one char at a time into the buffer.
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			int ch;
			// 读取结果
			while ((ch = reader.read()) != -1) {
				b.append((char) ch);
			}
			os.close();
			is.close();
			con.disconnect();
			result = b.toString();
		} catch (Exception e) {
			Log.i(TAG, "uploadFile(): Exception");
			e.printStackTrace();
		} finally {
			// Runs on success and on every exception path, so the streams and the connection are
			// released even when the upload fails partway.
			ZmFileUtil.closeQuietly(fis);
			ZmFileUtil.closeQuietly(os);
			ZmFileUtil.closeQuietly(is);
			if (con != null) {
				con.disconnect();
			}
		}

		return result;
	}

	/**
	 * Returns true only when the status is 200 and the whole body reached filename. It uses the
	 * shared client, so stored cookies are sent and redirects are followed.
	 */
	public boolean downloadFile(String actionUrl, String filename) {
		boolean flag = false;
		HttpGet httpRequest = null;// http get处理对象
		DataOutputStream osw = null;
		InputStream is = null;
		BufferedHttpEntity entity = null;
		try {
			httpRequest = new HttpGet(actionUrl);
			httpRequest.setHeader("Accept-Language", "zh-CN");
			httpRequest
					.setHeader(
							"Accept",
							"application/xml,application/vnd.wap.xhtml+xml,application/zip;q=0.9,text/plain;q=0.8,image/png,*/*");
			httpRequest.setHeader("User-Agent", "appuser1.0");
			// response服务器响应
			HttpResponse httpResponse = getHttpClient().execute(httpRequest,
					getHttpContext());

			// 拿到服务器响应的内容
			HttpEntity httpEntity = httpResponse.getEntity();
			// On a non-200 status the body is consumed so the pooled connection goes back to the
			// manager, and the method returns before opening the file, so an existing file is left
			// unchanged.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
				return false;
			}
			// 得到BufferedHttpEntity的实例
			entity = new BufferedHttpEntity(httpEntity);
			// 得到服务器响应的输入流
			is = entity.getContent();

			// FileOutputStream creates or truncates the file. If a parent directory is missing it
			// throws, and the method returns false.
			osw = new DataOutputStream(new FileOutputStream(filename));

			// 将下载的内容写入文件
			byte[] buffer = new byte[8192];
			int count = 0;
			while ((count = is.read(buffer)) != -1) {
				osw.write(buffer, 0, count);
			}
			osw.close();
			is.close();
			flag = true;
		} catch (Exception e) {
			Log.i(TAG, "downloadFile(): Exception");
			e.printStackTrace();
		} finally {
			ZmFileUtil.closeQuietly(osw);
			ZmFileUtil.closeQuietly(is);
		}
		return flag;
	}


	/**
	 * Only a Content-Encoding of gzip is decompressed. For example, a gzip body with Content-Type
	 * text/xml; charset=GBK is decompressed and then decoded as GBK. Any other body goes through
	 * EntityUtils, which prefers the Content-Type charset and falls back to UTF-8.
	 */
	private String entityToString(HttpEntity entity) throws IOException {
		Header encoding = entity.getContentEncoding();
		if (encoding == null || !"gzip".equalsIgnoreCase(encoding.getValue())) {
			return EntityUtils.toString(entity, HTTP.UTF_8);
		}
		String charset = EntityUtils.getContentCharSet(entity);
		// ZmFileUtil.readAll collects the decompressed bytes, and these are decoded in one step.
		byte[] data = ZmFileUtil.readAll(new GZIPInputStream(entity.getContent()));
		return new String(data, charset != null ? charset : HTTP.UTF_8);
	}

	private String doHttpGet(String urlStr) {
		Log.i(TAG, "doHttpGet(): url--" + urlStr);
		String result = null;
		HttpGet httpRequest = new HttpGet(urlStr);// http get处理对象
		// Asks for gzip, which entityToString undoes. The image methods do not ask for it, because
		// BitmapFactory needs the raw bytes.
		httpRequest.setHeader("Accept-Encoding", "gzip");
		httpRequest.setHeader("Accept-Language", "zh-CN");
		httpRequest.setHeader("Accept",
						"application/xml,application/vnd.wap.xhtml+xml;q=0.9,text/plain;q=0.8,image/png,*/*");
		httpRequest.setHeader("User-Agent", "appuser1.0");
		try {
			// response服务器响应
			HttpResponse httpResponse = getHttpClient().execute(httpRequest,
					getHttpContext());
			// A non-200 status returns null. Its body is consumed so ThreadSafeClientConnManager
			// can reuse the connection, since an unread entity keeps it leased.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 得到服务器响应的string
				HttpEntity httpEntity = httpResponse.getEntity();
				result = entityToString(httpEntity);
			} else if (httpResponse.getEntity() != null) {
				httpResponse.getEntity().consumeContent();
			}
		} catch (ClientProtocolException e) {
			Log.i(TAG, "doHttpGet(): Exception 1");
			e.printStackTrace();
		} catch (IOException e) {
			Log.i(TAG, "doHttpGet(): Exception 1");
			e.printStackTrace();
		}
		return result;
	}

	private String doHttpPost(String urlStr, String requestParams) {
		Log.i(TAG, "doHttpPost(): url--" + urlStr);
		// The full body goes to the log at info level.
		Log.i(TAG, "doHttpPost(): params--" + requestParams);
		String result = null;

		/** 这里URL不可以使用中文，空格处理，否则出异常 */
		HttpPost httpRequest;
		try {
			httpRequest = new HttpPost(urlStr);
			httpRequest.setHeader("Accept-Encoding", "gzip");
			httpRequest.setHeader("Accept-Language", "zh-CN, en-US");
			httpRequest

							.setHeader("Accept",

											"application/xml,application/vnd.wap.xhtml+xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5,uc/145,plugin/1,alipay/un");
			httpRequest.setHeader("User-Agent", "appuser1.0");

			// A null or empty string sends no entity. Otherwise StringEntity sends the text as
			// text/plain with UTF-8.
			if (!TextUtils.isEmpty(requestParams)) {
				HttpEntity entity = new StringEntity(requestParams,
								HTTP.UTF_8);
				httpRequest.setEntity(entity);
			}

			// response服务器响应
			HttpResponse httpResponse = getHttpClient().execute(httpRequest,
					getHttpContext());

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 得到服务器响应的string
				HttpEntity httpEntity = httpResponse.getEntity();
				result = entityToString(httpEntity);
			} else if (httpResponse.getEntity() != null) {
				httpResponse.getEntity().consumeContent();
			}
		} catch (UnsupportedEncodingException e) {// 必须处理的异常
			Log.i(TAG, "doHttpPost(): Exception 1");
			e.printStackTrace();
		} catch (ClientProtocolException e) {// 必须处理的异常
			Log.i(TAG, "doHttpPost(): Exception 1");
			e.printStackTrace();
		} catch (IOException e) {// 必须处理的异常
			Log.i(TAG, "doHttpPost(): Exception 1");
			e.printStackTrace();
		}

		return result;
	}

	private String doHttpPost(String urlStr, List<NameValuePair> requestParams) {
		Log.i(TAG, "doHttpPost(): url--" + urlStr);
		// requestParams must be non-null here. This toString call runs before the try, so a null
		// list escapes as NullPointerException instead of being logged.
		Log.i(TAG, "doHttpPost(): params--" + requestParams.toString());
		String result = null;

		/** 这里URL不可以使用中文，空格处理，否则出异常 */
		HttpPost httpRequest;
		try {
			httpRequest = new HttpPost(urlStr);
			httpRequest.setHeader("Accept-Encoding", "gzip");
			httpRequest.setHeader("Accept-Language", "zh-CN, en-US");
			httpRequest

							.setHeader("Accept",

											"application/xml,application/vnd.wap.xhtml+xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5,uc/145,plugin/1,alipay/un");
			httpRequest.setHeader("User-Agent", "appuser1.0");

			if (requestParams != null) {
				// Encodes as application/x-www-form-urlencoded in UTF-8. For example, [a=1, b="x
				// y"] becomes "a=1&b=x+y".
				HttpEntity entity = new UrlEncodedFormEntity(requestParams,
								HTTP.UTF_8);
				httpRequest.setEntity(entity);
			}

			// response服务器响应
			HttpResponse httpResponse = getHttpClient().execute(httpRequest,
					getHttpContext());

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 得到服务器响应的string
				HttpEntity httpEntity = httpResponse.getEntity();
				result = entityToString(httpEntity);
			} else if (httpResponse.getEntity() != null) {
				httpResponse.getEntity().consumeContent();
			}
		} catch (UnsupportedEncodingException e) {// 必须处理的异常
			Log.i(TAG, "doHttpPost(): Exception 1");
			e.printStackTrace();
		} catch (ClientProtocolException e) {// 必须处理的异常
			Log.i(TAG, "doHttpPost(): Exception 2");
			e.printStackTrace();
		} catch (IOException e) {// 必须处理的异常
			Log.i(TAG, "doHttpPost(): Exception 3");
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * No status check is made here: the body of any response is handed to BitmapFactory, and a
	 * non-image body decodes to null. A response with no entity throws inside the try, and the
	 * method returns null.
	 */
	private Bitmap doHttpGetImage(String urlStr) {
		Log.i(TAG, "doHttpGetImage(): url--" + urlStr);
		Bitmap bitmap = null;
		try {
			HttpGet httpRequest = new HttpGet(urlStr);
			httpRequest.setHeader("Accept-Language", "zh-CN");
			httpRequest
					.setHeader(
							"Accept",
							"application/xml,application/vnd.wap.xhtml+xml;q=0.9,text/plain;q=0.8,image/png,*/*");
			httpRequest.setHeader("User-Agent", "appuser1.0");
			HttpClient httpclient = getHttpClient();
			// response服务器响应
			HttpResponse httpResponse = httpclient.execute(httpRequest,
					getHttpContext());

			// 拿到服务器响应的内容
			HttpEntity httpEntity = httpResponse.getEntity();
			// 得到BufferedHttpEntity的实例
			BufferedHttpEntity buf = new BufferedHttpEntity(httpEntity);
			// 得到服务器响应的输入流
			InputStream is = buf.getContent();

			// decodeStream returns null instead of throwing when the bytes are not a supported
			// image.
			bitmap = BitmapFactory.decodeStream(is);

			is.close();
		} catch (Exception e) {
			Log.i(TAG, "doHttpGetImage(): Exception");
			e.printStackTrace();
		}

		return bitmap;
	}

	private Bitmap doHttpPostImage(String urlStr, String requestParams) {
		Log.i(TAG, "doHttpPostImage(): url--" + urlStr);
		Log.i(TAG, "doHttpPostImage(): params--" + requestParams);
		Bitmap bitmap = null;
		try {
			// 这里URL不可以使用中文，空格处理，否则出异常
			HttpPost httpRequest = new HttpPost(urlStr);
			httpRequest.setHeader("Accept-Language", "zh-CN, en-US");
			httpRequest

							.setHeader("Accept",

											"application/xml,application/vnd.wap.xhtml+xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5,uc/145,plugin/1,alipay/un");
			httpRequest.setHeader("User-Agent", "appuser1.0");

			if (!TextUtils.isEmpty(requestParams)) {
				HttpEntity entity = new StringEntity(requestParams,
								HTTP.UTF_8);
				httpRequest.setEntity(entity);
			}

			HttpClient httpClient = getHttpClient();

			// response服务器响应
			HttpResponse httpResponse = httpClient.execute(httpRequest,
					getHttpContext());

			// Both 200 and 302 are decoded. The redirect handler asks for a redirect on 302, so a
			// 302 arrives here only when the client did not follow it.
			int httpStatus = httpResponse.getStatusLine().getStatusCode();
			HttpEntity httpEntity = httpResponse.getEntity();

			if (httpStatus == HttpStatus.SC_OK
					|| httpStatus == HttpStatus.SC_MOVED_TEMPORARILY) {
				// 得到服务器响应的输入流
				InputStream is = httpEntity.getContent();

				bitmap = BitmapFactory.decodeStream(is);

				is.close();

				// Consuming the entity after closing its stream releases the pooled connection.
				httpEntity.consumeContent();

				return bitmap;
			} else {
				// For any other status the body is discarded and the method falls through to
				// return null. A missing entity throws NullPointerException, which the catch turns
				// into null.
				httpEntity.consumeContent();
			}
		} catch (Exception e) {
			Log.i(TAG, "doHttpPostImage(): Exception");
			e.printStackTrace();
		}
		return null;
	}

	private Bitmap doHttpPostImage(String urlStr,
			List<NameValuePair> requestParams) {
		Log.i(TAG, "doHttpPostImage(): url--" + urlStr);
		// As in the form POST for text, requestParams must be non-null, because this log line
		// dereferences it before the try.
		Log.i(TAG, "doHttpPostImage(): params--" + requestParams.toString());
		Bitmap bitmap = null;
		try {
			// 这里URL不可以使用中文，空格处理，否则出异常
			HttpPost httpRequest = new HttpPost(urlStr);
			httpRequest.setHeader("Accept-Language", "zh-CN, en-US");
			httpRequest

							.setHeader("Accept",

											"application/xml,application/vnd.wap.xhtml+xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5,uc/145,plugin/1,alipay/un");
			httpRequest.setHeader("User-Agent", "appuser1.0");

			if (requestParams != null) {
				HttpEntity entity = new UrlEncodedFormEntity(requestParams,
								HTTP.UTF_8);
				httpRequest.setEntity(entity);
			}

			HttpClient httpClient = getHttpClient();

			// response服务器响应
			HttpResponse httpResponse = httpClient.execute(httpRequest,
					getHttpContext());

			int httpStatus = httpResponse.getStatusLine().getStatusCode();
			HttpEntity httpEntity = httpResponse.getEntity();

			if (httpStatus == HttpStatus.SC_OK
					|| httpStatus == HttpStatus.SC_MOVED_TEMPORARILY) {
				// 得到服务器响应的输入流
				InputStream is = httpEntity.getContent();

				bitmap = BitmapFactory.decodeStream(is);

				is.close();

				httpEntity.consumeContent();

				return bitmap;
			} else {
				httpEntity.consumeContent();
			}
		} catch (Exception e) {
			Log.i(TAG, "doHttpPostImage(): Exception");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取实例单例 处理缓存和多线程
	 * 
	 * @return HttpClient
	 */
	public synchronized HttpClient getHttpClient() {

		// Synchronized, so threads making their first requests at the same time build only one
		// client and one connection manager.
		if (mHttpClient != null) {
			return mHttpClient;
		}

		SSLSocketFactory sf = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			// An SSLSocketFactory built with a null truststore uses the platform's default trusted
			// certificates. The browser-compatible verifier lets a wildcard certificate match
			// names at any depth of subdomain.
			sf = new SSLSocketFactory((KeyStore) null);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}

		// 设置 http https支持
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// When building the custom factory threw, https falls back to the library's default socket
		// factory on port 443.
		if (sf == null) {
			schReg.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
		} else {
			schReg.register(new Scheme("https", sf, 443));
		}

		// 使用线程安全的连接管理进行
		HttpParams httpParameters = new BasicHttpParams();
		// 10000 ms is the longest wait for a free pooled connection, with at most 10 connections
		// per route. Connect and read timeouts are 60000 ms each.
		ConnManagerParams.setTimeout(httpParameters, 10000);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(10);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParameters,
				connPerRoute);
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
		// Browser-compatible cookie parsing. Circular redirects are allowed, so a chain such as
		// A→B→A is followed rather than rejected.
		httpParameters.setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		httpParameters
				.setParameter(
						ClientPNames.ALLOW_CIRCULAR_REDIRECTS,
						true);
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
				httpParameters, schReg);
		conMgr.closeIdleConnections(30L, TimeUnit.SECONDS);

		// 定义DefaultHttpClient 类为成员变量
		mHttpClient = new DefaultHttpClient(conMgr, httpParameters);

		((DefaultHttpClient) mHttpClient)
						.setRedirectHandler(new RedirectHandler() {

		                    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		                        Header locationHeader[] = response.getHeaders("location");
		                        URI uri = null;
		
		                        // With no Location header the method returns a null URI and leaves
		                        // it to the client to deal with.
		                        if ((locationHeader != null) && (locationHeader.length != 0)) {
		                            String locationValue = locationHeader[locationHeader.length - 1].getValue();
		                            //initialize the correct layout when move
		                            if(locationValue.contains("wap.cmread.com/sso/p/bolt_actiate.jsp") && !locationValue.contains("layout=")){
		                            	if(locationValue.contains("?")){
		                            		locationValue = locationValue + "&layout=9";
		                            	} else {
		                            		locationValue = locationValue + "?layout=9";
		                            	}
									}
		                            
		                            uri = URI.create(locationValue);
		                            if (!uri.isAbsolute()) {
		                                HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		                                HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
		                                if (target == null || request == null) {
		                                    throw new ProtocolException("Relative redirect location: " + locationValue);
		                                }
		                                // Resolves in two steps: the host URI with the request
		                                // path gives the current page, and the location is
		                                // resolved against that page.
		                                uri = URI.create(target.toURI()).resolve(request.getRequestLine().getUri()).resolve(uri);
		                            }
		                        }
		
		                        return uri;
		                    }
		
		                    // Asks for a redirect on 301, 302, 303, 305 and 307, with no check on
		                    // the request method, so POST requests are redirected too.
		                    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		                        StatusLine statusline = response.getStatusLine();
		
		                        if (statusline != null) {
		                            int status = statusline.getStatusCode();
		
		                            if ((status == HttpStatus.SC_MOVED_TEMPORARILY) || (status == HttpStatus.SC_MOVED_PERMANENTLY) || (status == HttpStatus.SC_SEE_OTHER)
		                                    || (status == HttpStatus.SC_USE_PROXY)
		                                    || (status == HttpStatus.SC_TEMPORARY_REDIRECT)) {
		                                return true;
		                            }
		                        }
		                        return false;
		                    }
		                });

		return mHttpClient;

	}

	private HttpContext getHttpContext() {

		// A new context per request, but every context holds the same store, so cookies set by any
		// response are sent by every later request.
		HttpContext httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, getCookieStore());

		return httpContext;
	}

	/**
	 * 获取CookieStore，不存在时创建
	 * 
	 * @return CookieStore
	 */

	public synchronized CookieStore getCookieStore() {

		// Synchronized so that a request thread and the XML loader cannot each create a separate
		// store.
		if (mCookieStore == null) {
			mCookieStore = new BasicCookieStore();
		}
		return mCookieStore;
	}
	
	/**
	 * Reads forwatch/cookies.xml under external storage. A missing file loads nothing. Any parse
	 * failure other than FileNotFoundException deletes the file, so a corrupt file is not parsed
	 * again next time.
	 */
	public void loadCookie() {
		String fileDir = Environment.getExternalStorageDirectory().getPath()
				+ File.separator
				+ "forwatch";
		File file = new File(fileDir + File.separator + "cookies.xml");
		if (file.isFile()) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// CookiesXmlHandler matches on localName, which only a namespace-aware parser fills.
			spf.setNamespaceAware(true);
			try {
				SAXParser saxParser = spf.newSAXParser();
				CookiesXmlHandler xmlHandler = new CookiesXmlHandler();
				saxParser.parse(file, xmlHandler);
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (Exception e) {
				file.delete();
				e.printStackTrace();
			}
		}
	}
	
	public void saveCookie() {
		if (mCookieStore != null) {
			// Expired cookies are dropped from the store itself, not only from the output.
			mCookieStore.clearExpired(new Date());
			List<Cookie> cookieList = mCookieStore.getCookies();
			if (cookieList != null) {
				String fileDir = Environment.getExternalStorageDirectory().getPath()
						+ File.separator
						+ "forwatch";
				File file = new File(fileDir);
				if (!file.exists()) {
					// mkdir creates only the last directory level, and it relies on external
					// storage being present and writable.
					file.mkdir();
				}
				XmlSerializer serializer = Xml.newSerializer();
				// The XML is built in memory first. A serialization failure returns before the
				// file is opened, which leaves the previous cookies.xml in place.
				StringWriter writer = new StringWriter();
				try {
					serializer.setOutput(writer);
					serializer.startDocument("UTF-8", true);
					serializer.startTag(null, "cookies");
					Iterator<Cookie> ite = cookieList.iterator();
					while (ite.hasNext()) {
						Cookie cookie = ite.next();
						serializer.startTag(null, "cookie");
						serializer.startTag(null, "domain");
						serializer.text(cookie.getDomain());
						serializer.endTag(null, "domain");
						serializer.startTag(null, "name");
						serializer.text(cookie.getName());
						serializer.endTag(null, "name");
						serializer.startTag(null, "value");
						serializer.text(cookie.getValue());
						serializer.endTag(null, "value");
						serializer.startTag(null, "path");
						serializer.text(cookie.getPath());
						serializer.endTag(null, "path");
						// Session cookies have no expiry, so no expiryDate element is written, and
						// they reload as session cookies.
						Date d = cookie.getExpiryDate();
						if (d != null) {
							serializer.startTag(null, "expiryDate");
							// The same pattern is used to parse dates in the handler below, so the
							// written text has to round-trip through it. In that pattern kk counts
							// hours from 1 to 24.
							serializer.text(DateFormatUtils.formatDate("yyyy-MM-dd kk:mm:ss", d));
							serializer.endTag(null, "expiryDate");
						}
						serializer.endTag(null, "cookie");
					}
					serializer.endTag(null, "cookies");
					serializer.endDocument();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				try {
					// FileOutputStream truncates the file, so the new list replaces the saved one
					// rather than adding to it.
					OutputStream os = new FileOutputStream(fileDir + File.separator + "cookies.xml");
					OutputStreamWriter osw = new OutputStreamWriter(os);
					try {
						osw.write(writer.toString());
					} finally {
						osw.close();
						os.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	/**
	 * Collects the text of each element in commonValue, which every start tag clears. On </cookie>
	 * it builds one BasicClientCookie from the fields gathered so far, so the order of the child
	 * elements does not matter, and a missing child leaves its field null.
	 */
	private class CookiesXmlHandler extends DefaultHandler {

	    private String commonValue;
	    
	    private BasicClientCookie cookie = null;
	    private String name = null;
	    private String value = null;
	    private String domain = null;
	    private String path = null;
	    private String expiryDate = null;
	    
		public CookiesXmlHandler() {}
		
		@Override
	    public void startDocument() throws SAXException {
	        super.startDocument();
	    }

	    @Override
	    public void endDocument() throws SAXException {
	        super.endDocument();
	    }

	    @Override
	    public void startElement(String uri, String localName, String qName,
	            Attributes attributes) throws SAXException {
	        super.startElement(uri, localName, qName, attributes);
	        // Cleared at every start tag, so only text after the most recent start tag is
	        // collected. For a leaf element that is exactly its content.
	        commonValue = "";
	        if (localName.equals("cookies")) {
				// Makes sure mCookieStore exists before endElement adds cookies to it directly.
				getCookieStore();
	        } else if (localName.equals("cookie")) {
	        	// Cleared for each cookie, so a field left out of one cookie does not carry over
	        	// from the one before.
	        	domain = null;
	        	name = null;
	        	value = null;
	        	path = null;
	        	expiryDate = null;
	        } else if (localName.equals("domain")) {
			} else if (localName.equals("name")) {
			} else if (localName.equals("value")) {
	        } else if (localName.equals("path")) {
			} else if (localName.equals("ports")) {
			} else if (localName.equals("expiryDate")) {
			}
	    }

	    @Override
	    public void endElement(String uri, String localName, String qName)
	            throws SAXException {
	        super.endElement(uri, localName, qName);
	        if (localName.equals("cookie")) {
	        	// BasicClientCookie takes name and value as given, even when they are null because
	        	// the element was missing.
	        	cookie = new BasicClientCookie(name, value);
	            cookie.setDomain(domain);
	            cookie.setPath(path);
	            if (expiryDate != null) {
	            	Date d = DateFormatUtils.parseDate("yyyy-MM-dd kk:mm:ss", expiryDate);
	            	cookie.setExpiryDate(d);
	            }
	            // BasicCookieStore.addCookie replaces any stored cookie with the same name, domain
	            // and path, so loading twice does not duplicate entries.
	            mCookieStore.addCookie(cookie);
	        } else if (localName.equals("domain")) {
	        	domain = commonValue;
			} else if (localName.equals("name")) {
				name = commonValue;
			} else if (localName.equals("value")) {
				value = commonValue;
	        } else if (localName.equals("path")) {
	        	path = commonValue;
			} else if (localName.equals("ports")) {
			} else if (localName.equals("expiryDate")) {
				expiryDate = commonValue;
			}
	    }

	    @Override
	    public void characters(char[] ch, int start, int length)
	            throws SAXException {
	        super.characters(ch, start, length);
	        // A parser may split one text node across several characters() calls, so the chunks
	        // are appended rather than assigned.
	        commonValue += new String(ch, start, length);
	    }
	}

}
