// Stand-in for the material-design views library's circular spinner: that library is not served
// by any registry used here, so this small working replacement holds only what the app calls.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinning, indeterminate progress circle.
 */
public class ProgressBarCircularIndeterminate extends ProgressBar {

	public ProgressBarCircularIndeterminate(Context context) {
		super(context);
		setIndeterminate(true);
	}

	public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}
}
