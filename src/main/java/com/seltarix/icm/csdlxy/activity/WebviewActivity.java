/*
 * Shows a card recharge web page in a BaseWebView. initViews connects the view to this activity as
 * its client listener and to a message handler, creates the progress dialog and loads a fixed
 * page. The dialog shows when a page starts loading and hides when it finishes. The back key asks
 * the page through a JavaScript onKeyDown() call whether to close the screen or step back in
 * history, while the header back button always closes it. JavaScript timers pause and resume with
 * the activity.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;

import mall.WebViewBaseActivity;

import webkit.BaseWebView;

@SuppressWarnings({ "unused", "deprecation" })
public class WebviewActivity extends WebViewBaseActivity
        implements BaseWebView.WebViewClientListener {
    WebView mWebview;
    private TextView header_white_title;
    // Each screen's own: initViews makes it and onDestroy dismisses it.
    public ICMProgressDialog m_pDialog;
    String mBackPressedCallbackKey, mBackCallbackKey;
    WebViewMessageHandler mWebViewMessageHandler;
    String securityCallBack;

    @Override
    public void onResume() {
        super.onResume();
        // resumeTimers and pauseTimers act on every WebView in the process, not only on this one.
        mWebview.resumeTimers();
    }

    public void show() {
        if (m_pDialog != null) {
            m_pDialog.show();
        }
    }

    public void hide() {
        if (m_pDialog != null && m_pDialog.isShowing()) {
            // hide keeps the dialog so the next page load can show it again; dismiss happens only
            // in onDestroy.
            m_pDialog.hide();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mWebview.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_pDialog != null) {
            m_pDialog.dismiss();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Returning false lets the web view load every URL itself.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (m_pDialog != null) {
            // Runs on each navigation, so the dialog reappears for every new page.
            m_pDialog.setTitle(R.string.list_footer_loading);
            m_pDialog.show();
        }
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        if (m_pDialog != null && m_pDialog.isShowing()) {
            m_pDialog.hide();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here; every other key goes to the superclass.
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebview.canGoBack()) {
                askPageOnBack();
            } else {
                finish();
            }
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * Lets the page decide on back: "-1" closes the activity, anything else goes back in history.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void askPageOnBack() {
        mWebview.evaluateJavascript("onKeyDown()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // evaluateJavascript hands back the result as JSON text. A JavaScript number -1
                // arrives as "-1" and closes the screen, while the string "-1" arrives with quotes
                // and leads to goBack.
                if ("-1".equals(value)) {
                    finish();
                } else {
                    mWebview.goBack();
                }

            }
        });
    }

    // Given to the web view in initViews as its message handler; it holds the view and the
    // activity it was created for.
    public class WebViewMessageHandler implements BaseWebView.MessageHandler {

        BaseWebView mWebview;
        WebviewActivity mActivity;
        private final static String _KEY_URL = "url";
        private final static String _KEY_REQUEST_OBJ = "requestObj";
        private final static String _KEY_RESPONSE = "response";
        private final static String _KEY_SUCCESS = "success";
        public String securityCallBack = "";

        WebViewMessageHandler(BaseWebView webview, WebviewActivity act) {
            this.mWebview = webview;
            this.mActivity = act;
        }
    }


    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_webview_recharge);
    }

    @Override
    protected void initViews() {
        BaseWebView webview = findViewById(R.id.webview);
        header_white_title = findViewById(R.id.header_white_title);
        header_white_title.setText(getResources().getString(R.string.lable_card_charge));

        ImageView btn_back = findViewById(R.id.header_white_btn_back);
        this.mWebview = webview;
        webview.init(this)
                .setWebViewClientListener(this)
                .setMessageHandler(mWebViewMessageHandler = new WebViewMessageHandler(webview, this));
        m_pDialog = new ICMProgressDialog(this);
        // Resizing keeps the page visible above the soft keyboard, and the hidden state keeps the
        // keyboard closed when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The address is fixed, and the launching intent plays no part in it, because init below
        // does nothing.
        webview.loadUrl("https://wx.bank.example/wechatcustomer/frontend/wiseSchoolH5/wsQueryH5?referee=");
    }

    @Override
    protected void init(Intent intent) {
    }

}
