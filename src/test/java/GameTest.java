/*
 * Drives the running GameCanvas inside a headless MicroEmulator. start launches the Game MIDlet
 * once, answers the sound prompt and waits for the menu; each test then presses keys timed against
 * frameCounter, or steps a board directly with frames. Helpers move through the menu and level
 * select, replay solution strings, and load small hand-made boards as level 40. After every test
 * the real level 40 is restored and play returns to the menu. Timing rests on polling with a
 * 60-second limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest
{
	/**
	 * Shared by every test; start returns at once once it is set.
	 */
	static GameCanvas canvas;
	/**
	 * Level 40's real header index, restored after each test because board repoints it.
	 */
	static int fortyStart;
	/**
	 * Drawing target for bridge effects while frames steps the board by hand.
	 */
	static Graphics offscreen;

	@BeforeClass
	public static void start()
	{
		if (canvas != null)
		{
			return;
		}
		Headless.main(new String[] { "--usesystemclassloader", "Game" });
		waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		assertEquals(176, canvas.screenWidth);
		assertEquals(220, canvas.screenHeight);
		waitFor(() -> canvas.screen == 0);
		// On the sound prompt the right soft key turns sound off; the left turns it on and records
		// the choice.
		press(-7);
		assertFalse(MidiSoundBank.soundEnabled);
		press(-6);
		assertTrue(MidiSoundBank.soundEnabled && canvas.soundChosen);
		waitFor(() -> canvas.screen == 3);
		// Theme 1 images are loaded so frames can render bridge effects before any level is
		// played.
		fortyStart = canvas.levelStart[39];
		for (int i = 1; i <= 11; i++)
		{
			canvas.loadLevelImages(1, i);
		}
		offscreen = Image.createImage(176, 220).getGraphics();
	}

	@After
	public void backToMenu()
	{
		// Undoes what board and replays change and waits out any transition; if a test left
		// another screen, the closing bars toward the menu are started by hand. Clearing
		// dialogShown and hintCount puts the next test on the first item with no Continue.
		canvas.cutscene = false;
		canvas.levelStart[39] = fortyStart;
		canvas.freeLook = false;
		waitFor(() -> canvas.escapeTap == 0);
		if (canvas.screen != 3)
		{
			canvas.dialogShown = false;
			canvas.hintCount = 0;
			canvas.nextScreen = 3;
			canvas.escapeTap = 3;
		}
		waitFor(() -> canvas.screen == 3 && canvas.escapeTap == 0);
		canvas.dialogShown = false;
		canvas.hintCount = 0;
	}

	static void waitFor(BooleanSupplier condition)
	{
		// Polls every 2 ms and fails after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(2);
			}
			catch (InterruptedException ex)
			{
				throw new RuntimeException(ex);
			}
		}
	}

	static void nextFrame()
	{
		// Waits for frameCounter to move on by at least one frame.
		int frame = canvas.frameCounter;
		waitFor(() -> canvas.frameCounter != frame);
	}

	static void press(int key)
	{
		// A frame boundary before and after lets the game see the press; the key is released at
		// once, so only the latched flag carries it.
		nextFrame();
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		nextFrame();
	}

	static int key(int action)
	{
		return canvas.getKeyCode(action);
	}

	static void choose(int item, int screen)
	{
		// Each DOWN steps the menu forward one item.
		while (canvas.hintCount != item)
		{
			press(key(Canvas.DOWN));
		}
		press(key(Canvas.FIRE));
		waitFor(() -> canvas.screen == screen && canvas.escapeTap == 0);
	}

	static void play(int level)
	{
		// Unlocks the level and skips the opening text; in level select UP and LEFT presses bring
		// the cursor to slot 1 of page 1, then each DOWN moves a page and each RIGHT a slot, so
		// level 23 takes 2 DOWN and 2 RIGHT.
		canvas.maxLevel = Math.max(canvas.maxLevel, level);
		canvas.mapLoaded = false;
		choose(1, 7);
		for (int i = 0; i < 3; i++)
		{
			press(key(Canvas.UP));
		}
		while (canvas.activeSlot > 1)
		{
			press(key(Canvas.LEFT));
		}
		for (int i = 0; i < (level - 1) / 10; i++)
		{
			press(key(Canvas.DOWN));
		}
		for (int i = 0; i < (level - 1) % 10; i++)
		{
			press(key(Canvas.RIGHT));
		}
		press(key(Canvas.FIRE));
		waitFor(() -> canvas.screen == 1 && canvas.escapeTap == 0);
		assertEquals(level, canvas.levelNumber);
		// A level with a hint opens its dialog; FIRE closes it once it is fully shown.
		if (canvas.dialogOpen)
		{
			waitFor(() -> canvas.hintStep == 2);
			press(key(Canvas.FIRE));
			assertFalse(canvas.dialogOpen);
		}
	}

	static void roll(char move)
	{
		// Waits until update would accept input, so no press is lost during an animation or switch
		// effect.
		waitFor(() -> !canvas.actionActive && !canvas.hitTarget && !canvas.menuOpen && !canvas.merged && !canvas.disabled);
		press(key("RLUDF".indexOf(move) == 4 ? Canvas.FIRE : new int[] { Canvas.RIGHT, Canvas.LEFT, Canvas.UP, Canvas.DOWN }["RLUD".indexOf(move)]));
	}

	static String solution(int level)
	{
		return (String) canvas.levelLines.elementAt(canvas.levelStart[level - 1] + 1);
	}

	static String state()
	{
		// Block position, frame, move count and every grid cell; equal strings mean board and
		// block were restored.
		StringBuilder s = new StringBuilder(canvas.activeBlock.posX + "," + canvas.activeBlock.posY + "," + canvas.activeBlock.frame + " moves " + canvas.hitCount);
		for (int[] column : canvas.grid)
		{
			for (int kind : column)
			{
				s.append(kind);
			}
		}
		return s.toString();
	}

	static void board(String moves, String... rows)
	{
		// Appends a hand-made level as level 40 with moves as its solution, turns on replay so
		// update plays them, and loads it; rows are given top first.
		canvas.levelStart[39] = canvas.levelLines.size();
		canvas.levelLines.addElement("=");
		canvas.levelLines.addElement(moves);
		for (String row : rows)
		{
			canvas.levelLines.addElement(row);
		}
		canvas.levelNumber = 40;
		canvas.cutscene = true;
		canvas.reloadMap();
	}

	static void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			// Steps the board without waiting on frames: updateSprites ends animations, update
			// takes the next replay move, and each bridge effect is rendered as paintGame would.
			canvas.updateSprites();
			canvas.update();

			for (CellEffect effect : canvas.entities)
			{
				effect.render(offscreen);
			}
		}
	}

	@Test
	public void menuItemsChangeWithTheArrows()
	{
		// DOWN and RIGHT step forward, UP and LEFT back; with no paused game the list wraps
		// between 0 and 6, leaving out Continue.
		assertEquals(0, canvas.hintCount);
		press(key(Canvas.DOWN));
		assertEquals(1, canvas.hintCount);
		press(key(Canvas.RIGHT));
		assertEquals(2, canvas.hintCount);
		assertEquals(2, canvas.cursorIndex);
		press(key(Canvas.UP));
		press(key(Canvas.LEFT));
		press(key(Canvas.LEFT));
		assertEquals(6, canvas.hintCount);
		press(key(Canvas.RIGHT));
		assertEquals(0, canvas.hintCount);
	}

	@Test
	public void helpAndAboutReachTheirLastPageAndComeBack()
	{
		// Help is item 4 on screen 8 and About item 5 on screen 9; one RIGHT past the last page
		// checks that paging stops there.
		for (int screen = 8; screen <= 9; screen++)
		{
			choose(screen - 4, screen);
			int last = (canvas.levelIndex - 1) / canvas.linesPerPage;
			assertTrue(last > 0);
			for (int i = 0; i < last + 1; i++)
			{
				press(key(Canvas.RIGHT));
				waitFor(() -> canvas.cursorIndex == 0);
			}
			assertEquals(last, canvas.level);
			assertEquals(last * canvas.linesPerPage, canvas.score);
			for (int i = 0; i < last; i++)
			{
				press(key(Canvas.LEFT));
				waitFor(() -> canvas.cursorIndex == 0);
			}
			assertEquals(0, canvas.level);
			assertEquals(0, canvas.historyIndex);
			press(-7);
			waitFor(() -> canvas.screen == 3 && canvas.escapeTap == 0);
		}
	}

	@Test
	public void soundOffIsKept()
	{
		// Sound is item 2: RIGHT picks Off and FIRE applies it, and reopening shows Off still
		// selected.
		choose(2, 10);
		press(key(Canvas.RIGHT));
		assertEquals(1, canvas.activeSlot);
		press(key(Canvas.FIRE));
		assertFalse(MidiSoundBank.soundEnabled);
		waitFor(() -> canvas.screen == 3 && canvas.escapeTap == 0);
		choose(2, 10);
		assertEquals(1, canvas.activeSlot);
		press(key(Canvas.LEFT));
		press(-6);
		assertTrue(MidiSoundBank.soundEnabled);
	}

	@Test
	public void errorSoundStopsForTheNextSound()
	{
		// A move sound right after the error sound must leave slot 9 of stateFlags at 0 after one
		// update.
		GameLoop.sound.playError();
		GameLoop.sound.playMove();
		GameLoop.sound.updateStates();
		assertEquals(0, GameLoop.sound.stateFlags[9]);
	}

	@Test
	public void selectLevelRefusesALockedLevel()
	{
		// With three levels open, RIGHT stops at slot 3 and DOWN cannot turn to the locked page 2;
		// the left soft key starts the chosen level.
		canvas.maxLevel = 3;
		canvas.mapLoaded = false;
		choose(1, 7);
		while (canvas.activeSlot > 1)
		{
			press(key(Canvas.LEFT));
		}
		for (int i = 0; i < 4; i++)
		{
			press(key(Canvas.RIGHT));
		}
		assertEquals(3, canvas.activeSlot);
		press(key(Canvas.DOWN));
		assertEquals(1, canvas.menuPage);
		press(-6);
		waitFor(() -> canvas.screen == 1 && canvas.escapeTap == 0);
		assertEquals(3, canvas.levelNumber);
	}

	@Test
	public void progressAndRecordsSurviveARestart() throws Exception
	{
		// Saves, then builds a second canvas that reads the same record store; with maxLevel 6 its
		// opening text starts off. In Records, LEFT wraps from page 1 to 8.
		canvas.maxLevel = 6;
		canvas.scores[4] = 17;
		canvas.saveData();
		GameCanvas restarted = new GameCanvas((Game) MIDletBridge.getCurrentMIDlet(), canvas.display);
		// Cleared at once; the second canvas is only inspected.
		restarted.isRunning = false;
		assertEquals(6, restarted.maxLevel);
		assertEquals(17, restarted.scores[4]);
		assertFalse(restarted.mapLoaded);
		choose(3, 11);
		press(key(Canvas.LEFT));
		assertEquals(8, canvas.activeSlot);
		press(key(Canvas.RIGHT));
		press(key(Canvas.RIGHT));
		assertEquals(2, canvas.activeSlot);
	}

	@Test
	public void storyThenLevelOnePlayedToTheGoal() throws Exception
	{
		// The opening text scrolls up as hudY falls each frame until the right soft key skips it;
		// the level 1 solution is then played, and the saved record must hold maxLevel 2 and the
		// move count.
		canvas.mapLoaded = true;
		canvas.maxLevel = 1;
		canvas.levelNumber = 1;
		choose(0, 1);
		assertTrue(canvas.mapLoaded);
		int top = canvas.hudY;
		nextFrame();
		nextFrame();
		assertTrue(canvas.hudY < top);
		press(-7);
		assertFalse(canvas.mapLoaded);
		for (char move : solution(1).toCharArray())
		{
			roll(move);
		}
		waitFor(() -> canvas.currentStage == 2 && canvas.escapeTap == 0);
		assertEquals(solution(1).length(), canvas.scores[0]);
		RecordStore store = RecordStore.openRecordStore("blockroll", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(2, in.readInt());
		assertEquals(solution(1).length(), in.readInt());
		// Level 2 opens with a hint; rolls are ignored and not counted until FIRE closes it.
		assertTrue(canvas.dialogOpen);
		waitFor(() -> canvas.hintStep == 2);
		roll('R');
		assertEquals(0, canvas.hitCount);
		press(key(Canvas.FIRE));
		assertFalse(canvas.dialogOpen);
		roll('R');
		assertEquals(1, canvas.hitCount);
	}

	@Test
	public void fallRetryRestartAndPause()
	{
		// From level 1's start D rolls off the board; FIRE on the fall overlay retries from the
		// same state, and # then the left soft key restarts. The right soft key pauses with
		// Continue, item 7, selected, which restores the moved state.
		play(1);
		String start = state();
		roll('D');
		waitFor(() -> canvas.overlayShown && canvas.overlayFrames > 4);
		press(key(Canvas.FIRE));
		waitFor(() -> !canvas.overlayShown && canvas.escapeTap == 0);
		assertEquals(start, state());
		roll('L');
		press(Canvas.KEY_POUND);
		assertTrue(canvas.isTouching);
		press(-6);
		assertEquals(start, state());
		roll('L');
		roll('D');
		String moved = state();
		waitFor(() -> !canvas.actionActive);
		press(-7);
		waitFor(() -> canvas.screen == 3 && canvas.escapeTap == 0);
		assertEquals(7, canvas.hintCount);
		press(key(Canvas.FIRE));
		waitFor(() -> canvas.screen == 1 && canvas.escapeTap == 0);
		assertEquals(moved, state());
	}

	@Test
	public void freeLookPansAndComesBack()
	{
		// Star starts free look, holding RIGHT two frames pans, and after the second star the
		// camera slides back to the block.
		play(2);
		int x = canvas.cameraX;
		press(Canvas.KEY_STAR);
		assertTrue(canvas.freeLook);
		canvas.keyPressed(key(Canvas.RIGHT));
		nextFrame();
		nextFrame();
		canvas.keyReleased(key(Canvas.RIGHT));
		assertTrue(canvas.cameraX != x);
		press(Canvas.KEY_STAR);
		assertFalse(canvas.freeLook);
		waitFor(() -> !canvas.cameraReturning);
		nextFrame();
		nextFrame();
		assertEquals(x, canvas.cameraX);
	}

	@Test
	public void switchOpensABridgeAndClosesItUnderTheBlock()
	{
		// Row 'Soa1oo': the first R lies over x 1 and 2, pressing 'a', which sets the group 1
		// bridge at x 3; the next R stands on it and the last lies over 4 and 5.
		board("RRR", "Soa1oo");
		frames(4);
		assertEquals(7, canvas.grid[3][0]);
		assertTrue(canvas.hitTarget);
		frames(60);
		assertEquals(4, canvas.activeBlock.posX);
		assertFalse(canvas.bonusActive || canvas.hidden);
		// 'S' at (0,0): U lies it over (0,1) and (0,2), R shifts it onto 'a' at (1,1) and bridge
		// 'p' at (1,2), which that switch removes under it, so the block then falls.
		board("UR", "op", "oa", "So");
		frames(8);
		assertEquals(0, canvas.grid[1][2]);
		assertFalse(canvas.bonusActive);
		frames(30);
		assertTrue(canvas.overlayShown);
	}

	@Test
	public void heavySwitchNeedsTheStandingBlock()
	{
		// 'SoAA1o': lying over x 1 and 2 leaves the dark switch at 2 idle; standing on x 3 flips
		// the bridge at x 4.
		board("RR", "SoAA1o");
		frames(4);
		assertEquals(0, canvas.grid[4][0]);
		frames(3);
		assertEquals(3, canvas.activeBlock.posX);
		assertEquals(7, canvas.grid[4][0]);
	}

	@Test
	public void splitSwapAndJoin()
	{
		// 'SooXLoM': R, R stands on the split cell at x 3; the cubes appear at x 4 and 6, F makes
		// the cube at 6 the mover, and L puts it at 5 beside the other, so they join as a block
		// lying over x 4 and 5.
		board("RRFL", "SooXLoM");
		frames(13);
		assertTrue(canvas.combined);
		assertEquals(4, canvas.activeBlock.posX);
		assertEquals(6, canvas.backLayer.posX);
		assertEquals(1, canvas.activeLayer);
		frames(1);
		assertEquals(5, canvas.backLayer.posX);
		frames(10);
		assertFalse(canvas.combined);
		assertEquals(4, canvas.activeBlock.posX);
		assertEquals(1, canvas.activeBlock.frame);
	}

	@Test
	public void everySolutionReachesItsGoal()
	{
		// Every level must have a solution that, replayed, reaches confirming within 2000 frames
		// without starting a fall.
		for (int level = 1; level <= 40; level++)
		{
			assertTrue(canvas.flags[level - 1]);
			canvas.levelNumber = level;
			canvas.cutscene = true;
			canvas.reloadMap();
			for (int i = 0; i < 2000 && !canvas.confirming && !canvas.bonusActive; i++)
			{
				frames(1);
			}
			assertTrue("level " + level, canvas.confirming);
		}
	}

	@Test
	public void replayGivesTheGameBack()
	{
		// Plays level 9 up to its first switch press, then replays the solution twice, once to the
		// end and once stopped after three moves through the end prompt; each time the own game
		// must come back unchanged with the return box shown.
		play(9);
		String moves = solution(9);
		int i = 0;
		while (canvas.hitTarget == false && i < moves.length())
		{
			roll(moves.charAt(i++));
			waitFor(() -> !canvas.actionActive);
			nextFrame();
		}
		waitFor(() -> !canvas.hitTarget);
		String mine = state();
		for (int stop = 0; stop < 2; stop++)
		{
			press(-6);
			assertTrue(canvas.isFalling);
			press(-6);
			assertTrue(canvas.cutscene);
			if (stop == 1)
			{
				waitFor(() -> canvas.hitCount == 3);
				while (!canvas.endPrompt)
				{
					press(-6);
				}
				press(-6);
			}
			waitFor(() -> !canvas.cutscene);
			assertEquals(1, canvas.scores2[0]);
			assertEquals(mine, state());
			waitFor(() -> !canvas.disabled);
		}
	}

	@Test
	public void levelFortyEndsTheGame()
	{
		// Finishing level 40 runs the end sequence and returns to the menu with maxLevel 41; the
		// record leaves out F presses, since swaps are not moves.
		play(40);
		for (char move : solution(40).toCharArray())
		{
			roll(move);
		}
		waitFor(() -> canvas.bossY == 50);
		assertTrue(canvas.inGame);
		waitFor(() -> canvas.screen == 3 && canvas.escapeTap == 0);
		assertFalse(canvas.inGame);
		assertEquals(41, canvas.maxLevel);
		assertEquals(solution(40).replace("F", "").length(), canvas.scores[39]);
	}
}
