/*
 * Adapts a caller-supplied list of deals to list rows. Each row shows the deal's image resource,
 * store name, location and description, plus a timing line that depends on the deal's status.
 */
package me.galvedex;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DealAdapter extends BaseAdapter {
	
	Context context;
	ArrayList<DealDetails> list;
    String status;
	
	public DealAdapter(Context baseContext, ArrayList<DealDetails> details) {
		this.context = baseContext;
		// The list reference is kept, not copied, so the caller's later changes show after
		// notifyDataSetChanged.
		this.list = details;
	}
	
	public DealAdapter(Context baseContext, ArrayList<DealDetails> details, String status) {
		this.context = baseContext;
		this.list = details;
        this.status = status;
	}

	

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position, so ids are only stable while the list order does not
		// change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused.
		View row = LayoutInflater.from(context).inflate(R.layout.dealsrow, null);
		ImageView dealimage = (ImageView) row.findViewById(R.id.dealimage);
		TextView storename = (TextView) row.findViewById(R.id.storename);
		TextView storelocation = (TextView) row.findViewById(R.id.storelocation);
		TextView dealdescription = (TextView) row.findViewById(R.id.dealdescription);
		TextView time = (TextView) row.findViewById(R.id.time);
		
		dealimage.setBackgroundResource(list.get(position).getResId());
		
        // Only the exact, case-sensitive status "live" counts as running. For example, a live deal
        // with time 30 shows "Ends in 30 minutes". Any other status gets a red background and
        // "Starts in …". A null status would throw here.
        if(list.get(position).getStatus().equals("live")) {
            time.setText("Ends in " + list.get(position).getTime() +" minutes");
        } else {
            time.setBackgroundColor(Color.rgb(227, 54, 39));
            time.setText("Starts in " + list.get(position).getTime() +" minutes");
        }

		storename.setText(list.get(position).getStorename());
		storename.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home, 0, 0, 0);
		
		storelocation.setText(list.get(position).getLocation());
		storelocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.test, 0, 0, 0);
		
		time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
		
		dealdescription.setText(list.get(position).getDescription());
		
		return row;
	}

}
