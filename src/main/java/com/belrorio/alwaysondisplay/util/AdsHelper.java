/*
 * Wraps the consent SDK and the AdMob request builder. The stored consent status decides whether
 * ads are personalized, and that boolean picks which AdRequest is built. Consent is read and
 * written through the ConsentInformation instance obtained for the context.
 */
package com.belrorio.alwaysondisplay.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdsHelper {

    public static ConsentStatus getConsentStatus(Context context) {
        return ConsentInformation.getInstance(context).getConsentStatus();
    }

    /**
     * Only two outcomes can be written here; no path stores UNKNOWN.
     */
    public static void setConsentStatus(Context context, boolean isPersonalized) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        ConsentStatus consentStatus = isPersonalized
                ? ConsentStatus.PERSONALIZED
                : ConsentStatus.NON_PERSONALIZED;
        consentInformation.setConsentStatus(consentStatus);
    }

    /**
     * Null, UNKNOWN and NON_PERSONALIZED all map to false, so only an explicit PERSONALIZED status
     * allows personalized ads.
     */
    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        if (consentStatus == null) {
            return false;
        }
        return consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    public static boolean isPersonalizedAds(Context context) {
        ConsentStatus consentStatus = getConsentStatus(context);
        return isPersonalizedAds(consentStatus);
    }

    public static AdRequest getAdRequest(boolean isPersonalizedAds) {
        AdRequest adRequest;
        if (isPersonalizedAds) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            // The "npa" extra set to "1" on the AdMob adapter requests non-personalized ads.
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        return adRequest;
    }

}
