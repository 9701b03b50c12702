/*
 * Declares the app's custom permission name as a string constant.
 */
package com.welnerel.iWatchDallas;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.welnerel.iWatchDallas.permission.C2D_MESSAGE"; 
    } 
}
