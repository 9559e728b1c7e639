/*
 * Turns text plus a numeric code-page number into bytes for the printer, and maps code-page
 * numbers and setting codes to select commands and readable names. fontCommand returns a prebuilt
 * command from CommandConstants. encodeText picks a CodePage charset for the same numbers and
 * otherwise falls back to an encoding chosen from the device's default locale. pageNameOf looks a
 * setting code up in two parallel tables. Debug logging throughout is gated by Printer.DEBUG.
 */
package com.bixolon.printer.codec;

import android.util.Log;

import com.bixolon.printer.Printer;
import com.bixolon.printer.charset.CodePage0Charset;
import com.bixolon.printer.charset.CodePage1Charset;
import com.bixolon.printer.charset.CodePage2Charset;
import com.bixolon.printer.charset.CodePage3Charset;
import com.bixolon.printer.charset.CodePage4Charset;
import com.bixolon.printer.charset.CodePage5Charset;
import com.bixolon.printer.charset.CodePage16Charset;
import com.bixolon.printer.charset.CodePage17Charset;
import com.bixolon.printer.charset.CodePage18Charset;
import com.bixolon.printer.charset.CodePage19Charset;
import com.bixolon.printer.charset.CodePage21Charset;
import com.bixolon.printer.charset.CodePage22Charset;
import com.bixolon.printer.charset.CodePage23Charset;
import com.bixolon.printer.charset.CodePage24Charset;
import com.bixolon.printer.charset.CodePage25Charset;
import com.bixolon.printer.charset.CodePage26Charset;
import com.bixolon.printer.charset.CodePage27Charset;
import com.bixolon.printer.charset.CodePage28Charset;
import com.bixolon.printer.charset.CodePage29Charset;
import com.bixolon.printer.charset.CodePage30Charset;
import com.bixolon.printer.charset.CodePage31Charset;
import com.bixolon.printer.charset.CodePage33Charset;
import com.bixolon.printer.charset.CodePage34Charset;
import com.bixolon.printer.charset.CodePage35Charset;
import com.bixolon.printer.charset.CodePage36Charset;
import com.bixolon.printer.charset.CodePage37Charset;
import com.bixolon.printer.charset.CodePage38Charset;
import com.bixolon.printer.charset.CodePage39Charset;
import com.bixolon.printer.charset.CodePage40Charset;
import com.bixolon.printer.charset.CodePage41Charset;
import com.bixolon.printer.charset.CodePage42Charset;
import com.bixolon.printer.charset.CodePage47Charset;
import com.bixolon.printer.charset.CodePageCharset;
import com.bixolon.printer.util.CommandConstants;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

public final class TextEncoder 
{
	private final static String tag									= TextEncoder.class.getSimpleName();
	
	/**
	 * The value is copied from Printer.DEBUG when the class is initialized, and each log call
	 * below is skipped when it is false.
	 */
	private final static boolean debug								= Printer.DEBUG;
	
	
	/**
	 * This table has 33 eight-byte setting codes, each paired with the pageNames entry at the same
	 * index. pageNameOf relies on that pairing, so rows and names must be added or removed
	 * together. The index is a position, not a page number: row 6 pairs with "Page 16 1252 (Latin
	 * I)".
	 */
	private final static byte[][] pageCodes							= 
	{
		{ 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 }, { 0x30, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30 },
		{ 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30 }, { 0x30, 0x30, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30 },
		{ 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30 }, { 0x30, 0x30, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30 },
		{ 0x30, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30 }, { 0x30, 0x30, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30 }, 
		
		{ 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 }, { 0x30, 0x31, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30 },
		{ 0x30, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30 }, { 0x30, 0x31, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30 },
		{ 0x30, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30 }, { 0x30, 0x31, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30 },
		{ 0x30, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30 }, { 0x30, 0x31, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30 },
		
		{ 0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 }, { 0x31, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30 },
		{ 0x31, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30 }, { 0x31, 0x30, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30 },
		{ 0x31, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30 }, { 0x31, 0x30, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30 },
		{ 0x31, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30 }, { 0x31, 0x30, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30 },
		
		{ 0x31, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 }, { 0x31, 0x31, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30 },
		{ 0x31, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30 }, { 0x31, 0x31, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30 },
		{ 0x31, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30 }, { 0x31, 0x31, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30 },
		{ 0x31, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30 }, { 0x31, 0x31, 0x31, 0x31, 0x31, 0x30, 0x30, 0x30 },
		
		
		{ 0x30, 0x30, 0x31, 0x30, 0x30, 0x31, 0x30, 0x30 }
	};
	
	private final static byte[][] modeCodes							=
	{
		{ 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31 }, 
		{ 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30 },
		{ 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30 },
		{ 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x31 }
	};
	
	/**
	 * Display names are listed in table order; the page number written inside each name plays no
	 * part in the lookup.
	 */
	private final static String[] pageNames							= 
	{
		"Page 0 437(USA, standard Europe)",		"Page 1 Katakana",						"Page 2 850 (Multilingual)",
		"Page 3 860 (Portuguese)",				"Page 4 863 (Canadian-French)",			"Page 5 865 (Nordic)",
		"Page 16 1252 (Latin I)",				"Page 17 866 (Cyrillic #2)",			"Page 18 852 (Latin 2)",
		"Page 19 858 (Euro)",					"Page 21 862 (Hebrew DOS code)",		"Page 22 864 (Arabic)",
		"Page 23 Thai42",						"Page 24 1253 (Greek)",					"Page 25 1254 (Turkish)",
		"Page 26 1257 (Baltic)",				"Page 27 Farsi",						"Page 28 1251 (Cyrillic)",
		"Page 29 737 (Greek)",					"Page 30 775 (Baltic)",					"Page 31 Thai14",
		"Page 32 Hebrew Old code",				"Page 33 1255 (Hebrew Newcode)",		"Page 34 Thai11",
		"Page 35 Thai18",						"Page 36 855 (Cyrillic)",				"Page 37 857 (Turkish)",
		"Page 38 928 (Greek)",					"Page 39 Thai16",						"Page 40 1256 (ARB)",
		"Page 41 1258 (Vietnam)",				"Page 42 Khmer (Cambodia)",				"Page 47 1250 (Czech)"
	};
	
	private static String[] charsetNames 									= new String[] { "KS5601", "BIG5", "GB2312", "SHIFT-JIS" };

	
	// Returns the name of the code page whose setting code matches, or null.
	public static String pageNameOf(byte[] code)
	{
		// Arrays.equals needs equal length and contents, so only an exact eight-byte match returns
		// a name, and a null code matches no row.
		for (int i = 0; i < pageCodes.length; i++) if (Arrays.equals(code, pageCodes[i])) return pageNames[i];
		return null;
	}
	
	
	/**
	 * With chinese set, font values 0x7C to 0x7F map to three commands, with 0x7D and 0x7E sharing
	 * CODE_PAGE_125. Otherwise font is a code-page number from the same set encodeText has
	 * charsets for: 0 to 5, 16 to 19, 21 to 31, 33 to 42 and 47. Any other value returns null,
	 * which callers must check before sending anything.
	 */
	public static byte[] fontCommand(int font, boolean chinese)
	{
		if (chinese)
		{
			switch (font)
			{
				case 0x7C:
					return CommandConstants.CODE_PAGE_124;
						
				case 0x7D: case 0x7E:
					return CommandConstants.CODE_PAGE_125;
						
				case 0x7F:
					return CommandConstants.CODE_PAGE_127;
					
				default:
					return null;
			}
		}
		else
		{
			switch (font)
			{
				// Each case returns the CommandConstants field itself, so every caller receives
				// the same array object.
				case 0: return CommandConstants.CODE_PAGE_0;
				case 1: return CommandConstants.CODE_PAGE_1;
				case 2: return CommandConstants.CODE_PAGE_2;
				case 3: return CommandConstants.CODE_PAGE_3;
				case 4: return CommandConstants.CODE_PAGE_4;
				case 5: return CommandConstants.CODE_PAGE_5;
				
				case 16: return CommandConstants.CODE_PAGE_16;
				case 17: return CommandConstants.CODE_PAGE_17;
				case 18: return CommandConstants.CODE_PAGE_18;
				case 19: return CommandConstants.CODE_PAGE_19;
				case 21: return CommandConstants.CODE_PAGE_21;
				case 22: return CommandConstants.CODE_PAGE_22;
				case 23: return CommandConstants.CODE_PAGE_23;
				case 24: return CommandConstants.CODE_PAGE_24;
				case 25: return CommandConstants.CODE_PAGE_25;
				case 26: return CommandConstants.CODE_PAGE_26;
				case 27: return CommandConstants.CODE_PAGE_27;
				case 28: return CommandConstants.CODE_PAGE_28;
				case 29: return CommandConstants.CODE_PAGE_29;
				case 30: return CommandConstants.CODE_PAGE_30;
				case 31: return CommandConstants.CODE_PAGE_31;
				case 33: return CommandConstants.CODE_PAGE_33;
				case 34: return CommandConstants.CODE_PAGE_34;
				case 35: return CommandConstants.CODE_PAGE_35;
				case 36: return CommandConstants.CODE_PAGE_36;
				case 37: return CommandConstants.CODE_PAGE_37;
				case 38: return CommandConstants.CODE_PAGE_38;
				case 39: return CommandConstants.CODE_PAGE_39;
				case 40: return CommandConstants.CODE_PAGE_40;
				case 41: return CommandConstants.CODE_PAGE_41;
				case 42: return CommandConstants.CODE_PAGE_42;
				case 47: return CommandConstants.CODE_PAGE_47;
				
				default: 
					return null;
			}
		}
	}
	
	
	// Code pages without a dedicated charset fall back to an encoding chosen from the default locale.
	public static byte[] encodeText(String text, int codePage)
	{
		byte[] bytes;
		CodePageCharset encoder;
		
		
		// A new charset object is built on every call. The cases cover exactly the numbers
		// fontCommand accepts without the chinese flag, so a number such as 20 or 32 takes the
		// locale fallback.
		switch (codePage)
		{
			case 0:
				encoder												= new CodePage0Charset();
				break;
				
			case 1:
				encoder												= new CodePage1Charset();
				break;
				
			case 2:
				encoder												= new CodePage2Charset();
				break;
				
			case 3:
				encoder												= new CodePage3Charset();
				break;
				
			case 4:
				encoder												= new CodePage4Charset();
				break;
				
			case 5:
				encoder												= new CodePage5Charset();
				break;
				
			case 16:
				encoder												= new CodePage16Charset();
				break;
				
			case 17:
				encoder												= new CodePage17Charset();
				break;
				
			case 18:
				encoder												= new CodePage18Charset();
				break;
			
			case 19:
				encoder												= new CodePage19Charset();
				break;
				
			case 21:
				encoder												= new CodePage21Charset();
				break;
				
			case 22:
				encoder												= new CodePage22Charset();
				break;
				
			case 23:
				encoder												= new CodePage23Charset();
				break;
				
			case 24:
				encoder												= new CodePage24Charset();
				break;
				
			case 25:
				encoder												= new CodePage25Charset();
				break;
				
			case 26:
				encoder												= new CodePage26Charset();
				break;
				
			case 27:
				encoder												= new CodePage27Charset();
				break;
				
			case 28:
				encoder												= new CodePage28Charset();
				break;
				
			case 29:
				encoder												= new CodePage29Charset();
				break;
				
			case 30:
				encoder												= new CodePage30Charset();
				break;
				
			case 31:
				encoder												= new CodePage31Charset();
				break;
				
			case 33:
				encoder												= new CodePage33Charset();
				break;
				
			case 34:
				encoder												= new CodePage34Charset();
				break;
				
			case 35:
				encoder												= new CodePage35Charset();
				break;
				
			case 36:
				encoder												= new CodePage36Charset();
				break;
				
			case 37:
				encoder												= new CodePage37Charset();
				break;
				
			case 38:
				encoder												= new CodePage38Charset();
				break;
				
			case 39:
				encoder												= new CodePage39Charset();
				break;
				
			case 40:
				encoder												= new CodePage40Charset();
				break;
				
			case 41:
				encoder												= new CodePage41Charset();
				break;
				
			case 42:
				encoder												= new CodePage42Charset();
				break;
				
			case 47:
				encoder												= new CodePage47Charset();
				break;
				
			default:
				encoder												= null;
				break;
		}
		
		
		// encoder is null only when no case above matched the code page.
		if (encoder == null)
		{
			// In the fallback, only the default locale decides the encoding, not the code page:
			// with a Korean default, encodeText("abc", 32) returns the EUC_KR bytes of the text.
			Locale locale											= Locale.getDefault();
			String language											= locale.getLanguage();
			String country											= locale.getCountry();
			
			if (debug) Log.d(tag, "Default Locale: " + locale + ", Language: " + language + ", Country: " + country);
			
			try 
			{
				// Comparing against new Locale(...).getLanguage() puts the literal into the same
				// normalized form that locale.getLanguage() returns.
				if (language.equals(new Locale("ko").getLanguage()))
				{
					bytes											= text.getBytes("EUC_KR");
					// Each debug line decodes the bytes back with the same encoding, which shows
					// whether the text survives the round trip.
					if (debug) Log.d(tag, "EUC_KR: " + new String(bytes, "EUC_KR"));
				}
				else
				if (language.equals(new Locale("ja").getLanguage()))
				{
					bytes											= text.getBytes("SHIFT_JIS");
					if (debug) Log.d(tag, "SHIFT_JIS: " + new String(bytes, "SHIFT_JIS"));
				}
				else
				if (language.equals(new Locale("zh").getLanguage()))
				{
					// Only country CN selects EUC_CN; any other Chinese region, or an empty
					// country, gets BIG5.
					if (country.equals("CN"))
					{
						bytes										= text.getBytes("EUC_CN");
						if (debug) Log.d(tag, "EUC_CN: " + new String(bytes, "EUC_CN"));
					}
					else
					{
						bytes										= text.getBytes("BIG5");
						if (debug) Log.d(tag, "BIG5: " + new String(bytes, "BIG5"));
					}
				} 
				else 
				if (language.equals(new Locale("hi").getLanguage()))
				{
					// UTF-16BE writes no byte-order mark and uses two bytes per Basic Multilingual
					// Plane character, so a 3-character string becomes 6 bytes.
					bytes											= text.getBytes("UTF-16BE");
					if (debug) Log.d(tag, "UTF-16BE: " + new String(bytes, "UTF-16BE"));
				}
				else 
				{
					// Other languages use the platform default charset, which is also the fallback
					// in the catch block below.
					bytes											= text.getBytes();
				}
			} 
			catch (UnsupportedEncodingException e)
			{
				// An unsupported encoding name is only printed as a stack trace and the text is
				// still encoded, so the caller never sees the exception.
				e.printStackTrace();
				bytes												= text.getBytes();
			}
		}
		else
		{
			// String.getBytes(Charset) replaces characters the charset cannot map instead of
			// throwing.
			bytes													= text.getBytes(encoder);
		}
		
		// The log puts character count beside byte count, for example 3 and 6 for three characters
		// encoded as UTF-16BE.
		if (debug) if (text != null) Log.d(tag, "Text length: " + text.length() + ", Bytes Length: " + bytes.length);
		
		return bytes;
	}
	
}
