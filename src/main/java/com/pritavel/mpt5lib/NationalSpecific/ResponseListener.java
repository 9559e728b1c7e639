/*
 * Declares a public subclass of MemoryBlockSender that adds no members.
 */
package com.pritavel.mpt5lib.NationalSpecific;

import com.pritavel.mpt5lib.MemoryBlockSender;

public class ResponseListener extends MemoryBlockSender {
}
