/*
 * Displays the bundled about.html in a full-screen WebView with JavaScript enabled, and binds a
 * VersionInfo object so the page's script can read the version string. The options menu adds an
 * entry that opens ConfigDetailsActivity, the home button finishes the activity, and Analytics
 * reporting is paired between onStart and onStop.
 */
package org.evvetor.busview.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.evvetor.busview.R;

public class AboutHtmlActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle bundle) {
        setTheme(R.style.Theme_Busapp);
        super.onCreate(bundle);
        setContentView(R.layout.fullscreen_webview);

        WebView webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl so that the object already exists when the page's
        // scripts run; the script must refer to it by the name "versionInfo".
        webView.addJavascriptInterface(new VersionInfo(), "versionInfo");
        webView.loadUrl("file:///android_asset/about.html");
        webView.getSettings().setBuiltInZoomControls(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //"Up" navigation
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.about_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            // Opens the configuration and debugging screen, started from the application context.
            case R.id.config_details:
                startActivity(new Intent(getApplicationContext(), ConfigDetailsActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    // Exposed to the about page's JavaScript as "versionInfo"
    public static class VersionInfo {
        @Override
        @JavascriptInterface
        public String toString() {
            return "1.3.30";
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Analytics reporting is paired with onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
