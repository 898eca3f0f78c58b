/*
 * Shows the premium status screen as preferences stored in "USERPREFS": lifetime status,
 * subscription status and a refresh button. The billing listener and both click listeners are
 * created with the activity and receive it, and the static accessors expose its fields to code
 * holding an instance. onCreate finds the three preferences, wires the refresh click, then creates
 * the BillingManager that reports to the billing listener; onDestroy disposes it.
 */
package org.evvetor.busview.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.billing.BillingManager;
import app.busview.listeners.LifetimePurchaseClickListener;
import app.busview.listeners.PremiumStatusListener;
import app.busview.listeners.VerifyPurchaseClickListener;

import org.evvetor.busview.R;

public class PremiumStatusActivity extends PreferenceActivity {
    public static Preference getLifeStatusPref(PremiumStatusActivity activity) {
        return activity.lifeStatusPref;
    }
    public static BillingManager getBilling(PremiumStatusActivity activity) {
        return activity.billing;
    }
    public static Preference.OnPreferenceClickListener getSubscribeClickListener(PremiumStatusActivity activity) {
        return activity.subscribeClickListener;
    }

    public static Preference getSubStatusPref(PremiumStatusActivity activity) {
        return activity.subStatusPref;
    }

    public static Preference getRefreshStatusPref(PremiumStatusActivity activity) {
        return activity.refreshStatusPref;
    }

    /**
     * These listeners are built during construction, before onCreate, so the preference and
     * billing fields are still null when they are created.
     */
    public BillingManager.BillingCallback billingListener = new PremiumStatusListener(PremiumStatusActivity.this);
    public Preference.OnPreferenceClickListener subscribeClickListener =
            new LifetimePurchaseClickListener(PremiumStatusActivity.this);
    public Preference.OnPreferenceClickListener refreshClickListener = new VerifyPurchaseClickListener(PremiumStatusActivity.this);
    public Preference lifeStatusPref;
    public Preference subStatusPref;
    public Preference refreshStatusPref;
    public BillingManager billing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Busapp);
        super.onCreate(savedInstanceState);
        final PreferenceManager preferenceManager = getPreferenceManager();
        // The file name is set before addPreferencesFromResource so the inflated preferences read
        // and write that file.
        preferenceManager.setSharedPreferencesName("USERPREFS");
        addPreferencesFromResource(R.layout.premium_prefs);
        lifeStatusPref = findPreference("premium_life_status_button");
        subStatusPref = findPreference("premium_sub_status_button");
        refreshStatusPref = findPreference("refresh_status_button");

        refreshStatusPref.setOnPreferenceClickListener(refreshClickListener);
        // The refresh button starts disabled, so its click listener cannot fire until the button
        // is enabled.
        refreshStatusPref.setEnabled(false);

        // Billing is created last, after all three preferences have been found.
        billing = new BillingManager(PremiumStatusActivity.this, billingListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        billing.dispose();
        // After onDestroy, getBilling returns null.
        billing = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
