/*
 * Builds a picker dialog listing the launcher's collections that can take a card of the given
 * type. Contact cards are offered every collection except app collections, and other cards every
 * collection except contact collections. The chosen collection's database id goes to the
 * listener's onSelected, and the cancel button calls onCancel.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboDialogFragment;

public class SelectCollectionDialogFragment extends RoboDialogFragment {

    @Inject
    LauncherManager launcherManager;

    /**
     * Decides which collection type is left out of the list; null means the dialog was recreated
     * without arguments.
     */
    private CardType cardType;

    /**
     * Receives the outcome: onSelected with a database id, or onCancel.
     */
    private SelectCollectionListener selectCollectionListener;

    /**
     * When the no-argument constructor is used, as when the system recreates the dialog,
     * cardType and the listener stay null, so onCreateDialog closes the dialog.
     */
    public SelectCollectionDialogFragment() {
    }

    public SelectCollectionDialogFragment(CardType type, SelectCollectionListener listener) {
        this.cardType = type;
        this.selectCollectionListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (cardType == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        final List<String> items = new ArrayList<String>();
        // Kept parallel to items, so index i in both lists refers to the same collection.
        final List<Integer> itemDatabaseId = new ArrayList<Integer>();
        for (Collection c: this.launcherManager.getCollections()) {

            // For example, a contact card skips APPS collections but keeps CONTACTS ones, while
            // any other card does the reverse.
            if (this.cardType.isContact()) {
                if (!c.getType().equals(CollectionType.APPS)) {
                    items.add(c.getName());
                    itemDatabaseId.add(c.getDatabaseId());
                }
            } else {
                if (!c.getType().equals(CollectionType.CONTACTS)) {
                    items.add(c.getName());
                    itemDatabaseId.add(c.getDatabaseId());
                }
            }
        }

        // With no matching collections the dialog is dismissed and the caller told, as on
        // cancel; an empty dialog is still built and returned below.
        if (items.size() <= 0) {
            this.dismiss();
            selectCollectionListener.onCancel();
        }

        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.addToCollection)
            .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The clicked row index selects the matching id from the parallel list.
                    selectCollectionListener.onSelected(itemDatabaseId.get(which));
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectCollectionListener.onCancel();
                }
            })
            .create();
    }

    /**
     * Implemented by the caller to learn which collection was picked, or that none was.
     */
    public interface SelectCollectionListener {
        public void onCancel();
        public void onSelected(int databaseId);
    }
}
