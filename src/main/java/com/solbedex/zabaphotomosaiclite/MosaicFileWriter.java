/*
 * Writes an image to a file as PNG chunks, one batch of rows at a time. open writes the fixed
 * eight-byte signature and an IHDR header for 8-bit RGB. Each writeRows call turns packed ints
 * (red in bits 16 to 23, blue lowest, top byte ignored) into rows with a filter byte, in the
 * chosen colour mode, then deflates them into rowBuffer and emits IDAT chunks; close writes IEND.
 * Calls go open, then writeRows with isLastRow true on the final batch, then close. Size and mode
 * are locked once open succeeds.
 */
package com.solbedex.zabaphotomosaiclite;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class MosaicFileWriter {
	
	/**
	 * Every mode writes three bytes per pixel, so the header's RGB colour type fits all of them.
	 */
	public static int MODE_RGB = 1, MODE_GREY = 2, MODE_SEPIA = 3;
	
	/**
	 * bufferSize is both the deflater's buffer size and the IDAT size: rowBuffer is flushed once
	 * it grows past it, and it is split into chunks of at most that length.
	 */
	int width, height, colorType, filterByte,
		bufferSize, compressionLevel, strategy,
		alphaFlag;
	String filePath;	
	FileOutputStream fileOut;
	ByteArrayOutputStream rowBuffer;
	boolean opened, finished, closed;
	Deflater deflater;
	DeflaterOutputStream deflaterOut;
	private long[] crcTable;
	
	public MosaicFileWriter(String filePath, int width, int height) {
		initialize(filePath);
		this.setSize(width, height);
	}
	
	private void initialize(String filePath) {
		this.crcTable = this.buildCrcTable();
		this.filePath = filePath;		
		setColorType(MODE_RGB);
		setAlphaEnabled(false);
		// Level 0 stores the deflate data uncompressed; call setCompressionLevel before open to
		// get smaller files.
		setCompressionLevel(0);
		this.bufferSize = 32768;
		this.opened = false;
		this.finished = false;
		this.closed = false;
	}

	private byte[] convertRows(int[] rows) {
		byte[] buffer;
		if (this.colorType == MODE_RGB) {	
			// The buffer holds one filter byte per row plus three per pixel: width 4 and 8 pixels
			// give 2 rows and 24 + 2 = 26 bytes. rows must hold whole rows.
			buffer = new byte[(rows.length * 3) + (rows.length / this.width)]; 
			int numRows = rows.length / this.width;
			for (int r = 0, i = 0, b = 0; r < numRows; r++) {
				buffer[i++] = (byte) this.filterByte;
				for (int c = 0; c < this.width; c++) {
					buffer[i++] = (byte) (rows[b] >> 16);
					buffer[i++] = (byte) (rows[b] >> 8);
					buffer[i++] = (byte) rows[b++];
				}
			}
		} else if (this.colorType == MODE_SEPIA) {
			buffer = new byte[(rows.length * 3) + (rows.length / this.width)]; 
			int numRows = rows.length / this.width;
			for (int r = 0, i = 0, b = 0; r < numRows; r++) {
				buffer[i++] = (byte) this.filterByte;
				int red, green, blue;
				for (int c = 0; c < this.width; c++) {
					red = (rows[b] >> 16) & 0xFF;
					green = (rows[b] >> 8) & 0xFF;
					blue = rows[b] & 0xFF;
					// The red and green weights sum to 344 and 307, so white would reach 342 and
					// 305 and is capped at 255. Blue's sum of 238 tops out at 237 and needs no
					// cap.
					buffer[i++] = (byte) Math.min(((red * 100) + (green * 196) + (blue * 48)) >> 8, 255);
					buffer[i++] = (byte) Math.min(((red * 89) + (green * 175) + (blue * 43)) >> 8, 255);
					buffer[i++] = (byte) (((red * 69) + (green * 136) + (blue * 33)) >> 8);
					b++;
				}
			}
		} else {
			// MODE_GREY and any unknown mode write grey into all three channels. The weights
			// sum to 255, so white maps to 254.
			buffer = new byte[(rows.length * 3) + (rows.length / this.width)];
			int numRows = rows.length / this.width;
			for (int r = 0, i = 0, b = 0; r < numRows; r++) {
				buffer[i++] = (byte) this.filterByte;
				byte data;
				for (int c = 0; c < this.width; c++) {
					data = (byte) ((((rows[b] >> 16) & 0xFF) * 76 + ((rows[b] >> 8) & 0xFF) * 150 + (rows[b] & 0xFF) * 29) >> 8);
					buffer[i + 2] = data;
					buffer[i + 1] = data;
					buffer[i] = data;
					b++;
					i += 3;
				}	
			}
    	}
		return buffer;
    }
	
	private long[] buildCrcTable() {
		long[] crcTable = new long[256];
		long c;
		for (int n = 0; n < 256; n++) {
			c = n;
			// Builds the standard reflected CRC-32 table: each entry is byte n put through eight
			// shift rounds with the polynomial.
			for (int k = 0; k < 8; k++)
				if ((c & 1) == 1)
					c = (c >>> 1) ^ 0xEDB88320L;
				else
					c = c >>> 1;
			crcTable[n] = c;
		}
		return crcTable;
	}
	
	private boolean writeSignature() {
		try {
			this.fileOut.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10});
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private boolean writeHeader() {
		byte[] buffer = new byte[13];
		this.writeInt(this.width, buffer, 0);
		this.writeInt(this.height, buffer, 4);
		// Bit depth 8 and colour type 2 (truecolour RGB). The last three bytes stay 0, which
		// selects the default compression, filter and interlace methods.
		buffer[8] = 8;
		buffer[9] = 2;
		return this.writeChunk("IHDR", buffer);
	}
	
	private boolean writeEnd() {
		return this.writeChunk("IEND", new byte[0]);
	}

	public long updateCrc(long crc, byte[] data, int offset, int length) {
		while (--length >= 0)
			crc = this.crcTable[(int)(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
		return crc;
	}
	
	public void writeInt(int value, byte[] destination, int offset) {
		// Writes big-endian, as chunk lengths and CRCs require: 300 becomes 00 00 01 2C.
		destination[offset + 3] = (byte) (value);
		destination[offset + 2] = (byte) (value >>> 8);
		destination[offset + 1] = (byte) (value >>> 16);
		destination[offset] = (byte) (value >>> 24);
	}
	
	public void setAlphaEnabled(boolean enabled) {
		if (enabled) {
			this.alphaFlag = 1;
			this.strategy = Deflater.FILTERED;
		} else {
			this.alphaFlag = 0;
			this.strategy = Deflater.FILTERED;
		}
	}
	
	/**
	 * Returns false if already open or if the signature or header write failed, closing the file
	 * then. opened is set only after both succeed, and errors creating the stream escape unchecked.
	 */
	public boolean open() {
		boolean flag = false;
		if (!this.opened)
			try {
				this.fileOut = new FileOutputStream(this.filePath);
				if (this.writeSignature() && this.writeHeader()) {
					this.opened = true;
					// The deflater is built only after the header is written, so the compression
					// level and strategy must be set before open.
					this.deflater = new Deflater(this.compressionLevel);
					this.deflater.setStrategy(this.strategy);
					this.rowBuffer = new ByteArrayOutputStream(this.bufferSize);
					this.deflaterOut = new DeflaterOutputStream(this.rowBuffer, this.deflater, this.bufferSize);
					flag = true;
				} else {
					this.fileOut.close();
				}
			} catch (Exception e) {
				// The exception is wrapped and rethrown unchecked, so a stream error reaches the
				// caller as an exception rather than a false return.
				throw rethrowUnchecked(new Exception(e + ": " + e.getMessage()));
			}
		return flag;
	}
	
	public boolean setColorType(int mode) {
		boolean flag = false;
		if (!this.opened) {
			flag = true;
			this.colorType = mode;
		}
		return flag;
	}
	
	public boolean setSize(int width, int height) {
		boolean flag = false;
		if (width >= 1 && height >= 1 && !this.opened) {	
			flag = true;
			this.width = width;
			this.height = height;
		}	
		return flag;
	}
	
	public boolean writeChunk(String type, byte[] buffer) {
		boolean flag = false;
		try {
			long crc;			
			byte[] bytes = new byte[4];
			this.writeInt(buffer.length, bytes, 0);	
			this.fileOut.write(bytes);
			this.fileOut.write(type.getBytes());
			this.fileOut.write(buffer);
			// The CRC covers the four type bytes and the data but not the length. It starts from
			// all ones and is inverted at the end, so type must be four ASCII characters.
			crc = this.updateCrc(4294967295L, type.getBytes(), 0, 4);
			crc = this.updateCrc(crc, buffer, 0, buffer.length);
			this.writeInt((int) (crc ^ 4294967295L), bytes, 0);
			this.fileOut.write(bytes);
			flag = true;
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	public boolean writeChunkSplit(String type, byte[] buffer, int splitSize) {
		boolean flag = false;
		try {
			long crc;
			byte[] bytes = new byte[4];
			// Each piece is a full chunk with its own length and CRC: 70000 bytes with splitSize
			// 32768 give chunks of 32768, 32768 and 4464. An empty buffer writes nothing and
			// returns true, and splitSize must be positive.
			for (int offset = 0; offset < buffer.length; offset += splitSize) {
				int len = Math.min(splitSize, buffer.length - offset);
				this.writeInt(len, bytes, 0);
				this.fileOut.write(bytes);
				this.fileOut.write(type.getBytes());
				this.fileOut.write(buffer, offset, len);
				crc = this.updateCrc(4294967295L, type.getBytes(), 0, 4);
				crc = this.updateCrc(crc, buffer, offset, len);
				this.writeInt((int) (crc ^ 4294967295L), bytes, 0);
				this.fileOut.write(bytes);
			}
			flag = true;
		} catch (Exception e) {
			return false;
		}
		return flag;
	}
	
	/**
	 * Compressed output collects in rowBuffer. It is written as IDAT once it exceeds bufferSize,
	 * or on the last call, which also finishes the deflater. Writes after that return false, as
	 * does a failed chunk write, and convertRows runs outside the try, so its exceptions propagate.
	 */
	public boolean writeRows(int[] rows, boolean isLastRow) {
		boolean flag = false;
		byte[] buffer = this.convertRows(rows);
		try {
			this.deflaterOut.write(buffer, 0, buffer.length);
			// finish drains the deflater's remaining output into rowBuffer, so the final IDAT data
			// is complete.
			if (isLastRow) this.deflaterOut.finish();
			if (this.rowBuffer.size() > this.bufferSize || isLastRow) {
				if (!this.writeChunkSplit("IDAT", this.rowBuffer.toByteArray(), this.bufferSize)) return false;
				this.rowBuffer.reset();
			}
			flag = true;
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
	
	public void setCompressionLevel(int level) {
		this.compressionLevel = level;
	}
	
	/**
	 * Writes IEND, closes the file and ends the deflater; returns false if the file was never opened
	 * or IEND could not be written. The last writeRows call must come first, or the IDAT data is
	 * incomplete.
	 */
	public boolean close() {
		boolean flag = true;
		if (this.opened ) try {
			flag = writeEnd();
			this.fileOut.flush();
			this.fileOut.close();
			// end frees the deflater's native memory. opened stays true, so a later open returns
			// false.
			this.deflater.end();
			this.closed = true;
		} catch(Exception e) {
			throw rethrowUnchecked(new Exception(e + ": " + e.getMessage()));
		} else {
			flag = false;
		}
		return flag;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so nothing is checked at run time and the checked
		// exception passes through. The return type lets callers write throw
		// rethrowUnchecked(...).
		throw (T) thrown;
	}
	
}
