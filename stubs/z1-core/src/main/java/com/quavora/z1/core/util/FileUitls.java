package com.quavora.z1.core.util;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the platform's com.quavora.z1.core: file helpers.
 */
public class FileUitls {

	public static final String SEPARATOR = "/";

	/**
	 * Creates the file, and the folders above it, when it does not exist yet.
	 */
	public static File createFile(String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}
}
