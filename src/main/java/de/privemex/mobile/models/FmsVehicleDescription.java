package de.privemex.mobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The Class FmsVehicleDescription.
 */
public class FmsVehicleDescription implements Parcelable, Serializable {

	/** The short description. */
	private String shortDescription;

	/** The long description. */
	private String longdescription;

	/**
	 * Gets the long description.
	 *
	 * @return the long description
	 */
	@JsonProperty("long")
	public String getLongdescription() {
		return longdescription;
	}

	/**
	 * Gets the short description.
	 *
	 * @return the short description
	 */
	@JsonProperty("short")
	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * Sets the long description.
	 *
	 * @param longdescription
	 *            the new long description
	 */
	@JsonProperty("long")
	public void setLongLongdescription(final String longdescription) {
		this.longdescription = longdescription;
	}

	/**
	 * Sets the short description.
	 *
	 * @param shortdescription
	 *            the new short description
	 */
	@JsonProperty("short")
	public void setShortDescription(final String shortdescription) {
		this.shortDescription = shortdescription;
	}

	/**
	 * Instantiates a new FmsVehicleDescription object.
	 */
	public FmsVehicleDescription() {
	}

	/**
	 * Instantiates a new FmsVehicleDescription object.
	 *
	 * @param shortdescription
	 *            the short description
	 * @param longdescription
	 *            the long description
	 */
	public FmsVehicleDescription(final String shortdescription, final String longdescription) {
		this.shortDescription = shortdescription;
		this.longdescription = longdescription;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Instantiates a new FmsVehicleDescription object from a parcel.
	 *
	 * @param in
	 *            the in
	 */
	public FmsVehicleDescription(final Parcel in) {
		// Reads short before long, matching writeToParcel; both may be null.
		this.shortDescription = in.readString();
		this.longdescription = in.readString();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Writes short then long. The parcel constructor reads them back in this order.
		dest.writeString(this.shortDescription);
		dest.writeString(this.longdescription);
	}

	/** The Constant CREATOR. */
	public static final Creator<FmsVehicleDescription> CREATOR = new Creator<FmsVehicleDescription>() {
		@Override
		public FmsVehicleDescription createFromParcel(final Parcel in) {
			return new FmsVehicleDescription(in);
		}

		@Override
		public FmsVehicleDescription[] newArray(final int size) {
			return new FmsVehicleDescription[size];
		}
	};
}
