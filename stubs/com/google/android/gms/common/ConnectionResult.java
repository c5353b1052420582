// Stand-in for the Play services ConnectionResult: the result codes the code compares.
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * Only SUCCESS is defined here; the real class has many more result codes.
     */
    public static final int SUCCESS = 0;
}
