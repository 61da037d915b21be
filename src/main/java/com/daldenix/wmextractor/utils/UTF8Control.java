/*
 * Replaces the default bundle loading so that property files are decoded as UTF-8. It builds the
 * locale's resource name and wraps the opened stream in a UTF-8 reader.
 */
package com.daldenix.wmextractor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads a properties bundle as UTF-8, so translations can be written as they are.
 */
public class UTF8Control extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		try (InputStream stream = loader.getResourceAsStream(resourceName)) {
			// Returning null lets ResourceBundle fall back to the next candidate locale when this
			// locale has no file.
			if (stream == null) {
				return null;
			}
			return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
		}
	}
}
