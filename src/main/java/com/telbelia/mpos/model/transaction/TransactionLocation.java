/*
 * Stores a transaction's latitude and longitude as an ORMLite row, built either from an Android
 * Location or from a Parcel. It renders the pair three ways: as a geo: URI for map apps, as a maps
 * web URL, or as a labelled text line. For parcelling it writes id, latitude and longitude in that
 * order, and CREATOR reads them back in the same order.
 */
package com.telbelia.mpos.model.transaction;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

import securetrading.mpos.trust.R;

@DatabaseTable(tableName = "transaction_locations")
public class TransactionLocation implements Parcelable {

    /**
     * Boxed Long so it stays null until the database assigns the generated id on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Long id;

    @DatabaseField(columnName = "latitude")
    private Double latitude;

    @DatabaseField(columnName = "longitude")
    private Double longitude;

    public TransactionLocation() {
    }

    /**
     * Copies only the coordinates, so id stays null and saving this object creates a new row.
     */
    public TransactionLocation(Location l) {
        latitude = l.getLatitude();
        longitude = l.getLongitude();
    }

    private TransactionLocation(Long id, Double latitude, Double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Locale.US keeps the decimal separator a dot, and %f gives six decimals; 48.1, 17.1 yields
     * "geo:0,0?q=48.100000,17.100000(label)", where the label comes from a string resource.
     */
    public Uri getMapUri(Context context) {
        String uri = String.format(Locale.US, "geo:0,0?q=%f,%f(%s)", getLatitude(), getLongitude(),
                context.getString(R.string.transaction_coordinates));
        return Uri.parse(uri);
    }
    
    public CharSequence toGpsString(String prefix) {
        return formatCoordinates("GPS:", prefix);
    }

    public CharSequence formatCoordinates(String label, String prefix) {
        // The label is joined into the format pattern itself, so it must not contain %. The prefix
        // is written both before and after the pair; label "GPS:", prefix "" and 48.1, 17.1 give
        // "GPS:48.100000,17.100000".
        return String.format(Locale.US, label + "%s%,.6f,%,.6f%s", prefix, getLatitude(), getLongitude(), prefix);
    }

    public Double getLatitude() {
        return latitude;
    }

    /**
     * Only the coordinates change; this row keeps its own id.
     */
    public void copyCoordinatesFrom(TransactionLocation gpsLocation) {
        this.latitude = gpsLocation.getLatitude();
        this.longitude = gpsLocation.getLongitude();
    }

    public Double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "TransactionLocation{" +
                "id=" + id +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue accepts null boxed values, so an unsaved location with a null id still
        // parcels; the order must match createFromParcel.
        dest.writeValue(id);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
    }

    public String getMapsUrl() {
        // %1$f and %2$f reuse the same two arguments for both the place path and the map centre,
        // at zoom level 17.
        return String.format(Locale.US, "https://www.google.com/maps/place/%1$f+%2$f/@%1$f,%2$f,17z", getLatitude(), getLongitude());
    }

    public static final Parcelable.Creator<TransactionLocation> CREATOR = new Parcelable.Creator<TransactionLocation>() {
        public TransactionLocation createFromParcel(Parcel source) {
            Long id = (Long) source.readValue(Long.class.getClassLoader());
            Double latitude = (Double) source.readValue(Double.class.getClassLoader());
            Double longitude = (Double) source.readValue(Double.class.getClassLoader());
            return new TransactionLocation(id, latitude, longitude);
        }

        public TransactionLocation[] newArray(int size) {
            return new TransactionLocation[size];
        }
    };
}
