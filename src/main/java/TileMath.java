/*
 * Loads a level record step by step into a row-major tile map and a list of placed entries, then
 * scrolls, spawns and draws it. Marker entries cut the map into segments; selectSegment stacks
 * each chosen segment above the earlier ones by lowering scrollOffset, so selected world rows are
 * negative, and spawns that segment's entries. mapRowAt and paint turn world rows back into map
 * rows through that stack. The camera works in fixed units of 1024 per 9-pixel tile, follows one
 * ChaseActor and is clamped to bounds. paint, mapRowAt and selectSegment read arrays that only
 * advanceLoad builds.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMath {

    /**
     * Row-major map of mapWidth cells per row; each byte indexes tileTypes and the tileset, and
     * negative bytes are empty cells.
     */
    private byte[] tileIndices;
    private short[] tileTypes;
    private int tilesetId = -1;
    private int tilesPerRow;
    private int mapWidth;
    private int mapLength;

    /**
     * One {unit id, column, row} triple per entry in record order; entryExtras holds the same
     * entry's extra bytes, or null.
     */
    private short[][] tileEntries;
    /**
     * Segment k spawns entries from segmentEntryStarts[k] up to, but not including,
     * segmentEntryStarts[k + 1].
     */
    private int[] segmentEntryStarts;
    private byte[][] entryExtras;
    private int maxGroupSize;

    /**
     * Four ints per segment: first map row, row count, and two values copied from its marker's
     * extra bytes.
     */
    private int[] segmentBounds;
    /**
     * Growable list of selected segment indices: the last slot is the used count and the one
     * before it the growth step, so the newest segment sits at index count - 1.
     */
    private int[] segmentOrder;
    /**
     * World row of the newest segment's top; it starts at 0 and falls by each selected segment's
     * length.
     */
    private int scrollOffset;
    /**
     * Length and first map row of the newest segment, cached for mapRowAt.
     */
    private int segmentLength;
    private int segmentStart;

    private int[] respawnPoints;

    public static int playerUnitId;

    /**
     * How far, in fixed units, the target may stray from the view centre before the camera pulls
     * toward it; 256 is a quarter tile.
     */
    private static int scrollThreshold;

    public static void resetThreshold() { scrollThreshold = 256; }

    /**
     * viewX and viewY are the camera position in pixels, recomputed only in setCamera from cameraX
     * and cameraY, which are in fixed units.
     */
    private int viewX;
    private int cameraX;
    private int viewY;
    private int cameraY;
    private int viewWidthPx;
    private int viewWidthFixed;
    private int viewHeightPx;
    private int viewHeightFixed;
    private int viewTopPx;

    private int[] scrollVelocity;
    private int boundTop;
    private int boundBottom;
    private int boundLeft;
    private int boundRight;
    private Sprite focusTarget;

    private int[] groupCounts;

    private int levelId;
    private byte[] levelData;
    private int loadStep;
    /**
     * One cursor shared by every load step, so the steps must run in order.
     */
    private int readPos = 0;

    /**
     * The target's velocity becomes the scroll velocity, plus its offset from the view centre on
     * each axis where that offset exceeds scrollThreshold; the result is scaled by tickMs and
     * added to the camera. Example: dx 300 with threshold 256 adds 300 to the x velocity, dx 200
     * adds nothing. On y the offset is subtracted and the step negated, so a positive y velocity
     * moves the camera toward smaller y.
     */
    public final void updateCamera() {
        int tickMs = BitHelper.mul(84992, 1);
        if (focusTarget != null) {
            int dx = focusTarget.position[0] - (viewWidthFixed >> 1) - cameraX;
            int dy = focusTarget.getY() - (viewHeightFixed >> 1) - cameraY;
            // The focus must be a ChaseActor here, although follow accepts any Sprite.
            ChaseActor target = (ChaseActor) focusTarget;
            scrollVelocity[0] = target.getVelocity()[0];
            scrollVelocity[1] = target.getVelocity()[1];
            if (Math.abs(dx) > scrollThreshold) scrollVelocity[0] += dx;
            if (Math.abs(dy) > scrollThreshold) scrollVelocity[1] -= dy;
            int sx = BitHelper.mul(scrollVelocity[0], tickMs);
            int sy = -BitHelper.mul(scrollVelocity[1], tickMs);
            setCamera(cameraX + sx, cameraY + sy);
        }
        // Fires event 15 on every tick in which the view's top row lies above scrollOffset, that
        // is, above all selected segments.
        if (Scenario.floorDiv9(viewY) < scrollOffset) {
            CollisionTables.fireEvent(15, -1);
        }
        SpriteManager.update(83);
    }

    /**
     * Walks selected segments from newest to oldest, tracking each one's top world row in seg, and
     * draws only rows that overlap the visible rows; the walk stops at the first segment starting
     * below the view. Rows outside every selected segment are not drawn.
     */
    public final void paint(Graphics g) {
        int vw = viewWidthPx;
        int vh = viewHeightPx;
        if (vw > 0 && vh > 0) {
            int top = viewTopPx;
            int startCol = Scenario.floorDiv9(viewX);
            int startRow = Scenario.floorDiv9(viewY);
            int endCol = Scenario.ceilDiv(viewX + vw, 9);
            int endRow = Scenario.ceilDiv(viewY + vh, 9);
            int mapCols = endCol - startCol;
            int mapRows = endRow - startRow;
            int originX = -Scenario.mod9(viewX);
            int originY = top - Scenario.mod9(viewY);
            int y = originY;
            int seg = scrollOffset;
            int i = segmentOrder[segmentOrder.length - 1];
            boolean found = false;
            while (--i >= 0 && !found) {
                int idx = segmentOrder[i];
                int len = segmentBounds[(idx << 2) + 1];
                if (seg + len - 1 >= startRow) {
                    if (seg >= startRow + mapRows) {
                        found = true;
                    } else {
                        int row = segmentBounds[idx << 2];
                        int count = len;
                        int drawY = y;
                        // Clip the segment to the view. Example: seg -30, len 10 and startRow -25
                        // skip 5 rows, so drawing starts 5 map rows into the segment with 5 rows
                        // left.
                        if (seg < startRow) {
                            int skip = startRow - seg;
                            row += skip;
                            count -= skip;
                        }
                        if (seg > startRow) {
                            drawY = y + (seg - startRow) * 9;
                        }
                        // Drop the rows that extend past the view's last row.
                        if (seg + len > startRow + mapRows) {
                            count -= seg + len - (startRow + mapRows);
                        }
                        int index = row * mapWidth;
                        int end = (row + count) * mapWidth;
                        int renderY = drawY;
                        for (int rowBase = index; rowBase < end; rowBase += mapWidth) {
                            int renderX = originX;
                            int col = startCol;
                            int next = col + mapCols;
                            while (col < next) {
                                int tile = tileIndices[rowBase + col];
                                if (tile >= 0) {
                                    int y1 = Math.max(renderY, top);
                                    int x1 = Math.max(renderX, 0);
                                    int x2 = Math.min(renderX + 9, vw);
                                    int y2 = Math.min(renderY + 9, top + vh);
                                    // Each cell clips to its own square inside the viewport, and
                                    // drawAnchored gets the cell position minus the tile's source
                                    // offset. Example: with 8 tiles per row, tile 19 has source
                                    // offset 27, 18, so the image is placed at renderX - 27,
                                    // renderY - 18.
                                    if (x2 - x1 >= 0 && y2 - y1 >= 0) {
                                        g.setClip(x1, y1, x2 - x1, y2 - y1);
                                        int sx = (tile % tilesPerRow) * 9;
                                        int sy = (tile / tilesPerRow) * 9;
                                        GameScreen.instance.drawAnchored(g, tilesetId, 0, renderX - sx, renderY - sy, 0);
                                    }
                                }
                                renderX += 9;
                                col++;
                            }
                            renderY += 9;
                        }
                    }
                }
                seg += len;
            }
        }
        SpriteManager.draw(g);
    }

    /**
     * Pushes a segment index, moves scrollOffset up by its length so it sits above the earlier
     * segments, and spawns its entries.
     */
    public final void selectSegment(int index) {
        // The last slot holds the used count, the one before it the growth step.
        int[] order = segmentOrder;
        int end = order[order.length - 1];
        // Grows by the growth step when full, or doubles when that step is 0. Example: length 5
        // means capacity 3; with 3 used and growth 0 the new capacity is 6 and the array 8 long,
        // with count and growth copied to the new tail.
        if (end + 1 > order.length - 2) {
            int growth = order[order.length - 2];
            int cap = growth > 0 ? order.length - 2 + growth : (order.length - 2) << 1;
            if (cap < end + 1) cap = end + 1;
            int newLen = cap + 2;
            int[] next = new int[newLen];
            System.arraycopy(order, 0, next, 0, Math.min(order.length, newLen));
            order = next;
            order[order.length - 1] = end;
            order[order.length - 2] = growth;
        }
        order[order[order.length - 1]++] = index;
        segmentOrder = order;

        segmentLength = segmentBounds[(index << 2) + 1];
        scrollOffset -= segmentLength;
        segmentStart = segmentBounds[index << 2];

        int pos = scrollOffset;
        int idx = index;
        int base = segmentBounds[idx << 2];
        for (int k = segmentEntryStarts[idx]; k < segmentEntryStarts[idx + 1]; k++) {
            short unitId = tileEntries[k][0];
            if (CollisionTables.unitStats[unitId] == null) continue;
            int type = CollisionTables.unitStats[unitId][0];
            // Markers (0), respawn points (18) and the player (2) are handled during loading. Types
            // 5, 4 and 15 are never spawned here.
            if (type == 2 || type == 5
                    || type == 0 || type == 18
                    || type == 4 || type == 15) {
                continue;
            }
            // The pool is picked by kind through poolByKind; a null result makes
            // createSpriteOfType build a new object.
            Sprite pooled = SpriteManager.takeFromPool(CollisionTables.poolByKind[type]);
            // World row is scrollOffset plus the entry's offset inside the segment. Example:
            // scrollOffset -40, segment start 100 and entry row 112 give row -28, stored as -28 <<
            // 10.
            int y = ((pos - base) << 10) + (tileEntries[k][2] << 10);
            Sprite spawned = createSpriteOfType(pooled, unitId, tileEntries[k][1] << 10, y, entryExtras[k]);
            SpriteManager.addObject(spawned);
        }
    }

    /**
     * Builds or reuses the class that matches column 0 of the unit's stats, set from other stat
     * columns; units without stats or kinds without a case give null. A pooled object must be of
     * the class its kind expects, or the cast fails.
     */
    private Sprite createSpriteOfType(Sprite pooled, short type, int x, int y, byte[] extra) {
        if (CollisionTables.unitStats[type] == null) return null;
        Sprite result = null;
        int kind = CollisionTables.unitStats[type][0];
        switch (kind) {
            case 13:
                Trigger trigger;
                if (pooled == null) trigger = new Trigger(); else trigger = (Trigger) pooled;
                // Triggers need at least four extra bytes: the first two are shifted into fixed
                // units, the last two passed as they are.
                trigger.init(kind, x, y, extra[0] << 10, extra[1] << 10, extra[2], extra[3]);
                result = trigger;
                break;
            case 11:
                ItemMenu item;
                if (pooled == null) item = new ItemMenu(); else item = (ItemMenu) pooled;
                item.setup(kind, CollisionTables.unitStats[type][1], x, y);
                result = item;
                break;
            case 8:
            case 15:
            case 17:
            case 19:
                StatusBar bar;
                if (pooled == null) bar = new StatusBar(); else bar = (StatusBar) pooled;
                bar.configure(kind, x, y, CollisionTables.unitStats[type][3]);
                result = bar;
                break;
            case 10:
                Building building;
                if (pooled == null) building = new Building(); else building = (Building) pooled;
                // Stat columns 3, 4 and 5 become the building's frame, crash damage and starting
                // health.
                building.configure(kind, x, y,
                        CollisionTables.unitStats[type][3],
                        CollisionTables.unitStats[type][4],
                        CollisionTables.unitStats[type][5]);
                result = building;
                break;
            case 6:
                SliderBar slider;
                if (pooled == null) slider = new SliderBar(); else slider = (SliderBar) pooled;
                slider.layout(kind, x, y, CollisionTables.unitStats[type][2], CollisionTables.unitStats[type][3]);
                result = slider;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Sets the top bound to the newest segment's top so the camera cannot go above it; clampCamera
     * moves only cameraX and cameraY, so viewX and viewY follow at the next setCamera.
     */
    public final void syncScroll() {
        boundTop = scrollOffset << 10;
        clampCamera();
    }

    public final int segmentCount() {
        return segmentOrder[segmentOrder.length - 1];
    }

    public final int currentSegment() {
        return Scenario.peekLast(segmentOrder);
    }

    public final int segmentLengthAt(int i) {
        return segmentBounds[(i << 2) + 1];
    }

    public final int segmentUnitCap(int i) {
        int last = Scenario.peekLast(segmentOrder);
        return segmentBounds[(last << 2) + 2 + i];
    }

    /**
     * Returns how many rows remain from y's row to the bottom of the selected segment holding it.
     * Masking the low 10 bits floors toward negative infinity, so -25.3 rows in fixed units gives
     * row -26. Example: newest segment top -30, length 10, row -26 returns 6. Rows above
     * scrollOffset or outside every segment return 0.
     */
    public final int remainingInSegment(int y) {
        int row = BitHelper.fromFixed(y & ~1023);
        if (row < scrollOffset) return 0;
        int remaining = 0;
        int pos = scrollOffset;
        int i = segmentOrder[segmentOrder.length - 1];
        boolean found = false;
        while (--i >= 0 && !found) {
            int idx = segmentOrder[i];
            int len = segmentBounds[(idx << 2) + 1];
            if (pos <= row && row < pos + len) {
                remaining = pos + len - row;
                found = true;
            }
            pos += len;
        }
        return remaining;
    }

    /**
     * y is a world row resolved through mapRowAt; returns -1 for an empty cell, else the cell's
     * tileTypes value. y must resolve to a map row, as -1 would give a negative index.
     */
    public final int tileIdAt(int col, int y) {
        byte c = tileIndices[mapRowAt(y) * mapWidth + col];
        if (c == -1) return c;
        return tileTypes[c];
    }

    /**
     * Turns a world row into a map row: y of 0 or more wraps modulo mapLength, rows in the newest
     * segment count from segmentStart, and older selected segments are found by walking back from
     * the second newest. An unmatched row gives -1.
     */
    public final int mapRowAt(int y) {
        int row = -1;
        if (y < scrollOffset) {
            // Above the scrolled area the current segment repeats.
            int last = Scenario.peekLast(segmentOrder);
            int start = segmentBounds[last << 2];
            // Rows above the stack repeat the newest segment. Example: start 100, length 10,
            // scrollOffset -30: y -31 gives mod 1 and row 109, y -40 gives row 100.
            int mod = (scrollOffset - y) % segmentBounds[(last << 2) + 1];
            row = start + (segmentBounds[(last << 2) + 1] - mod) % segmentBounds[(last << 2) + 1];
        } else if (y >= 0) {
            row = y % mapLength;
        } else if (y < scrollOffset + segmentLength) {
            row = segmentStart + (y - scrollOffset);
        } else {
            int pos = scrollOffset + segmentLength;
            int i = segmentOrder[segmentOrder.length - 1] - 1;
            boolean found = false;
            while (--i >= 0 && !found) {
                int idx = segmentOrder[i];
                int len = segmentBounds[(idx << 2) + 1];
                if (y >= pos && y < pos + len) {
                    row = segmentBounds[idx << 2] + (y - pos);
                    found = true;
                }
                pos += len;
            }
        }
        return row;
    }

    public final void setTileset(int id) {
        tilesetId = id;
        // tilesPerRow is frame value 0 of the tileset divided by the 9-pixel tile size; paint
        // needs it to locate tiles, so this must run before painting.
        tilesPerRow = GameScreen.instance.getFrameValue(id, 0, 0, 0) / 9;
    }

    /**
     * Clamping comes first, so viewX and viewY always match the clamped camera.
     */
    private void setCamera(int camX, int camY) {
        cameraX = camX;
        cameraY = camY;
        clampCamera();
        viewX = BitHelper.fromFixed(cameraX * 9);
        viewY = BitHelper.fromFixed(cameraY * 9);
    }

    public final int getViewX() { return viewX; }
    public final int getCameraX() { return cameraX; }
    public final int getViewY() { return viewY; }
    public final int getCameraY() { return cameraY; }
    public final int getViewWidthPx() { return viewWidthPx; }
    public final int getViewWidthFixed() { return viewWidthFixed; }
    public final int getViewHeightPx() { return viewHeightPx; }
    public final int getViewHeightFixed() { return viewHeightFixed; }
    public final int getBottom() { return cameraY + viewHeightFixed; }
    public final int getViewTopPx() { return viewTopPx; }

    /**
     * Top is applied before bottom and left before right, so when the view is larger than the
     * bounds the bottom and right bounds win.
     */
    private void clampCamera() {
        if (cameraY < boundTop) cameraY = boundTop;
        if (cameraY + viewHeightFixed > boundBottom) cameraY = boundBottom - viewHeightFixed;
        if (cameraX < boundLeft) cameraX = boundLeft;
        if (cameraX + viewWidthFixed > boundRight) cameraX = boundRight - viewWidthFixed;
    }

    public final int getBoundLeft() { return boundLeft; }
    public final int getBoundRight() { return boundRight; }
    public final int getBoundTop() { return boundTop; }
    public final int getBoundBottom() { return boundBottom; }

    /**
     * Centres the camera on the target at once and keeps it as updateCamera's focus.
     */
    public final void follow(Sprite target) {
        focusTarget = target;
        setCamera(focusTarget.position[0] - (viewWidthFixed >> 1), focusTarget.getY() - (viewHeightFixed >> 1));
    }

    public final void loadLevel(int id) {
        levelId = id;
        levelData = GameScreen.instance.readRecord(levelId);
        loadStep = 0;
    }

    /**
     * Runs one step per call and returns progress out of 11 steps as a percentage, e.g. 45 after
     * the fifth call and 100 after the eleventh; steps without a case still count. After that it
     * returns 11 with no work.
     */
    public final int advanceLoad() {
        if (loadStep == 11) return 11;
        switch (loadStep) {
            case 0:
                // Byte 0 is skipped: width is byte 1 and length the short from byte 2, leaving
                // readPos at 4 when it starts from 0.
                mapWidth = levelData[++readPos];
                mapLength = ResourceLoader.readShort(levelData, ++readPos);
                readPos += 2;
                break;
            case 1:
                tileIndices = new byte[mapLength * mapWidth];
                int tileTypeCount = levelData[readPos++];
                tileTypes = new short[tileTypeCount];
                int i;
                for (i = 0; i < tileTypeCount; i++) {
                    tileTypes[i] = levelData[readPos++];
                }
                // Tiles are stored column by column; copy them row by row.
                i = readPos;
                for (int row = 0; row < mapLength; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        // Tiles are read from offset col * mapLength + row of the block and
                        // written at row * mapWidth + col. Example: mapLength 4, column 1, row 2
                        // reads offset 6.
                        tileIndices[readPos - i] = levelData[i + col * mapLength + row];
                        readPos++;
                    }
                }
                break;
            case 2:
                // Entry block: a short count, then per entry a unit id byte read as unsigned, a
                // column byte and a row short.
                tileEntries = new short[ResourceLoader.readShort(levelData, readPos)][];
                entryExtras = new byte[tileEntries.length][];
                readPos += 2;
                int markerCount = 0;
                int unitCount = 0;
                int respawnPointCount = 0;
                for (int entry = 0; entry < tileEntries.length; entry++) {
                    short unitId = levelData[readPos++];
                    if (unitId < 0) unitId += 256;
                    short column = levelData[readPos++];
                    short row = ResourceLoader.readShort(levelData, readPos);
                    readPos += 2;
                    byte[] extra = null;
                    // A row of 0 or more is followed by a length byte and that many extra bytes; a
                    // negative row has no extras and stores its magnitude, so -37 gives row 37.
                    if (row >= 0) {
                        byte len = levelData[readPos++];
                        extra = new byte[len];
                        for (int b = 0; b < len; b++) {
                            extra[b] = levelData[readPos++];
                        }
                    } else {
                        row = (short) (-row);
                    }
                    tileEntries[entry] = new short[3];
                    tileEntries[entry][0] = unitId;
                    tileEntries[entry][1] = column;
                    tileEntries[entry][2] = row;
                    entryExtras[entry] = extra;
                    if (CollisionTables.unitStats[unitId] == null) continue;
                    int type = CollisionTables.unitStats[unitId][0];
                    // Respawn points and segment markers, type 0 with subtype 2, are counted
                    // apart; every other entry with stats adds to the group since the last marker,
                    // and maxGroupSize keeps the largest group closed by a marker.
                    if (type == 18) {
                        respawnPointCount++;
                    } else if (type == 0 && CollisionTables.unitStats[unitId][1] == 2) {
                        markerCount++;
                        maxGroupSize = Math.max(maxGroupSize, unitCount);
                        unitCount = 0;
                    } else {
                        unitCount++;
                    }
                }
                // At least one segment slot exists, for the whole-map fallback in step 5.
                int segmentTotal = Math.max(1, markerCount);
                segmentBounds = new int[segmentTotal << 2];
                segmentEntryStarts = new int[segmentTotal + 1];
                respawnPoints = new int[respawnPointCount << 1];
                break;
            case 4:
                // The header is the line height plus 3 pixels, and the view takes the rest minus a
                // 9 + 2 pixel strip. Example: line height 12 and screen height 208 give header 15
                // and view height 182.
                int headerHeight = 1 + (GameScreen.lineHeight + 2);
                int viewHeight = GameScreen.screenHeight - (headerHeight + 9 + 2);
                // Bounds start open so the first setCamera puts the view's bottom edge at world
                // row 0; each bound is then set and applied in turn.
                boundTop = Integer.MIN_VALUE;
                boundBottom = Integer.MAX_VALUE;
                boundLeft = Integer.MIN_VALUE;
                boundRight = Integer.MAX_VALUE;
                viewTopPx = headerHeight;
                viewWidthPx = GameScreen.screenWidth;
                viewWidthFixed = (viewWidthPx << 10) / 9;
                viewHeightPx = viewHeight;
                viewHeightFixed = (viewHeightPx << 10) / 9;
                setCamera(0, -viewHeightFixed);
                scrollVelocity = new int[2];
                focusTarget = null;
                // Keeps the view bottom 56 fixed units above world row 0.
                boundBottom = -56;
                clampCamera();
                boundLeft = 0;
                clampCamera();
                boundRight = (mapWidth << 10) - 1;
                clampCamera();
                break;
            case 5:
                SpriteManager.reset(maxGroupSize << 1);
                int segCount = 0;
                int nextPoint = 0;
                groupCounts = new int[9];
                int[] tempGroupCounts = new int[9];
                segmentEntryStarts[0] = 0;
                for (int entry = 0; entry < tileEntries.length; entry++) {
                    short unitId = tileEntries[entry][0];
                    if (CollisionTables.unitStats[unitId] == null) continue;
                    int type = CollisionTables.unitStats[unitId][0];
                    if (type == 0) {
                        int subtype = CollisionTables.unitStats[unitId][1];
                        short y = tileEntries[entry][2];
                        byte[] extra = entryExtras[entry];
                        if (subtype == 2) {
                            if (segCount == 0) {
                                // Segment 0 runs from its marker row to the map end; each later
                                // segment from its marker up to the previous segment's first row.
                                // Example: mapLength 200 with markers at rows 150 then 120 gives
                                // segments (150, 50) and (120, 30).
                                segmentBounds[segCount << 2] = y;
                                segmentBounds[(segCount << 2) + 1] = mapLength - y;
                                segmentBounds[(segCount << 2) + 2] = extra[0];
                                segmentBounds[(segCount << 2) + 3] = extra[1];
                            } else {
                                int prevLen = segmentBounds[(segCount - 1) << 2];
                                segmentBounds[segCount << 2] = y;
                                segmentBounds[(segCount << 2) + 1] = prevLen - y;
                                segmentBounds[(segCount << 2) + 2] = extra[0];
                                segmentBounds[(segCount << 2) + 3] = extra[1];
                            }
                            segCount++;
                            // Each marker's entry index closes the previous range, so segment 0
                            // spawns the entries before the first marker and segment k those from
                            // the k-th marker up to the next.
                            segmentEntryStarts[segCount] = entry;
                            for (i = 0; i < 9; i++) {
                                groupCounts[i] = Math.max(groupCounts[i], tempGroupCounts[i]);
                                tempGroupCounts[i] = 0;
                            }
                        }
                    } else if (type == 18) {
                        short column = tileEntries[entry][1];
                        short row = tileEntries[entry][2];
                        int pointPos = nextPoint << 1;
                        nextPoint++;
                        respawnPoints[pointPos] = column;
                        respawnPoints[pointPos + 1] = row;
                    } else if (type == 2) {
                        // The player's row counts up from the map bottom into negative world rows.
                        // Example: mapLength 200 and row 190 give py -10 << 10.
                        int px = tileEntries[entry][1] << 10;
                        int py = (-(mapLength - tileEntries[entry][2])) << 10;
                        playerUnitId = unitId;
                        ChaseActor player = createUnit(unitId, px, py, null);
                        SpriteManager.addObject(player);
                        SpriteManager.setActiveUnit(player);
                    } else {
                        tempGroupCounts[CollisionTables.poolByKind[type]]++;
                    }
                }
                // With no markers, one segment covers the whole map and spawns every entry.
                if (segCount == 0) {
                    segmentBounds[segCount << 2] = 0;
                    segmentBounds[(segCount << 2) + 1] = mapLength;
                    segmentBounds[(segCount << 2) + 2] = 0;
                    segmentBounds[(segCount << 2) + 3] = 0;
                    segCount++;
                    segmentEntryStarts[segCount] = tileEntries.length;
                }
                // Capacity equals the segment count, the used count starts at 0, and growth 0
                // makes selectSegment double it.
                segmentOrder = new int[(segmentBounds.length / 4) + 2];
                segmentOrder[segmentOrder.length - 2] = 0;
                for (i = 0; i < 9; i++) {
                    groupCounts[i] = 0;
                }
                // The per-pool maxima from the loop are replaced by fixed counts for pools 0, 2
                // and 3.
                groupCounts[0] = 6;
                groupCounts[2] = 36;
                groupCounts[3] = 16;
                break;
            case 8:
                follow(SpriteManager.getActiveUnit());
                break;
            case 10:
                levelData = null;
                break;
            default:
                break;
        }
        loadStep++;
        return (loadStep * 100) / 11;
    }

    /**
     * Copies the unit's stat columns into a player-controlled ChaseActor, reusing the given one
     * when not null, and starts it at twice the value of getMaxHealthCopy before flushing pending
     * keys.
     */
    public static ChaseActor createUnit(int unitId, int px, int py, ChaseActor player) {
        int unitType = CollisionTables.unitStats[unitId][1];
        int baseHealth = CollisionTables.unitStats[unitId][3];
        int defaultActionA = CollisionTables.unitStats[unitId][4];
        int defaultActionB = CollisionTables.unitStats[unitId][5];
        boolean showBar = CollisionTables.unitStats[unitId][8] == 1;
        boolean hasTrigger = CollisionTables.unitStats[unitId][7] == 1;
        int killScore = CollisionTables.unitStats[unitId][9];
        int runY = CollisionTables.unitStats[unitId][10];
        int rangeMinY = CollisionTables.unitStats[unitId][11];
        int rangeMaxY = CollisionTables.unitStats[unitId][12];
        int jumpY = CollisionTables.unitStats[unitId][13];
        int rangeX = CollisionTables.unitStats[unitId][14];
        int accelUpY = CollisionTables.unitStats[unitId][15];
        int accelDownY = CollisionTables.unitStats[unitId][16];
        int accelUpX = CollisionTables.unitStats[unitId][17];
        int accelDownX = CollisionTables.unitStats[unitId][18];
        int unitGroup = CollisionTables.unitStats[unitId][19];
        int hitScale = CollisionTables.unitStats[unitId][20];
        int ramPower = CollisionTables.unitStats[unitId][21];
        int mass = CollisionTables.unitStats[unitId][22];
        int[] scales = CollisionTables.scaleTable[0];
        // Unit group 2 draws on layer 101; any other group on 51.
        int layer = unitGroup == 2 ? 101 : 51;
        if (player == null) player = new ChaseActor(-1);
        player.configure(2, px, py, layer, unitType, baseHealth, defaultActionA, defaultActionB, hasTrigger, showBar,
                killScore, runY, rangeMinY, rangeMaxY, jumpY, rangeX, accelUpY, accelDownY, accelUpX, accelDownX,
                mass, MovementController.CONTROL_PLAYER, scales, unitGroup, hitScale, ramPower);
        player.setHealth(player.getMaxHealthCopy() * 2);
        GameScreen.flushKeys();
        return player;
    }

    /**
     * Moves the active unit to the nearest respawn point whose row is greater than its map row and
     * before the newest segment's end row, shifting its world row by the same difference and
     * setting its column. Example: unit on row 120, points at 125 and 140, end 150: row 125 wins
     * and the unit moves 5 << 10. With no match nothing moves; ties keep the first listed.
     */
    public final void moveToRespawnPoint() {
        Sprite activeUnit = SpriteManager.getActiveUnit();
        int row = mapRowAt(activeUnit.position[1] >> 10);
        int rowCount = segmentBounds[Scenario.peekLast(segmentOrder) << 2]
                + segmentBounds[(Scenario.peekLast(segmentOrder) << 2) + 1];
        int bestDistance = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int k = 0; k < respawnPoints.length; k += 2) {
            if (respawnPoints[k + 1] > row && respawnPoints[k + 1] < rowCount
                    && respawnPoints[k + 1] - row < bestDistance) {
                bestIndex = k;
                bestDistance = respawnPoints[k + 1] - row;
            }
        }
        if (bestIndex != -1) {
            activeUnit.position[1] += (respawnPoints[bestIndex + 1] - row) << 10;
            activeUnit.position[0] = respawnPoints[bestIndex] << 10;
            follow(activeUnit);
        }
    }

    public static int toViewUnits(int v) {
        return BitHelper.fromFixed(v * 9);
    }

    /**
     * Pixels to fixed units: toFixedUnits(9) is 1024, one tile; toViewUnits scales the other way.
     */
    public static int toFixedUnits(int v) {
        return (v << 10) / 9;
    }
}
