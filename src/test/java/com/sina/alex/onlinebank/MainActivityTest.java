/*
 * Tests MainActivity under Robolectric by building it with or without a "url" extra, then driving
 * the WebView's clients, its JavaScript bridge and the Back key directly and reading the outcome
 * through shadows. The start helper sets the activity and webView fields that back and bridge rely
 * on, and each call replaces them. A result code of 1 means the flow ended as paid, and 0 means
 * unpaid.
 */
package com.sina.alex.onlinebank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "http://localhost/pay.htm";
    /**
     * A success-page URL on the payment host; the fail page is derived from it by replacing the
     * final file name.
     */
    private static final String SUCC = "http://pay.example/platform/alipay_succ/succ.htm";

    private MainActivity activity;
    private WebView webView;

    private ShadowWebView start(String url) {
        Intent intent = new Intent();
        if (url != null)
            intent.putExtra("url", url);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
        return shadowOf(webView);
    }

    /**
     * Presses Back, fails unless that finishes the activity, and returns the result code the
     * activity set.
     */
    private int back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void startWithUrlLoadsPageWithDialogAndBridge() {
        ShadowWebView web = start(PAGE);
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("加载中...", shadowOf(dialog).getMessage().toString());
        assertNotNull(web.getJavascriptInterface("android_obj_sina"));
    }

    @Test
    public void startWithoutUrlToastsAndFinishes() {
        start(null);
        assertEquals("参数传递错误！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogGoesAtFullProgress() {
        ShadowWebView web = start(PAGE);
        web.getWebChromeClient().onProgressChanged(webView, 50);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void linksLoadInPlaceOrReturnToCaller() {
        WebViewClient client = start(PAGE).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost/next.htm"));
        assertEquals("http://localhost/next.htm", shadowOf(webView).getLastLoadedUrl());
        // A URL containing backToApp=true ends the flow with 1, and backToPayment=true ends it
        // with 0. The second case needs a fresh start because the first activity has already
        // finished.
        client.shouldOverrideUrlLoading(webView, "http://localhost/backToApp=true");
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());

        start(PAGE).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/backToPayment=true");
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
    }

    @Test
    public void paymentStateFollowsPagesAndPageText() throws Exception {
        ShadowWebView web = start(PAGE);
        web.getWebViewClient().onPageStarted(webView, SUCC, null);
        web.getWebViewClient().onPageFinished(webView, SUCC);
        // Starting and finishing the success page leaves PAGE as the last loaded URL, yet Back
        // still reports paid.
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertEquals(1, back());

        web = start(PAGE);
        web.getWebViewClient().onPageStarted(webView, SUCC, null);
        // A fail page that starts after the success page, followed by page text that carries no
        // success message, leaves the result at unpaid.
        web.getWebViewClient().onPageStarted(webView, SUCC.replace("succ.htm", "fail.htm"), null);
        bridge(web).show("<p>请稍候</p>");
        assertEquals(0, back());

        web = start(PAGE);
        web.getWebViewClient().onPageFinished(webView, PAGE);
        // Each finished page loads this javascript: URL, which passes the body HTML to the
        // bridge's show method. Calling show directly therefore feeds the page text that the
        // activity inspects.
        assertEquals("javascript:window.android_obj_sina.show(document.body.innerHTML);", web.getLastLoadedUrl());
        bridge(web).show("<p>你的订单支付成功</p>");
        assertEquals(1, back());
    }

    /** The page reaches only the bridge's methods that carry @JavascriptInterface. */
    private static MainActivity.InJavaScriptLocalObj bridge(ShadowWebView web) throws Exception {
        Object bridge = web.getJavascriptInterface("android_obj_sina");
        // The test fails here if show loses the annotation, before the object is cast and
        // returned.
        assertTrue(bridge.getClass().getMethod("show", String.class).isAnnotationPresent(JavascriptInterface.class));
        return (MainActivity.InJavaScriptLocalObj) bridge;
    }

    @Test
    public void backDismissesDialogAndReturnsUnpaid() {
        start(PAGE);
        // Back while the loading dialog is up both closes the dialog and returns unpaid.
        assertEquals(0, back());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
