/*
 * Builds, runs and saves one game level at a time, mostly through static fields that other classes
 * use directly. initLevel(lvl) zeroes the counters and allocates the sprite pools, per-level NPCs,
 * items and actor slots. populateLevel then sets triggers and start positions for currentLevel,
 * restores or loads the hero's stats, saves, and frames the camera, so the two must run in that
 * order with lvl equal to currentLevel. Each frame updateCamera scrolls the map and refreshes
 * screen positions, while the AI and hit methods pick states and send damage through applyHit.
 * Storage uses record 1 of a MIDP record store, and backupState with restoreState carries state
 * across gate transitions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// 关卡管理器 - 负责关卡初始化、状态管理和游戏世界逻辑
public final class LevelManager {

    // 静态字段定义
    public static boolean useBackup;         // 从内存备份还原的标志
    /**
     * Read by populateLevel, loadSlotLayout, changeState and updateCamera, and written as the
     * first byte of the save record, which loadSave may put back. It has to equal the lvl passed
     * to initLevel, because initLevel switches on its parameter while loadSlotLayout, called from
     * inside initLevel, switches on this field.
     */
    public static byte currentLevel;  // 当前关卡编号
    /**
     * At the end of populateLevel, while levelTransition is set, this is compared with actionParam
     * of every eventType-6 trigger. The matching gate positions the hero, and the field is then
     * set to -1.
     */
    public static byte entryGate;          // 进入关卡时的入口编号
    public static boolean skipInfoScreen;             // 跳过一次信息界面载入
    public static byte selectedEntity;           // 地图上选中的实体
    /**
     * When true, populateLevel treats the call as a gate return. allocItemFlags and the level 12
     * trigger setup keep the existing flag arrays, stats come from restoreState except on level 1,
     * no save is written, and the hero is moved to the entry gate. populateLevel clears the flag
     * again before it returns.
     */
    public static boolean levelTransition;            // 关卡切换标志
    /**
     * populateLevel refills this with allocate(n) for every level. setTriggerRange and backupState
     * map its local indices onto the global triggerFlags array.
     */
    public static TriggerManager triggers;         // 触发器/路点管理器
    /**
     * Recreated on every initLevel call, so its stats survive a level change only through
     * backupState and restoreState or through the save record that populateLevel reads.
     */
    public static Player2 hero;                 // 主角
    /**
     * initLevel always assigns a fresh Player2 but gives it a kind only on levels 1, 12, 26 and
     * 31. Those are also the only levels on which updateCamera refreshes its screen position.
     */
    public static Player2 companion;                 // 同伴
    /**
     * A pool of 12 type-4 sprites that spawnShadow and spawnShadowFor fill when an actor is
     * defeated. When all 12 are active, no debris is added.
     */
    public static Creature[] debris;            // 碎片精灵组
    public static Creature ring;                 // 环形
    /**
     * Reset to 0 by initLevel and set to 1 only on level 16, the one level that creates key.
     * updateCamera tests it before calling key.isActive(), because on other levels key may be left
     * over from an earlier level or still null.
     */
    public static byte hasKey;               // 是否持有钥匙
    public static Creature key;              // 钥匙
    /**
     * Equals 6 + spawnCount after initLevel and is the length of actors. It is zero before the
     * first initLevel, which makes trySpawnActor and the hit loops do nothing.
     */
    public static byte slotCount;             // 角色槽位数量
    /**
     * The number of fixed spawn points for the level. The slot arrays are indexed from 0 while the
     * matching actor sits 6 places higher, so slot 0 belongs to actors[6].
     */
    public static byte spawnCount;            // 生成计数
    /**
     * Each entry is a Player2 created in initLevel. Indices 0 to 5 are filled by trySpawnActor,
     * and indices 6 onward by loadSlotLayout and respawnOffscreen. trySpawnActor scans from index
     * 0, so it can also take a fixed slot whose actor is inactive.
     */
    public static Player2[] actors;              // 角色组
    /**
     * Set to 6 by initLevel. The dust methods and the critical-hit effect skip the effects pool
     * while it is 0.
     */
    public static byte effectCount;           // 效果数量
    public static Creature[] effects;           // 效果精灵组
    public static Creature coin;                  // 金币
    public static Creature gem;                  // 钻石
    public static Creature star;                  // 星星
    public static Creature spark;                 // 火花
    public static Creature arrow;                 // 箭
    public static Creature orb;                   // 宝珠
    /**
     * Five type-8 sprites that initLevel places in a row at y 298, at x 74, 93, 112, 131 and 150.
     */
    public static Creature[] coins;           // 金币精灵组
    /**
     * Non-zero only on level 23 (4 boulders) and level 25 (2 boulders). hitActors and
     * updateSpriteHits count hits on each boulder through its pendingState.
     */
    public static byte boulderCount;             // 岩石数量
    public static Creature[] boulders;         // 岩石精灵组
    /**
     * The length of npcs for the current level, reset to 0 by initLevel. updateCamera and
     * hitActors skip npcs while it is 0, so an array left from an earlier level is not touched.
     */
    public static byte npcCount;              // NPC 数量
    public static Creature[] npcs;              // NPC 精灵组
    public static byte itemCount;         // 道具数量
    public static ItemPopup[] items;             // 道具组
    /**
     * itemStart and itemEnd are a half-open range into itemFlags, not into items. items[i] belongs
     * to itemFlags[itemStart + i].
     */
    public static int itemEnd;               // 道具结束索引
    public static int itemStart;             // 道具开始索引
    /**
     * triggerStart and triggerEnd form the same kind of half-open range into triggerFlags. They
     * are set only on levels 12, 13 and 14 and stay 0 elsewhere, so backupState copies no trigger
     * states on other levels.
     */
    public static int triggerEnd;                   // 触发器结束索引
    public static int triggerStart;                 // 触发器开始索引
    /**
     * 30 after initLevel, except on level 1, where the pool is replaced by 8 particles. Every
     * particle spawn method and updateCamera check it before scanning particles.
     */
    public static byte particleCount;         // 粒子数量
    public static Creature[] particles;         // 粒子精灵组
    /**
     * Non-zero only on levels 1, 11, 12, 21 and 36, which are the levels that allocate hudSprites.
     */
    public static byte hudCount;              // HUD 数量
    public static Creature[] hudSprites;        // HUD 精灵组
    public static Creature sky;                   // 天空
    /**
     * changeState writes this after its switch has run, so inside that switch it still holds the
     * state being left.
     */
    public static byte currentState;              // 当前状态

    // 上一个状态
    private static byte previousState;
    /**
     * Camera code keeps this in step with cameraX and cameraY. populateLevel sets its absolute
     * position once, and after that updateCamera only passes deltas to scroll.
     */
    public static MapScene map;                    // 地图场景
    /**
     * populateLevel starts it on several levels through enterStage. While it is active,
     * loadSlotLayout and respawnOffscreen place no fixed spawns.
     */
    public static StageScreen cutscene;             // 过场脚本
    /**
     * The only instance state besides pendingState. changeState uses it to free images belonging
     * to the state being left and to start stage music.
     */
    private GameCanvas game;   // GameCanvas 引用
    /**
     * Set to 0 when changeState enters state 30.
     */
    public byte pendingState;

    // 槽位布局数据
    public static byte[] slotTypes;   // 槽位类型
    /**
     * World coordinates of each fixed spawn point, filled by setSlot. respawnOffscreen compares
     * them with the map position to decide whether a slot is off screen.
     */
    public static int[] slotX;      // 槽位 X 坐标
    public static int[] slotY;      // 槽位 Y 坐标

    // 相机系统变量
    private static byte cameraMode = 1;        // 相机模式
    /**
     * The target for camera mode 0, set by setCameraTarget or computed by setCameraFollow.
     * updateCamera steps cameraX toward it.
     */
    public static int cameraTargetX;       // 目标 X 坐标
    public static int cameraTargetY;       // 目标 Y 坐标
    /**
     * The most pixels cameraX moves per updateCamera call, in mode 0 and while following the hero
     * inside its bounds in mode 1. resetCameraSpeed puts both axes back to 16.
     */
    public static byte cameraSpeedX = 16;       // X 方向速度
    public static byte cameraSpeedY = 16;       // Y 方向速度
    /**
     * World coordinate of the screen's left edge. populateLevel sets it and the map together, and
     * updateCamera scrolls the map by the change in this value, so writing it without moving the
     * map leaves the two apart.
     */
    public static int cameraX;             // 当前 X 坐标
    public static int cameraY;             // 当前 Y 坐标

    // 伤害数字和传送点顺序
    public static int[][] damageNumbers;       // 伤害数字
    public static int[] spotOrder = {0, 1, 2, 3, 4, 5};         // 传送点顺序

    // 相机偏移
    private static int cameraOffsetX = 0;      // 相机 X 偏移
    /**
     * The extra vertical amount that adjustCameraOffset adds or subtracts. Mode 1 of updateCamera
     * adds it to the map's vertical scroll on each call without changing cameraY. resetCamera
     * scrolls the map back by its negative before zeroing it.
     */
    private static int cameraOffsetY = 0;      // 相机 Y 偏移
    /**
     * Lets adjustCameraOffset change cameraOffsetY only once until resetCamera clears it.
     */
    private static boolean cameraOffsetApplied;    // 相机偏移应用标志

    // 存储和备份相关
    private static RecordStore recordStore;              // 记录存储
    /**
     * savedMaxHealth through savedBestScore, together with savedItemLevels and
     * savedUpgradeProgress, form the in-memory snapshot. backupState writes all of them and
     * restoreState copies them back, with no storage access.
     */
    private static int savedMaxHealth;               // 备份 1
    private static int savedHealth;              // 备份 2
    private static int savedMaxEnergy;               // 备份 3
    private static int savedEnergy;               // 备份 4
    private static int savedHealthBarExtra;              // 备份 5
    private static int savedEnergyBarExtra;              // 备份 6
    private static int savedBestScore;              // 备份 7
    /**
     * Allocated on the first backupState and reused afterwards. restoreState reads it without a
     * null check.
     */
    private static int[][] savedItemLevels;    // 备份表
    private static int[] savedUpgradeProgress;      // 备份标志

    // 道具和触发器状态标志
    private static boolean[] itemFlags;// 道具状态
    /**
     * Created by level 12 on a fresh entry and shared with levels 13 and 14 through
     * setTriggerRange. Indices 0 to 10 belong to level 12, index 11 to level 13, and 12 to 13 to
     * level 14.
     */
    private static boolean[] triggerFlags;    // 触发器状态

    // 构造函数
    public LevelManager(GameCanvas game) {
        // The canvas reference is kept only for changeState. All other members are static.
        this.game = game;
    }

    // 重置伤害数字
    public static void resetDamageNumbers() {
        // Replacing the array drops every pending damage number. Each row holds x, y, amount, the
        // value 5 and an in-use flag, in the order applyHit writes them.
        damageNumbers = null;
        damageNumbers = new int[20][5]; // 创建 20 个伤害数字，每个 5 个属性
        // Clearing useBackup makes the next fresh populateLevel read the save record instead of
        // the memory snapshot.
        useBackup = false;
    }

    // 改变状态
    public final void changeState(byte newState) {
        // previousState captures the outgoing state before anything changes, because the case 31
        // cleanup frees resources according to it.
        previousState = currentState;
        GameCanvas.setMessageFlag(true);
        switch (newState) {
            case 30:
                pendingState = 0;
                break;
            case 31:
                // Entering state 31 leaves the menu and releases assets held by the state being
                // left: state 30 through freeState, state 32 its five images, and state 33 one
                // image.
                GameCanvas.inMenu = false;
                switch (previousState) {
                    case 30:
                        game.freeState((byte) 30);
                        break;
                    case 32:
                        game.itemBodyImage = null;
                        game.enemyImg = null;
                        game.imgJmTile = null;
                        game.itemTitleImage = null;
                        game.upgradeImage = null;
                        break;
                    case 33:
                        game.imgJmPoint = null;
                        break;
                }
                break;
            case 32:
                GameCanvas.inMenu = false;
                break;
            case 33:
                // On levels 13, 14, 24 and 34, entering state 33 sets the battle flags and calls
                // changeState(31) at once. The nested call runs the state 31 cleanup against the
                // state being left. The outer call then finishes by storing 33 in currentState.
                switch (currentLevel) {
                    case 13:
                    case 14:
                    case 24:
                    case 34:
                        GameCanvas.dialogOpen = false;
                        GameCanvas.autoPlay = false;
                        GameCanvas.battleOver = true;
                        GameCanvas.battleReady = true;
                        changeState((byte) 31);
                        break;
                }
                break;
        }
        // 更新当前状态
        currentState = newState;
        // Music restarts after every state change while musicAllowed is set.
        if (GameCanvas.musicAllowed == true) {
            game.startStageMusic();
        }
    }

    // 填充关卡数据
    public final void populateLevel() {
        // When verifyHash2 returns true, the method returns before any trigger, position, save or
        // camera setup is done.
        if (GameCanvas.verifyHash2()) {
            return;
        }
        // Each case rebuilds triggers for currentLevel. allocate(n) sizes the trigger table,
        // setupEvent and configure fill entries 0 to n-1, and allocateRoute with setRoute attaches
        // route lists to some entries. The gate search near the end scans every entry for
        // eventType 6, so those entries are the ones a transition can land on.
        switch (currentLevel) {
            case 1:
                triggers.allocate(2);
                triggers.setupEvent(0, (byte) 5, 312, 168, 96, 72);
                triggers.configure(0, 7, 1, 0, 0, 0);
                triggers.setupEvent(1, (byte) 5, 630, 192, 168, 72);
                triggers.configure(1, 9, 1, 0, 0, 0);
                // Level 1 places the hero and the companion at the same point and starts the
                // cutscene with 3, where the other cutscene levels pass 0.
                hero.posX = 100;
                hero.posY = 264;
                hero.updateScreenPosition();
                companion.posX = 100;
                companion.posY = 264;
                companion.updateScreenPosition();
                hudSprites[0].posX = 412;
                hudSprites[0].posY = 192;
                npcs[0].posX = 717;
                npcs[0].posY = 264;
                cutscene.enterStage(true, 3);
                break;
            case 11:
                hudSprites[0].posX = 2004;
                hudSprites[0].posY = 144;
                hudSprites[1].posX = 1044;
                hudSprites[1].posY = 168;
                // Entry 4 is disabled here. This level sets no trigger range, so nothing
                // re-enables it from triggerFlags.
                triggers.allocate(7);
                triggers.setupEvent(0, (byte) 1, 562, 24, 240, 216);
                triggers.configure(0, 6, 6, 1, 240, 240);
                triggers.allocateRoute(0, 1);
                triggers.setRoute(0, 0, 7);
                triggers.setupEvent(1, (byte) 0, 1992, 0, 24, 240);
                triggers.configure(1, 12, 0, 0, 0, 0);
                triggers.setupEvent(2, (byte) 5, 912, 96, 240, 144);
                triggers.configure(2, 1, 1, 0, 0, 0);
                triggers.setupEvent(3, (byte) 8, 1056, 432, 24, 24);
                triggers.setupEvent(4, (byte) 101, 1104, 216, 24, 24);
                triggers.configure(4, 3, 0, 0, 0, 0);
                triggers.allocateRoute(4, 3);
                triggers.setRoute(4, 0, 0);
                triggers.setRoute(4, 1, 1);
                triggers.setRoute(4, 2, 2);
                triggers.setEnabled(4, false);
                triggers.setupEvent(5, (byte) 102, 1128, 216, 24, 24);
                triggers.configure(5, 30, 10, 0, 0, 0);
                triggers.allocateRoute(5, 4);
                triggers.setRoute(5, 0, 3);
                triggers.setRoute(5, 1, 4);
                triggers.setRoute(5, 2, 5);
                triggers.setRoute(5, 3, 6);
                triggers.setupEvent(6, (byte) 5, 1404, 360, 36, 144);
                triggers.configure(6, 2, 1, 0, 0, 0);
                hero.posX = 15;
                hero.posY = 192;
                hero.updateScreenPosition();
                cutscene.enterStage(true, 0);
                break;
            case 12:
                hero.posX = 15;
                hero.posY = 264;
                hero.updateScreenPosition();
                // Level 12 sets up 11 triggers. setTriggerRange(0, 11) below then overrides each
                // one's enabled state with triggerFlags[0..10]. That is why disabling entry 4 here
                // agrees with triggerFlags[4] being false on a fresh entry.
                triggers.allocate(11);
                triggers.setupEvent(0, (byte) 6, 802, 192, 52, 72);
                triggers.configure(0, 13, 0, 0, 0, 0);
                triggers.setupEvent(1, (byte) 6, 1690, 192, 52, 72);
                triggers.configure(1, 14, 1, 0, 0, 0);
                triggers.setupEvent(2, (byte) 6, 1834, 48, 52, 72);
                triggers.configure(2, 14, 2, 0, 0, 0);
                triggers.setupEvent(3, (byte) 6, 3418, 192, 52, 72);
                triggers.configure(3, 15, 3, 0, 0, 0);
                triggers.setupEvent(4, (byte) 1, 288, 144, 240, 120);
                triggers.configure(4, 6, 6, 1, 264, 264);
                triggers.allocateRoute(4, 3);
                triggers.setRoute(4, 0, 7);
                triggers.setRoute(4, 1, 7);
                triggers.setRoute(4, 2, 1);
                triggers.setEnabled(4, false);
                triggers.setupEvent(5, (byte) 1, 1344, 144, 240, 120);
                triggers.configure(5, 6, 6, 1, 264, 264);
                triggers.allocateRoute(5, 3);
                triggers.setRoute(5, 0, 7);
                triggers.setRoute(5, 1, 7);
                triggers.setRoute(5, 2, 1);
                triggers.setupEvent(6, (byte) 1, 2064, 0, 240, 264);
                triggers.configure(6, 6, 6, 1, 264, 264);
                triggers.allocateRoute(6, 3);
                triggers.setRoute(6, 0, 7);
                triggers.setRoute(6, 1, 5);
                triggers.setRoute(6, 2, 1);
                triggers.setupEvent(7, (byte) 5, 768, 168, 120, 96);
                triggers.configure(7, 2, 1, 0, 0, 0);
                triggers.setupEvent(8, (byte) 5, 3096, 0, 312, 264);
                triggers.configure(8, 3, 1, 0, 0, 0);
                triggers.setupEvent(9, (byte) 5, 0, 192, 48, 72);
                triggers.configure(9, 0, 1, 0, 0, 0);
                triggers.setupEvent(10, (byte) 1, 2760, 0, 240, 264);
                triggers.configure(10, 5, 5, 1, 264, 264);
                triggers.allocateRoute(10, 3);
                triggers.setRoute(10, 0, 7);
                triggers.setRoute(10, 1, 7);
                triggers.setRoute(10, 2, 1);
                // triggerFlags is created only on a fresh entry, with all triggers on except index
                // 4. On a gate return it keeps the states saved by backupState.
                if (!levelTransition) {
                    // The 14 entries add up from the ranges: 11 flags for level 12, 1 for level 13
                    // and 2 for level 14.
                    triggerFlags = new boolean[14];
                    for (int idx = 0; idx < triggerFlags.length; idx++) {
                        triggerFlags[idx] = true;
                    }
                    triggerFlags[4] = false;
                }
                setTriggerRange(0, 11);
                companion.setActive(false);
                break;
            case 13:
                // Level 13 owns only triggerFlags[11]. Its single trigger is disabled if that flag
                // was saved as false.
                triggers.allocate(1);
                triggers.setupEvent(0, (byte) 6, 48, 96, 48, 72);
                triggers.configure(0, 12, 0, 0, 0, 0);
                setTriggerRange(11, 12);
                hero.posX = 72;
                hero.posY = 168;
                hero.updateScreenPosition();
                break;
            case 14:
                triggers.allocate(2);
                triggers.setupEvent(0, (byte) 6, 48, 312, 48, 72);
                triggers.configure(0, 12, 1, 0, 0, 0);
                triggers.setupEvent(1, (byte) 6, 312, 168, 48, 72);
                triggers.configure(1, 12, 2, 0, 0, 0);
                setTriggerRange(12, 14);
                hero.posX = 72;
                hero.posY = 384;
                hero.updateScreenPosition();
                break;
            case 15:
                triggers.allocate(1);
                triggers.setupEvent(0, (byte) 0, 1056, 24, 24, 120);
                triggers.configure(0, 16, 0, 0, 0, 0);
                hero.posX = 72;
                hero.posY = 720;
                hero.updateScreenPosition();
                cutscene.enterStage(true, 0);
                break;
            case 16:
                // Levels 16 and 17 set the hero's position without calling updateScreenPosition.
                // The camera setup below still reads posX and posY directly.
                triggers.allocate(5);
                triggers.setupEvent(0, (byte) 5, 185, 96, 240, 120);
                triggers.configure(0, 0, 1, 0, 0, 0);
                triggers.setupEvent(1, (byte) 51, 240, 0, 24, 24);
                triggers.setupEvent(2, (byte) 52, 264, 0, 24, 24);
                triggers.setupEvent(3, (byte) 53, 288, 0, 24, 24);
                triggers.setupEvent(4, (byte) 0, 768, 96, 24, 120);
                triggers.configure(4, 17, 0, 0, 0, 0);
                hero.posX = 10;
                hero.posY = 216;
                break;
            case 17:
                triggers.allocate(1);
                triggers.setupEvent(0, (byte) 0, 528, 648, 24, 120);
                triggers.configure(0, 21, 0, 0, 0, 0);
                hero.posX = 0;
                hero.posY = 144;
                cutscene.enterStage(true, 0);
                break;
            case 21:
                triggers.allocate(6);
                triggers.setupEvent(0, (byte) 1, 816, 0, 240, 192);
                triggers.configure(0, 6, 6, 1, 192, 192);
                triggers.allocateRoute(0, 3);
                triggers.setRoute(0, 0, 7);
                triggers.setRoute(0, 1, 7);
                triggers.setRoute(0, 2, 5);
                triggers.setupEvent(1, (byte) 1, 1296, 0, 240, 240);
                triggers.configure(1, 5, 5, 1, 168, 168);
                triggers.allocateRoute(1, 3);
                triggers.setRoute(1, 0, 7);
                triggers.setRoute(1, 1, 5);
                triggers.setRoute(1, 2, 1);
                triggers.setupEvent(2, (byte) 5, 3336, 0, 192, 216);
                triggers.configure(2, 1, 1, 0, 0, 0);
                triggers.setupEvent(3, (byte) 102, 1128, 216, 24, 24);
                triggers.configure(3, 30, 10, 0, 0, 0);
                triggers.allocateRoute(3, 18);
                // The route for entry 3 gets 18 slots holding the values 1 to 18, because slot idx
                // - 1 receives idx.
                for (int idx = 1; idx < 19; idx++) {
                    triggers.setRoute(3, idx - 1, idx);
                }
                triggers.setupEvent(4, (byte) 1, 2352, 0, 240, 144);
                triggers.configure(4, 6, 6, 1, 144, 144);
                triggers.allocateRoute(4, 3);
                triggers.setRoute(4, 0, 7);
                triggers.setRoute(4, 1, 7);
                triggers.setRoute(4, 2, 1);
                triggers.setupEvent(5, (byte) 1, 2856, 0, 240, 216);
                triggers.configure(5, 6, 6, 1, 216, 216);
                triggers.allocateRoute(5, 3);
                triggers.setRoute(5, 0, 7);
                triggers.setRoute(5, 1, 7);
                triggers.setRoute(5, 2, 1);
                hero.posX = 12;
                hero.posY = 192;
                npcs[0].posX = 3523;
                npcs[0].posY = 216;
                cutscene.enterStage(true, 0);
                break;
            case 22:
                triggers.allocate(7);
                triggers.setupEvent(0, (byte) 0, 288, 1128, 48, 72);
                triggers.configure(0, 23, 1, 0, 0, 0);
                triggers.setupEvent(1, (byte) 1, 1872, 720, 240, 144);
                triggers.configure(1, 5, 5, 1, 864, 864);
                triggers.allocateRoute(1, 3);
                triggers.setRoute(1, 0, 7);
                triggers.setRoute(1, 1, 5);
                triggers.setRoute(1, 2, 1);
                triggers.setupEvent(2, (byte) 1, 840, 1512, 240, 144);
                triggers.configure(2, 5, 5, 1, 1656, 1656);
                triggers.allocateRoute(2, 3);
                triggers.setRoute(2, 0, 7);
                triggers.setRoute(2, 1, 5);
                triggers.setRoute(2, 2, 1);
                triggers.setupEvent(3, (byte) 1, 1416, 1752, 240, 168);
                triggers.configure(3, 5, 5, 1, 1920, 1920);
                triggers.allocateRoute(3, 3);
                triggers.setRoute(3, 0, 7);
                triggers.setRoute(3, 1, 5);
                triggers.setRoute(3, 2, 1);
                triggers.setupEvent(4, (byte) 1, 1824, 384, 240, 144);
                triggers.configure(4, 6, 6, 1, 528, 528);
                triggers.allocateRoute(4, 3);
                triggers.setRoute(4, 0, 7);
                triggers.setRoute(4, 1, 7);
                triggers.setRoute(4, 2, 1);
                triggers.setupEvent(5, (byte) 1, 1368, 1032, 240, 144);
                triggers.configure(5, 6, 6, 1, 1176, 1176);
                triggers.allocateRoute(5, 3);
                triggers.setRoute(5, 0, 7);
                triggers.setRoute(5, 1, 7);
                triggers.setRoute(5, 2, 1);
                // Several levels add a type-102 event configured with 30 and 10 whose route slot i
                // holds i. The route length differs by level: 9 here, 6 on levels 23 and 35, 16 on
                // level 32 and 14 on level 33.
                triggers.setupEvent(6, (byte) 102, 1128, 216, 24, 24);
                triggers.configure(6, 30, 10, 0, 0, 0);
                triggers.allocateRoute(6, 9);
                for (int idx = 0; idx < 9; idx++) {
                    triggers.setRoute(6, idx, idx);
                }
                hero.posX = 2220;
                hero.posY = 0;
                cutscene.enterStage(true, 0);
                break;
            case 23:
                triggers.allocate(7);
                triggers.setupEvent(0, (byte) 0, 216, 96, 48, 72);
                triggers.configure(0, 25, 0, 0, 0, 0);
                triggers.setupEvent(1, (byte) 6, 2160, 240, 48, 72);
                triggers.configure(1, 24, 0, 0, 0, 0);
                triggers.setupEvent(2, (byte) 1, 1344, 504, 240, 120);
                triggers.configure(2, 5, 5, 1, 624, 624);
                triggers.allocateRoute(2, 3);
                triggers.setRoute(2, 0, 7);
                triggers.setRoute(2, 1, 5);
                triggers.setRoute(2, 2, 1);
                triggers.setupEvent(3, (byte) 1, 936, 240, 240, 120);
                triggers.configure(3, 5, 5, 1, 360, 360);
                triggers.allocateRoute(3, 3);
                triggers.setRoute(3, 0, 7);
                triggers.setRoute(3, 1, 5);
                triggers.setRoute(3, 2, 1);
                triggers.setupEvent(4, (byte) 1, 384, 576, 240, 96);
                triggers.configure(4, 6, 6, 1, 672, 672);
                triggers.allocateRoute(4, 3);
                triggers.setRoute(4, 0, 7);
                triggers.setRoute(4, 1, 7);
                triggers.setRoute(4, 2, 1);
                triggers.setupEvent(5, (byte) 1, 1776, 504, 240, 120);
                triggers.configure(5, 3, 3, 1, 624, 624);
                triggers.allocateRoute(5, 2);
                triggers.setRoute(5, 0, 7);
                triggers.setRoute(5, 1, 1);
                triggers.setupEvent(6, (byte) 102, 1128, 216, 24, 24);
                triggers.configure(6, 30, 10, 0, 0, 0);
                triggers.allocateRoute(6, 6);
                for (int idx = 0; idx < 6; idx++) {
                    triggers.setRoute(6, idx, idx);
                }
                hero.posX = 228;
                hero.posY = 744;
                break;
            case 24:
                triggers.allocate(1);
                triggers.setupEvent(0, (byte) 6, 288, 408, 48, 72);
                triggers.configure(0, 23, 0, 0, 0, 0);
                hero.posX = 312;
                hero.posY = 480;
                break;
            case 25:
                triggers.allocate(3);
                triggers.setupEvent(0, (byte) 0, 2088, 96, 24, 72);
                triggers.configure(0, 26, 0, 0, 0, 0);
                triggers.setupEvent(1, (byte) 1, 912, 240, 240, 240);
                triggers.configure(1, 5, 5, 1, 456, 456);
                triggers.allocateRoute(1, 3);
                triggers.setRoute(1, 0, 7);
                triggers.setRoute(1, 1, 5);
                triggers.setRoute(1, 2, 1);
                triggers.setupEvent(2, (byte) 1, 1512, 72, 240, 144);
                triggers.configure(2, 3, 3, 2, 216, 216);
                triggers.allocateRoute(2, 2);
                triggers.setRoute(2, 0, 7);
                triggers.setRoute(2, 1, 1);
                hero.posX = 108;
                hero.posY = 432;
                break;
            case 26:
                triggers.allocate(3);
                triggers.setupEvent(0, (byte) 0, 744, 216, 24, 48);
                triggers.configure(0, 31, 0, 0, 0, 0);
                triggers.setupEvent(1, (byte) 5, 96, 120, 168, 48);
                triggers.configure(1, 0, 1, 0, 0, 0);
                triggers.setupEvent(2, (byte) 54, 0, 0, 24, 24);
                hero.posX = 15;
                hero.posY = 168;
                break;
            case 31:
                // Level 31 is the only case that flips the hero at the start.
                triggers.allocate(1);
                triggers.setupEvent(0, (byte) 0, 504, 120, 24, 144);
                triggers.configure(0, 32, 0, 0, 0, 0);
                hero.posX = 168;
                hero.posY = 264;
                hero.setFlipped(true);
                cutscene.enterStage(true, 0);
                break;
            case 32:
                triggers.allocate(6);
                triggers.setupEvent(0, (byte) 0, 456, 1680, 48, 48);
                triggers.configure(0, 33, 0, 0, 0, 0);
                triggers.setupEvent(1, (byte) 1, 1896, 1032, 240, 144);
                triggers.configure(1, 5, 5, 1, 1176, 1176);
                triggers.allocateRoute(1, 3);
                triggers.setRoute(1, 0, 8);
                triggers.setRoute(1, 1, 6);
                triggers.setRoute(1, 2, 9);
                triggers.setupEvent(2, (byte) 102, 0, 0, 24, 24);
                triggers.configure(2, 30, 10, 0, 0, 0);
                triggers.allocateRoute(2, 16);
                for (int idx = 0; idx < 16; idx++) {
                    triggers.setRoute(2, idx, idx);
                }
                triggers.setupEvent(3, (byte) 1, 2472, 984, 240, 168);
                triggers.configure(3, 3, 3, 0, 1080, 0);
                triggers.allocateRoute(3, 3);
                triggers.setRoute(3, 0, 8);
                triggers.setRoute(3, 1, 1);
                triggers.setRoute(3, 2, 6);
                triggers.setupEvent(4, (byte) 1, 1752, 120, 240, 120);
                triggers.configure(4, 6, 6, 1, 240, 240);
                triggers.allocateRoute(4, 3);
                triggers.setRoute(4, 0, 8);
                triggers.setRoute(4, 1, 8);
                triggers.setRoute(4, 2, 1);
                triggers.setupEvent(5, (byte) 1, 216, 768, 240, 120);
                triggers.configure(5, 3, 3, 0, 888, 888);
                triggers.allocateRoute(5, 2);
                triggers.setRoute(5, 0, 8);
                triggers.setRoute(5, 1, 1);
                hero.posX = 1248;
                hero.posY = 240;
                break;
            case 33:
                triggers.allocate(6);
                triggers.setupEvent(0, (byte) 0, 1920, 72, 24, 144);
                triggers.configure(0, 35, 0, 0, 0, 0);
                triggers.setupEvent(1, (byte) 6, 984, 432, 48, 48);
                triggers.configure(1, 34, 0, 0, 0, 0);
                triggers.setupEvent(2, (byte) 102, 0, 0, 24, 24);
                triggers.configure(2, 30, 10, 0, 0, 0);
                triggers.allocateRoute(2, 14);
                for (int idx = 0; idx < 14; idx++) {
                    triggers.setRoute(2, idx, idx);
                }
                triggers.setupEvent(3, (byte) 1, 936, 648, 240, 192);
                triggers.configure(3, 5, 5, 1, 840, 840);
                triggers.allocateRoute(3, 3);
                triggers.setRoute(3, 0, 8);
                triggers.setRoute(3, 1, 6);
                triggers.setRoute(3, 2, 1);
                triggers.setupEvent(4, (byte) 1, 1320, 408, 240, 120);
                triggers.configure(4, 5, 5, 1, 528, 528);
                triggers.allocateRoute(4, 3);
                triggers.setRoute(4, 0, 8);
                triggers.setRoute(4, 1, 8);
                triggers.setRoute(4, 2, 1);
                triggers.setupEvent(5, (byte) 1, 1584, 72, 240, 144);
                triggers.configure(5, 5, 5, 1, 216, 216);
                triggers.allocateRoute(5, 3);
                triggers.setRoute(5, 0, 8);
                triggers.setRoute(5, 1, 8);
                triggers.setRoute(5, 2, 1);
                hero.posX = 24;
                hero.posY = 984;
                break;
            case 34:
                triggers.allocate(1);
                triggers.setupEvent(0, (byte) 6, 864, 384, 48, 48);
                triggers.configure(0, 33, 0, 0, 0, 0);
                hero.posX = 888;
                hero.posY = 432;
                break;
            case 35:
                triggers.allocate(2);
                triggers.setupEvent(0, (byte) 0, 2304, 528, 48, 48);
                triggers.configure(0, 36, 1, 0, 0, 0);
                triggers.setupEvent(1, (byte) 102, 0, 0, 24, 24);
                triggers.configure(1, 30, 10, 0, 0, 0);
                triggers.allocateRoute(1, 6);
                for (int idx = 0; idx < 6; idx++) {
                    triggers.setRoute(1, idx, idx);
                }
                hero.posX = 96;
                hero.posY = 312;
                break;
            case 36:
                triggers.allocate(3);
                triggers.setupEvent(0, (byte) 0, 1224, 168, 24, 48);
                triggers.configure(0, 37, 0, 0, 0, 0);
                triggers.setupEvent(1, (byte) 1, 552, 0, 240, 264);
                triggers.configure(1, 5, 5, 1, 264, 264);
                triggers.allocateRoute(1, 3);
                triggers.setRoute(1, 0, 8);
                triggers.setRoute(1, 1, 6);
                triggers.setRoute(1, 2, 9);
                triggers.setupEvent(2, (byte) 1, 912, 0, 240, 240);
                triggers.configure(2, 4, 4, 2, 216, 216);
                triggers.allocateRoute(2, 2);
                triggers.setRoute(2, 0, 8);
                triggers.setRoute(2, 1, 6);
                hero.posX = 24;
                hero.posY = 216;
                break;
            case 37:
                triggers.allocate(3);
                triggers.setupEvent(0, (byte) 0, 576, 120, 24, 96);
                triggers.configure(0, 38, 0, 0, 0, 0);
                triggers.setupEvent(1, (byte) 5, 144, 72, 312, 192);
                triggers.configure(1, 0, 1, 0, 0, 0);
                triggers.setupEvent(2, (byte) 56, 0, 0, 24, 24);
                hero.posX = 24;
                hero.posY = 216;
                break;
            case 38:
                triggers.allocate(5);
                triggers.setupEvent(0, (byte) 0, 456, 840, 48, 72);
                triggers.configure(0, 39, 1, 0, 0, 0);
                triggers.setupEvent(1, (byte) 1, 1416, 408, 240, 120);
                triggers.configure(1, 5, 5, 1, 528, 528);
                triggers.allocateRoute(1, 3);
                triggers.setRoute(1, 0, 8);
                triggers.setRoute(1, 1, 6);
                triggers.setRoute(1, 2, 13);
                triggers.setupEvent(2, (byte) 1, 288, 408, 240, 144);
                triggers.configure(2, 5, 5, 1, 552, 552);
                triggers.allocateRoute(2, 3);
                triggers.setRoute(2, 0, 8);
                triggers.setRoute(2, 1, 6);
                triggers.setRoute(2, 2, 13);
                triggers.setupEvent(3, (byte) 1, 1800, 768, 240, 120);
                triggers.configure(3, 5, 5, 1, 888, 888);
                triggers.allocateRoute(3, 3);
                triggers.setRoute(3, 0, 8);
                triggers.setRoute(3, 1, 6);
                triggers.setRoute(3, 2, 13);
                triggers.setupEvent(4, (byte) 1, 1224, 984, 240, 120);
                triggers.configure(4, 3, 3, 1, 1104, 1104);
                triggers.allocateRoute(4, 2);
                triggers.setRoute(4, 0, 8);
                triggers.setRoute(4, 1, 13);
                hero.posX = 24;
                hero.posY = 528;
                break;
            case 39:
                triggers.allocate(4);
                triggers.setupEvent(0, (byte) 0, 2304, 72, 24, 144);
                triggers.configure(0, 40, 0, 0, 0, 0);
                triggers.setupEvent(1, (byte) 1, 1032, 216, 240, 192);
                triggers.configure(1, 5, 5, 1, 408, 408);
                triggers.allocateRoute(1, 3);
                triggers.setRoute(1, 0, 6);
                triggers.setRoute(1, 1, 13);
                triggers.setRoute(1, 2, 9);
                triggers.setupEvent(2, (byte) 1, 168, 72, 240, 168);
                triggers.configure(2, 5, 5, 1, 240, 240);
                triggers.allocateRoute(2, 3);
                triggers.setRoute(2, 0, 6);
                triggers.setRoute(2, 1, 13);
                triggers.setRoute(2, 2, 9);
                triggers.setupEvent(3, (byte) 1, 1704, 168, 240, 120);
                triggers.configure(3, 5, 5, 1, 288, 288);
                triggers.allocateRoute(3, 3);
                triggers.setRoute(3, 0, 6);
                triggers.setRoute(3, 1, 13);
                triggers.setRoute(3, 2, 9);
                hero.posX = 120;
                hero.posY = 240;
                break;
            case 40:
                // Level 40 builds six disabled type-57 events whose configure value comes from
                // getArenaSpotX, so entry i gets 408, 504, 600, 696, 792 or 936. A single type-58
                // event follows them.
                triggers.allocate(7);
                triggers.setupEvent(0, (byte) 57, 0, 0, 24, 24);
                triggers.configure(0, getArenaSpotX(0), 72, 0, 0, 0);
                triggers.setEnabled(0, false);
                triggers.setupEvent(1, (byte) 57, 0, 0, 24, 24);
                triggers.configure(1, getArenaSpotX(1), 72, 0, 0, 0);
                triggers.setEnabled(1, false);
                triggers.setupEvent(2, (byte) 57, 0, 0, 24, 24);
                triggers.configure(2, getArenaSpotX(2), 72, 0, 0, 0);
                triggers.setEnabled(2, false);
                triggers.setupEvent(3, (byte) 57, 0, 0, 24, 24);
                triggers.configure(3, getArenaSpotX(3), 72, 0, 0, 0);
                triggers.setEnabled(3, false);
                triggers.setupEvent(4, (byte) 57, 0, 0, 24, 24);
                triggers.configure(4, getArenaSpotX(4), 72, 0, 0, 0);
                triggers.setEnabled(4, false);
                triggers.setupEvent(5, (byte) 57, 0, 0, 24, 24);
                triggers.configure(5, getArenaSpotX(5), 72, 0, 0, 0);
                triggers.setEnabled(5, false);
                triggers.setupEvent(6, (byte) 58, 0, 0, 24, 24);
                hero.posX = 24;
                hero.posY = 264;
                cutscene.enterStage(true, 0);
                break;
        }
        // 非关卡切换时，执行还原或读档
        if (!levelTransition) {
            // On a fresh entry, useBackup chooses the source: the memory snapshot when it is set,
            // otherwise record 1 of the store through loadSave(false). loadSave may change
            // currentLevel after this level's layout has already been built.
            if (useBackup) {
                restoreState();
            } else {
                try {
                    // The 100 ms pauses around loadSave block the calling thread. An interruption
                    // is only printed and the load still runs.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                loadSave(false);

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (currentLevel != 1) {
            // A gate transition restores the snapshot that backupState took before the level
            // changed. Level 1 skips it.
            restoreState();
        }
        // 特定关卡初始化角色状态
        switch (currentLevel) {
            // Levels 1, 11, 21 and 31 refill health and energy after the restore or load above, so
            // the stored values of those two fields are overridden on these levels.
            case 1:
            case 11:
            case 21:
            case 31:
                hero.health = hero.maxHealth;
                hero.energy = hero.maxEnergy;
                break;
        }
        // 保存游戏
        if (currentLevel > 1 && !levelTransition) {
            // Only fresh entries beyond level 1 save, so neither a gate transition nor level 1
            // ever writes the record. The message is set after setMessageFlag(false).
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            saveGame();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            GameCanvas.setMessageFlag(false);
            GameCanvas.setMessage("进度已保存");
        }
        // 关卡切换时把主角放到对应入口
        if (levelTransition) {
            // Every trigger is tested. x is originalX plus half of offsetX and y is originalY plus
            // offsetY, so originalX 48 with offsetX 48 gives x 72. Setting entryGate to -1 keeps
            // any later trigger from matching. If none matches, the hero keeps the start position
            // set above.
            for (int idx = 0; idx < triggers.eventType.length; idx++) {
                if (triggers.eventType[idx] == 6 && triggers.actionParam[idx] == entryGate) {
                    hero.posX = triggers.originalX[idx] + triggers.offsetX[idx] / 2;
                    hero.posY = triggers.originalY[idx] + triggers.offsetY[idx];
                    hero.updateScreenPosition();
                    entryGate = -1;
                }
            }
            // Cleared here, so the next populateLevel counts as a fresh entry unless the flag is
            // set again.
            levelTransition = false;
        }
        // 调试模式恢复角色状态
        if (GameCanvas.lastTapRight) {
            // lastTapRight fully heals the hero, and the flag is consumed.
            hero.health = hero.maxHealth;
            hero.energy = hero.maxEnergy;
            GameCanvas.lastTapRight = false;
        }
        // 设置相机
        cameraMode = 1;
        int startX;
        // The camera starts centred on the hero, clamped to the hero's bounds. With a canvas 240
        // wide, hero at x 100 and limitLeft 0, 100 - 120 = -20 is clamped to 0.
        if ((startX = hero.posX - GameCanvas2.canvasWidth / 2) < hero.limitLeft) {
            startX = hero.limitLeft;
        }

        if (startX > hero.limitRight - GameCanvas2.canvasWidth) {
            startX = hero.limitRight - GameCanvas2.canvasWidth;
        }

        cameraX = startX;
        int startY;
        // Vertically the hero sits 48 pixels below the screen centre. With height 320 and posY
        // 264, the result is 264 - 160 - 48 = 56 before clamping.
        if ((startY = hero.posY - GameCanvas2.canvasHeight / 2 - 48) < hero.limitTop) {
            startY = hero.limitTop;
        }

        // The bottom clamp runs after the top clamp, so on a map shorter than the screen it wins,
        // and the result can drop below limitTop.
        if (startY > hero.limitBottom - GameCanvas2.canvasHeight) {
            startY = hero.limitBottom - GameCanvas2.canvasHeight;
        }

        cameraY = startY;
        // cameraX/cameraY and the map must agree here. updateCamera later only scrolls the
        // map by deltas.
        map.setPosition(cameraX, cameraY);
    }

    /**
     * Activates the first inactive entry of actors, scanning from index 0, as actorType at (x, y),
     * with param as its starting state. It is flipped when it spawns to the right of the hero, and
     * it copies the hero's movement limits. Nothing happens when slotCount is 0 or every slot is
     * active.
     */
    public static void trySpawnActor(byte actorType, int x, int y, byte param) {
        if (slotCount > 0) {
            for (int idx = 0; idx < actors.length; idx++) {
                if (!actors[idx].isActive()) {
                    boolean flipped;
                    if (x > hero.posX) {
                        flipped = true;
                    } else {
                        flipped = false;
                    }

                    actors[idx].setKind(actorType);
                    actors[idx].setLimits(hero.limitLeft, hero.limitRight, hero.limitTop, hero.limitBottom);
                    initActor(actors[idx], x, y, param, flipped, true);
                    // A spawn that succeeds while a trigger is active is counted by TriggerManager.
                    if (TriggerManager.anyActive) {
                        TriggerManager.incrementCounters();
                    }
                    return;
                }
            }
        }
    }

    // 初始化关卡
    public final void initLevel(byte lvl) {
        // Every counter is zeroed first, so arrays left from the previous level are ignored by the
        // count-guarded loops elsewhere. lvl must equal currentLevel, because loadSlotLayout,
        // called at the end, switches on currentLevel.
        hasKey = 0;
        boulderCount = 0;
        spawnCount = 0;
        slotCount = 0;
        npcCount = 0;
        effectCount = 0;
        particleCount = 0;
        hudCount = 0;
        itemCount = 0;
        itemEnd = 0;
        itemStart = 0;
        triggerStart = 0;
        triggerEnd = 0;
        // A placeholder companion is made for every level. Levels 1, 12, 26 and 31 replace it with
        // one that has a kind.
        companion = new Player2();
        sky = new Creature();
        sky.initFromType((byte) 23);
        ring = new Creature();
        ring.initFromType((byte) 9);
        // ring, coins and debris are created for every level. They get positionMode 1 through the
        // seventh initSprite argument, while arrow, star, spark, gem, coin, orb and the effects
        // below get 0.
        initSprite(ring, 36, 24, (byte) 0, false, false, (byte) 1, true);
        coins = new Creature[5];

        for (int i = 0; i < coins.length; i++) {
            coins[i] = new Creature();
            coins[i].initFromType((byte) 8);
            // Coins sit 19 pixels apart: i = 2 gives x 74 + 38 = 112.
            initSprite(coins[i], 74 + i * 19, 298, (byte) 0, false, false, (byte) 1, true);
        }

        debris = new Creature[12];

        for (int i = 0; i < debris.length; i++) {
            debris[i] = new Creature();
            debris[i].initFromType((byte) 4);
            initSprite(debris[i], 0, 0, (byte) 1, false, false, (byte) 1, true);
        }

        // A new hero is created on every call. Its stats are therefore set later by
        // populateLevel's restore or load rather than carried in this object.
        hero = new Player2();
        hero.setKind((byte) 0);
        initActor(hero, 0, 0, (byte) 0, false, true);
        arrow = new Creature();
        arrow.initFromType((byte) 7);
        initSprite(arrow, 0, 0, (byte) 0, false, false, (byte) 0, true);
        star = new Creature();
        star.initFromType((byte) 6);
        initSprite(star, 0, 0, (byte) 0, false, false, (byte) 0, true);
        spark = new Creature();
        spark.initFromType((byte) 35);
        initSprite(spark, 0, 0, (byte) 0, false, false, (byte) 0, true);
        gem = new Creature();
        gem.initFromType((byte) 2);
        initSprite(gem, 0, 0, (byte) 0, false, false, (byte) 0, true);
        coin = new Creature();
        coin.initFromType((byte) 1);
        initSprite(coin, 0, 0, (byte) 0, false, false, (byte) 0, true);
        orb = new Creature();
        orb.initFromType((byte) 3);
        initSprite(orb, 0, 0, (byte) 0, false, false, (byte) 0, true);
        effectCount = 6;
        effects = new Creature[6];

        for (int i = 0; i < effectCount; i++) {
            effects[i] = new Creature();
            effects[i].initFromType((byte) 0);
            initSprite(effects[i], 0, 0, (byte) 0, false, false, (byte) 0, true);
        }
        // The particle pool is filled by the while loop below, whose exit branch runs the
        // per-level switch. Level 1 then replaces the 30 particles with 8.
        particleCount = 30;
        particles = new Creature[30];
        int idx = 0;

        // The first 30 passes create the particles. Once idx reaches the array length, the
        // level-specific block runs and the method returns from inside the loop.
        while (true) {
            if (idx >= particles.length) {
                switch (lvl) {
                    case 1:
                        // Level 1 starts with the hero inactive and a companion of kind 2 in state
                        // 21.
                        hero.setActive(false);
                        hudCount = 1;
                        hudSprites = new Creature[hudCount];

                        for (int i = 0; i < hudSprites.length; i++) {
                            hudSprites[i] = new Creature();
                            hudSprites[i].initFromType((byte) 16);
                            hudSprites[i].setActive(true);
                        }

                        companion = new Player2();
                        companion.setKind((byte) 2);
                        initActor(companion, 0, 0, (byte) 21, false, true);
                        spawnCount = 0;
                        particleCount = 8;
                        particles = new Creature[8];

                        for (int i = 0; i < particles.length; i++) {
                            particles[i] = new Creature();
                            particles[i].initFromType((byte) 14);
                        }

                        npcCount = 1;
                        npcs = new Creature[1];
                        npcs[0] = new Creature();
                        npcs[0].initFromType((byte) 11);
                        npcs[0].changeState((byte) 0);
                        npcs[0].setActive(true);
                        break;
                    case 11:
                        hudCount = 2;
                        hudSprites = new Creature[hudCount];

                        for (int i = 0; i < hudSprites.length; i++) {
                            hudSprites[i] = new Creature();
                            hudSprites[i].initFromType((byte) 16);
                            hudSprites[i].setActive(true);
                        }

                        spawnCount = 6;
                        itemCount = 3;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 6, 0, 1144, 216);
                        items[1].setup((byte) 11, 300, 1110, 456);
                        items[2].setup((byte) 7, 0, 1389, 264);
                        npcCount = 11;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                        }

                        // Level 11 uses seven type-21 sprites and four type-24 sprites. The
                        // type-24 ones alternate between unflipped at x 1608 and flipped at x
                        // 1680.
                        initSprite(npcs[0], 1116, 216, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[1], 1140, 216, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[2], 1164, 216, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[3], 1277, 504, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[4], 1301, 504, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[5], 1365, 504, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[6], 1389, 504, (byte) 0, false, true, (byte) 0, true);
                        npcs[7].initFromType((byte) 24);
                        placeSprite(npcs[7], 1608, 264, false);
                        npcs[8].initFromType((byte) 24);
                        placeSprite(npcs[8], 1680, 288, true);
                        npcs[9].initFromType((byte) 24);
                        placeSprite(npcs[9], 1608, 312, false);
                        npcs[10].initFromType((byte) 24);
                        placeSprite(npcs[10], 1680, 336, true);
                        break;
                    case 12:
                        hudCount = 1;
                        hudSprites = new Creature[hudCount];

                        for (int i = 0; i < hudSprites.length; i++) {
                            hudSprites[i] = new Creature();
                            hudSprites[i].initFromType((byte) 36);
                            hudSprites[i].setActive(true);
                        }

                        hudSprites[0].posX = 2124;
                        hudSprites[0].posY = 264;
                        // Level 12's companion, kind 9, starts inactive and flipped at (473, 264)
                        // and is marked finished.
                        companion = new Player2();
                        companion.setKind((byte) 9);
                        initActor(companion, 473, 264, (byte) 0, true, false);
                        companion.markFinished(true);
                        spawnCount = 14;
                        npcCount = 8;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 17);
                        }

                        initSprite(npcs[0], 768, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[1], 864, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[2], 1656, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[3], 1752, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[4], 2160, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[5], 2256, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[6], 3384, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[7], 3480, 264, (byte) 0, false, true, (byte) 0, true);
                        // Level 12 allocates six item flags. It uses 0 to 3 itself and leaves 4
                        // for level 13 and 5 for level 14.
                        allocItemFlags(6);
                        itemCount = 4;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 8, 0, 2532, 120);
                        items[1].setup((byte) 11, 300, 2220, 48);
                        items[2].setup((byte) 11, 300, 828, 168);
                        items[3].setup((byte) 15, 50, 1764, 120);
                        setItemRange(0, 4);
                        break;
                    case 13:
                        itemCount = 1;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 9, 0, 420, 168);
                        // Indexes itemFlags[4] from the array made for level 12.
                        setItemRange(4, 5);
                        spawnCount = 4;
                        npcCount = 2;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                        }

                        // Level 13 creates bare Creatures and then gives each one its own type,
                        // mixing types 18 and 19.
                        npcs[0].initFromType((byte) 18);
                        initSprite(npcs[0], 376, 168, (byte) 0, false, true, (byte) 0, true);
                        npcs[1].initFromType((byte) 19);
                        initSprite(npcs[1], 352, 168, (byte) 0, false, true, (byte) 0, true);
                        break;
                    case 14:
                        itemCount = 1;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 13, 100, 84, 240);
                        // Indexes itemFlags[5], the last entry of level 12's 6 flags.
                        setItemRange(5, 6);
                        spawnCount = 4;
                        npcCount = 5;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                        }

                        npcs[0].initFromType((byte) 18);
                        initSprite(npcs[0], 110, 240, (byte) 0, false, true, (byte) 0, true);
                        npcs[1].initFromType((byte) 19);
                        initSprite(npcs[1], 216, 240, (byte) 0, false, true, (byte) 0, true);
                        npcs[2].initFromType((byte) 19);
                        initSprite(npcs[2], 155, 240, (byte) 0, false, true, (byte) 0, true);
                        npcs[3].initFromType((byte) 19);
                        initSprite(npcs[3], 302, 384, (byte) 0, false, true, (byte) 0, true);
                        npcs[4].initFromType((byte) 19);
                        initSprite(npcs[4], 230, 384, (byte) 0, false, true, (byte) 0, true);
                        break;
                    case 15:
                        spawnCount = 17;
                        itemCount = 5;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 4, 0, 492, 720);
                        items[1].setup((byte) 3, 0, 396, 144);
                        items[2].setup((byte) 15, 30, 684, 432);
                        items[3].setup((byte) 11, 300, 660, 144);
                        items[4].setup((byte) 2, 0, 204, 576);
                        npcCount = 12;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                        }

                        npcs[0].initFromType((byte) 18);
                        initSprite(npcs[0], 193, 720, (byte) 0, false, true, (byte) 0, true);
                        npcs[1].initFromType((byte) 18);
                        initSprite(npcs[1], 488, 720, (byte) 0, false, true, (byte) 0, true);
                        npcs[2].initFromType((byte) 18);
                        initSprite(npcs[2], 859, 720, (byte) 0, false, true, (byte) 0, true);
                        npcs[3].initFromType((byte) 18);
                        initSprite(npcs[3], 456, 288, (byte) 0, false, true, (byte) 0, true);
                        npcs[4].initFromType((byte) 18);
                        initSprite(npcs[4], 285, 288, (byte) 0, false, true, (byte) 0, true);
                        npcs[5].initFromType((byte) 19);
                        initSprite(npcs[5], 161, 720, (byte) 0, false, true, (byte) 0, true);
                        npcs[6].initFromType((byte) 19);
                        initSprite(npcs[6], 218, 432, (byte) 0, false, true, (byte) 0, true);
                        npcs[7].initFromType((byte) 19);
                        initSprite(npcs[7], 581, 720, (byte) 0, false, true, (byte) 0, true);
                        npcs[8].initFromType((byte) 19);
                        initSprite(npcs[8], 888, 576, (byte) 0, false, true, (byte) 0, true);
                        npcs[9].initFromType((byte) 19);
                        initSprite(npcs[9], 937, 144, (byte) 0, false, true, (byte) 0, true);
                        npcs[10].initFromType((byte) 19);
                        initSprite(npcs[10], 473, 144, (byte) 0, false, true, (byte) 0, true);
                        npcs[11].initFromType((byte) 19);
                        initSprite(npcs[11], 293, 144, (byte) 0, false, true, (byte) 0, true);
                        break;
                    case 16:
                        itemCount = 2;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 11, 300, 540, 216);
                        items[1].setup((byte) 12, 300, 588, 216);
                        // Level 16 is the only level that creates key and sets hasKey. The key is
                        // created but not positioned here.
                        spawnCount = 1;
                        hasKey = 1;
                        key = new Creature();
                        key.initFromType((byte) 13);
                        npcCount = 2;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                        }

                        npcs[0].initFromType((byte) 18);
                        initSprite(npcs[0], 433, 216, (byte) 0, false, true, (byte) 0, true);
                        npcs[1].initFromType((byte) 19);
                        initSprite(npcs[1], 420, 216, (byte) 0, false, true, (byte) 0, true);
                        break;
                    case 21:
                        hudCount = 2;
                        hudSprites = new Creature[hudCount];

                        for (int i = 0; i < hudSprites.length; i++) {
                            hudSprites[i] = new Creature();
                            hudSprites[i].initFromType((byte) 16);
                            hudSprites[i].setActive(true);
                        }

                        hudSprites[0].posX = 204;
                        hudSprites[0].posY = 120;
                        hudSprites[1].posX = 3420;
                        hudSprites[1].posY = 120;
                        spawnCount = 12;
                        npcCount = 19;
                        npcs = new Creature[npcCount];
                        // npcs[0] is the same type-11 creature used on level 1. Entries 1 to 6
                        // stand 24 pixels apart, from x 2340 to 2460.
                        npcs[0] = new Creature();
                        npcs[0].initFromType((byte) 11);
                        npcs[0].changeState((byte) 0);
                        npcs[0].setActive(true);

                        for (int i = 1; i < 7; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                            initSprite(npcs[i], 2340 + (i - 1) * 24, 312, (byte) 0, false, true, (byte) 0, true);
                        }

                        for (int i = 7; i < 19; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                        }

                        initSprite(npcs[7], 1260, 312, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[8], 1284, 312, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[9], 1356, 312, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[10], 1380, 312, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[11], 1452, 312, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[12], 1476, 312, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[13], 1548, 312, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[14], 1572, 312, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[15], 1812, 288, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[16], 1836, 288, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[17], 1908, 288, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[18], 1932, 288, (byte) 0, false, true, (byte) 0, true);
                        itemCount = 5;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 8, 0, 1980, 288);
                        items[1].setup((byte) 0, 0, 2628, 312);
                        items[2].setup((byte) 11, 300, 2580, 144);
                        items[3].setup((byte) 15, 50, 1404, 168);
                        items[4].setup((byte) 9, 0, 1524, 168);
                        break;
                    case 22:
                        spawnCount = 25;
                        npcCount = 9;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                        }

                        // For i = 0, 1 and 2 the offset (i - 1) * 24 gives -24, 0 and 24. The
                        // first group therefore sits at x 1452, 1476 and 1500.
                        for (int i = 0; i < 3; i++) {
                            initSprite(npcs[i], 1476 + (i - 1) * 24, 1656, (byte) 0, false, true, (byte) 0, true);
                            initSprite(npcs[i + 3], 1236 + (i - 1) * 24, 1920, (byte) 0, false, true, (byte) 0, true);
                            initSprite(npcs[i + 6], 192 + (i - 1) * 24, 1488, (byte) 0, false, true, (byte) 0, true);
                        }

                        itemCount = 7;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 1, 0, 1452, 1584);
                        items[1].setup((byte) 14, 50, 108, 1464);
                        items[2].setup((byte) 12, 300, 1404, 1176);
                        items[3].setup((byte) 11, 300, 2220, 1656);
                        items[4].setup((byte) 15, 50, 1116, 1632);
                        items[5].setup((byte) 15, 50, 2172, 840);
                        items[6].setup((byte) 9, 0, 1452, 1176);
                        break;
                    case 23:
                        spawnCount = 10;
                        npcCount = 6;
                        npcs = new Creature[npcCount];

                        // Two rows of three, 72 pixels apart: x 1824, 1896 and 1968, then 960,
                        // 1032 and 1104, all at y 624.
                        for (int i = 0; i < 3; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                            initSprite(npcs[i], 1824 + i * 72, 624, (byte) 0, false, true, (byte) 0, true);
                        }

                        for (int i = 3; i < 6; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                            initSprite(npcs[i], 960 + (i - 3) * 72, 624, (byte) 0, false, true, (byte) 0, true);
                        }

                        itemCount = 7;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 7, 0, 1092, 360);
                        items[1].setup((byte) 12, 300, 732, 336);
                        items[2].setup((byte) 11, 300, 2244, 552);
                        items[3].setup((byte) 4, 0, 1812, 360);
                        items[4].setup((byte) 3, 0, 1524, 360);
                        items[5].setup((byte) 15, 50, 1068, 624);
                        items[6].setup((byte) 15, 50, 1908, 624);
                        // Nine flags: 0 to 6 for this level's seven items and 7 to 8 for level 24.
                        allocItemFlags(9);
                        setItemRange(0, 7);
                        // These damage bursts are type-20 particles placed at load time.
                        // updateParticles deactivates every other particle type but keeps these.
                        spawnDamageBurst(912, 624, false);
                        spawnDamageBurst(1056, 624, false);
                        spawnDamageBurst(456, 360, false);
                        spawnDamageBurst(576, 360, false);
                        spawnDamageBurst(168, 360, false);
                        // Each boulder is worn down by hits counted in hitActors and
                        // updateSpriteHits.
                        boulderCount = 4;
                        boulders = new Creature[4];

                        for (int i = 0; i < boulders.length; i++) {
                            boulders[i] = new Creature();
                            boulders[i].initFromType((byte) 5);
                        }

                        initSprite(boulders[0], 2136, 552, (byte) 0, false, true, (byte) 0, true);
                        initSprite(boulders[1], 1944, 288, (byte) 0, true, true, (byte) 0, true);
                        initSprite(boulders[2], 1656, 288, (byte) 0, true, true, (byte) 0, true);
                        initSprite(boulders[3], 1416, 288, (byte) 0, true, true, (byte) 0, true);
                        break;
                    case 24:
                        spawnCount = 5;
                        itemCount = 2;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 3, 0, 564, 312);
                        items[1].setup((byte) 15, 30, 516, 168);
                        // Reads itemFlags[7] and [8] from the array made for level 23.
                        setItemRange(7, 9);
                        break;
                    case 25:
                        spawnCount = 10;
                        npcCount = 4;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                        }

                        for (int i = 0; i < 2; i++) {
                            initSprite(npcs[i], 1332 + i * 24, 240, (byte) 0, false, true, (byte) 0, true);
                            initSprite(npcs[i + 2], 1332 + i * 24, 120, (byte) 0, false, true, (byte) 0, true);
                        }

                        itemCount = 5;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 2, 0, 1332, 120);
                        items[1].setup((byte) 11, 300, 1188, 456);
                        items[2].setup((byte) 12, 300, 1980, 168);
                        items[3].setup((byte) 15, 50, 1356, 240);
                        items[4].setup((byte) 10, 0, 1068, 408);
                        boulderCount = 2;
                        boulders = new Creature[boulderCount];

                        for (int i = 0; i < boulders.length; i++) {
                            boulders[i] = new Creature();
                            boulders[i].initFromType((byte) 5);
                        }

                        initSprite(boulders[0], 1488, 120, (byte) 0, false, true, (byte) 0, true);
                        initSprite(boulders[1], 1848, 120, (byte) 0, false, true, (byte) 0, true);
                        npcCount = 11;
                        // The four npcs placed above are kept. The array grows to 11, arraycopy
                        // carries over the existing references, and only the new tail is filled.
                        Creature[] placed = npcs;
                        npcs = new Creature[npcCount];
                        System.arraycopy(placed, 0, npcs, 0, placed.length);

                        for (int i = placed.length; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 12);
                            // After the four placed above, positions step 24 pixels starting at
                            // (4 + 21) * 24 = 600, through 744.
                            initSprite(npcs[i], (i + 21) * 24, 432, (byte) 0, false, true, (byte) 0, true);
                        }
                        break;
                    case 26:
                        spawnCount = 1;
                        itemCount = 2;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 11, 300, 420, 144);
                        items[1].setup((byte) 12, 300, 444, 144);
                        npcCount = 4;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < 2; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 27);
                        }

                        for (int i = 2; i < 4; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 12);
                        }

                        // npcs[0] is a type-27 sprite started in state 5, like npcs[12] on level
                        // 40.
                        initSprite(npcs[0], 240, 168, (byte) 5, false, true, (byte) 0, true);
                        initSprite(npcs[1], 600, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[2], 408, 144, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[3], 432, 144, (byte) 0, false, true, (byte) 0, true);
                        companion = new Player2();
                        companion.setKind((byte) 11);
                        // Level 26's companion, kind 11, starts inactive and flipped at (473,
                        // 264). Level 31 below uses the same kind, but active and unflipped at
                        // (120, 264).
                        initActor(companion, 473, 264, (byte) 0, true, false);
                        break;
                    case 31:
                        companion = new Player2();
                        companion.setKind((byte) 11);
                        initActor(companion, 120, 264, (byte) 0, false, true);
                        break;
                    case 32:
                        spawnCount = 17;
                        spawnDamageBurst(984, 1224, false);
                        spawnDamageBurst(1128, 1224, false);
                        spawnDamageBurst(1272, 1224, false);
                        spawnDamageBurst(2304, 1272, false);
                        npcCount = 31;
                        npcs = new Creature[npcCount];

                        // The first 19 npcs are type 21 and the last 12 are type 24, which
                        // placeSprite places facing each other in pairs.
                        for (int i = 0; i < 19; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                        }

                        initSprite(npcs[0], 2268, 1272, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[1], 2292, 1272, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[2], 2316, 1272, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[3], 2340, 1272, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[4], 1476, 1176, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[5], 1500, 1176, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[6], 1572, 1176, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[7], 1596, 1176, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[8], 1668, 1176, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[9], 1692, 1176, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[10], 156, 1296, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[11], 180, 1296, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[12], 228, 1080, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[13], 252, 1080, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[14], 204, 1608, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[15], 228, 1608, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[16], 228, 1608, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[17], 228, 1608, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[18], 228, 1608, (byte) 0, false, true, (byte) 0, true);

                        for (int i = 19; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 24);
                        }

                        placeSprite(npcs[19], 2592, 192, false);
                        placeSprite(npcs[20], 2592, 216, false);
                        placeSprite(npcs[21], 192, 960, true);
                        placeSprite(npcs[22], 192, 1080, true);
                        placeSprite(npcs[23], 192, 1128, true);
                        placeSprite(npcs[24], 72, 1080, false);
                        placeSprite(npcs[25], 72, 1128, false);
                        placeSprite(npcs[26], 336, 1248, true);
                        placeSprite(npcs[27], 336, 1296, true);
                        placeSprite(npcs[28], 240, 1272, false);
                        placeSprite(npcs[29], 240, 1320, false);
                        placeSprite(npcs[30], 408, 1632, true);
                        itemCount = 10;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 5, 0, 2556, 168);
                        items[1].setup((byte) 15, 30, 2700, 1104);
                        items[2].setup((byte) 14, 50, 1596, 792);
                        items[3].setup((byte) 11, 300, 1188, 864);
                        items[4].setup((byte) 15, 50, 252, 1776);
                        items[5].setup((byte) 15, 50, 252, 1776);
                        items[6].setup((byte) 12, 300, 2700, 1104);
                        items[7].setup((byte) 12, 300, 2004, 1176);
                        items[8].setup((byte) 15, 100, 1428, 744);
                        items[9].setup((byte) 15, 100, 324, 144);
                        break;
                    case 33:
                        spawnCount = 10;
                        npcCount = 29;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < 11; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                        }

                        for (int i = 11; i < 14; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                            initSprite(npcs[i], 1428 + (i - 11) * 24, 312, (byte) 0, false, true, (byte) 0, true);
                        }

                        for (int i = 14; i < 28; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 12);
                            // i runs from 14 to 27, so (i + 9 - 14) * 24 places these sprites from
                            // x 216 to 528 at y 1056.
                            initSprite(npcs[i], (i + 9 - 14) * 24, 1056, (byte) 0, false, true, (byte) 0, true);
                        }

                        for (int i = 28; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 24);
                        }

                        // npcs[28] is the only type-24 entry here. The first 11 type-21 entries
                        // are placed 24 apart, from x 1524 to 1764.
                        placeSprite(npcs[28], 672, 960, true);
                        initSprite(npcs[0], 1524, 984, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[1], 1548, 984, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[2], 1572, 984, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[3], 1596, 984, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[4], 1620, 984, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[5], 1644, 984, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[6], 1668, 984, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[7], 1692, 984, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[8], 1716, 984, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[9], 1740, 984, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[10], 1764, 984, (byte) 0, false, true, (byte) 0, true);
                        itemCount = 5;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 10, 0, 1860, 912);
                        items[1].setup((byte) 1, 0, 1404, 168);
                        items[2].setup((byte) 11, 300, 1140, 768);
                        items[3].setup((byte) 15, 30, 396, 1056);
                        items[4].setup((byte) 15, 50, 1668, 984);
                        // Six flags: 0 to 4 for this level and 5 for level 34.
                        allocItemFlags(6);
                        setItemRange(0, 5);
                        break;
                    case 34:
                        spawnCount = 4;
                        itemCount = 1;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 7, 0, 324, 192);
                        // Reads itemFlags[5] from level 33's array.
                        setItemRange(5, 6);
                        break;
                    case 35:
                        spawnCount = 15;
                        npcCount = 6;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 21);
                        }

                        initSprite(npcs[0], 2028, 432, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[1], 2052, 432, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[2], 2076, 432, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[3], 2100, 432, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[4], 2124, 432, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[5], 2148, 432, (byte) 0, false, true, (byte) 0, true);
                        itemCount = 6;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 2, 0, 1356, 168);
                        items[1].setup((byte) 11, 300, 132, 528);
                        items[2].setup((byte) 12, 300, 2100, 336);
                        items[3].setup((byte) 1, 0, 2676, 360);
                        items[4].setup((byte) 15, 50, 2484, 432);
                        items[5].setup((byte) 15, 50, 1596, 192);
                        break;
                    case 36:
                        spawnCount = 3;
                        itemCount = 2;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 11, 300, 804, 192);
                        items[1].setup((byte) 8, 0, 924, 192);
                        hudCount = 2;
                        hudSprites = new Creature[hudCount];

                        for (int i = 0; i < hudSprites.length; i++) {
                            hudSprites[i] = new Creature();
                            hudSprites[i].initFromType((byte) 16);
                            hudSprites[i].setActive(true);
                        }

                        hudSprites[0].posX = 372;
                        hudSprites[0].posY = 120;
                        hudSprites[1].posX = 732;
                        hudSprites[1].posY = 168;
                        break;
                    case 37:
                        // spawnCount 0 means no slot layout is loaded, and actors holds only the
                        // six dynamic slots.
                        spawnCount = 0;
                        npcCount = 6;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 12);
                        }

                        initSprite(npcs[0], 168, 168, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[1], 192, 168, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[2], 216, 168, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[3], 360, 168, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[4], 384, 168, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[5], 408, 168, (byte) 0, false, true, (byte) 0, true);
                        itemCount = 2;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 11, 300, 204, 168);
                        items[1].setup((byte) 12, 300, 396, 168);
                        break;
                    case 38:
                        spawnCount = 15;
                        npcCount = 8;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 24);
                        }

                        spawnDamageBurst(600, 1080, false);
                        spawnDamageBurst(1800, 312, false);
                        placeSprite(npcs[0], 2256, 228, true);
                        placeSprite(npcs[1], 2256, 372, true);
                        placeSprite(npcs[2], 2256, 516, true);
                        placeSprite(npcs[3], 2256, 684, true);
                        placeSprite(npcs[4], 2160, 300, false);
                        placeSprite(npcs[5], 2160, 444, false);
                        placeSprite(npcs[6], 2160, 588, false);
                        placeSprite(npcs[7], 2160, 756, false);
                        itemCount = 9;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 4, 0, 468, 192);
                        items[1].setup((byte) 11, 300, 1452, 1104);
                        items[2].setup((byte) 12, 300, 1260, 1104);
                        items[3].setup((byte) 14, 50, 1788, 312);
                        items[4].setup((byte) 15, 100, 780, 1128);
                        items[5].setup((byte) 11, 300, 2268, 840);
                        items[6].setup((byte) 15, 30, 2292, 360);
                        items[7].setup((byte) 15, 30, 2148, 576);
                        items[8].setup((byte) 12, 300, 684, 528);
                        break;
                    case 39:
                        spawnCount = 3;
                        itemCount = 6;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 11, 300, 2124, 216);
                        items[1].setup((byte) 12, 300, 2148, 216);
                        items[2].setup((byte) 11, 300, 732, 240);
                        items[3].setup((byte) 10, 0, 1164, 888);
                        items[4].setup((byte) 15, 50, 1164, 408);
                        items[5].setup((byte) 12, 300, 516, 168);
                        break;
                    case 40:
                        itemCount = 2;
                        items = new ItemPopup[itemCount];

                        for (int i = 0; i < items.length; i++) {
                            items[i] = new ItemPopup();
                        }

                        items[0].setup((byte) 11, 300, 876, 288);
                        items[1].setup((byte) 12, 300, 924, 264);
                        npcCount = 13;
                        npcs = new Creature[npcCount];

                        for (int i = 0; i < 12; i++) {
                            npcs[i] = new Creature();
                            npcs[i].initFromType((byte) 12);
                        }

                        initSprite(npcs[0], 432, 240, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[1], 456, 240, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[2], 528, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[3], 552, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[4], 624, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[5], 648, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[6], 720, 240, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[7], 744, 240, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[8], 816, 288, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[9], 840, 288, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[10], 336, 264, (byte) 0, false, true, (byte) 0, true);
                        initSprite(npcs[11], 360, 264, (byte) 0, false, true, (byte) 0, true);
                        npcs[12] = new Creature();
                        npcs[12].initFromType((byte) 27);
                        initSprite(npcs[12], 288, 264, (byte) 5, false, true, (byte) 0, true);
                        break;
                }

                // 前 6 个槽位留给动态生成，之后是关卡固定刷怪点
                slotCount = (byte) (6 + spawnCount);
                allocSlots(spawnCount);
                actors = new Player2[slotCount];

                for (int i = 0; i < actors.length; i++) {
                    actors[i] = new Player2();
                }

                // Levels without fixed spawns skip the layout. Their slot arrays keep one unused
                // entry.
                if (spawnCount > 0) {
                    loadSlotLayout();
                }

                return;
            }

            particles[idx] = new Creature();
            particles[idx].initFromType((byte) 14);
            idx++;
        }
    }

    // 分配道具标志
    private static void allocItemFlags(int count) {
        // On a gate transition the old flag array is kept, so the states written by backupState
        // survive. A fresh entry marks every item active.
        if (!levelTransition) {
            itemFlags = new boolean[count];

            for (int idx = 0; idx < itemFlags.length; idx++) {
                itemFlags[idx] = true;
            }
        }
    }

    // 设置道具范围
    private static void setItemRange(int start, int end) {
        // Only levels 12, 13, 14, 23, 24, 33 and 34 call this. On other levels items keep whatever
        // active state setup gave them, and backupState copies none back.
        itemStart = start;
        itemEnd = end;

        for (int idx = itemStart; idx < itemEnd; idx++) {
            // itemFlags is indexed by the global range while items is indexed locally.
            // With range 4..5, itemFlags[4] drives items[0]. The range must lie inside the
            // itemFlags array last made by allocItemFlags, since levels 13, 14, 24 and 34 set
            // ranges without allocating their own.
            items[idx - itemStart].setActive(itemFlags[idx]);
        }
    }

    // 设置tile范围
    private static void setTriggerRange(int start, int end) {
        // Called only by levels 12, 13 and 14.
        triggerStart = start;
        triggerEnd = end;

        for (int idx = triggerStart; idx < triggerEnd; idx++) {
            // triggerFlags uses the same split between global and local indices. Range 12..14 maps
            // triggerFlags[12] and [13] to triggers 0 and 1. triggerFlags is only allocated by
            // level 12 (14 entries), so levels 13 and 14 rely on it already existing.
            triggers.setEnabled(idx - triggerStart, triggerFlags[idx]);
        }
    }

    // 分配槽位
    private static void allocSlots(int count) {
        // The old slot arrays are dropped before reallocation, so slot data from the previous
        // level cannot carry into this one.
        slotTypes = null;
        slotX = null;
        slotY = null;
        if (count > 0) {
            slotTypes = new byte[count];
            slotX = new int[count];
            slotY = new int[count];
        } else {
            // A level with no spawn points still gets one-element arrays. Nothing reads them:
            // loadSlotLayout runs only when spawnCount is positive, and respawnOffscreen loops
            // from 6 to slotCount, which is then 6.
            slotTypes = new byte[1];
            slotX = new int[1];
            slotY = new int[1];
        }
    }

    // 设置槽位
    private static void setSlot(int index, byte type, int x, int y) {
        // index must be below spawnCount. Each loadSlotLayout case writes exactly spawnCount
        // entries for its level.
        slotTypes[index] = type;
        slotX[index] = x;
        slotY[index] = y;
    }

    // 加载槽位布局
    private void loadSlotLayout() {
        // Each case lists the level's spawn points as a kind for setKind followed by world x and
        // y. Entry i later drives actors[i + 6].
        switch (currentLevel) {
            case 11:
                setSlot(0, (byte) 7, 382, 144);
                setSlot(1, (byte) 1, 384, 216);
                setSlot(2, (byte) 5, 240, 240);
                setSlot(3, (byte) 7, 192, 240);
                setSlot(4, (byte) 1, 1752, 408);
                setSlot(5, (byte) 7, 1800, 408);
                break;
            case 12:
                setSlot(0, (byte) 5, 1238, 168);
                setSlot(1, (byte) 7, 1164, 264);
                setSlot(2, (byte) 7, 1750, 120);
                setSlot(3, (byte) 7, 1923, 120);
                setSlot(4, (byte) 1, 2285, 264);
                setSlot(5, (byte) 1, 2189, 264);
                setSlot(6, (byte) 5, 2252, 168);
                setSlot(7, (byte) 8, 3396, 264);
                setSlot(8, (byte) 8, 3492, 264);
                setSlot(9, (byte) 1, 1848, 264);
                setSlot(10, (byte) 7, 2520, 264);
                setSlot(11, (byte) 7, 2616, 264);
                setSlot(12, (byte) 5, 2856, 264);
                setSlot(13, (byte) 5, 2904, 264);
                break;
            case 13:
                setSlot(0, (byte) 1, 310, 168);
                setSlot(1, (byte) 5, 366, 168);
                setSlot(2, (byte) 5, 206, 168);
                setSlot(3, (byte) 1, 22, 168);
                break;
            case 14:
                setSlot(0, (byte) 5, 299, 384);
                setSlot(1, (byte) 1, 401, 384);
                setSlot(2, (byte) 1, 300, 240);
                setSlot(3, (byte) 5, 156, 240);
                break;
            case 15:
                setSlot(0, (byte) 8, 243, 576);
                setSlot(1, (byte) 5, 100, 576);
                setSlot(2, (byte) 1, 312, 432);
                setSlot(3, (byte) 8, 224, 432);
                setSlot(4, (byte) 1, 514, 576);
                setSlot(5, (byte) 8, 434, 576);
                setSlot(6, (byte) 5, 526, 720);
                setSlot(7, (byte) 8, 706, 720);
                setSlot(8, (byte) 1, 958, 432);
                setSlot(9, (byte) 8, 765, 288);
                setSlot(10, (byte) 8, 821, 288);
                setSlot(11, (byte) 1, 433, 288);
                setSlot(12, (byte) 5, 624, 288);
                setSlot(13, (byte) 1, 301, 288);
                setSlot(14, (byte) 5, 55, 288);
                setSlot(15, (byte) 5, 192, 144);
                setSlot(16, (byte) 1, 360, 144);
                break;
            case 16:
                setSlot(0, (byte) 4, 487, 216);
                break;
            case 21:
                setSlot(0, (byte) 7, 448, 182);
                setSlot(1, (byte) 1, 544, 168);
                setSlot(2, (byte) 1, 858, 192);
                setSlot(3, (byte) 1, 1444, 168);
                setSlot(4, (byte) 7, 1348, 168);
                setSlot(5, (byte) 7, 1412, 168);
                setSlot(6, (byte) 1, 2096, 120);
                setSlot(7, (byte) 7, 2815, 192);
                setSlot(8, (byte) 5, 2923, 216);
                setSlot(9, (byte) 1, 3011, 216);
                setSlot(10, (byte) 7, 2424, 144);
                setSlot(11, (byte) 5, 2495, 144);
                break;
            case 22:
                setSlot(0, (byte) 7, 1453, 1176);
                setSlot(1, (byte) 1, 1541, 1176);
                setSlot(2, (byte) 7, 1749, 1008);
                setSlot(3, (byte) 5, 1459, 1176);
                setSlot(4, (byte) 7, 2038, 1656);
                setSlot(5, (byte) 7, 2006, 1656);
                setSlot(6, (byte) 5, 2141, 1608);
                setSlot(7, (byte) 7, 912, 1656);
                setSlot(8, (byte) 7, 1056, 1656);
                setSlot(9, (byte) 5, 976, 1656);
                setSlot(10, (byte) 1, 3011, 216);
                setSlot(11, (byte) 7, 1992, 864);
                setSlot(12, (byte) 5, 2016, 864);
                setSlot(13, (byte) 7, 1656, 1656);
                setSlot(14, (byte) 5, 1630, 1656);
                setSlot(15, (byte) 1, 1776, 1656);
                setSlot(16, (byte) 7, 1896, 1920);
                setSlot(17, (byte) 7, 1920, 1920);
                setSlot(18, (byte) 7, 1536, 1920);
                setSlot(19, (byte) 7, 1560, 1920);
                setSlot(20, (byte) 7, 914, 1920);
                setSlot(21, (byte) 5, 985, 1920);
                setSlot(22, (byte) 7, 1056, 1920);
                setSlot(23, (byte) 5, 385, 1408);
                setSlot(24, (byte) 7, 456, 1408);
                break;
            case 23:
                setSlot(0, (byte) 5, 420, 672);
                setSlot(1, (byte) 1, 540, 672);
                setSlot(2, (byte) 5, 564, 672);
                setSlot(3, (byte) 7, 2196, 456);
                setSlot(4, (byte) 5, 1440, 624);
                setSlot(5, (byte) 7, 1514, 624);
                setSlot(6, (byte) 5, 1850, 624);
                setSlot(7, (byte) 5, 240, 360);
                setSlot(8, (byte) 5, 288, 360);
                setSlot(9, (byte) 5, 192, 360);
                break;
            case 24:
                setSlot(0, (byte) 5, 84, 384);
                setSlot(1, (byte) 1, 276, 288);
                setSlot(2, (byte) 5, 84, 168);
                setSlot(3, (byte) 5, 540, 168);
                setSlot(4, (byte) 5, 372, 312);
                break;
            case 25:
                setSlot(0, (byte) 5, 252, 480);
                setSlot(1, (byte) 1, 324, 480);
                setSlot(2, (byte) 5, 420, 480);
                setSlot(3, (byte) 7, 948, 456);
                setSlot(4, (byte) 7, 1044, 456);
                setSlot(5, (byte) 5, 1764, 360);
                setSlot(6, (byte) 5, 1524, 360);
                setSlot(7, (byte) 5, 1620, 216);
                setSlot(8, (byte) 7, 1692, 216);
                setSlot(9, (byte) 5, 1740, 216);
                break;
            case 26:
                setSlot(0, (byte) 10, 500, 264);
                break;
            case 32:
                setSlot(0, (byte) 6, 1572, 192);
                setSlot(1, (byte) 5, 1620, 192);
                setSlot(2, (byte) 5, 2244, 384);
                setSlot(3, (byte) 5, 2484, 624);
                setSlot(4, (byte) 1, 2484, 696);
                setSlot(5, (byte) 8, 2628, 696);
                setSlot(6, (byte) 1, 2460, 1152);
                setSlot(7, (byte) 8, 2628, 1152);
                setSlot(8, (byte) 9, 2412, 888);
                setSlot(9, (byte) 5, 2052, 1176);
                setSlot(10, (byte) 9, 732, 888);
                setSlot(11, (byte) 9, 780, 888);
                setSlot(12, (byte) 5, 540, 792);
                setSlot(13, (byte) 5, 252, 1080);
                setSlot(14, (byte) 8, 84, 984);
                setSlot(15, (byte) 1, 1788, 240);
                setSlot(16, (byte) 9, 1884, 240);
                break;
            case 33:
                setSlot(0, (byte) 8, 1524, 528);
                setSlot(1, (byte) 6, 1404, 528);
                setSlot(2, (byte) 9, 1380, 528);
                setSlot(3, (byte) 6, 1332, 528);
                setSlot(4, (byte) 9, 1188, 528);
                setSlot(5, (byte) 9, 900, 840);
                setSlot(6, (byte) 6, 972, 840);
                setSlot(7, (byte) 9, 1044, 840);
                setSlot(8, (byte) 6, 1116, 840);
                setSlot(9, (byte) 8, 1116, 840);
                break;
            case 34:
                setSlot(0, (byte) 9, 228, 480);
                setSlot(1, (byte) 9, 300, 480);
                setSlot(2, (byte) 9, 396, 480);
                setSlot(3, (byte) 9, 276, 480);
                break;
            case 35:
                setSlot(0, (byte) 8, 372, 432);
                setSlot(1, (byte) 9, 564, 576);
                setSlot(2, (byte) 9, 660, 576);
                setSlot(3, (byte) 9, 756, 552);
                setSlot(4, (byte) 9, 612, 576);
                setSlot(5, (byte) 8, 948, 384);
                setSlot(6, (byte) 8, 996, 384);
                setSlot(7, (byte) 8, 1020, 384);
                setSlot(8, (byte) 8, 1044, 384);
                setSlot(9, (byte) 9, 1164, 408);
                setSlot(10, (byte) 9, 1188, 408);
                setSlot(11, (byte) 1, 1740, 384);
                setSlot(12, (byte) 6, 1836, 384);
                setSlot(13, (byte) 9, 1740, 384);
                setSlot(14, (byte) 6, 2484, 432);
                break;
            case 36:
                setSlot(0, (byte) 5, 636, 144);
                setSlot(1, (byte) 5, 732, 216);
                setSlot(2, (byte) 1, 684, 264);
                break;
            case 38:
                setSlot(0, (byte) 6, 228, 552);
                setSlot(1, (byte) 9, 396, 552);
                setSlot(2, (byte) 8, 516, 552);
                setSlot(3, (byte) 9, 492, 312);
                setSlot(4, (byte) 9, 540, 312);
                setSlot(5, (byte) 6, 636, 288);
                setSlot(6, (byte) 6, 1884, 888);
                setSlot(7, (byte) 9, 1956, 888);
                setSlot(8, (byte) 13, 1452, 1104);
                setSlot(9, (byte) 13, 2100, 168);
                setSlot(10, (byte) 13, 1020, 552);
                setSlot(11, (byte) 6, 1092, 552);
                setSlot(12, (byte) 9, 1116, 552);
                setSlot(13, (byte) 13, 1596, 528);
                setSlot(14, (byte) 7, 1668, 528);
                break;
            case 39:
                setSlot(0, (byte) 13, 1764, 288);
                setSlot(1, (byte) 9, 1860, 288);
                setSlot(2, (byte) 13, 300, 240);
                break;
        }

        // Every actor slot, including the six dynamic ones, is deactivated before the fixed spawns
        // are placed.
        for (int idx = 0; idx < slotCount; idx++) {
            actors[idx].setActive(false);
        }

        // Fixed spawns are only placed while the cutscene is not active. Otherwise
        // respawnOffscreen fills them in later.
        if (!cutscene.isActive()) {
            // Slot entry idx - 6 feeds actors[idx]. Each actor gets its kind, is marked placed and
            // not awake, takes the whole map as its bounds, and starts unflipped and active in
            // state 0.
            for (int idx = 6; idx < slotCount; idx++) {
                if (!actors[idx].isActive()) {
                    actors[idx].setKind(slotTypes[idx - 6]);
                    actors[idx].placed = true;
                    // The spawn's movement bounds are the full map, from 0 to the map pixel
                    // size.
                    actors[idx].setLimits(0, map.getPixelWidth(), 0, map.getPixelHeight());
                    actors[idx].awake = false;
                    initActor(actors[idx], slotX[idx - 6], slotY[idx - 6], (byte) 0, false, true);
                    // Type-4 actors are flipped after placement. respawnOffscreen never brings
                    // them back.
                    switch (actors[idx].type) {
                        case 4:
                            actors[idx].setFlipped(true);
                            break;
                    }
                }
            }
        }
    }

    // 重新生成屏幕外的角色
    public static void respawnOffscreen() {
        // Refills fixed spawn slots whose actor is inactive, but only while no cutscene runs and
        // only when the slot's point is outside the visible area.
        if (spawnCount > 0 && !cutscene.isActive()) {
            for (int idx = 6; idx < slotCount; idx++) {
                // A point counts as off screen when its map-relative x is below 0 or above
                // canvasWidth, or its y is below 0 or beyond canvasHeight plus the actor's
                // hitOffsetY. With the map at x 1000 and width 240, a slot at x 1241 qualifies but
                // one at 1240 does not. The type test reads the inactive actor's current type, so
                // a type-4 actor is never respawned.
                if (!actors[idx].isActive() && (offsetFromCameraX(slotX[idx - 6]) < 0 || offsetFromCameraX(slotX[idx - 6]) > GameCanvas2.canvasWidth || offsetFromCameraY(slotY[idx - 6]) < 0 || offsetFromCameraY(slotY[idx - 6]) > GameCanvas2.canvasHeight + actors[idx].hitOffsetY) && actors[idx].type != 4) {
                    actors[idx].setKind(slotTypes[idx - 6]);
                    actors[idx].placed = true;
                    actors[idx].setLimits(0, map.getPixelWidth(), 0, map.getPixelHeight());
                    actors[idx].awake = false;
                    initActor(actors[idx], slotX[idx - 6], slotY[idx - 6], (byte) 0, false, true);
                }
            }
        }
    }

    // 停用类型 20 以外的粒子
    public static void updateParticles() {
        // Clears transient particles. Only type-20 particles, such as the bursts that initLevel
        // lays out, stay active.
        for (int idx = 0; idx < particles.length; idx++) {
            switch (particles[idx].type) {
                case 20:
                    break;
                default:
                    particles[idx].setActive(false);
                    break;
            }
        }
    }

    // 是否正在运行
    public static boolean isRunning() {
        return GameCanvas.isMessageVisible();
    }

    // 设置相机模式
    public static void setCameraMode(byte mode) {
        cameraMode = mode;
    }

    // 重置相机速度
    public static void resetCameraSpeed() {
        cameraSpeedX = 16;
        cameraSpeedY = 16;
    }

    // 设置相机目标
    public static void setCameraTarget(int x, int y) {
        // Switching to mode 0 makes updateCamera ease toward this point, by up to cameraSpeedX and
        // cameraSpeedY pixels per call, instead of following the hero.
        cameraTargetX = x;
        cameraTargetY = y;
        cameraMode = 0;
    }

    // 设置相机跟随角色
    public static void setCameraFollow(Player2 actor) {
        // Computes the same clamped framing, lowered by 48 pixels, that populateLevel uses for the
        // hero, but for any actor. The result goes into the target, and the camera then switches
        // to mode 0.
        if ((cameraTargetX = actor.posX - GameCanvas2.canvasWidth / 2) < actor.limitLeft) {
            cameraTargetX = actor.limitLeft;
        }

        if (cameraTargetX > actor.limitRight - GameCanvas2.canvasWidth) {
            cameraTargetX = actor.limitRight - GameCanvas2.canvasWidth;
        }

        if ((cameraTargetY = actor.posY - GameCanvas2.canvasHeight / 2 - 48) < actor.limitTop) {
            cameraTargetY = actor.limitTop;
        }

        if (cameraTargetY > actor.limitBottom - GameCanvas2.canvasHeight) {
            cameraTargetY = actor.limitBottom - GameCanvas2.canvasHeight;
        }

        // When the map's y is already negative, as with a short map centred by mode 1, and the
        // target would also be negative, the current cameraY is kept instead.
        if (map.getY() < 0 && cameraTargetY < 0) {
            cameraTargetY = cameraY;
        }

        cameraMode = 0;
    }

    // 更新相机及场景中的精灵
    public final void updateCamera() {
        int oldY;
        int oldX;
        // Mode 0 eases toward cameraTargetX and cameraTargetY, and mode 1 follows the hero. Any
        // other mode moves neither camera nor map, but the screen positions below are still
        // refreshed.
        switch (cameraMode) {
            case 0:
                oldX = cameraX;
                oldY = cameraY;
                // Movement is one pixel per step, for up to cameraSpeedX steps, and never passes
                // the target. cameraX 100 with target 110 and speed 16 reaches 110 after ten
                // steps, and the remaining steps do nothing.
                if (cameraX != cameraTargetX) {
                    if (cameraX < cameraTargetX) {
                        for (int step = 0; step < cameraSpeedX; step++) {
                            if (cameraX + 1 <= cameraTargetX) {
                                cameraX++;
                            }
                        }
                    } else {
                        for (int step = 0; step < cameraSpeedX; step++) {
                            if (cameraX - 1 >= cameraTargetX) {
                                cameraX--;
                            }
                        }
                    }
                }

                if (cameraY != cameraTargetY) {
                    if (cameraY < cameraTargetY) {
                        for (int step = 0; step < cameraSpeedY; step++) {
                            if (cameraY + 1 <= cameraTargetY) {
                                cameraY++;
                            }
                        }
                    } else {
                        for (int step = 0; step < cameraSpeedY; step++) {
                            if (cameraY - 1 >= cameraTargetY) {
                                cameraY--;
                            }
                        }
                    }
                }

                // The map scrolls by exactly the camera's change, which keeps it aligned with
                // cameraX and cameraY.
                map.scroll(cameraX - oldX, cameraY - oldY);
                break;
            case 1:
                oldX = cameraX;
                oldY = cameraY;
                // While the hero-centred x lies inside the hero's bounds, cameraX moves up to
                // cameraSpeedX pixels toward it and snaps to it once within one pixel.
                if (hero.posX - GameCanvas2.canvasWidth / 2 >= hero.limitLeft && hero.posX - GameCanvas2.canvasWidth / 2 <= hero.limitRight - GameCanvas2.canvasWidth) {
                    for (int step = 0; step < cameraSpeedX; step++) {
                        if (cameraX + 1 >= hero.posX - GameCanvas2.canvasWidth / 2 && cameraX - 1 <= hero.posX - GameCanvas2.canvasWidth / 2) {
                            cameraX = hero.posX - GameCanvas2.canvasWidth / 2;
                        } else {
                            if (cameraX + 1 < hero.posX - GameCanvas2.canvasWidth / 2) {
                                cameraX++;
                            }

                            if (cameraX - 1 > hero.posX - GameCanvas2.canvasWidth / 2) {
                                cameraX--;
                            }
                        }
                    }
                } else {
                    // When the centred x falls left of limitLeft, the camera steps one pixel at a
                    // time toward limitLeft, for up to cameraSpeedX steps.
                    if (hero.posX - GameCanvas2.canvasWidth / 2 < hero.limitLeft) {
                        for (int step = 0; step < cameraSpeedX; step++) {
                            if (cameraX < hero.limitLeft) {
                                if (cameraX + 1 < hero.limitLeft) {
                                    cameraX++;
                                } else {
                                    cameraX = hero.limitLeft;
                                }
                            } else {
                                if (cameraX > hero.limitLeft) {
                                    if (cameraX - 1 > hero.posX - GameCanvas2.canvasWidth / 2 && --cameraX < hero.limitLeft) {
                                        cameraX = hero.limitLeft;
                                    }

                                    if (cameraX - 1 <= hero.limitLeft || cameraX + 1 >= hero.limitLeft) {
                                        continue;
                                    }
                                }

                                cameraX = hero.limitLeft;
                            }
                        }
                    }

                    // When the centred x is beyond the right bound, the camera approaches
                    // limitRight - canvasWidth in 16-pixel steps or snaps to it.
                    if (hero.posX - GameCanvas2.canvasWidth / 2 > hero.limitRight - GameCanvas2.canvasWidth) {
                        if (cameraX > hero.limitRight - GameCanvas2.canvasWidth) {
                            if (cameraX - 16 > hero.limitRight - GameCanvas2.canvasWidth) {
                                cameraX -= 16;
                            } else {
                                cameraX = hero.limitRight - GameCanvas2.canvasWidth;
                            }
                        } else if (cameraX < hero.limitRight - GameCanvas2.canvasWidth) {
                            if (cameraX + 16 < hero.posX - GameCanvas2.canvasWidth / 2 && (cameraX += 16) > hero.limitRight) {
                                cameraX = hero.limitRight - GameCanvas2.canvasWidth;
                            }

                            if (cameraX + 16 < hero.limitRight) {
                                cameraX = hero.limitRight - GameCanvas2.canvasWidth;
                            }
                        } else {
                            cameraX = hero.limitRight - GameCanvas2.canvasWidth;
                        }
                    }
                }

                // Vertically there is no easing. Inside the bounds, cameraY jumps straight to the
                // hero's framing.
                if (hero.posY - GameCanvas2.canvasHeight / 2 - 48 >= hero.limitTop && hero.posY - GameCanvas2.canvasHeight / 2 - 48 <= hero.limitBottom - GameCanvas2.canvasHeight) {
                    cameraY = hero.posY - GameCanvas2.canvasHeight / 2 - 48;
                } else {
                    // On maps taller than the screen, a hero near the top pins the camera to
                    // limitTop. Shorter maps are centred instead. For height 320 and 10 rows of
                    // 24, cameraY is -(320 - 240) / 2 = -40.
                    if (hero.posY - GameCanvas2.canvasHeight / 2 - 48 < hero.limitTop && map.getRows() * 24 > GameCanvas2.canvasHeight) {
                        cameraY = hero.limitTop;
                    } else {
                        cameraY = -(GameCanvas2.canvasHeight - map.getRows() * 24) / 2;
                    }

                    // On a tall map with the hero near the bottom, cameraY is pinned to
                    // limitBottom - canvasHeight, raised to 0 if that value is negative.
                    if (hero.posY - GameCanvas2.canvasHeight / 2 - 48 > hero.limitBottom - GameCanvas2.canvasHeight && map.getRows() * 24 > GameCanvas2.canvasHeight && (cameraY = hero.limitBottom - GameCanvas2.canvasHeight) < 0) {
                        cameraY = 0;
                    }
                }

                // cameraOffsetY is added to the map scroll on top of the camera's own change.
                map.scroll(cameraX - oldX, cameraY - oldY + cameraOffsetY);
                break;
        }

        // After the camera moves, the screen position of each active object is recomputed. The
        // count guards skip arrays the current level did not allocate.
        hero.updateScreenPosition();
        if (sky.isActive()) {
            sky.updateScreenPosition();
        }

        if (hudCount > 0) {
            for (int idx = 0; idx < hudSprites.length; idx++) {
                if (hudSprites[idx].isActive()) {
                    hudSprites[idx].updateScreenPosition();
                }
            }
        }

        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (particles[idx].isActive()) {
                    particles[idx].updateScreenPosition();
                }
            }
        }

        // key exists only on level 16, so hasKey is tested before key is touched.
        if (hasKey > 0 && key.isActive()) {
            key.updateScreenPosition();
        }

        if (ring.isActive()) {
            ring.updateScreenPosition();
        }

        for (int idx = 0; idx < coins.length; idx++) {
            if (coins[idx].isActive()) {
                coins[idx].updateScreenPosition();
            }
        }

        for (int idx = 0; idx < debris.length; idx++) {
            if (debris[idx].isActive()) {
                debris[idx].updateScreenPosition();
            }
        }

        if (gem.isActive()) {
            gem.updateScreenPosition();
        }

        if (star.isActive()) {
            star.updateScreenPosition();
        }

        if (spark.isActive()) {
            spark.updateScreenPosition();
        }

        if (arrow.isActive()) {
            arrow.updateScreenPosition();
        }

        if (coin.isActive()) {
            coin.updateScreenPosition();
        }

        if (orb.isActive()) {
            orb.updateScreenPosition();
        }

        if (slotCount > 0) {
            for (int idx = 0; idx < actors.length; idx++) {
                if (actors[idx].isActive()) {
                    actors[idx].updateScreenPosition();
                }
            }
        }

        if (effectCount > 0) {
            for (int idx = 0; idx < effects.length; idx++) {
                if (effects[idx].isActive()) {
                    effects[idx].updateScreenPosition();
                }
            }
        }

        if (boulderCount > 0) {
            for (int idx = 0; idx < boulders.length; idx++) {
                if (boulders[idx].isActive()) {
                    boulders[idx].updateScreenPosition();
                }
            }
        }

        if (npcCount > 0) {
            for (int idx = 0; idx < npcs.length; idx++) {
                if (npcs[idx].isActive()) {
                    npcs[idx].updateScreenPosition();
                }
            }
        }

        // Only the levels whose companion was given a kind in initLevel refresh it.
        switch (currentLevel) {
            case 1:
            case 12:
            case 26:
            case 31:
                if (companion.isActive()) {
                    companion.updateScreenPosition();
                }
                break;
        }
    }

    // 初始化角色
    private static void initActor(Player2 actor, int x, int y, byte param, boolean flag, boolean active) {
        // State, facing and position are set and decisionCounter is cleared before updatePhysics
        // runs. The actor is activated last.
        actor.setState(param);
        actor.setFlipped(flag);
        actor.posX = x;
        actor.posY = y;
        actor.decisionCounter = 0;
        actor.updatePhysics();
        actor.setActive(active);
    }

    // 初始化精灵
    public static void initSprite(Creature sprite, int x, int y, byte param, boolean flag, boolean active, byte mode, boolean visible) {
        sprite.posX = x;
        sprite.posY = y;
        // updateScreenPosition runs both before and after the state change, so the sprite reflects
        // its new position and its new state in the same call.
        sprite.updateScreenPosition();
        sprite.setVisible(visible);
        sprite.setFlipped(flag);
        // mode becomes positionMode. param is passed to changeState only after the sprite has been
        // activated.
        sprite.positionMode = mode;
        sprite.setActive(active);
        sprite.changeState(param);
        sprite.updateScreenPosition();
    }

    // 在角色位置生成效果
    public static void spawnEffectAt(Player2 actor) {
        // Takes the first inactive particle. initFromType runs only when the slot's type differs,
        // so a reused particle of the right type keeps its setup. When every particle is active
        // the call does nothing. The effect appears 20 pixels above the actor and copies its
        // facing.
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    if (particles[idx].type != 29) {
                        particles[idx].initFromType((byte) 29);
                    }

                    particles[idx].changeState((byte) 1);
                    particles[idx].posX = actor.posX;
                    particles[idx].posY = actor.posY - 20;
                    particles[idx].setFlipped(actor.isFlipped());
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在指定位置生成火花
    public static void spawnSpark(int x, int y) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // Same pooling as spawnEffectAt, here with a type-30 particle in state 6 at
                    // the given point, unflipped.
                    if (particles[idx].type != 30) {
                        particles[idx].initFromType((byte) 30);
                    }

                    particles[idx].changeState((byte) 6);
                    particles[idx].posX = x;
                    particles[idx].posY = y;
                    particles[idx].setFlipped(false);
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在指定位置生成粉尘
    public static void spawnPuff(int x, int y) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // A type-32 particle in state 0 at the given point, unflipped, taken from the
                    // pool in the same way.
                    if (particles[idx].type != 32) {
                        particles[idx].initFromType((byte) 32);
                    }

                    particles[idx].changeState((byte) 0);
                    particles[idx].posX = x;
                    particles[idx].posY = y;
                    particles[idx].setFlipped(false);
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在指定位置生成闪光
    public static void spawnFlash(int x, int y) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // A type-31 particle in state 0 at the given point, unflipped.
                    if (particles[idx].type != 31) {
                        particles[idx].initFromType((byte) 31);
                    }

                    particles[idx].changeState((byte) 0);
                    particles[idx].posX = x;
                    particles[idx].posY = y;
                    particles[idx].setFlipped(false);
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在角色位置生成爆发效果
    public static void spawnBurst(Player2 actor, int param) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // A type-14 particle launched with param, at moveSpeed 8 and verticalStep 8,
                    // from 20 pixels above the actor. hitActors and updateSpriteHits can launch it
                    // again while it is in state 101.
                    if (particles[idx].type != 14) {
                        particles[idx].initFromType((byte) 14);
                    }

                    particles[idx].moveSpeed = 8;
                    particles[idx].verticalStep = 8;
                    particles[idx].launch(param);
                    particles[idx].posX = actor.posX;
                    particles[idx].posY = actor.posY - 20;
                    particles[idx].setFlipped(actor.isFlipped());
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 生成射击效果
    public static void spawnShot(Player2 actor, int param, int x, int y) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // A type-26 particle at the actor's position offset by x and by y - 20,
                    // copying the actor's facing.
                    if (particles[idx].type != 26) {
                        particles[idx].initFromType((byte) 26);
                    }

                    particles[idx].moveSpeed = 20;
                    particles[idx].verticalStep = 10;
                    Creature shot = particles[idx];

                    // param 0, 1 and 2 select states 108, 109 and 110. Any other value keeps
                    // whatever state the pooled particle already had. Because the state is written
                    // directly, the animation, frame and tick count are reset by hand.
                    switch (param) {
                        case 0:
                            shot.state = 108;
                            break;
                        case 1:
                            shot.state = 109;
                            break;
                        case 2:
                            shot.state = 110;
                            break;
                    }

                    shot.setAnimation(0);
                    shot.frame = 0;
                    shot.tickCount = 0;
                    particles[idx].posX = actor.posX + x;
                    particles[idx].posY = actor.posY - 20 + y;
                    particles[idx].setFlipped(actor.isFlipped());
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 生成轨迹效果
    public static void spawnTrail(Player2 actor) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // Placed 8 pixels ahead of the actor on its facing side and 56 pixels above
                    // it. Its screen position is computed before changeState(3).
                    if (particles[idx].type != 15) {
                        particles[idx].initFromType((byte) 15);
                    }

                    if (actor.isFlipped()) {
                        particles[idx].posX = actor.posX - 8;
                    } else {
                        particles[idx].posX = actor.posX + 8;
                    }

                    particles[idx].posY = actor.posY - 56;
                    particles[idx].setFlipped(actor.isFlipped());
                    particles[idx].updateScreenPosition();
                    particles[idx].changeState((byte) 3);
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在角色位置生成打击效果
    public static void spawnHitEffect(Player2 actor, int x, int y) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // A type-15 particle at the actor's position plus (x, y), in state 0 with
                    // animation 2. Its facing is left as the pooled particle had it.
                    if (particles[idx].type != 15) {
                        particles[idx].initFromType((byte) 15);
                    }

                    particles[idx].changeState((byte) 0);
                    particles[idx].setAnimation(2);
                    particles[idx].posX = actor.posX + x;
                    particles[idx].posY = actor.posY + y;
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在角色位置生成弹出效果
    public static void spawnPop(Player2 actor, int x, int y) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // Like spawnHitEffect but with animation 3, at the actor's posX plus x and at
                    // the actor's own posY.
                    if (particles[idx].type != 15) {
                        particles[idx].initFromType((byte) 15);
                    }

                    particles[idx].changeState((byte) 0);
                    particles[idx].setAnimation(3);
                    particles[idx].posX = actor.posX + x;
                    particles[idx].posY = actor.posY;
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在角色位置生成发光效果
    public static void spawnGlow(Player2 actor, int x, int y) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // A type-28 particle in state 0 at the actor's position.
                    if (particles[idx].type != 28) {
                        particles[idx].initFromType((byte) 28);
                    }

                    particles[idx].changeState((byte) 0);
                    particles[idx].posX = actor.posX;
                    particles[idx].posY = actor.posY;
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在指定位置生成标记效果
    public static void spawnMarker(int x, int y) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // The same type-28 particle as spawnGlow, placed at a given point instead of
                    // an actor.
                    if (particles[idx].type != 28) {
                        particles[idx].initFromType((byte) 28);
                    }

                    particles[idx].changeState((byte) 0);
                    particles[idx].posX = x;
                    particles[idx].posY = y;
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在指定位置生成环效果
    public static void spawnRing(int x, int y) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // A type-33 particle in state 0 at the given point.
                    if (particles[idx].type != 33) {
                        particles[idx].initFromType((byte) 33);
                    }

                    particles[idx].changeState((byte) 0);
                    particles[idx].posX = x;
                    particles[idx].posY = y;
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在指定位置生成平台爆发效果
    public static void spawnPlatformBurst(int x, int y, boolean param) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // positionMode is reset to 0 before the type check, so a reused type-25
                    // particle also drops any other mode.
                    particles[idx].positionMode = 0;
                    if (particles[idx].type != 25) {
                        particles[idx].initFromType((byte) 25);
                    }

                    particles[idx].posX = x;
                    particles[idx].posY = y;
                    particles[idx].changeState((byte) 1);
                    particles[idx].setFlipped(param);
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 在指定位置生成伤害爆发效果
    public static void spawnDamageBurst(int x, int y, boolean param) {
        if (particleCount > 0) {
            for (int idx = 0; idx < particles.length; idx++) {
                if (!particles[idx].isActive()) {
                    // Type-20 particles survive updateParticles. initLevel calls this to lay out
                    // fixed bursts on some levels before any camera setup.
                    if (particles[idx].type != 20) {
                        particles[idx].initFromType((byte) 20);
                    }

                    particles[idx].moveSpeed = 5;
                    particles[idx].verticalStep = 8;
                    particles[idx].posX = x;
                    particles[idx].posY = y;
                    particles[idx].changeState((byte) 1);
                    particles[idx].setFlipped(param);
                    particles[idx].updateScreenPosition();
                    particles[idx].setActive(true);
                    return;
                }
            }
        }
    }

    // 放置云朵
    public static void placeCloud(int x, int y) {
        // Repositions the single sky sprite and activates it, so only one cloud is shown at a
        // time.
        initSprite(sky, x, y, (byte) 0, false, true, (byte) 0, true);
    }

    // 放置精灵
    private static void placeSprite(Creature creature, int x, int y, boolean flipped) {
        // Shorthand for initSprite in state 0, active, visible and with positionMode 0.
        initSprite(creature, x, y, (byte) 0, flipped, true, (byte) 0, true);
    }

    /**
     * Resolves one attack according to the attacker's kind. Kind 0 hits the actor slots, the
     * companion, boulders, npcs and some particles, and kind 1 sends certain attacker types to
     * hitHero. Other kinds do nothing.
     */
    public static void hitActors(Player2 attacker, boolean slides, int hurtTicks) {
        switch (attacker.kind) {
            case 0:
                if (slotCount > 0) {
                    // Every active actor slot is tested, the six dynamic ones and the fixed spawns
                    // alike.
                    for (int i = 0; i < actors.length; ++i) {
                        // 只对活动对象进行碰撞计算
                        if (actors[i].isActive()) {
                            // While the hero is in state 16, every active actor that is not
                            // vulnerable becomes vulnerable before the hit test.
                            if (!actors[i].vulnerable && hero.state == 16) {
                                actors[i].vulnerable = true;
                            }

                            // Actors with no health left or already in state 5 are skipped.
                            if (actors[i].vulnerable && actors[i].health > 0 && actors[i].state != 5) {
                                //检测碰撞
                                if (actors[i].isActive() && actors[i].vulnerable
                                        && attacker.collidesWith(actors[i], 0, 1, 1)) {

                                    // Type 3 keeps its own slidesWhenHurt setting.
                                    if (actors[i].type != 3) {
                                        actors[i].slidesWhenHurt = slides;
                                    }
                                    // 被击中的角色转向攻击者
                                    if (!actors[i].stateChanged || actors[i].type != 13) {
                                        // A type-13 actor with stateChanged set keeps its facing.
                                        // Any other hit actor is left unflipped when the attacker
                                        // is on its right and flipped otherwise.
                                        if (attacker.posX > actors[i].posX) {
                                            actors[i].setFlipped(false);
                                        } else {
                                            actors[i].setFlipped(true);
                                        }
                                    }

                                    // A grounded type-4 actor hit by an attacker in state 11
                                    // enters state 98, either on a 10 percent roll or when below a
                                    // quarter of maxHealth. With maxHealth 200 that means health
                                    // under 50. In state 98, applyHit cuts the damage to a tenth.
                                    if ((actors[i].type == 4 && Utils.randomInt(100) < 10
                                            || actors[i].type == 4 && actors[i].health < actors[i].maxHealth / 4)
                                            && actors[i].isGrounded()
                                            && attacker.state == 11) {
                                        actors[i].setState((byte) 98);
                                    }
                                    // A type-0 attacker's damage depends on its state. States 11
                                    // and 12 use comboDamages plus the bonus chosen by
                                    // itemLevels[4][0], and states 16 and 17 use the skill tables
                                    // indexed by itemLevels rows 10 and 9. Other states leave
                                    // damage at 0. Attackers of other types use attackPower.
                                    int damage = 0;
                                    if (attacker.type == 0) {
                                        switch (attacker.state) {
                                            case 11:
                                                // subState is 1-based here, so it must be at
                                                // least 1.
                                                damage = GameCanvas.comboDamages[attacker.subState - 1]
                                                        + GameCanvas.attackBonuses[GameCanvas.itemLevels[4][0]];
                                                break;
                                            case 12:
                                                damage = GameCanvas.comboDamages[0]
                                                        + GameCanvas.attackBonuses[GameCanvas.itemLevels[4][0]];
                                                break;
                                            case 16:
                                                damage = GameCanvas.skill10Damages[GameCanvas.itemLevels[10][0]];
                                                break;
                                            case 17:
                                                damage = GameCanvas.skill9Damages[GameCanvas.itemLevels[9][0]];
                                                break;
                                        }
                                    } else {
                                        damage = attacker.attackPower;
                                    }

                                    int attackPower;
                                    // Zero or negative damage becomes 1 with no random part.
                                    // Positive damage gets Utils.randomInt(3) added.
                                    if (damage <= 0) {
                                        attackPower = 1;
                                    } else {
                                        attackPower = damage + Utils.randomInt(3);
                                    }
                                    // addActionTime receives the value before the critical doubling
                                    // below.
                                    actors[i].addActionTime(attackPower);
                                    spawnDustAt(actors[i]);

                                    // Only states 11 and 12 can score a critical hit. The chance
                                    // is the percentage looked up from critChances.
                                    if ((attacker.state == 11 || attacker.state == 12) && Utils.randomInt(100) < GameCanvas.critChances[GameCanvas.itemLevels[1][0]]) {
                                        // 暴击：伤害加倍
                                        attackPower <<= 1;
                                        Player2 target = actors[i];
                                        // On a critical hit, the first free effect sprite is set
                                        // up directly, with animation 3 and frame 0, at a jittered
                                        // point on the target using the same spread as
                                        // spawnDustAt. No effect is shown when all effects are
                                        // busy.
                                        if (effectCount > 0) {
                                            for (int idx = 0; idx < effects.length; ++idx) {
                                                if (!effects[idx].isActive()) {
                                                    effects[idx].posX = target.posX - (target.hitOffsetX + target.hitWidth) / 4
                                                            + Utils.randomInt((target.hitOffsetX + target.hitWidth) / 2);
                                                    effects[idx].posY = target.posY - (target.hitOffsetY - target.hitOffsetY / 4)
                                                            + Utils.randomInt(target.hitOffsetY / 2);

                                                    effects[idx].setVisible(true);
                                                    effects[idx].setFlipped(false);
                                                    effects[idx].positionMode = 0;
                                                    effects[idx].state = 0;
                                                    effects[idx].setAnimation(3);
                                                    effects[idx].frame = 0;
                                                    effects[idx].setActive(true);

                                                    effects[idx].frame = 0;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // applyHit receives the possibly doubled value, so the damage
                                    // number shows the critical amount.
                                    applyHit(actors[i], true, attackPower);

                                    // On the hit that takes health to 0, types 3, 4, 10 and 12
                                    // leave no debris, and every other type gets one debris
                                    // sprite.
                                    if (actors[i].health <= 0
                                            && actors[i].state != 5
                                            && actors[i].state != 31) {
                                        switch (actors[i].type) {
                                            case 3:
                                            case 4:
                                            case 10:
                                            case 12:
                                                break;
                                            default:
                                                spawnShadow(actors[i]);
                                                break;
                                        }

                                        if (actors[i].state != 5) {
                                            // An actor with hasJumpTrigger goes to state 31
                                            // instead of state 5. updateNpcs uses the same state
                                            // 31 on contact.
                                            if (actors[i].hasJumpTrigger) {
                                                actors[i].setState((byte) 31);
                                            } else {
                                                actors[i].setState((byte) 5);
                                            }
                                        }
                                    } else if ((attacker.state == 11 || attacker.state == 12 || attacker.state == 17)
                                            && actors[i].state != 98) {
                                        // A surviving actor starts hurt for hurtTicks only when
                                        // the attacker is in state 11, 12 or 17 and the target is
                                        // not in state 98.
                                        actors[i].startHurt(hurtTicks, true);
                                    }
                                }
                            }
                        }
                    }
                }

                // The companion is hit with the attacker's plain attackPower. Because applyHit
                // gets applyDamage false, its health is not reduced, and only the bonus step and a
                // damage number run.
                if (companion.isActive()
                        && companion.vulnerable
                        && attacker.collidesWith(companion, 0, 1, 1)) {
                    spawnDustAt(companion);
                    applyHit(companion, false, attacker.attackPower);
                }

                // Boulders and npcs react only while the hero is in state 11 or 12.
                if (boulderCount > 0 && (hero.state == 11 || hero.state == 12)) {
                    for (int idx = 0; idx < boulders.length; idx++) {
                        if (boulders[idx].isActive()
                                && boulders[idx].state == 0
                                && attacker.collidesWith(boulders[idx], 0, 1, 1)) {
                            // pendingState counts hits. The first two hits raise it from 0 to 2.
                            // The third finds it above 1, resets it and advances the boulder:
                            // animation 0 becomes state 0 with animation 1, and animation 1
                            // becomes state 5 with animation 0.
                            if (boulders[idx].pendingState > 1) {
                                boulders[idx].pendingState = 0;
                                if (boulders[idx].getAnimation() == 0) {
                                    boulders[idx].setStateAnimation((byte) 0, 1);
                                } else if (boulders[idx].getAnimation() == 1) {
                                    boulders[idx].setStateAnimation((byte) 5, 0);
                                }
                            } else {
                                boulders[idx].pendingState++;
                            }

                            // Dust lands on the boulder's facing side, 24 pixels left when flipped
                            // and 6 pixels right otherwise, plus a random spread.
                            int offsetX;
                            if (boulders[idx].isFlipped()) {
                                offsetX = -24;
                            } else {
                                offsetX = 6;
                            }
                            spawnDustRaw(boulders[idx].posX + offsetX + Utils.randomInt(12),
                                    boulders[idx].posY + 12 + Utils.randomInt(12));
                        }
                    }
                }

                if (npcCount > 0 && (hero.state == 11 || hero.state == 12)) {
                    for (int idx = 0; idx < npcs.length; idx++) {
                        // Only npcs in state 0 react. The state 5 they switch to keeps them from
                        // being hit again.
                        if (npcs[idx].isActive() && npcs[idx].state == 0) {
                            switch (npcs[idx].type) {
                                case 17:
                                    if (attacker.collidesWith(npcs[idx], 0, 1, 1)) {
                                        npcs[idx].changeState((byte) 5);
                                        spawnDustFor(npcs[idx]);
                                    }
                                    break;
                                case 18:
                                case 19:
                                    if (attacker.collidesWith(npcs[idx], 0, 1, 1)) {
                                        spawnDustFor(npcs[idx]);
                                        // Types 18 and 19 are flipped and moved right by hitWidth
                                        // when the attacker is on their right, and unflipped
                                        // otherwise, before they enter state 5.
                                        if (attacker.posX > npcs[idx].posX) {
                                            npcs[idx].setFlipped(true);
                                            npcs[idx].posX += npcs[idx].hitWidth;
                                            npcs[idx].updateScreenPosition();
                                        } else {
                                            npcs[idx].setFlipped(false);
                                        }

                                        npcs[idx].changeState((byte) 5);
                                    }
                                    break;
                            }
                        }
                    }
                }

                if (particleCount > 0) {
                    for (int idx = 0; idx < particles.length; idx++) {
                        // Only a type-0 attacker affects particles. A type-14 particle in state
                        // 101 is sped up to 24 and launched again: reversed with launch(2) for
                        // attack state 11, or with launch(1) for state 12.
                        if (attacker.type == 0) {
                            switch (particles[idx].type) {
                                case 14:
                                    if (particles[idx].isActive()
                                            && particles[idx].state == 101
                                            && attacker.collidesWith(particles[idx], 0, 1, 1)) {
                                        particles[idx].moveSpeed = 24;
                                        particles[idx].verticalStep = 24;

                                        switch (attacker.state) {
                                            case 11:
                                                particles[idx].setFlipped(!particles[idx].isFlipped());
                                                particles[idx].launch(2);
                                                break;
                                            case 12:
                                                particles[idx].launch(1);
                                                break;
                                        }
                                    }
                                    break;
                                case 15:
                                    if (particles[idx].isActive()
                                            && (particles[idx].state == 3 || particles[idx].state == 6)
                                            && attacker.collidesWith(particles[idx], 0, 1, 1)) {
                                        // A type-15 particle in state 3 or 6 is reset to state 0,
                                        // with its jumping, knockback, defeated and stunned fields
                                        // cleared.
                                        particles[idx].jumping = false;
                                        particles[idx].knockback = 0;
                                        particles[idx].defeated = false;
                                        particles[idx].stunned = false;
                                        particles[idx].changeState((byte) 0);
                                    }
                                    break;
                            }
                        }
                    }
                }
                return;
            case 1:
                // Kind-1 attackers of types 1, 5 and 13 pass false as staysVulnerable, and types
                // 4, 7 and 8 pass true. Any other type does nothing.
                switch (attacker.type) {
                    case 1:
                    case 5:
                    case 13:
                        hitHero(attacker, false);
                        return;
                    case 4:
                    case 7:
                    case 8:
                        hitHero(attacker, true);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Only kind-0 effects are processed. They go to updateSpriteHits with slides true and 6 hurt
     * ticks.
     */
    public static void updateSprite(Creature effect, boolean slides, int hurtTicks) {
        switch (effect.kind) {
            case 0:
                updateSpriteHits(effect, true, 6);
                break;
        }
    }

    /**
     * Applies a damaging effect sprite to the actor slots, to boulders and, for effect type 1, to
     * particles. Nothing happens unless hitsActors is set.
     */
    public static void updateSpriteHits(Creature effect, boolean slides, int hurtTicks) {
        if (effect.hitsActors) {
            if (slotCount > 0) {
                for (int i = 0; i < actors.length; ++i) {
                    // Targets must be active, vulnerable and above 0 health. Unlike hitActors,
                    // there is no state 5 check.
                    if (actors[i].isActive()
                            && actors[i].vulnerable
                            && actors[i].health > 0) {

                        if (effect.collidesWith(actors[i], 0, 1, 1)) {

                            if (actors[i].type != 3) {
                                actors[i].slidesWhenHurt = slides;
                            }

                            // For types 1 and 2, each hit actor's flip is set to the opposite of
                            // the effect's flip.
                            switch (effect.type) {
                                case 1:
                                    if (effect.isFlipped()) {
                                        actors[i].setFlipped(false);
                                    } else {
                                        actors[i].setFlipped(true);
                                    }
                                    break;
                                case 2:
                                    if (effect.isFlipped()) {
                                        actors[i].setFlipped(false);
                                    } else {
                                        actors[i].setFlipped(true);
                                    }
                                    break;
                                case 6:
                                    if (actors[i].type != 3) {
                                        // Type 6 follows the shared star sprite's frame, not the
                                        // effect's own. On frames 13 to 19, each hit non-type-3
                                        // actor moves up 8 pixels. On frame 20 it becomes not
                                        // vulnerable, hitFlag is set, and it gets a turn direction
                                        // from its facing.
                                        if (star.frame > 12 && star.frame < 20) {
                                            if (actors[i].hitFlag) {
                                                actors[i].hitFlag = false;
                                            }
                                            actors[i].moveVertical(-8, false);
                                        }
                                        if (star.frame == 20) {
                                            actors[i].vulnerable = false;
                                            actors[i].hitFlag = true;
                                            if (actors[i].isFlipped()) {
                                                actors[i].setTurnDirection((byte) 2);
                                            } else {
                                                actors[i].setTurnDirection((byte) 0);
                                            }
                                        }
                                    }
                                    break;
                            }

                            spawnDustAt(actors[i]);

                            // Damage is effect.damage unless the type selects a table. Type 6
                            // reads skill7Costs by itemLevels[8][0], type 7 reads skill7Damages by
                            // itemLevels[7][0], and type 35 reads skill10Damages by
                            // itemLevels[10][0].
                            int attackPower = effect.damage;
                            switch (effect.type) {
                                case 6:
                                    attackPower = GameCanvas.skill7Costs[GameCanvas.itemLevels[8][0]];
                                    break;
                                case 7:
                                    attackPower = GameCanvas.skill7Damages[GameCanvas.itemLevels[7][0]];
                                    break;
                                case 35:
                                    attackPower = GameCanvas.skill10Damages[GameCanvas.itemLevels[10][0]];
                                    break;
                            }

                            // 伤害在 ±10 范围内浮动，最小为 1
                            int totalDamage;
                            if ((totalDamage = attackPower - Utils.randomInt(10) + Utils.randomInt(10)) <= 0) {
                                totalDamage = 1;
                            }

                            applyHit(actors[i], true, totalDamage);

                            // Defeat handling matches hitActors. A survivor always starts hurt,
                            // with no attacker-state or state 98 condition.
                            if (actors[i].health <= 0
                                    && actors[i].state != 5
                                    && actors[i].state != 31) {
                                switch (actors[i].type) {
                                    case 3:
                                    case 4:
                                    case 10:
                                    case 12:
                                        break;
                                    default:
                                        spawnShadow(actors[i]);
                                        break;
                                }

                                if (actors[i].state != 5) {
                                    if (actors[i].hasJumpTrigger) {
                                        actors[i].setState((byte) 31);
                                    } else {
                                        actors[i].setState((byte) 5);
                                    }
                                }
                            } else {
                                actors[i].startHurt(hurtTicks, true);
                            }
                        } else {
                            // A type-6 effect that does not overlap an eligible actor still sets
                            // that actor's hitFlag.
                            switch (effect.type) {
                                case 6:
                                    actors[i].hitFlag = true;
                                    break;
                            }
                        }
                    }
                }
            }

            // Boulders follow the same three-hit count as in hitActors, but the dust is always
            // placed 6 pixels right of posX.
            if (boulderCount > 0) {
                for (int i = 0; i < boulders.length; ++i) {
                    if (boulders[i].isActive()
                            && boulders[i].state == 0
                            && effect.collidesWith(boulders[i], 0, 1, 1)) {

                        if (boulders[i].pendingState > 1) {
                            boulders[i].pendingState = 0;
                            if (boulders[i].getAnimation() == 0) {
                                boulders[i].setStateAnimation((byte) 0, 1);
                            } else if (boulders[i].getAnimation() == 1) {
                                boulders[i].setStateAnimation((byte) 5, 0);
                            }
                        } else {
                            boulders[i].pendingState++;
                        }
                        spawnDustRaw(boulders[i].posX + 6 + Utils.randomInt(12),
                                boulders[i].posY + 12 + Utils.randomInt(12));
                    }
                }
            }

            if (particleCount > 0) {
                for (int i = 0; i < particles.length; ++i) {
                    // Particles are turned back only by effect type 1, which always flips them and
                    // launches them with 2.
                    if (effect.type == 1) {
                        switch (particles[i].type) {
                            case 14:
                                if (particles[i].isActive()
                                        && particles[i].state == 101
                                        && effect.collidesWith(particles[i], 0, 1, 1)) {
                                    particles[i].setFlipped(!particles[i].isFlipped());
                                    particles[i].moveSpeed = 24;
                                    particles[i].verticalStep = 24;
                                    particles[i].launch(2);
                                }
                                break;
                            case 15:
                                if (particles[i].isActive()
                                        && (particles[i].state == 3 || particles[i].state == 6)
                                        && effect.collidesWith(particles[i], 0, 1, 1)) {

                                    particles[i].jumping = false;
                                    particles[i].knockback = 0;
                                    particles[i].defeated = false;
                                    particles[i].stunned = false;
                                    particles[i].changeState((byte) 0);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans the actor slots. A vulnerable, active slot that touches the hero and has
     * hasJumpTrigger is flipped when it is right of the hero and set to state 31.
     */
    public static void updateNpcs() {
        for (int i = 0; i < slotCount; ++i) {
            if (actors[i].isActive()
                    && actors[i].vulnerable
                    && hero.collidesWith(actors[i], 0, 1, 1)
                    && actors[i].hasJumpTrigger) {
                if (actors[i].posX > hero.posX) {
                    actors[i].setFlipped(true);
                } else {
                    actors[i].setFlipped(false);
                }

                actors[i].setState((byte) 31);
            }
        }
    }

    /**
     * Damages the hero when it is vulnerable, active, not in state 5 and overlapping the attacker.
     * The hero is left unflipped when the attacker is on its right and flipped otherwise.
     */
    private static void hitHero(Player2 attacker, boolean staysVulnerable) {
        if (hero.vulnerable && hero.isActive() && hero.state != 5 && attacker.collidesWith(hero, 0, 1, 1)) {
            // 主角转向攻击者
            if (attacker.posX > hero.posX) {
                hero.setFlipped(false);
            } else {
                hero.setFlipped(true);
            }

            // 伤害在 ±10 范围内浮动
            int totalDamage;
            if ((totalDamage = attacker.attackPower - Utils.randomInt(10) + Utils.randomInt(10)) < 0) {
                totalDamage = 1;
            }

            // 伤害不超过当前生命值
            if (totalDamage > hero.health) {
                // With health 12 and a rolled damage of 30, the hero takes 12, so health ends at
                // exactly 0 and the hero enters state 5.
                totalDamage = hero.health;
            }

            spawnDustAt(hero);
            applyHit(hero, true, totalDamage);

            // A zero hit, possible once health has been clamped to 0, still goes through applyHit
            // but adds no health flash.
            if (totalDamage > 0) {
                GameCanvas.addHealthFlash(totalDamage);
            }

            if (hero.health <= 0) {
                if (hero.state != 5) {
                    hero.setState((byte) 5);
                }
            } else {
                // A surviving hero starts a 6-tick hurt.
                hero.startHurt(6, staysVulnerable);
            }
        }
    }

    /**
     * Contact damage from a sprite rather than an actor. The sprite must be visible as well as
     * overlapping.
     */
    public static void touchHero(Creature entity, boolean showsDust, boolean staysVulnerable) {
        if (hero.vulnerable && hero.isActive() && hero.state != 5 && entity.isVisible() && entity.collidesWith(hero, 0, 1, 1)) {
            switch (entity.type) {
                // Types 25 and 29 turn the hero to the opposite of the sprite's flip and fall
                // through to type 30, so all three are deactivated on contact.
                case 25:
                case 29:
                    hero.setFlipped(!entity.isFlipped());
                case 30:
                    entity.setActive(false);
                    break;
            }

            // Damage is entity.damage clamped to the range 0 to current health, with no random
            // part.
            int attackPower = entity.damage;
            if (attackPower < 0) {
                attackPower = 0;
            }
            // 伤害不超过当前生命值
            if (attackPower > hero.health) {
                attackPower = hero.health;
            }

            // showsDust decides only whether dust appears. applyHit and the death or hurt step run
            // either way.
            if (showsDust == true) {
                spawnDustAt(hero);
            }
            applyHit(hero, true, attackPower);

            if (attackPower > 0) {
                GameCanvas.addHealthFlash(attackPower);
            }

            if (hero.health <= 0) {
                if (hero.state != 5) {
                    hero.setState((byte) 5);
                }
            } else {
                hero.startHurt(6, staysVulnerable);
            }
        }
    }

    /**
     * The damage to the hero is clamped to between 0 and the current health.
     */
    public static void applyDamage(int damage, boolean updateHealth, boolean triggerEffect, boolean staysVulnerable, boolean hurts) {
        // Direct damage with no collision test. Dust is always spawned, and hurts decides whether
        // a surviving hero starts the 6-tick hurt.
        int dealt = damage;
        if (damage < 0) {
            dealt = 0;
        }

        // 伤害不超过当前生命值
        if (dealt > hero.health) {
            dealt = hero.health;
        }

        spawnDustAt(hero);
        applyHit(hero, true, dealt);
        if (dealt > 0) {
            GameCanvas.addHealthFlash(dealt);
        }

        if (hero.health <= 0) {
            if (hero.state != 5) {
                hero.setState((byte) 5);
            }
        } else if (hurts) {
            hero.startHurt(6, staysVulnerable);
        }
    }

    // 在角色位置生成灰尘
    public static void spawnDustAt(Player2 actor) {
        // Uses the first free effect sprite. When all six are busy, nothing is shown and
        // startMusicPlayer is not called.
        if (effectCount > 0) {
            for (int idx = 0; idx < effects.length; idx++) {
                if (!effects[idx].isActive()) {
                    // The jitter covers half the hit width around posX. For hitOffsetX + hitWidth =
                    // 40, the offset is -10 to +9.
                    initSprite(effects[idx],
                            actor.posX - (actor.hitOffsetX + actor.hitWidth) / 4
                                    + Utils.randomInt((actor.hitOffsetX + actor.hitWidth) / 2),
                            actor.posY - (actor.hitOffsetY - actor.hitOffsetY / 4)
                                    + Utils.randomInt(actor.hitOffsetY / 2), (byte) 0, false, true, (byte) 0, true);

                    GameCanvas.startMusicPlayer();
                    return;
                }
            }
        }
    }

    // 为精灵生成灰尘
    private static void spawnDustFor(Creature entity) {
        // Same placement as spawnDustAt, for a Creature instead of a Player2.
        if (effectCount > 0) {
            for (int idx = 0; idx < effects.length; idx++) {
                if (!effects[idx].isActive()) {
                    initSprite(effects[idx],
                            entity.posX - (entity.hitOffsetX + entity.hitWidth) / 4
                                    + Utils.randomInt((entity.hitOffsetX + entity.hitWidth) / 2),
                            entity.posY - (entity.hitOffsetY - entity.hitOffsetY / 4)
                                    + Utils.randomInt(entity.hitOffsetY / 2), (byte) 0, false, true, (byte) 0, true);

                    GameCanvas.startMusicPlayer();
                    return;
                }
            }
        }
    }

    // 在指定位置生成原始灰尘
    private static void spawnDustRaw(int x, int y) {
        // Places dust at exact coordinates. Unlike the other two dust methods, it does not call
        // startMusicPlayer.
        if (effectCount > 0) {
            for (int idx = 0; idx < effects.length; idx++) {
                if (!effects[idx].isActive()) {
                    initSprite(effects[idx], x, y, (byte) 0, false, true, (byte) 0, true);
                    return;
                }
            }
        }
    }

    // 在指定位置生成灰尘粉尘
    public static void spawnDustPuff(int x, int y) {
        // Sets the effect's fields directly instead of going through initSprite. Animation 3 and
        // state 0 are written without changeState, the same setup the critical-hit effect uses in
        // hitActors.
        if (effectCount > 0) {
            for (int idx = 0; idx < effects.length; idx++) {
                if (!effects[idx].isActive()) {
                    effects[idx].posX = x;
                    effects[idx].posY = y;
                    effects[idx].setVisible(true);
                    effects[idx].setFlipped(false);
                    effects[idx].positionMode = 0;
                    effects[idx].state = 0;
                    effects[idx].setAnimation(3);
                    effects[idx].frame = 0;
                    effects[idx].setActive(true);

                    effects[idx].frame = 0;
                    return;
                }
            }
        }
    }

    // 在角色位置生成碎片
    private static void spawnShadow(Player2 entity) {
        // Debris needs no count guard because initLevel always creates its 12 entries. When the
        // pool is full, the request is dropped.
        for (int idx = 0; idx < debris.length; idx++) {
            if (!debris[idx].isActive()) {
                initSprite(debris[idx],
                        entity.posX - (entity.hitOffsetX + entity.hitWidth) / 4
                                + Utils.randomInt((entity.hitOffsetX + entity.hitWidth) / 2),
                        entity.posY - (entity.hitOffsetY - entity.hitOffsetY / 4)
                                + Utils.randomInt(entity.hitOffsetY / 2), (byte) 0, false, true, (byte) 0, true);
                return;
            }
        }
    }

    // 在精灵位置生成碎片
    public static void spawnShadowFor(Creature entity) {
        // The x offset adds the quarter width instead of subtracting it, so the debris lands to
        // the right of the entity's posX instead of around it.
        for (int idx = 0; idx < debris.length; idx++) {
            if (!debris[idx].isActive()) {
                initSprite(debris[idx],
                        entity.posX + (entity.hitOffsetX + entity.hitWidth) / 4
                                + Utils.randomInt((entity.hitOffsetX + entity.hitWidth) / 2),
                        entity.posY - (entity.hitOffsetY - entity.hitOffsetY / 4)
                                + Utils.randomInt(entity.hitOffsetY / 2), (byte) 0, false, true, (byte) 0, true);
                return;
            }
        }
    }

    // 应用命中效果
    public static void applyHit(Player2 entity, boolean applyDamage, int amount) {
        // When applyDamage is false, health is left alone and only the bonus and damage-number
        // steps run.
        if (applyDamage) {
            // A hit that would take health below 0 sets it to exactly 0. Otherwise the amount is
            // subtracted.
            if (entity.health - amount >= 0) {
                // 状态 98 下伤害降为十分之一
                if (entity.state == 98) {
                    // In state 98, the divided amount is also the value the damage number records:
                    // 47 becomes 4.
                    amount /= 10;
                    entity.health -= amount;
                } else {
                    entity.health -= amount;
                }
            } else {
                entity.health = 0;
            }
        }

        // Each hit on a kind-1 entity increments bonusValue and resets bonusTimer to 20 and
        // bonusStage to 2.
        if (entity.kind == 1) {
            GameCanvas.bonusValue++;
            GameCanvas.bonusTimer = 20;
            GameCanvas.bonusStage = 2;
        }
        // 记录伤害数字的显示位置
        for (int idx = 0; idx < damageNumbers.length; idx++) {
            // The first row whose column 4 is 0 is taken, and when all 20 rows are in use no
            // number is recorded. damageNumbers must already exist, created by resetDamageNumbers.
            if (damageNumbers[idx][4] == 0) {
                damageNumbers[idx][0] = entity.posX - (entity.hitOffsetX + entity.hitWidth) / 4
                        + Utils.randomInt((entity.hitOffsetX + entity.hitWidth) / 2);
                // y starts hitOffsetY above posY, plus Utils.randomInt(hitOffsetY / 4).
                damageNumbers[idx][1] = entity.posY - entity.hitOffsetY + Utils.randomInt(entity.hitOffsetY / 4);
                damageNumbers[idx][2] = amount;
                damageNumbers[idx][3] = 5;
                damageNumbers[idx][4] = 1;
                return;
            }
        }
    }

    /**
     * Chooses a ground enemy's next state. A decision is taken only when no state change is
     * pending, the actor is not in state 8, and it is grounded, alive and has a decisionCounter
     * past decisionDelay.
     */
    public static void updateEnemyAi(Player2 actor) {
        if (!actor.stateChanged
                && actor.state != 8
                && actor.isGrounded()
                && actor.health > 0
                && actor.decisionCounter > actor.decisionDelay) {

            // roll runs from 1 to 100 and is checked against cumulative thresholds: idleChance,
            // then walkChance, then attackChance, then leapChance. Each band only works if the
            // thresholds rise in that order.
            int roll = Utils.randomInt(100) + 1;
            // sideRoll is compared with faceChance to decide whether the actor turns toward the
            // hero before it walks.
            int sideRoll = Utils.randomInt(100);
            Utils.randomInt(100);

            // Worked example: with idleChance 20, walkChance 50, attackChance 80 and leapChance
            // 100, a roll of 65 selects the attack band.
            if (roll < actor.idleChance) {
                actor.setState((byte) 0);
            } else if (roll < actor.walkChance) {
                // When the hero is within lungeRange, the actor lunges with state 33 and returns
                // at once. That skips both the counter reset and the increment at the end, so the
                // next call can decide again straight away.
                if (actor.posX > hero.posX) {
                    if (sideRoll < actor.faceChance) {
                        if (distanceX(actor, hero) <= actor.lungeRange) {
                            actor.setState((byte) 33);
                            return;
                        }
                        // Facing 3 is used when the hero is on the left and facing 4 when it is on
                        // the right. The actor then walks in state 1.
                        actor.setFacing((byte) 3);
                    } else if (distanceX(actor, hero) < actor.lungeRange) {
                        actor.setState((byte) 33);
                        return;
                    }
                } else if (sideRoll < actor.faceChance) {
                    if (distanceX(actor, hero) <= actor.lungeRange) {
                        actor.setState((byte) 33);
                        return;
                    }
                    actor.setFacing((byte) 4);
                } else if (distanceX(actor, hero) < actor.lungeRange) {
                    actor.setState((byte) 33);
                    return;
                }

                actor.setState((byte) 1);
            } else if (roll < actor.attackChance) {
                // An attack needs the hero within attackRange horizontally and less than 48 pixels
                // away vertically. Out of range, this band changes nothing.
                if (distanceX(actor, hero) < actor.attackRange
                        && distanceY(actor, hero) < 48) {
                    actor.setFacing((byte) 0);
                    if (actor.posX > hero.posX) {
                        actor.setFlipped(true);
                    } else {
                        actor.setFlipped(false);
                    }
                    if (actor.type != 5) {
                        actor.setState((byte) 11);
                    } else {
                        switch (actor.type) {
                            case 5:
                                // A type 5 closer than leapRange turns away from the hero instead
                                // of attacking.
                                if (distanceX(actor, hero) < actor.leapRange) {
                                    if (actor.posX < hero.posX) {
                                        actor.setFlipped(false);
                                        actor.setTurnDirection((byte) 2);
                                    } else {
                                        actor.setFlipped(true);
                                        actor.setTurnDirection((byte) 0);
                                    }
                                } else {
                                    actor.setState((byte) 11);
                                }
                                break;
                        }
                    }
                }
            } else if (roll < actor.leapChance) {
                // The leap band needs the hero within leapRange and at most 72 pixels away
                // vertically. Only types 5 and 6 react: they turn through setTurnDirection and set
                // stateChanged, which blocks new decisions while it stays set.
                if (distanceX(actor, hero) < actor.leapRange && distanceY(actor, hero) <= 72) {
                    switch (actor.type) {
                        case 5:
                        case 6:
                            if (actor.posX < hero.posX) {
                                actor.setFlipped(false);
                                actor.setTurnDirection((byte) 2);
                                actor.stateChanged = true;
                            } else {
                                actor.setFlipped(true);
                                actor.setTurnDirection((byte) 0);
                                actor.stateChanged = true;
                            }
                            break;
                    }
                }
            }
            // The decision counter restarts only after a decision round. State 1 ends once the
            // counter passes decisionDelay again.
            actor.decisionCounter = 0;
        }

        if (actor.state == 1
                && actor.decisionCounter > actor.decisionDelay) {
            actor.setState((byte) 0);
        }

        // The counter advances on every call, including calls where no decision was possible.
        actor.decisionCounter++;
    }

    /**
     * Picks states for a wandering actor in two steps. First comes a reaction chosen by prevState.
     * If that does not return, there is a facing-and-move decision on an 80 percent roll once the
     * counter passes decisionDelay.
     */
    public static void updateWanderAi(Player2 entity) {
        if (Utils.randomInt(100) < 100) {
            // prevState 0, 8 or 98 picks state 16 or 17 at random with delay 5 and returns.
            // prevState 15 moves to 25 with delay 10 and continues to the second step. 16 repeats
            // itself on a 20 percent roll and otherwise goes to 15, and 17 goes to 16. Any other
            // prevState goes straight to the second step.
            switch (entity.prevState) {
                case 0:
                case 8:
                case 98:
                    switch (Utils.randomInt(2)) {
                        case 0:
                            entity.setState((byte) 16);
                            break;
                        case 1:
                            entity.setState((byte) 17);
                            break;
                    }

                    // Returning here skips the counter increment at the end of the method.
                    entity.decisionCounter = 0;
                    entity.decisionDelay = 5;
                    return;
                case 15:
                    entity.setState((byte) 25);
                    entity.decisionCounter = 0;
                    entity.decisionDelay = 10;
                    break;
                case 16:
                    if (Utils.randomInt(100) < 20) {
                        entity.setState((byte) 16);
                        entity.decisionCounter = 0;
                        entity.decisionDelay = 5;
                        return;
                    }
                    entity.setState((byte) 15);
                    entity.decisionCounter = 0;
                    entity.decisionDelay = 5;
                    return;
                case 17:
                    entity.setState((byte) 16);
                    entity.decisionCounter = 0;
                    entity.decisionDelay = 5;
                    return;
            }
        }

        if (Utils.randomInt(100) < 80
                && entity.decisionCounter > entity.decisionDelay) {
            entity.setFacing((byte) 0);
            // 面向主角
            if (entity.posX > hero.posX) {
                entity.setFlipped(true);
            } else {
                entity.setFlipped(false);
            }

            // The actor first faces the hero. Branch 0 picks 17 when the hero is at least 50
            // pixels away and a 70 percent roll passes, and 16 otherwise. Branch 1 picks 17 when
            // the hero is farther than 50 pixels or on a 30 percent roll, and 16 otherwise.
            switch (Utils.randomInt(2)) {
                case 0:
                    if (distanceX(entity, hero) >= 50 && Utils.randomInt(100) >= 30) {
                        entity.setState((byte) 17);
                        break;
                    }
                    entity.setState((byte) 16);
                    break;
                case 1:
                    if (distanceX(entity, hero) > 50) {
                        entity.setState((byte) 17);
                        break;
                    }
                    if (Utils.randomInt(100) < 30) {
                        entity.setState((byte) 17);
                        break;
                    }
                    entity.setState((byte) 16);
                    break;
            }

            entity.decisionCounter = 0;
            // decisionDelay 0 here lets the next decision come as soon as the counter exceeds 0.
            entity.decisionDelay = 0;
        }

        entity.decisionCounter++;
    }

    /**
     * Drives a chasing actor. A grounded actor in any non-zero state falls back to 0 once the
     * counter passes decisionDelay. On a 30 percent roll past the delay, it faces the hero and
     * picks a new state.
     */
    public static void updateChaseAi(Player2 actor) {
        if (actor.decisionCounter > actor.decisionDelay
                && actor.state != 0
                && !actor.stateChanged
                && actor.isGrounded()) {
            actor.setState((byte) 0);
        }

        if (Utils.randomInt(100) < 30
                && actor.decisionCounter > actor.decisionDelay) {
            actor.setFacing((byte) 0);

            // 面向主角
            if (actor.posX > hero.posX) {
                actor.setFlipped(true);
            } else {
                actor.setFlipped(false);
            }

            int roll = Utils.randomInt(100);
            int secondRoll = Utils.randomInt(100);
            // A roll below 30 moves, below 60 picks among 15, 16 and 17, below 85 picks 19, and
            // anything higher picks 0.
            if (roll < 30) {
                // Eighty percent of moves step toward the hero with facing 3 or 4, but only when
                // it is less than 100 pixels away. The other 20 percent step away from it.
                if (Utils.randomInt(100) < 80) {
                    if (hero.posX < actor.posX) {
                        if (actor.posX - hero.posX < 100) {
                            actor.setFacing((byte) 3);
                            actor.setState((byte) 1);
                            actor.decisionCounter = 0;
                            actor.decisionDelay = 4;
                        }
                    } else if (hero.posX - actor.posX < 100) {
                        actor.setFacing((byte) 4);
                        actor.setState((byte) 1);
                        actor.decisionCounter = 0;
                        actor.decisionDelay = 4;
                    }
                } else if (hero.posX < actor.posX) {
                    actor.setFacing((byte) 4);
                    actor.setState((byte) 1);
                    actor.decisionCounter = 0;
                    actor.decisionDelay = 4;
                } else {
                    actor.setFacing((byte) 3);
                    actor.setState((byte) 1);
                    actor.decisionCounter = 0;
                    actor.decisionDelay = 4;
                }
            } else if (roll < 60) {
                // The 30 percent setState(17) is then overwritten by the distance test. Under 72
                // pixels gives 15. Otherwise a secondRoll from 20 to 49 gives 17 and one from 50
                // to 99 gives 16, while below 20 the earlier result is kept.
                if (Utils.randomInt(100) < 30) {
                    actor.setState((byte) 17);
                }

                if (distanceX(hero, actor) < 72) {
                    actor.setState((byte) 15);
                } else if (secondRoll >= 20) {
                    if (secondRoll < 50) {
                        actor.setState((byte) 17);
                    } else if (secondRoll < 100) {
                        actor.setState((byte) 16);
                    }
                }
            } else if (roll < 85) {
                actor.setState((byte) 19);
            } else {
                actor.setState((byte) 0);
            }

            // Every decision ends with decisionDelay 10, which is also the value in effect after
            // the move branch.
            actor.decisionCounter = 0;
            actor.decisionDelay = 10;
        }

        actor.decisionCounter++;
    }

    /**
     * Acts only in state 0, and only after more than 10 steps or when the previous state was 8.
     */
    public static void updateIdleAi(Player2 entity) {
        if (entity.state == 0
                && (entity.stepCount > 10 || entity.prevState == 8)) {

            int roll = Utils.randomInt(100);
            int secondRoll = Utils.randomInt(100);

            // 10 percent stay in 0 and 20 percent go to 18. The other 70 percent are split by
            // secondRoll into 15 (30 of 100), 17 (40) and 19 (30), so state 17 gets 28 percent
            // overall.
            if (roll < 10) {
                entity.setState((byte) 0);
            } else if (roll < 30) {
                entity.setState((byte) 18);
            } else if (roll < 100) {
                if (secondRoll < 30) {
                    entity.setState((byte) 15);
                } else if (secondRoll < 70) {
                    entity.setState((byte) 17);
                } else if (secondRoll < 100) {
                    entity.setState((byte) 19);
                }
            }
        }
    }

    /**
     * x positions of six arena spots, used by level 40's triggers. An index outside 0 to 5 returns
     * 0.
     */
    public static final int getArenaSpotX(int index) {
        switch (index) {
            case 0:
                return 408;
            case 1:
                return 504;
            case 2:
                return 600;
            case 3:
                return 696;
            case 4:
                return 792;
            case 5:
                return 936;
            default:
                return 0;
        }
    }

    /**
     * y values for the same six indices, with 0 for any other index.
     */
    public static final int getArenaSpotY(int index) {
        switch (index) {
            case 0:
            case 4:
                return 240;
            case 1:
            case 3:
                return 216;
            case 2:
            case 5:
                return 264;
            default:
                return 0;
        }
    }

    /**
     * Absolute horizontal distance in pixels between two actors, so the argument order does not
     * matter.
     */
    public static int distanceX(Player2 first, Player2 second) {
        int distance;
        if (first.posX > second.posX) {
            distance = first.posX - second.posX;
        } else {
            distance = second.posX - first.posX;
        }

        return distance;
    }

    /**
     * The same as distanceX, for an actor and a Creature.
     */
    public static int distanceXTo(Player2 actor, Creature sprite) {
        int distance;
        if (actor.posX > sprite.posX) {
            distance = actor.posX - sprite.posX;
        } else {
            distance = sprite.posX - actor.posX;
        }

        return distance;
    }

    /**
     * Absolute vertical distance. updateEnemyAi compares it with 48 for attacks and 72 for leaps.
     */
    public static int distanceY(Player2 first, Player2 second) {
        int distance;
        if (first.posY > second.posY) {
            distance = first.posY - second.posY;
        } else {
            distance = second.posY - first.posY;
        }

        return distance;
    }

    /**
     * The vertical counterpart of distanceXTo.
     */
    public static int distanceYTo(Player2 actor, Creature sprite) {
        int distance;
        if (actor.posY > sprite.posY) {
            distance = actor.posY - sprite.posY;
        } else {
            distance = sprite.posY - actor.posY;
        }

        return distance;
    }

    // 重置相机偏移
    public static void resetCamera() {
        // Scrolls the map back by the accumulated offset before zeroing it, so map and camera line
        // up again and adjustCameraOffset can apply a new offset.
        map.scroll(0, -cameraOffsetY);
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraOffsetApplied = false;
    }

    // 调整相机偏移（每次重置前只生效一次）
    public static void adjustCameraOffset(int offset, boolean decrement) {
        // A second call before resetCamera is ignored: offsets of 10 and then 20 leave
        // cameraOffsetY at 10.
        if (!cameraOffsetApplied) {
            if (decrement) {
                cameraOffsetY -= offset;
            } else {
                cameraOffsetY += offset;
            }

            cameraOffsetApplied = true;
        }
    }

    // 从相机坐标获取X偏移
    public static int offsetFromCameraX(int x) {
        // Converts a world x to a screen-relative x by subtracting the map's x. respawnOffscreen
        // treats results outside 0 to canvasWidth as off screen.
        return x - map.getX();
    }

    // 从相机坐标获取Y偏移
    public static int offsetFromCameraY(int y) {
        return y - map.getY();
    }

    // 保存游戏
    public static void saveGame() {
        // openStore creates the store and a placeholder record when needed, so record 1 exists for
        // setRecord.
        if ((recordStore = openStore("xtSav")) != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            try {
                // Writes the same layout loadSave reads: the level byte, seven ints, every
                // itemLevels cell row by row, then every upgradeProgress entry. Changing the order
                // or count here without changing loadSave misaligns every field that follows.
                out.writeByte(currentLevel);
                out.writeInt(hero.maxHealth);
                out.writeInt(hero.health);
                out.writeInt(hero.maxEnergy);
                out.writeInt(hero.energy);
                out.writeInt(GameCanvas.healthBarExtra);
                out.writeInt(GameCanvas.energyBarExtra);
                out.writeInt(GameCanvas.bestScore);

                for (int row = 0; row < GameCanvas.itemLevels.length; row++) {
                    for (int col = 0; col < GameCanvas.itemLevels[row].length; col++) {
                        out.writeInt(GameCanvas.itemLevels[row][col]);
                    }
                }

                for (int idx = 0; idx < GameCanvas.upgradeProgress.length; idx++) {
                    out.writeInt(GameCanvas.upgradeProgress[idx]);
                }

                out.close();
                byte[] data = buffer.toByteArray();
                // The whole of record 1 is replaced in one setRecord call. Any exception is caught
                // and ignored.
                recordStore.setRecord(1, data, 0, data.length);
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        // The static handle is cleared in every case, so no later call reuses it.
        recordStore = null;
    }

    // 加载游戏
    public static void loadGame(boolean flag) {
        // Public entry to loadSave. Passing true also takes the saved level and sets battleOver
        // and slideOutQuit.
        loadSave(flag);
    }

    // 备份状态
    public static void backupState() {
        // Must run before a level is left through a gate, while itemStart, itemEnd, triggerStart
        // and triggerEnd still describe the level being left.
        savedMaxHealth = hero.maxHealth;
        savedHealth = hero.health;
        savedMaxEnergy = hero.maxEnergy;
        savedEnergy = hero.energy;
        savedHealthBarExtra = GameCanvas.healthBarExtra;
        savedEnergyBarExtra = GameCanvas.energyBarExtra;
        savedBestScore = GameCanvas.bestScore;
        // Allocated once and reused. Every row is sized from itemLevels[0], so itemLevels is
        // assumed to be rectangular.
        if (savedItemLevels == null) {
            savedItemLevels = new int[GameCanvas.itemLevels.length][GameCanvas.itemLevels[0].length];
        }

        for (int row = 0; row < GameCanvas.itemLevels.length; row++) {
            for (int col = 0; col < GameCanvas.itemLevels[row].length; col++) {
                savedItemLevels[row][col] = GameCanvas.itemLevels[row][col];
            }
        }

        if (savedUpgradeProgress == null) {
            savedUpgradeProgress = new int[GameCanvas.upgradeProgress.length];
        }

        for (int idx = 0; idx < GameCanvas.upgradeProgress.length; idx++) {
            savedUpgradeProgress[idx] = GameCanvas.upgradeProgress[idx];
        }

        // Writes each platform's current active state back into its global flag slot. The next
        // setItemRange for the same range then restores exactly what the player left behind.
        for (int idx = itemStart; idx < itemEnd; idx++) {
            itemFlags[idx] = items[idx - itemStart].isActive();
        }

        // Copies each trigger's enabled state back into triggerFlags for the same reason. The flags
        // are read again by setTriggerRange on re-entry.
        for (int idx = triggerStart; idx < triggerEnd; idx++) {
            triggerFlags[idx] = triggers.isEnabled(idx - triggerStart);
        }
    }

    // 还原状态
    private static void restoreState() {
        // Restores from the in-memory snapshot taken by backupState. It must only run after
        // backupState has filled savedItemLevels and savedUpgradeProgress, or the loops below
        // dereference null.
        GameCanvas.bestScore = savedBestScore;

        for (int row = 0; row < GameCanvas.itemLevels.length; row++) {
            for (int col = 0; col < GameCanvas.itemLevels[row].length; col++) {
                GameCanvas.itemLevels[row][col] = savedItemLevels[row][col];
            }
        }

        for (int idx = 0; idx < GameCanvas.upgradeProgress.length; idx++) {
            GameCanvas.upgradeProgress[idx] = savedUpgradeProgress[idx];
        }

        // Health and energy come back together with their maximums. The hero is made vulnerable
        // and put in state 0, and suspended is cleared, matching what loadSave applies.
        hero.health = savedHealth;
        hero.maxHealth = savedMaxHealth;
        hero.energy = savedEnergy;
        hero.maxEnergy = savedMaxEnergy;
        hero.vulnerable = true;
        GameCanvas.healthBarExtra = savedHealthBarExtra;
        GameCanvas.energyBarExtra = savedEnergyBarExtra;
        hero.setState((byte) 0);
        GameCanvas.suspended = false;
    }

    // 加载存档
    private static void loadSave(boolean flag) {
        // Reads record 1 in the layout that saveGame and createNewSave write. Every exception is
        // swallowed.
        if ((recordStore = openStore("xtSav")) != null) {
            try {
                byte[] record = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                // The level byte is read first. It is applied immediately, unless startOver is set
                // and the saved level is 11.
                byte savedLevel = in.readByte();
                // In startOver, a save still at level 11 does not overwrite currentLevel. The flag
                // == true branch below assigns it anyway.
                if (!GameCanvas.startOver || savedLevel != 11) {
                    currentLevel = savedLevel;
                }

                // The seven header ints come in the order saveGame writes them: max health,
                // health, max energy, energy, the two bar extras and bestScore.
                int loadedMaxHealth = in.readInt();
                int loadedHealth = in.readInt();
                int loadedMaxEnergy = in.readInt();
                int loadedEnergy = in.readInt();
                int loadedHealthBarExtra = in.readInt();
                int loadedEnergyBarExtra = in.readInt();
                GameCanvas.bestScore = in.readInt();

                // itemLevels is filled in place using its current dimensions, so the record must
                // hold exactly that many cells.
                for (int row = 0; row < GameCanvas.itemLevels.length; row++) {
                    for (int col = 0; col < GameCanvas.itemLevels[row].length; col++) {
                        GameCanvas.itemLevels[row][col] = in.readInt();
                    }
                }

                for (int idx = 0; idx < GameCanvas.upgradeProgress.length; idx++) {
                    GameCanvas.upgradeProgress[idx] = in.readInt();
                }

                // Both the stream and the store are closed before any state is applied. If reading
                // fails partway, the values already read into itemLevels, upgradeProgress and
                // bestScore stay in place while the hero fields do not change.
                in.close();
                recordStore.closeRecordStore();
                if (flag == true) {
                    // With flag set, the saved level is applied even in the startOver case that
                    // skipped it above.
                    currentLevel = savedLevel;
                    GameCanvas.battleOver = true;
                    GameCanvas.slideOutQuit = true;
                }

                hero.health = loadedHealth;
                hero.maxHealth = loadedMaxHealth;
                hero.energy = loadedEnergy;
                hero.maxEnergy = loadedMaxEnergy;
                hero.vulnerable = true;
                GameCanvas.healthBarExtra = loadedHealthBarExtra;
                GameCanvas.energyBarExtra = loadedEnergyBarExtra;
                hero.setState((byte) 0);
                GameCanvas.suspended = false;
            } catch (Exception e) {
            }
        }

        recordStore = null;
    }

    // 创建新存档
    public static void createNewSave() {
        recordStore = openStore("xtSav");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        // The record layout must match loadSave exactly. It is one byte for the level, 7 ints of
        // header (max health, health, max energy, energy, healthBarExtra, energyBarExtra, bestScore), then one
        // int per itemLevels cell in row-major order, then one int per upgradeProgress entry.
        try {
            out.writeByte(11);
            // Max health and current health both start from startHealth, and max energy and energy
            // both from startEnergy, so a new game begins full.
            out.writeInt(GameData.startHealth);
            out.writeInt(GameData.startHealth);
            out.writeInt(GameData.startEnergy);
            out.writeInt(GameData.startEnergy);
            // The two bar extras start at 0, and bestScore starts at startScore.
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(GameData.startScore);
            // From here, 22 ints stand for itemLevels cells. If itemLevels holds a different number
            // of cells, loadSave reads the upgradeProgress values out of alignment or hits the end
            // of the record.
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1);
            out.writeInt(2);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);

            // The upgradeProgress zeros follow the array's current length, unlike the fixed count
            // of itemLevels values above.
            for (int idx = 0; idx < GameCanvas.upgradeProgress.length; idx++) {
                out.writeInt(0);
            }

            out.close();
            byte[] data = buffer.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        // The new record is read straight back through loadSave(false). That sets currentLevel to
        // 11 unless startOver is on, and sets the hero's stats to the starting values.
        loadSave(false);
    }

    // 打开或创建记录存储
    private static RecordStore openStore(String name) {
        // MIDP record store names are limited to 32 characters, so a longer name returns null
        // without any attempt to open it.
        if (name.length() > 32) {
            return null;
        }
        try {
            // Opening with createIfNecessary set to true creates a missing store.
            RecordStore store = RecordStore.openRecordStore(name, true);
            // An empty store gets a one-byte record. MIDP numbers the first record 1, which is the
            // ID that saveGame and loadSave use.
            if (store.getNumRecords() == 0) {
                byte[] initial = new byte[]{-1};
                store.addRecord(initial, 0, initial.length);
            }

            return store;
        } catch (Exception e) {
            // Any failure yields null, which saveGame and loadSave treat as nothing to do.
            return null;
        }
    }

    // 检查记录存储是否存在
    public static boolean storeExists(String name) {
        // The same 32-character name limit as openStore.
        if (name.length() > 32) {
            return false;
        }
        try {
            // Opening with create set to true makes the store if it was missing. A newly made
            // store has no records, so the answer is still false.
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Only a store holding at least one record counts, and the placeholder written by
            // openStore counts too.
            boolean exists = store.getNumRecords() != 0;
            store.closeRecordStore();
            return exists;
        } catch (Exception e) {
            return false;
        }
    }
}
