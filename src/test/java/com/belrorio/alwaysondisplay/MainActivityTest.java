/*
 * Runs MainActivity under Robolectric and checks its behaviour against stored preferences: the
 * one-time handoff to troubleshooting, what the service and option switches write, the
 * overlay-permission redirect, each toolbar menu item, the offline toast, and the consent and
 * premium rules for the banner ad. DisplayService's static flags outlive each test, so they are
 * reset afterwards. The launch helper drops activities started during setup, so each test sees
 * only the launches it causes.
 */
package com.belrorio.alwaysondisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.belrorio.alwaysondisplay.service.DisplayService;
import com.belrorio.alwaysondisplay.util.Constants;
import com.belrorio.alwaysondisplay.util.Globals;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetService() {
        DisplayService.isRunning = false;
        DisplayService.isStoppedByUser = false;
    }

    private SharedPreferences prefs() {
        // The file named "preferences" holds the first-access, service, option and region keys,
        // and the tests read it here directly.
        return app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private void setPremium(boolean premium) {
        // Premium status is read from this boolean, stored under the premium SKU key in the in-app
        // preferences file.
        Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, premium, Constants.INAPP_XML_FILENAME, app);
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup can start TroubleshootingActivity on a first launch. Clearing the queue keeps that
        // launch from being taken for one the test caused.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private Intent clickMenu(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        // Idling lets work posted by the click run before the started activity is read. Null means
        // the item launched nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstLaunchOpensTroubleshootingOnceThenShowsStoredSwitches() {
        // On a fresh install the first launch hands off to troubleshooting and records
        // first_access_made.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(TroubleshootingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean("first_access_made", false));
        assertEquals(first.getString(R.string.app_name), ((Toolbar) first.findViewById(R.id.tTopBar)).getTitle());

        // commit writes synchronously, so the second activity already reads the new value during
        // its setup.
        prefs().edit().putBoolean("force_service_screen_off", true).commit();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With first_access_made already true, no troubleshooting launch follows.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(((Switch) second.findViewById(R.id.sForceServiceScreenOff)).isChecked());
        // ignore_screen_timeout was never written yet shows as checked, so its switch defaults to
        // on.
        assertTrue(((Switch) second.findViewById(R.id.sIgnoreScreenTimeout)).isChecked());
        assertFalse(((Switch) second.findViewById(R.id.sServiceEnabled)).isChecked());
        // While the service is off, the advanced options are INVISIBLE rather than GONE, so they
        // keep their space in the layout.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.vAdvanced).getVisibility());
    }

    @Test
    public void serviceSwitchStartsAndStopsTheServiceAndShowsTheAdvancedOptions() {
        MainActivity activity = launch();
        // performClick toggles the switch and fires its listener, as a real tap would.
        activity.findViewById(R.id.sServiceEnabled).performClick();
        assertTrue(prefs().getBoolean("service_enabled", false));
        assertEquals(DisplayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vAdvanced).getVisibility());

        activity.findViewById(R.id.sServiceEnabled).performClick();
        assertFalse(prefs().getBoolean("service_enabled", true));
        assertEquals(DisplayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Turning the service off stops it and marks the stop as the user's. That flag is the one
        // the @After method resets.
        assertTrue(DisplayService.isStoppedByUser);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.vAdvanced).getVisibility());
    }

    @Test
    public void optionSwitchesAreStoredAndInCallGatesOnlyInCall() {
        MainActivity activity = launch();
        Switch onlyInCall = activity.findViewById(R.id.sOnlyInCallEnabled);
        // Only-in-call starts disabled because in-call is off by default, and it is enabled as
        // soon as in-call is turned on.
        assertFalse(onlyInCall.isEnabled());
        activity.findViewById(R.id.sInCallEnabled).performClick();
        assertTrue(onlyInCall.isEnabled());
        onlyInCall.performClick();
        // Each switch is tapped once from its default, so every stored value is the opposite of
        // that default. That is why ignore_screen_timeout ends false.
        activity.findViewById(R.id.sForceServiceScreenOff).performClick();
        activity.findViewById(R.id.sIgnoreScreenTimeout).performClick();
        activity.findViewById(R.id.sScreenLockedEnabled).performClick();
        assertTrue(prefs().getBoolean("in_call_enabled", false));
        assertTrue(prefs().getBoolean("only_in_call_enabled", false));
        assertTrue(prefs().getBoolean("force_service_screen_off", false));
        assertFalse(prefs().getBoolean("ignore_screen_timeout", true));
        assertTrue(prefs().getBoolean("screen_locked_enabled", false));

        // Turning in-call off again disables only-in-call but leaves it checked rather than
        // clearing it.
        activity.findViewById(R.id.sInCallEnabled).performClick();
        assertFalse(onlyInCall.isEnabled());
        assertTrue(onlyInCall.isChecked());
    }

    @Test
    public void persistentSwitchLastsForTheActivityOnly() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.sPersistentService).performClick();
        // Destroying the activity stops DisplayService. A fresh activity then shows the switch
        // checked whatever the tap did, so the change is not stored.
        controller.pause().stop().destroy();
        assertEquals(DisplayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(((Switch) launch().findViewById(R.id.sPersistentService)).isChecked());
    }

    @Test
    public void withoutOverlayPermissionItOpensThePermissionScreenAndFinishes() {
        // Registers a settings activity that answers the overlay-permission intent with this
        // package's URI, then denies the permission itself.
        Intent overlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "OverlaySettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(overlay, settings);
        ShadowSettings.setCanDrawOverlays(false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SystemAlertWindowPermissionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("WELCOME", started.getStringExtra("WELCOME_CONTEXT"));
        assertTrue(activity.isFinishing());
        // The activity finishes before the first-access step, so first_access_made is never
        // written.
        assertFalse(prefs().contains("first_access_made"));
    }

    @Test
    public void menuItemsOpenTheirScreensAndLinks() {
        MainActivity activity = launch();
        // Each link item launches an intent whose data is the target address, and clickMenu
        // returns that intent.
        assertEquals("https://developer-blog.example/p/privacy-policy-general.html", clickMenu(activity, R.id.privacyPolicy).getDataString());
        assertEquals("https://developer-blog.example/p/terms-and-conditions.html", clickMenu(activity, R.id.termsAndConditions).getDataString());
        assertEquals("market://details?id=com.belrorio.alwaysondisplay", clickMenu(activity, R.id.rate).getDataString());
        assertEquals("https://play.google.com/store/apps/dev?id=PLACEHOLDER_DEVELOPER_ID", clickMenu(activity, R.id.moreApps).getDataString());
        // Share and email arrive as wrapper intents, and the actual send intent is read from
        // EXTRA_INTENT.
        Intent share = clickMenu(activity, R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent email = clickMenu(activity, R.id.emailSupport);
        assertEquals(Intent.ACTION_SENDTO, ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent help = clickMenu(activity, R.id.help);
        // The help and premium screens receive their texts through string extras.
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(activity.getString(R.string.app_help_info), help.getStringExtra("HELP_DETAIL"));
        assertEquals(TroubleshootingActivity.class.getName(), clickMenu(activity, R.id.troubleshooting).getComponent().getClassName());
        Intent premium = clickMenu(activity, R.id.goPremium);
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(activity.getString(R.string.go_premium_be_happy), premium.getStringExtra("PREMIUM_TITLE"));
        // No settings screen can grant the overlay permission here, so the item opens nothing.
        assertNull(clickMenu(activity, R.id.overlaySettings));
    }

    @Test
    public void linksSayNotOnlineWhenOffline() {
        MainActivity activity = launch();
        // A null active network makes the app treat itself as offline, so each link item shows the
        // not_online toast and launches nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int item : new int[] {R.id.privacyPolicy, R.id.termsAndConditions, R.id.rate, R.id.moreApps, R.id.emailSupport}) {
            // Toasts are reset for each item so the assertion sees only the toast from this click.
            ShadowToast.reset();
            assertNull(clickMenu(activity, item));
            assertEquals(activity.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void changeConsentShowsOnlyForFreeUsersWhereConsentApplies() {
        Menu menu = ((Toolbar) launch().findViewById(R.id.tTopBar)).getMenu();
        // In the default state a free user sees change-consent and the go-premium title.
        assertTrue(menu.findItem(R.id.changeConsent).isVisible());
        assertEquals(app.getString(R.string.go_premium), menu.findItem(R.id.goPremium).getTitle());

        setPremium(true);
        // After premium is stored, a new launch hides change-consent and renames the premium item
        // to mark the user as premium.
        menu = ((Toolbar) launch().findViewById(R.id.tTopBar)).getMenu();
        assertFalse(menu.findItem(R.id.changeConsent).isVisible());
        assertEquals(app.getString(R.string.premium_user), menu.findItem(R.id.goPremium).getTitle());

        setPremium(false);
        // A free user whose is_eea_or_unknown is stored as false also loses change-consent.
        Globals.savePreferences("is_eea_or_unknown", false, "preferences", app);
        menu = ((Toolbar) launch().findViewById(R.id.tTopBar)).getMenu();
        assertFalse(menu.findItem(R.id.changeConsent).isVisible());
    }

    @Test
    public void nonPersonalizedConsentLoadsTheBannerWhichGoesAfterAPurchase() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        clickMenu(activity, R.id.changeConsent);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Item 1 of the consent dialog picks non-personalized ads, and item 2, used in the next
        // test, leads to the premium screen.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ConsentStatus.NON_PERSONALIZED, com.belrorio.alwaysondisplay.util.AdsHelper.getConsentStatus(activity));
        FrameLayout container = activity.findViewById(R.id.ad_view_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The banner is the container's first child and uses the main banner ad unit from
        // resources.
        AdView banner = (AdView) container.getChildAt(0);
        assertEquals(activity.getString(R.string.ads_main_banner_id), banner.getAdUnitId());

        setPremium(true);
        // Going through pause and resume is enough for the stored premium flag to remove the
        // banner and collapse its container to GONE.
        controller.pause().resume();
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void adFreeConsentOpensPremium() {
        MainActivity activity = launch();
        clickMenu(activity, R.id.changeConsent);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void initAdsAsksConsentOnlyForFreeUsers() {
        MainActivity activity = launch();
        setPremium(true);
        activity.initAds();
        // A null latest dialog means no dialog was shown anywhere in this test, setup included.
        assertNull(ShadowAlertDialog.getLatestDialog());
        // For a premium user, initAds hides the ad container and asks nothing.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_container).getVisibility());

        setPremium(false);
        // The same call for a free user opens the consent dialog.
        activity.initAds();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
