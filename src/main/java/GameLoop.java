/**
 * Drives the game on its own thread, one tick per pass of run: it bumps a frame counter, sleeps,
 * then either advances a screen transition or handles the current screen's timers and key flags.
 * Then it calls clearInputs, repaint and serviceRepaints on the canvas. All shared state lives in
 * fields of the GameCanvas, which this loop reads and writes. A transition starts when a screen
 * sets nextScreen and sets escapeTap to 3; escapeTap then steps down through phases 3, 2 and 1,
 * and screen takes nextScreen's value near the end of phase 2. The loop ends when canvas.isRunning
 * is false or when screen 99 is reached.
 */
public final class GameLoop extends Thread
{
	/**
	 * The canvas whose fields hold every piece of state this loop reads and changes; it is set
	 * once by the constructor.
	 */
	private GameCanvas canvas = null;
	private Game game = null;
	/**
	 * Static, so constructing another GameLoop replaces the bank that every instance uses.
	 */
	static MidiSoundBank sound;
	int aniNum = 1;
    /**
     * Stores the canvas and game and creates a new sound bank. Like any Thread, the loop only runs
     * after start() is called.
     */
    public GameLoop(GameCanvas c, Game m)
    {
        canvas = c;
		game = m;
		sound = new MidiSoundBank();
    }

    /**
     * Any exception, including an interrupt, is printed and the method returns early. An interrupt
     * therefore only shortens one tick and does not end the loop.
     */
    public static void sleepMillis(long millis)
    {
        try
        {
            //  Sleep current thread for millis milliseconds
            Thread.sleep(millis);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

	/**
	 * Each pass is one tick, about 100 ms on screens -3 to -1 and about 70 ms elsewhere. Within
	 * the tick, a transition in progress takes priority over the current screen's handling.
	 */
	public final void run()
	{

		while (canvas.isRunning)
		{
			canvas.frameCounter++;
			// Wraps the counter to 0 once it passes 9999, so between ticks it stays in 0..9999
			// (given a start in that range).
			if (canvas.frameCounter > 9999)
			{
				canvas.frameCounter = 0;
			}
			if(canvas.screen == -3 || canvas.screen == -2 || canvas.screen == -1)
			{
				sleepMillis(100);
			}
			else
			{
				sleepMillis(70);
			}
            // A nonzero escapeTap means a transition is running, and screen input is ignored until
            // it reaches 0.
            if (canvas.escapeTap != 0)
			{
                // In phase 3, animFrame3 counts up until animFrame3 / 2 == 6 under integer
                // division, which first holds at 12. That gives 12 ticks before phase 2 starts
                // with animFrame3 back at 0.
                if (canvas.escapeTap == 3)
				{
                    canvas.animFrame3++;
                    if (canvas.animFrame3 / 2 == 6)
					{
                        canvas.animFrame3 = 0;
                        canvas.escapeTap--;
                    }
                }
				else if (canvas.escapeTap == 2)
				{
                    // On the first phase-2 tick only (animFrame3 still 0), the destination screen
                    // is set up once.
                    if (canvas.animFrame3 == 0)
					{
                        // Destination 0 ends the transition at once, but the rest of this phase-2
                        // block still runs once this tick.
                        if (canvas.nextScreen == 0)
						{
                            canvas.escapeTap = 0;
                        }
						else if (canvas.nextScreen == 1 && !canvas.inGame)
						{
							System.out.println("return"+canvas.dialogShown);
							// Entering screen 1 with dialogShown false reloads the map. With
							// dialogShown true the current level is kept and only the hint text is
							// laid out again when a dialog is open.
							if(!canvas.dialogShown)
							{
								if(canvas.mapLoaded)
									if(canvas.levelNumber == 1)
										canvas.layoutText(canvas.label,48*2+40);
								canvas.reloadMap();
							}
							else if(canvas.dialogOpen)
							{
								canvas.layoutText(canvas.hintTexts[canvas.levelNumber],160);
							}
							if(!canvas.mapLoaded)
							{
								sound.stopAll();
							}
                            // Selects item 7 on screen 3, which that screen's confirm handling
                            // treats as returning to screen 1 without resetting levelNumber.
                            canvas.hintCount = 7;
                        }
						else if( canvas.nextScreen == 3 )
						{
							// Scatters every historyPositions entry to random points bounded by
							// screenWidth and by screenHeight - 50. The same scatter runs when
							// screen 0 hands over to screen 3.
							for(int i=0; i<canvas.historyPositions.length; i++)
							{
								canvas.historyPositions[i][0] = canvas.randomInt(0, canvas.screenWidth);
								canvas.historyPositions[i][1] = canvas.randomInt(0, canvas.screenHeight - 50);
							}
                            canvas.cursorIndex = 0;
                            canvas.arrowOffset = 0;
                        }
						else if (canvas.nextScreen == 7)
						{
                            // Preselects the current level within its page of ten. Level 23 gives
                            // slot 3; level 20 gives 20 % 10 == 0, which maps to slot 10.
                            canvas.stage = 0;
                            if (canvas.levelNumber % 10 == 0)
							{
                                canvas.activeSlot = 10;
                            }
							else
							{
                                canvas.activeSlot = canvas.levelNumber % 10;
                            }
                        }
						else if (canvas.nextScreen == 8)
						{
							//解析title
                            canvas.layoutText(canvas.title,48*2 + 40);
                            // Resets the horizontal scroll offset that screen 8 steps in units of
                            // 44.
                            canvas.historyIndex = 0;
                        }
						else if (canvas.nextScreen == 9)
						{
							//解析caption
                            canvas.layoutText(canvas.caption,48*2+40);
                        }
						else if (canvas.nextScreen == 10)
						{
                            // Preselects slot 0 when sound is on and slot 1 when it is off,
                            // matching how screen 10 applies the choice on confirm.
                            if (MidiSoundBank.soundEnabled)
							{
                                canvas.activeSlot = 0;
                            }
							else
							{
                                canvas.activeSlot = 1;
                            }
                        }
						else if (canvas.nextScreen == 11)
						{
                            canvas.activeSlot = 1;
                        }
                    }
                    // animFrame3 counts phase-2 ticks and is passed as a step index to the load
                    // methods, so loading is spread over the ticks.
                    canvas.animFrame3++;
                    // When inGame, pass images load for 25 ticks. The transition then ends
                    // directly with escapeTap set to 0, skipping phase 1.
                    if (canvas.inGame)
					{
                        canvas.loadPassImages(canvas.animFrame3);
                        if (canvas.animFrame3 == 25)
						{
                            canvas.escapeTap = 0;
                            canvas.screen = canvas.nextScreen;
                            canvas.nextScreen = -99;
                            canvas.animFrame3 = 0;
                        }
                    }
					else if (canvas.screen != 1 && canvas.nextScreen == 1)
					{
                        canvas.loadGameImages(canvas.animFrame3);
                        if (canvas.levelNumber <= 10)
						{
                            canvas.loadLevelImages(1, canvas.animFrame3);
                        }
						else if (canvas.levelNumber <= 20)
						{
                            canvas.loadLevelImages(2, canvas.animFrame3);
                        }
						else if (canvas.levelNumber <= 30)
						{
                            canvas.loadLevelImages(3, canvas.animFrame3);
                        }
						else if (canvas.levelNumber <= 40)
						{
                            canvas.loadLevelImages(4, canvas.animFrame3);
                        }
                    }
					else if (canvas.screen == 1 && canvas.nextScreen == 3)
					{
                        canvas.reloadMenuImage(canvas.animFrame3);
                    }
					else if (canvas.loadedStage > 10 && canvas.levelNumber <= 10)
					{
                        canvas.loadLevelImages(1, canvas.animFrame3);
                    }
					else if ((canvas.loadedStage > 10 && canvas.loadedStage <= 20) || canvas.levelNumber <= 10 || canvas.levelNumber > 20)
					{
                        // Reached only when the group-2 case is ruled out. loadedStage outside
                        // 21..30 with a level in 21..30 loads group 3. Otherwise loadedStage at
                        // most 30 with a level in 31..40 loads group 4.
                        if ((canvas.loadedStage > 20 && canvas.loadedStage <= 30) || canvas.levelNumber <= 20 || canvas.levelNumber > 30)
						{
                            if (canvas.loadedStage <= 30 && canvas.levelNumber > 30 && canvas.levelNumber <= 40)
							{
                                canvas.loadLevelImages(4, canvas.animFrame3);
                            }
                        }
						else
						{
                            canvas.loadLevelImages(3, canvas.animFrame3);
                        }
                    }
					else
					{
                        canvas.loadLevelImages(2, canvas.animFrame3);
                    }
                  
                    // playerFrame advances on every even step and cycles 0..3 during the load.
                    if (canvas.animFrame3 % 2 == 0)
					{
						canvas.playerFrame++;
                        if (canvas.playerFrame > 3)
                            canvas.playerFrame = 0;
                    }
                   
                    // After 20 phase-2 ticks (load steps 1 to 20), screen switches to the
                    // destination and phase 1 begins.
                    if (!canvas.inGame && canvas.animFrame3 >= 20)
					{
                        canvas.escapeTap--;
                        canvas.screen = canvas.nextScreen;
                        canvas.nextScreen = -99;
                        canvas.animFrame3 = 0;
						canvas.playerFrame = 0;
                    }
                }
				else if (canvas.escapeTap == 1) {
                    canvas.animFrame3++;
                    if (canvas.animFrame3 / 2 == 6)
					{
                        canvas.animFrame3 = 0;
                        canvas.escapeTap--;
                    }
                }
            }
            else
			{
                if (canvas.screen == 99)
				{
                    // The break leaves the loop before the clear and repaint calls at the bottom.
                    canvas.isRunning = false;
					sound.stopAll(); 
                    game.quit();
                    break;
                }
				else if (canvas.screen == -3)
				{
                    // Screens -3 and -2 each last 21 ticks, since arrowOffset must pass 20 before
                    // moving on.
                    canvas.arrowOffset++;
                    if (canvas.arrowOffset > 20)
					{
                        canvas.screen = -2;
						canvas.arrowOffset = 0;
                    }
                }
				else if (canvas.screen == -2)
				{
                    canvas.arrowOffset++;
                    if (canvas.arrowOffset > 20)
					{
                        canvas.screen = -1;
						canvas.arrowOffset = 0;
                    }
                }
				else if (canvas.screen == -1)
				{
                    // On screen -1, arrowOffset rises by 1 up to 11 and then by 3: 14, 17 and so
                    // on up to 38, then 41.
                    if (canvas.arrowOffset <= 10)
					{
						canvas.arrowOffset++;
                    }
					else
					{
                        canvas.arrowOffset += 3;
                    }
                    // 41 is pulled back to 40, which costs one extra tick. The next step, 43,
                    // passes 40 and moves to screen 0.
                    if (canvas.arrowOffset == 41)
					{
                        canvas.arrowOffset = 40;
                    }
                    if (canvas.arrowOffset > 40)
					{
                        canvas.screen = 0;
                        canvas.arrowOffset = 0;
						// Requests a garbage collection before menu loading starts.
						System.gc();
                    }
                }
				else if (canvas.screen == 0)
				{
					// arrowOffset serves as the menu image load step. After 50 ticks the loop
					// moves to screen 3.
					canvas.arrowOffset++;
					canvas.loadMenuImage(canvas.arrowOffset);
					if(canvas.arrowOffset>=50)
					{
						canvas.screen = 3;
						canvas.arrowOffset = 0;
						for(int i=0; i<canvas.historyPositions.length; i++)
						{
							canvas.historyPositions[i][0] = canvas.randomInt(0, canvas.screenWidth);
							canvas.historyPositions[i][1] = canvas.randomInt(0, canvas.screenHeight - 50);
						}
					}
					// Soft keys pressed during loading record the sound choice: right turns sound
					// off, left turns it on. arrowState records which key was pressed.
					if (canvas.rightSoftKey == 1)
					{
						MidiSoundBank.soundEnabled = false;
						canvas.soundChosen = true;
						canvas.arrowState = 1;
					}
					else if (canvas.leftSoftKey == 1)
					{
						MidiSoundBank.soundEnabled = true;
						canvas.soundChosen = true;
						canvas.arrowState = 2;
					}
				}
				else if (canvas.screen == 3)
				{
					// Refreshes the sound states and plays the logo track whenever flag 3 reads 0.
					// The same pattern runs on the screens below.
					sound.updateStates();
					if(sound.stateFlags[3] == 0)
					{
						sound.playLogo() ;
					}
                    // A nonzero cursorIndex marks a move animation that runs for 6 ticks
                    // (arrowOffset passes 5) and is then cleared.
                    if (canvas.cursorIndex > 0)
					{
                        canvas.arrowOffset++;
                    }
                    if (canvas.arrowOffset > 5)
					{
                        canvas.arrowOffset = 0;
                        canvas.cursorIndex = 0;
                    }
                    // Moves the selection back, keeping the old item in stage. With dialogShown
                    // the range is 1..7 (1 goes to 0, which is replaced by 7). Without it the
                    // range is 0..6 (0 goes to -1, which wraps to 6).
                    if (canvas.upKey == 1 || canvas.leftKey == 1)
					{
                        canvas.upKey = 0;
						canvas.downKey = 0;
                        canvas.stage = canvas.hintCount;
                        canvas.hintCount--;
                        canvas.cursorIndex = 1;
                        canvas.arrowOffset = 0;
                        if (canvas.dialogShown && canvas.hintCount == 0)
						{
                            canvas.hintCount = 7;
                        }
                        if (canvas.hintCount < 0)
						{
                            canvas.hintCount = 6;
                        }
                    }
					else if (canvas.downKey == 1 || canvas.rightKey == 1)
					{
                        canvas.downKey = 0;
						canvas.rightKey = 0;
                        canvas.stage = canvas.hintCount;
                        canvas.hintCount++;
                        canvas.cursorIndex = 2;
                        canvas.arrowOffset = 0;
                        if (canvas.dialogShown)
						{
                            if (canvas.hintCount > 7)
							{
                                canvas.hintCount = 1;
                            }
                        }
						else if (canvas.hintCount > 6)
						{
                            canvas.hintCount = 0;
                        }
                    }
					else if (canvas.leftSoftKey == 1 || canvas.fireKey == 1)
					{
                        // Items 0 and 7 both enter screen 1, but only item 0 restarts from level
                        // 1. Items 1 to 5 open screens 7, 10, 11, 8 and 9, and item 6 calls
                        // game.quit.
                        if (canvas.hintCount == 0 || canvas.hintCount == 7)
						{
                            if (canvas.hintCount == 0)
							{
                                canvas.levelNumber = 1;
                            }
                            canvas.nextScreen = 1;
							canvas.escapeTap = 3;
                        }
						else if (canvas.hintCount == 1)
						{
                            canvas.nextScreen = 7;
							canvas.escapeTap = 3;
                        }
						else if (canvas.hintCount == 2)
						{
                            canvas.nextScreen = 10;
							canvas.escapeTap = 3;
                        }
						else if (canvas.hintCount == 3)
						{
                            canvas.nextScreen = 11;
							canvas.escapeTap = 3;
                        }
						else if (canvas.hintCount == 4)
						{
                            canvas.nextScreen = 8;
							canvas.escapeTap = 3;
                        }
						else if (canvas.hintCount == 5)
						{
                            canvas.nextScreen = 9;
							canvas.escapeTap = 3;
                        }
						else if (canvas.hintCount == 6)
						{
							game.quit();
                        }
                    }
					else if (canvas.dialogShown && canvas.rightSoftKey == 1)
					{
						canvas.arrowState = 2;
						canvas.nextScreen = 1;
						canvas.escapeTap = 3;
					}
                }
				else if (canvas.screen == 8)
				{
					sound.updateStates();
					if(sound.stateFlags[3] == 0)
					{
						sound.playLogo() ;
					}
                    // cursorIndex 1 scrolls back 44 px per tick while level > 0, and the page
                    // change happens once historyIndex is a multiple of screenWidth. A width of
                    // 176 would take 4 ticks.
                    if (canvas.cursorIndex == 1)
					{
                        if (canvas.level > 0)
						{
                            canvas.historyIndex += 44;
                            canvas.arrowOffset++;
							
                            if (Math.abs(canvas.historyIndex) % canvas.screenWidth == 0)
							{
                                canvas.cursorIndex = 0;
                                canvas.arrowOffset = 0;
                                canvas.previousPage();
                            }
                        }
						else
						{
                            canvas.cursorIndex = 0;
                        }
                    }
					else if (canvas.cursorIndex == 2)
					{
                        // Forward scrolling runs only while hasNextPage holds. At the boundary,
                        // score advances by one page of lines and level increases by one.
                        if (canvas.hasNextPage())
						{
                            canvas.historyIndex -= 44;
                            canvas.arrowOffset++;
                            if (Math.abs(canvas.historyIndex) % canvas.screenWidth == 0)
							{
                                canvas.cursorIndex = 0;
                                canvas.arrowOffset = 0;
								if(canvas.hasNextPage()){
									System.out.println("下一页");
									canvas.score += canvas.linesPerPage;
									canvas.level++;
								}
							}
						}
						else
						{
							canvas.cursorIndex = 0;
						}
					}
					canvas.advanceAnimation();
					// Left and right only start a scroll when none is running. Either soft key
					// returns to screen 3.
					if (canvas.leftKey == 1 && canvas.cursorIndex == 0)
					{
						canvas.cursorIndex = 1;
					}
					else if (canvas.rightKey == 1 && canvas.cursorIndex == 0)
					{
						canvas.cursorIndex = 2;
					}
					else if (canvas.leftSoftKey == 1)
					{
						canvas.arrowState = 1;
						canvas.nextScreen = 3;
						canvas.escapeTap= 3;
						canvas.arrowOffset = 0;
						canvas.cursorIndex = 0;
					}
					else if (canvas.rightSoftKey == 1)
					{
						canvas.arrowState = 2;
						canvas.nextScreen = 3;
						canvas.escapeTap = 3;
						canvas.arrowOffset = 0;
						canvas.cursorIndex = 0;
					}
                }
				else if (canvas.screen == 9)
				{
					sound.updateStates();
					if(sound.stateFlags[3] == 0)
					{
						sound.playLogo() ;
					}
                    // Here pages change at once, and cursorIndex only drives a highlight that
                    // clears after 7 ticks.
                    if (canvas.cursorIndex != 0)
					{
                        canvas.arrowOffset++;
                    }
                    if (canvas.arrowOffset > 6)
					{
                        canvas.cursorIndex = 0;
                        canvas.arrowOffset = 0;
                    }
                    if (canvas.leftKey == 1)
					{
                        canvas.previousPage();
                        canvas.cursorIndex = 1;
                    }
					else if (canvas.rightKey == 1)
					{
                        // Integer division caps the page. With levelIndex 25 and linesPerPage 10
                        // the last page is 2, so level stays within 0..2.
                        if (canvas.level < canvas.levelIndex / canvas.linesPerPage)
						{
                            canvas.score += canvas.linesPerPage;
                            canvas.level++;
                        }
                        canvas.cursorIndex = 2;
                    }
					else if (canvas.leftSoftKey == 1)
					{
						canvas.arrowState = 1;
						canvas.nextScreen = 3;
						canvas.escapeTap= 3;
						canvas.arrowOffset = 0;
						canvas.cursorIndex = 0;
					}
					else if (canvas.rightSoftKey == 1)
					{
						canvas.arrowState = 2;
						canvas.nextScreen = 3;
						canvas.escapeTap = 3;
						canvas.arrowOffset = 0;
						canvas.cursorIndex = 0;
					}
                }
				else if (canvas.screen == 10)
				{
					sound.updateStates();
					if(sound.stateFlags[3] == 0)
					{
						sound.playLogo();
					}
                    if (canvas.cursorIndex > 0)
					{
                        canvas.arrowOffset++;
                    }
                    if (canvas.arrowOffset > 6)
					{
                        canvas.arrowOffset = 0;
                        canvas.cursorIndex = 0;
                    }
                    // Left and right pick slot 0 or 1. animIndex restarts only when the slot
                    // actually changes.
                    if (canvas.leftKey == 1 && canvas.activeSlot != 0)
					{
                        canvas.animIndex = 0;
                        canvas.cursorIndex = 1;
                        canvas.activeSlot = 0;
                    }
					else if (canvas.rightKey == 1 && canvas.activeSlot != 1)
					{
                        canvas.animIndex = 0;
                        canvas.cursorIndex = 2;
                        canvas.activeSlot = 1;
                    }
                    // This check is a separate if, so a soft key is handled even on a tick where
                    // left or right was also seen.
                    if (canvas.rightSoftKey == 1)
					{
                        canvas.arrowState = 2;
                        canvas.nextScreen = 3;
						canvas.escapeTap = 3;
                    }
					else if (canvas.leftSoftKey == 1 || canvas.fireKey == 1)
					{
						canvas.arrowState = 1;
                        canvas.nextScreen = 3;
						canvas.escapeTap = 3;
                        // Slot 0 turns sound on. Slot 1 stops all playback before turning it off.
                        // The right soft key leaves without applying either.
                        if (canvas.activeSlot == 0)
						{
							MidiSoundBank.soundEnabled	= true;
                        }
						else
						{
							sound.stopAll();
							MidiSoundBank.soundEnabled	= false;
                        }
                    }
                }
				else if (canvas.screen == 7)
				{
					// stage mirrors activeSlot at the start of each tick but is zeroed once
					// arrowOffset passes 2. So stage reads 0 for the later ticks of a move
					// animation.
					canvas.stage = canvas.activeSlot;
					sound.updateStates();
					if(sound.stateFlags[3] == 0)
					{
						sound.playLogo();
					}
					if (canvas.cursorIndex > 0)
					{
                        canvas.arrowOffset++;
                    }
					if (canvas.arrowOffset > 2)
                    {
                        canvas.stage = 0;
                    }
                    if (canvas.arrowOffset > 6)
					{
                        canvas.arrowOffset = 0;
                        canvas.cursorIndex = 0;
                    }
                    if (canvas.leftKey == 1)
					{
                        canvas.activeSlot--;
                        if (canvas.activeSlot <= 0)
						{
                            canvas.activeSlot = 1;
                        }
                        canvas.cursorIndex = 1;
							
                    }
					else if (canvas.rightKey == 1)
					{
                        // Moves right only while the slot's overall level number is below
                        // maxLevel. On page 2, slot 4 is level 14; with maxLevel 15 the slot can
                        // reach 5 (level 15) but no further.
                        if (canvas.activeSlot + 10 * (canvas.menuPage - 1) < canvas.maxLevel)
						{
                            canvas.activeSlot++;
                        }
                        if (canvas.activeSlot > 10)
						{
                            canvas.activeSlot = 10;
                        }
                        canvas.cursorIndex = 2;
                    }
					else if (canvas.upKey == 1)
					{
                        // Moving up a page resets the slot to 1, except on page 1, where the slot
                        // is left unchanged.
                        if (canvas.menuPage != 1)
						{
                            canvas.activeSlot = 1;
                        }
                        canvas.menuPage--;
                        if (canvas.menuPage <= 0)
						{
                            canvas.menuPage = 1;
                        }
                    }
					else if (canvas.downKey == 1)
					{
                        // A new page opens only if its first level is within maxLevel. The page
                        // count is capped at 4.
                        if (canvas.menuPage * 10 < canvas.maxLevel)
						{
                            canvas.menuPage++;
                            canvas.activeSlot = 1;
                        }
                        if (canvas.menuPage > 4)
						{
                            canvas.menuPage = 4;
                        }
                    }
					else if (canvas.rightSoftKey == 1)
					{
						canvas.arrowState = 2;
						// Going back resets menuPage to the page holding the current level, so the
						// menu reopens there next time.
						if (canvas.levelNumber <= 10)
						{
                            canvas.menuPage = 1;
                        }
						else if (canvas.levelNumber > 10 && canvas.levelNumber <= 20)
						{
                            canvas.menuPage = 2;
                        }
						else if (canvas.levelNumber > 20 && canvas.levelNumber <= 30)
						{
                            canvas.menuPage = 3;
                        }
						else if (canvas.levelNumber > 30 && canvas.levelNumber <= 40)
						{
                            canvas.menuPage = 4;
                        }
                        canvas.nextScreen = 3;
						canvas.escapeTap = 3;
                    }
					else if (canvas.leftSoftKey == 1 || canvas.fireKey == 1)
					{
						canvas.arrowState = 1;
                        // Page 3 slot 2 gives level 22. Clearing dialogShown makes the phase-2
                        // setup reload the map for it.
                        canvas.levelNumber = canvas.activeSlot + (canvas.menuPage - 1) * 10;
                        canvas.dialogShown = false;
                        canvas.nextScreen = 1;
						canvas.escapeTap = 3;
                    }
                }
				else if (canvas.screen == 11)
				{
					sound.updateStates();
					if(sound.stateFlags[3] == 0)
					{
						sound.playLogo();
					}
                    if (canvas.cursorIndex > 0)
					{
                        canvas.arrowOffset++;
                    }
                    if (canvas.arrowOffset > 6)
					{
                        canvas.arrowOffset = 0;
                        canvas.cursorIndex = 0;
                    }
                    // Eight slots that wrap: left from 1 goes to 8, right from 8 goes to 1.
                    if (canvas.leftKey == 1)
					{
                        canvas.cursorIndex = 1;
                        canvas.activeSlot--;
                        if (canvas.activeSlot <= 0)
						{
                            canvas.activeSlot = 8;
                        }
                    }
					else if (canvas.rightKey == 1)
					{
                        canvas.cursorIndex = 2;
                        canvas.activeSlot++;
                        if (canvas.activeSlot > 8)
						{
                            canvas.activeSlot = 1;
                        }
                    }
                    if (canvas.leftSoftKey == 1)
					{
						canvas.arrowState = 1;
                        canvas.rightSoftKey = 0;
                        canvas.nextScreen = 3;
						canvas.escapeTap = 3;
                    }
					else if (canvas.rightSoftKey == 1)
					{
						canvas.arrowState = 2;
                        canvas.rightSoftKey = 0;
                        canvas.nextScreen = 3;
						canvas.escapeTap = 3;
                    }
                }
				else if (canvas.screen == 1)
				{
					// Screen 1 checks its sub-states in a fixed order, and only the first one that
					// holds is handled this tick.
					if(canvas.mapLoaded)
					{
						sound.updateStates();
						if(sound.stateFlags[3] == 0)
						{
							sound.playLogo();
						}
						// Auto-scrolling stops once the text bottom, hudY + (lineHeight + 2) *
						// levelIndex, sits above screenHeight - 40.
						if (canvas.hudY + (canvas.lineHeight +2)* canvas.levelIndex < canvas.screenHeight - 40)
						{
							canvas.hudDone = true;
						}
						if (!canvas.hudDone)
						{
							// While scrolling, up slows the speed (floor 0) and down speeds it up
							// (cap 10). After scrolling stops, up and down move the text 5 px
							// within bounds.
							canvas.hudY -= canvas.hudStep;
							if (canvas.upHeld == 1)
							{
								canvas.hudStep--;
								if (canvas.hudStep <= 0)
								{
									canvas.hudStep = 0;
								}
							}
							else if (canvas.downHeld == 1 )
							{
								canvas.hudStep++;
								if (canvas.hudStep >= 10)
								{
									canvas.hudStep = 10;
								}
							}
						}
						else if (canvas.upHeld == 1)
						{
							if (canvas.hudY < canvas.screenHeight - 70)
							{
								canvas.hudY += 5;
							}
						}
						else if (canvas.downHeld == 1 && canvas.hudY + (canvas.lineHeight+2) * canvas.levelIndex > 160)
						{
							canvas.hudY -= 5;
						}
						// The right soft key closes the text by clearing mapLoaded and stops all
						// sound.
						if (canvas.rightSoftKey == 1)
						{
							canvas.rightSoftKey = 0;
							canvas.mapLoaded = false;
							sound.stopAll();
						}
					}
					else if (canvas.overlayShown && canvas.overlayFrames > 4)
					{
						canvas.updateSprites();
						canvas.arrowOffset--;
						if (canvas.rightSoftKey == 1)
						{
							canvas.arrowState = 2;
							canvas.nextScreen = 3;
							canvas.arrowOffset = 0;
							canvas.escapeTap = 3;
							canvas.hintCount = 0;
							canvas.dialogShown = false;
						}
						else if (canvas.fireKey == 1 || canvas.leftSoftKey == 1)
						{
							canvas.arrowState = 1;
							canvas.nextScreen = 1;
							canvas.arrowOffset = 0;
							canvas.escapeTap = 3;
							canvas.dialogShown = false;
						}
					}
					else if (canvas.inGame)
					{
						canvas.advanceAnimation();
						canvas.updateSprites();
						sound.updateStates();
						if(sound.stateFlags[5] == 0)
						{
							sound.playPass();
						}
						// Once bossY reaches 50, arrowOffset counts down, and when it goes
						// negative the result is recorded and the loop exits.
						if (canvas.bossY >= 50)
						{
							canvas.arrowOffset--;

							if (canvas.arrowOffset < 0)
							{
								// Keeps the lowest hitCount, with 0 meaning no record yet. A
								// stored 30 and a new 25 store 25; a new 40 keeps 30.
								if (canvas.scores[canvas.levelNumber - 1] == 0 || canvas.hitCount < canvas.scores[canvas.levelNumber - 1])
								{
									canvas.scores[canvas.levelNumber - 1] = canvas.hitCount;
								}
								// Finishing the highest unlocked level unlocks the next one.
								if (canvas.levelNumber >= canvas.maxLevel)
								{
									canvas.maxLevel = canvas.levelNumber + 1;
								}
								canvas.saveData();
								sound.stopAll();
								canvas.inGame = false;
								canvas.levelNumber = 1;
								canvas.bossPhase = 0;
								canvas.nextScreen = 3;
								canvas.arrowOffset = 0;
								// escapeTap 2 starts the transition at the setup phase, skipping
								// the 12-tick phase 3.
								canvas.escapeTap = 2;
								canvas.hintCount = 0;
								canvas.dialogShown = false;
							}
						}
					}
					else if (canvas.confirming)
					{
						// With a cutscene pending, the level is loaded again and the disabled
						// countdown starts. Otherwise the level is recorded as complete.
						if (canvas.cutscene)
						{
							canvas.loadLevel();
							canvas.confirming =false;
							canvas.cutscene = false;
							canvas.disabled = true;
						}
						else
						{
							if (canvas.scores[canvas.levelNumber - 1] == 0 || canvas.hitCount < canvas.scores[canvas.levelNumber - 1])
							{
								canvas.scores[canvas.levelNumber - 1] = canvas.hitCount;
							}
							canvas.saveData();
							// loadedStage records the finished level, so the phase-2 group checks
							// can tell whether the next level needs another image group. Finishing
							// level 10 leads to level 11, and group 2 loads.
							canvas.loadedStage = canvas.levelNumber;
							if (canvas.levelNumber >= canvas.maxLevel)
							{
								canvas.maxLevel = canvas.levelNumber + 1;
							}
							canvas.saveData();
							// On the last level, inGame is set instead of advancing, so the next
							// phase 2 takes the 25-tick inGame path.
							if (canvas.levelNumber == canvas.maxSlots)
							{
								canvas.inGame = true;
							}
							else
							{
								canvas.levelNumber++;
							}
							if (canvas.levelNumber >= canvas.maxSlots)
							{
								canvas.levelNumber = canvas.maxSlots;
							}
							canvas.nextScreen = 1;
							canvas.arrowOffset = 0;
							canvas.escapeTap = 3;
							canvas.dialogShown = false;
						}
					}
					else if (canvas.isFalling)
					{
						// The left soft key stores the current map fields, the active block's
						// frame and position, and hitCount into the saved fields, then reloads the
						// map. The back layer and activeLayer are stored only when combined is
						// true.
						if (canvas.leftSoftKey == 1)
						{
							canvas.isFalling = false;
							canvas.cutscene = true;
							System.out.println("save");
							//////保存地图状态
							canvas.scores2[0]=0;
							canvas.defaultTilesA = canvas.map;
							canvas.defaultTilesB = canvas.grid;
							canvas.mapLayerA = canvas.entities;
							canvas.mapLayerB = canvas.actionMap;
							canvas.mapLayerC = canvas.collisionMap;
							canvas.hasSavedPos = canvas.combined;
							canvas.savedAFrame = canvas.activeBlock.frame;
							canvas.savedAY = canvas.activeBlock.posY;
							canvas.savedAX = canvas.activeBlock.posX;
							canvas.savedTime = canvas.hitCount;
							if(canvas.combined){
								canvas.savedBFrame = canvas.backLayer.frame;
								canvas.savedBY = canvas.backLayer.posY;
								canvas.savedBX = canvas.backLayer.posX;
								canvas.savedActive = canvas.activeLayer;
							}
							canvas.savedMapIndex = canvas.currentStage;

							canvas.reloadMap();
						}
						else if (canvas.rightSoftKey == 1)
						{
							canvas.isFalling = false;
						}
					}
					else if (canvas.endPrompt)
					{
						// Confirming reloads the level through loadLevel and starts the disabled
						// countdown. The right soft key just dismisses the prompt.
						if (canvas.leftSoftKey == 1)
						{
							canvas.endPrompt = false;
							canvas.loadLevel();
							canvas.confirming =false;
							canvas.cutscene = false;
							canvas.disabled = true;
						}
						else if (canvas.rightSoftKey == 1)
						{
							canvas.endPrompt = false;
						}
					}
					else if (canvas.disabled)
					{
						// Keeps calling update for 11 ticks (until disabledFrames passes 10), then
						// clears scores2[0] and re-enables play.
						canvas.disabledFrames++;
						canvas.update();
						if (canvas.disabledFrames > 10)
						{
							canvas.scores2[0] = 0;
							canvas.disabledFrames = 0;
							canvas.disabled = false;
						}
					}
					else if (canvas.isTouching)
					{
						// The left soft key reloads the map and the right soft key dismisses the
						// prompt.
						if (canvas.leftSoftKey == 1)
						{
							canvas.isTouching = false;
							canvas.reloadMap();
						}
						else if (canvas.rightSoftKey == 1)
						{
							canvas.isTouching = false;
						}
					}
					else if (!canvas.overlayShown && !canvas.confirming && !canvas.finished && !canvas.bonusActive && canvas.rightSoftKey == 1 && !canvas.cutscene)
					{
						sound.stopAll();
						canvas.nextScreen = 3;
						canvas.arrowOffset = 0;
						canvas.escapeTap = 3;
						canvas.dialogShown = true;
					}
					else
					{
						if(canvas.dialogOpen && canvas.hintStep == 2 && canvas.fireKey==1 ){
							canvas.hintStep = 3;
						}
						// The pound key opens the isTouching prompt, but only when no dialog,
						// overlay, menu or other blocking state is active.
						if(!canvas.dialogOpen && !canvas.overlayShown && !canvas.merged && !canvas.menuOpen && !canvas.finished && !canvas.bonusActive && !canvas.hitTarget && canvas.poundKey == 1)
						{
							canvas.poundKey = 0;
							canvas.isTouching = true;
						}
						// When the level's flag is set, the left soft key opens endPrompt during a
						// cutscene, or isFalling when no action is active. When the flag is clear,
						// the key is just zeroed.
						if (canvas.flags[canvas.levelNumber - 1] && !canvas.dialogOpen && canvas.leftSoftKey==1 && !canvas.overlayShown && !canvas.merged && !canvas.menuOpen && !canvas.finished && !canvas.bonusActive && !canvas.hitTarget && !canvas.freeLook)
						{
							canvas.leftSoftKey = 0;
							if (canvas.cutscene)
							{
								canvas.endPrompt = true;
							}
							else if(!canvas.actionActive)
							{
								canvas.isFalling = true;
							}
						}
						else if (!canvas.flags[canvas.levelNumber - 1] && !canvas.dialogOpen && canvas.leftSoftKey==1 && !canvas.overlayShown && !canvas.merged && !canvas.menuOpen && !canvas.finished && !canvas.bonusActive && !canvas.hitTarget && !canvas.actionActive && !canvas.freeLook)
						{
							canvas.leftSoftKey = 0;
						}
						canvas.advanceAnimation();
						canvas.updateSprites();
						// The star key toggles free look. Turning it off also sets
						// cameraReturning.
						if (!canvas.hidden && !canvas.merged && !canvas.finished && !canvas.bonusActive && !canvas.menuOpen && canvas.bonusCount == 0 && canvas.starKey == 1)
						{
							if (canvas.freeLook)
							{
								canvas.freeLook = false;
								canvas.cameraReturning = true;
							}
							else
							{
								canvas.freeLook = true;
							}
						}
						// Normal play calls update. In free look the camera instead moves 10 px
						// per tick in one direction, in the priority left, right, up, down.
						if (!canvas.freeLook)
						{
							canvas.update();
						}
						else
						{
							if (canvas.leftHeld == 1)
							{
								canvas.cameraX -= 10;
							}
							else if (canvas.rightHeld == 1)
							{
								canvas.cameraX += 10;
							}
							else if (canvas.upHeld == 1)
							{
								canvas.cameraY -= 10;
							}
							else if (canvas.downHeld == 1)
							{
								canvas.cameraY += 10;
							}
							// Clamps x to 0..mapPixelWidth - screenWidth, and y to
							// -80..mapPixelHeight + 80 - screenHeight.
							if (canvas.cameraX < 0)
							{
								canvas.cameraX = 0;
							}
							else if (canvas.cameraX > canvas.mapPixelWidth - canvas.screenWidth)
							{
								canvas.cameraX = canvas.mapPixelWidth - canvas.screenWidth;
							}
							if (canvas.cameraY < -80)
							{
								canvas.cameraY = -80;
							}
							else if (canvas.cameraY + canvas.screenHeight > canvas.mapPixelHeight + 80)
							{
								canvas.cameraY = canvas.mapPixelHeight + 80 - canvas.screenHeight;
							}
						}
					}
                }
            }
           // Called after every handled tick, including transition ticks, followed by a repaint
           // request that is serviced before the next sleep.
           canvas.clearInputs();
			canvas.repaint();
			canvas.serviceRepaints();
		}

	}

}
