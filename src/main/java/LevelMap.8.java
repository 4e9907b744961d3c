import javax.microedition.lcdui.Graphics;

/**
 * This is a level unit whose drawing is chosen by kind. params holds per-kind values, and the same
 * slot means different things for different kinds. posX and posY carry 8 fractional bits, as the
 * shifts in paint show.
 */
class LevelMap {
    int state;
    int prevState;
    int kind;
    int posX;
    int posY;
    int destX;
    int destY;
    int timer;
    int counter;
    int speed;
    int screenX;
    int screenY;
    private int scrollOffset;
    int flags;
    int[] params;
    int[] bounds = new int[4];
    int[] hitBounds;
    int[] altBounds;
    public static Particle[] pool = new Particle[1000];
    public static int poolSize = 0;
    int radius;
    int baseY;
    private static int updateTick;
    Sprite animation2;
    Sprite bodySprite;
    Sprite effectSprite;
    Sprite attackAnim;
    LevelCursor animation3;
    Behavior behavior;
    LevelMap parent;
    LevelMap target;
    private boolean initialized;
    private int cachedIndex = -1;
    private static int[] sharedRect;
    private static int nextId2 = 0;
    /**
     * Only the first nextId2 entries are read in paint, and each is an index into GameWorld.units.
     */
    private static short[] pendingIds = new short[500];
    private static int[] colorTable = new int[4];
    private static boolean boundsDirty;
    /**
     * There are 20 rows to match the frameCounter limit in paint.
     */
    private static int[][] boundsHistory = new int[20][4];
    private static int frameCounter;
    private int[] savedParams;
    public static int cooldown;
    public static int maxCooldown;
    public static int originX = 0;
    public static int originY = 0;
    private int tick = 0;
    private static int paintCount = 0;
    private static int lastX;
    private static int lastY;
    private static int lastWidth;
    private static int lastHeight;
    private static int lastKind;
    private static int lastState;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int depthLimit = 10000;

    /**
     * Draws this unit for one frame. Kind-specific drawing comes first. Then, for some kinds,
     * pending overlay units are redrawn clipped to their overlap with this one, and animation3
     * comes last. Branches that clip restore the full 240 x 320 clip before leaving.
     */
    public final void paint(Graphics g) {
        if (kind != 110) {
            saveOffset();
        }
        // This returns before the colorTable reset, so a skipped actor leaves boundsDirty as it
        // was.
        if (Game.skipActor == this) {
            return;
        }
        // colorTable holds an accumulated union rectangle. It is zeroed once each time boundsDirty
        // is set, and the flag is cleared here.
        if (boundsDirty) {
            colorTable[0] = 0;
            colorTable[1] = 0;
            colorTable[2] = 0;
            colorTable[3] = 0;
            boundsDirty = false;
        }
        switch (kind) {
            case 1: {
                boolean stand = false;
                // Clip the unit to the area above the target it stands on.
                if (target != null && target.kind == 4) {
                    int frame = currentFrames().getFrameIndex(getSpriteId(), getSpriteIndex());
                    int height;
                    // gap is the frame height minus the vertical gap to the target. The clip keeps
                    // the frame height minus half of gap, and scrollOffset becomes minus a quarter
                    // of gap. Example: height 40 and vertical gap 20 give gap 20, clip height 30
                    // and scrollOffset -5.
                    int gap = (height = currentFrames().getFrameHeight(frame)) - Game.verticalGap(this, target);
                    int top = screenY - height;
                    int clipHeight = height - gap / 2;
                    scrollOffset = -(height - clipHeight) / 2;
                    // A vertical gap larger than the frame height makes gap negative and the
                    // offset positive, so it is clamped and never goes above 0.
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                    stand = true;
                    GameCanvas.setClip(0, top, 240, clipHeight);
                }
                paintEffect(g);
                if (!isCharging() && !isFrozen()) {
                    // prepareFrames(true) is skipped while charging or frozen, but the matching
                    // call after drawing always runs.
                    prepareFrames(currentFrames(), true, params[15]);
                }
                // These states hide the unit. Charging hides it too, except in state 20.
                boolean z = (state == 32 || state == 13 || state == 14 || state == 17 || state == 18 || state == 33);
                if (!z && (!isCharging() || state == 20)) {
                    setHidden(false);
                } else {
                    setHidden(true);
                }
                // The mode is reset to -1 first, so a mirror set on an earlier paint does not
                // persist.
                currentFrames().setMode(-1);
                if (isMirrored()) {
                    currentFrames().setMode(1);
                }
                drawSprite(animation2, animation2.flip);
                prepareFrames(currentFrames(), false, params[15]);
                // The full 240 x 320 clip is restored before the effect sprites, so the standing
                // clip does not cut them.
                GameCanvas.setClip(0, 0, 240, 320);
                if (stand) {
                    if (effectSprite == null) {
                        // The sprite is created once and reused on later paints.
                        effectSprite = ensureSprite(Game.sheets[56], effectSprite, 5, -1);
                    }
                    placeSprite(effectSprite, screenX, screenY, 0);
                }
                // scrollOffset is reset after drawing, so this paint's clip offset does not leak
                // into later draws.
                scrollOffset = 0;
                if (bodySprite != null && !bodySprite.isFinished()) {
                    updateBounds(0);
                    int x = Game.toScreenX(getCenterX(0));
                    int y = Game.toScreenY(getCenterY(0));
                    placeSprite(bodySprite, x, y, animation2.flip);
                }
                if (effectSprite != null) {
                    updateBounds(0);
                    int x = Game.toScreenX(getCenterX(0));
                    int y = Game.toScreenY(getCenterY(0));
                    placeSprite(effectSprite, x, y, animation2.flip);
                }
                if (isFrozen() && !isBuilding()) {
                    paintHealthBar(g);
                    if (attackAnim == null) {
                        attackAnim = new Sprite(Game.sheets[30], screenX, screenY);
                        attackAnim.setFrame(0);
                    }
                    if (attackAnim != null && !attackAnim.isFinished()) {
                        updateBounds(0);
                        int x = Game.toScreenX(getCenterX(0));
                        int y = Game.toScreenY(getCenterY(0));
                        placeSprite(attackAnim, x, y, animation2.flip);
                    }
                }
                break;
            }
            case 0: {
                boolean stand = false;
                if (Game.player.interactTarget != null) {
                    int left;
                    int top;
                    int width;
                    int height;
                    if (Game.player.interactTarget.kind == 104) {
                        // A kind-104 target clips to its own bounds, with each corner converted to
                        // screen coordinates.
                        left = Game.toScreenX(Game.player.interactTarget.bounds[0]);
                        top = Game.toScreenY(Game.player.interactTarget.bounds[1]);
                        int right = Game.toScreenX(Game.player.interactTarget.bounds[2]);
                        int bottom = Game.toScreenY(Game.player.interactTarget.bounds[3]);
                        width = right - left;
                        height = bottom - top;
                    } else {
                        int frame = currentFrames().getFrameIndex(getSpriteId(), getSpriteIndex());
                        int frameHeight;
                        int gap = (frameHeight = currentFrames().getFrameHeight(frame))
                                - Game.verticalGap(Game.player, Game.player.interactTarget);
                        left = 0;
                        top = Game.player.screenY - frameHeight;
                        width = 240;
                        height = frameHeight - gap / 2;
                        scrollOffset = -(frameHeight - height) / 2;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                        stand = true;
                        // scrollOffset is minus a quarter of gap, so it reaches -14 once gap is 56
                        // or more (56 / 2 = 28, 28 / 2 = 14). The message is then shown unless
                        // messages are locked, and the standing effect is dropped. State 3 is
                        // exempt.
                        if (scrollOffset <= -14 && state != 3) {
                            if (!Game.messageLocked) {
                                Game.player.showMessage(null, 9999, 0);
                            }
                            stand = false;
                        }
                    }
                    GameCanvas.setClip(left, top, width, height);
                }
                paintActor(g);
                GameCanvas.setClip(0, 0, 240, 320);
                if (stand) {
                    if (effectSprite == null) {
                        effectSprite = ensureSprite(Game.sheets[56], effectSprite, 5, -1);
                    }
                    placeSprite(effectSprite, screenX, screenY, 0);
                }
                scrollOffset = 0;
                // effectSprite is shared by the item marker (25 px up) and the shield marker (65
                // px up). When both apply, the same sprite is drawn twice with different
                // animations.
                if (Game.player.getItemSlot() > 0) {
                    if (this.effectSprite == null) {
                        this.effectSprite = ensureSprite(Game.sheets[5], this.effectSprite, 75, -1);
                    }
                    if (PlayerActor.isShieldRecharging()) {
                        this.effectSprite.setAnimation(76, -1);
                    } else {
                        this.effectSprite.setAnimation(75, -1);
                    }
                    saveOffset();
                    this.effectSprite.setPosition(screenX, screenY - 25);
                    this.effectSprite.draw();
                }
                if (PlayerActor.isShieldActive()) {
                    if (this.effectSprite == null) {
                        this.effectSprite = ensureSprite(Game.sheets[5], this.effectSprite, 75, -1);
                    }
                    if (PlayerActor.isShieldLow()) {
                        this.effectSprite.setAnimation(78, -1);
                    } else {
                        this.effectSprite.setAnimation(77, -1);
                    }
                    saveOffset();
                    this.effectSprite.setPosition(screenX, screenY - 65);
                    this.effectSprite.draw();
                }
                break;
            }
            case 2:
                // Kind 2 with params[0] 22 or 23 returns from paint at once. It draws nothing and
                // also skips the overlay redraw pass and the animation3 draw at the end.
                if (this.params[0] != 22 && this.params[0] != 23) {
                    if (bodySprite != null && this.state == 1) {
                        if (this.params[0] != 21
                                && this.params[0] != 11
                                && this.params[0] != 3
                                && this.params[0] != 4
                                && this.params[0] != 5
                                && this.params[0] != 29) {
                            if (this.params[0] == 7) {
                                if (bodySprite != null) {
                                    if (hasFlag(1)) {
                                        syncSprite(bodySprite, true);
                                    }
                                    bodySprite.setFrame(this.params[30]);
                                    bodySprite.setPosition(screenX, screenY);
                                    bodySprite.draw();
                                }
                            } else {
                                int p = this.params[0];
                                // The trail is drawn only when the unit is in view and its
                                // position differs from params[5] and params[6].
                                if (Game.isInside(this.posX, this.posY, Game.viewRect)
                                        && (params[5] != posX || params[6] != posY)) {
                                    drawTrail(g, posX, posY, p);
                                    if (Game.debugBounds) {
                                        int x1 = Game.toScreenX(params[8]);
                                        int y1 = Game.toScreenY(params[9]);
                                        int x2 = Game.toScreenX(params[10]);
                                        int y2 = Game.toScreenY(params[11]);
                                        // 16711680 is red, 0xFF0000.
                                        GameCanvas.setColor(16711680);
                                        GameCanvas.drawRect(x1, y1, x2, y2);
                                    }
                                }
                            }
                        } else {
                            bodySprite.setPosition(screenX, screenY);
                            bodySprite.draw();
                        }
                    }
                    if (animation2 != null && (this.state == 3 || this.state == 4)) {
                        animation2.setPosition(screenX, screenY);
                        animation2.draw();
                    }
                    break;
                }
                return;
            case 3:
            case 15:
            case 29:
            case 32:
                animation2.getSheet().setFlip(radius);
                animation2.setPosition(screenX, screenY);
                animation2.draw();
                break;
            case 5:
                animation2.getSheet().setFlip(radius);
                animation2.setPosition(params[1], params[2]);
                animation2.draw();
                break;
            case 19:
                animation2.getSheet().setFlip(radius);
                animation2.setPosition(screenX, screenY);
                animation2.draw();
                break;
            case 7: {
                switch (this.params[0]) {
                    case 28: {
                        if (getSpriteId() != 0 && getSpriteId() != 3 || bodySprite == null) {
                            break;
                        }
                        int step = 20;
                        if (getSpriteId() == 3) {
                            step = 15;
                        }
                        // The delay applied here is the params[3] value stored on the previous
                        // paint. The new value is written just after, so the delay runs one frame
                        // behind.
                        bodySprite.setDelay(this.params[3]);
                        int frameCount = animation2.getFrameCount();
                        int frame = animation2.getCurrentFrame();
                        // Example: step 20 on frame 2 gives 100 + 3 * 20 = 160. Sprite id 3 uses
                        // step 15 and gives 145.
                        this.params[3] = 100 + (frame + 1) * step;
                        // Alpha starts at 178 and falls toward 0 without reaching it. With 10
                        // frames, frame 0 gives 178, frame 5 gives 89 and frame 9 gives 17.
                        // frameCount must be non-zero.
                        bodySprite.getSheet().setAlpha(0, (frameCount - frame) * 178 / frameCount);
                        drawSprite(bodySprite, bodySprite.flip);
                        // The default delay and full alpha 255 are restored right after drawing,
                        // so the fade set on the shared sheet does not carry into later draws from
                        // it.
                        bodySprite.setDelay(-1);
                        bodySprite.getSheet().setAlpha(0, 255);
                        break;
                    }
                    default:
                        break;
                }
                if (this == null) {
                    break;
                }
                int p = 3;
                // For params[0] 28, this slot holds the delay value written above, and that same
                // value is passed to playSound.
                int n = this.params[p];
                playSound(n);
                animation2.getSheet().setFlip(radius);
                animation2.setPosition(screenX, screenY);
                if (this.params[0] == 16) {
                    // Blend mode 6 wraps only this draw, so it does not affect later drawing.
                    GameCanvas.beginBlend(6);
                }
                animation2.draw();
                if (this.params[0] == 16) {
                    GameCanvas.endBlend(6);
                }
                this.clearSprite();
                break;
            }
            case 40:
                this.applyPosition();
                break;
            case 9:
                if (this.params[7] == 2) {
                    screenX = Game.toScreenX(Game.player.posX);
                    screenY = Game.toScreenY(((LevelMap) Game.player).posY);
                } else if (this.params[7] == 4) {
                    screenX = Game.toScreenX(this.posX);
                    // An off-screen x is replaced by a fixed 30 or 210, not clamped to the edge.
                    // screenY is left unadjusted.
                    if (screenX < 0) {
                        screenX = 30;
                    } else if (screenX > 240) {
                        screenX = 210;
                    }
                    screenY = Game.toScreenY(this.posY);
                } else {
                    saveOffset();
                }
                animation2.getSheet().setFlip(radius);
                animation2.setPosition(screenX, screenY);
                animation2.draw();
                if (bodySprite != null) {
                    bodySprite.draw();
                }
                if (this.getSpriteId() == 52) {
                }
                break;
            case 24:
                drawSprite(animation2, animation2.flip);
                if (params[11] >= 0 && (isIdle() || (isRunning() && !hasCooldown()))) {
                    this.drawUnit();
                }
                break;
            case 33:
                if (this.params[0] == 1) {
                    screenX = GameCanvas.toPixels(posX);
                    screenY = GameCanvas.toPixels(posY);
                }
                if (params[0] == 1 && Game.player.releaseNext()) {
                    break;
                }
                // A negative params[1] gives an opaque fill in colour params[2]. Otherwise
                // params[2] is used as the blend colour.
                if (params[1] < 0) {
                    GameCanvas.setColor(params[2]);
                    GameCanvas.fillRectOn(g, screenX, screenY, params[3], params[4]);
                    break;
                }
                GameCanvas.setBlendColor(params[2]);
                GameCanvas.fillBlendedRect(g, screenX, screenY, params[3], params[4]);
                break;
            case 10:
                if (this.params[6] > 0 && this.params[5] == 1 && this.params[9] == 1) {
                    // params[7] values other than 0 and 1 keep the previous screenX. y is fixed at
                    // 160.
                    if (this.params[7] == 0) {
                        screenX = 220;
                    } else if (this.params[7] == 1) {
                        screenX = 20;
                    }
                    screenY = 160;
                    animation2.getSheet().setFlip(radius);
                    animation2.setPosition(screenX, screenY);
                    animation2.draw();
                }
                break;
            case 11:
                // Shifting by 8 drops the fractional bits of the position before the tile lookup.
                if (Game.tileAt(this.posX >> 8, this.posY >> 8) != 0) {
                    drawSprite(animation2, animation2.flip);
                    drawSprite(bodySprite, animation2.flip);
                }
                break;
            case 4:
                if (animation2.getSheet() == Game.sheets[6]) {
                    // On sheets[6], phases 0 and 6 set radius 0 and phases 1 and 7 set radius 1.
                    // Other phases keep the previous value.
                    if (Game.phase == 0 || Game.phase == 6) {
                        this.radius = 0;
                        this.setHidden(false);
                    } else if (Game.phase == 1 || Game.phase == 7) {
                        radius = 1;
                        this.setHidden(false);
                    }
                }
                paintEffect(g);
                this.playSound(this.params[4]);
                currentFrames().setMode(this.params[2]);
                // On sheets[0], the unit is unhidden for applyPosition only when radius is above
                // 0, and it is always hidden again afterwards.
                if (currentFrames() == Game.sheets[0] && radius > 0)
                    this.setHidden(false);
                applyPosition();
                if (currentFrames() == Game.sheets[0])
                    this.setHidden(true);
                if (bodySprite != null && !bodySprite.isFinished()) {
                    drawSprite(bodySprite, 0);
                }
                this.clearSprite();
                break;
            case 31:
                animation2.getSheet().setFlip(radius);
                animation2.setPosition(screenX, screenY);
                GameCanvas.beginBlend(6);
                animation2.draw();
                GameCanvas.endBlend(6);
                break;
            case 200:
                this.drawOverlay(GameCanvas.graphics);
                break;
            case 201:
                this.drawOverlay(GameCanvas.graphics);
                break;
            case 41: {
                paintEffect(g);
                if (hasHealthBar() && !this.hasFlag(64) && this.isEnabled2() && !this.isVisible2()) {
                    int value = 0;
                    int max = 0;
                    if (kind == 41) {
                        value = params[1];
                        max = params[2];
                    } else if (kind == 1) {
                        value = params[2];
                        max = params[4];
                    }
                    // The health bar frame runs from 99 when full to 109 when empty. With max 100:
                    // value 100 gives frame 99, value 35 (ratio 3) gives 106, value 5 (ratio 0)
                    // gives 108, and value 0 gives 109. max must be non-zero.
                    int ratio = value * 10 / max;
                    int seven;
                    if (value >= max) {
                        seven = 0;
                    } else if (ratio == 0 && value > 0) {
                        seven = 9;
                    } else {
                        seven = 10 - ratio;
                    }
                    Game.sheets[17].paintFrame(g, seven + 99, screenX, screenY, 0);
                }
                applyPosition();
                if (bodySprite != null && !bodySprite.isFinished() || effectSprite != null) {
                    updateBounds(0);
                    if (!Game.isOffScreen(altBounds)) {
                        int x = Game.toScreenX(getCenterX(0));
                        int y = Game.toScreenY(getCenterY(0));
                        if (bodySprite != null && !bodySprite.isFinished()) {
                            placeSprite(bodySprite, x, y, animation2.flip);
                        }
                        if (effectSprite != null) {
                            placeSprite(effectSprite, x, y, animation2.flip);
                        }
                    }
                }
                int[] anchor;
                if (attackAnim != null && (anchor = animation2.getAnchor(null, 0, 0)) != null) {
                    // Positions carry 8 fractional bits. Anchor pixel offsets are shifted left by
                    // 8 before adding, so an anchor of 3 adds 768.
                    int worldX = this.posX + (anchor[0] << 8);
                    int worldY = this.posY + (anchor[1] << 8);
                    int x = Game.toScreenX(worldX);
                    int y = Game.toScreenY(worldY);
                    placeSprite(attackAnim, x, y, animation2.flip);
                }
                break;
            }
            case 12:
                if (isFacingRight()) this.radius = 0;
                else this.radius = 1;
                this.applyPosition();
                if ((hasFlag1() || isRank3())
                        && state == 2) {
                    drawSprite(bodySprite, 0);
                }
                this.paintHealthBar(g);
                break;
            case 14:
                paintEffect(g);
                animation2.getSheet().setMode(this.params[4]);
                // When radius is above 0, the unit is unhidden just for this draw and hidden again
                // after it.
                if (radius > 0) {
                    this.setHidden(false);
                }
                drawSprite(animation2, animation2.flip);
                if (radius > 0) {
                    this.setHidden(true);
                }
                paintHealthBar(g);
                if (bodySprite != null && !bodySprite.isFinished()) {
                    if (altBounds == null) {
                        this.updateBounds(0);
                    }
                    if (!Game.isOffScreen(altBounds)) {
                        int x = Game.toScreenX(getCenterX(0));
                        int y = Game.toScreenY(getCenterY(0));
                        placeSprite(bodySprite, x, y, animation2.flip);
                    }
                }
                break;
            case 39:
                if (animation2.getSheet() == Game.sheets[6]) {
                    if (Game.phase == 0 || Game.phase == 6) {
                        radius = 0;
                        setHidden(false);
                    } else if (Game.phase == 1 || Game.phase == 7) {
                        radius = 1;
                        setHidden(false);
                    }
                }
                animation2.setFacing(radius);
                animation2.setPosition(screenX + params[9], screenY + params[10]);
                animation2.draw();
                if ((params[4] & 0x200) != 0 && state == 0
                        && params[5] > 0) {
                    paintHealthBar(g);
                }
                if (bodySprite != null && !bodySprite.isFinished()) {
                    int x = Game.toScreenX(getCenterX(3));
                    int y = Game.toScreenY(getCenterY(3));
                    placeSprite(bodySprite, x, y, animation2.flip);
                }
                if (attackAnim != null) {
                    int x = Game.toScreenX(midpointX(bounds));
                    int y = Game.toScreenY(midpointY(bounds));
                    placeSprite(attackAnim, x, y, animation2.flip);
                }
                break;
            case 36: // fall through
            case 114:
                animation2.setPosition(screenX, screenY);
                animation2.draw();
                break;
            case 37:
                applyPosition();
                break;
            case 6:
                applyPosition();
                if (state == 1) {
                    drawSprite(effectSprite, 0);
                } else if (state == 2) {
                    if (isLinked()) {
                        drawSprite(bodySprite, 0);
                    } else {
                        LevelMap linked = getLinkedUnit();
                        // An unlinked unit places bodySprite at the midpoint between itself and
                        // getLinkedUnit.
                        int x = Game.toScreenX((posX + linked.posX) / 2);
                        int y = Game.toScreenY((posY + linked.posY) / 2);
                        placeSprite(bodySprite, x, y, 0);
                    }
                }
                break;
            case 8:
                paintEffect(g);
                if (this.params[1] > 0 && this.params[1] != 100) {
                    animation2.setDelay(this.params[1]);
                }
                if (this.params[2] == 0) {
                    this.animation2.getSheet().setMode(0);
                }
                // params[14] is a tint amount kept within 0..100. It rises by 20 per paint while
                // params[13] is 1, taking five paints from 0 to 100. Otherwise it falls by 40 per
                // paint: 100, 60, 20, 0.
                if (this.params[13] == 1) {
                    this.params[14] += 20;
                    if (this.params[14] >= 100) {
                        this.params[14] = 100;
                    }
                } else if (this.params[14] > 0) {
                    this.params[14] -= 40;
                    if (this.params[14] < 0) {
                        this.params[14] = 0;
                    }
                }
                // While any tint remains, the unit is drawn through drawTinted instead of
                // applyPosition.
                if (this.params[14] > 0) {
                    Game.drawTinted(g, this, null, 1711276032, Game.tintImage, 0, 0, this.params[14]);
                } else {
                    this.applyPosition();
                }
                // Delay and sheet mode go back to -1, so the values set above do not carry over to
                // the next draw of this animation.
                animation2.setDelay(-1);
                this.animation2.sheet.setMode(-1);
                if (this.params[0] == 0) {
                    if (this.bodySprite == null) {
                        this.bodySprite = new Sprite(Game.sheets[12], this.screenX, this.screenY);
                    }
                    bodySprite.setPosition(screenX, screenY);
                    bodySprite.setAnimation(136, -1);
                    bodySprite.draw();
                    bodySprite.setAnimation(137, -1);
                    int w = bodySprite.getSheet().getFrameWidth(
                            bodySprite.getSheet().getFrameIndex(137, 0));
                    // The clip starts half a frame left of screenX and spans 200 px from 100 px
                    // above screenY. Its width is the frame width scaled by params[8] /
                    // params[17]: width 60, params[8] 30 and params[17] 120 give 15 px. params[17]
                    // must be non-zero.
                    GameCanvas.setClip(screenX - (w >> 1), screenY - 100, w
                            * this.params[8] / this.params[17], 200);
                    bodySprite.draw();
                    GameCanvas.setClip(0, 0, 240, 320);
                }
                break;
            case 43:
                this.applyPosition();
                break;
            case 42:
                drawLayer();
                break;
            case 110:
                if (Game.showLinks && state != 2) {
                    // A link line is drawn only in state 1, with params[5] not -1, to a linked
                    // unit that is also in state 1. Both ends sit 30 px above the units.
                    if (state == 1 && params[5] != -1) {
                        LevelMap linked = Game.getUnit(params[5]);
                        if (!Game.hideLinks && linked != null && linked.state == 1) {
                            GameCanvas.drawLine(GameCanvas.graphics, screenX,
                                    screenY - 30, linked.screenX,
                                    linked.screenY - 30, -2130771968);
                        }
                    }
                    // animation2 is drawn without setPosition here, so it uses the position set
                    // before this call.
                    animation2.draw();
                    // Attached sprites are drawn only when params[6] is 0 and the state is neither
                    // 3 nor 4.
                    if (params[6] == 0 && state != 4 && state != 3) {
                        if (bodySprite != null) {
                            bodySprite.draw();
                        }
                        if (effectSprite != null) {
                            effectSprite.draw();
                        }
                        if (attackAnim != null) {
                            attackAnim.draw();
                        }
                    }
                }
                break;
            case 20:
                radius = (this.params[10] > 0 ? 1 : 0);
                drawSprite(animation2, animation2.flip);
                if (Game.phase == 8 && Game.tutorialMode && Game.canSelect()) {
                    // Selection is set as a side effect of painting. If several kind-20 units
                    // qualify, the last one painted keeps it.
                    Game.selected = this;
                }
                break;
            case 100:
                // Depth is forced to 100 on every paint.
                this.setDepth(100);
                if (this.isEnabled2()) {
                    if (this.params[0] == 6) {
                        drawProgress(g, cooldown);
                    } else if (this.params[0] == 22) {
                        Game.redrawHud();
                    }
                }
                break;
            case 104:
                if (this.params[2] == 27 && this.isEnabled2() && Game.screenId != 13) {
                    // This draws a black 60 x 5 border at (175, 290), then a white 58 x 3 track
                    // inset by one pixel, then the red fill.
                    GameCanvas.setColor(0);
                    GameCanvas.fillRect(175, 290, 60, 5);
                    GameCanvas.setColor(16777215);
                    GameCanvas.fillRect(176, 291, 58, 3);
                    GameCanvas.setColor(16711680);
                    // The fill width is 58 px scaled by cooldown / maxCooldown, so cooldown 15 of
                    // 30 fills 29 px. maxCooldown must be non-zero, and a cooldown above
                    // maxCooldown draws past the 58 px track.
                    GameCanvas.fillRect(176, 291, 58 * cooldown / maxCooldown, 3);
                }
                break;
            case 22:
                paintEffect(g);
                boolean z = (state == 14 || state == 26 || state == 13 || state == 25);
                if (z) {
                    setHidden(true);
                } else {
                    setHidden(false);
                }
                drawSprite(animation2, animation2.flip);
                if (bodySprite != null && !bodySprite.isFinished()) {
                    updateBounds(0);
                    int x = Game.toScreenX(getCenterX(0));
                    int y = Game.toScreenY(getCenterY(0));
                    placeSprite(bodySprite, x, y, animation2.flip);
                }
                break;
            case 112:
                if (Game.isInside(Game.player.posX, ((LevelMap) Game.player).posY, bounds)
                        && state == 0 && ((LevelMap) Game.player).state == 51) {
                    // params[5] and params[6] hold whole units and are shifted into position units
                    // before the screen conversion.
                    int x = Game.toScreenX(params[5] << 8);
                    int y = Game.toScreenY(params[6] << 8);

                    bodySprite.setPosition(x, y);
                    effectSprite.setPosition(x, y);
                    attackAnim.setPosition(x, y);
                    bodySprite.draw();
                    effectSprite.draw();
                    attackAnim.draw();
                }
                break;
            case 16:
                if (params[0] == 2) {
                    Game.player.updateBounds(0);
                    int x = toTileX(midpointX(Game.player.altBounds));
                    int y = toTileY(midpointY(Game.player.altBounds));
                    // The icon is offset left by half of bounds[0] and up by params[7] from the
                    // player's midpoint. The count text starts 4 px right of that midpoint.
                    int left = x - (bounds[0] >> 1);
                    int top = y - params[7];
                    int frame = bodySprite.getAnimation();
                    TextRenderer sheet = bodySprite.getSheet();
                    sheet.drawFrame(g, frame, 0, left, top, 0);
                    String string = null;
                    // The listed frames show "x 1". Frames 54, 35, 27 and 7 show a computeSpawn
                    // count only when their player check holds. Every other case leaves string
                    // null.
                    switch (frame) {
                        case 3:
                        case 11:
                        case 15:
                        case 19:
                        case 23:
                        case 31:
                        case 42:
                        case 46:
                        case 62:
                            string = "x 1";
                            break;
                        case 54:
                            if (Game.player.isRunning()) {
                                int d = Game.player.getAttackRange();
                                string = "x "
                                        + (PlayerActor.computeSpawn(d));
                            }
                            break;
                        case 35:
                            if (Game.player.isStructure()) {
                                int d = Game.player.getAttackRange();
                                string = "x "
                                        + (PlayerActor.computeSpawn(d));
                            }
                            break;
                        case 27:
                            if (Game.player.isReady()) {
                                int d = Game.player.getAttackRange();
                                string = "x "
                                        + (PlayerActor.computeSpawn(d));
                            }
                            break;
                        case 7:
                            if (Game.player.isArmed()) {
                                int d = Game.player.getAttackRange();
                                string = "x "
                                        + (PlayerActor.computeSpawn(d));
                            }
                            break;
                        default:
                            break;
                    }
                    int h = x + 4;
                    int f = y - params[7];
                    Game.fonts[3].setColorIndex(3);
                    Game.fonts[3].drawString(g, string, h, f, 6);
                    break;
                }
                animation2.setPosition(params[6], params[7]);
                animation2.draw();
                int e = params[6];
                int b_ = bounds[0];
                int d = params[7];
                int p = bounds[1];
                bodySprite.getSheet().drawFrame(g, bodySprite.getAnimation(), 0, e
                        + b_, d + p, 0);
                b_ = params[6];
                e = altBounds[0];
                d = params[7];
                p = altBounds[1];
                String string = Game.getText(params[8]);
                short[] lines = Game.fonts[5].wrapText(string, altBounds[2], altBounds[3]);
                Game.fonts[5].drawWrapped(g, string, lines, b_ + e, d + p, 0, lines[0], 3);
                break;
            case 26:
                this.applyPosition();
                break;
            case 109:
                animation2.getSheet().setFlip(radius);
                if (params[6] == 3) {
                    animation2.setPosition(Game.toScreenX(Game.player.posX),
                            Game.toScreenY(((LevelMap) Game.player).posY));
                } else {
                    animation2.setPosition(screenX, screenY);
                }
                animation2.draw();
                break;
            case 203:
                Sprite.drawShadow(GameCanvas.graphics, 4);
                break;
            default:
                break;
        }
        // The overlay pass needs three things: the player is visible, the player is not in state
        // 67 after state 45, 46 or 47, and the kind is one of those listed or the unit has flag
        // 4096.
        if (!Game.player.isInvisible()
                && (((LevelMap) Game.player).state != 67
                || (((LevelMap) Game.player).prevState != 45 && ((LevelMap) Game.player).prevState != 46
                && ((LevelMap) Game.player).prevState != 47))
                && (kind == 0 || kind == 14 || kind == 15 || kind == 24 || kind == 11 || kind == 1
                || kind == 41 || kind == 22 || (hasFlag(4096)))) {
            updateBounds(3);
            // rect is this unit's own bounds, or the accumulated union kept in colorTable while
            // boundsDirty is set.
            int[] rect = bounds;
            if (boundsDirty) {
                rect = colorTable = Game.unionRect(colorTable, bounds);
            }
            if (boundsDirty && kind == 41) {
                TextRenderer sheet = Game.sheets[17];
                int[] temp = Game.tempRect;
                sheet.getFrameBounds(temp, 99, posX >> 8, posY >> 8, animation2.flip);
                // Frame bounds come back in whole units. Shifting by 8 puts them in the same units
                // as bounds before the union.
                temp[0] <<= 8;
                temp[1] <<= 8;
                temp[2] <<= 8;
                temp[3] <<= 8;
                colorTable = Game.unionRect(colorTable, Game.tempRect);
            }
            if (boundsDirty && kind == 0) {
                if (Game.player.effectTimer > 0 && Game.activeMenu == null) {
                    Sprite effect = Game.player.effectSprite;
                    TextRenderer sheet = effect.getSheet();
                    computeSpriteBounds(sheet, Game.tempRect, effect.getAnimation(), effect.getCurrentFrame(), posX, posY, 0);
                    colorTable = Game.unionRect(colorTable, Game.tempRect);
                }
                if (state != 49 && state != 48) {
                    Sprite attack = Game.player.attackAnim;
                    TextRenderer sheet = attack.getSheet();
                    computeSpriteBounds(sheet, Game.tempRect, attack.getAnimation(), attack.getCurrentFrame(), posX, posY, 0);
                    colorTable = Game.unionRect(colorTable, Game.tempRect);
                }
            }
            // At most 20 rectangles are recorded, and only for baseY in -10..49. frameCounter is
            // not reset in this method, so once it reaches 20 later rectangles are dropped.
            if (baseY >= -10 && baseY < 50 && frameCounter < 20) {
                boundsHistory[frameCounter][0] = rect[0];
                boundsHistory[frameCounter][1] = rect[1];
                boundsHistory[frameCounter][2] = rect[2];
                boundsHistory[frameCounter][3] = rect[3];
                frameCounter++;
            }
            // Redraw overlay units clipped to where they overlap this one.
            for (int i1 = 0; i1 < nextId2; i1++) {
                LevelMap other = Game.units[pendingIds[i1]];
                // A pending unit is redrawn over this one only if three things hold. It has flag
                // 256, it does not sort before this unit, and either both units carry flag 1024 or
                // neither does.
                if ((other.flags & 256) != 0 && !sortsBefore(this, other)
                        && ((hasFlag(1024) && other.hasFlag(1024))
                        || (!hasFlag(1024) && !other.hasFlag(1024)))) {
                    other.updateBounds(3);
                    Graphics screen = GameCanvas.graphics;
                    int x = Game.toScreenX(GameCanvas.max(rect[0], other.bounds[0]));
                    int y = Game.toScreenY(GameCanvas.max(rect[1], other.bounds[1]));
                    int right = Game.toScreenX(GameCanvas.min(rect[2], other.bounds[2]));
                    int bottom = Game.toScreenY(GameCanvas.min(rect[3], other.bounds[3]));
                    int w = right - x;
                    int h = bottom - y;
                    boolean clipped;
                    // The clip is the intersection of the two rectangles. An empty or inverted
                    // intersection skips the redraw instead of passing a non-positive size to
                    // setClip.
                    if (w > 0 && h > 0) {
                        screen.setClip(x, y, w, h);
                        clipped = true;
                    } else {
                        clipped = false;
                    }
                    if (clipped) {
                        other.saveOffset();
                        other.animation2.getSheet().setFlip(other.radius);
                        other.animation2.setPosition(other.screenX, other.screenY);
                        other.animation2.draw();
                        // This restores the full 240 x 320 clip after each redraw, so the next
                        // pending unit starts unclipped.
                        GameCanvas.setClipOn(GameCanvas.graphics, 0, 0, 240, 320);
                    }
                }
            }
        }
        // animation3 draws only in game state 18, after the kind-specific drawing and the overlay
        // pass.
        if (animation3 != null && Game.gameState == 18) {
            animation3.draw();
        }
    }

}
