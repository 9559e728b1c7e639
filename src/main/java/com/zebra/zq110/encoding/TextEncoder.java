/*
 * Turns a string into printer bytes for a numeric codepage. Codepages with a dedicated
 * PrinterCharset subclass (0–5, 16–19, 21–31, 33–42, 47 and 48) encode through that charset, and
 * any other number falls back to an encoding picked from the default locale. The default branch
 * always fills result and leaves pc null, while the listed branches leave result null. The null
 * check after the switch therefore decides which path supplies the bytes.
 */
package com.zebra.zq110.encoding;

import android.util.Log;

import com.zebra.zq110.Config;
import com.zebra.zq110.charset.CodePage0Charset;
import com.zebra.zq110.charset.CodePage1Charset;
import com.zebra.zq110.charset.CodePage2Charset;
import com.zebra.zq110.charset.CodePage3Charset;
import com.zebra.zq110.charset.CodePage4Charset;
import com.zebra.zq110.charset.CodePage5Charset;
import com.zebra.zq110.charset.CodePage16Charset;
import com.zebra.zq110.charset.CodePage17Charset;
import com.zebra.zq110.charset.CodePage18Charset;
import com.zebra.zq110.charset.CodePage19Charset;
import com.zebra.zq110.charset.CodePage21Charset;
import com.zebra.zq110.charset.CodePage22Charset;
import com.zebra.zq110.charset.CodePage23Charset;
import com.zebra.zq110.charset.CodePage24Charset;
import com.zebra.zq110.charset.CodePage25Charset;
import com.zebra.zq110.charset.CodePage26Charset;
import com.zebra.zq110.charset.CodePage27Charset;
import com.zebra.zq110.charset.CodePage28Charset;
import com.zebra.zq110.charset.CodePage29Charset;
import com.zebra.zq110.charset.CodePage30Charset;
import com.zebra.zq110.charset.CodePage31Charset;
import com.zebra.zq110.charset.CodePage33Charset;
import com.zebra.zq110.charset.CodePage34Charset;
import com.zebra.zq110.charset.CodePage35Charset;
import com.zebra.zq110.charset.CodePage36Charset;
import com.zebra.zq110.charset.CodePage37Charset;
import com.zebra.zq110.charset.CodePage38Charset;
import com.zebra.zq110.charset.CodePage39Charset;
import com.zebra.zq110.charset.CodePage40Charset;
import com.zebra.zq110.charset.CodePage41Charset;
import com.zebra.zq110.charset.CodePage42Charset;
import com.zebra.zq110.charset.CodePage47Charset;
import com.zebra.zq110.charset.CodePage48Charset;
import com.zebra.zq110.charset.PrinterCharset;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Holds no state: encode is static and creates a new charset object on every call.
 */
public final class TextEncoder {

    private static final String tag = TextEncoder.class.getSimpleName();

    private static final boolean debug = Config.DEBUG;

    /**
     * Example: codepage 17 encodes through CodePage17Charset, while codepage 20 or 32, which have
     * no case, take the locale-based path however the text is written.
     */
    public static byte[] encode(final String text, final int codepage) {
        PrinterCharset pc = null;
        byte[] result = null;

        switch (codepage) {
            case 0:
                pc = new CodePage0Charset();
                break;
            case 1:
                pc = new CodePage1Charset();
                break;
            case 2:
                pc = new CodePage2Charset();
                break;
            case 3:
                pc = new CodePage3Charset();
                break;
            case 4:
                pc = new CodePage4Charset();
                break;
            case 5:
                pc = new CodePage5Charset();
                break;
            case 16:
                pc = new CodePage16Charset();
                break;
            case 17:
                pc = new CodePage17Charset();
                break;
            case 18:
                pc = new CodePage18Charset();
                break;
            case 19:
                pc = new CodePage19Charset();
                break;
            case 21:
                pc = new CodePage21Charset();
                break;
            case 22:
                pc = new CodePage22Charset();
                break;
            case 23:
                pc = new CodePage23Charset();
                break;
            case 24:
                pc = new CodePage24Charset();
                break;
            case 25:
                pc = new CodePage25Charset();
                break;
            case 26:
                pc = new CodePage26Charset();
                break;
            case 27:
                pc = new CodePage27Charset();
                break;
            case 28:
                pc = new CodePage28Charset();
                break;
            case 29:
                pc = new CodePage29Charset();
                break;
            case 30:
                pc = new CodePage30Charset();
                break;
            case 31:
                pc = new CodePage31Charset();
                break;
            case 33:
                pc = new CodePage33Charset();
                break;
            case 34:
                pc = new CodePage34Charset();
                break;
            case 35:
                pc = new CodePage35Charset();
                break;
            case 36:
                pc = new CodePage36Charset();
                break;
            case 37:
                pc = new CodePage37Charset();
                break;
            case 38:
                pc = new CodePage38Charset();
                break;
            case 39:
                pc = new CodePage39Charset();
                break;
            case 40:
                pc = new CodePage40Charset();
                break;
            case 41:
                pc = new CodePage41Charset();
                break;
            case 42:
                pc = new CodePage42Charset();
                break;
            case 47:
                pc = new CodePage47Charset();
                break;
            case 48:
                pc = new CodePage48Charset();
                break;
            default:
                // Codepages without a dedicated charset use an encoding chosen from the default locale
                Locale locale = Locale.getDefault();
                // Language codes are compared through Locale objects, so both sides are in the
                // same normalized form that getLanguage() returns.
                String language = locale.getLanguage();
                String country = locale.getCountry();

                if (debug) {
                    Log.d(tag, "Default Locale: " + locale + ", Language: " + language + ", Country: " + country);
                }

                try {
                    if (language.equals(new Locale("ko").getLanguage())) {
                        // Characters this encoding cannot represent become replacement bytes
                        // instead of raising an error, and the same holds for the other named
                        // encodings below.
                        result = text.getBytes("EUC_KR");

                        if (debug) {
                            // Decoding the bytes back with the same encoding makes any replaced
                            // characters visible in the log.
                            Log.d(tag, "EUC_KR: " + new String(result, "EUC_KR"));
                        }
                    } else if (language.equals(new Locale("ja").getLanguage())) {
                        result = text.getBytes("SHIFT_JIS");

                        if (debug) {
                            Log.d(tag, "SHIFT_JIS: " + new String(result, "SHIFT_JIS"));
                        }
                    } else if (language.equals(new Locale("zh").getLanguage())) {
                        // Only the CN country code selects EUC_CN: zh_CN gives EUC_CN, while
                        // zh_TW, zh_HK and plain zh, with no country, all give BIG5.
                        if (country.equals("CN")) {
                            result = text.getBytes("EUC_CN");

                            if (debug) {
                                Log.d(tag, "EUC_CN: " + new String(result, "EUC_CN"));
                            }
                        } else {
                            result = text.getBytes("BIG5");

                            if (debug) {
                                Log.d(tag, "BIG5: " + new String(result, "BIG5"));
                            }
                        }
                    } else {
                        // Every other language uses the platform default charset.
                        result = text.getBytes();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    result = text.getBytes();
                }
                break;
        }

        // Only a dedicated-charset case reaches this with result null, and each of those cases
        // sets pc, so the charset passed here is non-null.
        if (result == null) {
            result = text.getBytes(pc);
        }

        // Character count and byte count differ for multi-byte encodings; for example, two
        // characters can become four bytes.
        if (debug) {
            if (text != null) {
                Log.d(tag, "Text length: " + text.length() + ", Bytes Length: " + result.length);
            }
        }

        return result;
    }
}
