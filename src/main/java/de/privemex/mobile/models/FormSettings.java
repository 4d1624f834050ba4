package de.privemex.mobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import model.AlarmInfo;

import app.support2.StringUtils;

import java.util.Objects;

/**
 * The Class FormSettings.
 */
public class FormSettings implements Parcelable, AlarmInfo {

	/**
	 * Instantiates a new form settings object.
	 */
	public FormSettings() {
		super();
	}

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is description, form type, url, username, password. It must match the parcel
        // constructor.
        dest.writeString(this.description);
        dest.writeInt(this.formType);
        dest.writeString(this.url);
        dest.writeString(this.username);
        dest.writeString(this.password);
    }

    /** The form type. */
	private int formType;

	/**
	 * Gets the form type.
	 *
	 * @return the form type
	 */
	@JsonProperty("type")
	public int getFormType() {
		return formType;
	}

	/**
	 * Sets the form type.
	 *
	 * @param formType
	 *            the new form type
	 */
	@JsonProperty("type")
	public void setFormType(final int formType) {
		this.formType = formType;
	}

	/** The description. */
	private String description;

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
	 * Sets the description.
	 *
	 * @param description
	 *            the new description
	 */
	@JsonProperty("description")
	public void setDescription(final String description) {
		this.description = description;
	}

	/** The url. */
	private String url;

	/**
	 * Gets the url.
	 *
	 * @return the url
	 */
	@JsonProperty("url")
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the url.
	 *
	 * @param url
	 *            the new url
	 */
	@JsonProperty("url")
	public void setUrl(final String url) {
		this.url = url;
	}

	/** The username. */
	private String username;

	/**
	 * Gets the username.
	 *
	 * @return the username
	 */
	@JsonProperty("user")
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the username.
	 *
	 * @param username
	 *            the new username
	 */
	@JsonProperty("user")
	public void setUsername(final String username) {
		this.username = username;
	}

    /** The password. */
	private String password;

	/**
	 * Gets the password.
	 *
	 * @return the password
	 */
	@JsonProperty("pass")
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password.
	 *
	 * @param password
	 *            the new password
	 */
	@JsonProperty("pass")
	public void setPassword(final String password) {
		this.password = password;
	}

    @Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (this.getClass() != obj.getClass())) {
			return false;
		}
		final FormSettings other = (FormSettings) obj;
		// All five fields must match, with strings compared through StringUtils.areEqual;
		// hashCode is built from the same five fields.
		if ((StringUtils.areEqual(this.description, other.description)) && (this.formType == other.formType) &&
				(StringUtils.areEqual(this.url, other.url)) && (StringUtils.areEqual(this.username, other.username)) &&
				(StringUtils.areEqual(this.password, other.password))) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.description, this.formType, this.url, this.username, this.password);
	}


	public static final Creator<FormSettings> CREATOR
			= new Creator<FormSettings>() {
		public FormSettings createFromParcel(Parcel in) {
			return new FormSettings(in);
		}

		public FormSettings[] newArray(int size) {
			return new FormSettings[size];
		}
	};

	/**
	 * Instantiates a new form settings object from a parcel.
	 *
	 * @param in
	 *            the in
	 */
	protected FormSettings(Parcel in) {
		// Reads back in exactly the order writeToParcel wrote.
		this.description = in.readString();
		this.formType = in.readInt();
		this.url = in.readString();
		this.username = in.readString();
        this.password = in.readString();
	}
}
