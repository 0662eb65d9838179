package me.galvedex.app;

import android.app.ProgressDialog;
import android.content.Context;

import me.galvedex.R;

/**
 * Shows one non-cancelable progress dialog with a custom layout and closes it on request.
 */
public class ProgressDialogCreator {
	protected ProgressDialog proDialog;
	boolean progressBarIsShowing = false;

	public void startLoading(Context context) {
		// A dialog still showing is closed first, as nothing could close it once replaced.
		stopLoading();
		proDialog = new ProgressDialog(context);
		progressBarIsShowing = true;
		proDialog.setCancelable(false);
		proDialog.show();
		// Set after show() so the layout replaces the content ProgressDialog installs when it is
		// first shown.
		proDialog.setContentView(R.layout.progressdialog);
	}

	public void stopLoading() {
		// The null check makes extra calls, or calls before startLoading, do nothing.
		if (proDialog != null) {
			proDialog.dismiss();
			progressBarIsShowing = false;
			proDialog = null;
		}
	}
}
