/*
 * Loads level 0 after the sprite sheets and checks what Game takes from the level file: the map's
 * size in cells and in pixels, the object and obstacle counts, the player's start, and the objects
 * looked up by id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world part of Game: the level file. */
public class GameWorldTest {

    private static void loadLevel0() {
        Game.loadSheets();
        assertTrue(Game.loadLevel(0));
    }

    @Test
    public void levelFileGivesTheMapAndItsObjects() {
        loadLevel0();
        assertEquals(24, Game.mapColumns);
        assertEquals(32, Game.mapRows);
        // 24 columns by 32 rows at 480 by 640 pixels gives cells of 20 pixels.
        assertEquals(480, Game.mapBounds[2]);
        assertEquals(640, Game.mapBounds[3]);
        assertEquals(6, Game.objectCount);
        assertNotNull(Game.player);
        // Positions are fixed point with 8 fraction bits, so pixel 120 is 120 << 8.
        assertEquals(120 << 8, Game.player.posX);
        assertEquals(200 << 8, Game.player.posY);
        LevelMap enemy = Game.findObject(1);
        assertEquals(1, enemy.type);
        assertEquals(300 << 8, enemy.posY);
        assertEquals(4, Game.findObject(4).type);
        assertEquals(31, Game.findObject(5).type);
        // An id that no object has gives null.
        assertNull(Game.findObject(-1));
        assertEquals(1, Game.obstacleCount);
    }
}
