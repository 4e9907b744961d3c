import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The game as the canvas's loop runs it: a level started, frames run with a direction key held. */
public class GameLoopTest {

    /** A headless MicroEmulator device, so that images and fonts can be made outside the emulator. */
    static void startDevice() {
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            // The display is built from the context itself, so it is made in a field initializer,
            // while the anonymous context is being constructed.
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return GameLoopTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Images and fonts need this device set up, so every test that paints or creates an Image
        // calls startDevice first.
        new Common(context).initParams(new ArrayList(),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** Runs count frames as the canvas's loop does: the frame time, the update, the paint into g. */
    static void runFrames(Graphics g, int count) {
        // Each frame keeps the canvas's order: the frame time first, then the update, then the
        // paint of what the update left.
        for (int frame = 0; frame < count; frame++) {
            GameCanvas.tick(GameCanvas.FRAME_MS);
            Game.update();
            // GameCanvas.graphics is set to the same g before each paint, as the canvas sets it,
            // so painting through either one reaches the test's image.
            GameCanvas.graphics = g;
            Game.paint(g);
        }
    }

    @Test
    public void framesMoveThePlayerByTheHeldKeyAndTheObjectsAct() {
        startDevice();
        Graphics g = Image.createImage(240, 320).getGraphics();
        Game.start();
        int startX = Game.player.posX;
        // The states are taken before any frame runs, so the comparison covers all 20 frames.
        int[] states = new int[Game.objectCount];
        for (int i = 0; i < Game.objectCount; i++) {
            states[i] = Game.objects[i].state;
        }
        // Key -4 is held as the right key; the first assertion expects the player to move right.
        Game.onKeyDown(-4);
        runFrames(g, 20);
        Game.onKeyUp(-4);
        assertTrue("the player moves right", Game.player.posX > startX);
        boolean changed = false;
        for (int i = 0; i < states.length; i++) {
            // The player is left out because its own state changes while it walks; only the other
            // objects count.
            changed |= Game.objects[i] != Game.player && Game.objects[i].state != states[i];
        }
        assertTrue("an object changes its state", changed);
    }

    /**
     * Up against a wall with the left walled off, the player finds no way round: the open ground
     * above, past the wall on the right (level 80), is no slide to take.
     */
    @Test
    public void upAgainstAWallThePlayerTakesNoSlideThroughTheWallOnTheRight() {
        startDevice();
        Graphics g = Image.createImage(240, 320).getGraphics();
        Game.newGame();
        // startLevel returns false for a level it cannot start, so the assertion stops the test
        // there.
        assertTrue(Game.startLevel(80));
        int startX = Game.player.posX;
        Game.onKeyDown(-1);
        runFrames(g, 10);
        Game.onKeyUp(-1);
        // An unchanged posX means no sideways slide was taken, in either direction.
        assertEquals(startX, Game.player.posX);
    }

    /**
     * Walking up a side ladder (state 52) under a wall (level 81), the step that takes the top of
     * the feet box into the wall stops the climb. The ladder walk's animation id is hidden, which
     * leaves its feet box empty, so the step is taken with animation 0's box.
     */
    @Test
    public void walkingUpASideLadderStopsUnderAWall() {
        startDevice();
        Graphics g = Image.createImage(240, 320).getGraphics();
        Game.newGame();
        assertTrue(Game.startLevel(81));
        Game.onKeyDown(-1);
        runFrames(g, 3);
        Game.onKeyUp(-1);
        // After three frames with Up held, the player is in the ladder walk state.
        assertEquals(52, Game.player.state);
        // Animation 0 is played so that the feet box is not empty when the step is taken.
        Game.player.playAnim(0, 1);
        // Positions are 8.8 fixed point, so -1280 is a step of 5 pixels up (1280 / 256 = 5).
        Game.player.dy = -1280;
        Game.player.updatePosition();
        // A zeroed dy shows that the climb was stopped.
        assertEquals(0, Game.player.dy);
    }
}
