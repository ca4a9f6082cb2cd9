/*
 * Lays out and paints a framed box on a 240 by 299 area. setWidth and setLabel size and centre it
 * horizontally, setBodySize sets its height and vertical position, and drawFrame paints it, so
 * drawFrame needs the earlier calls first. The title height is fixed when the window is built, and
 * the border image is shared by every window.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Window extends Gfx {
    public static Image bgImage;
    private static Image menuImage;
    public static Image symbolImage;
    public int x;
    public int y;
    public int width;
    public int height;
    public String label;
    public int barHeight;
    /**
     * Zero for a null title, otherwise the font height plus one; it is final, so later setLabel
     * calls never change it.
     */
    public final int titleHeight;
    /**
     * With maxY, a vertical band to centre within; a minY of 0 means the whole screen is used
     * instead.
     */
    private int minY;
    private int maxY;
    private int minWidth;
    
    public Window(int id, String title) {
        super(id);
        this.label = title;
	    this.titleHeight = (title == null) ? 0 : 1 + Gfx.fontHeight;
    }

    public Window(int id, String title, int top, int bottom) {
        this(id, title);
        this.minY = top;
        this.maxY = bottom;
    }

    public final void setWidth(final int minWidth) {
        this.minWidth = minWidth;
        this.setLabel(this.label);
        // Centres horizontally, e.g. width 100 gives x 70; a wider menu clamps to 0.
        this.x = Math.max(0, (240 - this.width) >> 1);
    }
    
    public final void setLabel(final String label) {
        this.label = label;
        if (label != null) {
            // Widens to fit the label, e.g. a label 80 wide with a minimum of 60 gives 81.
            this.width = Math.max(this.minWidth, 1 + Gfx.font.stringWidth(label));
        }
        else {
            this.width = this.minWidth;
        }
    }
    
    /** A zero footer height reserves nothing. */
    public final void setBodySize(final int bodyHeight, final int footerHeight) {
        // One extra row holds the divider drawn above the footer.
        this.barHeight = ((footerHeight == 0) ? 0 : (footerHeight + 1));
        // Caps the body so title, footer and two spare rows fit, e.g. title 13 and no footer allow
        // at most 284.
        this.height = Math.min(299 - this.titleHeight - footerHeight - 2, bodyHeight);
        if (this.minY != 0) {
            this.height = Math.min(this.height, this.maxY - this.minY - this.titleHeight - footerHeight - 2);
            // Centres within the band, with the footer below, e.g. band 50 to 250, title 13,
            // content 100, no footer gives y 63 + 43 = 106.
            this.y = minY + this.titleHeight + ((maxY - minY - height - titleHeight - footerHeight) >> 1);
        }
        else {
            // E.g. title 13, body 100 and no footer give 13 + (186 >> 1) = 106.
            this.y = this.titleHeight + ((299 - this.height - this.titleHeight - footerHeight) >> 1);
        }
    }
    
    public final void drawFrame(final Graphics g) {
        g.setFont(Gfx.font);
        if (Window.menuImage == null) {
            // Loaded on first draw only and then kept for all windows.
            Window.menuImage = canvas.loadImage("/menu.png");
        }
        // tile the border image across the top and bottom edges
        int x = this.x;
        // The do-while always draws at least one tile, and the last is cut to the width left, e.g.
        // tiles 32 wide over width 100 give 32, 32, 32 and 4.
        do {
            final int w = Math.min(Window.menuImage.getWidth(), this.x + this.width - x);
            Gfx.drawRegion(g, Window.menuImage, 0, 0, w, Window.menuImage.getHeight(), Sprite.TRANS_NONE, x, this.y - this.titleHeight - 9, Graphics.TOP | Graphics.LEFT);
            Gfx.drawRegion(g, Window.menuImage, 0, 0, w, Window.menuImage.getHeight(), Sprite.TRANS_NONE, x, this.y + this.height + this.barHeight, Graphics.TOP | Graphics.LEFT);
		}
		while ((x += Window.menuImage.getWidth()) < this.x + this.width);
		g.setClip(0, 0, 240, 299);
		g.setColor(5263424);
		// The outline encloses both border strips, the title and the footer.
		g.drawRect(this.x - 2, this.y - this.titleHeight - 1 - 9, this.width + 2 + 1, 1 + this.height + 9 + 9 + this.titleHeight + this.barHeight);
		g.setColor(11369747);
		g.drawLine(this.x - 1, this.y - this.titleHeight - 9, this.x - 1, this.y + this.height + 9 + this.barHeight - 1);
		g.drawLine(this.x + this.width, this.y - this.titleHeight - 9, this.x + this.width, this.y + this.height + 9 + this.barHeight - 1);
		if (this.titleHeight > 0) {
			g.setColor(8610337);
			g.fillRect(this.x, this.y - this.titleHeight, this.width, this.titleHeight);
			g.setColor(16173378);
			// The anchor is the centre of the box, e.g. x 70 and width 100 give 70 + 49 + 1 = 120.
			g.drawString(this.label, this.x + (this.width - 1 >> 1) + 1, this.y - this.titleHeight, Graphics.TOP | Graphics.HCENTER);
			g.setColor(11369747);
			g.drawLine(this.x, this.y - 1, this.x + this.width, this.y - 1);
		}
		if (this.barHeight > 0) {
			g.setColor(11369747);
			g.drawLine(this.x, this.y + this.height, this.x + this.width, this.y + this.height);
		}
	}
}
