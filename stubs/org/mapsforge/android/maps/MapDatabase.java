/*
 * Stand-in for the mapsforge 0.2-era org.mapsforge.android.maps.MapDatabase (outside library, not
 * available). The binary .map reader is not rebuilt: this reads only the start of the header of the
 * mapsforge binary map format (version 3): the 20 ASCII bytes "mapsforge binary OSM", then, big-endian,
 * the header size (4 bytes), the file version (4), the file size (8), the date of creation (8) and the
 * bounding box as 4 ints in micro-degrees: min lat, min lon, max lat, max lon. A file without that
 * header is not a valid map file.
 */
package org.mapsforge.android.maps;

import android.graphics.Rect;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class MapDatabase {
	private static final byte[] MAGIC = "mapsforge binary OSM".getBytes();

	private Rect mapBoundary;

	/**
	 * @return the boundary of the file in micro-degrees, or null if no file could be read. As
	 *         Rect(left = min lon, top = min lat, right = max lon, bottom = max lat).
	 */
	private static Rect leeCabecera(String fileName) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(fileName));
			for (byte b : MAGIC) {
				if (in.readByte() != b) {
					return null;
				}
			}
			in.skipBytes(4 + 4 + 8 + 8); // header size, file version, file size, date of creation
			int minLat = in.readInt();
			int minLon = in.readInt();
			int maxLat = in.readInt();
			int maxLon = in.readInt();
			return new Rect(minLon, minLat, maxLon, maxLat);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * @return true if the file exists and starts with the header described above.
	 */
	public static boolean isValidMapFile(String fileName) {
		return leeCabecera(fileName) != null;
	}

	/**
	 * Opens the map file and reads its boundary.
	 * 
	 * @return true if the file could be read.
	 */
	public synchronized boolean openFile(String fileName) {
		this.mapBoundary = fileName == null ? null : leeCabecera(fileName);
		return this.mapBoundary != null;
	}

	public synchronized void closeFile() {
		this.mapBoundary = null;
	}

	/**
	 * Nothing to prepare: the header is read whole by openFile.
	 */
	public void prepareExecution() {
	}

	/**
	 * @return the boundary of the open file in micro-degrees (see leeCabecera), or null if none is open.
	 */
	public synchronized Rect getMapBoundary() {
		return this.mapBoundary;
	}
}
