/*
 * Holds a map place's text details, a flag word and a position, and passes it between components
 * as an Android Parcel or by Java serialization. The position is stored twice: as a transient
 * LatLng and as plain latitude and longitude doubles that survive serialization. setLatLng keeps
 * both in step, and getLatLng rebuilds the LatLng from the doubles when it is missing.
 */
package de.privemex.mobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class PriveMexLocation implements Parcelable, Serializable {
    
    private String title;
    
    private String snippet;
    
    private String category;
    
    private String street;
    
    private String city;
    
    private String phone;
    
    private long flags;
    
    /**
     * Transient, so serialization drops it and getLatLng recreates it afterwards.
     */
    private transient LatLng latLng;
    
    private double latitude;
    
    private double longitude;
    
    public PriveMexLocation(double latitude, double longitude) {
        setLatLng(new LatLng(latitude, longitude));
    }

    public PriveMexLocation(Parcel in) {
        title = in.readString();
        snippet = in.readString();
        category = in.readString();
        street = in.readString();
        city = in.readString();
        phone = in.readString();
        // Reads must follow the exact order of writeToParcel, or every later field is misread.
        setLatLng(in.readParcelable(LatLng.class.getClassLoader()));
        this.flags = in.readLong();
    }
    
    public PriveMexLocation(String title, String snippet, String category, String street, String city, String phone, long flags,
        LatLng latLng) {
        super();
        this.title = title;
        this.snippet = snippet;
        this.category = category;
        this.street = street;
        this.city = city;
        this.phone = phone;
        this.flags = flags;
        setLatLng(latLng);
    }

    public LatLng getLatLng() {
        // Also null after setLatLng(null), so this returns a LatLng at 0,0 rather than null.
        if(latLng == null) {
            latLng = new LatLng(latitude, longitude);
        }

        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        if(latLng != null) {
            latitude = latLng.latitude;
            longitude = latLng.longitude;
        } else {
            latitude = 0;
            longitude = 0;
        }
        
        this.latLng = latLng;
    }

    public boolean isFlagged() {
        // Tests only bit value 2, so flags 3 gives true and flags 1 gives false.
        return (flags & 0x02) == 0x02;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(snippet);
        dest.writeString(category);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(phone);
        // Uses getLatLng so a deserialized instance still writes its coordinates.
        dest.writeParcelable(getLatLng(), flags);
        dest.writeLong(this.flags);
    }
    
    public static final Parcelable.Creator<PriveMexLocation> CREATOR = new Parcelable.Creator<PriveMexLocation>() {
        public PriveMexLocation createFromParcel(Parcel in) {
            return new PriveMexLocation(in); 
        }
        
        public PriveMexLocation[] newArray(int size) {
            return new PriveMexLocation[size];
        }
    };
    

}
