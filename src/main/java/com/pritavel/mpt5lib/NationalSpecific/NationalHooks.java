/*
 * Declares an empty public class with no fields or methods.
 */
package com.pritavel.mpt5lib.NationalSpecific;

public class NationalHooks {
}
