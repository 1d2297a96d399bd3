// Stand-in for the webview_flutter plugin's WebViewClientProxyApi (forwards client callbacks to Dart).
package io.flutter.plugins.webviewflutter;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class WebViewClientProxyApi {
    public abstract void requestLoading(WebViewClientImpl client, WebView webView, WebResourceRequest request);

    public abstract void onReceivedClientCertRequest(WebViewClientImpl client, WebView webView, ClientCertRequest request);

    /**
     * This stub overrides no WebViewClient callback, so WebView gets platform defaults; the
     * plugin's client forwards them to Dart.
     */
    public static class WebViewClientImpl extends WebViewClient {
        public final WebViewClientProxyApi api;

        public WebViewClientImpl(WebViewClientProxyApi api) {
            this.api = api;
        }

        public static void e(WebViewClientImpl client, WebView webView, WebResourceRequest request) {
            client.api.requestLoading(client, webView, request);
        }

        public static void s(WebViewClientImpl client, WebView webView, ClientCertRequest request) {
            client.api.onReceivedClientCertRequest(client, webView, request);
        }
    }
}
