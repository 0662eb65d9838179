package me.galvedex.data;

/**
 * One notification as the API lists it: a title and its alert text.
 */
public class Notifications {

	private String title;
	private String alert;

	public Notifications() {

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}
}
