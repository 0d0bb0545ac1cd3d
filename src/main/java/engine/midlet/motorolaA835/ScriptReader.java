/*
 * Loads a whole resource into a byte array and parses it with a single cursor, position. Mode 1
 * treats the bytes as text lines: readNumber, readToken and matchesAhead read at the cursor
 * without moving it, and nextLine and skipSpaces move it. Mode 0 reads little-endian 32-bit
 * numbers and zero-terminated strings, which do advance the cursor, and its line and space methods
 * just return false. An IOException sets loadFailed.
 */
package engine.midlet.motorolaA835;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads numbers and text lines from a resource, either as text (mode 1)
 * or as binary data with zero-terminated strings (mode 0).
 */
public class ScriptReader {
	private int spaceChar = 32;
	private int tabChar = 9;
	private int crChar = 13;
	private int lfChar = 10;
	private int digitMin = 48;
	private int digitMax = 57;
	private int minusChar = 45;

	private boolean loadFailed;
	private String resourceName;
	private int position;
	private int dataLength = 0;
	private byte[] data;

	private int mode;

	private GameScreen screen;

	public ScriptReader(GameScreen screen, String resourceName, int mode) {
		this.screen = screen;

		this.position = 0;

		loadFailed = false;

		this.resourceName = resourceName;
		
		this.mode = mode;
		
		try {
			InputStream i;
			int j;

			i = getClass().getResourceAsStream(
					new StringBuffer("/").append(this.resourceName).toString());

			dataLength = 0;
			// The size is not known in advance, so a first pass only counts bytes and the resource
			// is opened again to fill the array.
			while ((j = i.read()) != -1) {
				dataLength++;
			}
			i.close();

			data = new byte[dataLength];

			i = getClass().getResourceAsStream(
					new StringBuffer("/").append(this.resourceName).toString());
			// One read may return fewer bytes than asked for, so it is repeated until the array is
			// full.
			int filled = 0;
			while (filled < dataLength && (j = i.read(data, filled, dataLength - filled)) != -1) {
				filled += j;
			}
			i.close();
		} catch (IOException e) {
			loadFailed = true;
		}
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int readNumber() {
		int i;
		int j;

		boolean found = false;

		if(mode == 1)
		{
			i=position;
			
			// Digits and minus signs are scanned from position without moving it, so callers
			// advance with nextLine. No number, or one running to the end of the data, yields 0.
			do{
				j=data[i]&0xff;
				if(
						(j>=digitMin && j<=digitMax)
						|| j == minusChar
						)
				{
					i++;
					if(i >= dataLength)
					{
						return 0;
					}
				}
				else
				{
					found = true;	
				}
			} while(found !=true);
			
			if(i-position <=0)
			{
				return 0;
			}
			else
			{
				return (Integer.parseInt(new String(data,position,(i-position))));
			}
		}
		else
		{
			// little-endian 32-bit value
			int value = 0;
			
			// Lowest byte first, advancing position by four: the bytes 1, 2, 0, 0 give 1 + 2 * 256
			// = 513.
			value |= data[position++]&0xff;
			value |= (data[position++]&0xff) << 8;
			value |= (data[position++]&0xff) << 16;
			value |= (data[position++]&0xff) << 24;
	
			return value;
		}
	}

	public boolean nextLine() {
		int j;
		boolean found = false;
		if(mode == 0)
		{
			return false;
		}
		else
		{
			// Moves just past the next line feed. It returns false when there is none or when that
			// line feed was the last byte.
			do {
				j = data[position] & 0xff;
				if (j != lfChar) {
					position++;
					if (position >= dataLength) {
						return false;
					}
				} else {
					found = true;
				}
			} while (found != true);

			position++;

			if (position >= dataLength) {
				return false;
			}
		}

		return true;
	}

	public boolean skipSpaces() {
		boolean found = false;
		int j;
		if(mode == 0)
		{
			return false;
		}
		else
		{
			// Stops on the first byte that is not a space, tab, CR or LF. Reaching the end of the
			// data returns false.
			do {
				j = data[position] & 0xff;
				if (j == spaceChar || j == tabChar || j == crChar
						|| j == lfChar) {
					position++;
				} else {
					found = true;
				}

				if (position >= dataLength) {
					return false;
				}
			} while (found != true);
		}

		return true;
	}

	public boolean matchesAhead(String s) {
		int l;
		if(mode == 0)
		{
			return false;
		}
		else
		{
			l = s.length();
			for (int i = 0; i < l; i++) {
				// Each character is compared with the raw byte at the cursor, and position is left
				// unchanged.
				if (s.charAt(i) != data[position + i]) {
					return false;
				}
			}
	
			return true;
		}
	}

	public String readToken() {
		int j;
		boolean found = false;

		int i;

		if (mode == 0) {
			i = position;

			// read up to the zero terminator
			do {
				if ((data[i] & 0xff) == 0) {
					String token = new String(data, position, i - position);

					// The cursor moves past the terminator. If no terminator is found, position
					// ends at dataLength and ":end" is returned.
					position = i + 1;

					return token;
				}
				i++;
			} while (i < dataLength);

			position = i;

			return ":end";
		} else {

			i = position;

			// Text mode returns the line up to CR or LF without moving the cursor. A line with no
			// line ending after it gives ":end", the marker ScrollingText counts lines up to.
			do {
				j = data[i] & 0xff;

				if (j == crChar || j == lfChar) {
					found = true;
				} else {
					i++;
					if (i >= dataLength) {
						return ":end";
					}
				}
			} while (found != true);

			return new String(data, position, i - position);
		}
	}

}
