/*
 * Renders a tile map loaded through StringTable. tileIndex holds one value per grid tile, where 0
 * leaves the tile empty and n draws pattern n - 1. setTile marks the layer dirty, and only then
 * does render rebuild every vertex buffer before drawing. Each image's buffer is drawn at the
 * screen offset plus the setOffset values. dispose releases the buffers and images once.
 */
package platforms.Android;

import javax.microedition.khronos.opengles.GL11;

import app.cupid.CupidCanvas;
import platforms.Android.tools.TileImage;
import platforms.Android.tools.VertexBuffer;
import platforms.common.StringTable;
import platforms.common.TileEntry;
import platforms.common.TileMap;

/**
 * Draws a grid of tiles, each built from tileData.cellsPerTile cells, with one vertex buffer
 * per source image.
 */
public final class TileLayer {
	private boolean dirty = true;
	private int offsetX = 0;
	private int offsetY = 0;
	private boolean disposed = false;
	private TileMap tileData;
	private TileImage[] tileImages;
	private int tilesWide;
	private int tilesHigh;
	private VertexBuffer[] layers;
	private int tileWidth;
	private int tileHeight;
	private int[][] tileIndex;
	private int totalCount;

	public TileLayer(int mapId) {
		this(mapId, 0, 0);
	}

	public TileLayer(int mapId, int tilesX, int tilesY) {
		tileData = StringTable.getTileMap(mapId);
		tileImages = new TileImage[tileData.entries.length];
		int[] info = StringTable.getTileInfo(mapId);
		// A zero size falls back to the map's own size: info[1] is the width and info[0] the
		// height in tiles, while info[2] and info[3] give the tile size.
		tilesWide = tilesX != 0 ? tilesX : info[1];
		tilesHigh = tilesY != 0 ? tilesY : info[0];
		int tw = info[2];
		int th = info[3];

		// One vertex buffer per image
		layers = new VertexBuffer[tileData.entries.length];
		for (int i = 0; i < tileImages.length; i++) {
			tileImages[i] = StringTable.loadImage(tileData.entries[i].imageName,
					"images");
			// Each buffer can hold every cell of every tile, which covers the case where all cells
			// use this one image.
			layers[i] = new VertexBuffer(tilesWide * tilesHigh
					* tileData.cellsPerTile, (byte) 0);
		}

		tileWidth = tw;
		tileHeight = th;
		tileIndex = new int[tilesWide][];
		for (int i = 0; i < tilesWide; i++) {
			tileIndex[i] = new int[tilesHigh];
		}

		totalCount = 0;
		if (tileData.entries != null) {
			for (int i = 0; i < tileData.entries.length; i++) {
				totalCount += tileData.entries[i].count;
			}
		}
	}

	private void draw() {
		// Rebuild the buffers when tiles have changed
		if (dirty) {
			rebuildBuffers();
		}

		GL11 gl = GlRenderer.gl11;
		VertexBuffer.begin();
		// Loading the identity makes the translation absolute, and popping afterwards restores the
		// caller's matrix.
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatef(CupidCanvas.screenOffsetX + offsetX,
				CupidCanvas.screenOffsetY + offsetY, 0);

		// Draw each layer in turn
		for (int i = 0; i < layers.length; i++) {
			this.tileImages[i].bind();
			this.layers[i].draw();
		}

		VertexBuffer.end();
		gl.glPopMatrix();
	}

	private void rebuildBuffers() {
		clearLayers();

		for (int x = 0; x < tileIndex.length; x++) {
			int[] column = tileIndex[x];

			for (int y = 0; y < column.length; y++) {
				int value = column[y];

				if (value != 0) {
					int pattern = value - 1;
					int baseX = x * tileWidth;
					int baseY = y * this.tileHeight;
					int yOff = 0;
					int xOff = 0;

					// Cells fill a tile row by row, wrapping when xOff reaches tileWidth, and the
					// last column and row are clipped to the tile. Example: with tileWidth 24 and
					// cellWidth 16, cell 0 is at x 0 with width 16 and cell 1 at x 16 with width
					// 8. Cell 2 wraps to x 0, one cellHeight down.
					for (int k = 0; k < tileData.cellsPerTile; k++) {
						int cellIndex = pattern * tileData.cellsPerTile + k;
						// indices maps a cell to its image entry, which picks both the buffer and
						// the uv table. entry.cells is indexed from the entry's firstIndex.
						int entryIndex = tileData.indices[cellIndex];
						TileEntry entry = tileData.entries[entryIndex];
						VertexBuffer layer = layers[entryIndex];

						if (xOff >= tileWidth) {
							yOff += tileData.cellHeight;
							xOff = 0;
						}

						int cellW = tileData.cellWidth;
						int cellH = tileData.cellHeight;
						if (tileData.cellWidth + xOff > tileWidth) {
							cellW = tileWidth - xOff;
						}
						if (tileData.cellHeight + yOff > tileHeight) {
							cellH = tileHeight - yOff;
						}

						int quad = layer.addQuad(baseX + xOff, baseY + yOff,
								cellW, cellH);
						short[] uv = entry.cells[cellIndex - entry.firstIndex];
						layer.setUv(quad, uv[0], uv[1], uv[2], uv[3]);

						xOff = tileData.cellWidth + xOff;
					}
				}
			}
		}

		dirty = false;
	}

	private void clearLayers() {
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] != null) {
				layers[i].clear();
			}
		}
	}

	public final int getTile(int x, int y) {
		return this.tileIndex[x][y];
	}

	public final void render() {
		this.draw();
	}

	public final void setTile(int x, int y, int value) {
		int[] column = tileIndex[x];
		// Writing the value a tile already has leaves the buffers as they are.
		if (column[y] != value) {
			dirty = true;
			column[y] = value;
		}
	}

	public final void dispose() {
		if (!disposed) {
			if (layers != null) {
				for (int i = 0; i < layers.length; i++) {
					if (layers[i] != null) {
						layers[i].release();
					}
				}

				// The disposed flag keeps buffers and images from being released a second time.
				layers = null;
			}

			for (int i = 0; i < tileData.entries.length; i++) {
				StringTable.releaseImage(tileData.entries[i].imageName);
			}

			disposed = true;
		}
	}

	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}
}
