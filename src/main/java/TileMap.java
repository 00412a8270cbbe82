/*
 * Loads one named map from a packed resource and draws the visible part of it. The resource starts
 * with an index of entry names and byte sizes; readIndex turns the sizes into offsets, and
 * selectMap seeks to one entry and decodes its tile size, grid, layers, tile records and
 * animations. loadImages must then slice the named images into tile pieces before anything is
 * painted. setViewSize, setPosition and scroll keep the visible tile range current. After
 * createBuffer, static tiles are drawn once into an offscreen image with a one-tile margin,
 * scrolling repaints only the newly exposed row or column in place, and paint reassembles the
 * wrapped image and draws animated tiles on top.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	// 地图索引序列
	private String mapPath;
	/**
	 * entryNames, entrySizes and entryOffsets are parallel arrays of this length, one slot per
	 * entry in the index.
	 */
	private byte entryCount;
	/**
	 * Index of the entry that selectMap last found, or -1 when the requested name was not in the
	 * index.
	 */
	private byte selectedIndex;
	private String[] entryNames;
	private long[] entrySizes;
	/**
	 * Byte offset of each entry's data, counted from the start of the resource and derived in
	 * readIndex.
	 */
	private long[] entryOffsets;
	
	// 地图数据
	private byte tileWidth;
	private byte tileHeight;
	private short columns;
	private short rows;
	/**
	 * Static tile records, addressed by the 1-based tile number stored in a cell: cell value n
	 * uses tiles[n - 1].
	 */
	private Record[] tiles;
	/**
	 * Animated tiles, numbered after the static ones, so cell value tileCount + 1 is
	 * animations[0].
	 */
	private TileRecord[] animations;
	/**
	 * tileImages[image][piece] holds tile-sized pieces cut by sliceTiles, numbered left to right,
	 * then top to bottom.
	 */
	private Image[][] tileImages;
	private String[] imageNames;
	/**
	 * layers[layer][row][column] holds tile numbers: 0 or less is empty, 1 to tileCount is static,
	 * and anything above is animated.
	 */
	private short[][][] layers;
	private short tileCount;
	private short animationCount;
	private byte layerCount;
	private byte imageCount;
	
	/**
	 * Map pixel of the view's top-left corner.
	 */
	private int posX;
	private int posY;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Visible tile range from updateBounds; paint treats endRow and endColumn as exclusive.
	 */
	private int startRow;
	private int startColumn;
	private int endRow;
	private int endColumn;
	/**
	 * Set to 1 when the view size is not a whole number of tiles, adding one more row or column to
	 * the visible range.
	 */
	private byte partialRowFlag;
	private byte partialColumnFlag;
	/**
	 * 1 moves the buffered range up a row, 2 down, 3 left a column, 4 right; 0 means no pending
	 * move.
	 */
	private byte scrollDirection;
	private boolean buffered;
	private int bufferWidth;
	private int bufferHeight;
	/**
	 * Seam of the wrapped buffer: the logically first column sits at dirtyX and runs dirtyWidth
	 * pixels to the image edge, so dirtyX + dirtyWidth stays equal to bufferWidth; rows follow the
	 * same rule.
	 */
	private int dirtyX;
	private int dirtyY;
	private int dirtyWidth;
	private int dirtyHeight;
	/**
	 * Highest layer index drawn into the buffer; the buffer loops use <=, so this layer is
	 * included.
	 */
	private byte drawLayers;
	/**
	 * Map tile range held in bufferImage; it starts one tile before the tile containing the view's
	 * corner.
	 */
	private int bufferStartColumn;
	private int bufferStartRow;
	private int bufferEndColumn;
	private int bufferEndRow;
	/**
	 * Pixel offset of the view inside the buffer's first tile, used by paint and compared with one
	 * tile in scroll.
	 */
	private int offsetX;
	private int offsetY;
	private Image bufferImage;
	private Graphics bufferGraphics;
	private boolean visible;
	private boolean drawBackground;
	private int backgroundColor;
	
	/**
	 * An IOException while reading the index is printed, and the map is left unselected; visible
	 * is set either way.
	 */
	public TileMap(String path, String name) {
		this.mapPath = path;
		try {
			readIndex(path);
			selectMap(name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		visible = true;
	}

	/**
	 * Re-reads the index from a new path without selecting an entry, so the current map data stays
	 * until selectMap is called.
	 */
	public final void reloadMap(String path) {
		if (GameCanvas.verifyHash2()) {
			return;
		}
		this.mapPath = path;
		try {
			readIndex(path);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * The index is an int marker, a byte count, then a UTF name and a long size for each entry;
	 * the entries' data follows the index back to back in the same order.
	 */
	private void readIndex(String path) throws IOException {
		DataInputStream dis = new DataInputStream(GameCanvas.openResource(getClass(), path));
		
		// read str index
		if (dis.readInt() != 0x53434546) {
			return;
		}
		entryCount = dis.readByte();
		entryNames = new String[entryCount];
		entrySizes = new long[entryCount];
		entryOffsets = new long[entryCount];
		
		for (int i = 0; i < entryCount; i++) {
			entryNames[i] = dis.readUTF();
			entrySizes[i] = dis.readLong();
		}

		// compute header size
		long offset = 0x05;
		for (int i = 0; i < entryCount; i++) {
			offset = offset + 0x02 + entryNames[i].getBytes("UTF-8").length + 0x08;
		}
		
		// calculate offsets
		for (int i = 0; i < entryCount; i++) {
			 entryOffsets[i] = offset;
			 offset += entrySizes[i];
		}
		
		// read over
		dis.close();
	}

	/**
	 * Looks the name up by linear search; an unknown name prints a message and keeps the current
	 * map. Otherwise it reopens the resource, skips to the entry and reads, in order, tile size,
	 * grid size, fill color, image names, layers, tile records and animations. Any exception is
	 * printed.
	 */
	public final void selectMap(String name) {
		DataInputStream dis;
		try {
			String sourcePath = mapPath;
			selectedIndex = -1;
			for (byte i = 0; i < entryCount; i++) {
				if (entryNames[i].equals(name)) {
					selectedIndex = i;
					break;
				}
			}
			if (selectedIndex < 0) {
				System.out.println("未找到地图");
				return;
			}
		
			// Drops tiles, animations, sliced images and the buffer, so loadImages and
			// createBuffer have to be called again after a new selection.
			release();

			dis = new DataInputStream(GameCanvas.openResource(getClass(), sourcePath));
			// The stream is freshly opened, so the skip counts from the start of the resource,
			// matching how readIndex computed the offsets.
			dis.skip(entryOffsets[selectedIndex]);

			byte tileWidth = dis.readByte();
			byte tileHeight = dis.readByte();
			short columns = dis.readShort();
			short rows = dis.readShort();
			int fillColor = dis.readInt();

			// 读取图片名列表
			imageCount = dis.readByte();
			imageNames = new String[imageCount];
			for (int i = 0; i < imageCount; i++) {
				imageNames[i] = dis.readUTF();
			}

			// 读取图层
			layerCount = dis.readByte();
			// Each layer is stored row by row, one short per cell.
			short[][][] layers = new short[layerCount][rows][columns];
			for (int i = 0; i < layerCount; i++) {
				for (int j = 0; j < rows; j++) {
					for (int k = 0; k < columns; k++) {
						layers[i][j][k] = dis.readShort();
					}
				}
			}

			// 读取地砖
			tileCount = dis.readShort();
			Record[] tiles = new Record[tileCount];
			for (int i = 0; i < tileCount; i++) {
				tiles[i] = new Record();
				tiles[i].imageIndex = dis.readByte();
				tiles[i].tileIndex = dis.readShort();
				// Two ints per tile record are read and discarded so that the following fields
				// stay aligned.
				dis.readInt();
				dis.readInt();
				tiles[i].transform = dis.readByte();
				tiles[i].typeFlags = dis.readByte();
				tiles[i].userFlags= dis.readByte();
			}

			// 读取动画瓷砖
			animationCount = dis.readShort();
			// Each animation is a frame count followed by a tile number and a duration for each
			// frame.
			TileRecord[] animations = new TileRecord[animationCount];
			for (int i = 0; i < animationCount; i++) {
				animations[i] = new TileRecord();
				animations[i].frameCount = dis.readShort();
				animations[i].tiles = new short[animations[i].frameCount];
				animations[i].durations = new short[animations[i].frameCount];
				for (int j = 0; j < animations[i].frameCount; j++) {
					animations[i].tiles[j] = dis.readShort();
					animations[i].durations[j] = dis.readShort();
				}
			}

			// Grid size, layers, tiles and animations are stored only after the whole entry has
			// been read, while the counts and imageNames were already written during the read.
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
			this.columns = columns;
			this.rows = rows;
			copyLayers(layers);
			this.tiles = tiles;
			this.animations = animations;
			// A fill color of -1 turns the background fill off; any other value is used as the
			// fill color.
			if (fillColor == -1) {
				drawBackground = false;
			} else {
				drawBackground = true;
				backgroundColor = fillColor;
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * New outer arrays are created for each layer, and System.arraycopy copies that layer's row
	 * references into them.
	 */
	private void copyLayers(short[][][] layers) {
		this.layers = new short[layers.length][][];
		for (int i = 0; i < layers.length; i++) {
			this.layers[i] = new short[layers[i].length][layers[i][0].length];
			System.arraycopy(layers[i], 0, this.layers[i], 0, layers[i].length);
		}
	}

	/**
	 * Cuts each image into tileWidth x tileHeight pieces, left to right then top to bottom, so
	 * piece = row * (imageWidth / tileWidth) + column. A 64x32 image with 16x16 tiles gives 8
	 * pieces, and piece 5 is at x 16, y 16. imageCount is reset to the array length.
	 */
	private void sliceTiles(Image[] sourceImages) {
		if (GameCanvas.verifyHash13()) {
			return;
		}
		imageCount = (byte) sourceImages.length;
		tileImages = new Image[imageCount][];
		for (int i = 0, imageWidth = 0, imageHeight = 0, columns, rows; i < imageCount; i++) {
			imageWidth = sourceImages[i].getWidth();
			imageHeight = sourceImages[i].getHeight();
			columns = imageWidth / tileWidth;
			rows = imageHeight / tileHeight;
			int tile = 0;
			tileImages[i] = new Image[columns * rows];
			for (int y = 0; y < imageHeight; y += tileHeight) {
				for (int x = 0; x < imageWidth; x += tileWidth) {
					tileImages[i][tile] = Image.createImage(sourceImages[i], x, y, tileWidth, tileHeight, 0);
					tile++;
				}
			}
		}
	}

	/**
	 * Call after selectMap, which supplies imageNames and the tile size. Each name is looked up
	 * under resources, and a name that fails to load leaves null in its slot and prints a message.
	 */
	public final void loadImages(String resources) {
		Image[] sourceImages = new Image[imageCount];
		for (int i = 0; i < imageCount; i++) {
			try {
				sourceImages[i] = Image.createImage(resources + "/" + imageNames[i]);
			} catch (IOException e) {
				System.out.println("未找到地图所需资源文件");
			}
		}
		sliceTiles(sourceImages);
	}

	public final int getPixelWidth() {
		return columns * tileWidth;
	}

	public final int getPixelHeight() {
		if (GameCanvas.verifyHash13()) {
			return 0;
		}
		return rows * tileHeight;
	}

	public final short getColumns() {
		return columns;
	}

	public final short getRows() {
		return rows;
	}

	public final byte getLayerCount() {
		return layerCount;
	}

	/**
	 * index is the layer; the arrays are indexed by row first, so y comes before x.
	 */
	public final short getTile(int index, int x, int y) {
		return layers[index][y][x];
	}

	public final void release() {
		if (tiles != null) {
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = null;
			}
			tiles = null;
		}
		if (animations != null) {
			for (int i = 0; i < animations.length; i++) {
				animations[i] = null;
			}
			animations = null;
		}
		if (tileImages != null) {
			for (int i = 0; i < tileImages.length; i++) {
				tileImages[i] = null;
			}
			tileImages = null;
		}
		if (buffered) {
			// All buffer bookkeeping is zeroed and the image dropped, so paint falls back to
			// direct drawing until createBuffer runs again.
			bufferWidth = (bufferHeight = (bufferStartColumn = (bufferEndColumn = (bufferStartRow = (bufferEndRow = (dirtyX = (dirtyY = (dirtyWidth = (dirtyHeight = (offsetX = (offsetY = 0)))))))))));
			bufferImage = null;
			bufferGraphics = null;
			buffered = false;
		}
	}

	/**
	 * index is the 1-based tile number from a cell, and numbers above the static tile count return
	 * false. The result is true when any bit of flag is set in typeFlags: for example, typeFlags
	 * 0x05 with flag 0x04 gives 0x04, which is true.
	 */
	public final boolean hasTypeFlag(int index, byte flag) {
		if (index > tiles.length) {
			return false;
		}
		if ((byte) (tiles[index - 1].typeFlags & flag) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Tests the given bits against the tile's userFlags byte, using the same 1-based index rules as
	 * hasTypeFlag.
	 */
	public final boolean hasUserFlag(int index, byte flag) {
		if (GameCanvas.verifyHash2()) {
			return false;
		}
		if (index > tiles.length) {
			return false;
		}
		if ((byte) (tiles[index - 1].userFlags & flag) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Example with tileWidth 16, posX 20 and viewWidth 100: startColumn is 1, 100 / 16 is 6,
	 * partialColumnFlag is 1 because 100 % 16 = 4, and xShift is 1 because 20 % 16 = 4. That gives
	 * endColumn 1 + 6 + 1 + 1 = 9.
	 */
	private void updateBounds() {
		int xShift = (posX % tileWidth == 0 ? 0 : 1);
		int yShift = (posY % tileHeight == 0 ? 0 : 1);
		startColumn = (posX / tileWidth);
		endColumn = (startColumn + viewWidth / tileWidth + partialColumnFlag + xShift);
		startRow = (posY / tileHeight);
		endRow = (startRow + viewHeight / tileHeight + partialRowFlag + yShift);
	}

	/**
	 * In buffered mode the offsets accumulate, and once they pass a whole tile the buffered range
	 * moves one tile and only the new row or column is drawn. A call moves the range by at most
	 * one row and one column; setPosition redraws the whole buffer instead.
	 */
	public final void scroll(int changeX, int changeY) {
		posX += changeX;
		posY += changeY;
		updateBounds();
		
		if (buffered) {
			offsetX += changeX;
			offsetY += changeY;
			// The view has moved up past the buffer's top margin; after the range moves up a row,
			// adding tileHeight brings the offset back inside one tile.
			if (offsetY <= -tileHeight) {
				scrollDirection = 1;
				applyScroll();
				offsetY += tileHeight;
			} else if (offsetY > 0 && (bufferHeight - (tileHeight + offsetY)) < viewHeight) {
				scrollDirection = 2;
				applyScroll();
				offsetY -= tileHeight;
			}
			if (offsetX <= -tileWidth) {
				scrollDirection = 3;
				applyScroll();
				offsetX += tileWidth;
			} else if (offsetX > 0 && (bufferWidth - (tileWidth + offsetX)) < viewWidth) {
				scrollDirection = 4;
				applyScroll();
				offsetX -= tileWidth;
			}
		}
	}

	/**
	 * A jump cannot be done incrementally, so a buffered map redraws its whole buffer.
	 */
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
		updateBounds();

		if (buffered) {
			redrawBuffer();
		}
	}

	/**
	 * Call before createBuffer, because the buffer size is derived from the view size.
	 */
	public final void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		if (viewWidth % tileWidth != 0) {
			partialColumnFlag = 1;
		}
		if (viewHeight % tileHeight != 0) {
			partialRowFlag = 1;
		}
		updateBounds();
	}

	public final int getX() {
		return posX;
	}

	public final int getY() {
		if (GameCanvas.verifyHash2()) {
			return 0;
		}
		return posY;
	}

	/**
	 * layers is the highest layer index baked into the buffer. Each side is the view rounded down
	 * to whole tiles plus one tile of margin on both ends: a 100x80 view with 16-pixel tiles gives
	 * a 128x112 image.
	 */
	public final void createBuffer(int layers) {
		drawLayers = (byte) layers;
		bufferWidth = tileWidth * (viewWidth / tileWidth) + (tileWidth << 1);
		bufferHeight = tileHeight * (viewHeight / tileHeight) + (tileHeight << 1);
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
		buffered = true;
		updateBounds();
		redrawBuffer();
	}

	/**
	 * Repaints the whole buffer, starting one tile before the view's tile, with no wrap. Cells
	 * outside the map, empty cells and animated cells are skipped. The seam then covers the full
	 * image, and the offsets return to the position inside the current tile.
	 */
	private void redrawBuffer() {
		if (GameCanvas.verifyHash2()) {
			return;
		}
		bufferStartColumn = posX / tileWidth - 1;
		bufferEndColumn = bufferStartColumn + bufferWidth / tileWidth;
		bufferStartRow = posY / tileHeight - 1;
		bufferEndRow = bufferStartRow + bufferHeight / tileHeight;

		GraphicsUtil.fillBox(bufferGraphics, 0, 0, bufferWidth, bufferHeight, backgroundColor);
		for (int i = 0; i <= drawLayers; i++) {
			for (int y = bufferStartRow; y <= bufferEndRow; y++) {
				for (int x = bufferStartColumn; x <= bufferEndColumn; x++) {
					short tile;
					// Animated tiles are kept out of the buffer; paint draws them on top every
					// frame.
					if (y < 0 || x < 0 || y >= rows || x >= columns || (tile = layers[i][y][x]) <= 0 || tile > tileCount) {
						continue;
					}
					drawTile(bufferGraphics,
					               (x - bufferStartColumn) * tileWidth,
					               (y - bufferStartRow) * tileHeight,
					               tile);
				}
			}
		}

		dirtyX = 0;
		dirtyY = 0;
		dirtyWidth = bufferWidth;
		dirtyHeight = bufferHeight;
		offsetX = posX % tileWidth;
		offsetY = posY % tileHeight;
		scrollDirection = 0;
	}

	/**
	 * Moves the buffered tile range one step, then repaints the strip that the range has just
	 * exposed.
	 */
	private void applyScroll() {
		switch (scrollDirection) {
		case 1:
			bufferStartRow--;
			bufferEndRow--;
			scrollVertical((byte) 1);
			break;
		case 2:
			bufferStartRow++;
			bufferEndRow++;
			scrollVertical((byte) 2);
			break;
		case 3:
			bufferStartColumn--;
			bufferEndColumn--;
			scrollHorizontal((byte) 3);
			break;
		case 4:
			bufferStartColumn++;
			bufferEndColumn++;
			scrollHorizontal((byte) 4);
		}
		scrollDirection = 0;
	}

	/**
	 * Instead of moving pixels, the new row is drawn over the slot of the row that left, and the
	 * row seam rotates by one tile. For direction 1, when there is no wrap yet, the seam first
	 * jumps to the bottom edge so that the new top row is drawn at bufferHeight - tileHeight.
	 */
	private void scrollVertical(byte direction) {
		if (GameCanvas.verifyHash13()) {
			return;
		}
		byte rowOffset = 0;
		int dirtyRow = 0;
		if (direction == 1) {
			rowOffset = tileHeight;
			dirtyRow = bufferStartRow;
			if (dirtyHeight == bufferHeight) {
				dirtyY = bufferHeight;
				dirtyHeight = 0;
			}
		} else if (direction == 2) {
			rowOffset = 0;
			dirtyRow = bufferEndRow - 1;
			if (dirtyY == bufferHeight) {
				dirtyY = 0;
				dirtyHeight = bufferHeight;
			}
		}
		// 清除脏区域
		GraphicsUtil.fillBox(bufferGraphics, 0, dirtyY - rowOffset, dirtyX,
		              tileHeight, backgroundColor);
		GraphicsUtil.fillBox(bufferGraphics, dirtyX, dirtyY - rowOffset,
		              dirtyWidth, tileHeight, backgroundColor);
		// Columns from dirtyX to the edge are the first cleanColCount buffered columns, and the
		// dirtyColCount columns left of dirtyX follow them. With width 128, tile 16 and dirtyX 32,
		// x 32..127 holds columns start..start+5 and x 0..31 holds start+6 and start+7.
		int dirtyColCount = dirtyX / tileWidth;
		int cleanColCount = dirtyWidth / tileWidth;
		for (int i = 0; i < dirtyColCount; i++) {
			if ((bufferStartColumn + cleanColCount + i) < 0
			    || (bufferStartColumn + cleanColCount + i) >= columns
			    || dirtyRow < 0 || dirtyRow >= rows) {
				continue;
			}
			for (int j = 0; j <= drawLayers; j++) {
				short tile;
				if ((tile = layers[j][dirtyRow][(bufferStartColumn
				        + cleanColCount + i)]) <= 0 || tile > tileCount) {
					continue;
				}
				drawTile(bufferGraphics, i * tileWidth, dirtyY - rowOffset, tile);
			}
		}

		for (int i = 0; i < cleanColCount; i++) {
			if ((bufferStartColumn + i) < 0 || (bufferStartColumn + i) >= columns
			 || dirtyRow < 0 || dirtyRow >= rows) {
				continue;
			}
			for (int j = 0; j <= drawLayers; j++) {
				short tile;
				if ((tile = layers[j][dirtyRow][bufferStartColumn + i]) <= 0 || tile > tileCount) {
					continue;
				}
				drawTile(bufferGraphics, dirtyX + i * tileWidth, dirtyY - rowOffset, tile);
			}
		}

		// Rotating the seam by one tile keeps dirtyY + dirtyHeight equal to bufferHeight.
		if (direction == 1) {
			dirtyY -= tileHeight;
			dirtyHeight += tileHeight;
		} else if (direction == 2) {
			dirtyY += tileHeight;
			dirtyHeight -= tileHeight;
		}
	}

	/**
	 * Works like scrollVertical with rows and columns swapped: the new column overwrites the
	 * leaving column's slot, and the rows wrap at dirtyY.
	 */
	private void scrollHorizontal(byte direction) {
		byte columnOffset = 0;
		int dirtyColumn = 0;
		if (direction == 3) {
			columnOffset = tileWidth;
			dirtyColumn = bufferStartColumn;
			if (dirtyWidth == bufferWidth) {
				dirtyX = bufferWidth;
				dirtyWidth = 0;
			}
		} else if (direction == 4) {
			columnOffset = 0;
			dirtyColumn = bufferEndColumn - 1;
			if (dirtyX == bufferWidth) {
				dirtyX = 0;
				dirtyWidth = bufferWidth;
			}
		}

		// Clean dirty regions
		GraphicsUtil.fillBox(bufferGraphics, dirtyX - columnOffset, 0, tileWidth,
		              dirtyY, backgroundColor);
		GraphicsUtil.fillBox(bufferGraphics, dirtyX - columnOffset, dirtyY,
		              tileWidth, dirtyHeight, backgroundColor);
		int dirtyRowCount = dirtyY / tileHeight;
		int cleanRowCount = dirtyHeight / tileHeight;
		for (int i = 0; i < dirtyRowCount; i++) {
			if ((bufferStartRow + cleanRowCount + i) < 0
			 || (bufferStartRow + cleanRowCount + i) >= rows
			 	|| dirtyColumn >= columns || dirtyColumn < 0) {
			    continue;
			}
			for (int j = 0; j <= drawLayers; j++) {
			    short tile;
			    if ((tile = layers[j][(bufferStartRow + cleanRowCount + i)][dirtyColumn]) <= 0 || tile > tileCount) {
			    	continue;
			    }
			    drawTile(bufferGraphics, dirtyX - columnOffset, i * tileHeight, tile);
			}
		}

		for (int i = 0; i < cleanRowCount; i++) {
			if ((bufferStartRow + i) < 0 || (bufferStartRow + i) >= rows || dirtyColumn >= columns || dirtyColumn < 0) continue;
			for (int j = 0; j <= drawLayers; j++) {
				short tile;
				if ((tile = layers[j][bufferStartRow + i][dirtyColumn]) <= 0 || tile > tileCount) continue;
				drawTile(bufferGraphics, dirtyX - columnOffset, dirtyY + i * tileHeight, tile);
			}
		}

		// Rotating the seam keeps dirtyX + dirtyWidth equal to bufferWidth.
		if (direction == 3) {
			dirtyX -= tileWidth;
			dirtyWidth += tileWidth;
		} else if (direction == 4) {
			dirtyX += tileWidth;
			dirtyWidth -= tileWidth;
		}
	}

	public final void show(boolean visible) {
		this.visible = visible;
	}

	public final void setBackgroundEnabled(boolean draw) {
		drawBackground = draw;
	}

	public final void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/**
	 * Picks the source image from imageIndex and the tile inside it from tileIndex; transform is
	 * passed as the rotation.
	 */
	private final void drawTile(Graphics g, int x, int y, int index) {
		GraphicsUtil.drawImageRotated(g,
			tileImages[tiles[index - 1].imageIndex][tiles[index - 1].tileIndex],
			x, y, tiles[index - 1].transform);
	}

	/**
	 * Animated tiles are numbered after the static ones, so tileCount + 1 is animation 0. The
	 * current frame, currentFrame, picks a 1-based static tile number from tiles, as drawTile takes
	 * it.
	 */
	private final void drawAnimTile(Graphics g, int x, int y, int index) {
		// Example: with tileCount 40, cell value 43 becomes animations[2].
		index -= tileCount + 1;
		byte imageIndex = tiles[animations[index].tiles[(animations[index]).currentFrame] - 1].imageIndex;
		short tileIndex = tiles[animations[index].tiles[(animations[index]).currentFrame] - 1].tileIndex;
		byte rotation = tiles[animations[index].tiles[(animations[index]).currentFrame] - 1].transform;
		GraphicsUtil.drawImageRotated(g, tileImages[imageIndex][tileIndex], x, y, rotation);
	}

	/**
	 * Without a buffer, every visible cell of every layer is drawn relative to posX and posY. With
	 * one, the wrapped image is drawn in four pieces and then animated cells are drawn over it.
	 */
	public final void paint(Graphics g) {
		if (!visible)
			return;
		if (drawBackground) {
			GraphicsUtil.fillBox(g, 0, 0, viewWidth, viewHeight, backgroundColor);
		}
		short tile = 0;
		if (buffered) {
			// The buffer starts one tile left of and above the view's tile, hence -tileWidth -
			// offsetX. The piece at the seam is drawn first, and the parts from the image's left
			// and top edges are placed after it, shifted by dirtyWidth and dirtyHeight.
			GraphicsUtil.drawImageClip(g, bufferImage, -tileWidth
			               - offsetX, -tileHeight - offsetY, dirtyX,
			               dirtyY, dirtyWidth,
			               dirtyHeight);

			GraphicsUtil.drawImageClip(g, bufferImage, -tileWidth
			               - offsetX + dirtyWidth, -tileHeight - offsetY,
			               0, dirtyY, dirtyX, dirtyHeight);

			GraphicsUtil.drawImageClip(g, bufferImage, -tileWidth
			               - offsetX, -tileHeight - offsetY + dirtyHeight,
			               dirtyX, 0, dirtyWidth, dirtyY);

			GraphicsUtil.drawImageClip(g, bufferImage, -tileWidth
			               - offsetX + dirtyWidth, -tileHeight - offsetY
			               + dirtyHeight, 0, 0, dirtyX, dirtyY);

			if (animationCount <= 0) {
				return;
			}
			// Loops over every layer, not only up to drawLayers, and draws only cells above
			// tileCount.
			for (int layer = 0; layer < layers.length; layer++) {
				for (int r = startRow; r < endRow; r++) {
					for (int c = startColumn; c < endColumn; c++) {
						if (r < 0 || c < 0 || r >= rows || c >= columns || ((tile = layers[layer][r][c]) <= tileCount)) {
							continue;
						}
						drawAnimTile(g, c * tileWidth - posX, r * tileHeight - posY, tile);
					}
				}
			}
		} else {
			for (int i = 0; i < layers.length; i++) {
				for (int r = startRow; r < endRow; r++) {
					for (int c = startColumn; c < endColumn; c++) {
						if (r < 0 || c < 0 || r >= rows || c >= columns) {
							continue;
						}
						if ((tile = layers[i][r][c]) > 0 && tile <= tileCount) {
							drawTile(g, c * tileWidth - posX, r * tileHeight - posY, tile);
						}
						// tile holds the cell just read, so an empty cell matches neither branch.
						if (tile > tileCount) {
							drawAnimTile(g, c * tileWidth - posX, r * tileHeight - posY, tile);
						}
					}
				}
			}
		}
	}
	
	/**
	 * An animation moves to its next frame when ms or the time since its last frame reaches the
	 * frame's duration in durations, and wraps to frame 0 after the last frame.
	 */
	public final void updateAnimations(long ms) {
	    if (animations == null) {
	    	return;
	    }
		long now = GameCanvas.getTimeMillis();
		for (int i = 0; i < animationCount; i++) {
			// A frameStart of 0 means timing restarts at this call. With duration 100 and
			// frameStart 1000, the frame advances once now reaches 1100.
			if (animations[i].frameStart == 0L) {
				animations[i].frameStart = now;
			}
			if (ms >= animations[i].durations[animations[i].currentFrame] || now - animations[i].frameStart >= animations[i].durations[animations[i].currentFrame]) {
				if (animations[i].currentFrame < animations[i].frameCount - 1) {
					animations[i].currentFrame += 1;
				} else {
					animations[i].currentFrame = 0;
				}
				animations[i].frameStart = 0L;
			}
		}
	}
}
