/*
 * Sends HTTP GET, POST and PUT requests and hands back either the whole response packed into an
 * Android Bundle or the raw response body as an InputStream. Each public method picks one of two
 * back ends from AppConstants.sdkAtLeast9: HttpURLConnection (executeConnection*) or the Apache
 * DefaultHttpClient (executeClient*, which finish in readBundle or readStream). The int method
 * code runs through every executor: 1 POST, 2 GET, 3 PUT. The connection field holds the live
 * HttpURLConnection. The Bundle executor closes it itself, but after getStream on the connection
 * path the caller must read the stream and then call disconnect().
 */
package com.dradetia.hot97summerjam.net;

import android.os.Bundle;
import android.util.Base64;

import com.dradetia.hot97summerjam.AppConstants;
import com.dradetia.hot97summerjam.util.Logger;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class HttpHelper {

	/**
	 * Logging tag derived from the class, used only by the Apache-client read paths.
	 */
	private static final String TAG = Logger.makeTag(HttpHelper.class);
	/**
	 * Set by each connection-based executor and cleared by it or by disconnect(), so one instance
	 * should drive one request at a time; a second call overwrites the reference to the first
	 * connection.
	 */
	private HttpURLConnection connection;
	private final ResponseHandler<String> responseHandler = null;

	// request methods: 1 = POST, 2 = GET, 3 = PUT

	public Bundle getBundle(String url, String user, String pass,
			Map<String, String> headers) {
		// Result keys are RESPONSE (body text or an "Error - " message), STATUSCODE and
		// STATUSRESPONSE; a null return means no bundle was built.
		Bundle bundle = null;

		// The flag chooses the HttpURLConnection path when true and the Apache client path
		// otherwise; both are called with method code 2 and no body params.
		if (AppConstants.sdkAtLeast9) {
			bundle = executeConnectionBundle(null, url, user, pass, headers,
					null, 2);
		} else {
			bundle = executeClientBundle(null, url, user, pass, headers, null,
					2);
		}

		// On the connection path this can be null when an exception with an empty message happens
		// before the bundle is created.
		return bundle;
	}

	/**
	 * The returned stream may be gzip-decoding or buffered, and null on any failure; on the
	 * connection path the connection stays open until disconnect() is called.
	 */
	public InputStream getStream(String url, String user, String pass,
			Map<String, String> headers) {
		InputStream stream = null;

		if (AppConstants.sdkAtLeast9) {
			stream = executeConnectionStream(null, url, user, pass, headers,
					null, 2);
		} else {
			stream = executeClientStream(null, url, user, pass, headers, null,
					2);
		}

		return stream;
	}

	/**
	 * Sends params as an application/x-www-form-urlencoded POST body through whichever back end
	 * the flag selects, with method code 1.
	 */
	public Bundle postBundle(String url, String user, String pass,
			Map<String, String> headers, Map<String, String> params) {
		Bundle bundle = null;

		if (AppConstants.sdkAtLeast9) {
			bundle = executeConnectionBundle("application/x-www-form-urlencoded", url, user,
					pass, headers, params, 1);
		} else {
			bundle = executeClientBundle("application/x-www-form-urlencoded", url, user, pass,
					headers, params, 1);
		}

		return bundle;
	}

	/**
	 * Needed after getStream on the connection path, because executeConnectionStream leaves the
	 * connection open so that the returned stream stays readable.
	 */
	public void disconnect() {
		if (this.connection != null) {
			this.connection.disconnect();
			this.connection = null;
		}
	}

	/**
	 * Builds the request on a fresh HttpURLConnection, then reads the whole response into a
	 * Bundle; the finally block always disconnects and clears the connection field, so nothing
	 * stays open after return.
	 */
	private Bundle executeConnectionBundle(String mimeType, String url,
			String user, String pass, Map<String, String> headers,
			Map<String, String> params, int method) {

		Bundle bundle = null;

		try {
			// Opening the connection does no network I/O yet; headers and the method must be set
			// before the first call that sends the request or reads the response.
			this.connection = (HttpURLConnection) new URL(url).openConnection();
			// Caller headers are copied into a fresh map so that adding Content-Type does not
			// change the caller's map.
			Map<String, String> headersMap = new HashMap<String, String>();

			// set the passed headers
			if (headers != null && headers.size() > 0) {
				headersMap.putAll(headers);
			}

			// post and put requests carry the content type of the form
			if (method == 1
					|| method == 3) {
				headersMap.put("Content-Type", mimeType);
			}

			// if there are any headers then set them
			if (headersMap.size() > 0) {
				Iterator<String> iterator = headersMap.keySet().iterator();

				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					String value = headersMap.get(key);
					connection.setRequestProperty(key, value);
				}
			}

			// if there is a user/pass then update the header http basic auth
			if (user != null && pass != null) {
				// Example: user "u" and pass "p" give "u:p", which Base64 turns into "dTpw", so
				// the header becomes "Basic dTpw"; the bytes come from the platform default
				// charset.
				String authString = user + ":" + pass;
				byte[] authEncBytes = authString.getBytes();
				// NO_WRAP stops Base64 from adding a line break, which must not appear inside a
				// header value.
				String authStringEnc = Base64.encodeToString(authEncBytes, Base64.NO_WRAP);
				connection.setRequestProperty("Authorization", "Basic "
						+ authStringEnc);
			}

			// Only codes 1, 2 and 3 are handled; any other code sends nothing and returns null.
			if (method == 1) {

				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// A chunk length of 0 asks for the default chunk size, so the body is streamed
				// without a Content-Length.
				connection.setChunkedStreamingMode(0);

				DataOutputStream post = null;

				try {
					// sending the params on the request stream
					post = new DataOutputStream(connection.getOutputStream());

					// without params the response is not read
					if (params != null) {
						Iterator<String> iterator = params.keySet().iterator();
						int count = 0;
						int index = 0;
						StringBuffer buffer = new StringBuffer();
						while (iterator.hasNext()) {
							String key = iterator.next();
							String value = params.get(key);

							// Entries with null values are skipped entirely; keys are appended as
							// given and only values are URL-encoded.
							if (value != null) {
								// Example: {a="x y", b=null, c="1&2"} gives "a=x+y&c=1%262"; the
								// pair order follows the map's iteration order.
								value = URLEncoder.encode(value, "UTF-8");
								// append the parameters
								if (count > 0) {
									buffer.append("&");
								}

								buffer.append(key);
								buffer.append("=");
								buffer.append(value);
								// count grows only for pairs that are written, so "&" goes only
								// between emitted pairs and never at the start.
								count++;
							}

							index++;
						}

						// writeBytes keeps only the low byte of each char, which works here
						// because URLEncoder output is ASCII; non-ASCII keys would be cut down to
						// their low bytes.
						post.writeBytes(buffer.toString());

						Boolean isZip = false;

						// see if the response content type indicates gzip format
						if (this.connection.getContentType() != null
								&& this.connection.getContentType().indexOf("gzip") != -1) {
							isZip = true;
						} else if (this.connection.getContentEncoding() != null
								&& this.connection.getContentEncoding().indexOf(
										"gzip") != -1) {
							isZip = true;
						}

						// Created only after the body is written; if params is null no bundle
						// exists here, and the method returns null unless an error path creates
						// one.
						bundle = new Bundle();
						InputStream in = null;
						try {

							// read the stream
							Object object = this.connection.getContent();

							// getContent() may return an InputStream directly; otherwise the raw
							// input stream is used.
							if (object != null) {
								in = (InputStream) object;
							}

							// if object was null then try to get the input stream
							if (in == null) {
								in = this.connection.getInputStream();
							}

							// read gzip or normal input stream
							if (isZip == true) {
								// The gzip choice rests on "gzip" appearing anywhere in
								// Content-Type or Content-Encoding, checked before the body is
								// read.
								GZIPInputStream gzStream = new GZIPInputStream(in);
								String response = StringUtils.streamToString(gzStream);

								bundle.putString("RESPONSE", response);
							} else {
								String response = StringUtils.streamToString(in);
								bundle.putString("RESPONSE", response);
							}

						} catch (FileNotFoundException fnfe) {
							// if a 404 then respond with an empty body
							bundle.putString("RESPONSE", "");
						} catch (IOException ioe) {
							// fall back to reading the plain input stream
							bundle.putString("RESPONSE",
									StringUtils.streamToString(in));
						}

						// Status code and message are read after the body, so a not-found response
						// still records its status beside the empty RESPONSE.
						bundle.putInt("STATUSCODE",
								this.connection.getResponseCode());
						bundle.putString("STATUSRESPONSE",
								this.connection.getResponseMessage());
					}
				} catch (IOException morph) {
					morph.printStackTrace();
					// An IOException can happen before the bundle exists, for example while
					// opening the output stream, so one is created here to carry the error text.
					if (bundle == null) {
						bundle = new Bundle();
					}
					// This overwrites any RESPONSE already stored, so the caller sees only the
					// error message.
					bundle.putString("RESPONSE", "Error - " + morph.getMessage());
				} finally {
					// Flush and close come after the response has been read, and a close failure
					// is only printed.
					if (post != null) {
						try {
							post.flush();
							post.close();
						} catch (IOException morph) {
							morph.printStackTrace();
						}
					}
				}
			} else if (method == 2) {
				StringBuffer sb = new StringBuffer();

				connection.setRequestMethod("GET");

				// The gzip check and getContent() below are what send the GET, since no output
				// stream is opened on this path.
				if (connection != null) {

					InputStream in = null;
					Boolean isZip = false;

					// see if the response content type indicates gzip format
					if (this.connection.getContentType() != null
							&& this.connection.getContentType().indexOf("gzip") != -1) {
						isZip = true;
					} else if (this.connection.getContentEncoding() != null
							&& this.connection.getContentEncoding().indexOf(
									"gzip") != -1) {
						isZip = true;
					}

					// Unlike POST and PUT, GET always builds a bundle once the request is sent,
					// even when the body read fails.
					bundle = new Bundle();

					try {
						// read the stream
						Object object = this.connection.getContent();

						if (object != null) {
							in = (InputStream) object;
						}

						// if object was null then try to get the input stream
						if (in == null) {
							in = this.connection.getInputStream();
						}

						// read gzip or normal input stream
						if (isZip == true) {
							GZIPInputStream gzStream = new GZIPInputStream(in);
							String response = StringUtils.streamToString(gzStream);

							bundle.putString("RESPONSE", response);
						} else {
							String response = StringUtils.streamToString(in);
							bundle.putString("RESPONSE", response);
						}

					} catch (FileNotFoundException fnfe) {
						// if a 404 then respond with an empty body
						bundle.putString("RESPONSE", "");
					} catch (IOException ioe) {
						// fall back to reading the plain input stream
						bundle.putString("RESPONSE",
								StringUtils.streamToString(in));
					}

					// Reading the status after a FileNotFoundException still works, because the
					// connection has a response at that point.
					bundle.putInt("STATUSCODE",
							this.connection.getResponseCode());
					bundle.putString("STATUSRESPONSE",
							this.connection.getResponseMessage());
				}
			} else if (method == 3) {

				// PUT follows the same streaming setup as POST but sends only the "body"
				// parameter.
				connection.setRequestMethod("PUT");
				connection.setDoOutput(true);
				connection.setChunkedStreamingMode(0);

				DataOutputStream put = null;

				try {
					put = new DataOutputStream(connection.getOutputStream());
					// Send the encoded body value on the stream, without params the response is not read
					if (params != null) {

						StringBuffer buffer = new StringBuffer();
						// Only the "body" entry is sent; any other keys are ignored. A missing
						// entry makes URLEncoder.encode throw a NullPointerException, which the
						// outer catch handles.
						String value = params.get("body");

						// The value is URL-encoded and written with no "key=" prefix, unlike the
						// stream version of PUT.
						value = URLEncoder.encode(value, "UTF-8");

						buffer.append(value);

						// Same ASCII rule as the POST body: URLEncoder output passes through
						// writeBytes unchanged.
						put.writeBytes(buffer.toString());

						Boolean isZip = false;

						// see if the response content type indicates gzip format
						if (this.connection.getContentType() != null
								&& this.connection.getContentType().indexOf("gzip") != -1) {
							isZip = true;
						} else if (this.connection.getContentEncoding() != null
								&& this.connection.getContentEncoding().indexOf(
										"gzip") != -1) {
							isZip = true;
						}

						bundle = new Bundle();
						InputStream in = null;
						try {
							// read the stream
							Object object = this.connection.getContent();

							if (object != null) {
								in = (InputStream) object;
							}

							// if object was null then try to get the input stream
							if (in == null) {
								in = this.connection.getInputStream();
							}

							// read gzip or normal input stream
							if (isZip == true) {
								GZIPInputStream gzStream = new GZIPInputStream(in);
								String response = StringUtils.streamToString(gzStream);

								bundle.putString("RESPONSE", response);
							} else {
								String response = StringUtils.streamToString(in);
								bundle.putString("RESPONSE", response);
							}

						} catch (FileNotFoundException fnfe) {
							// if a 404 then respond with an empty body
							bundle.putString("RESPONSE", "");
						} catch (IOException ioe) {
							// fall back to reading the plain input stream
							bundle.putString("RESPONSE",
									StringUtils.streamToString(in));
						}

						bundle.putInt("STATUSCODE",
								this.connection.getResponseCode());
						bundle.putString("STATUSRESPONSE",
								this.connection.getResponseMessage());
					}
				} catch (IOException morph) {
					// Unlike POST, a PUT I/O failure records no error text, so the bundle may be
					// null or partly filled.
					morph.printStackTrace();
				} finally {
					if (put != null) {
						try {
							put.flush();
							put.close();
						} catch (IOException morph) {
							morph.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An error text is stored only when the exception has a message; otherwise the bundle
			// is returned as it stands, possibly null.
			if (!StringUtils.isEmpty(e.getMessage())) {
				if (bundle == null) {
					bundle = new Bundle();
				}

				bundle.putString("RESPONSE",
						"Error - " + e.getMessage());
			}
		} finally {
			// Runs on every exit, including errors, so the response is fully consumed before the
			// connection is released.
			if (this.connection != null) {
				this.connection.disconnect();
				this.connection = null;
			}
		}

		return bundle;
	}

	/**
	 * Uses a new DefaultHttpClient per call; credentials, headers and the request body are set on
	 * the client or request, and readBundle runs the request and builds the bundle.
	 */
	private Bundle executeClientBundle(String mimeType, String url,
			String user, String pass, Map<String, String> headers,
			Map<String, String> params, int method) {

		Bundle bundle = null;

		// A new client per call means no cookies, credentials or interceptors carry over between
		// requests.
		DefaultHttpClient client = new DefaultHttpClient();

		// user credentials support
		if (user != null && pass != null) {
			// AuthScope.ANY offers these credentials to any host, port and realm that challenges
			// this client, and the client answers the challenge itself rather than sending the
			// header up front.
			client.getCredentialsProvider().setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(user, pass));
		}

		final Map<String, String> headersMap = new HashMap<String, String>();

		// set the passed headers
		if (headers != null && headers.size() > 0) {
			headersMap.putAll(headers);
		}

		// post and put requests carry the content type of the form
		if (method == 1
				|| method == 3) {
			headersMap.put("Content-Type", mimeType);
		}

		// if there are headers then blanket all request with them
		if (headersMap.size() > 0) {
			// The interceptor runs for every request this client executes, so the same headers are
			// set on each one, including any the client sends again on its own.
			client.addRequestInterceptor(new HttpRequestInterceptor() {

				@Override
				public void process(HttpRequest request, HttpContext context) {
					Iterator<String> iterator = headersMap.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = headersMap.get(key);
						// setHeader replaces any header of the same name already on the request,
						// so caller values win over defaults set earlier in the chain.
						request.setHeader(key, value);
					}

				}
			});
		}

		if (method == 1) {

			HttpPost post = new HttpPost(url);
			List<NameValuePair> nvps = null;

			// setup params
			if (params != null && params.size() > 0) {
				// An empty or null params map leaves the POST with no entity, so the request
				// carries only headers.
				nvps = new ArrayList<NameValuePair>();

				Iterator<String> iterator = params.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = params.get(key);
					nvps.add(new BasicNameValuePair(key, value));
				}
			}

			// if there are parameters then set them
			if (nvps != null) {
				try {
					// Unlike the connection path, pairs with null values are kept, and
					// UrlEncodedFormEntity encodes both keys and values as UTF-8.
					post.setEntity(new UrlEncodedFormEntity(nvps,
							"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// readBundle executes the request and fills RESPONSE, STATUSCODE and STATUSRESPONSE.
			bundle = readBundle(client, post);

		} else if (method == 2) {

			HttpGet get = new HttpGet(url);

			bundle = readBundle(client, get);

		} else if (method == 3) {

			HttpPut put = new HttpPut(url);

			// setup params
			if (params != null && params.size() > 0) {
				String value = params.get("body");
				try {
					// The "body" value is sent as it is, not URL-encoded, using StringEntity's
					// default charset.
					put.setEntity(new StringEntity(value));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			bundle = readBundle(client, put);
		}

		// readBundle always returns a bundle, so this is null only for a method code other than 1,
		// 2 or 3.
		return bundle;

	}

	/**
	 * Like executeConnectionBundle, but it returns the body stream itself and does not disconnect,
	 * since closing the connection would cut off the stream; the caller must consume the stream
	 * and then call disconnect().
	 */
	private InputStream executeConnectionStream(String mimeType, String url,
			String user, String pass, Map<String, String> headers,
			Map<String, String> params, int method) {

		// Holds the stream to return despite its name; it stays null on any failure.
		InputStream bundle = null;

		try {
			this.connection = (HttpURLConnection) new URL(url).openConnection();
			Map<String, String> headersMap = new HashMap<String, String>();

			// set the passed headers
			if (headers != null && headers.size() > 0) {
				headersMap.putAll(headers);
			}

			// post requests carry the content type of the form
			if (method == 1) {
				// Only POST gets a Content-Type here; the PUT branch below sends whatever headers
				// the caller passed.
				headersMap.put("Content-Type", mimeType);
			}

			// if there are any headers then set them
			if (headersMap.size() > 0) {
				Iterator<String> iterator = headersMap.keySet().iterator();

				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					String value = headersMap.get(key);
					this.connection.setRequestProperty(key, value);
				}
			}

			// if there is a user/pass then register them as default authenticator
			if (user != null && pass != null) {
				// Authenticator.setDefault replaces the JVM-wide default authenticator, so these
				// credentials also answer challenges on later connections in the process; no
				// Authorization header is sent up front.
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(user, pass
								.toCharArray());
					}
				});
			}

			if (method == 1) {

				this.connection.setRequestMethod("POST");
				this.connection.setDoOutput(true);
				this.connection.setChunkedStreamingMode(0);

				DataOutputStream post = null;

				try {
					// sending the params on the request stream
					post = new DataOutputStream(this.connection
							.getOutputStream());
				} catch (IOException morph) {
					morph.printStackTrace();
					// Returns early without disconnecting, leaving the connection in the field for
					// disconnect() to release.
					return null;
				}

				try {

					// without params the response is not read
					if (params != null) {
						Iterator<String> iterator = params.keySet().iterator();
						int count = 0;
						int index = 0;
						StringBuffer buffer = new StringBuffer();
						while (iterator.hasNext()) {
							String key = iterator.next();
							String value = params.get(key);

							if (value != null) {
								value = URLEncoder.encode(value, "UTF-8");
								// append the parameters
								if (count > 0) {
									buffer.append("&");
								}

								buffer.append(key);
								buffer.append("=");
								buffer.append(value);
								count++;
							}

							index++;
						}

						// Same form encoding as executeConnectionBundle: null values skipped,
						// values URL-encoded, pairs joined with "&".
						post.writeBytes(buffer.toString());

						Boolean isZip = false;

						// see if the response content type indicates gzip format
						if (this.connection.getContentType() != null
								&& this.connection.getContentType().indexOf("gzip") != -1) {
							isZip = true;
						} else if (this.connection.getContentEncoding() != null
								&& this.connection.getContentEncoding().indexOf(
										"gzip") != -1) {
							isZip = true;
						}

						InputStream in = null;

						try {
							// read the stream
							Object object = this.connection.getContent();

							if (object != null) {
								in = (InputStream) object;
							}

							// if object was null then try to get the input stream
							if (in == null) {
								in = this.connection.getInputStream();
							}

							// read gzip or normal input stream
							if (isZip == true) {
								// Returns a decoding wrapper around the live connection stream;
								// the body is not read here.
								bundle = new GZIPInputStream(in);
							} else {
								bundle = new BufferedInputStream(in);
							}
						} catch (FileNotFoundException fnfe) {
							// A not-found response returns null with no status information,
							// because this path records none.
							bundle = null;
						}
					}
				} catch (IOException morph) {
					morph.printStackTrace();
					bundle = null;
				} finally {
					if (post != null) {
						try {
							post.flush();
							post.close();
						} catch (IOException morph) {
							morph.printStackTrace();
						}
					}
				}

			} else if (method == 2) {
				// The gzip check just below triggers the request, since it reads response headers.
				this.connection.setRequestMethod("GET");

				Boolean isZip = false;

				// see if the response content type indicates gzip format
				if (this.connection.getContentType() != null
						&& this.connection.getContentType().indexOf("gzip") != -1) {
					isZip = true;
				} else if (this.connection.getContentEncoding() != null
						&& this.connection.getContentEncoding().indexOf("gzip") != -1) {
					isZip = true;
				}

				InputStream in = null;

				try {
					// read the stream
					Object object = this.connection.getContent();

					if (object != null) {
						in = (InputStream) object;
					}

					// if object was null then try to get the input stream
					if (in == null) {
						in = this.connection.getInputStream();
					}

					// read gzip or normal input stream
					if (isZip == true) {
						// The caller reads from this stream, so the connection must stay open
						// until disconnect() is called.
						bundle = new GZIPInputStream(in);
					} else {
						bundle = new BufferedInputStream(in);
					}
				} catch (FileNotFoundException fnfe) {
					bundle = null;
				}
			} else if (method == 3) {

				this.connection.setRequestMethod("PUT");
				this.connection.setDoOutput(true);
				this.connection.setChunkedStreamingMode(0);

				DataOutputStream put = null;

				try {
					put = new DataOutputStream(connection.getOutputStream());
				} catch (IOException morph) {
					morph.printStackTrace();
					// As with POST, the connection is left in the field for disconnect() to
					// release.
					return null;
				}

				try {
					// Send the params string on the stream, without params the response is not read
					if (params != null) {

						StringBuffer buffer = new StringBuffer();
						String key = "body";
						String value = params.get(key);

						// encode the value in case '=' or '&' are embedded in the data
						value = URLEncoder.encode(value, "UTF-8");

						// Example: body "a=b" is sent as "body=a%3Db", a form pair, unlike the
						// bare encoded value in executeConnectionBundle.
						buffer.append(key).append("=").append(value);

						put.writeBytes(buffer.toString());

						Boolean isZip = false;

						// see if the response content type indicates gzip format
						if (this.connection.getContentType() != null
								&& this.connection.getContentType().indexOf("gzip") != -1) {
							isZip = true;
						} else if (this.connection.getContentEncoding() != null
								&& this.connection.getContentEncoding().indexOf(
										"gzip") != -1) {
							isZip = true;
						}

						InputStream in = null;

						try {
							// read the stream
							Object object = this.connection.getContent();

							if (object != null) {
								in = (InputStream) object;
							}

							// if object was null then try to get the input stream
							if (in == null) {
								in = this.connection.getInputStream();
							}

							// read gzip or normal input stream
							if (isZip == true) {
								bundle = new GZIPInputStream(in);
							} else {
								bundle = new BufferedInputStream(in);
							}
						} catch (FileNotFoundException fnfe) {
							bundle = null;
						}
					}
				} catch (IOException morph) {
					morph.printStackTrace();
					bundle = null;
				} finally {
					if (put != null) {
						try {
							put.flush();
							put.close();
						} catch (IOException morph) {
							morph.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a malformed URL or a missing "body" entry, leaves the result as
			// it stood; earlier failures return null.
			e.printStackTrace();
		}

		// Null whenever params is null for POST or PUT, since the response is read only inside
		// those blocks.
		return bundle;
	}

	/**
	 * Mirrors executeClientBundle for setup, with Content-Type on both POST and PUT, but hands the
	 * response entity's stream back through readStream instead of reading it into text.
	 */
	private InputStream executeClientStream(String mimeType, String url,
			String user, String pass, Map<String, String> headers,
			Map<String, String> params, int method) {
		InputStream bundle = null;

		DefaultHttpClient client = new DefaultHttpClient();

		// user credentials support
		if (user != null && pass != null) {
			client.getCredentialsProvider().setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(user, pass));
		}

		final Map<String, String> headersMap = new HashMap<String, String>();

		// set the passed headers
		if (headers != null && headers.size() > 0) {
			headersMap.putAll(headers);
		}

		// post and put requests carry the content type of the form
		if (method == 1
				|| method == 3) {
			// Unlike executeConnectionStream, PUT also gets the Content-Type header here;
			// getStream passes a null mimeType either way.
			headersMap.put("Content-Type", mimeType);
		}

		// if there are headers then blanket all request with them
		if (headersMap.size() > 0) {
			client.addRequestInterceptor(new HttpRequestInterceptor() {

				@Override
				public void process(HttpRequest request, HttpContext context) {
					Iterator<String> iterator = headersMap.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = headersMap.get(key);
						request.setHeader(key, value);
					}

				}
			});
		}

		if (method == 1) {

			HttpPost post = new HttpPost(url);
			List<NameValuePair> nvps = null;

			// setup params
			if (params != null && params.size() > 0) {
				nvps = new ArrayList<NameValuePair>();

				Iterator<String> iterator = params.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					String value = params.get(key);
					nvps.add(new BasicNameValuePair(key, value));
				}
			}

			// if there are parameters then set them
			if (nvps != null) {
				try {
					post.setEntity(new UrlEncodedFormEntity(nvps,
							"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// The returned stream reads the entity content through the client that executed it, so
			// it should be fully read by the caller.
			bundle = readStream(client, post);

		} else if (method == 2) {

			HttpGet get = new HttpGet(url);
			bundle = readStream(client, get);

		} else if (method == 3) {

			HttpPut put = new HttpPut(url);

			// setup params
			if (params != null && params.size() > 0) {
				String value = params.get("body");
				try {
					// Raw "body" value, not URL-encoded, the same as in the Bundle client path.
					put.setEntity(new StringEntity(value));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			bundle = readStream(client, put);
		}

		return bundle;

	}

	/**
	 * Runs the request on the given client and reads the entire entity into RESPONSE, along with
	 * the status code and reason phrase; it always returns a non-null bundle, which is empty if
	 * execute itself fails.
	 */
	private Bundle readBundle(HttpClient httpclient, HttpRequestBase httpMethod) {
		Bundle bundle = new Bundle();

		try {

			// execute sends the request, following the client's default redirect and
			// authentication handling, and returns once the status line and headers have arrived.
			HttpResponse response = httpclient.execute(httpMethod);
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			Boolean isZip = false;

			// see if the response content type indicates gzip format
			Header contentType = response
					.getFirstHeader("Content-Type");
			Header acceptEncoding = response
					.getFirstHeader("Accept-Encoding");

			// The gzip choice here checks response Content-Type and Accept-Encoding, not
			// Content-Encoding as the connection paths do.
			if (contentType != null
					&& contentType.getValue().indexOf("gzip") != -1) {
				isZip = true;
			}

			// Either header containing "gzip" is enough; the two checks are ORed by setting the
			// same flag.
			if (acceptEncoding != null
					&& acceptEncoding.getValue().indexOf("gzip") != -1) {
				isZip = true;
			}

			String reason = null;
			if (entity != null) {
				try {
					// gzip or normal response content entity
					if (isZip == true) {
						// The whole decoded body is read into memory, so size is bounded only by
						// the response.
						reason = StringUtils.streamToString(new GZIPInputStream(entity.getContent()));
					} else {
						reason = StringUtils.streamToString(entity.getContent());
					}

					bundle.putString("RESPONSE", reason);
					bundle.putInt("STATUSCODE", statusLine
							.getStatusCode());
					bundle.putString("STATUSRESPONSE", statusLine
							.getReasonPhrase());
				} catch (IOException morph) {
					bundle.putString("RESPONSE", "Error - "
							+ morph.getMessage());
				}
			} else {
				// Without an entity only the reason phrase is kept, as "Error - " plus the phrase,
				// and no STATUSCODE is stored.
				Logger.log(TAG, "empty response entity, HTTP error occurred");

				reason = response.getStatusLine().getReasonPhrase();
				bundle.putString("RESPONSE", "Error - " + reason);
			}
		} catch (Exception eek) {
			// Failures from execute, such as no connection or an unknown host, are logged, and the
			// empty bundle is returned with no RESPONSE key.
			Logger.logError(TAG, "executeResponse", eek);
			eek.printStackTrace();
		}

		// Callers can tell success from error only by looking for STATUSCODE or the "Error - "
		// prefix on RESPONSE.
		return bundle;
	}

	/**
	 * Runs the request and returns the entity's content stream, wrapped for gzip when the same
	 * header test as readBundle matches; it returns null when there is no entity or any step
	 * fails.
	 */
	private InputStream readStream(HttpClient httpclient, HttpRequestBase httpMethod) {
		InputStream inputStream = null;

		try {

			// The status code is never checked, so an error page's body is returned like any other
			// body.
			final HttpResponse response = httpclient.execute(httpMethod);

			HttpEntity entity = response.getEntity();
			Boolean isZip = false;

			// see if the response content type indicates gzip format
			Header contentType = response.getFirstHeader("Content-Type");
			Header acceptEncoding = response.getFirstHeader("Accept-Encoding");

			if (contentType != null && contentType.getValue().indexOf("gzip") != -1) {
				isZip = true;
			}

			if (acceptEncoding != null && acceptEncoding.getValue().indexOf("gzip") != -1) {
				isZip = true;
			}

			// gzip or normal response content entity
			if (entity != null) {
				try {
					if (isZip == true) {
						inputStream = new GZIPInputStream(entity.getContent());
					} else {
						// The raw entity stream is returned without buffering, unlike the
						// BufferedInputStream used on the connection path.
						inputStream = entity.getContent();
					}
				} catch (IOException morph) {
					inputStream = null;
					morph.printStackTrace();
				}
			} else {
				Logger.log(TAG, "empty response entity, HTTP error occurred");
				// A response without an entity, such as one to a HEAD-like exchange or an empty
				// reply, gives null instead of an empty stream.
				inputStream = null;
			}

		} catch (Exception eek) {
			Logger.logError(TAG, "executeResponseStream", eek);
			eek.printStackTrace();
			inputStream = null;
		}

		// Null signals every failure alike; callers cannot tell a network error from an empty
		// response.
		return inputStream;
	}
}
