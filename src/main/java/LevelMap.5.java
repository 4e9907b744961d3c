import javax.microedition.lcdui.Graphics;

class LevelMap {
    int state;
    int prevState;
    int kind;
    int posX;
    int posY;
    int frameIndex;
    int speed;
    int dx;
    int screenX;
    int screenY;
    int[] params;
    int[] hitbox;
    public static Particle[] pool = new Particle[1000];
    public static int itemCount = 0;
    int radius;
    int baseY;
    private static int nextId;
    Sprite animation2;
    Sprite bodySprite;
    Sprite effectSprite;
    Sprite attackAnim;
    LevelCursor animation3;
    LevelMap child;
    LevelMap target;
    private int castTime = -1;
    private static int[] cachedPath;
    private static int[] colorTable = new int[4];
    private static boolean boundsDirty;
    LevelMap linkedActor;
    private boolean active = true;
    private int[] bubbleData;
    private String bubbleText = null;
    private static int globalCounter;

    private int resolveTarget(int searchType, int tileX, int tileY, int pathLength) {
        switch (searchType) {
            case 0:
                if (Game.tileAt(tileX, tileY) == 2) {
                    return -1;
                }
                // Search type 0 with a path length of 0 matches only tile 12. With length 1, tile
                // 12 resets the result to 0, and with length 2 it rejects.
                if (pathLength == 0 && Game.tileAt(tileX, tileY) != 12) {
                    return -1;
                }
                if (pathLength == 1 && Game.tileAt(tileX, tileY) == 12) {
                    return 0;
                }
                if (pathLength == 2 && Game.tileAt(tileX, tileY) == 12) {
                    return -1;
                }
                return pathLength;

            case 1:
                boolean hasWalk = Game.tileAt(tileX, tileY) == 2;
                if (!hasFlag(512)) {
                    hasWalk = hasWalk || Game.tileAt(tileX, tileY) == 12;
                }
                // Whether a kind-three tile blocks depends on speed: below 7680 (30 pixels in 8.8
                // fixed point) it blocks, and at or above that the actor passes over it.
                boolean hasObstacle = hasWalk || (isKindThree(Game.tileAt(tileX, tileY)) && speed < 7680);
                // Every path through this case returns -1, so its only effect is the state-2
                // placement below. Actors with params[0] == 7 are never stopped.
                if (hasObstacle && params[0] != 7) {
                    params[15] = Game.tileAt(tileX, tileY);
                    state = 2;
                    if (params[3] == 0) {
                        // Tiles are 20 pixels and positions are 8.8 fixed point. For example,
                        // tileY 3 gives (60 + r) << 8, a random point within that tile row.
                        posY = (tileY * 20 + GameCanvas.random(0, 20)) << 8;
                        posY += params[14];
                    } else if (params[4] == 0) {
                        posX = (tileX * 20 + GameCanvas.random(0, 20)) << 8;
                    } else if (params[3] != 0 && params[4] != 0) {
                        int gx = tileX * 20 + GameCanvas.random(0, 20);
                        int lx = gx - (params[5] >> 8);
                        // Keeps the actor on the line through (params[5], params[6]) with slope
                        // params[4]/params[3]. For example, slope 2/4 and lx 10 add 5 pixels,
                        // which is 1280 in fixed point.
                        int dy = params[6] + ((lx * params[4] / params[3]) << 8);
                        posX = gx << 8;
                        posY = dy;
                    }
                    return -1;
                }
                // fall through
            default:
                return -1;
        }
    }

    /**
     * Returns whether the tile at (tileX, tileY) blocks this actor. For search type 1
     * a blocking tile also places the actor on it and switches it to state 2.
     */
    private boolean canTargetAt(int searchType, int tileX, int tileY) {
        switch (searchType) {
            case 0: {
                boolean match = Game.tileAt(tileX, tileY) == 2;
                if (kind == 2 && !hasFlag(512)) {
                    match |= Game.tileAt(tileX, tileY) == 12;
                }
                if (match) return true;
                break;
            }
            case 1: {
                boolean hasWalk = Game.tileAt(tileX, tileY) == 2;
                boolean hasObstacle = hasWalk || (isKindThree(Game.tileAt(tileX, tileY)) && speed < 7680);
                if (hasObstacle && params[0] != 7) {
                    params[15] = Game.tileAt(tileX, tileY);
                    state = 2;
                    if (params[3] == 0) {
                        posY = (tileY * 20 + GameCanvas.random(0, 20)) << 8;
                        posY += params[14];
                    } else if (params[4] == 0) {
                        posX = (tileX * 20 + GameCanvas.random(0, 20)) << 8;
                    } else if (params[3] != 0 && params[4] != 0) {
                        int gx = tileX * 20 + GameCanvas.random(0, 20);
                        int lx = gx - (params[5] >> 8);
                        int dy = params[6] + ((lx * params[4] / params[3]) << 8);
                        posX = gx << 8;
                        posY = dy;
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void paintActor(Graphics g) {
        if (isVisible()) {
            Game.player.attackAnim.setPosition(Game.player.screenX, Game.player.screenY);
            Game.player.attackAnim.draw();
        }
        paintEffect(g);
        // The radius is raised to 1 only for the target's paint, then restored to 0, so rank-3
        // players draw the target with a radius without keeping it.
        if (Game.player.fireBullets()) {
            if (Game.player.isRank3()) {
                Game.player.target.radius = 1;
            }
            Game.player.target.paint(GameCanvas.graphics);
            if (Game.player.isRank3()) {
                Game.player.target.radius = 0;
            }
        }
        if (!Game.player.fireBullets()) {
            if (Game.player.castTime > 0) {
                if (Game.player.updateIdleStill()) {
                    setHidden(true);
                    radius = 0;
                }
                Game.drawOverlay(g, this, null, 1711276032, Game.overlayFlags, 0, 0, Game.player.castTime);
                if (Game.dialog == null && isVisible()) {
                    if (Game.player.effectSprite == null) {
                        Game.player.effectSprite = new Sprite(Game.sheets[12], screenX, screenY);
                    } else if (Game.player.effectSprite.getSheet() != Game.sheets[12]) {
                        Game.player.effectSprite.setSheet(Game.sheets[12]);
                    }
                    Game.player.effectSprite.setAnimation(104, -1);
                    Game.player.effectSprite.setPosition(Game.player.screenX, Game.player.screenY);
                    Game.player.effectSprite.draw();
                }
                if (Game.player.updateIdleStill()) {
                    setHidden(false);
                    radius = 4;
                }
            } else {
                if (Game.player.hasFlag1()) {
                    setHidden(false);
                    radius = 4;
                } else if (Game.player.isRank3()) {
                    setHidden(false);
                    radius = 4;
                } else {
                    radius = 0;
                }
                if (isTimedOut()) {
                    // Drops the sprite by 70% of the whole-pixel speed. For example, speed 2560 is
                    // 10 pixels, which gives 7.
                    screenY += (speed >> 8) * 70 / 100;
                }
                if (((LevelMap) Game.player).state == 118 || (((LevelMap) Game.player).state == 35 && ((LevelMap) Game.player).prevState == 118)) {
                    screenX -= cachedPath[0] >> 1;
                    screenY -= cachedPath[1] >> 1;
                }
                playSound(params[29]);
                currentFrames().setFrame(params[1]);
                // applyPosition runs with the actor unhidden whenever it has a radius, and the
                // hidden flag is set back afterwards.
                if (radius > 0) {
                    setHidden(false);
                }
                applyPosition();
                if (radius > 0) {
                    setHidden(true);
                }
                refreshState();
                if (Game.player.hasFlag1()) {
                    setHidden(true);
                } else if (Game.player.isRank3() && !Game.player.updateIdleStill()) {
                    setHidden(true);
                }
                Game.player.renderHitBoxes(g);
            }
        }
        if (params[36] > 0) {
            TextRenderer font = Game.sheets[12];
            font.drawFrame(g, 156, 0, screenX, screenY, 0);
            font.getFrameBounds(Game.frameRect, 156, 0, screenX, screenY, 0);
            int width = Game.frameRect[2] - Game.frameRect[0];
            // Shrinks the clip as params[36] rises toward 2400. For example, 1200 shows half of
            // frame 157 over frame 156.
            int newWidth = width * (2400 - params[36]) / 2400;
            GameCanvas.setClip(Game.frameRect[0], Game.frameRect[1], newWidth, Game.frameRect[3] - Game.frameRect[1]);
            font.drawFrame(g, 157, 0, screenX, screenY, 0);
            // The clip goes back to the full 240x320 screen so later drawing is not cut off.
            GameCanvas.setClip(0, 0, 240, 320);
        }
        if (state == 65) {
            if (bodySprite != null && bodySprite.getSheet() == Game.sheets[12]) {
                int progress = bodySprite.getFrameCount() - 1;
                int total = Game.player.totalTime();
                // Picks which step of frame 31 to draw from the time left. For example, 11 frames,
                // a total of 100 and params[28] of 25 give 10 * 75 / 100 = 7.
                int clipX = progress * (total - params[28]) / total;
                bodySprite.getSheet().drawFrame(g, 31, clipX, screenX, screenY, 0);
            }
        } else if (bodySprite != null && bodySprite.getSheet() != Game.sheets[9]) {
            bodySprite.setPosition(screenX, screenY);
            bodySprite.draw();
        }
    }

    public final void paintHealthBar(Graphics g) {
        // No bar is drawn for flag 64, for disabled actors, or while a modal dialog is active.
        if (hasFlag(64) || !isEnabled2() || isVisible2()) return;
        if (Game.dialog != null && Game.dialog.isActive() && Game.dialogModal) return;

        int barHeight = 3;
        int bx = screenX - 17;
        int by = screenY;
        int current = 0;
        int max = 0;
        int fg = 255 << 8;
        int bg = 255 << 16 | 255 << 8 | 255;
        int width = 35;

        switch (kind) {
            case 14:
                by -= 60;
                current = params[0];
                max = params[1];
                break;
            case 1:
                by -= 60;
                current = params[2];
                max = params[4];
                break;
            case 39:
                current = params[6];
                max = params[5];
                updateBounds(1);
                if (Game.isRectEmpty(hitbox)) break;
                width = GameCanvas.abs(hitbox[2] - hitbox[0]);
                // Hitbox coordinates are fixed point, so they are shifted to pixels and then moved
                // by the sprite offset to centre the bar on the hitbox.
                int cx = midpointX(hitbox) >> 8;
                int cy = midpointY(hitbox) >> 8;
                cx -= Sprite.offsetX(0);
                cy -= Sprite.offsetY(0);
                bx = cx - width / 2;
                by = cy;
                break;
            case 20:
                current = params[8];
                max = params[9];
                width = 160;
                barHeight = 6;
                bx = 40;
                by = 280;
                break;
            case 12:
                if ((hasFlag2() && !hasFlag4()) || hasFlag1()) return;
                current = params[0];
                max = params[1];
                by += 8;
                break;
        }

        // Returning here also keeps max from ever being zero in the fill division below.
        if (max <= 0 || current <= 0) return;

        g.setColor(bg);
        g.fillRect(bx, by, width, barHeight);
        g.setColor(0);
        g.drawRect(bx, by, width, barHeight);

        // The fill turns red once current drops to a third of max or below. For example, with max
        // 30, a current of 10 is red.
        int fillColor = current > max / 3 ? fg : 16711680;
        g.setColor(fillColor);

        // With max 30, current 10 and width 35, the fill is 10 * 34 / 30 = 11 pixels. A nonzero
        // current always shows at least 1 pixel.
        int fillW = current * (width - 1) / max;
        if (fillW == 0) fillW = 1;

        g.fillRect(bx + 1, by + 1, fillW, barHeight - 1);
    }

    public final void setActive(boolean val) {
        active = val;
    }

    private boolean isVisible() {
        switch (kind) {
            case 0:
                return state != 48 && state != 89 && state != 90 && state != 91 &&
                        state != 92 && state != 93 && state != 94 && state != 49 &&
                        state != 83 && state != 84 && state != 74 && state != 75 &&
                        state != 76 && state != 107 && state != 13 && state != 120 &&
                        state != 121 && state != 122 && state != 123 && state != 124 && active;
            case 1:
            case 8:
            case 12:
            case 14:
            case 22:
                // For kind 4 the result depends only on the element type and ignores the active
                // flag.
                return !isReady(this) && active;
            case 4: {
                int elem = Game.elementTypes[params[0]];
                return elem == 23 || elem == 0;
            }
            case 41:
                return state != 18 && state != 19 && state != 21 && active;
            default:
                return false;
        }
    }

    private void paintEffect(Graphics g) {
        if (!isVisible()) return;
        if (Game.sheets[15] == null || animation2 == null) return;

        int frameIdx = -1;
        switch (kind) {
            case 4: {
                int elem = Game.elementTypes[params[0]];
                if (elem == 23 || elem == 0) frameIdx = 0;
                break;
            }
            case 0:
            case 1:
            case 12:
            case 14:
            case 22:
                frameIdx = 0;
                break;
            case 41:
                frameIdx = 2;
                break;
        }
        if (frameIdx < 0) return;

        TextRenderer sheet = Game.sheets[15];
        Sprite spr = animation2;
        sheet.drawFrame(g, frameIdx, 0, screenX, screenY, spr.transform);
        // Bounds are computed from the world position into the shared static colorTable, and
        // boundsDirty marks that table as refreshed.
        computeFrameBounds(sheet, colorTable, frameIdx, 0, posX, posY, spr.transform);
        boundsDirty = true;
    }

    public final void showBubble(int entityIndex, int targetNum) {
        if (entityIndex < 0) {
            bubbleText = null;
            return;
        }
        // The array is reallocated only when it is missing or shorter than 6 entries, so an
        // existing array is reused.
        if (bubbleData == null || (bubbleData != null && bubbleData.length < 6)) {
            bubbleData = null;
            bubbleData = new int[6];
        }
        bubbleData[0] = entityIndex;
        bubbleData[1] = ((String) null).length();
        bubbleData[2] = 0;
        // A target count of zero or less falls back to 100 frames.
        if (targetNum <= 0) targetNum = 100;
        bubbleData[3] = targetNum;
        bubbleData[4] = 0;
        // The division binds before the shift, so this is (ticks / length) / 2. For example, 100
        // ticks and 10 characters give 5 frames per revealed character.
        bubbleData[5] = bubbleData[3] / bubbleData[1] >> 1;
        bubbleText = null;
    }

    public final void paintBubble(Graphics g) {
        if (bubbleText == null) return;
        // The bubble lives for bubbleData[3] paints and is cleared when that count reaches zero.
        bubbleData[3]--;
        if (bubbleData[3] <= 0) {
            bubbleText = null;
            return;
        }

        // The bubble points toward the screen centre, since x 120 is the middle of the 240-pixel
        // width.
        int dir = screenX > 120 ? -1 : 1;
        int x1 = screenX + 20 * dir;
        int y1 = screenY - 60;
        int x2 = x1 + 20 * dir;
        int y2 = y1 - 20;
        // The underline length assumes 5 pixels per character.
        int x3 = x2 + bubbleData[1] * 5 * dir;
        int textX = x2;
        if (dir == -1) {
            textX = x3;
        }

        GameCanvas.setColor(2469786);
        GameCanvas.drawLine(x1, y1, x2, y2);
        GameCanvas.drawLine(x2, y2, x3, y2);

        int textY = y2 - 5;
        bubbleData[4]++;
        // One more character is revealed every bubbleData[5] + 1 paints.
        if (bubbleData[4] > bubbleData[5]) {
            bubbleData[2]++;
            bubbleData[4] = 0;
        }

        // Until the text is fully revealed, the next position shows a random uppercase letter.
        String display = bubbleData[2] < bubbleData[1]
                ? new StringBuffer().append(bubbleText.substring(0, bubbleData[2]))
                    .append((char) (65 + GameCanvas.random(0, 25))).toString()
                : bubbleText;
        Game.fonts[3].setStyle(0);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the text sits on the underline.
        Game.fonts[3].drawString(g, display, textX, textY, 36);
    }
}
