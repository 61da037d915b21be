package com.daldenix.wmextractor.utils;

import com.daldenix.wmextractor.db.mbdb.MBDBRecord;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * Orders Manifest.mbdb records as the Manifest.db query does: ChatStorage.sqlite first, then by
 * domain, then by path.
 */
public class BackupRecordComparator implements Comparator<MBDBRecord> {

	private static final Comparator<MBDBRecord> ORDER = Comparator
			.<MBDBRecord, Boolean>comparing(record -> !StringUtils.endsWithIgnoreCase(record.filename, "ChatStorage.sqlite"))
			.thenComparing(record -> record.domain)
			.thenComparing(record -> record.filename);

	@Override
	public int compare(MBDBRecord first, MBDBRecord second) {
		return ORDER.compare(first, second);
	}
}
