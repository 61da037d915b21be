/*
 * Gives tasks one FontAwesome glyph font, loaded once from the classpath, and a home glyph as
 * their default icon.
 */
package com.daldenix.wmextractor.tasks;

import com.daldenix.wmextractor.utils.Constants;

import javafx.scene.Node;

import org.controlsfx.glyphfont.FontAwesome;

public abstract class AbstractFAWMTask<T> extends AbstractWMTask<T> {

	protected static FontAwesome fontAwesome = new FontAwesome(AbstractFAWMTask.class.getClassLoader().getResourceAsStream(
			Constants.FONTAWESOME_FONT));

	public Node getIcon() {
		return fontAwesome.create(FontAwesome.Glyph.HOME);
	}

}
