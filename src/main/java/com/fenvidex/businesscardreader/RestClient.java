/*
 * Builds and sends one HTTP request at a time for an Android app: callers fill in parameters,
 * headers, outgoing cookies and a JSON, XML or file body through setters, then call execute with
 * one of the method codes. Each execute call resets the reply fields, picks a branch by code,
 * opens an HttpURLConnection (or, for PATCH, an OkHttp call), applies headers, a default
 * User-Agent and cookies, writes the body, and reads the status and body text into responseCode
 * and response. Set-Cookie values from replies are gathered into cookieList, which lasts across
 * calls, so one instance can carry a session. Failures inside the connection work of every branch
 * but PATCH are caught and left in errorMessage and the app's error log rather than thrown.
 * Settings stay on the object after execute, so later calls reuse them.
 */
package com.fenvidex.businesscardreader;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.fenvidex.ui.TLSSocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Nothing in execute clears params, headers, cookies, multipleParams or cookieList, so a reused
 * instance sends the same values again and keeps gathering cookies.
 */
public class RestClient {
	private final static String LOG_TAG = "RestClient";
	/**
	 * Method codes passed to execute; each selects one switch branch, and a code outside 1 to 10
	 * matches none, so execute only does the common setup and sends nothing.
	 */
	public static final int GET_METHOD = 1;
	public static final int POST_METHOD = 2;
	public static final int POST_JSON_METHOD = 3;
	public static final int POST_XML_METHOD = 4;
	public static final int DELETE_METHOD = 5;
	public static final int PUT_METHOD = 6;
	public static final int POST_MULTIPART_METHOD = 7;
	public static final int PUT_JSON_METHOD = 8;
	public static final int PATCH_JSON_METHOD = 9;
	public static final int PUT_MULTIPART_METHOD = 10;
	public final static String CONTENT_TYPE_HEADER = "Content-Type";
	/**
	 * Used only by the PATCH branch, as the Content-Type when the caller added no header of that
	 * name.
	 */
	public final static String CONTENT_TYPE_POST_DEFAULT = "text/html charset=utf-8";
	/**
	 * Default Content-Type for the form-encoded bodies of POST and PUT.
	 */
	public final static String CONTENT_TYPE_FORM_DEFAULT = "application/x-www-form-urlencoded; charset=utf-8";
	/**
	 * XML default for POST_XML; the JSON one below serves POST_JSON and PUT_JSON, each only when
	 * the caller gave no Content-Type header.
	 */
	public final static String CONTENT_TYPE_XML_DEFAULT = "application/xml";
    public final static String CONTENT_TYPE_JSON_DEFAULT = "application/json";

	public final static String USER_AGENT_HEADER = "User-Agent";
	/**
	 * Sent as User-Agent by every branch unless a header of that name, in any letter case, was
	 * added.
	 */
	public final static String USER_AGENT_DEFAULT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.10240 ";

	/**
	 * Multipart framing needs CRLF line ends, so the parts use this rather than the platform line
	 * separator.
	 */
	private static final String LINE_FEED = "\r\n"; 
	/**
	 * Form field name and file path of the single file part sent by both multipart methods; set
	 * together by addMultipartFilePart.
	 */
	private String multipartMethodFieldName;
	private String multipartMethodUploadFileName;
	/**
	 * Value for the X-Mashape-Authorization header added when the URL contains mashape; when
	 * empty, a fixed literal is sent instead.
	 */
	private String mashapeKey;
	/**
	 * Sent as the query string for GET, DELETE, POST_JSON, POST_XML and PUT_JSON, as the form body
	 * for POST and PUT, and as form parts in both multipart methods.
	 */
	private ArrayList<NameValuePair> params;
	private ArrayList<NameValuePair> headers;
	/**
	 * Outgoing cookies joined into one Cookie header; the DELETE and POST_MULTIPART branches do
	 * not send them.
	 */
	private ArrayList<NameValuePair> cookies;
	/**
	 * Extra form fields used only by the multipart methods, written after params.
	 */
	private ArrayList<NameValuePair> multipleParams;
	private String url;
	/**
	 * Stays 0 when a branch fails or returns before the request produced a status.
	 */
	private int responseCode;
	private String response;
	private String errorMessage;
	/**
	 * Reply headers of the last request read through getCookies(HttpURLConnection); DELETE,
	 * PUT_JSON, PATCH and the multipart branches do not update it, so it may show an earlier
	 * reply.
	 */
	private Map<String, List<String>> headerFieldsMap;
	/**
	 * Applied only in GET, POST and POST_JSON/POST_XML; the other branches keep the connection
	 * default.
	 */
	private boolean bAllowRedirect = true;
	/**
	 * The name=value part of every Set-Cookie reply header seen so far, across all execute calls
	 * on this instance; searched by getCookies(String).
	 */
	private List<String> cookieList = new ArrayList<String>();
	private boolean usedSelfSignedCertificat = false;
	/**
	 * Milliseconds; 0 or less leaves the connection default, and only GET, POST,
	 * POST_JSON/POST_XML and PUT apply it.
	 */
	private int connectTimeout = 0;
	/**
	 * A null value makes POST_JSON and PUT_JSON return early with an error text; PATCH hands it
	 * straight to OkHttp.
	 */
	private String jsonData = null;
	private String xmlData = null;
	/**
	 * When true, GET, DELETE, POST, POST_JSON/POST_XML, PUT and PUT_JSON call
	 * setDefaultProtocolTLS_1_X before connecting; the multipart and PATCH branches ignore it.
	 */
	private boolean isEnableTLS_1_1 = false;
	
	/**
	 * Returns the live list, so a caller's changes alter what the next execute sends.
	 */
	public ArrayList<NameValuePair> getParams() {
		return params;
	}

	/**
	 * Only the URL is set; all lists start empty and every other setting keeps its field default.
	 */
	public RestClient(String url) {
		this.url = url;
		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();
		cookies = new ArrayList<NameValuePair>();
		multipleParams = new ArrayList<NameValuePair>();
	}

	public void setEnableTLS_1_1(boolean enableTLS_1_1) {
		isEnableTLS_1_1 = enableTLS_1_1;
	}

	/**
	 * Null after a caught failure, an error text after an early return, otherwise the body with a
	 * newline after each line.
	 */
	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public Map<String, List<String>> getheaderFieldsMap() {
		return headerFieldsMap;
	}

	/**
	 * Duplicate names are kept and all sent, e.g. adding tag=a and tag=b before a GET yields
	 * ?tag=a&tag=b.
	 */
	public void addParam(String name, String value) {
		params.add(new NameValuePair(name, value));
	}

	/**
	 * Headers are applied in order with setRequestProperty or OkHttp's header, both of which
	 * replace an earlier value of the same name, so the last duplicate wins.
	 */
	public void addHeader(String name, String value) {
		headers.add(new NameValuePair(name, value));
	}

	/**
	 * Only stored here; execute joins them as name=value without any encoding, separated by
	 * semicolons.
	 */
	public void addCookies(String name, String value) {
		cookies.add(new NameValuePair(name, value));
	}

	public void setUrl(String urlStr) {
		url = urlStr;
	}

	/**
	 * Returns the first gathered cookie whose text contains name anywhere, so a search for id also
	 * matches sid=abc; returns an empty string, never null, when nothing matches.
	 */
	public String getCookies(String name) {
		for (String cookie : cookieList) {
			if (cookie.contains(name)) return cookie;
		}
		return "";
	}

	public void addBaseAuthorization(String username, String password) {
		// Encodes user:password with the platform default charset and NO_WRAP so the header stays
		// on one line; for ann and pw the header is Basic YW5uOnB3. Each call adds another
		// Authorization entry, and the last one wins when headers are applied.
		String key = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
		addHeader("Authorization", "Basic " + key);
	}

	public void setJSON(JSONObject object) {
		try {
			// A null object throws here and leaves jsonData as an empty string, which passes the
			// null check in execute, so POST_JSON then sends an empty body.
			jsonData = object.toString();
		} catch (Exception e) {
			Log.e(LOG_TAG, "setJSON; E1: " + e.getMessage(), 1);
			jsonData = "";
		}
	}

	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	private void setDefaultProtocolTLS_1_X(HttpURLConnection urlConnection) {
		SSLSocketFactory newFactory;
		try	{
			// A plain HTTP URL has no SSL socket to configure, and the HttpsURLConnection cast
			// below would fail on it.
			if (url.startsWith("http:")) return;//it's no need for HTTP protocol
			// On API level 21 and later the platform socket factory is left as it is.
			if (Build.VERSION.SDK_INT >= 21) return; //not needed for Android SDK >= 21
			SSLContext sslCtx = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source make the context use the
			// platform defaults.
			sslCtx.init(null, null, null);
			// API 19 and below get TLSSocketFactory; only level 20 uses the default context's
			// factory.
			if (Build.VERSION.SDK_INT <= 19) newFactory = new TLSSocketFactory();
			else newFactory = sslCtx.getSocketFactory();
			// The cast throws for a non-HTTPS connection; any exception in this method is only
			// logged and the request goes on with the default factory.
			HttpsURLConnection sslConn = (HttpsURLConnection) urlConnection;
			sslConn.setSSLSocketFactory(newFactory);
		} catch (Exception e)	{
			Log.e(LOG_TAG, "setDefaultProtocolTLS_1_X; E1: " + e.getMessage());
		}
	}

	public void addMultipleParam(String name, String value) {
		multipleParams.add(new NameValuePair(name, value));
	}
	
	/**
	 * Only one file part is kept: a later call replaces the earlier field name and path.
	 */
	public void addMultipartFilePart(String filedName, String uploadFileName) {
		multipartMethodFieldName = filedName;
		multipartMethodUploadFileName = uploadFileName;
	}
	
	/**
	 * Taken as is, with no check that the text is valid JSON.
	 */
	public void setJSON(String json) {
		jsonData	= json;
	}
	
	public void setXML(String xml) {
		xmlData	= xml;
	}
	
	public void setAllowRedirect(boolean bAllowRedirect) {
		this.bAllowRedirect	= bAllowRedirect;
	}
	
	public void setMashapeKey(String mKey) {
		mashapeKey = mKey;
	}
	
	/**
	 * Case-insensitive substring test on the whole URL, so a host or path containing Mashape both
	 * count; a null url makes toLowerCase throw and the catch returns false.
	 */
	private boolean isMashapeUrl() {
		try {
			return url.toLowerCase(Locale.US).indexOf("mashape".toLowerCase(Locale.US)) >= 0;
		} catch (Exception e) {
			Log.e(LOG_TAG, "isMashapeUrl; E: " + e.getMessage(), 1);
			return false;
		}
	}

	private void mashapeUpdateIfNeed() {
		// Runs at the start of every execute and appends a new header entry each time; since
		// headers are applied in order, only the last value reaches the request.
		if (isMashapeUrl()) addHeader("X-Mashape-Authorization", TextUtils.isEmpty(mashapeKey) ? "YOUR_MASHAPE_KEY" : mashapeKey);
	}

	/**
	 * Runs the request synchronously on the calling thread, and Android refuses network access on
	 * the main thread, so callers run it in the background. errorMessage is not cleared here, so
	 * after a success it may still hold text from an earlier call.
	 */
	public void execute(int method) throws Exception {
		// Reset so a failed or early-returning request does not leave the previous reply visible.
		response = null;
		responseCode	= 0;
		mashapeUpdateIfNeed();
		// Replaces the process-wide default HTTPS socket factory on every call; see trustEveryone.
		trustEveryone();
		HttpURLConnection urlConnection = null;
		switch (method) {
			case GET_METHOD: {
				// Builds ?a=1&b=x+y from params a=1 and b=x y: the ? gives length 1, so the first
				// pair is added bare and later ones follow an ampersand. Only values are
				// URL-encoded; names go in raw.
				String combinedParams = "";
				if(!params.isEmpty()){
					combinedParams += "" + "?";
					for(NameValuePair p : params) {
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
						if(combinedParams.length()>1) combinedParams	+=  "&" + paramString;
						else combinedParams += paramString;
					}
				}
				if (GlobalVariables.testMode) Log.d(LOG_TAG, "GET params: " + combinedParams, 1);
				try {
					String fullUrl = url + combinedParams;
					// openConnection does not connect yet, so the settings below take effect as
					// long as they precede the first call that sends the request.
					urlConnection = (HttpURLConnection) new URL(fullUrl).openConnection();
					urlConnection.setInstanceFollowRedirects(bAllowRedirect);
					// setConnectTimeout throws for negative values, which the > 0 test already
					// rules out.
					if (connectTimeout > 0) {
						try {
							urlConnection.setConnectTimeout(connectTimeout);
						} catch (Exception e1) {
							// ignored
						}
					}
					
					urlConnection.setRequestMethod("GET");
					// Must run before the connection is made, since the socket factory is used
					// when connecting.
					if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(urlConnection);

					//set headers and cookies
					boolean addUserAgent	= true;
					// Caller headers go first, so a User-Agent given by the caller suppresses the
					// default rather than being overwritten by it.
					for(NameValuePair h : headers) {
						urlConnection.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) addUserAgent	= false;
					}
					if (addUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);

					if (!cookies.isEmpty()) {
						// Joins sid=abc and lang=en into sid=abc;lang=en: the first pair goes in
						// bare while the string is still short, later ones after a semicolon.
						String cookieStr	= "";
						for(NameValuePair p : cookies) {
							String paramString = p.getName() + "=" + p.getValue();
							if(cookieStr.length()>1) cookieStr += ";" + paramString;
							else cookieStr += paramString;
						}
						if (!TextUtils.isEmpty(cookieStr)) urlConnection.setRequestProperty("Cookie", cookieStr);
					}
					// getHeaderFields makes the connection send the request and read the reply
					// headers; the call also stores them in headerFieldsMap and gathers Set-Cookie
					// values.
					getCookies(urlConnection);
					// Any status other than 200, including other 2xx codes, takes the error-stream
					// path below.
					responseCode = urlConnection.getResponseCode();
					response	= null;
					BufferedReader in;
					if (responseCode == HttpURLConnection.HTTP_OK) in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					else {
						// For an error status getErrorStream gives the body the server sent; when
						// it returns null, as for a 201 or an error with no body, wrapping it
						// throws and the fallback reads getInputStream, which works for 2xx and
						// throws IOException for 4xx and 5xx, landing in the outer catch.
						try {
							in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						}
					}
					String line;
					StringBuilder stringBuilder = new StringBuilder();
					// readLine drops line ends, so each line gets a newline back; a body a CRLF b
					// becomes a newline b newline, and an empty body gives an empty string rather
					// than null.
					while ((line = in.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}
					in.close();
					response = stringBuilder.toString();
				} catch (Exception e1) {
					// ErrorLog and errorMessage receive the exception text; responseCode keeps the
					// status if it was read before the failure, otherwise 0.
					ErrorLog.set(responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; GET_METHOD", 3);
				} finally {
					try {
						urlConnection.disconnect();
					} catch (Exception e1) {
						ErrorLog.set(responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						errorMessage = e1.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; GET_METHOD", 3);
					}
				}
			} break;
			// Builds the query string the same way as GET, but applies no timeout, redirect
			// setting or cookies and does not gather Set-Cookie replies.
			case DELETE_METHOD: {
				String combinedParams = "";
				if(!params.isEmpty()){
					combinedParams += "" + "?";
					for(NameValuePair p : params) {
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
						if(combinedParams.length()>1) combinedParams	+=  "&" + paramString;
						else combinedParams += paramString;
					}
				}
				try {
					String fullUrl = url + combinedParams;
					urlConnection = (HttpURLConnection) new URL(fullUrl).openConnection();
					
										urlConnection.setRequestMethod("DELETE");
										if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(urlConnection);
					
					//set headers
										boolean addUserAgent	= true;
										for(NameValuePair h : headers) {
											urlConnection.setRequestProperty(h.getName(), h.getValue());
											if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) addUserAgent	= false;
										}
										if (addUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
										// Here getResponseCode is what sends the request, since
										// this branch never reads the headers first.
										responseCode = urlConnection.getResponseCode();
					response	= null;
					BufferedReader in;
					if (responseCode == HttpURLConnection.HTTP_OK) in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					else {
						try {
							in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						}
					}
					String line;
					StringBuilder stringBuilder = new StringBuilder();
					while ((line = in.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}
					in.close();
					response = stringBuilder.toString();
				} catch (Exception e1) {
					ErrorLog.set(responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; DELETE_METHOD", 3);
				} finally {
					try {
						urlConnection.disconnect();
					} catch (Exception e1) {
						ErrorLog.set(responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						errorMessage = e1.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; DELETE_METHOD", 3);
					}
				}
			} break;
			// Sends params as a form-encoded body to the URL without a query string, unless the
			// caller set another Content-Type.
			case POST_METHOD : {
				// This local hides the url field inside the branch.
				String url = null;
				try {
					url = this.url;
					urlConnection = (HttpURLConnection)new URL(url).openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setInstanceFollowRedirects(bAllowRedirect);
					if (connectTimeout > 0) {
						try {
							urlConnection.setConnectTimeout(connectTimeout);
						} catch (Exception e1) {
							// ignored
						}
					}
					
					if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(urlConnection);
					
					//set headers and cookies
					boolean addUserAgent	= true;
					boolean addContentType	= true;
					for(NameValuePair h : headers) {
						urlConnection.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) addContentType	= false;
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) addUserAgent	= false;
					}
					if (!cookies.isEmpty()) {
						String cookieStr	= "";
						for(NameValuePair p : cookies) {
							String paramString = p.getName() + "=" + p.getValue();
							if(cookieStr.length()>1) cookieStr += ";" + paramString;
							else cookieStr += paramString;
						}
						if (!TextUtils.isEmpty(cookieStr)) urlConnection.setRequestProperty("Cookie", cookieStr);
					}
					if (addUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					if (addContentType) urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_FORM_DEFAULT);

					// No leading question mark here because the pairs form the body: a=1 and b=x y
					// give a=1&b=x+y, and no params give an empty body.
					String combinedParamsQuery = "";
					for (NameValuePair p : params) {
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
						if(combinedParamsQuery.length()>1) combinedParamsQuery  +=  "&" + paramString;
						else combinedParamsQuery += paramString;
					}
					if (CrmData.isDebugMode()) Log.d(LOG_TAG, "param = " + combinedParamsQuery);
					// Send request
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);
				    urlConnection.setDoOutput(true);   
				    OutputStream os = urlConnection.getOutputStream();
				    DataOutputStream writer = new DataOutputStream(os);
				    // writeBytes writes the low eight bits of each char; values are ASCII after
				    // URLEncoder, while names are written as given.
				    writer.writeBytes(combinedParamsQuery);
				    writer.flush();
				    writer.close();
				    // Reading headers after the body is closed makes the connection send it and
				    // wait for the reply.
				    getCookies(urlConnection);
					responseCode = urlConnection.getResponseCode();
					response	= null;
					BufferedReader in;
					if (responseCode == HttpURLConnection.HTTP_OK) in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					else {
						try {
							in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						}
					}
					String line;
					StringBuilder stringBuilder = new StringBuilder();
					while ((line = in.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}
					in.close();
					response = stringBuilder.toString();
				} catch (Exception e1) {
					ErrorLog.set(responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_METHOD", 3);
				} finally {
					try {
						urlConnection.disconnect();
					} catch (Exception e1) {
						ErrorLog.set(responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						errorMessage = e1.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_METHOD", 3);
					}
				}
			} break;
			// Posts the form fields and one file as multipart/form-data; unlike POST it sends no
			// cookies and applies no timeout, redirect or TLS setting.
			case POST_MULTIPART_METHOD: {
				try {
					urlConnection = (HttpURLConnection)new URL(this.url).openConnection();
					urlConnection.setUseCaches(false);
		            urlConnection.setDoOutput(true); //sets the method POST
		            urlConnection.setDoInput(true);
		            // The boundary is a run of dashes plus the current millisecond clock; each
		            // part starts with two dashes and this text, and the body must not contain it.
		            String boundary = "--------------" + System.currentTimeMillis();
		            // Set before the caller's headers, and the loop below skips any caller
		            // Content-Type, so this header keeps the boundary the body uses.
		            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					boolean addUserAgent	= true;
					for(NameValuePair h : headers) {
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) continue;
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) addUserAgent	= false;
						urlConnection.setRequestProperty(h.getName(), h.getValue());
					}
					if (addUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					
		            OutputStream outputStream = urlConnection.getOutputStream();
		            DataOutputStream writer1 = new DataOutputStream(outputStream);
                    // Text parts go through this UTF-8 PrintWriter while file bytes go to writer1
                    // beneath it, so the PrintWriter is flushed before raw bytes are written or
                    // the text would land after them.
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(writer1, "UTF-8"),
                            true); // true = autoFlush
                    
					// Each field becomes the boundary line, a Content-Disposition line naming it,
					// a blank line, then the value and CRLF; params come before multipleParams.
					for(NameValuePair p : formFields()) {
						writer.append("--" + boundary).append(LINE_FEED);
						writer.append("Content-Disposition: form-data; name=\"" + p.getName() + "\"").append(LINE_FEED);
						writer.append(LINE_FEED);
						writer.append(p.getValue()).append(LINE_FEED);
						writer.flush();
					}
					
				    // A null path, when addMultipartFilePart was never called, makes new File
				    // throw NullPointerException, recorded by the catch like any other failure;
				    // only the last path segment becomes the filename.
				    File uploadFile = new File(multipartMethodUploadFileName);
				    String fileName = uploadFile.getName();
			        writeFilePartHeader(writer, boundary, fileName);
		            writer.flush();
		             
		            // Copies the file in 4096-byte chunks straight to the data stream, so binary
		            // content is not re-encoded as text.
		            FileInputStream inputStream = new FileInputStream(uploadFile);
		            byte[] buffer = new byte[4096];
		            int bytesRead = -1;
		            while ((bytesRead = inputStream.read(buffer)) != -1) {
		                writer1.write(buffer, 0, bytesRead);
		            }
		            inputStream.close();
		            writer1.flush();
		             
		            // The CRLF ends the file content and the boundary with two trailing dashes
		            // closes the whole body.
		            writer.append(LINE_FEED);
		            writer.append("--" + boundary + "--").append(LINE_FEED);
		            writer.flush();
		            // The body stream is closed before the status is read, which lets the
		            // connection send the request.
		            writer.close();
		            
		            writer1.close();
		            responseCode = urlConnection.getResponseCode();
		            
		            response	= null;
					BufferedReader in;
					if (responseCode == HttpURLConnection.HTTP_OK) in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					else {
						try {
							in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 5);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						}
					}
					String line;
					StringBuilder stringBuilder = new StringBuilder();
					while ((line = in.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}
					in.close();
					response = stringBuilder.toString();
				} catch (Exception e1) {
					ErrorLog.set(responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; PM6: " + errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_MULTIPART_METHOD", 3);
				} finally {
					try {
						urlConnection.disconnect();
					} catch (Exception e1) {
						ErrorLog.set(responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						errorMessage = e1.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; PM7: " + errorMessage);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_MULTIPART_METHOD", 3);
					}
				}
			} break;
			// Same body layout as POST_MULTIPART, but with PUT set explicitly and the caller's
			// cookies sent.
			case PUT_MULTIPART_METHOD: {
				HttpURLConnection connection  = null;
	            String boundary =  "--------------" + System.currentTimeMillis();
	            try {
	            	URL url = new URL(this.url);
	            	connection = (HttpURLConnection)url.openConnection();
	            	connection.setUseCaches(false);
	            	connection.setRequestMethod("PUT");
	            	connection.setDoOutput(true);
	            	
	            	connection.setDoInput(true);
	            	connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					boolean addUserAgent	= true;
					for(NameValuePair h : headers) {
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) continue;
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) addUserAgent	= false;
						connection.setRequestProperty(h.getName(), h.getValue());
					}
					if (!cookies.isEmpty()) {
						String cookieStr	= "";
						for(NameValuePair p : cookies) {
							String paramString = p.getName() + "=" + p.getValue();
							if(cookieStr.length()>1) cookieStr += ";" + paramString;
							else cookieStr += paramString;
						}
						if (!TextUtils.isEmpty(cookieStr)) connection.setRequestProperty("Cookie", cookieStr);
					}
					if (addUserAgent) connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
		            OutputStream outputStream = connection.getOutputStream();
		            DataOutputStream writer1 = new DataOutputStream(outputStream);
	                PrintWriter writer = new PrintWriter(new OutputStreamWriter(writer1, "UTF-8"),
	                        true); // true = autoFlush
	                
					for(NameValuePair p : formFields()) {
						writer.append("--" + boundary).append(LINE_FEED);
						writer.append("Content-Disposition: form-data; name=\"" + p.getName() + "\"").append(LINE_FEED);
						writer.append(LINE_FEED);
						writer.append(p.getValue()).append(LINE_FEED);
						writer.flush();
					}
				    File uploadFile = new File(multipartMethodUploadFileName);
				    String fileName = uploadFile.getName();
			        writeFilePartHeader(writer, boundary, fileName);
			        writer.flush();
			         
			        FileInputStream inputStream = new FileInputStream(uploadFile);
		            byte[] buffer = new byte[4096];
		            int bytesRead = -1;
		            while ((bytesRead = inputStream.read(buffer)) != -1) {
		                writer1.write(buffer, 0, bytesRead);
		            }
		            inputStream.close();
		            writer1.flush();
		            
		            writer.append(LINE_FEED);
		            writer.append("--" + boundary + "--").append(LINE_FEED);
		            writer.flush();
		            writer.close();
		            writer1.close();

					// A first IOException from getResponseCode is followed by one more attempt; a
					// second failure goes to the outer catch.
					try {
						responseCode	= connection.getResponseCode();
					} catch (IOException e1) {
						responseCode	= connection.getResponseCode();
					}
		            
		            response	= null;
					BufferedReader in;
					if (responseCode == HttpURLConnection.HTTP_OK) in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					else {
						try {
							in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 5);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						}
					}
					String line;
					StringBuilder stringBuilder = new StringBuilder();
					while ((line = in.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}
					in.close();
					response = stringBuilder.toString();
				} catch (Exception e1) {
					ErrorLog.set(responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; PM10: " + errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; PUT_MULTIPART_METHOD", 3);
				} finally {
					try {
						connection.disconnect();
					} catch (Exception e1) {
						ErrorLog.set( responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						errorMessage = e1.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; PM10: " + errorMessage);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; PUT_MULTIPART_METHOD", 3);
					}
				}
			} break;
			// JSON and XML share one branch; methodNum and contentType pick which body and default
			// Content-Type are used.
			case POST_JSON_METHOD :
			case POST_XML_METHOD : {
				int methodNum;
				String contentType;
				if (method == POST_JSON_METHOD) {
					// A null jsonData, or an empty or null xmlData, stops here with an error text
					// in response, responseCode 0 and no connection opened.
					if (jsonData == null) {
						response	= "Error; objectJSON == null";
						return;
					}
					methodNum	= POST_JSON_METHOD;
					contentType	= CONTENT_TYPE_JSON_DEFAULT;
				} else {
					if (TextUtils.isEmpty(xmlData)) {
						response	= "Error; xmlData is empty";
						return;
					} 
					methodNum	= POST_XML_METHOD;
					contentType	= CONTENT_TYPE_XML_DEFAULT;
				}
				
				String url = null;
				
				// Unlike POST, these params go on the URL: the first pair brings the question
				// mark, so a=1 and b=2 give ?a=1&b=2, and no params add nothing.
				String combinedParamsQuery = "";
				for (NameValuePair p : params) {
					String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
					if(combinedParamsQuery.length()>1) combinedParamsQuery  +=  "&" + paramString;
					else combinedParamsQuery += "?" + paramString;
				}
				if (CrmData.isDebugMode()) {
					if(!TextUtils.isEmpty(combinedParamsQuery)) {
						Log.d(LOG_TAG, "exeq POST; paran : " + combinedParamsQuery, 5);
					}
				}
				
				try {
					url = this.url + combinedParamsQuery;
					urlConnection = (HttpURLConnection) new URL(url).openConnection();
					if (connectTimeout > 0) {
						try {
							urlConnection.setConnectTimeout(connectTimeout);
						} catch (Exception e1) {
							// ignored
						}
					}
					urlConnection.setInstanceFollowRedirects(bAllowRedirect);
					// Set first, so a caller header of the same name replaces it.
					urlConnection.setRequestProperty("accept-charset", "UTF-8");
					urlConnection.setRequestMethod("POST");
					if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(urlConnection);
					
					//set headers and cookies
					boolean addUserAgent	= true;
					boolean addContentType	= true;
					for(NameValuePair h : headers) {
						urlConnection.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) addContentType	= false;
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) addUserAgent	= false;
					}
					if (addUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					if (addContentType) urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, contentType);
					
					if (!cookies.isEmpty()) {
						String cookieStr	= "";
						for(NameValuePair p : cookies) {
							String paramString = p.getName() + "=" + p.getValue();
							if(cookieStr.length()>1) cookieStr += ";" + paramString;
							else cookieStr += paramString;
						}
						if (!TextUtils.isEmpty(cookieStr)) urlConnection.setRequestProperty("Cookie", cookieStr);
					}

					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					OutputStream os = urlConnection.getOutputStream();
					DataOutputStream writer = new DataOutputStream(os);
					// The body is encoded as UTF-8 bytes, matching the charset requested above.
					writer.write(methodNum == POST_JSON_METHOD ? jsonData.getBytes("UTF-8") : xmlData.getBytes("UTF-8"));
					writer.flush();
					writer.close();
					
					//Get cookies
					getCookies(urlConnection);
					responseCode = urlConnection.getResponseCode();
					response	= null;
					BufferedReader in;
					if (responseCode == HttpURLConnection.HTTP_OK) in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					else {
						try {
							in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						}
					}
					String line;
					StringBuilder stringBuilder = new StringBuilder();
					while ((line = in.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}
					in.close();
					response = stringBuilder.toString();
				} catch (Exception e1) {
					ErrorLog.set( responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + (method == POST_JSON_METHOD ? "POST_JSON_METHOD" : "POST_XML_METHOD"), 3);
				} finally {
					try {
						urlConnection.disconnect();
					} catch (Exception e1) {
						ErrorLog.set( responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						errorMessage = e1.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + (method == POST_JSON_METHOD ? "POST_JSON_METHOD" : "POST_XML_METHOD"), 3);
					}
				}
			} break;
			// Runs through OkHttp and sits outside any try, so network failures reach the caller
			// as exceptions and errorMessage is not set; the redirect, timeout and TLS settings
			// are not applied and Set-Cookie replies are not gathered.
			case PATCH_JSON_METHOD: {
				urlConnection = null;
				// A new OkHttpClient is built for each call.
				OkHttpClient client = new OkHttpClient();
				MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
				RequestBody body = RequestBody.create(mediaType, jsonData);
				Request.Builder requestBuilder = new Request.Builder()
						.url(url)
						.patch(body);
				boolean addUserAgent	= true;
				boolean addContentType	= true;
				for(NameValuePair h : headers) {
					if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) addUserAgent	= false;
					if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) addContentType	= false;
					Log.d(LOG_TAG, "Configure_headers:: " + h.getName());
					requestBuilder.header(h.getName(), h.getValue());
				}
				if (addUserAgent) requestBuilder.header(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
				if (addContentType) requestBuilder.header(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
				if (!cookies.isEmpty()) {
					String cookieStr	= "";
					for(NameValuePair p : cookies) {
						String paramString = p.getName() + "=" + p.getValue();
						if(cookieStr.length()>1) cookieStr += ";" + paramString;
						else cookieStr += paramString;
					}
					Log.d(LOG_TAG, "Configure_cookies:: " + cookies.size());
					if (!TextUtils.isEmpty(cookieStr)) requestBuilder.header("Cookie", cookieStr);
				}
				Request request = requestBuilder.build();

				Response response1 = client.newCall(request).execute();
				responseCode = response1.code();
				// string() reads the whole body and closes it; the reply text is kept whatever the
				// status code.
				response	= response1.body().string();
			} break;
			// Sends params as a form-encoded body like POST, to the URL without a query string.
			case PUT_METHOD: {
				int method1	= PUT_METHOD;
				
				urlConnection = null;
				try {
					urlConnection = (HttpURLConnection) new URL(url).openConnection();
					urlConnection.setRequestMethod("PUT");
					if (connectTimeout > 0) {
						try {
							urlConnection.setConnectTimeout(connectTimeout);
						} catch (Exception e1) {
							// ignored
						}
					}
					if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(urlConnection);
					//set headers and cookies
					boolean addUserAgent	= true;
					boolean addContentType	= true;
					for(NameValuePair h : headers) {
						urlConnection.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) addContentType	= false;
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) addUserAgent	= false;
					}
					if (!cookies.isEmpty()) {
						String cookieStr	= "";
						for(NameValuePair p : cookies) {
							String paramString = p.getName() + "=" + p.getValue();
							if(cookieStr.length()>1) cookieStr += ";" + paramString;
							else cookieStr += paramString;
						}
						if (!TextUtils.isEmpty(cookieStr)) urlConnection.setRequestProperty("Cookie", cookieStr);
					}
					if (addUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					if (addContentType) urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_FORM_DEFAULT);
					String combinedParamsQuery = "";
					for (NameValuePair p : params) {
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
						if(combinedParamsQuery.length()>1) combinedParamsQuery  +=  "&" + paramString;
						else combinedParamsQuery += paramString;
					}
					if (CrmData.isDebugMode()) Log.d(LOG_TAG, "param = " + combinedParamsQuery);
					// Send request
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);
				    urlConnection.setDoOutput(true);   
				    OutputStream os = urlConnection.getOutputStream();
				    DataOutputStream writer = new DataOutputStream(os);
				    writer.writeBytes(combinedParamsQuery);
				    writer.flush();
				    writer.close();
				    getCookies(urlConnection);
					responseCode = urlConnection.getResponseCode();
					response	= null;
					BufferedReader in;
					if (responseCode == HttpURLConnection.HTTP_OK) in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					else {
						try {
							in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						}
					}
					String line;
					StringBuilder stringBuilder = new StringBuilder();
					while ((line = in.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}
					in.close();
					response = stringBuilder.toString();
					
				} catch (Exception e1) {
					ErrorLog.set( responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
					errorMessage = e1.getLocalizedMessage();
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + (method1 == PUT_METHOD ? "PUT_METHOD" : "PUT_JSON_METHOD"), 3);
				} finally {
					try {
						urlConnection.disconnect();
					} catch (Exception e1) {
						ErrorLog.set( responseCode, e1.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
						errorMessage = e1.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + (method1 == PUT_METHOD ? "PUT_METHOD" : "PUT_JSON_METHOD"), 3);
					}
				}
				
			} break;
			// Sends jsonData as a UTF-8 body with params on the URL, like POST_JSON, and returns
			// early with an error text when jsonData is null.
			case PUT_JSON_METHOD: {
				if (jsonData == null) {
					response	= "Error; objectJSON == null";
					return;
				}
				String urlTmp = "";
				// The first pair sets urlTmp to a question mark plus name=value and later pairs
				// follow an ampersand, e.g. ?id=7&force=true.
				for(NameValuePair p : params) {
					String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
					if(urlTmp.length() > 1) urlTmp += "&" + paramString;
					else urlTmp = "?" + paramString;
					
				}
				
				String urlToOpen = url + urlTmp;
				urlConnection = null;
				try {
					urlConnection = (HttpURLConnection) new URL(urlToOpen).openConnection();
					urlConnection.setRequestProperty("accept-charset", "UTF-8");
					urlConnection.setRequestMethod("PUT");
					if (isEnableTLS_1_1) setDefaultProtocolTLS_1_X(urlConnection);
					
					boolean addUserAgent	= true;
					boolean addContentType	= true;
					for(NameValuePair h : headers) {
						urlConnection.setRequestProperty(h.getName(), h.getValue());
						if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) addContentType	= false;
						if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) addUserAgent	= false;
					}
					if (!cookies.isEmpty()) {
						String cookieStr	= "";
						for(NameValuePair p : cookies) {
							String paramString = p.getName() + "=" + p.getValue();
							if(cookieStr.length()>1) cookieStr += ";" + paramString;
							else cookieStr += paramString;
						}
						if (!TextUtils.isEmpty(cookieStr)) urlConnection.setRequestProperty("Cookie", cookieStr);
					}
					if (addUserAgent) urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
					if (addContentType) urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_JSON_DEFAULT);
					
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					OutputStream os = urlConnection.getOutputStream();
					DataOutputStream writer = new DataOutputStream(os);
					writer.write(jsonData.getBytes("UTF-8"));
					writer.flush();
					writer.close();
					boolean onSetCookie = false;
					// Set-Cookie values are read inline here rather than through
					// getCookies(HttpURLConnection), so headerFieldsMap is not updated by this
					// branch; reading the headers is also what sends the request.
					Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
					for (String key : headerFields.keySet()) {
						if ("Set-Cookie".equalsIgnoreCase(key)) {
							for (String c : headerFields.get(key)) {
								// A value like sid=abc; Path=/; Secure splits into sid=abc, Path=/
								// and Secure, and only sid=abc is added to cookieList.
								String[] fields = c.split(";\\s*");
								String cookieValue = fields[0];
								String expires = null;
								String path = null;
								String domain = null;
								boolean secure = false;

								// Parse each field
								for (int j = 1; j < fields.length; j++) {
									if ("secure".equalsIgnoreCase(fields[j])) {
										secure = true;
									}
									else if (fields[j].indexOf('=') > 0) {
										String[] f = fields[j].split("=");
										if ("expires".equalsIgnoreCase(f[0])) {
											expires = f[1];
										}
										else if ("domain".equalsIgnoreCase(f[0])) {
											domain = f[1];
										}
										else if ("path".equalsIgnoreCase(f[0])) {
											path = f[1];
										}
									}
								}
								onSetCookie = true;
								cookieList.add(cookieValue);
							}
						}
					}
					responseCode = urlConnection.getResponseCode();
					response	= null;
					BufferedReader in;
					if (responseCode == HttpURLConnection.HTTP_OK) in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					else {
						try {
							in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
							Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
						} catch (Exception e) {
							in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						}
					}
					String line;
					StringBuilder stringBuilder = new StringBuilder();
					while ((line = in.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}
					in.close();
					response = stringBuilder.toString();
				} catch (Exception e1) {
					// This catch writes nothing to ErrorLog; it tries once more to read the status
					// so responseCode can show it, ignoring a second failure.
					errorMessage = e1.getLocalizedMessage();
					try {
						if (urlConnection != null) responseCode	= urlConnection.getResponseCode();
					} catch (Exception e2) {
						// ignored
					}
					Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
					Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + (method == PUT_JSON_METHOD ? "PUT_JSON_METHOD" : "PUT_METHOD"), 3);
				} finally {
					try {
						urlConnection.disconnect();
					} catch (Exception e1) {
						errorMessage = e1.getLocalizedMessage();
						Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + (method == PUT_JSON_METHOD ? "PUT_JSON_METHOD" : "PUT_METHOD"), 3);
					}
				}
			} break;
		}
	}

	/**
	 * Reads the reply headers, which sends the request if it has not gone yet, keeps the whole map
	 * for getheaderFieldsMap and appends each Set-Cookie name=value to cookieList. Duplicates are
	 * kept, so the same cookie sent in two replies appears twice.
	 */
	private void getCookies(HttpURLConnection urlConnection) {
		Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
		headerFieldsMap = headerFields;
		if (headerFields != null) {
			try {
				for (String key : headerFields.keySet()) {
					if ("Set-Cookie".equalsIgnoreCase(key)) {
						// HttpURLConnection maps the status line to a null key; equalsIgnoreCase
						// with null returns false, so that entry is skipped.
						for (String c : headerFieldsMap.get(key)) {
							String[] fields = c.split(";\\s*");
							String cookieValue = fields[0];
							String expires = null;
							String path = null;
							String domain = null;

							// Parse each field
							for (int j = 1; j < fields.length; j++) {
								if (!"secure".equalsIgnoreCase(fields[j]) && fields[j].indexOf('=') > 0) {
									String[] f = fields[j].split("=");
									if ("expires".equalsIgnoreCase(f[0])) {
										expires = f[1];
									}
									else if ("domain".equalsIgnoreCase(f[0])) {
										domain = f[1];
									}
									else if ("path".equalsIgnoreCase(f[0])) {
										path = f[1];
									}
								}
							}
							cookieList.add(cookieValue);
						}
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Read Cookies; R5: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Reads the stream as lines joined by newlines with the platform default charset, closes it in
	 * all cases, and returns whatever was read before an IOException.
	 */
	private String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	        	sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	    	Log.e(LOG_TAG, "ConvertStreamToString; E: " + e.getMessage(), 1);
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	        	Log.e(LOG_TAG, "ConvertStreamToString; E: " + e.getMessage(), 1);
	           }
	        }
	    return sb.toString();
	}

	/**
	 * Returns the live list, like getParams.
	 */
	public ArrayList<NameValuePair> getHeaders() {
		return headers;
	}

	// the fields of a multipart form: the params, then the multipart params
	private ArrayList<NameValuePair> formFields() {
		// Copies params first so appending multipleParams leaves params unchanged.
		ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>(params);
		fields.addAll(multipleParams);
		return fields;
	}

	// the header of the multipart part that carries the upload file
	private void writeFilePartHeader(PrintWriter writer, String boundary, String fileName) {
		// Writes the boundary line, a Content-Disposition naming the form field and the file name,
		// a Content-Type guessed from the name's extension such as image/png for card.png, the
		// binary transfer-encoding line and the blank line that ends the part header.
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + multipartMethodFieldName + "\"; filename=\"" + fileName + "\"")
				.append(LINE_FEED);
		writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
	}

	public void setUsedSelfSignedCertificat(boolean usedSelfSignedCertificat) {
		this.usedSelfSignedCertificat = usedSelfSignedCertificat;
	}
	
	/**
	 * Static and process-wide: builds a new TLS context with the platform's default key and trust
	 * managers and a fresh SecureRandom, and installs its socket factory as the default for every
	 * HttpsURLConnection created afterwards, not only this client's. A factory set on one
	 * connection by setDefaultProtocolTLS_1_X overrides it for that connection; failures are only
	 * logged and leave the previous default in place.
	 */
	public static void trustEveryone() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			Log.e(LOG_TAG, "trustEveryone E: " + e.getMessage());
		}
	}
	
}
