// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/** httpClient sends nothing: every request gets a local 200 answer with the JSON body "{}". */
abstract class HttpAsyncTask extends AsyncTask<Object, Void, Object> {
  protected AppCloudResponseHandler responseHandler;
  protected AppCloudResponseRequestManagerHandler managerHandler;
  protected HashMap<String, Object> requestParams;
  protected HttpClient httpClient = new LocalHttpClient();
  protected HttpHost host = new HttpHost(FlurryAppCloud.getHost(), 443, "https");

  protected void prepareRequest(HttpRequestBase request, HashMap<String, Object> params) {
    request.setHeader("Accept", "application/json");
  }

  private static final class LocalHttpClient implements HttpClient {
    /**
     * A fresh BasicHttpParams with nothing set, whereas Apache's DefaultHttpClient fills in its
     * default protocol and connection parameters.
     */
    private final HttpParams params = new BasicHttpParams();

    private HttpResponse answer() {
      BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
      try {
        StringEntity entity = new StringEntity("{}");
        entity.setContentType("application/json");
        response.setEntity(entity);
      } catch (java.io.UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
      return response;
    }

    @Override
    public HttpParams getParams() {
      return params;
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
      // Gives null in this stub, while Apache's DefaultHttpClient always returns its connection
      // manager.
      return null;
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) {
      return answer();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) {
      return answer();
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) {
      return answer();
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) {
      return answer();
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
      // The handler gets the canned answer directly. Apache's AbstractHttpClient would also
      // consume the response entity after the handler returns, which this stub does not do.
      return handler.handleResponse(answer());
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException {
      return handler.handleResponse(answer());
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) throws IOException {
      return handler.handleResponse(answer());
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException {
      return handler.handleResponse(answer());
    }
  }
}
