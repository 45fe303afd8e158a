/*
 * Checks the game's building blocks, each test starting a fresh MidpTestEnv when it needs a
 * running canvas: resource decoding into bytes, shorts and ints, the strings table and word
 * wrapping, key binding and the per-step key latch, record slots, the Camera command queue, menu
 * table selection and removal, high-score insertion, TileMath segment arithmetic and Scenario
 * events. segments and set fill private TileMath fields by reflection, and the last two tests
 * restore the statics they replace.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The rules the game rests on: resource decoding, strings, keys, records, queues, tables. */
public class RulesTest {

    /**
     * Reads a classpath resource fully in 512-byte chunks, stopping at the first read that returns
     * 0 or -1.
     */
    private static byte[] file(String name) throws Exception {
        InputStream in = RulesTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[512];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        return out.toByteArray();
    }

    @Test
    public void resourceRecordDecoding() throws Exception {
        GameScreen g = new MidpTestEnv().startTo(15);
        byte[] raw = file("/ur155");
        assertArrayEquals("a loose entry is its whole /ur<id> file", raw, g.readRecord(155));
        short[] shorts = g.readShortArray(155);
        assertEquals(raw.length / 2, shorts.length);
        // readShortArray is big-endian: shorts[1] is built from raw bytes 2 and 3, high byte
        // first.
        assertEquals((short) ((raw[2] & 255) << 8 | raw[3] & 255), shorts[1]);
        byte[] ints = file("/ur162");
        int[] table = g.readIntArray(162);
        assertEquals(ints.length / 4, table.length);
        // readIntArray reads 4-byte ints, so table[1] matches readInt at byte offset 4.
        assertEquals(ResourceLoader.readInt(ints, 4), table[1]);
        byte[] b = new byte[6];
        // writeInt returns the 4 bytes written; -2 is 0xFFFFFFFE, so its first two bytes read back
        // as the short -1.
        assertEquals(4, ResourceLoader.writeInt(b, 0, -2));
        assertEquals(-2, ResourceLoader.readInt(b, 0));
        assertEquals(-1, ResourceLoader.readShort(b, 0));
        // an entry inside a loaded pack: pack id, offset, length in its 9-byte index row
        byte[] saved = ResourceLoader.entryTable.clone();
        // Row 0 is set to pack 3, offset 1, length 3, so readRecord(0) copies bytes 1 to 3 of the
        // fake pack: 8, 7, 6.
        ResourceLoader.cache[3] = new byte[] {9, 8, 7, 6, 5};
        ResourceLoader.entryTable[0] = 3;
        ResourceLoader.writeInt(ResourceLoader.entryTable, 1, 1);
        ResourceLoader.writeInt(ResourceLoader.entryTable, 5, 3);
        assertArrayEquals(new byte[] {8, 7, 6}, g.readRecord(0));
        ResourceLoader.unloadPack(3);
        assertNull("unloaded pack", g.readRecord(0));
        // The saved entry table goes back into the shared static so later reads see the real
        // index.
        ResourceLoader.entryTable = saved;
    }

    @Test
    public void stringsFileAndTextWrapping() throws Exception {
        GameScreen g = new MidpTestEnv().startTo(15);
        assertEquals("OK", TextRenderer.getString(0));
        assertEquals("Level 3", TextRenderer.getString(15));
        int f = GameScreen.defaultFont;
        assertArrayEquals(new String[] {"ab cd"}, g.wrapText("ab cd", f, 1000));
        // The limit is one pixel wider than "abcd efgh", so two words fit per line and every
        // wrapped line must measure within it.
        int w = g.getTextWidth(f, "abcd efgh") + 1;
        String[] lines = g.wrapText("abcd efgh ijkl mnop q", f, w);
        assertArrayEquals(new String[] {"abcd efgh", "ijkl mnop", "q"}, lines);
        for (String l : lines) assertTrue(l, g.getTextWidth(f, l) <= w);
        // A newline forces a break even when the width would allow a single line.
        assertArrayEquals(new String[] {"one", "two"}, g.wrapText("one\ntwo", f, 1000));
    }

    @Test
    public void keyBindingsLookupsRebindingAndLatch() throws Exception {
        MidpTestEnv env = new MidpTestEnv();
        GameScreen g = env.startTo(15);
        // actionToKey returns the key bound to an action bit; action 1048576 is bound to -5, the
        // FIRE code.
        assertEquals(-5, KeyBindings.actionToKey(1048576));
        assertTrue(KeyBindings.bindKey(-30, 4096));
        assertEquals(-30, KeyBindings.actionToKey(4096));
        assertFalse(KeyBindings.bindKey(-31, 1 << 30));
        MidletHolder.rightSoftkeyLabel = "x";
        g.keyPressed(-30);
        g.keyReleased(-30);                       // a tap shorter than a step
        env.step();
        // Although the key was released before the step, step copies the pending presses into
        // frameKeys, so the action still shows for that step.
        assertEquals(4096, MidletHolder.frameKeys);
        env.step();
        assertEquals("a press shows up in one step only", 0, MidletHolder.frameKeys);
        g.keyPressed(-8);                         // no longer bound
        g.keyPressed(3);                          // matches the pair of -3 (left)
        // Only 65536 appears: -8 adds nothing and key 3 adds the left action.
        env.step();
        assertEquals(65536, MidletHolder.frameKeys);
        g.keyReleased(3);
        MidletHolder.rightSoftkeyLabel = null;
        g.keyPressed(-7);                         // right soft key ignored without its label
        env.step();
        assertEquals(0, MidletHolder.frameKeys);
        g.keyReleased(-7);
    }

    @Test
    public void recordStoreSaveAndLoad() throws Exception {
        MidpTestEnv env = new MidpTestEnv();
        // free[0] is the space the record store reports; setting it to 0 below makes saveRecord
        // fail.
        final int[] free = {Integer.MAX_VALUE};
        env.rms = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl rs) { return free[0]; }
        };
        GameScreen g = env.startTo(15);
        assertNull(g.loadRecord(3));
        assertTrue(g.saveRecord(new byte[] {1, 2}, 3));
        assertTrue(g.saveRecord(new byte[] {7}, 3));
        assertArrayEquals(new byte[] {7}, g.loadRecord(3));
        RecordStore rs = RecordStore.openRecordStore("BRRS4", false);
        // The store opened here holds slot 3; two saves leave one record in it, so a save replaces
        // the record.
        assertEquals("one record per slot", 1, rs.getNumRecords());
        rs.closeRecordStore();
        free[0] = 0;                              // storage full
        assertFalse(g.saveRecord(new byte[] {8}, 3));
        assertArrayEquals("a failed save keeps the old record", new byte[] {7}, g.loadRecord(3));
        free[0] = Integer.MAX_VALUE;
        GameScreen.vibrationEnabled = true;
        Camera.saveSection(0);
        GameScreen.stageReached = 3;
        GameScreen.campaignStage = 2;
        GameScreen.campaignInProgress = true;
        GameScreen.campaignScore = 70000;
        Camera.saveSection(1);
        // Section 1 is stageReached, campaignStage, the campaign flag, then the score in three
        // big-endian bytes: 70000 = 0x011170 gives 1, 17, 112.
        assertArrayEquals(new byte[] {3, 2, 1, 1, 17, 112}, g.loadRecord(1));
        GameScreen.highScores[4] = 1234;
        GameScreen.scoreNames[0] = 'Q';
        Camera.saveSection(2);
        GameScreen.vibrationEnabled = false;
        GameScreen.campaignScore = 0;
        GameScreen.highScores[4] = 0;
        GameScreen.scoreNames[0] = ' ';
        // loadData reads sections 0, 1 and 2 back, restoring the values cleared just above.
        assertTrue(Camera.loadData());
        assertTrue(GameScreen.vibrationEnabled);
        assertEquals(70000, GameScreen.campaignScore);
        assertTrue(GameScreen.campaignInProgress);
        assertEquals(1234, GameScreen.highScores[4]);
        assertEquals('Q', GameScreen.scoreNames[0]);
    }

    @Test
    public void cameraCommandQueue() throws Exception {
        GameScreen g = new MidpTestEnv().startTo(15); // menu art in slots 52..55 is loaded
        Camera.initialize();
        assertTrue(Camera.isIdle());
        assertFalse("nothing queued", Camera.start());
        assertTrue(Camera.loadCommands(new short[] {50, 0, 51, 0}));
        assertTrue(Camera.loadCommands(new short[] {52, 0}));
        assertTrue(Camera.start());
        assertFalse(Camera.isIdle());
        assertFalse("no loading while running", Camera.loadCommands(new short[] {50, 0}));
        // Three opcode-argument pairs advance progress in thirds, 33, 66 and 99, and a final step
        // reports 100 once the queue is done and the camera is idle.
        assertEquals(33, Camera.step());
        assertEquals(66, Camera.step());
        assertEquals(99, Camera.step());
        assertEquals(100, Camera.step());
        assertTrue(Camera.isIdle());
        // release form (bit 30) of opcode 7 frees slot 52, the plain form loads it again
        Camera.loadSlot(52);
        assertTrue(Camera.handles[0] >= 0);
        Camera.loadCommands(new short[] {7, 52}, true);
        Camera.start();
        while (!Camera.isIdle()) Camera.step();
        assertEquals(-1, Camera.handles[0]);
        assertNull(Camera.frameBoxes[0]);
        Camera.loadCommands(new short[] {7, 52});
        Camera.start();
        while (!Camera.isIdle()) Camera.step();
        assertTrue(Camera.handles[0] >= 0);
        // opcode 23 for a level with no script set starts no script queue
        assertNull(CollisionTables.levelScripts[0]);
        Camera.loadCommands(new short[] {23, 0});
        Camera.start();
        while (!Camera.isIdle()) Camera.step();
        assertEquals(0, SequenceManager.instance.queues.length);
        // with all 64 sprite slots taken a new sprite gets none
        Image[][] frames = g.frames.clone();
        for (int i = 0; i < 64; i++) if (g.frames[i] == null) g.frames[i] = new Image[1];
        assertEquals(-1, g.loadSpriteSlot(94));
        g.frames = frames;
    }

    @Test
    public void chunkTableSelectAndRemove() throws Exception {
        GameScreen g = new MidpTestEnv().startTo(15);
        g.select(4, 3840);
        assertEquals(1, g.selectedEntry);         // first selectable entry
        assertEquals("Back", MidletHolder.rightSoftkeyLabel);
        assertEquals("OK", MidletHolder.leftSoftkeyLabel);
        g.selectedEntry = 3;
        // Opening table 15 from entry 3 of table 4 stores the parent in records[1] as the table id
        // in the high 16 bits and the entry in the low ones.
        g.select(15, 3840);
        assertEquals("parent link", 4 << 16 | 3, g.records[1]);
        assertEquals(0, g.selectedEntry);         // no selectable entry
        int[] before = g.tables[4].clone();
        // Removing entry 2 lowers the count in element 0 by one and shrinks the array by that
        // entry's 4 ints, shifting later entries up.
        g.removeRecord(4, 2);                     // "Vibration"
        int[] after = g.tables[4];
        assertEquals(before[0] - 1, after[0]);
        assertEquals(before.length - 4, after.length);
        assertEquals(0x200000, after[7 + 3]);                    // entry 1 kept
        // Entries start at index 3 and are 4 ints each here, so the former entry 3 now has its
        // action at 3 + 4 + 4 + 3.
        assertEquals(0x1000f, after[3 + 4 + 4 + 3]);             // entry 3 moved up
        assertEquals(0x30000, after[after.length - 1]);
    }

    @Test
    public void highScoreFindAndInsertSlot() throws Exception {
        new MidpTestEnv().startTo(15);
        GameScreen.setGameMode(0);
        GameScreen.highScores[3] = 300;
        GameScreen.highScores[4] = 200;
        GameScreen.highScores[5] = 100;
        "AAAABBBBCCCC".getChars(0, 12, GameScreen.scoreNames, 12);
        // 99 is below the lowest score, 100, so findSlot finds no place.
        assertFalse(GameScreen.findSlot(99, 1));
        // Inserting 200 puts XY under the existing 200, pushes BBBB down and drops CCCC together
        // with the old 100.
        assertTrue(GameScreen.insertSlot(200, new char[] {'X', 'Y', 0, 0}, 1));
        assertEquals(300, GameScreen.highScores[3]);
        assertEquals("ties go above", 200, GameScreen.highScores[4]);
        assertEquals(200, GameScreen.highScores[5]);
        assertEquals("AAAAXY  BBBB", new String(GameScreen.scoreNames, 12, 12));
        GameScreen.setGameMode(1);                // single level: the table is the selected level
        GameScreen.selectedStage = 1;
        // In mode 1 with selectedStage 1 the table again starts at highScores[3], so 999 goes to
        // the top and the rest shift down.
        assertTrue(GameScreen.insertSlot(999, "ZZZZ".toCharArray(), 4));
        assertEquals(999, GameScreen.highScores[3]);
        assertEquals("ZZZZAAAAXY  ", new String(GameScreen.scoreNames, 12, 12));
        GameScreen.setGameMode(0);
    }

    /** Two segments: 0 = map rows 0..9, 1 = rows 10..29; no entries. */
    static TileMath segments() throws Exception {
        TileMath t = new TileMath();
        set(t, "segmentBounds", new int[] {0, 10, 4, 5, 10, 20, 6, 7});
        set(t, "segmentOrder", new int[] {0, 0, 0, 0});
        set(t, "segmentEntryStarts", new int[] {0, 0, 0});
        set(t, "tileEntries", new short[0][]);
        set(t, "mapLength", 30);
        return t;
    }

    static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    @Test
    public void tileMathSegmentLookups() throws Exception {
        TileMath t = segments();
        t.selectSegment(0);                       // world rows -10..-1
        t.selectSegment(1);                       // -30..-11
        t.selectSegment(0);                       // -40..-31 (the order array grows)
        assertEquals(3, t.segmentCount());
        assertEquals(0, t.currentSegment());
        assertEquals(5, t.segmentUnitCap(1));
        // mapRowAt turns a world row into a map row: -40 opens the third placement at row 0, -30
        // opens segment 1 at row 10, and rows outside the placements still map, 35 to 5 and -41 to
        // 9.
        int[][] rowOf = {{-40, 0}, {-31, 9}, {-30, 10}, {-11, 29}, {-10, 0}, {-1, 9}, {0, 0}, {35, 5},
                {-41, 9}, {-50, 0}};
        for (int[] r : rowOf) assertEquals("row of " + r[0], r[1], t.mapRowAt(r[0]));
        // remainingInSegment takes a position in 1/1024 of a row and returns whole rows left in
        // its placement: 20 from -30, 1 from -31, 0 beyond the top.
        assertEquals(20, t.remainingInSegment(-30 << 10));
        assertEquals(1, t.remainingInSegment(-31 << 10));
        assertEquals("floor of a fraction", 1, t.remainingInSegment((-1 << 10) + 5));
        assertEquals(0, t.remainingInSegment(-45 << 10));
    }

    @Test
    public void spriteFrameWithNothingInView() throws Exception {
        TileMath savedWorld = Camera.world;
        try {
            Camera.world = segments();
            SpriteManager.initialize();
            SpriteManager.reset(0);
            SpriteManager.update(83);             // an empty render list is not sorted
            assertEquals(0, MidpTestEnv.getInt(SpriteManager.class, "renderCount"));
        } finally {
            Camera.world = savedWorld;
        }
    }

    @Test
    public void scenarioSlotsTriggersAndWaves() throws Exception {
        int[][] savedStats = CollisionTables.unitStats;
        TileMath savedWorld = Camera.world;
        try {
            // A unitStats table of one row {5} gives the scenario slot type 5.
            CollisionTables.unitStats = new int[][] {{5}};
            Camera.world = segments();
            // flags, 2 waves (segments 0, 1), loop-back 0, 2 slots (kind, type, params),
            // command: event 5 on the unit in slot 0 starts a 3 s timer
            int[] script = {1 | 8, 2, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 5, 0, 4, 3};
            Scenario s = new Scenario(script);
            // The constructor adds up the waves' segment lengths, 10 + 20 = 30, into totalLength.
            assertEquals(30, s.totalLength);
            assertEquals(5, s.slotType);
            s.slots[0] = 7;
            s.slots[1] = 8;
            s.freeSlots = 0;
            s.onEvent(5, 8, 0);                   // slot 1 frees (flag 8), no timer
            assertFalse(s.timed);
            assertEquals(-1, s.slots[1]);
            // The same event on unit 7 in slot 0 matches the command, starting the 3 s timer, and
            // freeSlots then reads 2.
            s.onEvent(5, 7, 0);
            assertTrue(s.timed);
            assertEquals(3000, s.timeoutMs);
            assertEquals(2, s.freeSlots);
            s.slots[0] = 7;
            // For events 13 and 10 the unit id is in the high 16 bits of the second argument; a
            // low half of 2 in the third marks the slot used up (-2), while event 10 with result 1
            // frees it (-1) and raises freeSlots to 3.
            s.onEvent(13, 7 << 16, 0x10002);      // result 2 in the low half: used up
            assertEquals(-2, s.slots[0]);
            s.slots[1] = 9;
            s.onEvent(10, 9 << 16, 1);            // not a kill: free again
            assertEquals(-1, s.slots[1]);
            assertEquals(3, s.freeSlots);
            // Two event 15 calls leave lengthPassed at 10 with two world segments and done still
            // false; a third sets done.
            s.onEvent(15, -1, -1);
            s.onEvent(15, -1, -1);
            assertEquals(10, s.lengthPassed);
            assertEquals(2, Camera.world.segmentCount());
            assertFalse(s.done);
            s.onEvent(15, -1, -1);
            assertTrue(s.done);
        } finally {
            CollisionTables.unitStats = savedStats;
            Camera.world = savedWorld;
        }
    }
}
