/*
 * WebView whose init call turns on JavaScript and installs a WebViewClient that forwards URL
 * overrides and page start and finish to a listener set separately. The setters and init return
 * this, so a screen can chain them; the listener can be set before or after init because the
 * client reads the field at each event.
 */
package webkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView of the web screens: runs the page's scripts and hands its page events to a listener.
 */
public class BaseWebView extends WebView {

    /** Page events handed on by the WebViewClient. */
    public interface WebViewClientListener {
        boolean shouldOverrideUrlLoading(String url);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);
    }

    /** The screen's handler of the page's messages. */
    public interface MessageHandler {
    }

    private WebViewClientListener listener;
    private MessageHandler messageHandler;

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public BaseWebView init(Activity activity) {
        // init must run before pages load; without it JavaScript stays off and no events reach the
        // listener.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no listener false is returned and the WebView loads the URL itself; a
                // listener returns true to take over the navigation.
                return listener != null && listener.shouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Page events with no listener are dropped.
                if (listener != null) {
                    listener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageFinished(view, url);
                }
            }
        });
        return this;
    }

    public BaseWebView setWebViewClientListener(WebViewClientListener listener) {
        this.listener = listener;
        return this;
    }

    public BaseWebView setMessageHandler(MessageHandler handler) {
        this.messageHandler = handler;
        return this;
    }
}
