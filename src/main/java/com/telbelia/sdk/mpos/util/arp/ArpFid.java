package com.telbelia.sdk.mpos.util.arp;

import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.util.arp.builder.FidValueComparator;

/**
 * <p>
 * Class represents FID used in ARP messages. FID is a structure which consist of up to three fields:
 * </p><div>
 * <ul>
 * <li>{@link #fid}</li>
 * <li>{@link #subFid}</li>
 * <li>{@link #subSubFid}</li>
 * </ul>
 * </div>
 * <p>
 * and a {@link #value} of fid. Fids are structured as a tree:
 * </p>
 * <pre>
 *             ┌ SUB_FID_2
 *    ┌ SUB_FID ┤
 *    │         └ SUB_FID_3
 * FID ┤
 *    │         ┌ SUB_FID_4
 *    └ SUB_FID ┤
 *              └ SUB_FID_5
 * </pre><p>
 * Instance of this class represent one fid structure.
 * </p>
 */
public class ArpFid implements Comparable {

    /**
     * Zero in fid, subFid or subSubFid means that level is unset. getTagLevel, getDeepestId and
     * the is/has checks all rely on this, so an id of 0 cannot be expressed.
     */
    public int fid;
    public int subFid;
    public int subSubFid;
    public String value;

    public ArpFid() {
        this(0, 0, 0, "");
    }

    public ArpFid(int fid) {
        this(fid, 0, 0, "");
    }

    public ArpFid(int fid, int subFid) {
        this(fid, subFid, 0, "");
    }

    public ArpFid(int fid, int subFid, int subSubFid) {
        this(fid, subFid, subSubFid, "");
    }

    /**
     * The shorter constructors fill missing levels with 0 and value with empty text, so value
     * starts non-null.
     */
    public ArpFid(int fid, int subFid, int subSubFid, String value) {
        this.fid = fid;
        this.subFid = subFid;
        this.subSubFid = subSubFid;
        this.value = value;
    }

    public ArpFid(FidEnum fidEnum) {
        this(fidEnum.getCode(), 0, 0, "");
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not an ArpFid. ArpDecoder relies on this
        // ordering when it sorts parsed fields.
        return compareFields((ArpFid) o);
    }

    /**
     * Compares this ArpFid with that lexicographically.
     *
     * @param that need to compare with ArpFid.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than that object.
     */
    public int compareFields(ArpFid that) {
        if (this == that) {
            return 0;
        }

        if (that == null) {
            return 1;
        }

        // The top-level id uses FidValueComparator's fid ordering, while the sub levels below
        // compare as plain ints.
        int fidResult = FidValueComparator.compareFids(this.fid, that.fid);

        if (fidResult != 0) {
            return fidResult;
        }

        int subFidResult = FidValueComparator.compareInts(this.subFid, that.subFid);

        if (subFidResult != 0) {
            return subFidResult;
        }

        int subSubFidResult = FidValueComparator.compareInts(this.subSubFid, that.subSubFid);

        if (subSubFidResult != 0) {
            return subSubFidResult;
        }

        // Values are compared last, as Strings, so fids with identical ids still get an order. A
        // null value in that sorts this after it.
        return (that.value == null) ? 1 : this.value.compareTo(that.value);
    }

    /**
     * Provides the tag of this fid determined by value of {@link #subFid} and {@link #subSubFid}.
     *
     * @return 27 for top level fid, 28 for fid with sub fields, 29 for fields with sub sub fields.
     */
    public int getTagLevel() {
        // Tag bytes 27, 28 and 29 are the level markers that ArpDecoder.parseFields reads and
        // ArpEncoder.encodeField writes. Example: (5, 7, 0) gives 28.
        if (subSubFid != 0) {
            return 29;
        }
        if (subFid != 0) {
            return 28;
        }
        return 27;
    }

    /**
     * Provides the value of deepest of identifier. For first level id is returned, for second level is returned a {@link #subFid},
     * for last (third) level is returned a {@link #subSubFid}.
     *
     * @return identifier of deepest level
     */
    public int getDeepestId() {
        // Example: (5, 7, 0) yields 7 and (5, 0, 0) yields 5. This is the id written right after
        // the tag byte.
        if (subSubFid != 0) {
            return subSubFid;
        }
        return ((subFid != 0) ? subFid : fid);
    }

    /**
     * Sets value to the {@link #value} field and returns itself.
     *
     * @param value new String value of the {@link #value} of this fid.
     * @return same object.
     */
    public ArpFid setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * Method checks if the {@link #subFid} and {@link #subSubFid} are not set.
     *
     * @return true if neither {@link #subFid} nor {@link #subSubFid} is set, otherwise false.
     */
    public boolean isTopLevel() {
        return subFid == 0 && subSubFid == 0;
    }


    /**
     * Method checks if the {@link #subFid} is set but {@link #subSubFid} is not set.
     *
     * @return true if {@link #subFid} is set and {@link #subSubFid} is not set, otherwise false.
     */
    public boolean hasSubFidOnly() {
        return subFid != 0 && subSubFid == 0;
    }

    /**
     * Returns true if the {@link #subSubFid} is set.
     *
     * @return true if {@link #subSubFid} is set, otherwise false.
     */
    public boolean hasSubSubFid() {
        return subSubFid != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArpFid that = (ArpFid) o;

        if (fid != that.fid) return false;
        if (subFid != that.subFid) return false;
        if (subSubFid != that.subSubFid) return false;
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        int result = fid;
        result = 31 * result + subFid;
        result = 31 * result + subSubFid;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Ids of zero or below are left out, so a default ArpFid prints as "ArpFid{fid=,
        // value=''}".
        return "ArpFid{" +
               "fid=" + (fid > 0 ? fid : "") +
               (subFid > 0 ? (", subFid=" + subFid) : "") +
               (subSubFid > 0 ? (", subSubFid=" + subSubFid) : "") +
               (value != null ? (", value='" + value + '\'') : "") +
               '}';
    }

    /**
     * Converts this {@link ArpFid} to a string using {@link ArpUtils}.
     *
     * @return string form of this fid
     */
    public String encode() {
        return ArpUtils.describeFid(this);
    }
}
