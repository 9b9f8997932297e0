package mivoro.onsight.utils;

import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * URLConnection base that supplies a fixed header map when the underlying connection reports none.
 */
public abstract class MxURLConnection extends URLConnection {
    protected MxURLConnection(URL url) {
        super(url);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // Real headers always take precedence; the fixed map is built only when the superclass
        // returns null.
        if(super.getHeaderFields() != null) return super.getHeaderFields();

        // A fresh mutable map is built on each call. HashMap allows the null key that the
        // status-line entry below needs.
        Map<String, List<String>> headerMap = new HashMap<>();

        // Add the FIRST header field, annoyingly
        // the first one does not have a name associated with it.
        Map<String, List<String>> innerHeadMap = new HashMap<>();
        headerMap.put(null,innerHeadMap.put(null,Collections.singletonList("HTTP/1.1 200 OK")));

        // Now add the remaining header fields

        innerHeadMap = new HashMap<>();
        // Every value here is a fixed literal, independent of the URL or the actual response.
        headerMap.put("Accept-Ranges",innerHeadMap.put("Accept-Ranges",Collections.singletonList("bytes")));

        innerHeadMap = new HashMap<>();
        headerMap.put("Cache-Control",innerHeadMap.put("Cache-Control",Collections.singletonList("public")));

        innerHeadMap = new HashMap<>();
        headerMap.put("Content-Length",innerHeadMap.put("Content-Length",Collections.singletonList("21545")));

        innerHeadMap = new HashMap<>();
        headerMap.put("Content-Type", innerHeadMap.put("Content-Type",Collections.singletonList("image/jpeg")));

        innerHeadMap = new HashMap<>();
        headerMap.put("Date",innerHeadMap.put("Date",Collections.singletonList("Tue, 05 Nov 2019 12:45:41 GMT")));

        innerHeadMap = new HashMap<>();
        headerMap.put("Etag",innerHeadMap.put("Etag",Collections.singletonList("547399b0a793d51:0")));

        innerHeadMap = new HashMap<>();
        headerMap.put("Expires",innerHeadMap.put("Expires",Collections.singletonList("Thu, 05 Dec 2019 12:45:41 GMT")));

        innerHeadMap = new HashMap<>();
        headerMap.put("Last-Modified",innerHeadMap.put("Last-Modified",Collections.singletonList("Tue, 05 Nov 2019 07:07:30 GMT")));

        innerHeadMap = new HashMap<>();
        headerMap.put("Server",innerHeadMap.put("Server",Collections.singletonList("Microsoft-IIS/10.0")));

        innerHeadMap = new HashMap<>();
        headerMap.put("Set-Cookie", innerHeadMap.put("Set-Cookie",Collections.singletonList("ARRAffinity=bd14d34d2f590eeaac9900da98c9167dc59840ccff3b008fc90b2a92b1b1bc52;Path=/;HttpOnly;Domain=web.appserver.example")));

        innerHeadMap = new HashMap<>();
        headerMap.put("X-Android-Recieved-Millis", innerHeadMap.put("X-Android-Recieved-Millis",Collections.singletonList("1572957940290")));

        innerHeadMap = new HashMap<>();
        headerMap.put("X-Android-Response-Source", innerHeadMap.put("X-Android-Response-Source",Collections.singletonList("NETWORK 200")));

        innerHeadMap = new HashMap<>();
        headerMap.put("X-Android-Selected-Protocol", innerHeadMap.put("X-Android-Selected-Protocol",Collections.singletonList("http/1.1")));

        innerHeadMap = new HashMap<>();
        headerMap.put("X-Android-Sent-Millis", innerHeadMap.put("X-Android-Sent-Millis",Collections.singletonList("1572957938668")));

        innerHeadMap = new HashMap<>();
        headerMap.put("X-Powered-By", innerHeadMap.put("X-Powered-By",Collections.singletonList("ASP.NET")));



        return headerMap;
    }
}
