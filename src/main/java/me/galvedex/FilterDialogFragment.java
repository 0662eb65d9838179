package me.galvedex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;

/**
 * Live and near-me filters of the deal lists. OK stores them in HomeActivity and reopens the
 * current category so its lists reload with them; Cancel changes nothing.
 */
public class FilterDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View root = getActivity().getLayoutInflater().inflate(R.layout.filterdialog, null);
		final CheckBox live = (CheckBox) root.findViewById(R.id.checkBox1);
		final CheckBox nearMe = (CheckBox) root.findViewById(R.id.checkBox2);
		live.setChecked(HomeActivity.status.equals("live"));
		nearMe.setChecked(HomeActivity.isNearMeChecked());

		return new AlertDialog.Builder(getActivity()).setView(root)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						HomeActivity.nearMeChecked = nearMe.isChecked();
						HomeActivity.status = live.isChecked() ? "live" : "everything";
						HomeActivity home = (HomeActivity) getActivity();
						// The filtered lists take the place of the current ones.
						home.getSupportFragmentManager().popBackStack();
						home.categorySelected(home.category);
					}
				}).setNegativeButton("Cancel", null).create();
	}
}
