package com.daldenix.wmextractor.utils;

/**
 * Formats byte counts for people, in powers of 1024: 512 gives "512 B", 1536 gives "1.5 KB".
 */
public class HumanReadableSize {

	private static final String UNITS = "KMGTPE";

	public static String humanReadableByteCount(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		// The number of 1024 steps: 1536 gives 1 (K), 1048576 gives 2 (M). Negative counts never
		// reach here.
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		// %.1f follows the default locale, so the decimal separator may be a comma.
		return String.format("%.1f %sB", bytes / Math.pow(1024, exp), UNITS.charAt(exp - 1));
	}
}
