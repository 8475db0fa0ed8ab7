/*
 * Collects the app version name, the device manufacturer, product and model, the API level and an
 * optional "message" extra into one text, then shows a non-cancellable dialog that offers to email
 * it. onCreate must finish building message before onPostCreate hands it to the send button's
 * listener.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.dialogs.HelpAlertDialogFragment;

public class HelpActivity extends Activity {

    private String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // The field is reset here, not appended to, so the details start below four empty lines in
        // the email body.
        message = "\n\n\n\n";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            message += "\nVersion: " + version;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }

        message += "\n" + Build.MANUFACTURER + " (" + Build.PRODUCT + " - " + Build.MODEL + ")";
        message += "\nApi: " + Build.VERSION.SDK_INT;

        if (bundle != null && bundle.containsKey("message")) {
            String extraMessage = bundle.getString("message");
            message += "\n" + extraMessage;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The dialog is shown in onPostCreate, after onCreate has built message. It cannot be
        // cancelled and either button finishes the activity, so nothing stays behind it.
        HelpAlertDialogFragment helpAlertDialogFragment = new HelpAlertDialogFragment(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                String aEmailList[] = {"help@launcher.example"};
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.notificationCollectionFailedTitle));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        helpAlertDialogFragment.setCancelable(false);
        // Any dialog already under the tag is removed first, so the show below never adds a second
        // one under the same tag.
        Fragment previous = getFragmentManager().findFragmentByTag("dialog");
        if (previous != null) {
            getFragmentManager().beginTransaction().remove(previous).commit();
        }
        helpAlertDialogFragment.show(getFragmentManager(), "dialog");
    }
}
