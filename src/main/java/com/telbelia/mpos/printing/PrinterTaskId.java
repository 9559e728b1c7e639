/*
 * Parcelable holder for an optional print task id, passed to PrintAdapter.print.
 */
package com.telbelia.mpos.printing;

import android.os.Parcel;
import android.os.Parcelable;

public class PrinterTaskId implements Parcelable {

    private Integer taskId;

    public PrinterTaskId() {

    }

    /**
     * Reads the presence byte written by writeToParcel. A zero byte leaves taskId null and reads
     * no int, so both methods must keep the same order.
     */
    protected PrinterTaskId(Parcel in) {
        if (in.readByte() > 0) {
            taskId = in.readInt();
        }
    }

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id is written as the single byte 0. An id of 7, for example, becomes byte 1
        // followed by int 7.
        if (taskId != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(taskId);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static final Parcelable.Creator<PrinterTaskId> CREATOR = new Parcelable.Creator<PrinterTaskId>() {
        @Override
        public PrinterTaskId createFromParcel(Parcel in) {
            return new PrinterTaskId(in);
        }

        @Override
        public PrinterTaskId[] newArray(int size) {
            return new PrinterTaskId[size];
        }
    };

    @Override
    public String toString() {
        return "PrinterTaskId is set to " + taskId;
    }

}
