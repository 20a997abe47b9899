/*
 * Mirrors the nested geocode JSON with one class per level. A caller reaches the coordinates
 * through getGeometry().getLocation().
 */
package com.jalnetro.jalnetro.beans.response;

/**
 * Geocode of a searched place: {"geometry": {"location": {"lat": .., "lng": ..}}}.
 */
public class GeocodeBean {
    private Geometry geometry;

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * Either level can be null when it is missing from the answer, so check both before reading
     * lat and lng.
     */
    public static class Geometry {
        private Location location;

        public Location getLocation() {
            return location;
        }
    }

    public static class Location {
        /**
         * lat and lng are in degrees; a missing value reads as 0.0.
         */
        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
