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
        // has none (its own answer is then an empty map).
        if(!super.getHeaderFields().isEmpty()) return super.getHeaderFields();

        // A fresh mutable map is built on each call. HashMap allows the null key that the
        // status-line entry below needs.
        Map<String, List<String>> headerMap = new HashMap<>();

        // Add the FIRST header field, annoyingly
        // the first one does not have a name associated with it.
        headerMap.put(null, Collections.singletonList("HTTP/1.1 200 OK"));

        // Now add the remaining header fields

        // Every value here is a fixed literal, independent of the URL or the actual response.
        headerMap.put("Accept-Ranges", Collections.singletonList("bytes"));

        headerMap.put("Cache-Control", Collections.singletonList("public"));

        headerMap.put("Content-Length", Collections.singletonList("21545"));

        headerMap.put("Content-Type", Collections.singletonList("image/jpeg"));

        headerMap.put("Date", Collections.singletonList("Tue, 05 Nov 2019 12:45:41 GMT"));

        headerMap.put("Etag", Collections.singletonList("547399b0a793d51:0"));

        headerMap.put("Expires", Collections.singletonList("Thu, 05 Dec 2019 12:45:41 GMT"));

        headerMap.put("Last-Modified", Collections.singletonList("Tue, 05 Nov 2019 07:07:30 GMT"));

        headerMap.put("Server", Collections.singletonList("Microsoft-IIS/10.0"));

        headerMap.put("Set-Cookie", Collections.singletonList("ARRAffinity=bd14d34d2f590eeaac9900da98c9167dc59840ccff3b008fc90b2a92b1b1bc52;Path=/;HttpOnly;Domain=web.appserver.example"));

        headerMap.put("X-Android-Recieved-Millis", Collections.singletonList("1572957940290"));

        headerMap.put("X-Android-Response-Source", Collections.singletonList("NETWORK 200"));

        headerMap.put("X-Android-Selected-Protocol", Collections.singletonList("http/1.1"));

        headerMap.put("X-Android-Sent-Millis", Collections.singletonList("1572957938668"));

        headerMap.put("X-Powered-By", Collections.singletonList("ASP.NET"));



        return headerMap;
    }
}
