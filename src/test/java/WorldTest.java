import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Jobs of the world as the canvas's loop runs them, each on a level of its own (70 to 76, 57). */
public class WorldTest {

    private static Image screen;

    private static void start(int level) {
        GameLoopTest.startDevice();
        screen = Image.createImage(240, 320);
        Game.gameMode = Game.STORY;
        Game.newGame();
        assertTrue(Game.startLevel(level));
    }

    private static void frame() {
        GameLoopTest.runFrames(screen.getGraphics(), 1);
    }

    /** The frame's pixel at x, y of the view, moved as the frame was by any screen shake. */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reading at the view point plus the shake offset finds the pixel where this frame drew
        // it.
        screen.getRGB(rgb, 0, 1, x + Game.shakeX, y + Game.shakeY, 1, 1);
        // The alpha byte is masked off, so only the colour is compared.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * The enemy's blows (60) take the player from 100 down to death; a death costs a life and
     * starts the level again, and with no life left the game is over.
     */
    @Test
    public void enemyHurtsThePlayerToDeathThenALifeGoesOrTheGameEnds() {
        start(71);
        boolean hurt = false;
        // The loop stops as soon as a life is lost, or after 60 frames.
        for (int i = 0; i < 60 && Game.lives == Game.START_LIVES; i++) {
            frame();
            // params[3] is the player's health: one blow of 60 from 100 leaves 40.
            hurt |= Game.player.params[3] == 40;
        }
        assertTrue(hurt);
        assertEquals(Game.START_LIVES - 1, Game.lives);
        frame();
        // The frame after the death starts the level again, with full health.
        assertEquals(100, Game.player.params[3]);
        // With no lives left, the next death ends the game.
        Game.lives = 0;
        for (int i = 0; i < 60 && Game.gameState == Game.STATE_PLAY; i++) {
            frame();
        }
        assertEquals(Game.STATE_GAME_OVER, Game.gameState);
    }

    /**
     * Out of ammo, fire strikes for 30: the boss loses 30 health, a fifth of it goes to the rage,
     * and below three quarters of its health it drops what its loot source allows.
     */
    @Test
    public void strikeOnABossTakesHealthGivesRageAndDropsLoot() {
        start(70);
        // Current and reserve ammo are emptied, so fire strikes instead of shooting.
        Game.player.setCurrent(Game.player.getCurrentSlot(), 0);
        Game.player.setReserve(Game.player.getCurrentSlot(), 0);
        LevelMap boss = Game.findObject(1);
        Game.onKeyDown(-5);
        frame();
        Game.onKeyUp(-5);
        // The blow lands on the strike frame of the animation, frame 4 of the placeholder's eight.
        for (int i = 0; i < 20 && boss.params[2] == 100; i++) {
            frame();
        }
        // 100 - 30 = 70 health left.
        assertEquals(70, boss.params[2]);
        // A fifth of the 30 damage: 30 / 5 = 6 rage.
        assertEquals(6, Game.rage);
        // The drop is the last object, which shows that new objects are added at the end of the
        // array.
        LevelMap drop = Game.objects[Game.objectCount - 1];
        assertEquals(15, drop.type);
        assertEquals(0, drop.params[0]);
    }

    /**
     * A dodge up (Up tapped twice) paints the tinted player running over the screen's top edge,
     * also while a fire's hurt shakes the screen (level 76); the shake is random, so it runs often.
     */
    @Test
    public void aDodgeOverTheTopEdgePaintsItsFrames() {
        for (int run = 0; run < 20; run++) {
            start(76);
            // Up is tapped, released for a frame, then held again; the second press makes the
            // dodge.
            Game.onKeyDown(-1);
            frame();
            Game.onKeyUp(-1);
            frame();
            Game.onKeyDown(-1);
            GameLoopTest.runFrames(screen.getGraphics(), 20);
            Game.onKeyUp(-1);
            // A y below 0 means the player has run over the top edge.
            assertTrue(Game.player.posY < 0);
        }
    }

    /** A kind-1 drop taken makes the pickup effect (type 16), whose icon has no text to draw. */
    @Test
    public void aDropTakenPaintsItsPickupEffect() {
        start(73);
        Game.onKeyDown(-4);
        GameLoopTest.runFrames(screen.getGraphics(), 8);
        Game.onKeyUp(-4);
        assertEquals(16, Game.objects[Game.objectCount - 1].type);
    }

    /** Pickup code 67 sets the perk to PlayerActor's base score, 0: no perk. */
    @Test
    public void aCode67DropLeavesNoPerk() {
        start(73);
        // Key -3 is held for 8 frames to walk onto the code-67 drop.
        Game.onKeyDown(-3);
        GameLoopTest.runFrames(screen.getGraphics(), 8);
        Game.onKeyUp(-3);
        assertEquals(0, Game.player.getPerk());
    }

    /** Fire (type 11) hurts for 300, then again each time its cooldown of params[4] frames runs out. */
    @Test
    public void standingInFireHurtsEveryTenFrames() {
        start(74);
        frame();
        // The fire hurts at once: 30000 - 300 = 29700.
        assertEquals(29700, Game.player.params[3]);
        GameLoopTest.runFrames(screen.getGraphics(), 25);
        // 25 more frames bring two more hurts of 300, one every 10 frames: 29700 - 600 = 29100.
        assertEquals(29100, Game.player.params[3]);
    }

    /**
     * A frame draws the map, then the objects by depth whatever their order and place, then the
     * cells flagged 128 over them.
     */
    @Test
    public void frameDrawsMapThenObjectsByDepthThenCellsOverThem() {
        start(72);
        frame();
        assertEquals(0x4f5f4f, pixel(110, 110));
        assertEquals(0xffffff, pixel(152, 90));
        assertEquals(0xace55b, pixel(50, 60));
        assertEquals(0x4f5f4f, pixel(50, 50));
    }

    /** A cell drawn after an enemy of its sheet is drawn too, though the enemy disables the sheet. */
    @Test
    public void aCellDrawnAfterAnEnemyOfItsSheetShows() {
        start(75);
        frame();
        assertEquals(0x5b83e5, pixel(120, 90));
    }

    /**
     * An item's box is highlighted on the map: the fill, and the edges on the cells round it, top
     * and bottom of a wide box, left and right of a tall one.
     */
    @Test
    public void anItemsBoxIsHighlightedWithItsEdgesRoundIt() {
        start(57);
        frame();
        // cells 2 to 4 by 2 to 3
        assertEquals(4, Game.tileAt(3, 1));
        assertEquals(14, Game.tileAt(3, 3));
        assertEquals(5, Game.tileAt(3, 4));
        // cells 2 to 3 by 7 to 9
        assertEquals(6, Game.tileAt(1, 8));
        assertEquals(14, Game.tileAt(3, 8));
        assertEquals(7, Game.tileAt(4, 8));
    }
}
