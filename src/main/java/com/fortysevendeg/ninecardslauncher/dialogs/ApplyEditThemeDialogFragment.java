/*
 * Confirmation dialog for applying the edited theme, whose Apply and Cancel buttons call the two
 * listeners given to the constructor.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fortysevendeg.ninecardslauncher.R;

public class ApplyEditThemeDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener onOkClickListener;

    private DialogInterface.OnClickListener onCancelClickListener;

    public ApplyEditThemeDialogFragment() {
    }

    public ApplyEditThemeDialogFragment(DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnClickListener onCancelClickListener) {
        this.onOkClickListener = onOkClickListener;
        this.onCancelClickListener = onCancelClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With the no-argument constructor both listeners are null, so either button just closes
        // the dialog without running any action.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.applyTheme)
                .setMessage(R.string.applyEditThemeMessage)
                .setPositiveButton(R.string.apply, onOkClickListener)
                .setNegativeButton(R.string.cancel, onCancelClickListener)
                .create();
    }
}
