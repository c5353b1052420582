// Stand-in for the Play services ProviderInstaller (short name e.a): a(context) installs the
// security provider; the JVM's own provider serves here, so it does nothing.
package com.google.android.gms.e;

import android.content.Context;

public class a {
    public static void a(Context context) {}
}
