/*
 * Renders backup tree nodes as text plus a font glyph. updateItem clears reused empty cells, then
 * picks the glyph from the node's place in the tree and from its record's type.
 */
package com.daldenix.wmextractor.ui.utils;

import com.daldenix.wmextractor.models.BackupRecordWrapper;

import javafx.scene.control.TreeCell;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Tree cell showing a record's title with a glyph for its type; inner nodes are folders.
 */
public class BackupRecordWrapperTreeCellImpl extends TreeCell<BackupRecordWrapper> {

	private final FontAwesome fontAwesome;

	public BackupRecordWrapperTreeCellImpl(FontAwesome fontAwesome) {
		this.fontAwesome = fontAwesome;
	}

	@Override
	protected void updateItem(BackupRecordWrapper item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused while scrolling, so an empty cell must drop both the text and the glyph
		// left over from its previous item.
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
			return;
		}
		setText(item.getTitle());
		setGraphic(fontAwesome.create(getGlyph(item)));
	}

	private FontAwesome.Glyph getGlyph(BackupRecordWrapper item) {
		// A wrapper with no record, or any node that has children, shows as a folder whatever its
		// record type says.
		if (item.getBackupRecord() == null || !getTreeItem().isLeaf()) {
			return FontAwesome.Glyph.FOLDER;
		}
		switch (item.getBackupRecord().getType()) {
			case MESSAGES:
				return FontAwesome.Glyph.COMMENTS;
			case IMAGE:
				return FontAwesome.Glyph.FILE_IMAGE_ALT;
			case VIDEO:
				return FontAwesome.Glyph.FILE_VIDEO_ALT;
			case AUDIO:
				return FontAwesome.Glyph.FILE_AUDIO_ALT;
			case FOLDER:
				return FontAwesome.Glyph.FOLDER;
			default:
				return FontAwesome.Glyph.FILE;
		}
	}
}
