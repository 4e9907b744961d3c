import javax.microedition.lcdui.Graphics;

class LevelMap {
   int state;
   int prevState;
   int type;
   int posX;
   int posY;
   int frameIndex;
   int health;
   int dx;
   int dy;
   int mode;
   int[] params;
   int[] bounds = new int[4];
   int[] bounds2;
   int[] altBounds;
   int baseY;
   Sprite animation2;
   Sprite bodySprite;
   Animator renderer;
   LevelMap target;
   LevelMap leader;
   private static int frameCounter;
   private int[] bubbleData;
   public static int cooldown;
   static int counter = 0;
   static int counterY = 0;
   public static int deathCount = 0;
   private static int charging = 0;
   private int idleTicks = 0;
   static LevelMap selectedUnit;

   private void setState3(int newState) {
      // Each case falls through to the next. State 1 highlights the area and advances the tile,
      // state 2 advances the tile, and every value ends by storing the new state.
      switch(newState) {
      case 1:
         // Fixed-point bounds are converted to 20-pixel map cells.
         highlightRange((bounds2[0] >> 8) / 20, (bounds2[1] >> 8) / 20, (bounds2[2] >> 8) / 20, (bounds2[3] >> 8) / 20, true);
      case 2:
         this.setTile(this.getSpriteId() + 1, 1);
         this.setDepth(this.baseY - 1);
      default:
         this.state = newState;
      }
   }

   private static void highlightRange(int x1, int y1, int x2, int y2, boolean bright) {
      // The bright form paints every cell colour 1. The dim form uses 14 for the fill and separate
      // colours for each edge.
      int centerColor = bright ? 1 : 14;
      int topColor = bright ? 1 : 4;
      int bottomColor = bright ? 1 : 5;
      int leftColor = bright ? 1 : 6;
      int rightColor = bright ? 1 : 7;

      int x;
      int y;
      for(x = x1; x <= x2; ++x) {
         for(y = y1; y <= y2; ++y) {
            Game.setMapCell(x, y, centerColor);
         }
      }

      // Edge strips follow the longer axis; a square area gets the top and bottom strips.
      if (x2 - x1 >= y2 - y1) {
         for(x = 0; x <= x2 - x1; ++x) {
            Game.setMapCell(x1 + x, y1 - 1, topColor);
            Game.setMapCell(x1 + x, y1 + 1, bottomColor);
         }
      } else {
         for(y = 0; y <= y2 - y1; ++y) {
            Game.setMapCell(x1 - 1, y1 + y, leftColor);
            Game.setMapCell(x1 + 1, y1 + y, rightColor);
         }
      }

   }

   private void updateByState() {
      switch(this.state) {
      case 0:
         // A missing or empty area rectangle is rebuilt from both bound sets before the area is
         // converted to cells.
         if (this.bounds2 == null || Game.isEmptyRect(this.bounds2)) {
            this.updateBounds(1);
            this.updateBounds(0);
         }

         this.updateBounds(1);
         int cellX = (this.bounds2[0] >> 8) / 20;
         int cellY = (this.bounds2[1] >> 8) / 20;
         // Cell colour 14 is the centre colour of the dim highlight, so the dim fill is painted
         // only once and not repainted every frame.
         if (Game.getMapCell(cellX, cellY) != 14) {
            highlightRange(cellX, cellY, (this.bounds2[2] >> 8) / 20, (this.bounds2[3] >> 8) / 20, false);
         }
         break;
      case 1:
         if (this.animation2.isFinished()) {
            this.setState3(2);
         }
      }

   }

   private static LevelMap createUnit(int x, int y, int arg4, int arg5) {
      short[] data;
      (data = new short[14])[0] = 4;
      data[1] = -1;
      // Positions are converted from fixed point and truncated to short. Slot 0 holds the same
      // kind, 4, that is passed to create.
      data[2] = (short)GameCanvas.fromFixed(x);
      data[3] = (short)GameCanvas.fromFixed(y);
      data[4] = (short)arg4;
      data[5] = (short)arg5;
      data[6] = 0;
      data[7] = 20;
      data[10] = -1;
      data[11] = 0;
      data[12] = -1;
      data[13] = 100;
      LevelMap unit = create(4, data);
      return unit;
   }

   public final boolean hasFlightType() {
      if (Game.entityKinds[this.params[0]] == 56) {
         return true;
      }
      return false;
   }

   private void updateFollowing(boolean force) {
      int angle;
      if (isSameSpeed(this, Game.player)) {
         this.updateBounds(0);
         if (force && !Game.isEmptyRect(this.altBounds) && Game.rectsOverlap(Game.player.bounds2, this.altBounds)) {
            // The velocity points from the player toward this unit at a fixed-point magnitude of
            // 768 (768 * cos(angle) is scaled back by fromFixed). A player in state 5 keeps its
            // own velocity but is still marked as pushed.
            angle = GameCanvas.angle(this.posX - Game.player.posX, this.posY - ((LevelMap)Game.player).posY);
            this.dx = GameCanvas.fromFixed(768 * GameCanvas.cos(angle));
            this.dy = GameCanvas.fromFixed(768 * GameCanvas.sin(angle));
            if (((LevelMap)Game.player).state != 5) {
               ((LevelMap)Game.player).dx = this.dx;
               Game.player.dy = this.dy;
            }

            Game.player.pushedBy = this;
            Game.player.target = this;
         } else if (Game.player.pushedBy == this) {
            Game.player.pushedBy = null;
            Game.player.target = null;
            Game.player.resetMotion();
         }
      }

      for(int index = 0; index < Game.entityCount; ++index) {
         LevelMap other;
         if ((other = Game.entities[index]).type == 1 && !isDepleted(other) && !other.isFrozen() && !other.isVisible2()) {
            this.updateBounds(0);
            if (isSameSpeed(this, other)) {
               other.updateBounds(1);
               if (force && !Game.isEmptyRect(this.altBounds)) {
                  if (Game.rectsOverlap(other.bounds2, this.altBounds)) {
                     angle = GameCanvas.angle(this.posX - other.posX, this.posY - other.posY);
                     this.dx = GameCanvas.fromFixed(768 * GameCanvas.cos(angle));
                     this.dy = GameCanvas.fromFixed(768 * GameCanvas.sin(angle));
                     other.dx = this.dx;
                     other.dy = this.dy;
                     other.target = this;
                     // Mode 62 is set only once, so an entity already in that mode is not
                     // restarted every frame.
                     if (other.type == 1 && other.state != 62) {
                        other.setMode(62);
                     }
                  }
               }
            }
         } else if (other.target == this) {
            other.target = null;
         }
      }

   }

   private void updateAbilities() {
      LevelMap self;
      LevelMap selfAlias;
      switch(Game.entityKinds[this.params[0]]) {
      case 4:
         self = this;
         switch(this.getSpriteId()) {
         case 1:
            selfAlias = self;
            if (self.animation2.isFinished()) {
               self.setTile(3, 1);
            }
         default:
         }
         return;
      case 6:
         selfAlias = this;
         switch(this.getSpriteId()) {
         case 3:
            self = selfAlias;
            if (selfAlias.animation2.isFinished()) {
               selfAlias.destroy();
            }
         default:
         }
         return;
      case 32:
         self = this;
         selfAlias = this;
         selfAlias.highlightPreview();
         // Tiles 6 to 9 advance one step each time the current animation finishes. Tile 5 waits
         // for the player to come within 40 units and press one of the keys in the 16416 mask.
         switch(self.getSpriteId()) {
         case 5:
            if (Game.distance(self, Game.player) <= 40) {
               self.showCursor(116);
               if (Game.isKeyPressed(16416)) {
                  Game.clearKeys();
                  self.setTile(6, 1);
                  Game.player.setState3(720);
                  self.bodySprite = self.ensureSprite(Game.spriteSources[22], self.bodySprite, 6, 1);
               }
            }
            break;
         case 6:
            selfAlias = self;
            if (self.animation2.isFinished()) {
               self.setTile(7, 1);
               return;
            }
            break;
         case 7:
            selfAlias = self;
            if (self.animation2.isFinished()) {
               self.setTile(8, 1);
               return;
            }
            break;
         case 8:
            selfAlias = self;
            if (self.animation2.isFinished()) {
               self.setTile(9, 1);
               return;
            }
            break;
         case 9:
            if (self.bodySprite != null && self.bodySprite.isFinished()) {
               self.bodySprite = null;
            }
         default:
            return;
         }
         break;
      case 54:
         self = this;
         switch(this.getSpriteId()) {
         case 21:
         case 22:
         case 23:
         case 24:
         case 34:
         case 35:
         case 36:
         case 37:
            self.attackNearby(200, 1, 5);
         default:
         }
         break;
      case 56:
         self = this;
         switch(this.getSpriteId()) {
         case 0:
            self.updateFollowing(false);
            selfAlias = self;
            if (self.animation2.isFinished()) {
               self.setTile(1, -1);
            }
            break;
         case 1:
            self.updateFollowing(true);
            break;
         case 2:
            self.updateFollowing(false);
            selfAlias = self;
            if (self.animation2.isFinished()) {
               self.destroy();
            }
         default:
         }
      // Kind 56 falls into this empty default, which does nothing.
      default:
      }
   }

   private void removeFromSelection() {
      for(int index = 0; index < Game.trackedCount; ++index) {
         LevelMap entry;
         // handleTrackedEntity runs once for each entry equal to this unit, so duplicate entries
         // trigger it more than once.
         if ((entry = Game.trackedEntities[index]) == this) {
            GameCanvas.handleTrackedEntity();
         }
      }

   }

   public final boolean isRootType() {
      if (this.params[0] == 0) {
         return true;
      }
      return false;
   }

   /**
    * The lookup result is cached. A null result is not cached, so the search repeats on every call
    * until the unit exists.
    */
   public final LevelMap getLinkedUnit() {
      if (this.leader == null) {
         this.leader = Game.findEntityById(this.params[5]);
      }

      return this.leader;
   }

   private void resetLinked() {
      LevelMap linked;
      if ((linked = this.getLinkedUnit()) != null && linked.type == 6) {
         linked.transitionTo(2);
      }

      this.transitionTo(2);
   }

   public final void transitionTo(int newState) {
      switch(newState) {
      case 2:
         if (this.overlapsRect(3)) {
            Game.activeEvent = -1;
            Game.clearEvent();
         }

         // A value of -1 in params[2] is replaced by Integer.MAX_VALUE in params[1].
         if (this.params[2] == -1) {
            this.params[1] = Integer.MAX_VALUE;
         } else {
            this.params[1] = this.params[2];
         }

         LevelMap self = this;
         if (this.params[6] > 0) {
            self.renderer = new Animator();
            self.renderer.setScript(Animator.loadScript(self.params[6]));
            self.renderer.start();
            self.releaseNext();
         }
         break;
      case 3:
         this.params[3] = this.params[4];
         break;
      default:
         break;
      }

      // prevState is recorded after the switch, so the case code still sees the outgoing state in
      // this.state.
      this.prevState = this.state;
      this.state = newState;
   }

   private static void decayCooldown() {
      // In timed and survival modes the cooldown drains only while the selected unit is in state 2
      // and the timer is not held. In other modes it always drains. It never drops below zero.
      if (Game.isTimedMode() || Game.isSurvivalMode()) {
         if (selectedUnit == null || ((LevelMap)selectedUnit).state != 2 || Game.timerHeld) {
            return;
         }
      }

      if ((cooldown -= GameCanvas.frameTime) < 0) {
         cooldown = 0;
      }

   }

   public static void addCooldown(int amount) {
      // Outside timed and score modes the amount is dropped entirely. Otherwise it is added both
      // to the cooldown and to the game time.
      if (Game.isTimedMode() || Game.isScoreMode()) {
         cooldown += amount;
         Game.addTime(amount);
      }
   }

   public static void drawTimer(Graphics g, int millis) {
      if (millis <= 0) {
         return;
      }
      Game.fonts[4].setColorIndex(0);
      String label = formatTime(millis, false);
      GameCanvas.setColor(2130706432);
      GameCanvas.fillRect(g, 154, 269, 88, 15);

      if (Game.player != null && Game.player.isRank1()) {
         Game.fonts[4].drawString(g, label, 158, 95, 20);
      } else {
         Game.fonts[4].drawString(g, label, 158, 267, 20);
      }
   }

   // Formats as "mm: ss", followed by ": hh" (hundredths) unless omitted.
   public static String formatTime(int millis, boolean omitHundredths) {
      // Example: 83456 ms gives "01: 23: 45". Negative input gives "00: 00: 00". Minutes of 10 or
      // more print without padding and are not capped.
      String text;
      int minutes;
      int seconds = millis / 1000;
      if ((minutes = seconds / 60) <= 0) {
         text = "00";
      } else if (minutes < 10) {
         text = new StringBuffer().append("0").append(Integer.toString(minutes)).toString();
      } else {
         text = Integer.toString(minutes);
      }

      text = new StringBuffer().append(text).append(": ").toString();
      if ((seconds %= 60) <= 0) {
         text = new StringBuffer().append(text).append("00").toString();
      } else if (seconds < 10) {
         text = new StringBuffer().append(text).append("0").append(Integer.toString(seconds)).toString();
      } else {
         text = new StringBuffer().append(text).append(Integer.toString(seconds)).toString();
      }

      if (!omitHundredths) {
         text = new StringBuffer().append(text).append(": ").toString();
         int hundredths;
         if ((hundredths = millis / 10 % 100) <= 0) {
            text = new StringBuffer().append(text).append("00").toString();
         } else if (hundredths < 10) {
            text = new StringBuffer().append(text).append("0").append(Integer.toString(hundredths)).toString();
         } else {
            text = new StringBuffer().append(text).append(Integer.toString(hundredths)).toString();
         }
      }

      return text;
   }

   private static int randomSpawnX() {
      int spawnX;
      // About a quarter of spawns fall at each side edge (-20 or 260 on screen), and about half
      // fall anywhere in between.
      if (Game.randomRange(0, 100) < 50) {
         if (Game.randomRange(0, 100) < 50) {
            spawnX = Game.screenToWorldX(-20);
         } else {
            spawnX = Game.screenToWorldX(260);
         }
      } else {
         spawnX = Game.screenToWorldX(Game.randomRange(-20, 260));
      }

      return spawnX;
   }

   private static int randomSpawnY() {
      int spawnY;
      // About half of spawns fall anywhere from -20 to 340 on screen, and the rest sit exactly at
      // 340.
      if (Game.randomRange(0, 100) < 50) {
         spawnY = Game.screenToWorldY(Game.randomRange(-20, 340));
      } else {
         spawnY = Game.screenToWorldY(340);
      }

      return spawnY;
   }

   public final boolean hasVariantEleven() {
      if (this.params[2] == 11) {
         return true;
      }
      return false;
   }

   public static void resetTimers() {
      counter = 0;
      counterY = 0;
   }
}
