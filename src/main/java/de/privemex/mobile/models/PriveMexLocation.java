package de.privemex.mobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * The Class PriveMexLocation.
 */
public class PriveMexLocation implements Parcelable, Serializable {
	/** The latitude. */
	private double latitude;

	/** The longitude. */
	private double longitude;

	/** The street name. */
	private String streetName;

	/** The street number. */
	private String streetNumber;

	/** The postal code. */
	private String postalCode;

	/** The locality. */
	private String locality;

	/** The sub-locality. */
	private String subLocality;

	/** The country. */
	private String country;

	/** The latitude/longitude position. */
	private transient LatLng latLng;

	/** Additional flags (e.g. siren) */
	private long flags;

	/**
	 * Instantiates a new PriveMex location object.
	 */
	public PriveMexLocation() {
	}

	/**
	 * Instantiates a new PriveMex location object.
	 *
	 * @param streetName
	 *            the street name
	 * @param streetNumber
	 *            the street number
	 * @param postalCode
	 *            the postal code
	 * @param locality
	 *            the locality
	 * @param subLocality
	 *            the sub-locality
	 * @param country
	 *            the country
	 * @param flags
	 *            the flags
	 * @param latLng
	 *            the latitude/longitude position
	 */
	public PriveMexLocation(final String streetName, final String streetNumber, final String postalCode,
			final String locality, final String subLocality, final String country, final long flags, final LatLng latLng) {
		this.streetName = streetName;
		this.streetNumber = streetNumber;
		this.postalCode = postalCode;
		this.locality = locality;
		this.subLocality = subLocality;
		this.country = country;
		this.flags = flags;
		// Goes through setLatLng so the plain latitude and longitude fields stay in step with the
		// cached LatLng; a null position leaves both at 0.
		this.setLatLng(latLng);
	}

	/**
	 * Instantiates a new PriveMex location object.
	 *
	 * @param parcel
	 *            the parcel
	 */
	public PriveMexLocation(final Parcel parcel) {
		// The read order must match writeToParcel exactly: six strings in the same order, then the
		// LatLng, then the flags.
		this.streetName = parcel.readString();
		this.streetNumber = parcel.readString();
		this.postalCode = parcel.readString();
		this.locality = parcel.readString();
		this.subLocality = parcel.readString();
		this.country = parcel.readString();
		// Only the LatLng is parceled, not the raw doubles. setLatLng then rebuilds latitude and
		// longitude from it, or sets them to 0 if the parcel held null.
		this.setLatLng(parcel.<LatLng> readParcelable(LatLng.class.getClassLoader()));
		this.flags = parcel.readLong();
	}

	/**
	 * Instantiates a new PriveMex location.
	 *
	 * @param position
	 *            the position
	 */
	public PriveMexLocation(final LatLng position) {
		this.setLatLng(position);
	}
	/**
	 * Instantiates a new PriveMex location.
	 *
	 * @param lat
	 *            the latitude
	 * @param lng
	 *            the longitude
	 */
	public PriveMexLocation(final double lat, final double lng) {
		this.setLatLng(new LatLng(lat, lng));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Gets the country.
	 *
	 * @return the country
	 */
	@JsonProperty("country")
	public String getCountry() {
		return country;
	}

	/**
	 * Gets the flags.
	 *
	 * @return the flags
	 */
	@JsonProperty("flags")
	public long getFlags() {
		return flags;
	}

	/**
	 * Gets the latitude/longitude position.
	 *
	 * @return the latitude/longitude position
	 */
	public LatLng getLatLng() {
		// latLng is transient and is not set by the JSON setters setLat and setLng. It is built
		// lazily from the doubles on first use, for example after Java deserialization or JSON
		// binding.
		if (this.latLng==null)
			this.latLng = new LatLng(this.latitude, this.longitude);
		return this.latLng;
	}

	/**
	 * Gets the locality.
	 *
	 * @return the locality
	 */
	@JsonProperty("locality")
	public String getLocality() {
		return locality;
	}

	/**
	 * Gets the postal code.
	 *
	 * @return the postal code
	 */
	@JsonProperty("postalcode")
	public String getPostalCode() {
		return postalCode;
	}

	/**
	 * Gets the street name.
	 *
	 * @return the street name
	 */
	@JsonProperty("street")
	public String getStreetName() {
		return streetName;
	}

	/**
	 * Gets the street number.
	 *
	 * @return the street number
	 */
	@JsonProperty("streetnumber")
	public String getStreetNumber() {
		return streetNumber;
	}

	/**
 * Gets the sub-locality.
 *
 * @return the sub-locality
 */
	@JsonProperty("sublocality")
public String getSubLocality() {
	return subLocality;
}

	/**
	 * Checks if is siren.
	 *
	 * @return true, if is siren
	 */
	public boolean isSiren() {
		// Bit value 2 marks the siren, the same test PriveMexTelegram.isSiren uses on its own flags.
		return (this.flags & 2) == 2;
	}

	/**
	 * Sets the country.
	 *
	 * @param country
	 *            the new country
	 */
	@JsonProperty("country")
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Sets the flags.
	 *
	 * @param flags
	 *            the new flags
	 */
	@JsonProperty("flags")
	public void setFlags(long flags) {
		this.flags = flags;
	}


	/**
	 * Sets the latitude/longitude position.
	 *
	 * @param position
	 *            the new latitude/longitude position
	 */
	public void setLatLng(final LatLng position) {
		// A null position is kept as null in latLng. The next getLatLng() call then creates a
		// LatLng at 0,0 instead of returning null.
		if (position != null) {
			this.latitude = position.latitude;
			this.longitude = position.longitude;
		} else {
			this.latitude = 0;
			this.longitude = 0;
		}
		this.latLng = position;
	}

	/**
	 * Sets the latitude.
	 *
	 * @param lat
	 *            the new latitude
	 */
	@JsonProperty("lat")
	public void setLat(final double lat) {
		// Does not touch the cached latLng. If getLatLng() was already called, it keeps returning
		// the old position after this change.
		this.latitude = lat;
	}

	/**
	 * Sets the longitude.
	 *
	 * @param lng
	 *            the new longitude
	 */
	@JsonProperty("lng")
	public void setLng(final double lng) {
		this.longitude = lng;
	}

	/**
	 * Sets the locality.
	 *
	 * @param locality
	 *            the new locality
	 */
	@JsonProperty("locality")
	public void setLocality(final String locality) {
		this.locality = locality;
	}

	/**
	 * Sets the postal code.
	 *
	 * @param postalCode
	 *            the new postal code
	 */
	@JsonProperty("postalcode")
	public void setPostalCode(final String postalCode) {
		this.postalCode = postalCode;
	}

	/**
	 * Sets the street name.
	 *
	 * @param streetName
	 *            the new street name
	 */
	@JsonProperty("street")
	public void setStreetName(final String streetName) {
		this.streetName = streetName;
	}

	/**
	 * Sets the street number.
	 *
	 * @param streetNumber
	 *            the new street number
	 */
	@JsonProperty("streetnumber")
	public void setStreetNumber(final String streetNumber) {
		this.streetNumber = streetNumber;
	}

	/**
	 * Sets the sub-locality.
	 *
	 * @param subLocality
	 *            the new sub-locality
	 */
	@JsonProperty("sublocality")
	public void setSubLocality(final String subLocality) {
		this.subLocality = subLocality;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.streetName);
		dest.writeString(this.streetNumber);
		dest.writeString(this.postalCode);
		dest.writeString(this.locality);
		dest.writeString(this.subLocality);
		dest.writeString(this.country);
		// Uses getLatLng() rather than the field, so a location filled only through setLat and
		// setLng still writes its coordinates.
		dest.writeParcelable(this.getLatLng(), flags);
		dest.writeLong(this.flags);
	}

	/** The Constant CREATOR. */
	public static final Creator<PriveMexLocation> CREATOR = new Creator<PriveMexLocation>() {
		@Override
		public PriveMexLocation createFromParcel(final Parcel source) {
			return new PriveMexLocation(source);
		}

		@Override
		public PriveMexLocation[] newArray(final int size) {
			return new PriveMexLocation[size];
		}
	};
}
