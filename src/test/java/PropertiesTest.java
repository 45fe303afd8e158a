/*
 * Checks how app properties change the game. Key-code and soft-key-reversal properties rebind the
 * soft keys, and the no-sound and no-vibration flags drop entries from the options table. A cheat
 * flag opens a level list. Demo properties add a buy request, a locked level select and a play
 * limit kept in record 3. optionsHave looks up the options table for an entry carrying a given
 * action.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** App properties (key codes, soft-key reversal, no sound/vibration, cheats) and the demo limits. */
public class PropertiesTest {
    private final MidpTestEnv env = new MidpTestEnv();

    /**
     * Walks table 4 from index 3, stepping by the low byte of each entry's first int; entries
     * whose top byte is 3 hold their action at offset 3.
     */
    private boolean optionsHave(int action) {
        int[] t = env.game.tables[4];
        for (int i = 3; i < t.length; i += t[i] & 255) {
            if ((t[i] >>> 24) == 3 && t[i + 3] == action) return true;
        }
        return false;
    }

    @Test
    public void keyCodePropertiesRebindAndSoftkeyReverseSwaps() throws Exception {
        env.props.setProperty("Glu-Left-Key-Code", "-21");
        env.props.setProperty("Glu-Right-Key-Code", "-22");
        env.startTo(15);
        env.press(-21);                           // left soft key now -21: OK on the language list
        assertEquals(1, env.state());

        env.props.setProperty("Glu-Softkey-Reverse", "true");
        env.startTo(15);
        env.press(-22);                           // reversed: -22 is the secondary (OK) key
        assertEquals(1, env.state());
        env.startTo(15);
        env.press(-21);                           // and -21 the primary one: "Exit"
        env.step();
        // The exit needs one further step before the state reads 7.
        assertEquals(7, env.state());
    }

    @Test
    public void noSoundNoVibrationAndCheatsProperties() throws Exception {
        env.props.setProperty("Glu-No-Vibration", "1");
        env.startTo(15);
        // With vibration disabled the sound toggle and the 0x1000f entry stay while the vibration
        // toggle is gone; below, with sound disabled, the reverse holds for the two toggles.
        assertTrue(optionsHave(0x200000));
        assertFalse(optionsHave(0x300000));
        assertTrue(optionsHave(0x1000f));

        env.props.remove("Glu-No-Vibration");
        env.props.setProperty("Glu-No-Sound", "true");
        env.props.setProperty("Glu-Cheats-Enable", "true");
        env.startTo(15);
        env.press(MidpTestEnv.FIRE);
        env.press(MidpTestEnv.FIRE);
        env.press(MidpTestEnv.FIRE);
        env.press(MidpTestEnv.FIRE);              // no sound question: straight to the menu loader
        env.until(5, 60);
        assertFalse(GameScreen.soundEnabled);
        assertFalse(optionsHave(0x200000));
        assertTrue(optionsHave(0x300000));
        env.press(MidpTestEnv.K0);                // cheat level list
        assertEquals(21, env.screenId());
    }

    private void demoProps() {
        env.props.setProperty("Glu-Demo-Enabled", "true");
        env.props.setProperty("Glu-Wap-Type", "2");
        env.props.setProperty("Glu-Demo-URL", "http://buy.example/demo");
        env.props.setProperty("Glu-Demo-Play-Limit", "2");
    }

    @Test
    public void demoMenuBuyRequestsUrlAndLevelSelectIsLocked() throws Exception {
        demoProps();
        env.toMainMenu(false);
        // demoLeft starts at the play-limit property, 2.
        assertEquals(2, GameScreen.demoLeft);
        env.menuTo(0x10001);                      // demo "Play": the demo info screen
        assertEquals(1, env.screenId());
        env.press(MidpTestEnv.SOFT_L);
        assertEquals(2, env.screenId());
        env.menuTo(0x1000a);
        assertEquals(25, env.screenId());         // "available in the full version"
        env.press(MidpTestEnv.SOFT_R);
        assertEquals(9, env.screenId());
        env.menuTo(0x10000);                      // "Buy"
        assertEquals(0, env.screenId());
        // Entering the buy screen requests nothing; only the left soft key there passes the demo
        // URL to platformRequest, which MidpTestEnv records.
        assertTrue(env.requests.isEmpty());
        env.press(MidpTestEnv.SOFT_L);
        assertEquals("[http://buy.example/demo]", env.requests.toString());
    }

    @Test
    public void demoPlaysCountedInRecord3ThenExpiredScreen() throws Exception {
        demoProps();
        env.toMainMenu(false);
        env.menuTo(0x10001);
        env.press(MidpTestEnv.SOFT_L);
        env.menuTo(0x400000);                     // new game
        env.until(6, 300);
        // Record 3 holds 1 after the first of 2 allowed plays; writing 0 there below is what makes
        // the game count the demo as expired.
        assertArrayEquals(new byte[] {1}, env.record(3));

        env.game.saveRecord(new byte[] {0}, 3);
        env.toMainMenu(false);
        assertTrue(GameScreen.demoExpired);
        env.menuTo(0x10001);
        assertEquals(26, env.screenId());         // trial expired
        env.press(MidpTestEnv.SOFT_L);            // "Buy"
        assertEquals(0, env.screenId());
    }
}
