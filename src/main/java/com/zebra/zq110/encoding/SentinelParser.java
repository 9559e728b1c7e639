package com.zebra.zq110.encoding;

import android.util.Log;

import com.zebra.zq110.Config;
import com.zebra.zq110.util.ByteUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds up to three start/end marker pairs and extracts the values they frame in a buffer. Slot
 * order matters, because each search resumes after the previous match.
 */
public final class SentinelParser {

    public static final String tag = SentinelParser.class.getSimpleName();

    public static boolean debug = Config.DEBUG;

    private byte[][] sentinelValues = new byte[3][];
    
    private String[] startMarkers = new String[3];
    
    private String[] endMarkers = new String[3];

    /**
     * Linear search for first occurrence of delimiter byte in specified buffer.
     * 
     * @param buffer 
     *            byte buffer in which to search
     *                                            
     * @param startPos
     *            starting position for search
     *                                              
     * @param endPos
     *            ending position for search
     *                                              
     * @param delim
     *            delim byte 
     *                                              
     * @return matched position, or -1 if not found
     */
    private int indexOfByte(byte[] buffer, int startPos, int endPos, byte delim) {
        // endPos is exclusive, and -1 means no match.
        int retVal = -1;

        for (int curPos = startPos; curPos < endPos; curPos++) {
            if (buffer[curPos] == delim) {
                retVal = curPos;
                break;
            }
        }
        
        return retVal;
    }

    /**
     * Linear search for first occurrence of byte delimiter sequence in
     * specified buffer.
     *                                            
     * @param buffer 
     *            byte array in which to search
     *                                            
     * @param startPos
     *            starting position for search
     *                                              
     * @param endPos
     *            ending position for search      
     *            
     * @param delim
     *            byte array containing sequence to match   
     *                                              
     * @return starting index of matched delimiter sequence, or -1 if not found
     */
    private int indexOfSequence(byte[] buffer, int startPos, int endPos,
            byte[] delim) {

        int startIndex = -1;

        // A match must lie wholly before endPos, so a partial match at the end is not reported. An
        // empty delim matches at startPos, and -1 is returned when startPos >= endPos.
        for (int curPos = startPos; curPos < endPos; curPos++) {
            int matchCount = 0;

            for (int curDelim = 0; curDelim < delim.length; curDelim++) {
                int curByte = curPos + curDelim;
                if (curByte < endPos && delim[curDelim] == buffer[curByte]) {
                    matchCount++;
                } else {
                    break;
                }
            }

            if (matchCount == delim.length) {
                startIndex = curPos;
                break;
            }
        }

        return startIndex;
    }

    /**
     * Parses a sentinel definition and stores its start and end markers in
     * the given slot. The start marker runs from offset 3 up to the 0x1f
     * separator; the end marker runs from after the separator up to, but
     * not including, the last byte.
     * 
     * @param buffer 
     *            sentinel definition bytes
     * 
     * @param slot
     *            1-based slot index
     */
    public void setSentinelCharacter(byte[] buffer, int slot) {
        if (debug) {
            Log.d(tag, "setSentinelCharacter(" + ByteUtil.toHexString(buffer) + ", " + slot + ")");
        }

        // Only the first 0x1f splits the markers. It must sit at index 3 or later; otherwise the
        // length below is negative and the String constructor throws.
        int separatorIndex = indexOfByte(buffer, 0, buffer.length, (byte)0x1f);

        if (debug) {
            Log.d(tag, "[" + separatorIndex + "] linearSearch()");
        }
        
        // Example: bytes h h h 'A' 'B' 0x1f 'C' 'D' x give a separator at 5, start "AB" (offset 3,
        // length 2) and end "CD" (offset 6, length 9-1-6 = 2). Markers are decoded with the
        // default charset and re-encoded with it when matching.
        String startMarker = new String(buffer, 3, separatorIndex - 3);
        // slot must be 1 to 3.
        startMarkers[slot-1] = startMarker;
        
        String endMarker = new String(buffer, separatorIndex + 1, (buffer.length - 1) - (separatorIndex + 1));
        endMarkers[slot-1] = endMarker;
    }

    /**
     * Extracts the value between each configured start marker and its end
     * marker followed by CR LF, storing it in the matching slot.
     * 
     * @return whether the last examined marker pair produced a value
     */
    public boolean handleMultiByteSentinelMode(byte[] buffer) {
        if (debug) {
            Log.d(tag, "handleMultiByteSentinelMode(" + ByteUtil.toHexString(buffer) + ")");
        }

        byte[][] retval = new byte[3][];

        int startBytePosition = -1;
        int endBytePosition = -1;

        boolean valueFound = false;

        int currentBuffPos = 0;

        // A slot keeps its earlier value in sentinelValues when this buffer yields no new one.
        for (int si = 0; si < 3; si++) {
            if (startMarkers[si] != null
                    && endMarkers[si] != null) {

                byte[] startMarker = startMarkers[si].getBytes();
                byte[] endMarker = endMarkers[si].getBytes();

                // A value ends only where the end marker is immediately followed by CR LF.
                ByteBuffer logicTermBuff = ByteBuffer
                        .allocate(endMarker.length + 2);
                logicTermBuff.put(endMarker, 0, endMarker.length);
                logicTermBuff.put(new byte[] { (byte)0x0d, (byte)0x0a });

                startBytePosition = indexOfSequence(buffer, currentBuffPos,
                        buffer.length, startMarker);

                // indexOfSequence returns either -1 or a position at or after currentBuffPos, so
                // this only tests that the start marker was found.
                if (startBytePosition >= currentBuffPos) {
                    endBytePosition = indexOfSequence(buffer,
                            startBytePosition + startMarker.length,
                            buffer.length, logicTermBuff.array());

                    // A terminator at index 0 is treated as not found.
                    if (endBytePosition > 0) {
                        retval[si] = Arrays.copyOfRange(buffer,
                                (startBytePosition + startMarker.length),
                                endBytePosition);

                        sentinelValues[si] = retval[si];
                        // The next slot searches past the terminator. For example, "CD" plus CR LF
                        // has capacity 4, so a match at 10 resumes the search at 14.
                        currentBuffPos = (endBytePosition + logicTermBuff
                                .capacity());

                        valueFound = true;
                    } else {
                        valueFound = false;
                    }
                }
            }
        }

        // Reflects only the last slot whose start marker was found. Earlier slots do not affect
        // it.
        return valueFound;
    }

    /**
     * Returns the internal array itself, and entries stay null until their slot matches.
     */
    public byte[][] getSentinelValues() {
        return sentinelValues;
    }

}
