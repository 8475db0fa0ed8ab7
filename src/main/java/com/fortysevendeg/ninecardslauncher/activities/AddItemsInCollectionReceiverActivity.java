/*
 * Forwards a collection id and a package list from its launching intent to
 * AddItemsInCollectionService, then finishes at once. If either extra is missing, or the id is
 * negative, it finishes without starting the service.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackages;
import com.fortysevendeg.ninecardslauncher.services.AddItemsInCollectionService;

public class AddItemsInCollectionReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // -1 marks a missing id; the check below rejects it along with any negative id actually
        // passed.
        int actualCollectionId = -1;
        GooglePlayPackages googlePlayPackages = null;
        if (bundle != null) {
            if (bundle.containsKey(AddItemsInCollectionService.KEY_COLLECTION_ID) &&
                    bundle.containsKey(AddItemsInCollectionService.KEY_PACKAGES)) {
                actualCollectionId = bundle.getInt(AddItemsInCollectionService.KEY_COLLECTION_ID);
                // The cast throws ClassCastException if the extra holds some other Serializable
                // type.
                googlePlayPackages = (GooglePlayPackages) bundle.getSerializable(AddItemsInCollectionService.KEY_PACKAGES);
            }
        }

        if (actualCollectionId < 0 || googlePlayPackages == null) {
            finish();
            return;
        }

        Intent intent = new Intent(this, AddItemsInCollectionService.class);
        intent.putExtra(AddItemsInCollectionService.KEY_COLLECTION_ID, actualCollectionId);
        intent.putExtra(AddItemsInCollectionService.KEY_PACKAGES, googlePlayPackages);
        startService(intent);
        finish();
    }

}
