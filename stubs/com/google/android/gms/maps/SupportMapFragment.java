// Stand-in for the maps library: a map renderer is not rebuilt here, and the served 17.x has no
// MapView.getMap() and no support-v4 SupportMapFragment. This plain version keeps what the app
// hands it (markers, camera, info-window listener) so a run can see it.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

/**
 * A plain support fragment; the app's LocationFragment draws its own MapView.
 */
public class SupportMapFragment extends Fragment {

	public SupportMapFragment() {
	}
}
