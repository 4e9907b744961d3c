class LevelMap {
	int state, prevState, type;
	int posX, posY;
	int accX, accY, screenX, screenY;
	private int delay;
	
	int[] params;
	int[] bounds = new int[4];
	
	public static Particle[] pool = new Particle[1000];
	
	int radius;
	
	Sprite animation2;
	LevelMap target;
	LevelMap leader;
	private int[] bubbleData;
	
	private int idleTicks = 0;
	private static LevelMap[][] grid;
	private static LevelMap[] units = new LevelMap[50];
	
	private void drawLayer() {
		if(animation2 == null)
			return;
		
		TextRenderer t = animation2.getRenderer();
		int seq = animation2.getSequence();
		
		int fw = t.frameWidth(t.frameAt(seq, 0));
		int fh = t.frameHeight(t.frameAt(seq, 0));
		
		// One extra tile per axis covers a layer size that is not a whole number of frames, e.g.
		// 100 / 30 + 1 = 4 tiles.
		int w = params[4] / fw + 1;
		int h = params[5] / fh + 1;
		
		int x = screenX + params[2];
		int y = screenY + params[3];
		
		GameCanvas.setClip(x, y, params[4], params[5]);
		switch(params[6]) {
			case 3:
				applyPosition();
				
				break;

			case 1:
				// plain tiled fill of the clip area
				for(int i = 0; i < w; i++)
					for(int j = 0; j < h; j++) {
						animation2.setFrame(radius);
						animation2.setPosition(x + i * fw, y + j * fh - delay);

						animation2.draw();
					}
				
				break;

			case 2:
				// single image dragged by the pointer, limited to half the layer size
				int dx = 0;
				int dy = 0;
				
				// Once an offset is non-zero, dragging continues even with the pointer outside
				// bounds. It needs pointer movement since the last update.
				if((Game.isPointerIn(bounds, Game.pointerState) || params[7] != 0 || params[8] != 0) && !(Game.prevPointerX == Game.pointerX && Game.prevPointerY == Game.pointerY)) {
					dx = Game.pointerX - Game.prevPointerX;
					dy = Game.pointerY - Game.prevPointerY;
					
					params[7] += dx;
					params[8] += dy;
					
					if(params[7] >= params[4] / 2)
						params[7] = params[4] / 2;
					else if(params[7] <= -params[4] / 2)
						params[7] = -params[4] / 2;
					
					if(params[8] >= params[5] / 2)
						params[8] = params[5] / 2;
					else if(params[8] <= -params[5] / 2)
						params[8] = -params[5] / 2;
				}
				
				// The stored offset is halved when drawn, so the image moves at most a quarter of
				// the layer size from screenX/screenY.
				x = screenX + params[7] / 2;
				y = screenY + params[8] / 2;
				
				animation2.setFrame(radius);
				animation2.setPosition(x, y - delay);
				
				animation2.draw();
				
				break;
				
			case 0:
				// tiled layer scrolling at half the pointer movement, wrapped to one tile
				if(!(Game.prevPointerX == Game.pointerX && Game.prevPointerY == Game.pointerY)) {
					params[7] += (Game.pointerX - Game.prevPointerX) / 2;
					// Java's % keeps the sign of the dividend, so the offset stays strictly
					// between -fw and fw and can be negative.
					params[7] %= fw;
					
					params[8] += (Game.pointerY - Game.prevPointerY) / 2;
					params[8] %= fh;
				}
				
				x += params[7];
				y += params[8];
				
				// Starting at -1 and ending at w adds a tile on each side, so the clip area stays
				// covered for any offset in (-fw, fw).
				for(int i = -1; i <= w; i++)
					for(int j = -1; j <= h; j++) {
						animation2.setFrame(radius);
						animation2.setPosition(x + i * fw, y + j * fh - delay);

						animation2.draw();
					}
				
				break;
		}
		
		// Restores the full 240x320 clip that the layer narrowed.
		GameCanvas.setClip(0, 0, 240, 320);
	}
	
	private static int mapUnitKind(int unitTypeId) {
		int idx = 0;
		
		switch(unitTypeId) {
			case 0:
				idx = 4;
				
				break;
			case 1:
				idx = 24;
				
				break;
			case 2:
				idx = 0;
				
				break;
			case 3:
				idx = 16;
				
				break;
			case 4:
				idx = 32;
				
				break;
			case 5:
				idx = 51;
				
				break;
			case 6:
				idx = 59;
				
				break;
			case 7:
				idx = 63;

				break;
			case 8:
				idx = 71;
				
				break;
			case 9:
				idx = 67;
				
				break;
		}
		
		// Ids without a case return 0, the same kind as id 2.
		return idx;
	}
	
	private static int getSpawnWeight(int unitTypeId) {
		int weight = 0;
		
		switch(unitTypeId) {
			case 0:
				weight = 10;
				
				break;
			case 1:
				weight = 35;
				
				break;
			case 2:
				weight = 15;
				
				break;
			case 3:
				weight = 20;
				
				break;
			case 4:
				weight = 15;
				
				break;
			case 5:
				weight = 15;
				
				break;
			case 6:
				weight = 50;
				
				break;
			case 7:
				weight = 50;
				
				break;
			case 8:
				weight = 2;
				
				break;
			case 9:
				weight = 2;
				
				break;
		}
		
		// Ids without a case weigh 0. The ten weights add up to 214, so with every kind allowed,
		// id 1 is drawn 35 times in 214.
		return weight;
	}
	
	private static int totalSpawnWeight() {
		int total = 0;
		
		for(int i = 0; i < 10; i++)
			total += getSpawnWeight(i);
		
		return total;
	}
	
	private static boolean isCategoryAvailable(int categoryId) {
		boolean result = true;
		
		switch(categoryId) {
			case 0:
				result = (Game.inventory.indexOfItem(0) != -1 || Game.inventory.indexOfItem(1) != -1 || Game.inventory.indexOfItem(2) != -1 || Game.inventory.indexOfItem(3) != -1);
				
				break;
			case 1:
				result = (Game.inventory.indexOfItem(4) != -1 || Game.inventory.indexOfItem(5) != -1 || Game.inventory.indexOfItem(6) != -1 || Game.inventory.indexOfItem(7) != -1);
				
				break;
			case 2:
				result = !Game.isDropBlocked() && !Game.isDropPaused();
				
				break;
			case 3:
				result = Game.inventory.allowsBonusDrop();
				
				break;
			case 4:
				result = (Game.inventory.indexOfItem(8) != -1 || Game.inventory.indexOfItem(9) != -1 || Game.inventory.indexOfItem(10) != -1 || Game.inventory.indexOfItem(11) != -1);
				
				break;
			case 5:
				result = (Game.inventory.indexOfItem(16) != -1 || Game.inventory.indexOfItem(17) != -1 || Game.inventory.indexOfItem(18) != -1 || Game.inventory.indexOfItem(19) != -1);
				
				break;
			case 6:
				result = Game.inventory.allowsRareDrop();
				
				break;
			case 7:
				result = Game.inventory.allowsSpecialDrop();
				
				break;
		}
		
		// Category ids without a case count as available.
		return result;
	}
	
	private void trySpawn() {
		if(isVisible2() || isExpired())
			return;
		
		// The countdown in params[4] only runs while there is no leader.
		if(leader == null && params[4] > 0)
			params[4]--;
		
		// A leader carrying flag 65536 is released, so a new one can be spawned.
		if(leader != null && leader.hasFlag(65536))
			leader = null;
		
		if(leader == null && params[4] <= 0) {
			if(Game.randomRange(0, 100) < params[2]) {
				int sum = totalSpawnWeight();
				// The pool is sized for the total of all weights, so it can hold every entry even
				// when all kinds are allowed.
				Game.resetPool(sum);
				
				// each allowed kind enters the pool as often as its weight
				for(int i = 0; i < 10; i++) {
					if(!anyFlag(params[1], 1 << i) || !isCategoryAvailable(i))
						continue;
					
					int weight = getSpawnWeight(i);
					
					for(int j = 0; j < weight; j++)
						Game.addToPool(new Integer(i));
				}
				
				if(Game.poolSize() > 0) {
					int unitTypeId = ((Integer) Game.pickFromPool()).intValue();
					int kind = mapUnitKind(unitTypeId);
					
					leader = createBarrier(posX, posY, kind);
					
					if(leader != null && hasFlag(512)) {
						leader.setFlag(512);
						leader.setDepth(70);
					}
				}
			}
			
			// The countdown reloads from params[3] even when the roll fails or no kind was
			// allowed.
			params[4] = params[3];
		}
	}
	
	private void selectAction() {
		int v = -1;
		if(!Game.useDefaultAction()) {
			// params[0..6] match the seven slots of the current action set. If nothing matches, v
			// stays -1.
			for(int i = 0; i < 7; i++)
				if(Game.currentAction == GameTables.actionTable[Game.actionSet * 7 + i]) {
					v = params[0 + i];
					break;
				}
		} else
			v = params[7];
		
		transferTo(v, false);
		
		// The object removes itself right after handing control on, so it acts only once.
		destroy();
	}
	
	public final void setState2(int state) {
		prevState = this.state;
		this.state = state;
	}
	
	private void updateState2() {
		switch(state) {
			case 0:
				setState2(1);
				
				break;
			case 1:
				int group = 0;
				// group is the lowest bit set among bits 0-6 of params[0]. It stays 0 when none is
				// set.
				for(int i = 0; i < 7; i++)
					if(anyFlag(params[0], 1 << i)) {
						group = i;
						
						break;
					}
				
				int a = 1;
				int b = 2;
				int min = 3;
				
				Particle m = findNode(params[min]);
				
				for(int i = 0; i < params[a]; i++) {
					LevelMap u = null;
					switch(group) {
						case 0:
							int tkind = Game.randomRange(0, 1);
							u = createUnit2(posX, posY, tkind);
							
							break;
						case 1:
							u = createUnit2(posX, posY, 2);
							
							break;
						case 2:
							u = createUnit2(posX, posY, 5);
							
							break;
						case 3:
							u = createUnit2(posX, posY, 1);
							
							break;
						case 4:
							u = createUnit3(posX, posY, 0);
							
							break;
						case 5:
							u = createRandomUnit(posX, posY);
							
							break;
						case 6:
							u = createRandomUnit(posX, posY);
							
							break;
					}
					
					setAttributeValue(u, computeAttribute(u, params[b], 0));
					
					// Without the node named by params[3], the units keep this object's position.
					if(m != null) {
						u.posX = m.x + Game.randomRange(-20480, 20480);
						u.posY = m.y + Game.randomRange(-20480, 20480);
					}
				}
				
				setState2(2);
				
				break;
			case 2:
				boolean deployed = true;
				// Barriers wait until no mobile unit is left that is not depleted.
				for(int i = 0; i < Game.unitCount; i++) {
					LevelMap u = Game.units[i];
					if(!isMobileType(u.type) || isDepleted(u))
						continue;
					
					deployed = false;
					
					break;
				}
				
				if(deployed) {
					int arg1 = 4;
					int arg2 = 5;
					int arg3 = 6;
					int range = params[arg2];
					
					Particle effect = findNode(params[arg3]);
					
					for(int i = 0; i < range; i++) {
						// The pool is rebuilt for each barrier, so every barrier draws its kind
						// independently from the params[4] mask.
						int sum = totalSpawnWeight();
						Game.resetPool(sum);
						
						for(int j = 0; j < 10; j++) {
							if(!anyFlag(params[arg1], 1 << j) || !isCategoryAvailable(j))
								continue;
							
							int weight = getSpawnWeight(j);
							
							for(int k = 0; k < weight; k++)
								Game.addToPool(new Integer(j));
						}
						
						if(Game.poolSize() > 0) {
							int barrierTypeId = ((Integer) Game.pickFromPool()).intValue();
							int barrierKind = mapUnitKind(barrierTypeId);
							
							LevelMap barrier = createBarrier(posX, posY, barrierKind);
							
							if(barrier != null && effect != null) {
								barrier.posX = effect.x + Game.randomRange(-10240, 10240);
								barrier.posY = effect.y + Game.randomRange(-10240, 10240);
							}
						}
					}
					
					setState2(3);
				}
				
				break;
			// Terminal state: the spawns above run only once.
			case 3:
				break;
		}
	}
}
