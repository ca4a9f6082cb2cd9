/*
 * Checks AnimatedSprite against a two-frame sheet drawn in memory: frame timing and repetition,
 * the fallback from a mirrored animation id, walking with moveTo, healing capped at maxHp, which
 * copies keep an image, and the length of the HP bar. Most tests draw a sprite into a fresh image
 * and read its pixels back. Host.start runs before the tests and starts the emulated MIDlet only
 * if none is running yet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnimatedSpriteTest {
    private static final int RED = 0xff0000;
    private static final int BLUE = 0x0000ff;
    private static final int WHITE = 0xffffff;
    private Game game;
    private Image sheet;
    /**
     * Animation table by id; each test's board puts animation 1 in it, and the sprite helper gives
     * the same table to every sprite.
     */
    private final Hashtable animations = new Hashtable();

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    @Before
    public void board() {
        // Frame 0 is a red 4 x 4 square, frame 1 a blue one; animation 1 shows each for 16 ms.
        sheet = Image.createImage(8, 4);
        Graphics g = sheet.getGraphics();
        g.setColor(RED);
        g.fillRect(0, 0, 4, 4);
        g.setColor(BLUE);
        g.fillRect(4, 0, 4, 4);
        animations.put(new Integer(1), new byte[] {2, 1, 1, 0, 0, 0, 1, 1, 0, 0, 1});
        game = new Game();
        // The player has no image of its own, so copyKeepsOnlyItsOwnImage expects its copy to have
        // none.
        game.player = sprite(0, 0);
    }

    private AnimatedSprite sprite(int monsterId, int ownImage) {
        byte[] data = new byte[16];
        // Byte 12 is the one setting varied here: copyKeepsOnlyItsOwnImage expects a sprite made
        // with 1 to keep the sheet when copied.
        data[12] = (byte) ownImage;
        AnimatedSprite s = new AnimatedSprite(game, monsterId, data);
        // Four bytes per frame give x, y, width and height in the sheet: frame 0 is the red square
        // at (0, 0), frame 1 the blue one at (4, 0).
        s.setImages(sheet, new byte[] {0, 0, 4, 4, 4, 0, 4, 4}, animations);
        return s;
    }

    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so pixels compare with the plain RGB constants.
        return rgb[0] & 0xffffff;
    }

    /** The colour drawn at the sprite's place (x, y) on a white 40 x 60 screen. */
    private static int shown(AnimatedSprite s, long now, int x, int y) {
        Image screen = Image.createImage(40, 60);
        s.draw(screen.getGraphics(), 8, 8, now);
        return pixel(screen, x, y);
    }

    @Test
    public void framesAdvanceByTheirDurationThenStopOrRepeat() {
        AnimatedSprite once = sprite(1, 0);
        once.playAnim(1, false);
        assertEquals(RED, shown(once, 0, 8, 8));
        assertEquals(RED, shown(once, 10, 8, 8));
        // At 17 ms the first draw still shows red and the next draw at the same time shows blue,
        // so a frame change is expected to show one draw after its time has passed.
        assertEquals(RED, shown(once, 17, 8, 8));
        assertEquals(BLUE, shown(once, 17, 8, 8));
        assertEquals(BLUE, shown(once, 34, 8, 8));
        // Played once, the last frame stays and the sprite counts as idle.
        assertEquals(BLUE, shown(once, 100, 8, 8));
        assertTrue(once.isIdle());
        AnimatedSprite repeating = sprite(1, 0);
        repeating.playAnim(1, true);
        shown(repeating, 0, 8, 8);
        shown(repeating, 17, 8, 8);
        assertEquals(BLUE, shown(repeating, 34, 8, 8));
        // Repeating, the animation wraps from blue back to red.
        assertEquals(RED, shown(repeating, 34, 8, 8));
        assertFalse(repeating.isIdle());
    }

    @Test
    public void mirroredIdFallsBackAndAnUnknownAnimationThrows() {
        AnimatedSprite s = sprite(1, 0);
        // No animation 65: animation 1 is drawn, mirrored to the left of the sprite's place.
        s.playAnim(1 | 64 | 128, true);
        // The red square lies in columns 4 to 7, left of x 8, just as Gfx.drawFrame places a
        // mirrored frame by taking its width off x.
        assertEquals(RED, shown(s, 0, 6, 8));
        assertEquals(WHITE, shown(s, 0, 8, 8));
        s.playAnim(5, true);
        try {
            shown(s, 0, 8, 8);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unable to get anim 5 for monster id 1", e.getMessage());
        }
    }

    @Test
    public void moveToWalksAndArrives() {
        AnimatedSprite s = sprite(1, 0);
        s.savePosition();
        s.moveTo(1, 3, 4);
        assertFalse(s.isIdle());
        // Velocities (38, 51) in 1/64 of a position unit a millisecond, for 64 ms.
        shown(s, 64, 8, 8);
        // 64 ms at 38 and 51 sixty-fourths a millisecond give 38 and 51 position units, a ratio
        // near the 3 by 4 tile target.
        assertEquals(38, s.x);
        assertEquals(51, s.y);
        shown(s, 10000, 8, 8);
        assertEquals(3 << 8, s.x);
        assertEquals(4 << 8, s.y);
        assertEquals(s.defaultAnim, s.animId);
        assertTrue(s.isIdle());
        s.restorePosition();
        assertEquals(0, s.x);
        assertEquals(0, s.y);
    }

    @Test
    public void healingStopsAtMaxHp() {
        AnimatedSprite s = sprite(1, 0);
        s.maxHp = 40;
        s.hp = 35;
        s.takeDamage(10, 0);
        // A positive amount heals, and 35 + 10 stops at 40; a negative one hurts, and 40 - 15 is
        // 25.
        assertEquals(40, s.hp);
        s.takeDamage(-15, 0);
        assertEquals(25, s.hp);
    }

    @Test
    public void copyKeepsOnlyItsOwnImage() {
        AnimatedSprite own = sprite(2, 1).copy();
        assertEquals(-1, own.monsterId);
        assertSame(sheet, own.image);
        assertNull(game.player.copy().image);
    }

    @Test
    public void hpBarShowsTheHpLeft() {
        AnimatedSprite monster = sprite(1, 0);
        monster.maxHp = 40;
        game.showBars = true;
        // Long after any damage number, so only the bar is drawn at its row.
        game.now = 100000;
        monster.playAnim(1, true);
        int[] hps = {40, 1, 0};
        // At 40 of 40 HP the bar is 14 green pixels; 1 HP still shows one pixel and 0 shows none.
        int[] lengths = {14, 1, 0};
        for (int i = 0; i < hps.length; i++) {
            monster.hp = hps[i];
            Image screen = Image.createImage(40, 60);
            monster.draw(screen.getGraphics(), 20, 52, game.now);
            int green = 0;
            for (int x = 0; x < 40; x++) {
                green += pixel(screen, x, 10) == 0x00ff00 ? 1 : 0;
            }
            assertEquals(lengths[i], green);
        }
    }
}
