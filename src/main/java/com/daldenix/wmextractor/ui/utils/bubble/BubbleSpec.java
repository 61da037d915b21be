package com.daldenix.wmextractor.ui.utils.bubble;

/**
 * Side of the bubble that its tail points from.
 */
public enum BubbleSpec {
	/**
	 * Tail on the left side, halfway down.
	 */
	FACE_LEFT_CENTER,
	FACE_RIGHT_CENTER
}
