/*
 * Receives a reset to a position, and a transform by float offset and direction.
 */
package com.fortysevendeg.ninecardslauncher.interfaces;

public interface ObservableCollectionTouchListener {

    void reset(int position);

    void transform(float offset, boolean direction);

}
