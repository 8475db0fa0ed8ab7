/*
 * Shows an AlertDialog whose content is a single-line EditText built anew on each onCreateDialog
 * call, and reads that field only when the positive button is clicked.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.fortysevendeg.ninecardslauncher.R;

/**
 * Asks for one line of text (the coupon code). The trimmed text goes to the listener only on OK.
 */
public class TextDialogFragment extends DialogFragment {

	private TextListener onTextListener;

	public TextDialogFragment() {
	}

	public TextDialogFragment(TextListener onTextListener) {
		this.onTextListener = onTextListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Final so the anonymous click handler can read it. The text is read at the moment OK is
		// pressed, not when the dialog is built.
		final EditText editText = new EditText(getActivity());
		editText.setSingleLine(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.redeemCoupon).setView(editText).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The null check covers the no-argument constructor, which sets no
						// listener. Trimming turns "  ABC1 " into "ABC1", and a field holding only
						// spaces gives "".
						if (onTextListener != null) {
							onTextListener.onText(editText.getText().toString().trim());
						}
					}
				}).setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	public interface TextListener {

		public void onText(String text);
	}
}
