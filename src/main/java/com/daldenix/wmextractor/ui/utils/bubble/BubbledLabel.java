package com.daldenix.wmextractor.ui.utils.bubble;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

/**
 * A label drawn as a speech bubble: a box with a tail on the side its spec faces. The shape is
 * scaled to the label, so its background fills the bubble.
 */
public class BubbledLabel extends Label {

	private static final double TAIL = 8;

	public BubbledLabel() {
		setWrapText(true);
		setBubbleSpec(BubbleSpec.FACE_LEFT_CENTER);
	}

	public void setBubbleSpec(BubbleSpec bubbleSpec) {
		boolean left = bubbleSpec == BubbleSpec.FACE_LEFT_CENTER;
		// a 100 x 100 box with the tail outside it, halfway down
		double edge = left ? 0 : 100;
		double tip = left ? -TAIL : 100 + TAIL;
		setShape(new Path(new MoveTo(0, 0), new LineTo(100, 0), new LineTo(100, 100), new LineTo(0, 100), new ClosePath(),
				new MoveTo(edge, 40), new LineTo(tip, 50), new LineTo(edge, 60), new ClosePath()));
		// The side with the tail gets TAIL more padding, 16 instead of 8, so the text stays clear
		// of it.
		setPadding(left ? new Insets(5, 8, 5, 8 + TAIL) : new Insets(5, 8 + TAIL, 5, 8));
	}
}
