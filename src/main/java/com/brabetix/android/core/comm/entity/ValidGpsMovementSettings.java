/*
 * Holds a String enabled setting and a list of distance and time pairs, appended through
 * addMovement.
 */
package com.brabetix.android.core.comm.entity;

import java.util.ArrayList;

public class ValidGpsMovementSettings {

    public String enabled;
    /**
     * Created empty here so addMovement can append without a null check.
     */
    public ArrayList<Movement> settings = new ArrayList<Movement>();

    /**
     * Declared as an inner, non-static class, so each Movement needs an enclosing instance, which
     * addMovement supplies.
     */
    public class Movement {

        public Movement() {
            this.time_minutes = 0.0;
            this.distance_km = 0.0;
        }
        /**
         * Takes distance first and then time, the reverse of the field order below.
         */
        public Movement(double distanceKm, double timeMinutes) {
            this.distance_km = distanceKm;
            this.time_minutes = timeMinutes;
        }
        public double time_minutes;
        public double distance_km;
    }

    public void addMovement(double distanceKm, double timeMinutes) {
        settings.add(new Movement(distanceKm, timeMinutes));
    }
}
