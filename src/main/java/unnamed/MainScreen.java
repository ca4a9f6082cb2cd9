package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The start: the game screen, with its board loaded by a request; a soft key opens the menu.
 */
public final class MainScreen extends EngineCanvas {

    public MainScreen(Main main) {
        super(main, new Game());
        // The whole display: Window lays boxes out in a 240 x 299 area, more than a normal canvas has.
        setFullScreenMode(true);
        // This must run before entry 0 is read below, or the lookup yields null and unboxing it
        // throws.
        loadConfig();
        Game game = (Game) getRootScreen();
        // Setting 0 turns the monsters' HP bars and damage numbers on.
        game.showBars = ((Integer) this.sharedTable.get(new Integer(0))).intValue() != 0;
        // The request's own screen shows while the board loads; its answer comes back through
        // onRequest.
        showScreen(game, new Request(0, game));
    }

    public void onRequest(Gfx screen, Request response, Throwable error) {
        if (error != null) {
            // On failure no sprites are added, so player stays null and the arrows move nothing.
            setScreen(null, new MessageBox(1, "Error", error.toString()), false);
            return;
        }
        Game game = (Game) screen;
        // Board entries 0 and 1 are the player's and the monster's sprite data: byte 0 is the
        // standing animation, byte 15 the HP.
        for (int i = 0; i < 2; i++) {
            AnimatedSprite s = new AnimatedSprite(game, i, (byte[]) response.table.get(new Integer(i)));
            s.setImages(response.image, response.frames, response.animations);
            // spriteData[15] is a signed byte, so the HP read here lies in -128 to 127.
            s.maxHp = s.hp = s.spriteData[15];
            s.defaultAnim = s.spriteData[0];
            // Stands in its default animation, repeating it.
            s.resetAnim();
            if (i == 0) {
                game.player = s;
            }
            game.sprites.addElement(s);
        }
    }

    public void drawScreen(Graphics g, Gfx screen) {
        // A window is drawn over the screen below it.
        if (screen instanceof Window) {
            getPreviousScreen(screen).paint(g, false);
        }
        screen.paint(g, true);
    }

    public void onKeyAction(int keyCode, int gameAction, Gfx screen) {
        if (!(screen instanceof Game)) {
            return;
        }
        Game game = (Game) screen;
        AnimatedSprite player = game.player;
        // Actions 3 and 4 are what the canvas passes for the -21 and -22 soft keys.
        if (gameAction == 3 || gameAction == 4) {
            setScreen(null, new MessageBox(2, "Menu", "Arrows walk one tile, FIRE hits the monster.", new String[] { "Close", "Exit" }), false);
        } else if (gameAction == FIRE) {
            for (int i = 0; i < game.sprites.size(); i++) {
                AnimatedSprite s = (AnimatedSprite) game.sprites.elementAt(i);
                // takeDamage with a negative amount lowers hp. Every sprite with HP is hit, the
                // player's too if it has any.
                if (s.maxHp > 0) {
                    s.takeDamage(-10, 0xff4040);
                }
            }
        } else if (player != null && player.isIdle()) {
            // A game action is a single direction, so at most one of dx and dy is nonzero.
            int dx = (gameAction == RIGHT ? 1 : 0) - (gameAction == LEFT ? 1 : 0);
            int dy = (gameAction == DOWN ? 1 : 0) - (gameAction == UP ? 1 : 0);
            if (dx != 0 || dy != 0) {
                // Animation 1 walks; bit 128 mirrors it for a walk to the left.
                player.moveTo(dx < 0 ? 129 : 1, (player.x >> 8) + dx, (player.y >> 8) + dy);
            }
        }
    }

    public void onMenu(Gfx screen, int menu, Object arg) {
        // The box is removed whatever option was chosen.
        removeScreen(screen);
        // Option 1 of the menu box (id 2) is Exit.
        if (screen.id == 2 && menu == 1) {
            stop();
        }
    }

    public int getDelay(Gfx screen) {
        // 40 ms a frame, 25 frames a second, on every screen.
        return 40;
    }

    public void logError(String context, Gfx screen, String message, Throwable error, boolean severe) {
        System.err.println(context + " on " + screen + ": " + message + ", " + error);
        // error must not be null here.
        error.printStackTrace();
    }
}
