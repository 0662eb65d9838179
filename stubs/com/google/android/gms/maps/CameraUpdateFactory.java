// Stand-in for the maps library: a map renderer is not rebuilt here, and the served 17.x has no
// MapView.getMap() and no support-v4 SupportMapFragment. This plain version keeps what the app
// hands it (markers, camera, info-window listener) so a run can see it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition);
	}
}
