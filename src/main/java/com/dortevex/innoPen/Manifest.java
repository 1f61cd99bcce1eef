/*
 * Holds a custom permission name string scoped to the app's own package.
 */
package com.dortevex.innoPen;

public final class Manifest {

    public static final class permission {

        public static final String JPUSH_MESSAGE="com.dortevex.innoPen.permission.JPUSH_MESSAGE";

    }

}
