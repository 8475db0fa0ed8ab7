/*
 * Asks for a whole number from 0 up to a given max in a NumberPicker, starting at a given current
 * value. The picked value goes to a listener only when OK is pressed; Cancel just closes.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import com.fortysevendeg.ninecardslauncher.R;

public class NumberDialogFragment extends DialogFragment {

	private String title;
	private int current;
	private int max;
	private NumberListener onNumberListener;

	public NumberDialogFragment() {
	}

	public NumberDialogFragment(String title, int current, int max, NumberListener onNumberListener) {
		this.title = title;
		this.max = max;
		this.current = current;
		this.onNumberListener = onNumberListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Recreated by the system, the values passed at construction are gone, so the dialog
		// closes.
		if (onNumberListener == null) {
			dismiss();
			return super.onCreateDialog(savedInstanceState);
		}
		final NumberPicker numberPicker = new NumberPicker(getActivity());
		// The range is 0..max inclusive; e.g. max 5 offers 0 through 5.
		numberPicker.setMaxValue(max);
		numberPicker.setMinValue(0);
		numberPicker.setValue(current);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setView(numberPicker).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the picker at click time, so the callback gets the value showing
						// when OK is tapped.
						onNumberListener.onNumber(numberPicker.getValue());
					}
				}).setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	public interface NumberListener {

		public void onNumber(int number);
	}
}
