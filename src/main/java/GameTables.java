interface GameTables {

  /**
   * Twenty rows of five values, in five groups of four identical rows.
   */
  int[] weaponTable = {
      10, 30, 24, 1, 40,
      10, 30, 24, 1, 40,
      10, 30, 24, 1, 40,
      10, 30, 24, 1, 40,
      50, 5, 16, 1, 250,
      50, 5, 16, 1, 250,
      50, 5, 16, 1, 250,
      50, 5, 16, 1, 250,
      30, 2, 16, 1, 30,
      30, 2, 16, 1, 30,
      30, 2, 16, 1, 30,
      30, 2, 16, 1, 30,
      30, 1, 16, 1, 90,
      30, 1, 16, 1, 90,
      30, 1, 16, 1, 90,
      30, 1, 16, 1, 90,
      6, 50, 48, 1, 18,
      6, 50, 48, 1, 18,
      6, 50, 48, 1, 18,
      6, 50, 48, 1, 18,
  };

  int[] stateIds = new int[] {1, 3, 4, 5, 6, 8, 15};

  /**
   * Filled from createColors(), which returns the three values 4, 3 and 5.
   */
  int[] colors = createColors();

  /**
   * 84 entries in six groups of 14. Each group starts with 0 and ends with 29.
   */
  byte[] tileIndexes = new byte[] {0, 6, 3, 5, 4, 7, 1, 15, 17, 18, 19, 20, 21, 29, 0, 17, 3, 6, 5, 7, 14, 15, 28, 18, 19, 20, 3, 29, 0, 3, 5, 12, 7, 13, 14, 25, 18, 20, 17, 26, 27, 29, 0, 3, 8, 5, 9, 6, 14, 22, 17, 20, 18, 23, 24, 29, 0, 3, 4, 5, 17, 7, 14, 15, 17, 18, 19, 20, 21, 29, 0, 3, 1, 5, 2, 13, 14, 15, 17, 18, 19, 20, 16, 29};

  /**
   * Two halves of 12. The second half and the upper part of the first swap neighbouring pairs.
   */
  byte[] tileFlags = new byte[] {0, 1, 2, 3, 4, 5, 1, 0, 3, 2, 5, 4, 6, 7, 8, 9, 10, 11, 7, 6, 9, 8, 11, 10};

  /**
   * 27 rows of five ids. The first 24 come in groups of four identical rows.
   */
  short[][] tileRows = new short[][] {
      {639, 648, 658, 659, 661},
      {639, 648, 658, 659, 661},
      {639, 648, 658, 659, 661},
      {639, 648, 658, 659, 661},
      {640, 649, 658, 659, 662},
      {640, 649, 658, 659, 662},
      {640, 649, 658, 659, 662},
      {640, 649, 658, 659, 662},
      {641, 650, 658, 659, 663},
      {641, 650, 658, 659, 663},
      {641, 650, 658, 659, 663},
      {641, 650, 658, 659, 663},
      {642, 651, 658, 660, 665},
      {642, 651, 658, 660, 665},
      {642, 651, 658, 660, 665},
      {642, 651, 658, 660, 665},
      {643, 652, 658, 659, 664},
      {643, 652, 658, 659, 664},
      {643, 652, 658, 659, 664},
      {643, 652, 658, 659, 664},
      {644, 653, 658, 660, 665},
      {644, 653, 658, 660, 665},
      {644, 653, 658, 660, 665},
      {644, 653, 658, 660, 665},
      {645, 654, 668, 659, 666},
      {646, 655, 658, 659, 664},
      {647, 656, 658, 659, 664},
  };

  /**
   * Six rows of five ids; the third column is 816 except in the last row.
   */
  short[][] palette = new short[][] {
      {804, 810, 816, 816, 816},
      {805, 811, 816, 818, 816},
      {806, 812, 816, 819, 816},
      {807, 813, 816, 820, 816},
      {808, 814, 816, 821, 816},
      {809, 815, 817, 817, 817},
  };

  /**
   * Fourteen consecutive ids, 855 to 868.
   */
  short[] spriteIds = new short[] {855, 856, 857, 858, 859, 860, 861, 862, 863, 864, 865, 866, 867, 868};

  /**
   * Only the first three of the 13 entries are non-zero, and heights repeats the same values.
   */
  int[] widths = new int[] {3, 5, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  int[] heights = new int[] {3, 5, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * Cost of one unit of each of the seven enemy types a wave is filled with (LevelMap's
   * NUM_ENEMY_TYPES), rising with the type so that moving a unit to a later type raises a wave's
   * total cost. None may be 0: a wave's budget is divided by the first type's cost.
   */
  int[] enemyCosts = new int[] {10, 15, 20, 25, 30, 40, 50};

  /**
   * One value per weapon slot (0..19, the rows of WeaponTable) for a hit by that weapon: 0
   * staggers the unit hit, anything else does not and is shrugged off by a unit in state 5 or 6.
   * Slots come in five groups of four, like WeaponTable; groups 2 and 4 (30 shots, 6 shots of
   * range 48) stagger.
   */
  int[] hitTable = new int[] {
      1, 1, 1, 1,
      1, 1, 1, 1,
      0, 0, 0, 0,
      1, 1, 1, 1,
      0, 0, 0, 0,
  };

  /**
   * hitTable for a hit while the player has flag 512 and the unit hit does not: every weapon
   * staggers.
   */
  int[] flaggedHitTable = new int[] {
      0, 0, 0, 0,
      0, 0, 0, 0,
      0, 0, 0, 0,
      0, 0, 0, 0,
      0, 0, 0, 0,
  };

  /**
   * Seven inputs per action set, matched against Game.currentAction at actionSet * 7 + slot.
   * Set 0 holds Canvas game actions (UP, DOWN, LEFT, RIGHT, FIRE, GAME_A, GAME_B), set 1 the key
   * codes of the keypad keys 2, 8, 4, 6, 5, 1 and 3 for the same seven.
   */
  int[] actionTable = new int[] {
      1, 6, 2, 5, 8, 9, 10,
      50, 56, 52, 54, 53, 49, 51,
  };

  static int[] createColors() {
    int[] colorValues = new int[] {-2162688, -27015, -2162688};
    return new int[] {4, 3, 5};
  }

}
