/*
 * Shows a plain list dialog whose entries come from a string-array resource id, and passes the
 * tapped index to the given listener.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ItemsDialogFragment extends DialogFragment {

    /**
     * Resource id of the string array, not an array itself; it is passed to setItems unchanged.
     */
    private int array;
    private DialogInterface.OnClickListener onClickListener;

    public ItemsDialogFragment() {
    }

    public ItemsDialogFragment(int array, DialogInterface.OnClickListener onClickListener) {
        this.array = array;
        this.onClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the values passed at construction are gone, so the dialog
        // closes.
        if (onClickListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setItems(array, onClickListener);
        return builder.create();
    }

}
