/**
 * One element of LevelMap's 1000-slot pool: a path node that units walk to and wait at, or a spawn
 * point. Positions are fixed point with 8 fraction bits, like LevelMap's; times are in
 * milliseconds; links to other elements are ids that LevelMap.findNode looks up, -1 for none.
 */
final class Particle {

    // ---- From the level's object record (type 102, LevelMap.initFromData) ----

    /** Position. */
    int x;
    int y;
    /** The element's id (the record's data[1]); a spawn point takes its spawner's id. */
    int id = -1;
    /**
     * What the element is (data[4]): 12 or 4 a path node, 3 a spawn point, 2 a node units take
     * round to their target (6 one that ends the way); a zone of kind 35 may change it.
     */
    int kind;
    /** The id of the next node of the path (data[5]). */
    int nextIndex = -1;
    /** A spawn point's cost (data[6]): above 0, a unit spawns here only when it can be paid. */
    int cost;
    /** A spawn point's mode (data[7]): 0 for every unit, 1 also for type 22 with a cost. */
    int mode;
    /** How long a unit waits at the node (data[8]). */
    int lifetime;
    /** Speed (whole pixels) of a frozen type 1 or a type 14 walking to the node (data[9]). */
    int speed;
    /** The animation a frozen unit plays at the node (data[10]). */
    int animId;
    /** The range that type 41 takes at the node (data[11]). */
    int range;

    // ---- Set while units use the element ----

    /** How much of the wait at the node is left. */
    int waitTime;
    /** The id of the node before (LevelMap.updateNodeLinks sets it when a level loads). */
    int prevIndex = -1;
    /** The way a unit walks on from the node (choosePathNode): 1 through prevIndex, 2 nextIndex. */
    int direction;

    // ---- Read by LevelMap.updateStateMachine (states 4, 5) but never set: they keep these values ----
    int nextIdx = -1;
    int frameStart;

    /**
     * Leaves the position at 0, 0 and every link at -1.
     */
    Particle() {
    }

    /**
     * x and y are in the same fixed point as the fields: pixel 10, 5 is passed as 2560, 1280.
     */
    Particle(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Makes the node the one a unit heads for: its wait starts anew. */
    void activate() {
        // Calling it again restarts the full wait rather than adding to what is left.
        waitTime = lifetime;
    }
}
