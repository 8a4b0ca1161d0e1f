// Stand-in for AMap search SDK's DrivePath (not served): one path made of steps.
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class DrivePath {
    private final float distance;
    private final List<DriveStep> steps = new ArrayList<DriveStep>();

    DrivePath(float distance, DriveStep step) {
        this.distance = distance;
        steps.add(step);
    }

    /** metres */
    public float getDistance() {
        return distance;
    }

    public List<DriveStep> getSteps() {
        return steps;
    }
}
