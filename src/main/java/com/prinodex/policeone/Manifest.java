/*
 * Exposes the package-scoped cloud-to-device messaging permission name as a constant.
 */
package com.prinodex.policeone;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.prinodex.policeone.permission.C2D_MESSAGE";
    }
}
