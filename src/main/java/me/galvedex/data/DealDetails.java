/*
 * Holds one deal's fields, set one by one through the setters or rebuilt from a Parcel.
 * writeToParcel and the Parcel constructor move the fields in one fixed order: seven strings,
 * three longs, then two strings. CREATOR is how Android rebuilds a deal on the receiving side.
 */
package me.galvedex.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One deal as the API lists it, passed between screens inside a Parcel.
 */
public class DealDetails implements Parcelable {

	private String dealName;
	private String description;
	private String imageurl;
	private String locality;
	private String dealType;
	private String dealID;
	private String shopName;
	/** "null" while a deal has none, as a JSON null reads: the screens show no fine print then. */
	private String finePrint = "null";
	private long shopId;
	private long startTime;
	private long endTime;
	private String status;
	private String timeToStart;

	/**
	 * Leaves every string null except finePrint, which stays "null", and leaves the three longs at
	 * 0 until the setters fill them.
	 */
	public DealDetails() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Reordering either side
	 * corrupts every later field.
	 */
	public DealDetails(Parcel source) {
		dealName = source.readString();
		description = source.readString();
		imageurl = source.readString();
		locality = source.readString();
		dealType = source.readString();
		dealID = source.readString();
		shopName = source.readString();
		finePrint = source.readString();
		// The longs sit between finePrint and status on both sides, so reading one of them as a
		// string here would shift every field after it.
		shopId = source.readLong();
		startTime = source.readLong();
		endTime = source.readLong();
		status = source.readString();
		timeToStart = source.readString();
	}

	public void setDealName(String dealName) {
		this.dealName = dealName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getDealType() {
		return dealType;
	}

	public void setDealType(String dealType) {
		this.dealType = dealType;
	}

	public String getDealID() {
		return dealID;
	}

	public void setDealID(String dealID) {
		this.dealID = dealID;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getFinePrint() {
		return finePrint;
	}

	public void setFinePrint(String finePrint) {
		this.finePrint = finePrint;
	}

	public long getShopId() {
		return shopId;
	}

	public void setShopId(long shopId) {
		this.shopId = shopId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTimeToStart() {
		return timeToStart;
	}

	public void setTimeToStart(String timeToStart) {
		this.timeToStart = timeToStart;
	}

	@Override
	public int describeContents() {
		// 0 says the parcel holds no file descriptors; every field is a plain string or long.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString keeps nulls, so a deal without fine print comes back without it.
		dest.writeString(dealName);
		dest.writeString(description);
		dest.writeString(imageurl);
		dest.writeString(locality);
		dest.writeString(dealType);
		dest.writeString(dealID);
		dest.writeString(shopName);
		// finePrint goes out as it stands, so the "null" text default arrives as that same text,
		// while a field set to null arrives as null.
		dest.writeString(finePrint);
		dest.writeLong(shopId);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeString(status);
		dest.writeString(timeToStart);
	}

	/**
	 * Android finds this field by its name, so it must stay public, static and named CREATOR for a
	 * deal to come out of a Bundle or Intent.
	 */
	public static final Parcelable.Creator<DealDetails> CREATOR = new Parcelable.Creator<DealDetails>() {
		public DealDetails createFromParcel(Parcel in) {
			return new DealDetails(in);
		}

		@Override
		public DealDetails[] newArray(int size) {
			// Every slot of the new array starts null; this method only allocates the array.
			return new DealDetails[size];
		}
	};
}
