/*
 * Holds custom permission name strings as constants, grouped in a nested permission class.
 */
package com.talreria.core;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talreria.FantasySprings.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.talreria.FantasySprings.permission.MAPS_RECEIVE";
    }
}
