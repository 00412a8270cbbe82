import java.io.DataInputStream;
import java.io.InputStream;

public final class GameData
{
  /**
   * The first resource is read during instance field initialization, so rawData is filled before
   * the constructor body runs.
   */
  private int[] rawData = readIntArray("/mydata.dat");
  public static int worldWidth = 400;
  public static int worldHeight = 300;
  public static int tileSize = 80;
  public static int cellHeight = 60;
  public static int arenaWidth = 400;
  public static int moveSpeed = 8;
  public static int jumpHeight = 6;
  public static int gravity = 22;
  public static int fallSpeed = 24;

  /**
   * These array defaults hold only until a GameData is built; the constructor overwrites every
   * slot from the resource.
   */
  public static int[] timeLimits = {0, 10, 20, 30};
  public static int[] timeBonuses = {0, 5, 10, 15};
  public static int[] spawnDelays = {1, 3, 6, 9};
  public static int[] rewardLevels = {0, 10, 20, 30};
  public static int[] healthPacks = {30, 30, 50, 10};
  public static int bossThreshold = 50;
  public static int[] bonusCounts = {30};
  public static int[] checkpoints = {0, 25};
  public static int warningLevel = 75;
  public static int[] enemyStages = {0, 30, 50, 70};
  public static int[] speedStages = {0, 50, 75, 100};
  public static int scoreThreshold = 50;
  public static int[] difficultySteps = {0, 15, 30, 45};
  public static int[] damageStages = {0, 50, 75, 100};
  public static int rankThreshold = 100;
  public static int[] ammoCounts = {0, 20, 40, 60};
  public static int[] waveSizes = {0, 70, 105, 140};
  public static int finalThreshold = 150;
  public static int[] pickupCounts = {0, 30, 60, 90};
  public static int[] stageRewards = {0, 100, 150, 200};
  public static int enemyMaxHealth = 0;
  public static int enemySpeed = 0;
  public static int enemyDamage = 0;
  public static int enemyRange = 0;
  public static int enemyStunTime = 0;
  public static int enemyAttackDelay = 0;
  public static int enemyRespawnTime = 0;
  public static int enemyAggro = 0;
  public static int enemyScore = 0;
  public static int enemyWidth = 0;
  public static int enemyHeight = 0;
  public static int enemyFrameCount = 0;
  public static int enemyDropChance = 0;
  public static int enemyArmor = 0;
  public static int enemyExtra = 0;
  public static int enemyFlag = 0;
  public static int enemyStartX = 0;
  public static int enemyStartY = 0;
  public static int enemyLimit = 0;

  /**
   * Expects mydata.dat to hold at least 68 ints and myenemy.dat at least 19; a shorter file throws
   * ArrayIndexOutOfBoundsException, and a failed read leaves rawData null and throws
   * NullPointerException.
   */
  protected GameData()
  {
    worldWidth = rawData[0];
    worldHeight = rawData[1];
    tileSize = rawData[2];
    cellHeight = rawData[3];
    arenaWidth = rawData[4];
    moveSpeed = rawData[5];
    jumpHeight = rawData[6];
    gravity = rawData[7];
    fallSpeed = rawData[8];
    timeLimits[0] = rawData[9];
    timeLimits[1] = rawData[10];
    timeLimits[2] = rawData[11];
    timeLimits[3] = rawData[12];
    timeBonuses[0] = rawData[13];
    timeBonuses[1] = rawData[14];
    timeBonuses[2] = rawData[15];
    timeBonuses[3] = rawData[16];
    spawnDelays[0] = rawData[17];
    spawnDelays[1] = rawData[18];
    spawnDelays[2] = rawData[19];
    spawnDelays[3] = rawData[20];
    rewardLevels[0] = rawData[21];
    rewardLevels[1] = rawData[22];
    rewardLevels[2] = rawData[23];
    rewardLevels[3] = rawData[24];
    healthPacks[0] = rawData[25];
    healthPacks[1] = rawData[26];
    healthPacks[2] = rawData[27];
    healthPacks[3] = rawData[28];
    bossThreshold = rawData[29];
    bonusCounts[0] = rawData[30];
    // Slot 0 is fixed at zero rather than read, so the file supplies only one value for
    // checkpoints.
    checkpoints[0] = 0;
    checkpoints[1] = rawData[31];
    warningLevel = rawData[32];
    enemyStages[0] = rawData[33];
    enemyStages[1] = rawData[34];
    enemyStages[2] = rawData[35];
    enemyStages[3] = rawData[36];
    speedStages[0] = rawData[37];
    speedStages[1] = rawData[38];
    speedStages[2] = rawData[39];
    speedStages[3] = rawData[40];
    scoreThreshold = rawData[41];
    difficultySteps[0] = rawData[42];
    difficultySteps[1] = rawData[43];
    difficultySteps[2] = rawData[44];
    difficultySteps[3] = rawData[45];
    damageStages[0] = rawData[46];
    damageStages[1] = rawData[47];
    damageStages[2] = rawData[48];
    damageStages[3] = rawData[49];
    rankThreshold = rawData[50];
    ammoCounts[0] = rawData[51];
    ammoCounts[1] = rawData[52];
    ammoCounts[2] = rawData[53];
    ammoCounts[3] = rawData[54];
    waveSizes[0] = rawData[55];
    waveSizes[1] = rawData[56];
    waveSizes[2] = rawData[57];
    waveSizes[3] = rawData[58];
    finalThreshold = rawData[59];
    pickupCounts[0] = rawData[60];
    pickupCounts[1] = rawData[61];
    pickupCounts[2] = rawData[62];
    pickupCounts[3] = rawData[63];
    stageRewards[0] = rawData[64];
    stageRewards[1] = rawData[65];
    stageRewards[2] = rawData[66];
    stageRewards[3] = rawData[67];

    // GameCanvas receives references to these arrays, not copies, so later writes through either
    // name are seen by both.
    GameCanvas.barWidthBase = tileSize;
    GameCanvas.colorB = cellHeight;
    GameCanvas.enemyArray = timeLimits;
    GameCanvas.upgradeCosts = timeBonuses;
    GameCanvas.cooldowns = spawnDelays;
    GameCanvas.heightTable = rewardLevels;
    GameCanvas.damageValues = healthPacks;
    GameCanvas.hitTable = bonusCounts;
    GameCanvas.animTable = checkpoints;
    GameCanvas.bankLevels = enemyStages;
    GameCanvas.buildCosts = speedStages;
    GameCanvas.colorTable = difficultySteps;
    GameCanvas.fireRates = damageStages;
    GameCanvas.offsetTable = ammoCounts;
    GameCanvas.damages = waveSizes;
    GameCanvas.clipTable = pickupCounts;
    GameCanvas.maskTable = stageRewards;

    rawData = null;
    // The same field is reused for the enemy file, whose indices start again at zero.
    rawData = readIntArray("/myenemy.dat");
    enemyMaxHealth = rawData[0];
    enemySpeed = rawData[1];
    enemyDamage = rawData[2];
    enemyRange = rawData[3];
    enemyScore = rawData[4];
    enemyWidth = rawData[5];
    enemyHeight = rawData[6];
    enemyFrameCount = rawData[7];
    enemyStunTime = rawData[8];
    enemyAttackDelay = rawData[9];
    enemyRespawnTime = rawData[10];
    enemyAggro = rawData[11];
    enemyDropChance = rawData[12];
    enemyArmor = rawData[13];
    enemyExtra = rawData[14];
    enemyFlag = rawData[15];
    enemyStartX = rawData[16];
    enemyStartY = rawData[17];
    enemyLimit = rawData[18];
    rawData = null;
  }

  // Reads a length-prefixed list of ints; returns null if reading fails.
  private int[] readIntArray(String path)
  {
    // The stream is closed only on success; if a read throws, it is left open and null is
    // returned.
    InputStream ins = GameCanvas.openResource(this.getClass(), path);
    DataInputStream dins = new DataInputStream(ins);
    try
    {
      // A negative count makes the array allocation throw, which also ends in the null return.
      int count = dins.readInt();
      int[] values = new int[count];
      for (int i = 0; i < values.length; ++i)
      {
        values[i] = dins.readInt();
      }
      ins.close();
      return values;
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
