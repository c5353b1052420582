// Stand-in for the Play services ApiException (short name common.api.b).
package com.google.android.gms.common.api;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
