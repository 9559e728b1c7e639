/*
 * Represents a receipt logo whose image comes either from a file path or from PNG bytes kept in
 * its receipt_logos row. getBitmap tries several sources in turn: the held bitmap, then a
 * process-wide LRU cache keyed by path, then the file or the bytes. When no bytes are held, it
 * loads them from the database by id. loadBitmapAsync runs the same lookup off the main thread on
 * a cache miss. Saving re-encodes any decoded bitmap through getBitmapByteArray.
 */
package com.telbelia.mpos.model.receipt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.ReceiptLogoProvider;
import com.telbelia.mpos.inventory.ImageCache;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@DatabaseTable(tableName = "receipt_logos")
public class ReceiptLogo implements Parcelable {

    /**
     * Receives the result of loadBitmapAsync; the bitmap may be null when decoding fails.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Shared by all instances and keyed by bitmapPath; logos held only as bytes never enter it.
     */
    private static final ImageCache bitmapCache = new ImageCache.LruImageCache();
    /**
     * Created on first use by loadBitmapByteArray, then reused by every instance.
     */
    private static ReceiptLogoProvider logoDao;

    /**
     * Assigned by the database on insert; loadBitmapByteArray uses it to find the row holding the
     * bytes.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "bitmap", dataType = DataType.BYTE_ARRAY, useGetSet = true)
    private byte[] bitmapByteArray;

    /**
     * Unique, so no two rows point at the same file; it is also the cache key.
     */
    @DatabaseField(columnName = "bitmapPath", unique = true)
    private String bitmapPath;

    @DatabaseField(columnName = "logoId")
    private String logoId;

    @DatabaseField(columnName = "timestamp")
    private Long timestamp;

    /**
     * Decoded image, not a column; filled by getBitmap and encoded by getBitmapByteArray.
     */
    private Bitmap bitmap;

    /**
     * writeToParcel unboxes the timestamp, so it must not be set to null before parceling.
     */
    public ReceiptLogo() {
        timestamp = System.currentTimeMillis();
    }

    public int getId() {
        return id;
    }

    /**
     * Reads this logo's row afresh and returns only its bytes; a row with this id must exist.
     */
    private byte[] loadBitmapByteArray() {
        if (logoDao == null) {
            logoDao = new ReceiptLogoProvider(SmartPosApp.getContext());
        }
        ReceiptLogo receiptLogo = logoDao.getById(getId());
        return receiptLogo.bitmapByteArray;
    }

    /**
     * PNG is lossless, so the quality of 100 does not change the output.
     */
    private byte[] encodeBitmapToPng() {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    public Bitmap getBitmap() {
        if (bitmap == null && bitmapPath != null) {
            bitmap = bitmapCache.getBitmap(bitmapPath);
        }
        if (bitmap == null) {
            if (bitmapPath == null) {
                // Bytes are fetched from the database once and then kept on this instance.
                if (bitmapByteArray == null) {
                    bitmapByteArray = loadBitmapByteArray();
                }
                bitmap = BitmapFactory.decodeByteArray(bitmapByteArray, 0, bitmapByteArray.length);
            } else {
                // decodeFile yields null for a missing or unreadable file; that null is returned
                // and not cached.
                bitmap = BitmapFactory.decodeFile(bitmapPath);
            }
            if (bitmapPath != null && bitmap != null) {
                bitmapCache.putBitmap(bitmapPath, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * A cache hit calls back at once on the calling thread; a miss decodes in an AsyncTask and
     * calls back on the main thread from onPostExecute.
     */
    public void loadBitmapAsync(final BitmapCallback callback) {
        if (bitmap == null && bitmapPath != null) {
            bitmap = bitmapCache.getBitmap(bitmapPath);
        }
        if (bitmap == null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    getBitmap();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Reads the field that getBitmap set on the background thread; it can still be
                    // null.
                    callback.onBitmapLoaded(bitmap);
                }
            }.execute();
        } else {
            callback.onBitmapLoaded(bitmap);
        }

    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The ORM writes the column through this getter. It re-encodes the current bitmap as PNG on
     * every call, and returns the held bytes, which may be null, when no bitmap is decoded.
     */
    public byte[] getBitmapByteArray() {
        if (bitmap == null) {
            return bitmapByteArray;
        } else {
            bitmapByteArray = encodeBitmapToPng();
            return bitmapByteArray;
        }
    }

    public void setBitmapByteArray(byte[] bitmapByteArray) {
        this.bitmapByteArray = bitmapByteArray;
    }

    public void setBitmapPath(String bitmapPath) {
        this.bitmapPath = bitmapPath;
    }

    public void setLogoId(String logoId) {
        this.logoId = logoId;
    }

    public String getBitmapPath() {
        return bitmapPath;
    }

    public String getLogoId() {
        return logoId;
    }

    public static final Creator<ReceiptLogo> CREATOR = new Creator<ReceiptLogo>() {

        public ReceiptLogo createFromParcel(Parcel source) {
            return new ReceiptLogo(source);
        }

        public ReceiptLogo[] newArray(int size) {
            return new ReceiptLogo[size];
        }
    };

    /**
     * Only id, timestamp, path and logo id are parceled. The receiver has no bitmap or bytes, so getBitmap
     * reloads them from the path, or from the database row with this id.
     */
    private ReceiptLogo(Parcel parcel) {
        id = parcel.readInt();
        timestamp = parcel.readLong();
        bitmapPath = parcel.readString();
        logoId = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(timestamp);
        dest.writeString(bitmapPath);
        dest.writeString(logoId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReceiptLogo that = (ReceiptLogo) o;

        // Compares id, bytes, path and timestamp but not logoId or the decoded bitmap; since
        // getBitmap may load the bytes and getBitmapByteArray re-encodes them, equality and hash
        // can change over an object's life.
        if (id != that.id) return false;
        if (!Arrays.equals(bitmapByteArray, that.bitmapByteArray)) return false;
        if (bitmapPath != null ? !bitmapPath.equals(that.bitmapPath) : that.bitmapPath != null) return false;
        return timestamp != null ? timestamp.equals(that.timestamp) : that.timestamp == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal logos hash alike.
        int result = id;
        result = 31 * result + Arrays.hashCode(bitmapByteArray);
        result = 31 * result + (bitmapPath != null ? bitmapPath.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the byte count, such as 2048 B, instead of the bytes.
        return "ReceiptLogo{" +
               "id=" + id +
               ", bitmapByteArray=" + ((bitmapByteArray == null) ? "[null]" : bitmapByteArray.length + " B") +
               ", bitmapPath='" + bitmapPath + '\'' +
               ", timestamp=" + timestamp +
               '}';
    }
}
