package com.daldenix.wmextractor.models;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.davidmoten.text.utils.WordWrap;

/**
 * Shared base for conversations and messages. The constructor normalises contact and text, but the
 * setters store values as given. parsedDate can only be set through the constructor, and timestamp
 * only through its setter.
 */
public abstract class AbstractChatStorageRecord {

	/**
	 * Single-letter pattern fields print without zero padding. These formatters are static and
	 * shared by every record.
	 */
	public static SimpleDateFormat SDF = new SimpleDateFormat("d/M/y");
	public static SimpleDateFormat TIME = new SimpleDateFormat("d/M/y H:m");

	private long id;
	private String contact;
	private String text;
	private Timestamp timestamp;
	private Date parsedDate;

	public AbstractChatStorageRecord(){

	}

	public AbstractChatStorageRecord(long id, String contact, String text, Date parsedDate) {
		this.id = id;
		// Contact and text are normalised once here, so values passed to setContact or setText
		// later skip this parsing and wrapping.
		this.contact = parseContact(contact);
		this.text = parseMessage(text);
		this.parsedDate = parsedDate;
	}

	/**
	 * Text is stored already wrapped to lines of at most 70 columns, so callers never see the raw
	 * text.
	 */
	private static String parseMessage(String text) {
		// FIXME Not sure if this is the best place to do it And maybe we can make this width option to be configured by the user
		return WordWrap.from(text) // original text to be wrapped
				.maxWidth(70) // the maximum width of each line
				.wrap();
	}

	/**
	 * Null gives "", and input without '@' is returned unchanged. Otherwise the part before '@'
	 * loses its first two characters and its last one, or is returned as it is when shorter than
	 * three. For example, "ab12345c@x" gives "12345". A result containing '-' is blanked to "".
	 */
	private static String parseContact(String contact) {
		if (contact == null)
			return "";

		String parts[] = contact.split("@");
		if (parts.length < 2)
			return contact;

		if (parts[0].length() < 3)
			return parts[0];

		String val = parts[0].substring(2, parts[0].length() - 1);
		if (val.contains("-"))
			return "";

		return val;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public Date getParsedDate() {
		return parsedDate;
	}
}
