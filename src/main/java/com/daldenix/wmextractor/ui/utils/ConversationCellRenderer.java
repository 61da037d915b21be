/*
 * Supplies the conversation list's cells: the title on one line, and the contact followed by the
 * formatted last message date on the next.
 */
package com.daldenix.wmextractor.ui.utils;

import com.daldenix.wmextractor.models.AbstractChatStorageRecord;
import com.daldenix.wmextractor.models.Conversation;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * List cells showing a conversation's title, contact and last message date.
 */
public class ConversationCellRenderer implements Callback<ListView<Conversation>, ListCell<Conversation>> {

	@Override
	public ListCell<Conversation> call(ListView<Conversation> listView) {
		return new ListCell<Conversation>() {
			@Override
			protected void updateItem(Conversation conversation, boolean empty) {
				super.updateItem(conversation, empty);
				// A reused cell must be blanked here, or an empty row would go on showing an
				// earlier conversation.
				if (empty || conversation == null) {
					setText(null);
					return;
				}
				// A conversation with no parsed date shows an empty date instead of passing null
				// to the formatter.
				String date = conversation.getParsedDate() == null ? "" : AbstractChatStorageRecord.SDF.format(conversation.getParsedDate());
				setText(conversation.getTitle() + "\n" + conversation.getContact() + "  " + date);
			}
		};
	}
}
