package com.quavora.z1.core.filesystem;

import com.quavora.z1.core.util.FileUitls;
import com.quavora.z1.core.util.UtilServiceImpl;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's com.quavora.z1.core: new file names, in a folder a day.
 */
public class FileNameGenerator {

	/**
	 * yyyyMMdd/&lt;uuid&gt;.&lt;type&gt;, or no extension for a blank type.
	 */
	public static String generateFolderGuid(String type) {
		String name = new SimpleDateFormat("yyyyMMdd").format(new Date()) + FileUitls.SEPARATOR + UtilServiceImpl.getUUID();
		return type.isEmpty() ? name : name + "." + type;
	}
}
