import javax.microedition.lcdui.Graphics;

class LevelMap
{
  int state;
  int prevState;
  private static final int MAX_UNITS = 50;
  private static final int NUM_ENEMY_TYPES = 7;
  int kind;
  int pixelX;
  int posY;
  int baseY;
  int frameIndex;
  int speed;
  int health;
  int dx;
  int params[];
  public static Particle[] entities = new Particle[1000];
  Sprite bodySprite;
  int team;
  private boolean active = true;

  public static int score;

  public static int spawnCount = 0;

  public static int killCount = 0;

  private static int defaultSize = 32;

  private static LevelMap[][] grid; 

  private static LevelMap[] units = new LevelMap[MAX_UNITS];

  private static int cameraX2 = 0;

  private static int[] costTable = new int[NUM_ENEMY_TYPES];

  static LevelMap selectedUnit;
  
  private static int cameraY2 = 0;

  private static int maxDistance = 10000;
  
  private static int spawnCount2;

  static int[][] lookup;
  
  public static void paintWaveInfo(Graphics g)
  {
    if(!Game.isPaused() && !Game.isMenuOpen() && selectedUnit != null)
    {
      String text = "";
     
      if(selectedUnit.state == 2)
      {
        int waveCount;
        if((waveCount = Game.getWaveCount()) > 0)
          text += ("Wave:"+cameraY2+"/"+waveCount+" Number:"+countUnits());
        else
          text += ("Wave:"+cameraY2+" Number:"+countUnits());
      }
      else if(selectedUnit.state == 1)
      {
        // params[5] is shown divided by 16, e.g. 160 shows as 10.
        text += ("\\3Next Wave: "+(selectedUnit.params[5]/16));
      }
      
      if(text != "")
        Game.drawText(g, text, Game.fonts[5], 238, 290, 24, true, 0);
      
      // The banner shows for defaultSize paint calls after startWave or after entering state 1.
      if(--spawnCount2 >= 0)
      {
        String banner = "";
        
        if(selectedUnit.state == 1)
          banner += ("Wave   \\3"+cameraY2+"\\0   Complete");
        else
          banner += ("Wave   \\3"+cameraY2+"\\0   Start");
          
        if(banner != "")
          Game.drawText(g, banner, Game.fonts[4], 120, 160, 3, true, 1);
      }
    }
  }
  
  public static void resetWaveCounter()
  {
    cameraY2 = 0;
    maxDistance = 10000;
  }  

  public static void startWave(LevelMap lm)
  {
    cameraX2 = 0;

    for(int l = 0; l < units.length; l++)
      units[l] = null;

    for(int k = 0; k < costTable.length; k++)
      costTable[k] = 0;

    if(grid != null)
    {
      for(int row = 0; row < grid.length; row++)
      {
        for(int col = 0; col < grid[row].length; col++)
          grid[row][col] = null;

        grid[row] = null;
      }

      grid = null;
    }
    
    selectedUnit = lm;

    if(lm == null)
      return;
    
    // The shared state is cleared before the null check, so a null level still leaves no units and
    // no groups.
    lm.params[2]--;
    spawnCount2 = defaultSize;
    
    // The bonus and the clear callback apply only from the second wave on; cameraY2 is the wave
    // number.
    if(cameraY2 > 0)
    {
      if(Game.hasWaveBonus())
      {
        score += 15000;
        Game.addScore(15000);
      }
      Game.onWaveCleared();
    }
    
    cameraY2++;

    int firstType = -1;

    // The lowest bit set in params[7] picks the first type, which starts with params[3] units.
    for(int t = 0; t < costTable.length; t++)
    {
      if(!anyFlag(lm.params[7], 1 << t))
        continue;

      costTable[t] = lm.params[3];
      firstType = t;
      break;
    }

    if(firstType == -1)
    {
      System.out.println("must have at least one enemy type!");
      return;
    }

    // Below the target, units are moved one at a time from the first allowed type to later allowed
    // types in params[7]. A move that overshoots params[0] is undone, and that type becomes the
    // new upper limit. Otherwise the move stays and the next type is tried.
    if(totalCost() < lm.params[0])
    {
      int limit = costTable.length;

      // shift units from the first type to later allowed types until the cost target is met
      outer:
      while(true)
      {
        int skipped = 0;
        int type = firstType + 1;

        while(true)
        {
          if(type < limit)
          {
            if(!anyFlag(lm.params[7], 1 << type))
            {
              skipped++;
              type++;
              continue;
            }

            costTable[firstType]--;
            costTable[type]++;

            if(totalCost() > lm.params[0])
            {
              costTable[firstType]++;
              costTable[type]--;
              limit = type;
            }
            else if(totalCost() != lm.params[0])
            {
              type++;
              continue;
            }
          }

          // Scan again from firstType + 1 while some allowed type remains below the limit and the
          // cost is not yet exact. Stop when the target is met or no later type is left to receive
          // units.
          if(skipped != limit - (firstType + 1) && firstType + 1 != limit && totalCost() != lm.params[0])
            break;

          break outer;
        }
      }
    } else
    {
      // At or above the target, only the first type is used, e.g. target 100 at cost 10 gives 10
      // units.
      costTable[firstType] = lm.params[0] / GameTables.enemyCosts[firstType];
    }

    for(int type = 0; type < costTable.length; type++)
    {
      for(int n = 0; n < costTable[type]; n++)
      {
        LevelMap unit = null;
        int value = lm.params[12];

        switch(type)
        {
        default:
          break;

        case 0:
          int choice = Game.randomInt(0, 1);
          unit = createUnit2(lm.pixelX, lm.posY, choice);
          break;

        case 1:
          unit = createUnit2(lm.pixelX, lm.posY, 2);
          break;

        case 2:
          unit = createUnit2(lm.pixelX, lm.posY, 5);
          break;

        case 3:
          unit = createUnit2(lm.pixelX, lm.posY, 1);
          break;

        case 4:
          unit = createUnit3(lm.pixelX, lm.posY, 0);
          break;

        case 5:
          unit = createSpecialUnit(lm.pixelX, lm.posY);
          break;

        case 6:
          unit = createSpecialUnit(lm.pixelX, lm.posY);
          break;
        }

        storeParam(unit, value);

        unit.team = nextSerial();
        unit.setFlag(52);
        setAttributeValue(unit, lookupValue(unit, lm.params[11], 0));

        // Only the first MAX_UNITS units are kept; later ones are not stored.
        if(unit == null || cameraX2 >= units.length)
          continue;

        units[cameraX2] = unit;
        cameraX2++;
      }
    }

    for(int idx = 0; idx < cameraX2; idx++)
    {
      int other = Game.randomInt(0, cameraX2 - 1);
      LevelMap tmp = units[idx];
      units[idx] = units[other];
      units[other] = tmp;
    }

    if(lm.isRepeating())
    {
      // params[14] is the active group index; it restarts at the first group.
      lm.params[14] = 0;
      int groupCount = lm.params[15];
      // The last group takes the remainder, e.g. 11 units in 3 groups gives sizes 3, 3 and 5.
      int groupSize = countUnits() / groupCount;
      int groups[][] = new int[groupCount][3];
      int group = 0;
      int inGroup = 0;
      
      for(int idx = 0; idx < cameraX2; idx++)
      {
        LevelMap unit = units[idx];
        inGroup++;
        
        if(idx % groupSize == 0)
        {
          if(group < groupCount - 1 && inGroup >= groupSize)
          {
            group++;
            inGroup = 0;
          }
          groups[group][0] = idx;
          
          if(group < groupCount - 1)
            groups[group][1] = groupSize;
          else
            groups[group][1] = groupSize + countUnits() % groupCount;
        }

        int weight = 0;
        
        // The group weight adds up per-kind values; kinds not listed add 0.
        switch(unit.kind)
        {
        case 1:
          if(unit.isStanding2() || unit.isWalking())
            weight = 1;
          else if(unit.isFlying())
            weight = 3;
          else if(unit.isCharging())
            weight = 4;
          else
            weight = 5;
          break;

        case 41:
          weight = 15;
          break;

        case 22:
          weight = 6;
          break;
        }
        groups[group][2] += weight;
      }

      // order groups by ascending total weight
      for(int first = 0; first < groups.length-1; first++)
        for(int second = first+1; second < groups.length; second++)
          if(groups[first][2] > groups[second][2])
          {
            int start = groups[first][0];
            int size = groups[first][1];
            int total = groups[first][2];
            groups[first][0] = groups[second][0];
            groups[first][1] = groups[second][1];
            groups[first][2] = groups[second][2];
            groups[second][0] = start;
            groups[second][1] = size;
            groups[second][2] = total;
          }

      grid = new LevelMap[groupCount][];
      
      for(int g = 0; g < groups.length; g++)
      {
        int src;
        grid[g] = new LevelMap[groups[g][1]];
        src = groups[g][0];
        
        for(int k = 0; k < groups[g][1]; k++)
        {
          grid[g][k] = units[src];
          src++;
        }
      }
    }
  }

  private static void removeUnit(LevelMap lm)
  {
    if(lm != null && selectedUnit != null)
    {
      for(int j = 0; j < cameraX2; j++)
      {
        LevelMap unit;
        if((unit = units[j]) == lm)
        {
          units[j] = null;
          break;
        }
      }

      // Only the group at params[14] is searched, so grid must have been built by startWave.
      if(selectedUnit.isRepeating())
      {
        int group = selectedUnit.params[14];

        for(int k = 0; k < grid[group].length; k++)
        {
          LevelMap unit;
          if((unit = grid[group][k]) == lm)
          {
            grid[group][k] = null;
            return;
          }
        }
      }
    }
  }

  public static LevelMap findUnitByTeam(int i)
  {
    LevelMap found = null;

    // When several units share a team, the last one found is returned.
    for(int j = 0; j < cameraX2; j++)
    {
      LevelMap unit;
      if((unit = units[j]) != null && unit.team == i)
        found = unit;
    }

    return found;
  }

  private static int totalCost()
  {
    int i = 0;

    for(int j = 0; j < costTable.length; j++)
      i += costTable[j] * GameTables.enemyCosts[j];

    return i;
  }

  private void changeState(int newState)
  {
    switch(newState)
    {
    // Entering state 1 restarts the banner timer; prevState keeps the state that was left.
    case 1:
      spawnCount2 = defaultSize;
      break;
    }

    prevState = state;
    state = newState;
  }
  
  private void trySpawnEnemy(LevelMap lm)
  {
    // params[10] is the spawn chance in percent. Types 0 to 9 allowed by params[9] and available
    // each go into the bag once per unit of weight.
    if(Game.randomInt(0, 100) < params[10])
    {
      // weighted pick among the allowed enemy types
      Game.initBag(totalSpawnWeight());
      
      for(int type = 0; type < 10; type++)
        if(anyFlag(params[9], 1 << type) && isCategoryAvailable(type))
        {
          int weight = getSpawnWeight(type);
          
          for(int i = 0; i < weight; i++)
            Game.addToBag(new Integer(type));
        }
      
      if(Game.bagSize() > 0)
      {
        int kind = mapUnitKind((Integer) Game.drawFromBag()); 
        LevelMap byLevelMap;
        
        if((byLevelMap = createBarrier(lm.pixelX, lm.posY, kind)) != null
          && lm.hasFlag(512))
        {
          byLevelMap.setFlag(512);
          byLevelMap.setDepth(70);
        }
      }
    }
  }
  
  private int firstParam()
  {
    return params[0];
  }

  private static int countUnits()
  {
    int i = 0;

    for(int j = 0; j < cameraX2; j++)
    {
      LevelMap unit;
      // Only non-null units that are not depleted are counted.
      if((unit = units[j]) != null && !isDepleted(unit))
        i++;
    }

    return i;
  }

  public static int lookupValue(LevelMap levelmap, int i, int j)
  {
    if(levelmap == null)
      return -1;

    int row = 0;

    switch(levelmap.kind)
    {
    case 1:
      if(levelmap.isMelee())
        row = 1;
      else if(levelmap.isRanged())
        row = 2;
      else
      if(levelmap.isSiege())
        row = 4;
      else
      if(!levelmap.isStanding2() && !levelmap.isWalking() && !levelmap.isDisabled());
      break;

    case 22:
      if(levelmap.isIdle2())
        row = 5;
      else
        row = 6;
      break;

    case 41:
      row = 3;
      break;

    case 20:
      row = 8;
      break;
    }

    // Each i spans four columns, e.g. i = 2, j = 1 reads column 9. Kinds not listed use row 0.
    return lookup[row][(i << 2) + j];
  }
  
  private static void storeParam(LevelMap levelmap, int value)
  {
    // The value is written only in endless, survival or challenge mode, and the target slot
    // depends on kind.
    if(Game.isEndlessMode() || Game.isSurvivalMode() || Game.isChallengeMode())
    {
      if(levelmap == null)
        return;
      switch(levelmap.kind)
      {
      case 1: 
        levelmap.params[31] = value;
        break;
  
      case 22: 
        levelmap.params[15] = value;
        break;
  
      case 41: 
        levelmap.params[31] = value;
        break;
      }
    }
  }

  /**
   * Two or more groups in params[15] turn on group-wise waves.
   */
  private boolean isRepeating()
  {
    if(params[15] >= 2)
      return true;
    return false;
  }
}
