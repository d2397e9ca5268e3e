/* Stand-in for the Jenkins host's proxy settings: plain java.net.http, no proxy. */
package hudson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;

public final class ProxyConfiguration {
    private ProxyConfiguration() {
    }

    public static HttpClient newHttpClient() {
        return HttpClient.newHttpClient();
    }

    public static HttpRequest.Builder newHttpRequestBuilder(URI uri) {
        return HttpRequest.newBuilder(uri);
    }
}
