/*
 * Holds a level as a grid of tile bytes, each tile 14 pixels square, and draws it over three
 * background layers. The constructor sizes the grid, publishes the level size in pixels through
 * Midlet.viewX and viewY, and loads the sprite sheet and the three layer images that
 * Midlet.levelLayers selects for the layer set. draw clips to the game area, paints the layers
 * with horizontal wrap-around and the snowCount points in snowX and snowY after the last layer,
 * then walks the visible tiles from the camera position. isCrate and isBlocked look a tile value
 * up in two fixed tables. addCrate fills parallel position and kind arrays, and finish sizes
 * those arrays from crateCount, which must be set before finish is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {

    public int[] pixelX, pixelY, snowX, snowY;
    public byte[] tileKind;
    public byte[][] tiles;
    private Image spriteSheet;
    private Image[] layers;
    private Image[] layerOffsets;
    /**
     * Indexed by tile value; an entry of 1 makes isCrate return true.
     */
    private byte[] solidTable = {
        0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 
        1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 1, 
        0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 1, 
        1, 0, 0, 0
    };
    /**
     * Indexed by tile value and read directly by isBlocked.
     */
    private boolean[] blockTable = {
        false, false, false, false, false, false, false, true, true, false, 
        false, false, false, false, false, false, false, false, false, false, 
        false, false, false, false, true, true, false, false, false, false, 
        false, false, false, false, false, false, false
    };
    public int crateCount, level, width, height;

    public LevelMap(int width, int height, int level) {
        this.width = width;
        this.height = height;
        this.level = level;
        tiles = new byte[this.width][this.height];
        // Level size in pixels; e.g. a 40 by 20 grid gives viewX 560 and viewY 280.
        Midlet.viewX = this.width * Midlet.tileSize;
        Midlet.viewY = this.height * Midlet.tileSize;
        snowX = new int[Midlet.snowCount];
        snowY = new int[Midlet.snowCount];
        try {
            spriteSheet = Image.createImage("/images/sprites.png");
            layers = new Image[3];
            for (int i = 0; i < 3; i++) {
                layers[i] = Image.createImage("/images/layer" + Midlet.levelLayers[level][i] + ".png");
                // Stores each layer's image height in Midlet.layerHeights, by image number as draw
                // reads it. On screens narrower than 240 and shorter than 320, layers 1 and 2 are
                // also aligned to the bottom edge through layerYOffsets.
                Midlet.layerHeights[Midlet.levelLayers[level][i]] = layers[i].getHeight();
                if (i != 0 && Midlet.screenWidth < 240 && Midlet.screenHeight < 320) {
                    Midlet.layerYOffsets[Midlet.levelLayers[level][i]] = Midlet.screenHeight - layers[i].getHeight();
                }
            }
        } catch (Exception exception) {
            System.out.println("map load err");
        }
    }

    public final void clear() {
        spriteSheet = null;
        for (int i = 0; i < layers.length; i++) {
            layers[i] = null;
        }
        if (layerOffsets != null) {
            for (int j = 0; j < layerOffsets.length; j++) {
                layerOffsets[j] = null;
            }
        }
        System.gc();
    }

    public final void draw(Graphics graphics, int camX, int camY) {
        graphics.setClip(Midlet.offsetX, Midlet.offsetY, Midlet.gameWidth, Midlet.gameHeight);
        for (int l = 0; l < 3; l++) {
            // layerShifts[l] is the layer's horizontal shift. Zero draws the image whole;
            // otherwise it is split in two, e.g. gameWidth 240 with shift 40 draws the left 200
            // columns at offsetX+40 and wraps the last 40 columns to offsetX.
            if (Midlet.layerShifts[l] == 0) {
                graphics.drawImage(layers[l], Midlet.offsetX, Midlet.layerYOffsets[Midlet.levelLayers[level][l]] + Midlet.offsetY, 0);
            } else {
                graphics.drawRegion(layers[l], 0, 0, Midlet.gameWidth - Midlet.layerShifts[l], Midlet.layerHeights[Midlet.levelLayers[level][l]], 0, Midlet.layerShifts[l] + Midlet.offsetX, Midlet.layerYOffsets[Midlet.levelLayers[level][l]] + Midlet.offsetY, 0);
                graphics.drawRegion(layers[l], Midlet.gameWidth - Midlet.layerShifts[l], 0, Midlet.layerShifts[l], Midlet.layerHeights[Midlet.levelLayers[level][l]], 0, Midlet.offsetX, Midlet.layerYOffsets[Midlet.levelLayers[level][l]] + Midlet.offsetY, 0);
            }
            if (l == 2) {
                graphics.setColor(255, 255, 255);
                for (int i1 = 0; i1 < Midlet.snowCount; i1++) {
                    graphics.drawRect(snowX[i1], snowY[i1], 1, 1);
                }

            }
        }

        // row is the first tile row and srcY the pixel offset into it, so the first row is only
        // rowHeight pixels tall; e.g. camY 30 gives row 2, offset 2 and a 12 pixel strip.
        int row = camY / Midlet.tileSize;
        int srcY = camY % Midlet.tileSize;
        int rowHeight = Midlet.tileSize - srcY;
        int heightLeft = Midlet.gameHeight;
        do {
            int col = camX / Midlet.tileSize;
            int srcX = camX % Midlet.tileSize;
            int colWidth = Midlet.tileSize - srcX;
            int widthLeft = Midlet.gameWidth;
            do {
                drawTile(graphics, col, row, Midlet.gameWidth - widthLeft + Midlet.offsetX, Midlet.gameHeight - heightLeft + Midlet.offsetY, srcX, srcY, colWidth, rowHeight);
                // After each column the remaining width shrinks, later tiles start at source
                // offset 0 and the last tile is cut to fit; e.g. gameWidth 30 with srcX 5 draws
                // widths 9, 14 and 7. Rows follow the same pattern below.
                widthLeft -= colWidth;
                col++;
                colWidth = Midlet.tileSize;
                if (widthLeft < colWidth) {
                    colWidth = widthLeft;
                }
                srcX = 0;
            } while (widthLeft > 0);
            heightLeft -= rowHeight;
            row++;
            rowHeight = Midlet.tileSize;
            if (heightLeft < rowHeight) {
                rowHeight = heightLeft;
            }
            srcY = 0;
        } while (heightLeft > 0);
    }

    private void drawTile(Graphics graphics, int col, int row, int dx, int dy, int srcX, int srcY, int w, int h) {
        try {
            // Tile value 0 is empty. Higher values take sprite sheet coordinates from colOffsets
            // and rowOffsets at value-1, and cells outside the grid are ignored through the catch.
            if (tiles[col][row] > 0) {
                graphics.drawRegion(spriteSheet, srcX + Midlet.colOffsets[tiles[col][row] - 1], srcY + Midlet.rowOffsets[tiles[col][row] - 1], w, h, 0, dx, dy, 0);
            }
        } catch (Exception exception) {
        }
    }

    public final boolean isCrate(int col, int row) {
        try {
            // Coordinates outside the grid, or a tile value outside the table, count as not solid.
            return solidTable[tiles[col][row]] == 1;
        } catch (Exception exception) {
            return false;
        }
    }

    public final boolean isBlocked(int col, int row) {
        try {
            return blockTable[tiles[col][row]];
        } catch (Exception exception) {
            return false;
        }
    }

    public final void addCrate(int index, int kind, int x, int y) {
        // Converts the grid position to pixels. finish must have run with a crateCount greater than
        // index.
        pixelX[index] = x * Midlet.tileSize;
        pixelY[index] = y * Midlet.tileSize;
        tileKind[index] = (byte) kind;
    }

    public final void finish() {
        pixelX = new int[crateCount];
        pixelY = new int[crateCount];
        tileKind = new byte[crateCount];
    }
}
