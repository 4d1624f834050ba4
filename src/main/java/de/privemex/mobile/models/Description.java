package de.privemex.mobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The Class Description.
 */
public class Description implements Parcelable, Serializable {

	/** The short description. */
	private String shortDescription;

	/** The long description. */
	private String longdescription;

	/** The location description. */
	private String location;

	/** The fms status description. */
	private FmsStatusDescription fmsstatus;

	/** The fms vehicle description. */
	private FmsVehicleDescription vehicle;

	/**
	 * Gets the fms status description.
	 *
	 * @return the fms status description
	 */
	@JsonProperty("status")
	public FmsStatusDescription getFmsStatusDescription() {
		return fmsstatus;
	}

	/**
	 * Gets the fms vehicle description.
	 *
	 * @return the fms vehicle description
	 */
	@JsonProperty("vehicle")
	public FmsVehicleDescription getFmsVehicleDescription() {
		return vehicle;
	}

	/**
	 * Gets the location description.
	 *
	 * @return the location description
	 */
	@JsonProperty("location")
	public String getLocation() {
		return location;
	}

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
	 * Sets the fms status description.
	 *
	 * @param fmsStatusDescription
	 *            the new fms status description
	 */
	@JsonProperty("status")
	public void setFmsStatusDescription(final FmsStatusDescription fmsStatusDescription) {
		this.fmsstatus = fmsStatusDescription;
	}

	/**
	 * Sets the fms vehicle description.
	 *
	 * @param fmsVehicleDescription
	 *            the new fms vehicle description
	 */
	@JsonProperty("vehicle")
	public void setFmsVehicleDescription(final FmsVehicleDescription fmsVehicleDescription) {
		this.vehicle = fmsVehicleDescription;
	}

	/**
	 * Sets the location.
	 *
	 * @param location
	 *            the new location
	 */
	@JsonProperty("location")
	public void setLocation(final String location) {
		this.location = location;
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
	 * Instantiates a new description object.
	 */
	public Description() {
	}

	/**
	 * Instantiates a new description object.
	 *
	 * @param location
	 *            the location
	 * @param shortdescription
	 *            the short description
	 * @param longdescription
	 *            the long description
	 */
	public Description(final String location, final String shortdescription, final String longdescription) {
		this.location = location;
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
	 * Instantiates a new description object from a parcel.
	 *
	 * @param in
	 *            the in
	 */
	public Description(final Parcel in) {
		// The nested vehicle and status descriptions come first, then the three strings, mirroring
		// writeToParcel. Either nested object may be null.
		this.vehicle = in.readParcelable(FmsVehicleDescription.class.getClassLoader());
		this.fmsstatus = in.readParcelable(FmsStatusDescription.class.getClassLoader());
		this.location = in.readString();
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
		// Changing this order requires the same change in the parcel constructor, because the
		// parcel stores no field names.
		dest.writeParcelable(this.vehicle, flags);
		dest.writeParcelable(this.fmsstatus, flags);
		dest.writeString(this.location);
		dest.writeString(this.shortDescription);
		dest.writeString(this.longdescription);
	}

	/** The Constant CREATOR. */
	public static final Creator<Description> CREATOR = new Creator<Description>() {
		@Override
		public Description createFromParcel(final Parcel in) {
			return new Description(in);
		}

		@Override
		public Description[] newArray(final int size) {
			return new Description[size];
		}
	};
}
