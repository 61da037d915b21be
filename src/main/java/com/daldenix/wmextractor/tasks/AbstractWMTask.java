/*
 * Base for tasks that need localized text: the "wmextractor" bundle is loaded once in the
 * ControlsFX locale, and getString fills its placeholders with MessageFormat.
 */
package com.daldenix.wmextractor.tasks;

import impl.org.controlsfx.i18n.Localization;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.concurrent.Task;

public abstract class AbstractWMTask<T> extends Task<T> {
	protected static ResourceBundle bundle = ResourceBundle.getBundle("wmextractor", Localization.getLocale());

	public static String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}

}
