package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fortysevendeg.ninecardslauncher.R;

/**
 * Shown when the backend answers 403: the signed-in user may not do what was asked.
 */
public class ForbiddenDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.opps)
                .setMessage(R.string.forbiddenMessage)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
