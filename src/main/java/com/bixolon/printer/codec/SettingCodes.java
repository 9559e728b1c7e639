/*
 * Maps two-digit ASCII fields in 8-byte setting blocks to small ints, and builds a 9-byte settings
 * array from three option values.
 */
package com.bixolon.printer.codec;

public final class SettingCodes 
{
	
	/**
	 * Reads bytes 6 and 7: '00' gives 2, '01' gives 1 and '10' gives 0; any other pair, a null
	 * buffer or a length other than 8 gives 2.
	 */
	public static int decodeStatus(byte[] buf)
	{
		if (buf != null && buf.length == 8)
		{
			if (buf[6] == 0x30 && buf[7] == 0x30) return 2;
			else
			if (buf[6] == 0x30 && buf[7] == 0x31) return 1;
			else
			if (buf[6] == 0x31 && buf[7] == 0x30) return 0;
		}
		
		return 2;
	}
	
	
	/**
	 * Uses the same scheme on bytes 1 and 2 ('00' 0, '01' 1, '10' 2), with 1 as the fallback.
	 */
	public static int decodeMode(byte[] buf)
	{
		if (buf != null && buf.length == 8)
		{
			if (buf[1] == 0x30 && buf[2] == 0x30) return 0;
			else
			if (buf[1] == 0x30 && buf[2] == 0x31) return 1;
			else 
			if (buf[1] == 0x31 && buf[2] == 0x30) return 2;
		}
		
		return 1;
	}
	
	
	// Settings are only filled in when the first argument is 1; otherwise the leading byte stays 0.
	public static byte[] buildSettings(int supportEscCommands, int paperStatusSensorLevel, int scribeProtocol)
	{
		// For example, buildSettings(1, 1, 2) yields {1, '0', '1', '0', '0', '0', '0', '0', '1'}.
		byte[] cmds												= new byte[] { 0, 48, 48, 48, 48, 48, 48, 48, 48 };
		
		if (supportEscCommands == 1)
		{
			cmds[0]												= 1;
			
			if (paperStatusSensorLevel == 0)
			{
				cmds[7]											= 0x31;
			}
			else
			if (paperStatusSensorLevel == 1)
			{
				cmds[8]											= 0x31;
			}
			
			if (scribeProtocol == 1)
			{
				cmds[3]											= 0x31;
			}
			else 
			if (scribeProtocol == 2)
			{
				cmds[2]											= 0x31;
			}
		}
		
		return cmds;
	}
}
