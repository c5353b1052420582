// Stand-in for the maps-utils ClusterItem: a() is the item's position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng a();
}
