/*
 * Asks whether to save a contact photo, with OK and Not now buttons wired to the two listeners
 * given at construction.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fortysevendeg.ninecardslauncher.R;

public class SavePhotoContactDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener onPositiveButton;
    private DialogInterface.OnClickListener onCancelButton;

    /**
     * Here both listeners stay null; onCreateDialog has no check for this, so a recreated dialog
     * still shows and either button just closes it.
     */
    public SavePhotoContactDialogFragment() {
    }

    public SavePhotoContactDialogFragment(DialogInterface.OnClickListener onPositiveButton, DialogInterface.OnClickListener onCancelButton) {
        this.onPositiveButton = onPositiveButton;
        this.onCancelButton = onCancelButton;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.savePhotoContactsTitle)
                .setMessage(R.string.savePhotoContactsMessage)
                .setPositiveButton(R.string.ok, onPositiveButton)
                .setNegativeButton(R.string.notNow, onCancelButton).create();
    }
}
