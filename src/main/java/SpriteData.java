import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames and actions of one sprite sheet. File layout (big-endian, as DataInputStream reads it):
 * a byte frame count, then per frame six shorts: x, y, width and height of its rectangle in the
 * sheet image and the anchor x, y inside it that lands on the draw position. Then a byte action
 * count, and per action: a flags byte, four offset shorts, a byte step count and per step two
 * bytes, the frame index and how many draw calls it stays.
 */
public final class SpriteData {

    public Image image;
    public Image portrait;
    public int width;
    public int height;
    public short[][] frames;
    public byte[] actionFrameCounts;
    public byte[][] frameTimes;
    public byte[] actionFlags;
    public short[] offsetsTable;

    public final void load(DataInputStream in) throws Exception {

	frames = new short[in.readUnsignedByte()][6];

	for (int i = 0; i < frames.length; i++) {
	    for (int k = 0; k < 6; k++) {
		frames[i][k] = in.readShort();
	    }
	}

	int actions = in.readUnsignedByte();
	actionFrameCounts = new byte[actions];
	frameTimes = new byte[actions][];
	actionFlags = new byte[actions];
	offsetsTable = new short[actions * 4];

	for (int a = 0; a < actions; a++) {

	    actionFlags[a] = in.readByte();
	    for (int k = 0; k < 4; k++) {
		offsetsTable[(a << 2) + k] = in.readShort();
	    }
	    actionFrameCounts[a] = in.readByte();
	    frameTimes[a] = BattleCanvas.readBytes(in, actionFrameCounts[a] * 2);
	}
    }

    public final int frameIndex(int action, int step) {
	return frameTimes[action][step << 1];
    }

    // Horizontal extent of the frame around its anchor: {low, high}
    public final int[] frameBounds(int frame) {
	return new int[] { -frames[frame][4], frames[frame][2] - frames[frame][4] };
    }

    public final void draw(Graphics g, int x, int y, boolean mirror, boolean flip, int frame) {

	short[] f = frames[frame];
	int transform = Sprite.TRANS_NONE;

	if (mirror) {
	    transform = flip ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
	} else if (flip) {
	    transform = Sprite.TRANS_MIRROR_ROT180;
	}
	g.drawRegion(image, f[0], f[1], f[2], f[3], transform,
		     x - (mirror ? f[2] - f[4] : f[4]), y - (flip ? f[3] - f[5] : f[5]),
		     Graphics.TOP | Graphics.LEFT);
    }

    // Centres the action's box (start, extent, half of it) on x
    public final void drawBoxed(Graphics g, int x, int y, boolean mirror, boolean flip, int frame,
				int start, int extent, int half) {
	int centre = start + half;

	draw(g, mirror ? x + centre : x - centre, y, mirror, flip, frame);
    }
}
