/*
 * Runs the map, menu and card-table screens as a set of modes. The caller passes dispatchAction an
 * action code for the current controlMode. Action 0 sets the mode up, 1 draws into the shared
 * buffer, and 2 reads keys and updates. A mode hands over by setting nextMode and modeChanged.
 * Mode 0x0b passes its update and paint on to updateMap and paintMap, which branch again on
 * subState and write it into the save record so a stage resumes where it stopped. Level records
 * from the /levels resources become the levelNodes grid, and routeTable and adjacentTable, indexed
 * by currentLevel, decide where a move goes next.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MapScreen extends GameCore implements InputHandler {
	/**
	 * handleMenuInput and drawMenu choose their behaviour by comparing array references with ==,
	 * not contents, so callers must pass these exact instances; a copy with equal values would
	 * fall through to the generic branches.
	 */
	public static final int[] drawMenuIcons = new int[] { 28, 29 };
	/**
	 * In handleMenuInput the first two entries act by cursor position (0 and 1), while the others
	 * act by value (11, 10, 12, 13), so reordering this array changes which action the later rows
	 * trigger.
	 */
	public static final int[] menuIcons = new int[] { 4, 7, 11, 10, 12, 13 };
	public static final int[] tabFrames = new int[] { 2, 3, 4, 5, 6, 7 };
	/**
	 * Entries act by value in handleMenuInput: 2 resumes, 14 and 13 open scenes, 10 and 11 switch
	 * modes; drawMenu draws it from iconSprite base frame 11 with stride 2.
	 */
	public static final int[] mainMenu = new int[] { 2, 14, 11, 10, 13 };
	public static final int[] pairFrames = new int[] { 5, 6 };
	public static final int[] optionMenu = new int[] { 79, 80, 81, 82, 83 };
	public static final int[] toggleMenu = new int[] { 19, 20, 21 };
	/**
	 * Same first two entries as toggleMenu; with only two rows, cursor 2 and its openScene(3)
	 * action can never be reached from this menu.
	 */
	public static final int[] toggleMenuShort = new int[] { 19, 20 };
	public static final int[] cityMenu = new int[] { 106, 107, 108, 109, 110, 111, 112 };
	public static final int[] gameMenu = new int[] { 124, 125, 126, 127, 128, 129 };
	/**
	 * Carousel slot positions as (x, y) pairs for drawRoute; slot 2, (120, 240), is the centre.
	 * drawRoute only reads pairs 0 to 4, because the slot an interpolation would push past either
	 * edge is skipped; the sixth pair repeats the first.
	 */
	public static final int[] pathOffsets = new int[] { 20, 160, 60, 210, 120, 240, 180, 210, 220, 160, 20, 160 };
	/**
	 * Six (x, y) spots where drawRoute draws routeSpriteB frame 2 beside the centre entry once the
	 * carousel is at rest.
	 */
	public static final int[] linkPositions = new int[] { 110, 220, 105, 260, 130, 215, 140, 220, 135, 260, 110, 260 };
	/**
	 * Indexed by location in the loading step at fadeProgress 60, so locationCount must not exceed
	 * these seven entries.
	 */
	public static final String[] locationPaths = new String[] { "/home", "/college", "/coffee_shop", "/mall", "/park", "/airport", "/Concert" };
	/**
	 * Settled list position; selected is the requested one, and drawRoute moves cursor to selected
	 * when the slide animation ends.
	 */
	static int cursor;
	/**
	 * Starts at -1 so the carousel is neither settled nor selecting until a mode sets it.
	 */
	static int selected = -1;
	/**
	 * +1 when the selection moved down the list, -1 when it moved up, 0 at rest; drawRoute uses it
	 * to pick the neighbouring slot each entry slides towards.
	 */
	static int slideDir = 0;
	/**
	 * Frames elapsed in the current slide; its first value of -1 makes the very first slide one
	 * frame longer than later ones, which restart from 0.
	 */
	static int slideCounter = -1;
	static int slideSteps = 6;
	/**
	 * Set to 0 when mode 0x10 starts; mode 0x0b only adds elapsed time to playTime while this is
	 * above 0.
	 */
	public static int bonusTimer = -1;
	public static long lastTickMillis = 0L;
	static int frameCounter;
	private static byte[] levelData;
	static int currentLevel;
	static int progress;
	/**
	 * Mirror of subState written to the stage save record at progressOffset(currentLevel) + 2 so a
	 * resumed stage reopens in the same sub-state.
	 */
	static int saveState;
	static SpriteLayer layerA;
	static SpriteLayer layerB;
	static SpriteLayer layerC;
	static int layerAPos;
	static int layerBPos;
	static int layerCPos;
	static LevelNode[][] levelNodes;
	static int currentGroup;
	static int previousGroup;
	static int targetLevel;
	static int pendingLevelId;
	static int nodeState;
	static LevelNode currentNode;
	static int pendingGroup;
	static int currentMap = 0;
	static int routeStep;
	static boolean introStarted;
	static boolean loaded;
	static boolean waitingResult;
	static boolean pendingRetry;
	static boolean moveRequested;
	static boolean changed;
	/**
	 * When targetLevel is one of these ids, paintMap sub-state 1 lays an overlay over the whole
	 * screen before drawing.
	 */
	static final int[] dimmedLevels = new int[] { 65, 69, 21, 67 };
	/**
	 * In world 2, a card game for one of these target levels uses gameMode 2 instead of 1, which
	 * also selects the sound played.
	 */
	static final int[] lockedLevels = new int[] { 11, 25, 42, 51, 63 };
	/**
	 * One row per stage (currentLevel 0 to 5) listing level ids in the order they are visited;
	 * routeStep indexes the row. Progress shown is (routeStep + 1) * 100 / row length, so step 2
	 * of row 0 gives 3 * 100 / 12 = 25 percent.
	 */
	static final int[][] routeTable = new int[][] { { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, { 59, 46, 5, 47, 48, 49, 50, 51 },
			{ 60, 53, 61, 54, 62, 55, 63 }, { 70, 28, 29, 30, 31, 32, 33, 34 }, { 71, 73, 37, 38, 39, 40, 41, 42, 43, 44 },
			{ 72, 15, 16, 17, 18, 19, 65, 66, 20, 21, 22, 23, 24, 67, 68, 25, 69 } };
	/**
	 * Per stage, extra level ids that updateMap and isUnlockedFor fall back on when the current
	 * route step lies outside the chosen group. Every id here and in routeTable needs a kind-54
	 * node, since findStartNode's result is dereferenced unchecked.
	 */
	static final int[][] adjacentTable = new int[][] { { 57, 14, 27, 36 }, { 57, 14, 27, 36 }, { 57, 14, 36, 27 }, { 57, 14, 27, 36, 2 },
			{ 14, 27, 2, 5 }, { 57, 27, 36, 2, 5 } };
	/**
	 * One flag per list entry, recomputed with isUnlockedFor when sub-state 4 is entered;
	 * drawGirlList marks the entries that are set when world is 0.
	 */
	static boolean[] girlUnlocked = new boolean[] { false, false, false, false, false, false, false };
	static int progressPercent;
	static int scrollPage;
	static int overlayFlags;
	static int mapId;
	static int shakeIndex;
	/**
	 * Six (dx, dy) pairs picked by shakeIndex; paintScene shifts the backdrop and layers by the
	 * pair and shifts back before drawing the text and HUD.
	 */
	static int[] shakeOffsets = new int[] { 3, 1, 1, 3, 4, 2, 2, 4, 3, 3, 1, 1 };
	public static long playTime = 0L;
	public static int energy = 0;
	// key sequence that toggles the hidden switch
	static final int[] togglePattern = new int[] { 1, 2, 4, 1, 2 };
	static boolean toggled;
	/**
	 * Position reached in togglePattern; any key press that does not match resets it to 0.
	 */
	static int toggleIdx = 0;

	/**
	 * Draws one row per entry, 30 px apart, from iconSprite frame base + stride * i (+ toggle).
	 * The row under the cursor adds flag to the frame and gets the animated marker. For example,
	 * mainMenu row 1 uses frame 13, or 14 when highlighted. A toggle-menu row whose setting is off
	 * adds 1: music off at cursor 0 gives 33 + 1 + 2 = 36.
	 */
	static void drawMenu(int[] menu, int x, int y) {
		int base = 0;
		int stride = 2;
		if (menu == mainMenu) {
			base = 11;
			stride = 2;
		}
		else if (menu == optionMenu) {
			base = 49;
			stride = 2;
		}
		else if (menu == toggleMenu || menu == toggleMenuShort) {
			base = 33;
			stride = 4;
		}
		// Only the toggle menus change toggle; for every other menu it stays 0, so their frames
		// depend only on row and highlight.
		int toggle = 0;
		int flag = 0;
		for (int i = 0; i < menu.length; i++) {
			if (menu == toggleMenu || menu == toggleMenuShort) {
				flag = 2;
				if (i == 0) {
					if (!musicOn)
						toggle = 1;
					else
						toggle = 0;
				}
				else if (i == 1) {
					if (!vibrateOn)
						toggle = 1;
					else
						toggle = 0;
				}
				else
					toggle = 0;
			}
			else {
				flag = 1;
			}
			if (i == cursor) {
				iconSprite.draw(buffer, base + (stride * i + toggle) + flag, x,
						y + 30 * i, 0, 0, 0);
				// The marker sits at a fixed x of 35, whatever x the menu is drawn at.
				markSprite.drawAnimated(buffer, 0, 35, y + 30 * i, 0, 0, 0, true);
			}
			else {
				iconSprite.draw(buffer, base + (stride * i + toggle), x, y + 30
						* i, 0, 0, 0);
			}
		}
	}

	/**
	 * Steps selected, not cursor, with wraparound: stepping back from 0 lands on the last entry,
	 * stepping forward past the end lands on 0. It also sets slideDir so drawRoute can animate
	 * towards the new entry. Bit 2 of flag enables one pair of key codes and bit 1 another.
	 */
	private static void moveSelectionSide(int[] menu, int flag)
			throws Exception {
		if (((flag & 0x02) != 0 && keyPressed(65))
				|| (flag & 1) != 0 && keyPressed(260)) {
			selected--;
			slideDir = 1;
			if (selected < 0)
				selected = menu.length - 1;
			else
				return;
		}
		else {
			if (((flag & 0x02) != 0 && keyPressed(4098))
					|| (flag & 1) != 0 && keyPressed(1032)) {
				selected++;
				slideDir = -1;
				if (selected >= menu.length)
					selected = 0;
			}
			else
				return;
		}
	}

	/**
	 * Runs handleToggle first so the hidden key sequence is tracked on every menu update. Then it
	 * moves the cursor or acts on the highlighted entry. Most menus wrap; cityMenu clamps at both
	 * ends and scrolls in pages of four. Confirmation is accepted from key 262656, or from key
	 * 65536 only while controlMode is 4, 2 or 17.
	 */
	static void handleMenuInput(int[] menu, int flag) throws Exception {
		handleToggle();
		if (((flag & 0x02) != 0 && keyPressed(65))
				|| (flag & 1) != 0 && keyPressed(260)) {
			cursor--;
			if (cursor < 0) {
				if (menu != MapScreen.cityMenu)
					cursor = menu.length - 1;
				else
					cursor = 0;
			}
			// Keeps cursor within the visible page scrollPage to scrollPage + 3: moving from 4
			// back to 3 drops scrollPage from 4 to 0.
			if (menu == MapScreen.cityMenu && cursor < scrollPage)
				scrollPage -= 4;
		}
		else if ((flag & 0x02) != 0 && keyPressed(4098)
				|| (flag & 1) != 0 && keyPressed(1032)) {
			cursor++;
			if (cursor >= menu.length) {
				if (menu == MapScreen.cityMenu)
					cursor = menu.length - 1;
				else
					cursor = 0;
			}
			// Moving from cursor 3 to 4 gives 4 > 0 + 3, so scrollPage goes to 4 and drawGirlList
			// shows entries 4 to 6.
			if (menu == MapScreen.cityMenu && cursor > scrollPage + 3)
				scrollPage += 4;
		}
		else if (keyPressed(262656)
				|| keyPressed(65536) && (controlMode == 4
						|| controlMode == 2 || controlMode == 17)) {
			if (menu == drawMenuIcons) {
				// This menu only acts for dialog text 17: picking the entry with value 28 turns
				// music on, the other turns it off, then the mode moves to 3.
				if (dialogText == 17) {
					if (menu[cursor] == 28)
						musicOn = true;
					else
						musicOn = false;
					nextMode = 3;
					modeChanged = true;
				}
			}
			else if (menu == toggleMenu || menu == toggleMenuShort) {
				if (cursor == 0) {
					// Turning music on restarts a track, 0 from the full toggle menu and 12 from
					// the short one; turning it off stops playback.
					musicOn = !musicOn;
					if (musicOn)
						if (menu == toggleMenu)
							setBgm(0);
						else
							setBgm(12);
					else
						stopBgm();
				}
				else if (cursor == 1) {
					vibrateOn = !vibrateOn;
					if (vibrateOn) {
						// A 500 ms vibration gives immediate feedback that vibration is now on.
						zhMidlet.display.vibrate(500);
					}
				}
				else if (cursor == 2) {
					openScene(3);
				}
			}
			else if (menu == pairFrames) {
				if (cursor == 0)
					subState = 6;
				else if (cursor == 1)
					subState = 3;
				nextMode = 10;
				modeChanged = true;
			}
			else if (menu == menuIcons) {
				if (cursor == 0) {
					// Both load entries need the save flag at saveData index 1; without it they
					// show message 91 and stay in the menu.
					if (getTableValue(saveData, 1) > 0) {
						loadSave();
						// A stored stage (currentLevel 0 or more) resumes straight in mode 17;
						// otherwise mode 10 opens with sub-state 6.
						if (currentLevel >= 0) {
							nextMode = 17;
						}
						else {
							nextMode = 10;
							subState = 6;
						}
						world = 0;
						modeChanged = true;
					} else {
						errorFlag = 1;
						showMessage(getText(91, stringTable), errorFlag);
					}
				}
				else if (cursor == 1) {
					if (getTableValue(saveData, 1) > 0) {
						loadChoice();
						nextMode = 10;
						world = 1;
						modeChanged = true;
					}
					else {
						errorFlag = 1;
						showMessage(getText(91, stringTable), errorFlag);
					}
				}
				else if (menu[cursor] == 11) {
					nextMode = 5;
					modeChanged = true;
				}
				else if (menu[cursor] == 10) {
					nextMode = 7;
					modeChanged = true;
				}
				else if (menu[cursor] == 12) {
					nextMode = 6;
					modeChanged = true;
				}
				else if (menu[cursor] == 13) {
					dialogText = 15;
					openScene(2);
				}
			}
			else if (menu == mainMenu) {
				if (menu[cursor] == 2) {
					// Resume in world 0 returns to the map mode and restarts the current sound;
					// other worlds return to the card table mode 0x15.
					if (world == 0) {
						nextMode = 0x0b;
						playSound(soundId, true);
					}
					else
						nextMode = 0x15;
					modeChanged = true;
				}
				else if (menu[cursor] == 14) {
					openScene(1);
					dialogText = 0x10;
				}
				else if (menu[cursor] == 10) {
					nextMode = 0x0d;
					modeChanged = true;
				}
				else if (menu[cursor] == 11) {
					nextMode = 0x0f;
					modeChanged = true;
				}
				else if (menu[cursor] == 13) {
					dialogText = 0x0f;
					openScene(0);
				}
			}
		}
	}

	/**
	 * Each case handles one controlMode and acts on the action code: 0 sets the mode up, 1 draws,
	 * 2 updates from keys. A case that has no branch for a code ignores it. Mode changes only take
	 * effect through nextMode and modeChanged, which the caller reads.
	 */
	public static void dispatchAction(int action) throws Exception {
		switch (controlMode) {
			case 0x0a: {
				if (action == 2) {
					nextMode = 0x10;
					modeChanged = true;
				}
				return;
			}
			case 0x0b: {
				if (action == 0) {
					// Starting the map resets the timer base so the first update does not count
					// the time spent loading.
					lastTickMillis = System.currentTimeMillis();
					playTime = 90L;
					pendingGroup = -1;
					if (backdropSprite == null)
						backdropSprite = createAnim(loadResource(
								"/sprite", 5));
					return;
				}
				if (action == 1) {
					buffer.fillRect(0, 0, 240, 320);
					paintMap(buffer);
					return;
				}
				if (action == 2) {
					updateMap();
					// Energy drops by 3 on every map update; nothing here keeps it from going
					// below zero.
					energy -= 3;
					if (bonusTimer > 0) {
						// Only gaps under 3000 ms are added, so a long stall between updates does
						// not inflate playTime; the timestamp is taken again right after either
						// way.
						if (System.currentTimeMillis() - lastTickMillis < 3000L)
							playTime += System
									.currentTimeMillis() - lastTickMillis;
					}
					lastTickMillis = System.currentTimeMillis();
					// A pending match interrupts the map and routes through the loading mode 0x10.
					if (matchPending) {
						matchPending = false;
						nextMode = 0x10;
						modeChanged = true;
					}
				}
				return;
			}
			case 0x0c: {
				if (action == 0) {
					stopBgm();
					return;
				}
				if (action == 1) {
					if (world != 0 || subState != 4)
						drawFrame(buffer, 0, 0);
					if (world != 0)
						drawBackdrop(buffer, backdropB);
					if (dialogOpen) {
						drawDim(buffer);
						drawArrows(buffer, 0, -1);
						return;
					}
					drawBox(buffer, 15, 75, 210, 170, -1996488705);
					drawBoxFrame(buffer, 15, 75, 210, 170);
					// The highlight row starts at 85 + 30 * cursor to line up with drawMenu's
					// rows, which start at y 95 and are 30 px apart.
					drawHighlight(buffer, 15, 85 + 30 * cursor, 210,
							42);
					drawMenu(mainMenu, 120, 95);
					drawArrows(buffer, -1, 1);
					return;
				}
				if (action == 2) {
					if (dialogOpen) {
						runDialog();
						return;
					}
					handleMenuInput(mainMenu, 2);
					// Key 131072 does the same as choosing the resume entry.
					if (keyPressed(131072)) {
						if (MapScreen.world == 0) {
							MapScreen.nextMode = 0x0b;
							GameCore.playSound(soundId, true);
						}
						else {
							MapScreen.nextMode = 0x15;
						}
						MapScreen.modeChanged = true;
					}
				}
				return;
			}
			case 0x0d: {
				if (action == 0) {
					cursor = 0;
					if (backdropSprite == null)
						backdropSprite = createAnim(loadResource(
								"/sprite", 5));
					return;
				}
				if (action == 1) {
					drawFrame(buffer, 0, 0);
					if (world == 0) {
						drawBackdrop(buffer, backdropA);
					}
					else {
						drawBackdrop(buffer, backdropB);
					}
					if (dialogOpen) {
						drawDim(buffer);
						drawArrows(buffer, 0, -1);
						return;
					}
					drawMenu(toggleMenuShort, 120, 130);
					drawArrows(buffer, -1, 1);
					return;
				}
				if (action == 2) {
					if (dialogOpen) {
						runDialog();
						return;
					}
					handleMenuInput(toggleMenuShort, 2);
					// Key 131072 leaves these settings and returns to mode 0x0c.
					if (keyPressed(131072)) {
						MapScreen.nextMode = 0x0c;
						MapScreen.modeChanged = true;
					}
				}
				return;
			}
			case 0xe: {
				if (action == 1) {
					drawTransition(buffer, 100);
					// Shows the prompt for 5 ticks out of every 10, so it blinks.
					if (tickCount % 10 < 5)
						drawText(buffer, getText(30, stringTable), 120, 285,
								17, 16777215, font);
					return;
				}
				if (action == 2) {
					if (keyPressed(262656)) {
						if (world == 0) {
							nextMode = 0x0b;
							if (currentLevel >= 0) {
								// A stored stage sets both cursor and selected to it, so the
								// carousel opens at rest on that entry with no slide; otherwise it
								// opens at entry 0 in sub-state 3.
								selected = cursor = currentLevel;
							}
							else {
								subState = 3;
								cursor = 0;
								selected = 0;
							}
							GameCore.selectGirl(selected);
							// Loads the portrait matching the starting entry, since drawRoute only
							// loads a new one during a slide.
							girlSprite = createAnim(loadResource("/girls", 0
									+ cursor));
						}
						else if (world == 1) {
							nextMode = 0x17;
							girlSprite = createAnim(loadResource("/girls", 0));
						}
						else if (world == 2) {
							nextMode = 0x14;
						}
						modeChanged = true;
					}
				}
				return;
			}
			case 0xf: {
				if (action == 0) {
					cursor = 0;
					return;
				}
				if (action == 1) {
					drawFrame(buffer, 0, 0);
					drawBackdrop(buffer, backdropB);
					// Texts 158 onward are shown one per cursor position; an "xx" marker in the
					// text is cut out and an animated icon is drawn in its place.
					String messageX = getText(158 + cursor, stringTable);
					int posX = messageX.indexOf("xx");
					if (posX >= 0) {
						messageX = messageX.substring(0, posX) + ""
								+ messageX.substring(posX + 2);
						hudSprite.drawAnimated(buffer, 2, 120, 150, 0, 0, 0, true);
					}
					drawTextBox(buffer, messageX, 120, 140, 3, 16777215, font, 235);
					// Page counter such as "3 / 8": cursor is 0-based, so 1 is added.
					String num = (cursor + 1) + " / " + girlLines.length;
					drawTextBox(buffer, num, 120, 290, 3, 16777215, font, 235);
					iconSprite.drawAnimated(buffer, 0, 60, 280, 0, 0, 0, true);
					iconSprite.drawAnimated(buffer, 1, 180, 280, 0, 0, 0, true);
					drawArrows(buffer, -1, 1);
					return;
				}
				if (action == 2) {
					// girlLines is not one of the special menus, so handleMenuInput only moves and
					// wraps the cursor here; key 131072 returns to mode 0xc.
					handleMenuInput(girlLines, 1);
					if (keyPressed(131072)) {
						nextMode = 0xc;
						modeChanged = true;
					}
				}
				return;
			}
			case 0x10: {
				try {
					if (action == 0) {
						pendingEvent = -1;
						if (panelSprite == null)
							panelSprite = createAnim(loadResource(
									"/sprite", 10));
						if (sprites == null)
							sprites = createAnim(loadResource(
									"/sprite", 0));
						frameCounter = 0;
						effectAnim = null;
						fadeProgress = 0;
						stopBgm();
						bonusTimer = 0;
						// Picks one of the tip texts starting at 163 to show on the loading
						// screen.
						tipIndex = 163 + GameCore.randomInt(0, 3);
					}
					else if (action == 1) {
						frameCounter++;
						drawTransition(buffer, fadeProgress);
					}
					else if (action == 2) {
						// resources are loaded a step at a time while the fade runs
						if (fadeProgress == 20) {
							// Each heavy step is keyed to one fadeProgress value. Progress rises
							// by 10 per update, so each step runs once, and at 100 the mode moves
							// to 0xe. The sequence is prepare resources at 20, map sprites at 30,
							// route sprites at 40, location strings at 60, level data at 80 and
							// the layer at 90.
							prepareResources();
							if (world == 1) {
								if (leftOpponent < 0)
									leftOpponent = 0;
								if (rightOpponent < 0)
									rightOpponent = 0;
							}
						}
						else if (fadeProgress == 30) {
							if (backdropSprite == null)
								backdropSprite = createAnim(loadResource(
										"/sprite", 5));
							loadMapSprites();
						}
						else if (fadeProgress == 40) {
							loadLevelSprites();
						}
						else if (fadeProgress == 60) {
							// Location strings are loaded once per session, because the array
							// stays set afterwards.
							if (world == 0 && bubbleStrings == null) {
								bubbleStrings = new String[locationCount][];
								for (int i = 0; i < locationCount; i++)
									bubbleStrings[i] = loadStrings(locationPaths[i]);
							}
						}
						else if (fadeProgress == 80) {
							// Only world 0 uses the level graph, so other worlds skip parsing the
							// /levels resources.
							if (world == 0)
								loadAllLevels();
						}
						else if (fadeProgress == 90) {
							layerA = new SpriteLayer(0);
						}
						else if (fadeProgress >= 100) {
							nextMode = 0xe;
							modeChanged = true;
						}
						fadeProgress += 10;
						if (fadeProgress % 10 == 5) {
							System.gc();
							Thread.sleep(10L);
						}
					}
					else if (action == 3) {
						fadeProgress = 0;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			case 0x15: {
				if (action == 0) {
					// Coming back from mode 30 or 31 with a pending event plays a matching scene
					// once: event 4 only while CardTable.state is 2. The event is then cleared so
					// it does not repeat.
					if ((previousMode == 30 || previousMode == 31)
							&& pendingEvent >= 0) {
						if (pendingEvent == 4) {
							if (CardTable.state == 2) {
								openScene(12);
								dialogText = 88;
							}
						}
						else if (pendingEvent == 2) {
							openScene(10);
							dialogText = 87;
						}
						else if (pendingEvent == 3) {
							openScene(11);
							dialogText = 86;
						}
						pendingEvent = -1;
					}
					cursor = 0;
					fillRect(buffer, 0, 0, 240, 320, textColor);
					// gameMode is also passed as the sound to play, so locked levels in world 2
					// get sound 2 and the rest get sound 1.
					if (world == 2 && contains(targetLevel, lockedLevels))
						gameMode = 2;
					else
						gameMode = 1;
					GameCore.playSound(gameMode, true);
					CardTable.portraitSprite = createAnim(loadResource(
							"/girls", leftOpponent));
					return;
				}
				if (action == 1) {
					updateTimers(elapsedTime);
					drawFrame(buffer, 0, 0);
					drawBackdrop(buffer, backdropB);
					buffer.setClip(0, 0, 240, 320);
					CardTable.updateFrame();
					CardTable.paintOverlay(buffer);
					if (dialogOpen) {
						drawBackdrop(buffer, backdropB);
						GameCore.drawDim(GameCore.buffer);
						drawBottomBar(buffer, 0, -1);
					}
					else if (CardTable.state == 0) {
						drawArrows(buffer, 0, -1);
					}
					else if (CardTable.state == 2) {
						drawBottomBar(buffer, -1, 1);
						hudSprite.drawAnimated(buffer, 2, 0, 298, 0, 0, 0, true);
					}
					else if (CardTable.state == 0x05 || CardTable.state == 0x0e
							|| CardTable.state == 0x04
							|| CardTable.state == 0x03
							|| CardTable.state == 0x0a) {
						drawBottomBar(buffer, 0, -1);
					}
					else {
						drawBottomBar(buffer, -1, 1);
					}
					return;
				}
				if (action == 2) {
					if (dialogOpen) {
						runDialog();
						return;
					}
					// Leaving to mode 0xc with key 131072 is refused in the same table states
					// whose bar hides the right-hand arrow.
					if (CardTable.state != 0x05 && CardTable.state != 0
							&& CardTable.state != 0x0e
							&& CardTable.state != 0x0a
							&& CardTable.state != 0x04
							&& CardTable.state != 0x03
							&& keyPressed(131072)) {
						nextMode = 0xc;
						cursor = 0;
						modeChanged = true;
					}
				}
				return;
			}
			case 0x17: {
				if (action == 0) {
					stopBgm();
					cursor = 0;
					selected = 0;
					return;
				}
				if (action == 1) {
					drawBackdrop(buffer, backdropA);
					drawRoute();
					if (dialogOpen) {
						drawDim(buffer);
						drawArrows(buffer, 0, -1);
					}
					else {
						drawArrows(buffer, 0, 1);
					}
					return;
				}
				if (action == 2) {
					if (dialogOpen) {
						runDialog();
						return;
					}
					moveSelectionSide(gameMenu, 1);
					// Confirmation only counts once the carousel has stopped (selected == cursor),
					// so a press during a slide cannot pick the entry still moving in.
					if (selected == cursor && keyPressed(328192)) {
						if (getTableValue(saveData, 1) > 0) {
							chosenGirl = cursor;
							nextMode = 0x18;
							modeChanged = true;
						}
						else {
							errorFlag = 1;
							showMessage(getText(91, stringTable), errorFlag);
						}
						return;
					}
					if (keyPressed(131072)) {
						nextMode = 4;
						modeChanged = true;
					}
				}
				return;
			}
			case 0x18: {
				if (action == 0) {
					scrollPage = 0;
					cursor = 0;
					stopBgm();
					if (pendingSprite == null)
						pendingSprite = createAnim(loadResource("/sprite",
								2));
					return;
				}
				if (action == 1) {
					drawBackdrop(buffer, backdropA);
					drawGirlList();
					if (dialogOpen) {
						drawDim(buffer);
						drawArrows(buffer, 0, -1);
					}
					else {
						drawArrows(buffer, 0, 1);
					}
					return;
				}
				if (action == 2) {
					if (dialogOpen) {
						runDialog();
						return;
					}
					handleMenuInput(cityMenu, 3);

					if (keyPressed(328192)) {
						// Entry 0 is always playable. Any other entry needs a positive value at
						// progressData 686 + cursor; without it, scene 5 with text 103 opens
						// instead of the game.
						if (cursor != 0
								&& getTableValue(progressData, 686 + cursor) <= 0) {
							chosenCity = cursor;
							openScene(5);
							dialogText = 103;
						}
						else {
							chosenCity = cursor;
							nextMode = 0x14;
							modeChanged = true;
						}
						return;
					}
					if (keyPressed(131072)) {
						nextMode = 0x17;
						modeChanged = true;
					}
				}
				return;
			}
			case 0x14: {
				if (action == 0) {
					if (world == 1) {
						leftOpponent = chosenGirl;
						// Picks the second opponent from the first plus a random amount, modulo
						// 10. A result of 6, or one equal to the first opponent, becomes 7. For
						// example, chosenGirl 3 with a random 3 gives 6, which becomes 7.
						rightOpponent = (chosenGirl + randomInt(0, 10)) % 10;
						if (rightOpponent == 6)
							rightOpponent = 7;
						if (rightOpponent == leftOpponent)
							rightOpponent = 7;
					}
					CardTable.resetTable(leftOpponent, rightOpponent);
					// pickMode is only decided while it is negative. The flag at saveData 6 gives
					// 1. Otherwise the flag at saveData 0 gives 1 for first opponents 0 and 1 and
					// 0 for the rest, and with neither flag it is 0.
					if (pickMode < 0) {
						if (getTableValue(saveData, 6) > 0)
							pickMode = 1;
						else if (getTableValue(saveData, 0) > 0)
						{
							if (leftOpponent < 2)
								pickMode = 1;
							else
								pickMode = 0;
						}
						else
							pickMode = 0;
					}
					cursor = 0;
					return;
				}
				if (action == 1) {
					drawBackdrop(buffer, backdropA);
					String line3 = "";
					String line1;
					String line2;
					if (world == 2) {
						line1 = getText(23, stringTable);
						line2 = labelPrefixB
								+ getText(27, stringTable);
						line3 = getText(24, stringTable);
					}
					else {
						line1 = getText(26, stringTable);
						line2 = labelPrefixA
								+ getText(27, stringTable);
					}
					// Three lines centred on y 160, with the first and third one and a half font
					// heights above and below.
					drawTextBox(buffer, line1, 120, 160 - bigFont.getHeight() * 3 / 2, 17, 16763955, bigFont, 235);
					drawTextBox(buffer, line2, 120, 160, 17, 16763955, bigFont, 235);
					drawTextBox(buffer, line3, 120, 160 + bigFont.getHeight() * 3 / 2, 17, 16763955, bigFont, 235);
					if (previousMode == 0x18)
						drawArrows(buffer, 0, 1);
					else
						drawArrows(buffer, 0, -1);
					return;
				}
				if (action == 2) {
					// Sprites used only by the list and intro screens are dropped before the card
					// game starts. In world 1 the chosen city's map is loaded first.
					if (keyPressed(328192)) {
						nextMode = 0x15;
						pendingSprite = null;
						backdropSprite = null;
						clearGirlSprites();
						if (world == 1)
							loadMap(chosenCity);
						CardTable.initGame();
						modeChanged = true;
					}
					else if (keyPressed(131072) && previousMode == 0x18) {
						nextMode = 0x18;
						modeChanged = true;
					}
				}
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Draws value as digit sprites (frame 83 + digit, minus sign frame 93), clamped to 99999. With
	 * flag false the number is right-aligned so its last digit starts spacing px left of x. For
	 * example, -42 with x 100 and spacing 8 gives startX 100 - 8 - 16 = 76: the sign is drawn at
	 * 76, '4' at 84 and '2' at 92. With flag true it is drawn rightwards from x.
	 */
	public static void drawNumber(Graphics graphics, int value, int x, int y, int spacing, int yOffset, boolean flag, int xoff, int yoff) {
		if (value > 99999)
			value = 99999;
		
		boolean isPositive = (value >= 0);
		int startX = x;
		if (!isPositive) {
			value = -value;
			if (!flag)
				startX -= spacing;
		}
		
		String str = String.valueOf(value);
		int length = str.length();	
		
		if (!flag)
			startX -= spacing * length;
		if (!isPositive) {
			sprites.draw(graphics, 93, startX, y + yOffset, 0, 0, 0);
			startX += spacing;
		}
		// length >= 5 holds exactly when value >= 10000 after the clamp, so each test adds a digit
		// only when the number is that long; a leading zero is never drawn.
		if (value >= 10000 || length >= 5) {
			sprites.draw(graphics, 83 + value / 10000, startX, y + yOffset, 0, 0, 0);
			startX += spacing;
		}
		if (value >= 1000 || length >= 4) {
			sprites.draw(graphics, 83 + value % 10000 / 1000, startX, y + yOffset, 0, 0, 0);
			startX += spacing;
		}
		if (value >= 100 || length >= 3) {
			sprites.draw(graphics, 83 + value % 1000 / 100, startX, y + yOffset, 0, 0, 0);
			startX += spacing;
		}
		if (value >= 10 || length >= 2) {
			sprites.draw(graphics, 83 + value % 100 / 10, startX, y + yOffset, 0, 0, 0);
			startX += spacing;
		}
		sprites.draw(graphics, 83 + value % 10, startX, y + yOffset, 0, 0, 0);
	}

	public static void drawArrows(Graphics g, int left, int right) {
		// Resets the clip first because earlier drawing, such as the progress bar, can leave it
		// narrowed, which would hide the arrows.
		g.setClip(0, 0, 240, 320);
		if (left >= 0)
			GameCore.hudSprite.draw(g, 6, 0, 305, 0, 0, 0 );
		if (right >= 0)
			GameCore.hudSprite.draw(g, 7, 224, 305, 0, 0, 0 );
	}

	private static void drawBottomBar(Graphics g, int left, int right) {
		// Does nothing until mode 0x10 has loaded sprites, so it is harmless to call before
		// loading.
		if (GameCore.sprites == null)
			return;
		g.setClip(0, 0, 240, 320);
		GameCore.sprites.draw(g, 110, 0, 320 - 22, 0, 0, 0);
		if (left >= 0)
			GameCore.sprites.draw(g, 111, 0, 320 - 22, 0, 0, 0);
		if (right >= 0)
			GameCore.sprites.draw(g, 112, 240 - 20, 320 - 22, 0, 0, 0);
	}

	/**
	 * Allocates the eight-group table once, then parses /levels resources 0 to 7 into their rows.
	 */
	private static void loadAllLevels() {
		if (levelNodes == null)
			levelNodes = new LevelNode[8][];
		for (int i = 0; i < 8; i++) {
			levelData = GameCore.loadResource("/levels", i);
			parseLevels(levelData, i);
		}
	}

	// each record: a count byte followed by that many little-endian shorts
	private static void parseLevels(byte[] levelData, int group) {
		// Two passes over the same bytes: the first counts the records of kind 54, 30 or 100 to
		// 126 to size the group's row, and the second builds a LevelNode for each record.
		int tmpIdx = 0;
		short[] type = null;
		int count = 0;
		while (tmpIdx < levelData.length) {
			type = new short[levelData[tmpIdx++]];
			for (int ti = 0; ti < type.length; ti++)
				type[ti] = (short) ((levelData[tmpIdx++] & 0xff) + (levelData[tmpIdx++] << 8));
			if (type[0] == 54 || type[0] == 30 || (type[0] >= 100 && type[0] <= 126))
				count++;
		}
		// A row that already exists is kept and its entries are overwritten.
		if (levelNodes[group] == null) {
			levelNodes[group] = new LevelNode[count];
		}
		tmpIdx = 0;
		count = 0;
		while (tmpIdx < levelData.length) {
			type = new short[levelData[tmpIdx++]];
			for (int ti = 0; ti < type.length; ti++)
				type[ti] = (short) ((levelData[tmpIdx++] & 0xff) + (levelData[tmpIdx++] << 8));
			// The node receives its raw values, its group and its index within the group; count
			// has already been incremented, hence count - 1.
			levelNodes[group][count++] = new LevelNode(type, group, count - 1);
		}
	}

	/**
	 * Returns the first kind-54 node with this level id, searching group by group, or null if
	 * there is none.
	 */
	private static LevelNode findStartNode(int levelId) {
		LevelNode found = null;
		for (int i = 0; i < levelNodes.length; i++) {
			for (int j = 0; j < levelNodes[i].length; j++) {
				if (levelNodes[i][j].kind == 54) {
					if (levelId == levelNodes[i][j].levelId) {
						found = levelNodes[i][j];
						break;
					}
				}
			}
			if (found != null) {
				break;
			}
		}
		return found;
	}

	/**
	 * True when the group still holds something to visit for the current stage: an adjacent level
	 * not yet completed, or the current route step if it is not cleared.
	 */
	private static boolean isUnlockedFor(int group) {
		for (int i = 0; i < adjacentTable[currentLevel].length; i++) {
			LevelNode node = findStartNode(adjacentTable[currentLevel][i]);
			if (node.completed == false && node.group == group) {
				return true;
			}
		}
		LevelNode stepNode = findStartNode(routeTable[currentLevel][routeStep]);
		if (isCleared(currentLevel, routeTable[currentLevel][routeStep]) == false
				&& stepNode.group == group) {
			return true;
		}
		return false;
	}

	static void advanceRoute() {
		LevelNode stepNode = findStartNode(routeTable[currentLevel][routeStep]);
		// Stays on the current step while its node's levelIndex matches the stage; otherwise it
		// moves to the first later step that does. If none does, routeStep is left as it is.
		if (stepNode.levelIndex == currentLevel) {
			return;
		}
		for (int i = routeStep + 1; i < routeTable[currentLevel].length; i++) {
			LevelNode node = findStartNode(routeTable[currentLevel][i]);
			if (node.levelIndex == currentLevel) {
				routeStep = i;
				break;
			}
		}
	}

	/**
	 * Finds the kind-54 node for targetLevel, makes it current with nodeState 1 and loads its
	 * group's map. If no node matches, all state is left unchanged.
	 */
	private static void locateCurrentNode() {
		boolean found = false;
		for (int i = 0; i < levelNodes.length; i++) {
			for (int j = 0; j < levelNodes[i].length; j++) {
				if (levelNodes[i][j].kind == 54) {
					if (levelNodes[i][j].levelId == targetLevel) {
						currentNode = levelNodes[i][j];
						nodeState = 1;
						found = true;
						currentGroup = i;
						loadMap(currentGroup);
						break;
					}
				}
			}
			if (found) {
				break;
			}
		}
	}

	/**
	 * Resets targetLevel to the current route step, so a saved target read just before is replaced
	 * by the route's value.
	 */
	private static void prepareLevel() {
		targetLevel = routeTable[currentLevel][routeStep];
		enterLevel(currentLevel);
		nodeState = 0;
	}

	/**
	 * Passes nodeState to the current node once per update; the return value is always true.
	 */
	private static boolean advanceNode() {
		if (currentNode != null)
			currentNode.advance(nodeState);
		return true;
	}

	/**
	 * Drops the map, route and layer sprites and the level graph. levelNodes becomes null, so the
	 * loading mode 0x10 must run again before any map sub-state uses it.
	 */
	static void releaseFrames() {
		pendingSprite = null;
		mapSprite = null;
		mapOverlay = null;
		mapIcons = null;
		routeSprite = null;
		routeSpriteB = null;
		routeSpriteC = null;
		routeSpriteD = null;
		mapBackdrop = null;
		layerA = null;
		layerB = null;
		layerC = null;
		levelNodes = null;
		currentNode = null;
	}

	/**
	 * Update step of the map mode, branching on subState. Sub-states 1, 4, 5 and 7 save subState
	 * into the stage record when they switch, so a resumed stage reopens in the same place.
	 */
	private static void updateMap() throws Exception {
		switch (subState) {
			case 0:
				MapScreen.handleMenuInput(mainMenu, 2);
				return;
			case 1:
				LevelNode.paused = false;
				// A move is only processed after the intro story has finished and a move has been
				// requested.
				if (!introStarted && moveRequested) {
					// A pending level id jumps straight to the node with that id in any group.
					// Progress is capped at 100, and changed is set when the group differs so a
					// fade runs.
					if (pendingLevelId > 0) {
						previousGroup = currentGroup;
						targetLevel = -1;
						currentGroup = -1;
						for (int i = 0; i < levelNodes.length; i++) {
							for (int j = 0; j < levelNodes[i].length; j++) {
								if (pendingLevelId > 0
										&& levelNodes[i][j].levelId == pendingLevelId) {
									targetLevel = pendingLevelId;
									pendingLevelId = -1;
									currentGroup = i;
									currentNode = levelNodes[i][j];
									layerAPos = -1;
									layerBPos = -1;
									nodeState = 1;
									moveRequested = false;
									if (progress < 100) {
										progress++;
									}
									enterLevel(currentLevel);
									if (currentGroup != previousGroup)
										changed = true;
									return;
								}
							}
						}
					}
					// A group picked from the city list is searched first for the current route
					// step, then for an adjacent level not yet cleared that belongs to another
					// stage. If neither exists, message 114 + currentMap is shown and
					// waitingResult holds the map until it is read.
					if (waitingResult == false) {
						if (pendingGroup != -1) {
							currentGroup = pendingGroup;
							pendingGroup = -1;
							boolean wasFocused = false;
							for (int i = 0; i < levelNodes[currentGroup].length; i++) {
								if ((levelNodes[currentGroup][i].kind == 54)
										&& !isCleared(currentLevel,
												levelNodes[currentGroup][i].levelId)
										&& (levelNodes[currentGroup][i].levelId == routeTable[currentLevel][routeStep])) {
									targetLevel = levelNodes[currentGroup][i].levelId;
									currentNode = levelNodes[currentGroup][i];
									layerAPos = -1;
									layerBPos = -1;
									nodeState = 1;
									moveRequested = false;
									wasFocused = true;
									if (progress < 100)
										progress++;
									enterLevel(currentLevel);
									break;
								}
							}
							if (wasFocused == false) {
								for (int i = 0; i < adjacentTable[currentLevel].length; i++) {
									LevelNode node = findStartNode(adjacentTable[currentLevel][i]);
									if (node.kind == 54
											&& isCleared(currentLevel, node.levelId) == false
											&& currentGroup == node.group
											&& node.levelIndex != currentLevel) {
										targetLevel = adjacentTable[currentLevel][i];
										currentNode = node;
										layerAPos = -1;
										layerBPos = -1;
										nodeState = 1;
										moveRequested = false;
										wasFocused = true;
										if (progress < 100)
											progress++;
										enterLevel(currentLevel);
										break;
									}
								}
							}
							if (wasFocused == false) {
								currentNode = null;
								waitingResult = true;
								messageText = getText(114 + currentMap, stringTable);
								messagePages = measureText(font, 228);
								messageIndex = 0;
								changed = true;
							}
						}
						else {
							// With no group pending, the next step opens the city list.
							pendingRetry = true;
						}
					}
				}
				// changed starts the fade in sub-state 5. soundId is set to -1 so sub-state 5 does
				// not replay the old sound, since it only plays ids above 0.
				if (changed) {
					changed = false;
					subState = 5;
					stopBgm();
					soundId = -1;
					tipIndex = 163 + GameCore.randomInt(0, 3);
				}
				else if (pendingRetry) {
					pendingRetry = false;
					subState = 4;
					stopBgm();
					soundId = -1;
					saveState = subState;
					// Entering the list saves sub-state 4, so a resumed stage reopens at the list.
					writeProgress(progressData, progressOffset(currentLevel) + 2,
							(short) saveState);
					scrollPage = 0;
					cursor = 0;
					// Until the flag at progressData 2 is set, paintMap shows message 337 before
					// the list; reading its last page sets the flag.
					loaded = (readProgress(progressData, 2) > 0);
					if (!loaded) {
						messageText = GameCore.getText(337, GameCore.stringTable);
						messagePages = measureText(GameCore.font, 228);
						messageIndex = 0;
					}
					// Recomputes the list marks for all seven entries each time the list opens.
					for (int i = 0; i < 7; i++)
						girlUnlocked[i] = isUnlockedFor(i);

					if (pendingSprite == null)
						pendingSprite = createAnim(loadResource("/sprite", 2));
				}
				else if (waitingResult && lastPage) {
					if (GameCore.keyPressed(262656)) {
						waitingResult = false;
						pendingRetry = true;
					}
				}
				else {
					advanceNode();
				}
				// Key 131072 is checked after everything else, so a frame that also moved still
				// leaves to mode 12.
				if (GameCore.keyPressed(131072)) {
					nextMode = 12;
					cursor = 0;
					modeChanged = true;
					return;
				}
				break;
			case 3:
				// The selection moves even while a dialog is open, because the dialog check comes
				// after it.
				moveSelectionSide(gameMenu, 1);
				if (dialogOpen) {
					runDialog();
					return;
				}
				// Choosing a stage needs the carousel at rest and the save flag at saveData 1; it
				// then opens that stage's panel in sub-state 6.
				if (selected == cursor && keyPressed(328192)) {
					if (getTableValue(saveData, 1) > 0) {
						currentLevel = cursor;
						waitingResult = false;
						subState = 6;
						GameCore.selectGirl(cursor);
						return;
					}
					errorFlag = 1;
					showMessage(getText(91, stringTable), errorFlag);
					return;
				}
				if (keyPressed(131072)) {
					releaseFrames();
					nextMode = 4;
					stopBgm();
					modeChanged = true;
					return;
				}
				break;
			case 4:
				// The list takes no input until the first-time message has been dismissed.
				if (!loaded)
					return;
				if (dialogOpen) {
					runDialog();
					return;
				}
				handleMenuInput(cityMenu, 3);
				if (keyPressed(328192)) {
					// The chosen group is stored in pendingGroup; sub-state 1 only acts on it once
					// a move is requested and the intro is over.
					pendingGroup = cursor;
					subState = 1;
					saveState = subState;
					writeProgress(progressData, progressOffset(currentLevel) + 2, (short) saveState);
					currentGroup = pendingGroup;
					loadMap(pendingGroup);
					return;
				}
				if (keyPressed(131072)) {
					openScene(1);
					return;
				}
				break;
			case 5:
				// Ten updates of +10 reach 100, then the map goes back to sub-state 1 and that is
				// saved.
				fadeProgress += 10;
				if (fadeProgress >= 100) {
					fadeProgress = 0;
					subState = 1;
					saveState = subState;
					writeProgress(progressData, progressOffset(currentLevel) + 2, (short) saveState);
					if (soundId > 0)
						playSound(soundId, true);
				}
				// Called on every fade update while the group differs from previousGroup, so the
				// new map's backdrop is ready when the fade ends.
				if (currentGroup != previousGroup)
					loadMap(currentGroup);
				break;
			case 6:
				if (dialogOpen) {
					runDialog();
					// restart the stage from the beginning
					if (dialogCursor == 0 && keyPressed(328192)) {
						progressPercent = 0;
						dialogOpen = false;
						// Clears the stage's cleared flag at progressData 4 + currentLevel, then
						// starts from route step 0 and target 58 with the intro story.
						setTableValue(progressData, 4 + currentLevel, 0);
						loadMap(0);
						showDialog(getText(336, stringTable), 120, 170, 180, 160, 17, 3, false);
						introStarted = true;
						routeStep = 0;
						targetLevel = 58;
						progress = 1;
						enterLevel(currentLevel);
						clearBubble();
						locateCurrentNode();
						subState = 7;
						return;
					}
					break;
				}
				// A cleared stage only opens a scene. Otherwise the stage's save record is read:
				// progress at offset +0, sub-state at +2 and target level at +4.
				if (keyPressed(328192)) {
					progressPercent = 0;
					if (isStageCleared(currentLevel)) {
						openScene(-1);
						return;
					}
					clearGirlSprites();
					progress = readProgress(progressData, progressOffset(currentLevel) + 0);
					saveState = readProgress(progressData, progressOffset(currentLevel) + 2);
					// A saved sub-state of 0 is treated as 1.
					if (saveState == 0)
						saveState = 1;
					saveProgress(true);
					if (progress > 0) {
						// Only a saved sub-state of 4 reopens the list; any other resumes the map
						// in sub-state 1.
						if (saveState == 4) {
							if (pendingSprite == null)
								pendingSprite = createAnim(loadResource("/sprite", 2));
							loaded = true;
							subState = saveState;
						}
						else {
							subState = 1;
						}
						targetLevel = readProgress(progressData, progressOffset(currentLevel) + 4);
						// Target 58 is kept as read; any other target is replaced with the current
						// route step by prepareLevel.
						if (targetLevel != 58)
							prepareLevel();
						for (int i = 0; i < levelNodes.length; i++) {
							for (int j = 0; j < levelNodes[i].length; j++) {
								// A stored value of 1 at the stage offset plus a level id marks
								// that node completed.
								if (getTableValue(progressData, progressOffset(currentLevel) + levelNodes[i][j].levelId) == 1)
									levelNodes[i][j].completed = true;
							}
						}
						loadMap(savedMap);
					}
					else {
						// A stage with no progress starts the intro story in sub-state 7, and
						// progress goes from 0 to 1.
						subState = 7;
						loadMap(0);
						showDialog(getText(336, stringTable), 120, 170, 180, 160, 17, 3, false);
						introStarted = true;
						routeStep = 0;
						targetLevel = 58;
						if (progress < 100)
							progress++;
						enterLevel(currentLevel);
					}
					clearBubble();
					locateCurrentNode();
					return;
				}
				if (keyPressed(131072)) {
					progressPercent = 0;
					releaseFrames();
					nextMode = 4;
					stopBgm();
					modeChanged = true;
					return;
				}
				break;
			case 7:
				updateStory();
				// The story only hands over to the map once it is finished and key 262656 is
				// pressed.
				if (storyDone && GameCore.keyPressed(262656)) {
					subState = 1;
					saveState = subState;
					writeProgress(progressData, progressOffset(currentLevel) + 2, (short) saveState);
					return;
				}
				break;
			case 8:
				updateStory();
				if (GameCore.keyPressed(262656)) {
					// The first press on an uncleared stage marks it cleared. If a later stage
					// exists (currentLevel + 1 < 6) and is not yet open, it also opens it and
					// shows the notice in sub-state 10. Otherwise the sub-state stays 8 and the
					// next press takes the cleared path below.
					if (!isStageCleared(currentLevel)) {
						if (currentLevel + 1 < 6 && !isStageOpen(currentLevel + 1)) {
							subState = 10;
							setTableValue(progressData, 10 + currentLevel + 1, 1);
						}
						setTableValue(progressData, 4 + currentLevel, 1);
						return;
					}
					// A stage above 0 not yet passed sets its flag at 680 + currentLevel, saves
					// and shows sub-state 9. Otherwise the map closes and currentLevel -1 is saved
					// at offset 0.
					if (currentLevel > 0 && !isPassed(currentLevel)) {
						subState = 9;
						setTableValue(progressData, 680 + currentLevel, 1);
						saveProgress(true);
						return;
					}
					setTableValue(progressData, 4 + currentLevel, 1);
					nextMode = 4;
					releaseFrames();
					currentLevel = -1;
					writeProgress(progressData, 0, (short) currentLevel);
					stopBgm();
					modeChanged = true;
					return;
				}
				break;
			case 9:
				if (GameCore.keyPressed(262656)) {
					nextMode = 4;
					releaseFrames();
					currentLevel = -1;
					writeProgress(progressData, 0, (short) currentLevel);
					stopBgm();
					modeChanged = true;
					return;
				}
				break;
			case 10:
				if (GameCore.keyPressed(262656)) {
					// Same ending as sub-state 8: a stage notice first if it is still needed, then
					// the stage is closed and currentLevel -1 is saved.
					if (currentLevel > 0 && !isPassed(currentLevel)) {
						subState = 9;
						setTableValue(progressData, 680 + currentLevel, 1);
						saveProgress(true);
						return;
					}
					nextMode = 4;
					releaseFrames();
					currentLevel = -1;
					writeProgress(progressData, 0, (short) currentLevel);
					stopBgm();
					modeChanged = true;
					return;
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Linear search; true on the first equal element, false for an empty array.
	 */
	private static boolean contains(int value, int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value)
				return true;
		}
		return false;
	}

	private static void paintMap(Graphics g) {
		switch (subState) {
			case 0x00:
				updateTimers(elapsedTime);
				drawFrame(g, 0, 0);
				break;
			case 0x01: {
				updateTimers(elapsedTime);
				if (contains(targetLevel, dimmedLevels)) {
					fillOverlay(0, 0, 240, 320, 119, true);
				}
				drawBackground(g);
				drawArrows(g, -1, 1);
				hudSprite.drawAnimated(g, 2, 0, 320 - 22, 0, 0, 0, true);
				break;
			}
			case 0x03: {
				GameCore.backdropSprite.draw(g, 0, 0, 0, 0, 0, 0);
				drawRoute();
				if (dialogOpen) {
					drawDim(g);
					drawArrows(g, 0, -1);
				}
				else {
					drawArrows(g, 0, 1);
				}
				break;
			}
			case 0x04: {
				GameCore.backdropSprite.draw(g, 0, 0, 0, 0, 0, 0);
				// Pages through the first-time message in the footer. lastPage is computed before
				// the key check, so one press cannot both turn to the last page and close it. For
				// two pages: a press on page 0 turns the page, and the next press on page 1 closes
				// it. Closing sets the flag at progressData 2 and flushes the save so the message
				// does not return.
				if (!loaded) {
					GameCore.fillRect(GameCore.buffer, 0, 232, 240, 88, 16777215);
					GameCore.drawFooter(GameCore.buffer, 232);
					drawMessage(GameCore.buffer, 6, 244, 20, 5238, GameCore.font, 228);
					// messagePages is 1-based and messageIndex 0-based, so the last page is index
					// messagePages - 1.
					lastPage = ((messageIndex == messagePages - 1));
					if (!lastPage && GameCore.keyPressed(262656))
						nextStep();
					if (lastPage && GameCore.keyPressed(262656)) {
						loaded = true;
						GameCore.writeProgress(progressData, 2, (short) 1);
						GameCore.flushSave();
					}
					return;
				}
				drawGirlList();
				if (dialogOpen) {
					drawBox(g, 15, 80, 210, 160, -855690445);
					drawDim(g);
					drawArrows(g, 0, -1);
				}
				else {
					drawArrows(g, 0, 1);
				}
			}
				break;
			case 0x05: {
				drawTransition(g, fadeProgress);
				// This draw also ends the fade at 100, restoring sub-state 1 and playing sound 1;
				// whichever of update or paint sees 100 first resets fadeProgress.
				if (fadeProgress >= 100) {
					fadeProgress = 0;
					subState = 0x01;
					saveState = subState;
					writeProgress(progressData, progressOffset(currentLevel) + 2, (short) saveState);
					GameCore.playSound(1, true);
				}
			}
				break;
			case 0x06: {
				GameCore.backdropSprite.draw(g, 0, 0, 0, 0, 0, 0);
				drawPanel(g, 2, 4, 240 - 4, 224);
				GameCore.hudSprite.draw(g, 10, 6, 23, 0, 0, 0);
				if (cursor == selected && cursor >= 0
						&& cursor < 6 && girlSprite != null)
					girlSprite.drawAnimated(g, 0, 240 - 60, 320, 0, 0, 0, true);
				GameCore.drawTextBox(g, getText(135, stringTable), 9, 31, 0, textColor, font,
						228);
				// The progress field is left as it was when progress is 0; sub-state 6 resets it
				// to 0 on confirm and on back.
				if (progress > 0)
					progressPercent = (routeStep + 1) * 100
							/ routeTable[cursor].length;
				// The bar is five 15 px segments, 75 px wide, clipped to the percentage. For
				// example, route step 5 of 12 gives 6 * 100 / 12 = 50, and 50 * 75 / 100 = 37 px.
				g.setClip(9, 20 + 31, progressPercent * 75 / 100, 12);
				for (int m = 0; m < 5; m++)
					GameCore.hudSprite.draw(g, 35, m * 15 + 9, 20 + 31, 0, 0, 0);
				g.setClip(0, 0, 240, 320);
				// Each entry owns six consecutive texts starting at 169 + cursor * 6: three
				// description lines and three values beside label 168.
				GameCore.drawTextBox(g, getText(169 + cursor * 6, stringTable), 9, 71, 0,
						textColor, font, 228);
				GameCore.drawTextBox(g, getText(170 + cursor * 6, stringTable), 9, 91, 0,
						textColor, font, 228);
				GameCore.drawTextBox(g, getText(171 + cursor * 6, stringTable), 9, 111, 0,
						textColor, font, 228);

				GameCore.drawTextBox(g, getText(168, stringTable), 9, 131, 0, textColor, font,
						228);
				GameCore.drawTextBox(g, getText(172 + cursor * 6, stringTable), 100,
						131, 0x18, textColor, font, 228);
				GameCore.drawTextBox(g, getText(173 + cursor * 6, stringTable), 100,
						151, 0x18, textColor, font, 228);
				GameCore.drawTextBox(g, getText(174 + cursor * 6, stringTable), 100,
						171, 0x18, textColor, font, 228);


				drawFooter(g, 320 - 22 - 66);
				GameCore.drawTextBox(g, getText(136 + cursor, stringTable), 6, 244, 0,
						hintColor, font, 228);
				if (dialogOpen) {
					drawBox(g, 15, 80, 210, 160, -855638017);

					drawBoxFrame(g, 15, 80, 210, 160);
					for (int i = 0; i < 2; i++) {

						// The option under dialogCursor uses frames 26 and 27 plus a highlight;
						// the other option uses frames 28 and 29.
						if (i == dialogCursor) {
							drawHighlight(g, 15, 155 + 30 * i, 210, 42);
							iconSprite.draw(g, 26 + i, 120, 165 + 30 * i, 0, 0, 0);
						}
						else {
							iconSprite.draw(g, 28 + i, 120, 165 + 30 * i, 0, 0, 0);
						}
					}
					GameCore.drawTextBox(g, getText(153, stringTable), 120, 120, 3,
							5238, font, 200);

					drawArrows(g, 0, -1);
				}else {
					drawArrows(g, 0, 1);
				}
			}
				break;
			case 0x07:
				fillRect(g, 0, 0, 240, 320, (0x000000));
				drawBackdropFill((0xffffff));
				if (storyDone && tickCount % 10 < 5)
					drawText(g, getText(30, stringTable), 120, 320 - 35, 0x11, 0xffffff,
					font);
				break;
			case 0x08:
				fillRect(g, 0, 0, 240, 320, (0x000000));
				drawBackdropFill((0xffffff));
				if (storyDone && tickCount % 10 < 5)
					drawText(g, getText(30, stringTable), 120, 320 - 35, 0x11, 0xffffff,
					font);
				break;
			case 0x09: {
				fillRect(g, 0, 0, 240, 320, (0x000000));
				GameCore.drawTextBox(g, getText(149, stringTable)
						+ getText(124 + currentLevel, stringTable)
						+ getText(150, stringTable), 120, 160, 3, textColor, font, 220);
				break;
			}
			case 0x0a: {
				fillRect(g, 0, 0, 240, 320, (0x000000));
				// Names the next stage (124 + currentLevel + 1), the one sub-state 8 has just
				// opened.
				GameCore.drawTextBox(g, getText(151, stringTable)
						+ getText(124 + currentLevel + 1, stringTable)
						+ getText(152, stringTable), 120, 160, 3, textColor, font, 220);
				break;
			}
			default:
				break;
		}
	}

	private static void loadMapSprites() {
		// Loads once until releaseFrames clears mapSprite; frames from sprite 7 are merged into
		// mapSprite, and the temporary is dropped.
		if (mapSprite != null)
			return;
		mapSprite = GameCore.createAnim(GameCore.loadResource("/sprite", 6));
		tempSprite = GameCore.createAnim(GameCore.loadResource("/sprite", 7));
		mapIcons = GameCore.createAnim(GameCore.loadResource("/sprite", 16));
		mapSprite.mergeFrames(0, 0, -1, tempSprite);
		tempSprite = null;
		mapOverlay = GameCore.createAnim(GameCore.loadResource("/sprite", 15));
	}

	/**
	 * Builds four copies of sprite 11. Three of them get extra frames from sprites 13, 12 and 14,
	 * so drawRoute can use frame numbers for each look. routeSprite guards the whole block, so it
	 * reloads only after clearGirlSprites or releaseFrames.
	 */
	static void loadLevelSprites() {
		if (routeSprite != null)
			return;
		routeSprite = createAnim(loadResource("/sprite", 11));
		routeSpriteB = createAnim(loadResource("/sprite", 11));
		routeTemp = createAnim(loadResource("/sprite", 13));
		routeSpriteB.mergeFrames(0, 0, -1, routeTemp);
		routeTemp = null;
		routeSpriteC = createAnim(loadResource("/sprite", 11));
		routeTemp = createAnim(loadResource("/sprite", 12));
		routeSpriteC.mergeFrames(0, 0, -1, routeTemp);
		routeTemp = null;
		routeSpriteD = createAnim(loadResource("/sprite", 11));
		routeTemp = createAnim(loadResource("/sprite", 14));
		routeSpriteD.mergeFrames(0, 0, -1, routeTemp);
		routeTemp = null;
	}

	private static void clearGirlSprites() {
		girlSprite = null;
		routeSprite = null;
		routeSpriteB = null;
		routeSpriteC = null;
		routeSpriteD = null;
	}

	private static void drawLabel(String s, int x, int y) {
		// Width is counted from one character width per character plus 10 px padding; at 8 px per
		// character, 5 characters give 50 px.
		int w = charWidth(font) * s.length() + 10;
		fillRect(buffer, x, y, w, 20, 5609898);
		// Drawing the inner rectangle 1 px in on each side of the outer one leaves a 1 px border.
		fillRect(buffer, x + 1, y + 1, w - 2, 18, 13075175);
		drawText(buffer, s, x + 5, y + 10, 0x6, 0x000000, font);
	}

	private static void drawRoute() {
		drawPanel(buffer, 2, 4, 240 - 4, 302);
		if ((cursor == selected) && cursor >= 0 && cursor < 6 && girlSprite != null) {
			girlSprite.drawAnimated(buffer, 0, 240 / 2, 320, 0, 0, 0, true);
			drawLabel(getText(124 + cursor, stringTable), 10, 10);
			if (world == 0) {
				if (progress > 0)
					progressPercent = (routeStep + 1) * 100
							/ routeTable[cursor].length;
				else
					progressPercent = 0;
				buffer.setClip(10, 20 + 15, progressPercent * 75 / 100, 12);
				for (int m = 0; m < 5; m++)
					GameCore.hudSprite.draw(buffer, 35, m * 15 + 10, 20 + 15, 0, 0, 0);
				buffer.setClip(0, 0, 240, 320);
			}
		}
		// slide the carousel towards the newly selected entry
		if (selected != cursor) {
			// slideCounter advances once per draw. At 1 the portrait of the new entry loads; after
			// slideSteps more frames the cursor settles on it and the selection is applied.
			slideCounter++;
			if (slideCounter == 1)
				girlSprite = GameCore.createAnim(GameCore.loadResource("/girls", 0 + selected));
			else if (slideCounter > slideSteps)
			{
				slideCounter = 0;
				cursor = selected;
				GameCore.selectGirl(selected);
				slideDir = 0;
			}
		}
		if(selected==-1)slideDir=0;
		// First of the five visible entries, chosen so the cursor lands in slot 2, the centre.
		// Cursor 0 gives yMid 4, showing entries 4, 5, 0, 1, 2.
		int yMid = (cursor - 2 + 6) % 6;
		int offX=0, offY=0;
		if (selected != cursor) {
			for (int i = yMid; i < yMid + 5; i++) {
				// The entry that would slide off the edge gets no offset and is left undrawn.
				if ((slideDir == 1 && i - yMid == 5 - 1)
						|| (slideDir == -1 && i - yMid == 0)) {
					offX = offY = 0;
				}
				else {
					// Moves each entry from its slot towards the neighbouring slot by slideCounter
					// / slideSteps. For example, the centre slot with slideDir 1 at counter 3
					// moves (180 - 120) * 3 / 6 = 30 px right.
					offX = (pathOffsets[(i - yMid + slideDir) * 2]
					                    - pathOffsets[(i - yMid) * 2]) * slideCounter / slideSteps;
					offY = (pathOffsets[(i - yMid + slideDir) * 2 + 1]
					                    - pathOffsets[(i - yMid) * 2 + 1]) * slideCounter
					                    / slideSteps;
				}
				// The centre entry is drawn in three layers: its frame, routeSpriteB frame 1, then
				// the frame again on top. Slots 1 and 3 use routeSpriteD and the outer slots
				// routeSpriteB.
				if (i - yMid == 5 / 2) {
					routeSprite.draw(
							buffer,
							3 + (i) % 6,
							pathOffsets[(i - yMid) * 2] + offX,
							pathOffsets[(i - yMid) * 2 + 1]
							            + offY, 0, 0, 0);
					routeSpriteB.draw(buffer, 1, pathOffsets[(i - yMid) * 2]
					                                         + offX, pathOffsets[(i - yMid) * 2 + 1] + offY, 0, 0, 0);
					routeSprite.draw(
							buffer,
							3 + (i) % 6,
							pathOffsets[(i - yMid) * 2] + offX,
							pathOffsets[(i - yMid) * 2 + 1]
							            + offY, 0, 0, 0);
				}
				else if ((i - yMid == 1) || (i - yMid == 3))
					routeSpriteD.draw(
							buffer,
							3 + (i) % 6,
							pathOffsets[(i - yMid) * 2] + offX,
							pathOffsets[(i - yMid) * 2 + 1]
							            + offY, 0, 0, 0);
				else if ((slideDir == 1 && i - yMid == 5 - 1)
						|| (slideDir == -1 && i - yMid == 0))
				{}
				else
					routeSpriteB.draw(buffer, 3 + (i) % 6,
							pathOffsets[(i - yMid) * 2] + offX,
							pathOffsets[(i - yMid) * 2 + 1] + offY, 0, 0, 0);
			}
			// Second pass: routeSpriteC copies drawn 50 px lower with transform 0x02 for every
			// entry except the centre and the one leaving.
			for (int i = yMid; i < yMid + 5; i++) {
				if ((slideDir == 1 && i - yMid == 5 - 1)
						|| (slideDir == -1 && i - yMid == 0)) {
					offX = offY = 0;
				}
				else {
					offX = (pathOffsets[(i - yMid + slideDir) * 2]
					                    - pathOffsets[(i - yMid) * 2]) * slideCounter / slideSteps;
					offY = (pathOffsets[(i - yMid + slideDir) * 2 + 1]
					                    - pathOffsets[(i - yMid) * 2 + 1]) * slideCounter
					                    / slideSteps;
				}
				if ((i - yMid == 5 / 2) || ((slideDir == 1 && i - yMid == 5 - 1)
						|| (slideDir == -1 && i - yMid == 0)))
				{}
				else routeSpriteC.draw(
						buffer,
						3 + (i) % 6,
						pathOffsets[(i - yMid) * 2] + offX, pathOffsets[(i - yMid)
						                                                * 2 + 1] + 50 + offY, 0x02, 0, 0);
			}
		}
		else {
			// At rest in world 1, a mark flags an entry above 0 that is not yet passed.
			if (cursor > 0 && world == 1 && !isPassed(cursor))
				GameCore.markSprite.drawAnimated(buffer, 1, 35, 40 + 2, 0, 0, 0, true);
			for (int i = yMid; i < yMid + 5; i++) {
				if ((i - yMid == 5 / 2)) {
					routeSprite.draw(buffer, 3 + (i) % 6,
							pathOffsets[(i - yMid) * 2] + offX,
							pathOffsets[(i - yMid) * 2 + 1] + offY, 0, 0, 0);
					routeSpriteB.draw(buffer, 1, pathOffsets[(i - yMid) * 2]
					                                         + offX, pathOffsets[(i - yMid) * 2 + 1] + offY, 0, 0, 0);
					routeSprite.draw(buffer, 3 + (i) % 6,
							pathOffsets[(i - yMid) * 2] + offX,
							pathOffsets[(i - yMid) * 2 + 1] + offY, 0, 0, 0);
					for (int it = 0; it < 6; it++) {
						routeSpriteB.draw(buffer, 2, linkPositions[it * 2],
								linkPositions[it * 2 + 1], 0, 0, 0);
					}
				}
				else if ((i - yMid == 1))
					routeSpriteD.draw(buffer, 3 + (i) % 6,
							pathOffsets[(i - yMid) * 2] + offX,
							pathOffsets[(i - yMid) * 2 + 1] + offY, 0, 0, 0);
				else if ((i - yMid == 3))
					routeSpriteD.draw(buffer, 3 + (i) % 6,
							pathOffsets[(i - yMid) * 2] + offX,
							pathOffsets[(i - yMid) * 2 + 1] + offY, 0, 0, 0);
				else
					routeSpriteB.draw(buffer, 3 + (i) % 6,
							pathOffsets[(i - yMid) * 2], pathOffsets[(i - yMid) * 2
							                                         + 1], 0, 0, 0);
			}
			for (int i = yMid; i < yMid + 5; i++) {
				if ((i - yMid == 5 / 2)) {
				}
				else routeSpriteC.draw(buffer, 3 + (i) % 6,
						pathOffsets[(i - yMid) * 2], pathOffsets[(i - yMid) * 2 + 1] + 50,
						0x02, 0, 0);
			}
		}
	}

	private static void drawGirlList() {
		GameCore.pendingSprite.draw(GameCore.buffer, 0, 120, 20 + 19, 0, 0, 0);
		GameCore.pendingSprite.draw(GameCore.buffer, 0, 120,
				151 + 22, 0, 0, 0);
		// Shows up to four entries of the page in a 2x2 grid, stopping at entry 6. For example,
		// scrollPage 4 draws entries 4, 5 and 6 only.
		for (int l = 0; l <= 3 && (scrollPage + l) <= 6; l++) {
			int x, y;
			// Even l goes in the left column, odd l in the right; l 2 and 3 go in the lower row.
			if (l % 2 == 0 )
				x = (120 - 60);
			else x = (120 + 60);
			if (l % 4 > 1)
				y = (151 + 30);
			else y = (20 + 27);

			GameCore.pendingSprite.draw(GameCore.buffer, 11 + scrollPage + l,
					x, y, 0, 0, 0);
			GameCore.pendingSprite.draw(GameCore.buffer, 1, x, y, 0, 0,
					0);
			GameCore.pendingSprite.draw(GameCore.buffer, 4 + scrollPage + l, x,
					y + 63 + 28, 0, 0, 0);
			if ((scrollPage + l) == cursor) {
				// The selection brackets sit half the label frame's width plus 3 px to either side
				// of its centre.
				int size = GameCore.pendingSprite
				.frameWidth(4 + scrollPage + l) / 2 + 3;
				GameCore.pendingSprite.draw(GameCore.buffer, 2, x, y, 0, 0,
						0);
				GameCore.pendingSprite.drawAnimated(GameCore.buffer, 2, x - size,
						y + 63 + 36, 0, 0, 0, true);
				GameCore.pendingSprite.drawAnimated(GameCore.buffer, 2, x + size,
						y + 63 + 36, 0, 0, 0, true);
			}

			// World 1 marks entries above 0 whose flag at 686 + index is 0; world 0 marks the
			// entries set in girlUnlocked.
			if (world == 1
					&& scrollPage + l > 0
					&& GameCore
					.getTableValue(GameCore.progressData,
							686 + scrollPage + l) == 0) {
				GameCore.markSprite.drawAnimated(GameCore.buffer, 1, x + 30, y + 10, 0,
						0, 0, true);
			}
			else if (world == 0 && girlUnlocked[scrollPage + l]) {
				GameCore.markSprite.drawAnimated(GameCore.buffer, 0, x + 30, y + 10, 0,
						0, 0, true);
			}
		}
		// Scroll hints appear only when there is a page below (scrollPage under 4) or above it.
		if (scrollPage < 4)
			GameCore.pendingSprite.drawAnimated(GameCore.buffer, 0, 240 / 2, 330 - 28, 0,
					0, 0, true);
		if (scrollPage > 0)
			GameCore.pendingSprite.drawAnimated(GameCore.buffer, 1, 240 / 2, 4 + 20, 0,
					0, 0, true);
	}

	static void loadMap(int map) {
		// Switching maps drops all layers and ends any shake, so nothing from the old map is drawn
		// over the new one.
		clearLayers(true);
		currentMap = map;
		// Maps 0 to 6 load the "/m" + number backdrop; any other value leaves mapBackdrop null.
		if (currentMap >= 0 && currentMap < 7)
			mapBackdrop = GameCore.loadAnim("/m" + currentMap);
		else
			mapBackdrop = null;
		mapId = currentMap;
	}

	private static void clearLayers(boolean flag) {
		shakeIndex = -1;
		if (flag) {
			layerA = null;
			layerB = null;
			layerC = null;
		}
	}


	static void paintScene(Graphics g) {
		// Shifts by the current shake pair and shifts back after the layers, so only the scene
		// shakes and the footer, text and HUD stay still.
		if (shakeIndex >= 0) {
			g.translate(shakeOffsets[shakeIndex * 2],
					shakeOffsets[shakeIndex * 2 + 1]);
		}
		fillRect(g, 0, 0, 240, 320, (0xffffff));
		// A negative mapId draws only an outline above the footer area, black for -1 and white
		// otherwise.
		if (mapId < 0) {
			if (mapId == -1)
				g.setColor(0x000000);
			else
				g.setColor(0xffffff);
			g.drawRect(0, 0, 240, 320 - 88);
		}
		else {
			mapBackdrop.draw(g, 0, 0, 0, 0, 0, 0);
		}
		// Each layer is drawn only while its position is between 0 and 9 and it exists.
		if (layerAPos >= 0 && layerAPos < 10 && layerA != null)
			layerA.paint(g);
		if (layerBPos >= 0 && layerBPos < 10 && layerB != null)
			layerB.paint(g);
		if (layerCPos >= 0 && layerCPos < 10 && layerC != null)
			layerC.paint(g);
		if (shakeIndex >= 0) {
			g.translate(-shakeOffsets[shakeIndex * 2],
					-shakeOffsets[shakeIndex * 2 + 1]);
		}
		if ((overlayFlags & (1 << 2)) != 0)
			drawFooter(g, 320 - 88);
		// While waiting, a press turns the page; lastPage is only updated on frames without a
		// press, so it shows the page state before any turn.
		if (waitingResult) {
			drawMessage(g, 6, 244, 20, 5238, font, 228);
			if (GameCore.keyPressed(262656)) {
				nextStep();
			}
			else {
				lastPage = ((messageIndex == messagePages - 1));
			}
		}
		else {
			if (bubbleIndex < 0) {
			}
			else {
				if ((overlayFlags & (1 << 3)) != 0)
					drawPendingText(g);
				if ((overlayFlags & (1 << 3)) != 0)
					drawButtons(g);
			}
		}
		hudSprite.drawAnimated(g, 0, 215, 305, 0, 0, 0, true);

		// 14 sets bits 1, 2 and 3, so clearing a bit before this paint hides the footer or the
		// bubble text for one frame only.
		overlayFlags = 14;
	}


	private static void drawBackground(Graphics g) {
		drawFrame(g, 0, 0);
	}

	private static void setFlags(int flags) {
		// Bits are only ever added here; nothing in this code clears them.
		dirtyFlags |= flags;
	}

	static void clearBubble() {
		bubbleIndex = -1;
	}

	static void showBubble(int index, int id, int offset) {
		// Text is only reloaded when the bubble or text id changes, so calling this every frame
		// does not reset the page being read.
		if ((bubbleIndex != index || bubbleId != id)) {
			bubblePos = offset;
			bubbleIndex = index;
			bubbleId = id;
			messageText = getText(bubbleId, bubbleStrings[bubbleIndex]);
			messageIndex = 0;
			messagePages = measureText(font, 228);
			setFlags(1);
			lastPage = false;
		}
	}

	// reads the speaker tag ("%r" + p, y or a digit) and returns the page count
	static int measureText(Font font, int desiredWidth) {
		int desiredLineChars;
		int totalLines;
		int pageCount;
		// Returns -1 for no text.
		if (messageText == null) return -1;
		for (int n = 0; n < messageText.length(); n++)
			if (messageText.charAt(n) == '%' && messageText.charAt(++n) == 'r') {
				char tag = messageText.charAt(++n);
				if (tag == 'p') {
					bubbleLevel = -1;
					break;
				}
				if (tag == 'y') {
					bubbleLevel = -2;
					break;
				}
				if (tag >= '0' && tag <= '9') {
					bubbleLevel = tag - '0';
					break;
				}
			}
		// Only a tag at the very start is stripped, by dropping the first three characters ("%r"
		// and the tag letter).
		if(messageText.charAt(0)=='%'){
			messageText = messageText.substring(3,messageText.length());
		}
		// Pages = ceil(ceil(length / chars per line) / 3). At 228 px and 12 px per character that
		// is 19 characters per line: 50 characters make 3 lines and 1 page, 60 make 4 lines and 2
		// pages.
		desiredLineChars = (desiredWidth) / charWidth(font);
		totalLines = (messageText.length() / desiredLineChars);
		if ((messageText.length() %
				desiredLineChars) != 0) totalLines++;
		pageCount = (totalLines / 3);
		if ((totalLines % 3) != 0) pageCount++;
		return pageCount;
	}

	static boolean nextStep() {
		// Advances without a bound; callers compare messageIndex with messagePages - 1 to know
		// when to stop.
		messageIndex++;
		return true;
	}

	private static void drawPendingText(Graphics g) {
		// Only bubbles anchored at the bottom (bubblePos 0) get the speaker header.
		if (bubbleIndex >= 0 && bubblePos == 0) {
			int level = bubbleLevel;
			if (level >= (-2))
				GameCore.hudSprite.draw(g, 0, 0, 232, 0, 0, 0);
			// The speaker name is text 124 + level, so level 2 uses 126, -1 uses 123 and -2 uses
			// 122.
			if (level >=0)
				drawTextBox(g, getText(124 + level,
						stringTable), 40, 212, 0x011, 13238383,
						font, 240);
			else if (level >= (-2) ) {
				drawTextBox(g, getText(124 + level,
						stringTable), 40, 212, 0x11, 13238383,
						font, 240);
			}
		}
	}

	private static void drawButtons(Graphics g) {
		if (bubbleIndex >= 0) {
			int btnTextX;
			int btnTextY;
			// bubblePos 0 draws the text at the bottom (6, 244); any other value draws it at the
			// top (20, 20).
			if (bubblePos == 0) {
				btnTextX = 6;
				btnTextY = 244;
			}
			else {
				btnTextX = 16+4;
				btnTextY = 20;
			}
			// Sets dirty bit 1 while overlayState is 0.
			if (overlayState == 0) setFlags(1 << 1);
			drawMessage(g, btnTextX, btnTextY, 20, 5238, font, 228);

			lastPage = ((messageIndex == messagePages-1));
		}
	}

	private static void handleToggle() {
		// Each update checks the next expected key. A match advances toggleIdx, and the last match
		// resets it and flips the hidden switch. Any other key press restarts from step 0, even if
		// that key is the first in the pattern.
		if (keyPressed(togglePattern[toggleIdx])) {
			toggleIdx++;
			if (toggleIdx >= togglePattern.length) {
				toggleIdx = 0;
				toggleDebug();
				toggled = !toggled;
			}
		}
		else if (anyKeyPressed()) {
			toggleIdx = 0;
		}
	}

}
