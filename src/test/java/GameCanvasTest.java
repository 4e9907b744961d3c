import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameCanvasTest {

    /** Angles as LevelMap's getDirectionAngle and toDirectionIndex use them: 0 right, 64 down. */
    @Test
    public void axisVectorsGiveTheDirectionAngles() {
        assertEquals(0, GameCanvas.angleOf(5 << 8, 0));
        assertEquals(64, GameCanvas.angleOf(0, 5 << 8));
        assertEquals(128, GameCanvas.angleOf(-5 << 8, 0));
        assertEquals(192, GameCanvas.angleOf(0, -5 << 8));
        assertEquals(32, GameCanvas.angleOf(300, 300));
        assertEquals(160, GameCanvas.angleOf(-300, -300));
        assertEquals(128, GameCanvas.degreesToAngle(180));
        assertEquals(90, GameCanvas.atan2Index(64));
        assertEquals(256, GameCanvas.cos(0));
        assertEquals(256, GameCanvas.sin(64));
        assertEquals(-256, GameCanvas.cos(128));
        assertEquals(-256, GameCanvas.sin(192));
    }

    /** cos and sin of angleOf(dx, dy) point along (dx, dy): speed * cos >> 8 moves toward the target. */
    @Test
    public void angleOfThenCosSinPointBack() {
        for (int dx = -3000; dx <= 3000; dx += 97) {
            for (int dy = -3000; dy <= 3000; dy += 89) {
                int a = GameCanvas.angleOf(dx, dy);
                double exact = Math.atan2(dy, dx) * 128 / Math.PI;
                double off = Math.abs(((a - exact) % 256 + 384) % 256 - 128);
                assertTrue("angle of " + dx + "," + dy, off <= 1.0);
                assertEquals(256 * Math.cos(a * Math.PI / 128), GameCanvas.cos(a), 1.0);
                assertEquals(256 * Math.sin(a * Math.PI / 128), GameCanvas.sin(a), 1.0);
            }
        }
    }

    @Test
    public void fixedPointRoundTripsAndRoundsDown() {
        for (int px = -2000; px <= 2000; px++) {
            assertEquals(px, GameCanvas.fromFixed(GameCanvas.toFixed(px)));
            assertEquals(px, GameCanvas.fromFixed(GameCanvas.toFixed(px) + 255));
        }
        assertEquals(2560, GameCanvas.toFixed(10));
    }

    /** The jump arc starts at its start point and ends at its end point. */
    @Test
    public void curveRunsFromStartToEnd() {
        GameCanvas.evalCurve(10, 200, 60, 100, 110, 200, 0);
        assertEquals(10, GameCanvas.curveX);
        assertEquals(200, GameCanvas.curveY);
        GameCanvas.evalCurve(10, 200, 60, 100, 110, 200, GameCanvas.curveScale / 2);
        assertEquals(60, GameCanvas.curveX);
        assertEquals(150, GameCanvas.curveY);
        GameCanvas.evalCurve(10, 200, 60, 100, 110, 200, GameCanvas.curveScale);
        assertEquals(110, GameCanvas.curveX);
        assertEquals(200, GameCanvas.curveY);
    }

    /** An off-screen point up and right of the centre gets its marker where the line leaves the top. */
    @Test
    public void boundedFindsTheEdgeTowardAnOffscreenPoint() {
        assertEquals(0, GameCanvas.bounded(120, 160, 100, 100, 0, 0, 240, 320));
        assertEquals(4, GameCanvas.bounded(120, 160, 140, -100, 0, 0, 240, 320));
        int[] edge = 140 < GameCanvas.portals[0][0] ? GameCanvas.portals[0] : GameCanvas.portals[1];
        assertEquals(0, edge[1]);
        assertEquals(120 + 20 * 160 / 260, edge[0]);
    }
}
