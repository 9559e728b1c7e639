package com.pritavel.mpt5lib.NationalSpecific;

/**
 * The meter's UT and BMP memories that print data can be written to.
 */
public class UtAndBmpMemoryTypes {

	public enum BmpUtMemoryIDs {
		UT_AND_BMP_1,
		UT_AND_BMP_2,
		UT_AND_BMP_COMMERCIAL_AREA_SERVICE,
		USER_EXTERNAL_PRINTOUT,
		UT_AND_BMP_COMMERCIAL_AREA_API
	}
}
