/*
 * Starts levels built around zones and runs frames through the game loop, checking what each zone
 * does. A trigger activates its target, a pit takes the player in and then ends the game, a ride
 * zone mounts the player until another sets them down, and scroll zones hold the player back.
 * start sets up a new game on the given level, and runFrames paints each frame into a fresh 240 by
 * 320 image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Zones through the world's loop: each acts on the box that the world gives it from its params. */
public class ZoneTest {

    private static void start(int level) {
        GameLoopTest.startDevice();
        Game.newGame();
        assertTrue(Game.startLevel(level));
    }

    private static void runFrames(int count) {
        GameLoopTest.runFrames(Image.createImage(240, 320).getGraphics(), count);
    }

    @Test
    public void aTriggerRoundThePlayerSwitchesItsTargetOn() {
        start(10);
        LevelMap target = Game.findObject(7);
        assertFalse(target.isActivated());
        runFrames(2);
        assertTrue(target.isActivated());
    }

    @Test
    public void aPitTakesThePlayerInAndAFallPastItsLimitEndsTheGame() {
        start(11);
        runFrames(5);
        // Within five frames the pit has put the player in state 21, and a further 20 frames of
        // falling end the game.
        assertEquals(21, Game.player.state);
        runFrames(20);
        assertEquals(Game.STATE_GAME_OVER, Game.gameState);
    }

    @Test
    public void aRideZoneMountsThePlayerWhoRidesTheLaneToTheZoneThatSetsItDown() {
        start(22);
        runFrames(2);
        assertTrue(Game.player.isRiding());
        // The character '6' is passed as the key code and held for 60 frames, long enough to reach
        // x 200.
        Game.onKeyDown('6');
        runFrames(60);
        Game.onKeyUp('6');
        // posX >> 8 turns the fixed-point position back into pixels.
        assertTrue("rode down the lane", Game.player.posX >> 8 >= 200);
        assertFalse(Game.player.isRiding());
    }

    @Test
    public void aScrollZoneLeftBehindLetsTheNextOneHoldThePlayer() {
        // level 56: scroll zones at x 100 and 700, each a left limit once the player is past it
        start(56);
        // -4 moves the player right, as GameLoopTest shows, past the first zone; holding -3
        // afterwards walks back until the second zone's limit stops the player.
        Game.onKeyDown(-4);
        runFrames(100);
        Game.onKeyUp(-4);
        Game.onKeyDown(-3);
        runFrames(100);
        Game.onKeyUp(-3);
        assertTrue("held at the second zone", Game.player.posX >> 8 >= 700);
    }
}
