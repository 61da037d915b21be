/*
 * Decodes one Manifest.mbdb file record in its fixed field order: five length-prefixed strings,
 * the numeric metadata, then key/value string pairs. Every read goes through MBUtils, which also
 * advances its shared offset, so the stream must sit at a record's start and is left at the next
 * one.
 */
package com.daldenix.wmextractor.db.mbdb;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One file record of a Manifest.mbdb, read from the stream's current position.
 */
public class MBDBRecord {

	public final String domain;
	public final String filename;
	public final String linkTarget;
	public final String dataHash;
	public final String encryptionKey;
	public final int mode;
	public final long inode;
	public final long userId;
	public final long groupId;
	public final long modifiedTime;
	public final long accessedTime;
	public final long createdTime;
	public final long fileLength;
	public final int flag;
	public final Map<String, String> properties = new LinkedHashMap<>();

	public MBDBRecord(DataInputStream dis) throws IOException {
		domain = MBUtils.getString(dis);
		filename = MBUtils.getString(dis);
		linkTarget = MBUtils.getString(dis);
		dataHash = MBUtils.getString(dis);
		encryptionKey = MBUtils.getString(dis);
		mode = MBUtils.getUInt16(dis);
		inode = MBUtils.getInt64(dis);
		userId = MBUtils.getUInt32(dis);
		groupId = MBUtils.getUInt32(dis);
		modifiedTime = MBUtils.getUInt32(dis);
		accessedTime = MBUtils.getUInt32(dis);
		createdTime = MBUtils.getUInt32(dis);
		fileLength = MBUtils.getInt64(dis);
		flag = MBUtils.getUInt8(dis);
		// The count is a single unsigned byte, so a record holds 0 to 255 properties.
		int propertyCount = MBUtils.getUInt8(dis);
		for (int i = 0; i < propertyCount; i++) {
			// Arguments are evaluated left to right, so the key is read before its value; a
			// repeated key keeps its first position but takes the later value.
			properties.put(MBUtils.getString(dis), MBUtils.getString(dis));
		}
	}
}
