/*
 * Drives the troubleshooting, help and overlay-permission screens under Robolectric by clicking
 * their rows, then checks texts, icons, visibilities and the intents each click starts. The
 * helpers click a view and pop the next started activity that the shadow application recorded, so
 * intents are read in the order they were started. The help screen is opened either with the
 * intent the troubleshooting help row produced or with a hand-built intent carrying extras. The
 * permission test switches the shadowed overlay setting around a pause and resume to see the
 * screen hand over to MainActivity.
 */
package com.belrorio.alwaysondisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the oldest started intent not yet read, which is the click's own intent only while
     * every earlier start has been consumed; if nothing was started it is null.
     */
    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The drawable's shadow keeps the resource id it was created from, so icons are compared by id
     * rather than by pixels.
     */
    private int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private HelpActivity openHelpFromTroubleshooting() {
        TroubleshootingActivity troubleshooting = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        // Starting HelpActivity with the intent the help row produced checks that the extras set
        // on the troubleshooting screen really reach the help screen.
        return Robolectric.buildActivity(HelpActivity.class, click(troubleshooting, R.id.vWelcomeHelp)).setup().get();
    }

    @Test
    public void troubleshootingShowsItsTextsAndActsOnItsRows() {
        TroubleshootingActivity activity = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        assertEquals(app.getString(R.string.troubleshooting_title), text(activity, R.id.tWelcomeTitle));
        assertEquals(app.getString(R.string.troubleshooting_message), text(activity, R.id.tWelcomeMessage));
        assertEquals(app.getString(R.string.check_action), text(activity, R.id.tWelcomeAction));
        // The mipmap id is looked up by name at run time, so the check holds whatever id the build
        // gives that icon.
        assertEquals(app.getResources().getIdentifier("ic_build_white_48dp", "mipmap", app.getPackageName()), imageOf(activity, R.id.iWelcomeIndicator));

        Intent help = click(activity, R.id.vWelcomeHelp);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(app.getString(R.string.app_help_info), help.getStringExtra("HELP_DETAIL"));

        Intent appInfo = click(activity, R.id.vWelcomeAction);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:com.belrorio.alwaysondisplay", appInfo.getDataString());
        // The action row both opens the app details screen and finishes the troubleshooting
        // screen.
        assertTrue(activity.isFinishing());

        // A fresh activity is needed here because the first one is already finishing.
        TroubleshootingActivity closed = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        closed.findViewById(R.id.vClose).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void helpShowsItsExtrasAndOpensItsRows() {
        HelpActivity help = openHelpFromTroubleshooting();
        assertEquals(app.getString(R.string.app_name), text(help, R.id.tHelpTitle));
        assertEquals(app.getString(R.string.app_help_info), text(help, R.id.tHelpDetail));

        assertEquals("https://help.example/p/troubleshooting-general.html", click(help, R.id.vHelpTroubleshooting).getDataString());
        assertEquals("https://youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID", click(help, R.id.vHelpTutorials).getDataString());
        // The started intent carries the email intent in EXTRA_INTENT, as a chooser intent does,
        // so the action and subject are read from the inner intent.
        Intent email = ((Intent) click(help, R.id.vHelpSupport).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Always On Display (2.2)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, click(help, R.id.vHelpPermissions).getAction());
        help.findViewById(R.id.vClose).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpHidesTheRowsWhoseLinkIsEmpty() {
        // The title is empty and only the tutorials link is given, so title, detail and the rows
        // without a link are expected to be GONE while tutorials stays visible.
        Intent intent = new Intent(app, HelpActivity.class)
                .putExtra("HELP_TITLE", "")
                .putExtra("HELP_TUTORIALS_PLAYLIST_LINK", "https://youtube.com/playlist");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(View.GONE, help.findViewById(R.id.tHelpTitle).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.tHelpDetail).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.vHelpTroubleshooting).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.vHelpPermissions).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.vHelpTutorials).getVisibility());
    }

    @Test
    public void permissionScreenOpensOverlaySettingsAndLeadsBackOnceGranted() {
        // Denying the permission before setup keeps the screen open on its prompt instead of
        // moving straight on.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<SystemAlertWindowPermissionActivity> controller =
                Robolectric.buildActivity(SystemAlertWindowPermissionActivity.class).setup();
        SystemAlertWindowPermissionActivity activity = controller.get();
        assertEquals(app.getString(R.string.overlay_permission_title), text(activity, R.id.tWelcomeTitle));

        Intent settings = click(activity, R.id.vWelcomeAction);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.belrorio.alwaysondisplay", settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // Pause then resume runs onResume again, where the now-granted permission is expected to
        // start MainActivity and finish this screen.
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
