/*
 * Reads a raster map file that starts with a fixed magic text: the constructor checks it, reads
 * the main header (dimensions, an optional 256-entry palette and a list of zoom-level offsets),
 * then each zoom level's header, then a length-prefixed text block of map info. Tiles are loaded
 * on demand through ZoomLevel, which reads its tile offset table once and decodes a tile either as
 * embedded JPEG or as zlib-compressed palette indices. All integers are little-endian, and each
 * ZoomLevel shares the file's pointer, buffers and inflater.
 */
package com.ixdeto.tinytab.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.util.zip.Inflater;

public class CMapDownloader {

	/**
	 * Sizes both the inflate output and the pixel buffer, so a palette tile holds at most 65536
	 * pixels, e.g. 256x256.
	 */
	public static final int BUFFER = 65536;

	public static class RmapFile extends RandomAccessFile
	{
		private static final String COMPE = "CompeGPSRasterImage";
		/**
		 * Always this object, set in the constructor.
		 */
		private RmapFile rmapFile;
		private byte[] buffer;
		private int[] 	colorBuffer;
		public  String    mapInfo;
		public  String name = "";
		public  int    width = 0;
		public  int    height = 0;
		public  int    tileWidth = 0;
		public  int    tileHeight = 0;
		public  double longitudeMin = 0;
		public  double longitudeMax = 0;
		public  double latitudeMin = 0;
		public  double latitudeMax = 0;
		public  long   mapDataOffset = 0;
		private int[][] colorTable;
		public  ZoomLevel[] zoomLevels = null;
		/**
		 * Reused for every tile: reset after each inflate and released in close.
		 */
		Inflater inflater = new Inflater();

		public class ZoomLevel {
			private long offset;
			public  int width;
			public  int height;
			public  int xTiles;
			public  int yTiles;
			public long[][] jpegOffsets = null;

			/**
			 * A zero offset means the header is at the current position, which is then recorded;
			 * the header is 16 bytes, which is why loadOffsetsTable starts at offset + 16.
			 */
			public void readZoomHeader(RmapFile self) throws IOException {
				if (offset == 0L) {
					offset = self.getFilePointer();
				} else {
					self.seek(offset);
				}
				width =self.readIntI();
				height = -self.readIntI();
				xTiles = self.readIntI();
				yTiles = self.readIntI();
			}

			/**
			 * Turns palette indices into opaque ARGB: an entry with R=0x12, G=0x34, B=0x56 gives
			 * 0xFF123456. It overwrites and returns the shared colorBuffer, which exists only
			 * after setColorTable has run.
			 */
			private int[] bitmapiza(byte[] vals, int tot)
			{
				for( int i=0; i<tot; i++) {
					int index=(vals[i] & 0xff);
					colorBuffer[i] = 255<<24| colorTable[index][0]<<16| colorTable[index][1]<<8| colorTable[index][2];
				}

				return colorBuffer;
			}

			/**
			 * Offsets are stored row by row but indexed [x][y]; checkLength first makes sure that
			 * xTiles*yTiles*8 bytes remain, e.g. 96 bytes for 4x3 tiles.
			 */
			synchronized void loadOffsetsTable() throws IOException
			{
				if (this.jpegOffsets == null) {
					rmapFile.seek(offset + 16);
					if (this.xTiles < 0 || this.yTiles < 0) {
						throw new IOException("wrong tile count");
					}
					rmapFile.checkLength((long) this.xTiles * this.yTiles * 8L);
					this.jpegOffsets = new long[this.xTiles][this.yTiles];
					for (int y = 0; y < this.yTiles; y++) {
						for (int x = 0; x < this.xTiles; x++) {
							this.jpegOffsets[x][y] = rmapFile.readLong64I();
						}
					}
				}
			}

			public synchronized Bitmap loadJpegAtOffset(int xx, int yy) throws IOException
			{
				int         TagId,TagLen;
				byte        jpegImageBuf[];
				Bitmap bitmap;
				if (offset == 0L) throw new IOException("offset == 0");
				if (jpegOffsets == null) loadOffsetsTable();

				if (xx < 0 || xx >= jpegOffsets.length || yy < 0 || yy >= jpegOffsets[xx].length) {
					throw new IOException("tile out of range");
				}

				rmapFile.seek(jpegOffsets[xx][yy]);

				TagId  = rmapFile.readIntI();
				bitmap = null;
				// A length-prefixed JPEG; the bitmap is null if BitmapFactory can't decode it.
				if (TagId == 7) {
					TagLen = rmapFile.readIntI();
					rmapFile.checkLength(TagLen);
					jpegImageBuf = new byte[TagLen];
					rmapFile.readFully(jpegImageBuf);
					bitmap = BitmapFactory.decodeByteArray(jpegImageBuf, 0, jpegImageBuf.length);

				} else if (TagId == 2) {
					// Width is recomputed from the inflated byte count, e.g. 65536 bytes at height
					// 256 gives 256; any failure leaves the bitmap null.
					int widht = rmapFile.readIntI();
					int height = -rmapFile.readIntI();
					TagLen = rmapFile.readIntI();
					rmapFile.checkLength(TagLen);
					jpegImageBuf = new byte[TagLen];
					rmapFile.readFully(jpegImageBuf);
					inflater.setInput(jpegImageBuf);
					int tot = 0;
					try{
						tot = inflater.inflate(buffer);
						if (height>0) widht = tot / height;
						int[] colores = bitmapiza(buffer, height*widht );
						bitmap = Bitmap.createBitmap(
								colores, widht, height,
								Bitmap.Config.ARGB_8888);
					} catch (Exception e){

					} finally {
						inflater.reset();
					}

				} else  throw new IOException("TagId != 7|2");

				return(bitmap);
			}

		}



		public RmapFile(File fileName) throws FileNotFoundException, IOException {
			super(fileName, "r");
			this.name = fileName.getName();
			rmapFile = this;
			// If header parsing fails, the file is closed before the exception is rethrown, so no
			// handle leaks.
			try {
				this.init();
			} catch (IOException e) {
				this.close();
				throw e;
			}
		}

		@Override
		public void close() throws IOException {
			// Ends the inflater before the file closes; no tile can be decoded after this.
			inflater.end();
			super.close();
		}


		private void init() throws IOException {
			// Order matters: the main header creates zoomLevels and their offsets, and readDims
			// sets the mapDataOffset that readMapInfo uses.
			readMainHeader();
			readZoomLevels();
			readMapInfo();
		}

		private void readZoomLevels() throws IOException {
			for (final ZoomLevel zl : this.zoomLevels) {
				zl.readZoomHeader(this);
			}
		}

		private void checkLength(long len) throws IOException {
			// Accepts only lengths that fit in the bytes left after the file pointer.
			if (len < 0 || len > this.length() - this.getFilePointer()) {
				throw new IOException("wrong length");
			}
		}

		/**
		 * Least significant byte first: bytes 01 02 03 04 give 0x04030201.
		 */
		private int readIntI() throws IOException {
			final int ch1 = this.read();
			final int ch2 = this.read();
			final int ch3 = this.read();
			final int ch4 = this.read();

			return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
		}

		private int readLongI() throws IOException {
			final int ch1 = this.read();
			final int ch2 = this.read();
			final int ch3 = this.read();
			final int ch4 = this.read();
			final int ch5 = this.read();
			final int ch6 = this.read();
			final int ch7 = this.read();
			final int ch8 = this.read();

			return (ch8 << 56) + (ch7 << 48) + (ch6 << 40) + (ch5 << 32) + (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
		}

		/**
		 * Low word first; masking stops a negative low int from filling the upper 32 bits, e.g.
		 * lo=0x10 and hi=0x1 give 0x100000010.
		 */
		private long readLong64I() throws IOException {
			final long lo = this.readIntI() & 0xffffffffL;
			final long hi = this.readIntI() & 0xffffffffL;
			return (hi << 32) | lo;
		}

		/**
		 * Also allocates the shared inflate and pixel buffers, so palette tiles depend on this
		 * call; it reads 1024 bytes from the current position.
		 */
		private void setColorTable(long seek8) throws IOException{
			buffer = new byte[BUFFER];
			int[] dims = {256, 3};
			colorTable =(int[][]) Array.newInstance(int.class, dims);
			colorBuffer = new int[BUFFER];

			// 256 palette entries stored as B, G, R and one padding byte
			for(int ii=0; ii<256; ii++) {
				colorTable[ii][2]=(rmapFile.readByte() & 0xff);
				colorTable[ii][1]=(rmapFile.readByte() & 0xff);
				colorTable[ii][0]=(rmapFile.readByte() & 0xff);
				rmapFile.readByte();
			}

		}

		/**
		 * Reads 32 bytes: width, negated height, two skipped ints, tile size, a 64-bit map info
		 * offset and one skipped int.
		 */
		private void readDims() throws IOException{

			this.width          = this.readIntI();
			this.height        = -this.readIntI();

			this.readIntI();
			this.readIntI();

			this.tileWidth       = this.readIntI();
			this.tileHeight        = this.readIntI();
			this.mapDataOffset = this.readLong64I(); // 64 bits
			this.readIntI();

		}

		private void readMainHeader() throws IOException {
			this.seek(0L);

			long seek8 = 0;
			byte[] magic = COMPE.getBytes();
			byte[] fileBegin = new byte[magic.length];

			this.read(fileBegin);
			if (!COMPE.equals(new String(fileBegin))) {
				throw new IOException("no compe file");
			}

			// Version 5 goes straight to dimensions and palette; 8 and 10 first read key2 and a
			// flag, and a palette follows only when key2 is 2; any other value skips to the zoom
			// count.
			int key = this.readIntI();	// 5, 8 or 10
			if (key == 5){

				this.readDims();
				seek8 = this.getFilePointer();
				this.setColorTable(seek8);

			} else if (key == 10 || key == 8){
				int key2 = this.readIntI();
				key = this.readIntI();

				if (key != 0){
					this.seek(0x232);
				}

				this.readDims();

				if (key2 == 2){
					seek8 = this.getFilePointer();
					this.setColorTable(seek8);
				}
			}

			final int zoomLevelsCount = this.readIntI();
			// A count of zero or more than 25 is rejected.
			if ((zoomLevelsCount == 0) || (zoomLevelsCount > 25)) {
				throw new IOException("wrong zoom levels");
			}
			this.zoomLevels = new ZoomLevel[zoomLevelsCount];
			for (int n = 0; n < this.zoomLevels.length; n++) {
				this.zoomLevels[n] = new ZoomLevel();
				this.zoomLevels[n].offset = this.readLong64I();

			}
		}

		private void readMapInfo() throws IOException {
			/*
			   A map data offset of 0 means the map info follows at the current position;
			   otherwise seek to the offset
			*/

			if(this.mapDataOffset == 0L) {
				// A zero offset means the info block starts here; one int is skipped, then a
				// length checked against the file and that many bytes read as text in the default
				// charset.
				this.mapDataOffset = this.getFilePointer();
			} else {
				this.seek(this.mapDataOffset);
			}

			this.readIntI();
			final int cont = this.readIntI();
			this.checkLength(cont);
			final byte[] cad = new byte[cont];
			this.read(cad);

			this.mapInfo = new String(cad);

		}

	}
}
