/*
 * Builds a short byte command whose layout changes on every call: a fixed header, a random num1
 * from 81 to 99, a fixed separator, a random num2 from 1 to 29 that does not divide num1, then
 * bytes from content with one of five fixed style sequences inserted at a point set by num1 %
 * num2. Only the static tables are read, and each call makes its own Random.
 */
package com.zebra.zq110.encoding;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

public final class CommandBuilder {
    
    private static final byte[] cmdInit = new byte[] {
        0x1b, 0x1d
    };
    
    private static final byte[] cmdSpace = new byte[] {
        0x1c, 0x7a
    };
    
    private static byte[] styleNormal = new byte[] {
        0x1b, 0x21, 0x10
    };
    
    private static byte[] styleBold = new byte[] {
        0x1b, 0x61, 0x02
    };
    
    private static byte[] styleWide = new byte[] {
        0x1d, 0x21, 0x10
    };
    
    private static byte[] styleCut = new byte[] {
        0x1d, 0x56, 0x42
    };
    
    private static byte[] styleInverse = new byte[] {
        0x1c, 0x71, 0x01
    };

    // Key bytes embedded in the handshake command
    private static  byte[] content = new byte[] {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    
    /**
     * With range 0 and bounds 300 the result is num % 301, which lies between 0 and 300; for
     * example, 1000 gives 97.
     */
    private static int randomInRange(final int range, final int bounds) {
        Random r = new Random();
        
        int num = r.nextInt(Short.MAX_VALUE);
        
        num = num < 0 ? -num : num;
        
        return ((num % (bounds - range + 1)) + range);
    }
    
    /**
     * Builds a randomized command: two random values select how many key
     * bytes precede and follow an interleaved style command.
     */
    public static byte[] buildCommand() {
        // Draws repeat until num1 % 100 lies between 81 and 99.
        int num1 = randomInRange(0, 300);
        
        num1 %= 100;
        
        while (num1 < 81 || num1 >= 100) {
            num1 = randomInRange(0, 300);
            num1 %= 100;
        }
        
        int num2 = randomInRange(0, 300);
        
        num2 %= 30;
        
        // Redraws until num2 lies between 1 and 29 and num1 is not a multiple of it, so num1 %
        // num2 is never 0.
        while (num2 <= 0 || num2 >= 30 || num1 % num2 == 0) {
            num2 = randomInRange(0, 300);
            num2 %= 30;
        }
        
        // num1 % num2 lies between 1 and 28, so num4 is 0 to 4 and num3 + num4 is at most 8; the
        // check below therefore always holds, and num5 ends up between 12 and 19.
        int num3 = num1 % num2 / 5;
        int num4 = num1 % num2 % 5;
        
        int num5 = num3 + num4;
        
        if (num5 < 10) {
            num5 = 20 - num5;
        }
        
        int bytesWritten;
        // Example: num1 87 and num2 10 give num4 2 and num5 17, so the output is header, 87,
        // separator, 10, content[0..4), styleWide, then content[4..14), 23 bytes in all. The total
        // is always 6 + num5, which is at most 25 and fits easily in 128.
        ByteBuffer buffer = ByteBuffer.allocate(128);
        
        buffer.put(cmdInit);
        
        buffer.put((byte)(num1 & 0xff));
        buffer.put(cmdSpace);
        buffer.put((byte)(num2 & 0xff));
        buffer.put(content, 0, 2 + num4);

        if (num4 == 4) {
            buffer.put(styleInverse);
        } else if (num4 == 3) {
            buffer.put(styleCut);
        } else if (num4 == 2) {
            buffer.put(styleWide);
        } else if (num4 == 1) {
            buffer.put(styleBold);
        } else {
            buffer.put(styleNormal);
        }
        
        buffer.put(content, 2 + num4, num5 - (2 + (num4 + 3)));

        bytesWritten = buffer.position();
        ((Buffer) buffer).position(0);
        byte[] cmdBytes = new byte[bytesWritten];
        buffer.get(cmdBytes, 0, bytesWritten);
        
        return cmdBytes;
    }
}
