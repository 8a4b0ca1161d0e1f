// Stand-in for AMap search SDK's DrivePath (not served): one path made of steps.
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class DrivePath {
    private final float distance;
    private final long duration;
    private final List<DriveStep> steps = new ArrayList<DriveStep>();

    DrivePath(float distance, long duration, DriveStep step) {
        this.distance = distance;
        this.duration = duration;
        steps.add(step);
    }

    /** metres */
    public float getDistance() {
        return distance;
    }

    /** seconds */
    public long getDuration() {
        return duration;
    }

    public List<DriveStep> getSteps() {
        return steps;
    }
}
