/*
 * Holds the server's answer on whether an address lies within a restaurant's delivery zone. It
 * carries an error code and, nested, the distance, fee and minimum order for that address.
 */
package com.jalnetro.jalnetro.beans.response;

import java.util.ArrayList;

/**
 * Answer of the delivery-zone check. errorCode 1000 or 2000 means the address is out of reach.
 */
public class DeliveryZoneRadiusBean {
    /**
     * Reads 0 when the answer has no errorCode; of the codes, only 1000 and 2000 are given a
     * meaning here.
     */
    private int errorCode;
    private AddressResponse addressResponse;

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Null when the answer carries no addressResponse, so check it before reading the distances or
     * the price.
     */
    public AddressResponse getAddressResponse() {
        return addressResponse;
    }

    /**
     * Distances in kilometres; price and deliveryMinAmount in the currency unit.
     */
    public static class AddressResponse {
        private double distance;
        private double price;
        private double deliveryMinAmount;
        /**
         * Comparing distance with maximumDistance is left to the caller; this class holds both as
         * sent.
         */
        private double maximumDistance;
        private double displayDistance;
        /**
         * The matched address as a list of strings, or null when the answer has none.
         */
        private ArrayList<String> destinationAddress;

        public double getDistance() {
            return distance;
        }

        public double getPrice() {
            return price;
        }

        public double getDeliveryMinAmount() {
            return deliveryMinAmount;
        }

        public double getMaximumDistance() {
            return maximumDistance;
        }

        public double getDisplayDistance() {
            return displayDistance;
        }

        public ArrayList<String> getDestinationAddress() {
            return destinationAddress;
        }
    }
}
