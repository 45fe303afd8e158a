/*
 * Boots the game in the emulated environment and walks its early screens: the loading bar,
 * language list, splash screens, sound question and main menu with options, help, about and high
 * scores. Each test drives the game through MidpTestEnv key taps and steps, then checks GameLoop
 * state, the screen table id, statics or saved records. A final test swaps in a record store that
 * cannot open, to reach the save error state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Boot, language, splash, sound question and the main-menu screens. */
public class MenuTest {
    private final MidpTestEnv env = new MidpTestEnv();

    @Test
    public void bootShowsLoadingBarThenLanguageMenuOrSplashForFixedLocale() throws Exception {
        env.start();
        env.steps(5);
        // After five steps the game is in state 14, and the centre pixel is read from the
        // offscreen image that each step paints into.
        assertEquals(14, env.state());
        // the loading bar: white pixels in the middle of the black screen
        int[] px = new int[1];
        env.screen.getRGB(px, 0, 1, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 1, 1);
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
        env.until(15, 20);
        assertEquals(24, env.screenId());
        assertEquals("English", TextRenderer.getString(27));

        // With a fixed locale property the boot skips the language list, so starting with two
        // different locales yields the same screen id both times.
        env.props.setProperty("Glu-Locale", "de");
        env.startTo(1); // straight to the splash screens
        int screen = env.screenId();
        env.props.setProperty("Glu-Locale", "en");
        env.startTo(1);
        assertEquals("no language menu on the way", screen, env.screenId());
    }

    @Test
    public void languageChoiceShowsSplashScreensThatTimeOutSkipOrExit() throws Exception {
        env.startTo(15);
        env.press(MidpTestEnv.FIRE);
        assertEquals(1, env.state());
        assertEquals(MenuScreen.languageEnglish, GameScreen.languageId);
        env.steps(3);
        assertEquals("a splash lasts 3 s", 1, env.state());
        // Moving splashStartTime back 3.1 s makes the next step treat the 3 s splash as over,
        // without waiting in real time.
        MidpTestEnv.setLong(env.game, "splashStartTime", System.currentTimeMillis() - 3100);
        env.step();
        assertEquals(2, env.state());
        // The 5 key skips the second splash; BACK there, plus one more step, exits with state 7
        // and the midlet flagged destroyed.
        env.press(MidpTestEnv.K5);
        assertEquals(11, env.state());
        env.press(MidpTestEnv.BACK);
        env.step();
        assertEquals(7, env.state());
        assertTrue(BaseMidlet.destroyed);
    }

    @Test
    public void soundQuestionYesAndNo() throws Exception {
        env.toMainMenu(true);
        assertEquals(9, env.screenId());
        assertTrue(GameScreen.soundEnabled);
        // a released sound frees its slot: four records in turn (played as audio/mpeg here) all load
        for (int id = 82; id < 86; id++) {
            // loadMusic reports a successful load with a non-negative result, which each of the
            // four ids must give.
            assertTrue("sound " + id, env.game.loadMusic(id) >= 0);
            env.game.releaseMusic(id);
        }
        env.toMainMenu(false);
        assertEquals(9, env.screenId());
        assertFalse(GameScreen.soundEnabled);
    }

    @Test
    public void mainMenuNavigationSelectBackAndExit() throws Exception {
        env.toMainMenu(false);
        assertEquals(1, env.game.selectedEntry); // "Play"
        env.press(MidpTestEnv.UP);               // wraps to "Exit"
        // The action code sits at offset 3 of the selected entry's record, and 0x40000 is the same
        // action that menuTo picks at the end of this test to exit.
        assertEquals(0x40000, env.game.records[env.game.getRecordOffset(env.game.selectedEntry) + 3]);
        env.press(MidpTestEnv.DOWN);
        env.press(MidpTestEnv.DOWN);
        env.press(MidpTestEnv.FIRE);             // "Options"
        assertEquals(4, env.screenId());
        env.press(MidpTestEnv.BACK);
        assertEquals(9, env.screenId());
        // BACK from Options returns to the main menu with the selection kept on the Options entry,
        // index 2.
        assertEquals(2, env.game.selectedEntry);
        env.menuTo(0x40000);
        env.step();
        assertEquals(7, env.state());
    }

    @Test
    public void optionsTogglesSoundAndVibrationSavedInRecord0() throws Exception {
        env.toMainMenu(false);
        env.menuTo(0x10004);
        assertEquals(4, env.screenId());
        env.menuTo(0x200000);
        assertTrue("sound toggled on", GameScreen.soundEnabled);
        env.menuTo(0x300000);
        assertTrue(GameScreen.vibrationEnabled);
        // Record 0 keeps its old value while the options screen is open; only leaving it with the
        // right soft key writes the new setting as byte 1.
        assertArrayEquals(new byte[] {0}, env.record(0));
        env.press(MidpTestEnv.SOFT_R);           // back saves
        assertEquals(9, env.screenId());
        assertArrayEquals(new byte[] {1}, env.record(0));
    }

    @Test
    public void helpScrollsAndAboutShowsVersion() throws Exception {
        env.props.setProperty("MIDlet-Version", "4.5.6");
        env.toMainMenu(false);
        env.menuTo(0x10007);
        assertEquals(7, env.screenId());
        String[][] rows = (String[][]) MidpTestEnv.get(MenuScreen.class, "menuRows");
        assertEquals("Version 4.5.6", rows[0][0]);
        env.press(MidpTestEnv.BACK);
        env.menuTo(0x10006);
        assertEquals(6, env.screenId());
        int[] scroll = (int[]) MidpTestEnv.get(MenuScreen.class, "scrollBounds");
        // scrollBounds[5] is 1 when the text overflows; each DOWN moves scrollBounds[2] by -5 and
        // each UP by +5.
        assertEquals("the help text is long enough to scroll", 1, scroll[5]);
        env.press(MidpTestEnv.DOWN);
        env.press(MidpTestEnv.DOWN);
        assertEquals(-10, scroll[2]);
        env.press(MidpTestEnv.UP);
        assertEquals(-5, scroll[2]);
    }

    @Test
    public void highScoreTablesAndReset() throws Exception {
        env.toMainMenu(false);
        byte[] defaults = env.record(2);
        env.menuTo(0x10005);
        assertEquals(5, env.screenId());
        for (int i = 1; i <= 6; i++) {
            env.press(MidpTestEnv.RIGHT);
            // RIGHT cycles the six score tables, wrapping from index 5 back to 0 on the sixth
            // press.
            assertEquals(i % 6, MidpTestEnv.getInt(MenuScreen.class, "scoreTableIndex"));
        }
        env.press(MidpTestEnv.BACK);
        // Saving a changed high score in section 2 makes the record differ from the defaults, so
        // the reset below has something to undo.
        GameScreen.highScores[0] = 99999;
        Camera.saveSection(2);
        assertFalse(java.util.Arrays.equals(defaults, env.record(2)));
        env.menuTo(0x10004);
        env.menuTo(0x1000f);
        assertEquals(15, env.screenId());
        env.press(MidpTestEnv.SOFT_L);           // yes
        env.until(5, 60);
        assertArrayEquals(defaults, env.record(2));
    }

    @Test
    public void failedSaveShowsErrorScreenAndKeyExits() throws Exception {
        // Every openRecordStore call throws, so boot ends in state 12, and a fire press there
        // moves the game to state 7.
        env.rms = new org.microemu.util.MemoryRecordStoreManager() {
            public javax.microedition.rms.RecordStore openRecordStore(String name, boolean create)
                    throws javax.microedition.rms.RecordStoreNotFoundException {
                throw new javax.microedition.rms.RecordStoreNotFoundException(); // full memory
            }
        };
        env.start();
        env.until(12, 20);
        env.press(MidpTestEnv.FIRE);
        assertEquals(7, env.state());
    }
}
