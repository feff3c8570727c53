package Paris;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas2 extends Canvas implements Runnable {

	// constants
	static final int BORDERCOL[] = new int[] { 16375779, 16176095, 16176095 };
	static final int GRIDCOL[] = new int[] { 4049562, 10740421, 4049562 };
	static final int TEXTCOL[] = new int[] { 6205980, 11468650, 6205980 };
	static final int EXCOL[] = new int[] { -65536, -8421505, -1470459,
			-16746752, -16776961, -65281 };
	static long rendertime;
	static int m_frameCounter;
	static int startLevel[] = new int[] { 3, 13, 15, 14, 55, 56 };
	static int maxColTypes[] = new int[] { 4, 16, 17, 18, 19, 20, 55, 56 };
	static int colchain[] = new int[] { 62, 29, 7, 55, 56 };
	static int oslot;
	static int rowTables[][] = new int[8][];
	static Sprite spr_title;
	static int levelgoal = 0;
	static byte m_savebuffer[] = new byte[60];
	static int levelScore;
	static int levelTarget;
	static int levelTime;
	static byte saveVersion;
	static int totalScore;
	static int highScore;
	static int bonusScore;
	static int timeLeft;
	static int timeLimit;
	static int columnX[] = new int[10];
	static int rowY[] = new int[9];
	static int columns = 8;
	static int rows = 7;
	static int tileTypes[] = new int[56];
	static int tilesBackup[] = new int[56];
	static int g_checked[] = new int[56];
	static int matchMarks[] = new int[56];
	static int moveLimit;
	static int g_heightCache[] = new int[56];
	static int g_tilex[] = new int[56];
	static int g_tiley[] = new int[56];
	static int g_targetx[] = new int[56];
	static int g_targety[] = new int[56];
	static int cursorCol;
	static int cursorRow;
	static int explblobcount[] = new int[5];
	static int currentTile;
	static int scoreThresholds[] = new int[] { 0, 10, 25, 50, 100, 250, 500,
			750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999 };
	static int g_leveloffsetx;
	static int g_leveloffsety;
	static int colorcycle = 6;
	static int moveCount;
	static int comboCount3;
	static int animTick;
	static int updown;
	static int gameMode;
	static int moveDirection;
	static int hintTile;
	static int hoveredIndex;
	static int matchIndex = -1;
	static int hintTimer;
	static int levelMoves;
	static int gamelevelcomplete;
	static int comboCount4;
	static int matchScore;
	static int matchCount;
	static int menuIndex;
	static int menuSelection;
	static boolean levelDone;
	static int edgeWalls[] = new int[56];
	static boolean hintActive = false;
	static int comboCount = 0;
	static int eoffset = 0;
	static int m_edgeFrom;
	static int m_edgeTo;
	static boolean m_edgeIsV = false;
	static int g_dofadeY;
	static int g_doFadeMax = 1;
	static boolean g_doFade;
	static int tile_from;
	static int tile_to;
	static int active = -1;
	static boolean m_usepcolourblinkArrList = false;
	static int glideSteps = 0;
	static int barmax;
	static int barcount;
	static int colorslot[] = new int[6];
	static byte matchedTile;
	static boolean noFill;
	static int chainStep = 0;
	static int tilecount[] = new int[6];
	static int bestLevel;
	static int bonusC = 0;
	static int bestStreak = 0;
	static int bonusE = 0;
	static int arrowCancelTimer = 0;
	static int m_doc = 0;
	static int best = 0;
	static boolean nolimit;
	static int menuTimer;
	static boolean ondummy;
	static int flags;
	static int keyState;
	static int holdX;
	static int holdY;
	static Sprite cursorSprite;
	static boolean g_ending_def;
	static int endDelay;

	private static void generateLevel() {
		animTick++;

		// send every tile towards a random screen edge
		if (animTick == 1) {
			// Each tile is sent off one of the four edges at random and jittered by up to ±32
			// pixels along that edge. The tiles are all off screen by tick 10, when the board is
			// reshuffled.
			for (int i = 0; i < 56; i++) {
				switch (randomInt(4)) {
				case 0:
					g_targetx[i] = -g_leveloffsetx - 22;
					g_targety[i] += 32 - randomInt(64);
					break;

				case 1:
					g_targetx[i] = 198;
					g_targety[i] += 32 - randomInt(64);
					break;

				case 2:
					g_targety[i] = -g_leveloffsety - 22;
					g_targetx[i] += 32 - randomInt(64);
					break;

				case 3:
					g_targety[i] = 242;
					g_targetx[i] += 32 - randomInt(64);
					break;
				}
			}
		}

		// reshuffle until no fixed tile (type 6 and up) is part of a run
		if (animTick == 10) {
			int origx[] = new int[56];
			int origy[] = new int[56];
			for (int i = 0; i < 56; i++) {
				origx[i] = g_tilex[i];
				origy[i] = g_tiley[i];
			}
			int origtypes[] = new int[56];
			System.arraycopy(tileTypes, 0, origtypes, 0, 56);

			boolean go = true;
			do {
				go = true;
				shuffleBoard();
				// shuffleBoard may move the state or tick counter. Both are forced back so this
				// state keeps running and the tick stays at 10 during the retries.
				moveCount = 17;
				animTick = 10;

				int index = 0;
				for (int y = 0; y < rows; y++) {
					for (int x = 0; x < columns; x++, index++) {
						if (origtypes[index] >= 6) {
							tileTypes[index] = origtypes[index];
							if (isPartOfRun(x, y))
								go = false;
						}
					}
				}
			} while (!go);

			drawTiles();

			// The tiles are drawn at the new layout, then the old screen positions are restored.
			// settleTilePositions then slides every tile from where it was to its new target.
			for (int i = 0; i < 56; i++) {
				g_tilex[i] = origx[i];
				g_tiley[i] = origy[i];
			}
		}

		if (animTick == 20) {
			animTick = moveCount = 0;
		}

		settleTilePositions(2);
	}

	private static void swapTiles() {
		if (animTick == 0) {
			// The index is split with %8 and /8 because the board is stored 8 tiles per row
			// whatever columns holds. For example, index 19 is column 3, row 2.
			int defx = hoveredIndex % 8;
			int defy = hoveredIndex / 8;
			g_targetx[hintTile] = columnX[defx];
			g_targety[hintTile] = rowY[defy];

			defx = hintTile % 8;
			defy = hintTile / 8;
			g_targetx[hoveredIndex] = columnX[defx];
			g_targety[hoveredIndex] = rowY[defy];
			queueSound(7);
		}

		// By tick 5 the two tiles are halfway, and they are sent back to their own cells. This
		// shows a swap that was refused.
		if (animTick == 5) {
			int defx = hoveredIndex % 8;
			int defy = hoveredIndex / 8;
			g_targetx[hoveredIndex] = columnX[defx];
			g_targety[hoveredIndex] = rowY[defy];

			defx = hintTile % 8;
			defy = hintTile / 8;
			g_targetx[hintTile] = columnX[defx];
			g_targety[hintTile] = rowY[defy];
		}

		if (animTick > 10) {
			holdX = holdY = moveCount = animTick = 0;
		}

		settleTilePositions(2);
		animTick++;
	}

	private static void flipTiles() {
		if (animTick == 0) {
			int defx = hoveredIndex % 8;
			int defy = hoveredIndex / 8;
			g_targetx[hintTile] = columnX[defx];
			g_targety[hintTile] = rowY[defy];

			defx = hintTile % 8;
			defy = hintTile / 8;
			g_targetx[hoveredIndex] = columnX[defx];
			g_targety[hoveredIndex] = rowY[defy];
			queueSound(27);
		}

		if (animTick == 5) {
			// Bit 0x80 of a tile value marks the colour-changer tile; its colour is the value
			// minus 128. If the picked tile carries the bit, the hovered tile's colour is
			// replaced, otherwise the picked one is.
			if ((moveDirection & 0x80) != 0) {
				tile_from = tileTypes[hoveredIndex] & 0xff;
				tile_to = (moveDirection & 0xff) - 128;
				tileTypes[hintTile] = tile_to;
			} else {
				tile_from = moveDirection & 0xff;
				tile_to = (tileTypes[hoveredIndex] & 0xff) - 128;
				tileTypes[hoveredIndex] = tile_to;
			}
		}

		// Both tiles are snapped to their cells, then tick and state are set to 1 and 4. This
		// matches the setup used after a successful move.
		if (animTick == 15) {
			g_tilex[hintTile] = (g_targetx[hintTile] = columnX[hintTile % 8]);
			g_tiley[hintTile] = (g_targety[hintTile] = rowY[hintTile / 8]);
			g_tilex[hoveredIndex] = (g_targetx[hoveredIndex] = columnX[hoveredIndex % 8]);
			g_tiley[hoveredIndex] = (g_targety[hoveredIndex] = rowY[hoveredIndex / 8]);

			// turn every tile of the old colour into the new one
			for (int i = 0; i < 56; i++) {
				// Only the low byte is compared and replaced, so any flag bits above 0xff are kept
				// on each changed tile. tilecount is moved one tile at a time, so its total stays
				// the same.
				if ((tileTypes[i] & 0xff) == tile_from) {
					tileTypes[i] = tile_to + (tileTypes[i] & (~0xff));
					tilecount[tile_from]--;
					tilecount[tile_to]++;
				}
			}
			comboCount4 = 0;
			animTick = 1;
			moveCount = 4;
		}

		settleTilePositions(2);
		animTick++;
	}

	private static void showTileEffect(int tile) {
		Effect e = new Effect(1, new int[] { 2 }, cursorSprite,
				g_leveloffsetx + g_targetx[tile] + 7, g_leveloffsety
						+ g_targety[tile] + 7);
		addSprite(e);
		animTick = 0;
		moveCount = 1;
	}

	private static void handleTurn() {
		hintTile = -1;

		if (nolimit) {
			saveHistory();
			boolean allFlipped = true;
			for (int i = 0; i < 56; i++) {
				if ((tileTypes[i] != 25) && (tileTypes[i] != 26)) {
					allFlipped = false;
					break;
				}
			}
			if (allFlipped) {
				levelDone = true;
				barmax = 1000;
				barcount = 1000;
			}
		}

		if (levelDone) {
			animTick = 0;
			eoffset = 0;
			setGameState(6);
			return;
		}

		// Fires only once per level: bit 0 of levelgoal is set here, so later turns skip this
		// menu.
		if ((gameMode == 8) && (m_doc == scoreThresholds.length - 2)
				&& ((levelgoal & 1) == 0)) {
			levelgoal |= 1;
			initTMenu(1);
			setMenuColors(-2389082, -4037499);
			setMenuText(getText(139));
			ondummy = true;
			menuTimer = 1000;
			openMenu();
			return;
		}

		boolean pcolourblink = ((flags & 1) != 0);
		// When bit 0 of flags changes, the cached tile heights are no longer valid, so every entry
		// is reset to -1 to force a recompute.
		if (m_usepcolourblinkArrList != pcolourblink) {
			m_usepcolourblinkArrList = pcolourblink;
			for (int i = 0; i < 56; i++)
				g_heightCache[i] = -1;
		}

		if (m_usepcolourblinkArrList) {
			holdX = 0;
			holdY = 0;
			clearSprites();
			return;
		}

		if (finishTurnFixed()) {
			return;
		}

		// select the tile under the cursor
		if (((keyState & 0x4020) != 0) && (glideSteps == 0)) {
			int newtile = cursorCol + (cursorRow * 8);
			arrowCancelTimer = 0;
			moveDirection = tileTypes[newtile];
			hintTile = newtile;
			g_heightCache[newtile] = -1;

			boolean isMatching;
			// Type 21 takes the colour showing in the cycling slot at this moment. With colorcycle
			// 6 and 4 frames per colour, frame 25 gives slot ((24/4)%6)=0.
			if (moveDirection == 21) {
				currentTile = colorslot[((m_frameCounter - 1) / 4) % colorcycle];
				tileTypes[newtile] = currentTile;
				levelMoves++;
				setGameState(13);
				bestStreak++;
				animTick = 0;
				clearSprites();
				queueSound(28);
				return;
			}

			if ((moveDirection != 26) && (moveDirection != 25))
				queueSound(4);
			isMatching = isMovableTile(moveDirection);
			// Type 25 is never movable, even if isMovableTile says it is. It also gets no select
			// sound here.
			if (moveDirection == 25) {
				isMatching = false;
			}
			if (isMatching) {
				showTileEffect(newtile);
				return;
			}
		}

		if (!hintActive) {
			scanPossibleSwaps();
		}

		if (gameMode != 4) {
			if (hintActive && (comboCount == 0) && !levelDone) {
				setGameState(17);
				animTick = 0;
				initTMenu(3);
				setMenuColors(-2389082, -4037499);
				setMenuText(getText(66));
				openMenu();
				setHoldDelay(24);
				return;
			}
		}

		// every 150 ticks, point out a random possible swap
		animTick++;
		if (animTick > 150) {
			animTick = 0;
			if (gameMode != 4) {
				if (hintActive && (comboCount > 0)) {
					// The scan starts at a random tile and a random edge, so the hint moves around
					// the board. Setting j and i past their limits leaves both loops after the
					// first edge found.
					int startindex = randomInt(56);
					for (int i = 0; i < 56; i++) {
						int ii = (startindex + i) % 56;
						int startedge = randomInt(4);
						for (int j = 0; j < 4; j++) {
							int jj = (startedge + j) % 4;
							if ((edgeWalls[ii] & (1 << jj)) != 0) {
								eoffset = 16;
								m_edgeIsV = true;
								// The edge bits are 0 left, 1 right, 2 up, 3 down. A vertical edge
								// joins ii to ii±1 and a horizontal edge joins ii to ii±8.
								switch (jj + 1) {
								case 1:
									m_edgeFrom = ii - 1;
									m_edgeTo = ii;
									break;

								case 2:
									m_edgeFrom = ii;
									m_edgeTo = ii + 1;
									break;

								case 3:
									m_edgeFrom = ii - 8;
									m_edgeTo = ii;
									m_edgeIsV = false;
									break;

								case 4:
									m_edgeFrom = ii;
									m_edgeTo = ii + 8;
									m_edgeIsV = false;
									break;
								}
								j = 4;
								i = 56;
								int c = (cursorCol + (cursorRow * 8));
								// No hint is shown, only silence, when the edge touches the tile
								// already under the cursor.
								if ((m_edgeFrom != c) && (m_edgeTo != c)) {
									queueSound(3);
								} else {
									eoffset = 0;
								}
							}
						}
					}
				}
			}
		}

		// update all moving tiles
		settleTilePositions(2);

		// ending
		if (g_ending_def) {
			endDelay = 0;

			if (gameMode == 4) {
				levelDone = true;
				barmax = barcount = 1000;
				for (int i = 0; i < 5; i++) {
					explblobcount[i] = 1;
				}
			} else if (gameMode == 9) {
				setGameState(2);
				animTick = 2;
				levelDone = true;
			} else if (gameMode == 8) {
				if (m_doc < (scoreThresholds.length - 2)) {
					gamelevelcomplete = scoreThresholds[m_doc + 1];
					best = gamelevelcomplete;
					// Here gamelevelcomplete equals the next threshold, so barcount is 1000. The
					// while loop then advances m_doc one step past it.
					barcount = (gamelevelcomplete * 1000)
							/ scoreThresholds[m_doc + 1];
					while (gamelevelcomplete >= scoreThresholds[m_doc + 1]) {
						m_doc += 1;
					}
					initTMenu(3);
					setMenuColors(-2389082, -4037499);
					String mystring;
					if (m_doc == (scoreThresholds.length - 2))
						mystring = getText(95);
					else
						mystring = getText(93) + "\n"
								+ getText(94) + scoreThresholds[m_doc + 1];
					setMenuText(mystring);
					openMenu();
					ondummy = true;
					setHoldDelay(24);
					// barcount is recomputed against the new threshold. For example, 25 points on
					// the way to 50 gives 500.
					barcount = (gamelevelcomplete * 1000)
							/ scoreThresholds[m_doc + 1];
				}
			} else {
				levelDone = true;
				barmax = barcount = 1000;
				for (int i = 0; i < 5; i++) {
					explblobcount[i] = 1;
				}
			}
		}

		advanceTurn();
	}

	private static void handleMove() {
		holdX = 0;
		holdY = 0;

		if (!hintActive) {
			scanPossibleSwaps();
		}

		// update all moving tiles
		settleTilePositions(2);

		// pressing select again cancels the move
		if (((keyState & 0x4020) != 0)) {
			int newtile = cursorCol + (cursorRow * 8);
			g_targetx[newtile] = columnX[cursorCol];
			g_targety[newtile] = rowY[cursorRow];

			animTick = 0;
			moveCount = 0;
			return;
		}

		animTick++;
		if (animTick == 20) {
			animTick = 0;
			int newtile = cursorCol + (cursorRow * 8);
			Effect e = new Effect(1, new int[] { 2 }, cursorSprite,
					g_leveloffsetx + g_targetx[newtile] + 7, g_leveloffsety
							+ g_targety[newtile] + 7);
			addSprite(e);
		}

		// check if we can move to a certain direction
		updown = 0;
		if (((keyState & 0x1010) != 0) && (cursorCol > 0))
			updown = 1;
		else if (((keyState & 0x2040) != 0) && (cursorCol < (columns - 1)))
			updown = 2;
		else if (((keyState & 0x404) != 0) && (cursorRow > 0))
			updown = 3;
		else if (((keyState & 0x900) != 0) && (cursorRow < (rows - 1)))
			updown = 4;

		if (updown != 0) {
			int newtile = cursorCol + (cursorRow * 8);
			g_targetx[newtile] = columnX[cursorCol];
			g_targety[newtile] = rowY[cursorRow];

			hoveredIndex = hintTile;
			switch (updown) {
			case 1:
				if (cursorCol > 0) {
					hoveredIndex--;
				}
				break;

			case 2:
				if (cursorCol < (columns - 1)) {
					hoveredIndex++;
				}
				break;

			case 3:
				if (cursorRow > 0) {
					hoveredIndex -= 8;
				}
				break;

			case 4:
				if (cursorRow < (rows - 1)) {
					hoveredIndex += 8;
				}
				break;
			}
			boolean error = false;
			boolean cleared = false;

			// Type 26 cannot be the target of a move, and the state stays the same.
			if (tileTypes[hoveredIndex] == 26) {
				return;
			}

			// A colour-changer moved onto a plain tile of a different colour, or a plain tile
			// moved onto one, starts the colour change (state 14) in place of a slide.
			if ((moveDirection & 0x80) != 0) {
				if ((tileTypes[hoveredIndex] < 6)
						&& (tileTypes[hoveredIndex] != (moveDirection - 128))) {
					cleared = true;
				}
			}

			if (((tileTypes[hoveredIndex] & 0x80) != 0)
					&& (moveDirection < 6)) {
				if (moveDirection != (tileTypes[hoveredIndex] - 128)) {
					cleared = true;
				}
			}

			if (cleared) {
				animTick = 0;

				moveCount = 14;
				tile_from = -1;
				tile_to = -1;

				bonusC++;

				levelMoves++;
				if (gameMode == 4)
					nolimit = true;

				clearSprites();
				noFill = true;
			} else {
				// The move is tried on the live array to check for a run, then undone from
				// tilesBackup. This check must run before the real move below.
				for (int i = 0; i < 56; i++)
					tilesBackup[i] = tileTypes[i];
				if (moveTile(updown, cursorCol, cursorRow, false)) {
					error = hasRunAt(cursorCol, cursorRow);

					if (!error) {
						int nextX = cursorCol;
						int nextY = cursorRow;
						switch (updown) {
						case 1:
							nextX -= 1;
							break;

						case 2:
							nextX += 1;
							break;

						case 3:
							nextY -= 1;
							break;

						case 4:
							nextY += 1;
							break;
						}
						// A run at either cell, the source or the destination, makes the move
						// valid.
						error = hasRunAt(nextX, nextY);
					}
				}
				for (int i = 0; i < 56; i++)
					tileTypes[i] = tilesBackup[i];

				// the move only happens if it makes a run
				if (error) {
					if (gameMode == 4)
						nolimit = true;

					g_tilex[newtile] = g_targetx[newtile];
					g_tiley[newtile] = g_targety[newtile];
					moveTile(updown, cursorCol, cursorRow, true);

					comboCount4 = 0;
					animTick = 1;
					moveCount = 4;
					levelMoves++;
					clearSprites();
					noFill = false;
				} else {
					// No run was made: state 10 plays the swap-and-return animation.
					animTick = 0;
					moveCount = 10;
				}
			}
		}

		advanceTurn();
	}

	private static void resetLevel() {
		finishTurnFixed();

		if (g_doFade) {
			g_dofadeY += 5;
			if (g_dofadeY > g_doFadeMax) {
				g_dofadeY = g_doFadeMax;
			}
		}

		matchedTile = (byte) 7;
		int index = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++, index++) {
				if ((tileTypes[index] & 0xff) != currentTile) {
					g_checked[index] = 0;
				} else {
					g_checked[index] = 1;
				}
			}
		}

		Effect e = new Effect(1, 10, cursorSprite, 3, g_leveloffsetx
				+ g_tilex[hintTile] + 11, g_leveloffsety + g_tiley[hintTile]
				+ 11);
		addSprite(e);

		comboCount4 = 1;
		matchScore = 0;
		matchCount = 0;
		matchIndex = 0;
		noFill = false;
		setGameState(2);
		chainStep = 0;
		animTick = 0;
	}

	private static void finishTurn() {
		settleTilePositions(2);

		finishTurnFixed();
		findMatches();
		// A chain needs at least 3 matched tiles. Every cascade raises comboCount4, and the best
		// value is recorded before it is raised.
		if (matchCount >= 3) {
			for (int i = 0; i < 56; i++)
				g_checked[i] = matchMarks[i];
			if (bestLevel < comboCount4)
				bestLevel = comboCount4;
			if (bonusE < comboCount4)
				bonusE = comboCount4;
			comboCount4++;
			animTick = 0;
			chainStep = 0;
			moveCount = 2;
			currentRow();
			return;
		}
		hintActive = false;
		animTick = 0;
		moveCount = 0;
	}

	private static void waitForInput() {
		finishTurnFixed();

		animTick++;

		if (animTick == 1) {
			applyGravityAll();
		}

		// Each step of the chain makes the tiles fall faster, 2 more per step, starting from 12.
		if (!(animateTilePositions(12 + (comboCount4 * 2)))) {
			moveCount = 3;
		} else if (animTick == 1) {
			if (comboCount4 == 1) {
				queueSound(18);
			}
		}
	}

	private static void idleStep() {
		// wait for tiles to stop moving
		if (!settleTilePositions(2)) {
			setLayout(-1);
			animTick = 0;
			moveCount = comboCount3;
		}
	}

	private static void cycleSelection() {
		// Any flag other than 0x40000 stops the layout cycling.
		if ((flags & ~0x40000) != 0) {
			setLayout(-1);
			animTick = 0;
			moveCount = 0;
			return;
		}

		if (!settleTilePositions(2)) {
			active++;
			// active cycles through layouts 0 to 25 once the tiles have come to rest.
			if (active >= 26) {
				active = 0;
			}
			setLayout(active);
		}
	}
}
