/*
 * Builds a modal text box whose message embeds control characters for alignment, colour, font, dot
 * leaders, 9x9 symbols, rules and line breaks. The constructor parses the message once into a
 * Vector of line arrays through wrapSegment, addRun and endLine, then sizes the window from their
 * heights. paint only replays those arrays, scrolled in 10-px steps. An optional option row under
 * the body is chosen with left and right and dispatched to the canvas on fire. tick closes the box
 * once its timeout passes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessageBox extends Window {
	public MessageBox(int id, String title, String message)
	{
		this(id, title, message, null);
	}

	public MessageBox(int id, String title, String message, String options[])
	{
		// The default timeout is added to the clock as a long, so Integer.MAX_VALUE does not
		// overflow.
		this(id, title, message, options, Integer.MAX_VALUE);
	}

	public MessageBox(int id, String title, String message, String options[], int timeout)
	{
		this(id, 220, 279, title, message, options, timeout);
	}

	private MessageBox(int id, int boxWidth, int maxHeight, String title, String message, String options[], int timeout)
	{
		super(id, title);
		lines = new Vector();
		textColor = 0xf6c942;
		align = 1;
		font = Gfx.defaultFont;
		fontStyle = -1;
		// Each line is an int array of total width, alignment and height, followed by five ints
		// per run. The first line starts at height 0, and later ones start at Gfx.lineHeight.
		currentLine = new int[] {
			0, align, 0
		};
		setWidth(boxWidth);
		lifetime = System.currentTimeMillis() + timeout;
		text = message;
		this.options = options;
		// At the default 220 width this leaves 212 px for text.
		wrapWidth = (boxWidth - 6) - 2;
		setWidth(boxWidth);
		int bodyLimit = Math.min((281 - titleHeight) - barHeight - 2, maxHeight);
		int segmentStart = 0;
		int pos = 0;
		// control characters in the text switch alignment, colour and font, insert symbols and break lines
		while(pos < message.length()) {
			char c = message.charAt(pos++);
			switch(c) {
			default:
				break;

			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
				wrapSegment(segmentStart, pos - 1);
				segmentStart = pos;
				align = c;
				break;

			case 4: // '\004'
				wrapSegment(segmentStart, pos - 1);
				segmentStart = pos;
				// An empty run is added and flagged, so endLine stretches it to the right edge and
				// paint fills it with dots.
				addRun(0, 0, 0, 0);
				pendingBar = true;
				break;

			case 6: // '\006'
				wrapSegment(segmentStart, pos - 1);
				// the next three characters hold the red, green and blue parts
				textColor = (message.charAt(pos) & 0xff) << 16 | (message.charAt(pos + 1) & 0xff) << 8 | message.charAt(pos + 2) & 0xff;
				segmentStart = pos += 3;
				break;

			case 7: // '\007'
				wrapSegment(segmentStart, pos - 1);
				segmentStart = pos;
				textColor = 0xf6c942;
				break;

			case 9: // '\t'
				wrapSegment(segmentStart, pos - 1);
				// The next character is a style code, split into the face (0x60), style (7) and
				// size (0x18) bits that Font.getFont takes.
				fontStyle = message.charAt(pos++);
				font = Font.getFont(fontStyle & 0x60, fontStyle & 7, fontStyle & 0x18);
				segmentStart = pos;
				break;

			case 10: // '\n'
				wrapSegment(segmentStart, pos - 1);
				segmentStart = pos;
				endLine();
				break;

			case 11: // '\013'
				wrapSegment(segmentStart, pos - 1);
				if(10 + currentLine[0] > wrapWidth)
					endLine();
				// The next character indexes a 9x9 icon. Offset -11 marks the 10-px run as a
				// symbol.
				addRun(10, 9, -11, message.charAt(pos));
				pos++;
				segmentStart = pos;
				break;

			case 12: // '\f'
				wrapSegment(segmentStart, pos - 1);
				segmentStart = pos;
				// A rule gets its own 5-px line with alignment code 12. Any line that already
				// holds runs is closed first.
				if(currentLine.length > 3)
					endLine();
				lines.addElement(new int[] {
					0, 12, 5
				});
				break;
			}
		}

		wrapSegment(segmentStart, pos);
		endLine();
		int maxLineWidth = 0;
		int fittingHeight = 0;
		for(int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
			int line[] = (int[])lines.elementAt(lineIndex);
			contentHeight += line[2];
			maxLineWidth = Math.max(maxLineWidth, line[0]);
			// fittingHeight ends as the height of the leading lines that fit bodyLimit, so a
			// taller message gets that body height and scrolls.
			if(contentHeight <= bodyLimit)
				fittingHeight = contentHeight;
		}

		setBodySize(Math.min(contentHeight, fittingHeight) + 4, options != null ? Gfx.lineHeight + 4 : 0);
		if(options != null) {
			// Each option takes its text width plus 4, the same step paint uses, so options 30 and
			// 40 px wide total 78.
			int total = options.length << 2;
			for(int option = 0; option < options.length; option++)
				total += Gfx.defaultFont.stringWidth(options[option]);

			optionsWidth = total;
			duration = 100;
		} else {
			optionsWidth = 0;
			duration = timeout;
		}
		// The width is the widest line plus 2, or plus 8 when a scroll bar is needed. It is at
		// least the option row, up to the current width.
		setWidth(Math.max(maxLineWidth + (height - 2 >= contentHeight ? 2 : 8), Math.min(optionsWidth, width)));
	}

	/**
	 * Greedy word wrap of text[start, end) with the current font, where a word runs through a
	 * space or hyphen. An overflowing word moves to the next line. If it starts the segment on an
	 * empty line, it is cut character by character instead. Each line's piece becomes one run, and
	 * the last piece stays open in currentLine.
	 */
	private void wrapSegment(int start, int end)
	{
		if(start == end)
			return;
		int lineWidth = 0;
		int pos = start;
		while(lineWidth <= wrapWidth - currentLine[0] && pos < end) {
			int wordStart = pos;
			char c;
			while(pos < end && (c = text.charAt(pos++)) != ' ' && c != '-');
			int wordWidth = font.substringWidth(text, wordStart, pos - wordStart);
			if(lineWidth + wordWidth > wrapWidth - currentLine[0]) {
				if(start == wordStart && currentLine.length == 3) {
					// a word wider than an empty line is cut where it overflows
					lineWidth += wordWidth;
					for(; lineWidth > wrapWidth - currentLine[0]; lineWidth -= font.charWidth(text.charAt(--pos)));
				} else {
					pos = wordStart;
				}
				if(lineWidth > 0)
					addRun(lineWidth, font.getHeight(), start, pos - start);
				endLine();
				lineWidth = 0;
				start = pos;
				continue;
			}
			lineWidth += wordWidth;
		}
		addRun(lineWidth, font.getHeight(), start, pos - start);
	}

	private void addRun(int runWidth, int runHeight, int offset, int length)
	{
		// A new array five ints longer is built. The line's width grows by the run, its height
		// becomes its tallest run, and it takes the alignment in force at its last run.
		int line[] = new int[currentLine.length + 5];
		System.arraycopy(currentLine, 0, line, 0, currentLine.length);
		line[currentLine.length + 0] = runWidth;
		line[currentLine.length + 1] = fontStyle;
		line[currentLine.length + 2] = textColor;
		line[currentLine.length + 3] = offset;
		line[currentLine.length + 4] = length;
		line[0] += runWidth;
		line[1] = align;
		line[2] = Math.max(line[2], runHeight);
		currentLine = line;
	}

	private void endLine()
	{
		if(pendingBar) {
			pendingBar = false;
			// The first zero-width run takes the remaining width and turns grey. With 150 px of
			// text and wrapWidth 212, that gives a 62-px leader.
			for(int i = 3; i < currentLine.length; i += 5)
				if(currentLine[i + 0] == 0) {
					currentLine[i + 0] = wrapWidth - currentLine[0];
					currentLine[0] = wrapWidth;
					currentLine[i + 2] = 0x606060;
					break;
				}

		}
		lines.addElement(currentLine);
		currentLine = new int[] {
			0, align, Gfx.lineHeight
		};
	}

	public final void paint(Graphics g, boolean top)
	{
		drawFrame(g);
		g.setColor(0);
		g.fillRect(x, y, width, height);
		if(height - 2 < contentHeight)
			Gfx.drawScrollBar(g, (x + width) - 6, y + 1, height - 2, scrollOffset * 10, height - 2, contentHeight, 0xad7d13, 0xf6c942);
		int style = -1;
		// The max stops the last line from rising above the bottom edge when scrolled.
		int lineY = Math.max(-scrollOffset * 10 + 1, height - contentHeight - 1);
		int left = x + 1;
		g.setClip(x + 1, y + 1, width - 2, height - 2);
		// Drawing stops below the body, and lines wholly above it are skipped.
		for(int lineIndex = 0; lineIndex < lines.size() && lineY <= height; lineIndex++) {
			int line[] = (int[])lines.elementAt(lineIndex);
			if(lineY + line[2] > 0) {
				int runX = left;
				switch(line[1]) {
				case 2: // '\002'
					// Right alignment leaves 7 px for the scroll bar. Code 3 centres within the
					// same width, and other codes draw from the left.
					runX = (x + width) - 7 - line[0];
					break;

				case 3: // '\003'
					runX += (width - 7) - line[0] >> 1;
					break;

				case 12: // '\f'
					g.drawLine(x + 5, y + 2 + lineY, (x + width) - (height - 2 >= contentHeight ? 6 : 12), y + 2 + lineY);
					break;
				}
				// runs follow the line header as (width, font style, colour, offset, length)
				for(int run = 3; run < line.length; run += 5) {
					if(line[run + 3] == -11) {
						Image image;
						if((image = Window.symbolImage) == null)
							Window.symbolImage = image = canvas.loadImage("/symb.png");
						// Icons come from a 9-px-tall strip loaded once into Window.symbolImage.
						// The run's length field is the index, so icon 3 starts at x 27.
						int symbolY = y + lineY + (line[2] - 9 >> 1);
						Gfx.drawRegion(g, image, line[run + 4] * 9, 0, 9, 9, Sprite.TRANS_NONE, runX, symbolY, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setColor(line[run + 2]);
						// A run with no text is a leader: dots spaced by the dot width of the font
						// left from construction fill its width.
						if(line[run + 4] == 0) {
							int dotWidth = font.charWidth('.');
							for(int dotX = 0; dotX < line[run + 0]; dotX += dotWidth)
								g.drawChar('.', runX + dotX, y + lineY, Graphics.TOP | Graphics.LEFT);

							runX += line[run + 0];
							continue;
						}
						// Runs still at style -1 keep whatever font g already has.
						if(style != line[run + 1])
							g.setFont(Font.getFont((style = line[run + 1]) & 0x60, style & 7, style & 0x18));
						g.drawSubstring(text, line[run + 3], line[run + 4], runX, y + lineY, Graphics.TOP | Graphics.LEFT);
					}
					runX += line[run + 0];
				}
			}
			lineY += line[2];
		}

		if(options != null) {
			g.setClip(x, (y + height) + 1, width, barHeight - 1);
			g.setColor(0x404040);
			g.fillRect(x, y + height, width, barHeight);
			g.setFont(Gfx.defaultFont);
			g.setClip(x + 1, y + height, width - 2, barHeight);
			int optionX;
			// A row that fits is centred. Otherwise optionsScroll shifts it so the selected option
			// stays 10 px inside the bar, and option 0 starts at the left.
			if(optionsWidth < width) {
				optionX = x + (width - optionsWidth) / 2;
			} else
			if(selected != 0) {
				int before = 0;
				for(int option = 0; option < selected; option++)
					before += Gfx.defaultFont.stringWidth(options[option]) + 4;

				// keep the selected option inside the bar
				if(optionsScroll + before < 10)
					optionsScroll = 12 - before;
				else
				if(optionsScroll + before + Gfx.defaultFont.stringWidth(options[selected]) > width - 10)
					optionsScroll = width - 12 - before - Gfx.defaultFont.stringWidth(options[selected]);
				optionX = x + 3 + optionsScroll;
			} else {
				optionX = x + 3;
			}
			for(int option = 0; option < options.length; option++) {
				int optionWidth = Gfx.defaultFont.stringWidth(options[option]) + 1;
				int topColor;
				int bottomColor;
				int fillColor;
				int labelColor;
				if(selected == option) {
					fillColor = 0xc19619;
					// The selected border flips between white and black on each paint, so it
					// blinks.
					topColor = bottomColor = (blink = !blink) ? 0xffffff : 0;
					labelColor = 0xfdfb98;
				} else {
					fillColor = 0x8b6d13;
					topColor = 0xb58f1a;
					bottomColor = 0x605020;
					labelColor = 0xf6c942;
				}
				g.setColor(fillColor);
				g.fillRect(optionX - 1, (y + height) + 3, optionWidth, Gfx.lineHeight);
				g.setColor(topColor);
				g.drawLine(optionX - 2, (y + height) + 2, (optionX + optionWidth) - 1, (y + height) + 2);
				g.drawLine(optionX - 2, (y + height) + 2, optionX - 2, (y + height) + barHeight - 2);
				g.setColor(bottomColor);
				g.drawLine(optionX - 2, (y + height) + barHeight - 2, (optionX + optionWidth) - 1, (y + height) + barHeight - 2);
				g.drawLine((optionX + optionWidth) - 1, (y + height) + 2, (optionX + optionWidth) - 1, (y + height) + barHeight - 2);
				g.setColor(labelColor);
				g.drawString(options[option], optionX, y + height + 3, Graphics.TOP | Graphics.LEFT);
				optionX += optionWidth + 3;
			}

		}
	}

	public final void tick()
	{
		// Once lifetime passes, the box removes itself and the canvas applies any pending screen.
		if(lifetime < now) {
			canvas.removeScreen(this);
			canvas.applyPendingScreen();
		}
		super.tick();
	}

	public final boolean handleKey(int code, int action)
	{
		if(action == Canvas.UP || action == Canvas.DOWN) {
			// Scrolls one 10-px step, clamped to 0..(contentHeight - height + 11) / 10, so 150 px
			// in a 100-px body allows 6 steps.
			scrollOffset = Math.max(0, Math.min(scrollOffset + (action != Canvas.UP ? 1 : -1), (((contentHeight - height) + 1) + 10) / 10));
			return true;
		}
		if(options != null && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
			// Adding options.length keeps the result non-negative, so left from option 0 of 3
			// gives 2.
			selected = (selected + options.length + (action != Canvas.RIGHT ? -1 : 1)) % options.length;
			return true;
		}
		if(action == Canvas.FIRE || action == 3 || action == 4) {
			// Action 4 closes the box even when it has options; without options, stayOpen keeps
			// it open.
			if(options != null && action != 4)
				canvas.dispatchMenu(this, selected, options[selected]);
			else
			if(!stayOpen)
				canvas.removeScreen(this);
			return true;
		} else {
			// Other keys return false so the caller can handle them.
			return false;
		}
	}

	private final long lifetime;
	private boolean blink;
	/**
	 * Shift of an option row wider than the box, kept across paints so the row stays put.
	 */
	private int optionsScroll;
	private final int optionsWidth;
	public final String text;
	private final String options[];
	public int selected;
	private int scrollOffset;
	private final Vector lines;
	private int textColor;
	private char align;
	private Font font;
	private int fontStyle;
	/**
	 * The line being built during construction, which endLine appends to lines.
	 */
	private int currentLine[];
	private final int wrapWidth;
	private int contentHeight;
	private boolean pendingBar;
	public boolean stayOpen;
}
