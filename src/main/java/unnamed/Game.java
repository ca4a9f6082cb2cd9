package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game screen: a board of 24-pixel tiles with its sprites, the player's among them.
 */
public final class Game extends Gfx {
    // Its image is the sheet that sprites without one of their own draw from.
    public AnimatedSprite player;
    public boolean showBars;
    public final Vector sprites = new Vector();

    public Game() {
        super(0);
    }

    public final void paint(Graphics g, boolean top) {
        g.setColor(0x203020);
        // The board fills the 240 x 299 area that Window also lays out in.
        g.fillRect(0, 0, 240, 299);
        g.setColor(0x304530);
        // Grid lines every 24 pixels, at 24, 48, up to 288, on both axes.
        for (int i = 24; i < 299; i += 24) {
            g.drawLine(i, 0, i, 299);
            g.drawLine(0, i, 240, i);
        }
        // Sprites farther down the diagonal are drawn later, over those behind them.
        for (int i = 1; i < this.sprites.size(); i++) {
            AnimatedSprite s = (AnimatedSprite) this.sprites.elementAt(i);
            int j = i;
            // An in-place insertion sort. The strict > keeps sprites with equal keys in their
            // current order, and the order carries over to the next frame.
            for (; j > 0 && ((AnimatedSprite) this.sprites.elementAt(j - 1)).depthKey() > s.depthKey(); j--) {
                this.sprites.setElementAt(this.sprites.elementAt(j - 1), j);
            }
            this.sprites.setElementAt(s, j);
        }
        for (int i = 0; i < this.sprites.size(); i++) {
            // Example: x = 384, one and a half tiles, gives 384 * 24 >> 8 = 36, plus 12 is 48.
            AnimatedSprite s = (AnimatedSprite) this.sprites.elementAt(i);
            // Positions are tiles with 8 fraction bits; a sprite stands at its tile's bottom centre.
            s.draw(g, ((s.x * 24) >> 8) + 12, ((s.y * 24) >> 8) + 24, this.now);
        }
    }
}
