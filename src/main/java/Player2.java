/**
 * Runs one level actor as a numbered state machine. setKind, or resetState, loads per-kind stats,
 * hitbox offsets and animation slots; setState performs a new state's entry actions;
 * updatePhysics, called once per tick, steps the animation, runs the wake-up and LevelManager AI
 * hooks, does the current state's work and then applies gravity. Movement goes one pixel at a
 * time, tested against 24-pixel map tiles, the movement limits, boulders and NPC boxes, with
 * updateScreenPosition following every step. stepCount, cleared by most setState calls and raised
 * at the end of each updatePhysics, times the states. The code also moves LevelManager.hero, orb,
 * gem, key and effect sprites directly.
 */
public final class Player2 extends Sprite {

    /**
     * Either 0 or 1 after setKind. A value of 1 marks the actors that scale with difficulty, load
     * idleDelay and walkDelay, take the kind-1 branch of state 6, and turn at ledges when moveMode
     * is 1. The default case of setKind leaves the earlier value in place.
     */
    public byte kind;
    private boolean deathCounted;
    /**
     * Frame numbers on which a melee state calls LevelManager.hitActors, read in states 11 and 12.
     * For type 0 in state 11, hitValues holds at the same index the value passed with that hit, so
     * both arrays must be the same length there.
     */
    private int[] hitFrames;
    private int[] hitValues;
    /**
     * Current combo step, from 1 to subStateCount. State 11 picks its swing from it and advances
     * it when the swing ends. Outside state 11 it falls back to 1 once comboTimer reaches
     * comboTimeout.
     */
    public byte subState;
    /**
     * Ticks spent outside state 11 since the last swing ended. On reaching comboTimeout, which is
     * 6 ticks, the combo starts again from step 1.
     */
    private byte comboTimer;
    private byte comboTimeout = (byte) 6;
    /**
     * Highest combo step before subState wraps back to 1. A value of 0 or 1 keeps every swing at
     * step 1.
     */
    public int subStateCount;
    /**
     * Horizontal spread of the paired pops in the kind-10 landing sequence. It grows by 15 per
     * pair and every setState call clears it.
     */
    private int effectOffset;
    /**
     * These flags choose which supports isGrounded and hasCeilingAbove consult: solid tiles and
     * solid NPCs, one-way tiles (flag 32) and jumpable NPCs, the ceiling row, the gem sprite, and
     * boulders. setKind turns checkBoulders on only for kind 0, and neither setKind nor resetState
     * turns it off.
     */
    private boolean checkSolid;
    private boolean checkPlatforms;
    /**
     * When false, a jump request returns to state 0, the gravity step at the end of updatePhysics
     * is skipped, and state 31 does not lift the actor.
     */
    private boolean aiEnabled;
    private boolean checkCeiling;
    private boolean checkGem;
    private boolean checkBoulders;
    /**
     * When false, moveHorizontal and moveVertical do nothing, but pushHorizontal ignores it. The
     * kind-4 grab and charge clear it on LevelManager.hero and set it again when they end.
     */
    private boolean canMove;
    public boolean hitFlag;
    /**
     * Checked before the type-0 hazard damage. Action-state entries clear it, and the action code
     * or the type-0 invulnerability timer in updatePhysics sets it again.
     */
    public boolean vulnerable;
    /**
     * slidesWhenHurt makes the default state 8 slide the actor 3 pixels a tick. slideLimited
     * restricts that slide to the first slideTicks ticks of the state.
     */
    public boolean slidesWhenHurt;
    private boolean slideLimited;
    private byte slideTicks;
    /**
     * Counts type-0 ticks spent not vulnerable outside states 8 and 15 to 19. On the 11th such
     * tick the actor becomes vulnerable and visible again.
     */
    private int invulnerableTicks;
    /**
     * Set by the wake-up check in updatePhysics for the walker kinds 1, 5 to 9 and 13. Kinds 4, 10
     * and 12 run their AI only once it is true, and this class never sets it for them.
     */
    public boolean awake;
    /**
     * Set by markFinished. It stops both the wake-up check and LevelManager.updateEnemyAi for the
     * walker kinds, and nothing in this class clears it again.
     */
    private boolean finished;
    /**
     * Only the value 1 is tested. Together with kind 1, it makes isBlockedDirection turn a walking
     * actor around at a ledge.
     */
    private byte moveMode;
    /**
     * For kind-1 actors, entering state 0 loads idleDelay here and clears decisionCounter, and
     * entering state 1 loads walkDelay.
     */
    public int decisionDelay;
    public int decisionCounter;
    /**
     * Distances and chance values set per kind by setKind. This class only stores them; after
     * setKind, the chances from walkChance onward hold running totals.
     */
    public int lungeRange;
    public int attackRange;
    public int leapRange;
    private int idleDelay;
    private int walkDelay;
    public int idleChance;
    public int walkChance;
    public int attackChance;
    public int leapChance;
    public int spareChanceA;
    private int spareChanceB;
    private int spareChanceC;
    private int spareChanceD;
    public int faceChance;
    /**
     * Animation indices into the sheet that loadDefinition loads, chosen per kind in setKind.
     * Several kinds reuse one index for many slots, and states 23 and 24 rewrite the type-0 jump
     * slots.
     */
    private byte animStand;
    private byte animRun;
    private byte animJump;
    private byte animPeak;
    private byte animFall;
    private byte animLand;
    private byte animHurt;
    private byte animDie;
    private byte animEnter;
    private byte animExit;
    private byte animBlock;
    private byte animDead;
    private byte animSwing1;
    private byte animSwing2;
    private byte animSwing3;
    private byte animSwing4;
    private byte animCast1;
    private byte animCast2;
    private byte animCast3;
    private byte animCast4;
    private byte animCast5;
    private byte animPrepare;
    private byte animSpecial;
    private byte animSpawn;
    private byte animRelease;
    private byte animAltWait;
    private byte animAltStart;
    /**
     * Latched direction requests. updateAirborne steers with them just like the pressed keys, and
     * in state 0 updatePhysics turns them into a walk through setFacing. Entering state 8 clears
     * them for type 0.
     */
    public boolean leftTriggered;
    public boolean rightTriggered;
    /**
     * Horizontal pixels per tick while airborne or hurt, with negative meaning left. Entering
     * state 0 zeroes it, and canStandOn zeroes it at the bottom map row.
     */
    private int moveDirection;
    public boolean stateFlag;
    /**
     * For type 0, blocks a second mid-air jump until the next state 0 entry clears it.
     */
    public boolean attackLocked;
    /**
     * canBlink lets tickBlink toggle visibility, and blinkCounter counts the calls between
     * toggles.
     */
    private boolean canBlink;
    private int blinkCounter;
    /**
     * When false, the gravity step at the end of updatePhysics is skipped, so the actor hangs in
     * the air unless its state moves it.
     */
    public boolean canAct;
    /**
     * Largest downward speed, in pixels per tick, that the falling curves reach.
     */
    private int speedCap;
    /**
     * True while moving up. updateAirborne lifts the actor by verticalSpeed only then, and the
     * gravity step only runs while it is false.
     */
    private boolean rising;
    private int jumpSpeed;
    private int verticalSpeed;
    /**
     * Selects state 2 instead of state 1 in setFacing, and stops state 2 from counting pauseTimer.
     * Entering any state other than 2 clears it.
     */
    public boolean dodgeFlag;
    public byte walkSpeed;
    /**
     * The per-tick knockback in state 31 is three times this value, for example 12 pixels for a
     * value of 4.
     */
    private byte knockbackSpeed;
    /**
     * Horizontal speed used to steer while airborne, and the speed setTurnDirection applies.
     */
    private byte airSpeed;
    public int health;
    public int energy;
    public int maxEnergy;
    public int maxHealth;
    public int armor;
    public int hurtCounter;
    public int attackPower;
    public int extraDamage;
    // World position; Sprite keeps its own posX/posY, the screen position that
    // updateScreenPosition sets.
    public int posX;
    public int posY;
    /**
     * When true, this actor's death in state 5 does not decrement the TriggerManager counter.
     */
    public boolean placed;
    /**
     * Movement box in world pixels. isBlockedDirection enforces limitLeft and limitRight.
     */
    public int limitLeft;
    public int limitRight;
    public int limitTop;
    public int limitBottom;
    /**
     * A value of 0 places the sprite relative to the camera through the LevelManager offsets, and
     * 1 copies the world position unchanged. Other values leave the sprite where it is.
     */
    public byte positionMode;
    public boolean leftPressed = false;
    public boolean rightPressed = false;
    /**
     * Countdown for the default state 8, loaded by startHurt. That state ends on the tick the
     * countdown reaches exactly 0.
     */
    private int hurtTimer;
    // Frames counted in the states that isAnimationDone names; the sprite steps its own frame.
    private int frameIndex;
    public byte type;
    /**
     * Current state number. prevState keeps the state before the last setState call and steers
     * several entry actions.
     */
    public byte state;
    public byte prevState;
    /**
     * Set by most action-state entries and by some per-tick code, and cleared by the state 0
     * entry. Kinds 4, 10 and 12 call their AI only while it is false.
     */
    public boolean stateChanged;
    /**
     * Slot in LevelManager.effects claimed on entering state 97. State 97 moves that effect each
     * tick, and leaving the state deactivates it.
     */
    private int spawnIndex;
    /**
     * Raised by addActionTime and cleared on entering state 0. For kind 10, a hit that lands after
     * the timer exceeds actionLimit turns into a counter attack.
     */
    private int actionTimer;
    private int actionLimit;
    /**
     * When true, death goes through state 31, a launch followed by a rest, instead of going
     * straight to state 5.
     */
    public boolean hasJumpTrigger;
    /**
     * Makes the kind-4 action 1 spawn its key sprite only once and then wait for that sprite's
     * last frame.
     */
    private boolean waitingForDoor = false;
    /**
     * Ticks that state 2 waits before stepping its animation, counted only while dodgeFlag is
     * false.
     */
    private int pauseTimer;
    /**
     * Last heading passed to setFacing: 0 for none, 3 to turn and face left, 4 to turn and face
     * right.
     */
    public byte heading;

    /**
     * Restores the movement, support and combat flags and zeroes the stats and timers. Unlike
     * setKind, it keeps type, kind, the animation slots, the chances, knockbackSpeed, airSpeed,
     * moveMode, the limits and deathCounted. It also sets sheet to null.
     */
    public final void resetState() {
        placed = false;
        sheet = null;
        canMove = true;
        aiEnabled = true;
        checkSolid = true;
        checkPlatforms = true;
        checkCeiling = true;
        checkGem = true;
        canAct = true;
        rising = false;
        leftTriggered = false;
        rightTriggered = false;
        setHitOffsets(0, 0, 0, 0);
        dodgeFlag = false;
        awake = false;
        stateFlag = false;
        attackLocked = false;
        hitFlag = false;
        vulnerable = true;
        slidesWhenHurt = true;
        slideLimited = true;
        slideTicks = 0;
        canBlink = true;
        subState = 1;
        speedCap = 0;
        jumpSpeed = 0;
        blinkCounter = 0;
        walkSpeed = 0;
        health = 0;
        armor = 0;
        maxHealth = 0;
        hurtCounter = 0;
        actionTimer = 0;
        actionLimit = 0;
        hasJumpTrigger = false;
        decisionCounter = 0;
        decisionDelay = 0;
    }

    // Configures stats and animation slots for the given actor kind.
    public final void setKind(byte newKind) {
        // The assignments before the switch give every kind the same baseline, so each case only
        // has to set what differs.
        deathCounted = false;
        placed = false;
        canMove = true;
        aiEnabled = true;
        checkSolid = true;
        checkPlatforms = true;
        checkCeiling = true;
        checkGem = true;
        canAct = true;
        rising = false;
        leftTriggered = false;
        rightTriggered = false;
        // type holds the raw kind number. Every later per-kind switch in this class branches on it.
        // kind only separates kind-1 actors, which are scaled by difficulty and use idleDelay and
        // walkDelay, from the others.
        type = newKind;
        setHitOffsets(0, 0, 0, 0);
        dodgeFlag = false;
        awake = false;
        stateFlag = false;
        attackLocked = false;
        hitFlag = false;
        vulnerable = true;
        slidesWhenHurt = true;
        slideLimited = true;
        slideTicks = 0;
        canBlink = true;
        subState = 1;
        speedCap = 0;
        jumpSpeed = 0;
        blinkCounter = 0;
        walkSpeed = 0;
        knockbackSpeed = 0;
        airSpeed = 0;
        health = 0;
        armor = 0;
        maxHealth = 0;
        hurtCounter = 0;
        actionTimer = 0;
        actionLimit = 0;
        hasJumpTrigger = false;
        decisionCounter = 0;
        decisionDelay = 0;
        moveMode = 1;
        // The default movement box is the whole map. isBlockedDirection refuses any pixel step
        // that would leave it.
        setLimits(0, LevelManager.map.getPixelWidth(), 0, LevelManager.map.getPixelHeight());
        // Each case loads a sheet from GameCanvas.spriteSheets and fills in the stats and
        // animation slots. A kind without a case keeps the baseline above, plus the sheet, kind
        // and per-kind values the object already held.
        switch (newKind) {
            case 0:
                checkBoulders = true;
                kind = 0;
                loadDefinition(GameCanvas.spriteSheets[0]);
                speedCap = GameData.heroSpeedCap;
                jumpSpeed = GameData.heroJumpSpeed;
                animStand = 0;
                animRun = 1;
                animJump = 2;
                animPeak = 3;
                animFall = 4;
                animLand = 5;
                animHurt = 6;
                animDie = 8;
                animSwing1 = 9;
                animSwing2 = 10;
                animSwing3 = 11;
                animSwing4 = 16;
                animPrepare = 12;
                animCast1 = 7;
                animCast2 = 0;
                animCast3 = 18;
                animCast4 = 7;
                animEnter = 13;
                animExit = 14;
                animBlock = 17;
                animDead = 17;
                animSpawn = 15;
                // Kind 0 takes its combo length, speeds and jump from GameCanvas and GameData
                // instead of constants.
                subStateCount = (byte) GameCanvas.comboSteps;
                setHitOffsets(7, 7, 36, 0);
                // Kind 0 leaves health at 0 here. Entering state 0 with health at or below 0 sends
                // an actor into its death states, so health must be set before kind 0 first enters
                // state 0.
                maxHealth = 0;
                health = 0;
                hurtCounter = 0;
                armor = 0;
                walkSpeed = (byte) GameData.heroWalkSpeed;
                airSpeed = (byte) GameData.heroAirSpeed;
                attackPower = 30;
                extraDamage = 0;
                break;
            case 1:
                slidesWhenHurt = true;
                slideLimited = true;
                slideTicks = 3;
                hasJumpTrigger = false;
                // actionLimit is read only by the kind-10 counter in state 8. The other kinds just
                // store it.
                actionLimit = 60;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[9]);
                speedCap = 24;
                jumpSpeed = 25;

                animStand = 0;
                animRun = 3;
                animJump = 2;
                animPeak = 2;
                animFall = 2;
                animLand = 2;
                animHurt = 2;
                animDie = 2;
                animSwing1 = 1;

                subStateCount = 1;

                animAltWait = 0;

                setHitOffsets(14, 14, 37, 0);

                moveMode = 1;
                idleDelay = 10;
                walkDelay = 5;
                // These are the chance values before accumulation. On a fresh object the running
                // totals come out as 30, 70 and 100 for idle, walk and attack.
                idleChance = 30;
                walkChance = 40;
                attackChance = 30;
                lungeRange = 45;
                attackRange = 50;
                faceChance = 80;

                maxHealth = GameData.kind1Health;
                health = maxHealth;
                walkSpeed = 3;
                attackPower = GameData.kind1Attack;
                extraDamage = 0;
                break;
            case 2:
                // With AI off, a jump request returns straight to state 0, the gravity step is
                // skipped, and death plays animDie in place, even in mid-air.
                aiEnabled = false;
                kind = 0;
                loadDefinition(GameCanvas.spriteSheets[2]);
                setHitOffsets(5, 5, 25, 0);
                vulnerable = false;
                speedCap = 24;
                jumpSpeed = 22;
                animStand = 5;
                animRun = 0;
                animJump = 1;
                animPeak = 1;
                animFall = 1;
                animLand = 1;
                animHurt = 1;
                animDie = 2;
                // With a count of 0, the first finished swing moves subState from 1 to 2. That
                // exceeds 0, so subState wraps back to 1.
                subStateCount = 0;
                animEnter = 3;
                animExit = 4;
                animBlock = 8;
                walkSpeed = 2;
                maxHealth = 10;
                health = 10;
                break;
            case 3:
                slidesWhenHurt = false;
                slideLimited = false;
                slideTicks = 0;
                // canBlink false keeps tickBlink from toggling visibility. Only type 0 ever
                // regains canBlink, so this kind stays steady.
                canBlink = false;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[1]);
                speedCap = 4;
                jumpSpeed = 20;
                animStand = 0;
                animHurt = 0;
                animDie = 0;
                animEnter = 0;
                animSwing1 = 2;
                subStateCount = 1;
                animJump = 0;
                animPeak = 0;
                animFall = 0;
                animLand = 0;
                setHitOffsets(8, 7, 40, 0);
                // The difficulty scaling below multiplies before it divides, so 1000000 times the
                // difficulty must fit in an int. That holds for difficulty up to 2147, and at 100
                // the value stays 1000000.
                maxHealth = 1000000;
                health = maxHealth;
                break;
            case 4:
                slidesWhenHurt = true;
                slideLimited = true;
                slideTicks = 3;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[4]);
                speedCap = 24;
                jumpSpeed = 12;

                animStand = 2;
                animHurt = 1;
                animDie = 14;
                animEnter = 14;
                animSwing1 = 20;

                subStateCount = 1;
                animSpecial = 5;
                animCast1 = 8;
                animCast2 = 11;
                animCast3 = 9;

                animRelease = 3;
                animAltWait = 4;
                // This overrides the animDie value of 14 set a few lines above, so the value
                // that takes effect is 4.
                animDie = 4;
                animExit = 6;
                animBlock = 7;

                setHitOffsets(11, 13, 50, 0);

                idleDelay = 10;
                walkDelay = 5;

                maxHealth = GameData.kind4Health;
                health = maxHealth;
                // walkSpeed 20 is the per-tick charge distance in the kind-4 action 3. It also
                // sets that charge's closing step-back distances of 20, 10 and 5 pixels.
                walkSpeed = 20;
                knockbackSpeed = 5;
                attackPower = GameData.kind4Attack;
                break;
            case 5:
                slidesWhenHurt = true;
                slideLimited = true;
                slideTicks = 3;
                // hasJumpTrigger makes kinds 5 to 8 and 10 die through the launch of state 31
                // instead of going straight to state 5.
                hasJumpTrigger = true;
                actionLimit = 70;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[11]);
                speedCap = 24;
                jumpSpeed = 25;
                animStand = 0;
                animHurt = 1;
                animRun = 2;
                animDie = 8;
                animPrepare = 6;
                animSwing1 = 3;
                subStateCount = 1;
                animJump = 4;
                animPeak = 5;
                animFall = 7;
                animLand = 0;
                animRelease = 8;
                animAltWait = 9;
                animAltStart = 10;
                // This second assignment wins over the earlier animDie = 8.
                animDie = 9;
                setHitOffsets(6, 3, 30, 0);
                idleDelay = 5;
                walkDelay = 4;
                idleChance = 50;
                walkChance = 15;
                attackChance = 20;
                leapChance = 15;
                lungeRange = 170;
                attackRange = 170;
                leapRange = 60;
                faceChance = 65;
                maxHealth = GameData.kind5Health;
                health = maxHealth;
                walkSpeed = 4;
                knockbackSpeed = 4;
                airSpeed = 8;
                attackPower = GameData.kind5Attack;
                extraDamage = 0;
                break;
            case 6:
                slidesWhenHurt = true;
                slideLimited = true;
                slideTicks = 3;
                hasJumpTrigger = true;
                actionLimit = 70;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[12]);
                speedCap = 24;
                jumpSpeed = 25;
                animStand = 0;
                animHurt = 1;
                animRun = 2;
                animDie = 8;
                animPrepare = 6;
                animSwing1 = 3;
                subStateCount = 1;
                animJump = 4;
                animPeak = 5;
                animFall = 7;
                animLand = 0;
                animRelease = 8;
                animAltWait = 9;
                animAltStart = 10;
                animDie = 9;
                setHitOffsets(6, 3, 30, 0);
                idleDelay = 5;
                walkDelay = 4;
                idleChance = 50;
                walkChance = 15;
                attackChance = 20;
                leapChance = 15;
                lungeRange = 170;
                attackRange = 170;
                leapRange = 60;
                faceChance = 65;
                maxHealth = GameData.kind6Health;
                health = maxHealth;
                walkSpeed = 4;
                knockbackSpeed = 4;
                airSpeed = 8;
                attackPower = GameData.kind6Attack;
                extraDamage = 0;
                break;
            case 7:
                slidesWhenHurt = true;
                slideLimited = true;
                slideTicks = 3;
                hasJumpTrigger = true;
                actionLimit = 70;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[7]);
                speedCap = 24;
                jumpSpeed = 25;
                animStand = 0;
                animHurt = 1;
                animRun = 2;
                animDie = 8;
                animPrepare = 6;
                animSwing1 = 3;
                subStateCount = 1;
                animJump = 0;
                animPeak = 0;
                animFall = 0;
                animLand = 0;
                animRelease = 4;
                animAltWait = 5;
                animAltStart = 6;
                animDie = 5;
                setHitOffsets(8, 8, 37, 0);
                idleDelay = 4;
                walkDelay = 4;
                idleChance = 35;
                walkChance = 40;
                attackChance = 30;
                lungeRange = 32;
                attackRange = 35;
                faceChance = 80;
                maxHealth = GameData.kind7Health;
                health = maxHealth;
                walkSpeed = 4;
                knockbackSpeed = 4;
                airSpeed = 4;
                attackPower = GameData.kind7Attack;
                extraDamage = 0;
                break;
            case 8:
                slidesWhenHurt = true;
                slideLimited = true;
                slideTicks = 3;
                hasJumpTrigger = true;
                actionLimit = 70;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[8]);
                speedCap = 24;
                jumpSpeed = 25;
                animStand = 0;
                animHurt = 1;
                animRun = 2;
                animDie = 8;
                animPrepare = 6;
                animSwing1 = 3;
                subStateCount = 1;
                animJump = 0;
                animPeak = 0;
                animFall = 0;
                animLand = 0;
                animRelease = 4;
                animAltWait = 5;
                animAltStart = 6;
                animDie = 5;
                setHitOffsets(8, 8, 37, 0);
                idleDelay = 4;
                walkDelay = 4;
                idleChance = 35;
                walkChance = 40;
                attackChance = 30;
                lungeRange = 40;
                attackRange = 45;
                faceChance = 80;
                maxHealth = GameData.kind8Health;
                health = maxHealth;
                walkSpeed = 4;
                knockbackSpeed = 4;
                airSpeed = 4;
                attackPower = GameData.kind8Attack;
                extraDamage = 0;
                break;
            case 9:
                slidesWhenHurt = true;
                slideLimited = true;
                slideTicks = 3;
                hasJumpTrigger = false;
                actionLimit = 60;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[10]);
                speedCap = 24;
                jumpSpeed = 25;

                animStand = 0;
                animRun = 3;
                animJump = 2;
                animPeak = 2;
                animFall = 2;
                animLand = 2;
                animHurt = 2;
                animDie = 2;
                animSwing1 = 1;

                subStateCount = 1;

                animEnter = 4;
                animAltWait = 0;

                setHitOffsets(18, 14, 37, 0);

                moveMode = 1;
                idleDelay = 10;
                walkDelay = 5;
                idleChance = 55;
                walkChance = 15;
                attackChance = 30;
                lungeRange = 100;
                attackRange = 150;
                faceChance = 65;

                maxHealth = GameData.kind9Health;
                health = maxHealth;
                walkSpeed = 3;
                attackPower = GameData.kind9Attack;
                extraDamage = 0;
                break;
            case 10:
                // Kind 10 ignores the gem and one-way supports, so isGrounded counts only solid
                // tiles, solid NPCs and, when checkBoulders is on, boulders.
                checkGem = false;
                slidesWhenHurt = true;
                slideLimited = true;
                slideTicks = 3;
                canBlink = false;
                checkPlatforms = false;
                hasJumpTrigger = true;
                actionLimit = 150;
                rising = false;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[5]);
                speedCap = 24;
                jumpSpeed = 12;
                animStand = 0;
                animRun = 1;
                animHurt = 2;
                animDie = 12;
                animCast1 = 8;
                animCast2 = 14;
                animCast3 = 16;
                animCast4 = 1;
                animCast5 = 3;
                animJump = 9;
                animPeak = 9;
                animFall = 9;
                animLand = 10;
                // -1 never matches an animation index, so the getAnimation() != animDead checks
                // always pass for this kind.
                animDead = -1;
                subStateCount = 0;
                animRelease = 11;
                animAltWait = 12;
                animAltStart = 5;
                setHitOffsets(6, 6, 30, 0);
                idleDelay = 5;
                walkDelay = 4;
                idleChance = 10;
                walkChance = 20;
                attackChance = 0;
                leapChance = 25;
                spareChanceA = 15;
                spareChanceB = 10;
                spareChanceC = 15;
                spareChanceD = 15;
                lungeRange = 50;
                attackRange = 50;
                leapRange = 50;
                maxHealth = GameData.kind10Health;
                health = maxHealth;
                walkSpeed = 15;
                knockbackSpeed = 6;
                attackPower = GameData.kind10Attack;
                extraDamage = 0;
                break;
            case 11:
                // Kind 11 only enters and leaves. States 21 and 22 step its animation, the end of
                // 21 leads to 23, and the end of 22 deactivates it.
                kind = 0;
                loadDefinition(GameCanvas.spriteSheets[3]);
                speedCap = 24;
                jumpSpeed = 25;
                vulnerable = false;
                animStand = 3;
                animBlock = 2;
                animEnter = 0;
                animExit = 1;
                setHitOffsets(6, 5, 22, 0);
                maxHealth = 100;
                health = maxHealth;
                walkSpeed = 4;
                knockbackSpeed = 4;
                airSpeed = 4;
                attackPower = 0;
                extraDamage = 0;
                break;
            case 12:
                // Kind 12 is never slid or pushed when hurt. startHurt returns at once for it, and
                // its state 8 only sinks it to the ground once its health is gone.
                slidesWhenHurt = false;
                slideLimited = false;
                slideTicks = 0;
                canBlink = false;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[6]);
                speedCap = 4;
                jumpSpeed = 20;
                animStand = 2;
                animCast1 = 3;
                animCast2 = 4;
                animCast3 = 5;
                animCast4 = 2;
                animCast5 = 4;
                animHurt = 2;
                animDie = 6;
                animEnter = 1;
                animExit = 0;
                animJump = 4;
                animPeak = 4;
                animFall = 4;
                animLand = 4;
                setHitOffsets(8, 7, 40, 0);
                maxHealth = GameData.kind12Health;
                health = maxHealth;
                break;
            case 13:
                slidesWhenHurt = false;
                slideLimited = false;
                slideTicks = 3;
                hasJumpTrigger = false;
                actionLimit = 60;
                kind = 1;
                loadDefinition(GameCanvas.spriteSheets[13]);
                speedCap = 24;
                jumpSpeed = 25;
                animStand = 0;
                animRun = 1;
                animJump = 0;
                animPeak = 0;
                animFall = 0;
                animLand = 0;
                animHurt = 0;
                animDie = 3;
                animSwing1 = 2;
                subStateCount = 1;
                setHitOffsets(8, 13, 44, 0);
                moveMode = 1;
                idleDelay = 5;
                walkDelay = 5;
                idleChance = 20;
                walkChance = 40;
                attackChance = 40;
                lungeRange = 35;
                attackRange = 75;
                faceChance = 65;
                // Kind 13 shares the kind-1 health and attack values from GameData.
                maxHealth = GameData.kind1Health;
                health = maxHealth;
                walkSpeed = 3;
                attackPower = GameData.kind1Attack;
                extraDamage = 0;
                break;
            default:
                break;
        }

        // Each threshold builds on the previous one.
        walkChance += idleChance;
        attackChance += walkChance;
        leapChance += attackChance;
        // For kind 10 on a fresh object, the chain gives 10, 30, 30, 55, 70, 80, 95 and 110 for
        // idle, walk, attack, leap and the four spare chances. Its zero attackChance leaves attack
        // equal to walk.
        spareChanceA += leapChance;
        spareChanceB += spareChanceA;
        spareChanceC += spareChanceB;
        spareChanceD += spareChanceC;

        // Only kind-1 actors scale with difficulty. Integer division truncates toward zero. With
        // difficulty 150, a health of 200 becomes 300. An attackPower of 30 at difficulty 50
        // becomes 15+30=45, so the attack power is always at least its base value when difficulty
        // is not negative.
        if (kind == 1) {
            maxHealth = maxHealth * LevelManager.map.difficulty / 100;
            health = maxHealth;
            attackPower = attackPower * LevelManager.map.difficulty / 100 + attackPower;
        }
    }

    /**
     * Stores the box without checking the order of its edges. isBlockedDirection compares the
     * hitbox against limitLeft and limitRight only.
     */
    public final void setLimits(int newLimitLeft, int newLimitRight, int newLimitTop, int newLimitBottom) {
        limitLeft = newLimitLeft;
        limitRight = newLimitRight;
        limitTop = newLimitTop;
        limitBottom = newLimitBottom;
    }

    /**
     * Switches the camera mode and resets the movement box to the full map, the same as the
     * default in setKind.
     */
    public final void resetLimits() {
        LevelManager.setCameraMode((byte) 1);
        limitLeft = 0;
        limitRight = LevelManager.map.getPixelWidth();
        limitTop = 0;
        limitBottom = LevelManager.map.getPixelHeight();
    }

    /**
     * Once finished is set, the walker kinds stop waking and stop running
     * LevelManager.updateEnemyAi. The argument is not read.
     */
    public final void markFinished(final boolean z) {
        finished = true;
    }

    /**
     * Must follow every change of posX or posY, which is why each pixel step calls it. When
     * GameCanvas.verifyHash3() returns true, nothing is updated.
     */
    public final void updateScreenPosition() {
        if (GameCanvas.verifyHash3()) {
            return;
        }
        switch (positionMode) {
            case 0:
                setPosition(
                        LevelManager.offsetFromCameraX(posX),
                        LevelManager.offsetFromCameraY(posY)
                );
                return;
            case 1:
                setPosition(posX, posY);
                break;
            default:
                break;
        }
    }

    /**
     * Turn 0 pushes left and turn 2 pushes right by airSpeed. Any other value keeps the
     * previous moveDirection. State 3 always starts afterwards.
     */
    public final void setTurnDirection(final byte turn) {
        switch (turn) {
            case 0:
                moveDirection = -airSpeed;
                break;
            case 2:
                moveDirection = airSpeed;
                break;
            default:
                break;
        }
        setState((byte) 3);
    }

    /**
     * Only starts the rise. updateAirborne applies the lift each tick, and the rise curves shrink
     * it.
     */
    private void startRise(final int speed) {
        rising = true;
        verticalSpeed = speed;
    }

    /**
     * Types 12 and 13 ignore hurts entirely. For other types, the default state 8 ends only when
     * hurtTimer counts down to exactly 0, so a ticks value of 0 or less keeps that state running.
     * Type 0 leaves state 8 through its animation instead.
     */
    public final void startHurt(final int ticks, final boolean hittable) {
        switch (type) {
            case 12:
                return;
            case 13:
                return;
            default:
                this.hurtTimer = ticks;
                invulnerableTicks = 0;
                vulnerable = hittable;
                setState((byte) 8);
                return;
        }
    }

    /**
     * Runs on each tick of states 3, 6 and 12 and of the type-0 state 8. Pressed or latched input
     * overrides moveDirection, then the horizontal step follows, then the rise. A falling actor is
     * moved by the gravity step at the end of updatePhysics, not here.
     */
    private void updateAirborne() {
        if (leftPressed || leftTriggered) {
            moveDirection = -airSpeed;
        }
        if (rightPressed || rightTriggered) {
            moveDirection = airSpeed;
        }
        // In state 8 the horizontal move is left to updateVerticalWhileHurt, so the actor does not
        // move twice in one tick.
        if (moveDirection != 0 && state != 8) {
            moveHorizontal(moveDirection);
        }
        if (rising) {
            moveVertical(-verticalSpeed, false);
            if (state != 8) {
                updateVertical();
                return;
            }
            updateVerticalWhileHurt();
        }
    }

    /**
     * While rising, the lift loses a third each tick, for example 24, 16, 11, 8, 6, 4, 3. At 3 or
     * below the actor starts to fall. While falling, the speed grows by a third up to speedCap:
     * from 4 it goes 5, 6, 8, 10, 13, 17, 22, then is capped at 24.
     */
    private void updateVertical() {
        if (rising) {
            verticalSpeed -= verticalSpeed / 3;
            // The peak pose starts once the lift drops under 10. State 12 keeps its attack
            // animation, and animDead keeps a dead pose.
            if (verticalSpeed < 10 && state != 12 && getAnimation() != animDead && getAnimation() != animPeak) {
                setAnimation(animPeak);
            }
            if (verticalSpeed <= 3) {
                rising = false;
                // At the top of the rise, kinds 5 and 6 go into state 12, and every other type
                // starts falling in state 6. Entering state 12 selects animPrepare, so the burst
                // check that follows sees that animation.
                if (type != 5 && type != 6) {
                    setState((byte) 6);
                } else {
                    setState((byte) 12);
                    if (getAnimation() == animPrepare) {
                        LevelManager.spawnBurst(this, 1);
                    }
                }
            }
            // The ceiling test runs after the apex test, so a bump overrides the state just
            // chosen. The fall then restarts from 4 in state 6.
            if (hasCeilingAbove()) {
                rising = false;
                verticalSpeed = 4;
                setState((byte) 6);
                return;
            }
        } else {
            // A speed of 0 could never grow, because 0/3 is 0, so the fall restarts at 4.
            if (verticalSpeed <= 0) {
                verticalSpeed = 4;
            }
            if (verticalSpeed + verticalSpeed / 3 > speedCap) {
                verticalSpeed = speedCap;
            } else {
                verticalSpeed += verticalSpeed / 3;
            }
            if (verticalSpeed > 5 && state != 12 && getAnimation() != animDead && getAnimation() != animFall) {
                setAnimation(animFall);
            }
            // Landing hands over to state 0, whose entry resets verticalSpeed to 4 and picks the
            // landing animation.
            if (isGrounded()) {
                setState((byte) 0);
            }
        }
    }

    /**
     * Same rise and fall curve as updateVertical, used in state 8. It does not change the state
     * itself, except to land on a gem after hitting a ceiling. Horizontal movement stops once the
     * frame index reaches the frame count.
     */
    private void updateVerticalWhileHurt() {
        if (rising) {
            verticalSpeed -= verticalSpeed / 3;
            if (verticalSpeed <= 3) {
                rising = false;
            }
            if (hasCeilingAbove()) {
                rising = false;
                verticalSpeed = 4;
                if (standsOnGem()) {
                    setState((byte) 0);
                }
            }
        } else {
            if (verticalSpeed <= 0) {
                verticalSpeed = 4;
            }
            if (verticalSpeed + verticalSpeed / 3 > speedCap) {
                verticalSpeed = speedCap;
            } else {
                verticalSpeed += verticalSpeed / 3;
            }
        }
        if (frameIndex != getFrameCount()) {
            moveHorizontal(moveDirection);
        }
    }

    /**
     * Leaves the old state, records prevState, resets the per-state counters and then runs the
     * entry action of the new state. Several entries call setState again. The switch reads the
     * state field, so an outer call that keeps going after a nested call continues with whatever
     * state the nested call left.
     */
    public final void setState(byte newState) {
        // The effect slot claimed in state 97 is released when the actor leaves it. This must run
        // before state is overwritten.
        if (state == 97) {
            LevelManager.effects[spawnIndex].setActive(false);
        }
        prevState = state;
        state = newState;
        if (newState != 2) {
            dodgeFlag = false;
        }
        // Type 0 stops blinking and shows itself on entering any state other than idle, walk, jump
        // and fall.
        if (type == 0 && state != 0 && state != 1 && state != 3 && state != 6 && canBlink) {
            canBlink = false;
            setVisible(true);
        }
        effectOffset = 0;
        frameIndex = 0;
        // stepCount counts ticks in the current state. It restarts on every state change except
        // when state 98 is entered again from 98.
        if (newState != 98 || prevState != 98) {
            stepCount = 0;
        }
        // For type 0, state 16 never lasts. It spawns the star sprite at LevelManager.hero,
        // updates the particles, deactivates this actor and drops to state 0 before the switch
        // below runs.
        if (newState == 16 && type == 0) {
            LevelManager.initSprite(LevelManager.star, LevelManager.hero.posX, LevelManager.hero.posY, (byte) 0, false, true, (byte) 0, true);
            LevelManager.updateParticles();
            setActive(false);
            setState((byte) 0);
        }
        switch (state) {
            case 0:
                // Entering state 0 in mid-air becomes a fall. The nested call does not return, so
                // the rest of this entry still runs with state now 6. Among other things, that
                // resets verticalSpeed to 4 and picks the stand animation.
                if (!isGrounded()) {
                    rising = false;
                    canAct = true;
                    setState((byte) 6);
                }
                actionTimer = 0;
                if (kind == 1) {
                    decisionCounter = 0;
                    decisionDelay = idleDelay;
                    // setFacing with 0 only records the heading. It neither turns the sprite nor
                    // starts a walk.
                    setFacing((byte) 0);
                    vulnerable = true;
                }
                switch (type) {
                    case 0:
                        // After a hurt, type 0 resumes walking if a direction key is still held.
                        // Key 2 or 11 latches leftTriggered, and key 3 or 13 latches
                        // rightTriggered only when left was not latched.
                        if (prevState == 8) {
                            subState = 1;
                            if (GameCanvas2.isKeyTriggered(2, 0) || GameCanvas2.isKeyTriggered(11, 0)) {
                                leftTriggered = true;
                            }
                            if (!GameCanvas2.isKeyTriggered(3, 0) && !GameCanvas2.isKeyTriggered(13, 0) || leftTriggered) {
                                break;
                            }
                            rightTriggered = true;
                        }
                        break;
                    case 1:
                    case 7:
                    case 8:
                    case 9:
                    case 13:
                        faceTarget();
                        break;
                    case 4:
                        faceTarget();
                        // Kind 4 below a fifth of its maximum health switches to state 98 on every
                        // entry to state 0; with a maximum of 500, that means below 100. Integer
                        // division rounds the fifth down.
                        if (health < maxHealth / 5 && isGrounded()) {
                            setState((byte) 98);
                            return;
                        }
                        break;
                    case 5:
                    case 6:
                        faceTarget();
                        canAct = true;
                        rising = false;
                        verticalSpeed = 4;
                        break;
                    case 10: {
                        faceTarget();
                        int roll;
                        // Kind 10, coming back from state 32 alive and outside a cutscene, goes
                        // straight on to state 19 when its randomInt(100) roll is under 30.
                        if (prevState == 32 && health > 0 && !LevelManager.cutscene.isActive() && (roll = Utils.randomInt(100)) < 30) {
                            setState((byte) 19);
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                }
                actionTimer = 0;
                // An actor with no health dies on entering state 0: hasJumpTrigger kinds launch
                // through state 31, and the others go to state 5. A nested call above may already
                // have moved the state on, so the check against 5 comes first.
                if (health <= 0) {
                    canAct = true;
                    rising = false;
                    vulnerable = false;
                    if (state != 5) {
                        if (hasJumpTrigger) {
                            setState((byte) 31);
                        } else {
                            setState((byte) 5);
                        }
                    }
                }
                stateChanged = false;
                stateFlag = false;
                attackLocked = false;
                // Horizontal drift, fall speed and held keys are cleared so that a landing actor
                // stops dead.
                moveDirection = 0;
                verticalSpeed = 4;
                leftPressed = false;
                rightPressed = false;
                setFacing((byte) 0);
                switch (type) {
                    case 0:
                        // Type 0 lands with the landing animation and an orb effect at its feet
                        // only when it was falling or at its peak, is active and is not dodging.
                        // Otherwise it simply stands.
                        if (getAnimation() != animFall && getAnimation() != animPeak || !isActive() || dodgeFlag) {
                            setAnimation(animStand);
                            return;
                        }
                        LevelManager.orb.posX = posX;
                        LevelManager.orb.posY = posY;
                        LevelManager.orb.changeState((byte) 2);
                        LevelManager.orb.setActive(true);
                        setAnimation(animLand);
                        return;
                    case 10:
                        // Kind 10 landing from a fall spawns a pop and plays animLand. The state 0
                        // tick code then turns that animation into the spreading pop sequence.
                        if (getAnimation() == animFall) {
                            LevelManager.spawnPop(this, 0, 0);
                            setAnimation(animLand);
                            return;
                        }
                        setAnimation(animStand);
                        return;
                    default:
                        setAnimation(animStand);
                        return;
                }

            case 1:
                if (kind == 1) {
                    decisionDelay = walkDelay;
                }
                setAnimation(animRun);
                return;

            // State 2 shares the run animation, but its per-tick code in updatePhysics steps the
            // animation differently.
            case 2:
                setAnimation(animRun);
                return;

            // State 3 is a jump. Kinds 5 and 6 are not vulnerable while leaping.
            case 3:
                switch (type) {
                    case 5:
                    case 6:
                        vulnerable = false;
                        break;
                    default:
                        break;
                }
                if (aiEnabled) {
                    // A jump requested while already jumping, falling or in the air attack gets
                    // new lift only for type 0, with double jumps enabled and attackLocked clear.
                    // Otherwise the state just becomes 3 and the current motion continues.
                    if (prevState == 3 || prevState == 6 || prevState == 12) {
                        if (attackLocked || !GameCanvas.doubleJumpEnabled || type != 0) {
                            return;
                        }
                        attackLocked = true;
                    }
                    stateChanged = true;
                    startRise(jumpSpeed);
                    setAnimation(animJump);
                    return;
                }
                // Without AI, the jump is refused and the actor returns to state 0.
                setState((byte) 0);
                return;

            case 4:
                stateChanged = true;
                return;

            // State 5 is death. The fighting kinds decrement the active trigger event's counter
            // once, kind 12 regains canAct, and an airborne actor goes to state 8 first so that it
            // can land.
            case 5:
                if (type != 2) {
                    stateChanged = true;
                }
                switch (type) {
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 13:
                        // Each actor decrements the event counter at most once per life, because
                        // deathCounted is cleared only in setKind.
                        if (TriggerManager.hasActiveEvent() && !placed && !deathCounted) {
                            TriggerManager.decrementCounter();
                            deathCounted = true;
                        }
                        break;
                    case 12:
                        canAct = true;
                        break;
                    default:
                        break;
                }
                if (!aiEnabled && type == 2) {
                    setAnimation(animDie);
                    return;
                }
                if (!isGrounded()) {
                    setState((byte) 8);
                    return;
                }
                setAnimation(animDie);
                return;
            case 6:
                // Kind-1 actors start falling at a fresh speed of 4 and become vulnerable. Other
                // kinds keep their current animation.
                if (kind == 1) {
                    rising = false;
                    verticalSpeed = 4;
                    stateChanged = true;
                    vulnerable = true;
                    setAnimation(animFall);
                    return;
                }
                break;
            // State 8 is the hurt state. Type 0 is knocked back and up, kind 4 acts on the key
            // sprite, and kind 10 clears some particles and may counter. Other kinds hurt in
            // mid-air skip the hurt animation and fall in state 6.
            case 8:
                stateChanged = true;
                switch (type) {
                    case 0:
                        moveDirection = 0;
                        leftPressed = false;
                        rightPressed = false;
                        leftTriggered = false;
                        rightTriggered = false;
                        subState = 1;
                        // Kind 0 is pushed away from the side it faces by half of walkSpeed, for
                        // example 2 for a walkSpeed of 4, with a third of its normal lift.
                        if (isFlipped()) {
                            moveDirection = walkSpeed / 2;
                        } else {
                            moveDirection = -walkSpeed / 2;
                        }
                        startRise(jumpSpeed / 3);
                        break;
                    case 4:
                        switch (LevelManager.key.getAnimation()) {
                            case 0:
                                LevelManager.key.tickCount = 30;
                                break;
                            case 4:
                                LevelManager.key.setActive(false);
                                break;
                            default:
                                break;
                        }
                        faceTarget();
                        break;
                    case 10:
                        if (LevelManager.particleCount > 0) {
                            // Only particles with type 26 and status 108 are cleared when kind 10
                            // is hit.
                            for (int i = 0; i < LevelManager.particles.length; i++) {
                                if (LevelManager.particles[i].isActive()
                                        && LevelManager.particles[i].type == 26
                                        && LevelManager.particles[i].state == 108) {
                                    LevelManager.particles[i].setActive(false);
                                }
                            }
                        }
                        // Once actionTimer passes actionLimit (150) while grounded, kind 10
                        // answers the hit at once. A randomInt(100) roll under 50 picks state 15,
                        // 50 to 79 picks state 18, and 80 or more picks state 17.
                        if (actionTimer > actionLimit && isGrounded()) {
                            int roll;
                            if ((roll = Utils.randomInt(100)) < 50) {
                                setState((byte) 15);
                                return;
                            }
                            if (roll < 80) {
                                setState((byte) 18);
                                return;
                            }
                            setState((byte) 17);
                            return;
                        }
                        break;
                    default:
                        if (!isGrounded()) {
                            setState((byte) 6);
                            return;
                        }
                        break;
                }
                setAnimation(animHurt);
                return;

            case 11:
                stateChanged = true;
                // hitFrames must be non-null for kind 0 by the time state 11 ticks, because
                // updatePhysics iterates it without a null check. Every subState path here assigns
                // it.
                hitFrames = null;
                switch (type) {
                    // Type 0 has four swings. Steps 1 to 3 hit on frame 1 with values 6, 12 and
                    // 12, and step 4 hits on frame 2 with 6. Step 3 calls restartSfx with true,
                    // where steps 1 and 2 pass false.
                    case 0:
                        hitFrames = new int[1];
                        hitFrames[0] = 0;
                        switch (subState) {
                            case 1:
                                GameCanvas.restartSfx(false);
                                hitFrames = new int[1];
                                hitFrames[0] = 1;
                                hitValues = new int[1];
                                hitValues[0] = 6;
                                setAnimation(animSwing1);
                                return;
                            case 2:
                                GameCanvas.restartSfx(false);
                                hitFrames = new int[1];
                                hitFrames[0] = 1;
                                hitValues = new int[1];
                                hitValues[0] = 12;
                                setAnimation(animSwing2);
                                return;
                            case 3:
                                GameCanvas.restartSfx(true);
                                hitFrames = new int[1];
                                hitFrames[0] = 1;
                                hitValues = new int[1];
                                hitValues[0] = 12;
                                setAnimation(animSwing3);
                                return;
                            case 4:
                                hitFrames = new int[1];
                                hitFrames[0] = 2;
                                hitValues = new int[1];
                                hitValues[0] = 6;
                                setAnimation(animSwing4);
                                break;
                            default:
                                break;
                        }
                        return;
                    // These kinds have a single swing that hits on frame 1. Any subState other
                    // than 1 leaves hitFrames null, which their state 11 tick code never reads.
                    case 1:
                    case 3:
                    case 7:
                    case 8:
                    case 9:
                    case 13:
                        switch (subState) {
                            case 1:
                                hitFrames = new int[1];
                                hitFrames[0] = 1;
                                hitValues = new int[1];
                                hitValues[0] = 6;
                                setAnimation(animSwing1);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 5:
                    case 6:
                        switch (subState) {
                            case 1:
                                hitFrames = new int[1];
                                hitFrames[0] = 1;
                                hitValues = new int[1];
                                hitValues[0] = 6;
                                setAnimation(animSwing1);
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            // State 12 is the air attack, a single hit on frame 1 with value 12. For type 0 it
            // also ends any invulnerability at once.
            case 12:
                stateChanged = true;
                hitFrames = null;
                hitValues = null;
                hitFrames = new int[1];
                hitFrames[0] = 1;
                hitValues = new int[1];
                hitValues[0] = 12;
                if (type == 0) {
                    if (!vulnerable) {
                        vulnerable = true;
                        setVisible(true);
                    }
                    GameCanvas.restartSfx(false);
                }
                setAnimation(animPrepare);
                stateFlag = true;
                return;
            // States 15 to 19 are action states, run each tick by updateStateAction with actions 1
            // to 5. Entering any of them makes every type except 12 invulnerable.
            case 15:
                stateChanged = true;
                if (type != 12) {
                    vulnerable = false;
                }
                switch (type) {
                    // Type 0 resets the orb and places it beside LevelManager.hero: 10 pixels to
                    // the right when that actor is flipped, 10 to the left otherwise, and
                    // hitOffsetY above its feet.
                    case 0:
                        LevelManager.orb.setActive(false);
                        LevelManager.orb.setVisible(false);
                        LevelManager.orb.setFlipped(false);
                        if (LevelManager.hero.isFlipped()) {
                            LevelManager.orb.changeState((byte) 0);
                            LevelManager.orb.posX = LevelManager.hero.posX + 10;
                            LevelManager.orb.posY = LevelManager.hero.posY
                                    - LevelManager.hero.hitOffsetY;
                            LevelManager.orb.setActive(true);
                        } else {
                            LevelManager.orb.changeState((byte) 0);
                            LevelManager.orb.posX = LevelManager.hero.posX - 10;
                            LevelManager.orb.posY = LevelManager.hero.posY
                                    - LevelManager.hero.hitOffsetY;
                            LevelManager.orb.setActive(true);
                        }
                        LevelManager.orb.setVisible(true);
                        break;
                    default:
                        break;
                }
                setAnimation(animCast1);
                return;
            case 16:
                stateChanged = true;
                if (type != 12) {
                    vulnerable = false;
                }
                switch (type) {
                    case 0:
                        LevelManager.hero.isFlipped();
                        LevelManager.orb.changeState((byte) 0);
                        LevelManager.orb.posX = LevelManager.hero.posX;
                        LevelManager.orb.posY = LevelManager.hero.posY - LevelManager.hero.hitOffsetY;
                        LevelManager.orb.setActive(true);
                        break;
                    default:
                        break;
                }
                setAnimation(animCast2);
                return;
            case 17:
                stateChanged = true;
                if (type != 12) {
                    vulnerable = false;
                }
                switch (type) {
                    case 0:
                        if (LevelManager.hero.isFlipped()) {
                            LevelManager.orb.changeState((byte) 0);
                            LevelManager.orb.posX = LevelManager.hero.posX;
                            LevelManager.orb.posY = LevelManager.hero.posY
                                    - LevelManager.hero.hitOffsetY;
                            LevelManager.orb.setActive(true);
                            break;
                        }
                        LevelManager.orb.changeState((byte) 0);
                        LevelManager.orb.posX = LevelManager.hero.posX;
                        LevelManager.orb.posY = LevelManager.hero.posY
                                - LevelManager.hero.hitOffsetY;
                        LevelManager.orb.setActive(true);
                        break;
                    case 3:
                        // Swaps each slot with one of the first six, so spotOrder must have at
                        // least 6 entries.
                        for (int i = 0; i < LevelManager.spotOrder.length; ++i) {
                            int swap = Utils.randomInt(6);
                            int held = LevelManager.spotOrder[i];
                            LevelManager.spotOrder[i] = LevelManager.spotOrder[swap];
                            LevelManager.spotOrder[swap] = held;
                        }
                        break;
                    default:
                        break;
                }
                setAnimation(animCast3);
                return;
            case 18:
                stateChanged = true;
                if (type != 12) {
                    vulnerable = false;
                }
                switch (type) {
                    case 0:
                        LevelManager.orb.setActive(false);
                        LevelManager.orb.setVisible(false);
                        LevelManager.orb.setFlipped(false);
                        if (LevelManager.hero.isFlipped()) {
                            LevelManager.orb.changeState((byte) 0);
                            LevelManager.orb.posX = LevelManager.hero.posX + 10;
                            LevelManager.orb.posY = LevelManager.hero.posY
                                    - LevelManager.hero.hitOffsetY;
                            LevelManager.orb.setActive(true);
                        } else {
                            LevelManager.orb.changeState((byte) 0);
                            LevelManager.orb.posX = LevelManager.hero.posX - 10;
                            LevelManager.orb.posY = LevelManager.hero.posY
                                    - LevelManager.hero.hitOffsetY;
                            LevelManager.orb.setActive(true);
                        }
                        LevelManager.orb.setVisible(true);
                        break;
                    default:
                        break;
                }
                setAnimation(animCast4);
                return;
            // In state 19, kinds 4 and 10 turn to face LevelManager.hero, and kinds 3 and 12
            // shuffle spotOrder as state 17 does.
            case 19:
                stateChanged = true;
                if (type != 12) {
                    vulnerable = false;
                }
                switch (type) {
                    case 3:
                    case 12:
                        for (int i = 0; i < LevelManager.spotOrder.length; ++i) {
                            int swap = Utils.randomInt(6);
                            int held = LevelManager.spotOrder[i];
                            LevelManager.spotOrder[i] = LevelManager.spotOrder[swap];
                            LevelManager.spotOrder[swap] = held;
                        }
                        break;
                    case 4:
                    case 10:
                        faceTarget();
                        break;
                    default:
                        break;
                }
                setAnimation(animCast5);
                return;
            case 21:
                setAnimation(animEnter);
                return;
            case 22:
                setAnimation(animExit);
                return;
            // Type 0 switches its jump, peak, fall and land slots back to 2 to 5 here, while state
            // 24 sets all four to animation 19. The chosen set stays until the other state is
            // entered.
            case 23:
                setAnimation(animBlock);
                if (type == 0) {
                    animJump = 2;
                    animPeak = 3;
                    animFall = 4;
                    animLand = 5;
                    return;
                }
                break;
            case 24:
                setAnimation(animDead);
                if (type == 0) {
                    animJump = 19;
                    animPeak = 19;
                    animFall = 19;
                    animLand = 19;
                    return;
                }
                break;
            // States 25 and 26 chain: 25 plays animExit until it is done, then 26 holds animBlock
            // until stepCount passes 20, then the actor returns to state 0.
            case 25:
                stateChanged = true;
                setAnimation(animExit);
                return;
            case 26:
                stateChanged = true;
                setAnimation(animBlock);
                break;
            case 27:
                stateChanged = true;
                setAnimation(animEnter);
                return;
            case 28:
                stateChanged = true;
                setAnimation(animExit);
                return;
            // State 31 launches the actor with no hits and no gravity step. With AI it rises at a
            // quarter of jumpSpeed, 6 for a jumpSpeed of 25. Without AI, any type except 4 with
            // health left goes back to state 0. Either way it is shifted right by hitOffsetX when
            // flipped or left by hitWidth otherwise, and up by half of hitOffsetY.
            case 31:
                stateChanged = true;
                vulnerable = false;
                canAct = false;
                if (aiEnabled) {
                    stateChanged = true;
                    startRise(jumpSpeed / 4);
                } else if (type != 4 && health > 0) {
                    setState((byte) 0);
                }
                if (isFlipped()) {
                    moveHorizontal(hitOffsetX);
                } else {
                    moveHorizontal(-hitWidth);
                }
                moveVertical(-(hitOffsetY / 2), false);
                updateScreenPosition();
                setAnimation(animRelease);
                return;
            case 32:
                stateChanged = true;
                setAnimation(animAltStart);
                return;
            case 33:
                stateChanged = true;
                faceTarget();
                setAnimation(animRun);
                return;
            // State 97 takes the first inactive effect slot, places it 10 pixels above the head
            // and puts it in state 104. If no slot is free, or effectCount is 0, nothing is
            // claimed and spawnIndex keeps its earlier value.
            case 97:
                stateChanged = true;
                if (LevelManager.effectCount > 0) {
                    for (int j = 0; j < LevelManager.effects.length; ++j) {
                        if (!LevelManager.effects[j].isActive()) {
                            LevelManager.effects[j].posX = posX;
                            LevelManager.effects[j].posY = posY - hitOffsetY - 10;
                            LevelManager.effects[j].changeState((byte) 104);
                            LevelManager.effects[j].setActive(true);
                            spawnIndex = j;
                            setAnimation(animSpawn);
                            return;
                        }
                    }
                    return;
                }
                break;
            case 98:
                stateChanged = true;
                setAnimation(animSpecial);
                return;
            case 99:
                setAnimation(0);
                return;
            default:
                break;
        }
    }

    /**
     * Flipped actors face left, since state 1 moves them by -walkSpeed. An actor at the same posX
     * as LevelManager.hero faces right.
     */
    private void faceTarget() {
        if (posX > LevelManager.hero.posX) {
            setFlipped(true);
            return;
        }
        setFlipped(false);
    }

    /**
     * Kind 4 never accumulates action time. For the other kinds, every state 0 entry clears the
     * total again.
     */
    public final void addActionTime(final int ticks) {
        if (type != 4) {
            actionTimer += ticks;
        }
    }

    /**
     * One tick for this actor, in four phases: the shared animation step, the per-type wake-up and
     * AI hook, the per-state work, and finally gravity, the combo timer, the type-0
     * invulnerability timer and stepCount. Later phases see any state changes the earlier ones
     * made in the same tick.
     */
    public final void updatePhysics() {
        // States whose own code steps or holds the animation are left out of the shared step, as
        // are the type-0 state 18 and the kind-4 states 15 to 17.
        if (state != 8
                && state != 5
                && state != 2
                && state != 21
                && state != 22
                && state != 23
                && state != 24
                && (type != 0 || state != 18)
                && (type != 4 || state != 15)
                && (type != 4 || state != 16)
                && (type != 4 || state != 17)) {
            advanceAnimation();
        }
        // The wake-up and AI hooks run before the per-state switch, so a state that an AI call
        // enters gets its per-tick work in the same tick.
        switch (type) {
            case 0:
                if (!GameCanvas.fadeActive && isGrounded()) {
                    // The 24-pixel tile grid covers the feet. For example, posX 50 and
                    // hitOffsetX 7 give column (50-7)/24 = 1, and posY 49 gives row (49-1)/24 =
                    // 2. Damage is 25 to 27.
                    final int left = (posX - hitOffsetX) / 24;
                    final int right = (posX + hitWidth - 1) / 24;
                    final int row = (posY - 1) / 24;
                    boolean onHazard = false;
                    for (int i = left; i <= right; ++i) {
                        // This call to isBlocked passes 1 as its first argument, where the support
                        // tests pass 0. Feet above the map top never count.
                        if (LevelManager.map.isBlocked((byte) 1, (byte) 1, i, row) && posY >= 0) {
                            onHazard = true;
                            break;
                        }
                    }
                    if (onHazard && vulnerable && health > 0) {
                        LevelManager.applyDamage(25 + Utils.randomInt(3), true, true, false, true);
                    }
                }
                break;
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
                if (!awake && !finished) {
                    // The actor wakes once the hero is within 140 horizontally and 340 vertically,
                    // except on level 1 and while the HUD is open. It is then updated through
                    // updateEnemyAi until finished.
                    if (LevelManager.distanceX(this, LevelManager.hero) < 140
                            && LevelManager.distanceY(this, LevelManager.hero) < 340
                            && LevelManager.currentLevel != 1
                            && !LevelManager.cutscene.isActive()) {
                        faceTarget();
                        awake = true;
                    }
                    break;
                }
                if (!finished) {
                    LevelManager.updateEnemyAi(this);
                }
                break;
            case 4:
                // Kind 4 runs its wander AI only when awake, grounded and with no action flagged
                // in stateChanged. The state 0 entry clears that flag.
                if (awake && !stateChanged && isGrounded()) {
                    LevelManager.updateWanderAi(this);
                }
                break;
            case 10:
                if (!awake) {
                    break;
                }
                if (awake && !stateChanged && isGrounded()) {
                    LevelManager.updateChaseAi(this);
                    break;
                }
                break;
            // Kind 12 acts only on level 40. Once awake there, it faces LevelManager.hero on every
            // tick.
            case 12:
                if (awake && LevelManager.currentLevel == 40) {
                    if (awake) {
                        faceTarget();
                    }
                    if (awake && !stateChanged && isGrounded()) {
                        LevelManager.updateIdleAi(this);
                    }
                }
                break;
            default:
                break;
        }
        // A latched direction turns into a walk from state 0. Heading 3 faces left and heading 4
        // faces right, and both restart state 1, or state 2 when dodging.
        if (leftTriggered && state == 0) {
            setFacing((byte) 3);
        }
        if (rightTriggered && state == 0) {
            setFacing((byte) 4);
        }
        stateSwitch:
        switch (state) {
            case 0:
                switch (type) {
                    case 0:
                        if (getAnimation() == animLand && isAnimationDone()) {
                            setAnimation(animStand);
                        }
                        break;
                    case 10:
                        // The kind-10 landing sequence: on even ticks before 20 it spawns a pop
                        // pair at plus and minus effectOffset, going 0, 15 and on up to 135, ten
                        // pairs in all. At tick 20 it faces LevelManager.hero and enters state 32.
                        if (getAnimation() == animLand) {
                            if (stepCount % 2 == 0 && stepCount < 20) {
                                stateChanged = true;
                                LevelManager.spawnPop(this, effectOffset, 0);
                                LevelManager.spawnPop(this, -effectOffset, 0);
                                effectOffset += 15;
                            }
                            if (stepCount >= 20) {
                                faceTarget();
                                setState((byte) 32);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 1:
                if (isFlipped()) {
                    moveHorizontal(-walkSpeed);
                    break;
                }
                moveHorizontal(walkSpeed);
                break;

            // In state 2, when dodgeFlag is false and pauseTimer is 0, the frames advance to 4 and
            // then state 0 follows. Frames 0 and 1 get an extra step, so a non-looping animation
            // of five or more frames goes from 0 to 2 on the first tick, then to 3, then to 4, and
            // leaves on the fourth tick.
            case 2:
                if (!dodgeFlag) {
                    if (pauseTimer == 0) {
                        if (frameIndex == 4) {
                            setState((byte) 0);
                        } else {
                            advanceAnimation();
                        }
                    } else {
                        --pauseTimer;
                    }
                }
                if (frameIndex < 2) {
                    advanceAnimation();
                }
                break;

            case 3:
            case 6:
                updateAirborne();
                break;
            // State 4 drops through a one-way support. If the actor is not standing only on a
            // one-way tile and is not on the gem, it needs a jumpable NPC under it, or the drop is
            // cancelled to state 0. Otherwise it moves 5 pixels down, past the 2-pixel top band
            // that canStandOn requires (posY 48 becomes 53), and falls in state 6.
            case 4:
                if ((!canStandOn((byte) 32) || canStandOn((byte) 1)) && !standsOnGem()) {
                    boolean onPlatform = false;
                    if (LevelManager.npcCount > 0) {
                        for (int npc = 0; npc < LevelManager.npcs.length; ++npc) {
                            if (LevelManager.npcs[npc].isActive() && LevelManager.npcs[npc].jumpable && LevelManager.npcs[npc].state == 0) {
                                if (LevelManager.npcs[npc].boundLeft <= boundRight && LevelManager.npcs[npc].boundRight >= boundLeft && LevelManager.npcs[npc].boundTop <= boundBottom + 1 && LevelManager.npcs[npc].boundBottom >= boundTop) {
                                    if (LevelManager.npcs[npc].solid) {
                                        onPlatform = true;
                                        break;
                                    }
                                    if (LevelManager.npcs[npc].jumpable) {
                                        onPlatform = posY == LevelManager.npcs[npc].getBoundTop() - LevelManager.npcs[npc].hitOffsetY;
                                        break;
                                    }
                                } else if (npc == LevelManager.npcs.length - 1) {
                                    break;
                                }
                            }
                        }
                    }
                    if (!onPlatform) {
                        setState((byte) 0);
                        break;
                    }
                }
                posY += 5;
                updateScreenPosition();
                setState((byte) 6);
                break;
            // Death per type: the walker kinds blink and deactivate after 20 ticks, kinds 12 and
            // 13 deactivate when their animation ends, and kinds 2 and 3 hold a pose. State 5 is
            // left out of the shared step, so only the paths that reach the advanceAnimation call
            // below step the animation.
            case 5:
                kindSwitch:
                switch (type) {
                    case 0:
                        if (isAnimationDone()) {
                            if (frameIndex == getFrameCount() - 1 && !GameCanvas.exitPending) {
                                // When the death animation is done and frameIndex sits on its last
                                // frame, this sets a menu row count of 2 and exitPending.
                                // exitPending prevents a second call on later ticks.
                                GameCanvas.setMenuRowCount(2);
                                GameCanvas.exitPending = true;
                            }
                            break stateSwitch;
                        }
                        break;
                    case 1:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Kind 9 sprays hit effects on even ticks, at random offsets around the
                        // middle of its body.
                        if (type == 9 && stepCount % 2 == 0) {
                            LevelManager.spawnHitEffect(this, -15 + Utils.randomInt(30), -(hitOffsetY / 2) - 15 + Utils.randomInt(30));
                        }
                        tickBlink();
                        if (stepCount > 20) {
                            setActive(false);
                        }
                        break stateSwitch;
                    // Kind 2 steps its death animation until frameIndex reaches two short of the
                    // frame count, then holds it there.
                    case 2:
                        if (frameIndex < getFrameCount() - 2) {
                            break;
                        }
                        break stateSwitch;
                    // Kind 3 dies away only on level 1, stepping its animation until it is done.
                    // On other levels it holds its pose and stays active.
                    case 3:
                        switch (LevelManager.currentLevel) {
                            case 1:
                                if (isAnimationDone()) {
                                    setActive(false);
                                    break;
                                }
                                break kindSwitch;
                            default:
                                break;
                        }
                        break stateSwitch;
                    case 12:
                        if (isAnimationDone()) {
                            LevelManager.spawnRing(posX, posY);
                            setActive(false);
                            break stateSwitch;
                        }
                        break;
                    case 13:
                        if (isAnimationDone()) {
                            setActive(false);
                            break stateSwitch;
                        }
                        break;
                    default:
                        break stateSwitch;
                }
                advanceAnimation();
                break;
            // Type 0 drifts and falls through updateAirborne while hurt, and plays the hurt
            // animation only on the ground. It spawns the landing orb on its first grounded frame,
            // and when the animation ends it goes to state 0, or to state 5 with no health left.
            case 8:
                switch (type) {
                    case 0:
                        updateAirborne();
                        if (isGrounded() && !isAnimationDone()) {
                            if (frameIndex == 0) {
                                LevelManager.orb.posX = posX;
                                LevelManager.orb.posY = posY;
                                LevelManager.orb.changeState((byte) 2);
                                LevelManager.orb.setActive(true);
                            }
                            advanceAnimation();
                        }
                        if (isGrounded() && isAnimationDone()) {
                            if (health > 0) {
                                setState((byte) 0);
                            } else {
                                setState((byte) 5);
                            }
                        }
                        break;
                    // Kind 12 reacts only once its health is gone. It then sinks 4 pixels a tick
                    // through supports and dies in state 5 when isGrounded next reports ground.
                    case 12:
                        if (health <= 0) {
                            if (isGrounded()) {
                                setState((byte) 5);
                            } else {
                                moveVertical(4, true);
                            }
                        }
                        break;
                    default:
                        // Knockback slides the actor 3 pixels a tick against its facing, for the
                        // first slideTicks ticks when slideLimited is set.
                        if (slidesWhenHurt) {
                            if (slideLimited) {
                                if (stepCount < slideTicks) {
                                    if (isFlipped()) {
                                        moveHorizontal(3);
                                    } else {
                                        moveHorizontal(-3);
                                    }
                                }
                            } else if (isFlipped()) {
                                moveHorizontal(3);
                            } else {
                                moveHorizontal(-3);
                            }
                        }
                        --hurtTimer;
                        if (hurtTimer == 0) {
                            setState((byte) 0);
                        }
                        break;
                }
                break;

            // Type 0 hits on the frames listed in hitFrames. Other types call hitActors with value
            // 6 on every tick of the swing, with kinds 7 and 8 passing true where the rest pass
            // false.
            case 11:
                if (type == 0) {
                    for (int hit = 0; hit < hitFrames.length; ++hit) {
                        if (frameIndex == hitFrames[hit]) {
                            LevelManager.hitActors(this, true, hitValues[hit]);
                        }
                    }
                } else if (type != 7 && type != 8) {
                    LevelManager.hitActors(this, false, 6);
                } else {
                    LevelManager.hitActors(this, true, 6);
                }
                switch (type) {
                    case 0:
                        // The third swing shakes the camera by one pixel on ticks 3 and 4,
                        // alternating the direction.
                        if (subState == 3 && stepCount > 2 && stepCount < 5) {
                            if (stepCount % 2 == 0) {
                                LevelManager.adjustCameraOffset(1, false);
                            } else {
                                LevelManager.adjustCameraOffset(1, true);
                            }
                        }
                        // On frame 2 of the fourth swing, the NPCs are updated, and item level 5
                        // at 2 or more plays the strong sound. At exactly 3, a coin sprite is also
                        // thrown 25 pixels ahead, to the left when flipped.
                        if (subState == 4 && frameIndex == 2) {
                            LevelManager.updateNpcs();
                        }
                        if (subState == 4 && frameIndex == 2 && GameCanvas.itemLevels[5][0] >= 2) {
                            GameCanvas.restartSfx(true);
                        }
                        if (subState == 4 && frameIndex == 2 && GameCanvas.itemLevels[5][0] == 3) {
                            if (isFlipped()) {
                                LevelManager.initSprite(LevelManager.coin, posX - 25, posY, (byte) 1, true, true, (byte) 0, true);
                                break;
                            }
                            LevelManager.initSprite(LevelManager.coin, posX + 25, posY, (byte) 1, false, true, (byte) 0, true);
                        }
                        break;
                    // Kinds 5 and 6 release their bursts on tick 3 of the swing, and kind 6 adds a
                    // second burst with argument 2.
                    case 5:
                        if (stepCount == 3) {
                            LevelManager.spawnBurst(this, 0);
                        }
                        break;
                    case 6:
                        if (stepCount == 3) {
                            LevelManager.spawnBurst(this, 0);
                            LevelManager.spawnBurst(this, 2);
                        }
                        break;
                    case 9:
                        if (frameIndex == 3) {
                            LevelManager.spawnDustAt(this);
                        }
                        break;
                    // Kind 13 nudges the camera one way on tick 12 and back on tick 13.
                    case 13:
                        if (stepCount == 12) {
                            LevelManager.adjustCameraOffset(1, true);
                        }
                        if (stepCount == 13) {
                            LevelManager.adjustCameraOffset(1, false);
                        }
                        break;
                    default:
                        break;
                }
                // At the end of a swing the combo advances. Type 0 reaching step 4 goes straight
                // into state 11 again: with subStateCount 4, the third swing chains into the
                // fourth; with 3, the step wraps to 1 after the third. Any other ending lands in
                // state 0 or falls in state 6.
                if (isAnimationDone()) {
                    comboTimer = 0;
                    subState++;
                    if (subState > subStateCount) {
                        subState = 1;
                    }
                    if (type == 0 && subState == 4) {
                        setState((byte) 11);
                    } else if (isGrounded()) {
                        setState((byte) 0);
                    } else {
                        setState((byte) 6);
                    }
                }
                break;
            // When the air attack ends, state is set directly to 3 or 6 instead of through
            // setState. No entry action runs, stepCount and frameIndex keep counting, and the
            // current motion carries on.
            case 12:
                for (int hit = 0; hit < hitFrames.length; ++hit) {
                    if (frameIndex == hitFrames[hit]) {
                        LevelManager.hitActors(this, true, 12);
                    }
                }
                if (isAnimationDone()) {
                    if (rising) {
                        state = 3;
                        updateAirborne();
                        break;
                    }
                    state = 6;
                }
                updateAirborne();
                break;
            // States 15 to 19 first show an actor that blinking has hidden, then run actions 1 to
            // 5.
            case 15:
                if (!isVisible() && canBlink) {
                    setVisible(true);
                }
                updateStateAction(1);
                break;

            case 16:
                if (!isVisible() && canBlink) {
                    setVisible(true);
                }
                updateStateAction(2);
                break;

            case 17:
                if (!isVisible() && canBlink) {
                    setVisible(true);
                }
                updateStateAction(3);
                break;

            case 18:
                if (!isVisible() && canBlink) {
                    setVisible(true);
                }
                updateStateAction(4);
                break;

            case 19:
                if (!isVisible() && canBlink) {
                    setVisible(true);
                }
                updateStateAction(5);
                break;

            case 21:
            case 22:
            case 23:
            case 24:
                switch (type) {
                    case 0:
                    case 2:
                    case 9:
                    case 12:
                        if (!isAnimationDone()) {
                            advanceAnimation();
                        }
                        break;
                    // Kind 11 moves from state 21 to state 23 and deactivates at the end of state
                    // 22. In states 23 and 24 it just holds once its animation is done.
                    case 11:
                        if (!isAnimationDone()) {
                            advanceAnimation();
                            break;
                        }
                        switch (state) {
                            case 21:
                                setState((byte) 23);
                                break;
                            case 22:
                                setActive(false);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 25:
                if (isAnimationDone()) {
                    setState((byte) 26);
                }
                break;

            case 26:
                if (stepCount > 20) {
                    setState((byte) 0);
                }
                break;

            // State 31 freezes while LevelManager.hero is in state 16, or while the arrow sprite
            // is active in a state other than 1.
            case 31:
                if (LevelManager.hero.state != 16
                        && (!LevelManager.arrow.isActive() || LevelManager.arrow.state == 1)) {
                    // While airborne, the actor is knocked back against its facing by three times
                    // knockbackSpeed a tick, 12 pixels for a value of 4, first rising and then
                    // falling.
                    if (!isGrounded()) {
                        if (rising) {
                            if (isFlipped()) {
                                moveHorizontal(knockbackSpeed * 3);
                            } else {
                                moveHorizontal(-(knockbackSpeed * 3));
                            }
                            moveVertical(-verticalSpeed, false);
                            // The lift halves each tick, for example 12, 6, 3, and stops at 3. The
                            // fall then grows by half: 3, 4, 6, 9, up to speedCap.
                            verticalSpeed -= verticalSpeed / 2;
                            if (verticalSpeed <= 3) {
                                rising = false;
                                verticalSpeed = 3;
                            }
                        } else {
                            if (isFlipped()) {
                                moveHorizontal(knockbackSpeed * 3);
                            } else {
                                moveHorizontal(-(knockbackSpeed * 3));
                            }
                            moveVertical(verticalSpeed, false);
                            if (verticalSpeed + verticalSpeed / 3 <= speedCap) {
                                verticalSpeed += verticalSpeed / 2;
                            } else {
                                verticalSpeed = speedCap;
                            }
                            // stepCount stays 0 while falling, so the rest below counts only ticks
                            // spent on the ground.
                            stepCount = 0;
                        }
                    } else {
                        if (getAnimation() != animAltWait) {
                            setAnimation(animAltWait);
                        }
                        // Once stepCount passes 15 on the ground, the actor recovers through state
                        // 32, or dies in state 5 if it has no health left.
                        if (stepCount > 15) {
                            if (health > 0) {
                                setState((byte) 32);
                            } else {
                                setState((byte) 5);
                            }
                        }
                    }
                }
                break;

            // State 32 backs away: a flipped actor, which faces left, moves right by walkSpeed
            // each tick until the animation ends.
            case 32:
                if (isFlipped()) {
                    moveHorizontal(walkSpeed);
                } else {
                    moveHorizontal(-walkSpeed);
                }
                if (isAnimationDone()) {
                    setState((byte) 0);
                }
                break;

            // State 33 backs away on five ticks, stepCount 0 to 4, and then returns to state 0.
            // With walkSpeed 4 that covers 20 pixels.
            case 33:
                if (isFlipped()) {
                    moveHorizontal(walkSpeed);
                } else {
                    moveHorizontal(-walkSpeed);
                }
                if (stepCount > 3) {
                    setState((byte) 0);
                }
                break;

            // The claimed effect follows the actor 10 pixels above its head. On the tick stepCount
            // passes 5, the effect is released, canAct is restored and the actor idles.
            case 97:
                LevelManager.effects[spawnIndex].posX = posX;
                LevelManager.effects[spawnIndex].posY = posY - hitOffsetY - 10;
                LevelManager.effects[spawnIndex].updateScreenPosition();
                if (stepCount > 5) {
                    canAct = true;
                    LevelManager.effects[spawnIndex].setActive(false);
                    setState((byte) 0);
                }
                break;

            // In state 98, once past tick 10 and while grounded, kind 4 starts one of states 15,
            // 16 or 17, picked by randomInt(3), on any tick its randomInt(100) roll is under 5. At
            // stepCount 20 any type returns to state 0, and the kind-4 state 0 entry sends a
            // weakened actor straight back here.
            case 98:
                switch (type) {
                    case 4:
                        if (stepCount > 10 && isGrounded() && Utils.randomInt(100) < 5) {
                            switch (Utils.randomInt(3)) {
                                case 0:
                                    setState((byte) 15);
                                    return;
                                case 1:
                                    setState((byte) 16);
                                    return;
                                case 2:
                                    setState((byte) 17);
                                    return;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (stepCount == 20) {
                    setState((byte) 0);
                }
                break;
            default:
                break;
        }
        // Gravity: an airborne actor that is not rising is moved down by verticalSpeed and given
        // its next fall speed, on the hurt curve in states 8 and 5. Except in states 12, 5, 31 and
        // the type-0 state 8, it is also put into state 6 with the peak pose. A grounded actor
        // still in state 6 goes to state 0.
        if (aiEnabled && canAct) {
            if (!isGrounded() && !rising) {
                if (state != 12
                        && (state != 8 || type != 0)
                        && state != 5
                        && state != 31) {
                    if (state != 6) {
                        setState((byte) 6);
                    }
                    if (getAnimation() != animPeak && getAnimation() != animPrepare) {
                        stateChanged = true;
                        setAnimation(animPeak);
                    }
                }
                if (!rising) {
                    moveVertical(verticalSpeed, false);
                    if (state != 8 && state != 5) {
                        updateVertical();
                    } else {
                        updateVerticalWhileHurt();
                    }
                }
            } else if (state == 6) {
                setState((byte) 0);
            }
        }
        if (state != 11) {
            ++comboTimer;
            if (comboTimer == comboTimeout) {
                comboTimer = 0;
                subState = 1;
            }
        }
        // While type 0 is invulnerable outside the hurt and action states, it blinks through
        // tickBlink. Once it is vulnerable again, a blink that left it hidden is undone.
        if (type == 0) {
            if (!vulnerable && state != 8
                    && state != 15
                    && state != 16
                    && state != 17
                    && state != 18
                    && state != 19) {
                ++invulnerableTicks;
                if (invulnerableTicks > 10) {
                    vulnerable = true;
                    setVisible(true);
                    invulnerableTicks = 0;
                    blinkCounter = 0;
                }
                if (state != 8) {
                    tickBlink();
                }
            } else if (canBlink && vulnerable && !isVisible()) {
                setVisible(true);
            }
        }
        // A state entered during this call sees stepCount 1 on its next tick, while a state
        // entered between calls starts at 0.
        ++stepCount;
    }

    /**
     * Per-tick work of the action states 15 to 19, picked by action 1 to 5 and then by type. Each
     * branch times itself with stepCount and frameIndex from its state's entry, and most end by
     * calling setState, usually to 0.
     */
    private void updateStateAction(int action) {
        switch (action) {
            case 1:
                switch (type) {
                    // Type 0, action 1: on frame 2 the gem is respawned 6 pixels beside
                    // LevelManager.hero and 30 pixels up, to the right when that actor is flipped.
                    // Any active gem is removed first, so only one gem exists.
                    case 0:
                        if (frameIndex == 2) {
                            if (LevelManager.hero.isFlipped()) {
                                if (LevelManager.gem.isActive()) {
                                    LevelManager.gem.setActive(false);
                                }
                                LevelManager.initSprite(LevelManager.gem, LevelManager.hero.posX + 6, LevelManager.hero.posY - 30, (byte) 1, true, true, (byte) 0, false);
                            } else {
                                if (LevelManager.gem.isActive()) {
                                    LevelManager.gem.setActive(false);
                                }
                                LevelManager.initSprite(LevelManager.gem, LevelManager.hero.posX - 6, LevelManager.hero.posY - 30, (byte) 1, false, true, (byte) 0, false);
                            }
                        }
                        if (isAnimationDone()) {
                            vulnerable = true;
                            setState((byte) 0);
                        }
                        return;
                    // Kind 4, action 1: the shared step skips this state, so frames advance here
                    // up to the last one. The key sprite is then spawned once with argument 21,
                    // and the state ends when that sprite shows its last frame.
                    case 4:
                        if (stepCount == 0) {
                            vulnerable = false;
                        }
                        if (frameIndex + 1 < getFrameCount()) {
                            vulnerable = false;
                            advanceAnimation();
                            return;
                        }
                        if (!waitingForDoor) {
                            if (!LevelManager.key.isActive()) {
                                LevelManager.initSprite(LevelManager.key, posX, posY, (byte) 21, true, true, (byte) 0, true);
                            }
                            waitingForDoor = true;
                        }
                        if (LevelManager.key.isLastFrame()) {
                            waitingForDoor = false;
                            vulnerable = true;
                            setState((byte) 0);
                        }
                        return;
                    // Kind 10, action 1: on tick 7 vulnerability returns and a shot leaves 32
                    // pixels ahead and 7 pixels up, to the left when flipped. The state ends once
                    // the animation is done after tick 10.
                    case 10:
                        if (stepCount == 7) {
                            vulnerable = true;
                            if (!isFlipped()) {
                                LevelManager.spawnShot(this, 0, 32, -7);
                                return;
                            }
                            LevelManager.spawnShot(this, 0, -32, -7);
                            return;
                        }
                        if (isAnimationDone() && stepCount > 10) {
                            setState((byte) 0);
                        }
                        return;
                    // Kind 12, action 1: an effect spawns on ticks 0, 5 and 10, and state 0
                    // follows at tick 14.
                    case 12:
                        if (stepCount % 5 == 0) {
                            LevelManager.spawnEffectAt(this);
                        }
                        if (stepCount > 13) {
                            setState((byte) 0);
                        }
                        break;
                    default:
                        break;
                }
                return;

            case 2:
                switch (type) {
                    case 0:
                        if (stepCount == 1) {
                            LevelManager.initSprite(LevelManager.star, LevelManager.hero.posX, LevelManager.hero.posY, (byte) 0, false, true, (byte) 0, true);
                            setState((byte) 0);
                            setActive(false);
                        }
                        return;
                    // Kind 4, action 2 is a grab. The key sprite appears 42 pixels up with
                    // argument 24 on tick 0, is removed on tick 4 and is replaced with argument 22
                    // on tick 5. hitActors is called with value 0 on every tick.
                    case 4:
                        if (stepCount == 0) {
                            vulnerable = false;
                            if (!LevelManager.key.isActive()) {
                                LevelManager.initSprite(LevelManager.key, posX, posY - 42, (byte) 24, isFlipped(), true, (byte) 0, true);
                            }
                        }
                        if (stepCount == 4) {
                            LevelManager.key.setActive(false);
                        }
                        if (stepCount == 5 && !LevelManager.key.isActive()) {
                            LevelManager.initSprite(LevelManager.key, posX, posY - 42, (byte) 22, isFlipped(), true, (byte) 0, true);
                        }
                        // Once the animation is done, the grab can end early on tick 10 if
                        // LevelManager.hero is not touching. Otherwise it lasts until tick 21.
                        if (!isAnimationDone()) {
                            advanceAnimation();
                        } else if (stepCount == 10 && !collidesWith(LevelManager.hero, 0, 1, 1)) {
                            vulnerable = true;
                            setState((byte) 0);
                        }
                        LevelManager.hitActors(this, true, 0);
                        // While LevelManager.hero touches the grab before tick 20, it is turned to
                        // face this actor. Dust puffs appear 20 pixels ahead and 35 pixels up,
                        // shifted by up to randomInt(15) in each direction.
                        if (collidesWith(LevelManager.hero, 0, 1, 1) && stepCount < 20) {
                            if (posX > LevelManager.hero.posX) {
                                if (LevelManager.hero.isFlipped()) {
                                    LevelManager.hero.setFlipped(false);
                                }
                            } else if (!LevelManager.hero.isFlipped()) {
                                LevelManager.hero.setFlipped(true);
                            }
                            int jitterX;
                            if (Utils.randomInt(100) < 50) {
                                jitterX = 0 + Utils.randomInt(15);
                            } else {
                                jitterX = 0 - Utils.randomInt(15);
                            }
                            int jitterY;
                            if (Utils.randomInt(100) < 50) {
                                jitterY = 0 + Utils.randomInt(15);
                            } else {
                                jitterY = 0 - Utils.randomInt(15);
                            }
                            if (isFlipped()) {
                                LevelManager.spawnDustPuff(posX - 20 + jitterX, posY - 35 + jitterY);
                            } else {
                                LevelManager.spawnDustPuff(posX + 20 + jitterX, posY - 35 + jitterY);
                            }
                        }
                        // An airborne LevelManager.hero held by the grab loses control and is
                        // pulled 2 pixels a tick toward the side this actor faces. It regains
                        // control as soon as the hold lapses.
                        if (collidesWith(LevelManager.hero, 0, 1, 1) && stepCount < 20 && !LevelManager.hero.isGrounded()) {
                            LevelManager.hero.canAct = false;
                            LevelManager.hero.canMove = false;
                            if (isFlipped()) {
                                LevelManager.hero.pushHorizontal(-2);
                            } else {
                                LevelManager.hero.pushHorizontal(2);
                            }
                        } else {
                            if (!LevelManager.hero.canAct) {
                                LevelManager.hero.canAct = true;
                            }
                            if (!LevelManager.hero.canMove) {
                                LevelManager.hero.canMove = true;
                            }
                        }
                        // The grab always ends on tick 21, handing control back to
                        // LevelManager.hero.
                        if (stepCount > 20) {
                            vulnerable = true;
                            LevelManager.hero.canAct = true;
                            LevelManager.hero.canMove = true;
                            setState((byte) 0);
                        }
                        return;
                    // Kind 10, action 2: on tick 7 it fires shot kind 1 when level with
                    // LevelManager.hero, and kind 2 otherwise.
                    case 10:
                        if (stepCount == 7) {
                            vulnerable = true;
                            if (posY == LevelManager.hero.posY) {
                                LevelManager.spawnShot(this, 1, 0, 0);
                                return;
                            }
                            LevelManager.spawnShot(this, 2, 0, 0);
                            return;
                        }
                        if (isAnimationDone() && stepCount > 10) {
                            setState((byte) 0);
                        }
                        return;
                    case 12:
                        setState((byte) 11);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (type) {
                    case 0:
                        LevelManager.hitActors(this, true, 6);
                        if (isAnimationDone()) {
                            vulnerable = true;
                            setState((byte) 0);
                        }
                        return;
                    // Kind 4, action 3 is a charge. While animCast3 plays, the camera shakes on
                    // frames 1 and 2, and on tick 10 LevelManager.hero is put into state 97 if
                    // grounded and alive. On frame 3 the key sprite appears 5 pixels beside this
                    // actor with argument 23.
                    case 4:
                        if (stepCount == 0) {
                            vulnerable = false;
                        }
                        if (!isAnimationDone() && getAnimation() == animCast3) {
                            if (frameIndex == 1) {
                                if (stepCount % 2 == 0) {
                                    LevelManager.adjustCameraOffset(2, true);
                                } else {
                                    LevelManager.adjustCameraOffset(2, false);
                                }
                            }
                            advanceAnimation();
                            if (stepCount == 10 && LevelManager.hero.isGrounded() && LevelManager.hero.health > 0) {
                                LevelManager.hero.setState((byte) 97);
                            }
                            if (frameIndex == 2) {
                                if (stepCount % 2 == 0) {
                                    LevelManager.adjustCameraOffset(1, true);
                                } else {
                                    LevelManager.adjustCameraOffset(1, false);
                                }
                            }
                            if (frameIndex == 3 && !LevelManager.key.isActive()) {
                                if (isFlipped()) {
                                    LevelManager.initSprite(LevelManager.key, posX + 5, posY - 27, (byte) 23, true, true, (byte) 0, true);
                                    return;
                                }
                                LevelManager.initSprite(LevelManager.key, posX - 5, posY - 27, (byte) 23, false, true, (byte) 0, true);
                                return;
                            }
                        } else {
                            // After the wind-up, the actor charges walkSpeed pixels a tick until
                            // tick 26, which is 20 for kind 4. It drags an airborne
                            // LevelManager.hero it touches and keeps the key sprite level with it.
                            // Nothing moves on tick 26 itself.
                            if (stepCount < 26) {
                                LevelManager.hitActors(this, true, 0);
                                if (collidesWith(LevelManager.hero, 0, 1, 1) && !LevelManager.hero.isGrounded()) {
                                    LevelManager.adjustCameraOffset(1, false);
                                    if (isFlipped()) {
                                        LevelManager.hero.pushHorizontal(-walkSpeed);
                                    } else {
                                        LevelManager.hero.pushHorizontal((int) walkSpeed);
                                    }
                                    if (posX > LevelManager.hero.posX) {
                                        if (LevelManager.hero.isFlipped()) {
                                            LevelManager.hero.setFlipped(false);
                                        }
                                    } else if (!LevelManager.hero.isFlipped()) {
                                        LevelManager.hero.setFlipped(true);
                                    }
                                    LevelManager.hero.canAct = false;
                                    LevelManager.hero.canMove = false;
                                } else {
                                    if (!LevelManager.hero.canAct) {
                                        LevelManager.hero.canAct = true;
                                    }
                                    if (!LevelManager.hero.canMove) {
                                        LevelManager.hero.canMove = true;
                                    }
                                }
                                if (isFlipped()) {
                                    moveHorizontal(-walkSpeed);
                                } else {
                                    moveHorizontal(walkSpeed);
                                }
                                LevelManager.key.posX = this.posX;
                            }
                            if (stepCount > 26) {
                                if (!LevelManager.hero.canAct) {
                                    LevelManager.hero.canAct = true;
                                }
                                if (!LevelManager.hero.canMove) {
                                    LevelManager.hero.canMove = true;
                                }
                                // The charge ends with a three-tick hop back. Tick 27 steps back
                                // walkSpeed, tick 28 half of that and 5 pixels up, and tick 29 a
                                // quarter and 5 pixels down (20, 10 and 5 pixels for kind 4),
                                // before state 0.
                                switch (stepCount) {
                                    case 27:
                                        LevelManager.key.stepCount = 0;
                                        LevelManager.key.tickCount = 30;
                                        setAnimation(animStand);
                                        if (isFlipped()) {
                                            moveHorizontal(walkSpeed);
                                            return;
                                        }
                                        moveHorizontal(-walkSpeed);
                                        return;
                                    case 28:
                                        canAct = false;
                                        if (isFlipped()) {
                                            moveHorizontal(walkSpeed / 2);
                                        } else {
                                            moveHorizontal(-walkSpeed / 2);
                                        }
                                        posY -= 5;
                                        updateScreenPosition();
                                        return;
                                    case 29:
                                        if (isFlipped()) {
                                            moveHorizontal(walkSpeed / 4);
                                        } else {
                                            moveHorizontal(-walkSpeed / 4);
                                        }
                                        posY += 5;
                                        updateScreenPosition();
                                        canAct = true;
                                        vulnerable = true;
                                        setState((byte) 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        return;
                    // Kind 10, action 3 is a teleport. It vanishes on tick 1, and if it is
                    // grounded on tick 5 it reappears at LevelManager.hero's x, 96 pixels above
                    // its own height. Except on level 37, that x is clamped to the range 288 to
                    // 576.
                    case 10:
                        if (stepCount == 1) {
                            LevelManager.spawnGlow(this, 0, 0);
                            setVisible(false);
                        }
                        if (stepCount > 4 && isGrounded() && stepCount == 5) {
                            int targetX = LevelManager.hero.posX;
                            if (LevelManager.currentLevel != 37) {
                                if (targetX < 288) {
                                    targetX = 288;
                                }
                                if (targetX > 576) {
                                    targetX = 576;
                                }
                            }
                            posX = targetX;
                            posY -= 96;
                            updateScreenPosition();
                            canAct = true;
                            // setState(6) makes kind-1 actors vulnerable and picks the fall
                            // animation, so the lines after it have to follow it to keep this
                            // actor invulnerable and in its peak pose.
                            setState((byte) 6);
                            vulnerable = false;
                            setAnimation(animPeak);
                            setVisible(true);
                            stateChanged = true;
                            LevelManager.spawnGlow(this, 0, 0);
                        }
                        return;
                    case 12:
                        if (stepCount % 5 == 0) {
                            // This runs on ticks 0, 5 and 10, so slots 0, 1 and 3 of spotOrder are
                            // marked.
                            LevelManager.triggers.setEnabled(LevelManager.spotOrder[stepCount / 3], true);
                        }
                        if (stepCount > 14) {
                            setState((byte) 0);
                        }
                        break;
                    default:
                        break;
                }
                return;

            case 4:
                switch (type) {
                    // Type 0, action 4: on frame 2 a spark sprite appears 35 pixels beside
                    // LevelManager.hero and 30 pixels up, to the left when that actor is flipped.
                    // This branch steps the animation but never leaves the state.
                    case 0:
                        if (frameIndex == 2) {
                            if (LevelManager.hero.isFlipped()) {
                                LevelManager.initSprite(LevelManager.spark, LevelManager.hero.posX - 35, LevelManager.hero.posY - 30, (byte) 1, true, true, (byte) 0, true);
                            } else {
                                LevelManager.initSprite(LevelManager.spark, LevelManager.hero.posX + 35, LevelManager.hero.posY - 30, (byte) 1, false, true, (byte) 0, true);
                            }
                        }
                        if (!isAnimationDone()) {
                            advanceAnimation();
                        }
                        return;
                    // Kind 10, action 4 dashes walkSpeed a tick for five ticks, 75 pixels at a
                    // speed of 15. It spawns a pop on each tick it overlaps LevelManager.hero.
                    case 10:
                        if (overlaps(LevelManager.hero)) {
                            LevelManager.spawnPop(this, 0, 0);
                        }
                        if (isFlipped()) {
                            moveHorizontal(-walkSpeed);
                        } else {
                            moveHorizontal(walkSpeed);
                        }
                        if (stepCount > 3) {
                            setState((byte) 0);
                        }
                        return;
                    // Kind 12, action 4: it vanishes on tick 1 and at tick 11 reappears at one of
                    // six arena spots, picked by randomInt(6).
                    case 12:
                        if (stepCount == 1) {
                            LevelManager.spawnGlow(this, 0, 0);
                            setVisible(false);
                        }
                        if (stepCount > 10) {
                            int slot = Utils.randomInt(6);
                            posX = LevelManager.getArenaSpotX(slot);
                            posY = LevelManager.getArenaSpotY(slot);
                            updateScreenPosition();
                            setVisible(true);
                            LevelManager.spawnGlow(this, 0, 0);
                            setState((byte) 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (type) {
                    case 0:
                        LevelManager.hitActors(this, true, 6);
                        if (isAnimationDone()) {
                            setState((byte) 0);
                        }
                        return;
                    // Outside cutscenes, kind 10, action 5 chains into another action. A
                    // randomInt(100) roll under 40 gives state 17, 40 to 59 gives state 16, 60 to
                    // 79 gives state 15, and 80 or more gives state 18. The middle two face
                    // LevelManager.hero first.
                    case 10:
                        if (isAnimationDone()) {
                            if (!LevelManager.cutscene.isActive()) {
                                int roll;
                                if ((roll = Utils.randomInt(100)) < 40) {
                                    setState((byte) 17);
                                    return;
                                }
                                if (roll < 60) {
                                    if (posX > LevelManager.hero.posX) {
                                        setFlipped(true);
                                    } else {
                                        setFlipped(false);
                                    }
                                    setState((byte) 16);
                                    return;
                                }
                                if (roll < 80) {
                                    if (posX > LevelManager.hero.posX) {
                                        setFlipped(true);
                                    } else {
                                        setFlipped(false);
                                    }
                                    setState((byte) 15);
                                    return;
                                }
                                setState((byte) 18);
                                return;
                            }
                            setState((byte) 0);
                        }
                        return;
                    case 12:
                        faceTarget();
                        // Kind 12 rises 4 pixels a tick until posY is exactly 168, so it must be
                        // able to reach that height exactly. Until then stepCount is held at 0,
                        // and the 23-tick flash phase only starts at that height.
                        if (posY == 168) {
                            if (stepCount % 3 == 0) {
                                int slot = Utils.randomInt(6);
                                LevelManager.spawnFlash(LevelManager.getArenaSpotX(LevelManager.spotOrder[slot]), LevelManager.getArenaSpotY(LevelManager.spotOrder[slot]));
                            }
                            if (stepCount > 23) {
                                canAct = true;
                                setState((byte) 6);
                                return;
                            }
                            break;
                        }
                        canAct = false;
                        moveVertical(-4, false);
                        stepCount = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * An animation counts as done when its counter has moved one past the last frame, that is,
     * when it equals the frame count. The frame-counted states use frameIndex, and the other
     * states use the sprite's own step from getAnimStep.
     */
    private boolean isAnimationDone() {
        if (state != 11 && state != 15 && state != 6 && state != 0 && state != 1 && state != 2) {
            if (getAnimStep() == getFrameCount()) {
                return true;
            }
        } else if (frameIndex == getFrameCount()) {
            return true;
        }
        return false;
    }

    public final void advanceAnimation() {
        // Single-frame animations are never stepped, so in the frame-counted states an animation
        // of one frame never reports done.
        if (getFrameCount() > 1) {
            // When isAnimationDone reports done, frameIndex restarts at 0 before the next step, so
            // repeated calls cycle the animation.
            if (isAnimationDone()) {
                frameIndex = 0;
            }
            // Looping animations advance through the sprite's update and leave frameIndex
            // unchanged.
            if (isLooping()) {
                update();
                return;
            }
            advanceFrame();
            ++frameIndex;
        }
    }

    /**
     * Works like moveHorizontal but without the canMove check, so it can move LevelManager.hero
     * while the kind-4 grab and charge hold its canMove false.
     */
    private void pushHorizontal(final int distance) {
        if (distance < 0) {
            for (int i = 0; i < -distance; ++i) {
                if (!isBlockedDirection("LEFT")) {
                    --posX;
                    updateScreenPosition();
                }
            }
        }
        if (distance > 0) {
            for (int i = 0; i < distance; ++i) {
                if (!isBlockedDirection("RIGHT")) {
                    ++posX;
                    updateScreenPosition();
                }
            }
            return;
        }
    }

    /**
     * Steps one pixel at a time, rechecking isBlockedDirection before each step and refreshing the
     * screen position after each move. A blocked pixel is skipped rather than ending the loop.
     */
    private void moveHorizontal(final int distance) {
        if (canMove) {
            if (distance < 0) {
                for (int i = 0; i < -distance; ++i) {
                    if (!isBlockedDirection("LEFT")) {
                        --posX;
                        updateScreenPosition();
                    }
                }
            }
            if (distance > 0) {
                for (int i = 0; i < distance; ++i) {
                    if (!isBlockedDirection("RIGHT")) {
                        ++posX;
                        updateScreenPosition();
                    }
                }
                return;
            }
        }
    }

    /**
     * Upward steps stop at a ceiling. Downward steps stop at ground unless ignoreGround is set,
     * which lets kind 12 sink through supports.
     */
    public final void moveVertical(final int distance, final boolean ignoreGround) {
        if (GameCanvas.verifyHash3()) {
            return;
        }
        if (canMove) {
            if (distance < 0) {
                for (int i = 0; i < -distance; ++i) {
                    if (!hasCeilingAbove()) {
                        --posY;
                        updateScreenPosition();
                    }
                }
            }
            if (distance > 0) {
                for (int j = 0; j < distance; ++j) {
                    if (!isGrounded() || ignoreGround) {
                        ++posY;
                        updateScreenPosition();
                    }
                }
                return;
            }
        }
    }

    /**
     * A non-zero heading turns the sprite, then restarts state 1, or state 2 when dodging, on
     * every call, which resets frameIndex and stepCount. Heading 0 is only recorded.
     */
    public final void setFacing(final byte heading) {
        if (heading != 0) {
            if (heading == 3) {
                if (!isFlipped()) {
                    setFlipped(true);
                    if (type == 0) {
                    }
                }
            } else if (heading == 4 && isFlipped()) {
                setFlipped(false);
            }
            if (state != 1 || state != 2) {
                if (!dodgeFlag) {
                    setState((byte) 1);
                } else {
                    setState((byte) 2);
                }
            }
        }
        this.heading = heading;
    }

    /**
     * For b 1, any solid tile in the foot row counts as ground. For b 32, the feet must also be
     * within the top 2 pixels of the tile: posY 49 gives row 2 and offset 1, so the actor
     * stands. At the last row it reports no ground and stops horizontal drift.
     */
    private boolean canStandOn(final byte tileFlag) {
        // The columns cover the hitbox from posX - hitOffsetX to posX + hitWidth - 1. With posX
        // 50, hitOffsetX 7 and hitWidth 7, that is columns 1 and 2. Feet above the map top never
        // count.
        final int leftCol = (posX - hitOffsetX) / 24;
        final int rightCol = (posX + hitWidth - 1) / 24;
        final int row;
        if ((row = posY / 24) >= LevelManager.map.getRows() - 1) {
            moveDirection = 0;
            return false;
        }
        for (int i = leftCol; i <= rightCol; ++i) {
            if (LevelManager.map.isBlocked((byte) 0, tileFlag, i, row) && posY >= 0) {
                switch (tileFlag) {
                    case 1:
                        return true;
                    case 32:
                        if (posY - row * 24 < 2) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    // Returns true when a wall, the movement limits or a solid object blocks a one-pixel step to that side.
    private boolean isBlockedDirection(final String side) {
        // The left check looks at the column just left of the hitbox, from the head row down to
        // the foot row. It then checks the limits, the map edge and the ledge rule, and finally
        // boulders and solid NPCs.
        if (side == "LEFT") {
            // For posX 30 and hitOffsetX 7, the column is (30-7-1)/24 = 0.
            final int col = (posX - hitOffsetX - 1) / 24;
            final int topRow = (posY - hitOffsetY) / 24;
            final int bottomRow = (posY - 1) / 24;
            boolean blocked = false;
            for (int i = topRow; i <= bottomRow; ++i) {
                if (LevelManager.map.isBlocked((byte) 0, (byte) 1, col, i)) {
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {
                // With limitLeft 24, posX 31 and hitOffsetX 7, the step would reach pixel 23, so
                // it is refused.
                if (posX - 1 - hitOffsetX < limitLeft) {
                    blocked = true;
                } else if (posX - hitOffsetX - 1 < 0) {
                    blocked = true;
                } else if (kind == 1 && moveMode == 1) {
                    // At a ledge the walker turns around instead of stepping off.
                    final int edgeCol = (posX - hitOffsetX) / 24;
                    final int belowRow = (posY + 1) / 24;
                    boolean turned;
                    if (isGrounded() && state == 1
                            && !LevelManager.map.isBlocked((byte) 0, (byte) 1, edgeCol, belowRow)
                            && !LevelManager.map.isBlocked((byte) 0, (byte) 32, edgeCol, belowRow)) {
                        setFacing((byte) 4);
                        setState((byte) 1);
                        turned = true;
                    } else {
                        turned = isGrounded() && state == 31;
                    }
                    if (turned) {
                        blocked = true;
                    }
                }
            }
            if (blocked) {
                return true;
            }
            // Only boulders and NPCs in state 0 block, matched by box overlap widened by one pixel
            // on the left. The search ends at the first overlap.
            boolean blockedByObject = false;
            objectCheck:
            {
                if (LevelManager.boulderCount > 0) {
                    for (int j = 0; j < LevelManager.boulders.length; ++j) {
                        if (LevelManager.boulders[j].isActive() && LevelManager.boulders[j].state == 0) {
                            if (LevelManager.boulders[j].boundLeft <= boundRight && LevelManager.boulders[j].boundRight >= boundLeft - 1 && LevelManager.boulders[j].boundTop <= boundBottom && LevelManager.boulders[j].boundBottom >= boundTop) {
                                blockedByObject = true;
                                break objectCheck;
                            }
                            if (j == LevelManager.boulders.length - 1) {
                                break;
                            }
                        }
                    }
                }
                if (LevelManager.npcCount > 0) {
                    for (int k = 0; k < LevelManager.npcs.length; ++k) {
                        if (LevelManager.npcs[k].isActive() && LevelManager.npcs[k].state == 0 && LevelManager.npcs[k].solid) {
                            if (LevelManager.npcs[k].boundLeft <= boundRight && LevelManager.npcs[k].boundRight >= boundLeft - 1 && LevelManager.npcs[k].boundTop <= boundBottom && LevelManager.npcs[k].boundBottom >= boundTop) {
                                blockedByObject = true;
                                break objectCheck;
                            }
                            if (k == LevelManager.npcs.length - 1) {
                                break;
                            }
                        }
                    }
                }
            }
            if (blockedByObject) {
                return true;
            }
        }
        // The right side mirrors the left. It checks the column at posX + hitWidth + 1 against
        // limitRight, with no separate map-edge test.
        if (side == "RIGHT") {
            final int col = (posX + hitWidth + 1) / 24;
            final int topRow = (posY - hitOffsetY) / 24;
            final int bottomRow = (posY - 1) / 24;
            boolean blocked = false;
            for (int i = topRow; i <= bottomRow; ++i) {
                if (LevelManager.map.isBlocked((byte) 0, (byte) 1, col, i)) {
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {
                if (posX + 1 + hitWidth > limitRight) {
                    blocked = true;
                } else if (kind == 1 && moveMode == 1) {
                    // At a ledge the walker turns around instead of stepping off.
                    final int edgeCol = (posX + hitWidth) / 24;
                    final int belowRow = (posY + 1) / 24;
                    boolean turned;
                    // Mirrors the left ledge rule with the tile under the right edge, turning the
                    // walker to face left.
                    if (isGrounded()
                            && state == 1
                            && !LevelManager.map.isBlocked((byte) 0, (byte) 1, edgeCol, belowRow)
                            && !LevelManager.map.isBlocked((byte) 0, (byte) 32, edgeCol, belowRow)) {
                        setFacing((byte) 3);
                        setState((byte) 1);
                        turned = true;
                    } else {
                        turned = isGrounded() && state == 31;
                    }
                    if (turned) {
                        blocked = true;
                    }
                }
            }
            if (blocked) {
                return true;
            }
            boolean blockedByObject = false;
            objectCheck:
            {
                if (LevelManager.boulderCount > 0) {
                    for (int l = 0; l < LevelManager.boulders.length; ++l) {
                        if (LevelManager.boulders[l].isActive() && LevelManager.boulders[l].state == 0) {
                            if (LevelManager.boulders[l].boundLeft <= boundRight + 1 && LevelManager.boulders[l].boundRight >= boundLeft && LevelManager.boulders[l].boundTop <= boundBottom && LevelManager.boulders[l].boundBottom >= boundTop) {
                                blockedByObject = true;
                                break objectCheck;
                            }
                            if (l == LevelManager.boulders.length - 1) {
                                break;
                            }
                        }
                    }
                }
                if (LevelManager.npcCount > 0) {
                    for (int n6 = 0; n6 < LevelManager.npcs.length; ++n6) {
                        if (LevelManager.npcs[n6].isActive() && LevelManager.npcs[n6].state == 0 && LevelManager.npcs[n6].solid) {
                            if (LevelManager.npcs[n6].boundLeft <= boundRight + 1 && LevelManager.npcs[n6].boundRight >= boundLeft && LevelManager.npcs[n6].boundTop <= boundBottom && LevelManager.npcs[n6].boundBottom >= boundTop) {
                                blockedByObject = true;
                                break objectCheck;
                            }
                            if (n6 == LevelManager.npcs.length - 1) {
                                break;
                            }
                        }
                    }
                }
            }
            if (blockedByObject) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Counts only an active gem in state 0 whose box overlaps this actor, with the feet more than
     * 2 pixels above its top. posY 97 over a top at 100 passes, since 99 < 100.
     */
    private boolean standsOnGem() {
        if (LevelManager.gem != null && LevelManager.gem.isActive() && LevelManager.gem.state == 0 && overlaps(LevelManager.gem) && posY + 2 < LevelManager.gem.getBoundTop()) {
            return true;
        }
        return false;
    }

    /**
     * True when this actor's box, allowed one extra pixel below, overlaps the creature and its
     * feet are no lower than the creature's top. It returns false whenever npcCount is 0, whatever
     * creature is passed.
     */
    public final boolean isTouching(final Creature creature) {
        if (LevelManager.npcCount > 0 && creature.isActive()) {
            if (creature.boundLeft > boundRight || creature.boundRight < boundLeft || creature.boundTop > boundBottom + 1 || creature.boundBottom < boundTop) {
                return false;
            }
            if (posY <= creature.getBoundTop()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Supports are tried in a fixed order, each only when its check flag is set, and the first one
     * found wins: solid tiles, solid NPCs, one-way tiles, jumpable NPCs, the gem, then boulders.
     * When GameCanvas.verifyHash3() returns true, it reports no ground.
     */
    public final boolean isGrounded() {
        if (GameCanvas.verifyHash3()) {
            return false;
        }
        if (checkSolid) {
            if (canStandOn((byte) 1)) {
                return true;
            }
            boolean onSolid = false;
            // Solid NPCs in state 0 count when their box overlaps this actor's box, and the search
            // stops at the first such overlap.
            if (LevelManager.npcCount > 0) {
                for (int i = 0; i < LevelManager.npcs.length; ++i) {
                    if (LevelManager.npcs[i].isActive() && LevelManager.npcs[i].solid && LevelManager.npcs[i].state == 0) {
                        if (LevelManager.npcs[i].boundLeft <= boundRight && LevelManager.npcs[i].boundRight >= boundLeft && LevelManager.npcs[i].boundTop <= boundBottom && LevelManager.npcs[i].boundBottom >= boundTop) {
                            if (LevelManager.npcs[i].solid) {
                                onSolid = true;
                                break;
                            }
                            if (LevelManager.npcs[i].jumpable) {
                                onSolid = posY == LevelManager.npcs[i].getBoundTop() - LevelManager.npcs[i].hitOffsetY;
                                break;
                            }
                        } else if (i == LevelManager.npcs.length - 1) {
                            break;
                        }
                    }
                }
            }
            if (onSolid) {
                return true;
            }
        }
        if (checkPlatforms) {
            if (canStandOn((byte) 32)) {
                return true;
            }
            boolean onPlatform = false;
            if (LevelManager.npcCount > 0) {
                for (int j = 0; j < LevelManager.npcs.length; ++j) {
                    // A jumpable NPC that is not solid holds the actor only when posY equals its
                    // top minus its hitOffsetY. The search still stops at the first overlapping
                    // NPC, even if that test fails.
                    if (LevelManager.npcs[j].isActive() && LevelManager.npcs[j].jumpable && LevelManager.npcs[j].state == 0) {
                        if (LevelManager.npcs[j].boundLeft <= boundRight && LevelManager.npcs[j].boundRight >= boundLeft && LevelManager.npcs[j].boundTop <= boundBottom && LevelManager.npcs[j].boundBottom >= boundTop) {
                            if (LevelManager.npcs[j].solid) {
                                onPlatform = true;
                                break;
                            }
                            if (LevelManager.npcs[j].jumpable) {
                                onPlatform = posY == LevelManager.npcs[j].getBoundTop() - LevelManager.npcs[j].hitOffsetY;
                                break;
                            }
                        } else if (j == LevelManager.npcs.length - 1) {
                            break;
                        }
                    }
                }
            }
            if (onPlatform) {
                return true;
            }
        }
        if (checkGem && standsOnGem()) {
            return true;
        }
        if (checkBoulders) {
            boolean onBoulder = false;
            if (LevelManager.boulderCount > 0) {
                for (int k = 0; k < LevelManager.boulders.length; ++k) {
                    if (LevelManager.boulders[k].isActive() && LevelManager.boulders[k].state == 0) {
                        // A boulder counts when its box overlaps this actor's box or lies one
                        // pixel below it.
                        if (LevelManager.boulders[k].boundLeft <= boundRight && LevelManager.boulders[k].boundRight >= boundLeft && LevelManager.boulders[k].boundTop <= boundBottom + 1 && LevelManager.boulders[k].boundBottom >= boundTop) {
                            onBoulder = true;
                            break;
                        }
                        if (k == LevelManager.boulders.length - 1) {
                            break;
                        }
                    }
                }
            }
            if (onBoulder) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only map tiles count as a ceiling, not NPCs or boulders, and with checkCeiling off nothing
     * does.
     */
    private boolean hasCeilingAbove() {
        if (checkCeiling) {
            boolean blocked = false;
            final int leftCol = (posX - hitOffsetX) / 24;
            final int rightCol = (posX + hitWidth - 1) / 24;
            // The row checked is the one just above the head. posY 60 with hitOffsetY 30 gives
            // (60-31)/24 = row 1.
            final int row = (posY - (hitOffsetY + 1)) / 24;
            for (int i = leftCol; i <= rightCol; ++i) {
                if (LevelManager.map.isBlocked((byte) 0, (byte) 1, i, row)) {
                    blocked = true;
                    break;
                }
            }
            if (blocked) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * While canBlink is set, visibility toggles on every second call. When it is not set, type 0
     * regains it here so blinking resumes on later calls, while other types stay steady.
     */
    private void tickBlink() {
        if (canBlink) {
            ++blinkCounter;
            if (blinkCounter > 1) {
                if (isVisible()) {
                    setVisible(false);
                } else {
                    setVisible(true);
                }
                blinkCounter = 0;
                return;
            }
        } else if (type == 0) {
            canBlink = true;
        }
    }
}
