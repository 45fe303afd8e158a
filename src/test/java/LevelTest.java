/*
 * Drives the game from the main menu into play and checks that a new game, a campaign continued
 * from a saved record, and a chosen stage each reach state 6 with the expected stage and mode, and
 * that hiding then showing the canvas brings up the pause menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Starting stages and playing them. */
public class LevelTest {
    private final MidpTestEnv env = new MidpTestEnv();

    @Test
    public void newGameContinueAndSelectLevelReachPlay() throws Exception {
        env.toMainMenu(false);
        env.menuTo(0x10002);
        env.menuTo(0x400000);                     // New Game
        env.until(6, 300);
        assertEquals(0, GameScreen.currentStage);
        assertEquals(1, GameScreen.getLevelId());
        assertTrue(GameScreen.campaignInProgress);

        // Record slot 1 holds the campaign bytes, so writing it before going back to the menu is
        // what makes the menu offer the entry checked below.
        env.game.saveRecord(new byte[] {3, 3, 1, 0, 1, 0}, 1); // stage 3 reached, campaign running
        env.toMainMenu(false);
        env.menuTo(0x10002);
        assertEquals(0x500000, env.game.records[env.game.getRecordOffset(1) + 3]); // "Continue" inserted
        env.menuTo(0x500000);
        env.until(6, 300);
        // Stage bytes of 3 lead to currentStage 2, and campaignScore 256 comes from bytes 0, 1, 0
        // read as one big-endian three-byte number.
        assertEquals(2, GameScreen.currentStage);
        assertEquals(256, GameScreen.campaignScore);

        env.toMainMenu(false);
        env.menuTo(0x10002);
        env.menuTo(0x1000a);                      // Select Level: rows up to stage 3
        assertEquals(10, env.screenId());
        env.press(MidpTestEnv.UP);
        assertEquals("clamped to the last stage reached", 3, env.game.selectedEntry);
        env.press(MidpTestEnv.UP);
        env.press(MidpTestEnv.FIRE);
        env.until(6, 300);
        assertEquals(1, GameScreen.getGameMode());
        assertEquals(1, GameScreen.currentStage);
    }

    @Test
    public void pauseOnHideNotifyAndResume() throws Exception {
        env.toMainMenu(false);
        env.menuTo(0x10002);
        env.menuTo(0x400000);
        env.until(6, 300);
        env.game.hideNotify();
        env.game.showNotify();
        env.step();
        assertEquals("pause menu", 1, CollisionTables.getState());
        assertEquals(17, env.screenId());
    }
}
