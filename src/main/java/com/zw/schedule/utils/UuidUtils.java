/*
 * Packs a UUID into 16 big-endian bytes, most significant half first, the byte form of ids in
 * HBase keys and qualifiers.
 */
package com.zw.schedule.utils;

import java.nio.*;
import java.util.*;

public class UuidUtils {
	public static byte[] getBytesFromUUID(UUID uuid) {
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}
}
