/*
 * Shows an error dialog with the help message and two buttons, Help and Try again, each wired to a
 * listener given at construction.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fortysevendeg.ninecardslauncher.R;

public class HelpAlertDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener onClickListener;
    private DialogInterface.OnClickListener onCancelClickListener;

	/**
	 * With this constructor both listeners stay null; the buttons still show, and a button with a
	 * null listener just closes the dialog.
	 */
	public HelpAlertDialogFragment() {
	}

	public HelpAlertDialogFragment(DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onCancelClickListener) {
		this.onClickListener = onClickListener;
        this.onCancelClickListener = onCancelClickListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		        .setTitle(R.string.error)
		        .setMessage(R.string.helpDialogMessage)
		        .setPositiveButton(R.string.help, onClickListener)
		        .setNegativeButton(R.string.tryAgain, onCancelClickListener);
		return builder.create();
	}

}
