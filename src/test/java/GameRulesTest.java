import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules part of Game: the pool, items, counters, modes, texts and layouts. */
public class GameRulesTest {

    @Before
    public void newGame() {
        Game.gameMode = Game.STORY;
        Game.newGame();
    }

    @Test
    public void poolDrawsEachAddedEntryOnce() {
        Game.resetPool(4);
        int[] added = {3, 7, 7, 9};
        for (int i = 0; i < added.length; i++) {
            Game.addToPool(new Integer(added[i]));
        }
        int[] drawn = new int[10];
        for (int i = 0; i < added.length; i++) {
            drawn[((Integer) Game.pickFromPool()).intValue()]++;
        }
        assertEquals(1, drawn[3]);
        assertEquals(2, drawn[7]);
        assertEquals(1, drawn[9]);
        assertEquals(0, Game.poolSize());
        assertNull(Game.pickFromPool());
    }

    @Test
    public void itemsAddedThenUsedUpFreeTheirSlot() {
        Game.addItem(Game.POTION_SMALL, 2);
        Game.addItem(Game.POTION_SMALL, -1);
        assertEquals(1, Game.getItemCount(Game.POTION_SMALL));
        Game.addItem(Game.POTION_SMALL, -1);
        assertEquals(0, Game.getItemCount(Game.POTION_SMALL));
        assertEquals(-1, Game.inventory.indexOfItem(Game.POTION_SMALL));
        // Taking what is not carried takes no slot.
        Game.addItem(Game.REVIVE_SMALL, -1);
        assertEquals(-1, Game.inventory.indexOfItem(Game.REVIVE_SMALL));
        for (int kind = 0; kind < Game.Inventory.SLOTS; kind++) {
            Game.addItem(kind, 1);
        }
        assertFalse(Game.inventory.allowsBonusDrop());
        Game.addItem(Game.Inventory.SLOTS, 1);
        assertEquals(0, Game.getItemCount(Game.Inventory.SLOTS));
    }

    @Test
    public void killsWavesAndScoreAddUpUntilANewGame() {
        Game.onUnitKilled(null);
        Game.onUnitKilled(null);
        Game.onWaveCleared();
        Game.addScore(-1000);
        assertEquals(2, Game.kills);
        assertEquals(1, Game.wavesCleared);
        assertEquals(0, Game.score);
        Game.addScore(250);
        Game.clearAll();
        assertEquals(0, Game.kills);
        assertEquals(0, Game.score);
    }

    @Test
    public void timedGameEndsWhenItsClockRunsOut() {
        Game.gameMode = Game.TIMED;
        Game.newGame();
        Game.addTime(-(Game.TIME_LIMIT - 100));
        Game.paused = true;
        Game.updateRules(200);
        assertEquals(Game.STATE_PLAY, Game.gameState);
        Game.paused = false;
        Game.updateRules(200);
        assertEquals(0, Game.time);
        assertEquals(Game.STATE_GAME_OVER, Game.gameState);
        assertTrue(Game.isTimedMode());
        assertFalse(Game.isStoryMode());
    }

    @Test
    public void textsAndLayoutsComeFromTheirResources() {
        assertEquals("Text 12", Game.textKey(12));
        assertEquals("Game over", Game.getText(Game.TEXT_GAME_OVER));
        assertEquals("", Game.getText(-1));
        assertEquals(318, Game.layoutValue(15, 3, Game.PART_Y));
        assertEquals(216, Game.layoutValue(15, 5, Game.PART_W));
        assertEquals(32, Game.animId(13, 4));
        assertEquals(0, Game.layoutValue(13, 99, Game.PART_ANIM));
    }
}
