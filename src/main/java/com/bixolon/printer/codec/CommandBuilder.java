/*
 * Builds a byte sequence that changes on every call from two random values. The sequence is made
 * of two fixed prefixes, each followed by one of the random values, then the start of a 30-byte
 * table, one of five 3-byte codes and a further run of the table. randomInRange supplies the
 * random numbers, and buildCommand derives the split points and lengths from them. A ByteBuffer
 * collects the parts, which are then copied into an array of exactly the written length.
 */
package com.bixolon.printer.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

public final class CommandBuilder 
{
	private static final byte[] escPrefix 		= { 0x1B, 0x1D };
	private static final byte[] fsPrefix 		= { 0x1C, 0x7A };
	
	private static byte[] escCodeA 				= { 0x1B, 0x21, 0x10 };
	private static byte[] escCodeB 				= { 0x1B, 0x61, 0x02 };
	private static byte[] gsCodeA 				= { 0x1D, 0x21, 0x10 };
	private static byte[] gsCodeB 				= { 0x1D, 0x56, 0x42 };
	private static byte[] fsCodeA 				= { 0x1C, 0x71, 0x01 };
	
	private static byte[] payload 				= { 
		66, 73, 88, 79, 76, 79, 78, 80, 82, 73, 78, 84, 69, 82, 68, 82, 73, 86, 69, 82, 83, 82, 80, 6, 51, 53, 48, 80, 108, 117
	};
	
	/**
	 * nextInt(32767) gives 0 to 32766, so the result spans min to max inclusive; a new Random is
	 * created on every call.
	 */
	private static int randomInRange(int min, int max)
	{
		return Math.abs(new Random().nextInt(32767)) % (max - min + 1) + min;
	}
	
	// Builds a randomized sequence: two random values, part of the payload with one control code inserted.
	public static byte[] buildCommand()
	{
		byte[] cmd												= null;
		
		int total												= 0;
		int count												= 0;
		int index												= 0;
		int sub													= 0;
		int con													= 0;
		int cmdTotal											= 0;
		
		// Reducing mod 100 and redrawing until the value reaches 0x51 leaves total between 81 and
		// 99.
		do
		{
			total												= randomInRange(0, 300);
			total %= 100;
		}
		
		while (total < 0x51 || total >= 100);
		
		do 
		{
			// count is redrawn until it lies in 1 to 29, which keeps the modulo below from
			// dividing by zero.
			do 
			{
				count											= randomInRange(0, 300);
				count %= 0x1E;
			}
			
			while (count <=0 || count >= 0x1E);
			
			// With total 90 and count 13, index is 12, giving sub 2, con 2 and cmdTotal 20 - 4 =
			// 16. Since index is 1 to 28, sub + con is 1 to 8, so cmdTotal always ends in 12 to
			// 19. A zero index is redrawn.
			index												= total % count;
			
			sub													= index / 5;
			con													= index % 5;
			
			cmdTotal											= sub + con;
			if (cmdTotal < 10)	cmdTotal = 20 - cmdTotal;
		} while (index == 0);
		
		ByteBuffer buffer										= ByteBuffer.allocate(128);
		
		buffer.put(escPrefix);
		buffer.put((byte) (total & 0xff));
		buffer.put(fsPrefix);
		buffer.put((byte) (count & 0xff));
		buffer.put(payload, 0, con + 2);
		
		switch (con)
		{
			case 0: 
				buffer.put(escCodeA);
				break;
				
			case 1:
				buffer.put(escCodeB);
				break;
				
			case 2:
				buffer.put(gsCodeA);
				break;
				
			case 3:
				buffer.put(gsCodeB);
				break;
				
			case 4:
				buffer.put(fsCodeA);
				break;
				
			default:
				buffer.put(escCodeA);
				break;
		}
		
		// The two payload runs [0, con+2) and [con+2, cmdTotal-3) are contiguous, so the output is
		// cmdTotal + 6 bytes (18 to 25), which is 22 in the example above.
		buffer.put(payload, 2 + con, cmdTotal - (con + 5));
		
		index													= buffer.position();
		
		((Buffer) buffer).position(0);
		cmd														= new byte[index];
		buffer.get(cmd, 0, index);
		
		return cmd;
	}
}
