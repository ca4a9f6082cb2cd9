/*
 * Runs the real MIDlet in the emulator and checks the started game: the loaded board, walking and
 * hitting, the menu soft key, and the error box for a board whose sheet image is missing.
 */
package unnamed;

import static org.junit.Assert.*;

import core.ScreenManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    /**
     * Returns whichever of the two sprites is not the player, since Game.paint reorders the
     * sprites by depth.
     */
    private static AnimatedSprite monster(Game game) {
        AnimatedSprite s = (AnimatedSprite) game.sprites.elementAt(0);
        return s == game.player ? (AnimatedSprite) game.sprites.elementAt(1) : s;
    }

    @Test
    public void startShowsTheGameWithTheBoardItLoaded() throws Exception {
        MainScreen main = Host.start();
        assertSame(main, Display.getDisplay(ScreenManager.midlet).getCurrent());
        Game game = (Game) main.getRootScreen();
        // The board request was answered and its screen has left the stack.
        assertTrue(main.screenStack.isEmpty());
        assertSame(game, Host.field(main, "currentScreen"));
        // Setting 0 is nonzero after loadConfig, so the bars are on.
        assertTrue(game.showBars);
        assertEquals(2, game.sprites.size());
        assertNotNull(game.player.image);
        // The monster's HP comes from byte 15 of its sprite data.
        assertEquals(40, monster(game).maxHp);
    }

    @Test
    public void arrowWalksThePlayerOneTileAndFireHitsTheMonster() throws Exception {
        MainScreen main = Host.start();
        Game game = (Game) main.getRootScreen();
        AnimatedSprite player = game.player;
        int x = player.x;
        int y = player.y;
        main.keyPressed(main.getKeyCode(Canvas.RIGHT));
        // 256 is one tile with 8 fraction bits; the wait lasts up to three seconds.
        for (int i = 0; i < 60 && !(player.isIdle() && player.x == x + 256); i++) {
            Thread.sleep(50);
        }
        assertEquals(x + 256, player.x);
        assertEquals(y, player.y);
        int hp = monster(game).hp;
        main.keyPressed(main.getKeyCode(Canvas.FIRE));
        // FIRE deals 10 to every sprite with a maxHp above 0.
        assertEquals(hp - 10, monster(game).hp);
    }

    @Test
    public void softKeyOpensTheMenuAndCloseClosesIt() throws Exception {
        MainScreen main = Host.start();
        Game game = (Game) main.getRootScreen();
        int x = game.player.x;
        main.keyPressed(-21);
        MessageBox menu = (MessageBox) Host.field(main, "currentScreen");
        // The -21 soft key opens the menu box, id 2.
        assertEquals(2, menu.id);
        // Left and right now move the selection, not the player.
        main.keyPressed(main.getKeyCode(Canvas.RIGHT));
        assertEquals(1, menu.selected);
        main.keyPressed(main.getKeyCode(Canvas.LEFT));
        // Back on Close, FIRE removes the box, and the player has not moved.
        main.keyPressed(main.getKeyCode(Canvas.FIRE));
        assertSame(game, Host.field(main, "currentScreen"));
        assertTrue(main.screenStack.isEmpty());
        assertEquals(x, game.player.x);
    }

    @Test
    public void boardNamingAMissingImageShowsABoxNamingIt() throws Exception {
        MainScreen main = Host.start();
        Game game = (Game) main.getRootScreen();
        // Board 1 (/31) names sheet image 9, which no file holds.
        main.showScreen(game, new Request(1, game));
        Object shown = null;
        for (int i = 0; i < 60 && !((shown = Host.field(main, "currentScreen")) instanceof MessageBox); i++) {
            Thread.sleep(50);
        }
        // /49 is how Request.run prints type 4, the sheet image, with file 9.
        assertTrue(((MessageBox) shown).text.indexOf("/49") >= 0);
        // The stack holds the game under the box.
        assertEquals(1, main.screenStack.size());
        main.keyPressed(main.getKeyCode(Canvas.FIRE));
        assertSame(game, Host.field(main, "currentScreen"));
    }
}
