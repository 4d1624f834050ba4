package de.privemex.mobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import model.AlarmProfile;
import model.Displayable;

import app.support2.StringUtils;

/**
 * The Class PriveMexTelegram.
 */
public class PriveMexTelegram implements Parcelable, Serializable, Displayable {

	/** The timestamp in UTC format. */
	private long timestamp;

	/** The timestamp as java.util.Date object. */
	private Date date;

	/** The type. */
	private int type;

	/** The address. */
	private String address;

	/** The flags. */
	private int flags;

	/** The function. */
	private char function;

	/** The info. */
	private int info;

	/** The status. */
	private String status;

	/** The message. */
	private String message;

	/** The description. */
	private Description description;

	/** The PriveMexLocation object. */
	private PriveMexLocation location;

	/** The alarm profile which received this message. */
	private AlarmProfile recipient;

	/**
	 * Gets the address.
	 *
	 * @return the address
	 */
	@JsonProperty("address")
	public String getAddress() {
		return address;
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	@JsonProperty("description")
	public Description getDescription() {
		return description;
	}

	/**
	 * Gets the flags.
	 *
	 * @return the flags
	 */
	@JsonProperty("flags")
	public int getFlags() {
		return flags;
	}

	/**
	 * Gets the function.
	 *
	 * @return the function
	 */
	@JsonProperty("function")
	public char getFunction() {
		return function;
	}

	/**
	 * Gets the info.
	 *
	 * @return the info
	 */
	@JsonProperty("info")
	public int getInfo() {
		return info;
	}

	/**
	 * Gets the location.
	 *
	 * @return the location
	 */
	@JsonProperty("location")
	public PriveMexLocation getLocation() {
		return location;
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	@JsonProperty("message")
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	@JsonProperty("status")
	public String getStatus() {
		return status;
	}

	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp in UTC format
	 */
	@Override
	@JsonProperty("timestamp")
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	@JsonProperty("type")
	public int getType() {
		return type;
	}

	/**
	 * Sets the address.
	 *
	 * @param address
	 *            the new address
	 */
	@JsonProperty("address")
	public void setAddress(final String address) {
		// Address and message are normalized here and in the field constructor. The parcel
		// constructor assigns them directly, since they were already normalized before being
		// written.
		this.address = StringUtils.normalize(address);
	}

	/**
	 * Sets the description.
	 *
	 * @param description
	 *            the new description
	 */
	@JsonProperty("description")
	public void setDescription(final Description description) {
		this.description = description;
	}

	/**
	 * Sets the flags.
	 *
	 * @param flags
	 *            the new flags
	 */
	@JsonProperty("flags")
	public void setFlags(final int flags) {
		this.flags = flags;
	}

	/**
	 * Sets the function.
	 *
	 * @param function
	 *            the new function
	 */
	@JsonProperty("function")
	public void setFunction(final char function) {
		this.function = function;
	}

	/**
	 * Sets the info.
	 *
	 * @param info
	 *            the new info
	 */
	@JsonProperty("info")
	public void setInfo(final int info) {
		this.info = info;
	}

	/**
	 * Sets the location.
	 *
	 * @param location
	 *            the new location
	 */
	@JsonProperty("location")
	public void setLocation(final PriveMexLocation location) {
		this.location = location;
	}

	/**
	 * Sets the message.
	 *
	 * @param message
	 *            the new message
	 */
	@JsonProperty("message")
	public void setMessage(final String message) {
		this.message = StringUtils.normalize(message);
	}

	/**
	 * Sets the status.
	 *
	 * @param status
	 *            the new status
	 */
	@JsonProperty("status")
	public void setStatus(final String status) {
		this.status = status;
	}

	/**
	 * Sets the timestamp.
	 *
	 * @param timestamp
	 *            the new timestamp in UTC format
	 */
	@JsonProperty("timestamp")
	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
		// date is derived from timestamp. Any path that sets timestamp must also refresh date,
		// which is why the parcel constructor calls this setter.
		this.date = new Date(timestamp);
	}

	/**
	 * Sets the type.
	 *
	 * @param type
	 *            the new type
	 */
	@JsonProperty("type")
	public void setType(final int type) {
		this.type = type;
	}

	/**
	 * Instantiates a new PriveMexTelegram object.
	 */
	public PriveMexTelegram() {
	}

	/**
	 * Instantiates a new PriveMexTelegram object.
	 *
	 * @param timestamp
	 *            the timestamp
	 * @param address
	 *            the address
	 * @param type
	 *            the type
	 * @param flags
	 *            the flags
	 * @param function
	 *            the function
	 * @param status
	 *            the status
	 * @param info
	 *            the info
	 * @param message
	 *            the message
	 */
	public PriveMexTelegram(final long timestamp, final String address, final int type, final int flags,
			final char function, final String status, final int info, final String message) {
		this.timestamp = timestamp;
		this.date = new Date(timestamp);
		this.address = StringUtils.normalize(address);
		this.type = type;
		this.flags = flags;
		this.function = function;
		this.status = status;
		this.info = info;
		this.message = StringUtils.normalize(message);
	}

	/**
	 * Instantiates a new PriveMexTelegram from a parcel.
	 *
	 * @param in
	 *            the in
	 */
	private PriveMexTelegram(final Parcel in) {
		// The read order must mirror writeToParcel field for field. recipient is not parceled and
		// is null on the receiving side.
		this.type = in.readInt();
		this.address = in.readString();
		this.message = in.readString();
		this.setTimestamp(in.readLong());
		this.flags = in.readInt();
		// function is parceled as an int via its char code and narrowed back to char here.
		this.function = (char) in.readInt();
		this.info = in.readInt();
		this.status = in.readString();
		// description and location may be null. writeParcelable and readParcelable carry a null
		// marker for that case.
		this.description = in.readParcelable(Description.class.getClassLoader());
		this.location = in.readParcelable(PriveMexLocation.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Formats the detail property for this telegram.
	 *
	 * @param telegram
	 *            the telegram
	 * @return the formatted string
	 */
	public static String formatDetail(final PriveMexTelegram telegram) {
		// Type 2 output is "direction, Status: text[, message]". The FMS status long description
		// is used when present, otherwise the raw status; for example "KFZ->LST, Status: 3, text".
		if (telegram.getType() == 2) {
			String direction;
			final StringBuilder sb = new StringBuilder();
			// Direction 0 from bit 1 of info selects KFZ->LST; any other value selects LST->KFZ.
			if (telegram.getDirection() == 0)
				direction = "KFZ->LST";
			else
				direction = "LST->KFZ";
			if (telegram.description == null || telegram.description.getFmsStatusDescription() == null
					|| StringUtils.isEmpty(telegram.description.getFmsStatusDescription().getLongdescription()))
				sb.append(direction + ", Status: " + telegram.getStatus());
			else
				sb.append(direction + ", Status: " + telegram.description.getFmsStatusDescription().getLongdescription());
			if (!StringUtils.isEmpty(telegram.getMessage()))
				sb.append(", " + telegram.getMessage());
			return sb.toString();
		}
		if (telegram.getType() == 1) {
			// A type 1 telegram with the siren bit (value 2) shows "Sirene" instead of its
			// message. All other cases fall through to the plain message.
			if((telegram.getFlags() & 2) == 2)
				return "Sirene";
		}
		return telegram.getMessage();
	}

	/**
	 * Formats the short detail property for this telegram.
	 *
	 * @param telegram
	 *            the telegram
	 * @return the formatted string
	 */
	public static String formatShortDetail(final PriveMexTelegram telegram) {
		// Same layout as formatDetail, but it takes the FMS status short description instead of
		// the long one.
		if (telegram.getType() == 2) {
			String direction;
			final StringBuilder sb = new StringBuilder();
			if (telegram.getDirection() == 0)
				direction = "KFZ->LST";
			else
				direction = "LST->KFZ";
			if (telegram.description == null || telegram.description.getFmsStatusDescription() == null
					|| StringUtils.isEmpty(telegram.description.getFmsStatusDescription().getShortDescription()))
				sb.append(direction + ", Status: " + telegram.getStatus());
			else
				sb.append(direction + ", Status: " + telegram.description.getFmsStatusDescription().getShortDescription());
			if (!StringUtils.isEmpty(telegram.getMessage()))
				sb.append(", " + telegram.getMessage());
			return sb.toString();
		}
		if (telegram.getType() == 1) {
			if((telegram.getFlags() & 2) == 2)
				return "Sirene";
		}
		return telegram.getMessage();
	}

	/**
	 * Resolve constant long description for this telegram.
	 *
	 * @param telegram
	 *            the telegram
	 * @return the long description
	 */
	public static String resolveLongDescription(final PriveMexTelegram telegram) {
		// Lookup order: the FMS vehicle description for type 2, then the general long description,
		// then the address. An empty string counts as missing at each step.
		if (telegram.description != null) {
			if (telegram.getType() == 2) {
				final FmsVehicleDescription vd = telegram.description.getFmsVehicleDescription();
				if (vd != null) {
					final String longdescription = vd.getLongdescription();
					if (!StringUtils.isEmpty(longdescription))
						return longdescription;
				}
			}
			final String longdescription = telegram.description.getLongdescription();
			if (!StringUtils.isEmpty(longdescription))
				return longdescription;
		}
		// For type 3 the function character is appended to the address, for example address
		// "1234567" and function 'a' give "1234567a".
		if (telegram.getType() == 3)
			return telegram.getAddress() + telegram.getFunction();
		return telegram.getAddress();
	}

	/**
	 * Resolve constant short description for this telegram.
	 *
	 * @param telegram
	 *            the telegram
	 * @return the short description
	 */
	public static String resolveShortDescription(final PriveMexTelegram telegram) {
		// Same fallback chain as resolveLongDescription, using the short descriptions.
		if (telegram.description != null) {
			if (telegram.getType() == 2) {
				final FmsVehicleDescription vd = telegram.description.getFmsVehicleDescription();
				if (vd != null) {
					final String shortdescription = vd.getShortDescription();
					if (!StringUtils.isEmpty(shortdescription))
						return shortdescription;
				}
			}
			final String shortdescription = telegram.description.getShortDescription();
			if (!StringUtils.isEmpty(shortdescription))
				return shortdescription;
		}
		if (telegram.getType() == 3)
			return telegram.getAddress() + telegram.getFunction();
		return telegram.getAddress();
	}

	/* (non-Javadoc)
	 * @see model.Displayable#getShortDetail()
	 */
	@Override
	public String getShortDetail() {
		return formatShortDetail(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see model.Displayable#getDetail()
	 */
	@Override
	public String getDetail() {
		return formatDetail(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see model.Displayable#getLongDescription()
	 */
	@Override
	public String getLongDescription() {
		return resolveLongDescription(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see model.Displayable#getShortDescription()
	 */
	@Override
	public String getShortDescription() {
		return resolveShortDescription(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see model.Displayable#getDate()
	 */
	@Override
	public Date getDate() {
		return this.date;
	}

	/**
	 * Gets the alarm profile associated with this telegram.
	 *
	 * @return the recipient alarm profile
	 */
	public AlarmProfile getRecipient() {
		return this.recipient;
	}

	/**
	 * Resolve the direction from bit 1 of the info field.
	 *
	 * @return the direction
	 */
	public int getDirection() {
		// Shifts bit 1 of info down, so info 2 or 3 gives direction 1 and info 0 or 1 gives
		// direction 0.
		return (this.info >> 1) & 1;
	}

	/**
	 * Has the given flag.
	 *
	 * @param flagToCheck
	 *            the flag to check
	 * @return true if the message has the flag
	 */
	public Boolean hasFlag(final int flagToCheck) {
		// Returns true only when every bit of flagToCheck is set. A flagToCheck of 0 is always
		// true.
		return (flags & flagToCheck) == flagToCheck;
	}

	/**
	 * Checks if the telegram has the siren-flag set.
	 *
	 * @return true if the telegram has the siren-flag set
	 */
	public boolean isSiren() {
		return (flags & 2) == 2;
	}

	/**
	 * Sets the alarm profile associated with this telegram.
	 *
	 * @param recipient
	 *            the new recipient alarm profile
	 */
	public void setRecipient(final AlarmProfile recipient) {
		this.recipient = recipient;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(this.type);
		dest.writeString(this.address);
		dest.writeString(this.message);
		dest.writeLong(this.timestamp);
		dest.writeInt(this.flags);
		dest.writeInt(this.function);
		dest.writeInt(this.info);
		dest.writeString(this.status);
		dest.writeParcelable(description, flags);
		dest.writeParcelable(location, flags);
	}

	/** The Constant CREATOR. */
	public static final Creator<PriveMexTelegram> CREATOR = new Creator<PriveMexTelegram>() {
		@Override
		public PriveMexTelegram createFromParcel(final Parcel in) {
			return new PriveMexTelegram(in);
		}

		@Override
		public PriveMexTelegram[] newArray(final int size) {
			return new PriveMexTelegram[size];
		}
	};

}
