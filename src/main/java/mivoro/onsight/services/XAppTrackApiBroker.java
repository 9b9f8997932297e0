/*
 * Sends JSON bodies by HTTPS POST and wraps the outcome in a WebApiCallResult. One shared instance
 * is created lazily, and each call opens its own connection. Each request carries the session and
 * device keys from AppSession as headers and uses the timeouts from AppConfiguration.
 */
package mivoro.onsight.services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import mivoro.onsight.Variables;
import mivoro.onsight.models.WebApiCallResult;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class XAppTrackApiBroker {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    private static volatile XAppTrackApiBroker instance;

    private XAppTrackApiBroker() {
    }

    public static XAppTrackApiBroker getInstance() {
        if (instance == null) {
            synchronized (XAppTrackApiBroker.class) {
                if (instance == null) {
                    instance = new XAppTrackApiBroker();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the HTTP status and body text; a failure inside the request gives code 0 and an
     * empty body, while a malformed URL or a failure to open the connection is thrown to the
     * caller.
     */
    public WebApiCallResult executePost(String url, JSONObject obj) throws IOException {
        String result = "";
        int responseCode = 0;

        URL service = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) service.openConnection();
        conn.setRequestMethod("POST");
        conn.setDefaultUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty(Variables.XSessionId, AppSession.getInstance().sessionKey);
        conn.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setConnectTimeout(AppConfiguration.DefaultConnectionTimeout);
        conn.setReadTimeout(AppConfiguration.DefaultSocketTimeout);

        try {
            // The JSON text is encoded as UTF-8 no matter what the device's default charset is.
            StringEntity postEntity = new StringEntity(obj.toString(), "UTF-8");
            OutputStream os = conn.getOutputStream();
            postEntity.writeTo(os);
            os.flush();
            // Reading the response code after the body is flushed is what sends the request and
            // waits for the server.
            responseCode = conn.getResponseCode();

            if (conn.getContent() != null) {
                //Read results
                InputStream responseStream = conn.getInputStream();
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                StringBuilder responseStringBuilder = new StringBuilder();

                String line;

                // readLine drops line breaks, so a body spread over several lines comes back
                // joined as one string.
                while ((line = responseStreamReader.readLine()) != null) {
                    responseStringBuilder.append(line);
                }

                result = responseStringBuilder.toString();
                responseStream.close();
                conn.disconnect();
            }

        } catch (Exception ex) {
            Log.e("Synchronization", "An error occurred posting data to the server " + ex.getMessage());
            // Reset to 0 so that a status read before the failure is not taken for success;
            // callers see 0 as "no usable response".
            responseCode = 0;
        }

        WebApiCallResult callResult = new WebApiCallResult();
        callResult.JsonData = result;
        callResult.ResponseCode = responseCode;

        return callResult;
    }
}
