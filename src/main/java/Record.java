/**
 * A plain value holder with no behavior of its own.
 */
public final class Record {
  public byte level;
  public short score;
  public byte flags;
  public byte count;
  public byte typeId;
}
