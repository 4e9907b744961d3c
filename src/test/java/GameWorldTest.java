import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world part of Game: the level file, the map readers, the view and the key state. */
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
        assertEquals(480, Game.mapBounds[2]);
        assertEquals(640, Game.mapBounds[3]);
        assertEquals(6, Game.objectCount);
        assertNotNull(Game.player);
        assertEquals(120 << 8, Game.player.posX);
        assertEquals(200 << 8, Game.player.posY);
        LevelMap enemy = Game.findObject(1);
        assertEquals(1, enemy.type);
        assertEquals(300 << 8, enemy.posY);
        assertEquals(4, Game.findObject(4).type);
        assertEquals(31, Game.findObject(5).type);
        assertNull(Game.findObject(-1));
        assertEquals(1, Game.obstacleCount);
    }

    @Test
    public void collisionReadersAndConversionsOnTheLevelMap() {
        loadLevel0();
        // cell (4, 8) is ground drawn over the objects; its pixels run 80..99, 160..179
        assertEquals(Game.TILE_GROUND, Game.tileAt(4, 8));
        assertEquals(Game.FLAG_FRONT, Game.getTileFlags(4, 8));
        assertEquals(Game.TILE_GROUND | Game.FLAG_FRONT, Game.collisionAt(99, 179));
        assertEquals(Game.TILE_GROUND, Game.tileTypeAt(99, 179));
        assertEquals(Game.TILE_WALL, Game.tileTypeAt(100, 240));
        // off the map is wall, also just left of pixel 0
        assertEquals(Game.TILE_WALL, Game.collisionAt(-1, 100));
        assertEquals(Game.TILE_WALL, Game.tileAt(24, 5));

        Game.setMapCell(4, 8, Game.TILE_WALL);
        assertEquals(Game.TILE_WALL | Game.FLAG_FRONT, Game.collisionAt(85, 165));
        assertTrue(Game.isBlocked(new int[] {85 << 8, 165 << 8, 95 << 8, 175 << 8}));

        // the view stops at the map's far corner
        Game.scrollTo(1000, 1000);
        assertEquals(480 - 240, Game.cameraX);
        assertEquals(640 - 320, Game.cameraY);
        Game.scrollTo(100, 50);
        assertEquals(50, Game.toScreenX(150 << 8));
        assertEquals(-10, Game.toScreenY(40 << 8));
        assertEquals(5 * 20 + 10 - 100, Game.tileToScreenX(5));
        assertEquals(110, Game.toTileX(10));
        assertTrue(Game.isOffscreen(new int[] {0, 0, 99 << 8, 49 << 8}));
        assertFalse(Game.isOffscreen(new int[] {0, 0, 101 << 8, 51 << 8}));
    }

    @Test
    public void keyStateAcrossPressHoldAndRelease() {
        Game.clearKeys();
        Game.onKeyDown('5');
        // a press counts from the next frame on
        assertFalse(Game.isKeyPressed(Game.KEY_NUM5));
        Game.updateInput();
        assertTrue(Game.isKeyPressed(Game.KEY_NUM5 | Game.KEY_FIRE));
        assertTrue(Game.isKeyDown(Game.mapKey(Game.KEY_NUM5)));
        Game.updateInput();
        assertFalse(Game.isKeyPressed(Game.KEY_NUM5));
        assertTrue(Game.isKeyDown(Game.KEY_NUM5));
        Game.onKeyUp('5');
        assertFalse(Game.isKeyDown(Game.KEY_NUM5));
        Game.updateInput();
        assertTrue(Game.keyReleased(Game.KEY_NUM5));

        // the left game action, tapped twice at once, is one key of the "any left" mask 4242
        Game.onKeyDown(-3);
        Game.onKeyUp(-3);
        Game.onKeyDown(-3);
        Game.updateInput();
        assertTrue(Game.isKeyDown(4242));
        assertTrue(Game.isKeyDoubleTapped(4242));
        assertEquals(2, Game.getTapCount(12));
        Game.consumeKey(Game.KEY_LEFT);
        assertFalse(Game.isKeyPressed(Game.KEY_LEFT));
        Game.releaseKey(Game.KEY_LEFT);
        assertFalse(Game.isKeyDown(Game.KEY_LEFT));
    }
}
