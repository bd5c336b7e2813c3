package com.zallavia.android.client;

/**
 * Holds permission names as string constants for use in code.
 */
public final class Manifest {

    public final class permission {
        /**
         * The permission string uses the com.zallavia.android.pain prefix.
         */
        public static final String C2D_MESSAGE = "com.zallavia.android.pain.permission.C2D_MESSAGE";
    }
}
