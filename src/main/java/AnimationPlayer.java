/*
 * Loads a sprite's frame and timing tables from a resource stream into a SpriteData, attaches an
 * image and precomputes a bounds triple per action. setAction chooses an action and resets its
 * step. Each drawFrame or drawFrameBounded call then draws the current frame and counts calls
 * until that step's hold time is reached. The tables must be loaded before computeBounds runs. Any
 * exception is printed and leaves the player partly set up.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {

    /**
     * Only flags[0] is read here: it is passed to the sprite drawing calls and negates offsetX in
     * applyFlip.
     */
    public boolean[] flags = new boolean[4];
    public SpriteData sprite;
    public int baseFrame;
    public int ticks;
    public int actionIndex;
    public int currentFrame;
    public int frameStep;
    /**
     * Stays below 0 until setAction sets it to 1; drawFrameBounded reports a finished action only
     * once it has fallen to 0.
     */
    public int delay = -1;
    public int offsetX;
    public short[] boxes;
    public byte subTicks;

    public AnimationPlayer(String path, Image img) {
	try {
	    sprite = new SpriteData();
	    DataInputStream stream =
		new DataInputStream(path.getClass().getResourceAsStream(path));

	    sprite.load(stream);
	    stream.close();
	    sprite.image = img;

	    sprite.width = sprite.image.getWidth();
	    sprite.height = sprite.image.getHeight();
	    setStartFrame(0);

	    computeBounds();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public AnimationPlayer(String path, String imageName) {
	try {
	    sprite = new SpriteData();
	    DataInputStream stream =
		new DataInputStream(path.getClass().getResourceAsStream(path));
	    sprite.load(stream);
	    stream.close();

	    sprite.image = Image.createImage(imageName);
	    sprite.width = sprite.image.getWidth();
	    sprite.height = sprite.image.getHeight();
	    setStartFrame(0);
	    computeBounds();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // Fills three shorts per action: start, extent and half extent
    public final void computeBounds() {

	int bi = 0;
	int frame = 0;
	boxes = new short[sprite.actionFrameCounts.length * 3];
	int low = 0;
	int high = 0;

	for (int i = 0; i < sprite.actionFrameCounts.length; i++) {

	    for (int step = 0; step < sprite.actionFrameCounts[i]; step++) {

		frame = sprite.frameIndex(i, step);
		int[] bounds = sprite.frameBounds(frame);
		if (step == 0) {
		    low = bounds[0];
		    high = bounds[1];
		} else {
		    if (low > bounds[0]) {
			low = bounds[0];
		    }
		    if (high < bounds[1]) {
			high = bounds[1];
		    }
		}
	    }

	    // Example: frames spanning -10..20 and -4..30 give low -10 and high 30, stored as -10, 40
	    // and 20. An action with no frames stores the previous action's low and high again, since
	    // they are not reset per action.
	    boxes[bi + 0] = (short) low;
	    boxes[bi + 1] = (short) (high - low);
	    boxes[bi + 2] = (short) (boxes[bi + 1] >> 1);
	    bi += 3;
	}
    }

    public final void releaseSprite() {
	sprite.image = null;
    }

    public final void setStartFrame(int frame) {

	baseFrame = frame;
	ticks = 0;
    }

    public final void setAction(int index) {

	if (index != actionIndex) {

	    delay = 1;

	    actionIndex = index;
	    frameStep = 0;
	    subTicks = 0;
	    currentFrame = sprite.frameIndex(actionIndex, frameStep);
	    applyFlip();
	}
    }

    public final void applyFlip() {

	try {
	    if ((sprite.actionFlags[actionIndex] & 1) != 0) {

		// Each action owns four entries in offsetsTable and only the first is read; when bit 0 of
		// the action flags is clear, offsetX keeps its previous value.
		offsetX = sprite.offsetsTable[actionIndex << 2];

		if (flags[0]) {
		    offsetX = -offsetX;
		}
	    }
	} catch (Exception e) {

	    e.printStackTrace();
	}
    }

    public final boolean drawFrame(Graphics screenGC, int x, int y) {

	boolean actionFinished = false;

	if ((frameStep == 0) && (delay != 0)) {
	    delay--;
	}

	try {

	    sprite.draw(screenGC, x, y, flags[0], false, currentFrame);

	    subTicks++;
	    // Each step has a pair in frameTimes and the second value is its hold in draw calls; with
	    // a hold of 2 the first call returns false and the second advances the step.
	    if (subTicks < sprite.frameTimes[actionIndex][(frameStep << 1) + 1]) {

		return false;
	    }

	    frameStep++;
	    if (frameStep > sprite.actionFrameCounts[actionIndex] - 1) {

		frameStep = 0;
		// Only the call that wraps from the last step back to step 0 returns true.
		actionFinished = true;
	    }
	    currentFrame = sprite.frameIndex(actionIndex, frameStep);

	    subTicks = 0;
	} catch (Exception e) {

	    e.printStackTrace();
	}
	return actionFinished;
    }

    public final boolean drawFrameBounded(Graphics screenGC, int x, int y) {

	boolean actionFinished = false;

	if ((frameStep == 0) && (delay != 0)) {
	    --delay;
	}

	// Delay stays 0 afterwards, so each later call that advances a step returns true; calls that
	// return at the hold check still return false.
	if (delay == 0) {
	    actionFinished = true;
	}
	int boxBase = actionIndex * 3;
	try {

	    sprite.drawBoxed(screenGC, x, y, flags[0], false, currentFrame, boxes[boxBase + 0], boxes[boxBase + 1], boxes[boxBase + 2]);

	    subTicks++;
	    if (subTicks < sprite.frameTimes[actionIndex][(frameStep << 1) + 1]) {
		return false;
	    }
	    frameStep++;
	    if (frameStep > sprite.actionFrameCounts[actionIndex] - 1) {
		frameStep = 0;
	    }
	    currentFrame = sprite.frameIndex(actionIndex, frameStep);
	    subTicks = 0;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return actionFinished;
    }
}
