/*
 * End-to-end JUnit tests that drive the game through MidpTestEnv with the real stage data: they
 * press keys, step the world and read static game state. Most read it through the public fields of
 * GameScreen, CollisionTables and MenuScreen, or through MidpTestEnv.get and getInt by field name.
 * A test starts play either with newGame or with continueAt, which first stores a campaign record.
 * It then flies with flyUntil until a flag or condition holds, and checks screen ids, game states,
 * ship position and saved records. All tests share one MidpTestEnv per test instance, so every
 * test boots to the main menu itself.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Playing stages with the real data. The world moves a fixed 83 ms per
 * step, so flights take no real time; timers that read the clock are moved on by shifting it.
 */
public class LevelPlayTest {
    private final MidpTestEnv env = new MidpTestEnv();

    private void newGame() throws Exception {
        env.toMainMenu(false);
        env.menuTo(0x10002);
        env.menuTo(0x400000);
        // Every stage start in these tests ends with the same until(6, 300) wait before the ship
        // is read.
        env.until(6, 300);
    }

    /** Record 1 says the campaign stands at {@code stage} with 100000 points; "Continue" starts it. */
    private void continueAt(int stage) throws Exception {
        env.toMainMenu(false);                    // the record store is set up on boot
        // Record 1 bytes: [1] is the 1-based stage, so continueAt(5) plays currentStage 4. [2] = 1
        // allows Continue. [3..5] hold a 24-bit big-endian score: 1, -122 (0x86), -96 (0xA0) give
        // 65536 + 34304 + 160 = 100000.
        env.game.saveRecord(new byte[] {(byte) stage, (byte) stage, 1, 1, -122, -96}, 1);
        // The menu is reached again only after the save, so Continue finds record 1 already in
        // place.
        env.toMainMenu(false);
        env.menuTo(0x10002);
        env.menuTo(0x500000);
        env.until(6, 300);
    }

    private static ChaseActor ship() { return SpriteManager.getActiveUnit(); }

    /**
     * position[1] is fixed point with 10 fractional bits, so >> 10 gives the whole unit before
     * mapping it to a map row. Rows fall as the stage moves on, so "row() < 55" means the ship has
     * passed row 55.
     */
    private static int row() { return Camera.world.mapRowAt(ship().position[1] >> 10); }

    private static boolean flag(int f) { return CollisionTables.hasFlag(f); }

    private static int ct(String field) { return MidpTestEnv.getInt(CollisionTables.class, field); }

    private static int count(Class<?> c) {
        int n = 0;
        // Null slots in the objects array are never instances, so only live objects of class c are
        // counted.
        for (Object o : (Object[]) MidpTestEnv.get(SpriteManager.class, "objects")) if (c.isInstance(o)) n++;
        return n;
    }

    private static int shots() { return count(SpriteEffect.class); }

    /** Flies on (holding {@code hold} if not 0, fire for dialog lines) until {@code done} holds. */
    private void flyUntil(String what, int hold, int max, Cond done) {
        // The condition is checked before each step, so a condition already true takes no step at
        // all; after max steps the assert at the end fails with the message what.
        for (int t = 0; t < max && !done.ok(); t++) {
            // While a dialog shows (flag 256), FIRE is pressed to advance it instead of stepping;
            // that press also moves the world on.
            if (flag(256)) {
                env.press(MidpTestEnv.FIRE);
            } else {
                // The hold key is pressed again on every non-dialog step rather than once, since a
                // dialog drops held keys.
                if (hold != 0) env.game.keyPressed(hold); // dialogs flush held keys: press again
                env.step();
            }
        }
        assertTrue(what, done.ok());
    }

    interface Cond { boolean ok(); }

    private void flyUntilFlag(final int f, int max) {
        flyUntil("flag " + f, 0, max, new Cond() { public boolean ok() { return flag(f); } });
    }

    @Test
    public void playSteersFiresAndSideGunsDestroyAnEnemyForPoints() throws Exception {
        newGame();
        env.step();
        int x = ship().position[0];
        env.press(MidpTestEnv.LEFT);
        int left = ship().position[0];
        assertTrue("left moves the ship left", left < x);
        env.press(MidpTestEnv.RIGHT);
        // Two right presses must leave the ship right of where the single left press put it.
        env.press(MidpTestEnv.RIGHT);
        assertTrue("right moves it back right", ship().position[0] > left);
        int before = shots();
        env.press(MidpTestEnv.FIRE);
        assertTrue("fire adds a shot", shots() > before);

        flyUntil("an enemy destroyed", '1', 200, new Cond() { public boolean ok() { return ct("killCount") > 0; } });
        assertTrue("kills score", ct("earnedScore") > 0);
        env.step();
        String digits = String.valueOf(ct("earnedScore"));
        // scoreText is the score padded to five digits: for 200, digits is "200",
        // "00000".substring(3) is "00", giving "00200"; timeText shows kills over targets, e.g.
        // "3/10".
        assertEquals("00000".substring(digits.length()) + digits, MidpTestEnv.get(CollisionTables.class, "scoreText"));
        assertEquals(ct("killCount") + "/" + ct("targetCount"), MidpTestEnv.get(CollisionTables.class, "timeText"));
    }

    @Test
    public void aHeldKeyKeepsSteeringTheShipButMovesAMenuOnce() throws Exception {
        env.toMainMenu(false);
        int entry = env.game.selectedEntry;
        env.game.keyPressed(MidpTestEnv.DOWN);
        // DOWN is held for four steps but must move the selection by only one entry.
        env.steps(4);
        env.game.keyReleased(MidpTestEnv.DOWN);
        env.step();
        assertEquals("one entry per press", entry + 1, env.game.selectedEntry);
        env.menuTo(0x10002);
        env.menuTo(0x400000);
        env.until(6, 300);
        env.step();
        int x = ship().position[0];
        env.press(MidpTestEnv.LEFT);
        // tap is how far one press moves the ship; holding LEFT for six steps must move it more
        // than three taps' worth.
        int tap = x - ship().position[0];
        x = ship().position[0];
        env.game.keyPressed(MidpTestEnv.LEFT);
        env.steps(6);
        env.game.keyReleased(MidpTestEnv.LEFT);
        assertTrue("held six steps: " + (x - ship().position[0]) + ", tap: " + tap, x - ship().position[0] > 3 * tap);
    }

    @Test
    public void crashShowsMessageAndRetryRespawnsTheShipOnThePath() throws Exception {
        newGame();
        int health = ship().getHealth();
        flyUntil("past respawn point 55", 0, 200, new Cond() { public boolean ok() { return row() < 55; } });
        env.press(MidpTestEnv.LEFT);
        env.press(MidpTestEnv.LEFT);
        // Dropping health to 1 after steering left makes the next hit end the ship.
        ship().setHealth(1);                       // the next enemy hit is fatal
        flyUntilFlag(2, 80);                      // dying lasts 2 s, then "You crashed!"
        assertEquals(5, ship().getState());
        assertEquals(1, CollisionTables.deathCount);   // counted for the result screen
        assertEquals(TextRenderer.getString(49), MidletHolder.leftSoftkeyLabel); // "Retry"
        int y = ship().position[1];
        env.steps(5);
        // While the crash message shows, five steps must leave the ship's y unchanged.
        assertEquals("the stage stands still", y, ship().position[1]);
        env.press(MidpTestEnv.FIRE);
        assertFalse(flag(2));
        assertEquals(0, ship().getState());
        assertEquals(health, ship().getHealth());
        // A larger y is further back, so the respawn point lies behind where the ship crashed.
        assertTrue("back down the path", ship().position[1] > y);
        assertEquals("at the respawn point", 55, row());
        // 14 << 10 is column 14 in the 10-bit fixed point of positions.
        assertEquals(14 << 10, ship().position[0]);
    }

    @Test
    public void dialogZoneStopsTheStageAndFireAdvancesItsLines() throws Exception {
        newGame();
        flyUntilFlag(256, 40);
        assertTrue(flag(128));
        env.step();
        assertEquals(TextRenderer.getString(22), MidletHolder.leftSoftkeyLabel); // "Continue"
        int y = ship().position[1];
        String[] first = (String[]) MidpTestEnv.get(CollisionTables.class, "dialogLines");
        assertEquals(TextRenderer.getString(92), first[0]); // "Command" speaks first
        env.steps(5);
        assertEquals("the stage stands still", y, ship().position[1]);
        assertSame("no key, same line", first, MidpTestEnv.get(CollisionTables.class, "dialogLines"));
        for (int line = 1; line < 4; line++) {
            env.press(MidpTestEnv.FIRE);
            assertTrue(flag(256));
            // The first argument is read before the assignment, so this compares the old lines
            // array with the new one and then keeps the new one for the next round.
            assertNotSame(first, first = (String[]) MidpTestEnv.get(CollisionTables.class, "dialogLines"));
        }
        env.press(MidpTestEnv.FIRE);
        assertFalse("closed after its 4 lines", flag(256 | 128));
        env.steps(3);
        assertTrue("the stage moves on", ship().position[1] < y);

        // played again with lines 2 and 3 showing no text: the first is stepped over, the second
        // waits for a key
        ((byte[]) MidpTestEnv.get(CollisionTables.class, "dialogPlayed"))[0] = 0;
        // Clearing dialogPlayed[0] first lets this event start the already-played dialog again.
        CollisionTables.handleEvent(2, 0, -1);
        short[] script = (short[]) MidpTestEnv.get(CollisionTables.class, "script");
        script[13] = -1;
        script[16] = -1;
        env.step();
        env.press(MidpTestEnv.FIRE);
        // After the press, the script stands at 14 with no lines shown, yet the dialog flag stays
        // set.
        assertEquals(14, MidpTestEnv.getInt(CollisionTables.class, "scriptPos"));
        assertNull(MidpTestEnv.get(CollisionTables.class, "dialogLines"));
        assertTrue(flag(256));
    }

    @Test
    public void randomSpawnTakesAFreeSlotAndAMapWithoutMarkersSpawnsAllItsEntries() throws Exception {
        newGame();
        // random pick (flag 4), no waves, 16 fighter slots of which only slot 5 is free; twice, as
        // the stage allows two live enemies
        int[] script = new int[4 + 16 * 3];
        // Layout of this script: [0] holds the flags, [3] the slot count 16, and from index 4
        // three ints per slot, here 6, 1, 1 for each. The total length is 4 + 16 * 3 = 52.
        script[0] = 4;
        script[3] = 16;
        for (int i = 0; i < 16; i++) { script[4 + i * 3] = 6; script[5 + i * 3] = 1; script[6 + i * 3] = 1; }
        for (int round = 0; round < 2; round++) {
            Scenario s = new Scenario(script);
            s.owner = SequenceManager.instance;
            // A fresh Scenario is built each round with every slot but 5 marked -2 and freeSlots
            // 1. The spawn must fill slot 5, drop freeSlots to 0 and leave every other slot at -2.
            java.util.Arrays.fill(s.slots, -2);
            s.slots[5] = -1;
            s.freeSlots = 1;
            ItemMenu spawner = new ItemMenu();
            // 20000 in fixed point is about 19.5 units toward smaller y, that is ahead of the
            // ship.
            spawner.setup(11, 0, ship().position[0], ship().position[1] - 20000);
            s.onEvent(1, SpriteManager.addObject(spawner), -1);
            assertTrue("spawned into the free slot", s.slots[5] >= 0);
            for (int i = 0; i < 16; i++) if (i != 5) assertEquals(-2, s.slots[i]);
            assertEquals(0, s.freeSlots);
        }

        // a 1 x 20 map with no segment marker: the player at row 15, unit 20 (no stats row) at
        // row 12 and three spawners at rows 10, 8 and 6
        byte[] level = new byte[6 + 20 + 2 + 5 * 5];
        level[1] = 1;
        level[3] = 20;
        level[4] = 1;
        // After the 6-byte header and the 20 cells at 6..25, bytes 26 and 27 hold the pair 0, 5
        // for the five entries. Each entry is 5 bytes: byte 0 is the unit, byte 3 the row, and the
        // rest are left 0. The entries start at 28, 33, 38, 43 and 48 and end at 53, the array
        // length.
        int p = 26;
        level[p++] = 0;
        level[p++] = 5;
        int[][] entries = {{1, 15}, {20, 12}, {2, 10}, {2, 8}, {2, 6}};
        for (int[] e : entries) { level[p++] = (byte) e[0]; p++; p++; level[p++] = (byte) e[1]; p++; }
        TileMath world = new TileMath();
        RulesTest.set(world, "levelData", level);
        Camera.world = world;
        // advanceLoad is called until it reports 100 or more; selectSegment(0) then spawns the
        // map's entries.
        while (world.advanceLoad() < 100) { }
        world.selectSegment(0);
        assertEquals(1, count(ChaseActor.class));
        // Unit 20 is not counted by either assertion; only the player ChaseActor and the three
        // spawners are.
        assertEquals("every spawner", 3, count(ItemMenu.class));
    }

    private void pause() {
        env.press(MidpTestEnv.SOFT_R);
        // The right soft key pauses play: game state 1 on screen 17.
        assertEquals(1, CollisionTables.getState());
        assertEquals(17, env.screenId());
    }

    private void back(int screen) {
        env.press(MidpTestEnv.SOFT_R);
        // From the pause submenus the right soft key goes back to the given screen.
        assertEquals(screen, env.screenId());
    }

    @Test
    public void pauseMenuResumesRestartsShowsOptionsHelpObjectiveAndQuits() throws Exception {
        newGame();
        flyUntil("past the briefing", 0, 60, new Cond() { public boolean ok() { return row() < 85; } });
        pause();
        int y = ship().position[1];
        env.steps(3);
        assertEquals("paused", y, ship().position[1]);
        env.menuTo(0x50000);                      // Resume
        assertEquals(0, CollisionTables.getState());
        env.steps(2);
        assertTrue(ship().position[1] < y);

        pause();
        env.menuTo(0x1000e);                      // Options: vibration toggled, saved on Back
        assertEquals(14, env.screenId());
        env.menuTo(0x300000);
        assertTrue(GameScreen.vibrationEnabled);
        back(17);
        // Record 0 holds the single vibration byte, written when leaving Options.
        assertArrayEquals(new byte[] {1}, env.record(0));
        env.menuTo(0x10006);                      // Help
        assertEquals(6, env.screenId());
        back(17);
        env.menuTo(0x1000c);                      // Objective: the stage's objective line
        assertEquals(12, env.screenId());
        String[] lines = (String[]) MidpTestEnv.get(CollisionTables.class, "dialogLines");
        // The objective is shown split into lines at spaces, so joining them with single spaces
        // gives back string 123.
        assertEquals(TextRenderer.getString(123), String.join(" ", lines));
        back(17);

        env.menuTo(0x80000);                      // Restart: the stage loads again from its start
        env.until(6, 300);
        assertEquals(0, CollisionTables.getState());
        // Row 94 is where stage 1 starts, the same row a fresh newGame begins on.
        assertEquals(94, row());
        assertEquals(0, GameScreen.currentStage);

        pause();
        env.menuTo(0x60000);                      // Main Menu
        env.until(5, 300);
        assertEquals(9, env.screenId());
        assertEquals("stage 1 kept", 1, env.record(1)[1]);
        assertEquals("nothing to continue from stage 1", 0, env.record(1)[2]);
    }

    /** Stage finished: fire opens the result popup (table 18) with its total worked out. */
    private int finishToResult(int max) {
        flyUntilFlag(512, max);
        env.press(MidpTestEnv.FIRE);
        assertEquals(3, CollisionTables.getState());
        assertEquals(18, env.screenId());
        // bonusTotal is read from MenuScreen once the result screen (state 3) is up.
        assertTrue(MenuScreen.bonusTotal >= 0);
        return MenuScreen.bonusTotal;
    }

    @Test
    public void stageCompleteShowsResultThenTheNextCampaignStageIsSavedAndLoaded() throws Exception {
        newGame();
        int total = finishToResult(200);
        assertNotNull(CollisionTables.elapsedText);
        env.press(MidpTestEnv.SOFT_L);            // "Continue"
        env.until(6, 300);
        assertEquals("stage 2 playing", 1, GameScreen.currentStage);
        assertEquals(124, row());
        // The campaign score carried into stage 2 equals the stage 1 result, since newGame starts
        // from no saved score.
        assertEquals(total, GameScreen.campaignScore);
        byte[] saved = env.record(1);
        assertEquals(2, saved[1]);
        assertEquals("Continue allowed", 1, saved[2]);
        // The same 24-bit big-endian score layout that continueAt writes by hand.
        assertEquals(total, (saved[3] & 255) << 16 | (saved[4] & 255) << 8 | saved[5] & 255);
    }

    @Test
    public void lastStageAsksANameSavesTheHighScoreThenEndingAndMenu() throws Exception {
        continueAt(5);
        assertEquals(4, GameScreen.currentStage);
        int total = finishToResult(300);          // the ending dialog completes the stage
        env.press(MidpTestEnv.SOFT_L);
        assertEquals(4, CollisionTables.getState());
        assertEquals(19, env.screenId());         // a campaign high score: enter a name
        env.press(MidpTestEnv.DOWN);              // A -> B
        env.press(MidpTestEnv.RIGHT);             // second letter A
        byte[] before = env.record(2);
        env.press(MidpTestEnv.SOFT_L);
        // 100000 comes from the score stored by continueAt, to which this stage's total is added.
        assertEquals(100000 + total, GameScreen.highScores[0]);
        // DOWN turns the first letter from A to B, and RIGHT moves on, leaving the second letter
        // at A.
        assertEquals("BA", new String(GameScreen.scoreNames, 0, 2));
        assertFalse(java.util.Arrays.equals(before, env.record(2)));
        assertEquals(6, CollisionTables.getState());
        assertEquals(13, env.screenId());         // campaign complete
        env.press(MidpTestEnv.SOFT_L);
        env.until(5, 300);
        assertEquals(9, env.screenId());
        assertEquals("campaign closed", 0, env.record(1)[2]);
        assertFalse(GameScreen.campaignInProgress);
    }

    @Test
    public void singleLevelCompleteReturnsToTheLevelList() throws Exception {
        env.toMainMenu(false);
        env.menuTo(0x10002);
        env.menuTo(0x1000a);
        env.press(MidpTestEnv.FIRE);              // Level 1
        env.until(6, 300);
        assertEquals(1, GameScreen.getGameMode());
        finishToResult(200);
        env.press(MidpTestEnv.SOFT_L);
        // Finishing the level leads to name entry (screen 19) before the level list.
        assertEquals("200 ties the level table's last rank", 19, env.screenId());
        env.press(MidpTestEnv.SOFT_L);
        env.until(5, 300);
        assertEquals(10, env.screenId());
    }

    @Test
    public void timerRunningOutFailsTheStageAndFireRestartsIt() throws Exception {
        continueAt(4);
        assertEquals(3, GameScreen.currentStage);
        env.steps(2);
        assertTimerShown();
        // continueAt(4) plays currentStage 3, whose 30 s timer is run out by moving the clock 31 s
        // on.
        MidpTestEnv.passTime(31000);
        flyUntilFlag(2048, 40);                    // "Mission failed!"
        assertEquals(0, ct("timeLeft"));
        int y = ship().position[1];
        env.steps(3);
        assertEquals("the stage stands still", y, ship().position[1]);
        env.press(MidpTestEnv.FIRE);
        env.until(6, 300);
        assertFalse(flag(2048));
        assertEquals("the same stage again", 3, GameScreen.currentStage);
        // Row 134 is the start of that stage, so the restart begins it from the top.
        assertEquals(134, row());
        env.steps(2);
        assertTimerShown();
    }

    private static void assertTimerShown() {
        int left = ct("timeLeft");
        assertTrue("30 s timer running: " + left, left > 25000 && left <= 30000);
        // Seconds are shown after "0:" with no padding: 29500 ms gives "0:29". The range checked
        // (above 25000, up to 30000) keeps the seconds at two digits.
        assertEquals("0:" + left / 1000, MidpTestEnv.get(CollisionTables.class, "timeText"));
    }

    private void demoGame(String limit, String value) throws Exception {
        env.props.setProperty("Glu-Demo-Enabled", "true");
        env.props.setProperty("Glu-Wap-Type", "2");
        env.props.setProperty("Glu-Demo-URL", "http://buy.example/demo");
        env.props.setProperty("Glu-Cheats-Enable", "true");
        // The demo, WAP-type, URL and cheat properties are set first, then the one limit under
        // test.
        env.props.setProperty(limit, value);
        env.toMainMenu(false);
        env.menuTo(0x10001);
        env.press(MidpTestEnv.SOFT_L);
        env.menuTo(0x400000);
        env.until(6, 300);
        env.steps(2);
        assertEquals(0, CollisionTables.getState());
    }

    @Test
    public void demoTimeAndGamesLimitsEndPlayOnTheExpiredScreen() throws Exception {
        demoGame("Glu-Demo-Time-Limit", "60000");
        assertFalse(GameScreen.demoExpired);
        // Just 1 ms past the 60000 ms limit is enough to end the demo on the next step.
        MidpTestEnv.passTime(60001);              // limit passed
        env.step();
        assertTrue(GameScreen.demoExpired);
        assertEquals(7, CollisionTables.getState());
        assertEquals(26, env.screenId());
        env.press(MidpTestEnv.SOFT_R);            // "Main Menu"
        env.until(5, 300);
        assertEquals(9, env.screenId());

        // The time limit is removed, so the second demo is bound only by the one-game limit.
        env.props.remove("Glu-Demo-Time-Limit");
        demoGame("Glu-Demo-Game-Limit", "1");     // one stage
        // K0 is held for one step, which is enough for the cheat to complete the stage.
        env.game.keyPressed(MidpTestEnv.K0);      // cheat: stage complete
        env.step();
        env.game.keyReleased(MidpTestEnv.K0);
        assertTrue(flag(512));
        env.press(MidpTestEnv.FIRE);
        // With the game limit at 1, the first completed stage sends play straight to the expired
        // screen.
        assertTrue(GameScreen.demoExpired);
        assertEquals(7, CollisionTables.getState());
        assertEquals(26, env.screenId());
    }
}
