/*
 * Holds constants shared across the SDK's views.
 */
package com.elravo.fzmobile;

public final class Constants {

    private Constants() {
    }

    /**
     * A place in the SDK's pages, given by its name (the fragment of the main view's address).
     */
    public static class Location {
        /**
         * An empty name selects no fragment.
         */
        public static final Location PAGE_EMPTY = new Location("");
        public static final Location PAGE_CLANS = new Location("/clans");

        /**
         * Location does not override equals, so two Locations with the same name are different
         * objects.
         */
        private final String name;

        public Location(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
