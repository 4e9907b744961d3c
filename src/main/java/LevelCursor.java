/**
 * Shows paged text from Game.getText in one of two modes picked by open(): with a LevelMap, a
 * speech bubble follows the map's screen position and steps one line per delay ticks; without one,
 * a layout-15 box slides in from offset -50, shows two lines per step on a timer or key press,
 * then slides out. open() must run first, because update() and paint() do nothing until it sets
 * ready, and reset() clears ready again. update() advances the state each frame and paint() draws
 * it; frame and box are static, so every instance shares them.
 */
final class LevelCursor {

  private LevelMap map;
  private TextRenderer renderer;
  private LevelCursor linked;
  /**
   * Ticks per step; in box mode 0 means it waits for a key instead of a timer.
   */
  private int delay;
  private int tick;
  private int line;
  private boolean active;
  /**
   * Vertical slide of the box: -50 hidden, 0 fully shown, moved by 8 per update.
   */
  private int offsetY;
  private int lastPage;
  /**
   * Highest page reached; box paging also stops once this reaches lastPage.
   */
  private int furthestPage;
  private int page;
  /**
   * Result of TextRenderer.wrap, whose element 0 is used as the line count.
   */
  private short[] lines;
  private boolean ready;

  private int scroll;
  private boolean focused = true;
  private boolean pending;
  private int pendingPage;
  private int textWidth;
  private Sprite bubble;
  private static Sprite frame;
  private static Sprite box;

  /**
   * Opens a key-driven box: map, flag and the two trailing values are ignored, delay -1 clamps to
   * 0, and box animation 21 is played again.
   */
  final void openBox(LevelMap map, TextRenderer renderer, boolean flag, int firstPage, int lastPage, int ignoredDelay, int ignoredExtra) {
    open(null, renderer, true, firstPage, lastPage, -1);
    if (box != null) {
      box.play(21);
    }
  }

  final void open(LevelMap map, TextRenderer renderer, boolean flag, int firstPage, int lastPage, int delay) {
    reset();
    linked = null;

    this.map = map;
    this.renderer = renderer;
    furthestPage = firstPage;
    page = firstPage;
    this.lastPage = lastPage;

    // Negative delays clamp to 0, after which a bubble gets 30 ticks while a box waits for a key.
    this.delay = delay > 0 ? delay : 0;

    tick = 0;
    line = 0;
    active = true;
    focused = true;

    if (this.map != null) {
      lines = this.renderer.wrap(Game.getText(page), 88, 0);
      if (this.delay == 0) {
        this.delay = 30;
      }
      offsetY = 0;
      bubble = new Sprite(Game.spriteSheets[6], 0, 0);
      bubble.setAnimation(13, 1);
    } else {
      textWidth = Game.layoutValue(15, 5, 5);
      offsetY = -50;
      scroll = 0;
      pending = false;
      box = null;
      box = Game.createLayoutSprite(15, 3);

      if (flag) {
        box.play(21);
      } else {
        box.play(4);
      }

      lines = this.renderer.wrap(Game.getText(page), textWidth, 0);

      frame = Game.createLayoutAnimation(15, 0, false);

      focused = true;
      // onOpen fires only for key-driven boxes, matching the onClose sent when such a box finishes
      // closing.
      if (this.delay == 0 && Game.dialogListener != null) {
        Game.dialogListener.onOpen();
      }

      // Two lines are shown per step, so spread the delay over the steps, keeping it timed.
      if (this.delay > 0) {
        short s = lines[0] > 0 ? lines[0] : 1;
        // With delay 60 and five lines, (5-1)/2+1 gives 3 steps of 20 ticks; a count of 0 is
        // treated as 1, and the result is at least 1.
        this.delay = Math.max(1, this.delay / ((s - 1) / 2 + 1));
      }
    }
    ready = true;
  }

  final void reset() {
    map = null;
    renderer = null;
    lines = null;
    ready = false;
  }

  final void releaseSprites() {
    bubble = null;
    frame = null;
    box = null;
  }

  final boolean isFocused() {
    return focused;
  }

  final boolean waitsForKey() {
    return delay <= 0;
  }

  // Always false, since this is never null.
  private boolean isDetached() {
    return this == null;
  }

  private void deactivate() {
    active = false;
    pending = false;
  }

  final void paint() {
    if (!ready) {
      return;
    }

    if (map != null) {
      int i = map.screenX;
      int j;
      // Left of x 120, flag bit 1 is set and the text goes 30 px to the right of the anchor;
      // otherwise the bit is cleared and the text goes 30 px to the left.
      if (map.screenX < 120) {
        bubble.flags |= 1;
      } else {
        bubble.flags &= ~1;
      }

      j = -7 + Game.toScreenY(map.posY);

      // While opening animation 13 runs, only the bubble is drawn; once it finishes it switches to
      // 14, and the text is drawn after that.
      if (active && bubble.getAnimation() == 13) {
        bubble.advance(GameCanvas.frameTime);
        if (bubble.isFinished()) {
          bubble.play(14);
        }
        bubble.setPosition(i, j);
        bubble.draw();
        return;
      }

      // A finished bubble clears itself here, so isShowing() turns false on the next paint.
      if (!active) {
        reset();
        return;
      }

      bubble.setPosition(i, j);
      bubble.draw();
      // Wraps again each frame at width 100 with the \1 prefix, unlike the width 88 that update()
      // uses to count lines.
      lines = renderer.wrap((new StringBuffer()).append("\\1").append(Game.getText(page)).toString(), 100, 0);
      if (map.screenX < 120) {
        renderer.drawText(GameCanvas.graphics, (new StringBuffer()).append("\\1").append(Game.getText(page)).toString(), lines, i + 30, -15 + j, line, 1, 33);
      } else {
        renderer.drawText(GameCanvas.graphics, (new StringBuffer()).append("\\1").append(Game.getText(page)).toString(), lines, i - 30, -15 + j, line, 1, 33);
      }
    } else {
      // Nothing is drawn while suspended in mode 13.
      if (!GameCanvas.isSuspended() || Game.mode != 13) {
        box.setPosition(box.x, offsetY + Game.layoutValue(15, 3, 3));
        if (!frame.isFinished()) {
          frame.draw();
        } else {
          Game.drawLayoutPart(15, 1, 0, 0);
        }

        if (!focused) {
          box.setFrame(0);
        }
        box.draw();
        // Text and prompt wait until the box has fully slid in.
        if (offsetY < 0) {
          return;
        }

        Game.drawLayoutText((new StringBuffer()).append("\\0").append(Game.getText(page)).toString(), 15, 5, 0, 0, line, 2);
        // The prompt part appears only when the box waits for a key.
        if (delay <= 0 && focused) {
          Game.drawLayoutPart(15, 2, 0, 0);
        }

        if (!focused) {
          Game.drawLayoutPartSized(15, 4, 0, 0, -1, -1);
        }
      }
    }
  }

  final void update() {
    if (!ready) {
      return;
    }

    // Runs when focused, when a reopen is pending, or when closing, so the slide-out still
    // completes.
    if (focused || pending || !active) {

      if (map != null) {

        if (++tick > delay) {
          tick = delay;
        }

        if (tick == delay) {
          lines = renderer.wrap(Game.getText(page), 88, 0);

          // Each step shows one more line; past the last line it moves to the next page, and after
          // lastPage the bubble goes inactive.
          if (1 + line < lines[0]) {
            line++;
            tick = 0;
          } else if (page < lastPage) {
            page++;
            line = 0;
            tick = 0;

            lines = renderer.wrap(Game.getText(page), 88, 0);
          } else {
            active = false;
          }
        }
      } else {
        Game.updateLayout(15);

        if (!frame.isFinished()) {
          frame.advance(GameCanvas.frameTime);
        }

        box.advance(GameCanvas.frameTime);

        // Slide the box in while opening and out while closing.
        if (active && offsetY < 0) {
          offsetY += 8;
          if (offsetY >= 0) {
            offsetY = 0;
          }
          return;
        } else if (!active) {
          if (offsetY > -50) {
            offsetY -= 8;
            return;
          }

          // A pending box reopens in place at pendingPage instead of resetting.
          if (pending) {
            offsetY = 0;
            active = true;
            page = pendingPage;
            line = 0;
            tick = 0;
          } else if (!isDetached()) {
            reset();
            linked = null;

            if (delay == 0 && Game.dialogListener != null) {
              Game.dialogListener.onClose();
            }
          }

          return;
        }

        if (++tick > delay) {
          tick = delay;
        }

        // Proceeds only when a timed box's tick has reached delay, or a key-driven box sees a key
        // from mask 16416.
        if ((delay <= 0 || tick != delay) && (delay > 0 || !Game.isKeyPressed(16416))) {
          return;
        }
        lines = renderer.wrap(Game.getText(page), textWidth, 0);

        // Steps two lines at a time: with five lines, line goes 0, 2, 4, then 6 < 5 fails and
        // paging begins.
        if (2 + line < lines[0]) {
          line += 2;
          tick = 0;
          return;
        }

        if (page < lastPage && furthestPage < lastPage) {
          if (furthestPage < page) {
            furthestPage = page;
          }

          furthestPage += 1;

          if (isDetached()) {
            if (((String) null).startsWith("#") && ((String) null).charAt(1) != '0') {
              page++;
              line = 0;
              tick = 0;
              lines = renderer.wrap(Game.getText(page), textWidth, 0);
              return;
            }

            focused = false;
            Game.dialog.focused = true;
            if (((String) null).charAt(2) != Game.getText(Game.dialog.page).charAt(2)) {
              Game.dialog.active = false;
              Game.dialog.pending = true;
              Game.dialog.pendingPage = furthestPage;
              return;
            }
            Game.dialog.page = furthestPage;
            return;
          } else {
            page += 1;
            line = 0;
            tick = 0;

            lines = renderer.wrap(Game.getText(page), textWidth, 0);
          }
        } else {
          if (isDetached()) {
            deactivate();
            Game.dialog.deactivate();
          } else {
            deactivate();
          }
        }
      }
    }
  }

  /** True until the last line has been shown or the box is told to close. */
  final boolean isActive() {
    return active;
  }

  /** True from open until reset(), while the dialog is on screen. */
  final boolean isShowing() {
    return ready;
  }

}
