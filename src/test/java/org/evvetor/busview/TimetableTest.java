/*
 * Opens the timetable viewer for a route passed in the intent and inspects what its web view was
 * given. Routes with a feed timetable get HTML loaded as data with a base address and cached, so a
 * later open with the feed down shows the same page; campus and game-day routes load fixed
 * addresses without touching the feed. With neither feed nor cache, an error page is built and
 * failure hits are sent. The last test checks that the banner ad is added for an unpaid user and
 * destroyed once the billing client reports a purchase.
 */
package org.evvetor.busview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.bus.Route;
import app.feed.cache.BusDataRepository;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;
import java.util.Map;

import org.evvetor.busview.activities.TimeTableViewer;
import org.evvetor.feed.FeedServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Issue 9: "view schedule" shows a route's timetable, and the banner ad for unpaid users. */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {
  static FeedServer feed;
  Application app;
  List<Map<String, String>> hits;

  @BeforeClass public static void startFeed() throws Exception {
    feed = FeedServer.start();
  }

  @AfterClass public static void stopFeed() {
    feed.stop();
  }

  @Before public void setUp() {
    TestSupport.resetProcessState();
    // Purchases are revoked so each test starts as an unpaid user.
    BillingClient.revokeAll();
    feed.setFeedUp(true);
    feed.log.clear();
    app = RuntimeEnvironment.getApplication();
    hits = GoogleAnalytics.getInstance(app).hits;
    hits.clear();
  }

  private static TimeTableViewer open(String abbreviation, String name) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeTableViewer.class)
        .putExtra("ROUTE", new Route(abbreviation, name, 0xFF0000));
    return Robolectric.buildActivity(TimeTableViewer.class, intent).setup().get();
  }

  private static ShadowWebView web(TimeTableViewer viewer) throws Exception {
    ShadowWebView web = shadowOf(viewer.webView);
    // Waits for either kind of load, since a route gets either HTML data or an address.
    TestSupport.idleUntil(() -> web.getLastLoadDataWithBaseURL() != null || web.getLastLoadedUrl() != null);
    return web;
  }

  private Map<String, String> hit(String key, String value) {
    // Returns the first hit whose value for the key matches, or null if none does.
    for (Map<String, String> hit : hits) if (value.equals(hit.get(key))) return hit;
    return null;
  }

  @Test public void timetableLoadsFromTheFeedThenFromTheCache() throws Exception {
    // Route data is loaded from the feed before the viewer opens.
    BusDataRepository.loadRoutes(app);
    TimeTableViewer viewer = open("RC", "Red Line");
    ShadowWebView.LoadDataWithBaseURL page = web(viewer).getLastLoadDataWithBaseURL();
    assertTrue(page.data.contains("<td>6:45 AM</td>"));
    // The base address is built from the feed's port, so relative links in the page resolve
    // against it.
    assertTrue(page.baseUrl.startsWith("http://127.0.0.1:" + feed.port + "/live/"));
    assertTrue(page.baseUrl.endsWith("/CommunityService/RC%20Route/"));
    assertTrue(feed.log.contains("/timetables/RC 200"));
    assertEquals("Red Line schedule", viewer.getSupportActionBar().getTitle().toString());
    Map<String, String> view = hit("&ea", "view");
    assertEquals("timetable", view.get("&ec"));
    assertEquals("RC", view.get("&el"));

    // With the feed down the cached page is shown, and nothing is recorded as failed.
    feed.setFeedUp(false);
    hits.clear();
    // The second open finds the feed down and must serve the page stored by the first.
    ShadowWebView.LoadDataWithBaseURL cached = web(open("RC", "Red Line")).getLastLoadDataWithBaseURL();
    assertEquals(page.data, cached.data);
    assertEquals(page.baseUrl, cached.baseUrl);
    assertNull(hit("&ea", "failload"));
  }

  @Test public void campusAndGameDayRoutesOpenTheirFixedPages() throws Exception {
    ShadowWebView campus = web(open("BL", "Blue Loop"));
    assertTrue(campus.getLastLoadedUrl().endsWith("/route-page/campus-service-schedule/"));
    // Campus routes load by address only; no HTML data is passed.
    assertNull(campus.getLastLoadDataWithBaseURL());
    assertTrue(web(open("DT", "Downtown Shuttle")).getLastLoadedUrl().endsWith("/game-day-football-shuttle-schedule/"));
    // Neither fixed page made any feed request.
    assertTrue(feed.log.isEmpty());
  }

  @Test public void errorPageWhenNeitherFeedNorCacheWorks() throws Exception {
    feed.setFeedUp(false);
    TimeTableViewer viewer = open("RC", "Red Line");
    String page = web(viewer).getLastLoadDataWithBaseURL().data;
    assertTrue(page.contains("The schedule could not be loaded"));
    // The page offers a mail link whose subject names the failing route.
    assertTrue(page.contains("href=\"mailto:support@transit.example?subject=Failed%20to%20Load%20Schedule%20for%20Route%20RC\""));
    assertEquals("RC", hit("&ea", "failload").get("&el"));
    boolean reported = false;
    for (Map<String, String> hit : hits) {
      String description = hit.get("&exd");
      // Stays true once any exception hit's description starts with the route's failure prefix.
      reported |= description != null && description.startsWith("TT Fail RC: ");
    }
    assertTrue(reported);
  }

  @Test public void adShowsForUnpaidUsersAndGoesOncePurchased() throws Exception {
    TimeTableViewer viewer = open("BL", "Blue Loop");
    // The ad view is added asynchronously after the viewer opens.
    TestSupport.idleUntil(() -> viewer.adHolder.getChildCount() == 1);
    AdView ad = (AdView) viewer.adHolder.getChildAt(0);
    AdRequest request = ad.lastRequest;
    assertNotNull(request);
    assertFalse(ad.destroyed);

    // The store reports a purchase: the app reads the purchases again and drops the ad.
    BillingClient.grantPurchase(new Purchase(
        "{\"productId\":\"no_ads\",\"purchaseTime\":1,\"purchaseToken\":\"t1\",\"type\":\"inapp\"}", ""));
    // Passing a null list means the purchase can only be found by querying the billing client
    // again.
    viewer.bannerHelper.helper.onPurchasesUpdated(BillingClient.BillingResponse.OK, null);
    TestSupport.idleUntil(() -> viewer.bannerHelper.premiumActive);
    TestSupport.idleUntil(() -> viewer.adHolder.getChildCount() == 0);
    assertTrue(ad.destroyed);
    // Still the same request object, so no new ad was requested after the purchase.
    assertSame(request, ad.lastRequest);
  }
}
