/*
 * Sends the app's HTTPS requests to the web API through one shared instance: JSON POST and PUT, a
 * multipart file upload, a paged GET download and a subscription status query. Each request is
 * stamped with session, client, platform and version headers read from AppSession at call time,
 * and all but the upload use the timeouts from AppConfiguration. Bodies are read line by line into
 * one string, while subscription and session validity are taken from response headers by
 * extractSubscriptionInfo and extractSessionInfo. Failures during the exchange are logged and show
 * up as a response code of 0 or a false valid flag; setup before each try block, such as a
 * malformed URL, still throws.
 */
package mivoro.onsight.services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import mivoro.onsight.DownloadResult;
import mivoro.onsight.Variables;
import mivoro.onsight.models.SessionInfo;
import mivoro.onsight.models.SubscriptionInfo;
import mivoro.onsight.models.WebApiCallResult;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class OnSightApiBroker {
	/**
	 * Declared volatile so the double-checked locking in getInstance publishes a fully built
	 * broker to other threads.
	 */
	private volatile static OnSightApiBroker instance;

	private OnSightApiBroker() {
	}

	public static OnSightApiBroker getInstance() {
		if(instance == null) {
			synchronized (OnSightApiBroker.class) {
				if(instance == null) {
					instance = new OnSightApiBroker();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the body text, status code and header-derived subscription and session info; if the
	 * exchange fails the code is 0, and the header info stays null when the failure came before
	 * the response arrived.
	 */
	public WebApiCallResult executePost(String url, JSONObject json) throws IOException {
		int responseCode = 0;
		String responseJson = "";
		HttpsURLConnection connection = (HttpsURLConnection)new URL(url).openConnection();
		connection.setRequestMethod("POST");
		// setDefaultUseCaches changes the default for connections opened afterwards, not the
		// useCaches flag of this one.
		connection.setDefaultUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// These values are read from AppSession on every call, so a renewed session key takes
		// effect on the next request without rebuilding the broker.
		connection.setRequestProperty(Variables.XSessionId, AppSession.getInstance().sessionKey);
		connection.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
		connection.setRequestProperty(Variables.XPlatformId, AppSession.getInstance().platformId);
		connection.setRequestProperty(Variables.XPlatformVersion, AppSession.getInstance().platformVersionLabel);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setConnectTimeout(AppConfiguration.DefaultConnectionTimeout);
		connection.setReadTimeout(AppConfiguration.DefaultSocketTimeout);

		SubscriptionInfo subscription_status = null;
		SessionInfo session_status = null;

		try
		{
			// The JSON text is encoded as UTF-8 bytes and written as the request body.
			StringEntity se = new StringEntity(json.toString(), "UTF-8");
			OutputStream os = connection.getOutputStream();
			se.writeTo(os);
			os.flush();

			// getResponseCode completes the request; the header-based status objects are built
			// only after it because headers exist only once the response arrives.
			responseCode = connection.getResponseCode();
			subscription_status = extractSubscriptionInfo(connection);
			session_status = extractSessionInfo(connection);

			// For an error status, getContent throws because the input stream is not available, so
			// the catch resets the code to 0 while the subscription and session info already read
			// are kept.
			if(connection.getContent() != null) {
				final InputStream is = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder jsonDataReceived = new StringBuilder();

				// readLine drops line breaks, so a multi-line body is joined into one line, which
				// JSON parsing tolerates.
				while((responseJson = br.readLine()) != null) {
					jsonDataReceived.append(responseJson);
				}

				responseJson = jsonDataReceived.toString();

				is.close();
				connection.disconnect();
			}
		}
		catch(Exception ex)
		{
			Log.e("Synchronization", "An error occurred posting data to the server " + ex.getMessage());
			// 0 is never a real HTTP status, so callers can tell a failed exchange from any server
			// answer.
			responseCode = 0;
		}


		final WebApiCallResult result = new WebApiCallResult();
		result.JsonData = responseJson;
		result.ResponseCode = responseCode;
		result.SubscriptionStatus = subscription_status;
		result.SessionStatus = session_status;

		return result;
	}

	/**
	 * Same exchange as executePost, but the body is sent exactly as given instead of being built
	 * from a JSONObject.
	 */
	public WebApiCallResult executePostWithString(String url, String json) throws IOException {
		int responseCode = 0;
		String responseJson = "";
		HttpsURLConnection connection = (HttpsURLConnection)new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDefaultUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty(Variables.XSessionId, AppSession.getInstance().sessionKey);
		connection.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
		connection.setRequestProperty(Variables.XPlatformId, AppSession.getInstance().platformId);
		connection.setRequestProperty(Variables.XPlatformVersion, AppSession.getInstance().platformVersionLabel);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setConnectTimeout(AppConfiguration.DefaultConnectionTimeout);
		connection.setReadTimeout(AppConfiguration.DefaultSocketTimeout);

		SubscriptionInfo subscription_status = null;
		SessionInfo session_status = null;

		try
		{
			StringEntity se = new StringEntity(json, "UTF-8");
			OutputStream os = connection.getOutputStream();
			se.writeTo(os);
			os.flush();

			responseCode = connection.getResponseCode();
			subscription_status = extractSubscriptionInfo(connection);
			session_status = extractSessionInfo(connection);

			if(connection.getContent() != null) {
				final InputStream is = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder jsonDataReceived = new StringBuilder();

				while((responseJson = br.readLine()) != null) {
					jsonDataReceived.append(responseJson);
				}

				responseJson = jsonDataReceived.toString();

				is.close();
				connection.disconnect();
			}
		}
		catch(Exception ex)
		{
			Log.e("Synchronization", "An error occurred posting data to the server " + ex.getMessage());
			responseCode = 0;
		}


		final WebApiCallResult result = new WebApiCallResult();
		result.JsonData = responseJson;
		result.ResponseCode = responseCode;
		result.SubscriptionStatus = subscription_status;
		result.SessionStatus = session_status;

		return result;
	}

	/**
	 * Same exchange as executePost using the PUT method; failures log a put-specific message.
	 */
	public WebApiCallResult executePut(String url, JSONObject json) throws IOException {
		int responseCode = 0;
		String responseJson = "";
		HttpsURLConnection connection = (HttpsURLConnection)new URL(url).openConnection();
		connection.setRequestMethod("PUT");
		connection.setDefaultUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty(Variables.XSessionId, AppSession.getInstance().sessionKey);
		connection.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
		connection.setRequestProperty(Variables.XPlatformId, AppSession.getInstance().platformId);
		connection.setRequestProperty(Variables.XPlatformVersion, AppSession.getInstance().platformVersionLabel);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setConnectTimeout(AppConfiguration.DefaultConnectionTimeout);
		connection.setReadTimeout(AppConfiguration.DefaultSocketTimeout);

		SubscriptionInfo subscription_status = null;
		SessionInfo session_status = null;

		try
		{
			StringEntity se = new StringEntity(json.toString(), "UTF-8");
			OutputStream os = connection.getOutputStream();
			se.writeTo(os);
			os.flush();

			responseCode = connection.getResponseCode();
			subscription_status = extractSubscriptionInfo(connection);
			session_status = extractSessionInfo(connection);

			if(connection.getContent() != null) {
				final InputStream is = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder jsonDataReceived = new StringBuilder();

				while((responseJson = br.readLine()) != null) {
					jsonDataReceived.append(responseJson);
				}

				responseJson = jsonDataReceived.toString();

				is.close();
				connection.disconnect();
			}
		}
		catch(Exception ex)
		{
			Log.e("Synchronization", "An error occurred putting data to the server " + ex.getMessage());
			responseCode = 0;
		}


		final WebApiCallResult result = new WebApiCallResult();
		result.JsonData = responseJson;
		result.ResponseCode = responseCode;
		result.SubscriptionStatus = subscription_status;
		result.SessionStatus = session_status;

		return result;
	}

	/**
	 * Uploads one file from AppConfiguration.AssetDestinationPath as a single multipart form-data
	 * part named photoFile, with the given name as its filename. Only the body and status are
	 * returned; the subscription and session fields are never set here.
	 */
	public WebApiCallResult executeMultiPartPost(String url, String signatureFileName)
			throws Exception
	{
		String attachmentName = "photoFile";
		String crlf = "\r\n";
		String twoHyphens = "--";
		// The same boundary marks the part start and, with trailing hyphens, the end of the body,
		// and the Content-Type header announces it, so all three must change together.
		String boundary =  "*****";
		HttpsURLConnection conn = null;
		DataOutputStream dos = null;
		int serverResponseCode = 0;
		final StringBuilder jsonDataReceived = new StringBuilder();

		try
		{
			String filepath = AppConfiguration.getInstance().AssetDestinationPath + File.separator +
					signatureFileName;
			FileInputStream fileInputStream = new FileInputStream(new File(filepath) );
			URL serverUrl = new URL(url);

			conn = (HttpsURLConnection) serverUrl.openConnection();

			conn.setRequestProperty(Variables.XSessionId, AppSession.getInstance().sessionKey);
			conn.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
			conn.setRequestProperty(Variables.XPlatformId, AppSession.getInstance().platformId);
			conn.setRequestProperty(Variables.XPlatformVersion, AppSession.getInstance().platformVersionLabel);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

			dos = new DataOutputStream( conn.getOutputStream() );

			// Part layout: a "--*****" line, the Content-Disposition line, a blank line, then the
			// raw file bytes.
			dos.writeBytes(twoHyphens + boundary + crlf);
			dos.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName +
					"\";filename=\"" + signatureFileName + "\"" + crlf);
			dos.writeBytes(crlf);

			int bytesRead, bytesAvailable, bufferSize;
			byte[] buffer;

			// Chunks are the remaining byte count capped at 1048576; a 2.5 MiB file goes out as 1
			// MiB, 1 MiB and 0.5 MiB, after which available() is 0, read returns 0 and the loop
			// stops. The first chunk is the largest, so the buffer allocated here never needs to
			// grow; an empty file writes no bytes.
			bufferSize = Math.min(fileInputStream.available(), 1048576);
			buffer = new byte[bufferSize];
			bytesRead = fileInputStream.read(buffer, 0, bufferSize);

			while (bytesRead > 0)
			{
				dos.write(buffer, 0, bufferSize);
				bufferSize = Math.min(fileInputStream.available(), 1048576);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			// A line break and the "--*****--" line close the multipart body.
			dos.writeBytes(crlf);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
			dos.flush();
			try
			{
				// If reading the status fails, it stays 0; the failure is logged and the output
				// stream still gets closed.
				serverResponseCode = conn.getResponseCode();
			}
			catch(Exception ex)
			{
				Log.i("Log_Tag","Response responseCode "+serverResponseCode);
				ex.printStackTrace();
			}

			dos.close();

			// Only a 200 response has its body read; any other status returns an empty JsonData
			// with that status.
			if(serverResponseCode == 200)
			{
				String responseJson = "";

				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));


				while((responseJson = br.readLine()) != null) {
					jsonDataReceived.append(responseJson);
				}

				fileInputStream.close();
				br.close();
			}

			conn.disconnect();
		}
		catch(Exception ex)
		{
			Log.e("Synchronization", "An error occurred posting signature data to the server "
					+ ex.getMessage());
			serverResponseCode = 0;
		}
		finally
		{
			// Runs on every path, so the connection is released even when the upload fails part
			// way.
			if(conn != null) {
				conn.disconnect();
			}
		}

		final WebApiCallResult result = new WebApiCallResult();
		result.JsonData = jsonDataReceived.toString();
		result.ResponseCode = serverResponseCode;

		return result;
	}

	/**
	 * Downloads one page of data, also sending a first-sync flag of "1" or "0", and returns the
	 * body with the entity count and paging values from response headers as strings, each null
	 * when its header is missing.
	 */
	public DownloadResult executeGet(String url) throws IOException {
		DownloadResult result = new DownloadResult();
		HttpsURLConnection connection = (HttpsURLConnection)new URL(url).openConnection();
		connection.setDefaultUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setRequestProperty(Variables.XSessionId, AppSession.getInstance().sessionKey);
		connection.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
		connection.setRequestProperty(Variables.XPlatformId, AppSession.getInstance().platformId);
		connection.setRequestProperty(Variables.XPlatformVersion, AppSession.getInstance().platformVersionLabel);
		connection.setRequestProperty(Variables.OnsightFirstSync,
				AppSession.getInstance().firstTimeSync ? "1" : "0");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setConnectTimeout(AppConfiguration.DefaultConnectionTimeout);
		connection.setReadTimeout(AppConfiguration.DefaultSocketTimeout);

		try {
			// getResponseMessage sends the request; an error status makes the getInputStream call
			// below throw, which leaves valid false.
			if(connection.getResponseMessage() != null) {
				final InputStream is = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder jsonDataReceived = new StringBuilder();
				String webApiCallResult = "";

				// The line variable starts as "", so the first pass appends nothing; each pass
				// then appends the line read on the pass before, ending when readLine returns
				// null.
				while(webApiCallResult != null)  {  // --- Read until end of stream
					jsonDataReceived.append(webApiCallResult);
					webApiCallResult = null;

					try{  //--- A read timeout fails the download ---
						webApiCallResult = br.readLine();
					}catch (SocketTimeoutException e){
						throw e;
					}
				}

				webApiCallResult = jsonDataReceived.toString();

				result.valid = true;
				result.content = webApiCallResult;
				result.entityCount = connection.getHeaderField("X-Onsight-Entity-Count");
				result.pageSize = connection.getHeaderField("X-Onsight-Entity-Page-Size");
				result.currentPage = connection.getHeaderField("X-Onsight-Current-Entity-Page");
				result.pageCount = connection.getHeaderField("X-Onsight-Entity-Page-Count");

				is.close();
				connection.disconnect();
			}
		}
		catch(Exception ex)
		{
			// Any failure, including a rethrown read timeout, marks the download invalid, and the
			// content and paging fields are not assigned by this call.
			result.valid = false;
			Log.e("Synchronization", ex.toString());
		}

		return result;
	}

	/**
	 * Queries AppConfiguration.ApiEndpointUrl + "status" and returns the session validity with the
	 * parsed JSON body; a failed read or unparsable body leaves JsonObject unset but still returns
	 * the session status.
	 */
	public WebApiCallResult executeGetSubscriptionStatus()
			throws IOException {
		final HttpsURLConnection connection = (HttpsURLConnection)new URL(AppConfiguration.ApiEndpointUrl + "status").openConnection();
		connection.setDefaultUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setRequestProperty(Variables.XSessionId, AppSession.getInstance().sessionKey);
		connection.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
		connection.setRequestProperty(Variables.XPlatformId, AppSession.getInstance().platformId);
		connection.setRequestProperty(Variables.XPlatformVersion, AppSession.getInstance().platformVersionLabel);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setConnectTimeout(AppConfiguration.DefaultConnectionTimeout);
		connection.setReadTimeout(AppConfiguration.DefaultSocketTimeout);

		//extract session information
		SessionInfo session_status = extractSessionInfo(connection);
		WebApiCallResult result = new WebApiCallResult();
		result.SessionStatus = session_status;

		// The session status was read from headers before this block, so it stays in the result
		// even when reading the body fails.
		try {
			if(connection.getContent() != null) {
				final InputStream is = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder jsonDataReceived = new StringBuilder();
				String webApiCallResult = "";

				while(webApiCallResult != null)  {  // --- Read until end of stream
					jsonDataReceived.append(webApiCallResult);
					webApiCallResult = null;

					try{  //--- A read timeout ends the response ---
						webApiCallResult = br.readLine();
					}catch (SocketTimeoutException e){
						// continue goes straight to the loop test with the line still null, so
						// reading stops and only the text read before the timeout is parsed.
						continue;
					}
				}

				webApiCallResult = jsonDataReceived.toString();

				// JSONObject rejects an empty or malformed body by throwing, which the catch below
				// only logs.
				result.JsonObject = new JSONObject(webApiCallResult);
				is.close();
				connection.disconnect();
			}
		}
		catch(Exception ex)
		{
			Log.e("Synchronization", ex.toString());
		}

		return result;
	}

	/**
	 * Each flag is false only when its header is exactly "0"; a missing header or any other value
	 * such as "1" counts as true, and a missing description becomes "".
	 */
	private SubscriptionInfo extractSubscriptionInfo(HttpsURLConnection connection)
	{
		SubscriptionInfo subscriptionStatus = new SubscriptionInfo();
		final String validity = connection.getHeaderField(AppConfiguration.HeaderSubscriptionValidity);
		final String allowContinue = connection.getHeaderField(AppConfiguration.HeaderSubscriptionAllowContinue);
		final String description = connection.getHeaderField(AppConfiguration.HeaderSubscriptionDescription);
		final String sessionValidity = connection.getHeaderField(AppConfiguration.HeaderSubscriptionSessionValidity);

		subscriptionStatus.IsValid = ( (validity == null) || (!validity.equals("0")) );
		subscriptionStatus.AllowContinue = ( (allowContinue == null) || (!allowContinue.equals("0")) );
		subscriptionStatus.Description = (description == null) ? "" : description;
		subscriptionStatus.IsValidSession = ( (sessionValidity == null) || (!sessionValidity.equals("0")) );
		return subscriptionStatus;
	}

	private SessionInfo extractSessionInfo(HttpsURLConnection connection)
	{
		final SessionInfo sessionStatus = new SessionInfo();
		// Reads the same header as IsValidSession in extractSubscriptionInfo, so both agree for
		// one response.
		final String validity = connection.getHeaderField(AppConfiguration.HeaderSubscriptionSessionValidity);
		sessionStatus.IsValid = ( (validity == null) || (!validity.equals("0")) );
		return sessionStatus;
	}
}
