/**
 * Map scene for the current LevelManager.currentLevel. It records which layers count for collision and
 * sets the per-level difficulty.
 */
public final class MapScene extends TileMap
{
    /**
     * These are the layer indices that isBlocked scans. loadLevelMap sets them only for the level
     * numbers it lists, so isBlocked needs one of those levels to have been loaded.
     */
    private byte[] collisionLayers;

    /**
     * Both counters are reset to zero by every loadLevelMap.
     */
    public int stepsTaken;
    public int stepCounter;
    /**
     * difficulty is set per level, from 40 to 140 in the listed levels. A level number that
     * matches no case keeps the default 100.
     */
    public int difficulty;

    /**
     * At the end of every load these are set to the map's full pixel width and height.
     */
    public int spawnX;
    public int spawnY;

    public MapScene(String path, String name)
    {
        super(path, name);
    }

    /**
     * Writes two LevelManager statics: it sets the skip flag for the info screen and records the
     * entity type.
     */
    public static void selectEntity(final byte entityType)
    {
        LevelManager.skipInfoScreen = true;
        LevelManager.selectedEntity = entityType;
    }

    /**
     * Rebuilds the scene for LevelManager.currentLevel. The old map is released first, so it never
     * overlaps the new one in memory. The map file is then chosen from the level's group, followed
     * by the map data and layers.
     */
    public final void loadLevelMap()
    {
        // These defaults apply when the level number matches no case: difficulty 100 and no
        // collision layers.
        difficulty = 100;
        collisionLayers = null;
        release();
        GameCanvas.startFade((byte) 0, (byte) 0);

        // The first switch picks the map file by level group: level 1 and levels 11 to 17 read
        // xt_map.sce, while levels 21 to 26 and 31 to 40 read xt_map2.sce. Any other number loads
        // no file, and the second switch then does nothing either.
        switch (LevelManager.currentLevel) {
            case 1:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                reloadMap("xt_map.sce");
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                reloadMap("xt_map2.sce");
                break;
        }

        // The second switch picks the named map inside the loaded file and sets that level's
        // difficulty and collision layers. It then loads images, calls createBuffer with
        // getLayerCount() - 1 and sets a black background. Every case follows this same order.
        switch (LevelManager.currentLevel) {
            case 1:
                difficulty = 40;
                collisionLayers = new byte[] { 1 };
                selectMap("map0_1");
                loadImages("");
                // Level 1 is the only case that calls startFade a second time instead of
                // show(true). It is also the only case that loads map_moon into GameCanvas.iconOk.
                GameCanvas.startFade((byte) 0, (byte) 3);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                GameCanvas.iconOk = Utils.loadImage("map_moon");
                break;
            case 11:
                difficulty = 40;
                collisionLayers = new byte[] { 1 };
                selectMap("map1_1");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 12:
                difficulty = 40;
                collisionLayers = new byte[] { 1 };
                selectMap("map1_2");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 13:
                difficulty = 40;
                collisionLayers = new byte[] { 1 };
                selectMap("map1_2_r1");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 14:
                difficulty = 40;
                collisionLayers = new byte[] { 1 };
                selectMap("map1_2_r2");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 15:
                difficulty = 65;
                collisionLayers = new byte[] { 1 };
                selectMap("map1_3");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 16:
                difficulty = 100;
                collisionLayers = new byte[] { 1 };
                selectMap("map1_4");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                difficulty = 100;
                break;
            case 17:
                difficulty = 100;
                // Level 17 collides on layers 0, 1 and 2; levels 25 and 40 collide on layers 1 and
                // 2; every other listed level uses layer 1 alone.
                collisionLayers = new byte[] { 0, 1, 2 };
                selectMap("map1_5");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 21:
                difficulty = 85;
                collisionLayers = new byte[] { 1 };
                selectMap("map2_1");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 22:
                difficulty = 100;
                collisionLayers = new byte[] { 1 };
                selectMap("map2_2");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 23:
                difficulty = 120;
                collisionLayers = new byte[] { 1 };
                selectMap("map2_3");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 24:
                difficulty = 120;
                collisionLayers = new byte[] { 1 };
                selectMap("map2_3_r1");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 25:
                difficulty = 120;
                collisionLayers = new byte[] { 1, 2 };
                selectMap("map2_4");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 26:
                difficulty = 80;
                collisionLayers = new byte[] { 1 };
                selectMap("map2_5");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 31:
                difficulty = 140;
                collisionLayers = new byte[] { 1 };
                selectMap("map3_1");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 32:
                difficulty = 140;
                collisionLayers = new byte[] { 1 };
                selectMap("map3_2");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 33:
                difficulty = 140;
                collisionLayers = new byte[] { 1 };
                selectMap("map3_3");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 34:
                difficulty = 140;
                collisionLayers = new byte[] { 1 };
                selectMap("map3_3_r1");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 35:
                difficulty = 140;
                collisionLayers = new byte[] { 1 };
                selectMap("map3_4");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 36:
                difficulty = 140;
                collisionLayers = new byte[] { 1 };
                selectMap("map3_5");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 37:
                difficulty = 140;
                collisionLayers = new byte[] { 1 };
                // Level 37 selects map3_8, and levels 38 and 39 select map3_6 and map3_7, so level
                // numbers and map suffixes don't match one to one here.
                selectMap("map3_8");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 38:
                difficulty = 140;
                collisionLayers = new byte[] { 1 };
                selectMap("map3_6");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 39:
                difficulty = 140;
                collisionLayers = new byte[] { 1 };
                selectMap("map3_7");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
            case 40:
                difficulty = 140;
                collisionLayers = new byte[] { 1, 2 };
                selectMap("map3_9");
                loadImages("");
                show(true);
                createBuffer(getLayerCount() - 1);
                setBackgroundColor(0x000000);
                break;
        }

        // The background is disabled for every level, after whatever colour the case set.
        setBackgroundEnabled(false);
        stepsTaken = 0;
        stepCounter = 0;
        // Spawn is set to the map's pixel size rather than a point inside it.
        spawnX = getPixelWidth();
        spawnY = getPixelHeight();
    }

    /**
     * A column outside the map counts as blocked, but a row outside it does not. So for 40
     * columns, gridX -1 or 40 returns true, while gridY -1 returns false. Bounds come from
     * LevelManager.map, but tiles are read from this scene.
     */
    public final boolean isBlocked(final byte flagSet, final byte flag, final int gridX, final int gridY)
    {
        if (gridX < 0 || gridX >= LevelManager.map.getColumns()) {
            return true;
        }
        if (gridY < 0 || gridY >= LevelManager.map.getRows()) {
            return false;
        }
        // The layers are scanned in array order, and the first non-zero tile carrying the flag
        // returns true. flagSet 0 tests type flags and 1 tests user flags; any other flagSet never
        // blocks.
        for (int i = 0; i < collisionLayers.length; ++i) {
            final short tile;
            // A tile value of 0 is treated as empty and skipped on every layer.
            if ((tile = getTile(collisionLayers[i], gridX, gridY)) != 0) {
                switch (flagSet) {
                    case 0: {
                        if (hasTypeFlag(tile, flag)) {
                            return true;
                        }
                        continue;
                    }
                    case 1: {
                        if (hasUserFlag(tile, flag)) {
                            return true;
                        }
                        continue;
                    }
                }
            }
        }
        return false;
    }
}
