package Paris;

import SellaNia.GloftJ071;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable
{
	private static void drawMenu(final Graphics g, final boolean transitioning)
	{
		if (menuTextCount <= 0)
		{
			return;
		}

		final int menuX = transitioning ? 161 : ((176 - menuWidth) / 2) + 4;

		final int h = (itemCount - 1) * 13;
		int cursorY = 117 - (h / 2) - 13;

		if (currentMenu[0] == 3)
		{
			cursorY = 101 - (h / 2) - 13;
		}

		if (currentMenu == rowFlags)
		{
			cursorY += 2;
		}

		final int value = currentMenu[cursorColumn];

		// disabled entries above the cursor take no line
		int index = cursorColumn;
		for (int i = 1; i < cursorColumn; i++)
		{
			if ((currentMenu[i] & 0x20000) != 0)
			{
				index--;
			}
		}

		cursorY += index * 13;

		final String s = getLabel(value & 0xFFFF);

		textRenderer.setText(s);
		int style = 5;
		if (delayTicks > 0)
		{
			style = 7;
		}
		else if ((value & 0x10000) != 0)
		{
			style = 7;
		}
		textRenderer.setStyle(style);
		int iX = menuX - 10;

		if (transitioning)
		{
			iX -= TextRenderer.cursorWidth;
		}

		textRenderer.drawText(g, s, menuX, cursorY, transitioning ? 10 : 6);
		sprites[23].drawAnimFrame(g, 1, frameCounter % 8, iX, cursorY, 0, 0, 0);

		if (blinkTicks > 0)
		{
			cursorSprite.drawAnimFrame(g, 2, (6 - blinkTicks) % 6, iX - 4, cursorY - 4, 0, 0, 0);
			blinkTicks--;
		}

		if (currentMenu == hintTypes && (value & 0x10000) != 0)
		{
			final String helpText = getText(188);
			textRenderer.setStyle(12);
			textRenderer.setMode(1);
			textRenderer.setWrap(helpText, 158);
			textRenderer.drawTextFull(g, helpText, TextRenderer.drawX, 88, 189, 0, -1, 33);
		}
	}

	private static String getLabel(final int id)
	{
			if (id == 21)
			{
				return getText(musicOn ? id : id + 1);
			}
			else
			if (id == 23)
			{
				return getText(vibrateEnabled ? id : id + 1);
			}
			else
			if (id == 25)
			{
				return getText(id + colorScheme);
			}
			return getText(id);
	}

	private static void refreshCursor()
	{
		leftTarget = currentMenu[currentMenu.length - 2];
		rightTarget = currentMenu[currentMenu.length - 1];

		if ((currentMenu[cursorColumn] & 0x10000) != 0)
		{
			if (leftTarget == 56)
			{
				leftTarget = 62;
			}
			if (rightTarget == 56)
			{
				rightTarget = 62;
			}
		}

		drawBottomBar();
		drawSoftKeys(screenGraphics, leftTarget, rightTarget);
	}

	private static void handleInput()
	{
		if (delayTicks > 0)
		{
			delayTicks--;

			if (delayTicks == 0)
			{
				executeAction(currentMenu[cursorColumn]);
			}
			return;
		}

		if (endingFlag && currentMenu == hintTypes)
		{
			achievementMask = 255;
			lastCursorB = -1;
			lastAction = -1;
			setMenu(hintTypes, 1);
			delayCounter = 0;
			return;
		}

		if (menuTextCount > 0)
		{
			final int prevCursor = cursorColumn;
			if ((keyState & 0x404) != 0)
			{
				blinkTicks = 6;
				do
				{
					cursorColumn--;
					if (cursorColumn <= 0)
					{
						cursorColumn = currentMenu.length - 3;
					}
				} while ((currentMenu[cursorColumn] & 0xa0000) != 0);
			}
			else if ((keyState & 0x900) != 0)
			{
				blinkTicks = 6;
				do
				{
					cursorColumn++;
					if (cursorColumn > currentMenu.length - 3)
					{
						cursorColumn = 1;
					}
				} while ((currentMenu[cursorColumn] & 0xa0000) != 0);
			}

			if (prevCursor != cursorColumn)
			{
				refreshCursor();
			}
		}

		if ((keyState & 0x8000) != 0)
		{
			if (leftTarget != 62)
			{
				executeAction(leftTarget);
			}
		}
		else if ((keyState & 0x10000) != 0)
		{
			if (rightTarget != 62)
			{
				executeAction(rightTarget);
			}
		}
		else if ((keyState & 0x4020) != 0)
		{
			if ((currentMenu[cursorColumn] & 0x10000) == 0 && menuTextCount > 0)
			{
				checkAction(currentMenu[cursorColumn] & 0xFFFF);
				delayTicks = 3;
			}
		}
	}

	private static void checkAction(final int action)
	{
		switch (action)
				{
			case 21:
			case 48:
			case 49:
			case 56:
				break;
			default:
				queueSound(2);
				break;
		}
	}

	private static void executeAction(int action)
	{
		if ((action & 0x10000) != 0)
		{
			return;
		}

		action &= 0xFFFF;
		switch (action)
		{
			case 21:
				musicOn = !musicOn;
				if (musicOn)
				{
					queueSound(2);
				}
				cooldown2 = 0;
				break;
			case 23:
				vibrateEnabled = !vibrateEnabled;
				cooldown2 = 0;
				break;
			case 25:
				colorScheme = (colorScheme + 1) % 3;
				cooldown2 = 0;
				break;
			case 2:
				pushScreen();
				isCorrect = false;
				lastCursorB = -1;
				lastAction = -1;
				if (difficulty == 0)
				{
					currentStage = 0;
					currentGroup = 0;
					setScreen(13);
				}
				else
				{
					currentGroup = currentStage;
					resetMenuFlags();
				}
				if (!autoAdvance)
				{
					startGame();
				}
				break;
			case 1:
				pushScreen();
				isCorrect = true;
				if (difficulty == 0)
				{
					setScreen(13);
					lastAction = -1;
					lastCursorB = -1;
				}
				else
				{
					pickNextStage();
				}
				if (!autoAdvance)
				{
					startGame();
				}
				break;
			case 34:
			case 55:
				resetInput(2);
				popScreen();
				lastAction = -1;
				lastCursorB = -1;
				for (int i = 0; i < 56; i++)
				{
					cellFrames[i] = 2;
				}
				break;
			case 33:
				flashOn = true;
				break;
			case 0:
			case 59:
				clearMenu();
				openMenu(creditsItems);
				cursorColumn = 2;
				break;
			case 30:
				openMenu(exitItems);
				cursorColumn = 2;
				break;
			case 11:
				gameMode = 3;
				resetSession();
				setScreen(4);
				break;
			case 17:
				pushScreen();
				lastCursorB = -1;
				animTick = 0;
				setScreenState(18);
				setScreen(4);
				break;
			case 19:
				enterScreen(4, 5, 19);
				break;
			case 43:
				popScreen();
				lastAction = -1;
				resetInput(0);
				break;
			case 37:
				popScreen();
				lastAction = -1;
				resetInput(0);
				break;
			case 28:
				if (gameWon)
				{
					pushScreen();
					cursor = 0;
					lastAction = -1;
					lastCursorB = -1;
					fadeLevel2 = 5;
					compactLayout = true;
					setScreen(18);
					itemCount2 = cueData.length / 2;
				}
				else
				{
					enterScreen(0, cueData.length / 2, 28);
				}
				break;
			case 8:
				gameMode = 0;
				resetSession();
				setScreen(4);
				break;
			case 29:
				resetInput(0);
				popScreen();
				lastAction = -1;
				lastCursorB = -1;
				for (int i = 0; i < 56; i++)
				{
					cellFrames[i] = 2;
				}
				break;
			case 42:
				lastCursorB = -1;
				lastAction = -1;
				popScreen();
				popScreen();
				popScreen();
				leaveGame();
				clearMenu();
				break;
			case 39:
				clearSprites();
				while (selectedSlot >= 0)
				{
					popScreen();
				}
				break;
			case 15:
				pushScreen();
				gameMode = 9;
				resetSession();
				setScreen(4);
				break;
			case 46:
			case 40:
				popScreen();
				lastAction = -1;
				resetInput(0);
				break;
			case 13:
				pushScreen();
				gameMode = 1;
				resetSession();
				setScreen(4);
				break;
			case 45:
				restartGame();
				popScreen();
				popScreen();
				break;
			case 16:
				enterScreen(1, 3, 16);
				break;
			case 48:
				musicOn = true;
				drawMenu(screenGraphics, false);
				setScreen(1);
				break;
			case 49:
				musicOn = false;
				drawMenu(screenGraphics, false);
				setScreen(1);
				break;
			case 14:
				pushScreen();
				gameMode = 8;
				resetSession();
				setScreen(4);
				break;
			case 36:
			{
				resetState();
				final int savedIndex = bestScores[selectedSlot];
				popScreen();
				popScreen();
				executeAction(4);
				cursorColumn = savedIndex;
				lastAction = -1;
				resetInput(0);
			}
			break;
			case 18:
				enterScreen(2, 4, 18);
				break;
			case 4:
				openMenu(flowerFrames);
				for (int i = 0; i < flowerFrames.length; i++)
				{
					if ((flowerFrames[i] & 0xFFFF) == 17)
					{
						if (bestCol == -1)
						{
							flowerFrames[i] |= 0x90000;
						}
						else
						{
							flowerFrames[i] = flowerFrames[i] &= ~0x90000;
						}
					}
				}
				break;
			case 20:
				openMenu(iconSetD);
				cursorColumn = 2;
				break;
			case 3:
				openMenu(hintTypes);
				break;
			case 31:
				openMenu(effectFramesC);
				cursorColumn = 2;
				break;
			case 10:
				gameMode = 2;
				resetSession();
				setScreen(4);
				break;
			case 5:
				openMenu(bambooFrames);
				break;
			case 6:
				enterScreen(3, 0, 6);
				break;
			case 7:
				openMenu(arrowSequence);
				cursorColumn = 2;
				break;
			case 56:
				if (menuTextCount > 0)
				{
					checkAction(currentMenu[cursorColumn] & 0xFFFF);
					delayTicks = 3;
				}
				break;
			default:
				break;
		}
	}

	private static void drawScreen(final int renderMode, final boolean blurred)
	{
		screenGraphics.setClip(0, 0, 176, 220);

		sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		drawBottomBar();

		if (renderMode == -1)
		{
			sprites[0].setStyle(3);

			sprites[0].drawFrame(screenGraphics, 1, 58, 120, 0, 0, 0);

			sprites[0].setStyle(2);
			sprites[0].drawFrame(screenGraphics, 2, 58, 120, 0, 0, 0);

			screenGraphics.setColor(-680514);
			screenGraphics.drawRect(7, 39, 161, 155);

		}
		else
		{
			sprites[0].setStyle(renderMode);
			sprites[0].drawFrame(screenGraphics, 0, 58, 120, 0, 0, 0);
		}

		if (blurred)
		{
			sprites[7].drawFrame(screenGraphics, 0, 0, 202, 0, 0, 0);
		}
	}

	private static void tickMenu()
	{
		if (cooldown2 == 1 && currentMenu == emptyFrames)
		{
			if (introStep != 1)
			{
				dispatchCommand(0, -1);
			}
			introStep = 0;
		}
		handleInput();
	}

	private static void tickInput()
	{
		handleInput();
	}

	private static void drawGameFrame(final Graphics g)
	{
		if (cooldown2 == -1)
		{
			cooldown2 = 0;
		}


		if (lastCursorB != 0 || cooldown2 == 0)
		{
			if (gameWon)
			{
				setColors(-2389082, -4037499);
				drawPanelBar(screenGraphics, 0, 113, 22, 13, 140);
			}
			else
			{
				drawScreen(-1, currentMenu == emptyFrames);
			}

			if (currentMenu == chainSequence)
			{
				if (answerShown)
				{
					String lineText = getText(isCorrect ? 1 : 2);
					lineText += "\n\u0001\u0002" + getText(150 + (2 * currentGroup));
					textRenderer.setMode(1);
					textRenderer.setStyle(0);
					textRenderer.drawTextCentered(screenGraphics, lineText, 88, 55, 3);
				}
				else
				{
					int labelId = 0;
					switch (gameMode)
					{
						case 1:
							labelId = 13;
							break;
						case 8:
							labelId = 14;
							break;
						case 9:
							labelId = 15;
							break;
						default:
							break;
					}
					textRenderer.setStyle(0);
					textRenderer.drawText(screenGraphics, getText(labelId), 88, 55, 3);
				}
			}

			drawMenuItems(screenGraphics, currentMenu == emptyFrames);
			refreshCursor();

			lastCursorB = 0;
		}

		g.drawImage(background, 0, 0, 20);
		drawMenu(g, currentMenu == emptyFrames);
	}

	private static void loadStep()
	{
		switch (cooldown2)
		{
			case 0:
				return;
			case 1:
			{
				for (int i = 0; i < 7; i++)
				{
					tileTypes[i] = randomInt(6);
					tileY[i] = -22 - randomInt(44);
					tileX[i] = 11 + (i * 22);
				}
			}
			return;
			case 2:
			{
				for (int i = 0; i < 7; i++)
				{
					if (tileY[i] < 220)
					{
						cooldown2 = 1;
					}
					tileY[i] += 16;
				}
			}
			return;
			case 3:
			{
				try
				{
					System.gc();
					background = Image.createImage(176, 220);
					screenGraphics = background.getGraphics();
					screenGraphics.setClip(0, 0, 176, 220);
					System.gc();
				}
				catch (Exception e)
				{
				}
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 176, 220);
				System.gc();
				startTime = System.currentTimeMillis();
			}
			return;
			case 4:
			{
				loadProgress = 0;
			}
			return;
			case 5:
				loadProgress++;
				loadResource("/d1", true);
				return;
			case 6:
				loadProgress++;
				textRenderer = new TextRenderer();
				textRenderer.load(readResource(0, false), 0);
				return;
			case 7:
				loadProgress++;
				bonusSprite = new TextRenderer();
				bonusSprite.load(readResource(1, false), 0);
				return;
			case 8:
				loadProgress++;
				dialog = new TextRenderer();
				dialog.load(readResource(2, false), 0);
				textRenderer.data = readResource(3, false);
				bonusSprite.data = textRenderer.data;
				dialog.data = textRenderer.data;
				animData = readResource(4, false);
				unloadResource();
				dialog.setMode(2);
				return;
			case 9:
			{
				loadProgress++;
				sprites = new TextRenderer[34];
				loadResource("/d3", true);
			}
			return;
			case 10:
				loadProgress++;
				sprites[0] = new TextRenderer();
				sprites[0].load(readResource(0, false), 0);
				return;
			case 11:
				loadProgress++;
				sprites[1] = new TextRenderer();
				sprites[1].load(readResource(1, false), 0);
				unloadResource();
				sprites[1].setBounds(0, 0, -1, -1);
				return;
			case 12:
			{
				loadProgress++;
				loadResource("/d5", true);
				sprites[17] = new TextRenderer();
				sprites[17].load(readResource(0, false), 0);
				sprites[23] = new TextRenderer();
				sprites[23].load(readResource(6, false), 0);
				sprites[18] = new TextRenderer();
				sprites[18].load(readResource(1, false), 0);
				cursorSprite = sprites[18];
				unloadResource();
			}
			return;
			case 13:
			{
				loadProgress++;
				loadResource("/d2", true);
			}
			return;
			case 14:
			{
				loadProgress++;
				activeScreen = new TextRenderer();
				activeScreen.load(readResource(0, false), 0);
				unloadResource();
				loadSounds();
			}
			return;
			default:
			{
				// leave the splash after three seconds, or at once if the clock went back
				long now;
				if ((now = System.currentTimeMillis()) < startTime || now - startTime > 3000)
				{
					loadProgress = -1;
					loadResource("/s", true);
					setText(0, readResource(0, false), readResource(1, false));
					unloadResource();
					musicOn = true;
					setScreen(1);
				}
			}
			return;
		}
	}

	private static void drawSplash(final Graphics g)
	{
		if (background == null)
		{
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			return;
		}

		drawProgressBar(screenGraphics, 202, loadProgress, 10);
		g.drawImage(background, 0, 0, 20);
	}

	private static void updateLoading()
	{
		loadProgress++;

		switch (cooldown2)
		{
			default:
				break;
			case 0:
				dispatchCommand(0, -1);
				introStep = 1;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 176, 220);
				activeScreen.drawFrame(screenGraphics, 0, 0, 96, 0, 0, 0);
				activeScreen = null;
				System.gc();

				textRenderer.setStyle(10);
				textRenderer.drawText(screenGraphics, getText(330), 176, 219, 40);
				break;
			case 1:
				return;
			case 2:
				textRenderer.reset();
				textRenderer.setBounds(0, 0, -1, -1);
				textRenderer.setBounds(0x0A, 0, -1, -1);
				textRenderer.setText(":00");
				bonusSprite.reset();
				bonusSprite.setBounds(0, 0, -1, -1);
				dialog.setMode(2);
				break;
			case 3:
				loadResource("/d3", true);
				loadIndex = 0;
				break;
			case 4:
			{
				if (loadIndex < 8)
				{
					if (sprites[loadIndex] == null)
					{
						sprites[loadIndex] = new TextRenderer();
						sprites[loadIndex].load(readResource(loadIndex, false), 0);
					}

					loadIndex++;
					cooldown2--;
					return;
				}
				else
				{
					unloadResource();
					loadResource("/d4", true);
				}
			}
			break;
			case 5:
			{
				if (loadIndex < 17)
				{
					sprites[loadIndex] = new TextRenderer();
					sprites[loadIndex].load(readResource(loadIndex - 8, false), 0);

					loadIndex++;
					cooldown2--;
					return;
				}
				else
				{
					unloadResource();
					loadResource("/d5", true);
				}
			}
			break;
			case 6:
			{
				if (loadIndex < 34)
				{
					if (sprites[loadIndex] == null)
					{
						sprites[loadIndex] = new TextRenderer();
						sprites[loadIndex].load(readResource(loadIndex - 17, false), 0);
					}
					try
					{
						Thread.sleep(50);
					}
					catch (Exception e)
					{
					}

					loadIndex++;
					cooldown2--;
				}
				else
				{
					unloadResource();
					background2 = sprites[17];
					cursorSprite = sprites[18];
					loadIndex = 17;
					return;
				}
			}
			return;
			case 7:
			{
				if (loadIndex < 33)
				{
					sprites[loadIndex].setBounds(0, 0, -1, -1);
					sprites[loadIndex].update();
					loadIndex++;
					cooldown2--;
					return;
				}
			}
			break;
			case 8:
			{
				sprites[1].setBounds(0, 0, -1, -1);
				sprites[1].update();

				for (int i = 0; i < 10; i++)
				{
					columnX[i] = i * 22;
				}

				for (int i = 0; i < 9; i++)
				{
					rowY[i] = i * 22;
				}
			}
			break;
			case 9:
			{
				GloftJ071.loadingDone = true;
				loadProgress = -2;
				if (keyState == 0)
				{
					cooldown2--;
				}
				return;
			}
			case 10:
				setMenu(emptyFrames, 1);
				setScreen(2);
				break;
		}
	}

	private static void drawProgressBar(final Graphics g, final int y, final int value, final int max)
	{
		if (value < 0)
		{
			return;
		}
		g.setColor(-7323806);
		g.fillRect(7, y - 1, 162, 6);
		g.setColor(-1);
		g.drawRect(6, y - 2, 163, 7);

		int width = (160 * value) / max;

		if (width > 160)
		{
			width = 160;
		}
		g.setColor(-3509617);
		g.fillRect(8, y, width, 4);
	}

	private static void drawLoading(final Graphics g)
	{
		g.drawImage(background, 0, 0, 20);

		if (cooldown2 >= 0)
		{
			drawProgressBar(g, 202, loadProgress, 60);
		}

		if (loadProgress == -2 && frameCounter % 10 < 5)
		{
			textRenderer.setStyle(5);
			textRenderer.drawText(g, getText(83), 88, 202, 3);
		}
	}

	private static String formatTime(int seconds, final boolean hours)
	{
		if (seconds == -1)
		{
			return "-:--";
		}

		int h = seconds / 3600;

		if (hours)
		{
			seconds -= h * 3600;
		}

		final int min = seconds / 60;
		final int sec = seconds % 60;
		String s = "";

		if (hours)
		{
			s += h;
			s += ":";

			if (min < 10)
			{
				s += "0";
			}
		}
		s += min;
		s += ":";

		if (sec < 10)
		{
			s += "0";
		}
		s += sec;

		return s;
	}

	final static int[] lightColors = {16375779, 16176095, 16176095};
	final static int[] darkColors = {4049562, 10740421, 4049562};
	final static int[] bgColors = {16376799, 16179155, 16179155};
	final static int[] textColors = {6205980, 11468650, 6205980};

	final static int[] bonusIds = { 0x85, 0x2D, 1, 0x59};
	final static int[] slotX = {0x1D, 0x58, 0x92, 0x1E, 0x58, 0x92};
	final static int[] fontIndices = {0x38, 0x3E, 0x38, 0x6E, 0x74, 0x6E};

	static boolean initialized = false;
	static int activeIndex = -1;
	static boolean flashOn = false;
	static Image background;
	static Graphics screenGraphics;
	static int frameCounter;
	static int cooldown2;

	static int[] emptyFrames = {0, 1, 28, 6, 7, 62, 56};
	static int[] hintTypes = {3, 13, 15, 14, 55, 56};
	static int[] flowerFrames = {4, 16, 17, 18, 19, 20, 55, 56};
	static int[] bambooFrames = {5, 21, 23, 25, 55, 56};
	static int[] chainSequence = {62, 29, 7, 55, 56};
	static int[] coinTypes = {2, 150, 152, 154, 156, 55, 56};
	static int[] effectFramesC = {41, 42, 43, 55, 56};
	static int[] iconSetD = {20, 36, 37, 55, 56};
	static int[] creditsItems = {38, 39, 40, 55, 56};
	static int[] arrowSequence = {32, 33, 34, 55, 56};
	static int[] exitItems = {44, 45, 46, 55, 56};

	// CURRENTLY ACTIVE MENU
	static int[] currentMenu;
	static int cursorColumn;
	static int menuWidth = 0;
	static int itemCount;
	static int menuTextCount;
	static int delayTicks = 0;

	static int[] bestScores = new int[8];

	static int selectedSlot = -1;
	static boolean gameWon;
	static int blinkTicks = 0;
	static int leftTarget;
	static int rightTarget;
	static long startTime;
	static TextRenderer activeScreen;

	static int introStep = 0;

	static int loadProgress = -1;

	static int loadIndex;

	static int cursor;
	static int itemCount2;

	static int fadeLevel2;

	static final int[] cueData =
	{
		0xCC, 0, 0xCD, 320, 0xCD, 0x141, 0xCE, 195, 0xCE, 198, 0xCE, 201,
		0xCE, 193, 0xCE, 191, 0xCF, 8, 0xCF, 9, 0xCF, 10, 0xCF, 0xB, 0xCF, 0xC
	};

	static boolean compactLayout;
	static int difficulty = 0;

	static boolean answerShown;
	static boolean isCorrect;
	static int currentStage;
	static int currentGroup;
	static int[] rowFlags = new int[8];

	static byte currentLocale;

	static int[] columnX = new int[10];
	static int[] rowY = new int[9];
	static int[] tileTypes = new int[56];
	static int[] cellFrames = new int[56];
	static int[] tileX = new int[56];
	static int[] tileY = new int[56];

	static int moveCount;
	static int animTick;

	static int achievementMask = 0;

	static int gameMode;
	static int exitCode;
	static int activeSlot;
	static int helpTimer;

	static int comboCount = 0;
	static int activeCount = 0;
	static int fadeLevel;

	static int colorScheme = 1;
	static boolean autoAdvance = false;

	static byte[] animData;

	static byte bestCol = -1;

	static String statusText;

	static boolean musicOn;

	static boolean vibrateEnabled;

	static int keyState;
	static int lastAction;
	static int lastCursorB;

	static TextRenderer textRenderer;
	static TextRenderer bonusSprite;
	static TextRenderer dialog;
	static TextRenderer[] sprites;

	static TextRenderer background2;
	static TextRenderer cursorSprite;

	static boolean endingFlag;
	static int delayCounter;

}
