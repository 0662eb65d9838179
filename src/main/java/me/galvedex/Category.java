/*
 * Shows a screen with two image buttons; each one opens the Deals activity with a "status" extra,
 * "live" from one button and "everything" from the other.
 */
package me.galvedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class Category extends Activity {
    ImageView live, everything;

    String category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);
        live = (ImageView) findViewById(R.id.live);
        everything = (ImageView) findViewById(R.id.everything);
        initialize();
    }

    private void initialize() {
        live.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap builds a new intent and starts a new Deals activity.
                Intent i = new Intent(getBaseContext(), Deals.class);
                i.putExtra("status", "live");
                startActivity(i);
            }
        });

        everything.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), Deals.class);
                i.putExtra("status", "everything");
                startActivity(i);
            }
        });
    }

}
