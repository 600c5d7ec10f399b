// Stand-in for the consent library (com.google.ads.consent), which no registry here serves and
// which talks to the ad service; only what the app calls.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
