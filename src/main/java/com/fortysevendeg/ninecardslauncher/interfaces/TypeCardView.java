/*
 * Card view contract: a fixed row and column, plus a separate sorting row, column and flag, and
 * initSort.
 */
package com.fortysevendeg.ninecardslauncher.interfaces;

public interface TypeCardView {

    int getColumn();

    int getRow();

    boolean isSortable();

    int getColumnSorting();

    int getRowSorting();

    void setRowSorting(int row);

    void setColumnSorting(int column);

    boolean isSorting();

    void setSorting(boolean sorting);

    void initSort();
}
