/*
 * Conversation record whose title is held as the base record's word-wrapped text.
 */
package com.daldenix.wmextractor.models;

import java.sql.Date;

public class Conversation extends AbstractChatStorageRecord {

	public Conversation(){

	}

	public Conversation(long id, String contact, String title, Date timestamp) {
		super(id, contact, title, timestamp);
	}

	public String getTitle(){
		return getText();
	}
}
