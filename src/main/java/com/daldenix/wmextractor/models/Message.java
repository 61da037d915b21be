/*
 * Chat message that adds a sent flag to the base record.
 */
package com.daldenix.wmextractor.models;

import java.sql.Date;

public class Message extends AbstractChatStorageRecord {

	private boolean sent;

	public Message(){

	}

	public Message(long id, String contact, String text, Date parsedDate, int isFromMe) {
		super(id, contact, text, parsedDate);
		// Only exactly 1 counts as sent; 0 or any other value leaves it false.
		this.sent = isFromMe == 1;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}
}
