/**
 * Runs a queued loading script and keeps the level's animation slots and saved records. Callers
 * append opcode and operand pairs with loadCommands, call start, then call step repeatedly; each
 * call runs or continues one command and returns a 0 to 100 progress value, and the queue empties
 * when the script ends. Commands load or release the world, sprite slots, images, music, saved
 * data and scene queues, and the same opcode with bit 30 set releases what the plain one loaded.
 * Animation slots are indexed by id minus 52. initialize must run first, because it allocates
 * every array used here.
 */
public final class Camera
{
    /**
     * Current level, built by opcode 0 and set to null by its release form.
     */
    public static TileMath world;
    /**
     * Sprite handle per animation slot, -1 when the slot is empty; 21 slots cover ids 52 to 72.
     */
    public static int[] handles;
    /**
     * Frame count per slot, taken from the second int of the slot's data.
     */
    public static int[] frameCounts;
    /**
     * Ints past the first two of a slot's data, or null after a slot release.
     */
    public static int[][] frameBoxes;
    /**
     * Two ints per slot: index*2 holds the first frame value divided by the frame count, index*2+1
     * the second frame value.
     */
    public static int[] frameSizes;
    /**
     * Ten images for ids 94 to 103, -1 when not loaded.
     */
    private static int[] imageHandles;
    /**
     * Queued opcodes, -1 marking unused entries and bit 30 marking the release form.
     */
    private static int[] opcodes;
    private static int[] operands;
    /**
     * True from start until the step that ends the script; loadCommands and reset refuse to touch
     * the queue meanwhile.
     */
    private static boolean running;
    /**
     * Set when the current command reached 100, so the next step moves the cursor on before
     * running anything.
     */
    private static boolean pendingStep;
    /**
     * Append position while loading, index of the current command while running.
     */
    private static int cursor;
    /**
     * Number of queued commands, captured from cursor at start.
     */
    private static int commandCount;
    private static int progress;
    /**
     * Set by opcode 24 and consumed by the next image loaded by opcode 1, then reset to -1.
     */
    private static int pendingPaletteId = -1;
    public static final int[][] textPages = { { -1, 64 }, { -1, 61 }, { -1, 76 }, { -1, 67 } };

    /**
     * Reuses entry or creates one, rewinds it to frame 0 and points it at slot id-52; for example
     * id 55 gives animId 3.
     */
    public static AnimationPlayer resetEntry(int id, AnimationPlayer entry)
    {
        int index = id - 52;

        if (entry == null)
        {
            entry = new AnimationPlayer();
        }

        entry.animId = index;
        entry.frameCounter = 0;
        entry.finished = false;

        return entry;
    }

    /**
     * Loads slot id-52 only on first request; later calls return early while the handle is
     * anything but -1.
     */
    public static void loadSlot(int id)
    {
        int index = id - 52;

        if (handles[index] != -1)
        {
            return;
        }

        // data[0] is the sprite resource and data[1] the frame count; anything after that goes to
        // frameBoxes.
        int[] data = GameScreen.instance.readIntArray(id);
        handles[index] = GameScreen.instance.loadSprite(data[0], -1, 17, false);
        frameCounts[index] = data[1];
        // Integer division per frame: a first frame value of 96 with 4 frames stores 24.
        frameSizes[index << 1] = GameScreen.instance.getFrameValue(handles[index], 0, 0, 0) / frameCounts[index];
        frameSizes[(index << 1) + 1] = GameScreen.instance.getFrameValue(handles[index], 0, 0, 1);

        // With exactly two entries, frameBoxes keeps its previous array.
        if (data.length > 2)
        {
            frameBoxes[index] = new int[data.length - 2];

            for (int i = 0; i < frameBoxes[index].length; i++)
            {
                frameBoxes[index][i] = data[i + 2];
            }
        }
    }

    public static void initialize()
    {
        handles = new int[21];
        frameBoxes = new int[21][];
        frameCounts = new int[21];
        frameSizes = new int[42];
        Scenario.clearSlots(handles);
        opcodes = new int[256];
        operands = new int[256];
        imageHandles = new int[10];
        Scenario.clearSlots(imageHandles);
        // reset fills opcodes with -1, so start refuses until commands are queued.
        reset();
    }

    /**
     * Starts only when idle and at least one command is queued; the append position becomes
     * commandCount and cursor rewinds to 0. Returns false without change otherwise.
     */
    public static boolean start()
    {
        if (!running && opcodes[0] != -1)
        {
            running = true;
            commandCount = cursor;
            cursor = 0;
            progress = 0;
            return true;
        }

        return false;
    }

    /**
     * Clears the queue only when not running and reports whether it did; operands are left as they
     * are and get overwritten by the next load.
     */
    private static boolean reset()
    {
        if (running)
        {
            return false;
        }

        for (int i = 0; i < opcodes.length; i++)
        {
            opcodes[i] = -1;
        }

        cursor = 0;
        commandCount = 0;
        pendingStep = false;
        return true;
    }

    public static boolean loadCommands(short[] commands)
    {
        return loadCommands(commands, false);
    }

    /**
     * commands holds pairs of opcode then operand, appended after any already queued; release ORs
     * bit 30 into each opcode so step takes the release branch. Returns false and queues nothing
     * while running.
     */
    public static boolean loadCommands(short[] commands, boolean release)
    {
        if (running)
        {
            return false;
        }

        for (int i = 0; i < commands.length; i += 2)
        {
            opcodes[cursor] = release ? commands[i] | 1073741824 : commands[i];
            operands[cursor] = commands[i + 1];
            cursor++;
        }

        return true;
    }

    /**
     * Runs the current command once per call. Most commands finish at once with 100; opcode 0 can
     * report less and is re-run on later calls until world.advanceLoad reaches 100. With 4
     * commands, cursor 1 and the command at 50, weight is 25, base 25 and the result
     * 25+50*25/100=37. Returns 100 when not running.
     */
    public static int step()
    {
        if (!running)
        {
            progress = 100;
        }
        else
        {
            // The script ends when every command has run, or when the last one completed on the
            // previous call; the queue is then reset and 100 returned.
            if (cursor == commandCount || (pendingStep && cursor + 1 == commandCount))
            {
                running = false;
                progress = 100;
                reset();
                System.gc();
                return progress;
            }

            int commandProgress;

            if (pendingStep)
            {
                cursor++;
                pendingStep = false;
            }

            // Integer division can leave totals short of 100, e.g. 3 commands give weight 33, so
            // only the ending call returns exactly 100.
            int weight = 100 / commandCount;
            int baseProgress = cursor * 100 / commandCount;

            // commands flagged with bit 30 release what the plain command loaded
            if ((opcodes[cursor] & 1073741824) != 0)
            {
                // The mask clears bit 30 to recover the base opcode.
                switch (opcodes[cursor] & -1073741825)
                {
                    // Drops sprites, the collision level index and the world, so a later opcode 0
                    // builds a fresh level.
                    case 0:
                        SpriteManager.clear();
                        CollisionTables.setLevelIndex(-1);
                        world = null;
                        break;

                    case 2:
                        if (operands[cursor] != -1)
                        {
                            GameScreen.instance.releaseFrame(GameScreen.instance.loadSpriteSlot(operands[cursor]));
                        }

                        break;

                    // Clears all three slot entries, so a later loadSlot loads the slot again.
                    case 7:
                        if (operands[cursor] >= 0)
                        {
                            int slotIdx = operands[cursor] - 52;

                            if (handles[slotIdx] >= 0)
                            {
                                GameScreen.instance.releaseFrame(handles[slotIdx]);
                            }

                            frameCounts[slotIdx] = -1;
                            frameBoxes[slotIdx] = null;
                            handles[slotIdx] = -1;
                        }

                        break;

                    // Image ids map to imageHandles index id-94.
                    case 1:
                    {
                        int id = operands[cursor];
                        int h = imageHandles[id - 94];
                        GameScreen.instance.releaseFrame(h);
                        imageHandles[id - 94] = -1;
                    }
                    break;

                    case 5:
                        GameScreen.instance.releaseMusic(operands[cursor]);
                        break;
                }

                System.gc();
                commandProgress = 100;
            }
            else
            {
                switch (opcodes[cursor])
                {
                    // The world is created once; repeated calls for this command only advance
                    // loading, and the collision level index is set to operand-89 before loadLevel
                    // runs.
                    case 0:
                        if (world == null)
                        {
                            world = new TileMath();
                            CollisionTables.setLevelIndex(operands[cursor] - 89);
                            world.loadLevel(operands[cursor]);
                        }

                        System.gc();
                        commandProgress = world.advanceLoad();
                        break;

                    case 2:
                        if (cursor != -1 && operands[cursor] != -1)
                        {
                            GameScreen.instance.loadSpriteSlot(operands[cursor]);
                        }

                        System.gc();
                        commandProgress = 100;
                        break;

                    case 1:
                    {
                        int id = operands[cursor];

                        if (imageHandles[id - 94] == -1)
                        {
                            // Only an empty image slot loads; the palette from opcode 24 is used
                            // once and cleared.
                            imageHandles[id - 94] = GameScreen.instance.loadSprite(id, pendingPaletteId, 1, false);
                            pendingPaletteId = -1;
                        }

                        System.gc();
                        commandProgress = 100;
                        break;
                    }

                    case 4:
                        MenuScreen.addContinueEntry();
                        System.gc();
                        commandProgress = 100;
                        break;

                    case 5:
                    {
                        int id = operands[cursor];
                        GameScreen.instance.loadMusic(id);
                        System.gc();
                        commandProgress = 100;
                        break;
                    }

                    case 6:
                    {
                        loadData();
                        System.gc();
                        commandProgress = 100;
                        break;
                    }

                    case 7:
                        if (operands[cursor] >= 0)
                        {
                            loadSlot(operands[cursor]);
                        }

                        System.gc();
                        commandProgress = 100;
                        break;

                    // Uses the image loaded by opcode 1 with the same id as the tileset, so opcode
                    // 0 and that opcode 1 must come earlier in the script.
                    case 17:
                    {
                        int id = operands[cursor];
                        world.setTileset(imageHandles[id - 94]);
                        System.gc();
                        commandProgress = 100;
                        break;
                    }

                    case 18:
                        CollisionTables.loadResources();
                        System.gc();
                        commandProgress = 100;
                        break;

                    case 20:
                        GameScreen.instance.playMusic();
                        System.gc();
                        commandProgress = 100;
                        break;

                    // Unknown opcodes complete at once.
                    default:
                        System.gc();
                        commandProgress = 100;
                        break;

                    // Must come before the opcode 1 whose image it should affect.
                    case 24:
                        pendingPaletteId = operands[cursor];
                        System.gc();
                        commandProgress = 100;
                        break;

                    // Replaces SequenceManager.instance with a manager holding one queue per
                    // script of this level; each row of a script becomes a Scenario owned by the
                    // manager. With null scripts the manager has no queues.
                    case 23:
                    {
                        int[][][] scripts = CollisionTables.levelScripts[operands[cursor]];
                        SequenceManager mgr = SequenceManager.instance = new SequenceManager(scripts == null ? 0 : scripts.length);

                        if (scripts != null)
                        {
                            for (int i = 0; i < scripts.length; i++)
                            {
                                int[][] layout = scripts[i];

                                for (int j = 0; j < layout.length; j++)
                                {
                                    int[] data = layout[j];
                                    Scenario scene = new Scenario(data);
                                    mgr.queues[i].addElement(scene);
                                    scene.owner = mgr;
                                }
                            }
                        }

                        // Each queue whose position is still -1 is advanced once so it begins.
                        for (int i = 0; i < mgr.queues.length; i++)
                        {
                            if (mgr.positions[i] == -1)
                            {
                                mgr.advance(i);
                            }
                        }

                        System.gc();
                        commandProgress = 100;
                        break;
                    }
                }
            }

            // The cursor moves on at the next call, so this call's progress counts the command as
            // fully done.
            if (commandProgress == 100)
            {
                pendingStep = true;
            }

            progress = baseProgress + commandProgress * weight / 100;
        }

        return progress;
    }

    public static boolean isIdle()
    {
        return !running;
    }

    public static int getProgress()
    {
        return progress;
    }

    /**
     * Reads records 0, 1 and 2 into GameScreen. If any record is missing, defaults are written for
     * all three, state 12 is entered when a save fails, and false is returned, with earlier
     * records already applied. When a score reset is requested, record 2 is rewritten from
     * defaults instead of read and the flag cleared.
     */
    public static boolean loadData()
    {
        for (int i = 0; i < 3; i++)
        {
            byte[] raw = null;

            if (i == 2 && MenuScreen.resetScoresRequested)
            {
                // raw stays null here; case 2 then skips parsing because the flag is still set.
                GameScreen.instance.saveRecord(packState(), 2);
            }
            else
            {
                raw = GameScreen.instance.loadRecord(i);

                if (raw == null)
                {
                    // Defaults: vibration off, stageReached 14, campaign stage 1, score 0, no
                    // continue.
                    boolean ok = true;
                    GameScreen.vibrationEnabled = false;
                    GameScreen.stageReached = 14;
                    GameScreen.campaignStage = 1;
                    GameScreen.campaignScore = 0;
                    GameScreen.campaignInProgress = false;
                    byte[] a = new byte[1];
                    a[0] = (0);
                    ok &= GameScreen.instance.saveRecord(a, 0);
                    a = new byte[6];
                    a[0] = (GameScreen.stageReached);
                    a[1] = (GameScreen.campaignStage);
                    a[2] = 0;
                    a[3] = 0;
                    a[4] = 0;
                    a[5] = 0;
                    ok &= GameScreen.instance.saveRecord(a, 1);
                    // packState also resets the in-memory names and scores to the defaults.
                    a = packState();
                    ok &= GameScreen.instance.saveRecord(a, 2);

                    if (!ok)
                    {
                        GameScreen.instance.changeState(12);
                    }

                    return false;
                }
            }

            switch (i)
            {
                case 0:
                    GameScreen.vibrationEnabled = raw[0] == 1;
                    break;

                case 1:
                    GameScreen.stageReached = raw[0];
                    GameScreen.campaignStage = raw[1];
                    // Continue is offered only past the first stage.
                    GameScreen.campaignInProgress = raw[2] == 1 && GameScreen.campaignStage > 1;
                    // The running total is 24 bits, big-endian, in bytes 3 to 5.
                    GameScreen.campaignScore = (raw[3] & 255) << 16 | (raw[4] & 255) << 8 | raw[5] & 255;
                    break;

                case 2:
                    if (!MenuScreen.resetScoresRequested)
                    {
                        int offset = 0;

                        // Record 2 holds nameBufferSize one-byte chars, then three 24-bit scores,
                        // then 16-bit scores; bytes 0, 39, 16 give 10000.
                        for (int j = 0; j < GameConfig.nameBufferSize; j++)
                        {
                            // Names are stored one byte per char, so only the low 8 bits survive a
                            // save and load.
                            GameScreen.scoreNames[j] = (char) raw[offset++];
                        }

                        for (int j = 0; j < 3; j++)
                        {
                            GameScreen.highScores[j] = (raw[offset] & 255) << 16 | (raw[offset + 1] & 255) << 8 | raw[offset + 2] & 255;
                            offset += 3;
                        }

                        for (int j = 3; j < GameConfig.scoreSlotCount; j++)
                        {
                            // Slots from index 3 hold at most 65535.
                            GameScreen.highScores[j] = (raw[offset] & 255) << 8 | raw[offset + 1] & 255;
                            offset += 2;
                        }
                    }
                    else
                    {
                        MenuScreen.resetScoresRequested = false;
                    }

                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Writes one record in the layout loadData reads: 0 settings, 1 campaign, 2 scores; any other
     * section writes nothing.
     */
    public static void saveSection(int section)
    {
        switch (section)
        {
            case 0:
            {
                byte[] a = new byte[1];
                a[0] = (byte)(GameScreen.vibrationEnabled ? 1 : 0);
                GameScreen.instance.saveRecord(a, 0);
            }
            break;

            case 1:
            {
                byte[] a = new byte[6];
                a[0] = (GameScreen.stageReached);
                a[1] = (GameScreen.campaignStage);
                a[2] = (byte)(GameScreen.campaignInProgress ? 1 : 0);

                // The running total is stored only with the continue flag, e.g. 70000 becomes bytes 1, 17,
                // 112.
                if (GameScreen.campaignInProgress)
                {
                    a[3] = (byte)(GameScreen.campaignScore >> 16);
                    a[4] = (byte)(GameScreen.campaignScore >> 8);
                    a[5] = (byte)GameScreen.campaignScore;
                }
                else
                {
                    a[3] = 0;
                    a[4] = 0;
                    a[5] = 0;
                }

                GameScreen.instance.saveRecord(a, 1);
            }
            break;

            case 2:
            {
                int offset = 0;
                byte[] a = new byte[GameConfig.nameBufferSize + GameConfig.tailSize];

                for (int i = 0; i < GameConfig.nameBufferSize; i++)
                {
                    a[offset++] = (byte) GameScreen.scoreNames[i];
                }

                for (int i = 0; i < 3; i++)
                {
                    a[offset] = (byte)(GameScreen.highScores[i] >> 16);
                    a[offset + 1] = (byte)(GameScreen.highScores[i] >> 8);
                    a[offset + 2] = (byte) GameScreen.highScores[i];
                    offset += 3;
                }

                for (int i = 3; i < GameScreen.highScores.length; i++)
                {
                    a[offset] = (byte)(GameScreen.highScores[i] >> 8);
                    a[offset + 1] = (byte) GameScreen.highScores[i];
                    offset += 2;
                }

                // On a requested reset the array built above is dropped and the defaults are saved
                // instead.
                if (MenuScreen.resetScoresRequested)
                {
                    a = packState();
                    GameScreen.instance.saveRecord(a, 2);
                    MenuScreen.resetScoresRequested = false;
                }
                else
                {
                    GameScreen.instance.saveRecord(a, 2);
                }
            }
        }
    }

    /**
     * Resets scoreNames and highScores from resources 163 and 164 and returns them packed in the
     * record 2 layout.
     */
    private static byte[] packState()
    {
        int index = 0;
        byte[] a = new byte[GameConfig.nameBufferSize + GameConfig.tailSize];
        char[] raw = null;
        byte[] tmp = GameScreen.instance.readRecord(163);

        if (tmp != null)
        {
            // Resource 163 holds two bytes per char, so 10 bytes give 5 chars.
            raw = new char[tmp.length >> 1];

            for (int i = 0; i < raw.length; i++)
            {
                raw[i] = (char) ResourceLoader.readShort(tmp, i << 1);
            }
        }

        for (int i = 0; i < GameConfig.nameBufferSize; i++)
        {
            GameScreen.scoreNames[i] = raw[i];
        }

        for (int i = 0; i < GameConfig.nameBufferSize; i++)
        {
            a[index++] = (byte) GameScreen.scoreNames[i];
        }

        // Resource 164 supplies the default scores, which are also copied into highScores.
        int[] ints = GameScreen.instance.readIntArray(164);

        for (int i = 0; i < GameConfig.scoreSlotCount; i++)
        {
            GameScreen.highScores[i] = ints[i];
        }

        for (int i = 0; i < 3; i++)
        {
            a[index] = (byte)(ints[i] >> 16);
            a[index + 1] = (byte)(ints[i] >> 8);
            a[index + 2] = (byte) ints[i];
            index += 3;
        }

        for (int i = 3; i < GameScreen.highScores.length; i++)
        {
            a[index] = (byte)(ints[i] >> 8);
            a[index + 1] = (byte) ints[i];
            index += 2;
        }

        return a;
    }

    /**
     * Returns opcode and operand pairs suited to loadCommands, with no subtype.
     */
    public static short[] loadSequence(int kind)
    {
        return loadSequenceFor(kind, -1);
    }

    /**
     * Kind 5 reads resource 155, kind 6 reads 156 or 157+subtype (subtype 2 reads 159), and other
     * kinds return null; pack 12 is loaded around the read and unloaded after.
     */
    public static short[] loadSequenceFor(int kind, int subtype)
    {
        short[] raw = null;

        GameScreen.instance.loadPack(12);

        switch (kind)
        {
            case 5:
                raw = GameScreen.instance.readShortArray(155);
                break;

            case 6:
                if (subtype == -1)
                {
                    raw = GameScreen.instance.readShortArray(156);
                }
                else
                {
                    raw = GameScreen.instance.readShortArray(157 + subtype);
                }

            default:
                break;
        }

        ResourceLoader.unloadPack(12);
        return raw;
    }
}
