/*
 * Stand-in for the mobile ads SDK's banner view (ad services are not rebuilt here): a plain banner
 * that says where the ad stands and reports a load to its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdListener adListener;
    public AdRequest lastRequest;
    public boolean paused;
    public boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        setTextColor(Color.rgb(0x30, 0x30, 0x30));
        setText("Ad");
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Every load succeeds here; the real view may call onAdFailedToLoad instead.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
        if (adListener != null) {
            post(adListener::onAdLoaded);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }
}
