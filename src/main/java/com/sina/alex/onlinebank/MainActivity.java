/*
 * Hosts a payment web page in a WebView and reports its outcome to the calling activity through
 * the result code. onCreate reads the "url" extra and either loads it through LoadPlugin or shows
 * an error toast and closes. A URL carrying a return marker ends the activity at once with result
 * 1 or 0. Otherwise the shared orderState flag decides the result when Back is pressed; it is set
 * by the success and fail pages or by scanning page text through the JavaScript bridge.
 */
package com.sina.alex.onlinebank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MainActivity extends Activity {
	
	/**
	 * Stays null when the intent or its extras are missing, which sends onCreate to the error
	 * path.
	 */
	private String murl = null;
	
	private WebView webView;

	/**
	 * Read by onKeyDown to pick result 1 or 0. Only the fail page resets it to false, so other
	 * pages leave an earlier success in place.
	 */
	private boolean orderState = false;

	private ProgressDialog progressBar;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        webView = findViewById(R.id.webView);

        Intent intent = getIntent();
        if (intent!=null) {
            Bundle b = intent.getExtras();
            if (b!=null){
                murl = b.getString("url");
                }else{
                    murl = null;
                }
        } else {
        	murl = null;
        }
        if (murl != null)
        	LoadPlugin();
        else {
            Toast.makeText(this, "参数传递错误！" , Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    public void LoadPlugin() {

		WebSettings webSettings = webView.getSettings();
		// The javascript: call in onPageFinished only reaches the bridge with scripting enabled.
		webSettings.setJavaScriptEnabled(true);
		this.setProgressBarIndeterminateVisibility(true);
		progressBar = ProgressDialog.show(this, null, "加载中...");
		progressBar.setCancelable(true);

		// The page sees this object as window.android_obj_sina, the name the script injected in
		// onPageFinished calls.
		webView.addJavascriptInterface(new InJavaScriptLocalObj(),"android_obj_sina");

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100 && progressBar != null) {
					progressBar.dismiss();
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // "/backToApp=true" is checked first and gives result 1, then
                // "/backToPayment=true" gives 0; both return false after finish. Any other URL is
                // loaded in this same WebView and returns true.
                if (url.indexOf("/backToApp=true") != -1) //判断页面是否结束
                {
                    view.stopLoading();
                    setResult(1);
                    finish();
                } else if (url.indexOf("/backToPayment=true") != -1) //判断页面是否结束
                {
                    view.stopLoading();
                    setResult(0);
                    finish();
                } else {
                    view.loadUrl(url);
                    return true;
                }

                return false;
            }

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The comparison is exact, so the same page with a query string or fragment does
                // not change orderState.
                if (url.equals("http://pay.example/platform/alipay_succ/succ.htm"))
                {
                    orderState = true;
                    super.onPageStarted(view,url,favicon);
                }
                else if (url.equals("http://pay.example/platform/alipay_succ/fail.htm"))
                {
                    orderState = false;
                    super.onPageStarted(view,url,favicon);
                }
                else
                {
                    super.onPageStarted(view,url,favicon);
                }
            }

            /**
             * Notify the host application that a page has finished loading.
             * This method is called only for main frame. When onPageFinished() is
             * called, the rendering picture may not be updated yet.
             * <p/>
             *
             * @param view
             *            The webview that is initiating the callback.
             * @param url
             *            The url of the page.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // Return-marker and success or fail URLs skip the content scan; every other
                // finished page sends its body HTML to show.
                if (url.indexOf("/backToApp=true") != -1 //判断页面是否结束
                        ||url.indexOf("/backToPayment=true") != -1
                        || url.equals("http://pay.example/platform/alipay_succ/succ.htm")
                        || url.equals("http://pay.example/platform/alipay_succ/fail.htm"))
                {
                }
                else
                {
                    view.loadUrl("javascript:window.android_obj_sina.show(document.body.innerHTML);");
                    super.onPageFinished(view, url);
                }
            }
		});

		// Loading starts only after both clients are set, so the first page also goes through
		// their callbacks.
		webView.loadUrl(murl);
	}
    
    final class InJavaScriptLocalObj
    {
    	@JavascriptInterface
    	public void show(String content)
    	{
            // Only a body containing the order-success text sets the flag; this method never
            // clears it.
            if (content.contains("你的订单支付成功"))
            {
                orderState = true;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always closes the activity, returning 1 if success was seen and 0 otherwise,
            // and consumes the key; other keys get default handling.
            if (!orderState)
            {
                progressBar.dismiss();
                setResult(0);
                finish();
            }
            else
            {
                progressBar.dismiss();
                setResult(1);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
