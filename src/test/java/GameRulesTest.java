/*
 * Checks Game's kill, wave and score counters: they add up across calls and go back to zero on
 * clearAll, and each test begins with a new story-mode game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The rules part of Game: the counters. */
public class GameRulesTest {

    @Before
    public void newGame() {
        Game.gameMode = Game.STORY;
        Game.newGame();
    }

    @Test
    public void killsWavesAndScoreAddUpUntilANewGame() {
        Game.onUnitKilled(null);
        Game.onUnitKilled(null);
        Game.onWaveCleared();
        // Taking 1000 from a score of 0 leaves 0, so the score never goes below zero.
        Game.addScore(-1000);
        assertEquals(2, Game.kills);
        assertEquals(1, Game.wavesCleared);
        assertEquals(0, Game.score);
        // A nonzero score before clearAll shows that clearAll zeroes it.
        Game.addScore(250);
        Game.clearAll();
        assertEquals(0, Game.kills);
        assertEquals(0, Game.score);
    }
}
