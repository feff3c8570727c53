package Paris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Match-three board of 8 columns by 7 rows kept in flat arrays indexed col + row * 8, so index 13
 * is column 5 of row 1.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
	// Bottom bar palette: fill / background / pending target
	static final int[] bottomBarFillColors = { 4037322, 10733026, 4037322 };
	static final int[] lightColors = { 16375779, 16176095, 16176095 };
	static final int[] bottomBarTargetColors = { 6167730, 11430655, 6167730 };
	// Top bar palette: fill / background / pending target
	static final int[] darkColors = { 4049562, 10740421, 4049562 };
	static final int[] bgColors = { 16376799, 16179155, 16179155 };
	static final int[] textColors = { 6205980, 11468650, 6205980 };

	static long frameClock;
	static boolean isRunning;
	static Graphics screenGraphics;

	static int frameCounter;   // small counter used for flashy effects
	static int lastFrameTime;

	static int[] chainSequence = { 62, 29, 7, 55, 56 };
	static int[] coinTypes = { 2, 150, 152, 154, 156, 55, 56 };
	static int[] EFFECT_STRIP_TILE_IDS = { 41, 42, 43, 55, 56 };

	static int cursorColumn;
	static int menuWidth = 0;
	static int[][] menuStack = new int[8][];
	static byte clearedMask = 0;
	static byte[] levelBytes = new byte[60];

	static int boardCols = 8;
	static int boardRows = 7;

	static int[] tiles = new int[56];
	static int[] runMarks = new int[56];
	static int[] matchMarks = new int[56];
	static int[] fallDelays = new int[56];
	static int[] tileX = new int[56];
	static int[] tileY = new int[56];
	static int[] targetX = new int[56];
	static int[] targetY = new int[56];

	static int coinX;
	static int coinY;
	static int coinSheetIndex;
	static int cycleLength = 6;
	static int moveCount;
	static int gamePhase;
	static int animTick;
	static int activeRow;
	static int gameMode;
	static int cooldown;
	static int exitCode;

	static int[] effectLengths = new int[32];
	static int[] effectPositions = new int[32];
	static byte[] effectTypes = new byte[32];
	static int effectIndex = -1;

	static int score2;
	static int displayedScore;
	static int levelStep;
	static int matchCount;
	static boolean allowMove;
	static int[] edgeWalls = new int[56];
	static boolean hintActive = false;
	static int comboCount = 0;
	static int barValue;
	static int barTarget;
	static boolean timeWarning = false;
	static boolean lastWarningState;
	static int lastBarTarget;
	static int lastBarValue;
	static boolean topBarVisible = false;
	static int[] kindCounts = new int[6];
	static int pressedKeys;
	static int lastAction;
	static int redrawFlags;

	static Sprite bonusSprite;
	static Sprite[] sprites;

	private static void drawTopBar(Graphics g) {
		// The bar runs 0 to 1000; 1000 maps to 160 pixels, e.g. 500 fills 80.
		if (barTarget > 1000) {
			barTarget = 1000;
		}

		// Move the shown value toward the target in steps of 10
		if (barValue < barTarget) {
			barValue += 10;
			if (barValue > barTarget) {
				barValue = barTarget;
			}
		}
		if (barValue > barTarget) {
			barValue -= 10;
			if (barValue < barTarget) {
				barValue = barTarget;
			}
		}

		if (redrawFlags != 0) {
			g.setColor(-601386);
			g.fillRect(0, 32, 176, 12);

			g.setColor(-3507337);
			g.drawLine(7, 34, 168, 34);
			g.drawLine(7, 40, 168, 40);
			g.drawLine(6, 35, 6, 39);
			g.drawLine(169, 35, 169, 39);
		}

		int w = (barValue * 160) / 1000;
		if (w > 0) {
			for (int k = 0; k < 3; k++) {
				g.setColor(darkColors[k]);
				g.drawLine(8, 36 + k, 7 + w, 36 + k);
			}
		}
		if (w < 160) {
			for (int k = 0; k < 3; k++) {
				g.setColor(bgColors[k]);
				g.drawLine(8 + w, 36 + k, 167, 36 + k);
			}
		}

		// The gap between the shown value and the target is drawn in a third colour until the bar
		// catches up.
		if (barValue != barTarget) {
			int w2 = (barTarget * 160) / 1000;

			if (w2 > 160) {
				w2 = 160;
			}

			for (int k = 0; k < 3; k++) {
				g.setColor(textColors[k]);
				g.drawLine(8 + w, 36 + k, 7 + w2, 36 + k);
			}
		}
	}

	private static void drawBottomBar(Graphics g) {
		boolean isFlashing = false;

		// Below 142 of 1000 the bar flashes every 3 frames out of 6, or stays lit while a move is
		// allowed or moveCount is 6 or 7.
		if (barTarget < 142) {
			if ((frameCounter % 6 < 3) || allowMove || (moveCount == 7) || (moveCount == 6)) {
				isFlashing = true;
			}

			// timeWarning latches, so the warning sound is queued once until the bar rises to 142
			// or more again.
			if (!allowMove && (moveCount != 7) && !anySoundReady() && !timeWarning) {
				timeWarning = true;
				queueSound(-1);
			}
		} else {
			timeWarning = false;
		}

		if (barTarget > 1000) {
			barTarget = 1000;
		}

		if (barValue < barTarget) {
			barValue += 10;
			if (barValue > barTarget) {
				barValue = barTarget;
			}
		}
		if (barValue > barTarget) {
			barValue -= 10;
			if (barValue < barTarget) {
				barValue = barTarget;
			}
		}

		// The frame is redrawn only on a full redraw request or when the flash state changes, to
		// save drawing each frame.
		if (((redrawFlags & 2) != 0) || (isFlashing != lastWarningState)) {
			redrawFlags |= 2;
			if (isFlashing) {
				g.setColor(-65536);
				g.fillRect(0, 202, 176, 11);
				g.setColor(-1);
				g.fillRect(15, 205, 154, 5);
			} else {
				g.setColor(-1);
				g.fillRect(0, 202, 176, 11);
			}
			sprites[25].drawFrame(g, 3, 16, 207, 0, 0, 0);
			g.setColor(-3507337);
			g.drawLine(15, 204, 168, 204);
			g.drawLine(15, 210, 168, 210);
			g.drawLine(14, 205, 14, 209);
			g.drawLine(169, 205, 169, 209);
		}

		if ((lastBarValue != barValue) || (barTarget != lastBarTarget)) {
			redrawFlags |= 2;
		}

		if ((redrawFlags & 2) != 0) {
			// The bottom bar is 152 pixels wide, e.g. 500 of 1000 fills 76.
			int w = (barValue * 152) / 1000;
			if (w > 0) {
				for (int k = 0; k < 3; k++) {
					g.setColor(bottomBarFillColors[k]);
					g.drawLine(16, 206 + k, 15 + w, 206 + k);
				}
			}
			if (w < 152) {
				for (int k = 0; k < 3; k++) {
					g.setColor(lightColors[k]);
					g.drawLine(16 + w, 206 + k, 167, 206 + k);
				}
			}

			if (barValue < barTarget) {
				int w2 = (barTarget * 152) / 1000;
				if (w2 > 152) {
					w2 = 152;
				}
				for (int k = 0; k < 3; k++) {
					g.setColor(bottomBarTargetColors[k]);
					g.drawLine(16 + w, 206 + k, 15 + w2, 206 + k);
				}
			}
		}

		// Saved so the next call redraws only when the value, target or flash state changed.
		lastBarValue = barValue;
		lastBarTarget = barTarget;
		lastWarningState = isFlashing;
	}

	private static void drawInClip(int x, int y, int w, int h) {
		int oldX = screenGraphics.getClipX();
		int oldY = screenGraphics.getClipY();
		int oldW = screenGraphics.getClipWidth();
		int oldH = screenGraphics.getClipHeight();

		screenGraphics.setClip(x, y, w, h);

		sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);

		screenGraphics.setClip(oldX, oldY, oldW, oldH);
	}

	private static void refreshScoreDisplay() {
		// Nothing is drawn while the shown score is current.
		if (score2 == displayedScore) return;
		bonusSprite.selectFont(0);
		// Measures the old text so its full width is cleared by the background before the new
		// value is drawn.
		bonusSprite.measure("$" + displayedScore);
		drawInClip(1, 3, Sprite.textWidth, 17);
		bonusSprite.drawString(screenGraphics, "$" + score2, 1, 11, 6);
		displayedScore = score2;
	}

	private static void findMatches() {
		for (int i = 0; i < 56; i++) {
			matchMarks[i] = 0;
		}
		levelStep = 0;
		matchCount = 0;
		effectIndex = 0;
		for (int j = 0; j < boardRows; j++) {
			int k = j * 8;
			for (int i = 0; i < boardCols; i++) {
				// Cells already covered by an earlier run are skipped so the same run is not
				// counted twice.
				if ((matchMarks[k] == 0) && hasRunAt(i, j)) {
					// cooldown and exitCode are left by markRun as the run count and the cell
					// total for this cell.
					levelStep += cooldown;
					matchCount += exitCode;
					// runMarks holds only the runs found from this cell, so the totals gather into
					// matchMarks here.
					for (int l = 0; l < 56; l++) {
						matchMarks[l] += runMarks[l];
					}
				}
				k++;
			}
		}
		effectIndex = -1;
	}

	// Moves every tile toward its target position by a fixed step; true while anything still moves
	private static boolean animateTiles(int speed) {
		boolean flag = false;
		for (int j = 0; j < boardRows; j++) {
			int k = j * 8;
			for (int i = 0; i < boardCols; i++) {
				// Tiles still waiting count as moving, so a caller keeps calling until every
				// delayed tile has landed.
				if (fallDelays[k] > 0) {
					fallDelays[k]--;
					flag = true;
				} else {
					if (tileX[k] != targetX[k]) {
						// A gap smaller than the step is closed at once so the tile never passes
						// its target.
						if (Math.abs(tileX[k] - targetX[k]) < speed) {
							tileX[k] = targetX[k];
						} else {
							flag = true;
							if (tileX[k] < targetX[k]) {
								tileX[k] += speed;
							} else {
								tileX[k] -= speed;
							}
						}
					}
					if (tileY[k] != targetY[k]) {
						if (Math.abs(tileY[k] - targetY[k]) < speed) {
							tileY[k] = targetY[k];
						} else {
							flag = true;
							if (tileY[k] < targetY[k]) {
								tileY[k] += speed;
							} else {
								tileY[k] -= speed;
							}
						}
					}
				}
				k++;
			}
		}

		return flag;
	}

	// Moves every tile halfway toward its target position; true while anything still moves
	private static boolean animateTilesEased(int speed) {
		boolean flag = false;
		for (int j = 0; j < boardRows; j++) {
			int k = j * 8;
			for (int i = 0; i < boardCols; i++) {
				if (fallDelays[k] > 0) {
					fallDelays[k]--;
					flag = true;
				} else {
					if (tileX[k] != targetX[k]) {
						if (Math.abs(tileX[k] - targetX[k]) < speed) {
							tileX[k] = targetX[k];
						} else {
							flag = true;
						}
						// The snap above is overwritten by this halving, but with equal values the
						// average stays the same; integer division can leave a one pixel gap that
						// the next call closes.
						tileX[k] = (tileX[k] + targetX[k]) / 2;
					}

					if (tileY[k] != targetY[k]) {
						if (Math.abs(tileY[k] - targetY[k]) < speed) {
							tileY[k] = targetY[k];
						} else {
							flag = true;
						}
						tileY[k] = (tileY[k] + targetY[k]) / 2;
					}
				}
				k++;
			}
		}
		return flag;
	}

	private static void dropAllColumns() {
		activeRow = 4;
		for (int i = 0; i < 8; i++) {
			collapseColumn(activeRow, i, 6, true);
		}
	}

	// Swaps a tile with its neighbour in the given direction (1 left, 2 right, 3 up, 4 down)
	private static boolean swapTiles(int direction, int col, int row, boolean animate) {
		// Each swap moves the two tiles 22 pixels, one cell, back toward their old places so they
		// slide into the new ones.
		int idx = col + row * 8;
		int tmp = tiles[idx];

		switch (direction) {
		case 1: // left
			if (col == 0) {
				return false;
			}
			if (!isMovableTile(tiles[idx - 1])) {
				return false;
			}
			tiles[idx] = tiles[idx - 1];
			tiles[idx - 1] = tmp;
			if (animate) {
				tileX[idx] -= 22;
				tileX[idx - 1] += 22;
			}
			break;
		case 2: // right
			if (col == boardCols - 1) {
				return false;
			}
			if (!isMovableTile(tiles[idx + 1])) {
				return false;
			}
			tiles[idx] = tiles[idx + 1];
			tiles[idx + 1] = tmp;
			if (animate) {
				tileX[idx] += 22;
				tileX[idx + 1] -= 22;
			}
			break;
		case 3: // up
			if (row == 0) {
				return false;
			}
			if (!isMovableTile(tiles[idx - 8])) {
				return false;
			}
			tiles[idx] = tiles[idx - 8];
			tiles[idx - 8] = tmp;
			if (animate) {
				tileY[idx] -= 22;
				tileY[idx - 8] += 22;
			}
			break;
		case 4: // down
			if (row == boardRows - 1) {
				return false;
			}
			if (!isMovableTile(tiles[idx + 8])) {
				return false;
			}
			tiles[idx] = tiles[idx + 8];
			tiles[idx + 8] = tmp;
			if (animate) {
				tileY[idx] += 22;
				tileY[idx + 8] -= 22;
			}
			break;
		}
		return true;
	}

	private static boolean isBlocker(int tileValue) {
		if (tileValue == 26) {
			return true;
		}

		return false;
	}

	private static boolean isMovableTile(int tileValue) {
		// Only the low byte is compared, so a blocker with high flag bits still counts as fixed,
		// unlike isBlocker, which needs exactly 26.
		if ((tileValue & 0xff) != 26) {
			return true;
		}

		return false;
	}

	private static void setTileType(int tileIndex, int newType) {
		int oldType = tiles[tileIndex] & 0xff;
		// kindCounts tracks only the six plain kinds (0 to 5); other values change no count.
		if (oldType < 6) --kindCounts[oldType];
		tiles[tileIndex] = newType;
		int type = tiles[tileIndex] & 0xff;
		if (type < 6) ++kindCounts[type];
	}

	// Lets the tiles of one column fall into empty cells (25); blockers (26) keep their place
	private static void collapseColumn(int gravityType, int col, int startRow, boolean animate) {
		boolean refill = true;
		// Modes 4 and 6 never bring in new tiles.
		if ((gameMode == 4) || (gameMode == 6)) {
			refill = false;
		}

		int emptyRow = -1;

		switch (gravityType) {

		case 4: {
			for (int i = startRow; i >= 0; i--) {
				int tileValue = tiles[col + i * 8];
				if (isBlocker(tileValue)) {
					continue;
				}

				if (tileValue == 25) {
					emptyRow = i;
					// Skips down through the whole gap of empties and blockers; the i++ undoes the
					// extra step made by the outer loop's i--.
					while (i >= 0 && ((tiles[col + i * 8] == 25) || isBlocker(tiles[col + i * 8]))) {
						i--;
					}
					i++;
				} else if (emptyRow != -1) {
					tiles[col + emptyRow * 8] = tiles[col + i * 8];
					tiles[col + i * 8] = 25;

					if (animate) {
						// The moved tile keeps its old screen position by taking on the fall
						// distance, e.g. from row 2 into row 5 adds 22 * (2 - 5) = -66, so it
						// falls 66 pixels into place.
						tileY[col + emptyRow * 8] += 22 * (i - emptyRow);
						tileY[col + i * 8] = i * 22;
					}

					// Next free cell above, skipping blockers
					while (--emptyRow >= 0 && isBlocker(tiles[col + emptyRow * 8])) {
					}

					while (i >= 0 && ((tiles[col + i * 8] == 25) || isBlocker(tiles[col + i * 8]))) {
						i--;
					}
					i++;
				}
			}

			if (animate && (emptyRow != -1)) {
				if (refill) {
					// New tiles start stacked above the board
					for (int k = emptyRow; k >= 0; k--) {
						int cellIdx = col + k * 8;
						if (!isBlocker(tiles[cellIdx])) {
							setTileType(cellIdx, pickTileType(col, k));
							tileX[cellIdx] = col * 22;
							// Empty cells are stacked above row 0: with emptyRow = 2, rows 2, 1
							// and 0 start at y = -22, -44 and -66.
							tileY[cellIdx] = (-1 - emptyRow + k) * 22;
						}
					}

					// Stagger the start of each falling tile
					int delay = 0;
					// Walks bottom up so lower tiles start falling first, each moving tile waiting
					// one more frame than the one below.
					for (int k = boardRows - 1; k >= 0; k--) {
						int cellIdx = col + k * 8;
						if (tileY[cellIdx] != targetY[cellIdx]) {
							fallDelays[cellIdx] += delay;
							delay++;
						}
					}
				} else {
					// In modes 4 and 6 there is no refill and the top gap stays empty.
					tiles[col + emptyRow * 8] = 25;
				}
			}
		}
		break;

		default:
			break;
		}
	}

	private static boolean isPartOfRun(int x, int y) {
		int idx = x + y * 8;
		int n = tiles[idx] & 0xff;
		// Empty (25), flagged (0x80), 21 and blocker cells never make a run.
		if (n == 25 || (n & 0x80) != 0 || n == 21 || isBlocker(n)) {
			return false;
		}

		int left = x - 1, right = x + 1, runLength = 1, i = idx - 1;
		while (left >= 0 && (tiles[i] & 0xff) == n) {
			runLength++;
			left--;
			i--;
		}
		i = idx + 1;
		while (right < 8 && (tiles[i] & 0xff) == n) {
			runLength++;
			right++;
			i++;
		}
		if (runLength >= 3) {
			return true;
		}

		int up = y - 1, down = y + 1, runLength2 = 1, i2 = idx - 8;
		while (up >= 0 && (tiles[i2] & 0xff) == n) {
			runLength2++;
			up--;
			i2 -= 8;
		}
		i2 = idx + 8;
		while (down < 7 && (tiles[i2] & 0xff) == n) {
			runLength2++;
			down++;
			i2 += 8;
		}
		if (runLength2 >= 3) {
			return true;
		}

		return false;
	}

	private static boolean hasRunAt(int x, int y) {
		int tileValue = tiles[x + y * 8] & 0xff;
		if (tileValue == 25 || (tileValue & 0x80) != 0 || tileValue == 21 || isBlocker(tileValue)) {
			return false;
		}

		for (int i = 0; i < 56; i++) {
			runMarks[i] = 0;
		}
		exitCode = 0;
		cooldown = 0;
		markRun(x, y);
		return cooldown > 0;
	}

	// Marks the horizontal and vertical runs of three or more through (i, j)
	private static void markRun(int i, int j) {
		if (i < 0 || i >= 8 || j < 0 || j >= 7) {
			return;
		}

		int p, m;

		int idx = i + j * 8;
		int n = tiles[idx] & 0xff;
		if ((runMarks[idx] & 1) == 0) {
			p = i; // left end
			while (p >= 0 && n == (tiles[p + j * 8] & 0xff)) {
				p--;
			}

			m = i; // right end
			while (m < 8 && n == (tiles[m + j * 8] & 0xff)) {
				m++;
			}

			// m and p stop one past each end, so m - p - 1 is the run length; m - p > 3 means
			// three or more, e.g. p = 1, m = 5 gives a run of 3 covering cells 2 to 4.
			if (m - p > 3) {
				for (int k = p + 1; k < m; k++) {
					runMarks[k + j * 8] |= 1;
				}

				exitCode += (m - p) - 1;
				cooldown++;

				// Effect entries are written only while effectIndex is not negative; findMatches
				// sets it to 0 during its scan and back to -1 after, so lone hasRunAt calls record
				// nothing.
				if (effectIndex >= 0) {
					effectPositions[effectIndex] = p + j * 8 + 1;
					effectTypes[effectIndex] = 2;
					effectLengths[effectIndex++] = (m - p) - 1;
				}
			}
		}

		// Testing bits 1 and 2 means a cell already marked by a horizontal run is not scanned
		// vertically again from here.
		if ((runMarks[idx] & 3) == 0) {
			p = j; // top end
			while (p >= 0 && n == (tiles[i + p * 8] & 0xff)) {
				p--;
			}
			m = j; // bottom end
			while (m < 7 && n == (tiles[i + m * 8] & 0xff)) {
				m++;
			}
			if (m - p > 3) {
				for (int k = p + 1; k < m; k++) {
					runMarks[i + k * 8] |= 1;
				}

				exitCode += (m - p) - 1;
				cooldown++;

				if (effectIndex >= 0) {
					effectPositions[effectIndex] = i + (p + 1) * 8;
					effectTypes[effectIndex] = 4;
					effectLengths[effectIndex++] = (m - p) - 1;
				}
			}
		}
	}

	private static boolean isOtherColor(int tileValue, int idx) {
		// The flagged tile's base kind is taken as tileValue - 128; only a plain neighbour of
		// another kind counts.
		if ((tiles[idx] >= 0) && (tiles[idx] < 6) && (tiles[idx] != (tileValue - 128))) {
			return true;
		}

		return false;
	}

	// Counts the available moves and marks the swaps that would make a run
	private static void scanPossibleSwaps() {
		comboCount = 0;
		for (int i = 0; i < 56; i++) {
			edgeWalls[i] = 0;
		}
		int x, y;
		int idx = -1;
		for (y = 0; y < 7; y++) {
			for (x = 0; x < 8; x++) {
				++idx;

				if ((tiles[idx] & 0x80) != 0) {
					if ((x > 0) && isOtherColor(tiles[idx], idx - 1)) {
						comboCount++;
					}
					if ((x < boardCols - 1) && isOtherColor(tiles[idx], idx + 1)) {
						comboCount++;
					}
					if ((y > 0) && isOtherColor(tiles[idx], idx - 8)) {
						comboCount++;
					}
					if ((y < boardRows - 1) && isOtherColor(tiles[idx], idx + 8)) {
						comboCount++;
					}
				}

				if (tiles[idx] == 21) {
					comboCount++;
				}
			}
		}

		idx = -1;

		for (y = 0; y < 7; y++) {
			for (x = 0; x < 8; x++) {
				++idx;

				// The right neighbour of the last column would be the next row, so column 7 is
				// left out.
				if (x != 7) {
					if (isMovableTile(tiles[idx]) && isMovableTile(tiles[idx + 1])) {
						int tmp = tiles[idx];
						tiles[idx] = tiles[idx + 1];
						tiles[idx + 1] = tmp;
						if (isPartOfRun(x, y) || isPartOfRun(x + 1, y)) {
							// Bits mark which side of the pair can swap: 2 right, 1 left, 8 down,
							// 4 up.
							edgeWalls[idx] |= 2;
							edgeWalls[idx + 1] |= 1;

							comboCount += 2;
						}
						// Every trial swap is undone, so the board is unchanged when the scan
						// ends.
						tiles[idx + 1] = tiles[idx];
						tiles[idx] = tmp;
					}
				}
			}
		}

		idx = -1;

		// Only rows 0 to 5 are tested so idx + 8 stays on the board; idx then skips row 6, which
		// is never reached.
		for (y = 0; y < 6; y++) {
			for (x = 0; x < 8; x++) {
				++idx;

				if (isMovableTile(tiles[idx]) && isMovableTile(tiles[idx + 8])) {
					int tmp = tiles[idx];
					tiles[idx] = tiles[idx + 8];
					tiles[idx + 8] = tmp;
					if (isPartOfRun(x, y) || isPartOfRun(x, y + 1)) {
						edgeWalls[idx] |= 8;
						edgeWalls[idx + 8] |= 4;

						comboCount += 2;
					}
					tiles[idx + 8] = tiles[idx];
					tiles[idx] = tmp;
				}
			}
		}
		hintActive = true;
	}

	private static void startGame() {
		topBarVisible = true;
		pushScreen();
		setScreen(7);
		animTick = 0;
		lastAction = -1;
		redrawFlags = -1;
	}

	private static void resetBoardState() {
		// Any of these key bits leaves the screen and forces a full redraw; input is reset so the
		// same press is not handled again.
		if ((pressedKeys & 0x14020) != 0) {
			popScreen();
			animTick = 0;
			lastAction = -1;
			redrawFlags = -1;
			resetInput(0);
			return;
		}
		lastAction = -1;
	}

}
