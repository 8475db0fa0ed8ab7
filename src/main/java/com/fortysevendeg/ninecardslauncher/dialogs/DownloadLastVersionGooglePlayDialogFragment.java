/*
 * Error dialog telling the user to update the app, whose Update button opens the store page named
 * by a string resource.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fortysevendeg.ninecardslauncher.R;

public class DownloadLastVersionGooglePlayDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.opps)
                .setMessage(R.string.downloadLastVersionGooglePlay)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW leaves the choice of app to the system; startActivity throws
                        // ActivityNotFoundException when nothing can open the link.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.google_play_9cards))));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
