/*
 * Collects where the user would like a bribe from and posts it to the server as feedback form
 * data. onCreateView wires the submit button, whose click handler rejects an empty comment box and
 * otherwise calls submitAllFeedback. submitAllFeedback shows a spinner that the user cannot
 * dismiss, then queues a Volley POST through AppController. The spinner is held in the progress
 * field so that the response and error callbacks can close it. On success the fragment also leaves
 * the screen through the activity's back action.
 */
package me.galvedex;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import me.galvedex.app.AppController;

public class SendGalvedexFragment extends Fragment {

    private static final String TAG = "FeedBackFragment";

    private TextView title;
    private EditText mComments;

    ProgressDialog progress;

    @Override
    public void onResume() {
        // The title is set on every resume, so it is restored when the user comes back to this
        // screen.
        super.onResume();
        ((ActionBarActivity)getActivity()).setTitle("I Want A Bribe From");
    }

    /**
     * Function to group all the UI stuff of this fragment
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so layout attributes on its root that need a
        // parent's LayoutParams are not applied.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.iwant_abriibe, null);

        mComments = (EditText) rootView.findViewById(R.id.session_feedback_comments);
        mComments.setHint("Tell us where you'd like a bribe from");

        Button submit = (Button) rootView.findViewById(R.id.submit_feedback_button);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int number = 5;
                if(number == 0) {
                    Toast.makeText(getActivity(), "Please rate the app.", 1000).show();
                } else if(mComments.getText().toString().equals("")){
                    Toast.makeText(getActivity(), "Please tell us where you'd like a galvedex from.", 1000).show();
                } else {
                    submitAllFeedback();
                }
            }
        });
        return rootView;
    }

    void submitAllFeedback() {

        progress = new ProgressDialog(getActivity());
        progress.setMessage("Please Wait");
        // Because the dialog is not cancellable, the back key cannot close it while the request is
        // pending, and only the two listeners below dismiss it.
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        // The text is copied when the button is tapped. getParams then sends this copy, later
        // edits to the box do not change it, and the EditText is never read from Volley's side.
        final String comments = mComments.getText().toString();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://api.shopdeals.example/feedbacks", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // The screen and its dialog are gone if the user left it, e.g. by rotating.
                if (getActivity() == null)
                    return;
                progress.dismiss();

                Toast.makeText(getActivity(), "We'll do our best! Thanks!", Toast.LENGTH_SHORT).show();
                // After thanking the user, the activity's back action removes this screen.
                getActivity().onBackPressed();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null)
                    return;
                Toast.makeText(getActivity(), "Something went wrong. Please check your network connection.", Toast.LENGTH_SHORT).show();
                // On failure the screen stays open with the typed text intact, so the user can tap
                // submit again.
                progress.dismiss();
            }
        }) {

            /**
             * Form parameters of the request
             * */
            @Override
            public Map<String, String> getParams() {
                // StringRequest sends these pairs as a form-encoded POST body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", HomeActivity.getUSER_EMAIL());
                params.put("name", HomeActivity.getPROFILE_NAME());
                // The rating is always sent as "5", whatever the user typed.
                params.put("rating", "5");
                params.put("comments","I want a galvedex from : "+comments);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);

    }

}
