package com.telbelia.sdk.mpos.util.arp.builder;

public class FidValueComparator {

    public static int compareInts(int i1, int i2) {
        return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
    }

    // fid 88 ('X') sorts first, fid 101 ('e') next, the rest in natural order
    public static int compareFids(int i1, int i2) {
        if (i2 == 88) {
            return i1 != i2 ? 1 : 0;
        } else if (i1 == 88) {
            return -1;
        } else if (i2 == 101) {
            return i1 != i2 ? 1 : 0;
        } else if (i1 == 101) {
            return -1;
        }
        return i1 < i2 ? -1 : i1 != i2 ? 1 : 0;
    }
}
