/*
 * Builds an AlertDialog with OK and cancel buttons. OK gets the listener passed to the
 * constructor; the no-argument constructor leaves that listener null.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fortysevendeg.ninecardslauncher.R;

/**
 * Confirms the log out. The listener runs only on OK; cancel just closes the dialog.
 */
public class LogoutDialogFragment extends DialogFragment {

	private DialogInterface.OnClickListener onClickListener;

	public LogoutDialogFragment() {
	}

	/**
	 * A fragment the system re-creates goes through the no-argument constructor, so it has no
	 * listener and OK only closes the dialog.
	 */
	public LogoutDialogFragment(DialogInterface.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.logout)
				.setMessage(R.string.logoutMessage)
				.setPositiveButton(R.string.ok, onClickListener)
				.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}
}
