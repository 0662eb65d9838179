package me.galvedex;

/**
 * A sample deal row for Deals and DealAdapter: image name, store, location and description.
 * No caller sets a status, time or image resource, so those stay "", 0 and 0.
 */
public class DealDetails {

	private String image;
	private String storename;
	private String location;
	private String description;
	private int resId;
	private String status = "";
	private int time;

	public DealDetails(String image, String storename, String location,
			String description) {
		this.image = image;
		this.storename = storename;
		this.location = location;
		this.description = description;
	}

	public String getStorename() {
		return storename;
	}

	public String getLocation() {
		return location;
	}

	public String getDescription() {
		return description;
	}

	public int getResId() {
		return resId;
	}

	public String getStatus() {
		return status;
	}

	public int getTime() {
		return time;
	}
}
