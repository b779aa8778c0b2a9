/*
 * Runs a block-rolling puzzle on a MIDP canvas. It reads levels from /levels.txt, keeps the
 * unlocked level and per-level move records in a record store, turns key presses into latched
 * flags, and draws whichever screen the screen field selects. update and updateSprites advance
 * play one frame at a time: update takes a key, or during a replay the next character of the
 * level's solution line, and starts a roll; updateSprites counts frames until the roll lands, a
 * fall or finish completes, or a split or join takes effect. The board lives in parallel [x][y]
 * arrays filled by reloadMap. The bridge effects in entities are indexed in the same scan order
 * that press and paintGame repeat.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
{
	/**
	 * Menu labels drawn by paintMenu: hintCount indexes the item sliding in, stage the one sliding
	 * out.
	 */
	static final String[] ITEMS = { "New game", "Select level", "Sound", "Records", "Help", "About", "Exit", "Continue" };
	String title = "Roll the block into the square hole to finish a level, in as few moves as you can.\n"
		+ "Arrows: roll the block.\nFIRE: swap the cubes of a split block.\n* : look around; the arrows move the view, * again ends it.\n"
		+ "# : restart the level.\nLeft soft key: watch the level's solution; your own game is kept and comes back after it.\n"
		+ "Right soft key: pause and go to the menu; Continue goes on.\n"
		+ "Tiles:\nOrange tiles break under a standing block.\nRound switches work under any part of the block.\n"
		+ "Dark switches work only under the standing block.\nBoth open and close their bridges.\n"
		+ "A cross switch splits the standing block into two cubes. Bring the cubes side by side to join them again.";
	String caption = "Block Roll\nVersion 1.0\n\nA puzzle for MIDP 2.0 phones: roll a 1x1x2 block over 40 floating levels in four worlds.\n\n"
		+ "Your best moves are kept in Records.\n\nThe pictures and sounds are plain placeholders.\n\nThanks for playing!";
	String label = "Far above the clouds a stone block waits on a road of tiles.\n\nIt can only roll, end over end, and it must not fall.\n\n"
		+ "Forty holes lead down to the ground. Roll the block into each of them, standing up, and it will find its way home.";
	Display display;
	boolean isRunning;
	int screenWidth;
	int screenHeight;
	int frameCounter;
	/**
	 * Selects what paint draws: negatives are splash frames, 0 the loading bar, 1 the board, 3 the
	 * menu, 7 level select, 8 and 9 the paged texts, 10 sound, 11 records.
	 */
	int screen;
	int nextScreen;
	/**
	 * Transition state read by paint: 2 shows a loading panel instead of the screen, 3 grows black
	 * bars over it with animFrame3 and 1 shrinks them.
	 */
	int escapeTap;
	int animFrame3;
	int playerFrame;
	int arrowOffset;
	int arrowState;
	boolean soundChosen;
	int hintCount;
	int cursorIndex;
	int stage;
	/**
	 * Twenty [x, y] points that paintStars draws and advanceAnimation moves down.
	 */
	int[][] historyPositions = new int[20][2];
	int menuPage = 1;
	int activeSlot;
	int maxSlots = 40;
	int maxLevel = 1;
	/**
	 * Fewest moves per level, 0 meaning no record; saved after maxLevel in the order the
	 * constructor reads them back.
	 */
	int[] scores = new int[40];
	int animIndex;
	int historyIndex;
	int level;
	int score;
	int levelIndex;
	int lineHeight;
	int linesPerPage;
	int hudY;
	int hudStep;
	boolean hudDone;
	boolean mapLoaded;
	int leftKey;
	int rightKey;
	int upKey;
	int downKey;
	int fireKey;
	int leftSoftKey;
	int rightSoftKey;
	int starKey;
	int poundKey;
	int leftHeld;
	int rightHeld;
	int upHeld;
	int downHeld;
	int levelNumber = 1;
	int currentStage;
	int loadedStage;
	/**
	 * flags[n] is true when level n+1 has a non-empty solution line, which turns on the Solution
	 * soft key.
	 */
	boolean[] flags = new boolean[40];
	/**
	 * Indexed by level number, so entry 0 is unused; an empty hint means reloadMap opens no
	 * dialog.
	 */
	String[] hintTexts = new String[41];
	/**
	 * Board arrays are [x][y] with y 0 at the bottom text row: map holds the fixed cell kind, grid
	 * the current one (bridges flip between 0 and 7), actionMap the switch and bridge group 1 to
	 * 5, collisionMap the cube drop points 1 and 2.
	 */
	int[][] map;
	int[][] grid;
	int[][] actionMap;
	int[][] collisionMap;
	/**
	 * One effect per bridge cell, ordered from the top text row down and left to right; press and
	 * paintGame count bridges in that same order to reach the matching entry.
	 */
	CellEffect[] entities;
	int mapRows;
	/**
	 * Isometric steps: rising x moves a cell 24 px right and 12 px down, rising y moves it 24 px
	 * right and 12 px up, as blockX and blockY compute.
	 */
	int rowStepX = 24;
	int rowStepY = 12;
	int cellStepX = 24;
	int cellStepY = 12;
	int mapPixelWidth;
	int mapPixelHeight;
	int cameraX;
	int cameraY;
	boolean pendingMove;
	/**
	 * After a split these are the two cubes; mover returns backLayer when activeLayer is 1, else
	 * activeBlock.
	 */
	Block activeBlock;
	Block backLayer;
	int activeLayer;
	boolean combined;
	int hitCount;
	boolean actionActive;
	boolean bonusActive;
	boolean hidden;
	boolean overlayShown;
	int overlayFrames;
	boolean finished;
	boolean confirming;
	boolean menuOpen;
	boolean merged;
	boolean hitTarget;
	int bonusCount;
	boolean dialogOpen;
	int hintStep;
	boolean dialogShown;
	boolean isTouching;
	boolean isFalling;
	boolean endPrompt;
	boolean disabled;
	int disabledFrames;
	int[] scores2 = new int[1];
	boolean cutscene;
	boolean freeLook;
	boolean cameraReturning;
	boolean inGame;
	int bossY;
	int bossPhase;
	/**
	 * Board arrays and block state that loadLevel puts back; it assigns these arrays directly, so
	 * the restored board shares them.
	 */
	int[][] defaultTilesA;
	int[][] defaultTilesB;
	CellEffect[] mapLayerA;
	int[][] mapLayerB;
	int[][] mapLayerC;
	boolean hasSavedPos;
	int savedAFrame;
	int savedAX;
	int savedAY;
	int savedBFrame;
	int savedBX;
	int savedBY;
	int savedActive;
	int savedTime;
	int savedMapIndex;
	Image[] bridgeImages = new Image[3];
	Image bridgeImage1;
	Image bridgeImage2;
	private Image[] menuImages = new Image[3];
	private Image[] blockImages = new Image[5];
	private Image[] tiles = new Image[7];
	private Image[] passImages = new Image[2];
	private Font font = Font.getDefaultFont();
	private Random random = new Random();
	private Vector lines = new Vector();
	Vector levelLines = new Vector();
	/**
	 * Index in levelLines of each level's '=' header; the solution line follows it and the map
	 * rows follow the solution.
	 */
	int[] levelStart = new int[40];
	private int demoIndex;
	/**
	 * Frame count of whichever animation runs; every animation starter resets it to 0.
	 */
	private int moveFrame;
	private int fromX;
	private int fromY;

	public GameCanvas(Game game, Display display)
	{
		this.display = display;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		try
		{
			// Record 1 holds maxLevel and then one int per slot; any failure, such as no store on
			// first start, leaves progress at level 1.
			RecordStore store = RecordStore.openRecordStore("blockroll", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			maxLevel = in.readInt();
			for (int i = 0; i < maxSlots; i++)
			{
				scores[i] = in.readInt();
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			maxLevel = 1;
		}
		// While mapLoaded is true paintGame shows the laid-out text instead of the board; it
		// starts true only when nothing past level 1 is unlocked.
		mapLoaded = maxLevel <= 1;
		lineHeight = font.getHeight();
		readLevels();
		for (int i = 1; i <= 3; i++)
		{
			loadMenuImage(i);
		}
		// Starts on the first splash frame; -99 is no screen number that paint handles.
		screen = -3;
		nextScreen = -99;
		isRunning = true;
		new GameLoop(this, game).start();
	}

	private void readLevels()
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/levels.txt");
			StringBuffer line = new StringBuffer();
			int c;
			// Splits on \n and drops \r, so both line endings load; the file must end with a
			// newline for its last line to be kept.
			while ((c = in.read()) != -1)
			{
				if (c == '\n')
				{
					levelLines.addElement(line.toString());
					line.setLength(0);
				}
				else if (c != '\r')
				{
					line.append((char) c);
				}
			}
			in.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Each line starting with '=' opens a level: its remainder is the hint, the next line the
		// solution moves, the rows after that the map. At most maxSlots levels are indexed.
		int n = 0;
		for (int i = 0; i < levelLines.size() && n < maxSlots; i++)
		{
			if (line(i).startsWith("="))
			{
				levelStart[n] = i;
				hintTexts[n + 1] = line(i).substring(1);
				flags[n] = line(i + 1).length() > 0;
				n++;
			}
		}
	}

	private String line(int i)
	{
		return (String) levelLines.elementAt(i);
	}

	/**
	 * Returns min up to max-1; max must exceed min or nextInt throws.
	 */
	final int randomInt(int min, int max)
	{
		return min + random.nextInt(max - min);
	}

	/**
	 * Cuts frame i, counting from 1, out of a horizontal strip: frame 3 of 48 px frames starts at
	 * x 96. The whole strip is loaded again on every call, and any failure gives null.
	 */
	private Image piece(String name, int i, int w, int h)
	{
		try
		{
			return Image.createImage(Image.createImage(name), (i - 1) * w, 0, w, h, 0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	final void loadMenuImage(int i)
	{
		if (i <= menuImages.length)
		{
			menuImages[i - 1] = piece("/menu.png", i, 120, 48);
		}
	}

	/**
	 * Step 1 drops the game and tile images before the menu frames load.
	 */
	final void reloadMenuImage(int i)
	{
		if (i == 1)
		{
			blockImages = new Image[5];
			tiles = new Image[7];
		}
		loadMenuImage(i);
	}

	/**
	 * Step 1 drops the menu images before the block frames load.
	 */
	final void loadGameImages(int i)
	{
		if (i == 1)
		{
			menuImages = new Image[3];
		}
		if (i <= blockImages.length)
		{
			blockImages[i - 1] = piece("/game.png", i, 72, 80);
		}
	}

	/**
	 * Indexes 1 to 6 fill tiles by grid kind, so tiles[0] stays empty since kind 0 is never drawn;
	 * 7 to 9 fill the bridge frames, 10 and 11 the two single bridge images, and higher indexes
	 * store nothing.
	 */
	final void loadLevelImages(int theme, int i)
	{
		Image image = i <= 11 ? piece("/theme" + theme + ".png", i, 48, 30) : null;
		if (i <= 6)
		{
			tiles[i] = image;
		}
		else if (i <= 9)
		{
			bridgeImages[i - 7] = image;
		}
		else if (i == 10)
		{
			bridgeImage1 = image;
		}
		else if (i == 11)
		{
			bridgeImage2 = image;
		}
	}

	final void loadPassImages(int i)
	{
		if (i <= passImages.length)
		{
			passImages[i - 1] = piece("/pass.png", i, 96, 64);
		}
	}

	/**
	 * Sets latched flags that stay 1 until clearInputs; arrows also set held flags, which
	 * keyReleased clears. -6 and -7 are the left and right soft key codes.
	 */
	protected void keyPressed(int keyCode)
	{
		if (keyCode == -6)
		{
			leftSoftKey = 1;
		}
		else if (keyCode == -7)
		{
			rightSoftKey = 1;
		}
		else if (keyCode == KEY_STAR)
		{
			starKey = 1;
		}
		else if (keyCode == KEY_POUND)
		{
			poundKey = 1;
		}
		else
		{
			int action = getGameAction(keyCode);
			if (action == LEFT)
			{
				leftKey = 1;
				leftHeld = 1;
			}
			else if (action == RIGHT)
			{
				rightKey = 1;
				rightHeld = 1;
			}
			else if (action == UP)
			{
				upKey = 1;
				upHeld = 1;
			}
			else if (action == DOWN)
			{
				downKey = 1;
				downHeld = 1;
			}
			else if (action == FIRE)
			{
				fireKey = 1;
			}
		}
	}

	/**
	 * Only held flags clear here, so a key pressed and released within one frame is still seen
	 * through its latched flag.
	 */
	protected void keyReleased(int keyCode)
	{
		int action = getGameAction(keyCode);
		if (action == LEFT)
		{
			leftHeld = 0;
		}
		else if (action == RIGHT)
		{
			rightHeld = 0;
		}
		else if (action == UP)
		{
			upHeld = 0;
		}
		else if (action == DOWN)
		{
			downHeld = 0;
		}
	}

	final void clearInputs()
	{
		leftKey = 0;
		rightKey = 0;
		upKey = 0;
		downKey = 0;
		fireKey = 0;
		leftSoftKey = 0;
		rightSoftKey = 0;
		starKey = 0;
		poundKey = 0;
	}

	/**
	 * Writes the layout the constructor reads; the first save adds record 1 and later saves
	 * overwrite it.
	 */
	final void saveData()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(maxLevel);
			for (int i = 0; i < maxSlots; i++)
			{
				out.writeInt(scores[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("blockroll", true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Greedy word wrap: at each space or newline, if the text since the line start is wider than
	 * width, the line ends at the previous break. A newline assumed past the end flushes the last
	 * line; a single word wider than width stays alone on its line.
	 */
	final void layoutText(String text, int width)
	{
		lines.removeAllElements();
		int start = 0;
		int end = 0;
		for (int i = 0; i <= text.length(); i++)
		{
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == ' ' || c == '\n')
			{
				if (end > start && font.substringWidth(text, start, i - start) > width)
				{
					lines.addElement(text.substring(start, end));
					start = end + 1;
				}
				if (c == '\n')
				{
					lines.addElement(text.substring(start, i));
					start = i + 1;
				}
				end = i;
			}
		}
		// Resets paging: levelIndex is the line count, level the page, score the page's first
		// line. With screenHeight 220 and a 14 px font a page holds (220-70)/16 = 9 lines.
		levelIndex = lines.size();
		lineHeight = font.getHeight();
		linesPerPage = (screenHeight - 70) / (lineHeight + 2);
		level = 0;
		score = 0;
		hudY = screenHeight;
		hudStep = 2;
		hudDone = false;
	}

	final void previousPage()
	{
		if (level > 0)
		{
			level--;
			score -= linesPerPage;
		}
	}

	/**
	 * True while lines remain after this page: with 20 lines at 9 per page the pages start at 0, 9
	 * and 18, and only the last returns false.
	 */
	final boolean hasNextPage()
	{
		return score + linesPerPage < levelIndex;
	}

	final void advanceAnimation()
	{
		for (int i = 0; i < historyPositions.length; i++)
		{
			// Even points drop 1 px a frame and odd ones 2, wrapping to the top at screenHeight.
			historyPositions[i][1] = (historyPositions[i][1] + 1 + i % 2) % screenHeight;
		}
	}

	final void reloadMap()
	{
		// Map rows run from two lines after the header to the next header or the end; the first
		// row's length sets the column count, so every row must be at least that long.
		int start = levelStart[levelNumber - 1] + 2;
		int rows = 0;
		while (start + rows < levelLines.size() && !line(start + rows).startsWith("="))
		{
			rows++;
		}
		int cols = line(start).length();
		mapRows = rows;
		map = new int[cols][rows];
		grid = new int[cols][rows];
		actionMap = new int[cols][rows];
		collisionMap = new int[cols][rows];
		Vector bridges = new Vector();
		// Text rows are read bottom-up, so y 0 is the last row and y grows upward.
		for (int y = rows - 1; y >= 0; y--)
		{
			for (int x = 0; x < cols; x++)
			{
				char c = line(start + rows - 1 - y).charAt(x);
				// a-e are switches of kind 3, A-E of kind 4, 1-5 bridges that start absent (grid
				// 0), p-t bridges that start present (grid 7); k%5+1 is the group, so 'a', 'A',
				// '1' and 'p' all form group 1.
				int k = "abcdeABCDE12345pqrst".indexOf(c);
				int p = ".ofXGSLM".indexOf(c);
				if (k >= 0)
				{
					map[x][y] = k < 5 ? 3 : k < 10 ? 4 : 7;
					grid[x][y] = k < 10 || k >= 15 ? map[x][y] : 0;
					actionMap[x][y] = k % 5 + 1;
				}
				else
				{
					// Here '.' is empty, 'o', 'S', 'L' and 'M' floor, 'f' kind 2, 'X' kind 5, 'G'
					// kind 6; a character in neither string makes p -1 and charAt throws.
					map[x][y] = "01256111".charAt(p) - '0';
					grid[x][y] = map[x][y];
					collisionMap[x][y] = p > 5 ? p - 5 : 0;
					if (p == 5)
					{
						activeBlock = new Block(x, y, 0);
					}
				}
				// Each bridge gets its effect here in scan order, configured to the state its grid
				// value shows.
				if (map[x][y] == 7)
				{
					CellEffect effect = new CellEffect(this);
					effect.configure(x, y, 0, grid[x][y] == 0 ? 0 : 1);
					bridges.addElement(effect);
				}
			}
		}
		entities = new CellEffect[bridges.size()];
		bridges.copyInto(entities);
		mapPixelWidth = (cols + rows) * rowStepX;
		mapPixelHeight = (cols + rows) * rowStepY + 6;
		// activeBlock comes only from an 'S' cell; a map without one keeps the previous block.
		resetBlock();
		hitCount = 0;
		combined = false;
		activeLayer = 0;
		currentStage = levelNumber;
		demoIndex = 0;
		isTouching = false;
		isFalling = false;
		endPrompt = false;
		// Replays skip the hint; otherwise a non-empty hint is wrapped to 160 px for the dialog
		// paintGame draws.
		dialogOpen = !cutscene && hintTexts[levelNumber].length() > 0;
		if (dialogOpen)
		{
			hintStep = 0;
			layoutText(hintTexts[levelNumber], 160);
		}
	}

	/**
	 * Restores a saved board and block, including a split pair with the cube that was moving, and
	 * sets scores2[0] so paintGame shows the "Your game is back" box.
	 */
	final void loadLevel()
	{
		map = defaultTilesA;
		grid = defaultTilesB;
		entities = mapLayerA;
		actionMap = mapLayerB;
		collisionMap = mapLayerC;
		combined = hasSavedPos;
		activeBlock = new Block(savedAX, savedAY, savedAFrame);
		activeLayer = 0;
		if (combined)
		{
			backLayer = new Block(savedBX, savedBY, savedBFrame);
			activeLayer = savedActive;
		}
		hitCount = savedTime;
		currentStage = savedMapIndex;
		resetBlock();
		scores2[0] = 1;
	}

	private void resetBlock()
	{
		actionActive = false;
		bonusActive = false;
		finished = false;
		confirming = false;
		menuOpen = false;
		merged = false;
		hitTarget = false;
		bonusCount = 0;
		hidden = false;
		overlayShown = false;
		pendingMove = false;
		freeLook = false;
		cameraReturning = false;
		// Centers the camera on the block, rowStepX reaching the middle of its 48 px tile;
		// actionActive is already false, so no slide offset applies.
		cameraX = blockX(activeBlock) + rowStepX - screenWidth / 2;
		cameraY = blockY(activeBlock) - screenHeight / 2;
	}

	private Block mover()
	{
		return activeLayer == 1 ? backLayer : activeBlock;
	}

	/**
	 * Cells outside the board read as 0, so a block over the edge is unsupported.
	 */
	private int cell(int x, int y)
	{
		return x < 0 || y < 0 || x >= grid.length || y >= mapRows ? 0 : grid[x][y];
	}

	/**
	 * A block holds when its first cell is not empty, it is not standing on kind 2, and its second
	 * cell (x+1 for frame 1, y+1 for frame 2) is not empty; frames 0 and 3 test one cell twice.
	 * Frame 1 at (4,0) needs (4,0) and (5,0).
	 */
	private boolean supported(Block b)
	{
		int kind = cell(b.posX, b.posY);
		return kind != 0 && (b.frame != 0 || kind != 2)
			&& cell(b.posX + (b.frame == 1 ? 1 : 0), b.posY + (b.frame == 2 ? 1 : 0)) != 0;
	}

	/**
	 * Starts the 8-frame sink that updateSprites ends with the fall overlay.
	 */
	private void fall()
	{
		bonusActive = true;
		moveFrame = 0;
		GameLoop.sound.playTouyun();
	}

	final void update()
	{
		// pendingMove, set outside this method, asks for a support check of both blocks without a
		// move; a fall already running or a hidden block is left alone.
		if (pendingMove)
		{
			pendingMove = false;
			if (!bonusActive && !hidden && (!supported(activeBlock) || combined && !supported(backLayer)))
			{
				fall();
			}
		}
		Block b = mover();
		// Input is taken only when no animation, dialog, switch effect or hidden state blocks it;
		// the first of R, L, U, D, F that is latched wins.
		if (!actionActive && !bonusActive && !finished && !menuOpen && !merged && !dialogOpen && !disabled && !hitTarget && !hidden)
		{
			char move = 0;
			if (cutscene)
			{
				// During a replay one solution character is used per accepted frame; once it runs
				// out no move is made.
				String solution = line(levelStart[levelNumber - 1] + 1);
				if (demoIndex < solution.length())
				{
					move = solution.charAt(demoIndex++);
				}
			}
			else if (rightKey == 1)
			{
				move = 'R';
			}
			else if (leftKey == 1)
			{
				move = 'L';
			}
			else if (upKey == 1)
			{
				move = 'U';
			}
			else if (downKey == 1)
			{
				move = 'D';
			}
			else if (fireKey == 1)
			{
				move = 'F';
			}
			// F swaps which cube moves and counts as no move; with no split it only plays the
			// error sound.
			if (move == 'F')
			{
				if (combined)
				{
					activeLayer = 1 - activeLayer;
				}
				else
				{
					GameLoop.sound.playError();
				}
			}
			else if (move != 0)
			{
				// The screen position before the roll is kept so blockX and blockY can slide the
				// sprite from it over the 3 frames of actionActive; U is +y, up the map.
				fromX = blockX(b);
				fromY = blockY(b);
				roll(b, move == 'R' ? 1 : move == 'L' ? -1 : 0, move == 'U' ? 1 : move == 'D' ? -1 : 0);
				actionActive = true;
				moveFrame = 0;
				hitCount++;
				GameLoop.sound.playMove();
			}
		}
		// The camera snaps to the mover unless cameraReturning is set; then it closes half the gap
		// per frame until the x plus y gap is 4 or less: a 40 px gap goes 20, 10, 5, 3 and stops.
		int x = blockX(mover()) + rowStepX - screenWidth / 2;
		int y = blockY(mover()) - screenHeight / 2;
		if (cameraReturning)
		{
			cameraX += (x - cameraX) / 2;
			cameraY += (y - cameraY) / 2;
			cameraReturning = Math.abs(x - cameraX) + Math.abs(y - cameraY) > 4;
		}
		else
		{
			cameraX = x;
			cameraY = y;
		}
	}

	/**
	 * Frame 0 stands on (posX,posY), frame 1 lies over x and x+1, frame 2 over y and y+1; frame 3,
	 * a cube, takes the plain one-cell shift. Standing at (3,0), R gives frame 1 at (4,0) over 4
	 * and 5, and R again stands it at (6,0); L from (3,0) lies it at (1,0).
	 */
	private void roll(Block b, int dx, int dy)
	{
		if (b.frame == 0)
		{
			b.frame = dx != 0 ? 1 : 2;
			b.posX += dx > 0 ? 1 : dx * 2;
			b.posY += dy > 0 ? 1 : dy * 2;
		}
		else if (b.frame == 1 && dx != 0 || b.frame == 2 && dy != 0)
		{
			b.frame = 0;
			b.posX += dx > 0 ? 2 : dx;
			b.posY += dy > 0 ? 2 : dy;
		}
		else
		{
			b.posX += dx;
			b.posY += dy;
		}
	}

	/**
	 * Runs when a roll's 3 frames end: an unsupported block falls, a standing unsplit block on
	 * kind 6 finishes, otherwise each covered cell is pressed and split cubes one cell apart start
	 * to join.
	 */
	private void land(Block b)
	{
		if (!supported(b))
		{
			fall();
		}
		else if (!combined && b.frame == 0 && grid[b.posX][b.posY] == 6)
		{
			finished = true;
			moveFrame = 0;
		}
		else
		{
			press(b, b.posX, b.posY);
			if (b.frame == 1 || b.frame == 2)
			{
				// Second covered cell: (x+1,y) for frame 1, (x,y+1) for frame 2.
				press(b, b.posX + 2 - b.frame, b.posY + b.frame - 1);
			}
			if (combined && Math.abs(activeBlock.posX - backLayer.posX) + Math.abs(activeBlock.posY - backLayer.posY) == 1)
			{
				merged = true;
				moveFrame = 0;
			}
		}
	}

	/**
	 * Kind 3 reacts to any block part, kind 4 only to a standing block; both flip every bridge of
	 * the switch's group between 0 and 7, counting bridges in reloadMap's order to reach their
	 * entities entry. hitTarget then holds input until updateSprites finds no active effect.
	 */
	private void press(Block b, int x, int y)
	{
		if (map[x][y] == 3 || map[x][y] == 4 && b.frame == 0)
		{
			int k = 0;
			for (int j = mapRows - 1; j >= 0; j--)
			{
				for (int i = 0; i < map.length; i++)
				{
					if (map[i][j] == 7)
					{
						if (actionMap[i][j] == actionMap[x][y])
						{
							grid[i][j] = 7 - grid[i][j];
							entities[k].configure(i, j, 0, grid[i][j] == 0 ? 0 : 1);
							entities[k].active = true;
						}
						k++;
					}
				}
			}
			hitTarget = true;
			GameLoop.sound.playTouch();
		}
		else if (map[x][y] == 5 && b.frame == 0)
		{
			// A standing block on kind 5 starts the 6-frame split.
			menuOpen = true;
			moveFrame = 0;
			GameLoop.sound.playSep();
		}
	}

	/**
	 * Scans columns left to right, each from the bottom row up, and returns a cube (frame 3) on
	 * the first cell marked n, or null if none is.
	 */
	private Block landing(int n)
	{
		for (int x = 0; x < map.length; x++)
		{
			for (int y = 0; y < mapRows; y++)
			{
				if (collisionMap[x][y] == n)
				{
					return new Block(x, y, 3);
				}
			}
		}
		return null;
	}

	final void updateSprites()
	{
		// The end sequence only raises bossY by one per frame to 50 and then sets arrowOffset;
		// nothing else runs meanwhile.
		if (inGame)
		{
			if (bossPhase == 0)
			{
				bossY = 0;
				bossPhase = 1;
			}
			if (bossY < 50 && ++bossY == 50)
			{
				arrowOffset = 30;
			}
			return;
		}
		// Chained so at most one animation ends per frame: a roll after 3 frames, a fall or finish
		// after 8, a split or join after 6.
		if (actionActive && ++moveFrame == 3)
		{
			actionActive = false;
			land(mover());
		}
		else if (bonusActive && ++moveFrame == 8)
		{
			bonusActive = false;
			hidden = true;
			overlayShown = true;
			overlayFrames = 0;
			GameLoop.sound.playOver();
		}
		else if (finished && !confirming && ++moveFrame == 8)
		{
			hidden = true;
			confirming = true;
		}
		else if (menuOpen && ++moveFrame == 6)
		{
			// The split puts activeBlock on drop point 1 and backLayer on drop point 2, with
			// activeBlock moving first.
			menuOpen = false;
			combined = true;
			activeLayer = 0;
			activeBlock = landing(1);
			backLayer = landing(2);
		}
		else if (merged && ++moveFrame == 6)
		{
			// The join lies the block from the lower coordinates: cubes at (4,0) and (5,0) differ
			// in x, so they become frame 1 at (4,0).
			merged = false;
			combined = false;
			activeLayer = 0;
			activeBlock = new Block(Math.min(activeBlock.posX, backLayer.posX), Math.min(activeBlock.posY, backLayer.posY),
				activeBlock.posX == backLayer.posX ? 2 : 1);
		}
		if (overlayShown)
		{
			overlayFrames++;
		}
		// The hint box opens over hintStep 0 to 2; a hintStep of 3, set outside this method,
		// closes it and clears fireKey so the closing press does not also swap cubes in update.
		if (dialogOpen && hintStep < 2)
		{
			hintStep++;
		}
		else if (dialogOpen && hintStep == 3)
		{
			dialogOpen = false;
			fireKey = 0;
		}
		// hitTarget clears once no bridge effect is active, which frees input again.
		bonusCount = 0;
		for (int i = 0; i < entities.length; i++)
		{
			if (entities[i].active)
			{
				bonusCount++;
			}
		}
		if (bonusCount == 0)
		{
			hitTarget = false;
		}
	}

	/**
	 * Isometric position with the roll slide from fromX at moveFrame 0 toward the new cell: moving
	 * from 48 to 72 gives 48, 56, 64, then 72 once actionActive ends.
	 */
	private int blockX(Block b)
	{
		int x = b.posX * rowStepX + b.posY * cellStepX;
		return actionActive && b == mover() ? x + (fromX - x) * (3 - moveFrame) / 3 : x;
	}

	/**
	 * Also adds a sink of 8 px per frame while falling and 4 px while finishing, to every block
	 * drawn.
	 */
	private int blockY(Block b)
	{
		int y = b.posX * rowStepY + (mapRows - b.posY - 1) * cellStepY;
		y = actionActive && b == mover() ? y + (fromY - y) * (3 - moveFrame) / 3 : y;
		return bonusActive ? y + moveFrame * 8 : finished ? y + moveFrame * 4 : y;
	}

	protected void paint(Graphics g)
	{
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (escapeTap != 2)
		{
			if (screen < 0)
			{
				paintSplash(g);
			}
			else if (screen == 0)
			{
				paintLoading(g);
			}
			else if (screen == 1)
			{
				paintGame(g);
			}
			else if (screen == 3)
			{
				paintMenu(g);
			}
			else if (screen == 7)
			{
				paintSelect(g);
			}
			else if (screen == 8 || screen == 9)
			{
				paintPages(g);
			}
			else if (screen == 10)
			{
				paintSound(g);
			}
			else if (screen == 11)
			{
				paintRecords(g);
			}
		}
		// At 2 only the loading panel shows, lit at square playerFrame; at 3 or 1 bars take
		// animFrame3 twelfths of half the height: 6 on a 220 px screen gives 6*220/24 = 55 px top
		// and bottom.
		if (escapeTap == 2)
		{
			text(g, "Loading", screenHeight / 2 - 20, 0xffffff);
			for (int i = 0; i < 4; i++)
			{
				g.setColor(i == playerFrame ? 0xffcc33 : 0x555555);
				g.fillRect(screenWidth / 2 - 26 + i * 14, screenHeight / 2 + 4, 10, 10);
			}
		}
		else if (escapeTap != 0)
		{
			int h = (escapeTap == 3 ? animFrame3 : 12 - animFrame3) * screenHeight / 24;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, h);
			g.fillRect(0, screenHeight - h, screenWidth, h);
			if (escapeTap == 1)
			{
				// The soft key highlight is cleared while the bars open.
				arrowState = 0;
			}
		}
	}

	private void text(Graphics g, String s, int y, int color)
	{
		g.setColor(color);
		g.drawString(s, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	private void softKeys(Graphics g, String left, String right)
	{
		int y = screenHeight - 2;
		// The left label is highlighted when arrowState is 1 and the right when it is 2.
		g.setColor(arrowState == 1 ? 0xffcc33 : 0xffffff);
		g.drawString(left, 4, y, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(arrowState == 2 ? 0xffcc33 : 0xffffff);
		g.drawString(right, screenWidth - 4, y, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void paintTitle(Graphics g, int y)
	{
		g.drawImage(menuImages[2], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
		text(g, "BLOCK ROLL", y + 24 - lineHeight / 2, 0x402000);
	}

	private void paintStars(Graphics g)
	{
		for (int i = 0; i < historyPositions.length; i++)
		{
			g.setColor((frameCounter + i) % 6 < 3 ? 0xffffff : 0x777777);
			g.fillRect(historyPositions[i][0], historyPositions[i][1], 2, 2);
		}
	}

	private void paintSplash(Graphics g)
	{
		if (screen == -1)
		{
			paintTitle(g, arrowOffset * 2 - 48);
		}
		else
		{
			// Screens -3 and -2 show menuImages 0 and 1; -1 slides the title down from 48 px above
			// the top as arrowOffset grows.
			g.drawImage(menuImages[screen + 3], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private void paintLoading(Graphics g)
	{
		paintTitle(g, 32);
		g.setColor(0xffffff);
		g.drawRect(20, 120, screenWidth - 40, 8);
		// The bar fills arrowOffset fiftieths: 25 on a 176 px screen gives 136*25/50 = 68 px.
		g.fillRect(20, 120, (screenWidth - 40) * arrowOffset / 50, 8);
		if (!soundChosen)
		{
			text(g, "Sound on?", 150, 0xffffff);
		}
		softKeys(g, "Yes", "No");
	}

	private void paintMenu(Graphics g)
	{
		paintStars(g);
		paintTitle(g, 20);
		int y = screenHeight / 2;
		// The incoming item and the outgoing one sit a screen width apart; off is screenWidth at
		// arrowOffset 0 and 0 at 5, and cursorIndex 1 brings the new item from the left, other
		// values from the right.
		int off = cursorIndex == 0 ? 0 : (5 - arrowOffset) * screenWidth / 5;
		int dir = cursorIndex == 1 ? -1 : 1;
		g.setColor(0xffffff);
		g.drawString(ITEMS[hintCount], screenWidth / 2 + dir * off, y, Graphics.TOP | Graphics.HCENTER);
		if (cursorIndex != 0)
		{
			g.drawString(ITEMS[stage], screenWidth / 2 + dir * (off - screenWidth), y, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString("<", 6, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(">", screenWidth - 6, y, Graphics.TOP | Graphics.RIGHT);
		// "Game" shows only while dialogShown is set.
		softKeys(g, "OK", dialogShown ? "Game" : "");
	}

	private void paintSelect(Graphics g)
	{
		text(g, "Select level  " + menuPage + "/4", 10, 0xffffff);
		// Ten slots per page in two rows of five; slot s on page p is level (p-1)*10+s, printed as
		// x above maxLevel, and the chosen slot blinks when stage equals activeSlot.
		for (int s = 1; s <= 10; s++)
		{
			int n = (menuPage - 1) * 10 + s;
			int x = 13 + (s - 1) % 5 * 31;
			int y = 60 + (s - 1) / 5 * 44;
			g.setColor(s != activeSlot ? 0x334466 : stage == activeSlot && frameCounter % 2 == 0 ? 0xffffff : 0xffcc33);
			g.fillRect(x, y, 26, 30);
			g.setColor(n > maxLevel ? 0x777777 : s == activeSlot ? 0x000000 : 0xffffff);
			g.drawString(n > maxLevel ? "x" : "" + n, x + 13, y + 15 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
		}
		softKeys(g, "OK", "Back");
	}

	private void paintPages(Graphics g)
	{
		paintStars(g);
		text(g, screen == 8 ? "Help" : "About", 6, 0xffcc33);
		g.setColor(0xffffff);
		for (int i = 0; i < levelIndex; i++)
		{
			int page = i / linesPerPage;
			// Help slides its lines by historyIndex while About shifts by whole pages; lines more
			// than a screen width off are skipped. 20 lines at 9 per page show (20-1)/9+1 = 3
			// pages.
			int x = screen == 8 ? historyIndex + page * screenWidth : (page - level) * screenWidth;
			if (x > -screenWidth && x < screenWidth)
			{
				g.drawString((String) lines.elementAt(i), x + 20, 30 + i % linesPerPage * (lineHeight + 2), Graphics.TOP | Graphics.LEFT);
			}
		}
		text(g, (level + 1) + "/" + ((levelIndex - 1) / linesPerPage + 1), screenHeight - 36, 0xaaaaaa);
		softKeys(g, "OK", "Back");
	}

	private void paintSound(Graphics g)
	{
		animIndex++;
		text(g, "Sound", 40, 0xffcc33);
		// The highlight widens by 8 px per painted frame up to 80 px; activeSlot 0 marks On and 1
		// Off.
		int w = 40 + Math.min(animIndex, 5) * 8;
		g.setColor(0x334466);
		g.fillRect((screenWidth - w) / 2, 86 + activeSlot * 30, w, lineHeight + 4);
		text(g, "On", 88, 0xffffff);
		text(g, "Off", 118, 0xffffff);
		softKeys(g, "OK", "Back");
	}

	private void paintRecords(Graphics g)
	{
		text(g, "Records  " + activeSlot + "/8", 10, 0xffcc33);
		for (int i = 0; i < 5; i++)
		{
			// activeSlot is the page, 1 to 8, of five levels each: page 2 lists levels 6 to 10,
			// and a score of 0 prints "-".
			int n = (activeSlot - 1) * 5 + i;
			text(g, "Level " + (n + 1) + ":  " + (scores[n] == 0 ? "-" : scores[n] + " moves"), 50 + i * 24, 0xffffff);
		}
		softKeys(g, "OK", "Back");
	}

	private void paintGame(Graphics g)
	{
		paintStars(g);
		// End screen: the pass image alternates every 4 frames and the text rises 2 px per bossY
		// step, reaching y 120 at 50 on a 220 px screen.
		if (inGame && nextScreen != 1)
		{
			g.drawImage(passImages[frameCounter / 4 % 2], screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
			text(g, "Congratulations!", screenHeight - bossY * 2, 0xffcc33);
			text(g, "All 40 levels done", screenHeight - bossY * 2 + lineHeight + 4, 0xffffff);
			return;
		}
		// The laid-out text scrolls from hudY downward in place of the board.
		if (mapLoaded)
		{
			for (int i = 0; i < levelIndex; i++)
			{
				text(g, (String) lines.elementAt(i), hudY + i * (lineHeight + 2), 0xffffff);
			}
			softKeys(g, "", "Skip");
			return;
		}
		int k = 0;
		// Cells go from the top text row down and left to right so nearer tiles overlap farther
		// ones; k counts bridges in reloadMap's order, and a bridge with an active effect is left
		// for the effect to draw.
		for (int y = mapRows - 1; y >= 0; y--)
		{
			for (int x = 0; x < map.length; x++)
			{
				boolean bridge = map[x][y] == 7;
				if (grid[x][y] != 0 && !(bridge && entities[k].active))
				{
					g.drawImage(bridge ? bridgeImages[2] : tiles[grid[x][y]], x * rowStepX + y * cellStepX - cameraX,
						x * rowStepY + (mapRows - y - 1) * cellStepY - cameraY, Graphics.TOP | Graphics.LEFT);
				}
				k += bridge ? 1 : 0;
			}
		}
		for (int i = 0; i < entities.length; i++)
		{
			entities[i].render(g);
		}
		// The block is hidden after a fall or finish and shows only on even frames during a split
		// or join; when split the idle cube is drawn first with image 4, then the mover with the
		// image for its frame.
		if (!hidden && (!menuOpen && !merged || frameCounter % 2 == 0))
		{
			if (combined)
			{
				paintBlock(g, activeLayer == 0 ? backLayer : activeBlock, blockImages[4]);
			}
			paintBlock(g, mover(), blockImages[mover().frame]);
		}
		g.setColor(0xffffff);
		g.drawString("Level " + levelNumber, 4, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("Moves " + hitCount, screenWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
		if (freeLook)
		{
			text(g, "Look around", 20, 0xffcc33);
		}
		if (overlayShown)
		{
			box(g, "You fell!", "Try again?");
			softKeys(g, "Retry", "Menu");
		}
		else if (isTouching || isFalling || endPrompt)
		{
			box(g, isTouching ? "Restart the level?" : isFalling ? "Watch the solution?" : "Stop the solution?",
				isFalling ? "Your game is kept." : "");
			softKeys(g, "Yes", "No");
		}
		else
		{
			// Outside prompts the left key offers Stop in a replay or Solution when the level has
			// one, and the right offers Menu except in a replay.
			softKeys(g, cutscene ? "Stop" : flags[levelNumber - 1] ? "Solution" : "", cutscene ? "" : "Menu");
		}
		if (scores2[0] == 1)
		{
			box(g, "Your game is back", "");
		}
		if (dialogOpen)
		{
			// The hint box grows: 0 at step 0, half the text height plus 8 at step 1, full height
			// plus 8 at step 2 when its lines appear; 3 lines of 16 px give 0, 32, 56.
			int h = hintStep == 0 ? 0 : levelIndex * (lineHeight + 2) / (3 - Math.min(hintStep, 2)) + 8;
			g.setColor(0x223355);
			g.fillRect(6, screenHeight / 2 - h / 2, screenWidth - 12, h);
			if (hintStep == 2)
			{
				for (int i = 0; i < levelIndex; i++)
				{
					text(g, (String) lines.elementAt(i), screenHeight / 2 - h / 2 + 4 + i * (lineHeight + 2), 0xffffff);
				}
			}
		}
	}

	private void paintBlock(Graphics g, Block b, Image image)
	{
		g.drawImage(image, blockX(b) - cameraX, blockY(b) - cameraY - 44, Graphics.TOP | Graphics.LEFT);
	}

	private void box(Graphics g, String first, String second)
	{
		// Two centered lines on a panel just above mid-screen.
		int y = screenHeight / 2 - lineHeight - 6;
		g.setColor(0x223355);
		g.fillRect(10, y, screenWidth - 20, 2 * lineHeight + 12);
		text(g, first, y + 4, 0xffffff);
		text(g, second, y + 6 + lineHeight, 0xffffff);
	}
}
