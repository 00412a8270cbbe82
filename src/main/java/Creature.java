/**
 * Models one game object with a world position, a kind set by initFromType, and a byte state run
 * once per tick by updateState. initFromType sets the flags, sprite sheet, hit box and speeds for
 * a kind. changeState enters a state: it resets frame and stepCount and picks the animation.
 * updateState then runs the kind's logic for that state, advances the animation, despawns far-off
 * kinds, applies falling and counts the tick. Movement goes one pixel at a time through
 * moveHorizontal and moveVertical. These test 24-pixel map tiles, boulders and NPCs, and after
 * each pixel refresh the screen position from posX/posY. Much behaviour reads or changes shared
 * LevelManager objects such as hero, actors, orb, ring and cutscene.
 */
public final class Creature extends Sprite {
	public byte facing;
	public boolean solid;
	/**
	 * When gravity is on, hitsGround also tests tiles flagged 32, except for kind 15.
	 */
	private boolean checkPlatforms;
	/**
	 * Gates hitsGround, and with jumpable lets updateState make the creature fall on any tick it
	 * is neither jumping nor grounded.
	 */
	private boolean gravity;
	/**
	 * Only controllable creatures are stopped by walls and objects in isBlockedDirection or by
	 * ceilings in hitsCeiling; NPCs must also be controllable to block others.
	 */
	public boolean controllable;
	public boolean hitsActors;
	/**
	 * When false, moveHorizontal and moveVertical return without moving. initFromType does not
	 * reset it, so a kind whose case leaves it alone keeps the earlier value.
	 */
	private boolean movable;
	/**
	 * These animation indices are used by changeState and setStateAnimation to pick the animation
	 * for a state.
	 */
	private byte idleAnim;
	private byte moveAnim;
	private byte hurtAnim;
	private byte deathAnim;
	private byte attackAnim;
	private byte jumpAnim;
	private byte fallAnim;
	private byte recoverAnim;
	private byte skidAnim;
	public boolean defeated;
	public boolean stunned;
	/**
	 * Horizontal pixels that applyPhysics adds each tick; the sign gives the direction and 0 turns
	 * it off. State 0 clears it.
	 */
	public int knockback;
	private boolean blinkEnabled;
	/**
	 * Counts tickBlink calls between visibility toggles.
	 */
	public int tickCount;
	public boolean jumpable;
	/**
	 * Upper limit on the falling speed in updateVertical. Kinds that never set it use 0.
	 */
	private int speedCap;
	/**
	 * Upward speed given to verticalSpeed when state 3 starts a jump.
	 */
	private int jumpSpeed;
	public boolean jumping;
	/**
	 * Pixels moved vertically per tick. It shrinks while jumping and grows while falling, and
	 * state 0 resets it to 4.
	 */
	private int verticalSpeed;
	/**
	 * Horizontal pixels per tick for moveForward and the projectile states. Some kinds recompute
	 * it at run time.
	 */
	public int moveSpeed;
	/**
	 * Vertical pixels per tick, used by kind 4 homing, states 102, 103, 105 and 110.
	 */
	public int verticalStep;
	public int damage;
	// World position; Sprite keeps its own posX/posY, the screen position on the canvas.
	public int posX;
	public int posY;
	/**
	 * minX and maxX bound horizontal movement: isWallLeft and isWallRight report a wall outside
	 * them.
	 */
	private int minX;
	private int maxX;
	/**
	 * Picks how updateScreenPosition maps posX/posY to the Sprite position.
	 */
	public byte positionMode;
	private boolean wasHit = false;
	private boolean wasBlocked = false;
	public byte type;
	/**
	 * Values 0 to 24 are shared creature states; values from 101 up are projectile and effect
	 * paths run by updateState.
	 */
	public byte state;
	/**
	 * A frame counter kept next to the Sprite animation. isLastFrame compares frame + 1 with
	 * getFrameCount().
	 */
	public int frame;
	public byte pendingState = 0;

	/**
	 * Sets up a creature of the given kind: shared defaults first, then per-kind flags, sprite and
	 * numbers; a kind with no case keeps the defaults and loads no definition.
	 */
	public final void initFromType(byte kind) {
		// Shared defaults that every kind starts from before its case overrides them.
		gravity = solid = checkPlatforms = controllable = hitsActors = jumpable = true;
		jumping = defeated = stunned = false;
		type = kind;
		setHitOffsets(0, 0, 0, 0);
		blinkEnabled = true;
		tickCount = moveSpeed = verticalStep = 0;
		// The right limit comes from the map, so it must be set before use; each kind then
		// only changes what it needs.
		setBounds(0, LevelManager.map.getPixelWidth());
		switch (kind) {
		case 0:
			gravity = movable = controllable = solid = false;
			// Every case loads spriteSheets[kind + 14], for example kind 15 loads sheet 29.
			this.loadDefinition(GameCanvas.spriteSheets[14]);
			setHitOffsets(0, 0, 0, 0);
			break;
		case 1:
			facing = 0;
			gravity = false;
			movable = true;
			controllable = false;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[15]);
			setHitOffsets(12, 16, 68, -10);
			moveSpeed = 12;
			damage = 10;
			break;
		case 2:
			facing = 0;
			gravity = false;
			movable = true;
			controllable = true;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[16]);
			setHitOffsets(15, 13, 3, 2);
			idleAnim = 2;
			moveAnim = 0;
			moveSpeed = 12;
			// Damage is read once at creation, so a later change to the damage tables does not
			// reach a creature that already exists.
			damage = GameCanvas.skill6Damages[0];
			break;
		case 3: {
				this.gravity = false;
				this.movable = false;
				this.controllable = false;
				this.solid = false;
				this.loadDefinition(GameCanvas.spriteSheets[17]);
				this.setHitOffsets(0, 0, 0, 0);
				break;
		}
		case 4:
			gravity = false;
			movable = true;
			controllable = false;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[18]);
			idleAnim = 0;
			moveAnim = 1;
			// These starting speeds are replaced in updateState state 0 once the creature overlaps
			// the hero.
			moveSpeed = 25;
			verticalStep = 35;
			setHitOffsets(0, 0, 0, 0);
			break;
		case 5: {
				this.gravity = false;
				this.movable = false;
				this.controllable = false;
				this.solid = false;
				this.attackAnim = 3;
				this.loadDefinition(GameCanvas.spriteSheets[19]);
				this.setHitOffsets(-9, 24, 0, 48);
			break;
				}
		case 6:
				this.gravity = false;
				this.movable = true;
				this.controllable = true;
				this.solid = false;
				this.facing = 0;
				this.loadDefinition(GameCanvas.spriteSheets[20]);
				this.setHitOffsets(22, 22, 18, 18);
				this.idleAnim = 0;
				this.moveAnim = 1;
				this.attackAnim = 1;
				this.moveSpeed = 0;
				// The damage index comes from the item level at creation time.
				this.damage = GameCanvas.comboDamages[GameCanvas.itemLevels[8][0]];
			break;
		case 7:
				this.gravity = false;
				this.movable = true;
				this.controllable = true;
				this.solid = false;
				this.facing = 0;
				this.loadDefinition(GameCanvas.spriteSheets[21]);
				this.setHitOffsets(7, 7, 36, 0);
				this.moveAnim = 0;
				this.idleAnim = 1;
				this.moveSpeed = 16;
				this.damage = GameCanvas.skill7Damages[GameCanvas.itemLevels[7][0]];
			break;
		case 8: {
				this.gravity = false;
				this.movable = false;
				this.controllable = false;
				this.solid = false;
				loadDefinition(GameCanvas.spriteSheets[22]);
				setHitOffsets(0, 0, 0, 0);
				moveSpeed = 0;
				damage = 56;
				break;
		}
		case 9:
			gravity = false;
			movable = false;
			controllable = false;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[23]);
			setHitOffsets(0, 0, 0, 0);
			idleAnim = 2;
			break;
		case 10:
			gravity = false;
			movable = false;
			controllable = false;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[24]);
			setHitOffsets(0, 0, 0, 0);
			idleAnim = 0;
			moveAnim = 0;
			break;
		case 11:
			gravity = false;
			movable = false;
			controllable = false;
			solid = true;
			idleAnim = 0;
			attackAnim = 1;
			loadDefinition(GameCanvas.spriteSheets[25]);
			setHitOffsets(0, 100, 0, 25);
			break;
		case 12:
			gravity = false;
			movable = false;
			controllable = false;
			solid = true;
			idleAnim = 0;
			attackAnim = 2;
			jumpAnim = 3;
			loadDefinition(GameCanvas.spriteSheets[26]);
			setHitOffsets(0, 24, 0, 8);
			break;
		case 13: {
			gravity = false;
			movable = true;
			controllable = false;
			solid = false;
			facing = 1;
			jumpAnim = 5;
			fallAnim = 2;
			skidAnim = 0;
			recoverAnim = 4;
			loadDefinition(GameCanvas.spriteSheets[27]);
			setHitOffsets(0, 0, 0, 0);
			moveSpeed = 0;
			damage = 20;
			break;
		}
		case 14:
			facing = 1;
			gravity = false;
			movable = true;
			controllable = true;
			solid = true;
			loadDefinition(GameCanvas.spriteSheets[28]);
			setHitOffsets(3, 3, 3, 2);
			moveAnim = 0;
			moveSpeed = 8;
			verticalStep = 8;
			damage = 15;
			break;
		case 15:
			gravity = false;
			movable = true;
			controllable = true;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[29]);
			setHitOffsets(6, 7, 7, 7);
			// With jumpSpeed 8 the rise is 8, 6 and then 4 pixels. At that point verticalSpeed
			// drops to 3 and jumping ends, for 18 pixels in total.
			speedCap = 24;
			jumpSpeed = 8;
			moveAnim = 0;
			idleAnim = 1;
			moveSpeed = 12;
			verticalStep = 10;
			damage = 50;
			break;
		case 16:
			gravity = false;
			movable = true;
			controllable = false;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[30]);
			setHitOffsets(40, 40, 40, 40);
			this.speedCap = 24;
			jumpSpeed = 8;
			idleAnim = 0;
			moveAnim = 1;
			moveSpeed = 16;
			verticalStep = 20;
			break;
		case 17:
			gravity = false;
			movable = false;
			controllable = false;
			solid = true;
			loadDefinition(GameCanvas.spriteSheets[31]);
			setHitOffsets(0, 24, 48, 0);
			this.speedCap = 0;
			jumpSpeed = 0;
			idleAnim = 0;
			attackAnim = 1;
			moveSpeed = 0;
			verticalStep = 0;
			break;
		case 18:
			gravity = false;
			movable = false;
			controllable = false;
			solid = true;
			loadDefinition(GameCanvas.spriteSheets[32]);
			setHitOffsets(0, 24, 24, 0);
			this.speedCap = 0;
			jumpSpeed = 0;
			idleAnim = 0;
			attackAnim = 1;
			moveSpeed = 0;
			verticalStep = 0;
			break;
		case 19:
			gravity = false;
			movable = false;
			controllable = false;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[33]);
			setHitOffsets(0, 24, 24, 0);
			this.speedCap = 0;
			jumpSpeed = 0;
			idleAnim = 0;
			attackAnim = 1;
			moveSpeed = 0;
			verticalStep = 0;
			break;
		case 20: {
			this.facing = 1;
			// Kind 20 and kind 30 are the only kinds that start with gravity on. State 0 for kind
			// 20 moves straight on to state 1.
			this.gravity = true;
			this.movable = true;
			this.controllable = true;
			this.solid = true;
			this.jumpable = true;
			this.loadDefinition(GameCanvas.spriteSheets[34]);
			this.setHitOffsets(10, 10, 20, 0);
			this.speedCap = 24;
			this.jumpSpeed = 0;
			this.idleAnim = 0;
			this.moveAnim = 0;
			this.hurtAnim = 0;
			this.deathAnim = 0;
			this.moveSpeed = 5;
			this.verticalStep = 8;
			this.damage = 25;
			break;
		}
		case 21:
			this.gravity = false;
			this.movable = false;
			this.controllable = false;
			this.solid = false;
			this.loadDefinition(GameCanvas.spriteSheets[35]);
			this.setHitOffsets(0, 24, 24, 0);
			this.speedCap = 0;
			jumpSpeed = 0;
			idleAnim = 0;
			
			jumpAnim = 1;
			fallAnim = 2;
			
			moveSpeed = 0;
			verticalStep = 0;
			damage = 25;
			break;
		case 23: {
				this.gravity = false;
				this.movable = false;
				this.controllable = false;
				this.solid = false;
				this.loadDefinition(GameCanvas.spriteSheets[37]);
				this.setHitOffsets(0, 0, 0, 0);
				this.speedCap = 0;
				jumpSpeed = 0;
				idleAnim = 0;
				moveSpeed = 0;
				verticalStep = 0;
			break;
		}
		case 24:
			this.gravity = false;
			this.movable = false;
			this.controllable = false;
			this.solid = false;
			this.loadDefinition(GameCanvas.spriteSheets[38]);
			this.setHitOffsets(0, 0, 0, 0);
			this.speedCap = 0;
			jumpSpeed = 0;
			idleAnim = 0;
			jumpAnim = 1;
			moveSpeed = 0;
			verticalStep = 0;
			break;
		case 25: {
				gravity = false;
				movable = true;
				controllable = true;
				solid = false;
				loadDefinition(GameCanvas.spriteSheets[39]);
				setHitOffsets(0, 6, 2, 3);
				speedCap = 0;
				jumpSpeed = 0;
				moveAnim = 0;
				
				jumpAnim = 1;
				
				moveSpeed = 30;
				verticalStep = 0;
				damage = 10;
				break;
		}
		case 26:
			facing = 1;
			gravity = false;
			movable = true;
			controllable = false;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[40]);
			setHitOffsets(18, 18, 18, 18);
			moveAnim = 0;
			moveSpeed = 20;
			verticalStep = 10;
			damage = 10;
			break;
		case 27:
			gravity = false;
			movable = false;
			controllable = true;
			solid = false;
			idleAnim = 3;
			attackAnim = 0;
			jumpAnim = 2;
			fallAnim = 1;
			loadDefinition(GameCanvas.spriteSheets[41]);
			setHitOffsets(-7, 17, 48, 0);
			break;
		case 28:
			this.facing = 1;
			gravity = false;
			movable = false;
			controllable = false;
			solid = false;
			jumpable = false;
			this.loadDefinition(GameCanvas.spriteSheets[42]);
			this.setHitOffsets(0, 0, 0, 0);
			this.idleAnim = 0;
			break;
		case 29: {
				this.facing = 1;
				gravity = false;
				movable = true;
				controllable = true;
				solid = false;
				loadDefinition(GameCanvas.spriteSheets[43]);
				setHitOffsets(20, 12, 10, 8);
				moveAnim = 0;
				moveSpeed = 20;
				verticalStep = 10;
				damage = 10;
				break;
			}
		case 30: {
				this.facing = 1;
				jumpable = true;
				gravity = true;
				movable = true;
				controllable = true;
				solid = true;
				loadDefinition(GameCanvas.spriteSheets[44]);
				setHitOffsets(16, 16, 48, 0);
				this.speedCap = 24;
				idleAnim = 1;
				moveAnim = 1;
				hurtAnim = 0;
				deathAnim = 0;
				moveSpeed = 20;
				verticalStep = 10;
				damage = 30;
			break;
			}
		case 31: {
				facing = 1;
				jumpable = false;
				gravity = false;
				movable = false;
				controllable = false;
				solid = false;
				loadDefinition(GameCanvas.spriteSheets[45]);
				// A hit width of 312 makes this a wide horizontal strike.
				setHitOffsets(12, 12, 312, 0);
				idleAnim = 0;
				damage = 30;
			break;
			}
		case 32: {
				facing = 1;
				jumpable = false;
				gravity = false;
				movable = false;
				controllable = false;
				solid = false;
				loadDefinition(GameCanvas.spriteSheets[46]);
				setHitOffsets(0, 0, 0, 0);
				idleAnim = 0;
			break;
			}
		case 33: {
				facing = 1;
				jumpable = false;
				gravity = false;
				movable = false;
				controllable = false;
				solid = false;
				loadDefinition(GameCanvas.spriteSheets[47]);
				setHitOffsets(0, 0, 0, 0);
				idleAnim = 0;
			break;
			}
		case 34: {
			jumpable = false;
			gravity = false;
			movable = false;
			controllable = false;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[48]);
			setHitOffsets(12, 12, 312, 0);
			idleAnim = 2;
			break;
			}
		case 35:
				facing = 0;
				gravity = false;
				movable = true;
				controllable = true;
				solid = false;
				loadDefinition(GameCanvas.spriteSheets[49]);
				setHitOffsets(7, 7, 36, 0);
				idleAnim = 0;
				damage = GameCanvas.skill10Damages[GameCanvas.itemLevels[10][0]];
				break;
		case 36:
			gravity = false;
			movable = true;
			controllable = false;
			solid = false;
			loadDefinition(GameCanvas.spriteSheets[50]);
			setHitOffsets(40, 40, 40, 40);
			this.speedCap = 24;
			jumpSpeed = 8;
			idleAnim = 1;
			jumpAnim = 0;
			moveSpeed = 16;
			verticalStep = 20;
			break;
		}
	}

	public final void setBounds(int min, int max) {
		// When GameCanvas.verifyHash13() returns true, the earlier limits stay in place.
		if (GameCanvas.verifyHash13()) {
			return;
		}
		minX = min;
		maxX = max;
	}

	public final void updateScreenPosition() {
		// Mode 0 places the sprite at the world position relative to the camera. Mode 1 uses the
		// world position as screen coordinates. Any other mode leaves the Sprite position as it
		// was.
		switch (positionMode) {
		case 0:
			setPosition(LevelManager.offsetFromCameraX(posX), LevelManager.offsetFromCameraY(posY));
			break;
			
		case 1:
			setPosition(posX, posY);
			break;
		}
	}

	private void applyPhysics() {
		// Knockback moves first, then the jump rise, then updateVertical adjusts the speed.
		// Falling is done by updateState, not here.
		if (knockback != 0)
			moveHorizontal(knockback);
		if (jumping)
			moveVertical(-verticalSpeed);
		updateVertical();
	}

	private void updateVertical() {
		if (jumping) {
			// Integer thirds: 8 becomes 6 and then 4, and a speed of 2 or less stops changing.
			verticalSpeed -= verticalSpeed / 3;
			if (verticalSpeed < 10 && getAnimation() != 0) {
				this.setAnimation(0);
			}
			if (verticalSpeed <= 3)
				jumping = false;
			// A ceiling ends the jump at once. Setting 4 makes the fall that follows start at that
			// speed.
			if (hitsCeiling()) {
				jumping = false;
				verticalSpeed = 4;
			}
		} else {
			// A fall always starts at a speed of at least 4.
			if (verticalSpeed <= 0)
				verticalSpeed = 4;
			// The speed grows by a third each tick up to speedCap: 4, 5, 6, 8, 10, 13, 17, 22,
			// then 24 because 29 is over the cap of 24. If speedCap is 0, the first check sets the
			// speed to 0.
			if (verticalSpeed + verticalSpeed / 3 > speedCap) {
				verticalSpeed = speedCap;
			} else {
				verticalSpeed += verticalSpeed / 3;
			}
			if (verticalSpeed > 5 && getAnimation() != 0) {
				this.setAnimation(0);
			}
			if (hitsGround())
				changeState(idleAnim);
		}
	}

	/**
	 * Paths 0, 1 and 2 select states 101, 102 and 103. Any other path keeps the current state, but
	 * animation, frame and stepCount are still reset.
	 */
	public final void launch(int path) {
		switch (path) {
		case 0:
			state = 101;
			break;
		case 1:
			state = 102;
			break;
		case 2:
			state = 103;
			break;
		}
		this.setAnimation(0);
		frame = 0;
		stepCount = 0;
	}

	/**
	 * Unlike changeState, this keeps frame, stepCount and the physics fields. Only states 0 and 5
	 * change the animation.
	 */
	public final void setStateAnimation(byte newState, int anim) {
		state = newState;
		switch (state) {
		case 0:
			this.setAnimation(anim);
			break;
		case 5:
			this.setAnimation(attackAnim);
			break;
		}
	}

	public final void enterIdle(int anim) {
		// changeState(0) may replace this animation. Kind 0 picks a random one, and most listed
		// kinds switch to idleAnim.
		this.setAnimation(anim);
		changeState((byte) 0);
	}

	/**
	 * Entering a state resets frame and stepCount, so timers in updateState count from this
	 * call.
	 */
	public final void changeState(byte newState) {
		state = newState;
		frame = 0;
		stepCount = 0;
		switch (state) {
		case 0:
			// Returning to state 0 stops knockback, primes the next fall at speed 4 and clears
			// both hit flags.
			knockback = 0;
			verticalSpeed = 4;
			wasHit = false;
			wasBlocked = false;
			switch (type) {
			case 0:
				// Results 0, 1 and 2 each pick that animation; any other value keeps the current
				// one.
				switch (Utils.randomInt(3)) {
				case 0:
					this.setAnimation(0);
					break;
				case 1:
					this.setAnimation(1);
					break;
				case 2:
					this.setAnimation(2);
					break;
				}
				break;
			case 2:
				// An active kind 2 puts the orb 20 pixels ahead on its facing side at the same
				// height, then activates it idle with animation 1.
				if (isActive()) {
					if (this.isFlipped()) {
						LevelManager.orb.setFlipped(true);
						LevelManager.orb.posX = posX - 20;
					} else {
						LevelManager.orb.setFlipped(false);
						LevelManager.orb.posX = posX + 20;
					}
					LevelManager.orb.posY = posY;
					LevelManager.orb.enterIdle(1);
					LevelManager.orb.setActive(true);
				}
				// This restores the hit offsets that state 1 narrowed to (0, 13, 3, 2).
				setHitOffsets(15, 13, 3, 2);
				this.setAnimation(idleAnim);
				break;
			case 4:
				this.setAnimation(idleAnim);
				break;
			case 6:
				this.setAnimation(idleAnim);
				break;
			case 7:
				this.setAnimation(idleAnim);
				break;
			case 9:
				this.setAnimation(idleAnim);
				break;
			case 10:
				this.setAnimation(idleAnim);
				break;
			case 12:
				this.setAnimation(idleAnim);
				break;
			case 15:
				// Kind 15 rests with gravity off. updateState turns gravity back on once the state
				// is no longer 0.
				gravity = false;
				jumping = false;
				knockback = 0;
				this.setAnimation(idleAnim);
				break;
			case 16:
				this.setAnimation(idleAnim);
				break;
			case 18:
				this.setAnimation(idleAnim);
				break;
			case 20:
				// Kind 20 never stays in state 0. The nested call enters state 1 and returns
				// without recursing further.
				changeState((byte) 1);
				break;
			case 21:
				this.setAnimation(idleAnim);
				break;
			case 23:
				this.setAnimation(idleAnim);
				break;
			case 24:
				this.setAnimation(idleAnim);
				break;
			case 27:
				this.setAnimation(idleAnim);
				break;
			case 28:
				this.setAnimation(idleAnim);
				break;
			case 30:
				this.setAnimation(idleAnim);
				break;
			case 31:
				this.setAnimation(idleAnim);
				break;
			case 32:
				this.setAnimation(idleAnim);
				break;
			case 33:
				this.setAnimation(idleAnim);
				break;
			case 34:
				this.setAnimation(idleAnim);
				break;
			case 35:
				this.setAnimation(idleAnim);
				break;
			case 36:
				this.setAnimation(idleAnim);
				break;
			}
			break;
		case 1:
			switch (type) {
			case 2:
				setHitOffsets(0, 13, 3, 2);
				switch (state) {
				case 1:
					if (this.isFlipped()) {
						// The 25-pixel step goes through moveHorizontal, so it only happens when
						// movable is true, and blocked pixels are skipped.
						moveHorizontal(-25);
					} else
						moveHorizontal(25);
					setVisible(true);
					this.setAnimation(moveAnim);
					break;
				default:
					this.setAnimation(moveAnim);
					break;
				}
				break;
			default:
				this.setAnimation(moveAnim);
				break;
			}
			break;
		case 3:
			// Kind 15 jumps sideways, with knockback equal to moveSpeed in its facing direction
			// (12 pixels a tick). Other kinds rise straight up.
			if (type == 15) {
				if (this.isFlipped()) {
					knockback = -moveSpeed;
				} else {
					knockback = moveSpeed;
				}
				jumping = true;
				verticalSpeed = jumpSpeed;
				setAnimation(0);
			} else {
				jumping = true;
				verticalSpeed = jumpSpeed;
				setAnimation(0);
			}
			break;
		case 5:
			switch (type) {
			case 17:
			case 18:
			case 19:
				LevelManager.spawnShadowFor(this);
				// falls through: these also show their attack frame
			case 6:
			case 11:
			case 12:
			case 27:
				this.setAnimation(attackAnim);
				break;
			}
			break;
		case 6:
			this.setAnimation(0);
			break;
		case 21:
			this.setAnimation(jumpAnim);
			break;
		case 22:
			this.setAnimation(fallAnim);
			break;
		case 23:
			this.setAnimation(0);
			break;
		case 24:
			this.setAnimation(recoverAnim);
			break;
		case 104:
			this.setAnimation(4);
			break;
		case 105:
			this.setAnimation(moveAnim);
			break;
		case 106:
			this.setAnimation(jumpAnim);
			break;
		case 107:
			this.setAnimation(fallAnim);
			break;
		}
	}

	public final void updateState() {
		switch (state) {
		case 0:
			switch (type) {
			case 0:
			case 3:
				// Kinds 0 and 3 are one-shot effects: they deactivate on the last frame and are
				// unflipped for their next use.
				if (isLastFrame()) {
					setFlipped(false);
					setActive(false);
				}
				break;
			case 2:
				// Kind 2 starts blinking after 50 ticks. On tick 71 it enters state 5, which
				// deactivates it on the next update.
				if (stepCount > 50)
					tickBlink();
				if (stepCount > 70)
					changeState((byte) 5);
				break;
			case 4:
				// Kind 4 despawns when it is more than 240 pixels across or 320 pixels down from
				// the hero.
				if (LevelManager.distanceXTo(LevelManager.hero, this) > 240 || LevelManager.distanceYTo(LevelManager.hero, this) > 320)
					setActive(false);
				if (overlaps(LevelManager.hero)) {
					if (LevelManager.offsetFromCameraX(
							posX) > 36) {
						// The speeds become a quarter of the screen distance to point (36, 21).
						// For example, screen x 116 gives a moveSpeed of (116 - 36) / 4 = 20, so
						// state 1 reaches x 36 in four ticks.
						moveSpeed = (LevelManager.offsetFromCameraX(posX) - 36) / 4;
					} else {
						moveSpeed = (36 - LevelManager.offsetFromCameraX(posX)) / 4;
					}
					if (LevelManager.offsetFromCameraY(posY) > 21) {
						verticalStep = (LevelManager.offsetFromCameraY(posY) - 21) / 4;
					} else {
						verticalStep = (21 - LevelManager.offsetFromCameraY(posY)) / 4;
					}
					LevelManager.initSprite(this, LevelManager.offsetFromCameraX(posX), LevelManager.offsetFromCameraY(posY), (byte) 1, false, true, (byte) 1, true);
				}
				break;
			case 6:
				LevelManager.updateSpriteHits(this, false, 6);
				// On frame 11 this releases a hero that is in state 18.
				if (frame == 11 && LevelManager.hero.state == 18) {
					LevelManager.hero.vulnerable = true;
					LevelManager.hero.setState((byte) 0);
				}
				if (isLastFrame()) {
					// On the last frame, every occupied actor slot gets health 0. State 5 then
					// blinks for 10 ticks and deactivates.
					if (LevelManager.slotCount > 0) {
						for (int i = 0; i < LevelManager.slotCount; i++) {
							LevelManager.actors[i].health = 0;
						}
					}
					changeState((byte) 5);
				}
				break;
			case 7:
				LevelManager.updateSpriteHits(this, false, 6);
				// The ring spawns on the 25th tick of the state. On the last frame the hero
				// reappears at this creature's position and the camera switches to mode 1.
				if (stepCount == 25) {
					LevelManager.spawnRing(posX, posY);
				}
				if (isLastFrame()) {
					setActive(false);
					
					LevelManager.hero.posX = posX;
					LevelManager.hero.posY = posY;
					LevelManager.hero.updateScreenPosition();
					LevelManager.hero.setActive(true);
					LevelManager.setCameraMode((byte) 1);
				}
				break;
			case 8:
			case 9:
			case 23:
			case 28:
			case 34:
				if (isLastFrame()) {
					setActive(false);
				}
				break;
			case 12:
				// Kind 12 counts up while the hero stands on it idle or walking, or once the
				// trigger animation is running. The count switches to animation 1 on the first
				// tick and fires state 5 after more than 10. Otherwise the count decays back to
				// animation 0. Kind 12 is excluded from the shared stepCount increment and
				// animation step, so this block alone drives both.
				if ((LevelManager.hero.isTouching(this) && (LevelManager.hero.state == 0 || LevelManager.hero.state == 1)) ||
						(this.getAnimation() == 1)) {
					stepCount++;
					if (stepCount > 0 && this.getAnimation() == 0) {
						this.setAnimation(1);
					}
					if (stepCount > 10 && this.getAnimation() == 1) {
						stepCount = 0;
						changeState((byte) 5);
					}
				} else {
					if (stepCount > 0) {
						stepCount--;
						if (stepCount == 0) {
							this.setAnimation(0);
						}
					}
				}
				advanceAnimation();
				break;
			case 15:
				// Kind 15 touches the hero only on frame 0, once per play of the animation.
				if (frame == 0)
					LevelManager.touchHero(this, false, false);
				if (isLastFrame()) {
					setActive(false);
				}
				break;
			case 16: {
				Sprite hero = LevelManager.hero;
				// An inclusive box test against the hero: touching edges count as overlap and send
				// it into state 105.
				if (hero.boundLeft <= boundRight && hero.boundRight >= boundLeft
						&& hero.boundTop <= boundBottom && hero.boundBottom >= boundTop)
					changeState((byte) 105);
				break;
			}
			case 24:
				if (stepCount > 20)
					changeState((byte) 21);
				break;
			case 30:
				if (isLastFrame()) {
					setActive(false);
				}
				break;
			case 31:
				// The hero is touched on every tick until the strike ends after 15 ticks.
				LevelManager.touchHero(this, true, true);
				if (stepCount > 15)
					setActive(false);
				break;
			case 32:
				if (isLastFrame()) {
					setActive(false);
				}
				break;
			case 33:
				if (isLastFrame()) {
					setActive(false);
				}
				break;
			case 35:
				LevelManager.updateSpriteHits(this, false, 6);
				// After 37 ticks the hero is restored at this position and this creature
				// deactivates.
				if (stepCount > 37) {
					LevelManager.hero.posX = posX;
					LevelManager.hero.posY = posY;
					LevelManager.hero.updateScreenPosition();
					LevelManager.hero.setActive(true);
					LevelManager.setCameraMode((byte) 1);
					setActive(false);
				}
				break;
			case 36:
				// Each tick there is a chance to jump: state 21 starts when Utils.randomInt(100)
				// returns less than 15.
				if (Utils.randomInt(100) < 15) {
					changeState((byte) 21);
				}
				break;
			}
			break;
		case 1:
			switch (type) {
			case 1: {
				// Hits are checked from the second tick on. Speed is full for ticks 0 to 1, half
				// for ticks 2 to 4 and a quarter for ticks 5 to 8. With moveSpeed 12 that gives 24
				// + 18 + 12 = 54 pixels. Then the speed is 0 and initSprite takes the creature to
				// state 99.
				if (stepCount > 0) {
					LevelManager.updateSprite(this, true, 6);
				}
				int i = 0;
				if (stepCount < 2) {
					i = moveSpeed;
				} else if (stepCount < 5) {
					i = moveSpeed / 2;
				} else if (stepCount < 9) {
					i = moveSpeed / 4;
				}
				if (this.isFlipped()) {
					moveHorizontal(-i);
				} else {
					moveHorizontal(i);
				}
				if (i == 0) {
					LevelManager.initSprite(this, 0, 0, (byte) 99, false, false, (byte) 0, false);
				}
				break;
			}
			case 2:
				if (stepCount > 0) {
					LevelManager.updateSprite(this, true, 6);
				}
				moveForward();
				// Any wall or object contact on either side ends the dash in state 0.
				if (isWallLeft((byte) 1) || isWallRight((byte) 1) || hitsObjectLeft() || hitsObjectRight()) {
					changeState((byte) 0);
				}
				break;
			case 4:
				// Homing uses posX/posY directly against the target (36, 21). A step that would
				// pass the target snaps to it, so the creature never overshoots.
				if (posX > 36) {
					if (posX - moveSpeed > 36) {
						moveHorizontal(-moveSpeed);
					} else {
						posX = 36;
					}
				} else if (posX + moveSpeed < 36) {
					moveHorizontal(moveSpeed);
				} else {
					posX = 36;
				}
				if (posY > 21) {
					if (posY - verticalStep > 21) {
						moveVertical(-verticalStep);
					} else {
						posY = 21;
					}
				} else if (posY + verticalStep < 21) {
					moveVertical(verticalStep);
				} else {
					posY = 21;
				}
				updateScreenPosition();
				// Reaching the 9x9 window around (36, 21) adds 5 plus Utils.randomInt(3) to
				// bestScore, restarts the ring and removes this creature.
				if (
						posX > 31 &&
						posX < 41 &&
						posY > 16 &&
						posY < 26
						) {
					GameCanvas.bestScore += 5 + Utils.randomInt(3);
					LevelManager.ring.changeState((byte) 0);
					LevelManager.ring.setActive(true);
					setActive(false);
				}
				break;
			case 6:
				// While any actor slot is occupied, kind 6 falls back to state 0. Otherwise, one
				// frame before the last, it frees the hero and deactivates.
				if (LevelManager.slotCount > 0) {
					changeState((byte) 0);
					break;
				}
				if (frame + 2 == this.getFrameCount()) {
					LevelManager.hero.vulnerable = true;
					LevelManager.hero.setState((byte) 0);
					setActive(false);
				}
				frame++;
				break;
			case 7:
				moveForward();
				if (frame < 3) {
					// During the first three frames, the first overlapping actor that is active,
					// vulnerable and alive stops the dash, but only after the first tick. The
					// return skips the end-of-tick steps.
					for (int i = 0; i < LevelManager.slotCount; i++) {
						if (overlaps(LevelManager.actors[i]) && LevelManager.actors[i].isActive() && stepCount > 0 &&
								LevelManager.actors[i].vulnerable && LevelManager.actors[i].health > 0) {
							changeState((byte) 0);
							return;
						}
					}
				}
				// At the end of the dash the creature hands control back: it deactivates and the
				// hero reappears at its position in state 0.
				if (isLastFrame()) {
					setActive(false);
					LevelManager.hero.setState((byte) 0);
					LevelManager.hero.posX = posX;
					LevelManager.hero.posY = posY;
					LevelManager.hero.updateScreenPosition();
					LevelManager.hero.setActive(true);
					return;
				}
				break;
			case 15:
				changeState((byte) 0);
				break;
			case 20:
				if (stepCount > 0) {
					LevelManager.touchHero(this, true, false);
				}
				moveForward();
				break;
			case 25:
			case 29:
				moveForward();
				LevelManager.touchHero(this, true, true);
				break;
			case 30:
				if (stepCount > 12) {
					setActive(false);
				}
				break;
			}
			break;
		case 3:
			switch (type) {
			case 15:
				// Landing on a vulnerable hero in mid-jump cancels every motion flag and returns
				// kind 15 to idle.
				if (overlaps(LevelManager.hero) && LevelManager.hero.vulnerable) {
					jumping = false;
					knockback = 0;
					defeated = false;
					stunned = false;
					changeState((byte) 0);
					return;
				}
				break;
			}
			applyPhysics();
			break;
		case 5:
			switch (type) {
			case 2:
				setActive(false);
				break;
			case 5:
				if (isLastFrame()) {
					// This runs on every tick that the last frame is showing, moving the cutscene
					// one stage each time.
					LevelManager.cutscene.updateStage();
					setAnimation(2);
				}
				break;
			case 6:
				// The creature blinks for 10 ticks, then moves to (0, 0) and deactivates.
				if (stepCount < 10) {
					tickBlink();
				} else {
					posX = 0;
					posY = 0;
					setActive(false);
				}
				break;
			case 11:
				if (isLastFrame()) {
					setActive(false);
				}
				break;
			case 12:
				// Kind 12 plays out its animation and then hides. After 30 more ticks it reappears
				// in state 21, once the hero has stepped off.
				if (frame + 1 < getFrameCount()) {
					advanceAnimation();
				} else {
					setVisible(false);
				}
				if (stepCount < 30) {
					stepCount++;
				} else {
					if (!LevelManager.hero.isTouching(this)) {
						setVisible(true);
						this.changeState((byte) 21);
						stepCount = 0;
					}
				}
				break;
			case 17:
			case 18:
			case 19:
				// Kinds 17 to 19 step their own frames and hold on the last one.
				if (frame + 1 != getFrameCount()) {
					advanceFrame();
					frame++;
				}
				break;
			}
			break;
		case 6:
			switch (type) {
			case 15:
				// Falling kind 15 resets to idle on touching a vulnerable hero, the same as in
				// state 3.
				if (overlaps(LevelManager.hero) && LevelManager.hero.vulnerable) {
					jumping = false;
					knockback = 0;
					defeated = false;
					stunned = false;
					changeState((byte) 0);
					return;
				}
				applyPhysics();
				break;
			case 30:
				applyPhysics();
				LevelManager.touchHero(this, true, true);
				break;
			}
			break;
		case 21:
			switch (type) {
			case 12:
				// State 21 for kind 12 replays to the last frame and then returns to idle.
				if (frame + 1 == getFrameCount()) {
					changeState((byte) 0);
				} else {
					advanceFrame();
					frame++;
				}
				break;
			case 13:
				LevelManager.touchHero(this, false, false);
				if (isLastFrame()) {
					setActive(false);
				}
				break;
			case 24:
				// After 10 ticks kind 24 goes back to state 0 and spawns a platform burst 15
				// pixels lower. While the cutscene is active the timer restarts instead.
				if (!isLastFrame()) {
					frame++;
					advanceFrame();
				}
				if (stepCount > 10) {
					if (!LevelManager.cutscene.isActive()) {
						changeState((byte) 0);
						LevelManager.spawnPlatformBurst(posX, posY + 15, isFlipped());
					} else {
						stepCount = 0;
					}
				}
				break;
			case 25:
				if (isLastFrame()) {
					setActive(false);
				} else {
					frame++;
					advanceFrame();
				}
				break;
			case 27:
				// Until the last frame, the camera offset alternates direction each tick, which
				// gives a shake. Then kind 27 attacks.
				if (frame + 1 == getFrameCount()) {
					changeState((byte) 5);
				} else {
					if (stepCount % 2 == 0)
						LevelManager.adjustCameraOffset(1, true);
					else LevelManager.adjustCameraOffset(1, false);
				}
				break;
			case 36:
				if (frame + 1 == getFrameCount()) {
					changeState((byte) 0);
				}
				break;
			}
			break;
		case 22:
			switch (type) {
			case 13:
				if (frame + 1 < getFrameCount()) {
					advanceAnimation();
				} else {
					setActive(false);
				}
				break;
			case 27:
				if (isLastFrame()) {
					changeState((byte) 0);
				} else {
					if (stepCount % 2 == 0)
						LevelManager.adjustCameraOffset(1, true);
					else LevelManager.adjustCameraOffset(1, false);
				}
				break;
			}
			break;
		case 23:
			// Each tick moves the current speed and then halves it. For example, moveSpeed 20
			// moves 20, 10, 5 and 2 pixels, with animation 1 on tick 2. On tick 4 the speed is
			// still 1, so the creature deactivates. Both checks need actors[6] to be outside state
			// 17.
			moveForward();
			if (moveSpeed > 0 && stepCount == 2 && LevelManager.actors[6].state != 17) {
				setAnimation(1);
			}
			if (moveSpeed > 0 && stepCount > 3 && LevelManager.actors[6].state != 17) {
				moveSpeed = 0;
				setActive(false);
			}
			moveSpeed /= 2;
			break;
		case 101:
			if (isFlipped()) {
				// Moves one pixel at a time so that a fast projectile cannot skip past the hero or
				// a wall. Path 101 heads left when flipped, at full moveSpeed.
				for (int step = 0; step < moveSpeed; step++) {
					moveHorizontal(-1);
					if (collidesWith(LevelManager.hero, 0, 1, 1) && LevelManager.hero.vulnerable && LevelManager.hero.isActive()
							&& LevelManager.hero.state != 5) {
						// Damage varies randomly around the base and is clamped to 0 and the
						// hero's health. For example, damage 10 with draws 7 and 2 deals 5.
						int damageAttack = damage - Utils.randomInt(10) + Utils.randomInt(10);
						if (damageAttack < 0)
							damageAttack = 0;
						if (damageAttack > LevelManager.hero.health) {
							damageAttack = LevelManager.hero.health;
						}
						LevelManager.spawnDustAt(LevelManager.hero);
						LevelManager.applyHit(LevelManager.hero, true, damageAttack);
						if (damageAttack > 0)
							GameCanvas.addHealthFlash(damageAttack);
						// A hit that empties health puts the hero in state 5. Otherwise the hero
						// plays the hurt reaction.
						if (LevelManager.hero.health <= 0) {
							if (LevelManager.hero.state != 5)
								LevelManager.hero.setState((byte) 5);
						} else {
							LevelManager.hero.startHurt(6, false);
						}
						setActive(false);
						return;
					}
					if (isWallLeft((byte) 1)) {
						setActive(false);
						return;
					}
				}
				// Ends the tick so the rightward loop below runs only when the projectile is not
				// flipped.
				break;
			}
			for (int step = 0; step < moveSpeed; step++) {
				moveHorizontal(1);
				if (collidesWith(LevelManager.hero, 0, 1, 1) && LevelManager.hero.vulnerable && LevelManager.hero.isActive()
						&& LevelManager.hero.state != 5) {
					int damageAttack = damage - Utils.randomInt(10) + Utils.randomInt(10);
					if (damageAttack < 0)
						damageAttack = 0;
					if (damageAttack > LevelManager.hero.health) {
						damageAttack = LevelManager.hero.health;
					}
					LevelManager.spawnDustAt(LevelManager.hero);
					LevelManager.applyHit(LevelManager.hero, true, damageAttack);
					if (damageAttack > 0)
						GameCanvas.addHealthFlash(damageAttack);
					if (LevelManager.hero.health <= 0) {
						if (LevelManager.hero.state != 5)
							LevelManager.hero.setState((byte) 5);
					} else {
						LevelManager.hero.startHurt(6, false);
					}
					setActive(false);
					return;
				}
				if (isWallRight((byte) 1)) {
					setActive(false);
					return;
				}
			}
			break;
		case 102:
			if (!isFlipped()) {
				// Path 102 runs the opposite way from 101: leftward when not flipped, at half of
				// moveSpeed.
				for (int step = 0; step < moveSpeed / 2; step++) {
					moveHorizontal(-1);
					if (collidesWith(LevelManager.hero, 0, 1, 1) && LevelManager.hero.vulnerable && LevelManager.hero.isActive()
							&& LevelManager.hero.state != 5) {
						int damageAttack = damage - Utils.randomInt(10) + Utils.randomInt(10);
						if (damageAttack < 0)
							damageAttack = 0;
						if (damageAttack > LevelManager.hero.health) {
							damageAttack = LevelManager.hero.health;
						}
						LevelManager.spawnDustAt(LevelManager.hero);
						LevelManager.applyHit(LevelManager.hero, true, damageAttack);
						if (damageAttack > 0)
							GameCanvas.addHealthFlash(damageAttack);
						if (LevelManager.hero.health <= 0) {
							if (LevelManager.hero.state != 5)
								LevelManager.hero.setState((byte) 5);
						} else {
							LevelManager.hero.startHurt(6, false);
						}
						setActive(false);
						return;
					}
					if (isWallLeft((byte) 1)) {
						setActive(false);
						return;
					}
				}
			} else {
				for (int step = 0; step < moveSpeed / 2; step++) {
					moveHorizontal(1);
					if (collidesWith(LevelManager.hero, 0, 1, 1) && LevelManager.hero.vulnerable && LevelManager.hero.isActive()
							&& LevelManager.hero.state != 5) {
						int damageAttack = damage - Utils.randomInt(10) + Utils.randomInt(10);
						if (damageAttack < 0)
							damageAttack = 0;
						if (damageAttack > LevelManager.hero.health) {
							damageAttack = LevelManager.hero.health;
						}
						LevelManager.spawnDustAt(LevelManager.hero);
						LevelManager.applyHit(LevelManager.hero, true, damageAttack);
						if (damageAttack > 0)
							GameCanvas.addHealthFlash(damageAttack);
						if (LevelManager.hero.health <= 0) {
							if (LevelManager.hero.state != 5)
								LevelManager.hero.setState((byte) 5);
						} else {
							LevelManager.hero.startHurt(6, false);
						}
						setActive(false);
						return;
					}
					if (isWallRight((byte) 1)) {
						setActive(false);
						return;
					}
				}
			}
			// The projectile then drops verticalStep pixels. hitsGround only reports ground when
			// gravity is on, so without gravity it falls the whole distance each tick.
			for (int step = 0; step < verticalStep; step++) {
				moveVertical(1);
				if (hitsGround()) {
					setActive(false);
					return;
				}
			}
			break;
		case 103:
			if (isFlipped()) {
				// Three-quarter speed: moveSpeed 12 moves 12 - 3 = 9 pixels. Unlike 101 and 102, a
				// hit does not require that the hero is outside state 5.
				for (int step = 0; step < moveSpeed - moveSpeed / 4; step++) {
					moveHorizontal(-1);
					if (collidesWith(LevelManager.hero, 0, 1, 1) && LevelManager.hero.vulnerable && LevelManager.hero.isActive()) {
						int damageAttack = damage - Utils.randomInt(10) + Utils.randomInt(10);
						if (damageAttack < 0)
							damageAttack = 0;
						if (damageAttack > LevelManager.hero.health) {
							damageAttack = LevelManager.hero.health;
						}
						LevelManager.spawnDustAt(LevelManager.hero);
						LevelManager.applyHit(LevelManager.hero, true, damageAttack);
						if (damageAttack > 0)
							GameCanvas.addHealthFlash(damageAttack);
						if (LevelManager.hero.health <= 0) {
							if (LevelManager.hero.state != 5)
								LevelManager.hero.setState((byte) 5);
						} else {
							LevelManager.hero.startHurt(6, false);
						}
						setActive(false);
						return;
					}
					if (isWallLeft((byte) 1)) {
						setActive(false);
						return;
					}
				}
			} else {
				for (int step = 0; step < moveSpeed - moveSpeed / 4; step++) {
					moveHorizontal(1);
					if (collidesWith(LevelManager.hero, 0, 1, 1) && LevelManager.hero.vulnerable && LevelManager.hero.isActive()) {
						int damageAttack = damage - Utils.randomInt(10) + Utils.randomInt(10);
						if (damageAttack < 0)
							damageAttack = 0;
						if (damageAttack > LevelManager.hero.health) {
							damageAttack = LevelManager.hero.health;
						}
						LevelManager.spawnDustAt(LevelManager.hero);
						LevelManager.applyHit(LevelManager.hero, true, damageAttack);
						if (damageAttack > 0)
							GameCanvas.addHealthFlash(damageAttack);
						if (LevelManager.hero.health <= 0) {
							if (LevelManager.hero.state != 5)
								LevelManager.hero.setState((byte) 5);
						} else {
							LevelManager.hero.startHurt(6, false);
						}
						setActive(false);
						return;
					}
					if (isWallRight((byte) 1)) {
						setActive(false);
						return;
					}
				}
			}
			// The projectile then rises verticalStep pixels. hitsCeiling only blocks controllable
			// creatures.
			for (int step = 0; step < verticalStep; step++) {
				moveVertical(-1);
				if (hitsCeiling()) {
					setActive(false);
					return;
				}
			}
			break;
		case 105:
			// For the first three frames it moves at a quarter of its speeds, then at full speed,
			// always to the right and upward. For kind 16 that is 4 right and 5 up, then 16 and
			// 20. It deactivates once its screen y goes above 0.
			if (frame > 2) {
				moveHorizontal(moveSpeed);
				moveVertical(-verticalStep);
			} else {
				moveHorizontal(moveSpeed / 4);
				moveVertical(-(verticalStep / 4));
			}
			if (LevelManager.offsetFromCameraY(posY) < 0) {
				setActive(false);
			}
			break;
		case 106:
			LevelManager.touchHero(this, true, false);
			// States 106 and 107 step their own animation and are skipped by the shared advance
			// below. 106 holds the last frame, while 107 returns to idle.
			if (!isLastFrame()) {
				advanceAnimation();
			}
			break;
		case 107:
			LevelManager.touchHero(this, true, false);
			if (!isLastFrame()) {
				advanceAnimation();
			} else {
				changeState((byte) 0);
			}
			break;
		case 108:
			LevelManager.touchHero(this, true, true);
			// A short strike that hits the hero each tick and ends after 6 ticks.
			if (stepCount > 6) {
				setActive(false);
			}
			break;
		case 109:
			LevelManager.touchHero(this, true, true);
			moveForward();
			// The projectile deactivates once it is more than one canvas width across from the
			// hero.
			if (LevelManager.distanceXTo(LevelManager.hero, this) > GameCanvas2.canvasWidth) {
				setActive(false);
			}
			break;
		case 110:
			LevelManager.touchHero(this, true, true);
			moveForward();
			moveVertical(-verticalStep);
			if (LevelManager.distanceXTo(LevelManager.hero, this) > GameCanvas2.canvasWidth) {
				setActive(false);
			}
			break;
		}
		// Kinds and states listed here step their frames themselves. All others advance once per
		// tick here.
		if (
				type != 12 && 
				type != 17 &&
				type != 18 &&
				type != 19 &&
				type != 25 &&
				type != 24 &&
				!(type == 13 && state == 22) &&
				state != 23 &&
				state != 106 &&
				state != 107) {
			advanceAnimation();
		}
		switch (type) {
		case 2:
		case 14: {
			// Kinds 2 and 14 despawn beyond 240 pixels across or 320 pixels down from the hero.
			if (
					LevelManager.distanceXTo(LevelManager.hero, this) > 240 ||
					LevelManager.distanceYTo(LevelManager.hero, this) > 320)
				setActive(false);
			break;
		}
		}
		if (gravity) {
			if (jumpable) {
				// Falling: the creature enters state 6, falls verticalSpeed pixels and then speeds
				// up. The jump itself is handled by applyPhysics.
				if (!jumping && !hitsGround()) {
					if (state != 6)
						changeState((byte) 6);
					if (getAnimation() != 0)
						this.setAnimation(0);
					moveVertical(verticalSpeed);
					updateVertical();
				}
			}
		} else {
			switch (type) {
			case 15:
				// This pairs with state 0 turning gravity off. Kind 15 falls only after leaving
				// idle.
				if (state != 0 && !gravity) {
					gravity = true;
				}
				break;
			}
		}
		// Counted last, so every timer above sees the number of ticks already spent in the current
		// state.
		if (type != 12)
			stepCount++;
	}

	public final boolean isLastFrame() {
		// A frame counter past the end returns false, so callers that test this may miss the end.
		if (frame + 1 == getFrameCount()) {
			return true;
		} else {
			return false;
		}
	}

	private void advanceAnimation() {
		if (GameCanvas.verifyHash2()) {
			return;
		}
		// Frame 0 is always shown for the first tick of a state. Single-frame sprites never
		// advance.
		if (getFrameCount() > 1 && stepCount > 0) {
			// Wraps back to 0 before stepping, so a non-looping animation restarts after its last
			// frame.
			if (isLastFrame() || getFrameCount() < frame)
				frame = 0;
			// Looping sprites advance through Sprite.update() and leave frame unchanged.
			if (isLooping()) {
				this.update();
			} else {
				advanceFrame();
				frame++;
			}
		}
	}

	private void moveForward() {
		if (this.isFlipped()) {
			moveHorizontal(-moveSpeed);
		} else {
			moveHorizontal(moveSpeed);
		}
	}

	/**
	 * Each pixel is checked with isBlockedDirection. A blocked pixel is skipped and later pixels
	 * are still tried, unless the kind's reaction returns. Kinds 15 and 20 stop the move, kinds 14
	 * and 29 deactivate, and kind 25 enters state 21.
	 */
	private void moveHorizontal(int distance) {
		if (GameCanvas.verifyHash13()) {
			return;
		}
		if (movable) {
			if (distance < 0) {
				for (int step = 0; step < -distance; step++) {
					if (!isBlockedDirection("LEFT")) {
						posX--;
						this.updateScreenPosition();
					} else {
						switch (type) {
						case 14:
							setActive(false);
							break;
						case 15:
							changeState((byte) 0);
							return;
						case 20:
							setFlipped(!isFlipped());
							return;
						case 25:
							changeState((byte) 21);
							break;
						case 29:
							setActive(false);
							break;
						}
					}
				}
			}
			if (distance > 0) {
				for (int step = 0; step < distance; step++) {
					if (!isBlockedDirection("RIGHT")) {
						posX++;
						this.updateScreenPosition();
					} else {
						switch (type) {
						case 14:
							setActive(false);
							break;
						case 15:
							changeState((byte) 0);
							return;
						case 20:
							setFlipped(!isFlipped());
							return;
						case 25:
							changeState((byte) 21);
							break;
						case 29:
							setActive(false);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Moves one pixel at a time. A ceiling sends kind 15 to idle with gravity off. Ground lands
	 * kinds 15 and 30 the same way, unless they are already in state 0. Other kinds just skip
	 * blocked pixels.
	 */
	private void moveVertical(int distance) {
		if (GameCanvas.verifyHash13()) {
			return;
		}
		if (movable) {
			if (distance < 0) {
				for (int step = 0; step < -distance; step++) {
					if (!hitsCeiling()) {
						posY--;
						this.updateScreenPosition();
					} else {
						switch (type) {
						case 15:
							jumping = false;
							changeState((byte) 0);
							gravity = false;
							return;
						}
					}
				}
			}
			if (distance > 0) {
				for (int step = 0; step < distance; step++) {
					if (!hitsGround()) {
						posY++;
						this.updateScreenPosition();
					} else {
						switch (type) {
						case 15:
						case 30:
							if (state != 0) {
								changeState((byte) 0);
								gravity = false;
							}
							return;
						}
					}
				}
			}
		}
	}

	private boolean hitsTile(byte tileFlag) {
		// Columns run from the left edge of the hit box to its right edge. The row is taken at
		// posY, so posY is the bottom edge. For example, posX 50, hitOffsetX 10 and hitWidth 20
		// test columns 1 and 2.
		int leftCol = (posX - hitOffsetX) / 24;
		int rightCol = (posX + hitWidth - 1) / 24;
		int row = (posY) / 24;
		// Any position below the last map row counts as a hit, so creatures cannot fall out of the
		// map.
		if (row >= LevelManager.map.getRows())
			return true;
		for (int col = leftCol; col <= rightCol; col++) {
			if (LevelManager.map.isBlocked((byte) 0, tileFlag, col, row)) {
				switch (tileFlag) {
				case 1:
					return true;
				case 32:
					// only the top two pixels of the tile count
					if ( (posY - row * 24) < 0 + 2) {
						return true;
					}
					break;
				}
				
			}
		}
		
		return false;
	}

	private boolean hitsObjectLeft() {
		if (LevelManager.boulderCount > 0) {
			// An active, idle boulder blocks the move when its box reaches to one pixel left of
			// this creature and overlaps it vertically.
			for (int c = 0; c < LevelManager.boulders.length; c++) {
				if (
						LevelManager.boulders[c].isActive() &&
						LevelManager.boulders[c].state == 0
						) {
					if(LevelManager.boulders[c].boundLeft <= boundRight && LevelManager.boulders[c].boundRight >= boundLeft - 1)
	                     if(LevelManager.boulders[c].boundTop <= boundBottom && LevelManager.boulders[c].boundBottom >= boundTop)
	                     return true;  
					// At the last active, idle slot the boulder loop ends and the NPCs are tested.
					if (c == LevelManager.boulders.length - 1) {
						break;
					}
				}
			}
		}
		if (LevelManager.npcCount > 0) {
			for (int c = 0; c < LevelManager.npcs.length; c++) {
				if (
						LevelManager.npcs[c].isActive() &&
						LevelManager.npcs[c].state == 0 &&
						LevelManager.npcs[c].controllable
						) {
					if(LevelManager.npcs[c].boundLeft <= boundRight && LevelManager.npcs[c].boundRight >= boundLeft - 1)
	                     if(LevelManager.npcs[c].boundTop <= boundBottom && LevelManager.npcs[c].boundBottom >= boundTop)
	                     return true;  
					if (c == LevelManager.npcs.length - 1) {
						return false;
					}
				}
			}
		}
		return false;
	}

	private boolean hitsObjectRight() {
		if (LevelManager.boulderCount > 0) {
			for (int c = 0; c < LevelManager.boulders.length; c++) {
				if (
						LevelManager.boulders[c].isActive() &&
						LevelManager.boulders[c].state == 0
						) {
					// The mirror of hitsObjectLeft: the box is widened one pixel to the right.
					if(LevelManager.boulders[c].boundLeft <= boundRight + 1 && LevelManager.boulders[c].boundRight >= boundLeft)
	                     if(LevelManager.boulders[c].boundTop <= boundBottom && LevelManager.boulders[c].boundBottom >= boundTop)
	                     return true;  
					if (c == LevelManager.boulders.length - 1) {
						break;
					}
				}
			}
		}
		if (LevelManager.npcCount > 0) {
			for (int c = 0; c < LevelManager.npcs.length; c++) {
				if (
						LevelManager.npcs[c].isActive() &&
						LevelManager.npcs[c].state == 0 &&
						LevelManager.npcs[c].controllable
						) {
					if(LevelManager.npcs[c].boundLeft <= boundRight + 1 && LevelManager.npcs[c].boundRight >= boundLeft)
	                     if(LevelManager.npcs[c].boundTop <= boundBottom && LevelManager.npcs[c].boundBottom >= boundTop)
	                     return true;  
					if (c == LevelManager.npcs.length - 1) {
						return false;
					}
				}
			}
		}
		return false;
	}

	private boolean isBlockedDirection(String side) {
		// Non-controllable creatures are never blocked here, so their horizontal moves ignore
		// walls and objects.
		if (controllable) {
			// These compare references, not text, so only the literal strings passed by moveHorizontal
			// match.
			if (side == "LEFT") {
				if (isWallLeft((byte) 1)) {
					return true;
				}
				if (hitsObjectLeft())
					return true;
			}
			if (side == "RIGHT") {
				if (isWallRight((byte) 1)) {
					return true;
				}
				if (hitsObjectRight())
					return true;
			}
		}
		return false;
	}

	private boolean isWallLeft(byte id) {
		// Tests the tile column one pixel left of the hit box, over every row from the box top to
		// posY - 1.
		int col = (posX - hitOffsetX - 1) / 24;
		int topRow = (posY - hitOffsetY) / 24;
		int bottomRow = (posY - 1) / 24;
		// Java division truncates toward 0, so x positions from -1 to -23 give column 0 and pass
		// this test. The check against 0 further down catches them.
		if (col < 0)
			return true;
		for (int row = topRow; row <= bottomRow; row++) {
			if (LevelManager.map.isBlocked((byte) 0, (byte) 1, col, row)) {
				return true;
			}
		}
		// The minX limit from setBounds counts as a wall.
		if (posX - 1 - hitOffsetX < minX)
			return true;
		if (posX - hitOffsetX - 1 < 0)
			return true;
		return false;
	}

	private boolean isWallRight(byte id) {
		// Tests the column at posX + hitWidth + 1 over the same rows as isWallLeft. The maxX limit
		// is checked first.
		int col = (posX + hitWidth + 1) / 24;
		int topRow = (posY - hitOffsetY) / 24; 
		int bottomRow = (posY - 1) / 24; 
		if (posX + 1 + hitWidth > maxX)
			return true;
		for (int row = topRow; row <= bottomRow; row++) {
			if (LevelManager.map.isBlocked((byte) 0, (byte) 1, col, row)) {
				return true;
			}
		}
		return false;
	}

	private boolean hitsGround() {
		// Creatures without gravity never report ground, so moves downward are blocked only by the
		// map's last row.
		if (gravity) {
			if (solid) {
				if (hitsTile((byte) 1)) {
					return true;
				}
			}
			if (checkPlatforms) {
				if (type != 15) {
					// Platform tiles stop a fall only in their top two pixels, so a creature
					// deeper inside one keeps falling.
					if (hitsTile((byte) 32)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean hitsCeiling() {
		if (controllable) {
			int leftCol = (posX - hitOffsetX) / 24;
			int rightCol = (posX + hitWidth - 1) / 24;
			// Tests the row just above the top of the hit box. A row above the map counts as
			// blocked.
			int row = (posY - (hitOffsetY + 1)) / 24;
			boolean blocked = false;
			if (row < 0) {
				blocked = true;
			} else {
				for (int col = leftCol; col <= rightCol; col++) {
					if (LevelManager.map.isBlocked((byte) 0, (byte) 1, col, row)) {
						blocked = true;
						break;
					}
				}
			}
			if (blocked) {
				return true;
			}
		}
		return false;
	}

	private void tickBlink() {
		// When GameCanvas.verifyHash13() returns true, visibility does not change.
		if (GameCanvas.verifyHash13()) {
			return;
		}
		if (blinkEnabled) {
			tickCount++;
			// blink every third tick
			if (tickCount > 2) {
				if (this.isVisible()) {
					setVisible(false);
				} else {
					setVisible(true);
				}
				tickCount = 0;
			}
		}
	}

	/**
	 * Returns the shared flags and speeds to their defaults and drops the sprite sheet, including
	 * movable, which initFromType leaves alone. State, frame, position, type, damage, knockback
	 * and animation indices keep their values.
	 */
	public final void resetState() {
		sheet = null;
		movable = true;
		gravity = true;
		solid = true;
		checkPlatforms = true;
		controllable = true;
		hitsActors = true;
		jumpable = true;
		jumping = false;
		defeated = false;
		stunned = false;
		setHitOffsets(0, 0, 0, 0);
		blinkEnabled = true;
		speedCap = 0;
		jumpSpeed = 0;
		tickCount = 0;
		moveSpeed = 0;
		verticalStep = 0;
	}

}
