/*
 * Persistent queue entry for a pending synchronisation, stored by ORMLite in save_event_records
 * and also passable as a Parcelable. The type and JSON payload form a unique combination, which
 * matches the lookup BaseSynchronizator does before inserting. isProcessedNow flags a request in
 * flight: markProcessed and markUnprocessed set it and write it back through the
 * SavedEventProvider, and removeFrom deletes the row.
 */
package com.telbelia.mpos.cloud.synchronizator;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.cloud.merchantportal.Objects;
import com.telbelia.mpos.database.SavedEventProvider;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SaveEventRecord.TABLE_NAME)
public class SaveEventRecord implements Parcelable {

    static final String TABLE_NAME = "save_event_records";
    /**
     * Filled by ORMLite with the generated key when the row is created; null before that.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private Integer id;
    /**
     * Together with jsonValue forms a uniqueCombo, so the same type and payload cannot be stored
     * twice.
     */
    @DatabaseField(canBeNull = false, columnName = EntityColumns.COLUMN_OBJECT_TYPE, uniqueCombo = true)
    private SynchronizationObjectType type;
    @DatabaseField(canBeNull = false, columnName = EntityColumns.COLUMN_JSON_VALUE, uniqueCombo = true)
    private String jsonValue;
    /**
     * Boxed, so it stays null for objects built with the no-arg constructor until loaded from the
     * database.
     */
    @DatabaseField(columnName = EntityColumns.COLUMN_IS_PROCESSED_NOW)
    private Boolean isProcessedNow;
    /**
     * Creation time in epoch milliseconds, set once by the two-argument constructor.
     */
    @DatabaseField(columnName = EntityColumns.COLUMN_TIMESTAMP)
    private Long timestamp;

    /**
     * No-arg constructor that ORMLite needs to instantiate rows it reads.
     */
    public SaveEventRecord() {
    }

    SaveEventRecord(SynchronizationObjectType type, String jsonValue) {
        this.type = type;
        this.jsonValue = jsonValue;
        isProcessedNow = false;
        timestamp = System.currentTimeMillis();
    }

    public Integer getId() {
        return id;
    }

    public SynchronizationObjectType getType() {
        return type;
    }

    public String getJsonValue() {
        return jsonValue;
    }

    /**
     * Persists the change immediately through owner.update; BaseSynchronizator calls this from
     * execute before the request is sent.
     */
    public void markProcessed(SavedEventProvider owner) {
        isProcessedNow = true;
        owner.update(this);
    }

    /**
     * Package-private; the base failure callbacks use it to release the record.
     */
    void markUnprocessed(SavedEventProvider owner) {
        isProcessedNow = false;
        owner.update(this);
    }

    public void removeFrom(SavedEventProvider owner) {
        owner.remove(this);
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SaveEventRecord other = (SaveEventRecord) o;
        return Objects.equals(id, other.id) && type == other.type && Objects.equals(jsonValue, other.jsonValue) && Objects.equals(
                isProcessedNow, other.isProcessedNow) && Objects.equals(timestamp, other.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, jsonValue, isProcessedNow, timestamp);
    }

    @Override
    public String toString() {
        return "SaveEventRecord{" +
                "id=" + id +
                ", type=" + type +
                ", jsonValue='" + jsonValue + '\'' +
                ", isProcessedNow=" + isProcessedNow +
                ", timestamp=" + timestamp +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        // The enum is written as its ordinal, with -1 for null, so reordering
        // SynchronizationObjectType constants changes how parcelled values read back.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.jsonValue);
        // writeValue accepts null boxes, which writeInt and writeLong would not.
        dest.writeValue(this.isProcessedNow);
        dest.writeValue(this.timestamp);
    }

    /**
     * Must read the fields in exactly the order writeToParcel wrote them.
     */
    protected SaveEventRecord(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        int tmpType = in.readInt();
        // Maps -1 back to null; for example, ordinal 2 becomes GET_CONFIGURATION.
        this.type = tmpType == -1 ? null : SynchronizationObjectType.values()[tmpType];
        this.jsonValue = in.readString();
        this.isProcessedNow = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.timestamp = (Long) in.readValue(Long.class.getClassLoader());
    }

    /**
     * Column names shared by the field annotations; renaming one changes the database schema.
     */
    private static class EntityColumns {

        private static final String COLUMN_OBJECT_TYPE = "type";
        private static final String COLUMN_JSON_VALUE = "json_value";
        private static final String COLUMN_IS_PROCESSED_NOW = "is_processed_now";
        private static final String COLUMN_TIMESTAMP = "timestamp";
    }

    public static final Parcelable.Creator<SaveEventRecord> CREATOR = new Parcelable.Creator<SaveEventRecord>() {
        @Override
        public SaveEventRecord createFromParcel(Parcel source) {
            return new SaveEventRecord(source);
        }

        @Override
        public SaveEventRecord[] newArray(int size) {
            return new SaveEventRecord[size];
        }
    };
}
