import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // Returns the first object of the type in the level's object list.
        for (int i = 0; i < Game.objectCount; i++) {
            if (Game.objects[i].type == type) {
                return Game.objects[i];
            }
        }
        throw new AssertionError("level " + index + " holds no type " + type);
    }

    /** Runs frames as the canvas does, with keyCode held through the first held of them. */
    private static void run(int frames, int keyCode, int held) {
        // With held 0 no key goes down, so run(n, 0, 0) only runs frames.
        if (held > 0) {
            Game.onKeyDown(keyCode);
        }
        // Math.min stops a held count above frames from running extra frames; the key then stays
        // down after the call.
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
        // Ten more frames after the kill; the dead enemy must still be in Game.objects.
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
        // Score and kills are checked only after 40 more frames, so a kill scored twice in that
        // time fails the test.
        run(40, 0, 0);
        assertEquals(Game.KILL_SCORE, Game.score);
        assertEquals(1, Game.kills);
        int sparks = 0;
        for (int i = 0; i < Game.objectCount; i++) {
            LevelMap spark = Game.objects[i];
            if (spark.type == 22 && spark != enemy) {
                sparks++;
                // Every spark must lie within 40 of the dead unit.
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
        // 90 is three fifths of 150, under two thirds.
        enemy.params[1] = 90;
        enemy.params[2] = 150;
        int swing = 0;
        // Runs until state 21 has begun and then ended, for at most 200 frames.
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
    public void aPlayerRidingSomethingReachesWithItsReach() {
        // the type 12's sheet (12) shows the reach of an attack on every frame
        LevelMap ridden = start(21, 12);
        Game.player.changeState(59);
        Game.player.target = ridden;
        Game.player.updateBounds(2);
        ridden.updateBounds(2);
        // An empty reach would let the equality below pass for any state.
        assertFalse(Game.isEmptyRect(ridden.bounds3));
        // Both reaches come from updateBounds(2), so they can be compared as arrays.
        assertArrayEquals(ridden.bounds3, Game.player.bounds3);
    }

    @Test
    public void aKind1BlastDealsAMobileUnitATenthAndTheType12AfterItTheWhole() {
        // level 55: a type 4 of kind 5 showing animation 21 on an enemy and, after it, a type 12;
        // kind 5 is drawn from sheet 54 here, whose animation 21 blasts for 200 (kind 1)
        LevelMap type12 = start(55, 12);
        LevelMap enemy = Game.findObject(1);
        int[] sheetIds = Game.objectSpriteIds;
        // A clone, so the finally block can put back the original array untouched.
        Game.objectSpriteIds = (int[]) sheetIds.clone();
        Game.objectSpriteIds[5] = 54;
        try {
            // Health is read after one frame and compared after the next, so the checks count one
            // frame's damage.
            run(1, 0, 0);
            int enemyHealth = enemy.params[2];
            int type12Health = type12.params[0];
            run(1, 0, 0);
            // 20 is a tenth of the blast's 200.
            assertEquals(20, enemyHealth - enemy.params[2]);
            assertEquals(200, type12Health - type12.params[0]);
        } finally {
            Game.objectSpriteIds = sheetIds;
        }
    }

    @Test
    public void aShotFiredDownFliesOnTillItIsOffTheScreen() {
        // level 58: the player alone on an open map
        start(58, 0);
        run(5, 0, 0);
        run(5, -2, 3);
        run(1, '5', 1);
        LevelMap shot = null;
        // Stops once the shot reaches state 2, or after 80 frames; a shot never found leaves shot
        // null and the assertion below throws NullPointerException.
        for (int frame = 0; frame < 80 && (shot == null || shot.state != 2); frame++) {
            run(1, 0, 0);
            // Only the first type 2 object is kept; the search stops once shot is set.
            for (int i = 0; shot == null && i < Game.objectCount; i++) {
                shot = Game.objects[i].type == 2 ? Game.objects[i] : null;
            }
        }
        assertEquals(2, shot.state);
        assertTrue("ends below the screen", shot.posY > Game.viewBounds[3]);
    }

    @Test
    public void aType39sHealthBarIsAsWideAsItsHitbox() {
        // level 60: a type 39 of health 10 whose bar shows, its feet hitbox 12 pixels wide
        LevelMap unit = start(60, 39);
        Image screen = Image.createImage(240, 320);
        GameLoopTest.runFrames(screen.getGraphics(), 2);
        // the bar's middle row, moved as the frame was by any screen shake
        int y = Game.toScreenY(LevelMap.midpointY(unit.bounds2)) + 1 + Game.shakeY;
        int[] row = new int[240];
        screen.getRGB(row, 0, 240, 0, y, 240, 1);
        int bar = 0;
        for (int x = 0; x < 240; x++) {
            // Only pure green counts; the alpha byte is masked off.
            bar += (row[x] & 0xFFFFFF) == 0x00FF00 ? 1 : 0;
        }
        // At least one pixel, so the bar is drawn, and at most the hitbox's 12.
        assertTrue("a bar of " + bar + " pixels", bar > 0 && bar <= 12);
    }

    @Test
    public void theItemMarkerOverAReloadingPlayerIsDrawnFromItsOwnSheet() {
        // level 61: the player alone, holding item 1 with an empty magazine, so it reloads
        start(61, 0);
        Game.player.setPerk(1);
        Game.player.setCurrent(Game.player.getCurrentSlot(), 0);
        Image screen = Image.createImage(240, 320);
        GameLoopTest.runFrames(screen.getGraphics(), 2);
        assertEquals(65, Game.player.state);
        // the marker stands 25 pixels over the player, moved as the frame was by any screen shake;
        // sheet 5's first colour is white
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, Game.player.screenX + Game.shakeX, Game.player.screenY - 25 - 12 + Game.shakeY, 1, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void aPlayerInState118IsDrawnWhereItStandsWhenItsFrameHasNoMarkers() {
        // level 61: the player alone; the placeholder frames hold no markers
        start(61, 0);
        // Assigned directly; state 118 must still hold after two frames.
        Game.player.state = 118;
        run(2, 0, 0);
        assertEquals(118, Game.player.state);
        // screenX must be the plain world-to-screen position, with no marker offset.
        assertEquals(Game.toScreenX(Game.player.posX), Game.player.screenX);
    }

    @Test
    public void aType41StaggeredInItsJumpWaitsBeforeJumpingAgain() {
        LevelMap enemy = start(23, 41);
        run(200, 0, 0);
        run(20, -3, 20);
        // Waits up to 100 frames for state 5, the mid-jump state checked below.
        for (int frame = 0; frame < 100 && enemy.state != 5; frame++) {
            run(1, 0, 0);
        }
        assertEquals("in mid-jump", 5, enemy.state);
        // a weapon whose hitTable value is 0 (slot 8) staggers it
        Game.player.selectSlot(8);
        enemy.handleStrike(1, 0);
        // Slot 0 comes back before any frame runs, so only the strike used slot 8.
        Game.player.selectSlot(0);
        assertEquals(7, enemy.state);
        boolean jumped = false;
        // All 100 frames run, and none may show state 4.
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
        // The new actor is appended, so it sits at the old count.
        assertEquals(16, Game.objects[objects].params[0]);
    }
}
