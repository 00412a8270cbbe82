/**
 * Holds one count and timestamp with paired xs and ys coordinate arrays.
 */
public final class TileRecord {
    public short size;
    public short count;
    public long timestamp;
    public short[] xs;
    public short[] ys;
}
