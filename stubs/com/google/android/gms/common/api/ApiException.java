// Stand-in for the Play services ApiException.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /**
     * Takes a message here, while the real class is built from a Status.
     */
    public ApiException(String message) {
        super(message);
    }
}
