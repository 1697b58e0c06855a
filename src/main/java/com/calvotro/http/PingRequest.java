/*
 * Checks whether the configured ping endpoint can be reached by sending a GET with a 15-second
 * limit on connecting, reading and waiting for a pooled connection. pingServer creates a
 * short-lived client, applies the timeouts through preparePingRequest, sends the request built by
 * getPingRequest and closes the client afterwards. Reaching the server counts as success even when
 * it answers with an HTTP error status, and only other I/O failures report failure.
 */
package com.calvotro.http;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PingRequest {
	
	private static final String TAG = "PingRequest";

	//ping response
	public static class PingStatus
	{
		/**
		 * Stays 0 when the server could not be reached.
		 */
		public int responseCode;
		public boolean pingSuccess;
		
		@Override
		public String toString() {
			return "PingStatus{" +
					"responseCode=" + responseCode +
					", pingSuccess=" + pingSuccess +
					'}';
		}
	}

	private static final int PING_SOCKET_OPERATION_TIMEOUT = 15*1000;  //15 seconds
	
	public PingRequest() {}
	
	public static HttpUriRequest getPingRequest(final Context context) {
		String url = CloverConfig.instance(context).get(C.uri.ping).toString();
		HttpGet pingRequest = new HttpGet(url);
		CloverRequester.setHeaders(pingRequest, null, null, null, false, false);
		return pingRequest;
	}
	
	/**
	 * Changes the timeouts on the passed client's parameters, so they also apply to any later
	 * request made with that client.
	 */
	public static HttpUriRequest preparePingRequest(Context context, HttpClient httpClient) {
		HttpUriRequest pingRequest;
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, PING_SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, PING_SOCKET_OPERATION_TIMEOUT);
		ConnManagerParams.setTimeout(params, PING_SOCKET_OPERATION_TIMEOUT);
		pingRequest = getPingRequest(context);
		return pingRequest;
	}
	
	//pings the server and gets the HTTP response code
	public static PingStatus pingServer(Context context) {
		Log.i(TAG, "+pingServer");
		PingStatus pingStatus = new PingStatus();
		pingStatus.pingSuccess = false;

		AndroidHttpClient httpClient = null;
		try {
			httpClient = AndroidHttpClient.newInstance(DeviceHttpClient.USER_AGENT_PREFIX);

			HttpUriRequest pingRequest = preparePingRequest(context, httpClient);
			HttpResponse response = httpClient.execute(pingRequest);
			CloverRequester.handleResponse(response);
			// Reaching this line means the response handler accepted the reply, so the code is
			// recorded as 200 without being read from the response.
			pingStatus.responseCode = HttpStatus.SC_OK;
			//200 indicates ping connected successfully.  No need to check response code
			pingStatus.pingSuccess = true;
		} catch (HttpResponseException e) {
			//an HTTP error response still means the server was reached
			pingStatus.responseCode = e.getStatusCode();
			pingStatus.pingSuccess = true;
		} catch (IOException e) {
			// Connection failures and timeouts leave pingSuccess false and responseCode 0.
			e.printStackTrace();
		} finally {
			// The client is closed whatever the outcome, which releases its connections.
			if (httpClient != null) {
				httpClient.close();
			}
		}
		Log.i(TAG, "-pingServer - " + pingStatus);
		return pingStatus;
	}

}
