/**
 * One tile of a map's tile set: the source image and the tile inside it, the transform it is drawn
 * with, and its type and user flags.
 */
public final class Record {
  public byte transform;
  public short tileIndex;
  public byte typeFlags;
  public byte userFlags;
  public byte imageIndex;
}
