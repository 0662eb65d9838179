// Stand-in for the maps library: a map renderer is not rebuilt here, and the served 17.x has no
// MapView.getMap() and no support-v4 SupportMapFragment. This plain version keeps what the app
// hands it (markers, camera, info-window listener) so a run can see it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A move of the camera to one position.
 */
public final class CameraUpdate {

	private final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}

	public CameraPosition getPosition() {
		return position;
	}
}
