/*
 * Checks two helper rules without a full screen: how consent status maps to personalized ads and
 * to the ad request, and that an external link with no app able to open it ends in a toast.
 */
package com.belrorio.alwaysondisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.belrorio.alwaysondisplay.util.AdsHelper;
import com.belrorio.alwaysondisplay.util.Globals;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void consentStatusMapsToTheAdRequest() {
        // Only PERSONALIZED allows personalized ads. Null and UNKNOWN are treated like
        // non-personalized.
        assertFalse(AdsHelper.isPersonalizedAds((ConsentStatus) null));
        assertFalse(AdsHelper.isPersonalizedAds(ConsentStatus.UNKNOWN));
        assertFalse(AdsHelper.isPersonalizedAds(ConsentStatus.NON_PERSONALIZED));
        assertTrue(AdsHelper.isPersonalizedAds(ConsentStatus.PERSONALIZED));

        AdsHelper.setConsentStatus(app, true);
        assertTrue(AdsHelper.isPersonalizedAds(app));
        AdsHelper.setConsentStatus(app, false);
        assertEquals(ConsentStatus.NON_PERSONALIZED, AdsHelper.getConsentStatus(app));

        // A non-personalized request carries npa set to "1" in the AdMob extras, and a
        // personalized one has no extras bundle at all.
        assertEquals("1", AdsHelper.getAdRequest(false).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertNull(AdsHelper.getAdRequest(true).getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void linksWithNoAppToOpenThemSayNoAppAvailable() {
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // checkActivities(true) makes a start with no matching activity throw, as it does on a
        // device, so the helper reaches its no-app toast.
        shadowOf(app).checkActivities(true);
        Globals.startExternalActivity("https://docs.example/p/privacy-policy-general.html", Intent.ACTION_VIEW, activity);
        assertEquals(app.getString(R.string.no_app_available), ShadowToast.getTextOfLatestToast());
    }
}
