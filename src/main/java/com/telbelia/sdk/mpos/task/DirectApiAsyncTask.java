/*
 * Sends one signed JSON request by HTTP POST on an AsyncTask background thread and posts the
 * parsed response on the bus. The body is serialized and signed once in the constructor, so a
 * retry sends the same body, while the endpoint is read again on each attempt. fetchResponse makes
 * one attempt and, on any failure, switches the balancer location and tries once more.
 * onPostExecute turns the outcome, a body, a fixed failure marker or null, into an McmResponse
 * through the request's parser.
 */
package com.telbelia.sdk.mpos.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.bus.event.mcmobile.McmRequest;
import com.telbelia.sdk.mpos.bus.event.mcmobile.McmRequestParseException;
import com.telbelia.sdk.mpos.bus.event.mcmobile.McmResponse;
import com.telbelia.sdk.mpos.helper.DirectApiSettings;
import com.telbelia.sdk.mpos.helper.McmRequestSigner;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DirectApiAsyncTask extends AsyncTask<Bundle, Object, String> {

	private static final String logTag = Log2.shortTagOf(DirectApiAsyncTask.class);
	private final String requestBody;
	private final Context context;
	private final McmRequest request;

	/**
	 * Serialization can throw McmRequestParseException, so a request that cannot be built fails
	 * here, before any network use.
	 */
	public DirectApiAsyncTask(Context context, McmRequest request) throws McmRequestParseException {
		this.requestBody = request.serialize(context, new McmRequestSigner(context));
		this.context = context;
		this.request = request;
	}

	/**
	 * Succeeds only for HTTP 200 with a JSON object body whose header status is not FAIL; the raw
	 * body text is returned, not the parsed object.
	 */
	private String sendRequest() throws URISyntaxException, IOException, JSONException, DirectApiException, NoConnectionException {
		HttpPost httpPost = new HttpPost();
		// Looked up per call, so a retry after switchBalancerLocation reads the endpoint again.
		URI endpointUri = request.getEndpoint(context);
		httpPost.setURI(endpointUri);

		StringEntity stringEntity = new StringEntity(requestBody, "UTF-8");
		stringEntity.setContentType("application/json");
		httpPost.setEntity(stringEntity);

		HttpParams httpParameters = createHttpParams();

		// A new client per attempt; the finally block shuts its connection manager down whatever
		// the outcome.
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		String requestName = request.getClass().getSimpleName();
		Log2.debug(logTag, "Going to send '" + requestName + "' request to '" + endpointUri + "'. Request: " + requestBody);

		try {
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();
			StatusLine statusLine = response.getStatusLine();
			// A missing status line or any code other than 200 is reported as
			// NoConnectionException.
			if (statusLine == null || statusLine.getStatusCode() != 200) {
				Log2.error(logTag, "Response status is " + statusLine + ((statusLine == null) ? "" : " Status code is " + statusLine.getStatusCode()));
				throw new NoConnectionException();
			}

			String responseBody = EntityUtils.toString(responseEntity);
			Log2.debug(logTag, "Got response to '" + requestName + "' from '" + endpointUri + "'. Response: " + responseBody);

			// A body that is not a JSON object throws ClassCastException, and one without a header
			// object throws JSONException; both count as a failed attempt in fetchResponse.
			JSONObject jsonResponse = (JSONObject) new JSONTokener(responseBody).nextValue();
			JSONObject header = jsonResponse.getJSONObject("header");
			// A header without a status field passes.
			if (header.has("status") && header.getString("status").equals("FAIL")) {
				Log2.error(logTag, "Response status is 'FAIL'");
				throw new DirectApiException();
			}
			return responseBody;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 20 s to establish the connection and 5 s of allowed inactivity while waiting for data.
	 */
	private HttpParams createHttpParams() {
		HttpParams httpParameters = new BasicHttpParams();
		int timeout = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		return httpParameters;
	}

	/**
	 * Makes at most two attempts; the bundles are not used.
	 */
	protected String fetchResponse(Bundle... bundles) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info != null && info.isConnectedOrConnecting()) {
			try {
				return sendRequest();
			} catch (Exception e) {
				try {
					Log2.debug(logTag, "First attempt to communicate with DirectApi failed. Switching to backup location", e);
					DirectApiSettings.getInstance().switchBalancerLocation(context);
					return sendRequest();
				} catch (DirectApiException e2) {
					Log2.error(logTag, "Second attempt to communicate with DirectApi succeed but with FAIL response status. SERVER_RESPONSE_FAIL will be processed");
					return "___SERVER_RESPONSE_FAIL___";
				} catch (Exception e2) {
					Log2.debug(logTag, "Second attempt to communicate with DirectApi failed.", e2);
					return null;
				}
			}
		} else {
			Log2.warn(logTag, "Internet connection appears to be offline. Skipping requests and sending fail immediately");
			return null;
		}
	}

	/**
	 * Runs on the main thread through onPostExecute; the parser receives null and the marker
	 * string as well as normal bodies.
	 */
	protected void deliverResult(String result) {
		McmResponse response = request.getResponseParser().parse(result);
		BusProvider.getBus().post(response);
	}

	@Override
	protected String doInBackground(Bundle... params) {
		return fetchResponse(params);
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}

	private class NoConnectionException extends Exception {
		// Response had no status line or a status code other than 200
	}

	private class DirectApiException extends Exception {
		// Server responded with status FAIL
	}

}
