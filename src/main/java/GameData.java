/*
 * Loads tuning numbers for the hero, skills and enemy kinds from two bundled integer resources
 * into public static fields, then hands the bar lengths and the per-level skill tables to
 * GameCanvas. Constructing an instance does all the work: the field initializer reads the first
 * resource before the constructor body runs, the constructor copies it by fixed index, then reads
 * the second resource into the same field and copies that as well. The static initial values are
 * defaults that the loaded values replace once an instance is built.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class GameData
{
  /**
   * Instance field initializers run before the constructor body, so the first resource is already
   * in memory when the copying below starts; the constructor later reuses this field for the
   * second resource.
   */
  private int[] rawData = readIntArray("/mydata.dat");
  public static int startHealth = 400;
  public static int startEnergy = 300;
  public static int healthBarLength = 80;
  public static int energyBarLength = 60;
  public static int startScore = 400;
  public static int heroWalkSpeed = 8;
  public static int heroAirSpeed = 6;
  public static int gravity = 22;
  public static int fallSpeed = 24;

  /**
   * The array sizes fixed here decide how many values the constructor copies into each one
   * (skill6Damages takes one, skill6Costs two, the rest four). The constructor writes into these
   * same arrays rather than replacing them.
   */
  public static int[] critChances = {0, 10, 20, 30};
  public static int[] cooldownFloors = {0, 5, 10, 15};
  public static int[] energyRefills = {1, 3, 6, 9};
  public static int[] attackBonuses = {0, 10, 20, 30};
  public static int[] comboDamages = {30, 30, 50, 10};
  public static int skill6Cooldown = 50;
  public static int[] skill6Damages = {30};
  public static int[] skill6Costs = {0, 25};
  public static int skill7Cooldown = 75;
  public static int[] skill7Damages = {0, 30, 50, 70};
  public static int[] skill7Costs = {0, 50, 75, 100};
  public static int skill8Cooldown = 50;
  public static int[] skill8Damages = {0, 15, 30, 45};
  public static int[] skill8Costs = {0, 50, 75, 100};
  public static int skill9Cooldown = 100;
  public static int[] skill9Damages = {0, 20, 40, 60};
  public static int[] skill9Costs = {0, 70, 105, 140};
  public static int skill10Cooldown = 150;
  public static int[] skill10Damages = {0, 30, 60, 90};
  public static int[] skill10Costs = {0, 100, 150, 200};
  public static int kind1Health = 0;
  public static int kind7Attack = 0;
  public static int kind5Health = 0;
  public static int kind5Attack = 0;
  public static int heroSpeedCap = 0;
  public static int kind1Attack = 0;
  public static int heroJumpSpeed = 0;
  public static int kind9Attack = 0;
  public static int kind6Health = 0;
  public static int kind6Attack = 0;
  public static int kind7Health = 0;
  public static int kind8Health = 0;
  public static int kind8Attack = 0;
  public static int kind4Health = 0;
  public static int kind9Health = 0;
  public static int kind4Attack = 0;
  public static int kind10Health = 0;
  public static int kind10Attack = 0;
  public static int kind12Health = 0;

  protected GameData()
  {
    // The first resource must hold at least 68 values in exactly this index order, and extra
    // values are ignored. If it cannot be read, readIntArray returns null and this first access
    // throws NullPointerException before any default is changed.
    startHealth = rawData[0];
    startEnergy = rawData[1];
    healthBarLength = rawData[2];
    energyBarLength = rawData[3];
    startScore = rawData[4];
    heroWalkSpeed = rawData[5];
    heroAirSpeed = rawData[6];
    gravity = rawData[7];
    fallSpeed = rawData[8];
    critChances[0] = rawData[9];
    critChances[1] = rawData[10];
    critChances[2] = rawData[11];
    critChances[3] = rawData[12];
    cooldownFloors[0] = rawData[13];
    cooldownFloors[1] = rawData[14];
    cooldownFloors[2] = rawData[15];
    cooldownFloors[3] = rawData[16];
    energyRefills[0] = rawData[17];
    energyRefills[1] = rawData[18];
    energyRefills[2] = rawData[19];
    energyRefills[3] = rawData[20];
    attackBonuses[0] = rawData[21];
    attackBonuses[1] = rawData[22];
    attackBonuses[2] = rawData[23];
    attackBonuses[3] = rawData[24];
    comboDamages[0] = rawData[25];
    comboDamages[1] = rawData[26];
    comboDamages[2] = rawData[27];
    comboDamages[3] = rawData[28];
    skill6Cooldown = rawData[29];
    skill6Damages[0] = rawData[30];
    // Slot 0 is fixed at zero rather than read, so the file supplies only one value for
    // skill6Costs.
    skill6Costs[0] = 0;
    skill6Costs[1] = rawData[31];
    skill7Cooldown = rawData[32];
    skill7Damages[0] = rawData[33];
    skill7Damages[1] = rawData[34];
    skill7Damages[2] = rawData[35];
    skill7Damages[3] = rawData[36];
    skill7Costs[0] = rawData[37];
    skill7Costs[1] = rawData[38];
    skill7Costs[2] = rawData[39];
    skill7Costs[3] = rawData[40];
    skill8Cooldown = rawData[41];
    skill8Damages[0] = rawData[42];
    skill8Damages[1] = rawData[43];
    skill8Damages[2] = rawData[44];
    skill8Damages[3] = rawData[45];
    skill8Costs[0] = rawData[46];
    skill8Costs[1] = rawData[47];
    skill8Costs[2] = rawData[48];
    skill8Costs[3] = rawData[49];
    skill9Cooldown = rawData[50];
    skill9Damages[0] = rawData[51];
    skill9Damages[1] = rawData[52];
    skill9Damages[2] = rawData[53];
    skill9Damages[3] = rawData[54];
    skill9Costs[0] = rawData[55];
    skill9Costs[1] = rawData[56];
    skill9Costs[2] = rawData[57];
    skill9Costs[3] = rawData[58];
    skill10Cooldown = rawData[59];
    skill10Damages[0] = rawData[60];
    skill10Damages[1] = rawData[61];
    skill10Damages[2] = rawData[62];
    skill10Damages[3] = rawData[63];
    skill10Costs[0] = rawData[64];
    skill10Costs[1] = rawData[65];
    skill10Costs[2] = rawData[66];
    skill10Costs[3] = rawData[67];

    // GameCanvas receives the same array objects, not copies, so a later change made through
    // either class is seen by both.
    GameCanvas.healthBarLength = healthBarLength;
    GameCanvas.energyBarLength = energyBarLength;
    GameCanvas.critChances = critChances;
    GameCanvas.cooldownFloors = cooldownFloors;
    GameCanvas.energyRefills = energyRefills;
    GameCanvas.attackBonuses = attackBonuses;
    GameCanvas.comboDamages = comboDamages;
    GameCanvas.skill6Damages = skill6Damages;
    GameCanvas.skill6Costs = skill6Costs;
    GameCanvas.skill7Damages = skill7Damages;
    GameCanvas.skill7Costs = skill7Costs;
    GameCanvas.skill8Damages = skill8Damages;
    GameCanvas.skill8Costs = skill8Costs;
    GameCanvas.skill9Damages = skill9Damages;
    GameCanvas.skill9Costs = skill9Costs;
    GameCanvas.skill10Damages = skill10Damages;
    GameCanvas.skill10Costs = skill10Costs;

    // The second resource needs at least 19 values. Its indices mix the enemy kinds with the two
    // hero movement values at 8 and 10, so the file layout follows these indices, not the field
    // names.
    rawData = null;
    rawData = readIntArray("/myenemy.dat");
    kind1Health = rawData[0];
    kind7Attack = rawData[1];
    kind5Health = rawData[2];
    kind5Attack = rawData[3];
    kind6Health = rawData[4];
    kind6Attack = rawData[5];
    kind7Health = rawData[6];
    kind8Health = rawData[7];
    heroSpeedCap = rawData[8];
    kind1Attack = rawData[9];
    heroJumpSpeed = rawData[10];
    kind9Attack = rawData[11];
    kind8Attack = rawData[12];
    kind4Health = rawData[13];
    kind9Health = rawData[14];
    kind4Attack = rawData[15];
    kind10Health = rawData[16];
    kind10Attack = rawData[17];
    kind12Health = rawData[18];
    rawData = null;
  }

  // Reads a length-prefixed list of ints; returns null if reading fails.
  private int[] readIntArray(String path)
  {
    // DataInputStream reads each int as four big-endian bytes: first the count, then that many
    // values.
    InputStream stream = GameCanvas.openResource(this.getClass(), path);
    DataInputStream data = new DataInputStream(stream);
    try
    {
      int count = data.readInt();
      int[] values = new int[count];
      for (int i = 0; i < values.length; ++i)
      {
        values[i] = data.readInt();
      }
      stream.close();
      return values;
    }
    catch (Exception e)
    {
      // A file that ends early (EOFException) or a negative count (NegativeArraySizeException)
      // lands here and yields null.
      return null;
    }
  }
}
