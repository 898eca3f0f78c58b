/*
 * Robolectric tests check that the no_ads purchase state drives both the premium status screen and
 * the drawer's ads. Purchases are set process-wide through the static BillingClient.grantPurchase
 * and revokeAll calls. Each test then opens PremiumStatusActivity or DrawerActivity and polls with
 * TestSupport.idleUntil until the asynchronous purchase read has landed. setUp and tearDown both
 * revoke everything, so each test starts unpaid and leaves no purchase behind for the next test.
 */
package org.evvetor.busview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;

import org.evvetor.busview.activities.DrawerActivity;
import org.evvetor.busview.activities.PremiumStatusActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

  @Before
  public void setUp() {
    TestSupport.resetProcessState();
    BillingClient.revokeAll();
  }

  @After
  public void tearDown() {
    BillingClient.revokeAll();
  }

  /**
   * Builds an in-app Purchase for product no_ads from its JSON form plus a signature string; only
   * the token varies between calls.
   */
  private static void grant(String token) throws Exception {
    BillingClient.grantPurchase(new com.android.billingclient.api.Purchase(
        "{\"productId\":\"no_ads\",\"purchaseTime\":1500000000000,\"purchaseToken\":\"" + token
            + "\",\"type\":\"inapp\"}", "sig"));
  }

  /**
   * The tests treat a re-enabled refreshStatusPref as the sign that the status screen has finished
   * reading purchases, so summaries are only compared after that.
   */
  private static PremiumStatusActivity openStatus() throws Exception {
    PremiumStatusActivity activity =
        Robolectric.buildActivity(PremiumStatusActivity.class).setup().get();
    TestSupport.idleUntil(() -> activity.refreshStatusPref.isEnabled());
    return activity;
  }

  /**
   * String.valueOf turns a null summary into the text "null" rather than throwing, so a missing
   * summary fails the comparison instead of crashing.
   */
  private static String life(PremiumStatusActivity activity) {
    return String.valueOf(activity.lifeStatusPref.getSummary());
  }

  /**
   * Returns the first child of ad_holder cast to AdView, or null when the holder is empty, which
   * is how the tests tell "no ads" apart from "ads shown".
   */
  private static AdView ad(DrawerActivity drawer) {
    ViewGroup holder = drawer.findViewById(R.id.ad_holder);
    return holder.getChildCount() == 0 ? null : (AdView) holder.getChildAt(0);
  }

  @Test
  public void unpaidUserSeesNotPurchasedAndAds() throws Exception {
    PremiumStatusActivity status = openStatus();
    assertEquals(status.getString(R.string.premium_not_purchased), life(status));
    assertEquals(status.getString(R.string.premium_discontinued),
        String.valueOf(status.subStatusPref.getSummary()));

    // tapping buy runs the store's flow, which buys nothing by itself
    status.lifeStatusPref.getOnPreferenceClickListener().onPreferenceClick(status.lifeStatusPref);
    // Runs whatever the purchase flow posted to the main looper before the state is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(status.billing.premiumActive);
    assertEquals(status.getString(R.string.premium_not_purchased), life(status));

    DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
    TestSupport.idleUntil(() -> ad(drawer) != null);
    // A recorded lastRequest shows an ad was actually requested, not merely added to the layout.
    assertNotNull(ad(drawer).lastRequest);
  }

  @Test
  public void purchaseGivenRemovesAdsAndShowsPurchased() throws Exception {
    grant("t1");
    PremiumStatusActivity status = openStatus();
    assertEquals(status.getString(R.string.premium_purchased), life(status));

    DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
    TestSupport.idleUntil(() -> drawer.adLoader.premiumActive);
    // Once premiumActive is seen, idling again lets work posted after the flag was set finish
    // before the holder is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ad(drawer));
  }

  @Test
  public void returningFromRemoveAdsRereadsTheStateAndAdsFollowIt() throws Exception {
    DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
    TestSupport.idleUntil(() -> ad(drawer) != null);

    ShadowActivity shadow = shadowOf(drawer);
    // The remove_ads item opens the status screen for a result; the purchase is granted while that
    // screen is "open", so only a re-read on return can see it.
    drawer.onOptionsItemSelected(new RoboMenuItem(R.id.remove_ads));
    Intent started = shadow.getNextStartedActivityForResult().intent;
    assertEquals(PremiumStatusActivity.class.getName(), started.getComponent().getClassName());
    grant("t1");
    // Delivering RESULT_OK is what should make the drawer re-read purchases and drop the ad it had
    // already shown.
    shadow.receiveResult(started, Activity.RESULT_OK, null);
    TestSupport.idleUntil(() -> ad(drawer) == null);
    assertTrue(drawer.adLoader.premiumActive);
  }

  @Test
  public void verifyRereadsThePurchases() throws Exception {
    PremiumStatusActivity status = openStatus();
    // Granted after the screen opened, so the first summary said not purchased and only the verify
    // click can change it.
    grant("t1");
    Preference verify = status.refreshStatusPref;
    verify.getOnPreferenceClickListener().onPreferenceClick(verify);
    TestSupport.idleUntil(() -> verify.isEnabled());
    assertEquals(status.getString(R.string.premium_purchased), life(status));
    assertTrue(status.lifeStatusPref.isEnabled());

    // a refund is seen at the next verify too
    BillingClient.revokeAll();
    // The same verify path must also notice purchases disappearing, not just appearing.
    verify.getOnPreferenceClickListener().onPreferenceClick(verify);
    TestSupport.idleUntil(() -> verify.isEnabled());
    assertEquals(status.getString(R.string.premium_not_purchased), life(status));
  }
}
