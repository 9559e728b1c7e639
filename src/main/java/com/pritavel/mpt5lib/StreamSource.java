package com.pritavel.mpt5lib;

import java.io.InputStream;

/**
 * Default source: close reports false, and opening it always throws.
 */
public class StreamSource {

	boolean close() {
		return false;
	}

	InputStream openStream() throws Exception {
		throw new Exception();
	}

}
