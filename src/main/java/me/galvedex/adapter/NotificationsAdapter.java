package me.galvedex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import me.galvedex.R;
import me.galvedex.data.Notifications;

/**
 * Notification rows: the title above its alert text. The list passed in is held, so the
 * caller's additions show after notifyDataSetChanged.
 */
public class NotificationsAdapter extends BaseAdapter {

	Context context;
	ArrayList<Notifications> feed;
	ViewHolder viewHolder;
	private LayoutInflater inflater;

	public NotificationsAdapter(Context context,
			ArrayList<Notifications> notifications) {
		this.context = context;
		feed = notifications;
	}

	private static class ViewHolder {
		public TextView title;
		public TextView alert;
	}

	@Override
	public int getCount() {
		return feed.size();
	}

	@Override
	public Object getItem(int position) {
		return feed.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (inflater == null)
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// New rows cache their text views in a ViewHolder tag; recycled rows read it back.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notifications_row, null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.notificationtitle);
			viewHolder.alert = (TextView) convertView
					.findViewById(R.id.notificationalert);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.title.setText(feed.get(position).getTitle());
		viewHolder.alert.setText(feed.get(position).getAlert());

		return convertView;
	}
}
