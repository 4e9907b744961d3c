import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The HUD as the canvas's loop draws it. */
public class HudTest {

    /** Runs frames as the canvas does; returns the pixels of the HUD's top left corner. */
    private static int[] framesThenHud(int frames) {
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        GameLoopTest.runFrames(g, frames);
        int[] pixels = new int[120 * 14];
        screen.getRGB(pixels, 0, 120, 0, 0, 120, 14);
        return pixels;
    }

    @Test
    public void anEnemysHitChangesTheHud() {
        GameLoopTest.startDevice();
        Game.start();
        int[] before = framesThenHud(2);
        int health = Game.player.getHealth();
        LevelMap enemy = null;
        for (int i = 0; i < Game.objectCount; i++) {
            enemy = Game.objects[i].type == 1 ? Game.objects[i] : enemy;
        }
        enemy.interact(Game.player, 10, 0, 0, 0, 0);
        int[] after = framesThenHud(Game.SHAKE_FRAMES + 2);
        assertTrue("the hit takes health", Game.player.getHealth() < health);
        assertFalse("the HUD shows it", Arrays.equals(before, after));
    }
}
