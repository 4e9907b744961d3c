import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rest of Game: the command keys, the enemies' target and the kinds drawn with a sheet. */
public class GameRestTest {

    @Test
    public void firePressAnswersThePromptOnce() {
        Game.clearKeys();
        Game.setInputState(Game.idleState);
        assertEquals(Game.NO_KEY, Game.inputKey);
        Game.onKeyDown(-5);
        Game.updateInput();
        Game.fireInput();
        assertEquals(0, Game.inputKey);
        // the press was used up by the prompt
        assertFalse(Game.canSpend(Game.KEY_FIRE));
    }

    @Test
    public void enemyGoesForTheNearerTargetOnItsLayer() {
        Game.loadSheets();
        assertTrue(Game.loadLevel(0));
        LevelMap enemy = Game.findObject(1);
        LevelMap companion = Game.findObject(4);
        enemy.flags &= ~1536;
        companion.flags &= ~1536;
        companion.posX = enemy.posX;
        companion.posY = enemy.posY + (5 << 8);
        Game.companion = companion;
        assertSame(companion, Game.findTarget(enemy));
        // on the upper floor (flag 512) the companion is out of the enemy's reach
        companion.flags |= 512;
        assertSame(Game.player, Game.findTarget(enemy));
        Game.companion = null;
    }

    @Test
    public void randomItemPicksOnlyKindsDrawnWithTheSheet() {
        int[] saved = Game.objectSpriteIds;
        Game.objectSpriteIds = new int[] {6, 2, 6};
        int kind = Game.randomItem(6);
        assertTrue(kind == 0 || kind == 2);
        assertEquals(-1, Game.randomItem(9));
        Game.objectSpriteIds = saved;
    }
}
