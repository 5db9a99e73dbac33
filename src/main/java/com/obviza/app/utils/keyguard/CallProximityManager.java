package com.obviza.app.utils.keyguard;

public class CallProximityManager {

    /** What the call screen tells about proximity tracking. */
    public interface ProximityDirector {
        boolean shouldActivateProximity();

        void onProximityTrackingChanged(boolean acquired);
    }
}
