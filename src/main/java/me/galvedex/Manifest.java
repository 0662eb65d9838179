/*
 * Holds the app's custom permission names as string constants inside a nested permission class.
 */
package me.galvedex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="me.galvedex.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="me.galvedex.permission.MAPS_RECEIVE";
    }
}
