/*
 * Turns bytes into text by way of hex: bytesToAscii hex-encodes the array, and hexToAscii then
 * maps each two-digit pair to one char.
 */
package com.dallemex.miuralibrary.tlv;

public class HexCodec {
  protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  public static String hexToAscii(String hex) {
    StringBuilder sb = new StringBuilder();
    // Expects an even number of hex digits, so "4142" yields "AB"; an odd length makes the last
    // substring run past the end and throw.
    for (int i = 0; i < hex.length(); i += 2) {
      sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
    }
    return sb.toString();
  }

  public static String bytesToAscii(byte[] bts){
    return hexToAscii(bytesToHex(bts));
  }

  private static String bytesToHex(byte[] data) {
    if (data == null || data.length == 0) {
      return "";
    }

    StringBuilder stringBuilder = new StringBuilder();
    for (byte b : data) {
      // adds leading zeros and removes negative numbers resulting from java bit
      // operations
      stringBuilder.append(String.format("%2s", Integer.toHexString(b & 0xFF)).replace(' ', '0'));
    }
    return stringBuilder.toString();
  }
}
