/*
 * Resolves an image URL to a local file under LMSConfig.PHOTODIR, named by LMSUtil.MD5 of the URL,
 * and downloads the file when it is missing. getImagePath returns a cached path at once. Otherwise
 * it downloads on the calling thread when no Handler is given, or on a new thread when one is.
 * That thread reports through the Handler with what 200 and obj {path, tag}, or what 500 and obj
 * {error text, tag}. The download removes any existing copy, fetches over HttpClient with fixed
 * timeouts and streams the body to disk, deleting the file if the copy fails.
 */
package com.mivanix.lms.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 图片下载（带缓存的下载方式）
 * 
 */
public class ImageDownLoadUtil {

	/**
	 * 获取图片的本地地址，若本地没有图片，则从服务器下载
	 * @param ctx 上下文
	 * @param imageurl 图片地址
	 * @param mhandler 异步回调
	 * @param tag 标
	 * @return 返回本地图片地址
	 */
	public static String getImagePath(final Context ctx,final String imageurl,final Handler mhandler,final Object tag){
		// The empty string is returned for an empty URL, after a caught error, and while an
		// asynchronous download is still pending.
		String path = "";
		try {
			if(TextUtils.isEmpty(imageurl)){
				return path;
			}else{
			
				String fileName = LMSUtil.MD5(imageurl);
				File file = new File(LMSConfig.PHOTODIR+fileName);
				// A file of 200 bytes or fewer is treated as a leftover partial download and
				// fetched again.
				if (!file.exists()||file.length()<=200) {// 防止上次未下载完全的文件
					return downLoadImage(ctx, imageurl, mhandler, tag);
				}else{
					return file.getAbsolutePath();
				}
			}
		} catch (Exception e) {
			// With a handler present, the error also goes out as a what-500 message carrying the
			// tag.
			onErrorHandlerCallBack(e.toString(), mhandler, tag);
		}
		
		return path;
	}
	
	private static String downLoadImage(final Context ctx,final String imageurl,final Handler mhandler,final Object tag){
		// Without a handler the download blocks the calling thread, and a failure yields only "",
		// because the error callback does nothing when the handler is null.
		if(mhandler == null){
			try {
				return downLoadImageFromServer(imageurl, ctx);
			} catch (Exception e) {
				onErrorHandlerCallBack(e.toString(), mhandler, tag);
				return "";
			}
		}
		
		// With a handler, the path reaches the caller only through the handler message, processed
		// on the handler's own thread.
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	// Looper.loop blocks until the looper is quit, so it is quit first; loop then returns
		    	// at once and the thread ends after the callback is sent.
		    	Looper.prepare();
				try {
					String pathString = downLoadImageFromServer(imageurl,ctx);
					onSucessHandlerCallBack(pathString, mhandler, tag);
				} catch (Exception e) {
					onErrorHandlerCallBack(e.toString(), mhandler, tag);
				}

			    Looper.myLooper().quit();
			    Looper.loop();
		    }
		}).start();
	
		return "";
	}
	
	/***
	 * 下载失败时通知回调（what = 500）
	 */
	private static void onErrorHandlerCallBack(String errmsg,Handler mhandler,Object tag) {
		if (mhandler != null) {
			Message msg = mhandler.obtainMessage(500);
			msg.obj = new Object[]{errmsg , tag};
			mhandler.sendMessage(msg);
		}
	}

	private static void onSucessHandlerCallBack(String pathString,Handler mhandler,Object tag){
		if (mhandler != null) {
			Message msg = mhandler.obtainMessage(200);
			msg.obj = new Object[]{pathString, tag};
			mhandler.sendMessage(msg);
		}
	}

	
	/***
	 * 从服务器下载图片
	 * 
	 * @param imageurl
	 * @param context
	 * @return
	 * @throws Exception 
	 */
	private static String downLoadImageFromServer(String imageurl,
			Context context) throws Exception {
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		String fileName = LMSUtil.MD5(imageurl);
		String dir = LMSConfig.PHOTODIR+fileName;
		File files = new File(dir);
		// Any earlier copy, including an undersized partial one, is removed so the body is written
		// into a fresh file.
		if (files.exists()) {
			files.delete();
		}
		boolean downresult = getImageFromServer(imageurl,
				files.getAbsolutePath(), param);
		// A false result becomes an exception, so callers route every download failure to the
		// what-500 callback path.
		if (!downresult) {
			// 下载图片失败，需重新下载
			throw new Exception("\u9532\u5267\u5896\u6d93\u5b2d\u6d47\u6fb6\u8fab\u89e6");
		} else {
			return files.getAbsolutePath();
		}
	}


	/**
	 * 从服务器端读取图片数据，并保存成本地文件
	 * 
	 * @param httpName
	 *            图片的URL地址
	 * @param localFileName
	 *            本地文件名,带路径
	 * @param nameValues
	 *            请求的参数对
	 * @return false表示失败,true表示成功
	 */
	private static boolean getImageFromServer(String httpName,
			String localFileName, List<NameValuePair> nameValues) {
		// Null, empty and literal "null" URL text are rejected before any network work.
		if (httpName == null || httpName.equals("")
				|| httpName.equalsIgnoreCase("null")) {
			return false;
		}

		// 校验URL格式
		URL url = null;
		try {
			// Building a URL only checks the syntax; a malformed URL returns false without a
			// request.
			url = new URL(httpName);
		} catch (Exception e) {
			return false;
		}
		final HttpParams httpParams = new BasicHttpParams();
		// The connect timeout is 30 s and the read timeout 60 s of silence between packets; the
		// socket buffer is 18192 bytes.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);// 设置连接超时时间
		HttpConnectionParams.setSoTimeout(httpParams, 60000);// 设置读取超时时间
		HttpConnectionParams.setSocketBufferSize(httpParams, 18192);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		// The client is shut down on every result, so no connection outlives the download.
		try {
			HttpGet httpGet = new HttpGet(httpName);
			HttpResponse response = null;
			try {
				response = httpClient.execute(httpGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// Only status 200 is written to disk; any other status falls through to false without
			// creating the file.
			if (response.getStatusLine().getStatusCode() == 200) {
				File file = new File(localFileName);
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e2) {
						return false;
					}
				}

				FileOutputStream fos = null;
				InputStream is = null;
				try {
					// 建立文件输出流
					fos = new FileOutputStream(file);
					// The body is copied in 1 KB chunks until read returns -1 at the end of the
					// stream.
					byte[] buffer = new byte[1024];
					int readLength = 0;
					is = response.getEntity().getContent();
					readLength = is.read(buffer);
					while (readLength > 0) {
						fos.write(buffer, 0, readLength);
						readLength = is.read(buffer);
					}
					// On success both streams are closed and set to null so the finally block does
					// not close them again.
					fos.flush();
					fos.close();
					fos = null;
					is.close();
					is = null;
					return true;
				} catch (FileNotFoundException e1) {
					// On a read or write failure the partial file is deleted, so no truncated
					// image stays under the hashed name for the next size check.
					file.delete();
					e1.printStackTrace();
				} catch (Exception e) {
					file.delete();
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
				}
			}
			return false;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	
}
