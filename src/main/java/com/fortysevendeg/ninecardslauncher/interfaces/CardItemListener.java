/*
 * Receives actions on a launcher item placed in a card grid: each method gets the item with its
 * page, row and column, and the sorting action also receives the view involved.
 */
package com.fortysevendeg.ninecardslauncher.interfaces;

import android.view.View;

import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;

public interface CardItemListener {

    void onClickItem(LauncherItem item, int page, int row, int column);

    void onEditItem(LauncherItem item, int page, int row, int column);

    void onConfigureItem(LauncherItem item, int page, int row, int column);

    void onChangeItem(LauncherItem item, int page, int row, int column);

    void onRemoveItem(LauncherItem item, int page, int row, int column);

    void onSortItem(View view, LauncherItem item, int page, int row, int column);

}
