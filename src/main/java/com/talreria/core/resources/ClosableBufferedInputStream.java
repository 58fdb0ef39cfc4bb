package com.talreria.core.resources;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered stream over a cached resource file; closing it closes the file.
 */
public class ClosableBufferedInputStream extends BufferedInputStream {
	public ClosableBufferedInputStream(InputStream in) {
		super(in);
	}
}
