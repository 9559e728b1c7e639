/*
 * Validates a framed reply and splits its body into up to three fixed-size byte blocks held on the
 * parser. parse checks the frame and picks which blocks exist from the letter at index 1. It then
 * calls readBlock once per block, feeding each returned offset in as the next block's start.
 * getBlocks hands the results out. Each successful parse reassigns all three fields, so an earlier
 * call's results are dropped.
 */
package com.bixolon.printer.codec;

import com.bixolon.printer.util.ByteUtils;

public final class PacketParser 
{
	
	private final static byte[] pattern1000 							= { 0x31, 0x30, 0x30, 0x30 };
	private final static byte[] pattern0100 							= { 0x30, 0x31, 0x30, 0x30 };
	private final static byte[] pattern1100 							= { 0x31, 0x31, 0x30, 0x30 };
	private final static byte[] pattern0010 							= { 0x30, 0x30, 0x31, 0x30 };
	private final static byte[] pattern1010								= { 0x31, 0x30, 0x31, 0x30 };
	private final static byte[] pattern0110								= { 0x30, 0x31, 0x31, 0x30 };
	private final static byte[] pattern1110								= { 0x31, 0x31, 0x31, 0x30 };
	
	/**
	 * The blocks hold 76, 37 and 104 bytes. Type A fills the first, B the second, D the third, C
	 * the first two, E the last two and F all three; absent blocks are null. A field shorter than
	 * its block leaves trailing zero bytes.
	 */
	private byte[] block76, block37, block104;
	
	// Copies bytes from buf into block, stopping at a 0x1C separator (returns the index after it)
	// or at the ETX CR LF trailer (returns the trailer's index).
	private int readBlock(byte[] block, byte[] buf, int offset, boolean separated)
	{
		int j, i;
		
		
		// Both branches also stop once the block is full, so a longer field is cut at the block's
		// length.
		if (separated)
		{
			for (i = offset; i - offset < block.length; i++)
			{
				if (buf[i] == 28) break;
				else
				{
					j											= i - offset;
					block[j]									= buf[i];
				}
			}
			
			return i + 1;
		}
		else
		{
			for (i = offset; i - offset < block.length; i++)
			{
				if (buf[i] == 3 && buf[i + 1] == 13 && buf[i + 2] == 10) break;
				else
				{
					j											= i - offset;
					block[j]									= buf[i];
				}
			}
		}
		
		return i;
	}
	
	public boolean parse(byte[] buf)
	{
		// The second test also requires ByteUtils.indexOf to find ETX CR LF past index 0. The header
		// check limits the type byte to A to F, so one of the cases always replaces the blocks.
		if ((buf.length > 8 &&
			buf[0] == 0x02 && 
			(buf[1] >= 0x41 && buf[1] <= 0x46) && 
			buf[2] == 0x31 && 
			buf[3] == 0x31 &&
			buf[4] == 0x1C &&
			buf[buf.length - 3] == 0x03 &&
			buf[buf.length - 2] == 0x0D &&
			buf[buf.length - 1] == 0x0A) && 
		ByteUtils.indexOf(buf, new byte[] { 3, 13, 10 }) > 0)
		{
			// Single-block types read from index 5, just after the 0x1C at index 4; multi-block
			// types start at index 6.
			switch (buf[1])
			{
				case 'A':
					block76										= new byte[76];
					block37										= null;
					block104									= null;
					
					readBlock(block76, buf, 5, false);
					break;
				
				case 'B':
					block76										= null;
					block37										= new byte[37];
					block104									= null;
					
					readBlock(block37, buf, 5, false);
					break;
					
				case 'D':
					block76										= null;
					block37										= null;
					block104									= new byte[104];
					
					readBlock(block104, buf, 5, false);
					break;
					
				case 'C':
					block76										= new byte[76];
					block37										= new byte[37];
					block104									= null;
					
					// For example, if the separator sits at index 40, block76 receives bytes 6 to
					// 39 and block37 is read from index 41.
					int offset									= readBlock(block76, buf, 6, true);
					readBlock(block37, buf, offset, false);
					
					break;
					
				case 'E':
					block76										= null;
					block37										= new byte[37];
					block104									= new byte[104];
					
					offset										= readBlock(block37, buf, 6, true);
					readBlock(block104, buf, offset, false);
					
					break;
					
				case 'F':
					block76										= new byte[76];
					block37										= new byte[37];
					block104									= new byte[104];
					
					offset										= readBlock(block76, buf, 6, true);
					offset										= readBlock(block37, buf, offset, true);
					readBlock(block104, buf, offset, false);
					
					break;
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * The outer array is new on each call but holds the parser's own block arrays; a later parse
	 * assigns fresh arrays rather than writing into these.
	 */
	public byte[][] getBlocks()
	{
		return new byte[][] { block76, block37, block104 };
	}
}
