// Stand-in for the maps library: a map renderer is not rebuilt here, and the served 17.x has no
// MapView.getMap() and no support-v4 SupportMapFragment. This plain version keeps what the app
// hands it (markers, camera, info-window listener) so a run can see it.
package com.google.android.gms.maps.model;

/**
 * A marker placed on a GoogleMap from its MarkerOptions.
 */
public final class Marker {

	private final LatLng position;
	private final String title;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** No info window is drawn here; GoogleMap.clickInfoWindow stands for a tap on it. */
	public void showInfoWindow() {
	}
}
