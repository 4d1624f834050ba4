package de.privemex.mobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import model.AlarmProfile;
import model.Displayable;

/**
 * The Class PriveMexWeatherWarning.
 */
public class PriveMexWeatherWarning implements Parcelable, Serializable, Displayable {

	/** The cell id. */
	private String cellId;

	/** The short title. */
	private String title;

	/** The description. */
	private String description;

	/** The timestamp. */
	private long timestamp;

	/** The timestamp as date. */
	private Date date;

	/** The group to which this warning belongs to. */
	private String group;

	/** The area description */
	private String areaDesc;

	/** The severity. */
	private String severity;

	/** The urgency. */
	private String urgency;

	/** The utc start. */
	private long utcStart;

	/** The utc end. */
	private long utcEnd;

	/** The recipient profile. */
	private AlarmProfile recipient;

	/**
	 * Gets the area description.
	 *
	 * @return the area description
	 */
	@JsonProperty("areadesc")
	public String getAreaDesc() {
		return areaDesc;
	}

	/**
	 * Gets the cell id.
	 *
	 * @return the cell id
	 */
	@JsonProperty("cellid")
	public String getCellId() {
		return cellId;
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the group.
	 *
	 * @return the group
	 */
	@JsonProperty("group")
	public String getGroup() {
		return group;
	}

	/**
	 * Gets the severity.
	 *
	 * @return the severity
	 */
	@JsonProperty("severity")
	public String getSeverity() {
		return severity;
	}

	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 */
	@Override
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the urgency.
	 *
	 * @return the urgency
	 */
	@JsonProperty("urgency")
	public String getUrgency() {
		return urgency;
	}

	/**
	 * Gets the utc end.
	 *
	 * @return the utc end
	 */
	@JsonProperty("end")
	public long getUtcEnd() {
		return utcEnd;
	}

	/**
	 * Gets the utc start.
	 *
	 * @return the utc start
	 */
	@JsonProperty("start")
	public long getUtcStart() {
		return utcStart;
	}

	/**
	 * Gets the utc timestamp.
	 *
	 * @return the utc timestamp
	 */
	@JsonProperty("timestamp")
	public long getUtcTimestamp() {
		// Exposes the same field as getTimestamp under the JSON name "timestamp", paired with
		// setUtcTimestamp.
		return timestamp;
	}

	/**
	 * Sets the area description.
	 *
	 * @param areaDesc
	 *            the new area description
	 */
	@JsonProperty("areadesc")
	public void setAreaDesc(String areaDesc) {
		this.areaDesc = areaDesc;
	}

	/**
	 * Sets the cell id.
	 *
	 * @param cellId
	 *            the new cell id
	 */
	@JsonProperty("cellid")
	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	/**
	 * Sets the description.
	 *
	 * @param description
	 *            the new description
	 */
	@JsonProperty("description")
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the group.
	 *
	 * @param group
	 *            the new group
	 */
	@JsonProperty("group")
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * Sets the severity.
	 *
	 * @param severity
	 *            the new severity
	 */
	@JsonProperty("severity")
	public void setSeverity(String severity) {
		this.severity = severity;
	}

	/**
	 * Sets the title.
	 *
	 * @param title
	 *            the new title
	 */
	@JsonProperty("title")
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Sets the urgency.
	 *
	 * @param urgency
	 *            the new urgency
	 */
	@JsonProperty("urgency")
	public void setUrgency(String urgency) {
		this.urgency = urgency;
	}

	/**
	 * Sets the UT end time.
	 *
	 * @param utEnd
	 *            the new utc end time
	 */
	@JsonProperty("end")
	public void setUtEnd(long utEnd) {
		this.utcEnd = utEnd;
	}

	/**
	 * Sets the utc start.
	 *
	 * @param utcStart
	 *            the new utc start
	 */
	@JsonProperty("start")
	public void setUtcStart(long utcStart) {
		this.utcStart = utcStart;
	}

	/**
	 * Sets the utc timestamp.
	 *
	 * @param utcTimestamp
	 *            the new utc timestamp
	 */
	@JsonProperty("timestamp")
	public void setUtcTimestamp(long utcTimestamp) {
		this.timestamp = utcTimestamp;
		// date is kept in step with timestamp here. The parcel constructor also goes through this
		// setter.
		this.date = new Date(utcTimestamp);
	}

	public PriveMexWeatherWarning() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getShortDetail() {
		// Short and long detail are both the description text, and both descriptions are the
		// title; the warning has no separate short form.
		return this.getDescription();
	}

	@Override
	public String getDetail() {
		return this.getDescription();
	}

	@Override
	public String getLongDescription() {
		return this.getTitle();
	}

	@Override
	public String getShortDescription() {
		return this.getTitle();
	}

	/* (non-Javadoc)
	 * @see model.Displayable#getDate()
	 */
	@Override
	public Date getDate() {
		return this.date;
	}

	/**
	 * Sets the alarm profile associated with this warning.
	 *
	 * @param recipient
	 *            the new recipient alarm profile
	 */
	public void setRecipient(final AlarmProfile recipient) {
		this.recipient = recipient;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		// Field order here defines the parcel format and must match the parcel constructor.
		// recipient is not written, so it is null after unparceling.
		parcel.writeString(this.title);
		parcel.writeString(this.description);
		parcel.writeLong(this.timestamp);
		parcel.writeString(this.severity);
		parcel.writeString(this.group);
		parcel.writeString(this.urgency);
		parcel.writeLong(this.utcStart);
		parcel.writeLong(this.utcEnd);
		parcel.writeString(this.areaDesc);
		parcel.writeString(this.cellId);
	}

	/** The Constant CREATOR. */
	public static final Creator<PriveMexWeatherWarning> CREATOR = new Creator<PriveMexWeatherWarning>() {
		@Override
		public PriveMexWeatherWarning createFromParcel(final Parcel source) {
			return new PriveMexWeatherWarning(source);
		}

		@Override
		public PriveMexWeatherWarning[] newArray(final int size) {
			return new PriveMexWeatherWarning[size];
		}
	};

	/**
	 * Instantiates a new PriveMexWeatherWarning from a parcel.
	 *
	 * @param parcel
	 *            the parcel
	 */
	private PriveMexWeatherWarning(final Parcel parcel) {
		// Reads in exactly the order writeToParcel wrote: title, description, timestamp, severity,
		// group, urgency, start, end, area description, cell id.
		this.title = parcel.readString();
		this.description = parcel.readString();
		this.setUtcTimestamp(parcel.readLong());
		this.severity = parcel.readString();
		this.group = parcel.readString();
		this.urgency = parcel.readString();
		this.utcStart = parcel.readLong();
		this.utcEnd = parcel.readLong();
		this.areaDesc = parcel.readString();
		this.cellId = parcel.readString();
	}

}
