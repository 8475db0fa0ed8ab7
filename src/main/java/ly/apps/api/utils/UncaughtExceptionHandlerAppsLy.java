/*
 * Records app crashes and offers to email the report in a later session. Once init has installed
 * it as the default handler, a crash sets a force_close flag in shared preferences, writes device
 * details and the stack trace to one file in the app's external files, then passes the crash on to
 * the previous handler. Next session, hadForceCloseInLastSession checks that flag and the
 * resources. showDialog clears the flag and can send the stored report through an ACTION_SEND
 * intent. contextUtils must be injected before init or any other method is used.
 */
package ly.apps.api.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import ly.apps.api.services.ContextUtils;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class UncaughtExceptionHandlerAppsLy implements Thread.UncaughtExceptionHandler {

    /**
     * Preferences file that holds the force_close flag across process restarts.
     */
    public static String APPLICATION_PREFERENCES = "app_apps_ly";

    /**
     * A fixed name, so each crash overwrites the last report and only one is ever kept.
     */
    public static String FILENAME_ERROR = "stack-appsly.stacktrace";


    @Inject
    ContextUtils contextUtils;

    /**
     * Previous default handler; every crash is passed on to it after the report is written.
     */
    Thread.UncaughtExceptionHandler originalHandler;

    public UncaughtExceptionHandlerAppsLy() {

    }

    public void init() {
        this.originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is installed only when a previous default exists, so the hand-off at the end
        // of uncaughtException has a target.
        if (this.originalHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override

    public void uncaughtException(Thread thread, Throwable throwable) {
        // Recorded before the report is built, so the next session sees the crash even when no
        // report file gets written.
        setFinishForceClose(contextUtils.getContext(), true);
        StringBuilder sb = new StringBuilder();

        sb.append("PackageName: " + contextUtils.getContext().getPackageName());
        try {
            // If the package lookup fails, the report simply has no version line.
            sb.append("\rVersion application: " + contextUtils.getContext().getPackageManager().getPackageInfo(contextUtils.getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sb.append("\rPhone model: " + Build.MODEL);
        sb.append("\rAndroid version: " + Build.VERSION.RELEASE);
        sb.append("\rAndroid device: " + Build.DEVICE);
        sb.append("\rAndroid board: " + Build.BOARD);
        sb.append("\rManufacturer: " + Build.MANUFACTURER);

        // Report lines are separated by \r; getErrors reads them back with readLine, which also
        // splits on \r, and rejoins them with \n.
        sb.append("\r--------------------------------------\r");

        sb.append(Log.getStackTraceString(throwable));

        String fName = Calendar.getInstance().getTime().getMonth() + "_" + Calendar.getInstance().getTime().getDay() + "_" + Calendar.getInstance().getTime().getYear() + "___" + Calendar.getInstance().getTime().getHours() + "_" + Calendar.getInstance().getTime().getMinutes() + "_" + Calendar.getInstance().getTime().getSeconds();

// Save on external storage
        try {

            FileWriter fw = new FileWriter(new File(contextUtils.getContext().getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), "/" + FILENAME_ERROR));
            BufferedWriter out = new BufferedWriter(fw);

            String s = sb.toString();
            out.write(s);
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }


        // Hands the crash on so the platform's normal crash handling still runs.
        this.originalHandler.uncaughtException(thread, throwable);
    }


    public String getErrors(Context cnt) {

        try {
            String s = "";

            // Same path that uncaughtException writes to; if no crash was ever recorded the file
            // is missing and "" is returned.
            BufferedReader input = new BufferedReader(new FileReader(cnt.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS) + "/" + FILENAME_ERROR));
            String line;

            while ((line = input.readLine()) != null) {
                s += line + "\n";
            }

            input.close();

            return s;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean hasConfiguredEmails() {
        return contextUtils.getStringResource("uncaught_errors_address") != null;
    }

    public boolean hadForceCloseInLastSession() {
        // All three must hold: an address resource, the send_uncaught_errors switch, and the
        // stored flag. A missing flag counts as false.
        return hasConfiguredEmails() && contextUtils.getBooleanResource("send_uncaught_errors") && getFinishForceClose(contextUtils.getContext());
    }

    public void showDialog(final FragmentActivity activity, DialogInterface.OnClickListener negativeButtonListener) {
        // Cleared before showing, so the prompt appears once per crash whichever button is
        // pressed.
        setFinishForceClose(contextUtils.getContext(), false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(contextUtils.getStringResource("uncaughtErrorTitle"));

        builder.setMessage(contextUtils.getStringResource("uncaughtErrorMessage"));

        builder.setPositiveButton(contextUtils.getStringIdentifier("ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.finish();
                sendLastCrash(activity);
            }
        });

        builder.setNegativeButton(contextUtils.getStringIdentifier("cancel"), negativeButtonListener);

        builder.create();

        builder.show();
    }


    public void sendLastCrash(Activity cnt) {
        String emails = contextUtils.getStringResource("uncaught_errors_address");
        if (emails != null) {

            Intent gmail = new Intent(android.content.Intent.ACTION_SEND);

            // Splits on commas with no trimming, so two comma-separated addresses give two
            // recipients, and any space after a comma stays part of the next address.
            gmail.putExtra(android.content.Intent.EXTRA_EMAIL, emails.split(","));

            gmail.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("%s crash", contextUtils.getStringResource("appName")));

            gmail.setType("plain/text");

            gmail.putExtra(android.content.Intent.EXTRA_TEXT, getErrors(cnt));

            cnt.startActivity(gmail);
        }
    }

    public boolean getFinishForceClose(Context cnt) {
        SharedPreferences prefs = cnt.getSharedPreferences(APPLICATION_PREFERENCES, cnt.MODE_PRIVATE);

        if (prefs.contains("force_close")) {
            return prefs.getBoolean("force_close", false);
        } else {
            // Writes the default so that later reads find the key.
            setFinishForceClose(cnt, false);
            return false;
        }
    }


    public void setFinishForceClose(Context cnt, boolean fhorceClose) {
        SharedPreferences prefs = cnt.getSharedPreferences(APPLICATION_PREFERENCES, cnt.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();

        edt.putBoolean("force_close", fhorceClose);

        // commit writes synchronously, which matters when this runs inside the crash handler just
        // before the process dies.
        edt.commit();
    }

}
