/*
 * Sends an HTTP DELETE and routes the parsed JSON reply back to a caller. The background step
 * reads the handlers and the URL path from the first parameter map, sends the request and parses
 * the body. onPostExecute then wraps the JSON in an AppCloudResponse and passes it either through
 * the manager handler or straight to the response handler.
 */
package com.flurry.android;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Performs HTTP delete operations.
 */
final class DeleteRequestTask extends HttpAsyncTask {
    public DeleteRequestTask() throws Exception {
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        return executeDelete((HashMap<String, Object>[]) params);
    }

    @Override
    protected final void onPostExecute(final Object jsonResponse) {
        final JSONObject json = (JSONObject) jsonResponse;
        try {
            final AppCloudResponse response = new AppCloudResponse(json);
            // managerHandler takes precedence when "del_internal" was supplied, and it also
            // receives the original parameter map and METHOD_DELETE.
            if (managerHandler != null) {
                managerHandler.handleResponse(response, responseHandler,
                        RequestMethod.METHOD_DELETE, this.requestParams);
            } else {
                responseHandler.handleResponse(response);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only requestList[0] is read. Its keys "del", "del_internal" and "url" supply the response
     * handler, the optional manager handler and the path that follows the host. Any failure is
     * printed and yields null.
     */
    private JSONObject executeDelete(
            final HashMap<String, Object>... requestList) {
        try {
            responseHandler = (AppCloudResponseHandler) requestList[0]
                    .get("del");

            managerHandler = (AppCloudResponseRequestManagerHandler) requestList[0]
                    .get("del_internal");
            requestParams = requestList[0];
            final HttpDelete deleteRequest = new HttpDelete("https://"
                    + FlurryAppCloud.getHost() + "/"
                    + (String) requestList[0].get("url"));

            prepareRequest(deleteRequest, requestList[0]);

            final HttpResponse response = httpClient.execute(host, deleteRequest,
                    new BasicHttpContext());
            final String responseString = EntityUtils.toString(response
                    .getEntity()).toString();
            final JSONObject json = new JSONObject(responseString);

            return json;
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
