package com.telbelia.sdk.mpos.util.arp;

import com.telbelia.sdk.mpos.util.Log2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;

public class ArpUtils {

  private static final String TAG = Log2.shortTagOf(ArpUtils.class);

  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Describes fid as its printable codes followed by its value.
   */
  public static String describeFid(ArpFid fid) {

    StringBuilder fidDescr = new StringBuilder("(" + filterPrintable(fid.fid, fid.subFid, fid.subSubFid));
    fidDescr.append(")='").append(fid.value).append('\'');
    return fidDescr.toString();
  }

  public static String formatDecimal(BigDecimal amount) {
    return amount.stripTrailingZeros().toPlainString();
  }

  public static String decodeText(byte[] bytes) {
    try {
      return new String(bytes, "windows-1250");
    } catch (UnsupportedEncodingException e) {
      Log2.error(TAG, "Encoding 'windows-1250' is not supported by the platform.", e);
      return "";
    }
  }

  public static String toHex(byte[] bytes) {
    return toHexPrefix(bytes, bytes.length);
  }

  /**
   * Converts array of bytes to its hexadecimal representation.
   * <p>Only first n bytes (specified by num parameter) will be printed.</p>
   *
   */
  public static String toHexPrefix(byte[] bytes, int num) {
    char[] hexChars = new char[num * 3];
    for (int j = 0; j < num; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 3] = HEX_DIGITS[v >>> 4];
      hexChars[j * 3 + 1] = HEX_DIGITS[v & 0x0F];
      hexChars[j * 3 + 2] = ' ';
    }
    return new String(hexChars);
  }

  public static boolean isPrintableOrZero(int i) {
    return isPrintable(i) || i == 0;
  }

  /**
   * @return true if number represents printable character
   */
  public static boolean isPrintable(int i) {
    return i > 31;
  }

  /**
   * Filters out non-printable characters (chars < 0x20)
   * and returns string representation of specified value
   */
  public static String filterPrintable(int... i) {
    StringBuilder sb = new StringBuilder();
    for (int ii : i) {
      if (isPrintable(ii))
        sb.append((char) ii);
    }
    return sb.toString();
  }

  public static byte[] encodeText(String text) {
    if (text == null) {
      return new byte[0];
    }
    try {
      return text.getBytes(Charset.forName("windows-1250"));
    } catch (Exception e) { // this also catches unsupported encoding exception, but it is better than crash
      Log2.error(TAG, "Encoding 'windows-1250' is not supported by the platform.", e);
      return text.getBytes(Charset.defaultCharset());
    }
  }

  public static byte[] toByteArray(int[] ints) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for (int i : ints) {
      baos.write(i);
    }
    return baos.toByteArray();
  }

  public static String toHexString(int[] ints) {
    StringBuilder builder = new StringBuilder();
    for (int k : ints) {
      String hex = Integer.toHexString(k);
      if (hex.length() == 1) {
        builder.append('0');
      }
      builder.append(hex).append(' ');
    }
    return builder.toString();
  }

  public static int[] toUnsignedIntArray(byte[] bytes) {
    int[] array = null;
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    DataInputStream dis = new DataInputStream(bais);
    try {
      array = new int[dis.available()];
      for (int i = 0; i < array.length; i++) {
        array[i] = dis.readUnsignedByte();
      }
    } catch (IOException e) {
      Log2.error(TAG, "Cannot write " + toHex(bytes) + " to integer array", e);
    }
    return array;
  }

  /**
   * Returns command byte of the packet (the byte following STX).
   */
  public static byte getCommand(byte[] packet) {
    if (packet.length < 6) {
      throw new IllegalArgumentException("Invalid packet - too short");
    }
    return packet[1];
  }


  /**
   * Calculates total message length from its header. Returns null
   * if the length cannot be determined from the given data.
   *
   */
  public static Integer messageLength(byte[] arpMessage) {

    // at least 4 bytes (STX, command and two length bytes) are needed to read the length
    if (arpMessage.length < 4) {
      return null;
    }

    if (arpMessage[0] != 2) {
      Log2.warn(TAG, "Attempt to calculate message from packet which do not" +
          " start by STX. Received data " + ArpUtils.toHexPrefix(arpMessage, 4) + "...");

      // Last byte of received byte array is ETX. Seems like there was not STX at the beginning of transmission.
      // lets fallback to message array size - maybe it will work anyway
      if (arpMessage[arpMessage.length - 1] == 3) {
        Log2.warn(TAG, "Last byte of received message is ETX. We are in fallback mode. " +
            "Returning length of " + arpMessage.length + "");
        return arpMessage.length;
      }
      return null;
    } else {
      Log2.verbose(TAG, "Calculating message length using " + ArpUtils.toHexPrefix(arpMessage, 4) + "...");
      byte highByte = arpMessage[3];
      byte lowerByte = arpMessage[2];
      // payload length from bytes 2 (low) and 3 (high) plus 6 bytes of framing
      int result = (highByte & 0xFF) << 8 | (lowerByte & 0xFF);
      return result + 6;
    }
  }
}
