/*
 * Animates one sprite from frame tables, moves it in straight lines to tile targets, and draws an
 * HP bar and rising damage numbers over it. A clip is chosen with playAnim, moveTo, resetAnim or
 * revertAnim. Each draw call with the current time both paints the frame and advances frame and
 * position state. nextFrameTime stays 0 while a clip runs and becomes nonzero once it finishes or
 * idles, which isIdle reads. Positions are in 1/256 tile units, and copy makes a sibling that
 * shares images and tables.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {

	/**
	 * Positions start from bytes 3 and 4 of spriteData in the same 1/256 tile units moveTo uses.
	 * Animation 15 is both the first clip and the one resetAnim returns to.
	 */
	public AnimatedSprite(Game owner, int monsterId, byte[] spriteData) {
		animId = defaultAnim = 15;
		lastAnimId = -1;
		this.owner = owner;
		this.monsterId = monsterId;
		this.spriteData = spriteData;
		x = spriteData[3] << 8;
		y = spriteData[4] << 8;
		if (monsterId != 0 && spriteData[15] > 0) {
			barOffset = 60;
		}
	}

	public final void setImages(Image img, byte frameData[], Hashtable anims) {
		// Without its own image, draw falls back to owner.player.image.
		if (spriteData[12] != 0 || monsterId == 0) {
			image = img;
		}
		imageData = frameData;
		animations = anims;
	}

	public final void clearImages() {
		image = null;
		imageData = null;
		animations = null;
	}

	public final void draw(Graphics g, int screenX, int screenY, long now) {
		long nextTime = nextFrameTime;
		Image img = spriteData[12] != 0 ? image : owner.player.image;
		// A clip number of 0 in the low six bits, or no image, draws nothing, but the time is
		// still recorded so the sprite reads as finished.
		if ((animId & 63) == 0 || img == null) {
			if (nextTime == 0) {
				nextFrameTime = now;
			}
			return;
		}
		if (animId != lastAnimId) {
			// The table is looked up under animId & 127 first, then under the low six bits alone,
			// and bit 128 mirrors. This happens only when animId changes.
			currentFrames = (byte[]) animations.get(new Integer(animId & 127));
			mirrored = (animId & 128) != 0;
			if (currentFrames == null) {
				currentFrames = (byte[]) animations.get(new Integer(animId & 63));
			}
			if (currentFrames == null) {
				throw new RuntimeException("Unable to get anim "
						+ (animId & 63) + " for "
						+ (monsterId == -1 ? "AMMU" : "monster id " + monsterId));
			}
			frameIndex = 1;
			frameTime = now;
			// Byte 0 of a table is a header, so frames start at index 1. Each duration byte counts
			// 16 ms, so 25 gives 400 ms.
			frameDuration = (currentFrames[frameIndex] & 0xFF) << 4;
			lastAnimId = animId;
		}
		// a frame is its duration, its part count and an (x, y, image) triple per part
		int partsEnd = currentFrames[frameIndex + 1] * 3 + frameIndex;
		// Mirroring negates each part's x offset as well as flipping its image, so the whole frame
		// reflects around screenX.
		if (mirrored) {
			for (int i = frameIndex + 2; i <= partsEnd; i += 3) {
				Gfx.drawFrame(g, img, imageData, currentFrames[i + 2] & 0xFF,
						screenX - currentFrames[i], screenY + currentFrames[i + 1],
						Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			for (int i = frameIndex + 2; i <= partsEnd; i += 3) {
				Gfx.drawFrame(g, img, imageData, currentFrames[i + 2] & 0xFF,
						screenX + currentFrames[i], screenY + currentFrames[i + 1],
						Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (owner.showBars && (maxHp > 0)) {
			if (monsterId > 0) {
				// The 16-px black bar sits 42 px above screenY, but no higher than y 10. At full
				// hp, filled is 14, so the green line spans screenX-7 to screenX+6.
				int barY = Math.max(screenY - 42, 10);
				// The green line is the HP left, rounded up so that one point left still shows a
				// pixel; at maxHp 100 and hp 90 it is (1260 + 99) / 100 = 13.
				int filled = (((hp * 14) + maxHp) - 1) / maxHp;
				g.setColor(0);
				g.fillRect(screenX - 8, barY - 1, 16, 3);
				if (filled > 0) {
					g.setColor(0xff00);
					g.drawLine((screenX - 8) + 1, barY, (screenX + filled) - 8, barY);
				}
			}
			// Damage text shows for 2500 ms and rises one pixel per 128 ms. Four black copies
			// offset by a pixel outline the coloured text.
			if ((now - damageTime) < 2500) {
				int textY = Math.max(screenY - (int) ((now - damageTime) >> 7) - 42, 10);
				g.setColor(0);
				g.drawString(damageText, screenX, textY + 1, Graphics.TOP | Graphics.HCENTER);
				g.drawString(damageText, screenX, textY - 1, Graphics.TOP | Graphics.HCENTER);
				g.drawString(damageText, screenX + 1, textY, Graphics.TOP | Graphics.HCENTER);
				g.drawString(damageText, screenX - 1, textY, Graphics.TOP | Graphics.HCENTER);

				g.setColor(damageColor);
				g.drawString(damageText, screenX, textY, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (moving) {
			// Velocity is scaled by 64, so velocityX 64 over 16 ms adds 16, about one unit per ms.
			// An axis that passes its target snaps to it, and reaching both ends the move.
			// moveStart resets because each step covers only the time since the last draw.
			x += (velocityX * (int) (now - moveStart)) >> 6;
			boolean atX = velocityX == 0;
			if ((velocityX < 0 && x <= targetX)
					|| (velocityX > 0 && x >= targetX)
					|| (velocityX == 0)) {
				x = targetX;
				atX = true;
			}

			y += (velocityY * (int) (now - moveStart)) >> 6;
			if ((velocityY < 0 && y <= targetY)
					|| (velocityY > 0 && y >= targetY)
					|| (velocityY == 0)) {
				y = targetY;
				if (atX) {
					resetAnim();
					nextTime = now;
					moving = false;
				}
			}

			moveStart = now;
		} else if ((nextTime > 0 && !looping) || currentFrames[0] <= 1) {
			if (nextTime == 0) {
				nextTime = now;
			}
			nextFrameTime = nextTime;
			return;
		}

		// Frames advance by whole durations, so a late draw skips frames while frameTime stays on
		// schedule.
		while ((now - frameTime) > frameDuration) {
			frameTime += frameDuration;
			// At the last frame a moving or looping animation restarts at frame 1; otherwise the
			// finish time is recorded.
			if (2 + partsEnd >= currentFrames.length) {
				if (moving || looping) {
					frameIndex = 1;
				} else if (nextTime == 0) {
					nextTime = now;
				}
			} else {
				frameIndex = 2 + partsEnd;
			}
			frameDuration = (currentFrames[frameIndex] & 0xFF) << 4;
		}

		nextFrameTime = nextTime;
	}

	public final void resetAnim() {
		animId = defaultAnim;
		moving = false;
		looping = true;
		// 1 marks the sprite idle without a real finish time.
		nextFrameTime = 1;
	}

	public final void revertAnim() {
		// Keeps bits 64 and 128 of the last drawn animation, and takes the clip number from
		// defaultAnim.
		animId = (defaultAnim & 63) | (lastAnimId & 192);
		moving = false;
		looping = true;
		nextFrameTime = 1;
	}

	public final void playAnim(int anim, boolean loop) {
		animId = anim;
		nextFrameTime = 0;
		frameIndex = 1;
		frameTime = owner.now;
		looping = loop;
	}

	public final void moveTo(int anim, int tileX, int tileY) {
		animId = anim;
		nextFrameTime = 0;
		frameIndex = 1;
		frameTime = moveStart = owner.now;
		moving = true;
		looping = true;

		// The short cast keeps 16 bits, so targets are exact only for tile coordinates from -128
		// to 127.
		targetX = (short) (tileX << 8);
		targetY = (short) (tileY << 8);
		int dx = targetX - x;
		int dy = targetY - y;

		int d;
		// A move of 256 right gives d 256 and velocityX 64. If both velocities round to 0, the
		// sprite is idle at once. A zero distance leaves the previous velocities.
		if ((d = integerSqrt(dx * dx + dy * dy)) != 0) {
			velocityX = (dx << 6) / d;
			velocityY = (dy << 6) / d;
			if (velocityX == 0 && velocityY == 0) {
				nextFrameTime = 1;
			}
		}
	}

	public final AnimatedSprite copy() {
		AnimatedSprite s = new AnimatedSprite(owner, -1, spriteData);
		if (spriteData[12] != 0) {
			s.image = image;
		}
		s.imageData = imageData;
		s.animations = animations;
		s.x = x;
		s.y = y;
		// With defaultAnim 0, the copy draws nothing after resetAnim.
		s.defaultAnim = 0;
		return s;
	}

	/**
	 * Bitwise floor square root: bit walks down the powers of four, and each one that fits is
	 * subtracted and recorded. For 10, bits 4 and 1 fit and the result is 3.
	 */
	private final static int integerSqrt(int value) {
		int root = 0;
		int bit = value >= 0x10000 ? 0x40000000 : 0x4000;
		do {
			int trial = root + bit;
			if (value >= trial) {
				value -= trial;
				root = trial + bit;
			}
			root >>= 1;
		} while ((bit >>= 2) != 0);
		return root;
	}

	public final int depthKey() {
		return x + y;
	}

	public final void savePosition() {
		savedX = x;
		savedY = y;
	}

	public final void restorePosition() {
		x = savedX;
		y = savedY;
	}

	public final void takeDamage(int amount, int color) {
		if (monsterId == 0 && amount < 0) {
			Gfx.vibrate(Display.getDisplay(EngineCanvas.midlet), 600);
		}
		// Positive amounts heal, capped at maxHp; only the player (monster id 0) vibrates, on
		// damage.
		hp = Math.min(maxHp, hp + amount);
		// The text is the signed amount, so damage shows as -5 and healing as 5.
		damageText = Integer.toString(amount);
		damageColor = color;
		damageTime = System.currentTimeMillis();
	}

	public final boolean isIdle() {
		return ((nextFrameTime > 0 && !moving)
				|| (moving && y == targetY && x == targetX));
	}

	private int savedX;
	private int savedY;
	public final byte spriteData[];
	public Image image;
	private byte imageData[];
	private Hashtable animations;
	public final int monsterId;
	private int frameIndex;
	private byte currentFrames[];
	public int defaultAnim;
	public int animId;
	private int lastAnimId;
	private long frameTime;
	private long frameDuration;
	private boolean mirrored;
	public boolean looping;
	public long nextFrameTime;
	private boolean moving;
	private short targetX;
	private short targetY;
	private int velocityX;
	private int velocityY;
	private long moveStart;
	private final Game owner;
	public int x;
	public int y;
	public int barOffset;
	public int spriteWidth;
	public int maxHp;
	public int hp;
	private String damageText;
	private int damageColor;
	private long damageTime;
}
