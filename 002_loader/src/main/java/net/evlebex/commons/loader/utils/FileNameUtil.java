/*
 * Returns null for a null or missing file, an empty string for a name without a dot, and otherwise
 * the text after the last dot.
 */
package net.evlebex.commons.loader.utils;

import java.io.File;

public final class FileNameUtil {

	private FileNameUtil() {

	}

	public static String getExtension(final File file) {
		if (file != null && file.exists()) {
			final int index = indexOfExtension(file.getName());
			if (index == -1) {
				return "";
			} else {
				return file.getName().substring(index + 1);
			}
		}
		return null;
	}

	private static int indexOfExtension(final String filename) {
		if (filename != null) {
			final int extensionPos = filename.lastIndexOf('.');
			final int lastSeparator = indexOfLastSeparator(filename);
			// A dot before the last slash or backslash belongs to a directory: in "a.b/c" the dot
			// is at 1 and the separator at 3, giving -1.
			return lastSeparator > extensionPos ? -1 : extensionPos;
		}
		return -1;
	}

	private static int indexOfLastSeparator(final String filename) {
		if (filename != null) {
			final int lastUnixPos = filename.lastIndexOf('/');
			final int lastWindowsPos = filename.lastIndexOf('\\');
			return Math.max(lastUnixPos, lastWindowsPos);
		}
		return -1;
	}
}
