/*
 * Passes memory blocks to the shared MPT5 instance's printUserTask and returns its error ID,
 * throwing a plain Exception first when no instance exists.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.NationalParameters;

public class MemoryBlockSender extends NationalParameters {
    public static PrintUserTask.ErrorIDs_t sendMemoryBlocks(GrowableByteBuffer[] memory) throws Exception {
        checkConnected();
        return MPT5.instance.printUserTask.printUserData(memory);
    }

    public static void checkConnected() throws Exception {
        if (MPT5.instance == null) {
            throw new Exception();
        }
    }
}
