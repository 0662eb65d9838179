// Stand-in for the maps library: a map renderer is not rebuilt here, and the served 17.x has no
// MapView.getMap() and no support-v4 SupportMapFragment. This plain version keeps what the app
// hands it (markers, camera, info-window listener) so a run can see it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A light-grey area standing for the map; it holds one GoogleMap.
 */
public class MapView extends FrameLayout {

	private static final int LIGHT_GREY = 0xffe5e3df;

	private GoogleMap map;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundColor(LIGHT_GREY);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/** Lets go of the map; a later getMap() makes a new one. */
	public void onDestroy() {
		map = null;
	}

	/** The one map of this view. */
	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
