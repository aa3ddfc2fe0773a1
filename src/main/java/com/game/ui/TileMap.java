/*
 * Holds one tile map loaded from a "/map/" resource and serves its drawing, movement clamping,
 * monster step choice, item-pickup effects and save data. loadMap reads the grid size, two layers
 * of sheet indices, placed animation objects, per-tile types and an animated-background flag; tile
 * (x, y) sits at rowOffsets[x] + y in every per-tile array, and a tile is 16 px square. paint
 * either redraws an animated background each frame or keeps a wrapping back buffer current through
 * scrollTo and scrollTiles and copies it out with blitBuffer; that buffer is static and shared by
 * all instances. moveEntity, findPath and the hero checks read the same tile types, with
 * TERRAIN_WALL_A as the blocking type, and findPath also needs the marks and node arrays that
 * allocateTileArrays creates at the end of loadMap. saveState and readState write and read the
 * same record, and readState reloads the map itself.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel coordinates become tile coordinates with >> 4 and back with << 4 throughout, and per-tile
 * arrays are column-major, each column mapHeight entries long.
 */
public class TileMap {

    /**
     * moveEntity records a footprint when a sprite's final position lands on this type, at most
     * once per 500 ms per sprite.
     */
    public static final byte TERRAIN_GRASS_B = 10;
    /**
     * The one tile type treated as blocking by isWalkable, expandNode, resolveCollision and the
     * wall scans in findNextFreeTile and countStepsToTile.
     */
    public static final byte TERRAIN_WALL_A = 3;
    /**
     * readTileData gathers the packed coordinates of every tile of this type into specialTiles.
     */
    public static final byte TERRAIN_WATER = 4;
    /**
     * Direction codes 0 to 3 match the values compared against sprite, monster and hero direction
     * fields in the switch statements here.
     */
    private static final int DIR_UP = 0;
    private static final int DIR_DOWN = 1;
    private static final int DIR_LEFT = 2;
    private static final int DIR_RIGHT = 3;
    /**
     * Returned by findPath and computeDirection when there is no step to take.
     */
    private static final int DIR_IDLE = 10;

    /**
     * bufferGraphics and bufferImage are created together in loadMap only while bufferImage is
     * null, so every map after the first reuses them until releaseBuffer clears the image.
     */
    static Graphics bufferGraphics;
    public static Image bufferImage;
    /**
     * Counts of tiles the buffer holds across and down; loadMap sets them to the screen size
     * rounded up to whole tiles plus one, so any sub-tile view offset still fits.
     */
    static int visibleRows;
    static int visibleCols;
    /**
     * Buffer size in pixels, always visibleCols and visibleRows times 16.
     */
    static int bufferWidth;
    static int bufferHeight;
    /**
     * Cleared by loadMap so the first buffered paint on a new map rebuilds the whole buffer with
     * scrollTo instead of scrolling from a stale position.
     */
    static boolean started = false;
    /**
     * rowOffsets[x] is x * mapHeight, the index of column x's first tile in tileTypes, marks and
     * both index arrays.
     */
    short[] rowOffsets;
    /**
     * Set by expandNode when it reaches the tile carrying goalMark; it ends findPath's loop, and
     * later expandNode calls return true at once.
     */
    boolean goalFound;
    /**
     * Index of the open-list node with the smallest key; 0 stands both for node 0 and for an empty
     * list.
     */
    int openHead;
    /**
     * Nodes allocated so far in the current search; the next node takes this index, and it is
     * reset to 0 when findPath ends.
     */
    int openCount;
    /**
     * One search mark per tile: 0 for unvisited, startMark or goalMark, or openCount + 50
     * truncated to a byte for a tile already holding a node.
     */
    byte[] marks;
    /**
     * Per node: tile x in bits 16-23, tile y in bits 8-15, parent node index in the low byte (0xFF
     * for a child of the start tile).
     */
    int[] nodeCoords;
    /**
     * Per node: linkA (next node, larger key) in the top byte, linkB (previous node) in the next
     * byte, then the sort key, then an extra byte; 0xFF in a link means none.
     */
    int[] nodeLinks;
    /**
     * Goal tile of the running search; manhattanDistance measures against it.
     */
    int targetX;
    int targetY;
    /**
     * Read from the map stream; when true paint uses drawAnimatedMap and the wrapping buffer state
     * is left untouched.
     */
    boolean animated;
    /**
     * Background sheet tiled behind the overlay layer in animated maps; its frame size is the
     * whole image size.
     */
    Image animSheet;
    int animFrameWidth;
    int animFrameHeight;
    /**
     * Pixel shift of the background, advanced by one per animated frame and wrapped at
     * animFrameWidth.
     */
    int animOffset;
    /**
     * Number of used entries in waypoints; it is the count writeWaypoints saves.
     */
    public int waypointCount;
    /**
     * effectHead is the slot of the oldest live effect and effectCount the number of live ones;
     * live effect i sits in slot (effectHead + i) % maxEffects.
     */
    private int effectCount;
    private int effectHead;
    /**
     * baseSheet and baseIndices form the lower tile layer, overlaySheet and overlayIndices the
     * upper one; each index entry is described in drawTileLayer.
     */
    Image baseSheet;
    int[] baseIndices;
    Image overlaySheet;
    int[] overlayIndices;
    /**
     * One type byte per tile, 0 for any tile not listed in the map stream.
     */
    byte[] tileTypes;
    /**
     * Water tiles packed as x << 16 | y, sized exactly to their count by readTileData.
     */
    int[] specialTiles;
    /**
     * Map size in pixels, tiles times 16.
     */
    int mapPixelWidth;
    int mapPixelHeight;
    /**
     * ScriptPlayer objects keyed by packTile; loadMap creates a fresh list, so it is null until a
     * map has been loaded.
     */
    public IndexedList objects;
    /**
     * Buffer pixel where the top-left visible tile starts; it moves in steps of 16 and wraps
     * within the buffer, so the buffer is a ring in both axes.
     */
    int offsetX;
    int offsetY;
    /**
     * Pixel offset of the view from offsetX/offsetY inside the buffer; it may grow past 16 as long
     * as the view still fits before the buffer's far edge.
     */
    int subTileX;
    int subTileY;
    /**
     * Camera position of the previous buffered paint, which updateBuffer and scrollTiles subtract
     * from the new one to get the scroll delta.
     */
    int lastX;
    int lastY;
    /**
     * Grid size in tiles; loadMap reads each as one unsigned byte, so neither exceeds 255.
     */
    public int mapHeight;
    public int mapWidth;
    /**
     * mapWidth * mapHeight, the length of every per-tile array.
     */
    int tileCount;
    /**
     * Marks for the search start and goal; as bytes they stay clear of 0, the unvisited mark.
     */
    final byte startMark = -100;
    final byte goalMark = -101;
    /**
     * Capacity of waypoints and also the number of expansion rounds findPath runs before it gives
     * up on reaching the goal.
     */
    final int maxWaypoints = 20;
    final int searchLimit = 50;
    /**
     * Capacity of the effect ring; addEffect drops new effects once this many are live.
     */
    final int maxEffects;
    /**
     * effectTimes packs icon x << 24 | icon y << 16 | totalFrames << 8 | currentFrame,
     * effectPositions packs x << 16 | y, and effectInfo packs item id << 16 | driftX << 8 |
     * driftY.
     */
    private int[] effectTimes;
    private int[] effectPositions;
    private int[] effectInfo;
    /**
     * Each waypoint is packed as x << 16 | y.
     */
    public int[] waypoints;
    String mapName;
    /**
     * Parsed from the resource name by the named constructor and restored as a short by readState.
     */
    public int mapId;
    /**
     * Offset that centres a map smaller than the view; 0 when the map is at least as large.
     */
    int viewX;
    int viewY;

    /**
     * Builds a map with effect and waypoint storage but no tiles; readState or loadMap must run
     * before it is drawn or queried.
     */
    public TileMap() {
        mapWidth = mapHeight = tileCount = 0;
        maxEffects = 50;
        effectTimes = new int[maxEffects];
        effectPositions = new int[maxEffects];
        effectInfo = new int[maxEffects];
        waypoints = new int[maxWaypoints];
    }

    /**
     * The resource name must be a decimal integer, since it also becomes mapId; Integer.parseInt
     * throws before anything is loaded otherwise.
     */
    public TileMap(String mapResName) {
        mapWidth = mapHeight = tileCount = 0;
        maxEffects = 50;
        effectTimes = new int[maxEffects];
        effectPositions = new int[maxEffects];
        effectInfo = new int[maxEffects];
        waypoints = new int[maxWaypoints];
        mapName = mapResName;
        mapId = Integer.parseInt(mapResName);
        // Runs before loadMap, so whatever it prepares is in place when the stream is read.
        Game.screen.prepareMapLoad();
        loadMap(mapResName);
        // For a map 160 px wide on a 240 px screen the result is (160 - 240) / 2 = -40, a negative
        // offset that puts the map in the middle; loadMap must have set mapPixelWidth first.
        viewX = (mapPixelWidth < Game.screen.viewWidth) ? ((mapPixelWidth - Screen.width) / 2) : 0;
        viewY = (mapPixelHeight < Game.screen.viewHeight) ? ((mapPixelHeight - Screen.height) / 2) : 0;
    }

    // Node coordinates are packed as x << 16 | y << 8 | next.
    private byte getNodeX(int node) {
        return (byte) ((nodeCoords[node] >> 16) & 0xFF);
    }

    /**
     * Marks the tile so expandNode skips it, packs the node at index openCount and links it into
     * the key-ordered open list; openCount must stay under 80, the node array length set in
     * allocateTileArrays.
     */
    private void addNode(int tx, int ty, int parentIdx, int linkA, int linkB, int totalCost, int extra) {
        setTileMark(tx, ty, openCount + 50);
        nodeCoords[openCount] = ((tx & 0xFF) << 16) | ((ty & 0xFF) << 8) | parentIdx & 0xFF;

        // The sort key keeps only totalCost's low 8 bits, and getNodeKey reads it back as a signed
        // byte.
        nodeLinks[openCount] = ((linkA & 0xFF) << 24) | ((linkB & 0xFF) << 16) | ((totalCost & 0xFF) << 8)
                               | extra & 0xFF;

        // insertNode runs before openCount grows because it reads openCount to tell whether the
        // list is still empty.
        insertNode(openCount, totalCost);
        openCount++;
    }

    /**
     * A result of 0 from resolveCollision means no sidestep, so the target set by the caller stays
     * in place.
     */
    private void snapEntity(BaseSprite sprite) {
        int pos = this.resolveCollision(sprite);
        if (pos != 0) {
            // resolveCollision packs the new x in the high 16 bits and the y in the low 16 bits.
            sprite.targetX = pos >> 16;
            sprite.targetY = pos & 0xFFFF;
        }
    }

    /**
     * Walks up column startX >> 4 from the start row, at most one row per row between start and
     * target, stopping under the first wall, then keeps targetY at least 4 px below the top of the
     * last open row, the same 4 px that canStepTo probes above the feet. With startY 70 (row 4),
     * targetY 50 and row 2 a wall, bestGridY ends at 3 and 50 is raised to 52. targetX is not
     * checked.
     */
    private void moveUp(BaseSprite sprite, int startX, int startY, int targetX, int targetY) {
        int gridX = startX >> 4;
        int gridY = startY >> 4;
        // Rows to scan: the rows between the start and the target.
        int moveSteps = Math.abs(gridY - (targetY >> 4)) + 1;
        int bestGridX = gridX;
        int bestGridY = gridY;
        for (int stepIdx = 0; stepIdx < moveSteps; ++stepIdx) {
            if (!isWalkable(bestGridX, bestGridY - 1)) {
                break;
            }
            --bestGridY;
        }
        int correctY = (bestGridY << 4) + 4;
        if (targetY < correctY) {
            targetY = correctY;
        }
        // A sprite that could not move at all, and is in state 1, is given the chance to slide
        // sideways around the corner via snapEntity.
        if (targetY == startY && sprite.state == 1) {
            sprite.targetX = targetX;
            sprite.targetY = targetY;
            snapEntity(sprite);
        } else {
            sprite.targetX = targetX;
            sprite.targetY = targetY;
        }
    }

    /**
     * Each entry is three bytes, high byte first, and entries come column by column, all rows of
     * column 0 before column 1. At the end of the stream read returns -1, which the mask turns
     * into 255, so such entries read as empty cells.
     */
    private void readTileIndices(DataInputStream dis, int[] targetArray) throws IOException {
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                targetArray[rowOffsets[i] + j] =
                               ((dis.read() & 0xFF) << 16) |
                               ((dis.read() & 0xFF) << 8) |
                               (dis.read() & 0xFF);
            }
        }
    }

    // Copies the wrapping back buffer to the screen in up to four pieces.
    private void blitBuffer(Graphics g) {
        int srcX = offsetX + subTileX;
        int srcY = offsetY + subTileY;
        int firstWidth = bufferWidth - srcX;
        if (firstWidth > Screen.width) {
            firstWidth = Screen.width;
        }
        int firstHeight = bufferHeight - srcY;
        if (firstHeight > Screen.height) {
            firstHeight = Screen.height;
        }
        if (firstWidth > 0 && firstHeight > 0) {
            DrawUtil.drawRegion(g, bufferImage, 0, 0, srcX, srcY, firstWidth, firstHeight);
        }
        int restHeight = Screen.height - firstHeight;
        // Bottom-left piece: the wrapped rows from the top of the buffer under the first piece.
        if (firstWidth > 0 && restHeight > 0) {
            DrawUtil.drawRegion(g, bufferImage, 0, firstHeight, srcX, 0, firstWidth, restHeight);
        }
        int restWidth = Screen.width - firstWidth;
        // Top-right piece: the wrapped columns from the left of the buffer.
        if (restWidth > 0 && firstHeight > 0) {
            DrawUtil.drawRegion(g, bufferImage, firstWidth, 0, 0, srcY, restWidth, firstHeight);
        }
        int cornerHeight = Screen.height - firstHeight;
        // Bottom-right corner, wrapped in both axes.
        if (restWidth > 0 && cornerHeight > 0) {
            DrawUtil.drawRegion(g, bufferImage, firstWidth, firstHeight, 0, 0, restWidth, cornerHeight);
        }
    }

    /**
     * The base layer goes first so the overlay is drawn over it; only the base layer paints empty
     * cells black.
     */
    private void drawTileLayers(Graphics g, int mapTileX, int mapTileY, int px, int py) {
        drawTileLayer(g, mapTileX, mapTileY, px, py, baseSheet, baseIndices);
        drawTileLayer(g, mapTileX, mapTileY, px, py, overlaySheet, overlayIndices);
    }

    /**
     * Probes two points of a sprite's footprint, which spans 5 px either side of x and 4 px above
     * its feet at y. Up probes (x-5, y-4) and (x+5, y-4), down (x-5, y) and (x+5, y), left (x-5,
     * y-4) and (x-5, y), right (x+5, y-4) and (x+5, y). Any other direction probes tile (0, 0)
     * twice.
     */
    private boolean canStepTo(int currentX, int currentY, int direction) {
        int firstX;
        int firstY;
        int secondX;
        switch (direction) {
            case 0:
                firstX = currentX - 5;
                currentY -= 4;
                secondX = firstX + 10;
                firstY = currentY;
                break;
            case 1:
                firstX = currentX - 5;
                secondX = firstX + 10;
                firstY = currentY;
                break;
            case 2:
                secondX = currentX - 5;
                firstY = currentY - 4;
                firstX = secondX;
                break;
            case 3:
                secondX = currentX + 5;
                firstY = currentY - 4;
                firstX = secondX;
                break;
            default:
                currentY = 0;
                secondX = 0;
                firstY = 0;
                firstX = 0;
                break;
        }
        // Both probe points must be on walkable tiles; the second point's y is currentY, which the
        // up case has already moved 4 px.
        return this.isWalkable(firstX >> 4, firstY >> 4) && this.isWalkable(secondX >> 4, currentY >> 4);
    }

    private byte getNodeY(int node) {
        return (byte) ((nodeCoords[node] >> 8) & 0xFF);
    }

    // Returns the sidestep position packed as x << 16 | y, or 0 when there is none.
    private int resolveCollision(BaseSprite sprite) {
        int result = 0;
        if (sprite.state == 1) {
            int x = sprite.posX;
            int y = sprite.posY;
            int tx = (x >> 4);
            int ty = (y >> 4);
            if (tx >= 1 && ty >= 1 && tx < mapWidth - 1 && ty < mapHeight - 1) {
                boolean upReachable;
                boolean downReachable;
                boolean leftReachable;
                boolean rightReachable;
                int newX;
                // Each probe point is one moveSpeed step away and is clamped to the map's pixel
                // range so it cannot go negative or past the far edge.
                int upY = y - sprite.moveSpeed;
                if (upY < 0) {
                    upY = 0;
                }
                int downY = sprite.moveSpeed + y;
                if (downY > mapPixelHeight) {
                    downY = mapPixelHeight;
                }
                int leftX = x - sprite.moveSpeed;
                if (leftX < 0) {
                    leftX = 0;
                }
                int rightX = sprite.moveSpeed + x;
                if (rightX > mapPixelWidth) {
                    rightX = mapPixelWidth;
                }
                upReachable = this.canStepTo(x, upY, 0) && GameState.getInstance().canEnter(sprite, x, upY);
                downReachable = this.canStepTo(x, downY, 1) && GameState.getInstance().canEnter(sprite, x, downY);
                leftReachable = this.canStepTo(leftX, y, 2) && GameState.getInstance().canEnter(sprite, leftX, y);
                rightReachable = this.canStepTo(rightX, y, 3) && GameState.getInstance().canEnter(sprite, rightX, y);
                switch (sprite.direction) {
                    case 0: {
                        boolean leftOpen = this.tileTypes[this.rowOffsets[tx - 1] + (ty - 1)] != TERRAIN_WALL_A;
                        boolean rightOpen = this.tileTypes[this.rowOffsets[tx + 1] + (ty - 1)] != TERRAIN_WALL_A;
                        if (leftReachable && leftOpen) {
                            newX = sprite.posX - sprite.moveSpeed;
                            result = sprite.posY;
                        } else {
                            newX = 0;
                        }
                        // When both sides are open this later check wins, so facing up or down
                        // prefers sliding right.
                        if (rightReachable && rightOpen) {
                            newX = sprite.posX + sprite.moveSpeed;
                            result = sprite.posY;
                        }
                        break;
                    }
                    case 1: {
                        boolean leftOpen = this.tileTypes[this.rowOffsets[tx - 1] + (ty + 1)] != TERRAIN_WALL_A;
                        boolean rightOpen = this.tileTypes[this.rowOffsets[tx + 1] + (ty + 1)] != TERRAIN_WALL_A;
                        if (leftReachable && leftOpen) {
                            newX = sprite.posX - sprite.moveSpeed;
                            result = sprite.posY;
                        } else {
                            newX = 0;
                        }
                        if (rightReachable && rightOpen) {
                            newX = sprite.posX + sprite.moveSpeed;
                            result = sprite.posY;
                        }
                        break;
                    }
                    case 2: {
                        boolean bottomOpen = this.tileTypes[this.rowOffsets[tx - 1] + (ty + 1)] != TERRAIN_WALL_A;
                        boolean topOpen = this.tileTypes[this.rowOffsets[tx - 1] + (ty - 1)] != TERRAIN_WALL_A;
                        if (downReachable && bottomOpen) {
                            result = sprite.posY + sprite.moveSpeed;
                            newX = sprite.posX;
                        } else {
                            newX = 0;
                        }
                        // When both sides are open this later check wins, so facing left or right
                        // prefers sliding up.
                        if (upReachable && topOpen) {
                            result = sprite.posY - sprite.moveSpeed;
                            newX = sprite.posX;
                        }
                        break;
                    }
                    case 3: {
                        boolean topOpen = this.tileTypes[this.rowOffsets[tx + 1] + (ty - 1)] != TERRAIN_WALL_A;
                        boolean bottomOpen = this.tileTypes[this.rowOffsets[tx + 1] + (ty + 1)] != TERRAIN_WALL_A;

                        if (downReachable && bottomOpen) {
                            result = sprite.posY + sprite.moveSpeed;
                            newX = sprite.posX;
                        } else {
                            newX = 0;
                        }
                        if (upReachable && topOpen) {
                            result = sprite.posY - sprite.moveSpeed;
                            newX = sprite.posX;
                        }
                        break;
                    }
                    default:
                        newX = 0;
                        break;
                }
                // The y chosen above stays in the low 16 bits; if nothing was chosen both halves
                // are 0 and the whole result is 0.
                result |= newX << 16;
            }
        }
        return result;
    }

    /**
     * Mirror of moveUp: the scan starts at the row below the start and stops at the first wall,
     * and targetY is capped at the last pixel row above that wall. With startY 40 (row 2), targetY
     * 58 and row 3 a wall, bestGridY stays 3 and 58 is lowered to 47.
     */
    private void moveDown(BaseSprite sprite, int startX, int startY, int targetX, int targetY) {
        int gridX = startX >> 4;
        int gridY = startY >> 4;
        // Rows to scan: the rows between the start and the target.
        int moveSteps = Math.abs(gridY - (targetY >> 4)) + 1;
        int bestGridX = gridX;
        int bestGridY = gridY + 1;
        for (int stepIdx = 0; stepIdx < moveSteps; ++stepIdx) {
            if (!isWalkable(bestGridX, bestGridY)) {
                break;
            }
            ++bestGridY;
        }
        int correctY = (bestGridY << 4) - 1;
        if (targetY > correctY) {
            targetY = correctY;
        }
        if (targetY == startY && sprite.state == 1) {
            sprite.targetX = targetX;
            sprite.targetY = targetY;
            snapEntity(sprite);
        } else {
            sprite.targetX = targetX;
            sprite.targetY = targetY;
        }
    }

    /**
     * Written as a short count followed by one int per waypoint, the layout readWaypoints reads
     * back.
     */
    private void writeWaypoints(DataOutputStream dos) throws IOException {
        dos.writeShort(waypointCount);
        for (int i = 0; i < waypointCount; i++) {
            dos.writeInt(waypoints[i]);
        }
    }

    /**
     * Adds an in-map, non-wall neighbour to the open list when it is unmarked or is the goal,
     * keyed only by its Manhattan distance to the goal. The goal test comes before the add, so the
     * goal tile itself becomes a node with key 0 and lands at the head of the list. The return is
     * true only when the goal was found before this call.
     */
    private boolean expandNode(int tx, int ty, int parentIdx) {
        boolean result = false;
        if (goalFound) {
            result = true;
        } else if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight
                && this.tileTypes[this.rowOffsets[tx] + ty] != TERRAIN_WALL_A) {
            if (this.getTileMark(tx, ty) == goalMark) {
                goalFound = true;
            }
            if (this.getTileMark(tx, ty) == 0 || this.getTileMark(tx, ty) == goalMark) {
                this.addNode(tx, ty, parentIdx, -1, -1, this.manhattanDistance(tx, ty), 0);
            }
        }
        return result;
    }

    /**
     * Holds the parent index written by addNode; nodes added from the start tile read back as -1.
     */
    private byte getNodeNext(int node) {
        return (byte) (nodeCoords[node] & 0xFF);
    }

    /**
     * Marks are stored as bytes, so values above 127 wrap to negatives.
     */
    private void setTileMark(int tx, int ty, int mark) {
        int idx = rowOffsets[tx] + ty;
        marks[idx] = (byte) (mark & 0xFF);
    }

    /**
     * Horizontal mirror of moveUp: the scan runs left along row startY >> 4 and targetX is kept 5
     * px right of the leftmost open column's left edge, matching canStepTo's 5 px half-width. With
     * startX 40 (column 2), targetX 30 and column 1 a wall, targetX becomes 37.
     */
    private void moveLeft(BaseSprite sprite, int startX, int startY, int targetX, int targetY) {
        int gridX = startX >> 4;
        int gridY = startY >> 4;
        int moveSteps = Math.abs(gridX - (targetX >> 4)) + 1;
        int bestGridX = gridX;
        int bestGridY = gridY;
        for (int stepIdx = 0; stepIdx < moveSteps; ++stepIdx) {
            if (!isWalkable(bestGridX - 1, bestGridY)) {
                break;
            }
            --bestGridX;
        }
        int correctX = (bestGridX << 4) + 5;
        if (targetX < correctX) {
            targetX = correctX;
        }
        if (targetX == startX && sprite.state == 1) {
            sprite.targetX = targetX;
            sprite.targetY = targetY;
            snapEntity(sprite);
        } else {
            sprite.targetX = targetX;
            sprite.targetY = targetY;
        }
    }

    /**
     * Replaces the waypoint array and, for each saved waypoint, places a marker animation at its
     * unpacked coordinates on the lower layer, so a restored map shows its waypoints again.
     */
    private void readWaypoints(DataInputStream dis) throws IOException {
        Registry reg = Registry.getInstance();
        waypoints = new int[maxWaypoints];
        waypointCount = dis.readShort();
        for (int w = 0; w < waypointCount; w++) {
            int wp = dis.readInt();
            Animation2 icon = new Animation2();
            reg.load((short) 35, icon);
            icon.sequence = 0;
            icon.posX = (wp >> 16) & 0xFFFF;
            icon.posY = wp & 0xFFFF;
            this.waypoints[w] = wp;
            icon.reset();
            Game.lowerLayer.add(icon);
        }
    }

    /**
     * Repaints the whole buffer every frame: the shifting background sheet first, then only the
     * overlay layer, with no base layer. It ignores offsetX, subTileX and lastX, so the wrapping
     * buffer state is not advanced on animated maps.
     */
    private void drawAnimatedMap(Graphics g, int mapPixelX, int mapPixelY) {
        g.setClip(Game.screen.mapClipX, 0, mapPixelWidth, mapPixelHeight);
        // The background sheet is tiled across the buffer and shifted one more pixel each frame,
        // wrapping at its width; the buffer is drawn fineX px left, so it starts at the tile.
        int startX = -((animOffset + (mapPixelX & ~0xF)) % animFrameWidth);
        // The inner loop starts at startX, at most 0, so the first copy of the sheet always covers
        // buffer x 0.
        for (int py = 0; py < bufferHeight; py += animFrameHeight) {
            for (int px = startX; px < bufferWidth; px += animFrameWidth) {
                bufferGraphics.drawImage(animSheet, px, py, 0);
            }
        }
        int mapTileX = mapPixelX >> 4;
        int mapTileY = mapPixelY >> 4;
        int px = 0;
        for (int col = 0; col < visibleCols; col++) {
            int py = 0;
            int tileX = col + mapTileX;
            if (tileX >= mapWidth) {
                break;
            }
            for (int row = 0; row < visibleRows && row + mapTileY < mapHeight; row++) {
                // Only the overlay layer is drawn, and because the array passed is not baseIndices
                // its empty cells stay transparent over the background.
                drawTileLayer(bufferGraphics, tileX, row + mapTileY, px, py, overlaySheet, overlayIndices);
                py += 16;
            }
            px += 16;
        }
        int fineX = mapPixelX & 0xF;
        int fineY = mapPixelY & 0xF;
        // The buffer is tile-aligned, so the fine pixel offset within the first tile is applied
        // when copying to the screen.
        DrawUtil.drawRegion(g, bufferImage, 0, 0, fineX, fineY, bufferWidth - fineX, bufferHeight - fineY);
        animOffset++;
        if (animOffset >= animFrameWidth) {
            animOffset = 0;
        }
        g.setColor(0);
        // The subtraction happens before the shift, so the bar is half the width the map leaves
        // free: a 240 px screen with a 160 px map gets a 40 px black bar; when the map is wider
        // the width is negative and MIDP fillRect draws nothing.
        g.fillRect(0, 0, Screen.width - mapPixelWidth >> 1, mapPixelHeight);
    }

    // Node links are packed as linkA << 24 | linkB << 16 | key << 8 | extra.
    private byte getNodeLinkA(int node) {
        // Reads as -1 when a node has no successor in the open list.
        return (byte) ((nodeLinks[node] >> 24) & 0xFF);
    }

    /**
     * Tile x goes in the high byte and y in the low byte; tile (3, 5) gives 0x0305, or 773. y must
     * be below 256 so it does not spill into x.
     */
    private static short packTile(int tx, int ty) {
        return (short) ((tx << 8) | ty);
    }

    /**
     * Mirror of moveLeft: the scan runs right from the column after the start and targetX is kept
     * 5 px left of the first blocking column. With startX 40 (column 2), targetX 50 and column 3 a
     * wall, targetX becomes 43.
     */
    private void moveRight(BaseSprite sprite, int startX, int startY, int targetX, int targetY) {
        int gridX = startX >> 4;
        int gridY = startY >> 4;
        int moveSteps = Math.abs(gridX - (targetX >> 4)) + 1;
        int bestGridX = gridX + 1;
        int bestGridY = gridY;
        for (int stepIdx = 0; stepIdx < moveSteps; ++stepIdx) {
            if (!isWalkable(bestGridX, bestGridY)) {
                break;
            }
            ++bestGridX;
        }
        int correctX = (bestGridX << 4) - 5;
        if (targetX > correctX) {
            targetX = correctX;
        }
        if (targetX == startX && sprite.state == 1) {
            sprite.targetX = targetX;
            sprite.targetY = targetY;
            snapEntity(sprite);
        } else {
            sprite.targetX = targetX;
            sprite.targetY = targetY;
        }
    }

    /**
     * Reads a short count, then per object a registry id, an animation sequence, tile x and y
     * bytes and a layer byte. Each object is anchored at the horizontal centre and bottom edge of
     * its tile, so tile (2, 3) gives (40, 64). Layer 2 goes to the lower layer, 1 to the upper and
     * 0 to the actor layer; any other value leaves the object in none.
     */
    private static void readObjects(DataInputStream dis) throws IOException {
        short totalCount = dis.readShort();
        Registry reg = Registry.getInstance();
        for (int n = 0; n < totalCount; n++) {
            Animation2 obj = new Animation2();
            reg.load(dis.readShort(), obj);
            obj.sequence = dis.readShort();
            obj.reset();
            int tileX = dis.read() & 0xFF;
            int tileY = dis.read() & 0xFF;
            obj.posX = (short) ((tileX << 4) + 8);
            obj.posY = (short) (((tileY + 1) << 4));
            switch (dis.readByte()) {
                case 2:
                    Game.lowerLayer.add(obj);
                    break;
                case 1:
                    Game.upperLayer.add(obj);
                    break;
                case 0:
                    Game.actorLayer.add(obj);
                    break;
            }
        }
    }

    /**
     * Reads as -1 when a node has no predecessor in the open list.
     */
    private byte getNodeLinkB(int node) {
        return (byte) ((nodeLinks[node] >> 16) & 0xFF);
    }

    // Redraws the whole back buffer for the given map position.
    private void scrollTo(int mapPixelX, int mapPixelY) {
        int mapTileX = mapPixelX >> 4;
        int mapTileY = mapPixelY >> 4;
        int px = 0;
        for (int col = 0; col < visibleCols; col++) {
            int tileX = col + mapTileX;
            if (tileX >= mapWidth) {
                break;
            }
            int py = 0;
            for (int row = 0; row < visibleRows && row + mapTileY < mapHeight; row++) {
                drawTileLayers(bufferGraphics, tileX, row + mapTileY, px, py);
                py += 16;
            }
            px += 16;
        }
        subTileX = mapPixelX - (mapTileX << 4);
        subTileY = mapPixelY - (mapTileY << 4);
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Keys come back as signed bytes, so stored keys from 128 to 255 read as negative.
     */
    private byte getNodeKey(int node) {
        return (byte) ((nodeLinks[node] >> 8) & 0xFF);
    }

    /**
     * scrollTiles shifts along one axis by at most one tile, so every other change falls back to a
     * full scrollTo: the first paint after loadMap, diagonal moves, and jumps over 16 px. A camera
     * move from (100, 50) to (104, 50) scrolls; one to (130, 50) redraws; no move does nothing.
     */
    private void updateBuffer(int mapPixelX, int mapPixelY) {
        if (!started) {
            scrollTo(mapPixelX, mapPixelY);
            started = true;
        } else {
            int dx = Math.abs(mapPixelX - lastX);
            int dy = Math.abs(mapPixelY - lastY);
            if (dx != 0 && dy != 0) {
                scrollTo(mapPixelX, mapPixelY);
            } else if (dx <= 16 && dy <= 16) {
                if (dx != 0 || dy != 0) {
                    scrollTiles(mapPixelX, mapPixelY);
                }
            } else {
                scrollTo(mapPixelX, mapPixelY);
            }
        }
    }

    private byte getTileMark(int tx, int ty) {
        int idx = rowOffsets[tx] + ty;
        return marks[idx];
    }

    /**
     * From tile (2, 3) to a goal at (5, 1) this gives 3 + 2 = 5.
     */
    private int manhattanDistance(int currentX, int currentY) {
        return Math.abs(currentX - targetX) + Math.abs(currentY - targetY);
    }

    // Inserts a node into the open list kept sorted by key.
    private void insertNode(int index, int key) {
        int insertPos = 0;
        if (openHead != 0 || openCount != openHead) {
            boolean tailInsert;
            int prevIndex = openHead;
            int prevKey = getNodeKey(prevIndex);
            // A key no larger than the head's makes the new node the new head, so a key tied with
            // the head goes in front of it.
            if (prevKey < key) {
                while (true) {
                    // The walk stops only at a strictly larger key, so below the head, equal keys
                    // queue behind the nodes already holding them.
                    if (prevKey > key) {
                        tailInsert = false;
                        break;
                    }
                    int nextIndex = getNodeLinkA(prevIndex);
                    if (nextIndex < 0) {
                        tailInsert = true;
                        break;
                    }
                    prevKey = getNodeKey(nextIndex);
                    prevIndex = nextIndex;
                }
                if (!tailInsert) {
                    // insertPos is the node before prevIndex when that link checks out, and 0
                    // otherwise.
                    if (getNodeLinkB(prevIndex) != -1 && getNodeLinkA(getNodeLinkB(prevIndex)) != -1) {
                        insertPos = getNodeLinkB(prevIndex);
                    }
                }

                // No larger key was found, so the new node is appended after the last node.
                if (tailInsert) {
                    insertPos = prevIndex;
                }

                // Splices the new node between insertPos and, unless it is a tail insert,
                // prevIndex.
                setLinkA(insertPos, index);
                setLinkB(index, insertPos);
                if (!tailInsert) {
                    setLinkB(prevIndex, index);
                    setLinkA(index, prevIndex);
                }
                if (!tailInsert && prevIndex == openHead) {
                    openHead = index;
                }
                return;
            }
            // Head insert: the old head becomes the new node's successor.
            setLinkA(index, prevIndex);
            setLinkB(prevIndex, index);
            openHead = index;
        }
    }

    /**
     * Clears the top byte and writes the new value's low 8 bits, leaving linkB, key and extra as
     * they were; -1 is stored as 0xFF.
     */
    private void setLinkA(int index, int value) {
        nodeLinks[index] &= 0xFFFFFF;
        nodeLinks[index] |= (value & 0xFF) << 24;
    }

    /**
     * Same as setLinkA for bits 16-23, keeping linkA, key and extra.
     */
    private void setLinkB(int node, int link) {
        nodeLinks[node] &= 0xFF00FFFF;
        nodeLinks[node] |= (link & 0xFF) << 16;
    }

    /**
     * Picks a step without searching: the monster keeps its current direction while that still
     * closes the gap on either axis, otherwise it turns horizontal when x differs and vertical
     * only when x already matches. Facing down at (2, 2) with the target at (5, 6) keeps down;
     * facing left there turns right. Equal tiles give DIR_IDLE unless the monster's direction is
     * already DIR_IDLE.
     */
    public int computeDirection(Monster m, int curTileX, int curTileY, int tgtTileX, int tgtTileY) {
        int moveX = DIR_IDLE, moveY = DIR_IDLE;
        if (curTileX != tgtTileX) {
            if (curTileX < tgtTileX) {
                moveX = DIR_RIGHT;
            } else {
                moveX = DIR_LEFT;
            }
        }
        if (curTileY != tgtTileY) {
            if (curTileY < tgtTileY) {
                moveY = DIR_DOWN;
            } else {
                moveY = DIR_UP;
            }
        }
        int dir;
        if (m.direction == moveX || m.direction == moveY) {
            dir = m.direction;
        } else if (moveX == DIR_IDLE) {
            dir = moveY == DIR_IDLE ? DIR_IDLE : moveY;
        } else if (moveY == DIR_IDLE) {
            dir = moveX;
        } else {
            dir = m.direction == moveX ? m.direction : moveX;
        }
        return dir;
    }

    /**
     * Returns the direction of the monster's first step toward the end tile, all arguments being
     * tile coordinates. Round 0 adds the start tile's open neighbours; each later round pops the
     * head node, the open node closest to the goal, and adds its neighbours. The loop stops after
     * maxWaypoints rounds or once the goal is reached. Since the goal node has key 0 it ends up at
     * the head, and otherwise the head is the closest node found.
     */
    public int findPath(Monster sprite, int startX, int startY, int endX, int endY, boolean forceDirect) {
        if (startX == endX && endY == startY) {
            return DIR_IDLE;
        }
        if (forceDirect) {
            return computeDirection(sprite, startX, startY, endX, endY);
        }
        targetX = endX;
        targetY = endY;
        // The goal is marked before the start so expandNode can recognise it, and the start mark
        // keeps the start tile from being re-added.
        setTileMark(endX, endY, goalMark);
        setTileMark(startX, startY, startMark);
        goalFound = false;
        int cx = startX, cy = startY;
        int iter = 0;
        while (iter < maxWaypoints && !goalFound) {
            int parent;
            if (iter == 0) {
                parent = -1;
            } else {
                parent = openHead;
                int nextHead = getNodeLinkA(openHead);
                cx = getNodeX(openHead);
                cy = getNodeY(openHead);
                // The popped node is unlinked from both sides, and its successor, if any, becomes
                // the head with no predecessor.
                setLinkB(openHead, -1);
                setLinkA(openHead, -1);
                if (nextHead >= 0) {
                    setLinkB(nextHead, -1);
                    openHead = nextHead;
                } else {
                    openHead = 0;
                }
            }
            this.expandNode(cx, cy - 1, parent);
            this.expandNode(cx, cy + 1, parent);
            this.expandNode(cx - 1, cy, parent);
            this.expandNode(cx + 1, cy, parent);
            iter++;
        }
        int nx = 0, ny = 0, navCount = 0;
        // Follows parent bytes back from the head; the walk ends at a node whose parent is -1, a
        // neighbour of the start, so nx and ny end as the first step.
        for (int node = openHead; node != -1; node = getNodeNext(node)) {
            nx = getNodeX(node);
            ny = getNodeY(node);
            navCount++;
        }
        // Marks are cleared before returning because the marks array persists between searches and
        // expandNode only adds tiles whose mark is 0.
        setTileMark(startX, startY, 0);
        setTileMark(endX, endY, 0);
        for (int i = 0, n1 = nodeLinks.length; i < n1; i++) {
            // Covers all 80 node slots, used or not; untouched slots hold 0 and clear tile (0, 0).
            setTileMark(getNodeX(i), getNodeY(i), 0);
        }
        openHead = 0;
        openCount = 0;
        // The x difference is tested before y, so from (4, 4) a first step at (3, 4) gives
        // DIR_LEFT; a first step found at tile (0, 0) reads as no step and returns DIR_IDLE.
        return nx == 0 && ny == 0 ? DIR_IDLE : startX > nx ? DIR_LEFT : startX < nx ? DIR_RIGHT : startY > ny ? DIR_UP
                : startY < ny ? DIR_DOWN : DIR_IDLE;
    }

    /**
     * Converts the pixel position to its tile, so any pixel inside a tile finds the object that
     * setObject stored there.
     */
    public ScriptPlayer getObjectAt(int pixelX, int pixelY) {
        short key = packTile(pixelX >> 4, pixelY >> 4);
        return (ScriptPlayer) this.objects.get(key);
    }

    /**
     * Hands both tile sheets back to Assets and drops the index arrays; the tile types and the
     * search arrays remain.
     */
    void releaseImages() {
        Assets.getInstance().release(baseSheet);
        Assets.getInstance().release(overlaySheet);
        baseSheet = null;
        baseIndices = null;
        overlaySheet = null;
        overlayIndices = null;
    }

    /**
     * Sets sprite.targetX/targetY for a move from the old to the new pixel position and
     * reschedules the sprite on a layer chosen by the two flags. Nothing happens when the new
     * position's tile is outside the map. A mounted sprite is only kept inside its mount's bounds;
     * any other sprite is clamped against walls along the travel direction by moveUp, moveDown,
     * moveLeft or moveRight.
     */
    public void moveEntity(BaseSprite sprite, int dir, int oldPixelX, int oldPixelY, int newPixelX, int newPixelY,
                           boolean skipCollision, boolean wrapWorld) {
        int tileX = newPixelX >> 4;
        int tileY = newPixelY >> 4;
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            Rect bounds = new Rect();
            if (sprite.isMounted()) {
                BaseSprite refSprite = sprite.mount;
                refSprite.getBounds(bounds);
                bounds.offset(refSprite.posX, refSprite.posY);
                // Each axis is clamped separately into the mount's bounds, which getBounds gives
                // relative to the mount and offset moves to map pixels; an empty rectangle leaves
                // the position as passed.
                if (!bounds.isEmpty() && !bounds.contains(newPixelX, newPixelY)) {
                    if (newPixelX < bounds.left) {
                        newPixelX = bounds.left;
                    }
                    if (newPixelX > bounds.right) {
                        newPixelX = bounds.right;
                    }
                    if (newPixelY > bounds.bottom) {
                        newPixelY = bounds.bottom;
                    }
                    if (newPixelY < bounds.top) {
                        newPixelY = bounds.top;
                    }
                }
                if (skipCollision) {
                    Game.upperLayer.reschedule(sprite, newPixelX, newPixelY);
                } else if (wrapWorld) {
                    Game.lowerLayer.reschedule(sprite, newPixelX, newPixelY);
                } else {
                    Game.actorLayer.reschedule(sprite, newPixelX, newPixelY);
                }
            } else {
                // A negative speed moves the sprite against its facing, so the direction is
                // reversed to make the wall scan run along the actual travel.
                if (sprite.moveSpeed < 0) {
                    switch (dir) {
                        case 0:
                            dir = 1;
                            break;
                        case 1:
                            dir = 0;
                            break;
                        case 2:
                            dir = 3;
                            break;
                        case 3:
                            dir = 2;
                            break;
                        default:
                            break;
                    }
                }
                switch (dir) {
                    case 0:
                        moveUp(sprite, oldPixelX, oldPixelY, newPixelX, newPixelY);
                        break;
                    case 1:
                        moveDown(sprite, oldPixelX, oldPixelY, newPixelX, newPixelY);
                        break;
                    case 2:
                        moveLeft(sprite, oldPixelX, oldPixelY, newPixelX, newPixelY);
                        break;
                    case 3:
                        moveRight(sprite, oldPixelX, oldPixelY, newPixelX, newPixelY);
                        break;
                    default:
                        break;
                }
                int finalX = sprite.targetX;
                int finalY = sprite.targetY;
                // The type is read at the clamped position, which the direction handlers keep
                // inside walkable tiles on their own axis.
                byte landType = tileTypes[rowOffsets[finalX >> 4] + (finalY >> 4)];
                if (landType == TERRAIN_GRASS_B
                        && (sprite.lastMoveTime == 0L || GameCanvas.lastUpdateTime - sprite.lastMoveTime > 500L)) {
                    sprite.lastMoveTime = GameCanvas.lastUpdateTime;
                    Game.screen.recordFootprint(finalX, finalY);
                }
                if (skipCollision) {
                    Game.upperLayer.reschedule(sprite, finalX, finalY);
                } else if (wrapWorld) {
                    Game.lowerLayer.reschedule(sprite, finalX, finalY);
                } else {
                    Game.actorLayer.reschedule(sprite, finalX, finalY);
                }
            }
        }
    }

    /**
     * Stored under packTile of the tile, so getObjectAt finds it from any pixel in that tile.
     */
    public void setObject(ScriptPlayer obj, int tileX, int tileY) {
        short key = packTile(tileX, tileY);
        this.objects.put(key, obj);
    }

    public void readTileData(DataInputStream dis) throws IOException {
        // The array is sized by tileCount, set in loadMap. entryCount counts only the typed
        // entries in the stream; tiles not listed stay type 0.
        tileTypes = new byte[tileCount];
        // Each entry is three unsigned bytes: tile x, tile y and the type; a tile listed twice
        // keeps the later type.
        short entryCount = dis.readShort();
        // Water tiles are collected here, at most one per entry, and then copied into an exactly
        // sized array.
        int[] specialTilesTemp = new int[entryCount];
        int cnt = 0;
        for (int i = 0; i < entryCount; i++) {
            int mx = dis.read() & 0xFF;
            int my = dis.read() & 0xFF;
            int offset = rowOffsets[mx] + my;
            tileTypes[offset] = (byte) (dis.read() & 0xFF);
            if (tileTypes[offset] == TERRAIN_WATER) {
                // A tile listed twice as water is collected twice.
                specialTilesTemp[cnt] = mx << 16 | my;
                cnt++;
            }
        }
        specialTiles = new int[cnt];
        System.arraycopy(specialTilesTemp, 0, specialTiles, 0, cnt);
    }

    /**
     * Writes the map name, the id as a short, each object's tile key with its script name, then
     * the waypoints; readState reads the same fields in the same order.
     */
    public void saveState(DataOutputStream dos) throws IOException {
        dos.writeUTF(mapName);
        dos.writeShort(mapId);
        int count = objects.size();
        dos.writeShort(count);
        for (int n = 0; n < count; n++) {
            dos.writeShort(objects.keyAt(n));
            dos.writeUTF(((ScriptPlayer) objects.elementAt(n)).scriptName);
        }
        writeWaypoints(dos);
    }

    /**
     * Reads, in order: a UTF string and a byte that are skipped, width and height bytes, the base
     * sheet id and indices, the overlay sheet id and indices, the placed objects, the tile types,
     * another skipped byte and the animated flag. It then sets up the shared buffer if needed,
     * clears it, resets the scroll state and allocates the search arrays. Any exception is
     * swallowed, so a short or missing resource leaves the fields read so far and skips every
     * later step, allocateTileArrays included.
     */
    public void loadMap(String mapResName) {
        try {
            DataInputStream dis = DrawUtil.openStream("/map/" + mapResName);
            dis.readUTF();
            dis.read();
            mapWidth = dis.read() & 0xFF;
            mapHeight = dis.read() & 0xFF;
            // Built before anything that indexes tiles, since readTileIndices, readTileData and
            // every tile lookup go through it.
            rowOffsets = new short[mapWidth];
            for (int i = 0; i < mapWidth; i++) {
                this.rowOffsets[i] = (short) (i * mapHeight);
            }
            tileCount = mapWidth * mapHeight;
            mapPixelWidth = mapWidth << 4;
            mapPixelHeight = mapHeight << 4;
            short baseTileSheetId = dis.readShort();
            Assets res = Assets.getInstance();
            this.baseSheet = res.loadImage(baseTileSheetId);
            this.baseIndices = new int[tileCount];
            readTileIndices(dis, this.baseIndices);
            this.overlaySheet = res.loadImage(dis.readShort());
            this.overlayIndices = new int[tileCount];
            readTileIndices(dis, this.overlayIndices);
            readObjects(dis);
            readTileData(dis);
            this.objects = new IndexedList(20);
            dis.read();
            // The resource id released here is the one loaded as the animation sheet below when
            // the map is animated.
            res.release((short) 4);
            this.animated = dis.readBoolean();
            if (this.animated) {
                this.animSheet = res.loadImage((short) 4);
                animFrameWidth = animSheet.getWidth();
                animFrameHeight = animSheet.getHeight();
            } else {
                res.release(animSheet);
                animSheet = null;
            }
            try {
                dis.close();
            } catch (Exception e) {
            }
            if (TileMap.bufferImage == null) {
                // Screen size in tiles rounded up, plus one extra in each direction so a view that
                // starts part-way into a tile still fits. A 240 by 320 screen gives 16 columns and
                // 21 rows, a 256 by 336 buffer.
                visibleCols = Screen.width >> 4;
                if (visibleCols << 4 < Screen.width) {
                    visibleCols++;
                }
                visibleRows = Screen.height >> 4;
                if (visibleRows << 4 < Screen.height) {
                    visibleRows++;
                }
                visibleRows++;
                visibleCols++;
                bufferWidth = visibleCols << 4;
                bufferHeight = visibleRows << 4;
                TileMap.bufferImage = Image.createImage(bufferWidth, bufferHeight);
                TileMap.bufferGraphics = TileMap.bufferImage.getGraphics();
            }
            // Cleared to black on every load so pixels left from the previous map never show in
            // areas scrollTo skips.
            TileMap.bufferGraphics.setColor(0);
            TileMap.bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            TileMap.started = false;
            offsetX = 0;
            offsetY = 0;
            allocateTileArrays();
        } catch (Exception e) {
        }
    }

    /**
     * Draws every live pickup effect and advances it one frame, then pays out effects that have
     * reached the hero, oldest first. While currentFrame is below totalFrames the icon flies off
     * with its drift; at totalFrames it stays put; past that it moves half the remaining distance
     * toward the hero each frame until it is close enough to be collected.
     */
    public void drawEffects(Graphics g, int shiftX, int shiftY) {
        if (this.effectCount != 0) {
            Hero hero = Game.hero;
            GameScreen2 gs = Game.screen;
            int i = this.effectHead;
            for (int maxIdx = this.effectHead + this.effectCount; i < maxIdx; ++i) {
                int slot = i % this.maxEffects;
                // srcX and srcY are used directly as pixel coordinates in Frame.image, so they
                // range from 0 to 255.
                int srcX = this.effectTimes[slot] >> 24 & 0xFF;
                int srcY = this.effectTimes[slot] >> 16 & 0xFF;
                int totalFrames = this.effectTimes[slot] >> 8 & 0xFF;
                int currentFrame = this.effectTimes[slot] & 0xFF;
                int curX = this.effectPositions[slot] >> 16 & 0xFFFF;
                int curY = this.effectPositions[slot] & 0xFFFF;
                byte driftX = (byte) (this.effectInfo[slot] >> 8 & 0xFF);
                byte driftY = (byte) (this.effectInfo[slot] & 0xFF);

                DrawUtil.drawRegion(g, Frame.image, curX - shiftX, curY - shiftY, srcX, srcY, 16, 16);

                if (currentFrame < totalFrames) {
                    this.effectPositions[slot] = 0;
                    this.effectTimes[slot] = 0;
                    // Each flying frame moves the icon by its drift, with y also moved by 8 px per
                    // elapsed frame plus 4, so a negative driftY rises first and then falls.
                    this.effectPositions[slot] = ((curX + driftX) << 16) | ((curY + driftY) + (currentFrame << 3) + 4);
                } else {
                    if (currentFrame > totalFrames) {
                        // The 8 px taken off the hero's x aligns the 16 px icon's centre with the
                        // hero's position.
                        curX += (hero.posX - curX - 8) >> 1;
                        curY += (hero.posY - curY) >> 1;
                        this.effectPositions[slot] = 0;
                        this.effectPositions[slot] = (curX << 16) | curY;
                        // Inside 11 px horizontally and 6 px vertically the effect counts as
                        // collected: the frame jumps 20 past totalFrames and the increment below
                        // takes it past the drain threshold.
                        if (Math.abs(hero.posX - curX) < 11 && Math.abs((hero.posY - curY)) < 6) {
                            currentFrame = totalFrames + 20;
                        }
                    }
                    gs.mapEffect.posX = curX + 8;
                    gs.mapEffect.posY = curY + 16;
                    gs.mapEffect.drawSprite(g, shiftX, shiftY);
                    gs.mapEffect.advanceTick();
                    if (gs.mapEffect.isLastFrame()) {
                        gs.mapEffect.reset();
                    }
                }
                currentFrame++;
                // Repacked with currentFrame masked to 8 bits, keeping the icon coordinates and
                // frame count.
                this.effectTimes[slot] = srcX << 24 | srcY << 16 | totalFrames << 8 | currentFrame & 0xFF;
            }
            int firstAddTime = this.effectTimes[this.effectHead];
            StringTable st = StringTable.getInstance();
            Frame effectFrame;
            Item rewardItem = null;
            // Only the oldest effect is tested, so a collected effect behind an uncollected one
            // waits its turn; consumed slots are zeroed, so once the ring empties the head reads 0
            // and the loop stops.
            while ((firstAddTime & 0xFF) > (firstAddTime >> 8 & 0xFF) + 20) {
                int fid = (short) (this.effectInfo[this.effectHead] >> 16 & 0xFFFF);
                // Ids above 1000 add id - 1000 to the hero's money instead of naming a frame.
                if (fid > 1000) {
                    Game.hero.money += fid - 1000;
                    StringBuffer sb = new StringBuffer();
                    st.appendTo((short) 24, sb);
                    st.appendTo((short) 83, sb);
                    int moneyGained = fid - 1000;
                    gs.addChatLine(sb.append(moneyGained).toString().toCharArray());
                } else {
                    effectFrame = Game.getFrame((short) fid);
                    StringBuffer sb = new StringBuffer();
                    st.appendTo((short) 24, sb);
                    sb.append(effectFrame.name);
                    // Items marked as used on gain are applied at once through the shared
                    // Item.EMPTY and a fixed note is appended to the message; any other item goes
                    // into the hero's inventory.
                    if (Item.isUsedOnGain((short) fid)) {
                        Item.EMPTY.template = effectFrame;
                        Item.EMPTY.use();
                        sb.append(", 已自动使用");
                    } else {
                        hero.addItem((short) fid);
                        // Only the last non-stackable item gained in this pass is kept for the
                        // confirmation box below.
                        if (!Item.isStackableType(effectFrame.type)) {
                            rewardItem = hero.getItem(effectFrame.id);
                        }
                        if (fid == 124) {
                            gs.buttonOrder[0] = 1;
                            gs.buttonOrder[1] = 2;
                            gs.buttonOrder[2] = 3;
                        }
                        Game.screen.updateMenus();
                        MissionManager.getInstance().tick();
                    }
                    gs.addChatLine(sb.toString().toCharArray());
                }
                this.effectTimes[this.effectHead] = 0;
                this.effectHead++;
                if (this.effectHead >= this.maxEffects) {
                    this.effectHead = 0;
                }
                firstAddTime = this.effectTimes[this.effectHead];
                --this.effectCount;
            }
            if (rewardItem != null) {
                StringBuffer sb = new StringBuffer();
                st.appendTo((short) 24, sb);
                sb.append(rewardItem.template.name);
                st.appendTo((short) 114, sb);
                sb.append(rewardItem.template.description);
                gs.selectedItemId = rewardItem.getTemplateId();
                gs.messageBox.counter = 115;
                gs.messageBox.showConfirm(sb.toString().toCharArray());
            } else {
                // With no confirmation to show, a waiting script is called back once the last
                // effect has been paid out.
                if (this.effectCount == 0 && Game.screen.waitingScript != null) {
                    Game.screen.waitingScript.onCallback(0, 0, null);
                }
            }
        }
    }

    /**
     * Draws one tile of one layer at buffer position (px, py) and ignores tiles outside the map.
     * Exceptions from drawing are swallowed, so an entry that points outside its sheet leaves that
     * cell as it was.
     */
    public void drawTileLayer(Graphics g, int mapTileX, int mapTileY, int px, int py, Image sheet, int[] mapIndices) {
        if (mapTileX >= 0 && mapTileY >= 0 && mapTileX < mapWidth && mapTileY < mapHeight) {
            try {
                // Each entry is sheetGridX << 16 | sheetGridY << 8 | the transform for drawRegion. A
                // value of 255 in either sheet coordinate marks an empty cell, which the base
                // layer paints black and the overlay leaves unchanged.
                int idx = mapIndices[rowOffsets[mapTileX] + mapTileY];
                int sheetGridX = (idx >> 16) & 0xFF;
                int sheetGridY = (idx >> 8) & 0xFF;
                if (sheetGridX != 255 && sheetGridY != 255) {
                    // The low byte is passed through as the drawRegion transform, and anchor 20 is
                    // MIDP's TOP | LEFT.
                    DrawUtil.drawRegion(g, sheet, sheetGridX << 4, sheetGridY << 4, 16, 16,
                            idx & 0xFF, px, py, 20);
                    // The clip is reset to the whole buffer after each tile.
                    g.setClip(0, 0, bufferWidth, bufferHeight);
                } else if (mapIndices == baseIndices) {
                    g.setColor(0);
                    g.fillRect(px, py, 16, 16);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Queues a pickup effect in the next free ring slot; when maxEffects are already live the call
     * does nothing. With effectHead 48 and effectCount 5 the slot is (48 + 5) % 50 = 3. iconX and
     * iconY must fit in 8 bits and x and y in 16.
     */
    public void addEffect(short itemId, int x, int y, int iconX, int iconY) {
        if (effectCount < maxEffects) {
            int frames = Game.random(4, 6);
            byte driftX = (byte) Game.random(-8, 8);
            byte driftY = (byte) Game.random(-20, -20);
            int slot = (effectHead + effectCount) % maxEffects;
            effectTimes[slot] = 0;
            effectPositions[slot] = 0;
            effectInfo[slot] = 0;
            effectTimes[slot] = frames << 8 | (iconX << 24 | iconY << 16);
            effectPositions[slot] = x << 16 | y;
            // The drifts are masked to bytes here so drawEffects can sign-extend them again with a
            // byte cast.
            effectInfo[slot] = ((driftX & 0xFF) << 8 | driftY & 0xFF) & 0xFFFF | itemId << 16;
            effectCount++;
        }
    }

    public void addWaypoint(short x, short y, byte type) {
        waypoints[waypointCount] = (x << 16) | y;
        waypointCount++;
    }

    /**
     * The buffer is static, so this drops it for every map, and the next loadMap creates a new
     * one.
     */
    void releaseBuffer() {
        bufferImage = null;
    }

    // Scrolls the wrapping back buffer by at most one tile, redrawing the newly exposed row or column.
    public void scrollTiles(int dstPixelX, int dstPixelY) {
        int dstTileX = dstPixelX >> 4;
        int dstTileY = dstPixelY >> 4;
        // The screen width is added before the shift, making this the tile column just past the
        // view's right edge.
        int rightEdge = Screen.width + dstPixelX >> 4;
        int bottomEdge = Screen.height + dstPixelY >> 4;
        if (dstPixelX > this.lastX) {
            int pixelDx = dstPixelX - this.lastX;
            if (subTileX + pixelDx + Screen.width <= bufferWidth) {
                subTileX += pixelDx;
            } else {
                int nextOffsetX = this.offsetX + 16;
                int newOffsetX = nextOffsetX >= bufferWidth ? nextOffsetX - bufferWidth : nextOffsetX;
                // The leftmost buffer column, just scrolled past, is reused for the new right-hand
                // column.
                int bufferRefX = this.offsetX;
                int subRows = subTileY >> 4;
                int wrapRows = this.offsetY >> 4;
                int drawY = 0;
                // Buffer rows are wrapped as well: rows from 0 up to offsetY hold the map rows
                // after the last row that starts at offsetY, so they get map rows visibleRows
                // further down than the rows below them.
                int wrappedStart = dstTileY - subRows + visibleRows - wrapRows;
                for (int r = 0; r < wrapRows; r++) {
                    this.drawTileLayers(bufferGraphics, rightEdge, r + wrappedStart, bufferRefX, drawY);
                    drawY += 16;
                }
                int restRows = visibleRows - wrapRows;
                int restStart = dstTileY - subRows;
                for (int r = 0; r < restRows; r++) {
                    this.drawTileLayers(bufferGraphics, rightEdge, r + restStart, bufferRefX, drawY);
                    drawY += 16;
                }
                subTileX = subTileX + pixelDx - 16;
                this.offsetX = newOffsetX;
            }
        } else if (dstPixelX < this.lastX) {
            int pixelDx = this.lastX - dstPixelX;
            if (subTileX - pixelDx >= 0) {
                subTileX -= pixelDx;
            } else {
                // Moving left, the ring origin steps back one column, wrapping to the buffer's
                // end, and that column receives the new leftmost map column dstTileX.
                int newOffsetX = this.offsetX - 16;
                if (newOffsetX < 0) {
                    newOffsetX += bufferWidth;
                }
                int subRows = subTileY >> 4;
                int wrapRows = this.offsetY >> 4;
                int drawY = 0;
                int wrappedStart = dstTileY - subRows + visibleRows - wrapRows;
                for (int r = 0; r < wrapRows; r++) {
                    this.drawTileLayers(bufferGraphics, dstTileX, r + wrappedStart, newOffsetX, drawY);
                    drawY += 16;
                }
                int restRows = visibleRows - wrapRows;
                int restStart = dstTileY - subRows;
                for (int r = 0; r < restRows && r + restStart < this.mapHeight; r++) {
                    this.drawTileLayers(bufferGraphics, dstTileX, r + restStart, newOffsetX, drawY);
                    drawY += 16;
                }
                subTileX = subTileX - pixelDx + 16;
                this.offsetX = newOffsetX;
            }
        } else if (dstPixelY < this.lastY) {
            int pixelDy = this.lastY - dstPixelY;
            if (subTileY - pixelDy >= 0) {
                subTileY -= pixelDy;
            } else {
                // Moving up, the origin steps back one row, wrapping if needed, and that row
                // receives map row dstTileY; the columns are split the same way the rows are for
                // horizontal scrolling.
                int newOffsetY = this.offsetY - 16;
                if (newOffsetY < 0) {
                    newOffsetY += bufferHeight;
                }
                int subCols = subTileX >> 4;
                int wrapCols = this.offsetX >> 4;
                int drawX = 0;
                int wrappedStart = dstTileX - subCols + visibleCols - wrapCols;
                for (int c = 0; c < wrapCols; c++) {
                    this.drawTileLayers(bufferGraphics, c + wrappedStart, dstTileY, drawX, newOffsetY);
                    drawX += 16;
                }
                int restCols = visibleCols - wrapCols;
                int restStart = dstTileX - subCols;
                for (int c = 0; c < restCols; c++) {
                    this.drawTileLayers(bufferGraphics, c + restStart, dstTileY, drawX, newOffsetY);
                    drawX += 16;
                }
                subTileY = subTileY - pixelDy + 16;
                offsetY = newOffsetY;
            }
        } else if (dstPixelY > this.lastY) {
            int pixelDy = dstPixelY - this.lastY;
            if (subTileY + pixelDy + Screen.height <= bufferHeight) {
                subTileY += pixelDy;
            } else {
                // Moving down, the top buffer row, just scrolled past, is reused for bottomEdge,
                // the map row just below the view.
                int nextOffsetY = this.offsetY + 16;
                int newOffsetY = nextOffsetY >= bufferHeight ? nextOffsetY - bufferHeight : nextOffsetY;
                int bufferRefY = this.offsetY;
                int subCols = subTileX >> 4;
                int wrapCols = this.offsetX >> 4;
                int drawX = 0;
                int wrappedStart = dstTileX - subCols + visibleCols - wrapCols;
                for (int c = 0; c < wrapCols; c++) {
                    this.drawTileLayers(bufferGraphics, c + wrappedStart, bottomEdge, drawX, bufferRefY);
                    drawX += 16;
                }
                int restCols = visibleCols - wrapCols;
                int restStart = dstTileX - subCols;
                for (int c = 0; c < restCols; c++) {
                    this.drawTileLayers(bufferGraphics, c + restStart, bottomEdge, drawX, bufferRefY);
                    drawX += 16;
                }
                subTileY = subTileY + pixelDy - 16;
                offsetY = newOffsetY;
            }
        }
    }

    /**
     * Reloads the map named in the save, so loadMap's effects apply, then rebuilds the objects and
     * waypoints in saveState's order. Tiles saved with the same script name share one ScriptPlayer
     * again through the cache.
     */
    public void readState(DataInputStream dis) throws IOException {
        this.mapName = dis.readUTF();
        this.mapId = dis.readShort();
        this.loadMap(this.mapName);
        this.objects.clear();
        Hashtable cache = new Hashtable();
        short eventCount = dis.readShort();
        for (int i = 0; i < eventCount; i++) {
            short tileKey = dis.readShort();
            String scriptName = dis.readUTF();
            ScriptPlayer sp = (ScriptPlayer) cache.get(scriptName);
            if (sp == null) {
                sp = new ScriptPlayer(scriptName);
                cache.put(scriptName, sp);
            }
            this.objects.put(tileKey, sp);
        }
        readWaypoints(dis);
    }

    /**
     * Camera coordinates are map pixels of the view's top-left corner; lastX and lastY are updated
     * only after a buffered paint, so the next updateBuffer measures from the frame just drawn.
     */
    public void paint(Graphics g, int cameraX, int cameraY) {
        if (animated) {
            drawAnimatedMap(g, cameraX, cameraY);
        } else {
            updateBuffer(cameraX, cameraY);
            blitBuffer(g);
            this.lastX = cameraX;
            this.lastY = cameraY;
        }
    }

    /**
     * Releases the shared buffer too, so the next map loaded rebuilds it.
     */
    void dispose() {
        releaseImages();
        releaseBuffer();
    }

    /**
     * Tiles outside the map count as not walkable, so scans stop at the edges.
     */
    public boolean isWalkable(int checkX, int checkY) {
        return checkX >= 0 && checkY >= 0 && checkX < mapWidth && checkY < mapHeight
                && tileTypes[rowOffsets[checkX] + checkY] != TERRAIN_WALL_A;
    }

    /**
     * Tile types from 11 up encode a facing: the hero must stand on a tile whose type is 11 plus
     * his direction, so type 12 matches only when he faces down (1).
     */
    boolean isFacingSpecialTile() {
        boolean facingSpecial = false;
        int heroTileX = (Game.hero.posX >> 4);
        int heroTileY = (Game.hero.posY >> 4);
        int heroDir = Game.hero.direction;
        if (heroTileX >= 0 && heroTileY >= 0 && heroTileX < mapWidth && heroTileY < mapHeight
                && tileTypes[rowOffsets[heroTileX] + heroTileY] >= 11) {
            heroDir += 11;
            if (heroDir == tileTypes[rowOffsets[heroTileX] + heroTileY]) {
                facingSpecial = true;
            }
        }
        return facingSpecial;
    }

    /**
     * Same scheme with base 5: type 7, for instance, matches only when the hero stands on it
     * facing left (2).
     */
    public boolean isFacingTrigger() {
        boolean facingTrigger = false;
        int heroTileX = (Game.hero.posX >> 4);
        int heroTileY = (Game.hero.posY >> 4);
        int heroDir = Game.hero.direction;
        if (heroTileX >= 0 && heroTileY >= 0 && heroTileX < mapWidth && heroTileY < mapHeight
                && tileTypes[rowOffsets[heroTileX] + heroTileY] >= 5) {
            heroDir += 5;
            if (heroDir == tileTypes[rowOffsets[heroTileX] + heroTileY]) {
                facingTrigger = true;
            }
        }
        return facingTrigger;
    }

    // Returns the tile one step past the walls in front of the hero, packed as x << 16 | y.
    public int findNextFreeTile() {
        int targetTileX = (Game.hero.posX >> 4);
        int targetTileY = (Game.hero.posY >> 4);
        int dir = Game.hero.direction;
        do {
            if (dir == DIR_UP) {
                targetTileY--;
            }
            if (dir == DIR_DOWN) {
                targetTileY++;
            }
            if (dir == DIR_LEFT) {
                targetTileX--;
            }
            if (dir == DIR_RIGHT) {
                targetTileX++;
            }
        } while (targetTileX >= 0 && targetTileY >= 0 && targetTileX < mapWidth && targetTileY < mapHeight
                && tileTypes[rowOffsets[targetTileX] + targetTileY] == TERRAIN_WALL_A);
        switch (dir) {
            case DIR_UP:
                targetTileY--;
                break;
            case DIR_DOWN:
                targetTileY++;
                break;
            case DIR_LEFT:
                targetTileX--;
                break;
            case DIR_RIGHT:
                targetTileX++;
                break;
            default:
                break;
        }
        // Walls up to the map's edge: the hero lands on the edge tile.
        targetTileX = Math.max(0, Math.min(targetTileX, mapWidth - 1));
        targetTileY = Math.max(0, Math.min(targetTileY, mapHeight - 1));
        // y goes in the low 16 bits and x above it.
        return targetTileY | targetTileX << 16;
    }

    /**
     * Counts tiles along the same scan as findNextFreeTile and returns the count in pixels. In its
     * example, with (7, 4) and (8, 4) open the count is 4, giving 64. If (8, 4) is blocked the
     * count stays 3, giving 48, even though findNextFreeTile still returns (8, 4).
     */
    public int countStepsToTile() {
        int tx = (Game.hero.posX >> 4);
        int ty = (Game.hero.posY >> 4);
        int dir = Game.hero.direction;
        int dist = 0;
        do {
            if (dir == DIR_UP) {
                ty--;
            }
            if (dir == DIR_DOWN) {
                ty++;
            }
            if (dir == DIR_LEFT) {
                tx--;
            }
            if (dir == DIR_RIGHT) {
                tx++;
            }
            dist++;
        } while (tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight && tileTypes[rowOffsets[tx] + ty] == TERRAIN_WALL_A);
        // Walls up to the map's edge: the jump ends on the edge tile.
        if (!isWalkable(tx, ty)) {
            dist--;
        }
        switch (dir) {
            case DIR_UP:
                --ty;
                break;
            case DIR_DOWN:
                ++ty;
                break;
            case DIR_LEFT:
                --tx;
                break;
            case DIR_RIGHT:
                ++tx;
                break;
            default:
                break;

        }
        if (isWalkable(tx, ty)) {
            dist++;
        }
        return dist << 4;
    }

    /**
     * marks comes back all 0, the unvisited mark, one byte per tile, and the node arrays hold 80
     * search nodes; loadMap calls this last, so findPath needs a completed load.
     */
    public void allocateTileArrays() {
        this.marks = new byte[this.tileCount];
        this.nodeLinks = new int[80];
        this.nodeCoords = new int[80];
    }
}
