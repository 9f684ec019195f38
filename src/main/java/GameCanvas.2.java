import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that turns raw key events into internal action codes and draws the character select and
 * mode select screens. It assumes a 240x320 screen, which every layout coordinate here uses.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	private static int tileWidth = 24;
	private static int tileHeight = 24;
	private boolean running;
	private byte stageType;
	private String statusText;
	private boolean stageStarted;
	private int viewX;
	private int viewY;
	private Image bufferImage;
	private RecordStore playerinfo;
	private boolean fullVersion;
	private PlayerRecord player;
	// "null" means that no message is shown
	private String m_s_scre = "null";
	private boolean soundEnabled;
	private String scriptFile;
	private SpriteNode enemyActor;
	private String wanjiaName;
	private String enemyName;
	private static byte difficulty;
	private static Font font;
	private static int fontHeight;
	private int menuCursor;
	private int hoverIndex;
	private int keyAction;
	private int action;
	private boolean paused;
	private int keyNum;
	private static int gameMode;
	private static int lastState;
	private static int returnState;
	public String message = null;
	private SpriteNode m_o_adam;
	private boolean showLockedTip;
	public int selection;
	public boolean renShita;
	public boolean repaintPending;
	public int eventId = -1;
	private byte keyHoldTicks;
	private int lastKey;
	/**
	 * keyPressed also uses this as the current dialog page index.
	 */
	private int lastFrameMs;
	private int columns = 2;
	private TextBlock m_v_currentAcces;
	private boolean m_f_dialog;
	private static byte[] opponentOrder;
	private static byte enemyIndex;
	private boolean showAthena;
	private boolean showIori;
	private boolean showLeona;
	private boolean showRyo;
	private boolean showSalu;
	private boolean showGisei;
	private int messageTicks;
	public static int frameCounter;
	private String[] loadingTexts;
	private static String[] characterNames;
	private static String[] imageNames;
	private boolean inputLocked;
	private boolean keyUp;
	private boolean downHeld;
	private boolean countingDown;
	private boolean leftHeld;
	private boolean pauseRequested;

	public final void keyPressed(int key) 
	{
		if (paused || inputLocked)
		{
			return;
		}
		// The absolute value folds negative soft key codes into the same positive range the
		// mapping below tests.
		keyAction = Math.abs(key);
		// Keeps the raw code so the number keys 2, 4, 6 and 8 can be restored after the direction
		// mapping has turned them into 1 to 4.
		int temp = keyAction;
		try 
		{  
			switch (getGameAction(key)) 
			{
				case UP:
					keyAction = 1;
					keyUp = true;
					break;
				case LEFT:
					keyAction = 3;
					leftHeld = true;
					break;
				case RIGHT:
					keyAction = 4;
					pauseRequested = true;
					break;
				case DOWN:
					keyAction = 2;
					downHeld = true;
					break;
				default:
					break;
			}
		} 
		catch (Exception e) 
		{
		}

		// map fire and soft keys to internal codes 5, 6 and 7
		switch (keyAction) 
		{
			case 5:
			case 20:
			case 53:
				keyAction = 5;
				countingDown = true;
				break;
			case 6:
			case 22:
				keyAction = 6;
				break;
			case 7:
			case 21:
				keyAction = 7;
				break;
			default:
				break;
		}
		// The held-direction flags above are already updated, so a swallowed key still counts as
		// held for later combinations.
		if (renShita) 
		{
			keyAction = 0;
			return;
		} 
		switch (temp) 
		{
			case KEY_NUM2:
				keyAction = KEY_NUM2;
				break;
			case KEY_NUM4:
				keyAction = KEY_NUM4;
				break;
			case KEY_NUM6:
				keyAction = KEY_NUM6;
				break;
			case KEY_NUM8:
				keyAction = KEY_NUM8;
				break;
			default:
				break;
		}
		action = keyAction;
		// Double-tap tracking. The first press stores lastKey, and a second press of the same key
		// moves it into keyNum. For example, pressing KEY_NUM4 twice leaves keyNum = KEY_NUM4 and
		// lastKey = 0, which selects the state 2 or 8 branch below.
		if (gameMode == 3) 
		{
			int state = keyAction;
			if (lastKey == 0) 
			{
				lastKey = state;
				keyHoldTicks = 0;
			} 
			else if (keyNum == 0 & lastKey == state) 
			{
				lastKey = 0;
				keyNum = state;
			} 
			else if (keyNum != 0 & lastKey != 0 & lastKey != keyNum) 
			{
				handleKeyCombo();
			}
			// page through the dialog text
			if (m_f_dialog) 
			{
				int gameAction = action;
				if (m_v_currentAcces != null
						&& (gameAction == KEY_NUM5 || gameAction == 5 || gameAction == 6)) 
				{
					// Page count is lineCount / columns rounded up. With 5 lines and 2 columns
					// there are 3 pages, so pages 0 and 1 advance and a press on page 2 closes the
					// dialog.
					int temp1 = m_v_currentAcces.lineCount() % columns;
					if (lastFrameMs + 1 < (temp1 == 0 ? 0 : 1) + m_v_currentAcces.lineCount() / columns) 
					{
						lastFrameMs++;
						resetDialogText();
					} 
					else 
					{
						resetDialogText();
						m_v_currentAcces = null;
						m_f_dialog = false;
						onDialogClosed();
					}
				}
			}
			if (isEqual(action, 6)) 
			{
				setGameState(10);
				return;
			}
			// During a started stage of type 0 this key does nothing, because the movement branch
			// below sits behind the else.
			if (isEqual(action, 7)) 
			{
				if (stageType != 0 || !stageStarted) 
				{
					setGameState(9);
					stopMusic();
					returnState = 3;
					return;
				}
			} 
			else if (m_o_adam.spriteId == 0 && !m_o_adam.mirrored)
			{
				// Up combined with a held left or right becomes a diagonal jump, KEY_NUM1 or
				// KEY_NUM3.
				if ((action == 1 || action == KEY_NUM2) && leftHeld) 
				{
					action = KEY_NUM1;
				} 
				else if ((action == 1 || action == KEY_NUM2) && pauseRequested) 
				{
					action = KEY_NUM3;
				}
				// A double-tapped direction maps to state 2 or 8 depending on facing. getFlags() 1
				// and 2 swap which direction is forward.
				if ((keyNum == 3 || keyNum == KEY_NUM4) && m_o_adam.spriteId != 2) 
				{
					if (m_o_adam.getFlags() == 1) 
					{
						changeSpriteState(m_o_adam, null, (short) 2);
						return;
					} 
					if (m_o_adam.getFlags() == 2) 
					{
						changeSpriteState(m_o_adam, null, (short) 8);
						return;
					}
				} 
				else if ((keyNum == 4 || keyNum == KEY_NUM6) && m_o_adam.spriteId != 2) 
				{
					if (m_o_adam.getFlags() == 1) 
					{
						changeSpriteState(m_o_adam, null, (short) 8);
						return;
					} 
					if (m_o_adam.getFlags() == 2) 
					{
						changeSpriteState(m_o_adam, null, (short) 2);
						return;
					}
				} 
				else 
				{
					// scaleY carries the jump variant into state 0x100: 1 for KEY_NUM1, 2 for
					// KEY_NUM3 and 4 for straight up.
					if (action == KEY_NUM1 && (byte) (m_o_adam.spriteId >> 8) != 1) 
					{
						m_o_adam.scaleY = 1;
						changeSpriteState(m_o_adam, null, (short) 0x100);
						return;
					} 
					if (action == KEY_NUM3 && (byte) (m_o_adam.spriteId >> 8) != 1) 
					{
						m_o_adam.scaleY = 2;
						changeSpriteState(m_o_adam, null, (short) 0x100);
						return;
					}
					if (action == 3 || action == KEY_NUM4) 
					{
						if (m_o_adam.getFlags() == 1) 
						{
							changeSpriteState(m_o_adam, null, (short) 1);
							return;
						} 
						// Moving forward against an opponent whose attack box is in reach gives
						// state 3584 instead of a plain walk, state 3.
						if (m_o_adam.getFlags() == 2) 
						{
							if (prepareNextSprite(m_o_adam.nextNode) && hasAttackBox(m_o_adam)) 
							{
								changeSpriteState(m_o_adam, null, (short) 3584);
								return;
							} 
							changeSpriteState(m_o_adam, null, (short) 3);
							return;
						}
					} 
					else if (action == 4 || action == KEY_NUM6) 
					{
						if (m_o_adam.getFlags() == 1) 
						{
							if (prepareNextSprite(m_o_adam.nextNode) && hasAttackBox(m_o_adam)) 
							{
								changeSpriteState(m_o_adam, null, (short) 3584);
								return;
							} 
							changeSpriteState(m_o_adam, null, (short) 3);
							return;
						} 
						if (m_o_adam.getFlags() == 2) 
						{
							changeSpriteState(m_o_adam, null, (short) 1);
							return;
						}
					} 
					else if (action == KEY_NUM0) 
					{
						launchProjectile(m_o_adam, skillFor((byte) 0));
						return;
					} 
					else if (action == KEY_NUM7) 
					{
						launchProjectile(m_o_adam, skillFor((byte) 7));
						return;
					} 
					else if (action == KEY_NUM8) 
					{
						launchProjectile(m_o_adam, skillFor((byte) 8));
						return;
					} 
					else if (action == KEY_NUM9) 
					{
						launchProjectile(m_o_adam, skillFor((byte) 9));
						return;
					} 
					else if ((action == 1 || action == KEY_NUM2) && (byte) (m_o_adam.spriteId >> 8) != 1) 
					{
						m_o_adam.scaleY = 4;
						changeSpriteState(m_o_adam, null, (short) 0x100);
						return;
					} 
					else if ((action == KEY_NUM5 || action == 5) && (byte) (m_o_adam.spriteId >> 8) != 2) 
					{
						// A press before frame 3 of the current animation starts a fresh 0x200
						// attack. A later press chains into 0x205 starting at frame 16.
						if (m_o_adam.curFrame < 3) 
						{
							changeSpriteState(m_o_adam, null, (short) 0x200);
							return;
						}
						changeSpriteState(m_o_adam, null, (short) 0x205);
						setFrame(m_o_adam, 16, m_o_adam.getFlags(), true);
						return;
					}
				}
			}
		} 
		else if (gameMode == 29 && isEqual(action, 7)) 
		{
			stopMusic();
			setGameState(9);
			returnState = 29;
		}
	}

	public final void keyReleased(int key) 
	{
		// Release clears only the latest action. A pending double tap in keyNum is resolved here
		// through handleKeyCombo.
		keyAction = 0;
		try 
		{
			switch (getGameAction(key)) 
			{
				case UP:
					keyUp = false;
					break;
				case LEFT:
					leftHeld = false;
					break;
				case RIGHT:
					pauseRequested = false;
					break;
				case DOWN:
					downHeld = false;
					break;
				default:
					break;
			}
		} 
		catch (Exception e) 
		{
		}
		if (keyNum != 0) 
		{
			handleKeyCombo();
		}
		switch (gameMode) 
		{
			case 3:
				countingDown = false;
				// Releasing a key returns the walk states 1 to 3 to idle state 0.
				if (m_o_adam.spriteId == 1
						|| m_o_adam.spriteId == 2
						|| m_o_adam.spriteId == 3) 
				{
					changeSpriteState(m_o_adam, null, (short) 0);
				}
				try 
				{
					switch (getGameAction(key)) 
					{
						case UP:
							keyUp = false;
							break;
						case LEFT:
							leftHeld = false;
							break;
						case RIGHT:
							pauseRequested = false;
							break;
						default:
							break;
					}
				} 
				catch (Exception e) 
				{
				}
				break;
			default:
				break;
		}
	}

	/**
	 * id 0 picks the player's fighter and id 1 the opponent. While kyoSprite is unlinked, only the
	 * sprites are drawn and the menu is skipped.
	 */
	private void drawSelectScreen(Graphics g, int id) 
	{
		g.drawImage(getImage(21), 0, 0, 0);
		SpriteNode kyoSprite = getFighter(0);
		SpriteNode terrySprite = getFighter(1);
		SpriteNode zone_adu = getFighter(2);
		
		if (!kyoSprite.linked) 
		{
			drawActor(g, kyoSprite, 121, 80, (kyoSprite.getFlags() & 1) != 0);
		}
		if (!terrySprite.linked) 
		{
			drawActor(g, terrySprite, 121, 240, (terrySprite.getFlags() & 1) != 0);
		}
		handleState(kyoSprite);
		handleState(terrySprite);
		handleState(zone_adu);
		if (!kyoSprite.linked) 
		{
			return;
		}

		// Slide-in offsets kept in scaleY. The top panel starts one image height above the screen
		// and moves down 54 px per frame until the offset reaches 268 or more. The bottom panel
		// moves up 53 px per frame from y = 320.
		if (kyoSprite.scaleY < 268) 
		{
			kyoSprite.scaleY += 54;
		}

		if (terrySprite.scaleY < 215) 
		{
			terrySprite.scaleY += 53;
		} 
		else 
		{
			// alpha = 1 marks that the bottom panel has arrived. The second actor below is drawn
			// only after that.
			terrySprite.alpha = 1;
		}

		int[] aix = {7, 7, 240 - getImage(32).getWidth() - 7, 240 - getImage(32).getWidth() - 7, 149, 111, 0, 84};
		int[] aiy = {-getImage(32).getHeight(), 232, 320, 232, 168, 131};
		int[] faceTableRX = {77, 123, 77, 123, 77, 123, 77, 123};
		int[] faceTableRY = {14, 14, 59, 59, 104, 104, 149, 149};

		g.drawImage(getImage(32), aix[0], aiy[0] + kyoSprite.scaleY, 0);
		g.drawImage(getImage(19), aix[1], aiy[1], 0);
		if (gameMode != 25)
		{
			g.drawImage(getImage(33), aix[2], aiy[2] - terrySprite.scaleY + 1, 0);
			g.drawImage(getImage(20), aix[3], aiy[3], 0);
		}
		// The face sheet is 2 columns by 4 rows. Cell i sits at column i % 2 and row i / 2, so i =
		// 5 is shifted left by step and up by 2 * g_step.
		int step = getImage(29).getWidth() >> 1;
		int g_step = getImage(29).getHeight() >> 2;
		// one clipped cell of the face sheet per character
		for (int i = 0; i < faceTableRX.length; i++) 	
		{
			g.setClip(faceTableRX[i], faceTableRY[i], step, g_step);
			g.drawImage(getImage(29), faceTableRX[i] - i % 2 * step, faceTableRY[i] - i / 2 * g_step, 0);
		}
		// Restores the full-screen clip. Without it, later drawing would be cut to the last face
		// cell.
		g.setClip(0, 0, 240, 320);
		if (showAthena)
		{
			g.drawImage(getImage(44), faceTableRX[2], faceTableRY[2], 0);
		}
		if (showIori)
		{
			g.drawImage(getImage(45), faceTableRX[3], faceTableRY[3], 0);
		}
		if (showLeona)
		{
			g.drawImage(getImage(46), faceTableRX[4], faceTableRY[4], 0);
		}
		if (showRyo)
		{
			g.drawImage(getImage(47), faceTableRX[5], faceTableRY[5], 0);
		}
		if (showSalu)
		{
			g.drawImage(getImage(48), faceTableRX[6], faceTableRY[6], 0);
		}
		if (showGisei)
		{
			g.drawImage(getImage(49), faceTableRX[7], faceTableRY[7], 0);
		}
		drawAnimatedSprite(g, getImage(26), faceTableRX[menuCursor] - 5, faceTableRY[menuCursor] - 5, 32);

		if (gameMode != 25)
		{		
			if (kyoSprite.state[1] == 2 && !kyoSprite.linked) 
			{
				drawActor(g, kyoSprite, 121, 63, (kyoSprite.getFlags() & 1) != 0);	
			}
			if ((terrySprite.alpha == 1 || zone_adu.state[1] == 1) && !zone_adu.linked) 
			{
				drawActor(g, zone_adu, 121, 230, (terrySprite.getFlags() & 1) != 0);
			}
			if (zone_adu.state[1] == 0 && zone_adu.linked) 
			{
				g.drawImage(getImage(79), 120, 195, Graphics.TOP | Graphics.HCENTER);
			}
		}
		
		// Set to 1 when the chosen slot's show flag is false. It blocks the selection and shows
		// the tip instead.
		int locked = 0;
		confirmRipple(g, 3, getImage(1), 320);
		moveCursor(action, 7);
		if (isSelectKey(action)) 
		{
			showLockedTip = false;
			lastState = gameMode;
			if (id == 0) 
			{
				switch (menuCursor) 
				{
					case 0:
						wanjiaName = "kyo";
						if (gameMode == 25) 
						{
							// In mode 25, enemyIndex always equals opponentOrder[0], and enemyName
							// names that same first opponent. The script file is "s_" + wanjiaName
							// + ".txt", for example "s_kyo.txt".
							enemyIndex = 4;
							enemyName = "kim";
							opponentOrder = new byte[7];
							opponentOrder = new byte[]{4, 6, 3, 2, 5, 7, 8};
							scriptFile = new StringBuffer().append("s_").append(wanjiaName).append(".txt").toString();
						}
						break;
					case 1:
						wanjiaName = "terry";
						if (gameMode == 25) 
						{
							enemyIndex = 3;
							enemyName = "athean";
							opponentOrder = new byte[7];
							opponentOrder = new byte[]{3, 6, 1, 7, 4, 5, 8};
							scriptFile = new StringBuffer().append("s_").append(wanjiaName).append(".txt").toString();
						}
						break;
					case 2:
						if (!showAthena) 
						{
							menuCursor = 0;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						wanjiaName = "athean";
						if (gameMode == 25) 
						{
							enemyIndex = 6;
							enemyName = "ryo";
							opponentOrder = new byte[7];
							opponentOrder = new byte[]{6, 1, 7, 4, 2, 5, 8};
							scriptFile = new StringBuffer().append("s_").append(wanjiaName).append(".txt").toString();
						}
						break;
					case 3:
						if (!showIori) 
						{
							menuCursor = 0;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						wanjiaName = "kim";
						if (gameMode == 25) 
						{
							enemyIndex = 7;
							enemyName = "iori";
							opponentOrder = new byte[7];
							opponentOrder = new byte[]{7, 2, 3, 6, 5, 1, 8};
							scriptFile = new StringBuffer().append("s_").append(wanjiaName).append(".txt").toString();
						}
						break;
					case 4:
						if (!showLeona) 
						{
							hoverIndex = menuCursor;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						wanjiaName = "leona";
						if (gameMode == 25) 
						{
							enemyIndex = 4;
							enemyName = "kim";
							opponentOrder = new byte[7];
							opponentOrder = new byte[]{4, 7, 2, 1, 6, 3, 8};
							scriptFile = new StringBuffer().append("s_").append(wanjiaName).append(".txt").toString();
						}
						break;
					case 5:
						if (!showRyo) 
						{
							hoverIndex = menuCursor;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						wanjiaName = "ryo";
						if (gameMode == 25) 
						{
							enemyIndex = 1;
							enemyName = "kyo";
							opponentOrder = new byte[7];
							opponentOrder = new byte[]{1, 7, 4, 3, 2, 5, 8};
							scriptFile = new StringBuffer().append("s_").append(wanjiaName).append(".txt").toString();
						}
						break;
					case 6:
						if (!showSalu) 
						{
							hoverIndex = menuCursor;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						wanjiaName = "iori";
						if (gameMode == 25) 
						{
							enemyIndex = 3;
							enemyName = "athean";
							opponentOrder = new byte[7];
							opponentOrder = new byte[]{3, 6, 1, 4, 5, 2, 8};
							scriptFile = new StringBuffer().append("s_").append(wanjiaName).append(".txt").toString();
						}
						break;
					case 7:
						if (!showGisei) 
						{
							hoverIndex = menuCursor;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						wanjiaName = "gis";
						if (gameMode == 25) 
						{
							enemyIndex = 6;
							enemyName = "ryo";
							opponentOrder = new byte[7];
							opponentOrder = new byte[]{6, 4, 7, 1, 3, 2, 5};
							scriptFile = new StringBuffer().append("s_").append(wanjiaName).append(".txt").toString();
						}
						break;
					default:
						break;
				}
				if (locked == 0) 
				{
					// characterNames is offset by one from the cursor, so slot 0 uses
					// characterNames[1].
					imageNames[4] = new StringBuffer().append("u_h_").append(characterNames[menuCursor + 1]).append(".png").toString();
					if (gameMode != 25) 
					{
						startScreen(24, true);
					} 
					else 
					{
						// Unlinking the three sprites and restarting them at frame 1 plays the
						// leaving transition. The menu stays hidden until kyoSprite is linked
						// again.
						kyoSprite.linked = false;
						terrySprite.linked = false;
						zone_adu.linked = false;
						setFrame(kyoSprite, 1, kyoSprite.getFlags(), true);
						setFrame(terrySprite, 1, terrySprite.getFlags(), true);
						setFrame(zone_adu, 1, zone_adu.getFlags(), true);
					}
				}
			} 
			else if (id == 1) 
			{
				switch (menuCursor) 
				{
					case 0:
						enemyName = "kyo";
						break;
					case 1:
						enemyName = "terry";
						break;
					case 2:
						if (!showAthena) 
						{
							menuCursor = 0;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						enemyName = "athean";
						break;
					case 3:
						if (!showIori) 
						{
							menuCursor = 0;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						enemyName = "kim";
						break;
					case 4:
						if (!showLeona) 
						{
							hoverIndex = menuCursor;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						enemyName = "leona";
						break;
					case 5:
						if (!showRyo) 
						{
							hoverIndex = menuCursor;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						enemyName = "ryo";
						break;
					case 6:
						if (!showSalu) 
						{
							hoverIndex = menuCursor;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						enemyName = "iori";
						break;
					case 7:
						if (!showGisei) 
						{
							hoverIndex = menuCursor;
							locked = 1;
							if (!fullVersion && player.isFull()) 
							{
								startScreen(37, false);
								return;
							}
							break;
						}
						enemyName = "gis";
						break;
					default:
						break;
				}
				if (locked == 0) 
				{
					kyoSprite.linked = false;
					terrySprite.linked = false;
					zone_adu.linked = false;
					setFrame(kyoSprite, 1, kyoSprite.getFlags(), true);
					setFrame(terrySprite, 1, terrySprite.getFlags(), true);
					setFrame(zone_adu, 1, zone_adu.getFlags(), true);
					return;
				}
			}
		} 
		else if (isEqual(action, 7)) 
		{
			kyoSprite.linked = false;
			terrySprite.linked = false;
			zone_adu.linked = false;
			setFrame(kyoSprite, 1, kyoSprite.getFlags(), true);
			setFrame(terrySprite, 1, terrySprite.getFlags(), true);
			setFrame(zone_adu, 1, zone_adu.getFlags(), true);
			// Moving alpha off 1 keeps the second actor from being drawn through the arrival check
			// while the panels leave.
			terrySprite.alpha = 100;
			return;
		}
		if (locked != 0) 
		{
			showLockedTip = true;
		}
		if (showLockedTip) 
		{
			g.setColor(16711680);
			if (gameMode == 25) 
			{
				drawAnchoredText(g, loadingTexts[2], 120, 320 - font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			// the locked character is opened by finishing the story with this character
			String string = "\u96f7\u6b66\u9f99";
			// The tip names a character chosen by hoverIndex. Slots 2 and 3 reset menuCursor but
			// leave hoverIndex as it was.
			if (hoverIndex == 5) 
			{
				string = "\u827e\u4e3d\u838e";
			} 
			else if (hoverIndex == 6) 
			{
				string = "\u91cc\u5965";
			} 
			else if (hoverIndex == 7) 
			{
				string = "\u6770\u514b";
			}
			g.setColor(-1);
			// The five tip lines stack upward from the bottom edge, one font height apart.
			g.drawString("\u4eba\u7269\u672a\u5f00\u542f\uff0c", 120, 320 - 5 * fontHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u8bf7\u5728\u5267\u60c5\u6a21\u5f0f", 120, 320 - 4 * fontHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString(new StringBuffer().append("\u4f7f\u7528").append(string).append("\u89d2").toString(), 120,
					320 - 3 * fontHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u8272\u5b8c\u6210\u5267\u60c5\u540e", 120, 320 - 2 * fontHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u5f00\u542f\u6b64\u4eba\u7269", 120, 320 - 1 * fontHeight, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		g.setColor(16711680);
		if (gameMode == 25) 
		{
			drawAnchoredText(g, loadingTexts[0], 120, 320 - font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		// id 0 uses loadingTexts[3] and id 1 uses loadingTexts[4]. Indices 0 and 2 belong to mode
		// 25.
		drawAnchoredText(g, loadingTexts[id + 3], 120, 320 - font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Three-option mode menu. Each option swaps between a highlighted and a plain image according
	 * to menuCursor.
	 */
	private void drawNameScreen(Graphics g) 
	{
		int[] opX = {156, 83, 7};
		int[] opY = {16, 65, 109};
		g.drawImage(getImage(120), 0, 0, 0);
		
		SpriteNode kyoSprite = getFighter(0);
		if (!kyoSprite.linked) 
		{
			drawActor(g, kyoSprite, 121, 105, (kyoSprite.getFlags() & 1) != 0);
		}
		handleState(kyoSprite);
		if (!kyoSprite.linked) 
		{
			return;
		}
		g.drawImage(getImage(113), 5, 5, 0);
		g.drawImage(getImage(menuCursor == 0 ? 114 : 115), opX[0], opY[0], 0);
		g.drawImage(getImage(menuCursor == 1 ? 116 : 117), opX[1], opY[1], 0);
		g.drawImage(getImage(menuCursor == 2 ? 118 : 119), opX[2], opY[2], 0);

		confirmRipple(g, 3, getImage(1), 320);

		g.setColor(0xffffff);
		if (m_s_scre.compareTo("null") == 0) 
		{
			// Each entry of loadingTexts[0..2] must be at least 9 characters long, or substring
			// throws. The first 9 go on one line and the rest on the next.
			drawAnchoredText(g, loadingTexts[menuCursor].substring(0, 9), 120, 220, Graphics.TOP | Graphics.HCENTER);
			drawAnchoredText(g, loadingTexts[menuCursor].substring(9, loadingTexts[menuCursor].length()), 120,
					220 + 1 * (fontHeight + 2), Graphics.TOP | Graphics.HCENTER);
		} 
		else 
		{
			g.setColor(0xff0000);
			g.drawString(m_s_scre, 120, 220, Graphics.TOP | Graphics.HCENTER);
		}
		// A message stays for messageTicks frames, 20 when set below, and then the "null" sentinel
		// brings back the help text.
		if (messageTicks > 0) 
		{
			messageTicks--;
			if (messageTicks == 0) 
			{
				m_s_scre = "null";
			}
		}
		moveCursor(action, 2);
		if (isSelectKey(action)) 
		{
			// Without player.isFull() or the full version, only option 1 can be entered. The
			// others show the red message instead.
			if (!player.isFull() && menuCursor != 1 && !fullVersion) 
			{
				m_s_scre = "\u6a21\u5f0f\u672a\u5f00\u542f";
				messageTicks = 20;
				return;
			}
			kyoSprite.linked = false;
			setFrame(kyoSprite, 1, kyoSprite.getFlags(), true);
			return;
		} 
		if (isEqual(action, 7)) 
		{
			kyoSprite.linked = false;
			setFrame(kyoSprite, 1, kyoSprite.getFlags(), true);
			kyoSprite.anchorY = 100;
		}
	}
}
