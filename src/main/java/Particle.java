/**
 * One element of LevelMap's 1000-slot pool: a path node that units walk to and wait at, a spawn
 * point, or a particle emitter. Each use reads the fields it needs. Positions are fixed point with
 * 8 fraction bits, like LevelMap's; times are in milliseconds; links to other elements are ids
 * that LevelMap.findNode looks up, -1 for none.
 */
final class Particle {

    /** Position. */
    int x;
    int y;
    /** Id that links point at; -1 for none. */
    int id = -1;

    // ---- Links to other elements, by id or pool index ----
    int nextId = -1;
    int prevId = -1;
    int nextIndex = -1;
    int prevIndex = -1;
    int next = -1;
    int previous = -1;
    int nextIdx = -1;
    int nextUnitId = -1;

    // ---- What the element is and how units use it ----
    int kind;
    int type;
    int state;
    int mode;
    int team;
    int value;
    int direction;
    int facingDir;
    int routeType;
    int range;
    int animId;
    int frameStart;
    int frameCount;
    /** Where a unit is sent on from here. */
    int destX;
    int destY;
    /** A map position that goes with the element. */
    int mapX;
    int mapY;
    /** How long a unit waits at the node, and how much of that wait is left. */
    int delay;
    int waitTime;

    // ---- A particle emitter ----
    int count;
    int velocityX;
    int velocityY;
    int lifetime;
    int gravity;
    int color;
    int size;

    Particle() {
    }

    Particle(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Makes the node the one a unit heads for: its wait starts anew. */
    void activate() {
        waitTime = delay;
    }

    void start() {
        activate();
    }

    void refresh() {
        activate();
    }

    void trigger() {
        activate();
    }
}
