/*
 * Hosts the web app in a WebView inside a pull-to-refresh layout and passes data between that page
 * and the native activity. onCreateView loads the home URL with client headers, adding the stored
 * user token when there is one, and exposes a JsBridge to page scripts. MainActivity later calls
 * reloadWithToken after login, and the two notify methods after an upload, which run
 * window.onAppUploaded or window.appUploadCallback in the page. Swipe refresh reloads the page,
 * and the spinner stops when a page finishes loading. Every public method uses the WebView, so
 * each needs onCreateView to have run.
 */
package com.dorlelin.myapplication;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlelin.myapplication.util.TokenStore;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentTab extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String homeUrl = "https://www.webapp.example";
    private WebView webView;
    private static final String TAG = FragmentTab.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Turns a comma-separated URL list into a JSON array of objects with url and type keys, where
     * type is always image/jpeg; "a.jpg,b.jpg" gives two objects. String.split drops trailing
     * empty parts, so "a.jpg," gives one object, while an empty string gives one object with an
     * empty url.
     */
    private String buildUploadedItemsJson(String uploadedUrls) {
        List<Map<String, String>> array = new ArrayList<>();

        String[] urls = uploadedUrls.split(",");
        for (String url : urls) {
            Map<String, String> item = new HashMap<>();
            item.put("url", url);
            item.put("type", "image/jpeg");

            array.add(item);
        }

        Gson gson = new Gson();
        return gson.toJson(array);
    }

    /**
     * Encodes the value as a quoted, escaped JSON string so it can be pasted into a script as a
     * JavaScript string literal; null becomes the text "null" in quotes by way of String.valueOf.
     */
    private static String toJsStringLiteral(String value) {
        return new Gson().toJson(String.valueOf(value));
    }

    /**
     * Swaps the WebView for a fullscreen custom view (e.g. video) and back.
     */
    private class FullscreenChromeClient extends WebChromeClient {

        /**
         * Non-null only while a custom view replaces the WebView in its parent.
         */
        private View customView = null;
        private CustomViewCallback customViewCallback = null;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A show request while a callback is still held only releases that earlier callback
            // and returns, leaving the new view unattached.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
                return;
            }

            // The WebView is swapped out of the same parent the custom view is added to, so
            // onHideCustomView can find that parent through customView and put the WebView back.
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            parent.addView(view);
            customView = view;
            customViewCallback = callback;

        }

        @Override
        public void onHideCustomView() {

            if (customView != null) {
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }

                ViewGroup viewGroup = (ViewGroup) customView.getParent();
                viewGroup.removeView(customView);
                viewGroup.addView(webView);

                customView = null;
            }
        }
    }


    private void reloadWebView() {
        webView.reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // The spinner is turned off again in onPageFinished once the reload completes.
        swipeRefreshLayout.setRefreshing(true);
        reloadWebView();
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_layout, container, false);
        webView = root.findViewById(R.id.webview);
        Map<String, String> extraHeaders = new HashMap<>();

        final ProgressBar progressBar = root.findViewById(R.id.progressBar);
        extraHeaders.put("X-WWW-APP-CLIENT", "Android");
        extraHeaders.put("X-WWW-POST-BUTTONS", "true");
        extraHeaders.put("X-WEB-BOTTOM-MENU", "true");
        extraHeaders.put("X-WWW-SHOW-APP-AD", "true");
        // The token header is sent only when a token is stored; otherwise the first load goes
        // without it, and reloadWithToken adds it later.
        if (TokenStore.hasToken(getContext())) {
            extraHeaders.put("X-WWW-USER-TOKEN", TokenStore.getToken(getContext()));
        }


        swipeRefreshLayout = root.findViewById(R.id.swipe);
        swipeRefreshLayout.setOnRefreshListener(this);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebChromeClient(new FullscreenChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedSslError(
                    WebView view,
                    SslErrorHandler handler,
                    SslError error) {

                // Cancelling aborts the load of any page whose certificate check fails instead of
                // proceeding.
                handler.cancel();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Page scripts reach native code through window.androidBridge, a JsBridge built around
        // this fragment.
        webView.addJavascriptInterface(new JsBridge(FragmentTab.this), "androidBridge");
        webView.loadUrl(homeUrl, extraHeaders);
        return root;
    }

    public void goBack() {
        webView.goBack();
    }


    /**
     * Loads the home URL again with the same headers as onCreateView plus the given token, which
     * MainActivity passes after login or on a Marker event.
     */
    public void reloadWithToken(String token) {
        Map<String, String> extraHeaders = new HashMap<>();

        extraHeaders.put("X-WWW-APP-CLIENT", "Android");
        extraHeaders.put("X-WWW-POST-BUTTONS", "true");
        extraHeaders.put("X-WWW-USER-TOKEN", token);
        extraHeaders.put("X-WEB-BOTTOM-MENU", "true");
        extraHeaders.put("X-WWW-SHOW-APP-AD", "true");
        webView.loadUrl(homeUrl, extraHeaders);
        Log.d(TAG, "reloading with token:" + homeUrl);

    }

    public void notifyAppUploaded(String uploadedUrls, String uploaderId) {
        String jsonData = buildUploadedItemsJson(uploadedUrls);
        // Both values go in as JSON: uploaderId as an escaped string and uploadedItems as the
        // array, e.g. window.onAppUploaded({ uploaderId: "u1", uploadedItems:[{...}] }).
        String script = "window.onAppUploaded({ uploaderId: " + toJsStringLiteral(uploaderId) + ", uploadedItems:" + jsonData + " })";
        Log.d(TAG, script);
        // The callback only logs what the page function returned; evaluateJavascript delivers that
        // result asynchronously, so the following log line can appear before it.
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(TAG, "js返回:" + s);
            }
        });
        Log.d(TAG, "完成js");

    }

    public void notifyUploadCallback(String urls, int index) {
        String script;
        // A negative index, including the -1 MainActivity uses when none came back, calls the page
        // function with the URLs only; urls "x" with index 2 gives
        // window.appUploadCallback("x",2);.
        if (index >= 0) {
            script = "window.appUploadCallback(" + toJsStringLiteral(urls) + "," + index + ");";
        } else {
            script = "window.appUploadCallback(" + toJsStringLiteral(urls) + ");";
        }
        Log.d(TAG, script);
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(TAG, "js返回:" + s);
            }
        });
        Log.d(TAG, "完成js");
    }

}
