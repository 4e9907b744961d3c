class LevelMap {
	int state;
	int prevState;
	int posX;
	int posY;
	int frameIndex;
	int speed;
	int health;
	int dx;
	int dy;
	int accX;
	int mode;
	int screenX;
	int screenY;
	private int delay;
	int flags;
	int[] params;
	int[] bounds = new int[4];
	int[] hitbox;
	int[] altBounds;
	public static Particle[] pool=new Particle[1000];
	/* States:
	 * 0 Init; 1 Stand; 2 Glide; 3 Hurt;
	 * 4 JumpPrepare; 5 Jumping; 6 Landing;
	 * 7 Launched; 8 AttackAnim/Hit; 9 Idle after attack;
	 * 10 Spikes Attack Prepare; 11 Spikes Attack Release;
	 * 12 Lance Prepare; 13 Lance Attack; 14 Capture Start;
	 * 15 Capturing; 16 Capturing Success; 17 Materialize on Enemy;
	 * 18 Shrink and Out; 19 Die and Remove; 20 Vine Prepare; 21 Vine Attack;
	 * 22 Vine Retract.
	 * 23 Paratrooping Down; 24 Paratrooping Dwell
	 */
	int[] bounds3;
	int radius;
	int baseY;
	private static int nextId2;
	Sprite animation2;
	Sprite attackAnim;
	int team;
	Animator renderer;
	private static int sharedCounter = 0;
	Particle animation;
	LevelMap target;
	public Particle currentFrame;
	public static int score, killCount = 0;
	private int idleTicks = 0;
	private static int attackCooldown = 0;
	private static int fillC;
	private static LevelMap[] units = new LevelMap[50];
	static LevelMap selectedUnit;
	private void updateAi() {
		// When releaseNext() returns true, this whole tick is skipped: no targeting, no cooldown
		// decrements, no state update.
		if(releaseNext()) return;
		highlightPreview();
		if(Game.gameMode==5) {
			target=Game.findUnit(params[31]);
			// In game mode 5 the unit tracks the unit whose id is in params[31]. If that unit is
			// gone it falls back to the player, so target is never null after this point.
			if(target==null) target=Game.player;
		}else {target=Game.pickTarget(this);}
		tryClaimObject();
		// Cooldown counters count down once per tick and stop at 0. A value of 64*3 therefore
		// blocks that move for 192 ticks.
		if(params[11]>0) params[11]--;
		if(params[13]>0) params[13]--;
		if(params[14]>0) params[14]--;
		if(params[15]>0) params[15]--;
		if(params[19]>0) params[19]--;
		if(params[16]>0) params[16]--;
		if(params[33]>0) params[33]--;
		// This countdown only runs while params[28] is 0 or more. Radius is 1 while it is 3 or
		// more, and 2 for the last three ticks. When it reaches -1, radius goes back to params[5]
		// and the countdown stops.
		if(params[28]>=0) {
			params[28]--;
			if(params[28]<0) {radius=params[5];}
			else if(params[28]<3) radius=2;
			else {radius=1;}
		}
		// A pending paratroop node interrupts any state except the ones listed here, so hurt,
		// death, spawn and drop sequences are never cut short.
		if(state!=3 && state!=18 && state!=19 && state!=0 && state!=17 && state!=23 && state!=24 && state!=7) {
			Particle item=findNode(params[32]);
			if(item!=null && item.kind==1) {
				currentFrame=item;
				currentFrame.activate();
				changeState(23);
			}
		}
		boolean chase=false;
		if((params[15]<=0) && (target==Game.player) && (Game.player.params[3]>0) && (Game.player.state!=120)) {
			// The lance charge fires when health is at most a third of params[2] (90 gives 30).
			// States 12 to 16 are excluded so a charge or capture in progress is not restarted.
			chase=(params[1]<=params[2]/3) && !isDepleted(this) && (state!=18) && (state!=19) && (state!=0) && (state!=3) && (state!=20) && (state!=21) && (state!=22) && (state!=7) && (state<12 || state>16);
		}
		// The state changes before the switch, so case 12 runs in this same tick.
		if(chase) {changeState(12);}
		switch(state) {
		case 0:
			if(params[3]>0) {//If it needs loading normally
				renderer=new Animator();
				renderer.setSource(Animator.load(params[3]));
				renderer.play();
				params[3]=-1;//Only need to load once
			}
			changeState(1);
			break;
		case 1:
			if(hasLiveTarget() && (Game.player.params[3]>0)){
				animation=null;
				params[30]=70;
				changeState(2);
			}
			break;
		case 2:
			if(animation==null && (Game.player.state!=120)) {
				followUnit(target);
				boolean res=canReach(target.posX,target.posY,getAttackRange());
				int distance=Game.distance(target,this);
				if(distance<=60) {
					faceTowards(target.posX,target.posY);
				}else if(params[14]<=0 && (target==Game.player && Game.player.state!=120) && Game.inRange(Game.distance(target,this),100,140)){
					changeState(4);
				}else if(params[16]<=0 && (target==Game.player && Game.player.state!=120) && Game.player.params[3]>0 && (params[1]<=(params[2]<<1)/3) && Game.inRange(Game.distance(target,this),80,160)){
					changeState(20);
				}
				// This runs after the distance checks. An unreachable target switches to the vine
				// even when a jump was just chosen.
				if(!res && params[16]<=0) {
					changeState(20);
				}
			}else {
				if(animation!=null) {
					setPath(animation.x,animation.y);
					boolean res=false;
					if(!(res=canReach(animation.x,animation.y,getAttackRange())) && params[16]<=0) {
						changeState(20);
						break;
					}else {
						int distance=Game.pointDistance(animation.x,animation.y,posX,posY);
						if(distance<35) {changeState(8);}//hit animation.
					}
				}
			}
			break;
		case 3: //Hurt
			if(params[19]<=0) {
				resetAnimFrame();
				// Leaving Hurt normally returns to the previous state. From a jump or landing it
				// goes to Stand with the jump on cooldown, and from Launched it goes to Stand.
				if((prevState!=5) && (prevState!=6)) {
					if(prevState==7) {changeState(1);break;}
					changeState(prevState);break;
				}else {changeState(1);params[14]=64*3;break;}
			}
			break;
		case 4: //Jump Prepare
			if(animation2.isFinished()) {
				faceTowards(target.posX,target.posY);
				setPath(animation.x,animation.y);
				changeState(5);
			}
			break;
		case 5: //Jumping
			handleAimE();
			setPath(posX+dx,posY+dy);
			if(moveWithCollision()) {
				handleProjectile();
				dx=0;dy=0;
				changeState(1);params[14]=64*3;break;
			}else {
				int dis=Game.pointDistance(animation.x,animation.y,posX,posY);
				if(dis<=35) {changeState(6);}//End of Jump
			}
			break;
		case 6: //Landing
			if(animation2.isFinished()) {
				if(hasLiveTarget()){
					// Each chained jump costs 30 from params[30], which case 1 sets to 70. The
					// odds run 70%, 40%, 10%, then stop.
					if(params[29]==1 && params[30]>0 && GameCanvas.randomRange(1, 100)<=params[30]) {
						params[30]-=30;
						changeState(4);
						setPath(target.posX,target.posY);
					}else changeState(1);
				}
				// This break means the landing hit below is only checked while the landing
				// animation is still playing.
				break;
			}
			updateBounds(2);
			if(!Game.isEmptyBox(bounds3)) {
				if(Game.distance(this,target)<=70 && isReady(this,target)) {
					dealDamage(target,getDamage(),16,0,0,8);
					params[29]=0;
				}
				// The cooldowns start whenever the hit box is active, whether or not damage
				// landed.
				params[11]=16;params[14]=64*3;break;
			}
			break;
		case 7: //Launched
			if(animation2.isFinished()) {
				if((prevState!=5) && (prevState!=6)) {
					changeState(prevState);break;
				}else {changeState(1);}
			}
			break;
		case 8: //Attack anim
			updateBounds(2);
			if(!Game.isEmptyBox(bounds3) && Game.distance(this,target)<=35) {
				if(isFasterThan(this, target, true)) {
					boolean hit=(target==Game.player && Game.player.isFacingRight()) || (target!=Game.player && !isDepleted(target));
					if(hit) {
						int dmg=getDamage();
						dealDamage(target,dmg,8,0,0,8);
						dmg=Game.player.counterDamage(dmg);
						if(target==Game.player && dmg>0) {
							applyDamage(dmg, -1);
							if(params[1]<=0) {
								// If the counter damage killed this unit, stop here without the
								// animation-finished transition.
								break;
							}
						}
					}
				}
			}
			if(animation2.isFinished()) {
				params[11]=16;changeState(9);break;
			}else break;
		case 9: //Idle after attack
			if(hasLiveTarget()) {changeState(1);}break;
		case 10: //Spikes Attack Prepare
			if(animation2.isFinished()) {
				changeState(11);
			}break;
		case 11://Spikes Attack Release
			int targetX=0,targetY=0,idx=0;
			int[] st=animation2.getFrameOffsets((int[])null,0,0);
			if(st!=null) {
				if(attackAnim==null && !animation2.isFinished()){
					// Frame offsets are shifted left by 8 into world units; positions keep 8
					// fractional bits, as posX>>8 for tiles shows.
					targetX=posX+(st[idx++]<<8);
					targetY=posY+(st[idx++]<<8);
					targetX=Game.toScreenX(targetX);
					targetY=Game.toScreenY(targetY);
				}
			}
			if(animation2.isFinished()) {
				attackAnim=null;
				if(hasLiveTarget()) {changeState(1);}break;
			}else{
				updateBounds(2);
				if(!Game.isEmptyBox(bounds3)) {
					if(st!=null) {
						// idx continues from the block above. If that block ran, this reads st[2]
						// and st[3]; otherwise it reads st[0] and st[1].
						targetX=posX+(st[idx++]<<8);
						targetY=posY+(st[idx]<<8);
					}
					// aim at the player, plus two spikes spread to either side
					int angle=GameCanvas.angle(centerX(Game.player.altBounds)-targetX, centerY(Game.player.altBounds)-targetY);
					int dRandom=GameCanvas.random(25);
					Game.spawnProjectile(29, angle, targetX, targetY, getSortDepth(), posX, posY, false, 0, flags|0x200, Game.player);
					Game.spawnProjectile(29, angle-dRandom, targetX, targetY, getSortDepth(), posX, posY, false, 0, flags|0x200, Game.player);
					Game.spawnProjectile(29, angle+dRandom, targetX, targetY, getSortDepth(), posX, posY, false, 0, flags|0x200, Game.player);
					params[11]=16;params[13]=64*3;attackAnim=null;break;
				}
			}break;
		case 12: //Lance Prepare
			if(animation2.isFinished()) {
				changeState(13);
			}break;
		case 13: //Lance Attack
			followUnit(target);
			moveTo(target.posX,target.posY);
			handleAimE();
			setPath(posX+dx,posY+dy);
			if(moveWithCollision()) {
				handleProjectile();
				dx=0;dy=0;
				changeState(1);params[15]=240;break;
			}if(collidesWith(Game.player,1) && isReady(this,target)) {
				Game.player.posX=posX;
				Game.player.posY=posY;
				switch(params[4]) {
				// Facing 0, 1 or 7 puts the player one unit above this unit, and facing 2 to 6 one
				// unit below.
				case 0:case 1:case 7:Game.player.posY=posY-1;break;//Up
				case 2:case 3:case 4:case 5:case 6:Game.player.posY=posY+1;break;//Down
				}
				changeState(14);
				Game.player.setFacing(params[4]);
				// Player state 120 turns off the chase, jump and vine checks above while the
				// capture lasts.
				Game.player.forceState(120);
				Game.player.onCaptured();
			}break;
		case 14: //Capture Start
			if(animation2.isFinished()) {
				// The player has 80 ticks to escape.
				changeState(15);params[18]=80;
				Game.player.setFacing(params[4]);
				Game.player.forceState(121);
			}break;
		case 15: //Capturing
			params[18]--;
			if(params[18]>0 && params[17]<4) {
				placeSprite(127,centerX(Game.player.bounds),Game.player.bounds[1]);
				// Four presses of key mask 16416 break free. consumeKey makes each press count
				// only once.
				if(Game.isPressed(16416)) {
					params[17]++;
					Game.consumeKey(16416);
				}
			}
			if(params[17]>=4) {
				Game.player.setFacing(params[4]);
				Game.player.forceState(124);
				handleGather();
				changeState(1);params[11]=16;params[15]=240;params[17]=0;break;
			}
			if(params[18]<=0) {
				int dmg=getDamage();
				Game.player.setFacing(params[4]);
				// The timeout kills the player only if remaining life is at most one hit;
				// otherwise it deals that hit and releases.
				if(Game.player.params[3]<=dmg) {
					Game.player.forceState(123);
					Game.player.setLife(0);
					changeState(16);
				}else {
					dealDamage(target,dmg,8,0,0,8);
					Game.player.forceState(124);
					changeState(1);params[11]=16;
				}
				handleGather();
				params[15]=240;
			}
			break;
		case 16: //Capturing Success
			if(animation2.isFinished()) {changeState(1);}
			break;
		case 17: //Materialize on Enemy
			if(animation2.isFinished()) {
				followUnit(target);
				changeState(1);
			}
			break;
		case 18: //Shrink and Out
			// The drop is retried every tick until it succeeds. After that, params[10] is -1 so it
			// happens only once.
			if(params[10]>=0) {if(dropItem(params[10],true)) {params[10]=-1;}}
			if(animation2.isFinished()) {
				Game.removeUnit(this);
				Game.refreshUnits();
				if(selectedUnit!=null) selectedUnit.onUnitRemoved(this);
				if((target!=null)&&(baseY==target.baseY)) {setDepth(target.baseY-1);}
				changeState(19);
			}break;
		case 19: //Die and Remove
			// params[12] is the number of ticks between removal and destroy().
			params[12]--;
			if(params[12]<=0) {
				detach(this);
				destroy();
			}break;
		case 20: //Vine Prepare
			if(animation2.isFinished()) {
				faceTowards(target.posX,target.posY);
				LevelMap vine = Game.spawnVine(target.posX,target.posY,42,36);
				if(vine != null) vine.setDepth(target.baseY-1);
				setPath(animation.x,animation.y);
				changeState(21);
			}
			break;
		case 21: //Vine Attack
			if(params[26]<=params[27]) {
				// The curve parameter runs from 0 to MathUtil.unit over params[27]+1 ticks. With
				// params[27]=10 it takes 11 samples, and params[27] must not be 0.
				GameCanvas.bezier(Game.toScreenX(params[20]),Game.toScreenY(params[21]),Game.toScreenX(params[22]),Game.toScreenY(params[23]),Game.toScreenX(params[24]),Game.toScreenY(params[25]),params[26]*GameCanvas.unit/params[27]);
				screenX=GameCanvas.resultX;screenY=GameCanvas.resultY;
				resetScrollBounds();
				params[26]++;
			}else {changeState(22);}
			break;
		case 22: //Vine Retract
			if(animation2.isFinished()) {
				if(hasLiveTarget()) {
					int tile=Game.tileAt(posX>>8,posY>>8);
					if(tile==16) {
						if(isStationary() || hasFlag(512)) {setFlag(16384);setDepth(70);}
					}else if(tile==12) {
						setFlag(512);setDepth(70);
					}else if(tile==1) {
						clearFlag(512);setDepth(20);
					}
					if(tile==12 || tile==1) {
						if(hasFlag(16384)) {clearFlag(16384);}
					}
					changeState(1);
				}break;
			}updateBounds(2);
			if(!Game.isEmptyBox(bounds3)) {
				if(Game.intersects(bounds3,target.hitbox)) {
					dealDamage(target,getDamage(),16,0,0,8);
				}
				params[11]=16;params[16]=64*3;break;
			}break;
		case 23: //Paratrooping down
			int paradRange=getAttackRange();
			if(currentFrame!=null) {
				setPath(currentFrame.x, currentFrame.y);
				params[3]=currentFrame.animId;
				// Node range is shifted into the same 8-bit fixed-point units as positions.
				paradRange=currentFrame.range<<8;
			}
			int prox=stepTowards(paradRange,GameCanvas.step);
			// A return of 1 from stepTowards ends the drop. The deferred animation is loaded once,
			// then the unit re-targets and stands.
			if(prox == 1){
				if(params[3]>0) {
					renderer=new Animator();
					renderer.setSource(Animator.load(params[3]));
					renderer.play();
					params[3]=-1;
					releaseNext();
				}
				params[32]=-1;
				changeState(1);
				target=Game.pickTarget(this);
			}
			break;
		case 24: //trap waiting.
			if(params[33]<=0) {
				if(currentFrame!=null) {currentFrame.activate();}
				changeState(23);
			}
			break;
		}
		handleClick();
	}
}
