/*
 * Runs the player as a per-frame state machine. update() ticks timers, reloads, bullet hits,
 * auto-aim, energy and healing, then dispatches on state to a handler that reads keys and moves or
 * attacks. changeState does the entry work for a state, mostly an animation and sometimes a stop
 * or start motion, before storing it, so its cases still see the old state. Movement goes through
 * applyVelocity, which probes against limits, obstacles and tiles and may pick a corner slide,
 * then updatePosition, which moves, snaps onto ladders and applies that slide. Weapon rows live in
 * slotTable, but table lookups read currentWeapon, so selectSlot must precede them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Reads and writes LevelMap's params, counters, flags, posX/posY, bounds arrays and sprites
 * directly. As used here, params[3] is health capped by params[2], params[6] the shield,
 * params[11] special energy, params[13] melee energy, params[21] the health pool, params[23] and
 * params[24] pending healing and its rate, and params[31] the facing.
 */
final class PlayerActor extends LevelMap {
    /**
     * Movement limits in map pixels, as left, top, right, bottom. applyVelocity shifts the box
     * edge it probes right by 8 and counts reaching one of these as a hit. resetScrollBounds
     * refills them from Game.mapBounds, and saveBounds and restoreBounds keep a copy while a
     * scroll zone narrows them.
     */
    public static int[] scrollMin = new int[4];
    public static int[] scrollMax = new int[4];
    /**
     * Target of auto-aim and firing, picked each frame in update() while canAutoTarget holds. The
     * grab states 14 and 15 also act on it, and canTargetNone lists the states that keep it when
     * auto-aim is off.
     */
    LevelMap primaryTarget;
    /**
     * When set, fire in states 2 or 6 goes to the finishing move 43 instead of shooting; that
     * state deals 9999 to it once its attack box appears and then clears it.
     */
    LevelMap hostTarget;
    /**
     * Object the player is parked on by attachTo(…, true). State 32 plays animation 9 on it at its
     * hit frame and lets go of it.
     */
    LevelMap attachedTo;
    /**
     * Non-null while something carries the player: isCarried then holds, speed drops to 512, and
     * the vertical corner search keeps the full box width. returnToIdle and resetLinked clear it.
     */
    LevelMap carrier;
    LevelMap linkedActor;
    /**
     * update() stores posY here, zeroes it before the state handler, and writes posY back
     * afterwards if it is still 0, so after update it holds the position the handler left.
     */
    int lastY;
    int maxEnergyUnits;
    boolean canFire = true;
    /**
     * Alternate movement set: speed 1536 instead of 2048, and animation 53 while moving. A triple
     * tap in the ladder idle or NUM0 while riding still toggles it, and any hit in dealDamage
     * clears it.
     */
    boolean walkMode = false;
    /**
     * While false, update() calls Game.releaseKey(16350) every frame before the state handlers
     * run; startLevel sets it back to true.
     */
    private boolean fireHoldAllowed = true;
    /**
     * When false, startFiring returns after recording returnState and before changing state, so no
     * shot starts.
     */
    boolean shootingEnabled = true;
    int slideAmount;
    /**
     * Corner slide chosen by applyVelocity: 0 none, 1 up, 2 down, 3 left, 4 right. updatePosition
     * turns it into a step along that side, and update() resets it outside the run (3) and strafe
     * (7) states.
     */
    private int slideDirection = 0;
    /**
     * Gate for applyVelocity's corner slides; when false, each blocked axis has its dx or dy
     * zeroed and no slide survives. State 19 clears it whenever fire is held.
     */
    private boolean slideAllowed;
    /**
     * Sum of GameCanvas.frameTime spent in the strafe state 7; it is zeroed on entry, and the
     * strafe ends once it reaches 1500.
     */
    private int strafeTime = 0;
    /**
     * Weapon id 0..19, or -1 for none. Ids come in groups of four (A is 0..3, up to E at 16..19)
     * and index WeaponTable rows of five values, so every table getter depends on it.
     */
    private int currentWeapon;
    /**
     * Skill 0 is the special, 1 the decoy and 2 the pool attack; setSkill sets it and useSkill
     * acts on it.
     */
    private int skill;
    // three entries per slot: weapon id, loaded ammo, reserve ammo
    int[] slotTable = new int[60];
    /**
     * Number of consecutive isFireHeld calls that found key mask 16416 down; a call that finds it
     * up zeroes it.
     */
    int fireHeldFrames = 0;
    /**
     * Perk id: 1 gives perkDamageBonus, 2 scales attack, 3 scales applyDefensePerk, 4 adds
     * regeneration every 16th frame; -1 skips the damage cut in dealDamage.
     */
    private int perkId;
    /**
     * Companion slot, -1 for none; startLevel sets params[1] to 1 when one is set and to -1
     * otherwise.
     */
    private int companionId;
    /**
     * Direction of the ladder step in progress: 1 up, 2 left, 3 down, 4 right, 0 none. State 53
     * only goes on while the key mask matching it stays down.
     */
    private int climbDirection = 0;
    /**
     * Ends of the arc, as angles 0..255 seen from the player, over the climbable span beside a
     * ladder; updateLadderArc sets them and update() uses them to stop bullets.
     */
    private int arcStart;
    private int arcEnd;
    public boolean paused = false;
    public int shieldLevel = 0;
    public int healthPool = 0;
    /**
     * Frames of invulnerability left. update() counts it down and keeps it at 0 or more,
     * dealDamage ignores hits while it is positive, and addBonus only starts a new window when
     * none is running.
     */
    public int invulnTimer = 0;
    /**
     * Same effect as walkMode on speed and animation, but no key toggles it; setup clears it.
     */
    boolean walkForced;
    /**
     * walkToggleEnabled and walkToggleUnlocked must both be true for a triple tap in the ladder
     * idle, or NUM0 while riding still, to toggle walkMode; setup and updateFireWait set the
     * unlocked flag.
     */
    public boolean walkToggleEnabled;
    private boolean walkToggleUnlocked;
    /**
     * startLevel sets 1; 2 makes isAltControl true and lets canOpenAltMenu succeed in states 2, 51
     * and 45.
     */
    private int controlMode;
    private boolean blockedFlag = false;
    /**
     * Frames spent in state 2 or 6 with no target and a magazine below full; at 32 update()
     * reloads, and dealDamage resets it.
     */
    private static int idleFrames = 0;
    /**
     * Angle 0..255 toward the current target or along the facing; startFiring copies it to
     * shotAngle and falls back on it when the crosshair is hidden.
     */
    private int aimAngle;
    /**
     * Direction of the next bullet from fireShot, refreshed from the target while the firing
     * states run.
     */
    private int shotAngle;
    /**
     * Turned on by skill 0 and off by startLevel. While set, update() refills special energy and
     * useSkill can start the special.
     */
    private static boolean specialEnabled = false;
    /**
     * While set, update() counts params[12] down from 720 and then takes 10 health a frame; the
     * grab state 12 only runs while it is set, and state 13 only pulls then.
     */
    private static boolean drainActive = false;
    static int stageScore;
    static int stageTime;
    static int stageKills;
    /**
     * Special level, 3 from startLevel. Times 16 it is the melee energy cap and stunDuration, and
     * it is the upgrade level passed to getShotDamage for specialDamage.
     */
    static int specialLevel;
    /**
     * Damage of the group D special melee, recomputed by each selectSlot from the newly selected
     * weapon at specialLevel.
     */
    static int specialDamage;
    /**
     * Percentage applyBoost adds while boostTimer runs; setBoost sets both.
     */
    static int boostValue;
    /**
     * Frames of boost left, counted down once per update.
     */
    private static int boostTimer;
    /**
     * Counted down once per update; isRideActive is true for values 1..47.
     */
    private static int rideIndex;
    /**
     * Counted down once per update; while positive, applyGroundSpeed skips the slow-ground check,
     * though ice still takes the base speed to 0.
     */
    private static int rideTimer;
    /**
     * Grab meter for state 12, kept within 0..100. drawGrabMeter draws it as grabMeter * 38 /
     * 100 pixels, so 50 gives 19.
     */
    private static int grabMeter = 50;
    /**
     * Facing kept while riding, -1 until playRideAnim first picks one. It only changes when the
     * movement heads into an open way; otherwise the previous facing stays.
     */
    int mountFacing;
    /**
     * Bit 1 << d is set for each facing d of 0, 2, 4 and 6 whose own cell and next two cells all
     * have tile flag 0x80; scanOpenDirections fills it.
     */
    private int openDirections;
    /**
     * Same bit layout as openDirections, built from the signs of dx and dy: 1 up, 4 right, 0x10
     * down, 0x40 left.
     */
    private int moveMask;
    private int candidateAngle;
    private static int energyTimer = 0;
    private static int shieldTimer = 0;
    /**
     * Up to ten targetable objects, sorted nearest first in update(); the soft left key steps
     * targetCursor through them.
     */
    private static LevelMap[] targetCandidates = new LevelMap[10];
    /**
     * Index into targetCandidates chosen with the soft left key, or -1 while the target is picked
     * automatically.
     */
    private static int targetCursor = -1;
    /**
     * Frames of the special melee wind-up (39) that are jumped over, one row per upgrade level
     * 1..3; higher levels skip more frames.
     */
    private static int[][] skippedFrames = {{1, 2}, {1, 2, 4, 6}, {1, 2, 4, 5, 6}};
    public int selectedSlot = 0;
    public int selectedFacing = 0;
    /**
     * Frames the step key must stay down before a ladder step or climb goes on: 6 from the ladder
     * idle or walk, 1 when updatePosition starts the step.
     */
    private static int climbDelay = 0;
    /**
     * Drop, in fixed point, at or above which a fall (state 21) is fatal; setFallLimit(0) sets
     * 51200, which is 200 pixels.
     */
    private static int fallLimit;
    /**
     * Set on entry to state 21 when the drop reaches fallLimit; updateFall then ends the game
     * instead of getting up.
     */
    private boolean fatalFall = false;
    /**
     * Start, peak and end points of the jump curve in fixed point, filled by planJump and turned
     * into screen positions by updateJumpArc.
     */
    private int jumpStartX;
    private int jumpStartY;
    private int jumpPeakX;
    private int jumpPeakY;
    private int jumpEndX;
    private int jumpEndY;
    /**
     * Current step and step count of the jump curve. jumpSteps is the jump animation's length, and
     * steps 0..jumpSteps are all drawn, one more than the length.
     */
    private int jumpStep;
    private int jumpSteps;
    /**
     * Cell offsets that planJump adds to sideways jumps, and to downward jumps of kind 7 when
     * jumpOffsetY is not 0; setJumpOffset sets them.
     */
    private int jumpOffsetX;
    private int jumpOffsetY;
    /**
     * Wheel entry 0..4 picked in the weapon wheel, or -1; when the closing animation ends, weapon
     * lastIndex << 2 is selected.
     */
    public static int lastIndex = -1;
    /**
     * Wheel sprite and the highlight of the picked entry. changeState(119) makes a new wheel, and
     * updateWeaponMenu drops the highlight when its animation ends.
     */
    private static Sprite wheelSprite;
    private static Sprite wheelHighlight;

    /**
     * Drops Game.overlay and puts the scroll limits back to the whole map.
     */
    public static void resetStatics() {
        Game.overlay = null;
        resetScrollBounds();
    }

    /**
     * scrollMin becomes 0, 0 and the map's right and bottom limits from Game.mapBounds[2] and [3].
     */
    public static void resetScrollBounds() {
        scrollMin[0] = 0;
        scrollMin[1] = 0;
        scrollMin[2] = Game.mapBounds[2];
        scrollMin[3] = Game.mapBounds[3];
    }

    /**
     * true parks the player on the target and clears canFire. startFiring returns early while canFire
     * is false, so firing is disabled until attachTo(…, false) runs.
     */
    final void attachTo(LevelMap target, boolean park) {
        if (park) {
            canFire = false;
            this.attachedTo = target;
            return;
        }
        canFire = true;
        this.attachedTo = null;
    }

    /**
     * Starts an invulnerability window of amount frames only when none is running, so a second hit
     * cannot lengthen it; for example, with 3 frames left, addBonus(8) still leaves 3.
     */
    private static void addBonus(int amount) {
        if (Game.player.invulnTimer <= 0 && amount > 0) {
            Game.player.invulnTimer = amount;
        }
    }

    public final boolean isInvulnerable() {
        return false;
    }

    private void refresh() {
    }

    /**
     * Special energy, at most 96000. Skill 0 needs 32000 to start the special, and state 31 spends
     * that much on each hit frame, so a full bar covers three hit frames.
     */
    public final int getEnergy() {
        return params[11];
    }

    /**
     * Clamps only from above; a negative value is stored as given.
     */
    public final void setEnergy(int value) {
        params[11] = value;
        if (params[11] >= 96000) {
            params[11] = 96000;
        }
    }

    /**
     * Adds to special energy with the same upper clamp. update() passes 100 or 200 a frame and
     * state 31 passes -32000; there is no lower clamp here.
     */
    private void addEnergy(int amount) {
        params[11] += amount;
        if (params[11] >= 96000) {
            params[11] = 96000;
        }
    }

    /**
     * Reacts to the action key by the skill. Skill 0 starts the special when it is enabled and at
     * least 32000 energy is banked. Skills 1 and 2 spend from the health pool (params[21]) and pick
     * state 33 (the decoy) for skill 1, otherwise 85.
     */
    private void useSkill() {
        switch (skill) {
            case 0:
                if (specialEnabled && params[11] >= 32000) {
                    changeState(31);
                }
                return;
            case 1:
            case 2:
                // params[21] is the health pool. The decoy (33) and the pool attack (85) spend
                // from it, and with an empty pool skills 1 and 2 do nothing.
                if (params[21] > 0) {
                    if (hasDecoySkill()) {
                        changeState(33);
                        return;
                    }
                    changeState(85);
                }
                break;
            default:
                break;
        }
    }

    public static boolean isSpecialEnabled() {
        return specialEnabled;
    }

    public static void setSpecialEnabled(boolean value) {
        specialEnabled = value;
    }

    /**
     * params[23] is pending healing and params[24] the amount applied per frame. The rate is a 48th
     * of the pending amount, but at least 1. For example, 100 pending heals 2 per frame, and 20
     * pending heals 1 per frame.
     */
    public final void addHealing(int amount) {
        params[23] += amount;
        // The rate is recomputed from the whole pending sum on every call. update() also sets it
        // to the whole pending sum every 16th frame, so whatever is left is paid out in full on
        // that frame.
        params[24] = params[23] / 48;
        if (params[24] == 0) {
            params[24] = 1;
        }
    }

    public static boolean isDrainActive() {
        return drainActive;
    }

    /**
     * Turning the drain on and turning it off both reset the drain timer params[12] to its full
     * 720 frames.
     */
    public final void setDrainActive(boolean value) {
        drainActive = value;
        params[12] = 720;
    }

    public final int getDrainTime() {
        return params[12];
    }

    /**
     * Keeps params[12] within 0..720; update() passes -1 on each frame while the drain runs.
     */
    public final void addDrainTime(int amount) {
        params[12] += amount;
        if (params[12] < 0) {
            params[12] = 0;
            return;
        }
        if (params[12] > 720) {
            params[12] = 720;
        }
    }

    /**
     * Unlike applyAttackPerk and applyDefensePerk, this returns only the bonus part, and 0 when perk 1 is
     * not equipped. For example, 200 with a 25% perk returns 50.
     */
    public final int perkDamageBonus(int amount) {
        int result;
        if (Game.player.perkId == 1) {
            result = amount * Game.getPerkDamage() / 100;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Perk 2 raises amount by Game.getPerkAttack percent, with integer division last: 40 with 25
     * gives 50. Other perks return amount unchanged.
     */
    public final int applyAttackPerk(int amount) {
        if (Game.player.perkId == 2) {
            amount = amount * (Game.getPerkAttack() + 100) / 100;
        }
        return amount;
    }

    /**
     * Perk 3 raises amount by Game.getPerkDefense percent in the same way, so 80 with 25 gives
     * 100. dealDamage does not call this; it cuts damage with Game.perkDefensePercent.
     */
    public final int applyDefensePerk(int amount) {
        if (Game.player.perkId == 3) {
            amount = amount * (Game.getPerkDefense() + 100) / 100;
        }
        return amount;
    }

    /**
     * Also writes Game.savedPerk, which startLevel passes back here, so the perk carries over to
     * the next level start.
     */
    public final void setPerk(int value) {
        perkId = value;
        Game.savedPerk = value;
    }

    /**
     * Also writes Game.savedCompanion, which startLevel passes back here.
     */
    public final void setCompanion(int value) {
        companionId = value;
        Game.savedCompanion = value;
    }

    /**
     * True while path slot 4 is positive; startLevel sets it to 1 when it uses up item 11.
     */
    public final boolean hasItem11Effect() {
        if (getPath(4) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Gives every weapon id 0..19 a row. An owned weapon is refilled to a full magazine plus the
     * rest of its table total, with its old total added as reserve; an unowned one takes a free
     * row. For example, an owned weapon with 12 left and a table total of 120 ends with 132. The
     * weapon selected before is selected again afterwards; if that was -1, id 19 stays selected.
     * Exceptions are caught and printed.
     */
    public final void resetLevel() {
        try {
            int previous = currentWeapon;
            for (int slot = 0; slot <= 19; slot++) {
                // selectSlot is needed before findSlot and getTotal, because both read
                // currentWeapon.
                selectSlot(slot);
                int index = findSlot(currentWeapon);
                int ammo = 0;
                if (index == -1) {
                    index = findFreeSlot();
                } else {
                    // Read before putSlot overwrites the row's values.
                    ammo = getTotal();
                }
                putSlot(currentWeapon, index);
                if (ammo > 0) {
                    addReserve(currentWeapon, ammo);
                }
            }
            if (previous != -1) {
                selectSlot(previous);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void selectSlot(int value) {
        currentWeapon = value;
        // The special hits as a shot of this weapon upgraded to the special's level.
        specialDamage = getShotDamage(specialLevel);
        Game.showWeaponIcon(Game.weaponIconOf(value));
        int sound = Game.weaponSoundOf(Game.weaponIconOf(value));
        // The weapon's sound id is saved, and group 9 marked changed, only when it differs, is 0
        // or more, and no replay runs.
        if (Game.weaponSoundId != sound && sound >= 0 && !Game.isReplay()) {
            Game.weaponSoundId = (byte) sound;
            Game.markChanged(9);
        }
    }

    /**
     * Skill 0 enables the special. Skills 1 and 2 each add 3 to the health pool on every call, so
     * calling this twice grants the bonus twice.
     */
    public final void setSkill(int value) {
        skill = value;
        switch (skill) {
            case 0:
                specialEnabled = true;
                break;
            case 1:
                addHealthPool(3);
                break;
            case 2:
                addHealthPool(3);
                break;
            default:
                break;
        }
        // Saved only when it changed and no replay runs, as the weapon sound is in selectSlot.
        if (Game.savedSkill != value && !Game.isReplay()) {
            Game.savedSkill = (byte) value;
            Game.markChanged(9);
        }
    }

    public final void addHealthPool(int amount) {
        params[21] += amount;
    }

    public final int getHealthPool() {
        return params[21];
    }

    /**
     * True only for skill 0; it reads skill, not walkMode.
     */
    public final boolean isWalking() {
        if (skill == 0) {
            return true;
        }
        return false;
    }

    public final boolean hasDecoySkill() {
        if (skill == 1) {
            return true;
        }
        return false;
    }

    public final boolean hasPoolAttackSkill() {
        if (skill == 2) {
            return true;
        }
        return false;
    }

    public final int getCurrentSlot() {
        return currentWeapon;
    }

    public final boolean isNoSlot() {
        if (currentWeapon == -1) {
            return true;
        }
        return false;
    }

    /**
     * Group tests on currentWeapon. Each group is four consecutive ids, so the group number is
     * currentWeapon >> 2, which the weapon wheel uses as its entry index. With no weapon (-1),
     * every group test is false.
     */
    public final boolean isGroupA() {
        if (currentWeapon != 0 && currentWeapon != 1 && currentWeapon != 2 && currentWeapon != 3) {
            return false;
        }
        return true;
    }

    public final boolean isGroupB() {
        if (currentWeapon != 4 && currentWeapon != 5 && currentWeapon != 6 && currentWeapon != 7) {
            return false;
        }
        return true;
    }

    public final boolean isGroupC() {
        if (currentWeapon != 8 && currentWeapon != 9 && currentWeapon != 10 && currentWeapon != 11) {
            return false;
        }
        return true;
    }

    public final boolean isGroupD() {
        if (currentWeapon != 12 && currentWeapon != 13 && currentWeapon != 14 && currentWeapon != 15) {
            return false;
        }
        return true;
    }

    public final boolean isGroupE() {
        if (currentWeapon != 16 && currentWeapon != 17 && currentWeapon != 18 && currentWeapon != 19) {
            return false;
        }
        return true;
    }

    /**
     * A row is free when its weapon column holds -1, as startLevel leaves every column; the result
     * is -1 when all 20 rows are taken.
     */
    public final int findFreeSlot() {
        for (int row = 0; row < 20; row++) {
            if (slotTable[row * 3] == -1) {
                return row;
            }
        }
        return -1;
    }

    /**
     * First row whose weapon column equals weapon, or -1. Free rows hold -1 in that column, so
     * findSlot(-1) returns the first free row, not -1.
     */
    public final int findSlot(int weapon) {
        for (int row = 0; row < 20; row++) {
            if (weapon == slotTable[row * 3]) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Writes weapon key into row slot with a full magazine and the rest of the table total as
     * reserve. The row must be 0..19; -1 from findFreeSlot cannot be used here. For example, a
     * table row of 30 loaded and 120 total stores 30 and 90. The previous selection is restored
     * afterwards because the table lookups go through currentWeapon.
     */
    public final void putSlot(int key, int slot) {
        int previous = currentWeapon;
        selectSlot(key);
        int base = slot * 3;
        slotTable[base] = key;
        slotTable[base + 1] = getMagazineSize();
        // each weapon row holds five values; the fifth is the total ammo
        slotTable[base + 2] = WeaponTable.data[currentWeapon * 5 + 4] - getMagazineSize();
        selectSlot(previous);
    }

    /**
     * WeaponTable column 0: magazine size, used for refills, reloads and roundUpToMagazines.
     */
    private int getMagazineSize() {
        return WeaponTable.data[currentWeapon * 5];
    }

    /**
     * WeaponTable column 1; getShotDamage uses it as the base damage of one shot.
     */
    public final int getTableMax() {
        return WeaponTable.data[currentWeapon * 5 + 1];
    }

    /**
     * WeaponTable column 2; update() copies it into params[28] as the countdown, in frames, of the
     * reload states 65 and 66.
     */
    public final int getAttackRange() {
        return WeaponTable.data[currentWeapon * 5 + 2];
    }

    /**
     * WeaponTable column 3: ammo taken from the magazine per shot, and every third frame by the
     * flame.
     */
    private int getAmmoPerShot() {
        return WeaponTable.data[currentWeapon * 5 + 3];
    }

    /**
     * Loaded ammo in the current weapon's row. With no weapon, findSlot(-1) finds a free row,
     * whose columns hold -1.
     */
    public final int getCurrent() {
        int index = findSlot(currentWeapon);
        return slotTable[index * 3 + 1];
    }

    public final int getReserve() {
        int index = findSlot(currentWeapon);
        return slotTable[index * 3 + 2];
    }

    public final int getTotal() {
        return getCurrent() + getReserve();
    }

    /**
     * setCurrent, setReserve, addCurrent and addReserve find the row by weapon id and apply no
     * bounds; the callers check getCurrent before spending.
     */
    public final void setCurrent(int key, int value) {
        int index = findSlot(key);
        slotTable[index * 3 + 1] = value;
    }

    public final void setReserve(int key, int value) {
        int index = findSlot(key);
        slotTable[index * 3 + 2] = value;
    }

    private void addCurrent(int key, int value) {
        int index = findSlot(key);
        slotTable[index * 3 + 1] += value;
    }

    public final void addReserve(int key, int value) {
        int index = findSlot(key);
        slotTable[index * 3 + 2] += value;
    }

    private void toggleWalkMode() {
        walkMode = !walkMode;
    }

    /**
     * False in the wheel (119) and in states 109 and 111..115.
     */
    public final boolean isOutsideMenus() {
        if (state != 119 && state != 109 && state != 111 && state != 113 && state != 112 && state != 114
                && state != 115) {
            return true;
        }
        return false;
    }

    /**
     * Drops any carrier, stops, and returns to an idle state. With resumeRiding set and a riding return state
     * pending, it resumes riding; otherwise it goes to the ladder idle when on a ladder, else to
     * standing.
     */
    public final void returnToIdle(boolean resumeRiding) {
        carrier = null;
        stopMoving();
        updateNeighborTiles();
        // returnState 45 means the state was saved while riding still, so riding resumes rather
        // than standing.
        if (resumeRiding && returnState == 45) {
            changeState(45);
            return;
        }
        if (isOnLadder()) {
            changeState(51);
            return;
        }
        changeState(2);
    }

    public final void restartAction() {
        returnToIdle(true);
    }

    /**
     * Key mask 16416 as a fresh press, through Game.isKeyPressed; the strafe and grab states use
     * this, so each shot or meter gain needs a new press.
     */
    private static boolean isFirePressed() {
        if (Game.isKeyPressed(16416)) {
            return true;
        }
        return false;
    }

    /**
     * Key mask 16416 held. Each call while it is down adds one to fireHeldFrames, so two calls in
     * one update add two.
     */
    private boolean isFireHeld() {
        if (Game.isKeyDown(16416)) {
            fireHeldFrames++;
            return true;
        }
        fireHeldFrames = 0;
        return false;
    }

    public static int getTimerValue() {
        return stageScore;
    }

    public static int getBaseScore() {
        return 0;
    }

    /**
     * specialLevel times 16, which is 48 at level 3; the same product caps melee energy in
     * isFullEnergy.
     */
    static int getPowerShift() {
        return specialLevel << 4;
    }

    static boolean isBoostActive() {
        if (boostTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isBoostActive, this excludes timer values of 48 and above.
     */
    static boolean isBoostEnding() {
        if (boostTimer > 0 && boostTimer < 48) {
            return true;
        }
        return false;
    }

    /**
     * boostTimer counts frames down in update(); applyBoost adds value percent while it is
     * positive.
     */
    static void setBoost(int value, int duration) {
        boostValue = value;
        boostTimer = duration;
    }

    /**
     * True while rideIndex is 1..47.
     */
    static boolean isRideActive() {
        if (rideIndex > 0 && rideIndex < 48) {
            return true;
        }
        return false;
    }

    /**
     * Shield kept in path slot 6; startLevel sets it from the shield item.
     */
    final void setShield(int value) {
        setPath(6, value);
    }

    final int getShield() {
        return getPath(6);
    }

    /**
     * Maps an animation id to the animation set used by stepAnimation. Ids 2..392 use set 0, 397..464
     * use set 1, and everything else, including -1, uses set 2.
     */
    private static int getAnimSet(int anim) {
        if (anim > 1 && anim < 393) {
            return 0;
        }
        if (anim > 396 && anim < 465) {
            return 1;
        }
        return 2;
    }

    /**
     * Facing 0..7, clockwise from up: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5
     * down-left, 6 left, 7 up-left, as the roll in changeState moves for each.
     */
    final int getFacing() {
        return params[31];
    }

    /**
     * Looks at the tile under the player (counters[8]) and the neighbour on the matching side.
     * It returns a facing 0, 2, 4 or 6 only when that neighbour is tile 3 or 17, otherwise -1.
     */
    final int getLadderClimbFacing() {
        switch (counters[8]) {
            case 4:
            case 18:
                if (counters[12] != 3 && counters[12] != 17) {
                    return -1;
                }
                return 4;
            case 5:
            case 19:
                if (counters[9] != 3 && counters[9] != 17) {
                    return -1;
                }
                return 0;
            case 6:
            case 20:
                if (counters[11] != 3 && counters[11] != 17) {
                    return -1;
                }
                return 2;
            case 7:
            case 21:
                if (counters[10] != 3 && counters[10] != 17) {
                    return -1;
                }
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Facing set during this frame, or -1; update() clears it before the state handlers run.
     */
    final int getDefaultFacing() {
        return params[32];
    }

    /**
     * In the jump states 23, 26 and 29 the stored facing is kept; otherwise LevelMap.getDirection
     * gives it.
     */
    final int getMoveFacing() {
        if (state != 23 && state != 26 && state != 29) {
            return getDirection();
        }
        return params[31];
    }

    /**
     * True in the menu states 111..113, the shop 114, or on slow ground; auto-aim and update()'s
     * input clearing both skip these cases.
     */
    private boolean isInMenuOrOnSlowGround() {
        if (!isMenuState() && !isShopState() && !isOnSlowGround()) {
            return false;
        }
        return true;
    }

    private boolean keepsTarget() {
        if (!isAnimPlaying(-1) && !isAnimPlaying(-1)) {
            return false;
        }
        return true;
    }

    public final boolean isAnimPlaying(int anim) {
        return isPlayingAnim(anim, getAnimSet(anim));
    }

    /**
     * Faces by the first held key mask in this order: 4112 gives 6 (left), 8256 gives 2 (right), 2
     * gives 7, 128 gives 5, 512 gives 3, 8 gives 1, 1028 gives 0 (up), 2304 gives 4 (down). With
     * none held the facing stays as it was.
     */
    private void chooseDirectionKey() {
        if (Game.isKeyDown(4112)) {
            setFacingAll(6);
            return;
        }
        if (Game.isKeyDown(8256)) {
            setFacingAll(2);
            return;
        }
        if (Game.isKeyDown(2)) {
            setFacingAll(7);
            return;
        }
        if (Game.isKeyDown(128)) {
            setFacingAll(5);
            return;
        }
        if (Game.isKeyDown(512)) {
            setFacingAll(3);
            return;
        }
        if (Game.isKeyDown(8)) {
            setFacingAll(1);
            return;
        }
        if (Game.isKeyDown(1028)) {
            setFacingAll(0);
            return;
        }
        if (Game.isKeyDown(2304)) {
            setFacingAll(4);
        }
    }

    /**
     * params[31] is the facing used for animation and aiming. params[32] is a per-frame copy that
     * update() resets to -1.
     */
    public final void setFacingAll(int value) {
        params[31] = value;
        params[32] = value;
    }

    /**
     * Sets only the animation facing params[31], leaving params[32] as it was.
     */
    public final void setDirectionCode(int value) {
        params[31] = value;
    }

    /**
     * Picks the animation variant for the current facing within the set that getAnimSet gives
     * for anim.
     */
    public final void playFacingAnim(int anim, int loop) {
        int set = getAnimSet(anim);
        playAnim(stepAnimation(anim, set, params[31]), loop);
    }

    /**
     * Marks the spawn point in params[16] and params[17] and clears per-life flags. Run it after x
     * and y hold the spawn position.
     */
    public final void setup() {
        resetScrollBounds();
        params[16] = posX;
        params[17] = posY;
        canFire = true;
        walkToggleEnabled = true;
        walkToggleUnlocked = true;
        shootingEnabled = true;
        walkForced = false;
        setBlinkTimer(0);
        returnState = -1;
        params[8] = -1; // no ladder step animation queued, so a step (53) goes on to 54
    }

    /**
     * Full per-level initialisation. The order matters: setup and the weapon table reset come
     * before selectSlot and putSlot, which fill the saved weapon's row, and before returnToIdle,
     * which chooses the idle animation from that weapon.
     */
    public final void startLevel() {
        setup();
        // params[1] stays -1 until the companion check below sets it.
        params[1] = -1;
        rideIndex = 0;
        setBoost(0, 0);
        specialEnabled = false;
        setDrainActive(false);
        // Start with a full special bar of 96000.
        params[11] = 96000;
        setPath(6, 0);
        params[18] = 0;
        params[36] = 0;
        params[22] = 0;
        if (params[22] >= 9) {
            params[22] = 9;
        }
        // Every row free: weapon, loaded and reserve columns all -1.
        for (int i = 0; i < 60; i++) {
            slotTable[i] = -1;
        }
        // Three energy units of 16 make the special's level: its stun, the energy that fills the
        // group D special melee, and (selectSlot) its damage.
        specialLevel = 3;
        // Saved value 0 is the weapon to equip. The row below gets a full magazine plus the rest
        // of the table total, and saved ammo is added to its reserve.
        selectSlot(Game.getSavedValue(0));
        if (!Game.player.isNoSlot()) {
            int index;
            if ((index = Game.player.findSlot(Game.player.currentWeapon)) == -1) {
                index = Game.player.findFreeSlot();
            }
            Game.player.putSlot(Game.player.currentWeapon, index);
            int ammo;
            if ((ammo = Game.getSavedAmmo()) > 0) {
                Game.player.addReserve(Game.player.currentWeapon, ammo);
            }
        }
        // setup left returnState at -1, so this cannot resume riding; it plays the ladder idle or
        // standing animation for the weapon just selected.
        Game.player.returnToIdle(true);
        setSkill(Game.getSavedValue(1));
        setPerk(Game.savedPerk);
        setCompanion(Game.savedCompanion);
        if (companionId != -1) {
            params[1] = 1;
        } else {
            params[1] = -1;
        }
        lastIndex = -1;
        // state is forced to 2 even if returnToIdle chose the ladder idle, and the animation stays
        // the one returnToIdle played.
        state = 2;
        controlMode = 1;
        fireHoldAllowed = true;
        canFire = true;
        mountFacing = -1;
        Game.resetCamera();
        // In story mode the first held of items 7, 8 and 9 is used up and drops pickup 0, 3 or 1
        // in one of the eight cells around the player.
        if (Game.isStoryMode()) {
            int count = 0;
            for (int item = 7; item <= 9; item++) {
                count += Game.getItemCount(item);
            }
            if (count != 0) {
                int pickup = -1;
                if (Game.getItemCount(7) > 0) {
                    Game.addItem(7, -1);
                    pickup = 0;
                } else if (Game.getItemCount(8) > 0) {
                    Game.addItem(8, -1);
                    pickup = 3;
                } else if (Game.getItemCount(9) > 0) {
                    Game.addItem(9, -1);
                    pickup = 1;
                }
                if (pickup != -1) {
                    // side 0..7 picks a neighbour cell clockwise from the one above. For a player
                    // at pixel (130, 50), which is cell (6, 2), side 2 gives cell (7, 2) and a
                    // spawn at pixel (150, 50).
                    int side = Game.randomInt(0, 7);
                    int cellX = GameCanvas.fromFixed(posX) / 20;
                    int cellY = GameCanvas.fromFixed(posY) / 20;
                    switch (side) {
                        case 0:
                            cellY--;
                            break;
                        case 1:
                            cellX++;
                            cellY--;
                            break;
                        case 2:
                            cellX++;
                            break;
                        case 3:
                            cellX++;
                            cellY++;
                            break;
                        case 4:
                            cellY++;
                            break;
                        case 5:
                            cellX--;
                            cellY++;
                            break;
                        case 6:
                            cellX--;
                            break;
                        case 7:
                            cellX--;
                            cellY--;
                            break;
                        default:
                            break;
                    }
                    LevelMap spawned = LevelMap.spawnItem(GameCanvas.toFixed(cellX * 20 + 10), GameCanvas.toFixed(cellY * 20 + 10), pickup);
                    // The pickup joins the player's layer: flag 512 if the player has it, and the
                    // same depth.
                    if (hasFlag(512)) {
                        spawned.setFlag(512);
                    }
                    spawned.setDepth(getDepth());
                }
            }
        }
        // Each consumable below is used once at level start. The boost runs at 100 percent for
        // Game.getBoostDuration frames, item 11 sets path slot 4, the speed item sets path slot 5
        // (which applyGroundSpeed adds to speed), and the shield item sets path slot 6.
        if (Game.getItemCount(Game.BOOST_ITEM) > 0) {
            Game.addItem(Game.BOOST_ITEM, -1);
            setBoost(100, Game.getBoostDuration());
        }
        if (Game.getItemCount(11) > 0) {
            Game.addItem(11, -1);
            setPath(4, 1);
        }
        if (Game.getItemCount(Game.SPEED_ITEM) > 0) {
            Game.addItem(Game.SPEED_ITEM, -1);
            setPath(5, Game.getSpeedItemValue());
        }
        if (Game.getItemCount(Game.SHIELD_ITEM) > 0) {
            Game.addItem(Game.SHIELD_ITEM, -1);
            setPath(6, Game.getShieldItemValue());
        }
    }

    /**
     * True while ground is type 7 and its box meets the player's altBounds. When they no longer
     * meet, ground is dropped, so this check also forgets stale ground.
     */
    public final boolean isOnIce() {
        boolean onIce = false;
        if (ground != null && ground.type == 7) {
            ground.updateBounds(0);
            if (Game.intersects(altBounds, ground.altBounds)) {
                onIce = true;
            } else {
                ground = null;
            }
        }
        return onIce;
    }

    /**
     * Scales speed by ground. Type 39 or 4 ground that holds the player's position and is not
     * depleted cuts it to two thirds (2048 becomes 1365), and ice makes it 0. The speed item in
     * path slot 5 is then added in fixed point, so on ice only that bonus is left.
     */
    private int applyGroundSpeed(int speed) {
        boolean slowed;
        if (rideTimer > 0) {
            slowed = false;
        } else {
            boolean onGround = false;
            if (ground != null && (ground.type == 39 || ground.type == 4)) {
                ground.updateBounds(0);
                if (Game.containsPoint(posX, posY, ground.altBounds) && !LevelMap.isDepleted(ground)) {
                    onGround = true;
                } else {
                    // Ground that no longer holds the player is forgotten, as in isOnIce.
                    ground = null;
                }
            }
            slowed = onGround;
        }
        if (slowed) {
            speed = (speed << 1) / 3;
        } else if (isOnIce()) {
            speed = 0;
        }
        return speed + GameCanvas.toFixed(getPath(5));
    }

    /**
     * Horizontal speed. The checks run in priority order: riding, carried, state 50, slow ground,
     * then normal. This is currently the same table as getSpeedY, which handleMovement uses for
     * the vertical component.
     */
    private int getSpeedX() {
        // Strafing (7), moving fire (34) and moving reload (66) always use 1536.
        if (state != 7 && state != 34 && state != 66) {
            if (isRiding()) {
                return applyGroundSpeed(768);
            }
            if (isCarried()) {
                return applyGroundSpeed(512);
            }
            if (state == 50) {
                return applyGroundSpeed(512);
            }
            if (isOnSlowGround()) {
                return applyGroundSpeed(1792);
            }
            if (!walkForced && !walkMode) {
                return applyGroundSpeed(2048);
            }
            return applyGroundSpeed(1536);
        }
        return applyGroundSpeed(1536);
    }

    private int getSpeedY() {
        if (state != 7 && state != 34 && state != 66) {
            if (isRiding()) {
                return applyGroundSpeed(768);
            }
            if (isCarried()) {
                return applyGroundSpeed(512);
            }
            if (state == 50) {
                return applyGroundSpeed(512);
            }
            if (isOnSlowGround()) {
                return applyGroundSpeed(1792);
            }
            if (!walkForced && !walkMode) {
                return applyGroundSpeed(2048);
            }
            return applyGroundSpeed(1536);
        }
        return applyGroundSpeed(1536);
    }

    /**
     * Moves the player by its current velocity, then handles ladder entry and corner sliding.
     * Velocities are read before the move and the moved position after it; all are written back
     * at the end, so the snapping done here replaces what offsetPosition() produced.
     */
    public final void updatePosition() {
        int newVx = dx;
        int newVy = dy;
        int newPushX = accX;
        int newPushY = accY;
        // The tile under the player before the move decides below which ladder exits apply.
        int tile = updateCurrentTile();
        offsetPosition(newPushX, newPushY, newVx, newVy);
        int newX = posX;
        int newY = posY;
        saveOffset();
        mainSprite.setPosition(screenX, screenY);
        updateNeighborTiles();
        boolean handled = false;
        // When running (3) or in state 104, reaching a ladder tile snaps the player into the cell
        // and switches to the ladder idle (51). In the ladder walk (52) the move is checked
        // against the ladder's exits instead.
        if (state != 3 && state != 104) {
            if (state == 52) {
                // 20-pixel cell of the moved position; positions are fixed point, so >> 8 gives
                // pixels.
                int cellX = (newX >> 8) / 20;
                int cellY = (newY >> 8) / 20;
                int stepX = 0;
                int stepY = 0;
                if (newVx > 0) {
                    stepX = 1;
                } else if (newVx < 0) {
                    stepX = -1;
                }
                if (newVy > 0) {
                    stepY = 1;
                } else if (newVy < 0) {
                    stepY = -1;
                }
                // Cancels movement into a blocked side: counters[0] and counters[2] are tested for
                // left and right, counters[1] and counters[3] for up and down.
                if (dx > 0 && !isSideOpen(2) || dx < 0 && !isSideOpen(0)) {
                    newVx = 0;
                    newPushX = 0;
                }
                if (dy > 0 && isBlockedTile(counters[3]) || dy < 0 && isBlockedTile(counters[1])) {
                    newVy = 0;
                    newPushY = 0;
                }
                // When the cell ahead in the direction of travel holds tile 1 or 12, the player is
                // snapped to the centre of its own cell, (cell * 20 + 10) << 8; cell 3 gives
                // 17920.
                if (Game.tileAt(cellX + stepX, cellY + stepY) == 1 || Game.tileAt(cellX + stepX, cellY + stepY) == 12) {
                    newX = cellX * 20 + 10 << 8;
                    newY = cellY * 20 + 10 << 8;
                    // On a sideways ladder tile, moving the way it points ends the move in
                    // standing with that climb direction; moving up or down on it starts a step
                    // (53) instead.
                    if (!LevelMap.isLadderUp(tile) && !LevelMap.isLadderDown(tile)) {
                        if (LevelMap.isLadderLeft(tile) || LevelMap.isLadderRight(tile)) {
                            if (newVx < 0 && LevelMap.isLadderLeft(tile)) {
                                newVx = 0;
                                newVy = 0;
                                newPushX = 0;
                                newPushY = 0;
                                playFacingAnim(-1, 1);
                                climbDirection = 2;
                                state = 2;
                            } else if (newVx > 0 && LevelMap.isLadderRight(tile)) {
                                newVx = 0;
                                newVy = 0;
                                newPushX = 0;
                                newPushY = 0;
                                playFacingAnim(-1, 1);
                                climbDirection = 4;
                                state = 2;
                            } else if (newVy != 0) {
                                if (newVy < 0) {
                                    climbDirection = 1;
                                } else if (newVy > 0) {
                                    climbDirection = 3;
                                }
                                newVx = 0;
                                newVy = 0;
                                newPushX = 0;
                                newPushY = 0;
                                state = 53;
                                climbDelay = 1;
                                // -1 in params[8] means no step animation is queued, so state 53
                                // falls through to the plain climb state 54.
                                params[8] = -1;
                            }
                        }
                    } else if (newVy < 0 && LevelMap.isLadderUp(tile)) {
                        // Moving up on an up ladder tile stops the player in standing with climb
                        // direction 1; moving down on a down ladder tile below mirrors it with 3.
                        newVx = 0;
                        newVy = 0;
                        newPushX = 0;
                        newPushY = 0;
                        playFacingAnim(-1, 1);
                        climbDirection = 1;
                        state = 2;
                    } else if (newVy > 0 && LevelMap.isLadderDown(tile)) {
                        newVx = 0;
                        newVy = 0;
                        newPushX = 0;
                        newPushY = 0;
                        playFacingAnim(-1, 1);
                        climbDirection = 3;
                        state = 2;
                    } else if (newVx != 0) {
                        if (newVx < 0) {
                            climbDirection = 2;
                        } else if (newVx > 0) {
                            climbDirection = 4;
                        }
                        newVx = 0;
                        newVy = 0;
                        newPushX = 0;
                        newPushY = 0;
                        state = 53;
                        climbDelay = 1;
                        params[8] = -1;
                    }
                }
            }
        } else if (isOnLadder()) {
            // The snap keeps the axis the player faces along free: on a sideways ladder facing
            // left or right only x is centred, on an up or down ladder facing up or down only y,
            // and in every other case both.
            int cellX = (posX >> 8) / 20;
            int cellY = (posY >> 8) / 20;
            snap: {
                if (LevelMap.isLadderLeft(counters[8]) || LevelMap.isLadderRight(counters[8])) {
                    if (params[31] == 6) {
                        newX = cellX * 20 + 10 << 8;
                        break snap;
                    }
                    if (params[31] == 2) {
                        newX = cellX * 20 + 10 << 8;
                        break snap;
                    }
                }
                if (LevelMap.isLadderUp(counters[8]) || LevelMap.isLadderDown(counters[8])) {
                    if (params[31] != 0) {
                        if (params[31] != 4) {
                            newX = cellX * 20 + 10 << 8;
                            newY = cellY * 20 + 10 << 8;
                        } else {
                            newY = cellY * 20 + 10 << 8;
                        }
                    } else {
                        newY = cellY * 20 + 10 << 8;
                    }
                } else {
                    newX = cellX * 20 + 10 << 8;
                    newY = cellY * 20 + 10 << 8;
                }
            }
            // All motion is cleared before the ladder idle, so nothing carries over into it.
            newVx = 0;
            newPushX = 0;
            newVy = 0;
            newPushY = 0;
            changeState(51);
            climbDirection = 0;
            handled = true;
        }
        if (!handled) {
            // A slide picked by applyVelocity replaces the blocked step with a full-speed step
            // along the free side. For example, blocked moving right with dx 2048 and a gap above,
            // newX goes back by 2048 and newY moves by -getSpeedY().
            if (slideDirection == 1) {
                newVx = 0;
                newVy = -getSpeedY();
            } else if (slideDirection == 2) {
                newVx = 0;
                newVy = getSpeedY();
            } else if (slideDirection == 3) {
                newVx = -getSpeedX();
                newVy = 0;
            } else if (slideDirection == 4) {
                newVx = getSpeedX();
                newVy = 0;
            }
            if (slideDirection != 0) {
                // the move above took the blocked step; the slide's step stands in its place
                newX += newVx - dx;
                newY += newVy - dy;
            }
        }
        // Everything is written back last, replacing what offsetPosition left.
        dx = newVx;
        accX = newPushX;
        dy = newVy;
        accY = newPushY;
        posX = newX;
        posY = newY;
    }

    final void setSlideAllowed(boolean value) {
        this.slideAllowed = value;
    }

    /**
     * Checks dx, dy plus accX, accY for the box bounds2 (left, top, right, bottom in fixed point)
     * before updatePosition applies them. A blocked axis either gets a corner slide in
     * slideDirection or has its motion reset, and blocking both axes stops the player. The
     * position itself is not changed here.
     */
    final void applyVelocity() {
        // A slide only lasts for the frame that found it.
        slideDirection = 0;
        updateBounds(1);
        int nextX = posX;
        int nextY = posY;
        int pixelX = nextX >> 8;
        int pixelY = nextY >> 8;
        int leftPx = bounds2[0] >> 8;
        int rightPx = bounds2[2] >> 8;
        int topPx = bounds2[1] >> 8;
        int bottomPx = bounds2[3] >> 8;
        boolean hitX = false;
        boolean hitY = false;
        // A zero-width box means no box this frame, so the position itself is probed; otherwise
        // the box edge facing the move is.
        if (bounds2[0] != bounds2[2]) {
            if (dx != 0) {
                if (dx > 0) {
                    nextX = bounds2[2] + dx + accX;
                    // Reaching the right limit counts as a hit, as the other three limits do
                    // below.
                    hitX = nextX >> 8 >= scrollMin[2];
                } else {
                    nextX = bounds2[0] + dx + accX;
                    hitX = nextX >> 8 <= scrollMin[0];
                }
            }
            if (dy != 0) {
                if (dy > 0) {
                    nextY = bounds2[3] + dy + accY;
                    hitY = nextY >> 8 >= scrollMin[3];
                } else {
                    nextY = bounds2[1] + dy + accY;
                    hitY = nextY >> 8 <= scrollMin[1];
                }
            }
        } else {
            nextX += dx + accX;
            nextY += dy + accY;
        }
        // An obstacle rectangle blocks x when it holds the probed x at the box's top or bottom,
        // and y when it holds the probed y at the box's left or right.
        for (int n = 0; n < Game.obstacleCount; n++) {
            int[] obstacle = Game.obstacles[n];
            if (Game.containsPoint(nextX, bounds2[1], obstacle) || Game.containsPoint(nextX, bounds2[3], obstacle)) {
                hitX = true;
            }
            if (Game.containsPoint(bounds2[0], nextY, obstacle) || Game.containsPoint(bounds2[2], nextY, obstacle)) {
                hitY = true;
            }
        }
        int nextPx = nextX >> 8;
        int nextPy = nextY >> 8;
        // blockedX gathers hitX and the tiles at the probed x on the box's top and bottom rows;
        // blockedY gathers hitY and the tiles at the probed y on its left, right and middle
        // columns.
        int tileTop = Game.collisionAt(nextPx, bounds2[1] >> 8);
        boolean blockedTop = hitX || isBlockedTile(tileTop);
        int tileBottom = Game.collisionAt(nextPx, bounds2[3] >> 8);
        boolean blockedX = blockedTop || isBlockedTile(tileBottom);
        int tileLeft = Game.collisionAt(bounds2[0] >> 8, nextPy);
        boolean blockedLeft = hitY || isBlockedTile(tileLeft);
        int tileRight = Game.collisionAt(bounds2[2] >> 8, nextPy);
        boolean blockedRight = blockedLeft || isBlockedTile(tileRight);
        // Middle column in pixels: (left + right) >> 9 halves the sum and drops the fixed point,
        // so 25600 and 30720 give 110.
        int tileMiddle = Game.collisionAt(bounds2[2] + bounds2[0] >> 9, nextPy);
        boolean blockedY = blockedRight || isBlockedTile(tileMiddle);
        if (blockedX || blockedY) {
            int moveX = dx;
            int moveY = dy;
            // A purely horizontal block looks for a corner to slide around; a move with both
            // components just loses its x motion.
            if (blockedX && moveX != 0) {
                if (moveY == 0) {
                    if (!isRiding()) {
                        // Except when riding, the search starts from the player's own row pixelY
                        // instead of the box's top and bottom.
                        bottomPx = pixelY;
                        topPx = pixelY;
                    }
                    boolean upFree = false;
                    boolean downFree = false;
                    boolean upOpen = true;
                    boolean downOpen = true;
                    // look for a gap above or below to slide around the corner
                    for (int step = 1; step < 10; step++) {
                        // Each step looks 10 pixels further, up to 90. A way is closed once the
                        // current column is blocked at that height, since a gap beyond could not
                        // be reached, and free once the next column is open there while the way is
                        // still open. Down is only taken when up found nothing, so up wins ties.
                        int tile = Game.collisionAt(pixelX, topPx - step * 10);
                        if (upOpen && isBlockedTile(tile)) {
                            upOpen = false;
                        }
                        tile = Game.collisionAt(nextPx, topPx - step * 10);
                        if (upOpen && !isBlockedTile(tile)) {
                            upFree = true;
                        }
                        tile = Game.collisionAt(pixelX, bottomPx + step * 10);
                        if (downOpen && isBlockedTile(tile)) {
                            downOpen = false;
                        }
                        tile = Game.collisionAt(nextPx, bottomPx + step * 10);
                        if (downOpen && !upFree && !isBlockedTile(tile)) {
                            downFree = true;
                        }
                        // Stop at the first gap, or once both ways are closed.
                        if (upFree || downFree || !upOpen && !downOpen) {
                            break;
                        }
                    }
                    if (upFree) {
                        slideDirection = 1;
                    } else if (downFree) {
                        slideDirection = 2;
                    } else {
                        resetMotionX();
                    }
                } else {
                    resetMotionX();
                }
            } else if (blockedY && moveY != 0) {
                // The vertical case mirrors the horizontal one: left is tried before right, and
                // carried or riding players keep the box's full width.
                if (moveX == 0) {
                    if (!isCarried() && !isRiding()) {
                        rightPx = pixelX;
                        leftPx = pixelX;
                    }
                    boolean leftFree = false;
                    boolean rightFree = false;
                    boolean leftOpen = true;
                    boolean rightOpen = true;
                    for (int step = 1; step < 10; step++) {
                        int tile = Game.collisionAt(leftPx - step * 10, pixelY);
                        if (leftOpen && isBlockedTile(tile)) {
                            leftOpen = false;
                        }
                        tile = Game.collisionAt(leftPx - step * 10, nextPy);
                        if (leftOpen && !isBlockedTile(tile)) {
                            leftFree = true;
                        }
                        tile = Game.collisionAt(rightPx + step * 10, pixelY);
                        if (rightOpen && isBlockedTile(tile)) {
                            rightOpen = false;
                        }
                        tile = Game.collisionAt(rightPx + step * 10, nextPy);
                        if (rightOpen && !leftFree && !isBlockedTile(tile)) {
                            rightFree = true;
                        }
                        if (leftFree || rightFree || !leftOpen && !rightOpen) {
                            break;
                        }
                    }
                    if (leftFree) {
                        slideDirection = 3;
                    } else if (rightFree) {
                        slideDirection = 4;
                    } else {
                        blockVertical();
                    }
                } else {
                    blockVertical();
                }
            }
            // Blocked on both axes: no slide, full stop.
            if (blockedX && blockedY) {
                stopMoving();
                slideDirection = 0;
            }
            // Without slideAllowed, the blocked velocity components are cleared and any slide is
            // cancelled.
            if (!slideAllowed) {
                if (blockedX) {
                    dx = 0;
                }
                if (blockedY) {
                    dy = 0;
                }
                slideDirection = 0;
            }
        }
    }

    /**
     * Sides 1 and 3 each test three tiles, counters[1], [4], [5] and counters[3], [6], [7]; any
     * other side tests counters[side] alone.
     */
    private boolean isSideOpen(int side) {
        if (side == 1) {
            if (!isBlockedTile(counters[1]) && !isBlockedTile(counters[4]) && !isBlockedTile(counters[5])) {
                return true;
            }
            return false;
        }
        if (side == 3) {
            if (!isBlockedTile(counters[3]) && !isBlockedTile(counters[6]) && !isBlockedTile(counters[7])) {
                return true;
            }
            return false;
        }
        if (!isBlockedTile(counters[side])) {
            return true;
        }
        return false;
    }

    /**
     * While riding, only tiles with bit 0x80 are passable; while phasing (state 69) nothing
     * blocks; otherwise canHandleOrder decides on the tile with that bit stripped.
     */
    private boolean isBlockedTile(int tile) {
        if (isRiding()) {
            if ((tile & 0x80) == 0) {
                return true;
            }
            return false;
        }
        if (isPhasing()) {
            return false;
        }
        if (!canHandleOrder(tile & ~0x80)) {
            return true;
        }
        return false;
    }

    /**
     * Moves the player while key mask 16350 is held and returns true, even when the tile refused
     * the move. Otherwise it clears dx and dy, changes to fallbackState and returns false.
     */
    private boolean handleMovement(int fallbackState) {
        if (Game.isKeyDown(16350)) {
            boolean canMove;
            // Walking needs canHandleOrder to accept the current tile; riding needs bit 0x80 on
            // the collision cell under the player.
            if (!isRiding()) {
                updateCurrentTile();
                canMove = canHandleOrder(counters[8]);
            } else {
                canMove = (Game.collisionAt(posX >> 8, posY >> 8) & 0x80) != 0;
            }
            if (canMove) {
                dx = 0;
                dy = 0;
                int speedX = getSpeedX();
                int speedY = getSpeedY();
                // Single masks 2, 128, 8 and 512, or two masks held together, give diagonals at
                // 707/1000 of the speed on each axis, about 1/√2: 2048 becomes 1447. && binds
                // tighter than || here.
                if (Game.isKeyDown(2) || Game.isKeyDown(1028) && Game.isKeyDown(4112)) {
                    dx = -speedX * 707 / 1000;
                    dy = -speedY * 707 / 1000;
                } else if (Game.isKeyDown(128) || Game.isKeyDown(2304) && Game.isKeyDown(4112)) {
                    dx = -speedX * 707 / 1000;
                    dy = speedY * 707 / 1000;
                } else if (Game.isKeyDown(8) || Game.isKeyDown(1028) && Game.isKeyDown(8256)) {
                    dx = speedX * 707 / 1000;
                    dy = -speedY * 707 / 1000;
                } else if (Game.isKeyDown(512) || Game.isKeyDown(2304) && Game.isKeyDown(8256)) {
                    dx = speedX * 707 / 1000;
                    dy = speedY * 707 / 1000;
                } else if (Game.isKeyDown(1028)) {
                    dy = -speedY;
                } else if (Game.isKeyDown(2304)) {
                    dy = speedY;
                } else if (Game.isKeyDown(4112)) {
                    dx = -speedX;
                } else if (Game.isKeyDown(8256)) {
                    dx = speedX;
                }
                // Moving type 4 ground adds its dx and dy; type 104 ground that moves vertically
                // adds only its dy.
                if (ground != null && ground.type == 4 && ground.isMoving()) {
                    dx += ground.dx;
                    dy += ground.dy;
                }
                if (ground != null && ground.type == 104 && ground.isMovingVertically()) {
                    dy += ground.dy;
                }
                // applyVelocity must run before updatePosition, which uses the slide it picks.
                applyVelocity();
                // When applyVelocity stopped the player, the facing still follows the held keys.
                if (dx == 0 && dy == 0) {
                    chooseDirectionKey();
                } else {
                    setFacingAll(LevelMap.quadrantOf(dx, dy));
                }
                if (isCarried()) {
                    playFacingAnim(-1, -1);
                } else if (!isRiding()) {
                    if (state == 50) {
                        playFacingAnim(-1, -1);
                    } else if (!walkForced && !walkMode) {
                        if (state != 7 && state != 34) {
                            if (state == 19) {
                                playFacingAnim(401, -1);
                            } else if (state == 66) {
                                playPushAnim();
                            } else {
                                playRunAnim();
                            }
                        }
                    } else {
                        playFacingAnim(53, -1);
                    }
                }
                updatePosition();
                // The riding animation is chosen after the move, since playRideAnim reads dx and
                // dy as updatePosition left them.
                if (isRiding()) {
                    playRideAnim(443, -1);
                }
            }
            return true;
        }
        dx = 0;
        dy = 0;
        changeState(fallbackState);
        return false;
    }

    /**
     * Draws only in the grab state 12: a white 40 by 5 frame centred on the player at the top of
     * its box, filled with green (0x00FF00), 38 pixels wide at a full meter.
     */
    public final void drawGrabMeter(Graphics graphics) {
        if (state == 12) {
            int left = Game.player.screenX - 20;
            int top = Game.toScreenY(Game.player.bounds[1]);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(left, top, 40, 5);
            graphics.setColor(65280);
            graphics.fillRect(left + 1, top + 1, grabMeter * 38 / 100, 3);
        }
    }

    /**
     * Strafe animation per weapon group; group D and no weapon keep whatever animation plays.
     */
    private void playStrafeAnim() {
        if (isGroupA()) {
            playFacingAnim(138, -1);
            return;
        }
        if (isGroupB()) {
            playFacingAnim(148, -1);
            return;
        }
        if (isGroupC()) {
            playFacingAnim(302, -1);
            return;
        }
        if (isGroupE()) {
            playFacingAnim(367, -1);
        }
    }

    /**
     * Run animation per weapon group, 58 with no weapon.
     */
    private void playRunAnim() {
        if (isNoSlot()) {
            playFacingAnim(58, -1);
            return;
        }
        if (isGroupA()) {
            playFacingAnim(63, -1);
            return;
        }
        if (isGroupB()) {
            playFacingAnim(68, -1);
            return;
        }
        if (isGroupC()) {
            playFacingAnim(312, -1);
            return;
        }
        if (isGroupD()) {
            playFacingAnim(322, -1);
            return;
        }
        if (isGroupE()) {
            playFacingAnim(372, -1);
        }
    }

    /**
     * Riding is states 45 (still), 46 (moving) and 47.
     */
    public final boolean isRiding() {
        if (state != 45 && state != 46 && state != 47) {
            return false;
        }
        return true;
    }

    /**
     * Picks the rider's facing from the move and the open ways, then plays anim in it. The move
     * bits share openDirections' layout, so a bit number is also a facing. An open vertical way
     * counts both up and down as open, and likewise sideways. For example, dx > 0 and dy < 0 give
     * moveMask 0x05; with open 0x44 the common bit is 2, facing right.
     */
    private void playRideAnim(int anim, int loop) {
        scanOpenDirections();
        moveMask = 0;
        if (dx > 0) {
            moveMask |= 4;
        } else if (dx < 0) {
            moveMask |= 0x40;
        }
        if (dy > 0) {
            moveMask |= 0x10;
        } else if (dy < 0) {
            moveMask |= 1;
        }
        int open = openDirections;
        if ((open & 0x11) != 0) {
            open |= 0x11;
        }
        if ((open & 0x44) != 0) {
            open |= 0x44;
        }
        int bit = 0;
        if ((open & moveMask) != 0) {
            // Finds the lowest bit set in both masks.
            for (; (open & moveMask & 1 << bit) == 0; bit++) {}
        }
        // Without a common bit the old facing stays, unless none was set yet, when bit 0 (up) is
        // used.
        if (mountFacing == -1 || moveMask != 0 && (open & moveMask) != 0) {
            mountFacing = bit;
        }
        setFacingAll(mountFacing);
        playFacingAnim(anim, -1);
    }

    /**
     * Each of the four main facings counts as open when the player's own cell and the next two
     * cells that way all have tile flag 0x80. The local dx and dy here are cell steps and hide the
     * fields of the same name.
     */
    private void scanOpenDirections() {
        openDirections = 0;
        int cellX = (posX >> 8) / 20;
        int cellY = (posY >> 8) / 20;
        int dx = 0;
        int dy = 0;
        for (int dir = 0; dir <= 6; dir += 2) {
            if (dir == 0) {
                dx = 0;
                dy = -1;
            } else if (dir == 2) {
                dx = 1;
                dy = 0;
            } else if (dir == 4) {
                dx = 0;
                dy = 1;
            } else if (dir == 6) {
                dx = -1;
                dy = 0;
            }
            int step;
            for (step = 0; step < 3; step++) {
                int cellFlags = Game.getTileFlags(cellX + dx * step, cellY + dy * step);
                if ((cellFlags & 0x80) == 0) {
                    break;
                }
            }
            if (step == 3) {
                openDirections |= 1 << dir;
            }
        }
    }

    /**
     * Group E fires bullet type 3, everything else type 0.
     */
    private int getBulletType() {
        if (isGroupE()) {
            return 3;
        }
        return 0;
    }

    /**
     * Returns whether target can be auto-aimed. It must be on the other side, of a targetable kind
     * in a targetable state, and not gone, and it needs a clear line. Targets behind the facing
     * arc count only within 60 distance units. In the vehicle state (59), distance is
     * measured from the camera centre instead of the player.
     */
    private boolean canTarget(LevelMap target) {
        if (LevelMap.differInForeground(target, this)) {
            return false;
        }
        int distance;
        if (isInVehicleState()) {
            int centerX = Game.cameraX + Game.SCREEN_W / 2 << 8;
            int centerY = Game.cameraY + Game.SCREEN_H / 2 << 8;
            distance = Game.pointDistance(target.posX, target.posY, centerX, centerY);
        } else {
            distance = Game.distance(target, this);
        }
        // Targetable kinds: type 19 whose params[0] is 14 with sprite 2 or 12 while dx and dy are
        // both 0, or types 12, 1, 22, 41 and 39 that pass their own readiness test.
        if ((target.type == 19 && target.mainSprite != null && target.params[0] == 14
                && (target.getSpriteId() == 2 || target.getSpriteId() == 12) && dx == 0 && dy == 0
                || target.type == 12 && target.canAttack() || target.type == 1 && target.canAttackAnything()
                || target.type == 22 && target.isHittable() || target.type == 41 && target.canAct()
                || target.type == 39 && target.isTargetable()) && !LevelMap.isDepleted(target)) {
            int angle = GameCanvas.angleOf(target.posX - posX, target.posY - posY);
            if (!LevelMap.isFacing(params[31], angle) && distance > 60) {
                return false;
            }
            if (!isSightBlocked(this, target, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Facings 8 and above are reduced by 8 before the range test.
     */
    final boolean isFacing(LevelMap target) {
        int angle = GameCanvas.angleOf(target.posX - posX, target.posY - posY);
        int facing;
        if ((facing = params[31]) >= 8) {
            facing -= 8;
        }
        return LevelMap.inDirectionRange(facing, angle);
    }

    /**
     * Faces target using LevelMap.quadrantOf of the offset to it; null does nothing.
     */
    public final void faceTarget(LevelMap target) {
        if (target == null) {
            return;
        }
        setFacingAll(LevelMap.quadrantOf(target.posX - posX, target.posY - posY));
    }

    /**
     * Auto-aim runs in the vehicle state (59). Otherwise the player must have a weapon with
     * ammo and must not be riding, holding a group D weapon, or in any of the listed busy states.
     */
    private boolean canAutoTarget() {
        if (isInVehicleState()) {
            return true;
        }
        if (state != 0 && state != 12 && state != 13 && state != 5 && state != 14 && state != 15 && state != 32
                && state != 33 && state != 22 && state != 23 && state != 24 && state != 25 && state != 26
                && state != 27 && state != 28 && state != 29 && state != 30 && state != 17 && state != 63
                && state != 55 && state != 60 && state != 97 && state != 71 && state != 72 && state != 73
                && state != 106 && state != 107 && state != 108 && state != 104 && state != 105 && state != 115
                && state != 120 && state != 123 && state != 124 && !isInMenuOrOnSlowGround() && getTotal() > 0 && !isRiding()
                && !isNoSlot() && !isGroupD()) {
            return true;
        }
        return false;
    }

    /**
     * False in the states that keep primaryTarget when auto-aim cannot run, such as the grab
     * states 14 and 15; update() clears the target only when this is true.
     */
    final boolean canTargetNone() {
        if (state != 71 && state != 14 && state != 15 && state != 72 && state != 73 && state != 60 && state != 106
                && state != 107 && state != 111 && state != 112 && state != 113 && state != 108) {
            return true;
        }
        return false;
    }

    /**
     * Fire animation by weapon group. From state 34, attackFar plays the moving attack instead,
     * and from 9, animation 472 replaces the group one.
     */
    private void playFireAnim(int fromState) {
        if (fromState == 34) {
            attackFar();
            return;
        }
        int anim = 28;
        if (isGroupB()) {
            anim = 33;
        } else if (isGroupC()) {
            anim = 287;
        } else if (isGroupE()) {
            anim = 362;
        }
        if (fromState == 9) {
            anim = 472;
        }
        playFacingAnim(anim, -1);
    }

    /**
     * Starts an attack from fromState. The checks run in order: parked (canFire false), no ammo at
     * all with a weapon (melee swing 42), empty magazine (nothing), group D (special melee 39
     * unless energy is full), group C without key mask 16350 held (flame 36). Every other case
     * goes on to shoot.
     */
    private void startFiring(int fromState) {
        if (!canFire) {
            return;
        }
        if (getTotal() <= 0 && !isNoSlot()) {
            changeState(42);
            return;
        }
        if (getCurrent() <= 0) {
            return;
        }
        if (isGroupD()) {
            if (!isFullEnergy()) {
                changeState(39);
            }
            return;
        }
        if (isGroupC() && !Game.isKeyDown(16350)) {
            changeState(36);
            return;
        }
        // Repeat shots from 35, 11 or 34 keep the state saved by the first shot, so the chain
        // returns there.
        if (fromState != 35 && fromState != 11 && fromState != 34) {
            returnState = fromState;
        }
        if (primaryTarget == null) {
            if (!shootingEnabled) {
                return;
            }
            // State 9 leads to 11; the moving shot 34 needs key mask 16350 and a weapon outside
            // groups A and E; otherwise the standing shot 35.
            if (fromState == 9) {
                state = 11;
            } else if (Game.isKeyDown(16350) && !isGroupA() && !isGroupE()) {
                state = 34;
            } else {
                state = 35;
            }
            // speed 12800 is also the threshold update() compares bullet speeds with.
            speed = 12800;
            aimAngle = LevelMap.directionToAngle(params[31]);
            playFireAnim(fromState);
        } else {
            if (!shootingEnabled) {
                return;
            }
            speed = 12800;
            if (fromState == 9) {
                state = 11;
            } else if (Game.isKeyDown(16350) && !isGroupA() && !isGroupE()) {
                state = 34;
            } else {
                state = 35;
            }
            int angle = aimAngle;
            // With a target, the facing follows the crosshair while it is shown, else the stored
            // aimAngle.
            if (!Game.isCrosshairHidden()) {
                angle = GameCanvas.angleOf(Game.crosshair.posX - posX, Game.crosshair.posY - posY);
            }
            setFacingAll(LevelMap.toDirectionIndex(angle));
            playFireAnim(fromState);
        }
        // fireShot aims along shotAngle until a target refreshes it.
        shotAngle = aimAngle;
    }

    /**
     * Hits every live object of a hittable kind on the player's layer whose box meets the attack
     * box bounds3. Units (type 1) take 30, or specialDamage with hit type 19 and effect 3 when
     * holding a group D weapon; other hits on a unit nudge a grabbable one away when
     * Game.randomInt(0, 100) is below 5. Other kinds take 30 through their own damage calls.
     */
    private void meleeHit() {
        for (int n = 0; n < Game.objectCount; n++) {
            LevelMap target;
            if ((LevelMap.isMobileType((target = Game.objects[n]).type) || target.type == 12 && target.canAttack()
                    || target.type == 39) && !LevelMap.isDepleted(target) && LevelMap.isSameLayer(target, this)) {
                target.updateBounds(0);
                if (!Game.isEmptyRect(target.altBounds) && Game.intersects(target.altBounds, bounds3)) {
                    int damage = 30;
                    if (target.type == 1) {
                        target.notifyAttacker(this);
                        int hitType = 17;
                        int effectType = -1;
                        if (isGroupD()) {
                            hitType = 19;
                            effectType = 3;
                            damage = specialDamage;
                        }
                        target.handleHit(damage, hitType, effectType);
                        if (!isGroupD() && !LevelMap.isDepleted(target) && !target.isStunned() && target.canBeGrabbed()
                                && Game.randomInt(0, 100) < 5) {
                            target.nudgeAwayFrom(this);
                        }
                    } else if (target.type == 12) {
                        target.takeDamage12(30, -1);
                    } else if (target.type == 22) {
                        target.takeDamage(30, 17);
                    } else if (target.type == 41) {
                        target.handleStrike(30, 17);
                    } else if (target.type == 39) {
                        target.applyDamage(0, 0, 30, 17, -1);
                    }
                }
            }
        }
    }

    public final boolean isSpecialMeleeState() {
        if (state != 39 && state != 40 && state != 41) {
            return false;
        }
        return true;
    }

    /**
     * params[13] at or above specialLevel * 16, which is 48 at level 3.
     */
    public final boolean isFullEnergy() {
        if (params[13] >= specialLevel << 4) {
            return true;
        }
        return false;
    }

    public final int getEnergyValue() {
        return params[13];
    }

    /**
     * When energy reaches the cap, it is clamped and params[14] holds it for 48 frames before
     * update() starts draining it again. It never goes below 0.
     */
    private void addEnergyValue(int amount) {
        params[13] += amount;
        if (isFullEnergy()) {
            params[14] = 48;
            params[13] = specialLevel << 4;
            return;
        }
        if (params[13] < 0) {
            params[13] = 0;
        }
    }

    /**
     * Aim animation per group; state 9 faces up and plays 471 whatever the weapon.
     */
    private void playAimAnim() {
        if (state == 9) {
            setDirectionCode(0);
            playFacingAnim(471, -1);
            return;
        }
        if (isGroupA()) {
            playFacingAnim(18, -1);
            return;
        }
        if (isGroupB()) {
            playFacingAnim(23, -1);
            return;
        }
        if (isGroupC()) {
            playFacingAnim(282, -1);
            return;
        }
        if (isGroupE()) {
            playFacingAnim(357, -1);
        }
    }

    /**
     * The flame is a separate effect actor kept in leader. It is drawn one layer above the
     * player.
     */
    private void createFlame() {
        leader = Game.spawn(Game.player.posX, Game.player.posY, 54, 0);
        int anim = leader.stepAnimation(0, 0, params[31]);
        leader.restartAnim(anim, -1);
        leader.setDepth(getDepth() + 1);
        leader.setFlag(6144);
    }

    /**
     * Keeps the flame in step with the player's facing and position, plays sound 17 every 16th
     * frame, and spends ammo per shot every third frame, so 30 frames at 1 per shot cost 10.
     */
    private void updateFlame() {
        int anim = leader.stepAnimation(5, 0, params[31]);
        leader.playAnim(anim, -1);
        leader.posX = posX;
        leader.posY = posY;
        if (GameCanvas.frameCounter % 16 == 0) {
            Game.playSound(17);
        }
        if (GameCanvas.frameCounter % 3 == 0) {
            addCurrent(currentWeapon, -getAmmoPerShot());
        }
    }

    /**
     * Lets the flame actor go.
     */
    private void clearFlame() {
        leader = null;
    }

    public final boolean isFlameState() {
        if (state != 36 && state != 37 && state != 38) {
            return false;
        }
        return true;
    }

    /**
     * Moving attack animation by group; group C creates the flame on first use and updates it on
     * each call.
     */
    private void attackFar() {
        if (isGroupA()) {
            playFacingAnim(143, -1);
            return;
        }
        if (isGroupB()) {
            playFacingAnim(153, -1);
            return;
        }
        if (isGroupC()) {
            if (leader == null) {
                createFlame();
            }
            updateFlame();
            playFacingAnim(307, -1);
        }
    }

    /**
     * Vehicle state 59; canTarget and auto-aim then measure from the camera centre.
     */
    final boolean isInVehicleState() {
        if (state == 59) {
            return true;
        }
        return false;
    }

    /**
     * Pool attack (85): on each frame with a non-empty attack box it spends one from the health
     * pool (none in god mode) and spawns effect 7 on the target, or 120 times the facing's cosine
     * and sine ahead of the player. When the animation ends the player returns to the ladder idle
     * or stands.
     */
    private void updatePoolAttack() {
        if (mainSprite.isFinished()) {
            if (isOnLadder()) {
                changeState(51);
                return;
            }
            changeState(2);
            return;
        }
        updateBounds(2);
        if (!Game.isEmptyRect(bounds3)) {
            if (!Game.godMode) {
                addHealthPool(-1);
            }
            Game.playSound(16);
            if (primaryTarget != null) {
                spawnEffect(7, primaryTarget.posX, primaryTarget.posY);
                return;
            }
            int angle = LevelMap.directionToAngle(params[31]);
            int offsetX = 120 * GameCanvas.cos(angle);
            int offsetY = 120 * GameCanvas.sin(angle);
            spawnEffect(7, posX + offsetX, posY + offsetY);
        }
    }

    /**
     * Works out the arc that update() uses to stop bullets on a ladder. The span starts as the
     * player's column or row and grows by up to two cells each way over climbable cells or tile 2
     * in the line behind the ladder's direction; each end stops at the first other cell. The arc
     * runs from the player's pixel to both ends of that span, along the edge between the player's
     * cell and that line.
     */
    private void updateLadderArc() {
        int stepX = 0;
        int stepY = 0;
        if (LevelMap.isLadderUp(counters[8])) {
            stepY = 1;
        } else if (LevelMap.isLadderDown(counters[8])) {
            stepY = -1;
        } else if (LevelMap.isLadderLeft(counters[8])) {
            stepX = 1;
        } else if (LevelMap.isLadderRight(counters[8])) {
            stepX = -1;
        }
        int pixelX = posX >> 8;
        int pixelY = posY >> 8;
        int cellX = pixelX / 20;
        int cellY = pixelY / 20;
        int spanEnd;
        int spanStart;
        if (stepX != 0) {
            spanEnd = cellY;
            spanStart = cellY;
        } else {
            spanEnd = cellX;
            spanStart = cellX;
        }
        boolean startStopped = false;
        boolean endStopped = false;
        // widen the span over neighbouring climbable cells
        for (int reach = 1; reach < 3; reach++) {
            int endX;
            int startX;
            int startY;
            int endY;
            if (stepX != 0) {
                startX = endX = cellX + stepX;
                startY = cellY - reach;
                endY = cellY + reach;
            } else {
                startX = cellX - reach;
                endX = cellX + reach;
                startY = endY = cellY + stepY;
            }
            int cell = Game.tileAt(startX, startY);
            if (!startStopped && (LevelMap.isClimbable(cell) || cell == 2)) {
                spanStart--;
            } else {
                startStopped = true;
            }
            int otherCell = Game.tileAt(endX, endY);
            if (!endStopped && (LevelMap.isClimbable(otherCell) || otherCell == 2)) {
                spanEnd++;
            } else {
                endStopped = true;
            }
        }
        int side = 0;
        if (!LevelMap.isLadderUp(counters[8]) && !LevelMap.isLadderDown(counters[8])) {
            if (LevelMap.isLadderLeft(counters[8]) || LevelMap.isLadderRight(counters[8])) {
                if (LevelMap.isLadderLeft(counters[8])) {
                    side = -1;
                }
                side++;
                int edgeX = (cellX + stepX) * 20 + side * 20;
                int topY = spanStart * 20;
                int bottomY = spanEnd * 20 + 20;
                if (LevelMap.isLadderLeft(counters[8])) {
                    arcStart = GameCanvas.angleOf(edgeX - pixelX, topY - pixelY);
                    arcEnd = GameCanvas.angleOf(edgeX - pixelX, bottomY - pixelY);
                    return;
                }
                arcStart = GameCanvas.angleOf(edgeX - pixelX, bottomY - pixelY);
                arcEnd = GameCanvas.angleOf(edgeX - pixelX, topY - pixelY);
            }
            return;
        }
        if (LevelMap.isLadderUp(counters[8])) {
            side = -1;
        }
        side++;
        int leftX = spanStart * 20;
        int rightX = spanEnd * 20 + 20;
        int edgeY = (cellY + stepY) * 20 + side * 20;
        if (LevelMap.isLadderUp(counters[8])) {
            arcStart = GameCanvas.angleOf(rightX - pixelX, edgeY - pixelY);
            arcEnd = GameCanvas.angleOf(leftX - pixelX, edgeY - pixelY);
            return;
        }
        arcStart = GameCanvas.angleOf(leftX - pixelX, edgeY - pixelY);
        arcEnd = GameCanvas.angleOf(rightX - pixelX, edgeY - pixelY);
    }

    /**
     * State 104 waits for a press of key mask 16350; then the player stops, stands, and may toggle
     * walkMode again.
     */
    private void updateFireWait() {
        if (Game.isKeyPressed(16350)) {
            stopMoving();
            state = 2;
            walkToggleUnlocked = true;
        }
    }

    /**
     * Plays the ladder hop (state 61). After it ends, the player is moved diagonally by 40 by 60
     * pixels (10240 and 15360 in fixed point) when params[8] is -1. Mirrored sprites (flag 1) move
     * the other way.
     */
    private void updateLadderHop() {
        if ((isAnimPlaying(-1) || isAnimPlaying(-1)) && !mainSprite.isFinished()) {
            dx = 1536;
            if ((flags & 1) != 0) {
                dx = -1536;
            }
            updatePosition();
        }
        if (mainSprite.isFinished()) {
            dx = 0;
            dy = 0;
            if (params[8] == -1) {
                if ((flags & 1) != 0) {
                    posX += 10240;
                    posY -= 15360;
                } else {
                    posX -= 10240;
                    posY -= 15360;
                }
            } else if (params[8] == -1) {
                if ((flags & 1) != 0) {
                    posX -= 10240;
                    posY += 15360;
                } else {
                    posX += 10240;
                    posY += 15360;
                }
            }
            updateCurrentTile();
            if (isOnLadder()) {
                changeState(51);
                return;
            }
            changeState(2);
        }
    }

    /**
     * A climb that way needs a climbable cell next to the player and a cell two away that
     * canHandleOrder accepts; for direction 4 from cell (5, 3) these are (6, 3) and (7, 3). With
     * apply set it also plays the climb animation and stores the direction. The offsets go through
     * the shared Game.stepOffsets.
     */
    private boolean canClimbTo(int direction, boolean apply) {
        int cellX = (posX >> 8) / 20;
        int cellY = (posY >> 8) / 20;
        int[] offsets = Game.stepOffsets;
        switch (direction) {
            case 1:
                offsets[0] = 0;
                offsets[1] = -1;
                break;
            case 2:
                offsets[0] = -1;
                offsets[1] = 0;
                break;
            case 3:
                offsets[0] = 0;
                offsets[1] = 1;
                break;
            case 4:
                offsets[0] = 1;
                offsets[1] = 0;
                break;
            default:
                break;
        }
        int dx = Game.stepOffsets[0];
        int dy = Game.stepOffsets[1];
        if (LevelMap.isClimbable(Game.tileAt(cellX + dx, cellY + dy))
                && canHandleOrder(Game.tileAt(cellX + (dx << 1), cellY + (dy << 1)))) {
            if (apply) {
                playFacingAnim(-1, 1);
                climbDirection = direction;
            }
            return true;
        }
        return false;
    }

    /**
     * Tests the direction key held and, with apply set, faces that way. Only the first held key in the
     * order right, up, left, down is considered.
     */
    final boolean tryDirection(boolean apply) {
        updateNeighborTiles();
        if (Game.isKeyDown(8256)) {
            if ((LevelMap.isClimbable(counters[11]) || counters[11] == 14) && canClimbTo(4, apply)) {
                if (apply) {
                    setFacingAll(2);
                }
                return true;
            }
        } else if (Game.isKeyDown(1028)) {
            if ((LevelMap.isClimbable(counters[9]) || counters[9] == 14) && canClimbTo(1, apply)) {
                if (apply) {
                    setFacingAll(0);
                }
                return true;
            }
        } else if (Game.isKeyDown(4112)) {
            if ((LevelMap.isClimbable(counters[10]) || counters[10] == 14) && canClimbTo(2, apply)) {
                if (apply) {
                    setFacingAll(6);
                }
                return true;
            }
        } else if (Game.isKeyDown(2304) && (LevelMap.isClimbable(counters[12]) || counters[12] == 14)
                && canClimbTo(3, apply)) {
            if (apply) {
                setFacingAll(4);
            }
            return true;
        }
        return false;
    }

    /**
     * State 62: after climbDelay frames of holding key mask 16350, tryDirection starts a climb
     * over (63) one depth higher, with dx or dy set so the player covers about 41 pixels across
     * the two animations together. If nothing can be climbed, or the key is let go, the player
     * returns to the ladder idle.
     */
    private void updateClimbWait() {
        if (Game.isKeyDown(16350)) {
            if (--climbDelay < 0) {
                if (tryDirection(true)) {
                    state = 63;
                    // The depth goes back down in state 63 when the first animation ends.
                    setDepth(getDepth() + 1);
                    playFacingAnim(-1, 1);
                    int length = getAnimationLength();
                    playFacingAnim(-1, 1);
                    int total = length + getAnimationLength();
                    int speed = GameCanvas.toFixed(41) / total;
                    switch (params[31]) {
                        case 0:
                            dy = -speed;
                            return;
                        case 2:
                            dx = speed;
                            break;
                        case 4:
                            dy = speed;
                            return;
                        case 6:
                            dx = -speed;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                changeState(51);
                return;
            }
        } else {
            changeState(51);
        }
    }

    /**
     * Ladder idle (51). Holding key mask 16350 with a direction mask steps along the ladder (53)
     * when the next cell that way is passable, stays put when it is not, or waits to climb off
     * (62) when the key points against the ladder; any other case starts the ladder walk (52).
     * Fire and the walk toggle are checked after that.
     */
    private void updateLadderIdle() {
        updateCurrentTile();
        if (!isOnLadder()) {
            changeState(2);
            return;
        }
        // Ladder speed, lower than the 12800 of the ground states.
        speed = 5120;
        updateLadderArc();
        if (isAnimPlaying(-1)) {
            dx = 0;
            dy = 0;
        }
        if (isAnimPlaying(-1) && mainSprite.isFinished()) {
            playFacingAnim(-1, -1);
        }
        if (Game.isKeyDown(16350) && canHandleOrder(counters[8])) {
            int cellX = (posX >> 8) / 20;
            int cellY = (posY >> 8) / 20;
            if (Game.isKeyDown(1038)) {
                setFacingAll(0);
                if (LevelMap.isLadderUp(counters[8])) {
                    if (canHandleOrder(Game.tileAt(cellX, cellY - 1))) {
                        playFacingAnim(-1, 1);
                        climbDelay = 6;
                        state = 53;
                        climbDirection = 1;
                        return;
                    }
                    changeState(51);
                    return;
                }
                if (LevelMap.isLadderDown(counters[8])) {
                    climbDelay = 6;
                    state = 62;
                    return;
                }
            }
            if (Game.isKeyDown(2944)) {
                setFacingAll(4);
                if (LevelMap.isLadderDown(counters[8])) {
                    if (canHandleOrder(Game.tileAt(cellX, cellY + 1))) {
                        playFacingAnim(-1, 1);
                        climbDelay = 6;
                        state = 53;
                        climbDirection = 3;
                        return;
                    }
                    changeState(51);
                    return;
                }
                if (LevelMap.isLadderUp(counters[8])) {
                    climbDelay = 6;
                    state = 62;
                    return;
                }
            }
            if (Game.isKeyDown(4242)) {
                setFacingAll(6);
                if (LevelMap.isLadderLeft(counters[8])) {
                    if (canHandleOrder(Game.tileAt(cellX - 1, cellY))) {
                        playFacingAnim(-1, 1);
                        climbDelay = 6;
                        state = 53;
                        climbDirection = 2;
                        return;
                    }
                    changeState(51);
                    return;
                }
                if (LevelMap.isLadderRight(counters[8])) {
                    climbDelay = 6;
                    state = 62;
                    return;
                }
            }
            if (Game.isKeyDown(8776)) {
                setFacingAll(2);
                if (LevelMap.isLadderRight(counters[8])) {
                    if (canHandleOrder(Game.tileAt(cellX + 1, cellY))) {
                        playFacingAnim(-1, 1);
                        climbDelay = 6;
                        state = 53;
                        climbDirection = 4;
                        return;
                    }
                    changeState(51);
                    return;
                }
                if (LevelMap.isLadderLeft(counters[8])) {
                    climbDelay = 6;
                    state = 62;
                    return;
                }
            }
            changeState(52);
        }
        // Firing from the ladder returns here (51) when it ends.
        if (isFireHeld()) {
            dx = 0;
            dy = 0;
            startFiring(51);
            return;
        }
        // The soft right key only clears input here.
        if (Game.isKeyPressed(Game.KEY_SOFT_RIGHT)) {
            Game.clearInput(0);
            return;
        }
        // A triple tap toggles walkMode, which switches the movement animations to the alternate set.
        // Entering it on a ladder faces away from the wall.
        if (Game.getTapCount(0) == 3 && walkToggleEnabled && walkToggleUnlocked) {
            toggleWalkMode();
            if (walkMode) {
                faceLadder(updateCurrentTile());
                playFacingAnim(-1, -1);
            }
        }
    }

    /**
     * Faces away from the way the ladder points: an up ladder faces down, a left ladder faces
     * right.
     */
    private void faceLadder(int tile) {
        if (LevelMap.isLadderUp(tile)) {
            setFacingAll(4);
            return;
        }
        if (LevelMap.isLadderDown(tile)) {
            setFacingAll(0);
            return;
        }
        if (LevelMap.isLadderLeft(tile)) {
            setFacingAll(2);
            return;
        }
        if (LevelMap.isLadderRight(tile)) {
            setFacingAll(6);
        }
    }

    /**
     * Ladder walk (52): as the ladder idle, but a direction that is neither along nor against the
     * ladder sets dy to 1280 or dx to 1536 that way and moves through applyVelocity and
     * updatePosition. Releasing key mask 16350 returns to the idle.
     */
    private void updateLadderWalk() {
        updateCurrentTile();
        if (!isOnLadder()) {
            changeState(2);
            return;
        }
        speed = 5120;
        updateLadderArc();
        if (Game.isKeyDown(16350)) {
            if (canHandleOrder(counters[8])) {
                dx = 0;
                dy = 0;
                int cellX = (posX >> 8) / 20;
                int cellY = (posY >> 8) / 20;
                if (Game.isKeyDown(1038)) {
                    if (LevelMap.isLadderUp(counters[8])) {
                        if (canHandleOrder(Game.tileAt(cellX, cellY - 1))) {
                            setFacingAll(0);
                            playFacingAnim(-1, 1);
                            climbDelay = 6;
                            state = 53;
                            climbDirection = 1;
                            return;
                        }
                        changeState(51);
                        return;
                    }
                    if (LevelMap.isLadderDown(counters[8])) {
                        setFacingAll(0);
                        climbDelay = 6;
                        state = 62;
                        return;
                    }
                    setFacingAll(0);
                    dy = -1280;
                } else if (Game.isKeyDown(2944)) {
                    if (LevelMap.isLadderDown(counters[8])) {
                        if (canHandleOrder(Game.tileAt(cellX, cellY + 1))) {
                            setFacingAll(4);
                            playFacingAnim(-1, 1);
                            climbDelay = 6;
                            state = 53;
                            climbDirection = 3;
                            return;
                        }
                        changeState(51);
                        return;
                    }
                    if (LevelMap.isLadderUp(counters[8])) {
                        climbDelay = 6;
                        state = 62;
                        return;
                    }
                    setFacingAll(4);
                    dy = 1280;
                } else if (Game.isKeyDown(4242)) {
                    if (LevelMap.isLadderLeft(counters[8])) {
                        if (canHandleOrder(Game.tileAt(cellX - 1, cellY))) {
                            setFacingAll(6);
                            playFacingAnim(-1, 1);
                            climbDelay = 6;
                            state = 53;
                            climbDirection = 2;
                            return;
                        }
                        changeState(51);
                        return;
                    }
                    if (LevelMap.isLadderRight(counters[8])) {
                        dx = 0;
                        dy = 0;
                        climbDelay = 6;
                        state = 62;
                        return;
                    }
                    setFacingAll(6);
                    dx = -1536;
                } else if (Game.isKeyDown(8776)) {
                    if (LevelMap.isLadderRight(counters[8])) {
                        if (canHandleOrder(Game.tileAt(cellX + 1, cellY))) {
                            setFacingAll(2);
                            playFacingAnim(-1, 1);
                            climbDelay = 6;
                            state = 53;
                            climbDirection = 4;
                            return;
                        }
                        changeState(51);
                        return;
                    }
                    if (LevelMap.isLadderLeft(counters[8])) {
                        dx = 0;
                        dy = 0;
                        climbDelay = 6;
                        state = 62;
                        return;
                    }
                    setFacingAll(2);
                    dx = 1536;
                }
                // The looping walk animation is replayed each moving frame in the new facing.
                playFacingAnim(-1, -1);
                applyVelocity();
                updatePosition();
            }
        } else {
            dx = 0;
            dy = 0;
            changeState(51);
        }
        if (isFireHeld()) {
            dx = 0;
            dy = 0;
            startFiring(51);
        }
    }

    /**
     * params[33] counts down once per update, so blinking is on every other frame; the 16 set for
     * hit kinds 20 and 3 gives 8 on-frames.
     */
    public final boolean isBlinkOn() {
        if (params[33] % 2 == 1) {
            return true;
        }
        return false;
    }

    public final void setBlinkTimer(int value) {
        params[33] = value;
    }

    /**
     * Same test on params[34], which update() also counts down once per frame.
     */
    public final boolean isFlashOn() {
        if (params[34] % 2 == 1) {
            return true;
        }
        return false;
    }

    /**
     * Applies a hit unless an invulnerability window is running, the damage is 0 or less, or the
     * current state ignores hits. The defence perk reduces damage first, for example 40 with 25%
     * becomes 30. The shield (params[6]) absorbs a whole hit while it is positive, with no
     * carry-over to health. Godmode and replays skip the loss but keep the reactions.
     */
    final void dealDamage(LevelMap source, int damage, int kind) {
        if (invulnTimer <= 0 && damage > 0) {
            if (!canAttackNow()) {
                return;
            }
            Game.shakeScreen();
            Game.flashScreen();
            int taken = damage;
            if (perkId != -1) {
                taken = (100 - Game.perkDefensePercent(Game.perkIndexOf(perkId))) * taken / 100;
            }
            // A hit restarts the 32-frame wait for the idle reload.
            idleFrames = 0;
            if (!Game.godMode && !Game.isReplay()) {
                // A positive shield takes the whole hit, even if it goes below 0, and health is
                // untouched.
                if (params[6] > 0) {
                    params[6] -= taken;
                } else {
                    params[3] -= taken;
                }
            }
            // A hit ends walkMode.
            walkMode = false;
            slideAmount = 0;
            if (kind == 20 || kind == 3) {
                setBlinkTimer(16);
            }
            // Death ends the call: no knockback and no invulnerability window.
            if (params[3] <= 0) {
                params[3] = 0;
                changeState(67);
                Game.onPlayerKilled();
                return;
            }
            boolean knockback = true;
            // Type 2 sources whose params[0] is 16 hurt without a reaction.
            if (source.type == 2 && source.params[0] == 16) {
                knockback = false;
            }
            // Reactions by kind, after canBeHit filters by state and shield: 0, 8, 9 and 10 slide
            // off the ladder (56); 1, 4 and 22 knock back (57); 2 and 16 knock down (16); 23
            // knocks back diagonally (58).
            if (canBeHit(kind) && knockback) {
                switch (kind) {
                    case 0:
                    case 8:
                    case 9:
                    case 10:
                        if (invulnTimer == 0) {
                            changeState(56);
                        }
                        break;
                    case 1:
                    case 4:
                    case 22:
                        {
                            int awayX;
                            int awayY;
                            // Kind 4 pushes against the player's own motion, along x for a
                            // horizontal source and y otherwise. Kind 22 pushes along x when the
                            // source and its linked unit share an x position, else along y. Other
                            // kinds push straight away from the source.
                            if (kind == 4) {
                                if (source.isHorizontal()) {
                                    awayX = dx < 0 ? 1 : -1;
                                    awayY = 0;
                                } else {
                                    awayX = 0;
                                    awayY = dy < 0 ? 1 : -1;
                                }
                            } else if (kind == 22) {
                                // A type 6 root source gives no knockback for kind 22.
                                if (source.type == 6 && source.isRootType()) {
                                    break;
                                }
                                if (source.getLinkedUnit().posX == source.posX) {
                                    awayX = dx < 0 ? 1 : dx <= 0 && source.posX < posX ? 1 : -1;
                                    awayY = 0;
                                } else {
                                    awayX = 0;
                                    awayY = dy < 0 ? 1 : -1;
                                }
                            } else {
                                awayX = posX - source.posX;
                                awayY = posY - source.posY;
                            }
                            int angle = GameCanvas.angleOf(awayX, awayY);
                            // Knockback at 3072 along the push; the facing turns opposite to the
                            // push, toward the source: pushed right (2) faces left (6).
                            dx = GameCanvas.fromFixed(3072 * GameCanvas.cos(angle));
                            dy = GameCanvas.fromFixed(3072 * GameCanvas.sin(angle));
                            setFacingAll((LevelMap.quadrantOf(dx, dy) + 4) % 8);
                            changeState(57);
                            break;
                        }
                    case 2:
                    case 16:
                        changeState(16);
                        break;
                    case 23:
                        {
                            // Kind 23 pushes diagonally by the source's params[1]: 1 up-right, 3
                            // down-right, 5 down-left, 7 up-left, at 6144. These local dx and dy
                            // hide the fields.
                            int dx = 0;
                            int dy = 0;
                            switch (source.params[1]) {
                                case 1:
                                    dx = 1;
                                    dy = -1;
                                    break;
                                case 3:
                                    dx = 1;
                                    dy = 1;
                                    break;
                                case 5:
                                    dx = -1;
                                    dy = 1;
                                    break;
                                case 7:
                                    dx = -1;
                                    dy = -1;
                                    break;
                                default:
                                    break;
                            }
                            int angle = GameCanvas.angleOf(dx, dy);
                            this.dx = GameCanvas.fromFixed(6144 * GameCanvas.cos(angle));
                            this.dy = GameCanvas.fromFixed(6144 * GameCanvas.sin(angle));
                            setFacingAll((LevelMap.quadrantOf(this.dx, this.dy) + 4) % 8);
                            changeState(58);
                            break;
                        }
                    default:
                        break;
                }
            }
            // Invulnerability follows only a hit that still did damage after the perk: 8 frames
            // for knockback and knockdown kinds, 2 otherwise.
            if (taken > 0) {
                if (kind == 1 || kind == 4 || kind == 22 || kind == 2) {
                    addBonus(8);
                    return;
                }
                addBonus(2);
            }
            return;
        }
    }

    /**
     * Whether a hit of kind gets a reaction. While running (3), rolling (5) or in moving reload
     * (66), push kinds 1, 4, 22 and 23 always do; kinds 20 and 3 otherwise never do; other hits
     * only outside the listed states and while the shield params[6] is 0 or less.
     */
    final boolean canBeHit(int kind) {
        if ((state == 3 || state == 5 || state == 66) && (kind == 4 || kind == 1 || kind == 22 || kind == 23)) {
            return true;
        }
        if (kind == 20 || kind == 3) {
            return false;
        }
        if (state != 55 && state != 62 && state != 63 && state != 65 && state != 66 && state != 3 && state != 5
                && state != 31 && state != 32 && state != 33 && state != 35 && !isFlameState() && state != 39
                && state != 41 && state != 42 && state != 43 && state != 51 && state != 44 && state != 64
                && state != 72 && state != 73 && state != 52 && state != 116 && state != 117 && state != 118
                && state != 86 && state != 108 && state != 89 && state != 90 && state != 45 && state != 46
                && state != 119 && state != 109 && state != 56 && state != 120 && state != 121 && state != 122
                && state != 123 && state != 124 && state != 68 && state != 47 && params[6] <= 0) {
            return true;
        }
        return false;
    }

    /**
     * States in which hits are ignored completely, including every jump state and door walking;
     * dealDamage and update()'s bullet checks both ask this.
     */
    final boolean canAttackNow() {
        if (state != 57 && state != 58 && state != 17 && state != 12 && state != 13 && state != 14 && state != 15
                && state != 16 && state != 21 && !isJumpState() && state != 67 && state != 87 && state != 88
                && state != 93 && state != 70 && state != 85 && state != 60 && state != 54 && state != 55
                && state != 62 && state != 63 && state != 74 && state != 75 && state != 76 && state != 83
                && state != 84 && state != 104 && state != 105 && state != 59 && state != 107 && state != 106
                && state != 124 && !isPhasing()) {
            return true;
        }
        return false;
    }

    /**
     * Knockdown (16): moves until the animation ends, then stops and goes to 17.
     */
    private void updateKnockdown() {
        if (mainSprite.isFinished()) {
            stopMoving();
            changeState(17);
            return;
        }
        updatePosition();
    }

    /**
     * 0 selects the default 51200, which is 200 pixels.
     */
    public static void setFallLimit(int limit) {
        if (limit == 0) {
            fallLimit = 51200;
            return;
        }
        fallLimit = limit;
    }

    /**
     * Fall (21): when the animation ends the player is put at the centre of the first cell at or
     * below it with tile 1 or 12, then either the game ends (fatal drop) or the player goes to 17.
     * It leaves the raised layer: depth 20 and flag 512 cleared.
     */
    private void updateFall() {
        if (isAnimationDone()) {
            int cellX = GameCanvas.fromFixed(posX) / 20;
            int cellY = GameCanvas.fromFixed(posY) / 20;
            int cell;
            // A similar search on entry to state 21 set dy toward this floor.
            while ((cell = Game.tileAt(cellX, cellY)) != 1 && cell != 12) {
                cellY++;
            }
            posY = GameCanvas.toFixed(cellY * 20 + 10);
            if (fatalFall) {
                Game.gameOver();
            } else {
                changeState(17);
            }
            stopMoving();
            setDepth(20);
            clearFlag(512);
        }
    }

    /**
     * Knockback (57, 58) lasts until steerTo(768) returns true; the diagonal 58 then goes to
     * knockdown, 57 stands.
     */
    private void updateKnockback() {
        if (steerTo(768)) {
            stopMoving();
            if (state == 58) {
                changeState(16);
                return;
            }
            changeState(2);
        }
    }

    /**
     * Ladder slide (56): moves until the animation ends, then snaps onto the ladder as
     * updatePosition does and idles on it, or stands if no ladder is under the player.
     */
    private void updateLadderSlide() {
        if (mainSprite.isFinished()) {
            dx = 0;
            dy = 0;
            updateCurrentTile();
            if (isOnLadder()) {
                int cellX = (posX >> 8) / 20;
                int cellY = (posY >> 8) / 20;
                if (LevelMap.isLadderLeft(counters[8]) || LevelMap.isLadderRight(counters[8])) {
                    if (params[31] == 6) {
                        posX = cellX * 20 + 10 << 8;
                        climbDirection = 0;
                        changeState(51);
                        return;
                    }
                    if (params[31] == 2) {
                        posX = cellX * 20 + 10 << 8;
                        climbDirection = 0;
                        changeState(51);
                        return;
                    }
                }
                if (LevelMap.isLadderUp(counters[8]) || LevelMap.isLadderDown(counters[8])) {
                    if (params[31] != 0) {
                        if (params[31] != 4) {
                            posX = cellX * 20 + 10 << 8;
                            posY = cellY * 20 + 10 << 8;
                        } else {
                            posY = cellY * 20 + 10 << 8;
                        }
                    } else {
                        posY = cellY * 20 + 10 << 8;
                    }
                } else {
                    posX = cellX * 20 + 10 << 8;
                    posY = cellY * 20 + 10 << 8;
                }
                climbDirection = 0;
                changeState(51);
                return;
            }
            changeState(2);
            return;
        }
        updatePosition();
    }

    /**
     * Push animation per group; B and C share 342, and group D and no weapon play nothing.
     */
    private void playPushAnim() {
        if (isGroupA()) {
            playFacingAnim(337, -1);
            return;
        }
        if (isGroupB()) {
            playFacingAnim(342, -1);
            return;
        }
        if (isGroupC()) {
            playFacingAnim(342, -1);
            return;
        }
        if (isGroupE()) {
            playFacingAnim(382, -1);
        }
    }

    /**
     * Moves the smaller of the missing rounds and the reserve into the magazine: magazine 30 with
     * 12 loaded and a reserve of 10 gives 22 loaded and 0 reserve.
     */
    private void reload() {
        int needed = getMagazineSize() - getCurrent();
        if (getReserve() < needed) {
            needed = getReserve();
        }
        addReserve(currentWeapon, -needed);
        addCurrent(currentWeapon, needed);
    }

    /**
     * Dying (67): holds still until the animation ends, then uses the first held revive item,
     * small before medium before large, for its percentage of params[2] and a grace window. With
     * health left the player stands again; otherwise story mode continues and other modes end.
     */
    private void updateDying() {
        dx = 0;
        dy = 0;
        accX = 0;
        accY = 0;
        if (mainSprite.isFinished()) {
            int count = 0;
            // Counts over the ids from REVIVE_SMALL to REVIVE_LARGE are summed, so this only
            // checks that at least one is held.
            for (int item = Game.REVIVE_SMALL; item <= Game.REVIVE_LARGE; item++) {
                count += Game.getItemCount(item);
            }
            if (count != 0) {
                if (Game.getItemCount(Game.REVIVE_SMALL) > 0) {
                    Game.addItem(Game.REVIVE_SMALL, -1);
                    int heal = params[2] * Game.getReviveHealSmall() / 100;
                    params[3] += heal;
                    addBonus(Game.getReviveGraceSmall());
                } else if (Game.getItemCount(Game.REVIVE_MEDIUM) > 0) {
                    Game.addItem(Game.REVIVE_MEDIUM, -1);
                    int heal = params[2] * Game.getReviveHealMedium() / 100;
                    params[3] += heal;
                    addBonus(Game.getReviveGraceMedium());
                } else if (Game.getItemCount(Game.REVIVE_LARGE) > 0) {
                    Game.addItem(Game.REVIVE_LARGE, -1);
                    int heal = params[2] * Game.getReviveHealLarge() / 100;
                    params[3] += heal;
                    addBonus(Game.getReviveGraceLarge());
                }
            }
            if (params[3] > 0) {
                changeState(2);
                return;
            }
            if (Game.isStoryMode()) {
                Game.continueGame();
                return;
            }
            Game.gameOver();
        }
    }

    /**
     * Jump states 22..30; canAttackNow ignores hits in all of them.
     */
    public final boolean isJumpState() {
        if (state != 22 && state != 23 && state != 24 && state != 25 && state != 26 && state != 27 && state != 28
                && state != 29 && state != 30) {
            return false;
        }
        return true;
    }

    public final void setJumpOffset(int offsetX, int offsetY) {
        this.jumpOffsetX = offsetX;
        this.jumpOffsetY = offsetY;
    }

    /**
     * Plans the curve for jump kind 6 (state 23), 7 (26) or 8 (29) from the current position and
     * facing. Kind 6 facing up rises to the first tile 12 above; kind 7 facing down uses
     * jumpOffsetY or drops to the first tile 1; sideways jumps of both use the jump offsets. Kind
     * 8 moves straight ahead to a landing tile. The step count is the animation's length, so the
     * animation must start first.
     */
    private void planJump(int kind) {
        jumpStep = 0;
        jumpSteps = getAnimationLength();
        jumpStartX = posX;
        jumpStartY = posY;
        int facing = params[31];
        int cellX = GameCanvas.fromFixed(posX) / 20;
        int cellY = GameCanvas.fromFixed(posY) / 20;
        if (kind == 6) {
            if (facing == 0) {
                do {
                    cellY--;
                } while (Game.tileAt(cellX, cellY) != 12);
            } else if (facing == 2 || facing == 6) {
                cellX += jumpOffsetX;
                cellY += jumpOffsetY;
            }
            if (facing == 0) {
                jumpEndX = posX;
            } else if (facing == 2 || facing == 6) {
                jumpEndX = GameCanvas.toFixed(cellX * 20 + 10);
            }
            jumpEndY = GameCanvas.toFixed(cellY * 20 + 10);
        } else if (kind == 7) {
            if (facing == 4) {
                if (jumpOffsetY != 0) {
                    cellY += jumpOffsetY;
                } else {
                    do {
                        cellY++;
                    } while (Game.tileAt(cellX, cellY) != 1);
                }
            } else if (facing == 2 || facing == 6) {
                cellX += jumpOffsetX;
                cellY += jumpOffsetY;
            }
            if (facing == 4) {
                jumpEndX = posX;
            } else if (facing == 2 || facing == 6) {
                jumpEndX = GameCanvas.toFixed(cellX * 20 + 10);
            }
            jumpEndY = GameCanvas.toFixed(cellY * 20 + 10);
        } else if (kind == 8) {
            int cell;
            do {
                if (facing == 0) {
                    cellY--;
                } else if (facing == 4) {
                    cellY++;
                } else if (facing == 6) {
                    cellX--;
                } else if (facing == 2) {
                    cellX++;
                }
                cell = Game.tileAt(cellX, cellY);
            } while ((hasFlag(512) || cell != 1 && cell != 13) && (!hasFlag(512) || cell != 12 && cell != 13));
            if (facing != 0 && facing != 4) {
                if (facing == 6 || facing == 2) {
                    jumpEndX = GameCanvas.toFixed(cellX * 20 + 10);
                    jumpEndY = posY;
                }
            } else {
                jumpEndX = posX;
                jumpEndY = GameCanvas.toFixed(cellY * 20 + 10);
            }
        }
        // Peak: halfway across, and 10240 (40 pixels) above the higher end; a start at y 25600 and
        // an end at 20480 give a peak at 10240.
        jumpPeakX = (jumpStartX + jumpEndX) / 2;
        jumpPeakY = (jumpStartY < jumpEndY ? jumpStartY : jumpEndY) - 10240;
    }

    /**
     * finishLanding, finishDropLanding and finishFallLanding stand the player up when their
     * animation ends; finishJumpStart and finishDropStart move on to the next jump state.
     */
    private void finishLanding() {
        if (isAnimationDone()) {
            changeState(2);
        }
    }

    private void finishJumpStart() {
        if (isAnimationDone()) {
            changeState(26);
        }
    }

    private void finishDropLanding() {
        if (isAnimationDone()) {
            changeState(2);
        }
    }

    private void finishDropStart() {
        if (isAnimationDone()) {
            changeState(29);
        }
    }

    private void finishFallLanding() {
        if (isAnimationDone()) {
            changeState(2);
        }
    }

    /**
     * Moves along the jump curve one step per update, in screen coordinates, with t = jumpStep *
     * GameCanvas.ONE / jumpSteps from 0 to ONE. Past the end, 23 goes onto the raised layer (flag
     * 512, depth 70) and lands (24); 26 comes down to depth 20, lands (27) and hits what is below;
     * 29 goes to 30.
     */
    private void updateJumpArc() {
        if (jumpStep <= jumpSteps) {
            GameCanvas.evalCurve(Game.toScreenX(jumpStartX), Game.toScreenY(jumpStartY), Game.toScreenX(jumpPeakX),
                    Game.toScreenY(jumpPeakY), Game.toScreenX(jumpEndX), Game.toScreenY(jumpEndY),
                    jumpStep * GameCanvas.ONE / jumpSteps);
            screenX = GameCanvas.curveX;
            screenY = GameCanvas.curveY;
            // restoreOffset runs after the curve has written screenX and screenY.
            restoreOffset();
            jumpStep++;
            return;
        }
        if (state == 23) {
            setFlag(512);
            setDepth(70);
            changeState(24);
            return;
        }
        if (state == 26) {
            clearFlag(512);
            setDepth(20);
            changeState(27);
            // landing hurts everything underneath
            for (int n = 0; n < Game.objectCount; n++) {
                LevelMap other;
                // Grounded, active units (type 1) and type 22 objects under the landing box
                // bounds2 are hit. Stunned units go to mode 31; others get getStrength() - 100 as
                // health and mode 15 when that is 0 or below, else 24. Type 22 goes to state 7.
                if (((other = Game.objects[n]).type == 1 && !other.isAirborne() && !other.isInert() || other.type == 22)
                        && !LevelMap.isDepleted(other)) {
                    other.updateBounds(0);
                    if (!Game.isEmptyRect(other.altBounds) && Game.intersects(other.altBounds, bounds2)) {
                        if (other.type == 1) {
                            if (other.isStunned()) {
                                other.setMode(31);
                            } else {
                                int health = getStrength() - 100;
                                other.setHealth(health);
                                if (health <= 0) {
                                    other.setMode(15);
                                } else {
                                    other.setMode(24);
                                }
                            }
                        } else if (other.type == 22) {
                            other.setState(7);
                        }
                    }
                }
            }
            return;
        }
        if (state == 29) {
            changeState(30);
        }
    }

    /**
     * Type 30 ground is slow ground: speed 1792, and auto-aim and update()'s targeting stop.
     */
    final boolean isOnSlowGround() {
        if (ground != null && ground.type == 30) {
            return true;
        }
        return false;
    }

    public final boolean isCarried() {
        if (carrier != null) {
            return true;
        }
        return false;
    }

    /**
     * Collapse (123, which zeroed health on entry): when the animation ends, the sprite is put on
     * its last frame and the dying check runs.
     */
    private void updateCollapse() {
        if (isAnimationDone()) {
            finishAnimation();
            updateDying();
        }
    }

    /**
     * Respawn (124): when the animation ends, the player moves to the bottom centre of bounds2 if
     * isWalkable allows it, else tries halfway points toward it, first on both axes, then x only,
     * then y only, and stands up.
     */
    private void updateRespawn() {
        if (isAnimationDone()) {
            finishAnimation();
            updateBounds(1);
            int centerX = LevelMap.midpointX(bounds2);
            int bottom = bounds2[3];
            if (isWalkable(centerX, bottom)) {
                posX = centerX;
                posY = bottom;
            } else if (isWalkable((centerX + posX) / 2, (bottom + posY) / 2)) {
                posX = (centerX + posX) / 2;
                posY = (bottom + posY) / 2;
            } else if (isWalkable((centerX + posX) / 2, posY)) {
                posX = (centerX + posX) / 2;
            } else if (isWalkable(posX, (bottom + posY) / 2)) {
                posY = (bottom + posY) / 2;
            }
            changeState(2);
        }
    }

    final boolean isAltControl() {
        if (controlMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * State 112 returns to idle, possibly resuming riding, when its animation ends.
     */
    private void updateExitMenu() {
        if (mainSprite.isFinished()) {
            returnToIdle(true);
        }
    }

    /**
     * States 111..113; with the shop (114), changeState switches screen -5 to -4 when leaving
     * them.
     */
    public final boolean isMenuState() {
        if (state != 113 && state != 111 && state != 112) {
            return false;
        }
        return true;
    }

    final boolean isShopState() {
        if (state == 114) {
            return true;
        }
        return false;
    }

    /**
     * Draws the weapon wheel in state 119; the eight entries appear only once the wheel shows
     * animation Game.animId(13, 4). The picked entry shows its running highlight; entries 0..4
     * whose group's first weapon is held show the total ammo in at least two digits (5 shows 05,
     * 123 shows 123); the rest draw part entry + 29.
     */
    public final void drawWeaponMenu() {
        if (Game.player.state != 119) {
            return;
        }
        Game.loadPanel(13);
        Game.preparePanel(13);
        wheelSprite.advance(GameCanvas.frameTime);
        wheelSprite.draw();
        if (wheelSprite.getAnimation() != Game.animId(13, 4)) {
            return;
        }
        for (int entry = 0; entry < 8; entry++) {
            if (wheelHighlight != null && !wheelHighlight.isFinished() && lastIndex == entry) {
                wheelHighlight.advance(GameCanvas.frameTime);
                wheelHighlight.draw();
            } else if (entry <= 4 && findSlot(entry << 2) != -1) {
                Game.drawPanelPart(13, entry + 13);
                int index = findSlot(entry << 2);
                int ammo;
                // Free columns hold -1, so a sum below 0 shows as 0.
                if ((ammo = slotTable[index * 3 + 2] + slotTable[index * 3 + 1]) < 0) {
                    ammo = 0;
                }
                Game.setPanelText(13, entry + 37,
                        new StringBuffer().append(String.valueOf(ammo / 10)).append(String.valueOf(ammo % 10)).toString());
                Game.drawPanelPart(13, entry + 5);
            } else {
                Game.drawPanelPart(13, entry + 29);
            }
        }
    }

    /**
     * The wheel opens from standing (2), aiming (6), the ladder idle (51) or riding still (45),
     * and only while Game.weaponMenuEnabled is set.
     */
    public static boolean canOpenWeaponMenu() {
        if (Game.player != null
                && (Game.player.state == 2 || Game.player.state == 6 || Game.player.state == 51 || Game.player.state == 45)
                && Game.weaponMenuEnabled) {
            return true;
        }
        return false;
    }

    public static boolean canOpenAltMenu() {
        if (Game.player.controlMode == 2
                && (Game.player.state == 2 || Game.player.state == 51 || Game.player.state == 45)) {
            return true;
        }
        return false;
    }

    /**
     * Starts the closing animation, whose end updateWeaponMenu waits for before applying the
     * choice.
     */
    public static void closeWeaponMenu() {
        wheelSprite.play(Game.layoutValue(13, 3, 7), 1);
    }

    public static void resetWeaponSelection() {
        lastIndex = -1;
    }

    /**
     * Weapon wheel (119) in three phases, by the wheel's animation: opening (2), open (4), closing
     * (3). While open, the first press among masks 2, 1028, 8, 4112 and 8256 picks entry 0..4 if
     * its group's first weapon is held; once its highlight ends, closing starts. When closing
     * ends, the picked group's first weapon is selected and refilled as in resetLevel, and the
     * player returns to idle or a screen is shown.
     */
    private void updateWeaponMenu() {
        if (wheelSprite.getAnimation() == Game.layoutValue(13, 4, 7)) {
            if (lastIndex == -1) {
                if (Game.isKeyPressed(2)) {
                    if (findSlot(0) != -1) {
                        lastIndex = 0;
                        wheelHighlight = Game.createLayoutAnimation(13, 21, false);
                        Game.playSound(9);
                    }
                } else if (Game.isKeyPressed(1028)) {
                    if (findSlot(4) != -1) {
                        lastIndex = 1;
                        wheelHighlight = Game.createLayoutAnimation(13, 22, false);
                        Game.playSound(9);
                    }
                } else if (Game.isKeyPressed(8)) {
                    if (findSlot(8) != -1) {
                        lastIndex = 2;
                        wheelHighlight = Game.createLayoutAnimation(13, 23, false);
                        Game.playSound(9);
                    }
                } else if (Game.isKeyPressed(4112)) {
                    if (findSlot(12) != -1) {
                        lastIndex = 3;
                        wheelHighlight = Game.createLayoutAnimation(13, 24, false);
                        Game.playSound(9);
                    }
                } else if (Game.isKeyPressed(8256) && findSlot(16) != -1) {
                    lastIndex = 4;
                    wheelHighlight = Game.createLayoutAnimation(13, 25, false);
                    Game.playSound(9);
                }
            }
            if (wheelHighlight != null && wheelHighlight.isFinished() && lastIndex != -1) {
                wheelSprite.play(Game.layoutValue(13, 3, 7), 1);
                wheelHighlight = null;
            }
        }
        // Opening finished: switch to the open loop and let a visible tutorial move on.
        if (wheelSprite.isFinished() && wheelSprite.getAnimation() == Game.layoutValue(13, 2, 7)) {
            wheelSprite.play(Game.layoutValue(13, 4, 7));
            if (Game.tutorialActive && Game.tutorial != null && Game.tutorial.visible) {
                Game.tutorial.advance();
                return;
            }
        } else if (wheelSprite.isFinished() && wheelSprite.getAnimation() == Game.layoutValue(13, 3, 7)) {
            if (lastIndex >= 0 && lastIndex <= 4) {
                // Entry n selects weapon n << 2, the first of group n: entry 3 gives 12, group D.
                Game.player.selectSlot(lastIndex << 2);
                int index = Game.player.findSlot(Game.player.currentWeapon);
                int ammo = 0;
                if (index == -1) {
                    index = Game.player.findFreeSlot();
                } else {
                    ammo = Game.player.getTotal();
                }
                Game.player.putSlot(Game.player.currentWeapon, index);
                if (ammo > 0) {
                    Game.player.addReserve(Game.player.currentWeapon, ammo);
                }
            }
            // returnToIdle(true) resumes riding when the wheel was opened from 45, because
            // changeState(119) saved that state.
            if (Game.player.state == 119) {
                Game.player.returnToIdle(true);
                Game.showScreen(-4, -2, false);
                return;
            }
            Game.showScreen(-5, -2, false);
        }
    }

    /**
     * Enters newState: runs its entry work, mostly an animation for the facing and weapon and
     * sometimes a stop or a start motion, and only then stores newState. Entry code therefore
     * still sees the old state, which lets 67 and 119 save it in returnState and 65 test it.
     * Leaving a menu or shop while screen -5 shows switches to screen -4, and leaving the vehicle
     * (59) stops sound 4.
     */
    public final void changeState(int newState) {
        if ((isMenuState() || isShopState()) && newState != 113 && newState != 111 && newState != 112
                && newState != 114 && Game.screenId == -5) {
            Game.showScreen(-4, -2, false);
        }
        if (state == 59 && newState != 59) {
            GameCanvas.stopSound(4);
        }
        switch (newState) {
            case 1:
            case 2:
                // States 1 and 2 play the idle animation for the weapon group.
                if (isNoSlot()) {
                    playFacingAnim(3, -1);
                } else if (isGroupA()) {
                    playFacingAnim(8, -1);
                } else if (isGroupB()) {
                    playFacingAnim(13, -1);
                } else if (isGroupC()) {
                    playFacingAnim(277, -1);
                } else if (isGroupD()) {
                    playFacingAnim(317, -1);
                } else if (isGroupE()) {
                    playFacingAnim(352, -1);
                }
                stopMoving();
                break;
            case 3:
                if (!walkForced && !walkMode) {
                    playRunAnim();
                    break;
                }
                playFacingAnim(53, -1);
                break;
            case 4:
                playFacingAnim(183, 1);
                break;
            case 5:
                // Roll (5): dx and dy are set to 1536 along the facing on each axis it points
                // along, diagonals included, and the first move is made at once.
                stopMoving();
                playFacingAnim(203, 1);
                switch (params[31]) {
                    case 0:
                        dy = -1536;
                        break;
                    case 1:
                        dx = 1536;
                        dy = -1536;
                        break;
                    case 2:
                        dx = 1536;
                        break;
                    case 3:
                        dx = 1536;
                        dy = 1536;
                        break;
                    case 4:
                        dy = 1536;
                        break;
                    case 5:
                        dx = -1536;
                        dy = 1536;
                        break;
                    case 6:
                        dx = -1536;
                        break;
                    case 7:
                        dx = -1536;
                        dy = -1536;
                        break;
                    default:
                        break;
                }
                applyVelocity();
                updatePosition();
                break;
            case 6:
                playAimAnim();
                break;
            case 7:
                strafeTime = 0;
                if (primaryTarget != null) {
                    faceTarget(primaryTarget);
                    playStrafeAnim();
                }
                break;
            case 8:
                playFacingAnim(470, -1);
                stopMoving();
                break;
            case 9:
                setDirectionCode(0);
                playFacingAnim(471, -1);
                break;
            case 10:
                playFacingAnim(473, 1);
                stopMoving();
                break;
            case 12:
                // The grab (12) starts with the meter at half.
                playFacingAnim(211, -1);
                grabMeter = 50;
                stopMoving();
                break;
            case 14:
                playFacingAnim(118, -1);
                stopMoving();
                break;
            case 15:
                playFacingAnim(133, 1);
                stopMoving();
                break;
            case 16:
                playFacingAnim(327, 1);
                stopMoving();
                break;
            case 17:
                playFacingAnim(332, 1);
                break;
            case 18:
                stopMoving();
                playFacingAnim(398, 1);
                Game.playSound(14);
                break;
            case 19:
                playFacingAnim(401, -1);
                break;
            case 20:
                stopMoving();
                playFacingAnim(404, 1);
                Game.playSound(14);
                break;
            case 21:
                {
                    // Fall (21): dy is the drop to the first tile 1 or 12 below, divided by the
                    // animation length, so the fall ends with the animation; 12800 over 25 frames
                    // gives 512. A drop of fallLimit or more is fatal.
                    playFacingAnim(327, 1);
                    stopMoving();
                    int length = getAnimationLength();
                    int cellX = GameCanvas.fromFixed(posX) / 20;
                    int cellY = GameCanvas.fromFixed(posY) / 20;
                    int cell;
                    do {
                        cellY++;
                    } while ((cell = Game.tileAt(cellX, cellY)) != 1 && cell != 12);
                    int landingY = GameCanvas.toFixed(cellY * 20 + 10);
                    dy = (landingY - posY) / length;
                    if (landingY - posY >= fallLimit) {
                        fatalFall = true;
                        break;
                    }
                    fatalFall = false;
                    break;
                }
            case 22:
                playFacingAnim(413, 1);
                stopMoving();
                break;
            case 23:
                // The jump animation starts first because planJump reads its length.
                playFacingAnim(416, 1);
                planJump(6);
                break;
            case 24:
                playFacingAnim(419, 1);
                break;
            case 25:
                playFacingAnim(422, 1);
                stopMoving();
                break;
            case 26:
                playFacingAnim(425, 1);
                planJump(7);
                break;
            case 27:
                playFacingAnim(428, 1);
                break;
            case 28:
                playFacingAnim(422, 1);
                stopMoving();
                break;
            case 29:
                playFacingAnim(425, 1);
                planJump(8);
                break;
            case 30:
                playFacingAnim(428, 1);
                break;
            case 31:
                playFacingAnim(446, 1);
                break;
            case 32:
                playFacingAnim(492, 1);
                break;
            case 33:
                playFacingAnim(461, 1);
                break;
            // Flame sequence: 36 starts and creates the flame actor, 37 loops, 38 ends; 38 uses
            // leader, which 36 created.
            case 36:
                playFacingAnim(287, 1);
                createFlame();
                break;
            case 37:
                playFacingAnim(292, 1);
                updateFlame();
                break;
            case 38:
                {
                    playFacingAnim(297, 1);
                    int anim = leader.stepAnimation(10, 0, params[31]);
                    leader.playAnim(anim, 1);
                    break;
                }
            case 39:
                // Special melee: wind-up 39, hitting 40, recovery 41.
                playFacingAnim(452, 1);
                break;
            case 40:
                playFacingAnim(455, 1);
                break;
            case 41:
                playFacingAnim(458, 1);
                break;
            case 42:
                // Melee swing used when the weapon has no ammo left at all.
                if (isGroupA()) {
                    playFacingAnim(262, 1);
                    break;
                }
                if (isGroupB()) {
                    playFacingAnim(267, 1);
                    break;
                }
                if (isGroupC()) {
                    playFacingAnim(272, 1);
                    break;
                }
                if (isGroupE()) {
                    playFacingAnim(347, 1);
                }
                break;
            case 43:
                if (isNoSlot()) {
                    playFacingAnim(449, 1);
                    break;
                }
                if (isGroupA()) {
                    playFacingAnim(449, 1);
                    break;
                }
                if (isGroupB()) {
                    playFacingAnim(449, 1);
                    break;
                }
                if (isGroupC()) {
                    playFacingAnim(449, 1);
                    break;
                }
                if (isGroupD()) {
                    playFacingAnim(449, 1);
                    break;
                }
                if (isGroupE()) {
                    playFacingAnim(449, 1);
                }
                break;
            case 45:
                // Riding still (45) stops; moving (46) keeps its motion; 47 only stops.
                stopMoving();
                playRideAnim(440, -1);
                break;
            case 46:
                playRideAnim(443, -1);
                break;
            case 47:
                stopMoving();
                break;
            case 48:
                playFacingAnim(-1, -1);
                break;
            case 49:
                playFacingAnim(-1, 1);
                break;
            case 50:
                playFacingAnim(-1, -1);
                break;
            case 51:
                // The ladder idle faces away from the ladder's direction.
                faceLadder(updateCurrentTile());
                playFacingAnim(-1, -1);
                updateLadderArc();
                break;
            case 52:
                playFacingAnim(-1, -1);
                updateLadderArc();
                break;
            case 56:
                // State 56 stops first, then falls through to share 57's animation; 57 itself
                // keeps the dx and dy that dealDamage set just before.
                stopMoving();
            case 57:
                if (isNoSlot()) {
                    playFacingAnim(88, 1);
                } else if (isGroupA()) {
                    playFacingAnim(93, 1);
                } else if (isGroupB()) {
                    playFacingAnim(98, 1);
                } else if (isGroupC()) {
                    playFacingAnim(98, 1);
                } else if (isGroupD()) {
                    playFacingAnim(98, 1);
                } else if (isGroupE()) {
                    playFacingAnim(98, 1);
                }
                break;
            case 58:
                // Diagonal knockback (58) shares the knockdown animation 327.
                playFacingAnim(327, 1);
                break;
            case 60:
                playFacingAnim(-1, -1);
                Game.comboCount = 0;
                break;
            case 65:
                // Reload (65): all motion stops. On a ladder, unless the old state was 118, the
                // ladder speed and ladder animation stay; otherwise speed is 12800 with the
                // group's reload animation.
                dx = 0;
                dy = 0;
                accX = 0;
                accY = 0;
                updateCurrentTile();
                if (isOnLadder() && state != 118) {
                    speed = 5120;
                    playFacingAnim(-1, 1);
                    break;
                }
                speed = 12800;
                if (isGroupA()) {
                    playFacingAnim(168, -1);
                    break;
                }
                if (isGroupB()) {
                    playFacingAnim(173, -1);
                    break;
                }
                if (isGroupC()) {
                    playFacingAnim(173, -1);
                    break;
                }
                if (isGroupE()) {
                    playFacingAnim(377, -1);
                }
                break;
            case 66:
                playPushAnim();
                break;
            case 67:
                playFacingAnim(158, 1);
                // Dying saves the state it interrupted.
                returnState = state;
                break;
            case 68:
                stopMoving();
                if (isRiding()) {
                    playRideAnim(440, -1);
                    break;
                }
                playFacingAnim(3, -1);
                break;
            case 69:
                // Door path walk (69) faces the next node.
                setFacingAll(LevelMap.toDirectionIndex(GameCanvas.angleOf(currentNode.x - posX, currentNode.y - posY)));
                playFacingAnim(58, -1);
                break;
            case 74:
                stopMoving();
                // States 74..76 stop and move onto the raised layer (flag 512).
                setFlag(512);
                playFacingAnim(-1, 1);
                break;
            case 75:
                stopMoving();
                setFlag(512);
                playFacingAnim(-1, 1);
                break;
            case 76:
                stopMoving();
                setFlag(512);
                playFacingAnim(-1, 1);
                break;
            case 79:
                stopMoving();
                break;
            case 82:
                playFacingAnim(-1, -1);
                break;
            case 83:
                stopMoving();
                playFacingAnim(-1, 1);
                break;
            case 84:
                stopMoving();
                playFacingAnim(-1, 1);
                break;
            case 85:
                stopMoving();
                playFacingAnim(188, 1);
                break;
            case 100:
                stopMoving();
                playFacingAnim(-1, 1);
                break;
            case 101:
                stopMoving();
                playFacingAnim(-1, 1);
                break;
            case 102:
                stopMoving();
                playFacingAnim(-1, 1);
                break;
            case 110:
                Game.openMenu(11);
                break;
            case 111:
                playFacingAnim(-1, 1);
                break;
            case 112:
                playFacingAnim(-1, 1);
                break;
            case 113:
                playFacingAnim(-1, -1);
                break;
            case 119:
                // The wheel saves the state it opened from, starts with no entry picked, and makes
                // a new wheel in its opening animation.
                returnState = state;
                lastIndex = -1;
                wheelSprite = Game.createLayoutAnimation(13, 2, false);
                if (Game.tutorialActive) {
                    Game.tutorialPaused = false;
                }
                break;
            case 120:
                playFacingAnim(237, 1);
                break;
            case 121:
                playFacingAnim(242, -1);
                stopMoving();
                break;
            case 122:
                playFacingAnim(252, 1);
                break;
            case 123:
                // Collapse (123) zeroes health on entry.
                params[3] = 0;
                playFacingAnim(247, 1);
                break;
            case 124:
                playFacingAnim(257, 1);
                break;
            default:
                break;
        }
        // Stored last, after every entry action above.
        state = newState;
    }

    /**
     * Spawns one bullet from the attack box origin (bounds3[0], bounds3[1]) and spends ammo per
     * shot. Against a unit (type 1) it aims at the crosshair, otherwise along shotAngle. If the
     * target or the player is on the raised layer, the bullet gets flag 0x200, which is 512.
     * flagged is passed on as given: true from states 11 and 35, false from 34.
     */
    private void fireShot(boolean flagged) {
        int angle = shotAngle;
        if (primaryTarget != null && primaryTarget.type == 1) {
            angle = GameCanvas.angleOf(Game.crosshair.posX - bounds3[0], Game.crosshair.posY - bounds3[1]);
        }
        LevelMap bullet;
        if (primaryTarget != null && (primaryTarget.hasFlag(512) || hasFlag(512))) {
            bullet = Game.spawnProjectile(getBulletType(), angle, bounds3[0], bounds3[1], getDamage(), posX, posY, flagged, 0,
                    flags | 0x200, primaryTarget);
        } else {
            bullet = Game.spawnProjectile(getBulletType(), angle, bounds3[0], bounds3[1], getDamage(), posX, posY, flagged, 0,
                    flags, primaryTarget);
        }
        bullet.parent = this;
        addCurrent(getCurrentSlot(), -getAmmoPerShot());
    }

    /**
     * Per-frame update, in order: timers and sprites; then stops while a dialog shows (except in
     * the vehicle), when checkActive is set and the player is not activated, or while paused or in
     * a cutscene. After that come the wheel key, reloads, bullet hits, targeting, energy, healing,
     * drain, potions and the state handler, and finally the sprite position.
     */
    public final void update(boolean checkActive) {
        // These static timers run even on frames that stop early below.
        if (boostTimer > 0) {
            boostTimer--;
        }
        if (rideIndex > 0) {
            rideIndex--;
        }
        if (rideTimer > 0) {
            rideTimer--;
        }
        syncSprite();
        lastY = posY;
        if (params[33] > 0) {
            params[33]--;
        }
        if (params[34] > 0) {
            params[34]--;
        }
        // Animations keep playing during a dialog.
        if (mainSprite != null) {
            mainSprite.advance(GameCanvas.frameTime);
        }
        if (effectSprite != null) {
            effectSprite.advance(GameCanvas.frameTime);
        }
        if (bodySprite != null) {
            bodySprite.advance(GameCanvas.frameTime);
        }
        if (attackAnim != null) {
            attackAnim.advance(GameCanvas.frameTime);
        }
        if (Game.dialog != null && Game.dialog.isShowing() && !isInVehicleState()) {
            return;
        }
        if (speechBubble != null) {
            speechBubble.update();
            if (!speechBubble.isShowing()) {
                speechBubble = null;
            }
        }
        if (!fireHoldAllowed) {
            Game.releaseKey(16350);
        }
        // Invulnerability only counts down once no dialog shows.
        invulnTimer--;
        if (invulnTimer <= 0) {
            invulnTimer = 0;
        }
        if (checkActive && !isActivated() || Game.paused || Game.inCutscene) {
            return;
        }
        // The right soft key, which the states the wheel opens from leave unread, opens the weapon
        // wheel.
        if (Game.isKeyPressed(Game.KEY_SOFT_RIGHT) && canOpenWeaponMenu()) {
            changeState(119);
        }
        // params[32] holds only facings set during this frame; -1 means none.
        params[32] = -1;
        // Idle reload: standing or aiming without a target, with reserve and a magazine below
        // full, after 32 such frames in a row. Empty reload: a magazine at 0 with reserve, in any
        // state not listed, at once.
        boolean autoReload = (state == 2 || state == 6) && primaryTarget == null && getReserve() > 0
                && getCurrent() < getMagazineSize();
        boolean emptyReload = state != 0 && state != 65 && state != 66 && state != 35 && state != 67 && state != 14
                && state != 15 && state != 12 && state != 13 && state != 5 && state != 31 && getReserve() > 0
                && getCurrent() <= 0;
        if (autoReload) {
            autoReload = ++idleFrames >= 32;
        } else {
            idleFrames = 0;
        }
        // A reload plays sound 15; in the listed states the rounds move at once, elsewhere the
        // reload state 65 runs.
        if (autoReload || emptyReload) {
            Game.playSound(15);
            if (state != 118 && state != 120 && state != 121 && state != 122 && state != 124 && state != 8
                    && state != 9 && state != 11 && state != 57 && state != 58) {
                // Motion stops. The reload returns to the ladder idle when it started there, else
                // to standing.
                dx = 0;
                dy = 0;
                if (state == 118) {
                    returnState = 118;
                } else if (state == 51) {
                    returnState = 51;
                } else {
                    returnState = 2;
                }
                changeState(65);
                // The reload marker is animation 31 from sprite sheet 12 on the player; states 65
                // and 66 drop it when done.
                if (effectSprite == null) {
                    effectSprite = new Sprite(Game.spriteSheets[12], screenX, screenY);
                } else if (effectSprite.getSheet() != Game.spriteSheets[12]) {
                    effectSprite.setSheet(Game.spriteSheets[12]);
                }
                saveOffset();
                effectSprite.setPosition(screenX, screenY);
                effectSprite.play(31, 1);
                // Reload length in frames, from WeaponTable column 2.
                params[28] = getAttackRange();
            } else {
                reload();
            }
        }
        // Bullet hits only count in states where canAttackNow is true, and only for the listed
        // bullet kinds that are not spent (state 2).
        if (canAttackNow()) {
            for (int n = 0; n < Game.projectileCount; n++) {
                LevelMap bullet;
                if ((bullet = Game.projectiles[n]) != null && bullet.state != 2
                        && (bullet.params[0] == 8 || bullet.params[0] == 5 || bullet.params[0] == 16
                                || bullet.params[0] == 9 || bullet.params[0] == 11 || bullet.params[0] == 20
                                || bullet.params[0] == 21 || bullet.params[0] == 22 || bullet.params[0] == 23
                                || bullet.params[0] == 7 || bullet.params[0] == 29)) {
                    boolean deflected;
                    // Bullets above the player's altitude are ignored when their reversed heading
                    // lies strictly inside the ladder arc from updateLadderArc. Angles run 0..255.
                    // When the arc wraps past 0, everything is rotated by 128 so a plain range
                    // test works. For example, an arc from 200 to 40 becomes 72 to 168.
                    if (bullet.speed > speed) {
                        // a bullet from above is stopped when its heading falls inside the ladder arc
                        int heading = (bullet.params[16] + 128) % 256;
                        int to = arcEnd;
                        int from = arcStart;
                        if (from > to) {
                            from = (from + 128) % 256;
                            to = (to + 128) % 256;
                            heading = (heading + 128) % 256;
                        }
                        deflected = heading > from && heading < to;
                    } else {
                        deflected = false;
                    }
                    if (!deflected) {
                        // Kinds other than 29 and 7 test the bullet object itself against the
                        // player's altBounds; 29 and 7 first refresh their own altBounds. A hit
                        // deals the kind's damage as hit kind 0 and marks the bullet spent; on
                        // slow ground the bullet also gets params[19] = 3.
                        if (bullet.params[0] != 29 && bullet.params[0] != 7) {
                            if (Game.intersects(bullet, altBounds)) {
                                dealDamage(bullet, LevelMap.getDamageForKind(bullet.params[0]), 0);
                                bullet.state = 2;
                                if (isOnSlowGround()) {
                                    bullet.params[19] = 3;
                                }
                            }
                        } else {
                            bullet.altBounds = Game.ensureRect(bullet.altBounds);
                            bullet.updateBounds(0);
                            if (Game.intersects(bullet.altBounds, altBounds)) {
                                dealDamage(bullet, LevelMap.getDamageForKind(bullet.params[0]), 0);
                                bullet.state = 2;
                            }
                        }
                    }
                }
            }
        }
        // Input is cleared every frame except in the states that read it: standing unless
        // isAnimPlaying(-1), aiming (6, 9), strafing (7), firing (35, 11), ladder slide (56) and
        // ladder idle (51), and in the menu, shop or slow-ground cases.
        if ((state != 2 || state == 2 && isAnimPlaying(-1)) && state != 6 && state != 9 && state != 7 && state != 35
                && state != 11 && state != 56 && state != 51 && !isInMenuOrOnSlowGround()) {
            Game.clearInput(0);
        }
        // Targeting is skipped on slow ground and in menu state 113.
        if (!isOnSlowGround() && state != 113) {
            if (canAutoTarget()) {
                // Collects up to ten targetable actors and sorts them nearest first, so
                // targetCursor steps through them in order of distance.
                for (int n = 0; n < 10; n++) {
                    targetCandidates[n] = null;
                }
                int count = 0;
                for (int n = 0; n < Game.objectCount; n++) {
                    LevelMap candidate = Game.objects[n];
                    if (!canTarget(candidate)) {
                        continue;
                    }
                    targetCandidates[count++] = candidate;
                    if (count >= 10) {
                        break;
                    }
                }
                // sort the candidates by distance
                for (int first = 0; first < 9 && targetCandidates[first] != null; first++) {
                    for (int second = first + 1; second < 10 && targetCandidates[second] != null; second++) {
                        int firstDistance = Game.distance(this, targetCandidates[first]);
                        if (Game.distance(this, targetCandidates[second]) < firstDistance) {
                            LevelMap swap = targetCandidates[first];
                            targetCandidates[first] = targetCandidates[second];
                            targetCandidates[second] = swap;
                        }
                    }
                }
                // With a chosen cursor, a slot that emptied moves the cursor back to the last
                // filled one, or to -1.
                if (targetCursor != -1 && !keepsTarget()) {
                    if (targetCandidates[targetCursor] == null) {
                        while (--targetCursor != -1 && targetCandidates[targetCursor] == null) {}
                    }
                    if (targetCursor != -1 && primaryTarget != targetCandidates[targetCursor]) {
                        primaryTarget = targetCandidates[targetCursor];
                    }
                }
                // The cursor is dropped when there is no target, it no longer overlaps zone 0, or
                // it fails canTarget.
                if (primaryTarget != null && !primaryTarget.overlapsAny(0) || primaryTarget == null
                        || !canTarget(primaryTarget)) {
                    targetCursor = -1;
                }
                if (targetCursor != -1) {
                    aimAngle = angleTo(primaryTarget, 0, 0);
                } else {
                    LevelMap previous = null;
                    if (primaryTarget != null) {
                        previous = primaryTarget;
                    } else {
                        Game.clearInput(0);
                    }
                    // Automatic pick: the old target is kept only while keepsTarget holds and the
                    // target stays valid.
                    if (!keepsTarget()
                            || primaryTarget != null && (!primaryTarget.overlapsAny(0) || !canTarget(primaryTarget))) {
                        primaryTarget = null;
                    }
                    // Search radius for automatic aim: 320 normally, 140 for group C weapons and
                    // 100 in the vehicle state. Each accepted candidate lowers the radius to its
                    // distance, so a later, nearer candidate can still win.
                    int bestDistance = 320;
                    if (isGroupC()) {
                        bestDistance = 140;
                    }
                    if (isInVehicleState()) {
                        bestDistance = 100;
                    }
                    for (int n = 0; n < Game.objectCount; n++) {
                        LevelMap candidate;
                        if ((candidate = Game.objects[n]) != null && canTarget(candidate)) {
                            int originX = posX;
                            int originY = posY;
                            if (isInVehicleState()) {
                                originX = Game.cameraX + Game.SCREEN_W / 2 << 8;
                                originY = Game.cameraY + Game.SCREEN_H / 2 << 8;
                            }
                            int distance;
                            int result;
                            if ((distance = Game.pointDistance(candidate.posX, candidate.posY, originX, originY)) > bestDistance) {
                                result = -1;
                            } else {
                                int maxTurn = GameCanvas.degreesToAngle(180);
                                candidateAngle = angleTo(candidate, 0, 0);
                                // Outside the vehicle, a candidate is rejected when
                                // GameCanvas.angleOf(lastDelta(0), lastDelta(0)) exceeds
                                // degreesToAngle(180); otherwise its distance is its score.
                                result = !isInVehicleState()
                                        && GameCanvas.angleOf(GameCanvas.lastDelta(0), GameCanvas.lastDelta(0)) > maxTurn
                                                ? -1
                                                : distance;
                            }
                            if (result != -1 && (!keepsTarget() || primaryTarget == null || !canTarget(primaryTarget))) {
                                primaryTarget = candidate;
                                bestDistance = result;
                                aimAngle = candidateAngle;
                            }
                            // The held target's angle is refreshed even when it was not picked
                            // again.
                            if (primaryTarget == candidate) {
                                aimAngle = candidateAngle;
                            }
                        }
                    }
                    // Input is cleared when a different target is picked.
                    if (primaryTarget != null && previous != primaryTarget) {
                        Game.clearInput(0);
                    }
                }
            } else if (canTargetNone()) {
                primaryTarget = null;
            }
            // Soft left steps the cursor to the next candidate, wrapping to 0 past the last; if
            // that candidate is already the target it steps once more. With candidates A, B and C,
            // cursor -1 and A as the target, the cursor goes to 0 and then 1, picking B.
            if (canAutoTarget() && Game.isKeyPressed(Game.KEY_SOFT_LEFT)) {
                if (targetCandidates[0] != null) {
                    if (++targetCursor >= 10 || targetCandidates[targetCursor] == null) {
                        targetCursor = 0;
                    }
                    if (primaryTarget != targetCandidates[targetCursor]) {
                        primaryTarget = targetCandidates[targetCursor];
                    } else if (++targetCursor < 10 && targetCandidates[targetCursor] != null) {
                        primaryTarget = targetCandidates[targetCursor];
                    }
                    aimAngle = angleTo(primaryTarget, 0, 0);
                    Game.clearInput(0);
                }
            }
        }
        updateAttachments();
        if (state != 3 && state != 7) {
            slideDirection = 0;
        }
        // Special energy refills by 100 a frame, or 200 while firing (35) at a target: 32000 takes
        // 320 frames at 100.
        if (specialEnabled && params[11] < 96000) {
            if (state == 35 && primaryTarget != null) {
                addEnergy(200);
            } else {
                addEnergy(100);
            }
        }
        if (state != 67) {
            // Vibrates while health is at or below a fifth of params[2]: 20 of 100.
            if (params[3] <= params[2] / 5) {
                Game.vibrate(5);
            }
            // Every 16th frame, the regeneration perk (4) adds to pending healing and the rate
            // becomes the whole pending amount, paid out below on the same frame.
            if (GameCanvas.frameCounter % 16 == 0) {
                int pending = params[23];
                int bonus = 0;
                if (Game.player.perkId == 4) {
                    bonus = Game.getPerkRegen();
                }
                params[23] = pending + bonus;
                params[24] = params[23];
            }
            // Pays the rate from pending healing into health, capped at params[2]; reaching full
            // health drops whatever is still pending.
            if (params[23] > 0) {
                if (GameCanvas.frameCounter % 16 == 0) {
                    Game.playSound(13);
                }
                params[23] -= params[24];
                params[3] += params[24];
                if (params[3] >= params[2]) {
                    params[3] = params[2];
                }
                if (params[3] == params[2] || params[23] < 0) {
                    params[23] = 0;
                }
            }
        }
        // The drain runs 720 frames, vibrating every 10th; after that it takes 10 health a frame
        // (none in god mode) until the player dies, which also ends the drain.
        if (drainActive) {
            addDrainTime(-1);
            if (GameCanvas.frameCounter % 10 == 0) {
                Game.vibrate(5);
            }
            if (params[12] <= 0) {
                if (!Game.godMode) {
                    params[3] -= 10;
                }
                if (params[3] <= 0) {
                    changeState(67);
                    setDrainActive(false);
                }
            }
        }
        // params[14] delays the energy drain. Once it is below zero, energy falls by 1 per frame,
        // except in the special attack state 40, where it grows by 2.
        if (--params[14] < 0) {
            if (state == 40) {
                addEnergyValue(2);
            } else {
                addEnergyValue(-1);
            }
        }
        // At a quarter of params[2] or less, one potion is used per frame, small before medium
        // before large before the elixir, for its percentage of params[2]; only the elixir adds a
        // grace window. For example, with a maximum of 200, health 50 triggers it.
        if (params[3] <= params[2] / 4) {
            int count = 0;
            for (int item = Game.POTION_SMALL; item <= Game.ELIXIR; item++) {
                count += Game.getItemCount(item);
            }
            if (count != 0) {
                if (Game.getItemCount(Game.POTION_SMALL) > 0) {
                    Game.addItem(Game.POTION_SMALL, -1);
                    int heal = params[2] * Game.getPotionHealSmall() / 100;
                    params[3] += heal;
                } else if (Game.getItemCount(Game.POTION_MEDIUM) > 0) {
                    Game.addItem(Game.POTION_MEDIUM, -1);
                    int heal = params[2] * Game.getPotionHealMedium() / 100;
                    params[3] += heal;
                } else if (Game.getItemCount(Game.POTION_LARGE) > 0) {
                    Game.addItem(Game.POTION_LARGE, -1);
                    int heal = params[2] * Game.getPotionHealLarge() / 100;
                    params[3] += heal;
                } else if (Game.getItemCount(Game.ELIXIR) > 0) {
                    Game.addItem(Game.ELIXIR, -1);
                    int heal = params[2] * Game.getElixirHeal() / 100;
                    params[3] += heal;
                    addBonus(Game.getElixirGrace());
                }
                if (params[3] >= params[2]) {
                    params[3] = params[2];
                }
            }
        }
        lastY = 0;
        switch (state) {
            case 0:
                // State 0 runs startLevel, which moves to standing.
                startLevel();
                break;
            case 2:
            case 8:
                // Standing (2) or weapon away (8): fire finishes a held target (43), or with a
                // weapon stops and shoots, going from 8 to aiming (9). Key mask 16350 rolls (5) on
                // a double tap, otherwise runs (3) if the tile allows; NUM0 without soft right
                // uses the skill. A target moves to aiming (6, or 9 from 8).
                speed = 12800;
                if (isFireHeld()) {
                    if (hostTarget != null) {
                        changeState(43);
                    } else if (!isNoSlot()) {
                        stopMoving();
                        Game.releaseKey(16416);
                        if (state == 8) {
                            changeState(9);
                        } else {
                            startFiring(state);
                        }
                    }
                } else if (state != 8 && !isOnIce() && Game.isKeyDown(16350)) {
                    Game.clearInput(0);
                    updateCurrentTile();
                    if (!isOnIce() && Game.isKeyDoubleTapped(16350)) {
                        chooseDirectionKey();
                        changeState(5);
                        break;
                    }
                    if (canHandleOrder(counters[8])) {
                        chooseDirectionKey();
                        playFacingAnim(58, -1);
                        changeState(3);
                    }
                } else if (!Game.isKeyPressed(Game.KEY_SOFT_RIGHT) && Game.isKeyPressed(Game.KEY_NUM0)) {
                    useSkill();
                }
                if (primaryTarget != null) {
                    if (state == 8) {
                        changeState(9);
                        break;
                    }
                    changeState(6);
                }
                break;
            case 3:
                // Run (3): moves with the keys, falls back to standing when they are released, and
                // shoots in place on fire.
                speed = 12800;
                handleMovement(2);
                if (isFireHeld() && !isNoSlot()) {
                    dx = 0;
                    dy = 0;
                    startFiring(2);
                }
                break;
            case 4:
                {
                    // State 4 sets dx or dy to 1536 along a main facing and moves until its
                    // animation ends, then rolls.
                    if (mainSprite.isFinished()) {
                        changeState(5);
                        break;
                    }
                    int facing;
                    if ((facing = getFacing()) == 0) {
                        dy = -1536;
                    } else if (facing == 4) {
                        dy = 1536;
                    } else if (facing == 6) {
                        dx = -1536;
                    } else if (facing == 2) {
                        dx = 1536;
                    }
                    applyVelocity();
                    updatePosition();
                    break;
                }
            case 5:
                {
                    // Roll (5): accelerates by 512 along the facing on the axis that already
                    // moves, halves dx and dy on moving ground, and caps each at 3072 less the
                    // acceleration; ice stops it. Standing follows the animation.
                    if (mainSprite.isFinished()) {
                        changeState(2);
                        break;
                    }
                    int facing = getFacing();
                    if (dy != 0) {
                        if (facing != 0 && facing != 7 && facing != 1) {
                            if (facing == 4 || facing == 5 || facing == 3) {
                                accY = 512;
                            }
                        } else {
                            accY = -512;
                        }
                    } else if (dx != 0) {
                        if (facing != 6 && facing != 7 && facing != 5) {
                            if (facing == 2 || facing == 1 || facing == 3) {
                                accX = 512;
                            }
                        } else {
                            accX = -512;
                        }
                    }
                    if (ground != null && ground.type == 4 && ground.isMoving()) {
                        dx >>= 1;
                        dy >>= 1;
                    }
                    if (dx < -3072 || dx > 3072) {
                        dx = (dx < 0 ? -3072 : 3072) - accX;
                    }
                    if (dy < -3072 || dy > 3072) {
                        dy = (dy < 0 ? -3072 : 3072) - accY;
                    }
                    if (isOnIce()) {
                        stopMoving();
                    }
                    applyVelocity();
                    updatePosition();
                    break;
                }
            // Aim (6, 9): faces the target and shoots on fire or finishes a held target. Key mask
            // 16350 rolls on a double tap, strafes around a mobile target (7), or runs (3).
            case 6:
            case 9:
                if (primaryTarget != null) {
                    faceTarget(primaryTarget);
                    playAimAnim();
                }
                if (isFireHeld()) {
                    if (hostTarget != null) {
                        changeState(43);
                        break;
                    }
                    startFiring(state);
                    break;
                }
                if (state != 9 && !isOnIce() && Game.isKeyDown(16350)) {
                    updateCurrentTile();
                    if (!isOnIce() && Game.isKeyDoubleTapped(16350)) {
                        chooseDirectionKey();
                        changeState(5);
                        break;
                    }
                    if (canHandleOrder(counters[8])) {
                        chooseDirectionKey();
                        if (primaryTarget != null && LevelMap.isMobileType(primaryTarget.type)) {
                            changeState(7);
                            break;
                        }
                        changeState(3);
                    }
                    break;
                }
                if (!Game.isKeyPressed(Game.KEY_SOFT_RIGHT) && Game.isKeyPressed(Game.KEY_NUM0)) {
                    useSkill();
                }
                break;
            case 7:
                // Strafe (7): moves keeping the target in view, shoots on a fresh press, and turns
                // into the run after 1500 of frame time or once overlapsAny(3) is false.
                speed = 12800;
                handleMovement(6);
                if (primaryTarget != null) {
                    faceTarget(primaryTarget);
                    playStrafeAnim();
                }
                if (isFirePressed()) {
                    dx = 0;
                    dy = 0;
                    startFiring(6);
                }
                strafeTime += GameCanvas.frameTime;
                if (strafeTime < 1500 && overlapsAny(3)) {
                    break;
                }
                changeState(3);
                break;
            case 10:
                // State 10 puts the weapon away (-1) when its animation ends and goes to 8.
                if (isAnimationDone()) {
                    selectSlot(-1);
                    changeState(8);
                }
                break;
            case 11:
            case 35:
                // Firing (11, 35): on the last frame it repeats while fire is held and rounds are
                // loaded, else returns to returnState (standing if none) and clears it. In
                // between, every frame with an attack box fires a shot.
                if (isAnimPlaying(3)) {
                    changeState(2);
                    break;
                }
                if (getSpriteIndex() == getFrameCount() - 1) {
                    if (isFireHeld() && getCurrent() > 0) {
                        startFiring(returnState);
                        break;
                    }
                    if (returnState < 0) {
                        returnState = 2;
                    }
                    changeState(returnState);
                    returnState = -1;
                    break;
                }
                if (primaryTarget != null) {
                    shotAngle = angleTo(primaryTarget, 0, 0);
                }
                updateBounds(2);
                if (!Game.isCrosshairHidden()) {
                    faceTarget(Game.crosshair);
                }
                if (!Game.isEmptyRect(bounds3)) {
                    fireShot(true);
                }
                break;
            case 12:
                // Grab (12), only while the drain runs: the meter loses 5 a frame and gains 20 per
                // fire press, and at 0 the player is pulled toward leader at 1024. Touching
                // leader's box moves to 13 with a per-frame loss in path slot 30 of distance / 20,
                // kept within 10..100: 600 gives 30.
                if (drainActive) {
                    showCursor(116);
                    int targetX = leader.getCenterX(3);
                    int targetY = leader.getCenterY(3);
                    grabMeter -= 5;
                    if (isFirePressed()) {
                        grabMeter += 20;
                    }
                    if (grabMeter < 0) {
                        grabMeter = 0;
                    } else if (grabMeter > 100) {
                        grabMeter = 100;
                    }
                    if (grabMeter == 0) {
                        moveDirect(targetX, targetY, 1024);
                    }
                    updateBounds(0);
                    if (Game.intersects(altBounds, leader.bounds)) {
                        int distance = Game.pointDistance(getCenterX(0), getCenterY(0), leader.getCenterX(3),
                                leader.getCenterY(3));
                        setPath(30, Game.clamp(distance / 20, 10, 100));
                        changeState(13);
                    }
                    setDirectionCode((LevelMap.quadrantOf(targetX - posX, targetY - posY) + 4) % 8);
                    playFacingAnim(211, -1);
                    break;
                }
                changeState(17);
                break;
            case 13:
                {
                    // Held (13): path slot 29 drops by path slot 30 each frame, kept within
                    // 1..100, and the game ends once it is 1 or less: 100 with 30 gives 70, 40, 10
                    // and 1, then game over.
                    if (drainActive) {
                        moveDirect(leader.getCenterX(3), leader.getCenterY(3), 2048);
                    }
                    int remaining = getPath(29);
                    int step;
                    if ((step = getPath(30)) != 0) {
                        setPath(29, Game.clamp(remaining - step, 1, 100));
                    }
                    if (remaining <= 1) {
                        Game.gameOver();
                    }
                    break;
                }
            case 14:
                // Holding a target (14) lasts while it is not depleted and stays in its state 21.
                if (!LevelMap.isDepleted(primaryTarget) && primaryTarget.state == 21) {
                    break;
                }
                primaryTarget = null;
                changeState(2);
                break;
            case 15:
                // State 15 pushes the target on hit frames, then lets it go.
                updateBounds(2);
                if (!Game.isEmptyRect(bounds3) && primaryTarget != null) {
                    primaryTarget.pushAwayFrom(this);
                }
                if (isAnimationDone()) {
                    Game.clearInput(0);
                    changeState(2);
                    primaryTarget = null;
                }
                break;
            case 16:
                updateKnockdown();
                break;
            case 17:
                if (isAnimationDone()) {
                    changeState(2);
                }
                break;
            case 18:
                if (isAnimationDone()) {
                    changeState(19);
                }
                break;
            case 19:
                {
                    // State 19: fire moves along a main facing with slides off; presses of masks
                    // 4112 and 8256 turn by two facings (0 turns to 6); masks 1028 and 2304 change
                    // elevation; NUM0 goes to 20.
                    dx = 0;
                    dy = 0;
                    int speedX = getSpeedX();
                    int speedY = getSpeedY();
                    if (isFireHeld()) {
                        slideAllowed = false;
                        updateCurrentTile();
                        if (canHandleOrder(counters[8])) {
                            if (params[31] == 0) {
                                dy = -speedY;
                            } else if (getFacing() == 4) {
                                dy = speedY;
                            } else if (getFacing() == 6) {
                                dx = -speedX;
                            } else if (getFacing() == 2) {
                                dx = speedX;
                            }
                            applyVelocity();
                            updatePosition();
                        }
                        break;
                    }
                    if (!Game.isKeyPressed(4112) && !Game.isKeyPressed(8256)) {
                        if (!Game.isKeyDown(1028) && !Game.isKeyDown(2304)) {
                            if (Game.isKeyPressed(Game.KEY_NUM0)) {
                                changeState(20);
                            }
                            break;
                        }
                        if (Game.isKeyDown(1028)) {
                            elevation += 768;
                            if (elevation >= 10240) {
                                elevation = 10240;
                            }
                            break;
                        }
                        if (Game.isKeyDown(2304)) {
                            elevation -= 768;
                            if (elevation <= 0) {
                                elevation = 0;
                            }
                        }
                        break;
                    }
                    int facing = getFacing();
                    if (Game.isKeyPressed(4112)) {
                        facing = (facing + 8 - 2) % 8;
                    } else if (Game.isKeyPressed(8256)) {
                        facing = (facing + 2) % 8;
                    }
                    setFacingAll(facing);
                    playFacingAnim(401, -1);
                    break;
                }
            case 20:
                if (isAnimationDone()) {
                    changeState(2);
                }
                break;
            case 21:
                updateFall();
                break;
            case 22:
                if (isAnimationDone()) {
                    changeState(23);
                }
                break;
            case 23:
            case 26:
            case 29:
                updateJumpArc();
                break;
            case 24:
                finishLanding();
                break;
            case 25:
                finishJumpStart();
                break;
            case 27:
                finishDropLanding();
                break;
            case 28:
                finishDropStart();
                break;
            case 30:
                finishFallLanding();
                break;
            case 31:
                // Special (31): on hit frames it spends 32000 energy (none in god mode) and calls
                // an air strike on the target or on the player.
                updateBounds(2);
                if (!Game.isEmptyRect(bounds3)) {
                    Game.playSound(21);
                    if (!Game.godMode) {
                        addEnergy(-32000);
                    }
                    if (primaryTarget != null) {
                        Game.callAirStrike(primaryTarget.posX, primaryTarget.posY);
                    } else {
                        Game.callAirStrike(posX, posY);
                    }
                }
                if (isAnimationDone()) {
                    changeState(2);
                }
                break;
            case 32:
                updateBounds(2);
                // State 32 plays animation 9 on the parked object at the hit frame and lets it go.
                if (!Game.isEmptyRect(bounds3) && attachedTo != null) {
                    attachedTo.playAnim(9, 1);
                    attachedTo = null;
                }
                if (isAnimationDone()) {
                    changeState(2);
                }
                break;
            case 33:
                // Decoy (33): at the end it spends one from the pool and drops a decoy (type 35)
                // one depth below the player, on its layer.
                if (isAnimationDone()) {
                    Game.playSound(10);
                    if (!Game.godMode) {
                        addHealthPool(-1);
                    }
                    LevelMap decoy;
                    (decoy = Game.spawn(posX, posY, 35, 4)).restartAnim(4, -1);
                    decoy.setFlag(4);
                    if (hasFlag(512)) {
                        decoy.setFlag(512);
                    }
                    decoy.setDepth(getDepth() - 1);
                    changeState(2);
                }
                break;
            case 34:
                // Moving attack (34), while both fire and key mask 16350 are held: group C spends
                // ammo every third frame as the flame burns, others shoot on hit frames. With no
                // rounds, or a target for which overlapsAny(3) fails, it drops the target and
                // runs.
                if (isFireHeld() && Game.isKeyDown(16350)) {
                    handleMovement(state);
                    if (primaryTarget != null) {
                        faceTarget(primaryTarget);
                    } else {
                        shotAngle = LevelMap.directionToAngle(getFacing());
                    }
                    attackFar();
                    boolean canShoot = primaryTarget != null && overlapsAny(3) || primaryTarget == null;
                    if (getCurrent() > 0 && canShoot) {
                        if (isGroupC()) {
                            if (GameCanvas.frameCounter % 3 == 0) {
                                addCurrent(getCurrentSlot(), -getAmmoPerShot());
                            }
                            break;
                        }
                        if (primaryTarget != null) {
                            shotAngle = angleTo(primaryTarget, 0, 0);
                        }
                        updateBounds(2);
                        if (!Game.isCrosshairHidden()) {
                            faceTarget(Game.crosshair);
                        }
                        if (!Game.isEmptyRect(bounds3)) {
                            fireShot(false);
                        }
                        break;
                    }
                    primaryTarget = null;
                    setFacingAll(getMoveFacing());
                    changeState(3);
                    break;
                }
                // Released: the flame goes; then fire alone restarts shooting from aim, key mask
                // 16350 strafes or runs, and otherwise the player stands.
                if (isGroupC()) {
                    clearFlame();
                }
                if (isFireHeld()) {
                    stopMoving();
                    startFiring(6);
                    break;
                }
                if (Game.isKeyDown(16350)) {
                    if (primaryTarget != null) {
                        changeState(7);
                        break;
                    }
                    changeState(3);
                    break;
                }
                changeState(2);
                break;
            case 36:
                // Flame: 36 leads into the loop 37.
                if (isAnimationDone()) {
                    changeState(37);
                }
                break;
            case 37:
                // The loop 37 repeats while fire is held and rounds remain, else ends in 38;
                // holding key mask 16350 as well hands over to the moving attack 34 through
                // startFiring.
                updateFlame();
                if (isAnimationDone()) {
                    if (isFireHeld() && getCurrent() > 0) {
                        if (primaryTarget != null) {
                            faceTarget(primaryTarget);
                        }
                        changeState(37);
                    } else {
                        changeState(38);
                    }
                }
                if (isFireHeld() && Game.isKeyDown(16350)) {
                    startFiring(state);
                }
                break;
            case 38:
                // State 38 removes the flame and returns to aiming.
                if (isAnimationDone()) {
                    clearFlame();
                    changeState(6);
                }
                break;
            case 39:
                {
                    // upgradeId is the weapon id for group D weapons 12..15, else 12.
                    int upgradeId = 12;
                    switch (currentWeapon) {
                        case 12:
                            upgradeId = 12;
                            break;
                        case 13:
                            upgradeId = 13;
                            break;
                        case 14:
                            upgradeId = 14;
                            break;
                        case 15:
                            upgradeId = 15;
                            break;
                        default:
                            break;
                    }
                    int level;
                    if ((level = Game.getUpgradeLevel(upgradeId, 3)) > 0) {
                        // upgraded specials skip the listed frames
                        int row = level - 1;
                        // The row's entries are checked in order within one update, so at level 1
                        // frame 1 moves to 2 and then, on the next entry, to 3.
                        int length = skippedFrames[row].length;
                        for (int n = 0; n < length; n++) {
                            int frame = getSpriteIndex();
                            int frameCount = getFrameCount();
                            if (frame == skippedFrames[row][n] && frame + 1 < frameCount) {
                                mainSprite.setFrame(getSpriteIndex() + 1);
                            }
                        }
                    }
                    if (isAnimationDone()) {
                        changeState(40);
                    }
                    break;
                }
            case 40:
                // Hitting (40) swings every frame; it repeats while fire is held and melee energy
                // is below full, which update() raises by 2 a frame here once the hold in
                // params[14] has run out.
                meleeHit();
                if (isAnimationDone()) {
                    if (!isFullEnergy() && isFireHeld()) {
                        changeState(40);
                        break;
                    }
                    changeState(41);
                }
                break;
            case 41:
                if (isAnimationDone()) {
                    changeState(2);
                }
                break;
            case 42:
                // The empty swing (42) hits on its attack frames.
                updateBounds(2);
                if (!Game.isEmptyRect(bounds3)) {
                    meleeHit();
                }
                if (isAnimationDone()) {
                    changeState(2);
                }
                break;
            case 43:
                // Finisher (43): 9999 to a stunned unit or a held type 22 object, once.
                updateBounds(2);
                if (!Game.isEmptyRect(bounds3) && hostTarget != null) {
                    if (hostTarget.type == 1 && hostTarget.isStunned()) {
                        hostTarget.handleHit(9999, 18, -1);
                    } else if (hostTarget.type == 22 && hostTarget.isHeld()) {
                        hostTarget.takeDamage(9999, 18);
                    }
                    hostTarget = null;
                }
                if (isAnimationDone()) {
                    changeState(2);
                }
                break;
            case 45:
                // Riding still (45): key mask 16350 moves and switches to 46; NUM0 without soft
                // right toggles walkMode.
                scanOpenDirections();
                if (Game.isKeyDown(16350)) {
                    handleMovement(46);
                    changeState(46);
                    break;
                }
                if (!Game.isKeyPressed(Game.KEY_SOFT_RIGHT) && Game.isKeyPressed(Game.KEY_NUM0) && walkToggleEnabled && walkToggleUnlocked) {
                    toggleWalkMode();
                }
                break;
            case 46:
                // Riding (46) moves while key mask 16350 is held, else stops back to 45.
                scanOpenDirections();
                if (Game.isKeyDown(16350)) {
                    handleMovement(46);
                    break;
                }
                changeState(45);
                break;
            case 51:
                updateLadderIdle();
                break;
            case 52:
                updateLadderWalk();
                break;
            case 53:
                // Step wait (53): while the key for climbDirection stays down, after climbDelay
                // frames either the queued animation params[8] plays as a hop (61) when the key
                // from params[9] is down, or the step (54) starts. Letting go returns to the
                // ladder idle.
                if (climbDirection == 3 && Game.isKeyDown(2944) || climbDirection == 1 && Game.isKeyDown(1038)
                        || climbDirection == 2 && Game.isKeyDown(4242) || climbDirection == 4 && Game.isKeyDown(8776)) {
                    if (--climbDelay < 0) {
                        if (params[8] != -1) {
                            int key;
                            // params[9] holds a direction bit number. Its single-bit value is
                            // widened into the combined key mask that isKeyDown expects.
                            if ((key = 1 << params[9]) == 4) {
                                key = 1028;
                            } else if (key == 256) {
                                key = 2304;
                            } else if (key == 16) {
                                key = 4112;
                            } else if (key == 64) {
                                key = 8256;
                            }
                            if (Game.isKeyDown(key)) {
                                playFacingAnim(params[8], 1);
                                state = 61;
                                break;
                            }
                        } else if (climbDirection == 2 && Game.isKeyDown(4242)
                                || climbDirection == 4 && Game.isKeyDown(8776)
                                || climbDirection == 1 && Game.isKeyDown(1038)
                                || climbDirection == 3 && Game.isKeyDown(2944)) {
                            changeState(54);
                        }
                    }
                    updateCurrentTile();
                    break;
                }
                changeState(51);
                break;
            case 54:
                // Step (54): while isAnimPlaying(-1), dx or dy is set to 1536 along the facing and
                // the player moves; at the end it idles on the ladder or stands.
                if (isAnimPlaying(-1)) {
                    switch (getFacing()) {
                        case 0:
                            dy = -1536;
                            break;
                        case 2:
                            dx = 1536;
                            break;
                        case 4:
                            dy = 1536;
                            break;
                        case 6:
                            dx = -1536;
                            break;
                        default:
                            break;
                    }
                    applyVelocity();
                    updatePosition();
                    if (mainSprite.isFinished()) {
                        if (isOnLadder()) {
                            playFacingAnim(-1, 1);
                            state = 51;
                            climbDirection = 0;
                            break;
                        }
                        changeState(2);
                    }
                }
                break;
            case 56:
                updateLadderSlide();
                break;
            case 57:
            case 58:
                updateKnockback();
                break;
            case 61:
                updateLadderHop();
                break;
            case 62:
                updateClimbWait();
                break;
            case 63:
                // State 63: the first branch plays sound 14 on frame 0 and, when its animation
                // ends, lowers the depth and starts the next animation; the second moves to 55 and
                // stops when its animation ends.
                if (isAnimPlaying(-1)) {
                    if (getSpriteIndex() == 0) {
                        Game.playSound(14);
                    }
                    if (mainSprite.isFinished()) {
                        setDepth(getDepth() - 1);
                        playFacingAnim(-1, 1);
                    }
                    break;
                }
                if (isAnimPlaying(-1) && mainSprite.isFinished()) {
                    playFacingAnim(-1, 1);
                    state = 55;
                    dx = 0;
                    dy = 0;
                }
                break;
            case 65:
                // Reload (65): a double tap rolls, key mask 16350 moves while reloading (66), and
                // when params[28] runs out the rounds move and the marker goes.
                if (!isOnIce() && Game.isKeyDoubleTapped(16350)) {
                    chooseDirectionKey();
                    changeState(5);
                    break;
                }
                if (Game.isKeyDown(16350)) {
                    chooseDirectionKey();
                    changeState(66);
                    break;
                }
                if (--params[28] < 0) {
                    reload();
                    changeState(2);
                    effectSprite = null;
                }
                break;
            case 66:
                // The moving reload (66) counts down the same params[28].
                handleMovement(65);
                if (--params[28] < 0) {
                    reload();
                    changeState(2);
                    effectSprite = null;
                }
                break;
            case 67:
                updateDying();
                break;
            case 69:
                // Door path walk (69) at ground speed; when advancePath returns 1 the player idles
                // without resuming a ride.
                if (advancePath(getSpeedX(), GameCanvas.frameTime) == 1) {
                    returnToIdle(false);
                    break;
                }
                setFacingAll(LevelMap.toDirectionIndex(GameCanvas.angleOf(currentNode.x - posX, currentNode.y - posY)));
                playFacingAnim(58, -1);
                break;
            case 85:
                updatePoolAttack();
                break;
            case 104:
                updateFireWait();
                break;
            case 112:
                updateExitMenu();
                break;
            case 119:
                updateWeaponMenu();
                break;
            case 123:
                updateCollapse();
                break;
            case 124:
                updateRespawn();
                break;
            default:
                break;
        }
        // The knockback states 57 and 58, and 86, leave the sprite where it was.
        if (state != 57 && state != 86 && state != 58) {
            updateAnimation();
        }
        if (lastY == 0) {
            lastY = posY;
        }
        refresh();
    }

    /** The object the player stands in or on (platform, slow or icy ground); null for none. */
    LevelMap ground;
    /** State to go back to after firing or reloading, -1 for none; dying (67) stores the old state. */
    int returnState;
    /** Aim elevation of state 19 in fixed point, 0..10240; up and down move it by 768. */
    int elevation;

    /**
     * Stops the player. resetMotion clears dx, dy, accX and LevelMap's vertical acceleration
     * (mode); the player's own vertical push is accY, so it is cleared as well.
     */
    final void stopMoving() {
        resetMotion();
        accY = 0;
    }

    /**
     * applyVelocity's stop along y when no slide is found; resetMotionX is the one along x.
     */
    final void blockVertical() {
        resetMotionY();
        accY = 0;
    }

    /**
     * Angle (0..255) from the player to the target's position moved by offsetX, offsetY (fixed
     * point).
     */
    final int angleTo(LevelMap target, int offsetX, int offsetY) {
        return GameCanvas.angleOf(target.posX + offsetX - posX, target.posY + offsetY - posY);
    }

    /**
     * Leaves the main sprite on the last frame of its animation, the frame whose boxes
     * updateBounds reads next.
     */
    final void finishAnimation() {
        mainSprite.setFrame(mainSprite.getFrameCount() - 1);
    }

    /**
     * Puts the main sprite where the player stands after this frame's move. update() skips it in
     * the knockback states, so the sprite stays as it was.
     */
    final void updateAnimation() {
        saveOffset();
        mainSprite.setPosition(screenX, screenY);
    }

    /** Keeps the effect overlay (the reload marker) on the player as it moves. */
    final void updateAttachments() {
        saveOffset();
        if (effectSprite != null) {
            effectSprite.setPosition(screenX, screenY);
        }
    }

    /**
     * The strength meter, params[29] (1..100), that the grab of state 13 wears down. A landing
     * jump leaves an enemy it hits with strength - 100 health.
     */
    final int getStrength() {
        return params[29];
    }

    /**
     * While it walks a door's path (state 69) the player passes through tiles and takes no hits.
     */
    final boolean isPhasing() {
        return state == 69;
    }

    /** View centre in map pixels; stage 6 and mounted play test zones against this point. */
    int focusX;
    int focusY;
    /** The box the player stands in (a type 104 box, or ground it sinks into); paint clips to it. */
    LevelMap interactTarget;
    /** The item (type 104, params[2] 7) the player carries; cleared when that item goes. */
    LevelMap heldItem;
    /** Toggled by hide zones (type 22); hidden players trip no sensor zones and skip the overlay. */
    boolean hidden;
    /** Set once the player walks into a flag zone (type 5). */
    boolean pickedUp;
    /** Set while the last area zone (type 21) entered has params[3] 1. */
    boolean areaFlag;
    /** Set while the last region zone (type 23) entered has params[3] 1. */
    boolean regionFlag;
    /** Scroll limits saved by saveBounds while a scroll zone holds them, and whether any are saved. */
    private static int[] savedScroll = new int[4];
    private static boolean scrollSaved;

    /**
     * Health is params[3]; setLife writes it without bounds.
     */
    final int getHealth() {
        return params[3];
    }

    final void setLife(int value) {
        params[3] = value;
    }

    final int getPerk() {
        return perkId;
    }

    /**
     * Armed means any weapon id other than -1.
     */
    final boolean isArmed() {
        return !isNoSlot();
    }

    /**
     * Standing (states 1 and 2), the only states in which waiting zones start their scene.
     */
    final boolean isIdle() {
        return state == 1 || state == 2;
    }

    final boolean isInvisible() {
        return hidden;
    }

    /**
     * No own velocity this frame; paint uses it to keep a casting or flashing player drawn.
     */
    final boolean isStill() {
        return dx == 0 && dy == 0;
    }

    /**
     * Whether the attack perk (2) is equipped; it raises what some pickups pay.
     */
    final boolean hasAttackPerk() {
        return perkId == 2;
    }

    /**
     * True while the player rides a vehicle (state 59) held in target. The player's boxes, paint
     * and the reach of grappling shots are then the vehicle's.
     */
    final boolean isInVehicle() {
        return isInVehicleState() && target != null;
    }

    /**
     * True while a companion goes with the player: the companion slot is set and the companion
     * exists, so zones can hand it a task.
     */
    final boolean hasCompanion() {
        return companionId != -1 && Game.companion != null;
    }

    /**
     * Upgrade level (0..3) of the current weapon.
     */
    final int getWeaponLevel() {
        return Game.getUpgradeLevel(currentWeapon, 3);
    }

    /**
     * Damage of one shot of the current weapon at an upgrade level: the weapon table's column 1
     * raised by a quarter per level, then by the attack perk. For example, 30 at level 2 gives 45.
     * Without a weapon it is 0.
     */
    final int getShotDamage(int level) {
        if (isNoSlot()) {
            return 0;
        }
        return applyAttackPerk(getTableMax() * (4 + level) / 4);
    }

    /**
     * Damage of the player's bomb at an upgrade level 0..3: 700, raised by half of that for each
     * level, so level 2 gives 1400.
     */
    final int getBombDamage(int level) {
        return 700 + 350 * level;
    }

    /**
     * Rounds an ammo amount up to whole magazines of the current weapon, at least one. For
     * example, 12 with a magazine of 10 gives 20.
     */
    final int roundUpToMagazines(int amount) {
        int magazine = getMagazineSize();
        // Integer ceiling: 12 with 10 gives (12 + 9) / 10 = 2; an amount of 0 or less still gives
        // one magazine.
        int count = (amount + magazine - 1) / magazine;
        if (count < 1) {
            count = 1;
        }
        return count * magazine;
    }

    /**
     * What a pickup of this amount gives: raised by the boost percentage while a boost runs, like
     * shot damage. For example, 30 with a boost of 100 gives 60.
     */
    static int applyBoost(int amount) {
        if (isBoostActive()) {
            return (100 + boostValue) * amount / 100;
        }
        return amount;
    }

    /**
     * Frames a unit stays stunned after the player's special hits it: 16 per special level.
     */
    static int stunDuration() {
        return getPowerShift();
    }

    /**
     * Plays anim once in the current facing (as playFacingAnim), unless it is already playing, so a
     * caller may call it every frame and still see the animation reach its end.
     */
    final void applyMove(int anim, int loop) {
        if (!isAnimPlaying(anim)) {
            playFacingAnim(anim, loop);
        }
    }

    /**
     * A hit from source, which may be null for hazards that have no object; the player then
     * stands in as the source, so the hit knocks it back without a direction.
     */
    final void hitTarget(LevelMap source, int damage, int kind) {
        dealDamage(source != null ? source : this, damage, kind);
    }

    /**
     * A grabbing enemy has taken the player: it stops where it was put and drops its aim target.
     */
    final void onCaptured() {
        stopMoving();
        primaryTarget = null;
    }

    /**
     * Lets go of what holds the player in place: the carrier and a park set by attachTo.
     */
    final void resetLinked() {
        carrier = null;
        attachTo(null, false);
    }

    /**
     * Drops the pointer over a unit that is going away.
     */
    static void clearTarget() {
        Game.hoveredUnit = null;
    }

    /**
     * Pending healing (params[23]) is being paid out, which the perk marker shows.
     */
    static boolean isHealing() {
        return Game.player.params[23] > 0;
    }

    /**
     * The shield (params[6]) is down to a quarter of the shield item's value or less.
     */
    static boolean isShieldLow() {
        return Game.player.params[6] <= Game.getShieldItemValue() / 4;
    }

    /**
     * Keeps the scroll limits a scroll zone is about to narrow. Only the first call after a
     * restore saves, since the zone calls it every frame it holds the view.
     */
    static void saveBounds() {
        if (!scrollSaved) {
            System.arraycopy(scrollMin, 0, savedScroll, 0, 4);
            scrollSaved = true;
        }
    }

    /**
     * Puts back the limits saved by saveBounds, once.
     */
    static void restoreBounds() {
        if (scrollSaved) {
            System.arraycopy(savedScroll, 0, scrollMin, 0, 4);
            scrollSaved = false;
        }
    }
}
