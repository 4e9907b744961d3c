import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rest of Game: the enemies' target. */
public class GameRestTest {

    @Test
    public void enemyGoesForTheNearerTargetOnItsLayer() {
        Game.loadSheets();
        assertTrue(Game.loadLevel(0));
        LevelMap enemy = Game.findObject(1);
        LevelMap companion = Game.findObject(4);
        // 1536 is 512 + 1024, so both flags are cleared on both objects and they share a layer.
        enemy.flags &= ~1536;
        companion.flags &= ~1536;
        companion.posX = enemy.posX;
        // The companion is placed 5 pixels below the enemy, in 8.8 fixed point.
        companion.posY = enemy.posY + (5 << 8);
        Game.companion = companion;
        assertSame(companion, Game.findTarget(enemy));
        // on the upper floor (flag 512) the companion is out of the enemy's reach
        companion.flags |= 512;
        assertSame(Game.player, Game.findTarget(enemy));
        // Game.companion is static, so it is cleared to keep it out of later tests.
        Game.companion = null;
    }
}
