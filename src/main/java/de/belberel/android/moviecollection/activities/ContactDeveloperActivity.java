package de.belberel.android.moviecollection.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.util.AppSettings;

/**
 * Opened from the drawer: hands a mail to the developer, with the app name and version as the
 * subject, to a mail app of the user's choice, and closes again. It shows nothing itself.
 */
public class ContactDeveloperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.contact_developer_address)));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + AppSettings.appVersion);
        startActivity(Intent.createChooser(mailIntent, getString(R.string.drawer_contact)));
        finish();
    }
}
