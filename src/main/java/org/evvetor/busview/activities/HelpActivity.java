/*
 * Shows the help page from the app's assets in a zoomable WebView, adds an up arrow to the action
 * bar that closes the screen, and reports the screen's start and stop to analytics.
 */
package org.evvetor.busview.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.evvetor.busview.R;

/**
 * Shows the bundled help page in a full screen WebView.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so it applies to the views created from then on.
        setTheme(R.style.Theme_Busapp);
        super.onCreate(bundle);
        setContentView(R.layout.fullscreen_webview);

        WebView webView = (WebView)findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/help.html");
        // Built-in zoom is the only WebView setting changed from its defaults.
        webView.getSettings().setBuiltInZoomControls(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //"Up" navigation
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes, returning to whichever screen opened help.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The start and stop reports pair up around the screen's visible lifetime.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
