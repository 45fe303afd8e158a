import javax.microedition.lcdui.Graphics;

/**
 * Static state of one running level: HUD drawing, the flag bits that switch overlays on and off,
 * the event queue, and the interpreter for dialog scripts. Everything is reset by loadResources
 * and dropped by releaseResources.
 */
public final class CollisionTables {

    public static AnimationPlayer menuScreen;
    public static AnimationPlayer hudScreen;
    public static AnimationPlayer titleScreen;
    private static AnimationPlayer pauseScreen;
    public static AnimationPlayer resultScreen;
    public static AnimationPlayer helpScreen;

    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    public static boolean gameOver = false;
    public static long elapsedMs = 0L;
    public static int fontHeight;
    public static AnimationPlayer bannerScreen;
    private static int softKeyFire;

    private static long tickNow = 0L;
    private static long tickLast = 0L;

    public static int[] levelPath;
    public static int[][][][] levelScripts;
    public static int[][] tileMap;
    public static int[][] unitStats;
    public static byte[][] soundData;
    public static byte[] spriteBytes;
    public static byte[] paletteBytes;
    public static int[][] frameTable;
    public static int[] unitCount;
    public static int[][] spawnTable;
    public static int[] scoreTable;
    public static int[] delayTable;
    public static boolean soundEnabled;
    private static int currentRow;
    private static int rowCount;
    private static int[] stepTypes;    // type tag for each step of the level
    private static int[] stepProgress; // progress percentage for each step
    private static int activeIndex;    // which step is currently active
    private static int barWidth;
    private static int levelIndex;
    private static boolean needsTimerRefresh;
    private static int state;
    private static int flags;
    private static int score;
    private static int targetCount;
    private static boolean hasTargets;
    private static boolean[] achieved;
    private static int comboCount;
    private static int timeLeft;
    private static int killCount;
    private static int hitCount;
    public static int bonusX;
    public static int damageDealt;
    public static int damageTaken;
    private static long startTime;
    public static String elapsedText;      // formatted as H:MM:SS for result screen
    public static String[][] textTable;
    private static String resumeTitle;
    private static String resumeSubtitle;
    private static int hudHeight;
    private static boolean helpShown;
    private static String scoreText;
    private static int lastSecond;
    private static String timeText;
    private static int flashTimerA;
    private static int flashTimerB;
    private static int lastSelected;
    private static int[] queue;            // queued events: type, argument, extra
    private static int queueSize;
    private static int scriptPos;
    private static boolean finishPending;
    private static String[] dialogLines;
    private static int dialogId;
    private static int blinkCount;
    private static int[] pulseDelays;
    private static long blinkTime;
    private static int[] scriptVars;
    private static int[] slotValues;
    private static short[] scriptBytes;
    private static int[] arrowBounds;
    private static int currentVar;
    private static boolean dialogHidden;
    private static boolean needsRelayout;
    private static int resumePos;
    private static int scrollOffset;
    private static int[] dialogWidths;
    private static int blinkTimer;
    private static short[] script;
    private static int optionIndex;
    private static int optionCount;
    private static byte[] unlockFlags;
    private static int[] claimed;

    /**
     * scriptVars has 53 entries, slotValues two per variable, the queue room for 32 events, and
     * dialogWidths one width per layout 0-2.
     */
    public static void initLevelData() {
        dialogWidths = new int[]{145, 145, 180};
        arrowBounds = new int[4];
        scriptVars = new int[53];
        slotValues = new int[106];
        pulseDelays = new int[]{50, 50, 70, 70, 70, 120};
        queue = new int[96];
        barWidth = Integer.MAX_VALUE;
    }

    /**
     * Resets all per-level state. levelScripts and scoreTable must already be filled, and
     * Game.getLevel selects the script.
     */
    public static void loadResources() {
        titleScreen = ResourceManager.loadAnimation(68, null);
        CollisionTables.hudScreen = ResourceManager.loadAnimation(69, null);
        menuScreen = ResourceManager.loadAnimation(57, null);
        pauseScreen = ResourceManager.loadAnimation(70, null);
        helpScreen = ResourceManager.loadAnimation(58, null);
        keyLeft = Game.app.getImageId(44);
        keyRight = Game.app.getImageId(40);
        keyUp = Game.app.getImageId(42);
        keyDown = Game.app.getImageId(46);
        fontHeight = Game.app.getImageId(50);
        bannerScreen = ResourceManager.loadAnimation(71, null);
        softKeyFire = Game.app.getImageId(14);
        claimed = new int[21];
        flags = 0;
        resetCounters(true);
        bonusX = 0;
        setState(0);
        startTime = Game.currentTime();
        achieved = new boolean[scoreTable.length];
        resultScreen = ResourceManager.loadAnimation(59, null);
        lastSelected = -1;
        needsTimerRefresh = true;
        flashTimerA = 0;
        flashTimerB = 0;
        scoreText = "00000";
        lastSecond = 0;
        timeText = "";
        timeLeft = -1;
        int level = Game.getLevel();
        stepTypes = null;
        stepProgress = null;
        activeIndex = -1;
        barWidth = Integer.MAX_VALUE;
        rowCount = -1;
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
                            // rowCount stays -1 if no row matches.
                            stepTypes = new int[rowCount = rows[row].length];
                            stepProgress = new int[rowCount];
                            break;
                        default:
                            break;
                    }
                }
                if (currentRow >= 0) {
                    // Columns before the matching one keep type 0.
                    stepTypes[col] = rows[row][col][0];
                    stepProgress[col] = 0;
                }
            }
            if (currentRow >= 0) {
                break;
            }
        }
        resumePos = -1;
        if (scriptBytes == null) {
            scriptBytes = ((ResourceLoader) Game.app).loadShorts(111);
            ((ResourceLoader) Game.app).loadShorts(110);
        }
        unlockFlags = new byte[43];
        soundEnabled = Game.getMode() == 1;
        // All achievements start granted and play clears them. Setting flag 2 clears index 2, a
        // counted non-target hit clears 3, and too few kills clears 1.
        for (int i = 0; i < achieved.length; i++) {
            achieved[i] = true;
        }
        queueSize = 0;
    }

    /**
     * In mode 0, leaving while not paused and not restarting counts an attempt. Past
     * Layout.maxRetries attempts, it returns to screen 5 and resets the count; otherwise it goes
     * to screen 8.
     */
    public static void exitLevel(boolean restart) {
        if (Game.getMode() == 0 && state != 1 && !restart) {
            score = 0;
            if (++Game.attempts > Game.maxAttempts) {
                Game.maxAttempts = Game.attempts;
            }
            if (Game.attempts > Layout.maxRetries) {
                Game.selectLevel(-1);
                Game.continuing = false;
                Game.attempts = 0;
                ResourceManager.releaseGroup(1);
                ResourceManager.setLoaded(ResourceManager.getCommonSet(6), true);
                ResourceManager.setLoaded(ResourceManager.getLevelSet(6, levelIndex), true);
                ResourceManager.load(ResourceManager.getCommonSet(5));
                Game.app.showScreen(5);
            } else {
                Game.app.stopSounds();
                ResourceManager.releaseGroup(1);
                ResourceManager.setLoaded(ResourceManager.getLevelSet(6, levelIndex), true);
                Game.app.showScreen(8);
            }
        } else {
            Game.app.stopSounds();
            if (Game.getMode() == 0) {
                if (Game.attempts == 1) {
                    Game.continuing = false;
                }
                ResourceManager.releaseGroup(1);
            }
            state = 0;
            if (restart) {
                ResourceManager.setLoaded(ResourceManager.getCommonSet(6), true);
                ResourceManager.setLoaded(ResourceManager.getLevelSet(6, levelIndex), true);
                ResourceManager.setLoaded(ResourceManager.getCommonSet(6), false);
                ResourceManager.setLoaded(ResourceManager.getLevelSet(6, levelIndex), false);
                Game.app.showScreen(6);
            } else {
                score = 0;
                state = 0;
                ResourceManager.setLoaded(ResourceManager.getCommonSet(6), true);
                ResourceManager.setLoaded(ResourceManager.getLevelSet(6, levelIndex), true);
                ResourceManager.load(ResourceManager.getCommonSet(5));
                Game.app.showScreen(5);
            }
        }
        Game.app.freeGroup(4);
        Game.resetInput();
        releaseResources();
    }

    public static void quitToMenu() {
        Game.app.stopSounds();
        if (Game.getMode() == 0) {
            if (Game.attempts == 1) {
                Game.continuing = false;
            }
            ResourceManager.releaseGroup(1);
        }
        score = 0;
        state = 0;
        ResourceManager.setLoaded(ResourceManager.getCommonSet(6), true);
        ResourceManager.setLoaded(ResourceManager.getLevelSet(6, levelIndex), true);
        ResourceManager.load(ResourceManager.getCommonSet(5));
        Game.app.showScreen(5);
        Game.app.freeGroup(4);
        Game.resetInput();
        releaseResources();
    }

    public static void resume() {
        Game.paused = false;
        SoftKeys.setLabels(resumeTitle, resumeSubtitle);
        Game.consumeKeys();
        setState(0);
    }

    public static void paint(Graphics graphics) {
        ResourceManager.world.paint(graphics);
        switch (state) {
            case 0:
                {
                    // While a dialog runs (flag 256), the dialog is drawn in place of the HUD.
                    if (!hasFlag(256)) {
                        drawHud(graphics, false);
                    }
                    if (hasFlag(2)) {
                        graphics.setClip(0, 0, Game.width, Game.height);
                        graphics.setColor(0);
                        graphics.setClip(0, 0, Game.width, Game.height);
                        graphics.fillRect(0, 0, Game.width, Game.height);
                        Game.currentTime();
                        drawMessage(graphics, 69);
                    }
                    if (hasFlag(128)) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, Game.width, Game.height);
                        graphics.fillRect(0, 0, Game.width, hudHeight);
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
            // State 7 sets gameOver, then falls through to draw like the other popup states.
            case 7:
                gameOver = true;
            case 1:
            case 3:
            case 4:
            case 6:
                drawHud(graphics, true);
                if (hasFlag(2)) {
                    graphics.setClip(0, 0, Game.width, Game.height);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Game.width, Game.height);
                }
                if (state == 1) {
                    graphics.setClip(0, 0, Game.width, Game.height);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Game.width, Game.barHeight + 1 + 2);
                }
                Popup.paint(graphics);
                break;
            default:
                break;
        }
        Game.app.paintOverlay(graphics);
    }

    /**
     * Drops per-level references. loadResources must run again before the next paint or update.
     */
    private static void releaseResources() {
        titleScreen = null;
        hudScreen = null;
        menuScreen = null;
        pauseScreen = null;
        helpScreen = null;
        bannerScreen = null;
        claimed = null;
        achieved = null;
        unlockFlags = null;
        queueSize = 0;
        resultScreen = null;
    }

    private static void drawHud(Graphics graphics, boolean compact) {
        Unit player = Units.getPlayer();
        graphics.setClip(0, 0, Game.width, Game.height);
        graphics.setColor(8947848);
        graphics.fillRect(0, 0, Game.width, Game.barHeight + 1 + 2);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.width, Game.barHeight + 2);
        if (!compact) {
            ((ImageCache) Game.app).drawImage(graphics, softKeyFire, 0, 0, Game.height, 36);
            int imageWidth = ((ImageCache) Game.app).getImageWidth(softKeyFire, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(imageWidth, Game.height - 10, Game.width - imageWidth, 10);
            graphics.setColor(8947848);
            graphics.fillRect(imageWidth, Game.height - 10 - 1, Game.width - imageWidth, 1);
        }
        if (Trigger.indexOf(unitCount, Game.stageId) == -1) {
            String digits = Integer.toString(CollisionTables.comboCount);
            // Pads comboCount to five digits, so 42 gives "00042". registerKill keeps comboCount
            // at zero or above.
            scoreText = "00000".substring(0, "00000".length() - digits.length()).concat(digits);
            ((TextRenderer) Game.app).drawString(graphics, scoreText, 13, 0, 20);
        }
        ((TextRenderer) Game.app).drawString(graphics, timeText, Game.width - 20, 0, 24);
        // Frame 0 when a timer is running, frame 1 otherwise.
        pauseScreen.drawFrame(graphics, Game.width, Game.barHeight / 2, 10, timeLeft != -1 ? 0 : 1, 0, 0, Game.width, Game.height);
        if (compact) {
            return;
        }
        graphics.setClip(0, 0, Game.width, Game.height);
        graphics.setColor(16777215);
        graphics.fillRect(Game.width - 1 - 2, Game.height - 1 - 7, 2, 7);
        graphics.fillRect(Game.width - 1 - 2 - 1 - 2, Game.height - 1 - 7, 2, 7);
        // 5 health cells followed by 3 armor cells
        int healthBars = 0 + Trigger.divide(player.getHealth() * 5, player.getMaxHealth())
                + Trigger.divide(player.getArmor() * 3, player.getMaxArmor());
        int cellX = Game.width - 1 - 2 - 1 - 2 - 3 - 24 - 7;
        int cellY = Game.height - 1 - 3;
        // Health fills up to 5 and armor up to 3, and their sum lights cells from the left. For
        // example, health 60 of 100 gives 3 and full armor gives 3, a total of 6: red cells 0-2
        // are lit, 3-4 dim, yellow cell 5 lit and 6-7 dim.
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
        int energyBars = Fixed.toInt(Fixed.div(Fixed.mul(player.getEnergy(), 9216), Unit.getMaxEnergy()));
        int energyX = Game.width - 1 - 2 - 1 - 2 - 3 - 24 - 7;
        int energyY = Game.height - 1 - 3 - 1 - 3;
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
        int primary = player.getPrimaryWeapon();
        int primaryAmmo;
        if ((primaryAmmo = player.getPrimaryAmmo()) != -1) {
            int capacity = frameTable[primary][1];
            drawGauge(graphics, 6, Game.height - 1 - 1, Layout.slotWidth, primaryAmmo, capacity);
        }
        // The slot icon blinks while the flash timer runs and is hidden when timer / 166 is even.
        // From 500 in steps of 83: 500 shows, 417 and 334 hide, 251 and 168 show, 85 and 2 hide,
        // and from -81 on it stays shown.
        if (!(flashTimerA > 0 && flashTimerA / 166 % 2 == 0)) {
            int frame = primary - 2;
            resultScreen.drawFrame(graphics, 1 + Layout.slotWidth / 2 - resultScreen.getFrameWidth(frame) / 2 + 5,
                    Game.height - 1 - 1 - 1 - resultScreen.getFrameHeight(frame) - 4, 20, frame, 0, 0, Game.width,
                    Game.height);
        }
        int secondary = player.getSecondaryWeapon();
        int secondaryAmmo;
        if ((secondaryAmmo = player.getSecondaryAmmo()) != -1) {
            int capacity = frameTable[secondary][1];
            drawGauge(graphics, 1 + Layout.slotWidth + 1 + 5, Game.height - 1 - 1, Layout.slotWidth, secondaryAmmo, capacity);
        }
        if (!(flashTimerB > 0 && flashTimerB / 166 % 2 == 0)) {
            resultScreen.drawFrame(graphics, 1 + Layout.slotWidth + 1 + Layout.slotWidth / 2 - resultScreen.getFrameWidth(secondary) / 2 + 5,
                    Game.height - 1 - 1 - 1 - resultScreen.getFrameHeight(secondary) - 4, 20, secondary, 0, 0, Game.width,
                    Game.height);
        }
        // The 60 px bar is split evenly by step. Step 2 of 4 at 40% gives 2 * 15 + 15 * 40 / 100 =
        // 36. A finished level (flag 512) draws the bar full.
        int segment = 60 / rowCount;
        if (activeIndex >= 0) {
            if (hasFlag(512)) {
                barWidth = 60;
            } else {
                barWidth = activeIndex * segment + segment * stepProgress[activeIndex] / 100;
            }
            graphics.setClip(70, Game.height - 6, 60, 2);
            graphics.setColor(8947848);
            graphics.fillRect(70, Game.height - 6, 60, 2);
            graphics.setColor(65280);
            graphics.fillRect(70, Game.height - 6, barWidth, 2);
        }
    }

    public static void flashPrimarySlot() {
        flashTimerA = 500;
    }

    public static void flashSecondarySlot() {
        flashTimerB = 500;
    }

    /**
     * Value 3 of 6 with width 20 fills 10 px; the rest is drawn grey.
     */
    private static void drawGauge(Graphics graphics, int x, int y, int width, int value, int max) {
        int filled = Trigger.divide(value * width, max);
        graphics.setClip(x, y, width, 1);
        graphics.setColor(7171562);
        graphics.fillRect(x, y, filled, 1);
        graphics.setColor(8947848);
        graphics.fillRect(x + filled, y, width - filled, 1);
    }

    public static void setTimeLeft(int timeLeft) {
        CollisionTables.timeLeft = timeLeft;
    }

    private static void drawMessage(Graphics graphics, int textId) {
        // Puts text 72 on its own line after the message and wraps to three quarters of the popup
        // width.
        String text = new StringBuffer().append(TextRenderer.getString(textId)).append("\n").append(TextRenderer.getString(72)).toString();
        Popup.paintText(graphics, ((TextRenderer) Game.app).wrap(text, Game.font, Popup.getWidth() * 3 / 4));
    }

    public static void update() {
        switch (state) {
            case 0:
                if (Game.trialMode != 0 && Game.trialPlays > 0 && Game.playsLeft <= 0) {
                    Game.trialExpired = true;
                }
                if (Game.trialMode != 0 && Game.trialTimeLimit > 0) {
                    tickNow = System.currentTimeMillis();
                    // Trial time accumulates only between consecutive state-0 updates. While
                    // tickLast is 0, the call just records the time.
                    if (tickLast > 0L && (CollisionTables.elapsedMs += tickNow - tickLast) > Game.trialTimeLimit) {
                        Game.trialExpired = true;
                        setState(7);
                    }
                    tickLast = System.currentTimeMillis();
                }
                // With altKeys, while a dialog or the flag-2 screen is up, only key 33554432
                // pauses. Key 16777216 then stays free for handleDialogInput.
                if (Game.altKeys) {
                    if (!hasFlag(256) && !hasFlag(2)) {
                        if (Game.isKeyPressed(4096) || Game.isKeyPressed(16777216)) {
                            setState(1);
                            return;
                        }
                    } else if (Game.isKeyPressed(33554432)) {
                        setState(1);
                        return;
                    }
                } else if (Game.isKeyPressed(4096) || Game.isKeyPressed(33554432)) {
                    setState(1);
                    return;
                }
                // 2818 is 2 + 256 + 512 + 2048. The world, triggers, queued events and HUD timers
                // all stand still while any of those four flags is set.
                if (!hasFlag(2818)) {
                    Game.resetInput();
                    ResourceManager.world.update();
                    TriggerManager triggers = TriggerManager.current;
                    for (int slot = 0; slot < triggers.slots.length; slot++) {
                        if (triggers.isActive(slot)) {
                            Trigger trigger = triggers.getTrigger(slot);
                            if (trigger.timed) {
                                long now;
                                // Timed triggers count down by the real ms since their last tick.
                                // On reaching zero, event 18 fires once and timing stops.
                                int delta = (int) ((now = Game.currentTime()) - trigger.lastTick);
                                trigger.lastTick = now;
                                trigger.timeRemaining -= delta;
                                timeLeft = trigger.timeRemaining;
                                if (trigger.timeRemaining <= 0) {
                                    trigger.onEvent(18, -1, -1);
                                    timeLeft = 0;
                                    trigger.timed = false;
                                }
                            }
                            if (trigger.done) {
                                triggers.remove(slot);
                            }
                        }
                    }
                    for (int i = 0; i < queueSize; i += 3) {
                        dispatchEvent(queue[i], queue[i + 1], queue[i + 2]);
                    }
                    queueSize = 0;
                    TriggerManager manager = TriggerManager.current;
                    if ((CollisionTables.activeIndex = manager.activeSteps[currentRow]) >= 0) {
                        Trigger trigger = manager.getTrigger(CollisionTables.currentRow);
                        if ((stepTypes[CollisionTables.activeIndex] & 2) != 0) {
                            // Steps with bit 2 in their type measure targets removed: (targets -
                            // killed - still alive) * 100 / targets. Other steps measure distance
                            // travelled against totalDistance.
                            stepProgress[activeIndex] = (trigger.targets.length - trigger.killed
                                    - trigger.group.countAlive(trigger.groupIndex)) * 100 / trigger.targets.length;
                        } else {
                            int travelled = trigger.distance + ResourceManager.world.getOffset(ResourceManager.world.getPosition());
                            stepProgress[activeIndex] = travelled * 100 / trigger.totalDistance;
                        }
                    }
                    boolean timed = timeLeft != -1;
                    // Timer text is M:SS and is rebuilt only when the second changes; 125000 ms
                    // gives "2:05".
                    int seconds = timeLeft / 1000;
                    if (timed) {
                        if (lastSecond != seconds) {
                            lastSecond = seconds;
                            int minutes = seconds / 60;
                            int remainder = lastSecond - minutes * 60;
                            timeText = new StringBuffer().append(minutes).append(remainder < 10 ? ":0" : ":").append(remainder).toString();
                        }
                    } else if (needsTimerRefresh) {
                        // Without a timer the slot shows kills/targets. It is rebuilt only after a
                        // kill or resetCounters sets needsTimerRefresh.
                        timeText = new StringBuffer().append(killCount).append("/").append(targetCount).toString();
                        needsTimerRefresh = false;
                    }
                    if (flashTimerA > 0) {
                        flashTimerA -= 83;
                    }
                    if (flashTimerB > 0) {
                        flashTimerB -= 83;
                    }
                } else {
                    Game.releaseKeys();
                }
                // On the finish screen, key mask 1048608 ends the level. Reaching the trial
                // attempt limit gives state 7, a stage id of 0 or more gives state 3, and
                // otherwise the level exits.
                if (hasFlag(512) && Game.isKeyPressed(1048608) && state == 0) {
                    if (Game.trialMode != 0 && Game.trialAttemptLimit > 0 && Game.attempts >= Game.trialAttemptLimit) {
                        Game.trialExpired = true;
                        setState(7);
                    } else if (Game.stageId >= 0) {
                        setState(3);
                    } else {
                        exitLevel(false);
                    }
                }
                if (hasFlag(2048) && Game.isKeyPressed(1048608)) {
                    exitLevel(true);
                }
                // Player state 5 raises flag 2 once and counts it in bonusX. Clearing the flag by
                // key respawns the player.
                if (!hasFlag(2) && Units.getPlayer().getState() == 5) {
                    bonusX++;
                    setFlag(2);
                }
                if (hasFlag(256)) {
                    runScript();
                }
                if (hasFlag(2)) {
                    Game.currentTime();
                    if (Game.isKeyPressed(17825824)) {
                        clearFlag(2);
                    }
                }
                if (hasFlag(128)) {
                    hudHeight = Math.max(Game.barHeight + 1 + 2, 11);
                    if (!helpShown && hudHeight == 0) {
                        clearFlag(128);
                    }
                }
                return;
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
                Popup.update();
                break;
            default:
                break;
        }
    }

    public static void handleEvent(int type, int arg, int extra) {
        switch (type) {
            case 2:
                {
                    // Only ids listed in levelPath start a dialog.
                    if (Trigger.indexOf(levelPath, arg) == -1) {
                        return;
                    }
                    int id = arg;
                    if (unlockFlags[id] != 1) {
                        unlockFlags[id] = 1;
                        // Script resources start at id 112. unlockFlags has 43 entries, so id must
                        // be below 43, and each id plays at most once per loadResources.
                        CollisionTables.script = ((ResourceLoader) Game.app).loadShorts(id + 112);
                        blinkTimer = 20;
                        SoftKeys.setLabels(TextRenderer.getString(48), TextRenderer.getString(22));
                        blinkCount = 0;
                        finishPending = false;
                        setFlag(128);
                        scriptPos = 0;
                        dialogLines = null;
                        dialogHidden = true;
                        needsRelayout = true;
                        scrollOffset = 0;
                        Game.currentTime();
                        short[] data = CollisionTables.script;
                        for (int i = 0; i < data.length; i++) {
                            // Caches the text id of the first -2 instruction that uses variable
                            // 32; showHint displays it.
                            if (data[i] == -2 && data[i + 1] == 32) {
                                dialogId = data[i + 2];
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
                    // The unit index is in the high 16 bits of arg. Only events whose extra has 2
                    // in its low 16 bits register.
                    Unit unit = (Unit) Units.get(arg >> 16);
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
                    Unit unit = (Unit) Units.get(arg >> 16);
                    if ((short) extra == 2) {
                        registerKill(unit, false);
                    }
                    break;
                }
            default:
                break;
        }
    }

    public static void setState(int newState) {
        switch (newState) {
            case 0:
                // Counts a trial play once per play and stores the remaining count in record 3.
                if (Game.trialPlays > 0 && !Game.playCounted && Game.trialPlays > 0) {
                    Game.playsLeft--;
                    byte[] record = {(byte) Game.playsLeft};
                    ((RecordStorage) Game.app).writeRecord(record, 3);
                    Game.playCounted = true;
                }
                resumePos = -1;
                scrollOffset = 0;
                dialogHidden = false;
                needsRelayout = true;
                // Input is not reset while the flag-2 screen waits for its key.
                if (!hasFlag(2)) {
                    Game.resetInput();
                }
                break;
            case 1:
                // Saves the soft key labels so resume() can put them back.
                resumeTitle = CommandBar.leftLabel;
                resumeSubtitle = CommandBar.rightLabel;
                Game.app.stopSounds();
                Popup.show(17);
                Game.releaseKeys();
                break;
            case 3:
                Popup.show(18);
                Game.releaseKeys();
                break;
            case 4:
                Popup.show(19);
                Game.releaseKeys();
                break;
            case 6:
                Popup.show(13);
                Game.releaseKeys();
                break;
            case 7:
                Popup.show(26);
                Game.releaseKeys();
                break;
            default:
                break;
        }
        state = newState;
    }

    public static int getState() {
        return state;
    }

    public static void setFlag(int flag) {
        switch (flag) {
            case 2:
                // The kill count survives flag 2; the other counters restart.
                resetCounters(false);
                achieved[2] = false;
                SoftKeys.setLabels(TextRenderer.getString(48), TextRenderer.getString(49));
                break;
            case 128:
                helpShown = true;
                break;
            case 512:
                {
                    // startTime is replaced by the elapsed duration. 3725000 ms gives "1:02:05".
                    long elapsed = startTime = Game.currentTime() - startTime;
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
                    evaluateAchievements();
                    break;
                }
            default:
                break;
        }
        flags |= flag;
    }

    public static boolean hasFlag(int flag) {
        if ((flag & flags) != 0) {
            return true;
        }
        return false;
    }

    private static void resetCounters(boolean resetKills) {
        killCount = resetKills ? 0 : killCount;
        damageDealt = 0;
        hitCount = 0;
        damageTaken = 0;
        comboCount = 0;
        needsTimerRefresh = true;
    }

    private static void clearFlag(int flag) {
        flags &= ~flag;
        switch (flag) {
            case 2:
                SoftKeys.setLabels(TextRenderer.getString(48), "");
                ResourceManager.world.reset();
                Units.getPlayer().respawn();
                ResourceManager.world.setPlayer(Units.getPlayer());
                break;
            default:
                break;
        }
    }

    public static void setLevelIndex(int levelIndex) {
        CollisionTables.levelIndex = levelIndex;
    }

    /**
     * Type-3 units other than kind 65 count as kills toward targetCount. Any other unit counts
     * only for event 10 (counted is true), adding its points and clearing achievement 3.
     */
    private static void registerKill(Unit unit, boolean counted) {
        if (unit.getType() == 3 && unit.getKind() != 65) {
            comboCount += unit.points;
            killCount++;
            damageDealt += unit.points;
            needsTimerRefresh = true;
        } else {
            if (!counted) {
                return;
            }
            comboCount += unit.points;
            achieved[3] = false;
            hitCount++;
            damageTaken += unit.points;
        }
        if (lastSelected == -1) {
            lastSelected = 0;
        }
        // Points can push the total down; it is floored at zero.
        comboCount = Math.max(0, comboCount);
    }

    /**
     * Runs when the level finishes. Index 0 survives only if index 2 survived and also index 1
     * (with targets) or index 3 (without targets). If it survives, all others are cleared, so
     * getFirstAchievement reports only it.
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
        if (achieved[0]) {
            for (int i = 1; i < achieved.length; i++) {
                achieved[i] = false;
            }
        }
    }

    public static int getFirstAchievement() {
        for (int i = 0; i < achieved.length; i++) {
            if (achieved[i]) {
                return i;
            }
        }
        return -1;
    }

    public static int getScore() {
        return score;
    }

    public static void computeTargets(int level) {
        score = 0;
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
                            // Entry layout is [0] type, [1] offset n, the count at 3 + n, then
                            // count triples whose first value indexes unitStats. With n = 2 and
                            // count 2, the count is at 5, triples start at 6 and 9, and end is 12.
                            int end = (pos = (countIndex = 3 + rows[row][col][1]) + 1) + rows[row][col][countIndex] * 3;
                            for (; pos < end; pos += 3) {
                                // Only units with a positive column 9 count as targets; their
                                // column 9 values add to score.
                                if (unitStats[rows[row][col][pos]][9] > 0) {
                                    score += unitStats[rows[row][col][pos]][9];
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
        // scoreTable[0] is added once as a base.
        score += scoreTable[0];
    }

    public static boolean claim(int id) {
        if (Game.stageId == 0 && id == 60) {
            return false;
        }
        // claimed covers ids 52 through 72. Each id can be claimed once per loadResources, and id
        // 60 never on stage 0.
        if (claimed[id - 52] == 0) {
            claimed[id - 52] = 1;
            return true;
        }
        return false;
    }

    /**
     * Each event takes three ints, so the 96-int queue holds 32 events. Callers must keep to that
     * between drains, and update drains only while the 2818 flags are clear.
     */
    public static void queueEvent(int type, int arg, int extra) {
        queue[queueSize] = type;
        queue[queueSize + 1] = arg;
        queue[queueSize + 2] = extra;
        queueSize += 3;
    }

    public static void fireEvent(int type, int arg) {
        dispatchEvent(type, arg, -1);
    }

    /**
     * Adjusts per-type counts first, then passes the event to every active trigger not yet done,
     * then to handleEvent. Types 5, 6 and 8 take a unit index in arg; types 10, 13 and 14 carry
     * the unit type in arg's low 16 bits.
     */
    private static void dispatchEvent(int type, int arg, int extra) {
        TriggerManager manager = TriggerManager.current;
        switch (type) {
            case 5:
                {
                    int unitType = Units.get(arg).getType();
                    manager.counts[unitType]--;
                    break;
                }
            case 6:
                {
                    int unitType = Units.get(arg).getType();
                    manager.counts[unitType]--;
                    break;
                }
            case 8:
                {
                    int unitType = Units.get(arg).getType();
                    manager.counts[unitType]--;
                    break;
                }
            case 10:
                manager.counts[(short) arg]--;
                break;
            case 13:
                manager.counts[(short) arg]--;
                break;
            case 14:
                manager.counts[(short) arg]++;
                break;
            default:
                break;
        }
        for (int slot = 0; slot < manager.slots.length; slot++) {
            Trigger trigger;
            if (manager.isActive(slot) && !(trigger = manager.getTrigger(slot)).done) {
                trigger.onEvent(type, arg, extra);
            }
        }
        handleEvent(type, arg, extra);
    }

    private static void runScript() {
        // A -9 or -7 at the current position, and a -2 whose text id is -1, are stepped over
        // before the switch runs. The switch sees these opcodes only when another one follows
        // directly.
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
        // A position saved by showHint takes over from wherever the script stood, and the dialog
        // is shown again from its top.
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
                    int steps = pulseDelays.length / 2 + 1;
                    currentVar = 33;
                    if (blinkCount < steps) {
                        if (blinkCount == 0) {
                            blinkTime = Game.currentTime();
                            blinkCount++;
                        } else if (Game.currentTime() - blinkTime > 500L) {
                            blinkTime = Game.currentTime();
                            blinkCount++;
                        }
                    }
                    blinkCount = 0;
                    scriptPos++;
                    return;
                }
            case -8:
                finishPending = true;
                scriptPos++;
                return;
            case -7:
                {
                    if (--blinkTimer < 0) {
                        blinkTimer = 20;
                    }
                    if (optionIndex == -1) {
                        optionIndex = 0;
                    }
                    dialogHidden = false;
                    int start = scriptPos;
                    scriptPos++;
                    optionCount = script[scriptPos];
                    // Points at the chosen (variable, value, value) triple. With -7 at 10 and its
                    // count at 11, the triples start at 12 and option 1 begins at 15.
                    scriptPos = ++scriptPos + optionIndex * 3;
                    currentVar = script[scriptPos];
                    scriptPos++;
                    // slotValues holds two values per script variable, which is why it has 106
                    // entries for the 53 in scriptVars.
                    slotValues[currentVar << 1] = script[scriptPos];
                    scriptPos++;
                    slotValues[(currentVar << 1) + 1] = script[scriptPos];
                    handleDialogInput(start, true);
                    return;
                }
            case -6:
                {
                    dialogHidden = true;
                    Game.currentTime();
                    scriptPos++;
                    return;
                }
            case -5:
                scriptPos++;
                return;
            case -4:
                scriptPos++;
                return;
            case -3:
                SoftKeys.setLabels(TextRenderer.getString(48), "");
                // Ends the dialog. A -8 seen earlier turns the end into the level finish.
                clearFlag(128);
                clearFlag(256);
                if (finishPending) {
                    setFlag(512);
                }
                break;
            case -2:
                {
                    dialogHidden = false;
                    int start = scriptPos;
                    scriptPos++;
                    currentVar = script[scriptPos];
                    int layout = scriptVars[currentVar];
                    scriptPos++;
                    // Text is wrapped once per script line. needsRelayout is set again after each
                    // advancing key press and by setState(0).
                    if (needsRelayout) {
                        // A text id of -1 shows no text, but input is still handled so the line
                        // can be passed.
                        if (script[scriptPos] != -1) {
                            int titleId = -1;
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
                            // Wraps to the layout width less 76. The title line is put in front
                            // only for the variables listed above.
                            dialogLines = ((TextRenderer) Game.app)
                                    .wrap(titleId >= 0
                                    ? new StringBuffer().append(TextRenderer.getString(titleId)).append("\n").append(TextRenderer.getString(script[scriptPos])).toString()
                                    : TextRenderer.getString(script[scriptPos]), Game.font, dialogWidths[layout] - 76);
                            needsRelayout = false;
                            scrollOffset = 0;
                        } else {
                            dialogLines = null;
                        }
                    }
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
                    // Leaves scriptPos one past the last value.
                    scriptPos++;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Runs each update while a line waits. Without a key press, scriptPos is put back to position
     * so the same instruction runs again.
     */
    public static void handleDialogInput(int position, boolean waitForKey) {
        int areaHeight = 80 - 2 * ((TextRenderer) Game.app).getLineHeight(Game.font);
        int textHeight = dialogLines == null ? 0 : dialogLines.length * ((TextRenderer) Game.app).getLineHeight(Game.font);
        int lineHeight = ((TextRenderer) Game.app).getLineHeight(Game.font);
        int visibleHeight = areaHeight / lineHeight * lineHeight;
        // Offsets run from 0 down into negative values. More text lies below while the offset is
        // still above visibleHeight - textHeight. With lineHeight 12, areaHeight is 56 and
        // visibleHeight 48 (whole lines only), so 10 lines (textHeight 120) can scroll down to
        // -72.
        boolean moreBelow = scrollOffset - visibleHeight > -textHeight;
        if (waitForKey) {
            if (!Game.isKeyPressed(1048608) && !Game.isKeyPressed(16777216)) {
                scriptPos = position;
            } else {
                if (moreBelow) {
                    // -textHeight + visibleHeight is the offset that shows the last page, and the
                    // sum is clamped to it. Starting from 0, a key press lands straight on the
                    // last page: 0 + 48 > -72 gives -72.
                    if ((scrollOffset += visibleHeight) > -textHeight + visibleHeight) {
                        scrollOffset = -textHeight + visibleHeight;
                    }
                    scriptPos = position;
                    Game.consumeKeys();
                    return;
                }
                // For a -2 line, optionCount is 0 and optionIndex is -1, so this always advances.
                // For a -7 block, each key press re-runs the block with the next option until the
                // last one, then moves past it.
                if (optionIndex >= optionCount - 1) {
                    scriptPos++;
                    optionIndex = -1;
                    optionCount = 0;
                } else {
                    scriptPos = position;
                    optionIndex++;
                }
                needsRelayout = true;
                Game.consumeKeys();
            }
        }
        if (textHeight > visibleHeight) {
            // Held keys scroll 2 px per update, bounded by 0 and the last page.
            if (Game.isKeyHeld(262148) && scrollOffset < 0) {
                scrollOffset += 2;
            }
            if (Game.isKeyHeld(524544) && scrollOffset - visibleHeight > -textHeight) {
                scrollOffset -= 2;
            }
        }
    }

    /**
     * Arrows appear only when the text is at least areaHeight tall.
     */
    private static void drawScrollArrows(Graphics graphics, int centerX, int top, int bottom) {
        graphics.setClip(0, 0, Game.width, Game.height);
        int areaHeight = 80 - 2 * ((TextRenderer) Game.app).getLineHeight(Game.font);
        int textHeight;
        if ((textHeight = dialogLines.length * ((TextRenderer) Game.app).getLineHeight(Game.font)) < areaHeight) {
            return;
        }
        arrowBounds = Popup.arrows.getFrameBounds(arrowBounds, 0);
        if (scrollOffset < 0) {
            Popup.arrows.drawFrame(graphics, centerX - arrowBounds[2] / 2, top - arrowBounds[3], Layout.anchorLeft, 0, 0, 0, Game.width, Game.height);
        }
        if (scrollOffset - areaHeight > -textHeight) {
            Popup.arrows.drawFrame(graphics, centerX - arrowBounds[2] / 2, bottom, Layout.anchorLeft, 1, 0, 0, Game.width, Game.height);
        }
        graphics.setClip(0, 0, Game.width, Game.height);
    }

    public static void drawDialog(Graphics graphics) {
        graphics.setClip(0, 0, Game.width, Game.height);
        if (dialogHidden) {
            return;
        }
        TextRenderer.setFont(graphics, Game.font);
        Popup.paintFrame(graphics, Game.width / 2 - Popup.getWidth() / 2, Game.height / 2 - 40 - 2, 84);
        int textHeight = dialogLines == null ? 0 : dialogLines.length * ((TextRenderer) Game.app).getLineHeight(Game.font);
        int lineHeight = ((TextRenderer) Game.app).getLineHeight(Game.font);
        switch (scriptVars[currentVar]) {
            case 0:
                {
                    int x = 50 + Game.marginX;
                    int y = Game.height / 2 - 40 + ((TextRenderer) Game.app).getLineHeight(Game.font);
                    int width = dialogWidths[scriptVars[currentVar]];
                    int height = (80 - 2 * ((TextRenderer) Game.app).getLineHeight(Game.font)) / lineHeight * lineHeight;
                    drawScrollArrows(graphics, Game.width / 2, y, y + height);
                    graphics.setClip(x, y, width, height);
                    if (textHeight < height) {
                        y = Game.height / 2 - textHeight / 2;
                    }
                    if (dialogLines != null) {
                        ((TextRenderer) Game.app).drawLines(graphics, dialogLines, x, y + scrollOffset, Layout.anchorLeft, ((TextRenderer) Game.app).getLineHeight(Game.font));
                    }
                    break;
                }
            case 1:
                {
                    int x = Game.width - 12 - 38 - Game.marginX;
                    int y = Game.height / 2 - 40 + ((TextRenderer) Game.app).getLineHeight(Game.font);
                    int width = dialogWidths[scriptVars[currentVar]];
                    int height = (80 - 2 * ((TextRenderer) Game.app).getLineHeight(Game.font)) / lineHeight * lineHeight;
                    drawScrollArrows(graphics, Game.width / 2, y, y + height);
                    // Right layout: the clip starts one layout width left of x, and text is
                    // right-anchored at x.
                    graphics.setClip(x - dialogWidths[scriptVars[currentVar]], y, width, height);
                    if (textHeight < height) {
                        y = Game.height / 2 - textHeight / 2;
                    }
                    if (dialogLines != null) {
                        ((TextRenderer) Game.app).drawLines(graphics, dialogLines, x, y + scrollOffset, Layout.anchorRight, ((TextRenderer) Game.app).getLineHeight(Game.font));
                    }
                    break;
                }
            // Only the first wrapped line is drawn.
            case 2:
                graphics.setClip(0, 0, Game.width, Game.height);
                if (dialogLines != null) {
                    ((TextRenderer) Game.app).drawString(graphics, dialogLines[0], Game.width / 2, Game.height / 2, Layout.anchorCenter);
                }
                break;
            case 3:
                // While a choice is showing, blinkTimer cycles 20 down to 0, so the prompt is
                // visible for 10 of every 21 updates.
                if (optionIndex != -1 && blinkTimer < 10) {
                    ((TextRenderer) Game.app).drawString(graphics, TextRenderer.getString(72), Game.width / 2, Game.height - Game.barHeight * 3, Layout.anchorCenter);
                }
                break;
            case 4:
                graphics.setClip(0, 0, Game.width, Game.height);
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.width, Game.height);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, Game.width, Game.height);
    }

    public static void showHint() {
        // The interrupted line resumes on the next runScript. Variable 32 is switched to layout 1
        // and stays so.
        resumePos = scriptPos;
        scrollOffset = 0;
        dialogHidden = false;
        currentVar = 32;
        scriptVars[currentVar] = 1;
        dialogLines = ((TextRenderer) Game.app).wrap(TextRenderer.getString(dialogId), Game.font, dialogWidths[1] - 76);
    }
}
