/*
 * Maps printer code page names to the byte each supported manufacturer uses for that page, and
 * exposes the names as Parcelable CodePage objects. The static initializer fills the name map
 * once, in a fixed order, then builds the CodePage array from its keys, so the array and the map
 * hold the same names in the same order. Callers look a name up with getCodePageMap and pick the
 * byte for their printer's manufacturer.
 */
package com.telbelia.mpos.printing;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maintains a list of available printer code pages.
 */
public class CodePageTable {


    /**
     * LinkedHashMap keeps insertion order, which fixes the order of getCodePageNames. A capacity
     * of 35 is rounded up to 64 buckets with a threshold of 48 at the default load factor, so the
     * 32 entries never cause a resize.
     */
    private static final Map<String, HashMap<Manufacturer, Byte>> codePages = new LinkedHashMap<>(35);
    /**
     * Assigned once in the static block after codePages is filled; final stops reassignment of the
     * array but not of its elements.
     */
    private static final CodePage[] codePageNames;

    static {
        // Each row gives BIXOLON_SPP_R200II and ZEBRA_ZQ110 the same byte; any other manufacturer
        // gets null from the inner map. Putting a name twice would replace its map but keep its
        // first position.
        codePages.put("Czech/Slovak", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 47), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 47)));
        codePages.put("USA, Standard Europe", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 0), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 0)));
        codePages.put("Baltic (775)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 30), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 30)));
        codePages.put("Baltic (1257)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 26), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 26)));
        codePages.put("Multilingual", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 2), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 2)));
        codePages.put("Euro", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 19), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 19)));
        codePages.put("Portuguese", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 3), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 3)));
        codePages.put("Canadian-French", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 4), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 4)));
        codePages.put("Nordic", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 5), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 5)));
        codePages.put("Latin 1", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 16), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 16)));
        codePages.put("Latin 2", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 18), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 18)));
        codePages.put("Greek (737)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 29), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 29)));
        codePages.put("Greek (928)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 38), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 38)));
        codePages.put("Greek (1253)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 24), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 24)));
        codePages.put("Turkish (857)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 37), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 37)));
        codePages.put("Turkish (1254)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 25), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 25)));
        codePages.put("Arabic (864)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 22), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 22)));
        codePages.put("Arabic (1256)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 40), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 40)));
        codePages.put("Cyrillic (855)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 36), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 36)));
        codePages.put("Cyrillic (866)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 17), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 17)));
        codePages.put("Cyrillic (1251)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 28), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 28)));
        codePages.put("Hebrew DOS code (862)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 21), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 21)));
        codePages.put("Hebrew New code (1255)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 33), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 33)));
        codePages.put("Thai 11", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 34), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 34)));
        codePages.put("Thai14", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 31), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 31)));
        codePages.put("Thai 16", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 39), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 39)));
        codePages.put("Thai 18", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 35), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 35)));
        codePages.put("Thai42", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 23), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 23)));
        codePages.put("Vietnam (1258)", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 41), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 41)));
        codePages.put("Cambodia", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 42), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 42)));
        codePages.put("Katakana", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 1), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 1)));
        codePages.put("Farsi", toCodeMap(new Pair<>(Manufacturer.BIXOLON_SPP_R200II, (byte) 27), new Pair<>(Manufacturer.ZEBRA_ZQ110, (byte) 27)));

        // Walks the keys in insertion order, so index 0 is "Czech/Slovak", 1 is "USA, Standard
        // Europe" and the last, 31, is "Farsi".
        int index = 0;
        codePageNames = new CodePage[codePages.size()];
        for (String codePage : codePages.keySet()) {
            codePageNames[index] = new CodePage(codePage);
            index++;
        }
    }

    /**
     * Gets the manufacturer-specific code page values for the code page name.
     *
     * @param codePageName the code page name.
     * @return the code page byte values by manufacturer.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<Manufacturer, Byte> getCodePageMap(CharSequence codePageName) {
        // Returns the stored inner map itself, so changes through it are seen by later callers; a
        // name not in the table gives null. Names must match the keys exactly, case and spacing
        // included; e.g. getCodePageMap("Latin 2").get(Manufacturer.ZEBRA_ZQ110) yields 18.
        return codePages.get(codePageName);
    }

    /**
     * Converts the given manufacturer-code pairs into a usable map.
     *
     * @param codeAndManufacturer the manufacturer-code pairs.
     * @return a map containing the various manufacturer encodings.
     */
    private static HashMap<Manufacturer, Byte> toCodeMap(Pair<Manufacturer, Byte>... codeAndManufacturer) {
        // Each call builds a new map, so rows never share an inner map; if two pairs name the same
        // manufacturer, put lets the later byte win.
        HashMap<Manufacturer, Byte> manufacturePairMap = new HashMap<>();
        for (Pair<Manufacturer, Byte> manuPair : codeAndManufacturer) {
            manufacturePairMap.put(manuPair.first, manuPair.second);
        }
        return manufacturePairMap;
    }

    /**
     * Returns the shared array, not a copy, so every caller sees the same CodePage objects in
     * table order.
     */
    public static CodePage[] getCodePageNames() {
        return codePageNames;
    }

    /**
     * A representation of the code page
     */
    public static class CodePage implements Parcelable {

        /**
         * Rebuilds a CodePage from the single name string that writeToParcel writes.
         */
        public static final Creator<CodePage> CREATOR = new Creator<CodePage>() {
            @Override
            public CodePage createFromParcel(Parcel source) {
                return new CodePage(source);
            }

            @Override
            public CodePage[] newArray(int size) {
                return new CodePage[size];
            }
        };

        private final String name;

        private CodePage(Parcel source) {
            name = source.readString();
        }

        public CodePage(String name) {
            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
        }

        /**
         * Uses exact class comparison, so a subclass instance never equals a CodePage; equality
         * and hashCode both depend only on name.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CodePage codePage = (CodePage) o;

            return name.equals(codePage.name);

        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        /**
         * Returns the bare name, the key form getCodePageMap expects, so an entry from
         * getCodePageNames can be looked up by its toString.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
