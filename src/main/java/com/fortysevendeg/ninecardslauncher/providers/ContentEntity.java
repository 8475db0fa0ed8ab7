package com.fortysevendeg.ninecardslauncher.providers;

import android.content.Context;

/**
 * A row of one of the provider's tables that can write itself through NineContentProvider.
 */
public interface ContentEntity {

    /**
     * Inserts this entity as a new row, stores the new id on it and returns that id.
     */
    int insert(Context context);

    /**
     * Rewrites the row with this entity's id and returns the number of rows changed.
     */
    int update(Context context);
}
