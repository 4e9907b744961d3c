import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Units the level hands on: a wave spawner's waves at its spawn point, a unit walking a path, a
 * unit taking the path nodes round to its target, a unit fighting the escort.
 */
public class UnitTest {

    private static Graphics startLevel(int index) {
        GameLoopTest.startDevice();
        Game.newGame();
        assertTrue(Game.startLevel(index));
        return Image.createImage(240, 320).getGraphics();
    }

    /** Counts the standing type-1 units (the spawner's wave); with kill, their health goes to 0. */
    private static int standingUnits(boolean kill) {
        int count = 0;
        for (int i = 0; i < Game.objectCount; i++) {
            LevelMap unit = Game.objects[i];
            // Depleted units are left out, so only units still standing are counted.
            if (unit.type == 1 && !LevelMap.isDepleted(unit)) {
                count++;
                if (kill) {
                    // params[2] is the unit's health; setting it to 0 takes the unit down in the
                    // next frame.
                    unit.params[2] = 0;
                }
            }
        }
        return count;
    }

    @Test
    public void theSpawnerRunsItsWavesAtItsSpawnPoint() {
        // level 30: a spawner of 2 waves of 2 type-1 units at level 1, its spawn point at (420, 580)
        Graphics g = startLevel(30);
        // A unit may appear in any of the ten frames, so the match is kept across all of them.
        boolean atPoint = false;
        for (int frame = 0; frame < 10; frame++) {
            GameLoopTest.runFrames(g, 1);
            for (int i = 0; i < Game.objectCount; i++) {
                LevelMap unit = Game.objects[i];
                if (unit.type == 1) {
                    // health from /lookup.txt: row 0 (type 1), level 1
                    assertEquals(40, unit.params[2]);
                    // placed at the point, a walking unit may take its first step in that frame
                    atPoint |= Math.abs(unit.posX - (420 << 8)) <= 4 << 8 && Math.abs(unit.posY - (580 << 8)) <= 4 << 8;
                }
            }
        }
        assertTrue("a unit spawns at the spawn point", atPoint);
        assertEquals(2, Game.getWaveCount());
        assertEquals(2, standingUnits(false));

        // The whole first wave is taken down; 30 frames then let the spawner send the second wave.
        standingUnits(true);
        GameLoopTest.runFrames(g, 30);
        assertEquals("the second wave", 2, standingUnits(false));
        assertEquals(1, Game.wavesCleared);

        // a restart (the level started again, as restartRequested does) begins at the first wave
        assertTrue(Game.startLevel(30));
        GameLoopTest.runFrames(g, 10);
        assertEquals(2, Game.getWaveCount());
        assertEquals(1, Game.wavesCleared);
    }

    @Test
    public void aSpawnerSendsNoMoreUnitsAtOnceThanItsCap() {
        // level 53: level 30's spawner with one unit active at once; the other waits unsent
        Graphics g = startLevel(53);
        // Each round sends one unit while the other waits; after the sent one falls, 2 standing
        // become 1.
        for (int round = 0; round < 2; round++) {
            GameLoopTest.runFrames(g, 20);
            LevelMap sent = null;
            int active = 0;
            for (int i = 0; i < Game.objectCount; i++) {
                if (Game.objects[i].type == 1 && !LevelMap.isDepleted(Game.objects[i]) && Game.objects[i].isActivated()) {
                    sent = Game.objects[i];
                    active++;
                }
            }
            assertEquals("one unit sent", 1, active);
            assertEquals(2 - round, standingUnits(false));
            // The sent unit's health goes to 0, so the next round sends the one that was waiting.
            sent.params[2] = 0;
        }
    }

    @Test
    public void unitsGivenAPathWalkItsNodes() {
        // level 31: a unit and an escort at (80, 300) given node 50 (160, 300), then 51
        // (160, 400), 52 (300, 400); the escort walks at the nodes' speed
        Graphics g = startLevel(31);
        LevelMap unit = Game.findObject(1);
        LevelMap escort = Game.findObject(7);
        boolean passed = false;
        for (int frame = 0; frame < 200; frame++) {
            GameLoopTest.runFrames(g, 1);
            // Units reach each node exactly. The final position is node 52, so passing node 51
            // must be caught during the walk.
            passed |= unit.posX == 160 << 8 && unit.posY == 400 << 8;
        }
        assertTrue("the unit passes node 51", passed);
        assertEquals(300 << 8, unit.posX);
        assertEquals(400 << 8, unit.posY);
        assertEquals(300 << 8, escort.posX);
        assertEquals(400 << 8, escort.posY);
    }

    @Test
    public void theEscortJumpsAcrossAJumpZoneAsLongAsItsAnimation() {
        // level 34: the escort walks from (80, 300) to node 50 (160, 300), in a kind-6 jump zone
        Graphics g = startLevel(34);
        LevelMap escort = Game.findObject(7);
        int arc = 0;
        for (int frame = 0; frame < 150; frame++) {
            GameLoopTest.runFrames(g, 1);
            // This counts the frames the escort spends in the jump state, 7.
            arc += escort.state == 7 ? 1 : 0;
        }
        // its animation lasts 740 ms, 19 game frames of 40 ms, where totalLength() counts 740
        assertEquals(21, arc);
        // Node 50 is at x = 160, so 180 is one 20-pixel cell further on.
        assertTrue("it lands one cell on", escort.posX > 180 << 8);
    }

    @Test
    public void aUnitTakesTheWayRoundToItsTarget() {
        // level 32: a unit at (350, 60) sees the player at (350, 170) over ground it may not walk;
        // nodes 60 (430, 60) and 61 (430, 170), of kind 2, lead round it
        Graphics g = startLevel(32);
        LevelMap unit = Game.findObject(1);
        boolean byNode60 = false;
        for (int frame = 0; frame < 100; frame++) {
            GameLoopTest.runFrames(g, 1);
            // Within 10 pixels of node 60 at (430, 60): x at least 420, y below 70.
            byNode60 |= unit.posX >= 420 << 8 && unit.posY < 70 << 8;
        }
        assertTrue("the unit walks by node 60", byNode60);
        // The player is at y = 170; a y past 140 puts the unit on the player's side.
        assertTrue("and round to the player's side", unit.posY > 140 << 8);
    }

    @Test
    public void aUnitFightsTheEscortNearerThanThePlayer() {
        // level 33: the escort (40 health) at (300, 300), a unit at (400, 300), the player at (60, 40)
        Graphics g = startLevel(33);
        LevelMap escort = Game.findObject(7);
        GameLoopTest.runFrames(g, 60);
        // The escort's health is in params[0], where units keep theirs in params[2].
        assertTrue("the unit hits the escort", escort.params[0] < 40);
    }

    @Test
    public void aSpawnersGroupsHoldEachUnitOfItsWaveOnce() throws Exception {
        // level 50: 11 units in 3 groups, the last taking the remainder (3, 3, 5); level 51: 2
        // units in 3 groups, fewer than the groups (0, 0, 2)
        int[] levels = { 50, 51, 52 };
        // The last group takes the remainder: 11 / 3 gives 3, 3 and 5; 2 / 3 gives 0, 0 and 2; 4 /
        // 3 gives 1, 1 and 2.
        int[][] sizes = { { 3, 3, 5 }, { 0, 0, 2 }, { 1, 1, 2 } };
        // grid is a private static field of LevelMap, read by reflection; renaming it breaks this
        // test.
        java.lang.reflect.Field field = LevelMap.class.getDeclaredField("grid");
        field.setAccessible(true);
        for (int l = 0; l < levels.length; l++) {
            GameLoopTest.runFrames(startLevel(levels[l]), 2);
            LevelMap[][] grid = (LevelMap[][]) field.get(null);
            java.util.Vector seen = new java.util.Vector();
            int[] lengths = new int[grid.length];
            for (int g = 0; g < grid.length; g++) {
                lengths[g] = grid[g].length;
                for (int k = 0; k < grid[g].length; k++) {
                    assertTrue("a unit in each place", grid[g][k] != null && grid[g][k].type == 1);
                    assertTrue("in one group only", !seen.contains(grid[g][k]));
                    seen.addElement(grid[g][k]);
                }
            }
            // Group order is not part of the rule, so the sizes are sorted before they are
            // compared with the ascending lists.
            java.util.Arrays.sort(lengths);
            assertTrue("group sizes on level " + levels[l], java.util.Arrays.equals(sizes[l], lengths));
        }
    }
}
