package ly.apps.api.request;

import java.io.Serializable;

/**
 * Sent when a list item is clicked; the position is the item's index in the adapter's data.
 */
public class PerformListItemRequest implements Serializable {

    /**
     * Index into the adapter's data, not a row of the multi-column list.
     */
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
