/*
 * Converts between absolute cell positions and page, row and column, on pages of nine cells laid
 * out three per row. The rule is position = page * 9 + row * 3 + column.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import com.fortysevendeg.ninecardslauncher.utils.objects.PositionGrid;

public class GridUtils {

    private static final int COLUMNS_NUMBER = 3;

    private static final int GRID_SIZE = 9;

    /**
     * Drops the page first, then splits the result into row and column. For example, position 13
     * becomes 4 within its page, which gives row 1, column 1.
     */
    public static PositionGrid getPositionGrid(int positionInPage) {
        PositionGrid positionGrid = new PositionGrid();
        if (positionInPage >= GRID_SIZE) {
            positionInPage = positionInPage % GRID_SIZE;
        }
        positionGrid.setRow(positionInPage / COLUMNS_NUMBER);
        positionGrid.setColumn(positionInPage % COLUMNS_NUMBER);
        return positionGrid;
    }

    /**
     * For example, page 1, row 2, column 0 gives 9 + 6 + 0 = 15.
     */
    public static int getPosition(int page, int row, int column) {
        int position = page * GRID_SIZE;
        position = position + row * COLUMNS_NUMBER;
        position = position + column;
        return position;
    }

    /**
     * Gives the position within a single page. For example, row 2, column 1 gives 7.
     */
    public static int getPositionGrid(int row, int column) {
        int position = row * COLUMNS_NUMBER;
        position = position + column;
        return position;
    }

    /**
     * For example, 15 gives 6, and 8 stays 8.
     */
    public static int getPositionInGrid(int position) {
        if (position >= GRID_SIZE) {
            position = position % GRID_SIZE;
        }
        return position;
    }

    /**
     * For example, 15 gives page 1, and any position from 0 to 8 gives page 0.
     */
    public static int getPage(int position) {
        if (position >= GRID_SIZE) {
            return position / GRID_SIZE;
        }
        return 0;
    }
}
