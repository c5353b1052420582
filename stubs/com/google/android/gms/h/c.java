// Stand-in for the Play services task OnCompleteListener (short name h.c).
package com.google.android.gms.h;

public interface c<T> {
    void a(g<T> task);
}
