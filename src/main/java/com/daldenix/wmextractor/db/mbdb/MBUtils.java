package com.daldenix.wmextractor.db.mbdb;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Readers for the big-endian fields of a Manifest.mbdb file; each advances offset by the bytes it
 * reads.
 */
public class MBUtils {

	/**
	 * Position in the file of the next byte to read.
	 */
	public static long offset;

	/**
	 * A 16-bit length, then that many bytes; the length 0xFFFF stands for no string.
	 */
	public static String getString(DataInputStream dis) throws IOException {
		// The two length bytes are counted here, so only the string's own bytes are added below.
		int length = getUInt16(dis);
		// An absent string takes up only its two length bytes.
		if (length == 0xFFFF) {
			return null;
		}
		byte[] bytes = new byte[length];
		dis.readFully(bytes);
		offset += length;
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static int getUInt8(DataInputStream dis) throws IOException {
		offset += 1;
		return dis.readUnsignedByte();
	}

	public static int getUInt16(DataInputStream dis) throws IOException {
		offset += 2;
		return dis.readUnsignedShort();
	}

	public static long getUInt32(DataInputStream dis) throws IOException {
		offset += 4;
		// The mask keeps values of 2^31 and above positive: 0xFFFFFFFF reads as 4294967295, not
		// -1.
		return dis.readInt() & 0xFFFFFFFFL;
	}

	public static long getInt64(DataInputStream dis) throws IOException {
		offset += 8;
		// Signed: a value with the top bit set comes back negative.
		return dis.readLong();
	}
}
