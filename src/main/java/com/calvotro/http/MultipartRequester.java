/*
 * Sends multipart/form-data POST requests over HttpURLConnection and returns the response body as
 * a string. Each public post builds a fresh Request with default headers, streams any form fields
 * and then an optional file part into the open connection, and finishes with call. Call writes the
 * closing boundary, reads the reply and disconnects, and handleResponse then turns a non-success
 * status into an HttpResponseException. When mutual authentication is on and the URL is HTTPS, the
 * connection gets a socket factory built from the device key store and the configured server trust
 * store.
 */
package com.calvotro.http;

import android.content.Context;

import com.calvotro.config.CloverConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * A simple HTTP client wrapper for performing multi-part form data
 * requests based on HttpURLConnection.
 */
public class MultipartRequester {

	/**
	 * Read for each request, and it only has an effect on HTTPS connections.
	 */
	private boolean mutualAuth;
	private final Context context;
	
	public MultipartRequester(final Context context, boolean mutualAuth) {
		this.context = context;
		this.mutualAuth = mutualAuth;
	}
	
	/**
	 * Holds the status, reason message and body captured at the end of call.
	 */
	static private class Response {

		private int status;
		private String message;
		private String body;

		public Response(int status, String message, String body) {
			this.status  = status;
			this.message = message;
			this.body    = body;
		}

		public int getStatus() {
			return status;
		}

		public String message() {
			return message;
		}

		public String getBody() {
			return body;
		}

	}

	/**
	 * Wraps a single connection and is used once: fields and file parts must be added before call,
	 * and once call runs the connection is disconnected.
	 */
	static private class Request {

		private static final String CHARSET = "UTF-8";

		private HttpURLConnection conn;
		private OutputStream out;
		private PrintWriter writer;
		private String boundary;
		/**
		 * Cleared by call, so a second call throws instead of using the disconnected connection.
		 */
		private boolean connected;

		static final int    BUFFER        = 4096;
		static final String LINE_FEED     = "\r\n";

		public Request(final Context context, final boolean mutualAuth, String url) throws IOException {
			setup(context, mutualAuth, url);
			writer = getWriter();
		}

		/**
		 * Headers are set before getWriter because obtaining the output stream connects, and after
		 * that HttpURLConnection no longer accepts request properties.
		 */
		public Request(final Context context, final boolean mutualAuth, String url, Map<String, String> headers) throws IOException {
			setup(context, mutualAuth, url);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			writer = getWriter();
		}

		private void setup(final Context context, final boolean mutualAuth, String url) throws IOException {
			// The boundary is derived from the current time in milliseconds, giving a delimiter
			// such as ===1234567890123===.
			boundary = "===" + System.currentTimeMillis() + "===";
			conn = (HttpURLConnection) fixUrl(url).openConnection();
			connected = true;
			// Any failure while building the socket factory is rewrapped as one IOException with
			// the cause attached.
			if (mutualAuth && (conn instanceof HttpsURLConnection)) {
				try {
					setSSLSocketFactory(context);
				} catch (Exception e) {
					throw new IOException("unable to establish a secure connection with the server", e);
				}
			}
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		}

		/**
		 * Opens the output stream only once and wraps it in an auto-flushing PrintWriter;
		 * addFilePart also writes raw bytes to the same stream.
		 */
		private PrintWriter getWriter() throws IOException {
			if (writer == null) {
				out = conn.getOutputStream();
				return new PrintWriter(new OutputStreamWriter(out), true);
			}
			return writer;
		}

		/**
		 * Resolves the URL against its own root before converting it to a URL.
		 */
		private static URL fixUrl(String url) throws MultipartRequestException {
			URI uri;
			try {
				uri = new URI(url);
				uri = uri.resolve("/");
				uri = uri.resolve(new URI(url));
				return uri.toURL();
			} catch (URISyntaxException e) {
				throw new MultipartRequestException("invalid URL", e);
			} catch (MalformedURLException e) {
				throw new MultipartRequestException("invalid URL", e);
			}
		}

		public void addFormField(String name, String value) {
			// Each field becomes one part: a delimiter line, disposition and content-type headers,
			// a blank line, then the value and a CRLF. The name and value are written exactly as
			// given.
			writer.append("--" + boundary).append(LINE_FEED);
			writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
			writer.append("Content-Type: text/plain; charset=" + CHARSET).append(LINE_FEED);
			writer.append(LINE_FEED);
			writer.append(value).append(LINE_FEED);
			writer.flush();
		}

		public void addFilePart(String fieldName, InputStream inputStream) throws MultipartRequestException {
			String fileName = fieldName;
			// The file name sent is the field name itself, and the content type is guessed from
			// that name's extension; the part's form name is always file.
			String contentType = URLConnection.guessContentTypeFromName(fileName);
			writer.append("--" + boundary).append(LINE_FEED);
			writer.append("Content-Disposition: form-data; ")
				.append("name=\"file\"; ")
				.append("filename=\"" + fileName + "\"")
				.append(LINE_FEED);
			writer.append("Content-Type: " + contentType).append(LINE_FEED);
			writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
			writer.append(LINE_FEED);
			// Flushing the writer before writing raw bytes to out keeps the part headers ahead of
			// the file data in the stream.
			writer.flush();

			// write the file to an output stream
			byte [] buffer = new byte[BUFFER];
			int count;
			try {
				// Copies the input in 4096-byte chunks until read returns -1. The input stream is
				// not closed here, so it stays the caller's to close.
				while( (count = inputStream.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.flush();
			} catch (IOException e) {
				throw new MultipartRequestException("unable to add file part to request", e);
			}

			writer.append(LINE_FEED);
			writer.flush();
		}

		public Response call() throws IOException {
			if (!connected) {
				throw new MultipartRequestException("the connection has been closed");
			}

			// Ends the body with the --boundary-- delimiter. Closing the writer also closes the
			// underlying output stream, which completes the request body.
			writer.append(LINE_FEED).flush();
			writer.append("--").append(boundary).append("--").append(LINE_FEED);
			writer.close();

			BufferedReader reader = null;
			String body;

			try {
				// getInputStream throws FileNotFoundException for statuses such as 404, which
				// yields an empty body while the status is still read below. Other IOExceptions
				// propagate once the finally block has run.
				InputStream in = new BufferedInputStream(conn.getInputStream());
				reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Line breaks are normalized to \n, and a \n is appended even after the last
					// line.
					sb.append(line).append("\n");
				}
				body = sb.toString();
			} catch (FileNotFoundException e) {
				body = "";
			} finally {
				// The nested finally makes sure disconnect and the reset of the connected flag
				// happen even if closing the reader fails.
				try {
					if (reader != null) {
						reader.close();
					}
				} finally {
					conn.disconnect();
					connected = false;
				}
			}

			return new Response(
				conn.getResponseCode(),
				conn.getResponseMessage(),
				body
			);
		}

		private void setSSLSocketFactory(final Context context) throws Exception {
			final CloverConfig config = CloverConfig.instance(context);
			// The device key store supplies the client keys, with a null key password. If it is
			// null, no SSL context is built and the connection keeps its default socket factory.
			final KeyStore clientTrustStore = DeviceClient.loadKeyStore(context);
			SSLContext sslContext = null;

			if (clientTrustStore != null) {
				sslContext = SSLContext.getInstance("TLS");

				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(clientTrustStore, null);
				KeyManager[] keyManagers = kmf.getKeyManagers();

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// Server certificates are checked against the configured server trust store
				// instead of the system defaults.
				tmf.init(DeviceClient.getServerTrustStore(config));
				TrustManager[] trustManagers = tmf.getTrustManagers();

				sslContext.init(keyManagers, trustManagers, null); 
			}

			if (sslContext != null) {
				((HttpsURLConnection)conn).setSSLSocketFactory(sslContext.getSocketFactory());
			}
		}
	}

	public String post(
		final String address,
		final String accessToken,
		final boolean testMode
	) throws IOException {
		// Sends a multipart body that holds only the closing delimiter.
		Request request = new Request(context, this.mutualAuth, address, getDefaultHeaders(accessToken, testMode));
		final Response response = request.call();

		return handleResponse(response);
	}

	public String post(
		final String address,
		final Map<String, String> formData,
		final String accessToken,
		final boolean testMode
	) throws IOException {
		Request request = new Request(context, this.mutualAuth, address, getDefaultHeaders(accessToken, testMode));
		// Fields are written in the map's iteration order, each as its own part.
		for (Map.Entry<String, String> entry : formData.entrySet()) {
			request.addFormField(entry.getKey(), entry.getValue());
		}
		final Response response = request.call();
		return handleResponse(response);
	}

	public String post(
		final String address,
		final String fieldName,
		final InputStream inputStream,
		final String accessToken,
		final boolean testMode
	) throws IOException {
		Request request = new Request(context, this.mutualAuth, address, getDefaultHeaders(accessToken, testMode));
		request.addFilePart(fieldName, inputStream);
		final Response response = request.call();
		return handleResponse(response);
	}

	public String post(
		final String address,
		final Map<String, String> formData,
		final String fieldName,
		final InputStream inputStream,
		final String accessToken,
		final boolean testMode
	) throws IOException {
		Request request = new Request(context, this.mutualAuth, address, getDefaultHeaders(accessToken, testMode));
		for (Map.Entry<String, String> entry : formData.entrySet()) {
			request.addFormField(entry.getKey(), entry.getValue());
		}
		request.addFilePart(fieldName, inputStream);
		final Response response = request.call();
		return handleResponse(response);
	}

	/**
	 * Each call generates a new random request id and always sets async to false. The access
	 * token, when non-null, goes in the account-id header, and the test flag is sent as true or
	 * false.
	 */
	private static Map<String, String> getDefaultHeaders(final String accessToken, final boolean testPayMode) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Clover-Request-Id", UUID.randomUUID().toString());
		headers.put("X-Clover-Async", "false");
		if (accessToken != null) {
			headers.put("X-Clover-Account-Id", accessToken);
		}
		headers.put("X-Clover-Pay-Testing", Boolean.toString(testPayMode));
		return headers;
	}

	private static String handleResponse(final Response response) throws HttpResponseException {
		// A status that the shared check rejects becomes an HttpResponseException carrying the
		// status, message and body; a 499 body is parsed into a structured error at that point.
		if (!CloverRequester.isStatusSuccess(response.getStatus())) {
			throw new HttpResponseException(
				response.getStatus(),
				response.message(),
				response.getBody()
			);
		} else {
			return response.getBody();
		}
	}
}
