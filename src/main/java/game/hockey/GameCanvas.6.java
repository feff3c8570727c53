/*
 * Runs a screen state machine and the match and phase bookkeeping for a game canvas, with all
 * state held in static fields shared across methods. updateScreen dispatches on screenState2: each
 * case draws its panels, reads keys, and either changes screens or hands control to processState,
 * then advances the cursorBase frame counter that blink effects key off. setupMatch clears both
 * teams, scores and targeting in GameData and Sprite and places players according to playerCount
 * and humanFirst. nextPhase, isPhaseComplete and advanceRound step mode through timed phases, and
 * advanceRound saves progress after every step.
 */
package game.hockey;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable{
	public static int isoX;
	public static int isoY;
	public static long elapsedTime = 0L;
	public static boolean isActive = true;
	private static Graphics screenGraphics;
	public static boolean drawingWorld;
	static long pauseElapsed;
	static long frameTime;
	public static String[] strings;
	static int detailLevel;
	static byte[][] cupBytes;
	static int[][] charMap;
	static int[] cupWidths, cupShifts;
	static int[] bufferRows;
	/**
	 * Column and row of the cursor; neither is read by any method here.
	 */
	private static int cursorRow, cursorCol;

	public static int screenState2;
	public static int mode3;
	private static Image barImage;
	private static Image backgroundImage;
	private static Image arrowImage3;
	private static Image backImage2;
	private static Image bannerImage;
	private static Image highlightImage;
	private static Image headerImage;
	private static Image cursorImage2;
	static Graphics offscreenGraphics;

	public static int level;
	// frame counter of the current screen
	private static int cursorBase;
	private static int cursor;
	private static int[] iconIndexes;

	static boolean compactMode;

	static int scrollX2;

	public static byte[] tileData;
	public static boolean dirty;

	public static byte orderList[];

	public static int baseCount, totalCount;

	private static String scrollText;
	private static boolean imagesLoaded;
	private static int panelBottom;
	public static int polyY[];
	public static int pulse;
	public static int moveCount;
	public static int glowColor;
	public static short pointTable[][];

	public static int cycleCount;
	private static boolean humanFirst;
	public static int cursorIndex;
	public static boolean busy;
	/**
	 * Holds 0 or 1 and is added to 80 to choose the dialog string, strings[80] or strings[81], on
	 * screens 53 and 124.
	 */
	private static int hasSavedGame;
	private static boolean needsRedraw;

	public static int cardIndex;

	/**
	 * Resume position handed to the home team when setupMatch runs with playerCount 2.
	 */
	private static int pendingX, pendingY;

	public static int mode;
	public static long elapsedMillis;
	public static int elapsedMinutes;
	public static int counter;
	public static int alpha;
	private static boolean blink;
	protected static int cameraX;
	protected static int cameraY;
	private static boolean firstDraw;
	public static int barY;
	/**
	 * cardIndex above shifts every element of the replay control bar horizontally by the same
	 * amount.
	 */
	public static int slideWidth;
	public static int slideHeight, slideBaseX, slideBaseY;
	public static int activeColor;
	/**
	 * Replay end position; screen 50 compares it with stateTimer (current position) and
	 * activeColor (start position), all on a scale that wraps at 2580.
	 */
	public static int timerA;
	public static int stateTimer;
	public static boolean queueWrapped;
	public static boolean replaying;
	public static int playerCount;
	public static int menuCursor;
	public static int cursorY2;
	public static int timeLeft;
	public static int nextScreen;
	public static short hitCounts[][];

	static String[] playerNames;
	private static boolean soundEnabled;

	private static boolean showHints;
	private static boolean showMoves;
	private static byte[] altData;
	private static int mode2;
	private static int boardMode;
	private static int variant2;
	private static int roundType;
	private static boolean aiEnabled;
	private static int pauseTimer;
	public static int levelIndex2;
	private static boolean wasHidden;

	/**
	 * Replaces only the first occurrence of the character; later ones stay. For example,
	 * replaceChar("a%b%", '%', "12") gives "a12b%". If the character is absent, s itself is
	 * returned.
	 */
	public static String replaceChar(String s, char toBeReplaced, String replaceWith) {
		StringBuffer buffer = new StringBuffer(s);
		int pos = s.indexOf(toBeReplaced);
		if (pos != -1) {
			buffer.deleteCharAt(pos);
			return buffer.insert(pos, replaceWith).toString();
		}
		return s;
	}

	/**
	 * Returns the x coordinate, truncated toward zero, where the line through (a1,0) and (0,b1)
	 * meets the line through (a2,0) and (0,b2). For example, (4,2,2,4) gives -16 / -12 = 1, where
	 * the exact value is 4/3. A zero denominator, which happens with parallel lines, throws
	 * ArithmeticException.
	 */
	private static int solveX(int a1, int b1, int a2, int b2) {
		return a1 * a2 * (b1 - b2) / (a2 * b1 - a1 * b2);
	}

	/**
	 * Returns the matching y coordinate for the same pair of lines, by the same rounding and with
	 * the same denominator; (4,2,2,4) also gives 1.
	 */
	private static int solveY(int a1, int b1, int a2, int b2) {
		return b1 * b2 * (a2 - a1) / (a2 * b1 - a1 * b2);
	}

	/**
	 * Handles one step of the current screen: drawing, key handling and transitions. The default
	 * case does nothing except advance the frame counter.
	 */
	private static void updateScreen() {
		switch (screenState2) {
		case 3:
			
			// In mode 99, or with playerCount 2, the second label skips two string slots, so the
			// list shows strings[76] and strings[79].
			boolean b102 = mode == 99;
			if (needsRedraw) {
				renderView(cameraX, cameraY);
				drawSprites();
				drawHeaderForState();
				updateStatusText(true, true);
				
				drawSelectableList(30, 63, 116, 2, 22, 72, false, true);
				for (int i = 0; i < 2; ++i) {
					int id = i;
					if ((b102 || playerCount == 2) && id > 0)
						id += 2;
					drawText(screenGraphics, strings[76+id], 44, panelBottom + i * 17 + 5, 1, 0, i == cursor ? 2 : 3);
				}
				// A pending wasHidden flag uses up this redraw and leaves needsRedraw set, so the
				// panel is drawn again on the next call.
				if (wasHidden)
					wasHidden = false;
				else
					needsRedraw = false;
			}
			refreshScrollText();
					
			drawDialog(strings[113], true, true);

			moveCursor(2);
			// The cursor is remapped exactly as the labels were, so id equals the shown string's
			// index minus 76.
			int id = cursor;
			if ((b102 || playerCount == 2) && id > 0)
				id += 2;
			if (isKeyPressed(8448)) {
				if (id == 0) {
					getItemText(4);
					busy = false;
				} else if (id == 1) {
					hasSavedGame = 1;
					setScreen(124);
				}
			} else if (isKeyPressed(4096)) {
				getItemText(4);
				busy = false;
			}
			break;
		case 5:
			// replaying stays false on this screen until one of the two keys is pressed, and then
			// screen 3 takes over.
			replaying = false;
			prepareScreen();
			screenGraphics.setColor(0xff, 0, 0);
			screenGraphics.drawString(strings[77], 0, 0, 0);
			if (isKeyPressed(256) || isKeyPressed(8192)) {
				replaying = true;
				setScreen(3);
				busy = true;
			}
			break;
		case 50:
			prepareScreen();	
			if (isKeyPressed(256))
				replaying = !replaying;
			// Leaves the replay when that key is pressed, or when the other key is pressed after
			// playback has reached its end position.
			if (isKeyPressed(8192) || (stateTimer == timerA && isKeyPressed(256))) {
				replaying = true;
				firstDraw = true;
				GameData.replayFinished = true;
				getItemText(4);
				break;
			}
			drawHeader(104, false);
		
			
			// True for 5 of every 10 frames, which makes the marker blink.
			if (cursorBase%10 < 5)
				drawText(screenGraphics,"R",5,8,0,0,0);
			
			if (isKeyPressed(64) || isKeyHeld(64)) {
				screenGraphics.setColor(251, 207, 2);  
				replaying = false;
			}
			else
				screenGraphics.setColor(0xff, 0xff, 0xff);
			drawText(screenGraphics,"4",5+cardIndex,213,1,0,0);			

			GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
			
			// Left move arrow
			screenGraphics.fillTriangle(20+cardIndex, 210, 12+cardIndex, 214, 20+cardIndex, 218);
			screenGraphics.fillRect(20+cardIndex, 210, 3, 8);
			
			// Progress bar
			screenGraphics.setColor(0xff, 0xff, 0xff);
			screenGraphics.drawRect(24+cardIndex, 211, 36, 5);
			screenGraphics.setColor(0xe4, 0x8c, 0x06);					
			int time = stateTimer;
			int endTime = timerA;
			
			// Progress is measured from the start position activeColor. For example, with
			// activeColor 2500, stateTimer 100 and timerA 600, both values go negative and wrap to
			// 180 and 680, so the bar fill is 35*180/680 = 9 pixels.
			time -= activeColor;
			endTime -= activeColor;			
			
			// positions wrap around after 2580
			if (time < 0)
				time = stateTimer + 2580 - activeColor;
			if (endTime <= 0)
				endTime = timerA + 2580 - activeColor;
			screenGraphics.fillRect(25+cardIndex, 212, 35 * time / endTime, 4);

			// Right move arrow		
			if (isKeyPressed(4) || isKeyHeld(4)) {
				screenGraphics.setColor(251, 207, 2);   
				replaying = false;
			}
			else
				screenGraphics.setColor(0xff, 0xff, 0xff);
			
			screenGraphics.fillRect(62+cardIndex, 210, 2, 8);
			screenGraphics.fillTriangle(64+cardIndex, 210, 72+cardIndex, 214, 64+cardIndex, 218);
			drawText(screenGraphics,"6",75+cardIndex,213,1,0,0);
			
			// Stop / pause / play indicator
			if (stateTimer == timerA) {
				screenGraphics.setColor(0xff, 0, 0);
				screenGraphics.fillRect(90+cardIndex, 211, 8, 8);
			} else if (replaying) {
				if (cursorBase%10 < 5) {
					screenGraphics.setColor(0xff, 0, 0);
					screenGraphics.fillRect(90+cardIndex, 211, 4, 8);
					screenGraphics.fillRect(96+cardIndex, 211, 4, 8);	
				}
			} else  {
				if (cursorBase%10 < 5) {
					screenGraphics.setColor(0, 0xff, 0);
					screenGraphics.fillTriangle(91+cardIndex, 210, 99+cardIndex, 214, 91+cardIndex, 218);
				}
			}
			drawText(screenGraphics,"5",105+cardIndex,213,1,0,0);
			break;
			
		case 51:
			// Rewinds playback to the start position and forces a full first draw before showing
			// the replay screen.
			firstDraw = true;
			stateTimer = activeColor;
			setScreen(50);
			break;
		// id3 skips three slots after the first entry, so the labels are strings[76], strings[80]
		// and strings[81].
		case 52:
			resetStatusRow();
			updateStatusText(true, true);
			drawSelectableList(30, 63, 116, 3, 22, 72, false, true);
			for (int i = 0; i < 3; ++i) {
				int id3 = i;
				if (id3 > 0)
					id3 += 3;
				drawText(screenGraphics, strings[76+id3], 44, panelBottom + i * 17 + 5, 1, 0, i == cursor ? 2 : 3);
			}
			scrollText = strings[149];
			refreshScrollText();
				
			drawDialog(strings[113], false, true);

			moveCursor(3);
			// Entry 0 returns to the replay. Entries 1 and 2 both open screen 53, and the
			// hasSavedGame value they set chooses its dialog text.
			if (isKeyPressed(8448)) {
				if (cursor == 0) {
					resetStatusRow();
					setScreen(50);
				} else if (cursor == 1) {
					setScreen(53);
					hasSavedGame = 0;
				} else if (cursor == 2) {
					setScreen(53);
					hasSavedGame = 1;
				}
			}
			break;
		case 53:
			resetStatusRow();
			updateStatusText(true, true);
			drawSelectableList(30, 63, 116, 2, 22, 72, false, true);
			for (int i = 0; i < 2; ++i)
				drawText(screenGraphics, strings[109+i], 44, panelBottom + i * 17 + 5, 1, 0, i == cursor ? 2 : 3);

			scrollText = strings[149];
			refreshScrollText();
				
			drawDialog(strings[80+hasSavedGame], false, true);

			moveCursor(2);
			if (isKeyPressed(8448)) {
				// Confirming on screen 53 depends on the value chosen on screen 52: 0 rebuilds the
				// board and switches mode3 to 101, and 1 calls shutdown. The second entry goes
				// back to screen 52.
				if (cursor == 0) {
					if (hasSavedGame == 0) {
						resetBoard();
						resetStatusRow();
						updateStatusText(false, true);
						scrollText = strings[149];
						refreshScrollText();
						drawDialog(strings[113], false, false);
						isActive = true;
						mode3 = 101;
					} else
						shutdown();
				} else 
					setScreen(52);
			}
			break;
		case 101:	
			// Sound 12 plays when the frame counter equals 1. isActive is cleared only when sound
			// is enabled.
			if (cursorBase == 1 && isActive) {
				playSound(12);
				
				if (soundEnabled)
					isActive = false;
			}
			if (needsRedraw) {
				updateStatusText(true, false);
			
				if (!busy) {
					screenGraphics.setClip(0, 0, 176, 220);
					drawBackground();
				}
				
				drawItemList(screenGraphics, 33, 47, 3, cursor, 17, 12);
			}
			refreshScrollText();
				
			drawDialog(strings[0], false, true);

			processState();
			updateCheatMode();
			break;
		case 104:
			if (needsRedraw) {
				updateStatusText(true, false);
				needsRedraw = false;
			}
			
			if (!busy) {
				screenGraphics.setClip(0, 0, 176, 220);
				drawBackground();
			}

			drawBand(51, 22);
			// With boardMode 0 the icon number comes straight from iconIndexes; in other board
			// modes it is looked up through altData.
			drawArrowUp(screenGraphics, (boardMode == 0 ? iconIndexes[0] : altData[iconIndexes[0]]), 15, 57);
			drawFrame(screenGraphics, 15, 57);
			drawText(screenGraphics,playerNames[0], 33, 60, 1, 0, 0);
			
			drawArrowUp(screenGraphics, (boardMode == 0 ? iconIndexes[1] : altData[iconIndexes[1]]), 148, 57);
			drawFrame(screenGraphics, 148, 57);

			drawText(screenGraphics,playerNames[1], 143, 60, 1, 2, 0);
			
			refreshScrollText();

			GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
			// Outer border
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.drawRect(7, 95, 161, 49);
			screenGraphics.setColor(0xA7A2A7);
			screenGraphics.fillRect(8, 96, 160, 48);
			// Bottom bar
			screenGraphics.setColor(0xFF9E00);
			screenGraphics.fillRect(8, 96 + 48, 160, 12);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawRect(7, 144, 161, 12);
			screenGraphics.setColor(0xEB5E01);
			screenGraphics.drawRect(8, 144 + 1, 159, 10);
			// Shadow lines
			screenGraphics.setColor(0x000000);
			screenGraphics.drawLine(8, 157, 168, 157);
			screenGraphics.drawLine(169, 96, 169, 157);

			// cursorIndex holds two binary choices: the quotient by 2 picks the left label and the
			// remainder picks the right. For example, cursorIndex 2 shows strings[66] on the left
			// and strings[65] on the right.
			drawText(screenGraphics,strings[65+cursorIndex/2], 60, 148, 1, 1, 2);
			drawText(screenGraphics,strings[65+cursorIndex%2], 116, 148, 1, 1, 2);
			drawCardSlot(88, 145, 60, 1);
			
			GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
			
			
			// The animation advances only on even frames, so it runs at half the screen's step
			// rate.
			if (cursorBase%2 == 0 ) 
				MidletHost.instance.nextFrame();
			MidletHost.instance.setAnimation(82, false);
			
			MidletHost.instance.renderer.draw(screenGraphics, 60, 133, ((MidletHost) MidletHost.instance).frameWidth, ((MidletHost) MidletHost.instance).frameHeight, MidletHost.instance.currentFrame, 0);
			MidletHost.instance.renderer.draw(screenGraphics, 116, 133, ((MidletHost) MidletHost.instance).frameWidth, ((MidletHost) MidletHost.instance).frameHeight, MidletHost.instance.currentFrame, 1);
			
			drawDialog(strings[3], true, true);
			processState();
			break;
		case 110:
			if (needsRedraw)
				updateStatusText(true, false);
			if (!busy) {
				screenGraphics.setClip(0, 0, 176, 220);
				drawBackground();
			}

			if (needsRedraw) {
				drawButton(12, 120, 150, 64, 0x999999, 1);
				if (cursor == 0) {
					if (aiEnabled)
						drawWrappedText(strings[126], 22, 135, 9, 1, 0, 2, -1);
					else
						drawText(screenGraphics,strings[120+ (boardMode-1)*2], 22, 140, 1, 0, 2);
					
					drawText(screenGraphics, strings[124], 22, 153, 1, 0, 2);

					drawWrappedText(strings[125], 22, 160, 9, 1, 0, 2, -1);
				} else {
					if (mode2 != 0 || (aiEnabled && pauseTimer == 1)) {
						drawArrowUp(screenGraphics, altData[iconIndexes[0]], 40, 135);
						drawIconOverlay(0, altData[iconIndexes[0]], 0);
						drawText(screenGraphics,playerNames[0], 60, 139, 1, 0, 2);
						if (boardMode == 1) {
							// Builds the displayed score from mode2. For example, with AI off,
							// roundType not 4, variant2 0 and mode2 5, the score is 5-3 = 2
							// against a target of 4. With AI on, variant2 1 and mode2 5, the score
							// is 5-1 = 4, raised to 10 when pauseTimer is 1, against 13.
							int score = (!aiEnabled && roundType!=4) ? mode2 - (variant2==0 ? 3:(mode2<=3 ? 0:1)) : mode2 - (mode2<3?0:variant2%2);
							if (aiEnabled && pauseTimer == 1)
								score+=6;
							int score2= aiEnabled ? 13 : (roundType==4?7:4+(variant2%2)*2);
							drawText(screenGraphics,strings[128]+":  " + score + " "+strings[302]+" " + score2, 88, 160, 1, 1, 2);
						} else 
							drawText(screenGraphics,strings[128]+":  " + mode2 + " "+strings[302]+" " + (31-(variant2%2)*16), 88, 160, 1, 1, 2);
					} else
						drawWrappedText((aiEnabled) ? strings[127] : strings[121+ (boardMode-1)*2], 22, 140, 9, 1, 0, 2, -1);
				}
			}
			drawItemList(screenGraphics,30,67,2,cursor,82,25);
				
			refreshScrollText();
			drawDialog(strings[83], true, true);
			
			
			processState();
			
			break;
		case 109:	
			if (needsRedraw) {
				updateStatusText(true, false);
				needsRedraw = false;
			}

			if (!busy) {
				screenGraphics.setClip(0, 0, 176, 220);
				drawBackground();
			}
		
			drawTileList();
			drawBoard();
			
			refreshScrollText();
				
			drawDialog(strings[9], true, true);
	
			processState();	
			break;
			
		case 119:	
			if (needsRedraw) {
				updateStatusText(true, false);
				needsRedraw = false;
			}
			if (!busy) {
				screenGraphics.setClip(0, 0, 176, 220);
				drawBackground();
			}
			refreshScrollText();
			drawMessage(strings[162]);
			
			drawDialog(strings[26], true, false);
			processState();
		
			break;
		case 124:
			if (needsRedraw) {
				// While busy, the status text is drawn with the flags swapped compared with the
				// idle case.
				updateStatusText(!busy, busy);
				drawHeaderForState();
				needsRedraw = false;
			}

			if (!busy) {
				drawBackground();
			}
			drawSelectableList(28, 85, 120, 2, 20, 80, false, true);
			for (int i = 0; i < 2; ++i) {
				drawText(screenGraphics, strings[109+i], 88, panelBottom + i * 17 + 5, 1, 1, i == cursor ? 2 : 3);
			}
			refreshScrollText();
				
			drawDialog(strings[80+hasSavedGame], false, true);

			processState();
			break;
		default:
			break;
		}
		// Incremented after every case, including the default, so the blink tests and the
		// cursorBase == 1 check see a steadily rising count.
		cursorBase++;
	}

	/**
	 * Resets both teams and all match counters before kickoff. playerCount chooses the setup: 4
	 * only recentres the view; 1, 2 and 6 go straight to play state 2; every other value rebuilds
	 * the formation.
	 */
	private static void setupMatch() {
		GameData.tick.frameStart = 0;
		GameData.opponent.frameStart = 1;
		// With playerCount 3 both teams start at frame 1.
		if (playerCount == 3)
			GameData.tick.frameStart = 1;
		else if (playerCount == 2) {
			GameData.tick.resumeX = pendingX;
			GameData.tick.resumeY = pendingY;
		}
		GameData.activeTeam = 0;
		GameData.tick.inControl = true;
		GameData.opponent.inControl = false;
		// Only the first cursorY2 hit counters of each team are cleared.
		for (int i = 0; i < cursorY2; i++) {
			hitCounts[0][i] = 0;
			hitCounts[1][i] = 0;
		}
		GameData.tick.score = 0;
		GameData.opponent.score = 0;
		GameData.pendingPath = null;
		GameData.pendingPathData = null;
		Sprite.carrier = null;
		Sprite.targets[0] = null;
		Sprite.targets[1] = null;
		Sprite.targetLocked[0] = false;
		Sprite.targetLocked[1] = false;
		GameData.selectedIndex = -1;
		for (int j = 0; j < 2; j++)
			for (int k = 0; k < 11; k++)
				GameData.teams[j].players[k].reset();

		for (int j = 0; j < 2; j++) {
			GameData.teams[j].passCount = 0;
			GameData.teams[j].shotCount = 0;
		}

		GameData.goalScored = false;
		GameData.lastTouch = -1;

		if (playerCount == 4) {
			MidletHost.setViewTarget(83968, 0);
			updateCamera(true);
			GameData.ballOwner = 0;
		} else {
			if (playerCount != 2 && playerCount != 1 && playerCount != 6) {
				GameData.resetFormation();
				GameData.ballOwner = -1;
				GameData.previousOwner = GameData.ballOwner;
				if (!humanFirst) {
					setStartPosition(true, 567, 112, 0, -1);
					updateCamera(true);
					GameData.setPlayState(101, GameData.activeTeam, 0, 0);
					MidletHost.setViewTarget(0, 0);
				}

				// Every player of each side gets the same target: x -1280 for the home side, 2560
				// for the opponent, and a shared y. state 4 is applied immediately.
				for (int l = 0; l < 11; l++) {
					(GameData.tick.players[l]).targetX = -1280;
					(GameData.tick.players[l]).targetY = -102656;
					(GameData.tick.players[l]).state = 4;
					(GameData.tick.players[l]).applyState(true);

					(GameData.opponent.players[l]).targetX = 2560;
					(GameData.opponent.players[l]).targetY = -102656;
					(GameData.opponent.players[l]).state = 4;
					(GameData.opponent.players[l]).applyState(true);
				}

			} else
				GameData.setPlayState(2, GameData.activeTeam, 0, 0);

			// mode is set to 0 so that nextPhase moves it to 1, with a 0-minute clock and alpha
			// 45.
			mode = 0;
			nextPhase();
			drawMiniMap();
		}

		// Runs after the branches above, so humanFirst overrides whatever mode and play state they
		// chose.
		if (humanFirst) {
			mode = 99;
			GameData.turnCount = 0;
			GameData.activeTeam = 0;
			GameData.tick.inControl = true;
			GameData.opponent.inControl = false;
			MidletHost.setViewTarget(103936, 256);
			updateCamera(true);
			GameData.setPlayState(8, GameData.activeTeam, 103680, 256);
		}

		// Start and end replay positions both restart at 0.
		activeColor = 0;
		timerA = 0;
		queueWrapped = false;
		// With playerCount 0 this is playSound(0), so playerCount values 0 and 3 play the same
		// sound.
		if (playerCount == 0)
			playSound(playerCount);
		else if (playerCount == 3)
			playSound(0);
	}

	/**
	 * Redraws the view, then refills the 16-cell board: each cell is randomized and tileData is
	 * set to the identity 0..15. The first six orderList entries are cleared to -1. tileData must
	 * hold at least 16 entries and orderList at least 6.
	 */
	public static void resetBoard() {
		getItemText(5);
		renderView(cameraX, cameraY);
		drawSprites();
		updateStatusText(false, true);
		refreshScrollText();
		drawDialog(strings[113], false, false);
		isActive = true;
		for (int i = 0; i < 16; ++i) {
			randomizeCell(0, i);
			tileData[i] = (byte) i;
			if (i < 6)
				orderList[i] = -1;
		}
		baseCount = 3;
		totalCount = 3;
	}

	/**
	 * Modes 2 and 4 end unless their option (showHints or showMoves) is on and the scores are
	 * tied, so a tie with the option on keeps play going. Mode 99 always ends, and every other
	 * mode never does.
	 */
	public static boolean isPhaseComplete() {
		boolean result = false;
		if (mode == 2) {
			result = (!showHints || GameData.tick.score != GameData.opponent.score);
		} else if (mode == 4) {
			result = (!showMoves || GameData.tick.score != GameData.opponent.score);
		} else if (mode == 99) {
			result = true;
		}
		return result;
	}

	/**
	 * A finished phase rebuilds the board, switches mode3 to 106 and raises levelIndex2, capped at
	 * 255. A tie in mode 4 moves to mode 99 with team 0 in control. Any other unfinished phase
	 * swaps the active team and control flags before calling nextPhase.
	 */
	public static void advanceRound() {
		if (isPhaseComplete()) {
			resetBoard();
			mode3 = 106;
			if (levelIndex2 < 255)
				++levelIndex2;
		} else {
			if (mode == 4) {
				mode = 99;
				GameData.turnCount = 0;
				GameData.activeTeam = 0;
				GameData.tick.inControl = true;
				GameData.opponent.inControl = false;
				GameData.setPlayState(8, GameData.activeTeam, 103936, 256);
			} else {
				GameData.activeTeam = 1 - GameData.activeTeam;
				GameData.tick.inControl = !GameData.tick.inControl;
				GameData.opponent.inControl = !GameData.opponent.inControl;
				GameData.setPlayState(2, GameData.activeTeam, 0, 0);
				nextPhase();
			}
		}
		// Save errors are swallowed, so a failed save never stops the round from advancing.
		try {
			saveProgress();
		} catch (Exception e) {}
	}

	/**
	 * Advances mode and resets the phase clock. Entering mode 2 gives 45 minutes, mode 4 gives 15
	 * and any other mode 0. alpha is 45 up to mode 2 and 15 after that, so going from mode 2 to
	 * mode 3 gives 0 minutes and alpha 15.
	 */
	private static void nextPhase() {
		++mode;
		elapsedMillis = 0;
		elapsedMinutes = (mode == 2 ? 45 : (mode == 4 ? 15 : 0));

		counter = 0;
		blink = false;
		alpha = ((mode <= 2) ? 45 : 15);
	}
	
}
