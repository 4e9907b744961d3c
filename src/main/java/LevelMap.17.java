class LevelMap {
    int state;
    int prevState;
    int posX;
    int posY;
    int dx;
    int dy;
    int[] params;
    int[] registers = new int[4];
    int radius;
    int baseY;
    Sprite animation2;
    private static int counter = 0;
    Particle animation;
    LevelMap target2;
    public Particle currentFrame;
    public static int total;
    static int step = 0;

    /**
     * Maps a mode number to the moves, tiles and param resets that start it. Modes with no case
     * here only update state and prevState.
     */
    public final void setMode(int mode) {
        switch(mode) {
            case 9:
                // The object is moved to target2 first, and the move is queued afterwards.
                moveTo(this.target2);
                queueMoveWithSpeed(13, 1, 0);
                break;
            case 15:
                queueMoveWithSpeed(38, 1, 0);
                this.params[2] = 0;
                resetAnimFrame();
                break;
            case 12: {
                // The angle runs from this object toward the player. The resulting dx and dy come
                // from cos and sin of that angle, both scaled by 512 before scaleDown, so their
                // size does not depend on the distance.
                int angle = GameCanvas.atan2(Game.player.posX - this.posX, ((LevelMap) Game.player).posY - this.posY);
                this.dx = GameCanvas.scaleDown(512 * GameCanvas.cos(angle));
                this.dy = GameCanvas.scaleDown(512 * GameCanvas.sin(angle));
                queueMoveWithSpeed(3, -1, 0);
                resetAnimFrame();
                break;
            }
            case 51:
                this.params[33] = -1;
                this.params[34] = -1;
                queueMoveWithSpeed(317, -1, 0);
                break;
            case 66: {
                int range = this.getAttackRange();
                this.params[36] = -1;
                // Each axis points away from the player. With posX 100, player posX 40 and range
                // 6, dx is 6. When the coordinates are equal the sign is -1.
                this.dx = (this.posX > Game.player.posX ? 1 : -1) * range;
                this.dy = (this.posY > ((LevelMap) Game.player).posY ? 1 : -1) * range;
                queueMoveWithSpeed(317, -1, 0);
                break;
            }
            case 50:
                moveTo(this.target2);
                queueMoveWithSpeed(312, 1, 0);
                break;
            case 36:
            case 45:
                queueMoveWithSpeed(28, -1, 0);
                break;
            case 1:
            case 3:
                queueMoveWithSpeed(0, -1, 1);
                break;
            case 8:
                queueMoveWithSpeed(0, 1, 1);
                break;
            case 21:
                this.params[23] = 16;
                queueMoveWithSpeed(23, -1, 0);
                break;
            case 5:
                this.params[33] = -1;
                this.params[34] = -1;
                queueMoveWithSpeed(28, -1, 0);
                break;
            case 24:
                queueMoveWithSpeed(88, 1, 0);
                break;
            case 62: {
                int baseAnim = animation2.getBaseAnimation();
                int anim;
                // Assumes params[6] is one of the eight directions, 0 to 7. Directions d and 8 - d
                // share one animation: d = 2 and d = 6 both give baseAnim - 2, d = 0 gives
                // baseAnim, and d = 4 gives baseAnim - 4.
                if (this.params[6] >= 5) {
                    anim = baseAnim - 8 + this.params[6];
                } else {
                    anim = baseAnim - this.params[6];
                }
                // turn to the opposite of the eight directions
                this.setSpeed((this.params[6] + 4) % 8);
                queueMoveWithSpeed(anim, -1, 0);
                break;
            }
            case 59:
                queueMoveWithSpeed(209, 1, 0);
                resetAnimFrame();
                break;
            case 10:
                queueMoveWithSpeed(134, 1, 0);
                break;
            case 46:
            case 35:
                queueMoveWithSpeed(128, -1, 0);
                break;
            case 37:
            case 52:
            case 65:
                queueMoveWithSpeed(317, -1, 0);
                break;
            case 11:
                queueMoveWithSpeed(194, 1, 0);
                break;
            case 49:
                queueMoveWithSpeed(307, -1, 1);
                break;
            case 6:
                moveTo(this.target2);
                queueMoveWithSpeed(8, 1, 0);
                break;
            case 48:
                queueMoveWithSpeed(302, 1, 0);
                break;
            case 58:
                queueMoveWithSpeed(199, 1, 0);
                resetAnimFrame();
                break;
            case 16:
                queueMoveWithSpeed(100, 1, 0);
                this.params[2] = 0;
                resetAnimFrame();
                break;
            case 32:
                queueMoveWithSpeed(177, 1, 0);
                resetAnimFrame();
                break;
            case 60:
                this.params[24] = 80;
                queueMoveWithSpeed(204, -1, 0);
                resetAnimFrame();
                break;
            case 28:
                moveTo(this.target2);
                queueMoveWithSpeed(68, 1, 0);
                break;
            case 2:
                // A negative params[0] means there is no tile to set, so this mode then only
                // changes the state.
                if (this.params[0] >= 0) {
                    setTile(this.params[0], -1);
                }
                break;
            case 7:
                queueMoveWithSpeed(118, 1, 0);
                break;
            case 41:
            case 43:
                setTile(0, 1);
                break;
            case 25:
                queueMoveWithSpeed(48, 1, 0);
                break;
            case 56:
                this.params[2] = 0;
                setTile(192, 1);
                resetAnimFrame();
                break;
            case 54:
                this.params[2] = 0;
                queueMoveWithSpeed(327, 1, 0);
                resetAnimFrame();
                // The event fires only after the move is queued and the frame is reset.
                Game.triggerEvent(22);
                break;
            case 18:
                this.params[24] = 80;
                queueMoveWithSpeed(172, -1, 0);
                resetAnimFrame();
                break;
            case 13:
                queueMoveWithSpeed(157, 1, 0);
                resetAnimFrame();
                break;
            case 4:
                queueMoveWithSpeed(3, -1, 0);
                break;
            case 19:
                this.params[24] = 80;
                break;
            case 14:
                queueMoveWithSpeed(167, 1, 0);
                resetAnimFrame();
                break;
            case 61:
                this.params[24] = 80;
                queueMoveWithSpeed(214, -1, 0);
                resetAnimFrame();
                break;
            case 55:
                this.params[2] = 0;
                this.params[24] = 80;
                queueMoveWithSpeed(332, 1, 0);
                resetAnimFrame();
                break;
            case 31:
                queueMoveWithSpeed(73, 1, 0);
                this.params[2] = 0;
                resetAnimFrame();
                break;
            case 64:
                this.params[24] = 80;
                queueMoveWithSpeed(224, -1, 0);
                resetAnimFrame();
                break;
            case 63:
                queueMoveWithSpeed(219, 1, 0);
                resetAnimFrame();
                break;
            case 40:
                setTile(114, 1);
                break;
            case 30:
                queueMoveWithSpeed(53, -1, 0);
                break;
            case 27:
                queueMoveWithSpeed(63, 1, 0);
                break;
            case 57:
                this.params[2] = 0;
                this.params[24] = 80;
                setTile(193, 1);
                resetAnimFrame();
                break;
            case 34:
                queueMoveWithSpeed(95, 1, 0);
                this.params[2] = 0;
                resetAnimFrame();
                break;
            case 22:
            case 23:
                queueMoveWithSpeed(33, 1, 0);
                break;
            case 44:
                setTile(123, -1);
                break;
            case 17:
                this.params[24] = 80;
                queueMoveWithSpeed(162, -1, 0);
                resetAnimFrame();
                break;
            case 33:
                this.params[24] = 80;
                queueMoveWithSpeed(182, -1, 0);
                resetAnimFrame();
                break;
            case 38:
                // The animation is cleared before the tile is set and the frame is reset.
                this.animation = null;
                setTile(112, 1);
                resetAnimFrame();
                break;
            case 20:
                this.params[19] = PlayerActor.getLevelCount();
                // 536870912 is 1 << 29. Setting the flag comes before resetMotion, and the radius
                // is then fixed at 2.
                this.setFlag(536870912);
                this.resetMotion();
                this.radius = 2;
                break;
            case 42:
                setTile(0, -1);
                this.currentFrame = null;
                break;
            case 53:
                queueMoveWithSpeed(322, 1, 0);
                break;
            case 39:
                setTile(113, -1);
                this.currentFrame = null;
                break;
            case 26:
                queueMoveWithSpeed(58, -1, 0);
                break;
            case 29:
                // This is the last case and has no break. A case added below it must be preceded
                // by a break here, or this case falls through into it.
                queueMoveWithSpeed(53, 1, 0);
        }

        // The state is only overwritten after the switch, so any call made inside a case still
        // sees the previous mode in state; prevState ends up holding that same value.
        this.prevState = this.state;
        this.state = mode;
    }
}
