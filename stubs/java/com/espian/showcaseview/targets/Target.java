// Stand-in for the ShowcaseView library (com.espian.showcaseview), which is not available here:
// what a showcase points at.
package com.espian.showcaseview.targets;

import android.graphics.Point;

public interface Target {

    /**
     * The point to showcase, in window coordinates.
     */
    Point getPoint();
}
