/*
 * Opens PremiumActivity with the intent that MainActivity's goPremium item sends, then checks the
 * free and premium states: texts, header image and button handling. Purchases are fed straight
 * into onPurchasesUpdated instead of going through a billing connection. A purchase in the
 * purchased state (0) makes the user premium, and a pending one (4) does not.
 */
package com.belrorio.alwaysondisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belrorio.alwaysondisplay.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PremiumActivity activity;

    /** Opens the premium screen the way the main screen's menu does. */
    @Before
    public void openFromTheMenu() {
        // The intent the menu really started is reused, so the activity gets PREMIUM_TITLE and any
        // other extras the menu adds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.goPremium);
        Intent intent = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int imageOf(int id) {
        // Drawables are compared by the resource they were created from, because the image view
        // exposes no other id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void purchaseUpdate(int purchaseState) throws Exception {
        // The JSON has the shape of a Play purchase record, so Purchase reads the state, product
        // id and token from it. Only purchaseState changes between tests.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.belrorio.alwaysondisplay\","
                + "\"productId\":\"com.belrorio.alwaysondisplay.inapp.premium\",\"purchaseTime\":1,"
                + "\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"token\",\"acknowledged\":false}";
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The listener is called directly with an OK result, as it would be after a finished
        // purchase flow.
        activity.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, "signature")));
    }

    @Test
    public void showsTheFreeStateAndStaysFreeWithoutAPlayStore() {
        assertEquals(app.getString(R.string.go_premium_be_happy), text(R.id.tPremiumTitle));
        assertEquals(app.getString(R.string.go_premium), text(R.id.tPremiumMessage));
        String detail = text(R.id.tPremiumDetail);
        assertTrue(detail.contains(app.getString(R.string.app_name)) && detail.contains(app.getString(R.string.premium_benefits)));
        assertFalse(detail.contains("#"));
        // Mipmap ids are looked up by name so they can be compared with the id the header drawable
        // was created from.
        assertEquals(app.getResources().getIdentifier("ic_lock_black_48dp", "mipmap", app.getPackageName()), imageOf(R.id.iPremiumHeader));
        assertFalse(Globals.isPremiumUser(app));

        // With no active network, a tap on the premium button cannot connect billing and shows the
        // connection-error toast. The user stays free.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.vPremium).performClick();
        assertEquals(app.getString(R.string.init_billing_client_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseMakesThePremiumStateAndAnOwnersTapSaysSo() throws Exception {
        purchaseUpdate(0);
        assertTrue(Globals.isPremiumUser(app));
        assertEquals(app.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.premium_user), text(R.id.tPremiumTitle));
        assertEquals(app.getString(R.string.thank_you_premium_upgrade), text(R.id.tPremiumControlMessage));
        assertEquals(View.GONE, activity.findViewById(R.id.tPremiumControlAction).getVisibility());
        assertEquals(app.getResources().getIdentifier("ic_verified_user_black_48dp", "mipmap", app.getPackageName()), imageOf(R.id.iPremiumHeader));

        // Once the user is premium, the same button only says so, and the close button finishes
        // the screen.
        activity.findViewById(R.id.vPremium).performClick();
        assertEquals(app.getString(R.string.you_are_already_a_premium_user), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.vClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPendingPurchaseLeavesTheUserFree() throws Exception {
        // A pending purchase grants nothing, and the screen keeps its free-state title.
        purchaseUpdate(4);
        assertFalse(Globals.isPremiumUser(app));
        assertEquals(app.getString(R.string.go_premium_be_happy), text(R.id.tPremiumTitle));
    }
}
