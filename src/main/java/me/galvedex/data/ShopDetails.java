/*
 * Holds a shop's description, address, phone number, coordinates and a list of image strings, with
 * getters and setters for each. It implements Parcelable so instances can be passed between
 * Android components: writeToParcel flattens the fields, and the Parcel constructor, reached
 * through CREATOR, reads them back in the same order.
 */
package me.galvedex.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ShopDetails implements Parcelable{

	private String aboutShop;
	private String address;
	/**
	 * Stored as a number, so leading zeros or a plus sign are lost: "0123" would be kept as 123.
	 */
	private long phoneNumber;
	private float lat;
	private float longi;
	private ArrayList<String> shopImages;
	
	/**
	 * Leaves the strings and the image list null and the numbers at zero until setters run.
	 */
	public ShopDetails() {
		
	}

	public ShopDetails(String aboutShop, String address, long phoneNumber,
			float lat, float longi, ArrayList<String> shopImages) {
		super();
		this.aboutShop = aboutShop;
		this.address = address;
		this.phoneNumber = phoneNumber;
		this.lat = lat;
		this.longi = longi;
		this.shopImages = shopImages;
	}

	public ArrayList<String> getShopImages() {
		return shopImages;
	}

	public void setShopImages(ArrayList<String> shopImages) {
		this.shopImages = shopImages;
	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them; a change to one method
	 * needs the same change in the other.
	 */
	public ShopDetails(Parcel source) {
		/*
		 * Reconstruct from the Parcel
		 */
		aboutShop = source.readString();
		address = source.readString();
		phoneNumber = source.readLong();
		lat = source.readFloat();
		longi = source.readFloat();
		// Pairs with writeStringList, so a null image list comes back as null rather than empty.
		shopImages = source.createStringArrayList();
	}

	public String getAboutShop() {
		return aboutShop;
	}

	public void setAboutShop(String aboutShop) {
		this.aboutShop = aboutShop;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(long phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLongi() {
		return longi;
	}

	public void setLongi(float longi) {
		this.longi = longi;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(aboutShop);
		dest.writeString(address);
		dest.writeLong(phoneNumber);
		dest.writeFloat(lat);
		dest.writeFloat(longi);
		dest.writeStringList(shopImages);
	}

	/**
	 * Android looks up this static field by name to rebuild instances; newArray returns an array
	 * of nulls of the given size.
	 */
	public static final Parcelable.Creator<ShopDetails> CREATOR = new Parcelable.Creator<ShopDetails>() {
		public ShopDetails createFromParcel(Parcel in) {
			return new ShopDetails(in);
		}

		@Override
		public ShopDetails[] newArray(int size) {
			return new ShopDetails[size];
		}
	};
}
