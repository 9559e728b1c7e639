/*
 * Converts between Java values and byte sequences: integers are read and written most significant
 * byte first, and text is coded one byte per character, with a fixed table for accented Latin
 * letters. isExpired checks timeouts against Android's elapsed-realtime clock. The methods are
 * static, share no state and can be called in any order. encodeText and decodeText use the same
 * table in opposite directions, so a listed letter or a printable ASCII character survives a round
 * trip, while any other character comes back as a space.
 */
package com.pritavel.mpt5lib;

import android.os.SystemClock;

import java.util.ArrayList;

class CodecUtils {

    /**
     * Converts 2 bytes to one integer. (First byte is HI, second LO.)
     * @param aIndex - index of HI byte in given array.
     * @exception IndexOutOfBoundsException if aIndex < 0 || aIndex > length of given array - 2.
     */
    static int readUnsignedShort(
            final ArrayList<Byte> aUnsignedbytes,
            final int aIndex) {

        // Each element is a signed Byte, so & 0xFF keeps only its 8 bits; without it 0xFF would
        // sign-extend to -1 and spoil the high bits. Example: 0x12 and 0xFF give (0x12 << 8) |
        // 0xFF = 0x12FF = 4863, always within 0..65535. A null element throws NullPointerException
        // on unboxing.
        final int msByte = aUnsignedbytes.get(aIndex) & 0xFF;
        final int lsByte = aUnsignedbytes.get(aIndex+1) & 0xFF;

        return (msByte << 8) | lsByte;
    }

    /**
     * Reads bytes from array and returns integer.
     * @param aIndex - offset in aArray.
     * @param aNumberOfBytes - number of bytes to concatenate.<br>
     * Bytes are ordered from HI to LO.
     * @exception IndexOutOfBoundsException if aNumberOfBytes of items from aIndex
     * exceeds array space.
     */
    static int readBytesAsInt(
            final byte[] aArray,
            final int aIndex,
            final int aNumberOfBytes) {

        // Builds the value big-endian: the byte at aIndex + i is shifted left by 8 times its
        // distance from the last byte. Example: 0x01 0x02 0x03 with aNumberOfBytes 3 get shifts
        // 16, 8 and 0, giving 0x010203 = 66051; aNumberOfBytes 0 returns 0.
        int result = 0;

        for (int i = 0; i < aNumberOfBytes; i++) {

            final int value = aArray[aIndex + i] & 0xFF;
            final int positionInArray = aNumberOfBytes - i - 1;
            final int shift = positionInArray * 8;
            // Java uses only the low five bits of an int shift distance, so with more than four
            // bytes the shifts wrap; with four bytes, a first byte of 0x80 or more yields a
            // negative int.
            result = result | ( value << shift);

        }


        return result;
    }

    static boolean isExpired(final long aUptimeMilis, final int aTimeoutMilis) {
         // True only once the current elapsedRealtime is strictly past aUptimeMilis plus
         // aTimeoutMilis, so the start value must come from that same clock. Example: start 10000
         // with timeout 500 is not expired at 10500 but is at 10501.
         return (aUptimeMilis + aTimeoutMilis) < SystemClock.elapsedRealtime();
    }

    static byte[] encodeText(String aText) {
        // The result has exactly one byte per UTF-16 char of aText, so an unmappable character
        // keeps its slot as a space rather than being dropped.
        final int length = aText.length();
        final byte[] result = new byte[length];
        for (int i = 0; i < aText.length(); i++) {
            switch (aText.charAt(i)) {
                case 'Á':
                    result[i] = (byte) 0x80;
                    break;
                case 'á':
                    result[i] = (byte) 0x90;
                    break;
                case 'É':
                    result[i] = (byte) 0x84;
                    break;
                case 'é':
                    result[i] = (byte) 0x94;
                    break;
                case 'Í':
                    result[i] = (byte) 0x85;
                    break;
                case 'í':
                    result[i] = (byte) 0x95;
                    break;
                case 'Ó':
                    result[i] = (byte) 0x87;
                    break;
                case 'ó':
                    result[i] = (byte) 0x97;
                    break;
                case 'Ö':
                    result[i] = (byte) 0xA4;
                    break;
                case 'ö':
                    result[i] = (byte) 0xA5;
                    break;
                case 'Ú':
                    result[i] = (byte) 0x8B;
                    break;
                case 'ú':
                    result[i] = (byte) 0x9B;
                    break;
                case 'Ý':
                    result[i] = (byte) 0x8D;
                    break;
                case 'ý':
                    result[i] = (byte) 0x9D;
                    break;
                case 'Č':
                    result[i] = (byte) 0x81;
                    break;
                case 'č':
                    result[i] = (byte) 0x91;
                    break;
                case 'Ď':
                    result[i] = (byte) 0x82;
                    break;
                case 'ď':
                    result[i] = (byte) 0x92;
                    break;
                case 'ň':
                    result[i] = (byte) 0x96;
                    break;
                case 'Ä':
                    result[i] = (byte) 0xA2;
                    break;
                case 'ä':
                    result[i] = (byte) 0xA3;
                    break;
                case 'Ň':
                    result[i] = (byte) 0x86;
                    break;
                case 'Ě':
                    result[i] = (byte) 0x83;
                    break;
                case 'ě':
                    result[i] = (byte) 0x93;
                    break;
                case 'Ř':
                    result[i] = (byte) 0x88;
                    break;
                case 'ř':
                    result[i] = (byte) 0x98;
                    break;
                case 'Š':
                    result[i] = (byte) 0x89;
                    break;
                case 'š':
                    result[i] = (byte) 0x99;
                    break;
                case 'Ť':
                    result[i] = (byte) 0x8A;
                    break;
                case 'ť':
                    result[i] = (byte) 0x9A;
                    break;
                case 'Ů':
                    result[i] = (byte) 0x8C;
                    break;
                case 'ů':
                    result[i] = (byte) 0x9C;
                    break;
                case 'Ž':
                    result[i] = (byte) 0x8E;
                    break;
                case 'ž':
                    result[i] = (byte) 0x9E;
                    break;
                case 'Ă':
                    result[i] = (byte) 0xA0;
                    break;
                case 'ă':
                    result[i] = (byte) 0xA1;
                    break;
                default:
                    // Characters 32 through 127 are copied as their own code; control characters
                    // such as tab or newline, and letters missing from the table, become 0x20, a
                    // space.
                    if (aText.charAt(i) < 128 && aText.charAt(i) >= 32) {
                        result[i] = (byte) (aText.charAt(i));
                    } else {
                        result[i] = 0x20;
                    }
                    break;
            }

        }//for

        return result;
    }

    public static void writeUnsignedShort(final byte[] aData, final int aOffset, final int aValue) {
        // Stores the low 16 bits of aValue high byte first at aOffset and aOffset+1; higher bits
        // are dropped, so 0x12345 is written as 0x23 0x45.
        aData[aOffset] = (byte) ((aValue >> 8)  & 0xFF);
        aData[aOffset+1] = (byte) ((aValue)  & 0xFF);
    }

    public static void writeInt(final byte[] aData, final int aOffset, final int aValue) {
        // Writes all 32 bits high byte first into aOffset..aOffset+3, the layout readBytesAsInt
        // reads back with aNumberOfBytes 4; for example -2 becomes 0xFF 0xFF 0xFF 0xFE.
        aData[aOffset] = (byte) ((aValue >> 24)  & 0xFF);
        aData[aOffset+1] = (byte) ((aValue >> 16)  & 0xFF);
        aData[aOffset+2] = (byte) ((aValue >> 8)  & 0xFF);
        aData[aOffset+3] = (byte) ((aValue)  & 0xFF);
    }

    static String decodeText(final byte[] aData, final int aOffset, final int aMaxLength) {
        String result = "";

        for (int i = 0; i < aMaxLength; i++) {
            // A zero byte ends the text early, so a field padded with zeros yields only its
            // content, and bytes after the first zero are never read.
            if (aData[aOffset + i] == 0) {
                break;
            }
            char appendingCharacter = ' ';
            switch (aData[aOffset + i]) {
                case (byte) 0x80:
                    appendingCharacter = 'Á';
                    break;
                case (byte) 0x90:
                    appendingCharacter = 'á';
                    break;
                case (byte) 0x84:
                    appendingCharacter = 'É';
                    break;
                case (byte) 0x94:
                    appendingCharacter = 'é';
                    break;
                case (byte) 0x85:
                    appendingCharacter = 'Í';
                    break;
                case (byte) 0x95:
                    appendingCharacter = 'í';
                    break;
                case (byte) 0x87:
                    appendingCharacter = 'Ó';
                    break;
                case (byte) 0x97:
                    appendingCharacter = 'ó';
                    break;
                case (byte) 0xA4:
                    appendingCharacter = 'Ö';
                    break;
                case (byte) 0xA5:
                    appendingCharacter = 'ö';
                    break;
                case (byte) 0x8B:
                    appendingCharacter = 'Ú';
                    break;
                case (byte) 0x9B:
                    appendingCharacter = 'ú';
                    break;
                case (byte) 0x8D:
                    appendingCharacter = 'Ý';
                    break;
                case (byte) 0x9D:
                    appendingCharacter = 'ý';
                    break;
                case (byte) 0x81:
                    appendingCharacter = 'Č';
                    break;
                case (byte) 0x91:
                    appendingCharacter = 'č';
                    break;
                case (byte) 0x82:
                    appendingCharacter = 'Ď';
                    break;
                case (byte) 0x92:
                    appendingCharacter = 'ď';
                    break;
                case (byte) 0x96:
                    appendingCharacter = 'ň';
                    break;
                case (byte) 0xA2:
                    appendingCharacter = 'Ä';
                    break;
                case (byte) 0xA3:
                    appendingCharacter = 'ä';
                    break;
                case (byte) 0x86:
                    appendingCharacter = 'Ň';
                    break;
                case (byte) 0x83:
                    appendingCharacter = 'Ě';
                    break;
                case (byte) 0x93:
                    appendingCharacter = 'ě';
                    break;
                case (byte) 0x88:
                    appendingCharacter = 'Ř';
                    break;
                case (byte) 0x98:
                    appendingCharacter = 'ř';
                    break;
                case (byte) 0x89:
                    appendingCharacter = 'Š';
                    break;
                case (byte) 0x99:
                    appendingCharacter = 'š';
                    break;
                case (byte) 0x8A:
                    appendingCharacter = 'Ť';
                    break;
                case (byte) 0x9A:
                    appendingCharacter = 'ť';
                    break;
                case (byte) 0x8C:
                    appendingCharacter = 'Ů';
                    break;
                case (byte) 0x9C:
                    appendingCharacter = 'ů';
                    break;
                case (byte) 0x8E:
                    appendingCharacter = 'Ž';
                    break;
                case (byte) 0x9E:
                    appendingCharacter = 'ž';
                    break;
                case (byte) 0xA0:
                    appendingCharacter = 'Ă';
                    break;
                case (byte) 0xA1:
                    appendingCharacter = 'ă';
                    break;
                default:
                    // Java bytes are signed, so a byte of 0x80 or above that is not in the table
                    // arrives here negative and becomes a space, as do bytes 1 to 31; bytes 32 to
                    // 127 become their own char code.
                    if (aData[aOffset + i] <= 128 && aData[aOffset + i] >= 32) {
                        appendingCharacter = (char) (aData[aOffset + i]);
                    } else {
                        appendingCharacter = 0x20;
                    }
                    break;
            }
            // Example: bytes 0x41, 0x80, 0x00 with aMaxLength 3 give "AÁ", because the zero byte
            // stops the loop before a third character is appended.
            result += appendingCharacter;
        }

        return result;
    }
}
