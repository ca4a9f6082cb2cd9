package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A framed panel centred in a 240 by 299 area, with an optional title strip above the content.
 */
public class Window extends Gfx {
    public static Image bgImage;
    private static Image menuImage;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int contentHeight;
    public String label;
    public int extraHeight;
    public final int labelHeight;
    private int minY;
    private int maxY;
    private int minWidth;
    
    public Window(int highlight, String title) {
        super(highlight);
        this.label = title;
	    // A null title reserves no title strip; otherwise one pixel more than the font height.
	    this.labelHeight = (title == null) ? 0 : 1 + Gfx.fontHeight;
    }

    public Window(int highlight, String title, int top, int bottom) {
        this(highlight, title);
        this.minY = top;
        this.maxY = bottom;
    }

    public final void setMinWidth(final int minWidth) {
        this.minWidth = minWidth;
        this.setLabel(this.label);
        // Centres horizontally, e.g. menuWidth 100 gives menuX 70; a wider menu clamps to 0.
        this.menuX = Math.max(0, (240 - this.menuWidth) >> 1);
    }
    
    public final void setLabel(final String label) {
        this.label = label;
        if (label != null) {
            this.menuWidth = Math.max(this.minWidth, 1 + Gfx.font.stringWidth(label));
        }
        else {
            this.menuWidth = this.minWidth;
        }
    }
    
    /**
     * n is the wanted content height, n2 the height of a footer below it; a zero footer reserves
     * nothing.
     */
    public final void layout(final int n, final int n2) {
        this.extraHeight = ((n2 == 0) ? 0 : (n2 + 1));
        this.contentHeight = Math.min(299 - this.labelHeight - n2 - 2, n);
        // A zero minY means no band was given, so the window centres on the full height.
        if (this.minY != 0) {
            this.contentHeight = Math.min(this.contentHeight, this.maxY - this.minY - this.labelHeight - 2);
            // Centres within the band, e.g. band 50 to 250, title 13, content 100 gives menuY 63 +
            // 43 = 106.
            this.menuY = minY + this.labelHeight + ((maxY - minY - contentHeight - labelHeight) >> 1);
        }
        else {
            this.menuY = this.labelHeight + ((299 - this.contentHeight - this.labelHeight - n2) >> 1);
        }
    }
    
    public final void paint(final Graphics g) {
        g.setFont(Gfx.font);
        // The border image is loaded once on first paint and shared by every window.
        if (Window.menuImage == null) {
            Window.menuImage = Screens.loadImage("/menu.png");
        }
        // tile the border image across the top and bottom edges
        int x = this.menuX;
        // Runs at least once, so a zero width still draws one strip.
        do {
            final int w = Math.min(Window.menuImage.getWidth(), this.menuX + this.menuWidth - x);
            Gfx.drawRegion(g, Window.menuImage, 0, 0, w, Window.menuImage.getHeight(), 0, x, this.menuY - this.labelHeight - 9, 20);
            Gfx.drawRegion(g, Window.menuImage, 0, 0, w, Window.menuImage.getHeight(), 0, x, this.menuY + this.contentHeight + this.extraHeight, 20);
		}
		while ((x += Window.menuImage.getWidth()) < this.menuX + this.menuWidth);
		// Resets the clip after the tiling in case drawRegion narrowed it.
		g.setClip(0, 0, 240, 299);
		g.setColor(5263424);
		g.drawRect(this.menuX - 2, this.menuY - this.labelHeight - 1 - 9, this.menuWidth + 2 + 1, 1 + this.contentHeight + 9 + 9 + this.labelHeight + this.extraHeight);
		g.setColor(11369747);
		g.drawLine(this.menuX - 1, this.menuY - this.labelHeight - 9, this.menuX - 1, this.menuY + this.contentHeight + 9 + this.extraHeight - 1);
		g.drawLine(this.menuX + this.menuWidth, this.menuY - this.labelHeight - 9, this.menuX + this.menuWidth, this.menuY + this.contentHeight + 9 + this.extraHeight - 1);
		if (this.labelHeight > 0) {
			g.setColor(8610337);
			g.fillRect(this.menuX, this.menuY - this.labelHeight, this.menuWidth, this.labelHeight);
			g.setColor(16173378);
			g.drawString(this.label, this.menuX + (this.menuWidth - 1 >> 1) + 1, 0 + this.menuY - this.labelHeight, 17);
			g.setColor(11369747);
			g.drawLine(this.menuX, this.menuY - 1, this.menuX + this.menuWidth, this.menuY - 1);
		}
		if (this.extraHeight > 0) {
			g.setColor(11369747);
			g.drawLine(this.menuX, this.menuY + this.contentHeight, this.menuX + this.menuWidth, this.menuY + this.contentHeight);
		}
	}
}
