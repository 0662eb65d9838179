/*
 * Builds the about screen from its layout, colours the first nine characters of the about_us text
 * with a ForegroundColorSpan, and sets the activity title again on every resume.
 */
package me.galvedex;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ViewGroup linear=(ViewGroup)inflater.inflate(R.layout.about_fragment, null);
		TextView whatsnext=(TextView)linear.findViewById(R.id.whatsnext);
		String str=getString(R.string.about_us);
        // The span covers indexes 0 to 9, so the string must be at least nine characters long or
        // setSpan throws.
        SpannableString WordtoSpan = new SpannableString(str); 

		// Highlight the first nine characters of the text
		WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#e33627")), 0, 9, 0);
		whatsnext.setText(WordtoSpan);
		
		return linear;
	}
	
	public void onResume(){
		super.onResume();
		((ActionBarActivity)getActivity()).setTitle("About Us");
	}

}
