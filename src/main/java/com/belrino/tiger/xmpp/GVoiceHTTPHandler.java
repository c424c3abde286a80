/*
 * Fetches a URL with an HTTP GET and feeds the gzip-decoded response body, line by line, to a
 * caller-supplied LineDealer until the dealer returns true or the body ends. getInfoFromWeb picks
 * the transport by Android API level: HttpURLConnection from level 9 on, and the Apache
 * DefaultHttpClient below it. Both paths add an optional GoogleLogin auth header, a fixed browser
 * User-agent and a gzip Accept-Encoding, and apply the given timeout to connecting and reading.
 * The URLConnection path also records the clock offset to the server's Date header in a static
 * field and changes process-wide HttpsURLConnection defaults on each call.
 */
package com.belrino.tiger.xmpp;

import android.os.Build;

import com.tormerio.sync.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GVoiceHTTPHandler {

	/**
	 * Size of the BufferedReader's buffer in chars, 262144 (256 K), used by both paths.
	 */
	private static final int BUFFER_SIZE = 262144;
	private static final String USER_AGENT =
	"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) "
			+ "AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13";

	/**
	 * Milliseconds the local clock is ahead of the server, negative when it is behind. It stays 0
	 * until a URLConnection response carries a Date header; the HttpClient path never updates it.
	 * The field is static and shared by all callers.
	 */
	private static long localTimeDelta = 0;

	/**
	 * deal receives each decoded line plus a one-element array that is created fresh for each
	 * request and starts as null, so the dealer can carry a value across lines; returning true
	 * stops the reading. The array is not handed back to the caller.
	 */
	public static interface LineDealer {
		public boolean deal(String line, Object[] returnValue);
	}

	/**
	 * timeout is in milliseconds and bounds both connect and read; a null gvoiceToken sends no
	 * Authorization header. True means a body stream was read, not that the dealer found anything.
	 */
	public static boolean getInfoFromWeb(String strUrl, LineDealer dealer, int timeout,
			String gvoiceToken) {
		Logger.log("getInfoFromWeb(), url string = " + strUrl + ", dealer = " + dealer
				+ ", timeout = " + timeout + ", gvoice token = "
				+ (gvoiceToken == null ? "null" : "<hidden>"));

		if (Build.VERSION.SDK_INT >= 9) {
			return getUsingURLConnection(strUrl, dealer, timeout, gvoiceToken);
		} else {
			return getUsingHttpClient(strUrl, dealer, timeout, gvoiceToken);
		}
	}

	public static long getLocalTimeDelta() {
		return localTimeDelta;
	}

	/**
	 * Builds a fresh client for each request, with its own thread-safe connection manager for http
	 * on port 80 and https on port 443; the caller shuts that manager down in its finally block.
	 */
	private static DefaultHttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		HttpClientParams.setRedirecting(params, true);

		// set socket buffer size
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

		Logger.log("getNewHttpClient(), get the DefaultHttpClient successfully");
		return new DefaultHttpClient(ccm, params);
	}

	private static boolean getUsingHttpClient(String strUrl, LineDealer dealer, int timeout,
			String gvoiceToken) {
		boolean result = false;

		HttpGet httpget = new HttpGet(strUrl);

		if (gvoiceToken != null) {
			httpget.setHeader("Authorization", "GoogleLogin auth=" + gvoiceToken);
		}
		httpget.setHeader("User-agent", USER_AGENT);

		// set into gzip mode
		httpget.setHeader("Accept-Encoding", "gzip");
		// Connection: close is sent only on this path.
		httpget.addHeader("Connection", "close");

		DefaultHttpClient httpClient = getNewHttpClient();

		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		httpClient.setParams(httpParams);

		try {
		HttpResponse response = null;
		try {
			response = httpClient.execute(httpget);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.log("getUsingHttpClient(), ClientProtocolException happens");
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			Logger.log("getUsingHttpClient(), IOException happens");
			return result;
		}

		// Get the response
		int statusCode = response.getStatusLine().getStatusCode();

		HttpEntity entity = response.getEntity();

		// If the response does not enclose an entity, there is no need
		// to worry about connection release
		if ((entity != null) && (statusCode == HttpURLConnection.HTTP_OK)) {
			InputStream content = null;
			try {
				content = entity.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Logger.log("getUsingHttpClient(), IllegalStateException happens");

				return result;
			} catch (IOException e) {
				e.printStackTrace();
				Logger.log("getUsingHttpClient(), IOException happens");

				return result;
			}

			if (content == null) {
				Logger.log("getUsingHttpClient(), "
						+ strUrl
						+ " : "
						+ response.getStatusLine().getReasonPhrase()
						+ "("
						+ statusCode
						+ ") "
						+ ": InputStream was null "
						+ ": exiting.");

			} else {
				try {
					// The body is decoded as gzip; a body without a gzip header makes the
					// GZIPInputStream constructor throw an IOException, which is caught below, so
					// the result stays false.
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(content)), BUFFER_SIZE);

					String line;
					Object[] returnValue = {
						null
					};

					while (null != (line = reader.readLine())) {
						if (dealer.deal(line, returnValue)) {
							break;
						}
					}

					// explicitly close the stream reader after reading by line
					reader.close();

					// Set after the loop, whether the dealer stopped early or the body ended.
					result = true;
				} catch (IOException e) {
					e.printStackTrace();
					Logger.log("getUsingHttpClient(), IOException happen");

				}
			}
		}

		return result;
		} finally {
			// Runs on every exit, including the early returns, and releases the connections of the
			// per-request client.
			httpClient.getConnectionManager().shutdown();
		}
	}

	private static boolean getUsingURLConnection(String strUrl, LineDealer dealer, int timeout,
			String gvoiceToken) {
		Logger.log("getUsingURLConnection(), url = " + strUrl + ", gvoice token = "
				+ (gvoiceToken == null ? "null" : "<hidden>"));
		boolean result = false;

		Logger.log("getUsingURLConnection(), call trustAllHttpsCertificates()");
		// Installs a new default TLS socket factory for all HttpsURLConnection instances before
		// connecting; if that setup fails, no request is made.
		if (false == trustAllHttpsCertificates()) {
			return result;
		}

		// check the host name against the server certificate
		HostnameVerifier hv = new HostnameVerifier() {
			@Override
			public boolean verify(String urlHostName, SSLSession session) {
				Logger.log("getUsingURLConnection(), URL Host = " + urlHostName + ", peer host = "
						+ session.getPeerHost());
				return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(urlHostName, session);
			}
		};
		// Replaces the default hostname verifier for the whole process; it logs both host names
		// and leaves the decision to Apache's browser-compatible check.
		HttpsURLConnection.setDefaultHostnameVerifier(hv);

		// Redirects are off both globally and on this instance, so a 3xx status falls into the
		// 200–399 range below and its body is read instead of being followed.
		HttpsURLConnection.setFollowRedirects(false);
		URL url = null;
		try {
			url = new URL(strUrl);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			Logger.log("getUsingURLConnection(), MalformedURLException happens");
			return result;
		}

		// HttpURLConnection: the cast to HttpsURLConnection threw for the http URLs the config may give.
		HttpURLConnection urlConnection = null;

		try {
			Logger.log("getUsingURLConnection(), call URL.openConnection()");
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			Logger.log("getUsingURLConnection(), IOException happens");
			return result;
		}

		if (gvoiceToken != null) {
			urlConnection.setRequestProperty("Authorization", "GoogleLogin auth=" + gvoiceToken);
		}

		urlConnection.setRequestProperty("User-agent", USER_AGENT);

		urlConnection.setRequestProperty("Accept-Encoding", "gzip");
		urlConnection.setInstanceFollowRedirects(false);

		urlConnection.setConnectTimeout(timeout);
		urlConnection.setReadTimeout(timeout);

		InputStream in = null;
		try {
			try {
				Logger.log("getUsingURLConnection(), call HttpsURLConnection.connect()");
				urlConnection.connect();
			} catch (Exception e) {
				Logger.log("getUsingURLConnection(), exception happens when connect");
				return result;
			}

			int responseCode = urlConnection.getResponseCode();
			Logger.log("getUsingURLConnection(), response code = " + responseCode);

			// Example: a local clock of 1,000,500 ms and a server Date of 1,000,000 ms give
			// localTimeDelta 500. A missing or unparsable header yields the default 0, and the
			// field then keeps its previous value.
			long serverDate = urlConnection.getHeaderFieldDate("Date", 0);
			Logger.log("getUsingURLConnection(), SERVER DATE = " + serverDate);
			if (serverDate > 0) {
				localTimeDelta = System.currentTimeMillis() - serverDate;
			}

			// Codes 200 to 399 read the normal stream and all others read the error stream, so an
			// error body can still reach the dealer; a 404 with a non-null error stream returns
			// true.
			if (responseCode >= 200 && responseCode < 400) {
				in = urlConnection.getInputStream();
			} else {
				in = urlConnection.getErrorStream();
			}

			if (in == null) {
				Logger.log("getUsingURLConnection(), url = " + strUrl + " : "
						+ urlConnection.getResponseMessage() + "(" + responseCode + ") "
						+ ": InputStream was null : exiting.");

			} else {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						new GZIPInputStream(in)), BUFFER_SIZE);

				String line;
				Object[] returnValue = {
					null
				};

				while (null != (line = reader.readLine())) {
					if (dealer.deal(line, returnValue)) {
						break;
					}
				}

				// explicitly close the stream reader after reading by line
				reader.close();
				result = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
			Logger.log("getUsingURLConnection(), IOException happens");
			return result;

		} finally {
			// Runs on every path after openConnection, including the early return after a failed
			// connect.
			urlConnection.disconnect();
		}

		return result;
	}

	/**
	 * Installs a TLS socket factory with the platform's default trust managers for
	 * HttpsURLConnection.
	 */
	private static boolean trustAllHttpsCertificates() {
		// False only when TLS is unavailable or the context cannot be initialised; the caller then
		// skips the request.
		boolean bResult = true;

		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Logger.log("trustAllHttpsCertificates(), NoSuchAlgorithmException happens");

			bResult = false;
			return bResult;
		}

		try {
			// Null key and trust managers make the context fall back to the platform defaults.
			sslContext.init(null, null, new SecureRandom());

		} catch (KeyManagementException e) {
			e.printStackTrace();
			Logger.log("trustAllHttpsCertificates(), KeyManagementException happens");

			bResult = false;
			return bResult;
		}

		// The factory becomes the process-wide default, replaced on each call, so every later
		// HttpsURLConnection in the process uses it.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

		return bResult;
	}
}
