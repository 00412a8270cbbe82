/**
 * An animated map tile: the tile number and duration of each frame, the current frame and the time
 * it started.
 */
public final class TileRecord {
    public short currentFrame;
    public short frameCount;
    public long frameStart;
    public short[] tiles;
    public short[] durations;
}
