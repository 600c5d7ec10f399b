/*
 * Shows a help screen whose title, detail text and link rows come from intent extras, and routes
 * clicks to a link viewer, a support email, the app's system info page, or closing. onCreate must
 * set the content view and run initViews before it reads the extras, because that step writes into
 * the views initViews looks up. When the intent or its extras are null, the views keep their
 * layout state and the string fields stay null.
 */
package com.belrorio.alwaysondisplay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrorio.alwaysondisplay.util.Globals;

public class HelpActivity extends Activity implements View.OnClickListener, ActivityDynamics {
    public static final String TAG = "HelpActivity";

    /**
     * Holds this instance, passed as the Context for the Globals helpers in onClick.
     */
    private Activity activity;
    Resources res;
    ImageButton vClose;
    TextView tHelpTitle, tHelpDetail;
    View vHelpTroubleshooting, vHelpSupport, vHelpTutorials, vHelpPermissions;
    /**
     * Set only from extras in onCreate; onClick reads the two links later, so without extras it
     * passes null to the Globals calls.
     */
    String helpTitle, helpDetail, helpTroubleshootingLink, helpTutorialsPlaylistLink;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.activity_help );

        activity = this;
        res = getResources();

        initViews();

        Intent intent = getIntent();

        if( intent != null ) {
            Bundle extras = intent.getExtras();

            if( extras != null ) {
                // The two-argument getString falls back to the app name when the key is absent or
                // maps to null.
                helpTitle = extras.getString( "HELP_TITLE", res.getString( R.string.app_name ) );
                helpDetail = extras.getString( "HELP_DETAIL", "" );
                helpTroubleshootingLink = extras.getString( "HELP_TROUBLESHOOTING_LINK", "" );
                helpTutorialsPlaylistLink = extras.getString( "HELP_TUTORIALS_PLAYLIST_LINK", "" );

                tHelpDetail.setText( helpDetail );
                tHelpDetail.setVisibility( Globals.isValidValue( helpDetail ) ? View.VISIBLE : View.GONE );
                tHelpTitle.setText( helpTitle );
                tHelpTitle.setVisibility( Globals.isValidValue( helpTitle ) ? View.VISIBLE : View.GONE );
                vHelpTroubleshooting.setVisibility( Globals.isValidValue( helpTroubleshootingLink ) ? View.VISIBLE : View.GONE );
                // The permissions row uses the troubleshooting link's check, so the two rows show
                // or hide together.
                vHelpPermissions.setVisibility( Globals.isValidValue( helpTroubleshootingLink ) ? View.VISIBLE : View.GONE );
                vHelpTutorials.setVisibility( Globals.isValidValue( helpTutorialsPlaylistLink ) ? View.VISIBLE : View.GONE );
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    /**
     * Registers this activity as the click listener of all five interactive views, which is what
     * lets onClick dispatch on view id.
     */
    private void initViews() {
        /** text-views */
        tHelpTitle = findViewById( R.id.tHelpTitle );
        tHelpDetail = findViewById( R.id.tHelpDetail );

        /** views */
        vHelpTroubleshooting = findViewById( R.id.vHelpTroubleshooting );
        vHelpTroubleshooting.setOnClickListener( this );

        vHelpSupport = findViewById( R.id.vHelpSupport );
        vHelpSupport.setOnClickListener( this );

        vHelpTutorials = findViewById( R.id.vHelpTutorials );
        vHelpTutorials.setOnClickListener( this );

        vHelpPermissions = findViewById( R.id.vHelpPermissions );
        vHelpPermissions.setOnClickListener( this );
        /** close button */
        vClose = findViewById( R.id.vClose );
        vClose.setOnClickListener( this );
    }

    @Override
    public void onClick( View v ) {
        // Clicks are told apart by view id alone; an id matching none of the branches does
        // nothing.
        int vID = v.getId();

        if( vID == R.id.vHelpTroubleshooting )
            Globals.startExternalActivity( helpTroubleshootingLink, Intent.ACTION_VIEW, activity );
        else if( vID == R.id.vHelpSupport )
            Globals.startEmailActivity( activity, new String[] { "helpdesk@contact.example" }, Globals.getSupportEmailSubject( activity ), "" );
        else if( vID == R.id.vHelpTutorials )
            Globals.startExternalActivity( helpTutorialsPlaylistLink, Intent.ACTION_VIEW, activity );
        else if( vID == R.id.vHelpPermissions )
            Globals.openAppInfo( activity, "com.belrorio.alwaysondisplay" );
        else if( vID == R.id.vClose )
            finish();
    }

    @Override
    public void releaseResources() {
        /** do nothing */
    }
}
