/*
 * Drives every menu, text, results, name-entry, score and loading screen from static state,
 * reading the current table's int records on GameScreen.instance. changeScreen selects a table and
 * rebuilds text, item count, arrows and layout. update runs each tick: it reads keys, moves the
 * selection, scrolls or edits the name, and passes the chosen entry's action code to
 * dispatchAction. paint draws the table according to its screen type, records[2]. initArrays and
 * then loadAssets must run before any other method, because they create the bounds scratch array,
 * the animation players and currentScreen that the rest of the code reads.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * Scratch array for frame bounds, shared and overwritten by every getFrameBounds call here;
     * index 2 is read as the width and index 3 as the height.
     */
    private static int[] bounds;
    /**
     * Language ids 1 to 7; a language action passes one to selectLanguage and stores the same
     * value in GameScreen.languageId.
     */
    public static int languageEnglish = 1;
    public static int languageFrench = 2;
    public static int languageItalian = 3;
    public static int languageGerman = 4;
    public static int languageSpanish = 5;
    public static int languagePortuguese = 6;
    public static int languageBrazilian = 7;
    /**
     * Draw counter for the "More Games" entry, cycling 0 to 9 in paintItem.
     */
    private static int moreGamesBlink = 0;
    /**
     * Wrapped lines of the current text screen; changeScreen resets it to null, and it stays null
     * when the table has no text entry.
     */
    public static String[] lines;
    /**
     * Wrap width for screen text: three quarters of the panel frame width, set once in loadAssets.
     */
    private static int maxTextWidth;
    /**
     * Number of item entries (top byte 3) in the current table, as counted by countVisible.
     */
    private static int itemCount;
    /**
     * Vertical pitch of list rows: 12 on overlay tables, otherwise GameScreen.lineHeight. update,
     * paint, paintItem and computeLayout each recompute it before use.
     */
    public static int lineStep;
    /**
     * Pixel height available to a list, set by computeLayout and used to choose visibleRows and to
     * centre the list.
     */
    private static int menuHeight;
    private static int visibleRows;
    /**
     * Index of the first entry drawn in a scrolling list; update moves it to keep the selection
     * inside the window of visibleRows entries.
     */
    private static int scrollTop;
    private static boolean continueEntryAdded;
    /**
     * Letters of the name being entered (up to four), with charIndex, 0 to 3, pointing at the
     * letter being edited; only the letters up to charIndex are shown.
     */
    private static char[] nameChars;
    private static int charIndex;
    private static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Counts up once per name-screen update from -blinkLimit; paint sets it back to -blinkLimit
     * once it passes blinkLimit.
     */
    private static int blinkTimer;
    private static int blinkLimit = 10;
    /**
     * Bonus shown on the results screen. changeScreen sets it to -1 on screen 18 so that the next
     * type-5 update computes it, and that update leaves it at 0 or more.
     */
    public static int bonusTotal;
    /**
     * Snapshot of CollisionTables values, taken together with bonusTotal so that the results
     * screen draws stable numbers.
     */
    private static int targetPoints;
    private static int otherPoints;
    private static int deathCount;
    /**
     * Seven-int scroll state from computeScrollBounds: [0] clip width, [1] visible height, [2]
     * current offset (0 or negative), [3] maximum scroll, [4] thumb length, [5] 1 when the text
     * can scroll; [6] is only ever set to 0.
     */
    private static int[] scrollBounds = null;
    /**
     * Rows of the current scrolling text page; each row is one text id wrapped into lines.
     */
    private static String[][] menuRows;
    /**
     * High-score slot shown on the score screen, from 0 to GameConfig.maxSlot.
     */
    private static int scoreTableIndex;
    public static boolean resetScoresRequested;
    /**
     * Width and height of panel frame 0, measured in loadAssets and used to place and size the
     * framed boxes.
     */
    private static int menuWidth;
    private static int menuBoxHeight;
    private static int tileHeight;
    /**
     * Bit set of arrows for paintArrows, chosen by updateArrows from the screen type.
     */
    private static byte arrowFlags;
    /**
     * Y of the next list row; paint resets it to 0 and then sets the list top, and paintItem
     * advances it after each row it draws.
     */
    private static int contentY;
    /**
     * Left soft-key label in force before a toggle entry replaced it; null while nothing is being
     * held.
     */
    private static String savedLeftLabel;
    private static GameScreen currentScreen;
    private static AnimationPlayer progressAnim;
    public static AnimationPlayer scrollArrowAnim;
    private static AnimationPlayer panelAnim;
    private static AnimationPlayer arrowAnim;
    /**
     * Sprite handles of the title screen (screen 9) images; leaveMenu releases them.
     */
    private static int backgroundFrame;
    private static int logoFrame;
    private static int footerFrame;
    /**
     * Forty moving bars drawn behind the text on type-9 screens, held as parallel arrays indexed
     * by spark number; changeScreen seeds them on screen 13 and update moves them.
     */
    private static int[] sparkSpeed;
    private static int[] sparkX;
    private static int[] sparkWidth;
    private static int[] sparkY;
    private static int[] sparkHeight;
    private static int[] sparkColor;

    /**
     * Must run before loadAssets, which passes bounds to getFrameBounds, and before any spark is
     * moved or drawn.
     */
    public static void initArrays() {
        bounds = new int[4];
        sparkSpeed = new int[40];
        sparkX = new int[40];
        sparkWidth = new int[40];
        sparkY = new int[40];
        sparkHeight = new int[40];
        sparkColor = new int[40];
    }

    /**
     * Each pack is loaded, the sprite or Camera slots are taken from it, and the pack is unloaded
     * again. The animation players are then fetched from those slots.
     */
    public static void loadAssets() {
        GameScreen.instance.loadPack(14);
        GameScreen.instance.loadSpriteSlot(72);
        ResourceLoader.unloadPack(14);
        GameScreen.instance.loadPack(5);
        Camera.loadSlot(52);
        Camera.loadSlot(54);
        Camera.loadSlot(55);
        Camera.loadSlot(53);
        ResourceLoader.unloadPack(5);
        progressAnim = Camera.resetEntry(52, null);
        arrowAnim = Camera.resetEntry(54, null);
        panelAnim = Camera.resetEntry(55, null);
        scrollArrowAnim = Camera.resetEntry(53, null);
        currentScreen = GameScreen.instance;
        // panelAnim has to be set first, since getPanelWidth measures it; a panel frame 160 px
        // wide gives 160 * 3 / 4 = 120.
        maxTextWidth = getPanelWidth() * 3 / 4;
        // The returned array is kept as the new bounds, so later calls reuse it.
        tileHeight = (bounds = panelAnim.getFrameBounds(bounds, 0))[3];
        menuWidth = bounds[2];
        menuBoxHeight = tileHeight;
    }

    /**
     * Frees the cached title frames, stops the menu music (not when GameLoop.gameState is 10),
     * and takes out the extra entry that addContinueEntry() put in.
     */
    private static void leaveMenu() {
        // The handles are only filled by changeScreen(9). They are released here whenever the menu
        // is left for a game.
        currentScreen.releaseFrame(backgroundFrame);
        currentScreen.releaseFrame(logoFrame);
        currentScreen.releaseFrame(footerFrame);
        if (GameLoop.gameState != 10) {
            currentScreen.stopAndForgetMusic();
        }
        if (continueEntryAdded) {
            currentScreen.removeRecord(2, 1);
            continueEntryAdded = false;
        }
    }

    /**
     * Walks the table's entries from offset 3, past the three header words, stepping by each
     * entry's length in its low byte; a length of 0 would stop the walk from advancing. itemIndex
     * counts every entry, not only items, so it matches the numbering used for selectedEntry.
     */
    private static void countVisible() {
        itemCount = 0;
        int itemIndex = 0;
        for (int i = 3; i < currentScreen.records.length; i += currentScreen.records[i] & 255) {
            // An entry counts as a menu item when its top byte is 3; on screen 10, items past
            // GameScreen.stageReached are left out of the count.
            if ((currentScreen.records[i] & -16777216) == 50331648 && (currentScreen.tableId != 10 || currentScreen.tableId == 10 && itemIndex <= GameScreen.stageReached)) {
                ++itemCount;
            }
            ++itemIndex;
        }
    }

    /**
     * Called once per tick while a menu table is shown. Confirm and back keys run an entry's
     * action through dispatchAction; any other input is handled by screen type.
     */
    public static void update() {
        if (isOverlayScreen()) {
            lineStep = 12;
        } else {
            lineStep = GameScreen.lineHeight;
        }
        // With cheats on, key mask 1 on table 9 jumps straight to screen 21 before the normal
        // handling runs.
        if (GameScreen.wasKeyPressed(1) && GameScreen.cheatsEnabled && currentScreen.tableId == 9) {
            changeScreen(21);
        }
        int index = 0;
        int offset = 3;
        int itemFlags;
        // find the record of the currently selected item
        while (true) {
            if (offset >= currentScreen.records.length) {
                // No entry has the selected index. -1 has every bit set, so the toggle-label test
                // below also treats this case as a toggle.
                itemFlags = -1;
                break;
            }
            if (currentScreen.selectedEntry == index) {
                itemFlags = currentScreen.records[offset];
                break;
            }
            ++index;
            offset += currentScreen.records[offset] & 255;
        }
        // Entries with flag bits 0x600 (the sound and vibration toggles) swap the left soft-key
        // label for text 38 while selected; the old label is saved once and put back when the
        // selection leaves them.
        if ((itemFlags & 1536) != 0) {
            if (savedLeftLabel == null) {
                savedLeftLabel = MidletHolder.leftSoftkeyLabel;
            }
            MidletHolder.leftSoftkeyLabel = TextRenderer.getString(38);
        } else if (savedLeftLabel != null) {
            MidletHolder.leftSoftkeyLabel = savedLeftLabel;
            savedLeftLabel = null;
        }
        // Key masks 16777216 and 1048608 run the action of the entry that findFlagged(true)
        // returns.
        if (!GameScreen.wasKeyPressed(16777216) && !GameScreen.wasKeyPressed(1048608)) {
            // Key masks 33554432 and 4096 run the entry from findFlagged(false). On the name
            // screen (type 6), 4096 is left out here because it deletes a letter in case 6 below.
            if (!GameScreen.wasKeyPressed(33554432) && (currentScreen.records[2] == 6 || !GameScreen.wasKeyPressed(4096))) {
                // Only one branch runs per update; each case returns, so the directional keys
                // never act together with a confirm key.
                switch (currentScreen.records[2]) {
                    case 0:
                        // Type 0 shows one item at a time, and these key masks step to the
                        // previous or next selectable entry.
                        if (GameScreen.wasKeyPressed(65552)) {
                            moveSelection(-1);
                            return;
                        }

                        if (GameScreen.wasKeyPressed(131136)) {
                            moveSelection(1);
                        }

                        return;
                    case 1:
                        int[] scroll = scrollBounds;
                        if (scroll[5] != 1) {
                            return;
                        }

                        // isKeyDown, not wasKeyPressed, so holding the key scrolls 5 px on every
                        // update.
                        if (GameScreen.isKeyDown(262148)) {
                            scrollWindow(false, scroll);
                            return;
                        }

                        if (GameScreen.isKeyDown(524544)) {
                            scrollWindow(true, scroll);
                        }

                        return;
                    case 2:
                        if (GameScreen.wasKeyPressed(262148)) {
                            moveSelection(-1);
                            // On screen 10 only entries up to GameScreen.stageReached may be picked:
                            // going up past the end clamps to it, and going down past it wraps to 1.
                            if (currentScreen.tableId == 10 && currentScreen.selectedEntry > GameScreen.stageReached) {
                                currentScreen.selectedEntry = GameScreen.stageReached;
                            }
                        } else if (GameScreen.wasKeyPressed(524544)) {
                            moveSelection(1);
                            if (currentScreen.tableId == 10 && currentScreen.selectedEntry > GameScreen.stageReached) {
                                currentScreen.selectedEntry = 1;
                            }
                        }

                        if (currentScreen.records[2] != 2 && currentScreen.records[2] != 4) {
                            return;
                        }

                        // Keeps the selection inside the window. With visibleRows 5, scrollTop 1
                        // and selectedEntry 7, scrollTop becomes 7 - 5 + 1 = 3, so entries 3 to 7
                        // show.
                        if (currentScreen.selectedEntry >= scrollTop + visibleRows) {
                            scrollTop = currentScreen.selectedEntry - visibleRows + 1;
                            return;
                        }

                        if (currentScreen.selectedEntry < scrollTop) {
                            scrollTop = currentScreen.selectedEntry;
                        }

                        return;
                    case 3:
                    case 4:
                    default:
                        return;
                    case 5:
                        // Runs once per visit to screen 18. For example, target 300, other 50 and
                        // an achievement worth 100 give 450. A negative sum is clamped to 0, which
                        // also stops the recalculation.
                        if (bonusTotal < 0) {
                            targetPoints = CollisionTables.targetPoints;
                            otherPoints = CollisionTables.otherPoints;
                            deathCount = CollisionTables.deathCount;
                            int total = targetPoints + otherPoints;
                            int activeIndex = CollisionTables.getFirstAchievement();
                            if (activeIndex >= 0) {
                                total += CollisionTables.scoreTable[activeIndex];
                            }

                            bonusTotal = Math.max(0, total);
                        }

                        return;
                    case 6:
                        // The index of the current letter in the alphabet; the up and down masks
                        // move it by one, and Scenario.wrapIndex wraps it over the 26 letters.
                        int letter = alphabet.indexOf(nameChars[charIndex]);
                        if (GameScreen.wasKeyPressed(262148)) {
                            nameChars[charIndex] = alphabet.charAt(Scenario.wrapIndex(letter - 1, alphabet.length()));
                        } else if (GameScreen.wasKeyPressed(524544)) {
                            nameChars[charIndex] = alphabet.charAt(Scenario.wrapIndex(letter + 1, alphabet.length()));
                        } else if (!GameScreen.wasKeyPressed(65552) && !GameScreen.wasKeyPressed(4096)) {
                            // Adds a letter, at most four in all; the new position starts at the
                            // alphabet's first letter.
                            if (GameScreen.wasKeyPressed(131136) && charIndex < 3) {
                                ++charIndex;
                                nameChars[charIndex] = alphabet.charAt(0);
                            }
                        } else if (charIndex > 0) {
                            // Deleting blanks the current letter and steps back, but the first
                            // letter is never removed.
                            nameChars[charIndex] = 0;
                            --charIndex;
                        }

                        ++blinkTimer;
                        // The left and right arrows depend on charIndex, so they are refreshed
                        // after each edit.
                        updateArrows();
                        return;
                    case 7:
                        if (GameScreen.wasKeyPressed(65552)) {
                            // wrapIndex keeps scoreTableIndex in 0..maxSlot; the -1 checks only
                            // matter if wrapIndex can return -1.
                            scoreTableIndex = Scenario.wrapIndex(--scoreTableIndex, GameConfig.maxSlot + 1);
                            if (scoreTableIndex == -1) {
                                --scoreTableIndex;
                                return;
                            }
                            return;
                        }

                        if (GameScreen.wasKeyPressed(131136)) {
                            scoreTableIndex = Scenario.wrapIndex(++scoreTableIndex, GameConfig.maxSlot + 1);
                            if (scoreTableIndex == -1) {
                                ++scoreTableIndex;
                                return;
                            }
                            return;
                        }

                        return;
                    case 8:
                        CollisionTables.handleDialogInput(-1, false);
                        break;
                    case 9:
                        // move the background sparks, respawning those that left the screen
                        for (int spark = 0; spark < 40; ++spark) {
                            // A spark is drawn from x - width to x, so it is respawned once even
                            // its left edge is past the right screen edge. The new x is 0 or
                            // negative, so it re-enters from the left.
                            if (sparkX[spark] - sparkWidth[spark] > GameScreen.screenWidth) {
                                sparkSpeed[spark] = 1 + BitHelper.randomBelow(8);
                                sparkWidth[spark] = 1 + BitHelper.randomBelow(120);
                                sparkX[spark] = -1 * BitHelper.randomBelow(20);
                                sparkY[spark] = BitHelper.randomBelow(GameScreen.screenHeight);
                                sparkHeight[spark] = 1 + BitHelper.randomBelow(20);
                                sparkColor[spark] = BitHelper.randomBelow(255);
                            } else {
                                sparkX[spark] += sparkSpeed[spark];
                            }
                        }
                        break;
                    case 10:
                        return;
                }

                return;
            } else {
                int actionIndex;
                // findFlagged returns a record offset; the action code is the fourth word of that
                // entry.
                if ((actionIndex = currentScreen.findFlagged(false)) != -1) {
                    dispatchAction(currentScreen.records[actionIndex + 3]);
                }

                return;
            }
        } else {
            int actionIndex;
            if ((actionIndex = currentScreen.findFlagged(true)) != -1) {
                dispatchAction(currentScreen.records[actionIndex + 3]);
            }

        }
    }

    /**
     * Clears to black, draws each spark as a rectangle whose red level is its sparkColor, then
     * centres lines vertically. With 4 lines of 15 px on a 320 px screen, the text starts at 160 -
     * 30 = 130.
     */
    private static void paintBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        for (int spark = 0; spark < 40; ++spark) {
            graphics.setColor(sparkColor[spark], 0, 0);
            graphics.fillRect(sparkX[spark] - sparkWidth[spark], sparkY[spark], sparkWidth[spark], sparkHeight[spark]);
        }

        currentScreen.drawLines(graphics, lines, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - lines.length * GameScreen.lineHeight / 2, GameConfig.anchorCenter, GameScreen.lineHeight);
    }

    /**
     * Advances Camera's loading one step per call, and switches to state 6 once Camera reports it
     * is idle.
     */
    public static void stepLoader() {
        if (Camera.isIdle()) {
            currentScreen.changeState(6);
        } else {
            Camera.step();
        }
    }

    /**
     * scroll[2] is a non-positive offset in pixels, kept between -scroll[3] and 0, and moves 5 px
     * per update while the key is down.
     */
    private static void scrollWindow(boolean down, int[] scroll) {
        // For example, with scroll[3] = 40 and scroll[2] = -38, one step down gives -43, which is
        // clamped to -40.
        if (down && -scroll[2] < scroll[3]) {
            scroll[2] -= 5;
            if (-scroll[2] > scroll[3]) {
                scroll[2] = -scroll[3];
            }
        } else if (!down && scroll[2] < 0) {
            scroll[2] += 5;
            if (scroll[2] > 0) {
                scroll[2] = 0;
            }
        }

    }

    /**
     * Walks the entries around the table, counting only those with a flag in bits 0xF00, and stops
     * on the |delta|th such entry. If it gets back to the start without success, the selection is
     * unchanged.
     */
    private static void moveSelection(int delta) {
        ChunkTable table = MenuScreen.currentScreen;
        int remaining = delta;
        int offset = table.selectedEntry;
        int count = table.records[0];

        int step = remaining > 0 ? 1 : -1;
        // step through the entries, skipping those that cannot be selected
        do {
            // Adding count keeps the index non-negative when stepping back from 0. With count 5,
            // stepping -1 from 0 gives (0 - 1 + 5) % 5 = 4.
            offset = (offset + step + count) % count;
            int recordOffset = table.getRecordOffset(offset);

            if ((table.records[recordOffset] & 3840) != 0 && (remaining -= step) == 0) {
                table.selectedEntry = offset;
                break;
            }
        } while (offset != table.selectedEntry);
    }

    /**
     * The high 16 bits of action choose what to do and the low 16 bits carry an argument. Branches
     * that redirect to another action set action and continue the loop rather than calling
     * themselves.
     */
    private static void dispatchAction(int action) {
        while (true) {

            int flaggedIndex;

            // Kinds that have no case here are ignored.
            switch (action & -65536) {
                case 65536:
                    changeScreen(action & 0xFFFF);
                    return;
                case 131072:
                    // Table 18 is the results confirmation. In mode 0 the bonus adds to the
                    // campaign score. A score that places in the high-score table goes to
                    // CollisionTables state 4, the last campaign stage otherwise to state 6, and
                    // anything else leaves the level.
                    if (MenuScreen.currentScreen.tableId == 18) {
                        if (GameScreen.getGameMode() == 0) {
                            GameScreen.campaignScore += MenuScreen.bonusTotal;
                        }

                        // Outside mode 0 the level bonus is tested against the slot for
                        // campaignStage; in mode 0 only the final stage tests the campaign total
                        // against slot 0.
                        if (GameScreen.findSlot(MenuScreen.bonusTotal, GameScreen.campaignStage) && GameScreen.getGameMode() != 0 || GameScreen.getGameMode() == 0 && GameScreen.campaignStage == GameConfig.maxSlot && GameScreen.findSlot(GameScreen.campaignScore, 0)) {
                            CollisionTables.setState(4);
                            return;
                        }

                        if (GameScreen.getGameMode() == 0 && GameScreen.campaignStage == GameConfig.maxSlot) {
                            CollisionTables.setState(6);
                            return;
                        }

                        CollisionTables.exitLevel(false);
                        return;
                    }

                    // Table 19 stores the entered name, using the same choice of score and slot as
                    // table 18, and saves section 2 only if insertSlot reported an insert.
                    if (MenuScreen.currentScreen.tableId == 19) {
                        boolean inserted;
                        if (GameScreen.getGameMode() == 0 && GameScreen.campaignStage == GameConfig.maxSlot) {
                            inserted = GameScreen.insertSlot(GameScreen.campaignScore, nameChars, 0);
                        } else {
                            inserted = GameScreen.insertSlot(MenuScreen.bonusTotal, nameChars, GameScreen.campaignStage);
                        }

                        if (inserted) {
                            Camera.saveSection(2);
                        }

                        if (GameScreen.getGameMode() == 0 && GameScreen.campaignStage == GameConfig.maxSlot) {
                            CollisionTables.setState(6);
                            return;
                        }

                        CollisionTables.exitLevel(false);
                        return;
                    }

                    if (MenuScreen.currentScreen.tableId == 23) {
                        // Argument 1 switches sound on and any other value switches it off. When
                        // key 32 or 1048576 was also pressed, the setting is kept but loading does
                        // not start.
                        GameScreen.soundEnabled = (action & 0xFFFF) == 1;
                        if (GameScreen.wasKeyPressed(32) | GameScreen.wasKeyPressed(1048576)) {
                            return;
                        }

                        Camera.loadCommands(Camera.loadSequenceFor(5, 0));
                        MenuScreen.currentScreen.setPendingState(5);
                        MenuScreen.currentScreen.changeState(4);
                        return;
                    }

                    // On list screens (types 0 and 2) a confirm of this kind re-runs the action of
                    // the currently selected entry instead.
                    if (MenuScreen.currentScreen.records[2] == 2 || MenuScreen.currentScreen.records[2] == 0) {
                        ChunkTable table = MenuScreen.currentScreen;
                        int recordOffset = table.getRecordOffset(table.selectedEntry);
                        action = MenuScreen.currentScreen.records[recordOffset + 3];
                        continue;
                    }

                    if (MenuScreen.currentScreen.tableId == 26) {
                        if ((action & 0xFFFF) == 1) {
                            CollisionTables.quitToMenu();
                        } else {
                            changeScreen(0);
                        }

                        return;
                    }

                    if (MenuScreen.currentScreen.tableId == 1) {
                        changeScreen(2);
                        return;
                    }

                    if (MenuScreen.currentScreen.tableId != 0 && MenuScreen.currentScreen.tableId != 11) {
                        if (MenuScreen.currentScreen.tableId == 3) {
                            MenuScreen.currentScreen.launchUrl(GameScreen.upsellUrl);
                            return;
                        }

                        // On other tables the action of the entry from findFlagged(true) runs
                        // next.
                        if ((flaggedIndex = MenuScreen.currentScreen.findFlagged(true)) != -1) {
                            action = MenuScreen.currentScreen.records[flaggedIndex + 3];
                            continue;
                        }

                        return;
                    }

                    MenuScreen.currentScreen.launchUrl(GameScreen.demoUrl);
                    return;

                case 196608:
                    if (MenuScreen.currentScreen.tableId == 4 || MenuScreen.currentScreen.tableId == 14) {
                        Camera.saveSection(0);
                    }

                    GameScreen screen = MenuScreen.currentScreen;
                    // records[1] packs the parent table index in the high 16 bits and the parent's
                    // selection in the low 16 bits.
                    int tableIndex = screen.records[1] >> 16;
                    int savedOffset = screen.records[1] & 0xFFFF;
                    // The parent table's own link word is read before select and written back
                    // after it, so that backing out of the parent still reaches its own parent.
                    int parentLink = screen.tables[tableIndex][1];
                    screen.select(tableIndex, 0);
                    screen.selectedEntry = savedOffset;
                    screen.records[1] = parentLink;
                    // Only arrows, item count and layout are rebuilt here; the text that
                    // changeScreen builds is not redone for the parent.
                    updateArrows();
                    countVisible();
                    computeLayout();
                    return;
                case 262144:
                    MenuScreen.currentScreen.changeState(7);
                    return;

                case 327680:
                    CollisionTables.resume();
                    return;


                case 393216:
                    CollisionTables.exitLevel(false);
                    return;

                case 458752:
                    // Argument 1 confirms the reset. The flag is set before section 2 is saved,
                    // and the assets are reloaded before the loader restarts at state 4 with state
                    // 5 pending.
                    if ((action & 0xFFFF) == 1) {
                        resetScoresRequested = true;
                        Camera.saveSection(2);
                        loadAssets();
                        MenuScreen.currentScreen.setPendingState(5);
                        Camera.loadCommands(Camera.loadSequence(5));
                        GameScreen.instance.changeState(4);
                        return;
                    }
                    return;


                case 524288:
                    CollisionTables.exitLevel(true);
                    return;

                case 1048576:
                    MenuScreen.currentScreen.changeState(action & 0xFFFF);
                    return;

                case 1245184:
                    // Each language kind runs selectLanguage for its id and then records that id
                    // in GameScreen.languageId.
                    selectLanguage(languageEnglish);
                    GameScreen.languageId = MenuScreen.languageEnglish;
                    return;

                case 1310720:
                    selectLanguage(languageFrench);
                    GameScreen.languageId = languageFrench;
                    return;

                case 1376256:
                    selectLanguage(languageItalian);
                    GameScreen.languageId = languageItalian;
                    return;

                case 1441792:
                    selectLanguage(languageGerman);
                    GameScreen.languageId = languageGerman;
                    return;

                case 1507328:
                    selectLanguage(languageSpanish);
                    GameScreen.languageId = languageSpanish;
                    return;

                case 1572864:
                    selectLanguage(languagePortuguese);
                    GameScreen.languageId = languagePortuguese;
                    return;

                case 1638400:
                    selectLanguage(languageBrazilian);
                    GameScreen.languageId = languageBrazilian;
                    return;

                case 2097152:
                    GameScreen.toggleSound();
                    return;

                case 3145728:
                    GameScreen.toggleVibration();
                    return;

                case 4194304:
                    // Given campaignInProgress, this test is just "argument is not 1". Such a
                    // request is redirected to 65558, which is kind 65536 with argument 22, so it
                    // becomes changeScreen(22).
                    if (GameScreen.campaignInProgress && ((action & 0xFFFF) != 1 || !GameScreen.campaignInProgress)) {
                        action = 65558;
                        continue;
                    }

                    // Starts a new campaign: stage 1, score 0 and mode 0. The pending state is set
                    // before the loader's state 4 starts, and leaveMenu frees the title frames
                    // last.
                    MenuScreen.currentScreen.setPendingState(8);
                    GameScreen.campaignStage = 1;
                    GameScreen.campaignScore = 0;
                    GameScreen.setGameMode(0);
                    GameScreen.campaignInProgress = true;
                    Camera.loadCommands(Camera.loadSequence(5), true);
                    MenuScreen.currentScreen.changeState(4);
                    leaveMenu();
                    return;
                // Action of the entry that addContinueEntry inserts; it keeps the current
                // campaignStage and campaignScore.
                case 5242880:
                    MenuScreen.currentScreen.setPendingState(8);
                    GameScreen.setGameMode(0);
                    Camera.loadCommands(Camera.loadSequence(5), true);
                    MenuScreen.currentScreen.changeState(4);
                    leaveMenu();
                    return;
                case 3473408:
                    if ((action & 0xFFFF) == 1) {
                        MenuScreen.currentScreen.launchUrl(GameScreen.demoUrl);
                    } else if (CollisionTables.gameOver) {
                        CollisionTables.quitToMenu();
                        CollisionTables.gameOver = false;
                    } else {
                        changeScreen(9);
                    }
                    return;
                // The low 16 bits give the state to enter after loading. The selected entry index
                // becomes the stage number, which is why update limits the selection on table 10.
                case 16777216:
                    MenuScreen.currentScreen.setPendingState(action & 0xFFFF);
                    GameScreen.setGameMode(1);
                    GameScreen.selectedStage = MenuScreen.currentScreen.selectedEntry;
                    Camera.loadCommands(Camera.loadSequence(5), true);
                    MenuScreen.currentScreen.changeState(4);
                    leaveMenu();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Adds one extra entry as the second record of table 2; continueEntryAdded keeps it from being
     * added twice, and leaveMenu() removes it again.
     */
    public static void addContinueEntry() {
        if (GameScreen.campaignInProgress && !continueEntryAdded && GameScreen.campaignStage > 1) {
            ResourceLoader loader = MenuScreen.currentScreen;
            // 50331904 has top byte 3 (an item, as countVisible tests) and bit 0x100 set
            // (selectable for moveSelection). Or-ing in the length 4 sets the low byte, giving
            // 50331908. The words that follow are text id 22 and the action 5242880.
            int[] entry = new int[]{50331904, 22, -1, 5242880};
            int[] oldTable = loader.tables[2];
            entry[0] |= entry.length;
            int[] newTable = new int[oldTable.length + entry.length];
            // Copies only the three header words, then raises the entry count by one.
            System.arraycopy(oldTable, 0, newTable, 0, 3);
            ++newTable[0];
            int target = 3;

            int source = 3;
            // copy the existing records, inserting the new entry as the second one
            for (int row = 0; row < newTable[0]; ++row) {
                int k;
                if (row != 1) {
                    // Copies one whole old entry, using its own length from the low byte.
                    int count = oldTable[source] & 255;
                    for (k = 0; k < count; ++k) {
                        newTable[target++] = oldTable[source++];
                    }
                } else {
                    for (k = 0; k < entry.length; ++k) {
                        newTable[target++] = entry[k];
                    }
                }
            }

            loader.tables[2] = newTable;
            continueEntryAdded = true;
        }

    }

    /**
     * The loop turns redirected ids into a fresh select: screen 1 becomes 26 when the demo has
     * expired, 10 becomes 25 in demo builds, and 3 becomes 27 when wapType is "0". After the loop
     * the text, counts, arrows and layout are built for whichever table ended up selected.
     */
    public static void changeScreen(int screenId) {
        while (true) {
            MenuScreen.currentScreen.select(screenId, 3840);
            if (screenId == 9) {
                backgroundFrame = MenuScreen.currentScreen.loadSpriteSlot(72);
                // The logo sprite follows the device locale or the chosen language: either "it" or
                // Italian gives slot 84, otherwise "es" or Spanish gives 83, and anything else
                // gives 82.
                if (!GameScreen.locale.equals("it") && GameScreen.languageId != MenuScreen.languageItalian) {
                    if (!GameScreen.locale.equals("es") && GameScreen.languageId != MenuScreen.languageSpanish) {
                        logoFrame = MenuScreen.currentScreen.loadSpriteSlot(82);
                    } else {
                        logoFrame = MenuScreen.currentScreen.loadSpriteSlot(83);
                    }
                } else {
                    logoFrame = MenuScreen.currentScreen.loadSpriteSlot(84);
                }

                footerFrame = MenuScreen.currentScreen.loadSpriteSlot(85);
            }

            if (screenId == 18) {
                // Marks the bonus as not yet computed so that the next type-5 update fills it in.
                bonusTotal = -1;
            }

            if (screenId == 1 && GameScreen.demoExpired) {
                screenId = 26;
                continue;
            }

            if (screenId == 10 && GameScreen.demoEnabled) {
                screenId = 25;
                continue;
            }

            if (screenId == 9 && CollisionTables.returnToLevelSelect) {
                CollisionTables.returnToLevelSelect = false;
                // This recursive call loads screen 10 and then returns; the loop then ends, and
                // the rest of this call sets up the selected table 10 once more.
                changeScreen(10);
            }

            if (screenId != 3 || !GameScreen.wapType.equals("0")) {
                break;
            }

            screenId = 27;
        }

        int screenType = MenuScreen.currentScreen.records[2];
        lines = null;
        int offset;
        // Type-8 screens show CollisionTables' hint before their text is built.
        if (screenType == 8) {
            CollisionTables.showHint();
        }

        for (offset = 3; offset < MenuScreen.currentScreen.records.length; offset += MenuScreen.currentScreen.records[offset] & 255) {
            // Only text entries (top byte 2) are handled; where a table has more than one, the
            // last one sets lines.
            switch (MenuScreen.currentScreen.records[offset] & -16777216) {
                case 33554432:
                    if (screenType == 1) {
                        int textId = MenuScreen.currentScreen.records[offset + 1];
                        // On the menu (state 5), or in game while CollisionTables is in state 1,
                        // the page fills menuRows and scrollBounds for paintScrollList. In other
                        // game states the page goes to CollisionTables.textTable and the bounds
                        // computed for it are not kept.
                        if (GameLoop.gameState == 5 || GameLoop.gameState == 6 && CollisionTables.getState() == 1) {
                            menuRows = buildLines(textId);
                            scrollBounds = computeScrollBounds(textId, menuRows);
                            if (textId == 0) {
                                // Page 0 takes the app version in its first line and a tag in its
                                // last line; the tag is blank unless cheats are on.
                                menuRows[0][0] = replaceToken(menuRows[0][0], "%VERSION%", GameScreen.appVersion);
                                if (GameScreen.cheatsEnabled) {
                                    menuRows[0][menuRows[0].length - 1] = replaceToken(menuRows[0][menuRows[0].length - 1], "%TAG%", "$Name: BONDDRIVE_20101129-1016_J $");
                                } else {
                                    menuRows[0][menuRows[0].length - 1] = replaceToken(menuRows[0][menuRows[0].length - 1], "%TAG%", " ");
                                }
                            }

                        } else if (GameLoop.gameState == 6) {
                            CollisionTables.textTable = buildLines(textId);
                            computeScrollBounds(textId, CollisionTables.textTable);
                        }
                    } else {
                        // Non-scrolling text is wrapped to maxTextWidth; paint draws it for type-3
                        // screens.
                        lines = MenuScreen.currentScreen.wrapText(TextRenderer.getString(MenuScreen.currentScreen.records[offset + 1]), GameScreen.defaultFont, maxTextWidth);
                    }
                    break;
            }
        }

        countVisible();
        // The name screen starts with one letter, the alphabet's first, at position 0. This reset
        // comes before updateArrows, which reads charIndex.
        if (screenType == 6) {
            charIndex = 0;
            nameChars = new char[4];
            nameChars[charIndex] = alphabet.charAt(0);
            blinkTimer = -blinkLimit;
        } else if (screenType == 7) {
            scoreTableIndex = 0;
        }

        updateArrows();
        // Must follow countVisible, because computeLayout sizes the list from itemCount.
        computeLayout();
        if (screenId == 13) {
            // Screen 13 wraps text 50 to three quarters of the screen width and scatters all 40
            // sparks for paintBackground.
            lines = MenuScreen.currentScreen.wrapText(TextRenderer.getString(50), GameScreen.defaultFont, GameScreen.screenWidth * 3 / 4);

            for (int spark = 0; spark < 40; ++spark) {
                sparkSpeed[spark] = 1 + BitHelper.randomBelow(8);
                sparkWidth[spark] = 1 + BitHelper.randomBelow(120);
                sparkX[spark] = -1 * BitHelper.randomBelow(20);
                sparkY[spark] = BitHelper.randomBelow(GameScreen.screenHeight);
                sparkHeight[spark] = 1 + BitHelper.randomBelow(20);
                sparkColor[spark] = BitHelper.randomBelow(255);
            }
        }

    }

    /**
     * Draws the current table every frame. Game-state backgrounds come first, then one layout
     * chosen by the screen type, and for list and text types the entries themselves.
     */
    public static void paint(Graphics graphics) {
        int screenType;
        if (isOverlayScreen()) {
            lineStep = 12;
        } else {
            lineStep = GameScreen.lineHeight;
        }

        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        contentY = 0;
        screenType = MenuScreen.currentScreen.records[2];

        TextRenderer.setFont(graphics, GameScreen.defaultFont);
        if (GameScreen.getGameState() == 10 || GameScreen.getGameState() == 15) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        if (GameScreen.getGameState() == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // On the menu state, the title frames are drawn over black: background at the top
            // left, logo centred at the top, and footer centred 8 px above the bottom.
            MenuScreen.currentScreen.drawAnchored(graphics, backgroundFrame, 0, 0, 0, GameConfig.anchorLeft);
            MenuScreen.currentScreen.drawAnchored(graphics, logoFrame, 0, GameScreen.screenWidth >> 1, 0, GameConfig.anchorCenter);
            MenuScreen.currentScreen.drawAnchored(graphics, footerFrame, 0, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 8, GameConfig.anchorCenter);
        }

        if (screenType == 8) {
            CollisionTables.drawDialog(graphics);
        } else {
            int boxHeight;
            int top;
            if (screenType == 6) {
                boxHeight = 2 * GameScreen.lineHeight + 5;
                top = GameScreen.screenHeight - (boxHeight + menuBoxHeight) >> 1;
                top -= 20;
                // The name box sits 20 px above centre and is 40 px taller than the prompt and
                // name rows need.
                paintPanel(graphics, GameScreen.screenWidth - menuWidth >> 1, top, boxHeight + menuBoxHeight + 40);
                top += menuBoxHeight >> 1;
                String prompt = TextRenderer.getString(29);
                TextRenderer.setFont(graphics, GameScreen.messageFont);
                MenuScreen.currentScreen.drawString(graphics, prompt, GameScreen.screenWidth >> 1, top - 10 + 10, GameConfig.anchorCenter);
                top += GameScreen.lineHeight + 5;
                // Only letters 0 to charIndex are shown, so unused positions in nameChars are
                // never drawn.
                String name = new String(nameChars, 0, charIndex + 1);
                MenuScreen.currentScreen.drawString(graphics, name, GameScreen.screenWidth >> 1, top + 20, GameConfig.anchorCenter);
                TextRenderer.setFont(graphics, GameScreen.defaultFont);
                if (blinkTimer > blinkLimit) {
                    blinkTimer = -blinkLimit;
                }

                // arrowX is the centre of the last letter. On a 240 px screen, a 30 px name
                // centred at 120 spans 105 to 135, and with a 10 px letter (240 + 30 - 10) / 2 =
                // 130.
                int charWidth = MenuScreen.currentScreen.getTextWidth(GameScreen.defaultFont, String.valueOf(name.charAt(charIndex)));
                int arrowX = (GameScreen.screenWidth + MenuScreen.currentScreen.getTextWidth(GameScreen.defaultFont, name) - charWidth) / 2;
                paintArrows(graphics, arrowX, top + GameScreen.lineHeight / 2 + 20, MenuScreen.currentScreen.getTextWidth(GameScreen.defaultFont, name) + 25, GameScreen.lineHeight + 10);
            } else if (screenType == 11) {
                boxHeight = 5 * GameScreen.lineHeight + 20;
                top = GameScreen.screenHeight - (boxHeight + 2 * menuBoxHeight) >> 1;
                paintPanel(graphics, GameScreen.screenWidth - menuWidth >> 1, top, boxHeight + menuBoxHeight + GameScreen.lineHeight);
                String message = TextRenderer.getString(108);
                String[] wrapped = GameScreen.instance.wrapText(message, GameScreen.defaultFont, getPanelWidth() * 3 / 4);
                MenuScreen.currentScreen.drawLines(graphics, wrapped, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - wrapped.length * GameScreen.lineHeight / 2, GameConfig.anchorCenter, GameScreen.lineHeight);
            } else if (screenType == 10) {
                boxHeight = 5 * GameScreen.lineHeight + 20;
                top = GameScreen.screenHeight - (boxHeight + 2 * menuBoxHeight) >> 1;
                paintPanel(graphics, GameScreen.screenWidth - menuWidth >> 1, top, boxHeight + menuBoxHeight + GameScreen.lineHeight);
                TextRenderer.getString(115);
                // The demo box lists only the limits that are in use. The time line shows whole
                // seconds left, for example (600000 - 150500) / 1000 = 449.
                String message = TextRenderer.getString(106) + "\n";
                String value;
                if (GameScreen.demoGameLimit > 0) {
                    value = String.valueOf(GameScreen.demoGameLimit);
                    message = message + replaceToken(TextRenderer.getString(117), "%G", value);
                }

                if (GameScreen.demoTimeLimit > 0) {
                    value = String.valueOf((GameScreen.demoTimeLimit - CollisionTables.elapsedMs) / 1000L);
                    message = message + replaceToken(TextRenderer.getString(116), "%T", value);
                }

                if (GameScreen.demoPlayLimit > 0) {
                    value = String.valueOf(GameScreen.demoLeft);
                    message = message + replaceToken(TextRenderer.getString(115), "%P", value);
                }

                String[] wrapped = GameScreen.instance.wrapText(message, GameScreen.defaultFont, getPanelWidth() * 3 / 4);
                MenuScreen.currentScreen.drawLines(graphics, wrapped, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - wrapped.length * GameScreen.lineHeight / 2, GameConfig.anchorCenter, GameScreen.lineHeight);
            } else if (screenType == 13) {
                boxHeight = 5 * GameScreen.lineHeight + 20;
                top = GameScreen.screenHeight - (boxHeight + 2 * menuBoxHeight) >> 1;
                paintPanel(graphics, GameScreen.screenWidth - menuWidth >> 1, top, boxHeight + menuBoxHeight + GameScreen.lineHeight);
                String message = TextRenderer.getString(119);
                String[] wrapped = GameScreen.instance.wrapText(message, GameScreen.defaultFont, getPanelWidth() * 3 / 4);
                MenuScreen.currentScreen.drawLines(graphics, wrapped, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - wrapped.length * GameScreen.lineHeight / 2, GameConfig.anchorCenter, GameScreen.lineHeight);
            } else if (screenType == 12) {
                boxHeight = 5 * GameScreen.lineHeight + 20;
                top = GameScreen.screenHeight - (boxHeight + 2 * menuBoxHeight) >> 1;
                paintPanel(graphics, GameScreen.screenWidth - menuWidth >> 1, top, boxHeight + menuBoxHeight + GameScreen.lineHeight);
                String message = TextRenderer.getString(114);
                String[] wrapped = GameScreen.instance.wrapText(message, GameScreen.defaultFont, getPanelWidth() * 3 / 4);
                MenuScreen.currentScreen.drawLines(graphics, wrapped, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - wrapped.length * GameScreen.lineHeight / 2, GameConfig.anchorCenter, GameScreen.lineHeight);
            } else if (screenType == 5) {
                boxHeight = 5 * GameScreen.lineHeight + 20;
                // Labels start 10 px inside the panel's left edge and values are right-aligned at
                // the mirror point. On a 240 px screen with a 200 px panel, labels start at x 30
                // and values end at x 210.
                int labelX = (GameScreen.screenWidth - menuWidth >> 1) + 10;
                int panelTop = GameScreen.screenHeight - (boxHeight + 2 * menuBoxHeight) >> 1;
                int valueX = GameScreen.screenWidth - labelX;
                int activeIndex = CollisionTables.getFirstAchievement();
                // The panel gets one more line when an achievement row is shown.
                paintPanel(graphics, GameScreen.screenWidth - menuWidth >> 1, panelTop, boxHeight + menuBoxHeight + (activeIndex >= 0 ? GameScreen.lineHeight : 0));
                int rowY = panelTop + (menuBoxHeight >> 1);
                String label = TextRenderer.getString(84);
                MenuScreen.currentScreen.drawString(graphics, label, labelX, rowY, GameConfig.anchorLeft);
                MenuScreen.currentScreen.drawString(graphics, Integer.toString(targetPoints), valueX, rowY, GameConfig.anchorRight);
                rowY += GameScreen.lineHeight + 5;
                label = TextRenderer.getString(85);
                MenuScreen.currentScreen.drawString(graphics, label, labelX, rowY, GameConfig.anchorLeft);
                MenuScreen.currentScreen.drawString(graphics, Integer.toString(otherPoints), valueX, rowY, GameConfig.anchorRight);
                rowY += GameScreen.lineHeight + 5;
                label = TextRenderer.getString(86);
                MenuScreen.currentScreen.drawString(graphics, label, labelX, rowY, GameConfig.anchorLeft);
                MenuScreen.currentScreen.drawString(graphics, Integer.toString(deathCount), valueX, rowY, GameConfig.anchorRight);
                rowY += GameScreen.lineHeight + 5;
                label = TextRenderer.getString(80);
                MenuScreen.currentScreen.drawString(graphics, label, labelX, rowY, GameConfig.anchorLeft);
                MenuScreen.currentScreen.drawString(graphics, CollisionTables.elapsedText, valueX, rowY, GameConfig.anchorRight);
                rowY += GameScreen.lineHeight + 5;
                if (activeIndex >= 0) {
                    // Achievement labels are text ids offset by 32 from the achievement index.
                    label = TextRenderer.getString(activeIndex + 32);
                    MenuScreen.currentScreen.drawString(graphics, label, labelX, rowY, GameConfig.anchorLeft);
                    MenuScreen.currentScreen.drawString(graphics, Integer.toString(CollisionTables.scoreTable[activeIndex]), valueX, rowY, GameConfig.anchorRight);
                    rowY += GameScreen.lineHeight + 5;
                }

                label = TextRenderer.getString(82);
                MenuScreen.currentScreen.drawString(graphics, label, labelX, rowY, GameConfig.anchorLeft);
                MenuScreen.currentScreen.drawString(graphics, Integer.toString(bonusTotal), valueX, rowY, GameConfig.anchorRight);
            } else if (screenType == 7) {
                paintScoreTable(graphics);
            } else if (screenType == 9) {
                paintBackground(graphics);
            } else {
                if (screenType == 2 || screenType == 4) {
                    int step = lineStep;
                    // Overlay lists start at y 85; other lists are centred in menuHeight and moved
                    // down 20 px. With menuHeight 200, 8 rows and step 15, that gives (200 - 120)
                    // / 2 + 20 = 60.
                    contentY = (isOverlayScreen() ? 85 : (menuHeight - visibleRows * step) / 2 + 20) + (lineStep - GameScreen.lineHeight) / 2;
                    if (GameLoop.gameState == 6 || MenuScreen.currentScreen.tableId == 10) {
                        // In game the panel fits all items; on table 10 it covers menuHeight, plus
                        // one and a half lines for the arrows when not every item fits.
                        int panelHeight = GameLoop.gameState == 6 ? itemCount * GameScreen.lineHeight : menuHeight;
                        if (visibleRows < itemCount && MenuScreen.currentScreen.tableId == 10) {
                            panelHeight += 2 * GameScreen.lineHeight - (GameScreen.lineHeight >> 1);
                        }

                        paintPanel(graphics, GameScreen.screenWidth / 2 - getPanelWidth() / 2, contentY, panelHeight);
                    }

                    if (visibleRows < itemCount) {
                        int listHeight = visibleRows * lineStep;
                        paintArrows(graphics, GameScreen.screenWidth >> 1, contentY + listHeight / 2 + 20, 0, listHeight + 10);
                    }
                }

                int itemIndex = 0;

                // Uses the same walk and entry numbering as countVisible and update, so itemIndex
                // matches selectedEntry.
                for (int offset = 3; offset < MenuScreen.currentScreen.records.length; offset += MenuScreen.currentScreen.records[offset] & 255) {
                    switch (MenuScreen.currentScreen.records[offset] & -16777216) {
                        case 33554432:
                            if (screenType == 1) {
                                paintScrollList(graphics, scrollBounds, menuRows);
                            } else if (screenType == 3 && lines != null) {
                                paintLines(graphics, lines);
                            }
                            break;
                        case 50331648:
                            String text = TextRenderer.getString(MenuScreen.currentScreen.records[offset + 1]);
                            // Non-list types draw only the selected item, centred at two thirds of
                            // the screen height.
                            if (screenType != 2 && screenType != 4) {
                                int textY = 2 * GameScreen.screenHeight / 3;
                                if (MenuScreen.currentScreen.selectedEntry == itemIndex) {
                                    MenuScreen.currentScreen.drawString(graphics, text, GameScreen.screenWidth >> 1, textY, GameConfig.anchorCenter);
                                }
                            } else if (itemIndex >= scrollTop && itemIndex < scrollTop + visibleRows && (MenuScreen.currentScreen.tableId != 10 || MenuScreen.currentScreen.tableId == 10 && itemIndex <= GameScreen.stageReached)) {
                                paintItem(graphics, offset, itemIndex, text);
                            }
                            break;
                        default:
                            break;
                    }

                    ++itemIndex;
                }

            }
        }
    }

    /**
     * Draws lines centred on screen inside a panel exactly as tall as the lines.
     */
    public static void paintLines(Graphics graphics, String[] text) {
        int height = text.length * GameScreen.lineHeight;
        int top = GameScreen.screenHeight / 2 - height / 2;
        int centerX = GameScreen.screenWidth / 2;
        paintPanel(graphics, centerX - getPanelWidth() / 2, top, height);
        TextRenderer.setFont(graphics, GameScreen.defaultFont);
        MenuScreen.currentScreen.drawLines(graphics, text, centerX, top, GameConfig.anchorCenter, GameScreen.lineHeight);
    }

    /**
     * Sizes list screens (types 2 and 4) only; other types keep the previous values.
     */
    private static void computeLayout() {
        if (MenuScreen.currentScreen.records[2] == 2 || MenuScreen.currentScreen.records[2] == 4) {
            if (isOverlayScreen()) {
                lineStep = 12;
            } else {
                lineStep = GameScreen.lineHeight;
            }

            // Overlay lists may use the whole screen height; other lists lose one line and 80 px.
            // On table 9 the height is instead reduced by one line, 20 px and a value read from
            // the logo frame.
            int height = isOverlayScreen() ? GameScreen.screenHeight : GameScreen.screenHeight - GameScreen.lineHeight - 80;
            if (MenuScreen.currentScreen.tableId == 9) {
                height = GameScreen.screenHeight - GameScreen.lineHeight - 20 - MenuScreen.currentScreen.getFrameValue(logoFrame, 0, 0, 1);
            }

            menuHeight = height;
            if (GameLoop.gameState == 6) {
                menuHeight += 40;
            }

            // If all items fit they are all shown. Otherwise, with menuHeight 200 and lineStep 15,
            // 20 items (300 px) give 200 / 15 = 13 rows.
            if (itemCount * lineStep > menuHeight) {
                visibleRows = menuHeight / lineStep;
            } else {
                visibleRows = itemCount;
            }

            // The window starts at entry 1, and update moves it as the selection leaves it.
            scrollTop = 1;
        }
    }

    /**
     * Draws one list row at contentY and advances contentY for the next row.
     */
    private static void paintItem(Graphics graphics, int recordOffset, int itemIndex, String text) {
        if (isOverlayScreen()) {
            lineStep = 12;
        } else {
            lineStep = GameScreen.lineHeight;
        }

        // the "More Games" entry blinks
        if (text.equals(TextRenderer.getString(66)) || text.equals("More Games")) {
            // The entry is blank for 3 of every 10 draws, counted by moreGamesBlink, which makes it
            // blink.
            if (moreGamesBlink >= 7) {
                text = "";
                ++moreGamesBlink;
            } else if (moreGamesBlink < 7) {
                ++moreGamesBlink;
            }

            if (moreGamesBlink >= 10) {
                moreGamesBlink = 0;
            }
        }

        StringBuffer buffer;
        int recordFlags;
        // Sound toggles (bit 512) get text 53 or 54 appended, chosen by the current setting.
        // Vibration toggles (bit 1024) get the same, unless the device has no vibration.
        if (((recordFlags = MenuScreen.currentScreen.records[recordOffset]) & 512) != 0) {
            buffer = new StringBuffer().append(text);
            text = GameScreen.soundEnabled ? TextRenderer.getString(53) : TextRenderer.getString(54);
            text = buffer.append(text).toString();
        } else if ((recordFlags & 1024) != 0 && !GameScreen.noVibration) {
            buffer = new StringBuffer().append(text);
            text = GameScreen.vibrationEnabled ? TextRenderer.getString(53) : TextRenderer.getString(54);
            text = buffer.append(text).toString();
        }

        // The selected row uses defaultFont and the others use messageFont; defaultFont is
        // restored at the end.
        if (MenuScreen.currentScreen.selectedEntry == itemIndex) {
            TextRenderer.setFont(graphics, GameScreen.defaultFont);
        } else {
            TextRenderer.setFont(graphics, GameScreen.messageFont);
        }

        // Overlay rows are drawn over an arrowAnim frame at the right edge, with the text
        // right-aligned 5 px in, and each row advances by that frame's height plus 1. Other rows
        // are centred and advance by lineStep, drawn 20 px lower outside the game.
        if (isOverlayScreen()) {
            bounds = arrowAnim.getFrameBounds(bounds, 0);
            arrowAnim.drawFrame(graphics, GameScreen.screenWidth, contentY, Graphics.VCENTER | Graphics.RIGHT, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            MenuScreen.currentScreen.drawString(graphics, text, GameScreen.screenWidth - 5, contentY, Graphics.VCENTER | Graphics.RIGHT);
            contentY += bounds[3] + 1;
        } else {
            int offsetY = GameLoop.gameState == 6 ? 0 : 20;
            MenuScreen.currentScreen.drawString(graphics, text, GameScreen.screenWidth / 2, contentY + offsetY, GameConfig.anchorCenter);
            contentY += lineStep;
        }

        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        TextRenderer.setFont(graphics, GameScreen.defaultFont);
    }

    /**
     * True only for tables 2, 4 and 9; these use 12 px rows and right-aligned overlay rows.
     */
    private static boolean isOverlayScreen() {
        switch (MenuScreen.currentScreen.tableId) {
            case 2:
            case 4:
            case 9:
                return true;
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                return false;
        }
    }

    /**
     * The low two bits of arrowFlags turn on the left and right arrows, and bits 4 and 8 the down
     * and up arrows. On the name screen there is no left arrow at the first letter and no right
     * arrow at the last.
     */
    private static void updateArrows() {
        switch (MenuScreen.currentScreen.records[2]) {
            case 0:
            case 7:
                arrowFlags = 3;
                return;
            case 1:
            case 3:
            case 4:
            case 5:
            default:
                arrowFlags = 0;
                break;
            case 2:
                if (MenuScreen.currentScreen.tableId == 10 || MenuScreen.currentScreen.tableId == 9 || MenuScreen.currentScreen.tableId == 24) {
                    arrowFlags = 12;
                    return;
                }
                break;
            case 6:
                if (charIndex == 0) {
                    arrowFlags = 14;
                    return;
                }

                if (charIndex == 3) {
                    arrowFlags = 13;
                    return;
                }

                arrowFlags = 15;
        }

    }

    /**
     * Left and right arrows use frames 2 and 3 and are placed just outside a centred width. Down
     * and up use frames 1 and 0. On overlay lists with hidden rows they are placed from a value
     * read from the logo frame; on tables 10 and 24 they go at y plus or minus height / 2.
     */
    private static void paintArrows(Graphics graphics, int x, int y, int width, int height) {
        bounds = scrollArrowAnim.getFrameBounds(bounds, 0);
        if ((arrowFlags & 1) != 0) {
            scrollArrowAnim.drawFrame(graphics, (GameScreen.screenWidth - width) / 2 - bounds[3], y - bounds[2] / 2, GameConfig.anchorLeft, 2, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        if ((arrowFlags & 2) != 0) {
            scrollArrowAnim.drawFrame(graphics, (GameScreen.screenWidth + width) / 2, y - bounds[2] / 2, GameConfig.anchorLeft, 3, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        if ((arrowFlags & 4) != 0) {
            if (visibleRows < itemCount && isOverlayScreen()) {
                scrollArrowAnim.drawFrame(graphics, x - bounds[2] / 2, MenuScreen.currentScreen.getFrameValue(logoFrame, 0, 0, 1) + (scrollArrowAnim.getFrameHeight() << 1) + visibleRows * lineStep, GameConfig.anchorLeft, 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            } else if (MenuScreen.currentScreen.tableId == 10 || MenuScreen.currentScreen.tableId == 24) {
                scrollArrowAnim.drawFrame(graphics, x - bounds[2] / 2, y + height / 2, GameConfig.anchorLeft, 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        }

        if ((arrowFlags & 8) != 0) {
            if (visibleRows < itemCount && isOverlayScreen()) {
                scrollArrowAnim.drawFrame(graphics, x - bounds[2] / 2, MenuScreen.currentScreen.getFrameValue(logoFrame, 0, 0, 1), GameConfig.anchorLeft, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            } else if (MenuScreen.currentScreen.tableId == 10 || MenuScreen.currentScreen.tableId == 24) {
                scrollArrowAnim.drawFrame(graphics, x - bounds[2] / 2, y - height / 2 - bounds[3], GameConfig.anchorLeft, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        }

        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws the loading screen: a two-pixel progress bar filled to percent of its width and an
     * animated marker at the lower right. With a 240 px screen and 16 px frame width, the bar is
     * 240 - 48 = 192 px and 50% fills 96.
     */
    public static void paintLoading(Graphics graphics, int percent) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        bounds = progressAnim.getFrameBounds(bounds, 0);
        // Stage name (text 13 + currentStage) and text 30 followed by the maximum score are shown
        // only while that score is positive.
        if (CollisionTables.getMaxScore() > 0) {
            MenuScreen.currentScreen.drawString(graphics, TextRenderer.getString(13 + GameScreen.currentStage), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameConfig.anchorCenter);
            String remainingText = new StringBuffer().append(TextRenderer.getString(30)).append(Integer.toString(CollisionTables.getMaxScore())).toString();
            MenuScreen.currentScreen.drawString(graphics, remainingText, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + GameScreen.lineHeight, GameConfig.anchorCenter);
        }

        int barX = bounds[2];
        int barY = GameScreen.screenHeight - bounds[3] - 1;
        int barWidth = GameScreen.screenWidth - bounds[2] * 3;
        int filledWidth = barWidth * percent / 100;
        graphics.setColor(4934475);
        graphics.fillRect(barX, barY, barWidth, 2);
        graphics.setColor(12961744);
        graphics.fillRect(barX, barY, filledWidth, 2);
        // The marker animation advances one step on each call, so it moves only as often as this
        // is painted.
        progressAnim.advance();
        progressAnim.drawFrame(graphics, GameScreen.screenWidth - bounds[2], GameScreen.screenHeight - bounds[3], Graphics.HCENTER | Graphics.VCENTER, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Shows the title, the current slot label with left and right arrows around it, and that
     * slot's three name and score rows.
     */
    private static void paintScoreTable(Graphics graphics) {
        int boxHeight = 3 * GameScreen.lineHeight + 10;
        int top = (GameScreen.screenHeight - (boxHeight + 2 * menuBoxHeight) >> 1) + 16;
        paintPanel(graphics, GameScreen.screenWidth - menuWidth >> 1, top - 10 - 2 * GameScreen.lineHeight, boxHeight + menuBoxHeight + 10 + 3 * GameScreen.lineHeight - 10);
        MenuScreen.currentScreen.drawString(graphics, TextRenderer.getString(28), GameScreen.screenWidth >> 1, top - 10 - 2 * GameScreen.lineHeight, GameConfig.anchorCenter);
        MenuScreen.currentScreen.drawString(graphics, TextRenderer.getString(12 + scoreTableIndex), GameScreen.screenWidth >> 1, top - 5 - GameScreen.lineHeight, GameConfig.anchorCenter);
        // Measures the digits "10" followed by the slot label, so the arrows sit a little outside the
        // label.
        int titleWidth = MenuScreen.currentScreen.getTextWidth(GameScreen.defaultFont, new StringBuffer().append(10).append(TextRenderer.getString(12 + scoreTableIndex)).toString());
        paintArrows(graphics, 0, top - 5 - GameScreen.lineHeight / 2, titleWidth, 0);
        top += GameScreen.lineHeight;
        top += (GameScreen.lineHeight >> 1) - 10;

        for (int row = 0; row < 3; ++row) {
            // Each slot holds three rows of four chars in scoreNames, so slot s, row r starts at
            // 12*s + 4*r.
            int charOffset = (3 * scoreTableIndex << 2) + (row << 2);
            // Names are left-aligned at a quarter of the width and scores centred at three
            // quarters. On a 240 px screen, (240 - 10) >> 2 = 57, so scores are centred at x 171.
            int column = GameScreen.screenWidth - 10 >> 2;
            MenuScreen.currentScreen.drawChars(graphics, GameScreen.scoreNames, charOffset, column, top, GameConfig.anchorLeft);
            String value = String.valueOf(GameScreen.highScores[3 * scoreTableIndex + row]);
            MenuScreen.currentScreen.drawString(graphics, value, column * 3, top, GameConfig.anchorCenter);
            top += GameScreen.lineHeight + 5;
        }

    }

    /**
     * Also overwrites the shared bounds array.
     */
    public static int getPanelWidth() {
        bounds = panelAnim.getFrameBounds(bounds, 0);
        return bounds[2];
    }

    /**
     * Draws a box from panel frames: cap frame 0 tileHeight above y, middle frame 1 repeated
     * height / tileHeight + 1 times, and cap frame 2 at y + height. With height 100 and tileHeight
     * 16, 7 middle tiles cover 112 px, and the bottom cap overlaps the last of them.
     */
    public static void paintPanel(Graphics graphics, int x, int y, int height) {
        panelAnim.drawFrame(graphics, x, y - tileHeight, GameConfig.anchorLeft, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        int tile;
        for (tile = 0; tile < height / tileHeight + 1; ++tile) {
            panelAnim.drawFrame(graphics, x, y + tile * tileHeight, GameConfig.anchorLeft, 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        panelAnim.drawFrame(graphics, x, y + height, GameConfig.anchorLeft, 2, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * A text page holds pairs of ints. The second of each pair is a string id, wrapped here to the
     * panel width less 20 px; the first is not read here.
     */
    private static String[][] buildLines(int pageId) {
        int[] entries = Camera.textPages[pageId];
        String[][] rows = new String[entries.length >> 1][];

        for (int row = 0; row < rows.length; ++row) {
            rows[row] = MenuScreen.currentScreen.wrapText(TextRenderer.getString(entries[(row << 1) + 1]), GameScreen.defaultFont, menuWidth - 20);
        }

        return rows;
    }

    /**
     * Replaces every occurrence of token, treating a null replacement as empty. Each pass searches
     * again from the start of the string, so the replacement must not itself contain the token.
     */
    private static String replaceToken(String text, String token, String replacement) {
        if (replacement == null) {
            replacement = "";
        }

        int index;
        while ((index = text.indexOf(token)) != -1) {
            text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + token.length())).toString();
        }

        return text;
    }

    /**
     * Total height is every wrapped line at lineHeight plus 5 px between rows. The visible height
     * is capped at the screen height less 10 px and four lines. With a 320 px screen and 15 px
     * lines the cap is 250; 400 px of text gives thumb 250 * 250 / 400 = 156 and maximum scroll
     * 150.
     */
    private static int[] computeScrollBounds(int pageId, String[][] rows) {
        // Reads the row count from the page again, so rows must have at least that many entries.
        int rowCount = Camera.textPages[pageId].length >> 1;
        int[] scroll = new int[7];
        int totalHeight = 0;
        scroll[0] = menuWidth - 10;
        scroll[2] = 0;

        for (int row = 0; row < rowCount; ++row) {
            totalHeight += rows[row].length * GameScreen.lineHeight;
            scroll[6] = 0;
        }

        totalHeight += (rowCount - 1) * 5;
        if (totalHeight > GameScreen.screenHeight - 10 - 4 * GameScreen.lineHeight) {
            scroll[1] = GameScreen.screenHeight - 10 - 4 * GameScreen.lineHeight;
        } else {
            scroll[1] = totalHeight;
        }

        if (totalHeight > scroll[1]) {
            scroll[5] = 1;
            scroll[4] = scroll[1] * scroll[1] / totalHeight;
            scroll[3] = totalHeight - scroll[1];
        } else {
            scroll[5] = 0;
        }

        return scroll;
    }

    /**
     * Clips the rows to the visible window, shifted up by scroll[2], then restores the caller's
     * clip before drawing the scroll bar.
     */
    private static void paintScrollList(Graphics graphics, int[] scroll, String[][] rows) {
        int textX = (GameScreen.screenWidth - menuWidth >> 1) + 10;
        int top = GameScreen.screenHeight - (scroll[1] + 2 * menuBoxHeight) >> 1;
        paintPanel(graphics, GameScreen.screenWidth - menuWidth >> 1, top, scroll[1] + menuBoxHeight);
        top += menuBoxHeight >> 1;
        int trackTop = top;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(GameScreen.screenWidth - scroll[0] >> 1, top, scroll[0], scroll[1]);

        for (int row = 0; row < rows.length; ++row) {
            int rowHeight = rows[row].length * GameScreen.lineHeight;
            MenuScreen.currentScreen.drawLines(graphics, rows[row], textX, top + scroll[2], GameConfig.anchorLeft, GameScreen.lineHeight);
            top += rowHeight + 5;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (scroll[5] == 1) {
            graphics.setColor(6710886);
            graphics.fillRect(GameScreen.screenWidth - 10, trackTop, 2, scroll[1]);
            graphics.setColor(16777215);
            // The thumb moves in proportion to the offset: with track 250, thumb 156, offset -75
            // and maximum 150, it sits (250 - 156) * 75 / 150 = 47 px below the track top.
            graphics.fillRect(GameScreen.screenWidth - 10, (scroll[1] - scroll[4]) * -scroll[2] / scroll[3] + trackTop, 2, scroll[4]);
        }

    }

    /**
     * The pending state 2 is set before the switch to state 1, and the strings for the chosen
     * language id are loaded afterwards.
     */
    private static void selectLanguage(int mode) {
        MenuScreen.currentScreen.setPendingState(2);
        MenuScreen.currentScreen.changeState(1);
        MenuScreen.currentScreen.loadStrings(mode);
    }
}
