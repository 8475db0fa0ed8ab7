/*
 * Offers the collections an item can be moved to and reports the chosen one's database id.
 * onCreateDialog reads the current collection from the injected LauncherManager and keeps every
 * other collection whose type suits the item. It then builds a list dialog over their names. Two
 * parallel lists hold each entry's name and id at the same index.
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboDialogFragment;

public class MoveToCollectionDialogFragment extends RoboDialogFragment {

    @Inject
    LauncherManager launcherManager;

    /**
     * Index passed to LauncherManager.getCollection, not a database id; the loop excludes that
     * collection by its database id.
     */
    private int currentCollection;
    private LauncherItem launcherItem;
    private MoveToCollectionListener moveToCollectionListener;

	public MoveToCollectionDialogFragment() {
	}

	public MoveToCollectionDialogFragment(int currentCollection, LauncherItem launcherItem,
			MoveToCollectionListener moveToCollectionListener) {
		this.currentCollection = currentCollection;
        this.launcherItem = launcherItem;
		this.moveToCollectionListener = moveToCollectionListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the item and listener passed at construction are gone, so the
        // dialog closes.
        if (launcherItem == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        int fromDatabaseId = launcherManager.getCollection(currentCollection).getDatabaseId();
		List<String> items = new ArrayList<String>();
		// Parallel to items: entry i of each list describes the same collection, so the tapped
		// index maps straight to an id.
		final List<Integer> itemDatabaseId = new ArrayList<Integer>();
		for (Collection c : launcherManager.getCollections()) {
			if(c.getDatabaseId() != fromDatabaseId) {
                // Contacts may go into any collection except APPS ones, and other items into any
                // except CONTACTS ones. E.g. with A (current), B (APPS) and C (CONTACTS), a
                // contact sees only C and an app only B.
                if(launcherItem.getType().isContact()){
                    if(!c.getType().equals(CollectionType.APPS)) {
                        items.add(c.getName());
                        itemDatabaseId.add(c.getDatabaseId());
                    }
                }
                else{
                    if(!c.getType().equals(CollectionType.CONTACTS)) {
                        items.add(c.getName());
                        itemDatabaseId.add(c.getDatabaseId());
                    }
                }
            }
		}
		// With no eligible target, dismissal is requested; the list built below is then empty.
		if(items.size() <= 0){
			dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveToCollectionListener.onMoveTo(itemDatabaseId.get(which));
            }
        });
		return builder.create();
	}

	public interface MoveToCollectionListener {

		public void onMoveTo(int collection);
	}
}
