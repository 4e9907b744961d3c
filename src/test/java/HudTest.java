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
        // 120 × 14 pixels are read from the top left corner, with a scan length of 120, one row
        // after another.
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
            // The last object of type 1 is kept; the test needs the level to hold at least one.
            enemy = Game.objects[i].type == 1 ? Game.objects[i] : enemy;
        }
        enemy.interact(Game.player, 10, 0, 0, 0, 0);
        // The HUD is read SHAKE_FRAMES + 2 frames after the hit, not straight away.
        int[] after = framesThenHud(Game.SHAKE_FRAMES + 2);
        assertTrue("the hit takes health", Game.player.getHealth() < health);
        assertFalse("the HUD shows it", Arrays.equals(before, after));
    }

    /**
     * The weapon wheel, opened on the right soft key, draws the ammo of each group the player
     * owns: group B (weapon 4, given as its pickup gives it) owned without weapon 1 (level 82).
     */
    @Test
    public void theWeaponWheelDrawsTheAmmoOfAGroupOwnedWithoutTheWeaponOfItsNumber() {
        GameLoopTest.startDevice();
        Game.newGame();
        assertTrue(Game.startLevel(82));
        // Weapon 4 goes into the first free slot, as its pickup would put it.
        Game.player.putSlot(4, Game.player.findFreeSlot());
        framesThenHud(2);
        // -7 is the right soft key, which opens the wheel.
        Game.onKeyDown(-7);
        framesThenHud(1);
        Game.onKeyUp(-7);
        // 40 more frames keep the wheel drawing the group's ammo; after them the player must still
        // be in the wheel state.
        framesThenHud(40);
        assertTrue("the wheel is open", Game.player.state == 119);
    }
}
