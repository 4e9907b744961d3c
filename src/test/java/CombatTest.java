import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Combat as the canvas's loop runs it: the player's shots, an enemy's shot, the special. */
public class CombatTest {

    private static Graphics graphics;

    /** Starts a new game on level index and returns its object of the given type. */
    private static LevelMap start(int index, int type) {
        GameLoopTest.startDevice();
        graphics = Image.createImage(240, 320).getGraphics();
        Game.newGame();
        assertTrue(Game.startLevel(index));
        for (int i = 0; i < Game.objectCount; i++) {
            if (Game.objects[i].type == type) {
                return Game.objects[i];
            }
        }
        throw new AssertionError("level " + index + " holds no type " + type);
    }

    /** Runs frames as the canvas does, with keyCode held through the first held of them. */
    private static void run(int frames, int keyCode, int held) {
        if (held > 0) {
            Game.onKeyDown(keyCode);
        }
        GameLoopTest.runFrames(graphics, Math.min(held, frames));
        if (held < frames) {
            Game.onKeyUp(keyCode);
            GameLoopTest.runFrames(graphics, frames - held);
        }
    }

    @Test
    public void theFireKeysShotKillsTheEnemyWhichScoresAndLiesAsACorpse() {
        LevelMap enemy = start(20, 1);
        run(5, 0, 0);
        run(20, '5', 6);
        assertTrue("the shot kills the enemy", LevelMap.isDepleted(enemy));
        assertEquals(Game.KILL_SCORE, Game.score);
        run(10, 0, 0);
        boolean inWorld = false;
        for (int i = 0; i < Game.objectCount; i++) {
            inWorld |= Game.objects[i] == enemy;
        }
        assertTrue("the corpse stays in the world a while", inWorld);
    }

    @Test
    public void aType22KilledScoresOnceAndItsSparksFlyRoundIt() {
        LevelMap enemy = start(24, 22);
        run(5, 0, 0);
        run(40, '5', 6);
        assertTrue("the shot kills the type 22", LevelMap.isDepleted(enemy));
        run(40, 0, 0);
        assertEquals(Game.KILL_SCORE, Game.score);
        assertEquals(1, Game.kills);
        int sparks = 0;
        for (int i = 0; i < Game.objectCount; i++) {
            LevelMap spark = Game.objects[i];
            if (spark.type == 22 && spark != enemy) {
                sparks++;
                assertTrue("a spark by the unit", Game.distance(spark, enemy) < 40);
            }
        }
        assertEquals(4, sparks);
    }

    @Test
    public void anEnemysShotHurtsThePlayer() {
        start(21, 12);
        int health = Game.player.params[3];
        run(80, 0, 0);
        assertTrue("the player loses health", Game.player.params[3] < health);
    }

    @Test
    public void aType41JumpsAfterThePlayerWhoRunsOffAndItsLandingHurts() {
        start(23, 41);
        int health = Game.player.params[3];
        run(200, 0, 0);
        run(100, -3, 20);
        assertTrue("the landing hurts the player", Game.player.params[3] < health);
    }

    @Test
    public void aType41DownToTwoThirdsHealthSwingsOnTheVineAsLongAsItsAnimation() {
        LevelMap enemy = start(23, 41);
        enemy.params[1] = 90;
        enemy.params[2] = 150;
        int swing = 0;
        for (int frame = 0; frame < 200 && (swing == 0 || enemy.state == 21); frame++) {
            run(1, 0, 0);
            swing += enemy.state == 21 ? 1 : 0;
        }
        // its animation lasts 740 ms, 19 game frames of 40 ms, where totalLength() counts 740
        assertEquals(21, swing);
    }

    @Test
    public void theSpecialsAirStrikeHurtsTheTarget() {
        LevelMap enemy = start(20, 1);
        int health = enemy.params[2];
        run(5, 0, 0);
        run(20, '0', 1);
        assertTrue("the strike hurts the enemy", enemy.params[2] < health);
    }

    @Test
    public void aType41StaggeredInItsJumpWaitsBeforeJumpingAgain() {
        LevelMap enemy = start(23, 41);
        run(200, 0, 0);
        run(20, -3, 20);
        for (int frame = 0; frame < 100 && enemy.state != 5; frame++) {
            run(1, 0, 0);
        }
        assertEquals("in mid-jump", 5, enemy.state);
        // a weapon whose hitTable value is 0 (slot 8) staggers it
        Game.player.selectSlot(8);
        enemy.handleStrike(1, 0);
        Game.player.selectSlot(0);
        assertEquals(7, enemy.state);
        boolean jumped = false;
        for (int frame = 0; frame < 100; frame++) {
            run(1, 0, 0);
            jumped |= enemy.state == 4;
        }
        assertTrue("the jump stays on its cooldown", !jumped);
    }

    @Test
    public void aDeathEffectWithOnlyItsExtraActorMakesThatActor() {
        start(20, 1);
        int objects = Game.objectCount;
        // flag2 without flag3: the kind-16 actor and no main one
        LevelMap.spawnEffect(35, 200 << 8, 200 << 8, -1, false, false, true, false, null);
        assertEquals(objects + 1, Game.objectCount);
        assertEquals(16, Game.objects[objects].params[0]);
    }
}
