// Stand-in for the Play services ProviderInstaller: installIfNeeded(context) installs the
// security provider; the JVM's own provider serves here, so it does nothing.
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
    /**
     * Declares no exceptions, unlike the real method, which throws when the provider cannot be
     * installed.
     */
    public static void installIfNeeded(Context context) {}
}
