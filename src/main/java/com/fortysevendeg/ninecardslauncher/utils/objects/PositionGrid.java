package com.fortysevendeg.ninecardslauncher.utils.objects;


/**
 * A cell of the 3x3 grid of a page, given by its row and column.
 */
public class PositionGrid {

    private int row;

    private int column;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }
}
