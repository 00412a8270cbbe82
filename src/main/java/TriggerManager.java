/*
 * Runs per-level event zones stored as parallel arrays indexed by slot. allocate sizes the arrays;
 * setupEvent gives each slot a type code and a rectangle; configure and the route setters add its
 * parameters. update() then acts on every enabled slot by its type. handleAction reacts to two key
 * codes for type-6 gate slots, and draw() blinks markers for slots of types 0, 11 and 6. The
 * static aliveCount, spawnedCount and anyActive, plus routeIndex, are shared by all slots, and the
 * counters change through incrementCounters and decrementCounter.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 事件触发器管理: 每个槽位按类型码在 update() 中处理, 部分类型在 draw() 中绘制提示
 */
public final class TriggerManager {
    /**
     * Type code per slot, read by the switches in update(), handleAction and draw(). A code
     * missing from a switch does nothing there.
     */
    public byte[] eventType;
    private int[] startX;
    private int[] startY;
    /**
     * endX and endY are start plus the offsets given to setupEvent. Before each hero or particle
     * test, the rectangle is converted with offsetFromCameraX and offsetFromCameraY.
     */
    private int[] endX;
    private int[] endY;
    private boolean[] enabled;
    /**
     * Set once a type-1 arena has locked the hero in. Until then the slot only watches for the
     * hero to enter.
     */
    private boolean[] activated;
    /**
     * Read only by type 53, so that its knockout runs once.
     */
    private boolean[] doneFlag;
    /**
     * Per-slot counter whose meaning depends on type: the spawn-side parity for type 1, the damage
     * cadence for type 2, the lit-update count for type 4, and the blink phase in draw().
     */
    private int[] stepCounter;
    public int[] originalX;
    public int[] originalY;
    public int[] offsetX;
    public int[] offsetY;
    /**
     * Per-slot timer that setEnabledAndReset zeroes. Types 1, 7, 57, 58, 101 and 102 count with
     * it.
     */
    private int[] waitTimer;
    /**
     * maxAlive and spawnTotal are the type-1 limits copied in configure: how many arena actors may
     * be alive at once, and how many spawn in total.
     */
    private int[] maxAlive;
    private int[] spawnTotal;
    private int[] actionValue;
    public int[] actionParam;
    /**
     * Meaning depends on type. For type 1, delayA picks the spawn sides and delayB and delayC go
     * with left and right spawns. For type 7, delayA is the interval and delayB picks the burst
     * flag.
     */
    private int[] delayA;
    private int[] delayB;
    private int[] delayC;
    /**
     * Per-slot list: actor codes that type 1 spawns in turn, or npc indices for types 101 and 102.
     * A list is null until allocateRoute creates it.
     */
    private int[][] routes;
    /**
     * One cursor shared by every type-1 slot. It wraps to 0 before use once it reaches the route
     * length, and resets when an arena clears.
     */
    private byte routeIndex;
    /**
     * True while an arena holds the hero. It is cleared when the arena empties, and by allocate
     * and release.
     */
    public static boolean anyActive;

    // 锁定英雄的活动范围并标记该槽位已激活
    public final void activate(int idx) {
        // Top and bottom limits are passed back unchanged, so only the horizontal range narrows.
        LevelManager.hero.setLimits(startX[idx], endX[idx], LevelManager.hero.limitTop, LevelManager.hero.limitBottom);
        activated[idx] = true;
        anyActive = true;
    }

    // 两个全局计数器同时加一
    public static void incrementCounters() {
        // A type-1 slot compares these against its maxAlive and spawnTotal in update().
        aliveCount++;
        spawnedCount++;
    }

    // 只减 aliveCount
    public static void decrementCounter() {
        // spawnedCount stays the same, so a death frees room under maxAlive without letting the
        // total pass spawnTotal.
        aliveCount--;
    }

    private static int aliveCount = 0;
    private static int spawnedCount = 0;

    public static boolean hasActiveEvent() {
        return anyActive;
    }

    /**
     * Starts with zero-length arrays, so update(), draw() and handleAction loop over nothing until
     * allocate gets a real count.
     */
    public TriggerManager() {
        allocate(0);
    }

    public final void release() {
        // Clears the shared statics as well as every array. Because the loops read enabled.length,
        // update(), draw() and handleAction need allocate again before use.
        aliveCount = 0;
        spawnedCount = 0;
        anyActive = false;
        eventType = null;
        startX = null;
        startY = null;
        endX = null;
        endY = null;
        enabled = null;
        activated = null;
        doneFlag = null;
        stepCounter = null;
        waitTimer = null;
        maxAlive = null;
        spawnTotal = null;
        actionValue = null;
        actionParam = null;
        delayA = null;
        delayB = null;
        delayC = null;
        routes = null;
        eventType = null;
        startX = null;
        startY = null;
        endX = null;
        endY = null;
        originalX = null;
        originalY = null;
        offsetX = null;
        offsetY = null;
        enabled = null;
        activated = null;
        doneFlag = null;
        stepCounter = null;
        waitTimer = null;
        maxAlive = null;
        spawnTotal = null;
        actionValue = null;
        actionParam = null;
        delayA = null;
        delayB = null;
        delayC = null;
        routes = null;
        routeIndex = 0;
    }

    // 按槽位数重新分配全部数组, 槽位默认启用
    public final void allocate(int count) {
        // The statics are shared, so they are reset here to drop counts left over from the
        // previous slots.
        aliveCount = 0;
        spawnedCount = 0;
        anyActive = false;
        eventType = null;
        startX = null;
        startY = null;
        endX = null;
        endY = null;
        enabled = null;
        activated = null;
        doneFlag = null;
        stepCounter = null;
        waitTimer = null;
        maxAlive = null;
        spawnTotal = null;
        actionValue = null;
        actionParam = null;
        delayA = null;
        delayB = null;
        delayC = null;
        routes = null;
        eventType = new byte[count];
        startX = new int[count];
        startY = new int[count];
        endX = new int[count];
        endY = new int[count];
        originalX = new int[count];
        originalY = new int[count];
        offsetX = new int[count];
        offsetY = new int[count];
        enabled = new boolean[count];
        activated = new boolean[count];
        doneFlag = new boolean[count];
        stepCounter = new int[count];
        waitTimer = new int[count];
        maxAlive = new int[count];
        spawnTotal = new int[count];
        actionValue = new int[count];
        actionParam = new int[count];
        delayA = new int[count];
        delayB = new int[count];
        delayC = new int[count];
        // Only the outer array is made. Each route must be created by allocateRoute before
        // setRoute writes to it.
        routes = new int[count][];
        routeIndex = 0;
        // Every slot starts enabled. A slot never given setupEvent runs as type 0 with a zero-size
        // rectangle at the origin.
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = true;
            activated[i] = false;
            doneFlag[i] = false;
            stepCounter[i] = 0;
            waitTimer[i] = 0;
        }
    }

    // 不论参数, 总是返回第 4 号槽位的启用状态
    public final boolean isSlotFourEnabled(int idx) {
        return enabled[4];
    }

    public final void setEnabled(int idx, boolean value) {
        enabled[idx] = value;
    }

    public final void setupEvent(int idx, byte type, int ox, int oy, int offX, int offY) {
        eventType[idx] = type;
        startX[idx] = ox;
        startY[idx] = oy;
        // The offsets act as width and height: a slot at (100, 50) with offsets (200, 80) spans
        // 100 to 300 and 50 to 130.
        endX[idx] = offX + startX[idx];
        endY[idx] = offY + startY[idx];
        originalX[idx] = ox;
        originalY[idx] = oy;
        offsetX[idx] = offX;
        offsetY[idx] = offY;
        // Also zeroes waitTimer, so setting up a slot again restarts its timing.
        setEnabledAndReset(idx, true);
    }

    // value 同时作为 spawnTotal, param 同时作为 maxAlive
    public final void configure(int idx, int value, int param, int extraA, int extraB, int extraC) {
        // Type 1 reads the spawnTotal and maxAlive copies. Other types read actionValue and
        // actionParam as a level, node, stage, delay or argument.
        actionValue[idx] = value;
        spawnTotal[idx] = value;
        actionParam[idx] = param;
        maxAlive[idx] = param;
        delayA[idx] = extraA;
        delayB[idx] = extraB;
        delayC[idx] = extraC;
    }

    public final void allocateRoute(int idx, int length) {
        routes[idx] = new int[length];
    }

    public final void setRoute(int idx, int pos, int value) {
        // pos must be below the length given to allocateRoute for this slot.
        routes[idx][pos] = value;
    }

    public final void setEnabledAndReset(int idx, boolean value) {
        // Going through here, rather than writing enabled[] directly, zeroes waitTimer, so a slot
        // that is enabled again restarts its timing.
        enabled[idx] = value;
        waitTimer[idx] = 0;
    }

    public final boolean isEnabled(int idx) {
        return enabled[idx];
    }

    /**
     * Called once per update. Each enabled slot runs its type's rule; a disabled slot keeps its
     * state unchanged.
     */
    public final void update() {
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) {
                switch (eventType[i]) {
                    case 0:
                        // Type 0 exit: when the hero is fully inside, the level is switched to
                        // actionValue, with currentLevel set before the backup is taken. The slot
                        // is then disabled so it fires once.
                        if (isInside(i)) {
                            LevelManager.skipInfoScreen = false;
                            LevelManager.currentLevel = (byte) actionValue[i];
                            LevelManager.backupState();
                            LevelManager.useBackup = true;
                            GameCanvas.battleOver = true;
                            GameCanvas.slideOutQuit = true;
                            enabled[i] = false;
                        }
                        break;
                    case 1:
                        // Type 1 arena: while the hero is outside the zone nothing runs, neither
                        // spawning nor the clear check.
                        if (!isInside(i)) break;
                        if (!activated[i]) {
                            // Locking needs the hero more than 100 units inside both edges: with
                            // startX 0 and endX 600, posX must lie in 101 to 499.
                            if (LevelManager.hero.posX > startX[i] + 100
                                    && LevelManager.hero.posX < endX[i] - 100) {
                                LevelManager.hero.setLimits(
                                        startX[i], endX[i],
                                        LevelManager.hero.limitTop, LevelManager.hero.limitBottom);
                                activated[i] = true;
                                anyActive = true;
                            }
                        } else {
                            // A spawn needs room under both limits. It only happens on an update
                            // where waitTimer is already above 0, so spawns come at most every
                            // second update.
                            if (aliveCount < maxAlive[i]
                                    && spawnedCount < spawnTotal[i]) {
                                if (waitTimer[i] > 0) {
                                    // Wraps the shared cursor before indexing: with a 3-entry
                                    // route, the fourth spawn reads entry 0.
                                    if (routeIndex + 1 > routes[i].length) {
                                        routeIndex = 0;
                                    }
                                    // Even steps spawn at the left edge unless delayA is 2; odd
                                    // steps spawn at the right edge unless delayA is 0. A skipped
                                    // side still advances stepCounter, so delayA 0 gives left
                                    // only, 2 gives right only, and any other value alternates.
                                    if (stepCounter[i] % 2 == 0) {
                                        if (delayA[i] != 2) {
                                            LevelManager.trySpawnActor((byte) routes[i][routeIndex], startX[i] + 2, delayB[i], (byte) 1);
                                            waitTimer[i] = 0;
                                            routeIndex++;
                                        }
                                        stepCounter[i]++;
                                    } else {
                                        if (delayA[i] != 0) {
                                            LevelManager.trySpawnActor((byte) routes[i][routeIndex], endX[i] - 2, delayC[i], (byte) 1);
                                            waitTimer[i] = 0;
                                            routeIndex++;
                                        }
                                        stepCounter[i]++;
                                    }
                                } else {
                                    waitTimer[i]++;
                                }
                            }
                            // Clear check: all planned actors have spawned and none is alive. The
                            // hero's limits are released, the shared counters and cursor reset,
                            // and the slot disabled.
                            if (spawnedCount == spawnTotal[i]
                                    && aliveCount == 0) {
                                LevelManager.hero.resetLimits();
                                spawnedCount = 0;
                                aliveCount = 0;
                                routeIndex = 0;
                                anyActive = false;
                                setEnabledAndReset(i, false);
                            }
                        }
                        break;
                    case 2:
                        // Type 2 hazard: any overlap with the zone counts, not only containment.
                        // It deals damage on updates where stepCounter is a multiple of 5.
                        if (LevelManager.hero.getBoundLeft()
                                <= LevelManager.offsetFromCameraX(endX[i])
                                && LevelManager.hero.getBoundRight()
                                >= LevelManager.offsetFromCameraX(startX[i])
                                && LevelManager.hero.getBoundTop()
                                <= LevelManager.offsetFromCameraY(endY[i])
                                && LevelManager.hero.getBoundBottom()
                                >= LevelManager.offsetFromCameraY(startY[i])
                                && stepCounter[i] % 5 == 0) {
                            LevelManager.applyDamage(5, true, true, true, false);
                        }
                        stepCounter[i]++;
                        break;
                    case 4:
                        // Type 4 acts only when no cutscene is active or its node actionValue is
                        // lit. Entering the zone selects the node unless it is already current and
                        // lit. Once the node has been lit for more than 30 counted updates, it is
                        // cleared and the slot disabled.
                        if (!LevelManager.cutscene.isActive()
                                || LevelManager.cutscene.isNodeLit(actionValue[i])) {
                            if (isInside(i)) {
                                if (LevelManager.cutscene.getCurrentNode() != actionValue[i]
                                        || !LevelManager.cutscene.isNodeLit(actionValue[i])) {
                                    LevelManager.cutscene.selectNode(actionValue[i]);
                                }
                            }
                            if (LevelManager.cutscene.isNodeLit(actionValue[i])) {
                                stepCounter[i]++;
                            }
                            if (stepCounter[i] > 30) {
                                LevelManager.cutscene.clearNode(
                                        false, actionValue[i]);
                                setEnabledAndReset(i, false);
                            }
                        }
                        break;
                    case 5:
                        // Type 5 starts stage actionValue when the hero is inside and grounded and
                        // no stage is running. actionParam 0 keeps the slot enabled with a fresh
                        // timer, 1 disables it, and any other value leaves it enabled untouched.
                        if (isInside(i)
                                && LevelManager.hero.isGrounded()
                                && !LevelManager.cutscene.isStageActive()) {
                            LevelManager.cutscene.enterStage(true, actionValue[i]);
                            if (actionParam[i] == 0) {
                                setEnabledAndReset(i, true);
                            } else if (actionParam[i] == 1) {
                                setEnabledAndReset(i, false);
                            }
                        }
                        break;
                    case 7:
                        // Type 7 calls spawnDamageBurst with actionValue and actionParam each time
                        // waitTimer passes delayA, then restarts the timer, so delayA 3 fires on
                        // every fifth update. delayB 1 sets the flag; any other value leaves it
                        // false.
                        if (waitTimer[i] > delayA[i]) {
                            boolean sub = false;
                            if (delayB[i] == 0) {
                                sub = false;
                            } else if (delayB[i] == 1) {
                                sub = true;
                            }
                            LevelManager.spawnDamageBurst(
                                    actionValue[i], actionParam[i], sub);
                            waitTimer[i] = 0;
                        } else {
                            waitTimer[i]++;
                        }
                        break;
                    case 8:
                        // Type 8 switches off each active type-20 particle whose bounds overlap
                        // the zone. The loop is skipped when particleCount is 0.
                        if (LevelManager.particleCount > 0) {
                            for (int j = 0; j < LevelManager.particles.length; j++) {
                                if (LevelManager.particles[j].isActive()
                                        && LevelManager.particles[j].type == 20
                                        && LevelManager.particles[j].getBoundLeft()
                                        <= LevelManager.offsetFromCameraX(endX[i])
                                        && LevelManager.particles[j].getBoundRight()
                                        >= LevelManager.offsetFromCameraX(startX[i])
                                        && LevelManager.particles[j].getBoundTop()
                                        <= LevelManager.offsetFromCameraY(endY[i])
                                        && LevelManager.particles[j].getBoundBottom()
                                        >= LevelManager.offsetFromCameraY(startY[i])) {
                                    LevelManager.particles[j].setActive(false);
                                }
                            }
                        }
                        break;
                    case 11:
                        // Type 11 ends play with an exit request while the hero is inside; the
                        // slot stays enabled.
                        if (isInside(i)) {
                            LevelManager.cutscene.setActive(false);
                            GameCanvas.inMenu = false;
                            GameCanvas.battleOver = true;
                            GameCanvas.exitRequested = true;
                        }
                        break;
                    case 12:
                        // Type 12 sets gameOver the same way, and also stays enabled.
                        if (isInside(i)) {
                            GameCanvas.inMenu = false;
                            GameCanvas.battleOver = true;
                            GameCanvas.gameOver = true;
                        }
                        break;
                    case 51: {
                        // Types 51 to 55 watch actor 6. Type 51 sets state 15 once health falls
                        // below half its max, halved with integer division: a max of 99 gives a
                        // threshold of 49.
                        int enemyHp = LevelManager.actors[6].health;
                        int enemyMaxHp = LevelManager.actors[6].maxHealth;
                        if (enemyHp < enemyMaxHp / 2) {
                            LevelManager.actors[6].setState((byte) 15);
                            setEnabledAndReset(i, false);
                        }
                        break;
                    }
                    case 52: {
                        int enemyHp = LevelManager.actors[6].health;
                        int enemyMaxHp = LevelManager.actors[6].maxHealth;
                        // Divides before multiplying: a max of 150 gives 150 / 100 * 25 = 25
                        // rather than 37, and any max below 100 gives 0.
                        if (enemyHp < enemyMaxHp / 100 * 25
                                && !LevelManager.actors[6].stateChanged
                                && LevelManager.actors[6].isGrounded()) {
                            LevelManager.actors[6].setState((byte) 98);
                            setEnabledAndReset(i, false);
                        }
                        break;
                    }
                    case 53: {
                        // When actor 6 reaches state 5 with the hero grounded, two cutscene cells
                        // are filled from its position and facing, and stage 1 starts. The slot is
                        // disabled, but the knockout check below still runs in this same update.
                        if (LevelManager.actors[6].state == 5
                                && LevelManager.hero.isGrounded()) {
                            LevelManager.cutscene.setCell(1, 2, (byte) 2, (byte) 1, LevelManager.actors[6].posX, LevelManager.actors[6].posY, 0, (byte) 0);
                            if (LevelManager.actors[6].isFlipped()) {
                                LevelManager.cutscene.setCell(1, 3, (byte) 8, (byte) 1, 0, 0, 0, (byte) 0);
                            } else {
                                LevelManager.cutscene.setCell(1, 3, (byte) 8, (byte) 0, 0, 0, 0, (byte) 0);
                            }
                            LevelManager.cutscene.enterStage(true, 1);
                            setEnabledAndReset(i, false);
                        }
                        int enemyHp = LevelManager.actors[6].health;
                        int enemyMaxHp = LevelManager.actors[6].maxHealth;
                        // Below 5%, with the same rounding, grounded and not in state 31 or 5,
                        // actor 6 is forced to zero health and state 31. doneFlag makes this
                        // happen once.
                        if (enemyHp < enemyMaxHp / 100 * 5
                                && LevelManager.actors[6].isGrounded()
                                && LevelManager.actors[6].state != 31
                                && LevelManager.actors[6].state != 5
                                && !doneFlag[i]) {
                            LevelManager.actors[6].awake = false;
                            LevelManager.actors[6].health = 0;
                            LevelManager.actors[6].subState = 3;
                            LevelManager.actors[6].setState((byte) 31);
                            LevelManager.actors[6].vulnerable = false;
                            doneFlag[i] = true;
                        }
                        break;
                    }
                    case 54:
                        if (LevelManager.actors[6].state == 5
                                && LevelManager.hero.isGrounded()) {
                            LevelManager.actors[6].health = 1;
                            LevelManager.actors[6].stateChanged = false;
                            LevelManager.actors[6].awake = false;
                            int targetX = LevelManager.hero.posX;
                            // Clamps the cell's x to 288 to 576: a hero at 100 gives 288, and at
                            // 700 gives 576.
                            if (targetX < 288) targetX = 288;
                            if (targetX > 576) targetX = 576;
                            LevelManager.cutscene.setCell(1, 14, (byte) 9, (byte) 21,
                                    targetX,
                                    LevelManager.actors[6].posY,
                                    LevelManager.hero.isFlipped() ? 1 : 0,
                                    (byte) 99);
                            LevelManager.cutscene.enterStage(true, 1);
                            enabled[i] = false;
                        }
                        break;
                    case 55:
                        if (LevelManager.actors[6].health
                                < LevelManager.actors[6].maxHealth / 2) {
                            // Turns on slot 3 of the trigger set held in LevelManager, then
                            // retires this slot.
                            LevelManager.triggers.enabled[3] = true;
                            setEnabledAndReset(i, false);
                        }
                        break;
                    case 56:
                        // Waits for actors 0 and 1 both to be in state 5 and the hero to be
                        // grounded, then frees the hero's limits and starts stage 1.
                        if (LevelManager.actors[0].state == 5
                                && LevelManager.actors[1].state == 5
                                && LevelManager.hero.isGrounded()) {
                            LevelManager.hero.resetLimits();
                            LevelManager.cutscene.enterStage(true, 1);
                            enabled[i] = false;
                        }
                        break;
                    case 57:
                        // Type 57: updates with waitTimer 0 to 7 spawn a puff with its x shifted
                        // at random, 8 to 15 do nothing, and the update where it reads 16 spawns a
                        // spark and disables the slot.
                        if (waitTimer[i] < 8) {
                            LevelManager.spawnPuff(
                                    actionValue[i] + (-20 + Utils.randomInt(40)),
                                    actionParam[i]);
                        } else if (waitTimer[i] > 15) {
                            LevelManager.spawnSpark(actionValue[i], actionParam[i]);
                            enabled[i] = false;
                        }
                        waitTimer[i]++;
                        break;
                    case 58:
                        // Type 58 runs once actor 0 is inactive. The camera offset flips direction
                        // each update, a ring spawns every fourth update at a random spot offset a
                        // quarter of the canvas in from the map position, the fade starts on the
                        // first count, and gameOver follows once the timer passes 50.
                        if (!LevelManager.actors[0].isActive()) {
                            if (waitTimer[i] % 2 == 0) {
                                LevelManager.adjustCameraOffset(1, true);
                            } else {
                                LevelManager.adjustCameraOffset(1, false);
                            }
                            if (waitTimer[i] % 4 == 0) {
                                LevelManager.spawnRing(
                                        LevelManager.map.getX()
                                                + GameCanvas2.canvasWidth / 4
                                                + Utils.randomInt(
                                                GameCanvas2.canvasWidth / 2),
                                        LevelManager.map.getY()
                                                + GameCanvas2.canvasHeight / 4
                                                + Utils.randomInt(
                                                GameCanvas2.canvasHeight / 2));
                            }
                            waitTimer[i]++;
                            if (waitTimer[i] == 1) {
                                GameCanvas.setFade(true, (byte) 1);
                            }
                            if (waitTimer[i] > 50) {
                                GameCanvas.inMenu = false;
                                GameCanvas.battleOver = true;
                                GameCanvas.gameOver = true;
                                setEnabledAndReset(i, false);
                            }
                        }
                        break;
                    case 101:
                        if (waitTimer[i] > 3) {
                            // Type 101 counts waitTimer from 0 to 4. On the fifth update it
                            // switches every npc in the route to state 106 and disables itself.
                            for (int j = 0; j < routes[i].length; j++) {
                                LevelManager.npcs[routes[i][j]]
                                        .changeState((byte) 106);
                            }
                            enabled[i] = false;
                        } else {
                            waitTimer[i]++;
                        }
                        break;
                    case 102:
                        // Type 102 loops a group based on the first listed npc's state. In state 0
                        // it waits past actionValue, then switches all to 106; in 106 it waits
                        // past actionParam, then switches all to 107. Both waits share waitTimer,
                        // which is reset at each switch.
                        if (LevelManager.npcs[routes[i][0]].state == 0) {
                            if (waitTimer[i] > actionValue[i]) {
                                for (int j = 0; j < routes[i].length; j++) {
                                    LevelManager.npcs[routes[i][j]]
                                            .changeState((byte) 106);
                                }
                                waitTimer[i] = 0;
                            } else {
                                waitTimer[i]++;
                            }
                        }
                        if (LevelManager.npcs[routes[i][0]].state == 106) {
                            if (waitTimer[i] > actionParam[i]) {
                                for (int j = 0; j < routes[i].length; j++) {
                                    LevelManager.npcs[routes[i][j]]
                                            .changeState((byte) 107);
                                }
                                waitTimer[i] = 0;
                            } else {
                                waitTimer[i]++;
                            }
                        }
                        break;
                }
                // Keeps the counter bounded by wrapping it to 0 once it passes 500; draw() wraps
                // its blink phase earlier, at 6.
                if (stepCounter[i] > 500) {
                    stepCounter[i] = 0;
                }
            }
        }
    }

    /**
     * Only key codes -2 and 56 are handled, and only while the hero is grounded. The first enabled
     * type-6 slot whose zone contains the hero starts a transition to level actionValue at entry
     * actionParam and returns true. Otherwise the method returns false.
     */
    public final boolean handleAction(int keyFlag) {
        switch (keyFlag) {
            case -2:
            case 56:
                for (int i = 0; i < enabled.length; i++) {
                    if (!enabled[i] || !LevelManager.hero.isGrounded()) {
                        continue;
                    }
                    switch (eventType[i]) {
                        case 6:
                            if (isInside(i)) {
                                // State is backed up before currentLevel is overwritten.
                                LevelManager.backupState();
                                LevelManager.currentLevel = (byte) actionValue[i];
                                LevelManager.entryGate = (byte) actionParam[i];
                                LevelManager.levelTransition = true;
                                GameCanvas.battleOver = true;
                                GameCanvas.slideOutQuit = true;
                                enabled[i] = false;
                                return true;
                            }
                            break;
                    }
                }
                break;
        }
        return false;
    }

    // 英雄的碰撞框完全处在该槽位区域内
    private boolean isInside(int idx) {
        // All four bounds must lie within the converted zone, so a hero straddling an edge does
        // not count.
        if (LevelManager.hero.getBoundLeft() >= LevelManager.offsetFromCameraX(startX[idx])
                && LevelManager.hero.getBoundRight() <= LevelManager.offsetFromCameraX(endX[idx])
                && LevelManager.hero.getBoundTop() >= LevelManager.offsetFromCameraY(startY[idx])
                && LevelManager.hero.getBoundBottom() <= LevelManager.offsetFromCameraY(endY[idx])) {
            return true;
        }
        return false;
    }

    // 为类型 0/11 和 6 的启用槽位绘制闪动提示
    public final void draw(Graphics g) {
        for (int i = 0; i < enabled.length; i++) {
            if (!enabled[i]) continue;
            // jitter swings the marker 2 units each way: stepCounter 0 to 2 gives +2 and 3 to 6
            // gives -2. The cycle lasts seven calls because draw() itself advances and wraps the
            // counter.
            int jitter = 0;
            switch (eventType[i]) {
                case 0:
                case 11:
                    if (stepCounter[i] < 3) {
                        jitter = 2;
                    } else {
                        jitter = -2;
                    }
                    // actionParam 0 draws the icon plainly; 1 draws it through drawImageRotated
                    // with code 2 at a different x. Any other value draws nothing, but the blink
                    // still advances.
                    switch (actionParam[i]) {
                        case 0:
                            GraphicsUtil.drawImageAt(g, GameCanvas.mapIconImage,
                                    LevelManager.offsetFromCameraX(originalX[i]) - 33 + jitter,
                                    LevelManager.offsetFromCameraY(originalY[i]) + offsetY[i] - 48);
                            break;
                        case 1:
                            GraphicsUtil.drawImageRotated(g, GameCanvas.mapIconImage,
                                    LevelManager.offsetFromCameraX(originalX[i]) +
                                            33 - GameCanvas.mapIconImage.getWidth() + jitter + 24,
                                    LevelManager.offsetFromCameraY(originalY[i]) + offsetY[i] - 48,
                                    (byte) 2);
                            break;
                    }
                    stepCounter[i]++;
                    if (stepCounter[i] > 6) stepCounter[i] = 0;
                    break;
                case 6:
                    // Type 6 marker: centred on the zone width through offsetX / 2, with the digit
                    // 8 drawn over it. Phases 0 to 2 draw both 2 units higher, which makes them
                    // bob; each digit cell is the digit sheet's width divided by 12.
                    if (stepCounter[i] < 3) {
                        GraphicsUtil.drawImageRotated(g, GameCanvas.mapIconImage,
                                LevelManager.offsetFromCameraX(originalX[i]) + offsetX[i] / 2 - GameCanvas.mapIconImage.getWidth() / 2,
                                LevelManager.offsetFromCameraY(originalY[i] + 12) - 2,
                                (byte) 1);
                        GraphicsUtil.drawNumber(g, GameCanvas.smallDigits2Image, 8,
                                LevelManager.offsetFromCameraX(originalX[i]) + offsetX[i] / 2 - GameCanvas.mapIconImage.getWidth() / 2 + 6,
                                LevelManager.offsetFromCameraY(originalY[i] + 12) - 2 + 4,
                                GameCanvas.smallDigits2Image.getWidth() / 12,
                                GameCanvas.smallDigits2Image.getHeight(), 0, false, 0);
                    } else {
                        GraphicsUtil.drawImageRotated(g, GameCanvas.mapIconImage,
                                LevelManager.offsetFromCameraX(originalX[i]) + offsetX[i] / 2 - GameCanvas.mapIconImage.getWidth() / 2,
                                LevelManager.offsetFromCameraY(originalY[i] + 12),
                                (byte) 1);
                        GraphicsUtil.drawNumber(g, GameCanvas.smallDigits2Image, 8,
                                LevelManager.offsetFromCameraX(originalX[i]) + offsetX[i] / 2 - GameCanvas.mapIconImage.getWidth() / 2 + 6,
                                LevelManager.offsetFromCameraY(originalY[i] + 12) + 4,
                                GameCanvas.smallDigits2Image.getWidth() / 12,
                                GameCanvas.smallDigits2Image.getHeight(), 0, false, 0);
                    }
                    stepCounter[i]++;
                    if (stepCounter[i] > 6) stepCounter[i] = 0;
                    break;
            }
        }
    }
}
