package com.belrorio.alwaysondisplay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.alwaysondisplay.service.DisplayService;
import com.belrorio.alwaysondisplay.util.AdsHelper;
import com.belrorio.alwaysondisplay.util.Globals;
import com.belrorio.alwaysondisplay.util.Processor;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener,
                                                               BillingDynamics,
                                                               ActivityDynamics,
                                                               View.OnClickListener
{
    // ===============================================================
    // PRIVATE CONTRACTS
    // ===============================================================

    /**
     * Class tag.
     */
    public static final String TAG = "MainActivity";

    // ===============================================================
    // PRIVATE VARIABLES
    // ===============================================================

    /**
     * Whether we can handle the MANAGE_OVERLAY_PERMISSION settings intent.
     */
    private boolean canSettingsManageOverlayPermissionIntentBeHandled = false;

    /**
     * Toolbar
     */
    private Toolbar tTopBar;

    /**
     * On/Off switches for the switches container.
     */
    private Switch sServiceEnabled;
    private Switch sPersistentService;
    private Switch sForceServiceScreenOff;
    private Switch sIgnoreScreenTimeout;
    private Switch sInCallEnabled;
    private Switch sOnlyInCallEnabled;
    private Switch sScreenLockedEnabled;

    /**
     * The view containing certain advanced options depending on the state of the service.
     */
    private View vAdvanced;

    /**
     * Whether the display service is enabled or not. This works in connection with the toggle button
     * in the layout to start/stop the display service.
     * NOTE: This doesn't represent whether the display service is running or not, but only the state
     * of the toggle button and its impended actions.
     */
    private boolean serviceEnabled = false;

    /**
     * Whether to keep the service active when the app exits.
     */
    private boolean servicePersistent = true;

    /**
     * Whether the service is enabled for in-call events.
     */
    private boolean inCallEnabled = false;

    /**
     * Whether the service is enabled for only in-call events.
     */
    private boolean onlyInCallEnabled = false;

    /**
     * Whether the service is enabled for screen locked events.
     */
    private boolean screenLockedEnabled = false;

    /**
     * Force the screen off when the service is running.
     */
    private boolean forceServiceScreenOff = false;

    /**
     * Ignore current screen timeout.
     */
    private boolean ignoreScreenTimeout = true;

    /**
     * The google billing client.
     */
    private BillingClient mBillingClient;

    /**
     * Whether the billing client is connected to the service or not.
     */
    private boolean mIsBillingServiceConnected;

    /**
     * The current activity.
     */
    private Activity activity;

    /**
     * The resources.
     */
    private Resources res;

    private AdView mAdView;

    private FrameLayout adContainerView;

    private ConsentForm consentForm;

    // ===============================================================
    // LIFECYCLE METHODS
    // ===============================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Initialize toolbar.
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        // Member variables initializations.
        activity = this;
        res = getResources();
        serviceEnabled = Globals.loadBooleanPreferences("service_enabled", "preferences", activity, false);
        servicePersistent = true;
        forceServiceScreenOff = Globals.loadBooleanPreferences("force_service_screen_off", "preferences", activity, false);
        ignoreScreenTimeout = Globals.loadBooleanPreferences("ignore_screen_timeout", "preferences", activity, true);
        inCallEnabled = Globals.loadBooleanPreferences("in_call_enabled", "preferences", activity, false);
        onlyInCallEnabled = Globals.loadBooleanPreferences("only_in_call_enabled", "preferences", activity, false);
        screenLockedEnabled = Globals.loadBooleanPreferences("screen_locked_enabled", "preferences", activity, false);

        // Initialize the views.
        initViews();

        // Check for Manage overlay permission intent resolution.
        Intent manageOverlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()));
        // The result is reused by onStart and the overlay settings menu item, so it must be set
        // before either can run; onStart always follows onCreate.
        canSettingsManageOverlayPermissionIntentBeHandled = (manageOverlayPermissionIntent.resolveActivity(getPackageManager()) != null);

        // If the android can resolve the Manage overlay permission intent and we do not have
        // permission by now, then we wait until the user finishes granting permission. However,
        // if the android cannot resolve the Manage overlay permission intent, then we "blindly"
        // take the risk and go forward.
        if (canSettingsManageOverlayPermissionIntentBeHandled && !Globals.canDrawOverlays(activity))
        {
            // Returning here skips the first-access screen, the service restart and the whole
            // billing and ads set-up; onStart then sends the user to the overlay permission screen
            // and finishes this activity.
            return;
        }

        // Check for first access.
        boolean isFirstAccess = Globals.loadBooleanPreferences("first_access_made", "preferences", activity, false);
        if (!isFirstAccess)
        {
            // Start the Troubleshooting activity...
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, TroubleshootingActivity.class);
            Globals.savePreferences("first_access_made", true, "preferences", activity);
        }

        // Resume the service if it was interrupted previously.
        if (serviceEnabled)
        {
            Processor.startDisplayService(this);
        }

        // Init the google billing client.
        initBillingClient();
    }

    /**
     * @see BillingDynamics
     */
    @Override
    public void initBillingClient() {
        // The listener is this activity, whose onPurchasesUpdated does nothing, so purchase
        // updates arriving here are ignored.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    /**
     * Starts a billing connection to Google Play.
     * <p>
     * After the connection is started, it will call the supplied runnable if set up correctly.
     */
    @Override
    public void startBillingConnection(final Runnable executeOnSuccess)
    {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // Any other response code leaves the connection flag false and never runs the
                // runnable, so no products are queried and no ads are set up in that session.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                {
                    mIsBillingServiceConnected = true;

                    // Do whatever necessary.
                    if (executeOnSuccess != null)
                        executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // Clearing the flag makes the next executeBillingRequest open a new connection
                // instead of running against a dropped one.
                mIsBillingServiceConnected = false;
            }
        });
    }

    /**
     * Executes the supplied runnable.
     * <p>
     * If a connection to the billing service is not established at the moment, the supplied runnable
     * will be executed after the connection is correctly established; otherwise it will execute
     * instantly.
     */
    @Override
    public void executeBillingRequest(final Runnable runnable)
    {
        // A request made while a connection is still pending opens another connection; each runs
        // its own runnable once set up.
        if (mIsBillingServiceConnected)
        {
            runnable.run();
        }
        else
        {
            startBillingConnection(runnable);
        }
    }

    /**
     * Gets billing items from Google Play.
     */
    @Override
    public void getBillingProducts()
    {
        List<String> skuList = new ArrayList<>();
        skuList.add("com.belrorio.alwaysondisplay.inapp.premium");

        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
    }

    /**
     * Gets a list of SkuDetails objects.
     * <p>
     * Requires a connection to Google Play via startConnection(), to ensure the latest product
     * data is returned, avoiding possible synchronization conflicts.
     */
    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList)
    {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                SkuDetailsParams.Builder params =  SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener()
                        {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                            {
                                // Purchases are only queried once the SKU query succeeds, so a
                                // failed or null SKU response also skips the ads set-up that
                                // follows the purchase query.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                                {
                                    queryPurchases(itemType);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Query purchased items from Google Play.
     */
    @Override
    public void queryPurchases(final String itemType)
    {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                // The premium flag is cleared before the query and only set again when a returned
                // purchase lists the premium SKU in the PURCHASED state, so a refunded or pending
                // purchase leaves it false.
                Globals.savePreferences("com.belrorio.alwaysondisplay.inapp.premium", false, BillingClient.SkuType.INAPP, activity);
                mBillingClient.queryPurchasesAsync(itemType,
                        new PurchasesResponseListener()
                        {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
                            {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                {
                                    // The list is iterated without a null check, relying on an OK
                                    // response always carrying a list.
                                    for(Purchase purchase : list) {
                                        ArrayList<String> purchasedSkuList = purchase.getSkus();
                                        int purchasedState = purchase.getPurchaseState();

                                        if (purchasedSkuList.contains("com.belrorio.alwaysondisplay.inapp.premium")) {
                                            // A purchase in any state other than PURCHASED stores
                                            // false, overwriting nothing else since the flag was
                                            // already reset above.
                                            Globals.savePreferences("com.belrorio.alwaysondisplay.inapp.premium", purchasedState == Purchase.PurchaseState.PURCHASED, BillingClient.SkuType.INAPP, activity);
                                        } else if (purchasedSkuList.contains("android.test.purchased")) {
                                        }
                                    }
                                }

                                initAds();
                            }
                        });
            }
        });
    }

    /**
     * Purchases are not started from this activity.
     */
    @Override
    public void initiatePurchaseFlow(final String skuId)
    {
    }

    /**
     * Purchase updates are not handled in this activity.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
    {
    }

    /**
     * Purchases are not handled in this activity.
     */
    @Override
    public void handlePurchase(Purchase purchase)
    {
    }

    /**
     * Purchases are not acknowledged in this activity.
     */
    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener)
    {
    }

    /**
     * Purchases are not consumed in this activity.
     */
    @Override
    public void consumePurchase(final String purchaseToken)
    {
    }

    /**
     * @see BillingDynamics
     */
    @Override
    public void endBillingConnection()
    {
        // The client is only released when ready; a client still connecting or already
        // disconnected keeps its reference.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Requests the current consent status and initializes the ads accordingly.
     */
    public void getConsentStatus()
    {
        ConsentInformation
            .getInstance(activity)
            .requestConsentInfoUpdate(
                new String[]{"PLACEHOLDER_PUBLISHER_ID"},
                new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus)
                {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
                    boolean isRequestLocationInEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
                    // Stored so the options menu can show the change consent item without a new
                    // request.
                    Globals.savePreferences("is_eea_or_unknown", isRequestLocationInEeaOrUnknown, "preferences", activity);

                    // Refresh options menu since the EEA status may have changed.
                    invalidateOptionsMenu();

                    // Outside the EEA personalized ads are used without asking; inside, an UNKNOWN
                    // status shows the form and the other two pick the matching ad type.
                    if (isRequestLocationInEeaOrUnknown)
                    {
                        switch (consentStatus)
                        {
                            case UNKNOWN:
                                displayConsentForm();
                                break;
                            case PERSONALIZED:
                                initAds(true);
                                break;
                            case NON_PERSONALIZED:
                                initAds(false);
                                break;
                        }
                    }
                    else
                    {
                        initAds(true);
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription)
                {
                    Log.e(TAG, "Error updating consent info: "+errorDescription);

                    // Fall back on the last consent status we have recorded.
                    // If the status matches personal or non-personal ads, we continue with it,
                    // otherwise if unknown, we use non-personalized ads.
                    initDefaultAdsConfiguration();
                }
        });
    }

    /**
     * Loads and shows the consent form.
     */
    public void displayConsentForm()
    {
        URL privacyUrl = null;
        try
        {
            // With a malformed URL the form is built with a null privacy URL.
            privacyUrl = new URL("https://developer-blog.example/p/privacy-policy-general.html");
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
            .withListener(new ConsentFormListener() {
               @Override
               public void onConsentFormLoaded() {
                   // Consent form loaded successfully.
                   try
                   {
                       consentForm.show();
                   }
                   catch (Exception e)
                   {
                       e.printStackTrace();
                       // If the form cannot be shown, non-personalized ads are loaded as the
                       // fallback.
                       initAds(false);
                   }
               }

               @Override
               public void onConsentFormOpened() {
                   // Consent form was displayed.
               }

               @Override
               public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
               {
                   // Consent form was closed.
                   if (userPrefersAdFree)
                   {
                       // Choosing ad free opens the premium screen but still loads
                       // non-personalized ads, since the user is not premium yet.
                       startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                       initAds(false);
                   }
                   else
                   {
                       boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
                       // The choice is stored so initDefaultAdsConfiguration can reuse it when the
                       // consent update fails later.
                       AdsHelper.setConsentStatus(activity, isPersonalizedAds);
                       initAds(isPersonalizedAds);
                   }
               }

               @Override
               public void onConsentFormError(String errorDescription)
               {
                   // Consent form error.
                   Log.e(TAG, "Error loading consent form: "+errorDescription);
               }
           })
           .withPersonalizedAdsOption()
           .withNonPersonalizedAdsOption()
           .withAdFreeOption()
           .build();

        consentForm.load();
    }

    /**
     * Initializes the ads with the last recorded consent status.
     */
    public void initDefaultAdsConfiguration()
    {
        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);

        // An UNKNOWN stored status never yields personalized ads.
        if (consentStatus.equals(ConsentStatus.UNKNOWN))
        {
            initAds(false);
        }
        else
        {
            initAds(isPersonalizedAds);
        }
    }

    /**
     * Starts the ads set-up for non-premium users.
     */
    public void initAds()
    {
        boolean isPremiumUser = Globals.isPremiumUser(activity);
        // Premium users skip consent and ads entirely; the banner container keeps its layout
        // visibility.
        if (!isPremiumUser)
        {
            getConsentStatus();
        }
    }

    /**
     * Initializes the ads SDK and loads the banner.
     */
    public void initAds(boolean isPersonalizedAds)
    {
        try
        {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

            // Initialise the banner container.
            adContainerView = findViewById(R.id.ad_view_container);
            // The container is shown only once ads are being set up, so premium users never see
            // the space.
            adContainerView.setVisibility(View.VISIBLE);

            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        // Posting defers the load until after layout, as the comment above notes;
                        // each call replaces any existing banner in the container.
                        loadBanner(isPersonalizedAds);
                    }
                }
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void loadBanner(boolean isPersonalizedAds)
    {
        // Create the banner and load an ad into it.
        if (mAdView != null)
            mAdView.destroy();
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_main_banner_id));
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        AdRequest adRequest = AdsHelper.getAdRequest(isPersonalizedAds);
        mAdView.loadAd(adRequest);
    }

    /**
     * Determine the adaptive banner's width, and the adaptive banner height based on the width.
     */
    private AdSize getAdSize()
    {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels are converted to density independent units, the unit the adaptive size expects:
        // 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Return the appropriate ad size.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Removes the banner for premium users, otherwise resumes it.
     */
    public void refreshAd()
    {
        try
        {
            // Nothing happens before a banner exists, so a user who turns premium before the first
            // load is handled by initAds instead.
            if (mAdView != null)
            {
                boolean isPremiumUser = Globals.isPremiumUser(activity);
                if (isPremiumUser)
                {
                    // After a purchase the banner is torn down on resume rather than paused.
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                }
                else
                {
                    mAdView.resume();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // ===============================================================
    // PRIVATE METHODS
    // ===============================================================

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (id == R.id.sServiceEnabled)
        {
            serviceEnabled = sServiceEnabled.isChecked();
            Globals.savePreferences("service_enabled", serviceEnabled, "preferences", activity);

            if (serviceEnabled)
            {
                Processor.startDisplayService(activity);
            }
            else
            {
                Processor.stopDisplayService(activity);
            }

            // The advanced options follow the service switch state, not whether the service
            // actually runs.
            refreshViews();
        }
        else
        if (id == R.id.sPersistentService)
        {
            // This choice is not saved; onCreate always resets it to true, so it lasts only for
            // the current activity instance.
            servicePersistent = sPersistentService.isChecked();
        }
        else
        if (id == R.id.sForceServiceScreenOff)
        {
            forceServiceScreenOff = sForceServiceScreenOff.isChecked();
            Globals.savePreferences("force_service_screen_off", forceServiceScreenOff, "preferences", activity);
        }
        else
        if (id == R.id.sIgnoreScreenTimeout)
        {
            ignoreScreenTimeout = sIgnoreScreenTimeout.isChecked();
            Globals.savePreferences("ignore_screen_timeout", ignoreScreenTimeout, "preferences", activity);
        }
        else
        if (id == R.id.sInCallEnabled)
        {
            setInCallEnabled(sInCallEnabled.isChecked());

        }
        else
        if (id == R.id.sOnlyInCallEnabled)
        {
            setOnlyInCallEnabled(sOnlyInCallEnabled.isChecked());
        }
        else
        if (id == R.id.sScreenLockedEnabled)
        {
            setScreenLockedEnabled(sScreenLockedEnabled.isChecked());
        }
    }

    /**
     * Sets the inCallEnabled param.
     *
     * @param enabled true if it's enabled.
     */
    private void setInCallEnabled(boolean enabled)
    {
        inCallEnabled = enabled;
        Globals.savePreferences("in_call_enabled", inCallEnabled, "preferences", activity);
        // Only in call can only be changed while in call is on; its stored value is kept when
        // disabled.
        sOnlyInCallEnabled.setEnabled(inCallEnabled);
    }

    /**
     * Sets the onlyInCallEnabled param.
     *
     * @param enabled true if it's enabled.
     */
    private void setOnlyInCallEnabled(boolean enabled)
    {
        onlyInCallEnabled = enabled;
        Globals.savePreferences("only_in_call_enabled", onlyInCallEnabled, "preferences", activity);
    }

    /**
     * Sets the screenLockedEnabled param.
     *
     * @param enabled true if it's enabled.
     */
    private void setScreenLockedEnabled(boolean enabled)
    {
        screenLockedEnabled = enabled;
        Globals.savePreferences("screen_locked_enabled", screenLockedEnabled, "preferences", activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    /**
     * Views initialization method.
     */
    private void initViews()
    {
        // Switches initialization.

        // Service on/off switch.
        sServiceEnabled = findViewById(R.id.sServiceEnabled);
        sServiceEnabled.setChecked(serviceEnabled);
        sServiceEnabled.setOnClickListener(this);

        // Persistent on/off switch.
        sPersistentService = findViewById(R.id.sPersistentService);
        sPersistentService.setChecked(servicePersistent);
        sPersistentService.setOnClickListener(this);

        // Forced screen off on/off switch.
        sForceServiceScreenOff = findViewById(R.id.sForceServiceScreenOff);
        sForceServiceScreenOff.setChecked(forceServiceScreenOff);
        sForceServiceScreenOff.setOnClickListener(this);

        // Ignore current screen timeout switch.
        sIgnoreScreenTimeout = findViewById(R.id.sIgnoreScreenTimeout);
        sIgnoreScreenTimeout.setChecked(ignoreScreenTimeout);
        sIgnoreScreenTimeout.setOnClickListener(this);

        // In call on/off switch.
        sInCallEnabled = findViewById(R.id.sInCallEnabled);
        sInCallEnabled.setChecked(inCallEnabled);
        sInCallEnabled.setOnClickListener(this);

        // Only in call on/off switch.
        sOnlyInCallEnabled = findViewById(R.id.sOnlyInCallEnabled);
        sOnlyInCallEnabled.setChecked(onlyInCallEnabled);
        // Mirrors setInCallEnabled so the dependent switch starts in the right enabled state.
        sOnlyInCallEnabled.setEnabled(inCallEnabled);
        sOnlyInCallEnabled.setOnClickListener(this);

        // Screen locked on/off switch.
        sScreenLockedEnabled = findViewById(R.id.sScreenLockedEnabled);
        sScreenLockedEnabled.setChecked(screenLockedEnabled);
        sScreenLockedEnabled.setOnClickListener(this);

        // View initializations.
        vAdvanced = findViewById(R.id.vAdvanced);

        refreshViews();
    }

    /**
     * Views refresh method.
     */
    private void refreshViews()
    {
        // When service is disabled, the advanced options are made invisible but still occupy
        // their space.
        vAdvanced.setVisibility(serviceEnabled ?
            View.VISIBLE :
            View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshAd();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Send to SAW settings since we need that permission.
        sendToSystemAlertWindowSettings();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // We'll not allow this Activity to stay hanging in the background if we're running the
        // DisplayService.
        if (DisplayService.isRunning()) {
            finish();
        }
    }

    /**
     * Sends the user to grant the System Alert Window permission, since we need it in order
     * to operate.
     */
    private void sendToSystemAlertWindowSettings()
    {
        try
        {
            // If the android can resolve the Manage overlay permission intent and we do not have
            // permission by now, then we send the user straight to the dedicated activity. However,
            // if the android cannot resolve the Manage overlay permission intent, then we "blindly"
            // take the risk and go forward.
            if (canSettingsManageOverlayPermissionIntentBeHandled)
            {
                if (!Globals.canDrawOverlays(activity))
                {
                    Bundle b = new Bundle();
                    b.putString("WELCOME_CONTEXT", "WELCOME");
                    Globals.startGenericActivity(activity, b, Intent.FLAG_ACTIVITY_NEW_TASK, SystemAlertWindowPermissionActivity.class);

                    // This activity finishes so the permission screen replaces it instead of
                    // stacking over it.
                    finish();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // ===============================================================
    // MENU RELATED
    // ===============================================================

    /**
     * Menu creation method.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Load the menu from XML.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        MenuItem itemGoPremium = menu.findItem(R.id.goPremium);
        MenuItem changeConsent = menu.findItem(R.id.changeConsent);

        boolean isPremiumUser = Globals.isPremiumUser(this);
        boolean isRequestInEeaOrUnknown = Globals.isRequestLocationInEeaOrUnknown(this);

        itemGoPremium.setTitle(isPremiumUser ? R.string.premium_user : R.string.go_premium);
        // The consent item is offered only where consent applies and ads are shown.
        changeConsent.setVisible(isRequestInEeaOrUnknown && !isPremiumUser);

        return true;
    }

    /**
     * Menu items click listener.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Bundle b = new Bundle();

        int itemId = item.getItemId();

        if (itemId == android.R.id.home)
        {
            finish();
        }
        else
        if (itemId == R.id.privacyPolicy)
        {
            // Launch Privacy Policy website.
            if (Globals.isConnected(activity))
            {
                Globals.startExternalActivity("https://developer-blog.example/p/privacy-policy-general.html", Intent.ACTION_VIEW, activity);
            }
            else
            {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        }
        else
        if (itemId == R.id.termsAndConditions)
        {
            // Launch Terms and Conditions website.
            if (Globals.isConnected(activity))
            {
                Globals.startExternalActivity("https://developer-blog.example/p/terms-and-conditions.html", Intent.ACTION_VIEW, activity);
            }
            else
            {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        }
        else
        if (itemId == R.id.changeConsent)
        {
            // Show the consent form again.
            displayConsentForm();
        }
        else
        if (itemId == R.id.help)
        {
            // Display Help dialog.
            b.putString("HELP_TITLE", res.getString(R.string.app_name));
            b.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
            b.putString("HELP_TROUBLESHOOTING_LINK", "https://developer-blog.example/p/troubleshooting-general.html");
            b.putString("HELP_TUTORIALS_PLAYLIST_LINK", "https://youtube.com/playlist?list=PLACEHOLDER_PLAYLIST_ID");

            Globals.startGenericActivity(activity, b, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
        }
        else
        if (itemId == R.id.overlaySettings)
        {
            // Open system settings
            if (canSettingsManageOverlayPermissionIntentBeHandled && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
            {
                Intent manageOverlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(manageOverlayPermissionIntent);
            }
        }
        else
        if (itemId == R.id.troubleshooting)
        {
            // Switch on Troubleshooting activity.
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, TroubleshootingActivity.class);
        }
        else
        if (itemId == R.id.goPremium)
        {
            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
        }
        else
        if (itemId == R.id.rate)
        {
            // Launch rate this in the Play store.
            if (Globals.isConnected(activity))
            {
                Globals.startExternalActivity("market://details?id=com.belrorio.alwaysondisplay", Intent.ACTION_VIEW, activity);
            }
            else
            {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        }
        else
        if (itemId == R.id.share)
        {
            // Share this app's store link.
            Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.alwaysondisplay", activity);
        }
        else
        if (itemId == R.id.moreApps)
        {
            // Launch More titles inside the Play store.
            if (Globals.isConnected(activity))
            {
                Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=PLACEHOLDER_DEVELOPER_ID", Intent.ACTION_VIEW, activity);
            }
            else
            {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        }
        else
        if (itemId == R.id.emailSupport)
        {
            // Start an email intent.
            if (Globals.isConnected(activity))
            {
                String[] recipients = {"support@app-developer.example"};
                String emailSubject = Globals.getSupportEmailSubject(activity);
                String emailContent = "";
                Globals.startEmailActivity(activity, recipients, emailSubject, emailContent);
            }
            else
            {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        }

        // Returning false even for handled items lets the system pass the selection on to other
        // handlers.
        return false;
    }

    /**
     * Starts the premium IAP activity.
     *
     * @param messageTitle  The title of the popup.
     * @param message       The message of the popup.
     */
    public void startPremiumActivity(String messageTitle, String message)
    {
        Bundle b = new Bundle();
        // Convey the correct message to the PremiumActivity
        b.putString("PREMIUM_TITLE", messageTitle);
        b.putString("PREMIUM_MESSAGE", message);

        // Start the premium activity.
        Globals.startGenericActivity(activity, b, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    // ===============================================================
    // HELPERS
    // ===============================================================

    /**
     * Releases the resources held by the activity.
     */
    @Override
    public void releaseResources()
    {
        // 1) Stop display service unless it's placed as persistent.
        if (!servicePersistent)
        {
            Processor.stopDisplayService(this);
        }

        // 2) Close billing connection if active.
        endBillingConnection();

        // 3) Destroy the banner if active.
        if (mAdView != null)
            mAdView.destroy();
    }
}
