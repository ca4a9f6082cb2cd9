package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of every screen on the canvas's stack: the loop calls tick once a frame, sets now before
 * it and waits at most duration milliseconds for the next one; drawScreen calls paint.
 */
public class Gfx {
    // One small font serves the titles and the text, so what MessageBox measures is what it
    // draws.
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    /**
     * The same object as font, so lineHeight always equals fontHeight.
     */
    public static final Font defaultFont = font;
    public static final int lineHeight = defaultFont.getHeight();

    public final int id;
    public EngineCanvas canvas;
    public long now;
    // The largest interval leaves the pace to the canvas's getDelay.
    public int duration = Integer.MAX_VALUE;

    public Gfx(int id) {
        this.id = id;
    }

    public void tick() {
        this.canvas.repaint();
    }

    public void invalidate() {
        this.canvas.repaint();
    }

    public boolean handleKey(int code, int action) {
        return false;
    }

    public void onKeyReleased(int code, int action) {}

    public void onShow() {}

    public void onHide() {}

    public void paint(Graphics g, boolean top) {}

    public static final void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * frameData holds four unsigned bytes per frame: x, y, width and height of its rectangle in
     * img. A mirrored frame (Sprite.TRANS_MIRROR) extends to the left of x, as its offset was negated.
     */
    public static final void drawFrame(Graphics g, Image img, byte[] frameData, int frame, int x, int y, int transform, int anchor) {
        // Four bytes per frame, so frame 3 starts at byte 12.
        int at = frame << 2;
        // Masking reads each byte as 0 to 255, so a width stored as -56 is 200.
        int w = frameData[at + 2] & 0xFF;
        if (transform == Sprite.TRANS_MIRROR) {
            // Only the plain TRANS_MIRROR shifts x; every other transform draws from x as given.
            x -= w;
        }
        drawRegion(g, img, frameData[at] & 0xFF, frameData[at + 1] & 0xFF, w, frameData[at + 3] & 0xFF, transform, x, y, anchor);
    }

    /**
     * A 5-pixel track of the given height with a thumb whose size and place show the visible part
     * of total, starting at position.
     */
    public static final void drawScrollBar(Graphics g, int x, int y, int height, int position, int visible, int total, int trackColour, int thumbColour) {
        g.setColor(trackColour);
        g.fillRect(x, y, 5, height);
        // The thumb is at least 3 pixels. Example: height 100, visible 20, total 80 gives 25.
        // total is a divisor, so it must not be 0.
        int thumb = Math.max(3, height * visible / total);
        g.setColor(thumbColour);
        // Clamped so the thumb ends at the track's bottom: height 100, thumb 25, position 70 of 80
        // gives 87, cut to 75.
        g.fillRect(x + 1, y + Math.min(height - thumb, height * position / total), 3, thumb);
    }

    public static final void vibrate(Display display, int millis) {
        display.vibrate(millis);
    }
}
