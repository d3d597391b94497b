/*
 * Runs MainActivity once under Robolectric as a caller app would. The optional url system property
 * becomes the "url" extra. If the activity finishes during setup, it prints only the latest toast
 * text. Otherwise it prints the last URL the WebView loaded, then the result code after a Back key
 * press.
 */
package com.sina.alex.onlinebank;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The calling app's part: mvn -q test -Dtest=Launch [-Durl=...] */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent intent = new Intent();
        String url = System.getProperty("url");
        if (url != null)
            intent.putExtra("url", url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // An activity that is already finishing after setup has no loaded page to report, so the
        // toast is the only output.
        if (activity.isFinishing()) {
            System.out.println(ShadowToast.getTextOfLatestToast());
            return;
        }
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println(shadowOf(webView).getLastLoadedUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("result " + shadowOf(activity).getResultCode());
    }
}
