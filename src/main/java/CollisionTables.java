/*
 * Runs one level's in-game layer as static state. It loads the HUD resources and advances play,
 * triggers and a dialog script once per update. It also paints the world, HUD, dialogs and menu
 * overlays. Events pass through queueEvent or fireEvent to dispatchEvent, which adjusts unit
 * counts, feeds every active trigger and then handleEvent, where kills feed scoring and special
 * events raise flags. The state field and the flags bitmask decide what update and paint do: state
 * 0 is play, and states 1, 3, 4, 6 and 7 hand control to MenuScreen. initLevelData must run before
 * loadResources, and exitLevel or quitToMenu end the level and drop its references.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so one level's state is shared by all callers and nothing here creates
 * an instance.
 */
public final class CollisionTables {

    public static AnimationPlayer explosionAnim;
    public static AnimationPlayer buildingAnim;
    public static AnimationPlayer statusBarAnim;
    private static AnimationPlayer hudIconAnim;
    public static AnimationPlayer weaponIconAnim;
    public static AnimationPlayer effectAnim;

    public static int shotImage;
    public static int homingShotImage;
    public static int bombImage;
    public static int shotKind2Image;
    /**
     * Set by paint when it draws state 7; nothing here clears it.
     */
    public static boolean gameOver = false;
    /**
     * Demo play time in milliseconds, summed by update from tickNow minus tickLast and compared
     * with GameScreen.demoTimeLimit.
     */
    public static long elapsedMs = 0L;
    public static int shotKind8Image;
    public static AnimationPlayer sliderAnim;
    private static int hudPanelImage;

    private static long tickNow = 0L;
    /**
     * tickLast stays 0 until the first demo-timed update, so that first call adds nothing to
     * elapsedMs.
     */
    private static long tickLast = 0L;

    /**
     * Dialog ids accepted by event type 2; each id also indexes dialogPlayed and picks script
     * resource id + 112.
     */
    public static int[] dialogIds;
    /**
     * Indexed [level][row][column][...]; element 0 of each column is its step type, and steps of
     * type 1 and 59 carry the unit entries computeTargets reads.
     */
    public static int[][][][] levelScripts;
    public static int[][] scaleTable;
    /**
     * Per-unit rows; a unit whose column 9 is above 0 counts as a target, and that value is its
     * score.
     */
    public static int[][] unitStats;
    public static byte[][] collisionMatrix;
    public static byte[] tileCollidingKinds;
    public static byte[] effectRules;
    /**
     * Per-action rows; column 1 is the capacity a weapon gauge is drawn against.
     */
    public static int[][] actionTable;
    /**
     * Stage ids whose HUD shows no score.
     */
    public static int[] noScoreStages;
    public static int[][] spawnTable;
    /**
     * Its length sets how many achievements there are, and entry 0 is added to maxScore by
     * computeTargets.
     */
    public static int[] scoreTable;
    public static int[] poolByKind;
    /**
     * True when the level was entered in game mode 1.
     */
    public static boolean returnToLevelSelect;
    /**
     * Row of the level script that drives the progress bar, or -1 when no row holds a step of type
     * 1 or 59.
     */
    private static int currentRow;
    private static int stepCount;
    private static int[] stepTypes;    // type tag for each step of the level
    private static int[] stepProgress; // progress percentage for each step
    private static int activeIndex;    // which step is currently active
    /**
     * Pixel width of the lit part of the progress bar, 0 to 60 once drawHud has computed it.
     */
    private static int barWidth;
    private static int levelIndex;
    /**
     * Set after a kill or a counter reset so update rebuilds the kills/targets text once.
     */
    private static boolean needsCountText;
    /**
     * 0 while playing; 1, 3, 4, 6 and 7 show a MenuScreen screen chosen in setState.
     */
    private static int state;
    /**
     * Bitmask of the bits 2, 128, 256, 512 and 2048; setFlag and clearFlag run side effects for
     * some of them.
     */
    private static int flags;
    /**
     * Sum of target unit scores plus scoreTable[0], set by computeTargets and zeroed on some
     * exits.
     */
    private static int maxScore;
    private static int targetCount;
    private static boolean hasTargets;
    /**
     * One entry per achievement; loadResources sets them all true and events clear them during
     * play.
     */
    private static boolean[] achieved;
    private static int earnedScore;
    /**
     * Milliseconds left on a timed trigger, or -1 when no timer runs, which switches the HUD slot
     * to kill counts.
     */
    private static int timeLeft;
    private static int killCount;
    private static int nonTargetKills;
    public static int deathCount;
    public static int targetPoints;
    public static int otherPoints;
    /**
     * Level start time from loadResources; setFlag(512) overwrites it with the elapsed play
     * duration.
     */
    private static long startTime;
    public static String elapsedText;      // formatted as H:MM:SS for result screen
    public static String[][] textTable;
    private static String savedRightLabel;
    private static String savedLeftLabel;
    private static int hudHeight;
    private static boolean helpShown;
    private static String scoreText;
    /**
     * Second last shown in timeText, so the string is rebuilt only when the second changes.
     */
    private static int lastSecond;
    private static String timeText;
    /**
     * Blink countdowns for the weapon icons: set to 500 and lowered by 83 per gameplay update.
     */
    private static int flashTimerA;
    private static int flashTimerB;
    private static int lastSelected;
    private static int[] queue;            // queued events: type, argument, extra
    /**
     * Counts ints in queue, three per event, so 32 events fill its 96 entries.
     */
    private static int queueSize;
    /**
     * Index into script of the instruction runScript executes next.
     */
    private static int scriptPos;
    /**
     * Set by opcode -8; the end opcode -3 then raises flag 512.
     */
    private static boolean finishPending;
    /**
     * Wrapped text of the current dialog, or null when the instruction shows no text.
     */
    private static String[] dialogLines;
    /**
     * Text id for showHint, taken from the first -2 instruction for variable 32 in the dialog's
     * script.
     */
    private static int hintTextId;
    private static int blinkCount;
    /**
     * Opcode -9 reads only its length, giving 6 / 2 + 1 = 4 blink steps.
     */
    private static int[] pulseDelays;
    private static long blinkTime;
    /**
     * Dialog layout per script variable (0 left text, 1 right text, 2 one centered line, 3
     * blinking prompt, 4 black screen), written by opcode -1.
     */
    private static int[] scriptVars;
    private static int[] optionValues;
    private static short[] scriptBytes;
    /**
     * Buffer refilled by getFrameBounds; entries 2 and 3 hold the arrow frame's width and height.
     */
    private static int[] arrowBounds;
    /**
     * Script variable of the current instruction; its scriptVars entry picks the layout drawDialog
     * uses.
     */
    private static int currentVar;
    /**
     * While true drawDialog draws nothing; opcode -6 and a new dialog set it.
     */
    private static boolean dialogHidden;
    /**
     * Forces the next -2 instruction to rewrap its text; cleared after wrapping and set again
     * after each advance.
     */
    private static boolean needsRelayout;
    /**
     * Script position saved by showHint for runScript to jump back to; -1 means none.
     */
    private static int resumePos;
    /**
     * Vertical text offset in pixels; 0 shows the first line and negative values scroll down.
     */
    private static int scrollOffset;
    /**
     * Text width per layout; wrapping uses the width minus 76.
     */
    private static int[] dialogWidths;
    /**
     * Counts down from 20 on each -7 step and wraps back to 20, so the layout-3 prompt shows while
     * it is below 10.
     */
    private static int blinkTimer;
    private static short[] script;
    /**
     * Selected option of a -7 menu, or -1 when no menu is open.
     */
    private static int optionIndex;
    private static int optionCount;
    /**
     * 1 for each dialog id already played since loadResources.
     */
    private static byte[] dialogPlayed;
    /**
     * One slot per claimable id 52 to 72, set to 1 once claimed.
     */
    private static int[] claimed;

    /**
     * scriptVars has 53 entries, optionValues two per variable, the queue room for 32 events, and
     * dialogWidths one width per layout 0-2.
     */
    public static void initLevelData() {
        dialogWidths = new int[]{145, 145, 180};
        arrowBounds = new int[4];
        scriptVars = new int[53];
        optionValues = new int[106];
        pulseDelays = new int[]{50, 50, 70, 70, 70, 120};
        queue = new int[96];
        // barWidth starts as a sentinel; drawHud recomputes it before drawing.
        barWidth = Integer.MAX_VALUE;
    }

    /**
     * Resets all per-level state. levelScripts and scoreTable must already be filled, and
     * GameScreen.getLevelId selects the script.
     */
    public static void loadResources() {
        // Animations come from Camera.resetEntry and images from sprite slots; releaseResources
        // drops the animation references again.
        statusBarAnim = Camera.resetEntry(68, null);
        CollisionTables.buildingAnim = Camera.resetEntry(69, null);
        explosionAnim = Camera.resetEntry(57, null);
        hudIconAnim = Camera.resetEntry(70, null);
        effectAnim = Camera.resetEntry(58, null);
        shotImage = GameScreen.instance.loadSpriteSlot(44);
        homingShotImage = GameScreen.instance.loadSpriteSlot(40);
        bombImage = GameScreen.instance.loadSpriteSlot(42);
        shotKind2Image = GameScreen.instance.loadSpriteSlot(46);
        shotKind8Image = GameScreen.instance.loadSpriteSlot(50);
        sliderAnim = Camera.resetEntry(71, null);
        hudPanelImage = GameScreen.instance.loadSpriteSlot(14);
        // Every claimable id starts unclaimed in a new level.
        claimed = new int[21];
        flags = 0;
        // Zeroes kills as well as points and score.
        resetCounters(true);
        deathCount = 0;
        // setState(0) also counts a demo play when a play limit is set.
        setState(0);
        startTime = GameScreen.getElapsedTime();
        // One entry per scoreTable entry, all set true further down, so achievements start earned
        // and are lost through play.
        achieved = new boolean[scoreTable.length];
        weaponIconAnim = Camera.resetEntry(59, null);
        lastSelected = -1;
        needsCountText = true;
        flashTimerA = 0;
        flashTimerB = 0;
        scoreText = "00000";
        lastSecond = 0;
        timeText = "";
        timeLeft = -1;
        int level = GameScreen.getLevelId();
        // Progress tracking starts empty; the scan below fills it.
        stepTypes = null;
        stepProgress = null;
        activeIndex = -1;
        barWidth = Integer.MAX_VALUE;
        stepCount = -1;
        currentRow = -1;
        // the first row holding a step of type 1 or 59 drives the progress bar
        int[][][] rows = levelScripts[level];
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                if (currentRow == -1) {
                    switch (rows[row][col][0]) {
                        case 1:
                        case 59:
                            currentRow = row;
                            // stepCount stays -1 if no row matches.
                            stepTypes = new int[stepCount = rows[row].length];
                            stepProgress = new int[stepCount];
                            break;
                        default:
                            break;
                    }
                }
                // From the matching column to the end of the row each step type is copied; entries
                // for earlier columns of that row keep 0 from allocation.
                if (currentRow >= 0) {
                    stepTypes[col] = rows[row][col][0];
                    stepProgress[col] = 0;
                }
            }
            // Only the first matching row is used.
            if (currentRow >= 0) {
                break;
            }
        }
        resumePos = -1;
        // The script bytes are read once and kept across levels.
        if (scriptBytes == null) {
            scriptBytes = GameScreen.instance.readShortArray(111);
            GameScreen.instance.readShortArray(110);
        }
        // Every dialog can play again in a new level.
        dialogPlayed = new byte[43];
        returnToLevelSelect = GameScreen.getGameMode() == 1;
        for (int i = 0; i < achieved.length; i++) {
            achieved[i] = true;
        }
        // Events queued before the level starts are discarded.
        queueSize = 0;
    }

    /**
     * In mode 0, leaving while not paused and not restarting advances the campaign stage
     * (campaignStage) and saves it. Past GameConfig.maxSlot, it returns to game state 5 and
     * resets the stage; otherwise it goes to game state 8, which loads the next stage.
     */
    public static void exitLevel(boolean restart) {
        // Taken for a finished mode-0 level when the pause menu (state 1) is not showing and no
        // restart is asked for.
        if (GameScreen.getGameMode() == 0 && state != 1 && !restart) {
            maxScore = 0;
            // stageReached keeps the highest stage ever advanced to.
            if (++GameScreen.campaignStage > GameScreen.stageReached) {
                GameScreen.stageReached = GameScreen.campaignStage;
            }
            // Beyond the last slot the campaign ends: the stage pointers reset and the game goes
            // back to state 5.
            if (GameScreen.campaignStage > GameConfig.maxSlot) {
                GameScreen.currentStage = -1;
                GameScreen.campaignInProgress = false;
                GameScreen.campaignStage = 0;
                // Stage progress is saved before the sequences load.
                Camera.saveSection(1);
                Camera.loadCommands(Camera.loadSequence(6), true);
                Camera.loadCommands(Camera.loadSequenceFor(6, levelIndex), true);
                Camera.loadCommands(Camera.loadSequence(5));
                // Each path sets its target game state as pending and then switches to game state
                // 4.
                GameScreen.instance.setPendingState(5);
                GameScreen.instance.changeState(4);
            } else {
                GameScreen.instance.stopMusic();
                Camera.saveSection(1);
                Camera.loadCommands(Camera.loadSequenceFor(6, levelIndex), true);
                GameScreen.instance.setPendingState(8);
                GameScreen.instance.changeState(4);
            }
        } else {
            GameScreen.instance.stopMusic();
            if (GameScreen.getGameMode() == 0) {
                // Leaving from stage 1 ends the campaign in progress.
                if (GameScreen.campaignStage == 1) {
                    GameScreen.campaignInProgress = false;
                }
                Camera.saveSection(1);
            }
            state = 0;
            // A restart loads sequence 6 with both flag values and heads for game state 6.
            if (restart) {
                Camera.loadCommands(Camera.loadSequence(6), true);
                Camera.loadCommands(Camera.loadSequenceFor(6, levelIndex), true);
                Camera.loadCommands(Camera.loadSequence(6), false);
                Camera.loadCommands(Camera.loadSequenceFor(6, levelIndex), false);
                GameScreen.instance.setPendingState(6);
                GameScreen.instance.changeState(4);
            } else {
                maxScore = 0;
                state = 0;
                Camera.loadCommands(Camera.loadSequence(6), true);
                Camera.loadCommands(Camera.loadSequenceFor(6, levelIndex), true);
                Camera.loadCommands(Camera.loadSequence(5));
                GameScreen.instance.setPendingState(5);
                GameScreen.instance.changeState(4);
            }
        }
        // All paths unload pack 4, resume the timer and drop the level references.
        ResourceLoader.unloadPack(4);
        GameScreen.resumeTimer();
        releaseResources();
    }

    /**
     * Runs the same steps as exitLevel's non-restart branch without advancing the stage: music
     * stops, progress is saved in mode 0, and the game heads for state 5 through state 4.
     */
    public static void quitToMenu() {
        GameScreen.instance.stopMusic();
        if (GameScreen.getGameMode() == 0) {
            if (GameScreen.campaignStage == 1) {
                GameScreen.campaignInProgress = false;
            }
            Camera.saveSection(1);
        }
        maxScore = 0;
        state = 0;
        Camera.loadCommands(Camera.loadSequence(6), true);
        Camera.loadCommands(Camera.loadSequenceFor(6, levelIndex), true);
        Camera.loadCommands(Camera.loadSequence(5));
        GameScreen.instance.setPendingState(5);
        GameScreen.instance.changeState(4);
        ResourceLoader.unloadPack(4);
        GameScreen.resumeTimer();
        releaseResources();
    }

    /**
     * Returns from the pause menu: restores the soft key labels saved by setState(1), clears held
     * keys and re-enters state 0, which restarts the clock unless flag 2 is up.
     */
    public static void resume() {
        GameScreen.resumeTimer();
        ConfigStore.setSoftkeyLabels(savedRightLabel, savedLeftLabel);
        GameScreen.flushKeys();
        setState(0);
    }

    public static void paint(Graphics graphics) {
        // The world is drawn first, so the HUD, dialogs and menus paint over it.
        Camera.world.paint(graphics);
        switch (state) {
            case 0:
                {
                    // The full HUD is hidden while a dialog (flag 256) is up.
                    if (!hasFlag(256)) {
                        drawHud(graphics, false);
                    }
                    // Flag 2 blacks out the screen and shows message 69 with text 72 until update
                    // clears the flag.
                    if (hasFlag(2)) {
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        graphics.setColor(0);
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        GameScreen.getElapsedTime();
                        drawMessage(graphics, 69);
                    }
                    // Flag 128 covers a strip hudHeight pixels high at the top.
                    if (hasFlag(128)) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        graphics.fillRect(0, 0, GameScreen.screenWidth, hudHeight);
                    }
                    if (hasFlag(256)) {
                        drawDialog(graphics);
                    }
                    if (hasFlag(512)) {
                        drawMessage(graphics, 71);
                    }
                    if (hasFlag(2048)) {
                        drawMessage(graphics, 75);
                    }
                    break;
                }
            // State 7 sets gameOver and falls through to draw like the other menu states.
            case 7:
                gameOver = true;
            case 1:
            case 3:
            case 4:
            case 6:
                // Menu states show only the compact top bar beneath the menu.
                drawHud(graphics, true);
                if (hasFlag(2)) {
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                }
                // The pause menu also covers the top bar.
                if (state == 1) {
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.lineHeight + 1 + 2);
                }
                MenuScreen.paint(graphics);
                break;
            default:
                break;
        }
        // Soft keys are drawn last in every state.
        GameScreen.instance.paintSoftkeys(graphics);
    }

    /**
     * Clears the per-level references so a later loadResources builds them again; the script bytes
     * and tables stay loaded.
     */
    private static void releaseResources() {
        statusBarAnim = null;
        buildingAnim = null;
        explosionAnim = null;
        hudIconAnim = null;
        effectAnim = null;
        sliderAnim = null;
        claimed = null;
        achieved = null;
        dialogPlayed = null;
        queueSize = 0;
        weaponIconAnim = null;
    }

    /**
     * Compact mode draws only the top bar, score and time slot; full mode adds the bottom panel,
     * health, energy, weapon slots and progress bar, and reads the active unit, so one must exist.
     */
    private static void drawHud(Graphics graphics, boolean compact) {
        ChaseActor player = SpriteManager.getActiveUnit();
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // This fill is one pixel taller than the black one after it, leaving a one-pixel line
        // under the top bar.
        graphics.setColor(8947848);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.lineHeight + 1 + 2);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.lineHeight + 2);
        if (!compact) {
            // The panel image sits at the bottom left; a black strip 10 pixels high with a
            // one-pixel line above fills the rest of the bottom edge.
            GameScreen.instance.drawAnchored(graphics, hudPanelImage, 0, 0, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            int imageWidth = GameScreen.instance.getFrameValue(hudPanelImage, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(imageWidth, GameScreen.screenHeight - 10, GameScreen.screenWidth - imageWidth, 10);
            graphics.setColor(8947848);
            graphics.fillRect(imageWidth, GameScreen.screenHeight - 10 - 1, GameScreen.screenWidth - imageWidth, 1);
        }
        // Stages listed in noScoreStages show no score.
        if (Scenario.indexOf(noScoreStages, GameScreen.currentStage) == -1) {
            String digits = Integer.toString(CollisionTables.earnedScore);
            // Pads earnedScore to five digits, so 42 gives "00042". registerKill keeps earnedScore
            // at zero or above.
            scoreText = "00000".substring(0, "00000".length() - digits.length()).concat(digits);
            GameScreen.instance.drawString(graphics, scoreText, 13, 0, GameConfig.anchorLeft);
        }
        GameScreen.instance.drawString(graphics, timeText, GameScreen.screenWidth - 20, 0, GameConfig.anchorRight);
        // Icon frame 0 shows with a timer and frame 1 with the kill count.
        hudIconAnim.drawFrame(graphics, GameScreen.screenWidth, GameScreen.lineHeight / 2, Graphics.VCENTER | Graphics.RIGHT, timeLeft != -1 ? 0 : 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (compact) {
            return;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(16777215);
        // Two white 2x7 marks at the bottom right.
        graphics.fillRect(GameScreen.screenWidth - 1 - 2, GameScreen.screenHeight - 1 - 7, 2, 7);
        graphics.fillRect(GameScreen.screenWidth - 1 - 2 - 1 - 2, GameScreen.screenHeight - 1 - 7, 2, 7);
        // 5 health cells followed by 3 armor cells
        int healthBars = 0 + Scenario.ceilDiv(player.getClampedHealth() * 5, player.getMaxHealth())
                + Scenario.ceilDiv(player.getOverHealth() * 3, player.getMaxHealthCopy());
        int cellX = GameScreen.screenWidth - 1 - 2 - 1 - 2 - 3 - 24 - 7;
        int cellY = GameScreen.screenHeight - 1 - 3;
        // Health fills up to 5 and armor up to 3, and their sum lights cells from the left. Armor is
        // health above the maximum, so it shows only once all 5 health cells are lit. For example,
        // health 160 of 100 gives 5 and 60 armor gives 2, a total of 7: red cells 0-4 and yellow
        // cells 5-6 are lit, 7 dim.
        for (int cell = 0; cell < 8; cell++) {
            int color;
            if (cell < 5) {
                if (cell < healthBars) {
                    color = 16711680;
                } else {
                    color = 5570560;
                }
            } else if (cell < healthBars) {
                color = 16776960;
            } else {
                color = 5592320;
            }
            graphics.setColor(color);
            graphics.fillRect(cellX, cellY, 3, 3);
            cellX += 4;
        }
        // Boost charge over its maximum, multiplied by 9216 in BitHelper fixed point and converted
        // with toInt, gives how many of the 8 cells in the row above the health row are lit.
        int energyBars = BitHelper.toInt(BitHelper.div(BitHelper.mul(player.getBoostCharge(), 9216), ChaseActor.getMaxBoost()));
        int energyX = GameScreen.screenWidth - 1 - 2 - 1 - 2 - 3 - 24 - 7;
        int energyY = GameScreen.screenHeight - 1 - 3 - 1 - 3;
        for (int cell = 0; cell < 8; cell++) {
            int color;
            if (cell < energyBars) {
                color = 255;
            } else {
                color = 85;
            }
            graphics.setColor(color);
            graphics.fillRect(energyX, energyY, 3, 3);
            energyX += 4;
        }
        // A gauge is drawn only when the unit reports charges; -1 means no gauge.
        int primary = player.getPrimaryAction();
        int primaryAmmo;
        if ((primaryAmmo = player.getPrimaryCharges()) != -1) {
            int capacity = actionTable[primary][1];
            drawGauge(graphics, 6, GameScreen.screenHeight - 1 - 1, GameConfig.slotWidth, primaryAmmo, capacity);
        }
        // While flashTimerA is above 0 the icon hides whenever flashTimerA / 166 is even; from 500
        // in steps of 83 the quotients run 3, 2, 2, 1, 1, 0, 0, then -81 ends the blink.
        if (!(flashTimerA > 0 && flashTimerA / 166 % 2 == 0)) {
            // The primary icon frame is the action index minus 2.
            int frame = primary - 2;
            weaponIconAnim.drawFrame(graphics, 1 + GameConfig.slotWidth / 2 - weaponIconAnim.getFrameWidthAt(frame) / 2 + 5,
                    GameScreen.screenHeight - 1 - 1 - 1 - weaponIconAnim.getFrameHeightAt(frame) - 4, 20, frame, 0, 0, GameScreen.screenWidth,
                    GameScreen.screenHeight);
        }
        int secondary = player.getSecondaryAction();
        int secondaryAmmo;
        if ((secondaryAmmo = player.getSecondaryCharges()) != -1) {
            int capacity = actionTable[secondary][1];
            drawGauge(graphics, 1 + GameConfig.slotWidth + 1 + 5, GameScreen.screenHeight - 1 - 1, GameConfig.slotWidth, secondaryAmmo, capacity);
        }
        if (!(flashTimerB > 0 && flashTimerB / 166 % 2 == 0)) {
            // The secondary icon uses the action index itself as its frame, placed one slot width
            // further right.
            weaponIconAnim.drawFrame(graphics, 1 + GameConfig.slotWidth + 1 + GameConfig.slotWidth / 2 - weaponIconAnim.getFrameWidthAt(secondary) / 2 + 5,
                    GameScreen.screenHeight - 1 - 1 - 1 - weaponIconAnim.getFrameHeightAt(secondary) - 4, 20, secondary, 0, 0, GameScreen.screenWidth,
                    GameScreen.screenHeight);
        }
        // The 60-pixel bar is split into stepCount equal segments; with 3 steps, step 1 at 50%
        // gives 1 * 20 + 20 * 50 / 100 = 30 pixels.
        int segment = 60 / stepCount;
        if (activeIndex >= 0) {
            // Once the finish flag 512 is set the bar is full.
            if (hasFlag(512)) {
                barWidth = 60;
            } else {
                barWidth = activeIndex * segment + segment * stepProgress[activeIndex] / 100;
            }
            // Drawn at x 70, 6 pixels above the bottom, 2 pixels tall.
            graphics.setClip(70, GameScreen.screenHeight - 6, 60, 2);
            graphics.setColor(8947848);
            graphics.fillRect(70, GameScreen.screenHeight - 6, 60, 2);
            graphics.setColor(65280);
            graphics.fillRect(70, GameScreen.screenHeight - 6, barWidth, 2);
        }
    }

    /**
     * 500 keeps the icon blinking for seven gameplay updates at 83 per update.
     */
    public static void flashPrimarySlot() {
        flashTimerA = 500;
    }

    public static void flashSecondarySlot() {
        flashTimerB = 500;
    }

    /**
     * Fills ceil(value * width / max) pixels of a one-pixel line and draws the rest in the second
     * color; value 3 of max 10 at width 20 fills 6 pixels.
     */
    private static void drawGauge(Graphics graphics, int x, int y, int width, int value, int max) {
        int filled = Scenario.ceilDiv(value * width, max);
        graphics.setClip(x, y, width, 1);
        graphics.setColor(7171562);
        graphics.fillRect(x, y, filled, 1);
        graphics.setColor(8947848);
        graphics.fillRect(x + filled, y, width - filled, 1);
    }

    /**
     * Passing -1 makes the HUD show kills against targets instead of a clock.
     */
    public static void setTimeLeft(int timeLeft) {
        CollisionTables.timeLeft = timeLeft;
    }

    /**
     * Joins message textId and text 72 on separate lines and wraps them to three quarters of the
     * panel width before MenuScreen paints them.
     */
    private static void drawMessage(Graphics graphics, int textId) {
        String text = new StringBuffer().append(TextRenderer.getString(textId)).append("\n").append(TextRenderer.getString(72)).toString();
        MenuScreen.paintLines(graphics, GameScreen.instance.wrapText(text, GameScreen.defaultFont, MenuScreen.getPanelWidth() * 3 / 4));
    }

    /**
     * One tick: state 0 checks demo limits and pause keys, then, unless an overlay flag is up,
     * advances camera, triggers, queued events, progress and HUD text; afterwards it handles
     * finish, restart, death and dialog steps. Menu states pass the tick to MenuScreen.
     */
    public static void update() {
        switch (state) {
            case 0:
                // Running out of demo plays only sets demoExpired here.
                if (GameScreen.demoMode != 0 && GameScreen.demoPlayLimit > 0 && GameScreen.demoLeft <= 0) {
                    GameScreen.demoExpired = true;
                }
                if (GameScreen.demoMode != 0 && GameScreen.demoTimeLimit > 0) {
                    // Wall time since the previous call is added to elapsedMs; passing
                    // demoTimeLimit expires the demo and opens state 7.
                    tickNow = System.currentTimeMillis();
                    if (tickLast > 0L && (CollisionTables.elapsedMs += tickNow - tickLast) > GameScreen.demoTimeLimit) {
                        GameScreen.demoExpired = true;
                        setState(7);
                    }
                    tickLast = System.currentTimeMillis();
                }
                // With the soft keys reversed, while a dialog or the flag-2 screen is up, only key
                // 33554432 pauses. Key 16777216 then stays free for handleDialogInput.
                if (GameScreen.reversed) {
                    if (!hasFlag(256) && !hasFlag(2)) {
                        if (GameScreen.isKeyDown(4096) || GameScreen.isKeyDown(16777216)) {
                            setState(1);
                            return;
                        }
                    } else if (GameScreen.isKeyDown(33554432)) {
                        setState(1);
                        return;
                    }
                } else if (GameScreen.isKeyDown(4096) || GameScreen.isKeyDown(33554432)) {
                    setState(1);
                    return;
                }
                // 2818 is 2 | 256 | 512 | 2048 and hasFlag tests for any bit, so the world
                // advances only while none of these overlays is up; otherwise the clock is paused.
                if (!hasFlag(2818)) {
                    GameScreen.resumeTimer();
                    Camera.world.updateCamera();
                    SequenceManager triggers = SequenceManager.instance;
                    for (int slot = 0; slot < triggers.queues.length; slot++) {
                        if (triggers.isValid(slot)) {
                            Scenario trigger = triggers.getCurrent(slot);
                            // A timed trigger loses the game time since its last check; timeoutMs
                            // 5000 with 80 ms since startTime leaves 4920, which timeLeft then
                            // shows.
                            if (trigger.timed) {
                                long now;
                                int delta = (int) ((now = GameScreen.getElapsedTime()) - trigger.startTime);
                                trigger.startTime = now;
                                trigger.timeoutMs -= delta;
                                timeLeft = trigger.timeoutMs;
                                // On expiry the trigger gets event 18 once and stops timing.
                                if (trigger.timeoutMs <= 0) {
                                    trigger.onEvent(18, -1, -1);
                                    timeLeft = 0;
                                    trigger.timed = false;
                                }
                            }
                            // Finished triggers are replaced by the next one in their slot.
                            if (trigger.done) {
                                triggers.advance(slot);
                            }
                        }
                    }
                    // The loop rereads queueSize, so events queued during dispatch run in the same
                    // pass before the queue is emptied.
                    for (int i = 0; i < queueSize; i += 3) {
                        dispatchEvent(queue[i], queue[i + 1], queue[i + 2]);
                    }
                    queueSize = 0;
                    SequenceManager manager = SequenceManager.instance;
                    // activeIndex is the position reached in the progress row; a negative value
                    // leaves stepProgress unchanged.
                    if ((CollisionTables.activeIndex = manager.positions[currentRow]) >= 0) {
                        Scenario trigger = manager.getCurrent(CollisionTables.currentRow);
                        if ((stepTypes[CollisionTables.activeIndex] & 2) != 0) {
                            // Steps with bit 2 in their type measure targets removed: (targets -
                            // killed - still alive) * 100 / targets. Other steps measure distance
                            // travelled against totalLength.
                            stepProgress[activeIndex] = (trigger.slots.length - trigger.freeSlots
                                    - trigger.owner.getUnitCount(trigger.slotType)) * 100 / trigger.slots.length;
                        } else {
                            // lengthPassed 300 plus 50 left in the camera's segment over
                            // totalLength 700 gives 50%.
                            int travelled = trigger.lengthPassed + Camera.world.remainingInSegment(Camera.world.getCameraY());
                            stepProgress[activeIndex] = travelled * 100 / trigger.totalLength;
                        }
                    }
                    // timeLeft 125000 is 125 seconds, shown as 2:05; the text changes only when
                    // the second does.
                    boolean timed = timeLeft != -1;
                    int seconds = timeLeft / 1000;
                    if (timed) {
                        if (lastSecond != seconds) {
                            lastSecond = seconds;
                            int minutes = seconds / 60;
                            int remainder = lastSecond - minutes * 60;
                            timeText = new StringBuffer().append(minutes).append(remainder < 10 ? ":0" : ":").append(remainder).toString();
                        }
                    } else if (needsCountText) {
                        // Without a timer the slot shows kills/targets. It is rebuilt only after a
                        // kill or resetCounters sets needsCountText.
                        timeText = new StringBuffer().append(killCount).append("/").append(targetCount).toString();
                        needsCountText = false;
                    }
                    // Weapon icon blinks run down by 83 per gameplay update.
                    if (flashTimerA > 0) {
                        flashTimerA -= 83;
                    }
                    if (flashTimerB > 0) {
                        flashTimerB -= 83;
                    }
                } else {
                    GameScreen.pauseTimer();
                }
                // After the finish flag, key 1048608 leaves: a reached demo game limit opens state
                // 7, a stage id of 0 or more opens state 3, and otherwise the level exits.
                if (hasFlag(512) && GameScreen.isKeyDown(1048608) && state == 0) {
                    if (GameScreen.demoMode != 0 && GameScreen.demoGameLimit > 0 && GameScreen.campaignStage >= GameScreen.demoGameLimit) {
                        GameScreen.demoExpired = true;
                        setState(7);
                    } else if (GameScreen.currentStage >= 0) {
                        setState(3);
                    } else {
                        exitLevel(false);
                    }
                }
                // After flag 2048 the same key restarts the level.
                if (hasFlag(2048) && GameScreen.isKeyDown(1048608)) {
                    exitLevel(true);
                }
                // Player state 5 raises flag 2 once and counts it in deathCount. Clearing the flag by
                // key respawns the player.
                if (!hasFlag(2) && SpriteManager.getActiveUnit().getState() == 5) {
                    deathCount++;
                    setFlag(2);
                }
                // The dialog script advances one instruction per update while flag 256 is set.
                if (hasFlag(256)) {
                    runScript();
                }
                if (hasFlag(2)) {
                    GameScreen.getElapsedTime();
                    // Clearing flag 2 respawns the player through clearFlag.
                    if (GameScreen.isKeyDown(17825824)) {
                        clearFlag(2);
                    }
                }
                if (hasFlag(128)) {
                    // hudHeight is at least 11 pixels.
                    hudHeight = Math.max(GameScreen.lineHeight + 1 + 2, 11);
                    if (!helpShown && hudHeight == 0) {
                        clearFlag(128);
                    }
                }
                return;
            // Menu states let MenuScreen handle input.
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
                MenuScreen.update();
                break;
            default:
                break;
        }
    }

    /**
     * Event 2 starts a dialog, 4 raises finish flag 512, 11 raises flag 2048, and 10 and 13 whose
     * extra has low 16 bits of 2 score the unit whose index is in arg's high 16 bits.
     */
    public static void handleEvent(int type, int arg, int extra) {
        switch (type) {
            case 2:
                {
                    // Only ids listed in dialogIds start a dialog.
                    if (Scenario.indexOf(dialogIds, arg) == -1) {
                        return;
                    }
                    int id = arg;
                    if (dialogPlayed[id] != 1) {
                        dialogPlayed[id] = 1;
                        // Script resources start at id 112. dialogPlayed has 43 entries, so id must
                        // be below 43, and each id plays at most once per loadResources.
                        CollisionTables.script = GameScreen.instance.readShortArray(id + 112);
                        // A new dialog starts at instruction 0, hidden, with the top strip (flag
                        // 128) up; flag 256 then runs the script from update.
                        blinkTimer = 20;
                        ConfigStore.setSoftkeyLabels(TextRenderer.getString(48), TextRenderer.getString(22));
                        blinkCount = 0;
                        finishPending = false;
                        setFlag(128);
                        scriptPos = 0;
                        dialogLines = null;
                        dialogHidden = true;
                        needsRelayout = true;
                        scrollOffset = 0;
                        GameScreen.getElapsedTime();
                        short[] data = CollisionTables.script;
                        // The hint comes from the first -2 instruction whose variable is 32; its
                        // third entry is the text id.
                        for (int i = 0; i < data.length; i++) {
                            if (data[i] == -2 && data[i + 1] == 32) {
                                hintTextId = data[i + 2];
                                break;
                            }
                        }
                        setFlag(256);
                        return;
                    }
                    return;
                }
            case 4:
                setFlag(512);
                return;
            case 10:
                {
                    ChaseActor unit = (ChaseActor) SpriteManager.getObject(arg >> 16);
                    if ((short) extra == 2) {
                        registerKill(unit, true);
                        return;
                    }
                    break;
                }
            case 11:
                setFlag(2048);
                return;
            case 13:
                {
                    ChaseActor unit = (ChaseActor) SpriteManager.getObject(arg >> 16);
                    if ((short) extra == 2) {
                        registerKill(unit, false);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Runs the entry actions for newState and then stores it; an unknown value is stored with no
     * side effect.
     */
    public static void setState(int newState) {
        switch (newState) {
            case 0:
                // A demo play is counted only while GameScreen.demoPlayCounted is false, which
                // this then sets; the remaining count is saved to record 3.
                if (GameScreen.demoPlayLimit > 0 && !GameScreen.demoPlayCounted && GameScreen.demoPlayLimit > 0) {
                    GameScreen.demoLeft--;
                    byte[] record = {(byte) GameScreen.demoLeft};
                    GameScreen.instance.saveRecord(record, 3);
                    GameScreen.demoPlayCounted = true;
                }
                // Returning to play drops any saved hint position and rewraps the dialog text.
                resumePos = -1;
                scrollOffset = 0;
                dialogHidden = false;
                needsRelayout = true;
                // The clock is not resumed while the flag-2 screen waits for its key.
                if (!hasFlag(2)) {
                    GameScreen.resumeTimer();
                }
                break;
            case 1:
                // The soft key labels are saved so resume can restore them.
                savedRightLabel = MidletHolder.rightSoftkeyLabel;
                savedLeftLabel = MidletHolder.leftSoftkeyLabel;
                GameScreen.instance.stopMusic();
                MenuScreen.changeScreen(17);
                GameScreen.pauseTimer();
                break;
            // Each menu state opens its MenuScreen screen and pauses the clock.
            case 3:
                MenuScreen.changeScreen(18);
                GameScreen.pauseTimer();
                break;
            case 4:
                MenuScreen.changeScreen(19);
                GameScreen.pauseTimer();
                break;
            case 6:
                MenuScreen.changeScreen(13);
                GameScreen.pauseTimer();
                break;
            case 7:
                MenuScreen.changeScreen(26);
                GameScreen.pauseTimer();
                break;
            default:
                break;
        }
        state = newState;
    }

    public static int getState() {
        return state;
    }

    /**
     * Runs a flag's side effects before setting its bit.
     */
    public static void setFlag(int flag) {
        switch (flag) {
            case 2:
                // A death keeps killCount but zeroes points and score, and loses achievement 2.
                resetCounters(false);
                achieved[2] = false;
                ConfigStore.setSoftkeyLabels(TextRenderer.getString(48), TextRenderer.getString(49));
                break;
            case 128:
                helpShown = true;
                break;
            case 512:
                {
                    // startTime becomes the play duration; 3725000 ms formats as 1:02:05 in
                    // elapsedText.
                    long elapsed = startTime = GameScreen.getElapsedTime() - startTime;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append((int) (elapsed / 3600000L));
                    buffer.append(":");
                    int minutes;
                    if ((minutes = (int) (elapsed / 60000L % 60L)) < 10) {
                        buffer.append(0);
                    }
                    buffer.append(minutes);
                    buffer.append(":");
                    int seconds;
                    if ((seconds = (int) (elapsed / 1000L % 60L)) < 10) {
                        buffer.append(0);
                    }
                    buffer.append(seconds);
                    elapsedText = buffer.toString();
                    // Achievements are settled once the finish time is known.
                    evaluateAchievements();
                    break;
                }
            default:
                break;
        }
        flags |= flag;
    }

    /**
     * True when any bit of flag is set, so a mask such as 2818 tests several flags at once.
     */
    public static boolean hasFlag(int flag) {
        if ((flag & flags) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Points, non-target kills and score always reset and the count text is rebuilt; kills reset
     * only when resetKills is true.
     */
    private static void resetCounters(boolean resetKills) {
        killCount = resetKills ? 0 : killCount;
        targetPoints = 0;
        nonTargetKills = 0;
        otherPoints = 0;
        earnedScore = 0;
        needsCountText = true;
    }

    /**
     * Clearing flag 2 also resets the soft keys, moves the camera to the respawn point, respawns
     * the active unit and follows it.
     */
    private static void clearFlag(int flag) {
        flags &= ~flag;
        switch (flag) {
            case 2:
                ConfigStore.setSoftkeyLabels(TextRenderer.getString(48), "");
                Camera.world.moveToRespawnPoint();
                SpriteManager.getActiveUnit().respawn();
                Camera.world.follow(SpriteManager.getActiveUnit());
                break;
            default:
                break;
        }
    }

    public static void setLevelIndex(int levelIndex) {
        CollisionTables.levelIndex = levelIndex;
    }

    /**
     * Kind-3 units other than type 65 count as kills toward targetCount. Any other unit counts
     * only for event 10 (counted is true), adding its points and clearing achievement 3.
     */
    private static void registerKill(ChaseActor unit, boolean counted) {
        if (unit.getKind() == 3 && unit.getType() != 65) {
            earnedScore += unit.killScore;
            killCount++;
            targetPoints += unit.killScore;
            needsCountText = true;
        } else {
            if (!counted) {
                return;
            }
            earnedScore += unit.killScore;
            achieved[3] = false;
            nonTargetKills++;
            otherPoints += unit.killScore;
        }
        // The first scored kill sets lastSelected to 0.
        if (lastSelected == -1) {
            lastSelected = 0;
        }
        // earnedScore never drops below 0, even after negative killScore values.
        earnedScore = Math.max(0, earnedScore);
    }

    /**
     * With targets, achievement 0 needs 1 (all targets killed) and 2 (flag 2 never raised) and 3
     * is dropped; without targets, 0 needs 3 (no non-target kills) and 2, and 1 is dropped.
     */
    private static void evaluateAchievements() {
        if (killCount < targetCount) {
            achieved[1] = false;
        }
        if (hasTargets) {
            achieved[3] = false;
            if (!achieved[1] || !achieved[2]) {
                achieved[0] = false;
            }
        } else {
            achieved[1] = false;
            if (!achieved[3] || !achieved[2]) {
                achieved[0] = false;
            }
        }
        // When achievement 0 holds it is the only one kept, so getFirstAchievement returns 0.
        if (achieved[0]) {
            for (int i = 1; i < achieved.length; i++) {
                achieved[i] = false;
            }
        }
    }

    /**
     * Returns the lowest index still set, or -1 when none is.
     */
    public static int getFirstAchievement() {
        for (int i = 0; i < achieved.length; i++) {
            if (achieved[i]) {
                return i;
            }
        }
        return -1;
    }

    public static int getMaxScore() {
        return maxScore;
    }

    /**
     * Counts target units in the level's type 1 and 59 steps and sums their scores into maxScore;
     * hasTargets follows from the count.
     */
    public static void computeTargets(int level) {
        maxScore = 0;
        targetCount = 0;
        int[][][] rows = levelScripts[level];
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                switch (rows[row][col][0]) {
                    case 1:
                    case 59:
                        {
                            // unit entries are triples following the count stored at countIndex
                            int countIndex;
                            int pos;
                            // Element 1 = 2 puts the count at index 5; a count of 3 gives units at
                            // 6, 9 and 12, and end = 6 + 3 * 3 = 15.
                            int end = (pos = (countIndex = 3 + rows[row][col][1]) + 1) + rows[row][col][countIndex] * 3;
                            for (; pos < end; pos += 3) {
                                // Only units with a positive column 9 count as targets; their
                                // column 9 values add to maxScore.
                                if (unitStats[rows[row][col][pos]][9] > 0) {
                                    maxScore += unitStats[rows[row][col][pos]][9];
                                    targetCount++;
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        hasTargets = targetCount > 0;
        maxScore += scoreTable[0];
    }

    /**
     * Maps ids 52 to 72 onto claimed 0 to 20; the first claim returns true and repeats return
     * false, and id 60 is never claimed in stage 0.
     */
    public static boolean claim(int id) {
        if (GameScreen.currentStage == 0 && id == 60) {
            return false;
        }
        if (claimed[id - 52] == 0) {
            claimed[id - 52] = 1;
            return true;
        }
        return false;
    }

    /**
     * Events wait for the next gameplay update with no overlay flag up; the queue holds 32.
     */
    public static void queueEvent(int type, int arg, int extra) {
        queue[queueSize] = type;
        queue[queueSize + 1] = arg;
        queue[queueSize + 2] = extra;
        queueSize += 3;
    }

    /**
     * Dispatches at once, with extra set to -1.
     */
    public static void fireEvent(int type, int arg) {
        dispatchEvent(type, arg, -1);
    }

    /**
     * Adjusts the live unit counts per kind first, then passes the event to every active trigger
     * not yet done, then to handleEvent. Types 5, 6 and 8 take a unit index in arg; types 10, 13
     * and 14 carry the unit kind in arg's low 16 bits.
     */
    private static void dispatchEvent(int type, int arg, int extra) {
        SequenceManager manager = SequenceManager.instance;
        switch (type) {
            case 5:
                {
                    int unitKind = SpriteManager.getObject(arg).getKind();
                    manager.unitCounts[unitKind]--;
                    break;
                }
            case 6:
                {
                    int unitKind = SpriteManager.getObject(arg).getKind();
                    manager.unitCounts[unitKind]--;
                    break;
                }
            case 8:
                {
                    int unitKind = SpriteManager.getObject(arg).getKind();
                    manager.unitCounts[unitKind]--;
                    break;
                }
            case 10:
                manager.unitCounts[(short) arg]--;
                break;
            case 13:
                manager.unitCounts[(short) arg]--;
                break;
            case 14:
                manager.unitCounts[(short) arg]++;
                break;
            default:
                break;
        }
        // Each valid slot's current trigger receives the event unless it is done.
        for (int slot = 0; slot < manager.queues.length; slot++) {
            Scenario trigger;
            if (manager.isValid(slot) && !(trigger = manager.getCurrent(slot)).done) {
                trigger.onEvent(type, arg, extra);
            }
        }
        // handleEvent runs last, after the triggers have seen the event.
        handleEvent(type, arg, extra);
    }

    /**
     * Executes one dialog script step per call; a step that waits for a key leaves scriptPos at
     * its start, so the same instruction runs again next update.
     */
    private static void runScript() {
        // Before dispatch, a -9 or a -7 menu still under scriptPos is skipped (the menu by its
        // count and 3 entries per option, closing it), as is a -2 whose text id is -1.
        if (script[scriptPos] == -9) {
            scriptPos++;
        } else if (script[scriptPos] == -7) {
            scriptPos++;
            optionCount = script[scriptPos];
            scriptPos += optionCount * 3 + 1;
            optionIndex = -1;
            optionCount = 0;
        } else if (script[scriptPos] == -2 && script[scriptPos + 2] == -1) {
            scriptPos += 3;
        }
        // A hint shown by showHint returns here to the saved position with the dialog visible.
        if (resumePos >= 0) {
            scriptPos = resumePos;
            resumePos = -1;
            scrollOffset = 0;
            dialogHidden = false;
            needsRelayout = true;
        }
        switch (script[scriptPos]) {
            case -9:
                {
                    // currentVar becomes 33 and blinkCount advances at most once per 500 ms, then
                    // resets as the script moves on.
                    int steps = pulseDelays.length / 2 + 1;
                    currentVar = 33;
                    if (blinkCount < steps) {
                        if (blinkCount == 0) {
                            blinkTime = GameScreen.getElapsedTime();
                            blinkCount++;
                        } else if (GameScreen.getElapsedTime() - blinkTime > 500L) {
                            blinkTime = GameScreen.getElapsedTime();
                            blinkCount++;
                        }
                    }
                    blinkCount = 0;
                    scriptPos++;
                    return;
                }
            // Marks that the end of this script finishes the level.
            case -8:
                finishPending = true;
                scriptPos++;
                return;
            case -7:
                {
                    // blinkTimer cycles from 20 down to 0 for the prompt blink.
                    if (--blinkTimer < 0) {
                        blinkTimer = 20;
                    }
                    if (optionIndex == -1) {
                        optionIndex = 0;
                    }
                    dialogHidden = false;
                    // Menu layout: -7, count, then per option a variable and two values; the
                    // selected option's values go into optionValues.
                    int start = scriptPos;
                    scriptPos++;
                    optionCount = script[scriptPos];
                    scriptPos = ++scriptPos + optionIndex * 3;
                    currentVar = script[scriptPos];
                    scriptPos++;
                    // optionValues holds two values per script variable, which is why it has 106
                    // entries for the 53 in scriptVars.
                    optionValues[currentVar << 1] = script[scriptPos];
                    scriptPos++;
                    optionValues[(currentVar << 1) + 1] = script[scriptPos];
                    // On a key past the last option scriptPos moves one beyond its values, the end
                    // of the block.
                    handleDialogInput(start, true);
                    return;
                }
            case -6:
                {
                    // Hides the dialog and moves on.
                    dialogHidden = true;
                    GameScreen.getElapsedTime();
                    scriptPos++;
                    return;
                }
            // -5 and -4 are skipped.
            case -5:
                scriptPos++;
                return;
            case -4:
                scriptPos++;
                return;
            // End of script: soft keys reset, flags 128 and 256 clear, and flag 512 is set if -8
            // was seen; scriptPos stays put.
            case -3:
                ConfigStore.setSoftkeyLabels(TextRenderer.getString(48), "");
                clearFlag(128);
                clearFlag(256);
                if (finishPending) {
                    setFlag(512);
                }
                break;
            case -2:
                {
                    // Text layout: -2, variable, text id; the variable's layout picks the wrap
                    // width, e.g. layout 2 wraps to 180 - 76 = 104 pixels.
                    dialogHidden = false;
                    int start = scriptPos;
                    scriptPos++;
                    currentVar = script[scriptPos];
                    int layout = scriptVars[currentVar];
                    scriptPos++;
                    if (needsRelayout) {
                        if (script[scriptPos] != -1) {
                            int titleId = -1;
                            // Some variables put a title line above the text.
                            switch (currentVar) {
                                case 0:
                                    titleId = 87;
                                    break;
                                case 1:
                                    titleId = 92;
                                    break;
                                case 3:
                                    titleId = 88;
                                    break;
                                case 4:
                                    titleId = 91;
                                    break;
                                case 6:
                                    titleId = 94;
                                    break;
                                case 7:
                                    titleId = 89;
                                    break;
                                case 32:
                                    titleId = 90;
                                    break;
                                default:
                                    break;
                            }
                            dialogLines = ((TextRenderer) GameScreen.instance)
                                    .wrapText(titleId >= 0
                                    ? new StringBuffer().append(TextRenderer.getString(titleId)).append("\n").append(TextRenderer.getString(script[scriptPos])).toString()
                                    : TextRenderer.getString(script[scriptPos]), GameScreen.defaultFont, dialogWidths[layout] - 76);
                            needsRelayout = false;
                            scrollOffset = 0;
                        } else {
                            // A text id of -1 clears the lines.
                            dialogLines = null;
                        }
                    }
                    // Without a key the step repeats; a key moves scriptPos past the text id to
                    // the next instruction.
                    handleDialogInput(start, true);
                    return;
                }
            case -1:
                {
                    // assignments: count, then (variable, value) pairs
                    scriptPos++;
                    short count = script[scriptPos];
                    for (int i = 0; i < count; i++) {
                        scriptPos++;
                        short index = script[scriptPos];
                        scriptPos++;
                        short value = script[scriptPos];
                        scriptVars[index] = value;
                    }
                    scriptPos++;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Pages through the wrapped text or advances the script on key 1048608 or 16777216, and
     * scrolls 2 pixels with the scroll keys; without a key scriptPos returns to position so
     * runScript repeats the step.
     */
    public static void handleDialogInput(int position, boolean waitForKey) {
        int areaHeight = 80 - 2 * GameScreen.instance.getFontHeight(GameScreen.defaultFont);
        int textHeight = dialogLines == null ? 0 : dialogLines.length * GameScreen.instance.getFontHeight(GameScreen.defaultFont);
        int lineHeight = GameScreen.instance.getFontHeight(GameScreen.defaultFont);
        // Visible height is rounded down to whole lines; font height 12 gives 80 - 24 = 56, then
        // 48.
        int visibleHeight = areaHeight / lineHeight * lineHeight;
        boolean moreBelow = scrollOffset - visibleHeight > -textHeight;
        if (waitForKey) {
            if (!GameScreen.isKeyDown(1048608) && !GameScreen.isKeyDown(16777216)) {
                scriptPos = position;
            } else {
                if (moreBelow) {
                    // A page key jumps to the last page: with 120 pixels of text and 48 visible, 0
                    // + 48 is clamped to -72, after which moreBelow is false.
                    if ((scrollOffset += visibleHeight) > -textHeight + visibleHeight) {
                        scrollOffset = -textHeight + visibleHeight;
                    }
                    scriptPos = position;
                    GameScreen.flushKeys();
                    return;
                }
                // Outside a menu optionCount is 0, so -1 >= -1 holds and the script advances; in a
                // menu it returns to the block start with the next option.
                if (optionIndex >= optionCount - 1) {
                    scriptPos++;
                    optionIndex = -1;
                    optionCount = 0;
                } else {
                    scriptPos = position;
                    optionIndex++;
                }
                needsRelayout = true;
                GameScreen.flushKeys();
            }
        }
        if (textHeight > visibleHeight) {
            // Each press scrolls 2 px, bounded by 0 and the last page.
            if (GameScreen.wasKeyPressed(262148) && scrollOffset < 0) {
                scrollOffset += 2;
            }
            if (GameScreen.wasKeyPressed(524544) && scrollOffset - visibleHeight > -textHeight) {
                scrollOffset -= 2;
            }
        }
    }

    /**
     * Arrows show only when the text is at least areaHeight tall: the up arrow once scrolled, the
     * down arrow while text lies below.
     */
    private static void drawScrollArrows(Graphics graphics, int centerX, int top, int bottom) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int areaHeight = 80 - 2 * GameScreen.instance.getFontHeight(GameScreen.defaultFont);
        int textHeight;
        if ((textHeight = dialogLines == null ? 0 : dialogLines.length * GameScreen.instance.getFontHeight(GameScreen.defaultFont)) < areaHeight) {
            return;
        }
        arrowBounds = MenuScreen.scrollArrowAnim.getFrameBounds(arrowBounds, 0);
        if (scrollOffset < 0) {
            MenuScreen.scrollArrowAnim.drawFrame(graphics, centerX - arrowBounds[2] / 2, top - arrowBounds[3], GameConfig.anchorLeft, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        if (scrollOffset - areaHeight > -textHeight) {
            MenuScreen.scrollArrowAnim.drawFrame(graphics, centerX - arrowBounds[2] / 2, bottom, GameConfig.anchorLeft, 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws the panel and the current dialog in the layout given by scriptVars[currentVar];
     * nothing is drawn while dialogHidden is true.
     */
    public static void drawDialog(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (dialogHidden) {
            return;
        }
        TextRenderer.setFont(graphics, GameScreen.defaultFont);
        MenuScreen.paintPanel(graphics, GameScreen.screenWidth / 2 - MenuScreen.getPanelWidth() / 2, GameScreen.screenHeight / 2 - 40 - 2, 84);
        int textHeight = dialogLines == null ? 0 : dialogLines.length * GameScreen.instance.getFontHeight(GameScreen.defaultFont);
        int lineHeight = GameScreen.instance.getFontHeight(GameScreen.defaultFont);
        switch (scriptVars[currentVar]) {
            case 0:
                {
                    int x = 50 + GameScreen.cutsceneTextXOffset;
                    int y = GameScreen.screenHeight / 2 - 40 + GameScreen.instance.getFontHeight(GameScreen.defaultFont);
                    int width = dialogWidths[scriptVars[currentVar]];
                    int height = (80 - 2 * GameScreen.instance.getFontHeight(GameScreen.defaultFont)) / lineHeight * lineHeight;
                    drawScrollArrows(graphics, GameScreen.screenWidth / 2, y, y + height);
                    graphics.setClip(x, y, width, height);
                    // Text shorter than the area is centered vertically instead.
                    if (textHeight < height) {
                        y = GameScreen.screenHeight / 2 - textHeight / 2;
                    }
                    if (dialogLines != null) {
                        GameScreen.instance.drawLines(graphics, dialogLines, x, y + scrollOffset, GameConfig.anchorLeft, GameScreen.instance.getFontHeight(GameScreen.defaultFont));
                    }
                    break;
                }
            case 1:
                {
                    // Layout 1 right-aligns the text at x, so its clip starts a dialog width to
                    // the left.
                    int x = GameScreen.screenWidth - 12 - 38 - GameScreen.cutsceneTextXOffset;
                    int y = GameScreen.screenHeight / 2 - 40 + GameScreen.instance.getFontHeight(GameScreen.defaultFont);
                    int width = dialogWidths[scriptVars[currentVar]];
                    int height = (80 - 2 * GameScreen.instance.getFontHeight(GameScreen.defaultFont)) / lineHeight * lineHeight;
                    drawScrollArrows(graphics, GameScreen.screenWidth / 2, y, y + height);
                    graphics.setClip(x - dialogWidths[scriptVars[currentVar]], y, width, height);
                    if (textHeight < height) {
                        y = GameScreen.screenHeight / 2 - textHeight / 2;
                    }
                    if (dialogLines != null) {
                        GameScreen.instance.drawLines(graphics, dialogLines, x, y + scrollOffset, GameConfig.anchorRight, GameScreen.instance.getFontHeight(GameScreen.defaultFont));
                    }
                    break;
                }
            case 2:
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (dialogLines != null) {
                    // Layout 2 shows only the first wrapped line, centered on screen.
                    GameScreen.instance.drawString(graphics, dialogLines[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameConfig.anchorCenter);
                }
                break;
            case 3:
                // Layout 3 shows text 72 during about half of each blinkTimer cycle while a menu
                // is open.
                if (optionIndex != -1 && blinkTimer < 10) {
                    GameScreen.instance.drawString(graphics, TextRenderer.getString(72), GameScreen.screenWidth / 2, GameScreen.screenHeight - GameScreen.lineHeight * 3, GameConfig.anchorCenter);
                }
                break;
            case 4:
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Shows the hint over the current step: scriptPos is saved in resumePos for runScript to
     * return to, and variable 32 is set to layout 1, which stays set afterwards.
     */
    public static void showHint() {
        resumePos = scriptPos;
        scrollOffset = 0;
        dialogHidden = false;
        currentVar = 32;
        scriptVars[currentVar] = 1;
        dialogLines = GameScreen.instance.wrapText(TextRenderer.getString(hintTextId), GameScreen.defaultFont, dialogWidths[1] - 76);
    }
}
