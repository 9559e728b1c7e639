package com.pritavel.mpt5lib;

import java.io.InputStream;

/**
 * Default source: never ready, and opening it always throws.
 */
public class StreamSource {

	boolean isReady() {
		return false;
	}

	InputStream openStream() throws Exception {
		throw new Exception();
	}

}
