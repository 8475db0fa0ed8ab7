// Stand-in for the ShowcaseView library (com.espian.showcaseview), which is not available here:
// a fixed point as showcase target.
package com.espian.showcaseview.targets;

import android.graphics.Point;

public class PointTarget implements Target {

    private final Point point;

    public PointTarget(int x, int y) {
        point = new Point(x, y);
    }

    @Override
    public Point getPoint() {
        return point;
    }
}
