/*
 * Drives the dialog box through the game's real frame loop and key handlers. The first test plays
 * level 40's text: a box of three pages that waits for the 5 key, and a bubble over the speaker
 * that closes by itself. The second test swaps text 1 for a long string and opens a box by hand.
 * It checks that the box pages and closes without any key, and that the listener is never called.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Level 40's text objects open the dialog box (pages 1 to 3) and a bubble over the decoration
 * (pages 4 and 5) through the world's own loop.
 */
public class DialogTest {

    /**
     * The key code of '5', the key that turns a page.
     */
    private static final int KEY_5 = 53;

    private static Graphics g;

    /**
     * Down and up each get a frame of their own, so the game sees a full press and release before
     * the next call.
     */
    private static void press() {
        Game.onKeyDown(KEY_5);
        GameLoopTest.runFrames(g, 1);
        Game.onKeyUp(KEY_5);
        GameLoopTest.runFrames(g, 1);
    }

    @Test
    public void theLevelsTextOpensTheBoxThatPagesByKeyAndClosesAfterItsLastPage() {
        GameLoopTest.startDevice();
        g = Image.createImage(240, 320).getGraphics();
        Game.newGame();
        Game.startLevel(40);
        LevelMap speaker = Game.findObject(5);
        GameLoopTest.runFrames(g, 10);
        // Ten frames are enough for the level's text objects to open the box; the same object is
        // held so it can still be checked after Game.dialog lets it go.
        LevelCursor box = Game.dialog;
        assertNotNull("the box opens", box);
        assertNotNull("the bubble opens over its object", speaker.speechBubble);
        GameLoopTest.runFrames(g, 100);
        assertTrue("the box waits for a key", box.isActive() && Game.dialog == box);
        assertNull("the bubble closes after its pages", speaker.speechBubble);
        press();
        press();
        assertTrue("pages 2 and 3 wait for a key", box.isActive());
        press();
        assertTrue("the last page's key closes it", !box.isActive());
        GameLoopTest.runFrames(g, 10);
        assertNull("the box slides out and goes", Game.dialog);
    }

    @Test
    public void aBoxWithAShortDelayAndManyLinesPagesByItselfAndTellsTheListenerNothing() throws Exception {
        GameLoopTest.startDevice();
        g = Image.createImage(240, 320).getGraphics();
        Game.newGame();
        Game.startLevel(0);
        // Text 1 is fetched once before the private texts array is read, then patched, and it is
        // put back in the finally block so later tests see the game's own text.
        Game.getText(1);
        java.lang.reflect.Field field = Game.class.getDeclaredField("texts");
        field.setAccessible(true);
        String[] texts = (String[]) field.get(null);
        String old = texts[1];
        texts[1] = "a long page of text that the dialog box wraps into many lines of words, "
                + "so that it takes several two line steps to show all of it before it closes";
        final int[] heard = new int[2];
        Game.dialogListener = new Game.DialogListener() {
            public void onOpen() { heard[0]++; }
            public void onClose() { heard[1]++; }
        };
        try {
            LevelCursor box = new LevelCursor();
            box.open(null, Game.fonts[5], false, 1, 1, 1);
            // Setting Game.dialog directly skips any open notice, which is why the listener must
            // hear neither an open nor a close.
            Game.dialog = box;
            GameLoopTest.runFrames(g, 60);
            assertNull("it pages and closes by itself", Game.dialog);
            assertTrue("the listener hears no close without an open", heard[0] == 0 && heard[1] == 0);
        } finally {
            // Restores shared static state, because every test in the run uses the same Game
            // class.
            texts[1] = old;
            Game.dialogListener = null;
        }
    }
}
