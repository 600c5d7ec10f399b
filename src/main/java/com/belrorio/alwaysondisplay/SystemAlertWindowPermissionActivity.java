/*
 * Reuses the troubleshooting screen with overlay-permission texts. Its action button opens the
 * system screen where this app can be allowed to draw over other apps. Every return to the
 * foreground checks the grant again, and once it is given the activity opens MainActivity in a new
 * task and closes itself.
 */
package com.belrorio.alwaysondisplay;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.belrorio.alwaysondisplay.util.Globals;

/**
 * Asks for the draw-over-apps permission on the troubleshooting screen's layout, and leads back to
 * the main screen once it is granted.
 */
public class SystemAlertWindowPermissionActivity extends TroubleshootingActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// The check sits in onResume rather than onCreate so that the grant is seen when the user
		// comes back from the system settings screen.
		if (Globals.canDrawOverlays(this)) {
			Globals.startGenericActivity(this, null, Intent.FLAG_ACTIVITY_NEW_TASK, MainActivity.class);
			finish();
		}
	}

	@Override
	protected void refreshViews() {
		super.refreshViews();
		tWelcomeTitle.setText(res.getString(R.string.overlay_permission_title));
		tWelcomeMessage.setText(res.getString(R.string.overlay_permission_message));
		tWelcomeAction.setText(res.getString(R.string.overlay_permission_action));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.vWelcomeAction) {
			// The package: URI points the settings screen at this app rather than at the full
			// list.
			Globals.startExternalActivity("package:" + getPackageName(), Settings.ACTION_MANAGE_OVERLAY_PERMISSION, this);
		} else {
			super.onClick(v);
		}
	}
}
