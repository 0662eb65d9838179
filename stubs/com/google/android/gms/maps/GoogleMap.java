// Stand-in for the maps library: a map renderer is not rebuilt here, and the served 17.x has no
// MapView.getMap() and no support-v4 SupportMapFragment. This plain version keeps what the app
// hands it (markers, camera, info-window listener) so a run can see it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the markers, the camera position and the info-window listener it is given.
 */
public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		markers.clear();
	}

	/** Moves at once: there is no animation to wait for. */
	public void animateCamera(CameraUpdate update) {
		if (update != null) {
			cameraPosition = update.getPosition();
		}
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/** The last position the camera was moved to, or null before any move. */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** The markers added so far, oldest first. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** Acts as a tap on the marker's info window: calls the listener if one is set. */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
