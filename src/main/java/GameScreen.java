/*
 * Runs the game's screen as a state machine keyed on GameLoop.gameState: update advances one tick
 * for the current state, and paint draws that state's screen only if an update has run since the
 * last paint. changeState sets a new state and runs its entry actions, such as loading splash
 * sprites, setting softkey labels, starting Camera sequences or playing music. Boot goes from
 * state 0, which parses the resource map, to state 14, which does one loading step per tick; one
 * of those steps runs loadConfig, which turns application properties into static settings and key
 * bindings. The class also keeps the high-score tables, the music and vibration helpers, and
 * pause-aware timing that the splash timeout relies on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends ChunkTable {
	/**
	 * Set as the constructor's last step; loadConfig, toggleSound and the other static helpers
	 * reach the instance through this field, so they must not run before the constructor.
	 */
	public static GameScreen instance;

	public static int screenHeight;
	public static int screenWidth;
	public static int defaultFont;
	public static int messageFont;
	public static int lineHeight;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	private static int musicId;
	private static int musicLoopCount;
	public static boolean musicStarted = false;
	/**
	 * Each update lowers this by 83, and a vibration sets it to 1000; vibrate fires only while it
	 * is negative.
	 */
	private int vibrationCooldown;
	/**
	 * Holds the splash sprite slot loaded when changeState enters state 1, 2 or 11; entering state
	 * 10 releases it.
	 */
	private static int splashSlot = -1;
	private long splashStartTime;
	/**
	 * State that state 4 enters once Camera is idle; it is then reset to -1.
	 */
	private int pendingState;
	private static boolean loadedFlag;
	public static byte stageReached;
	public static byte campaignStage;
	public static byte currentStage;
	public static boolean campaignInProgress;
	/**
	 * Names are stored four chars per score slot, so slot s has its name at offset s * 4.
	 */
	public static char[] scoreNames;
	/**
	 * Indexed table * 3 + rank, with rank 0 the highest; findSlot and insertSlot keep each group
	 * of three in descending order.
	 */
	public static int[] highScores;
	public static int campaignScore;
	/**
	 * Written by findSlot and read by insertSlot; only valid right after a findSlot call that
	 * returned true.
	 */
	private static int foundSlot;
	private static int foundNameOffset;
	public static int selectedStage;
	private static int gameMode;
	public static String appVersion;
	public static String locale;
	public static int languageId = -1;
	private static String keyStr;
	public static boolean reversed = false;
	public static boolean noVibration = false;
	public static int idleThreshold = 0;
	public static boolean cheatsEnabled = false;
	private static boolean ignoreNotify = false;
	private static boolean releaseAllKeys = false;
	private static boolean noSound = false;
	public static boolean idleNotWorkInitLoading = false;
	private static int leftSoftkeyCode;
	private static int rightSoftkeyCode;
	public static int cutsceneTextXOffset;
	private static int softkeyOffset = 0;
	public static int sleepBeforeRepaint = 0;
	public static String demoUrl;
	public static int demoTimeLimit;
	public static int demoGameLimit;
	public static int demoPlayLimit;
	public static int demoLeft;
	public static boolean demoExpired;
	public static boolean demoPlayCounted = false;
	public static boolean demoEnabled = false;
	public static int demoMode;
	public static String wapType;
	public static String upsellUrl;
	private static boolean upsellEnabled;
	/**
	 * Set at the end of every update and cleared by paint, so a paint with no update since the
	 * last one draws nothing.
	 */
	private static boolean redraw;
	/**
	 * Selects the loading step in state 14, and paint also uses it as the width of the boot
	 * progress bar.
	 */
	private int bootStep;
	private static boolean justShown;
	/**
	 * showNotify sets this to -1, so the first update after a show takes the justShown branch;
	 * otherwise each update lowers it by 83.
	 */
	private static int hideCountdown;
	private static long pausedTimeMs = 0L;
	private static long pauseStartMs = 0L;
	private static boolean paused = false;
	/**
	 * Tick counterparts of pausedTimeMs and pauseStartMs, measured in update calls via timerCount.
	 */
	private static long pausedTicks = 0L;
	private static long pauseStartTicks = 0L;
	private static long timerCount = 0L;

	/**
	 * GameConfig.init runs first because the two score arrays are sized from its values.
	 */
	public GameScreen() {
		GameConfig.init();
		soundEnabled = true;
		scoreNames = new char[GameConfig.nameBufferSize];
		highScores = new int[GameConfig.scoreSlotCount];
		CollisionTables.initLevelData();
		Sprite.initScratch();
		SpriteManager.initialize();
		TileMath.resetThreshold();
		MenuScreen.initArrays();
		ChaseActor.initConstants();
		instance = this;
	}

	/**
	 * Reads from the owning MIDlet; a present value is trimmed, and a missing one returns the
	 * fallback as given, without trimming.
	 */
	private String getAppProperty(String s, String fallback) {
		s = super.midlet.getAppProperty(s);
		return s == null ? fallback : s.trim();
	}

	/**
	 * True only for "true" in any letter case or exactly "1"; null, "yes" or "0" give false.
	 */
	private static boolean parseBool(String s) {
		return s != null && ("true".equals(s.toLowerCase()) || "1".equals(s));
	}

	private static void bindTransKey(int keyCode, int action) {
		KeyBindings.bindKey(keyCode, action);
	}

	/**
	 * Each key property defaults to the key already bound to that action, so a missing property
	 * rebinds the current key. A numeric property that is present but not an integer makes
	 * Integer.parseInt throw, which ends the loading step.
	 */
	private static void loadConfig() {
		appVersion = instance.getAppProperty("MIDlet-Version", "1.0.0");
		locale = instance.getAppProperty("Glu-Locale", null);
		KeyBindings.bindKey(leftSoftkeyCode = Integer.parseInt(instance.getAppProperty("Glu-Left-Key-Code", String.valueOf(KeyBindings.actionToKey(16777216)))), 16777216);
		KeyBindings.bindKey(rightSoftkeyCode = Integer.parseInt(instance.getAppProperty("Glu-Right-Key-Code", String.valueOf(KeyBindings.actionToKey(33554432)))), 33554432);
		KeyBindings.bindKey(Integer.parseInt(instance.getAppProperty("Glu-Back-Key-Code", String.valueOf(KeyBindings.actionToKey(4096)))), 4096);
		KeyBindings.bindKey(Integer.parseInt(instance.getAppProperty("Glu-Dpad-Left-Key-Code", String.valueOf(KeyBindings.actionToKey(65536)))), 65536);
		KeyBindings.bindKey(Integer.parseInt(instance.getAppProperty("Glu-Dpad-Right-Key-Code", String.valueOf(KeyBindings.actionToKey(131072)))), 131072);
		KeyBindings.bindKey(Integer.parseInt(instance.getAppProperty("Glu-Dpad-Up-Key-Code", String.valueOf(KeyBindings.actionToKey(262144)))), 262144);
		KeyBindings.bindKey(Integer.parseInt(instance.getAppProperty("Glu-Dpad-Down-Key-Code", String.valueOf(KeyBindings.actionToKey(524288)))), 524288);
		KeyBindings.bindKey(Integer.parseInt(instance.getAppProperty("Glu-Dpad-Center-Key-Code", String.valueOf(KeyBindings.actionToKey(1048576)))), 1048576);
		sleepBeforeRepaint = Integer.parseInt(instance.getAppProperty("Glu-Sleep-Before-Repaint", "0"));
		cutsceneTextXOffset = Integer.parseInt(instance.getAppProperty("Glu-Cutscenes-Text-X-Offset", "0"));
		softkeyOffset = Integer.parseInt(instance.getAppProperty("Glu-SoftkeyXOffset", "0"));
		// The swap runs after both softkeys are bound, so each softkey code ends up bound to the
		// other softkey's action.
		if (reversed = parseBool(instance.getAppProperty("Glu-Softkey-Reverse", null))) {
			KeyBindings.bindKey(rightSoftkeyCode, 16777216);
			KeyBindings.bindKey(leftSoftkeyCode, 33554432);
		}
		if (noSound = parseBool(instance.getAppProperty("Glu-No-Sound", null))) {
			instance.removeRecord(4, 1);
			instance.removeRecord(14, 1);
		}
		parseBool(instance.getAppProperty("Glu-CPISS", null));
		parseBool(instance.getAppProperty("Glu-Sound-CPET", null));
		parseBool(instance.getAppProperty("Glu-Sound_JSR135_Delete_Players", null));
		parseBool(instance.getAppProperty("Glu-Sound_JSR135_Reset_Media_Time_when_start", null));
		idleNotWorkInitLoading = parseBool(instance.getAppProperty("Glu-Idle-Not-Work-Init-Loading", null));
		// Twelve bindings are read from entries 0, 2, …, 22, so the value needs at least 23
		// entries. A double space makes an empty entry, which Integer.parseInt rejects.
		if (!"".equals(keyStr = instance.getAppProperty("Glu-Key-Trans", null)) && keyStr != null) {
			// Space-separated key codes; every second entry is bound to an action.
			Vector parts = new Vector();
			int start;
			int space;
			// Cuts at each space and then adds the rest after the last one; "10 x 20" gives "10",
			// "x", "20".
			for (start = 0; (space = keyStr.indexOf(' ', start)) != -1; start = space + 1) {
				parts.addElement(keyStr.substring(start, space));
			}
			parts.addElement(keyStr.substring(start));
			String[] codes = new String[parts.size()];
			parts.copyInto(codes);
			bindTransKey(Integer.parseInt(codes[0]), 2);
			bindTransKey(Integer.parseInt(codes[2]), 4);
			bindTransKey(Integer.parseInt(codes[4]), 8);
			bindTransKey(Integer.parseInt(codes[6]), 16);
			bindTransKey(Integer.parseInt(codes[8]), 32);
			bindTransKey(Integer.parseInt(codes[10]), 64);
			bindTransKey(Integer.parseInt(codes[12]), 128);
			bindTransKey(Integer.parseInt(codes[14]), 256);
			bindTransKey(Integer.parseInt(codes[16]), 512);
			bindTransKey(Integer.parseInt(codes[18]), 1);
			bindTransKey(Integer.parseInt(codes[20]), 2048);
			bindTransKey(Integer.parseInt(codes[22]), 1024);
		}
		if (noVibration = parseBool(instance.getAppProperty("Glu-No-Vibration", null))) {
			instance.removeRecord(4, 2);
		}
		parseBool(instance.getAppProperty("Glu-Use-Double-Buffer", null));
		ignoreNotify = parseBool(instance.getAppProperty("Glu-Ignore-Notify", null));
		cheatsEnabled = parseBool(instance.getAppProperty("Glu-Cheats-Enable", null));
		releaseAllKeys = parseBool(instance.getAppProperty("Glu-Release-All-Keys", null));
		idleThreshold = Integer.parseInt(instance.getAppProperty("Glu-Idle-Threshold", "0"));
		// Turns "push" into "2", so the upsell check below and the integer parse of the demo mode
		// treat both the same. With the demo enabled, any other value must be an integer string.
		if ((wapType = instance.getAppProperty("Glu-Wap-Type", "0")).equals("push")) {
			wapType = "2";
		}
		upsellEnabled = parseBool(instance.getAppProperty("Glu-Upsell-Enabled", null));
		if (wapType.equals("2") && upsellEnabled) {
			upsellUrl = instance.getAppProperty("Glu-Upsell-URL", null);
		}
		if (!(demoEnabled = parseBool(instance.getAppProperty("Glu-Demo-Enabled", null)))) {
			demoMode = 0;
		} else {
			// Demo mode comes from the wap type; mode 2 without a demo URL drops back to mode 1.
			if ((demoMode = Integer.parseInt(wapType)) == 2 && (demoUrl = instance.getAppProperty("Glu-Demo-URL", null)) == null) {
				demoMode = 1;
			}
			demoGameLimit = Integer.parseInt(instance.getAppProperty("Glu-Demo-Game-Limit", "0"));
			demoTimeLimit = Integer.parseInt(instance.getAppProperty("Glu-Demo-Time-Limit", "0"));
			demoPlayLimit = Integer.parseInt(instance.getAppProperty("Glu-Demo-Play-Limit", "0"));
			// If all three limits are zero or missing, the defaults are one game, 60000 for the
			// time limit and three plays.
			if (demoGameLimit == 0 && demoTimeLimit == 0 && demoPlayLimit == 0) {
				demoGameLimit = 1;
				demoTimeLimit = 60000;
				demoPlayLimit = 3;
			}
		}
		if (demoEnabled && demoPlayLimit > 0) {
			byte[] record;
			// The first byte of record 3 holds the plays left as a signed byte, so a stored value
			// of zero or less marks the demo as expired; with no record, the full play limit is
			// used.
			if ((record = instance.loadRecord(3)) != null) {
				if ((demoLeft = record[0]) <= 0) {
					demoExpired = true;
				}
			} else {
				demoLeft = demoPlayLimit;
			}
		}
		if (!demoEnabled) {
			instance.removeRecord(9, 1);
			instance.removeRecord(9, 1);
		} else {
			instance.removeRecord(9, 3);
		}
		// When neither upsell nor demo is on, this returns early and the later removal from menu
		// table 9 is skipped.
		if (!upsellEnabled && !demoEnabled) {
			instance.removeRecord(9, 2);
			return;
		}
		if (!upsellEnabled && demoEnabled) {
			instance.removeRecord(9, 3);
		}
	}

	/**
	 * Size changes are ignored; screenWidth and screenHeight are not updated here.
	 */
	public final void sizeChanged(int w, int h) {
	}

	/**
	 * Synchronized together with paint, so a paint never sees a tick that is only half applied.
	 */
	public final synchronized void update() {
		if (justShown && hideCountdown < 0) {
			justShown = false;
			if (GameLoop.gameState == 6 && CollisionTables.getState() == 0) {
				CollisionTables.setState(1);
			}
		} else {
			hideCountdown -= 83;
		}
		// vibrate reads this countdown; vibration can restart only after it drops below zero,
		// about 1000 ms later.
		this.vibrationCooldown -= 83;
		switch (GameLoop.gameState) {
			case 0: {
				// Resource map: header, group and entry tables, key pairs, menu tables.
				byte[] data = this.readResource("resmap", -1);
				// Byte 1 is the group count and bytes 2 to 5 are the entry count; the 32-byte
				// block starts at 6 and the 9-byte group records start at 38. With 3 groups, the
				// entries start at 38 + 27 = 65.
				int groupCount = data[1] & 0xff;
				int entryCount = ResourceLoader.readInt(data, 2);
				ResourceLoader.stringFileNames = new byte[32];
				System.arraycopy(data, 6, ResourceLoader.stringFileNames, 0, 32);
				ResourceLoader.groupTable = new byte[groupCount * 9];
				System.arraycopy(data, 38, ResourceLoader.groupTable, 0, groupCount * 9);
				int pos = 38 + groupCount * 9;
				ResourceLoader.entryTable = new byte[entryCount * 9];
				System.arraycopy(data, pos, ResourceLoader.entryTable, 0, entryCount * 9);
				pos += entryCount * 9;
				int pairCount;
				if ((pairCount = data[pos++] & 0xff) != 0) {
					ResourceLoader.keyPairs = new int[pairCount << 1];
					for (int index = 0; index < pairCount; index++) {
						// Each pair is 6 bytes: a 16-bit value, sign-extended by the short cast so
						// 0xFFFF becomes -1, then a 4-byte int.
						ResourceLoader.keyPairs[index << 1] = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
						pos += 2;
						ResourceLoader.keyPairs[(index << 1) + 1] = ResourceLoader.readInt(data, pos);
						pos += 4;
					}
				}
				int listCount;
				if ((listCount = data[pos++] & 0xff) != 0) {
					this.tables = new int[listCount][];
					for (int list = 0; list < listCount; list++) {
						int length = ResourceLoader.readInt(data, pos);
						pos += 4;
						// A list with length zero stays null in tables rather than becoming an
						// empty array.
						if (length != 0) {
							this.tables[list] = new int[length];
							for (int index = 0; index < length; index++) {
								this.tables[list][index] = ResourceLoader.readInt(data, pos);
								pos += 4;
							}
						}
					}
				}
				// One cache slot per resource group, all empty until a pack is loaded.
				ResourceLoader.cache = new byte[groupCount][];
				this.changeState(14);
				return;
			}
			case 1:
			case 2:
			case 11:
				// The splash lasts 3000 ms of unpaused time, measured against splashStartTime,
				// which changeState also stores net of pausedTimeMs. Holding a key in the 1048608
				// mask skips ahead early, and the back action quits.
				if (System.currentTimeMillis() - pausedTimeMs - this.splashStartTime < 3000L && !isKeyDown(1048608)) {
					if (isKeyDown(4096)) {
						this.changeState(7);
					}
					break;
				}
				// Splash order is 1, then 2, then 11, then the menu state 10.
				if (GameLoop.gameState == 1) {
					this.changeState(2);
					break;
				}
				if (GameLoop.gameState == 2) {
					this.changeState(11);
					break;
				}
				if (GameLoop.gameState == 11) {
					this.changeState(10);
					break;
				}
				this.changeState(10);
				break;
			case 3:
				if (isKeyDown(4096)) {
					this.changeState(7);
				}
				MenuScreen.stepLoader();
				break;
			case 4:
				// Camera plays the sequence that the previous changeState loaded, and the pending
				// state follows only once it is idle.
				if (Camera.isIdle()) {
					this.changeState(this.pendingState);
					this.pendingState = -1;
					break;
				}
				Camera.step();
				break;
			case 5:
				MenuScreen.update();
				break;
			case 6:
				CollisionTables.update();
				break;
			case 7:
				this.destroy();
				break;
			case 8:
			case 13:
				MenuScreen.stepLoader();
				break;
			case 10:
			case 16:
				MenuScreen.update();
				break;
			case 12:
				// The message screen waits for a key in the 1048608 mask or the back action, then
				// quits through state 7.
				if (!isKeyDown(1048608) && !isKeyDown(4096)) {
					break;
				}
				this.changeState(7);
				break;
			case 14:
				// Each tick runs one loading step, then bootStep advances; step 5 and anything
				// above 10 do nothing. Step 6 has to come after the groups load, because
				// loadConfig reads properties through the instance and touches records.
				switch (this.bootStep) {
					// Steps 0 to 4 load packs 6, 1, 12, 13 and 14; step 10 later unloads 13, 6 and
					// 1, so packs 12 and 14 stay loaded.
					case 0:
						this.loadPack(6);
						break;
					case 1:
						this.loadPack(1);
						break;
					case 2:
						this.loadPack(12);
						break;
					case 3:
						this.loadPack(13);
						break;
					case 4:
						this.loadPack(14);
						break;
					case 6:
						loadConfig();
						this.loadStrings(0);
						break;
					case 7: {
						CollisionTables.scoreTable = this.readIntArray(162);
						CollisionTables.noScoreStages = this.readIntArray(165);
						CollisionTables.unitStats = Scenario.readRange(this, 191, 256);
						CollisionTables.actionTable = Scenario.readRange(this, 179, 12);
						CollisionTables.scaleTable = Scenario.readRange(this, 166, 13);
						CollisionTables.spawnTable = Scenario.readRange(this, 447, 16);
						// Nested set/group/frame counts; each frame is a consecutive resource from 463.
						int[] layout = this.readIntArray(561);
						int pos = 0;
						int resourceId = 463;
						int setCount = layout[pos++];
						int[][][][] sets = new int[setCount][][][];
						for (int set = 0; set < setCount; set++) {
							int groupCount;
							if ((groupCount = layout[pos++]) != 0) {
								sets[set] = new int[groupCount][][];
								for (int group = 0; group < groupCount; group++) {
									int frameCount;
									if ((frameCount = layout[pos++]) != 0) {
										sets[set][group] = new int[frameCount][];
										for (int frame = 0; frame < frameCount; frame++) {
											sets[set][group][frame] = this.readIntArray(resourceId++);
										}
									} else {
										sets[set][group] = null;
									}
								}
							} else {
								sets[set] = null;
							}
						}
						CollisionTables.levelScripts = sets;
						CollisionTables.dialogIds = this.readIntArray(562);
						CollisionTables.tileCollidingKinds = this.readRecord(563);
						byte[][] maps = new byte[20][];
						// Records 564 to 583 become the twenty collision maps, with index id -
						// 564.
						for (int id = 564; id < 584; id++) {
							maps[id - 564] = this.readRecord(id);
						}
						CollisionTables.collisionMatrix = maps;
						CollisionTables.effectRules = this.readRecord(584);
						Scenario.readRange(this, 585, 2);
						CollisionTables.poolByKind = this.readIntArray(587);
						break;
					}
					case 8:
						// These fonts must exist before step 10, because the locale path can go
						// straight to a splash that draws text with defaultFont.
						defaultFont = this.acquireFont(104);
						messageFont = this.acquireFont(107);
						MenuScreen.lineStep = lineHeight = this.getFontHeight(defaultFont);
						break;
					case 9:
						Camera.initialize();
						Camera.loadData();
						break;
					case 10: {
						ResourceLoader.unloadPack(13);
						ResourceLoader.unloadPack(6);
						ResourceLoader.unloadPack(1);
						int language = -1;
						// A null locale, "multi" or an unknown locale goes to language selection
						// in state 15.
						if (locale != null && !locale.equals("multi")) {
							if (locale.equals("en")) {
								language = MenuScreen.languageEnglish;
							} else if (locale.equals("es")) {
								language = MenuScreen.languageSpanish;
							} else if (locale.equals("de")) {
								language = MenuScreen.languageGerman;
							} else if (locale.equals("fr")) {
								language = MenuScreen.languageFrench;
							} else if (locale.equals("it")) {
								language = MenuScreen.languageItalian;
							} else if (locale.equals("pt")) {
								language = MenuScreen.languagePortuguese;
							} else if (locale.equals("ptbr")) {
								language = MenuScreen.languageBrazilian;
							} else {
								this.changeState(15);
							}
							// A mapped locale goes through the splash states starting at 1 and
							// loads that language's strings; pendingState is set to 2 here.
							if (language > 0) {
								this.pendingState = 2;
								this.changeState(1);
								this.loadStrings(language);
							}
						} else {
							this.changeState(15);
						}
						GameLoop.lastStepTime = System.currentTimeMillis();
						break;
					}
					default:
						break;
				}
				// The step advances even after step 10 changes state, and keys pressed during
				// loading are dropped so they cannot carry into the next screen.
				this.bootStep++;
				MidletHolder.clearKeys();
				break;
			case 15:
				MenuScreen.update();
				break;
			default:
				break;
		}
		// Counts update calls; pauseTimer and resumeTimer read it for pausedTicks.
		timerCount += 1L;
		redraw = true;
	}

	public final synchronized void paint(Graphics g) {
		if (redraw) {
			switch (GameLoop.gameState) {
				case 0:
				case 14:
					g.setColor(0);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(16777215);
					// The bar grows from the center by 10 px per boot step; at bootStep 4 it spans
					// 40 px, starting 20 px left of center.
					g.fillRect(screenWidth / 2 - this.bootStep * 5, screenHeight / 2, this.bootStep * 10, 2);
					break;
				case 1:
				case 2:
				case 11:
					g.setColor(0);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);
					this.drawAnchored(g, splashSlot, 0, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					if (demoEnabled) {
						String s = TextRenderer.getString(106);
						TextRenderer.setFont(g, defaultFont);
						// Drawn 15% above the bottom edge; with screenHeight 320 the text sits at
						// y = 320 - 48 = 272.
						this.drawString(g, s, screenWidth / 2, screenHeight - screenHeight * 15 / 100, GameConfig.anchorCenter);
					}
					break;
				case 3:
				case 8:
				case 13:
					MenuScreen.paintLoading(g, Camera.getProgress());
					// The left label is cleared on every paint of a loading state, so only the
					// right label can appear there.
					MidletHolder.leftSoftkeyLabel = null;
					this.paintSoftkeys(g);
					break;
				case 4:
					g.setColor(0);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);
					MenuScreen.paintLoading(g, Camera.getProgress());
					break;
				case 5:
					MenuScreen.paint(g);
					this.paintSoftkeys(g);
					break;
				case 6:
					CollisionTables.paint(g);
					break;
				case 9:
					g.setColor(16711680);
					g.drawString((String) null, 0, 0, 0);
					break;
				case 10:
					MenuScreen.paint(g);
					this.paintSoftkeys(g);
					break;
				case 12:
					g.setColor(0);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);
					TextRenderer.setFont(g, messageFont);
					if (MenuScreen.lines != null) {
						// Centers the wrapped block vertically; 5 lines of 16 px on a 320 px
						// screen give top = (320 - 80) / 2 = 120.
						int top = (screenHeight - MenuScreen.lines.length * lineHeight) >> 1;
						this.drawLines(g, MenuScreen.lines, screenWidth >> 1, top, GameConfig.anchorCenter, lineHeight);
					}
					break;
				case 15:
				case 16:
					MenuScreen.paint(g);
					this.paintSoftkeys(g);
					break;
				default:
					break;
			}
		}
		redraw = false;
	}

	public final void paintSoftkeys(Graphics g) {
		// During play, softkeys are drawn only when CollisionTables is not in state 0 or has flag
		// 256 or flag 2 set, and a black strip one line high is cleared under them first.
		if (GameLoop.gameState == 6) {
			if (CollisionTables.getState() == 0 && !CollisionTables.hasFlag(256)
					&& !CollisionTables.hasFlag(2)) {
				return;
			}

			g.setColor(0);
			g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
		}

		// Both labels are anchored at the bottom edge, y = screenHeight.
		if (reversed) {
			if (MidletHolder.rightSoftkeyLabel != null) {
				this.drawString(g, MidletHolder.rightSoftkeyLabel, 4 + softkeyOffset, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			}

			if (MidletHolder.leftSoftkeyLabel != null) {
				this.drawString(g, MidletHolder.leftSoftkeyLabel, screenWidth - 4 - softkeyOffset, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			}
		} else {
			if (MidletHolder.leftSoftkeyLabel != null) {
				this.drawString(g, MidletHolder.leftSoftkeyLabel, 4 + softkeyOffset, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			}

			if (MidletHolder.rightSoftkeyLabel != null) {
				this.drawString(g, MidletHolder.rightSoftkeyLabel, screenWidth - 4 - softkeyOffset, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

	}

	public final void setPendingState(int state) {
		this.pendingState = state;
	}

	public static int getGameState() {
		return GameLoop.gameState;
	}

	/**
	 * Only the no-sound branch of state 10 loops again, into state 4; every other path returns
	 * after one pass.
	 */
	public final void changeState(int state) {
		while (true) {
			this.setGameState(state);
			switch (GameLoop.gameState) {
				case 1:
				case 2:
				case 11:
					// State 1 uses the sprite from 76 and state 2 the one from 74, while state 11
					// ends with the sprite from 78. States 2 and 11 also release frames 7 and 8.
					splashSlot = GameLoop.gameState == 1 ? this.loadSpriteSlot(76) : this.loadSpriteSlot(74);
					if (GameLoop.gameState == 2) {
						this.releaseFrame(7);
					}
					if (GameLoop.gameState == 11) {
						this.releaseFrame(8);
					}
					if (GameLoop.gameState == 11) {
						splashSlot = this.loadSpriteSlot(78);
					}
					this.splashStartTime = System.currentTimeMillis()
							- pausedTimeMs;
					break;
				case 3:
					MidletHolder.clearKeys();
					this.playMusic();
					ConfigStore.setSoftkeyLabels(TextRenderer.getString(44),
							TextRenderer.getString(37));
					Camera.loadCommands(Camera.loadSequence(5));
					Camera.start();
					break;
				case 4:
					ConfigStore.setSoftkeyLabels(null, null);
					Camera.start();
					break;
				case 5:
					MidletHolder.clearKeys();
					if (!GameScreen.loadedFlag) {
						GameScreen.loadedFlag = true;
					}
					MenuScreen.changeScreen(9);
					break;
				case 6:
					MidletHolder.clearKeys();
					this.playMusic();
					ConfigStore.setSoftkeyLabels(TextRenderer.getString(48), " ");
					break;
				case 8:
					MidletHolder.clearKeys();
					// The selected index is 1-based, so the stored sound index is 0-based;
					// getLevelId turns 0 through 4 into level ids and anything else into
					// -1.
					currentStage = (byte) ((gameMode == 0
							? GameScreen.campaignStage
							: selectedStage) - 1);
					CollisionTables
							.computeTargets(getLevelId());
					ConfigStore.setSoftkeyLabels(null, null);
					Camera.loadCommands(Camera.loadSequence(6));
					Camera.loadCommands(Camera.loadSequenceFor(6, currentStage));
					Camera.start();
					break;
				case 10:
					MidletHolder.clearKeys();
					// The splash slot is released here, so splashSlot is stale until the next
					// splash state reloads it.
					this.releaseFrame(splashSlot);
					if (!GameScreen.noSound) {
						MenuScreen.loadAssets();
						MenuScreen.changeScreen(23);
					} else {
						MenuScreen.loadAssets();
						// Without sound, the sound screen is skipped: music stops, sound is
						// switched off, and the loop enters state 4 to play sequence 5, with menu
						// state 5 following once Camera is idle.
						instance.stopMusic();
						GameScreen.soundEnabled = false;
						Camera.loadCommands(Camera.loadSequence(5));
						this.pendingState = 5;
						state = 4;
						continue;
					}
					break;
				case 12:
					ConfigStore.setSoftkeyLabels(null, null);
					// Wraps to the screen width minus 4 px; paint state 12 then centers these
					// lines.
					MenuScreen.lines = this.wrapText(TextRenderer.getString(55), defaultFont, screenWidth - 4);
					break;
				case 13:
					MidletHolder.clearKeys();
					ConfigStore.setSoftkeyLabels(null, TextRenderer.getString(37));
					Camera.loadCommands(Camera.loadSequence(5));
					Camera.start();
					break;
				case 15:
					MidletHolder.clearKeys();
					MenuScreen.loadAssets();
					MenuScreen.changeScreen(24);
					break;
				default:
					break;
			}

			return;
		}
	}

	public static int getLevelId() {
		int index = -1;

		switch (GameScreen.currentStage) {
			case 0:
				index = 1;
				break;
			case 1:
				index = 4;
				break;
			case 2:
				index = 8;
				break;
			case 3:
				index = 11;
				break;
			case 4:
				index = 13;
				break;
			default:
				break;
		}

		return index;
	}

	public static void setGameMode(int i) {
		gameMode = i;
	}

	public static int getGameMode() {
		return gameMode;
	}

	/**
	 * Returns true if any bit of the mask is held, so a mask with several bits set matches when
	 * just one of those keys is down.
	 */
	public static boolean isKeyDown(int keyCode) {
		if ((MidletHolder.heldKeys & keyCode) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		// With the release-all-keys option, any key release clears every held key before the
		// superclass handles the release.
		if (releaseAllKeys) {
			MidletHolder.clearKeys();
		}
		super.keyReleased(keyCode);
	}

	/**
	 * Same as isKeyDown but tests frameKeys instead of heldKeys.
	 */
	public static boolean wasKeyPressed(int keyCode) {
		if ((MidletHolder.frameKeys & keyCode) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void flushKeys() {
		MidletHolder.clearKeys();
	}

	/**
	 * Turning sound off stops the music and returns without playing. Turning it on while the game
	 * is in CollisionTables state 1 loads and plays sound 88. Turning it on anywhere else drops
	 * the current music, releases 88, and plays 87 during play or 86 elsewhere.
	 */
	public static void toggleSound() {
		if (!(GameScreen.soundEnabled = !GameScreen.soundEnabled)
				|| GameLoop.gameState == 6 && CollisionTables.getState() == 1) {
			instance.stopMusic();
			if (!GameScreen.soundEnabled) {
				return;
			}

			instance.loadMusic(88);
		} else {
			instance.stopAndForgetMusic();
			instance.releaseMusic(88);
			if (GameLoop.gameState == 6) {
				instance.loadMusic(87);
			} else {
				instance.loadMusic(86);
			}
		}

		instance.playMusic();
	}

	public static void toggleVibration() {
		// Turning vibration on vibrates once for GameConfig.vibrationMs if the cooldown allows it;
		// turning it off does nothing more.
		if (GameScreen.vibrationEnabled = !GameScreen.vibrationEnabled) {
			instance.vibrate(GameConfig.vibrationMs);
		}

	}

	public final int loadSpriteSlot(int frameId) {
		return this.loadSprite(frameId, -1, 1, false);
	}

	/**
	 * Makes this sound the current music with one loop, which playMusic then uses.
	 */
	public final int loadMusic(int soundId) {
		musicId = soundId;
		musicLoopCount = 1;
		return this.loadSound(soundId);
	}

	/**
	 * Clearing musicId means a later stopMusic matches no channel for this sound.
	 */
	public final void releaseMusic(int soundId) {
		super.releaseSound(soundId);
		musicId = -1;
	}

	public final void playMusic() {
		// musicStarted stops a second start until stopMusic resets it.
		if (GameScreen.soundEnabled && !musicStarted) {
			this.playSound(musicId, 0, musicLoopCount);
			musicStarted = true;
		}
	}

	public final void stopAndForgetMusic() {
		this.stopMusic();
		musicId = -1;
	}

	/**
	 * Stops by sound id, so effects on other channels keep playing; musicId stays set, so
	 * playMusic can restart the same track.
	 */
	public final void stopMusic() {
		int soundId = musicId;

		for (int channel = 0; channel < 3; ++channel) {
			// Of the three channels, only those playing the current music are stopped.
			if (this.players[channel] != null && this.soundIds[channel] == soundId) {
				this.stopSound(channel);
			}
		}

		musicStarted = false;
	}

	/**
	 * The argument is passed unchanged to super.vibrate; calls within 1000 ms cooldown of the last
	 * vibration are dropped.
	 */
	public final void vibrate(int keyCode) {
		if (GameScreen.vibrationEnabled && this.vibrationCooldown < 0) {
			this.vibrationCooldown = 1000;
			super.vibrate(keyCode);
		}
	}

	// Each table holds three scores and three four-character names.
	public static boolean findSlot(int value, int table) {
		// In mode 1, selectedStage replaces the table argument.
		if (gameMode == 1) {
			table = selectedStage;
		}

		// Ranks are checked from best to worst, and a tie beats the stored entry. For table 2
		// holding 500, 300, 100, a value of 300 gives slot 7 and name offset 28.
		for (int rank = 0; rank < 3; ++rank) {
			int slot = table * 3 + rank;
			int nameOffset = table * 12 + (rank << 2);
			if (value >= highScores[slot]) {
				foundSlot = slot;
				foundNameOffset = nameOffset;
				return true;
			}
		}

		return false;
	}

	/**
	 * Uses the slot that findSlot just stored. playerName must hold at least four chars, and this
	 * method changes the caller's array in place.
	 */
	public static boolean insertSlot(int value, char[] playerName, int table) {
		if (!findSlot(value, table)) {
			return false;
		} else {
			for (int i = 0; i < playerName.length; ++i) {
				// Characters whose low byte is 0 are turned into spaces before the name is stored.
				if ((byte) playerName[i] == 0) {
					playerName[i] = ' ';
				}
			}

			if (gameMode == 1) {
				table = selectedStage;
			}

			// Starts at the table's last slot and moves entries down one place until it reaches
			// foundSlot, so the old last entry is lost. In the findSlot example, slot 8 takes 300
			// and the name from offset 28, then 300 is stored at slot 7 with the new name.
			int slot = table * 3 + 3 - 1;

			while (true) {
				if (slot <= foundSlot) {
					GameScreen.highScores[foundSlot] = value;
					System.arraycopy(playerName, 0, scoreNames, foundNameOffset, 4);
					break;
				}

				GameScreen.highScores[slot] = GameScreen.highScores[slot - 1];
				System.arraycopy(scoreNames, (slot << 2) - 4, scoreNames, slot << 2, 4);
				--slot;
			}

			return true;
		}
	}

	public final void showNotify() {
		// With the ignore-notify option, both show and hide events are ignored completely,
		// including the superclass handling and the timer.
		if (!GameScreen.ignoreNotify) {
			super.showNotify();
			resumeTimer();
			justShown = true;
			hideCountdown = -1;
		}
	}

	public final void hideNotify() {
		if (!GameScreen.ignoreNotify) {
			super.hideNotify();
			pauseTimer();
		}
	}

	public static void pauseTimer() {
		// Calling again while already paused keeps the first start time.
		if (!GameScreen.paused) {
			GameScreen.paused = true;
			GameScreen.pauseStartMs = System.currentTimeMillis();
			GameScreen.pauseStartTicks = GameScreen.timerCount;
		}
	}

	public static void resumeTimer() {
		if (GameScreen.paused) {
			GameScreen.paused = false;
			// pausedTimeMs adds up total paused time, which getElapsedTime subtracts.
			GameScreen.pausedTimeMs += System.currentTimeMillis() - GameScreen.pauseStartMs;
			GameScreen.pausedTicks += GameScreen.timerCount - GameScreen.pauseStartTicks;
		}
	}

	/**
	 * Wall-clock time minus completed pauses; during a pause that is still running it keeps
	 * advancing, because pausedTimeMs only grows on resume.
	 */
	public static long getElapsedTime() {
		return System.currentTimeMillis() - GameScreen.pausedTimeMs;
	}
}
