/*
 * Sends GET requests through Apache's DefaultHttpClient, keeps the last response and its URL, and
 * turns the HTTP status into small return codes. getFileSize and FileDownload share that kept
 * response. httpAuth replaces it with a response from a request sent with credentials.
 * FileDownload streams the body to disk and adds the bytes to a running count that getDlSize
 * reads.
 */
package jp.selleza.AsagaoLib.util;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtil {

	/**
	 * Connection timeout in milliseconds; the constructor with no arguments uses 15000.
	 */
	private int mTimeout;
	private DefaultHttpClient mClient;
	private HttpGet mGet;
	/**
	 * Counts the bytes FileDownload has written. It is never reset, so it adds up across downloads
	 * on one instance.
	 */
	private long mDlSize = 0;

	private String mUrl;
	private HttpResponse mResp;

	public HttpUtil() {
		mTimeout = 15000;
		mUrl = new String();
		mResp = null;
	}

	public HttpUtil(int timeout) {
		mTimeout = timeout;
		mUrl = new String();
		mResp = null;
	}

	public long getDlSize() {
		return mDlSize;
	}

	/**
	 * Returns 1 once the body is fully written to path/filename, overwriting any file there. It
	 * returns MakeHttpObj's code when that is negative, and -999 if an I/O error occurs.
	 */
	public int FileDownload(String url, String path, String filename) {

		final int BUFFER_SIZE = 10 * 1024;

		int rtncd = MakeHttpObj(url);

		// Only HTTP 200 maps to a non-negative code, so any other status skips the transfer.
		if (rtncd >= 0) {
			try {
				final File oFile = new File(path, filename);
				final InputStream iStream = mResp.getEntity().getContent();

				BufferedInputStream iBuffer = new BufferedInputStream(iStream, BUFFER_SIZE);
				BufferedOutputStream oBuffer = new BufferedOutputStream(
						new FileOutputStream(oFile, false), BUFFER_SIZE);

				byte[] buf = new byte[BUFFER_SIZE];
				int size;

				while (true) {
					size = iBuffer.read(buf);
					if (size == -1) break;
					oBuffer.write(buf, 0, size);
					// The count is updated after each chunk, so getDlSize shows progress while
					// this loop runs.
					this.mDlSize += size;
				}

				oBuffer.flush();
				oBuffer.close();
				iBuffer.close();

				rtncd = 1;

			} catch (Exception e) {
				e.printStackTrace();
				rtncd = -999;
			}
		}

		// 使った応答は捨てる。次の呼び出しは新たに要求する
		mResp = null;

		return rtncd;
	}

	/**
	 * Returns the response's Content-Length, or a negative value when the server sent none. It
	 * returns -999 when the request fails or the status is not 200.
	 */
	public long getFileSize(String url) {
		long size = -999;

		int rtncd = MakeHttpObj(url);

		if (rtncd >= 0) {
			try {
				HttpEntity entity = mResp.getEntity();
				size = entity.getContentLength();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return size;
	}

	/**
	 * The previous response is reused while the URL matches the last request, so getFileSize
	 * followed by FileDownload on one URL sends a single GET. FileDownload drops the response it
	 * used, so the next call sends a new GET.
	 */
	@SuppressLint("UseValueOf")
	private int MakeHttpObj(String url) {

		int makeHttpObjRtnCD;

		if ((mResp == null) ||
				(url.equals(mUrl) == false)) {

			// HTTPリクエスト作成
			try {
				URI uri = new URI(url);
				mClient = new DefaultHttpClient();
				mGet = new HttpGet();
				// Cleared before sending, so if execute throws, the next call sends a new request
				// instead of using an old response.
				mResp = null;

				// Connection Timeoutの設定
				mClient.getParams().setParameter("http.connection.timeout", new Integer(mTimeout));
				// リクエストにセット
				mGet.setURI(uri);
				// リクエストの送信
				mResp = mClient.execute(mGet);
				// Urlをstackしておく
				mUrl = url;

				makeHttpObjRtnCD = getMakeHttpObjRtnCD(mResp.getStatusLine().getStatusCode());

			} catch (Exception e) {
				e.printStackTrace();
				makeHttpObjRtnCD = -999;
			}
		} else {
			makeHttpObjRtnCD = getMakeHttpObjRtnCD(mResp.getStatusLine().getStatusCode());
		}

		return makeHttpObjRtnCD;
	}

	/**
	 * Always sends a new GET with Basic credentials limited to the URL's host on port 80. Because
	 * it stores the response and URL, a getFileSize or FileDownload call on the same URL right
	 * after uses this response without sending again.
	 */
	@SuppressLint("UseValueOf")
	public int httpAuth(String url, String id, String pass) {

		int makeHttpObjRtnCD;

		try {
			URI uri = new URI(url);
			mClient = new DefaultHttpClient();
			mGet = new HttpGet();
			mResp = null;

			// BasicAuthenticate設定
			Credentials credentials = new UsernamePasswordCredentials(id, pass);
			AuthScope scope = new AuthScope(uri.getHost(), 80);
			mClient.getCredentialsProvider().setCredentials(scope, credentials);
			// Connection Timeoutの設定
			mClient.getParams().setParameter("http.connection.timeout", new Integer(mTimeout));
			// リクエストにセット
			mGet.setURI(uri);
			// リクエストの送信
			mResp = mClient.execute(mGet);
			// Urlをstackしておく
			mUrl = url;

			makeHttpObjRtnCD = getMakeHttpObjRtnCD(mResp.getStatusLine().getStatusCode());

		} catch (Exception e) {
			e.printStackTrace();
			makeHttpObjRtnCD = -999;
		}

		return makeHttpObjRtnCD;
	}

	/**
	 * Maps 200 to 1, 404 to -404, 408 to -408 and 401 to -401, and any other status to -99.
	 */
	private int getMakeHttpObjRtnCD(int statusCode) {

		int result;

		switch (statusCode) {
		// 正常
		case HttpURLConnection.HTTP_OK:
			result = 1;
			break;
			// 指定したURLなし
		case HttpURLConnection.HTTP_NOT_FOUND:
			result = -404;
			break;
			// タイムアウト
		case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			result = -408;
			break;
			// 認証エラー
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			result = -401;
			break;
		default:
			result = -99;
			break;
		}

		return result;
	}
}
