/*
 * Declares a public subclass of ListenerHelper that adds no members.
 */
package com.pritavel.mpt5lib.NationalSpecific;

import com.pritavel.mpt5lib.ListenerHelper;

public class NationalStatus extends ListenerHelper {
}
