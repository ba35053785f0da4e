/*
 * Parses a bitmap font from a stream: six metric values per glyph, then spacing and space width,
 * then a table of characters sorted for binary search, each mapped to glyph indices; the bytes
 * after that are decoded as an image. Widths are measured by looking a character up in that table
 * and reading the third metric of its first glyph.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class GlyphFont {

    public short[][] glyphMetrics;
    public int numSymbols;
    public char[] charTable;
    public byte[][] glyphIndices;
    public int charCount;
    public int spacing;
    public int spaceWidth;

    public GlyphFont() {
    }

    public GlyphFont(DataInputStream stream) {

	try {

	    stream.readByte();

	    numSymbols = stream.readUnsignedByte();
	    System.out.println(
			       new StringBuffer().append("numSymbols=").append(numSymbols).toString());
	    // Columns 0 to 3 are read unsigned and columns 4 and 5 signed.
	    glyphMetrics = new short[numSymbols][6];

	    for (int k = 0; k < numSymbols; k++) {

		glyphMetrics[k][0] = (short) stream.readUnsignedByte();
		glyphMetrics[k][1] = (short) stream.readUnsignedByte();
		glyphMetrics[k][2] = (short) stream.readUnsignedByte(); // width
		glyphMetrics[k][3] = (short) stream.readUnsignedByte();
		glyphMetrics[k][4] = (short) stream.readByte();
		glyphMetrics[k][5] = (short) stream.readByte();
	    }

	    stream.readUnsignedByte();
	    // Read signed, so the gap added between characters can be negative.
	    spacing = stream.readByte();
	    stream.readUnsignedByte();
	    spaceWidth = stream.readUnsignedByte();

	    charCount = stream.readUnsignedByte();
	    charTable = new char[charCount];
	    glyphIndices = new byte[charCount][];

	    for (int charIdx = 0; charIdx < charCount; charIdx++) {

		charTable[charIdx] = stream.readChar();
		int glyphCount = stream.readUnsignedByte();
		glyphIndices[charIdx] = new byte[glyphCount];

		for (int glyphIdx = 0; glyphIdx < glyphCount; glyphIdx++) {
		    glyphIndices[charIdx][glyphIdx] = (byte) stream.readUnsignedByte();
		}
	    }

	    // The rest of the stream is the font image
	    ByteArrayOutputStream byteOStream = new ByteArrayOutputStream();
	    // The remaining length comes from available() and is taken with one read; only the
	    // bytesRead bytes are passed to the image decoder.
	    byte[] fileArray = new byte[stream.available()];
	    int bytesRead = stream.read(fileArray);
	    byteOStream.write(fileArray, 0, bytesRead);

	    byte[] pngData = byteOStream.toByteArray();
	    Image fontImage = Image.createImage(pngData, 0, pngData.length);

	    byteOStream.close();
	    stream.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public final int charWidth(char ch) {
	short[] metrics;

	if ((metrics = findGlyph(ch, 0)) == null) {

	    // A space missing from the table falls back to spaceWidth; any other missing character
	    // measures 0.
	    if (ch == ' ') {
		return spaceWidth;
	    }

	    System.out.println(new StringBuffer().append("Character ").append(ch).append(" not found").toString());

	    return 0;
	}

	return metrics[2];
    }

    private final short[] findGlyph(char ch, int glyphIndex) {

	int charIndex;

	if ((charIndex = searchChar(ch, 0, charTable.length - 1)) == -1) {
	    return null;
	}

	return glyphMetrics[glyphIndices[charIndex][glyphIndex]];
    }

    // Binary search in the sorted character table
    private final int searchChar(char ch, int firstIdx, int lastIdx) {

	if (lastIdx < firstIdx) {
	    return -1;
	}

	// Needs charTable in ascending order: for table A, B, C and target C the middle is B, so the
	// search continues on index 2 alone and returns 2.
	int middleIdx = (firstIdx + lastIdx) / 2;

	if (charTable[middleIdx] == ch) {
	    return middleIdx;
	}

	if (ch < charTable[middleIdx]) {
	    return searchChar(ch, firstIdx, middleIdx - 1);
	}

	return searchChar(ch, middleIdx + 1, lastIdx);
    }

    public final int textWidth(char[] chars) {

	int totalWidth = 0;

	if (chars.length < 1) {
	    return totalWidth;
	}

	// n characters give n widths plus n-1 spacings: three characters of width 5 with spacing 1
	// total 17.
	totalWidth += charWidth(chars[0]);

	for (int i = 1; i < chars.length; i++) {

	    totalWidth += charWidth(chars[i]);
	    totalWidth += spacing;
	}

	return totalWidth;
    }

}
