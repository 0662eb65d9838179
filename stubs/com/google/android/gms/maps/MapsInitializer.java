// Stand-in for the maps library: a map renderer is not rebuilt here, and the served 17.x has no
// MapView.getMap() and no support-v4 SupportMapFragment. This plain version keeps what the app
// hands it (markers, camera, info-window listener) so a run can see it.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/** Nothing to set up here; 0 means success. */
	public static synchronized int initialize(Context context) {
		return 0;
	}
}
