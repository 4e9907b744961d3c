/*
 * Drives a Sprite over a sheet parsed from text. It checks how advance steps through frames by
 * their durations, how a loop count ends an animation or repeats it forever, and that every sheet
 * id loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {

    /** A sheet whose animation 0 has frames of 100, 50 and 30 ms. */
    private static Sprite sprite() {
        TextRenderer sheet = new TextRenderer();
        // Animation 0's three frames add up to 180 ms, one full play.
        sheet.parse("sheet 5\ncell -8 -24 16 24\nanim 0:100 0:50 0:30\nrepeat 2\n", 5);
        return new Sprite(sheet, 0, 0);
    }

    @Test
    public void loopsCountPlaysAndBelowZeroLoopsForEver() {
        Sprite sprite = sprite();
        sprite.play(0, 2);
        sprite.advance(179);
        // 179 plus 1 ms ends the first of two plays, so the animation starts again at frame 0
        // rather than finishing.
        sprite.advance(1);
        assertFalse(sprite.isFinished());
        assertEquals(0, sprite.getFrame());
        // A second 180 ms ends the second play.
        sprite.advance(180);
        assertTrue(sprite.isFinished());

        sprite.play(1, -1);
        sprite.advance(180 * 10 + 120);
        // With a negative loop count the animation never finishes, however long it runs.
        assertFalse(sprite.isFinished());
        assertEquals(1, sprite.getFrame());
    }

    @Test
    public void settingTheRunningAnimationAgainDoesNotRestartIt() {
        Sprite sprite = sprite();
        sprite.setAnimation(0, -1);
        // 120 ms is past frame 0's 100 ms, so the sprite is in frame 1, and setting the same
        // animation again keeps it there.
        sprite.advance(120);
        sprite.setAnimation(0, -1);
        assertEquals(1, sprite.getFrame());
        sprite.setAnimation(1, -1);
        assertEquals(0, sprite.getFrame());
    }

    @Test
    public void everySheetIdLoadsWithItsAnimations() {
        // Every id below SHEET_COUNT loads a sheet of 512 animations, and the last one, 511, has a
        // positive duration on frame 3.
        for (int id = 0; id < TextRenderer.SHEET_COUNT; id++) {
            TextRenderer sheet = TextRenderer.load(id);
            assertEquals(512, sheet.animationCount());
            assertTrue(sheet.getFrameDuration(511, 3) > 0);
        }
    }
}
