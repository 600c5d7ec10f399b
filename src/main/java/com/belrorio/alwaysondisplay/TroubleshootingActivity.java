/*
 * Shows a troubleshooting screen built on the permission layout and fills it with troubleshooting
 * texts and icons each time the activity resumes. One clickable view passes this package name to
 * Globals.openAppInfo and closes the screen. A second starts HelpActivity with a title, a detail
 * text and two link extras, and a third simply closes. The activity holds nothing to release, so
 * its cleanup hook is empty.
 */
package com.belrorio.alwaysondisplay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.alwaysondisplay.util.Globals;

public class TroubleshootingActivity extends Activity implements View.OnClickListener, ActivityDynamics {
	
	private Activity activity;
	Resources res;
	
	View vWelcome;
	ImageView iWelcomeIndicator, iWelcomeActionIndicator;
	TextView tWelcomeTitle, tWelcomeMessage, tWelcomeSuggestion, tWelcomeAction;
	View vWelcomeAction, vWelcomeHelp;
	ImageButton vClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the activity_permission layout; refreshViews overwrites its title, message,
		// suggestion and action texts.
		setContentView(R.layout.activity_permission);
		
		activity = this;
	    res = getResources();
		
	    initViews();
	}

	@Override
	protected void onResume() {
	    super.onResume();
		// Drawing in onResume repaints the screen each time the activity returns to the
		// foreground.
		refreshViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}
	
	private void initViews() {
		vWelcome = findViewById(R.id.vWelcome);
		iWelcomeIndicator = findViewById(R.id.iWelcomeIndicator);
		tWelcomeTitle = findViewById(R.id.tWelcomeTitle);
		tWelcomeMessage = findViewById(R.id.tWelcomeMessage);
		tWelcomeSuggestion = findViewById(R.id.tWelcomeSuggestion);
		vWelcomeAction = findViewById(R.id.vWelcomeAction);
		vWelcomeAction.setOnClickListener(this);
		iWelcomeActionIndicator = findViewById(R.id.iWelcomeActionIndicator);
		tWelcomeAction = findViewById(R.id.tWelcomeAction);
		vWelcomeHelp = findViewById(R.id.vWelcomeHelp);
		vWelcomeHelp.setOnClickListener(this);
		vClose = findViewById(R.id.vClose);
		vClose.setOnClickListener(this);
	}
	
	protected void refreshViews() {
		vWelcome.setBackgroundColor(res.getColor(R.color.blue_500));
		// Icons are looked up by name in the mipmap type; getIdentifier yields 0 when the name is
		// not found.
		iWelcomeIndicator.setImageResource(res.getIdentifier("ic_build_white_48dp", "mipmap", getPackageName()));
		tWelcomeTitle.setText(res.getString(R.string.troubleshooting_title));
		tWelcomeMessage.setText(res.getString(R.string.troubleshooting_message));
		tWelcomeSuggestion.setText(res.getString(R.string.permissions_info));
		tWelcomeAction.setText(res.getString(R.string.check_action));
		iWelcomeActionIndicator.setImageResource(res.getIdentifier("ic_touch_app_black_36dp", "mipmap", getPackageName()));
	}

	@Override
	public void onClick(View v) {
		// Only the help branch fills this bundle; the other branches ignore it.
		Bundle extras = new Bundle();
		int id = v.getId();
		if (id == R.id.vWelcomeAction) {
			Globals.openAppInfo(activity, "com.belrorio.alwaysondisplay");
			// The screen closes right after the app-info call, so the user does not land back
			// here.
			finish();
		} else if (id == R.id.vWelcomeHelp) {
			extras.putString("HELP_TITLE", res.getString(R.string.app_name));
			extras.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
			extras.putString("HELP_TROUBLESHOOTING_LINK", "https://help.example/p/troubleshooting-general.html");
			extras.putString("HELP_TUTORIALS_PLAYLIST_LINK", "https://youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID");
			// FLAG_ACTIVITY_NEW_TASK is passed on to Globals.startGenericActivity; unlike the
			// other two branches, this one leaves the troubleshooting screen open.
			Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
		} else if (id == R.id.vClose) {
			finish();
		}
	}

	@Override
	public void releaseResources() {
	}
}
