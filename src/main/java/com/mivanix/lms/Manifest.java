/*
 * Holds, as a constant, the name of the app's custom permission for push messages.
 */
package com.mivanix.lms;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.mivanix.lms.permission.JPUSH_MESSAGE";
    }
}
