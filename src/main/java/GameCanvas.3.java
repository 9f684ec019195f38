import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static int seed = 117;

	private boolean ready;
	private String statusText;
	private String promptText;
	private String infoText;
	private boolean showInfo;
	private boolean soundOn;
	private int counter;
	private Animation firstAnimation;
	private Animation secondAnimation;
	private Animation thirdAnimation;
	private int scrollOffset;
	private boolean loaded;

	private static byte difficulty;

	private static String[] charIdNames;
	
	protected final void showNotify() {
		// Clears the flag that hideNotify set when it paused the game.
		flagsCount = false;
	}

	protected final void hideNotify() {
		// State 21 ignores being hidden. States 35 to 42 only set hasBattle and keep their music
		// and state.
		if (gameState == 21) {
			return;
		}
		hasBattle = true;
		if (gameState >= 35 && gameState <= 42) {
			return;
		}
		stopMusic();
		flagsCount = true;
		// Saving only when not already in state 9 stops lastKey2 from being overwritten with 9 on
		// a second hide.
		if (gameState != 9) {
			lastKey2 = gameState;
			gameState = 9;
		}
	}

	private static void drawSelectBox(Graphics g, int x, int y, int w, int h, int color, boolean filled) {
		g.setColor(color);
		int[] off = anchorOffset(0, w, h);
		if (filled) {
			g.fillRect(x + off[0], y + off[1], w, h);
		} else {
			g.drawRect(x + off[0], y + off[1], w, h);
		}
	}

	private static void launchProjectile(SpriteNode proj, int vx) {
		proj.pivotX = vx;
		proj.tickCount = 0;
		// updateProjectile adds depth to pivotY each tick. Starting at -25 and growing by 3, it
		// turns positive after nine ticks (-25 + 27 = 2).
		proj.pivotY = -25;
		proj.depth = 3;
	}

	private void updateProjectile(SpriteNode proj) {
		proj.pivotY += proj.depth;
		proj.displayOffset += proj.pivotX;
		proj.clipX += proj.pivotY + proj.tickCount;
		proj.clipY += proj.tickCount;
		// clipX is held so that it never exceeds clipY.
		if (proj.clipX > proj.clipY) {
			proj.clipX = proj.clipY;
		}
		if (focusFighter != null && proj == focusFighter) {
			// Values are stored as bytes, so magnitudes above 127 wrap.
			cursorY = (byte)Math.abs(proj.pivotX);
			cursorLimit = (byte)Math.abs(proj.pivotY);
		}
	}

    public String title = null;
	public int elapsed;

    private Image[] images;
    private boolean flagsCount;
    private boolean hasBattle;
	private String[] charNames;
	private String[] menuItems;
	private int loopStart;

	private static int lineHeight;

	private static Font textFont;
	public boolean active;
	public boolean dirty2;
	public int selectedIndex2 = -1;

	public static int cameraX;
	private int cameraY;

	private static int fallbackState;
    private static int lastKey2;
	private static int gameState;

	private int comboCount3;

	private SpriteNode focusFighter;

	private byte[] characterSlots;

	private byte settingsRow;

	private int kValue;
	private int iValue;

	private static Object[] imageCache2;

	private byte keyMapping = 0;
	private void drawSkillBar(Graphics g) {
        int arrowW = getImageWidth(35);
        int arrowH = getImageHeight(35);
        // Image 35 holds seven stacked frames, one per menu entry, and drawImageCell picks one by
        // menuCursor.
        int arrowFrameH = arrowH / 7;
        int arrowX = 240 - getImageWidth(35);
        arrowX >>= 1;
        int arrowY = 320 - arrowFrameH;
        arrowY -= 10;

        g.drawImage(getImage(34), 120, 160, 3);
        drawImageCell(menuCursor, getImage(35), arrowX, arrowY, g, arrowW, arrowFrameH);
        // The side arrows shift by 0 to 6 px with animFrame2 to bob.
        g.drawImage(getImage(36), 120 - arrowW / 2 - (getImageWidth(36) << 1) - animFrame2 % 7, arrowY + 2, 0);
        drawImageRotated(g, getImage(36), 120 + arrowW / 2 + 0 + getImageWidth(36) + animFrame2 % 7, arrowY + 2, 0);
        moveCursor(action, 6);
        if (isSelectKey(action)) {
        	switch (menuCursor) {
        		case 0:
        			showScreen(28, false);
        			break;
        		case 1:
        			showScreen(31, false);
        			break;
        		case 2:
        			showScreen(29, false);
        			break;
        		case 3:
        			// The current state is kept so the opened screen can return to it. Entry 4
        			// always returns to state 2.
        			fallbackState = gameState;
        			showScreen(5, true);
        			break;
        		case 4:
        			fallbackState = 2;
        			showScreen(7, true);
        			break;
        		case 5:
        			showScreen(8, true);
        			break;
        		case 6:
        			if (soundOn) {
        				showScreen(43, true);
        			} else {
        				stopMusic();
        				Fighter.shutdown();
        			}
        			break;
        		default:
        			break;
        	}
            
        }
    }

    private byte animFrame2;

    private SpriteNode player2;
    private boolean fireHeld;
    private boolean roundOver;

    private void drawBattleHud(Graphics g) {
        if (gameState == 27) {
            return;
        }
        g.drawImage(getImage(4), 0, 2, 0);
        g.drawImage(getImage(5), 240, 2, 24);
        g.drawImage(getImage(11), 0, 0, 0);
        
        if (kValue > 0) {
        	g.drawImage(getImage(94), 10, 38, 0);
        	if (kValue > 1) {
        		g.drawImage(getImage(94), 18, 38, 0);
        	}
        }
        if (iValue > 0) {
        	g.drawImage(getImage(94), 240 - 10, 38, 24);
        	if (iValue > 1) {
        		g.drawImage(getImage(94), 240 - 18, 38, 24);
        	}
        }
        
        g.drawImage(getImage(19), 40, 30, 0);
        g.drawImage(getImage(20), 148, 30, 0);
        g.drawImage(getImage(13), 0, 320, 36);
        drawImageRotated(g, getImage(13), 240, 320, 40);
        g.drawImage(getImage(9), 121, 1, 17);
        // Bars are clipped to a width proportional to hp, so maxHp must be non-zero. With hp 50 of
        // maxHp 100 the bar is 33 of 66 px.
        g.setClip(32, 10, player2.hp * 66 / player2.maxHp, 320);
        g.drawImage(getImage(12), 32, 10, 0);
        // The opponent bar is pushed right by the share already lost, so it shrinks toward the
        // screen edge instead of toward the centre.
        g.setClip(143 + (player2.opponent.maxHp - player2.opponent.hp) * 66 / player2.opponent.maxHp, 10,
                player2.opponent.hp * 66 / player2.opponent.maxHp, 320);
        drawImageRotated(g, getImage(12), 143, 10, 0);
        if (player2.comboHits > 1) {
            drawDigits(g, "" + player2.comboHits, getImage(8), 5, 45);
            // The suffix is placed after one or two 27-px digits. Only counts below 100 line up.
            g.drawImage(getImage(95), 5 + 27 * (player2.comboHits < 10 ? 1 : 2), 45, 0);
        } else if (player2.opponent.comboHits > 1) {
            drawDigits(g, "" + player2.opponent.comboHits, getImage(8),
                    176 - 27 * (player2.opponent.comboHits < 10 ? 1 : 2), 45);
            g.drawImage(getImage(95), 240, 45, 24);
        }
        if (comboCount3 >= 0) {
            drawDigits(g, "" + comboCount3, getImage(6), comboCount3 < 10 ? 112 : 102, 7);
        }
        // Power and burst run from 0 to 100 and map to 58 and 60 px.
        g.setClip(24, 304, player2.power * 58 / 100, 20);
        g.drawImage(getImage(14), 24, 304, 0);
        if (player2.burstGauge > 0) {
            g.setClip(23, 314, player2.burstGauge * 60 / 100, 320);
            g.drawImage(getImage(15), 23, 314, 0);
            g.setClip(0, 0, 240, 320);
            // The flash image is drawn only on even gauge values, so it blinks as the gauge
            // changes.
            if (player2.burstGauge % 2 == 0) {
                g.drawImage(getImage(87), 0, 320, 36);
            }
        }
        g.setClip(159 + (100 - player2.opponent.power) * 58 / 100, 304, player2.opponent.power * 58 / 100, 20);
        drawImageRotated(g, getImage(14), 159, 304, 0);
        if (player2.opponent.burstGauge > 0) {
            g.setClip(159 + (100 - player2.opponent.burstGauge) * 60 / 100, 314,
                    player2.opponent.burstGauge * 60 / 100, 320);
            drawImageRotated(g, getImage(15), 159 + (100 - player2.opponent.burstGauge) * 60 / 100, 314, 0);
            g.setClip(0, 0, 240, 320);
            if (player2.opponent.burstGauge % 2 == 0) {
                drawImageRotated(g, getImage(87), 240, 320, 40);
            }
        }
        g.setClip(2, 293, 22, 21);
        // Image 121 is a strip of 22-px icons. Shifting it left by 22 * iconFrame inside a 22x21
        // clip shows a single frame.
        g.drawImage(getImage(121), 2 - 22 * player2.iconFrame, 293, 0);
        g.setClip(219, 293, 22, 21);
        g.drawImage(getImage(121), 219 - 22 * player2.opponent.iconFrame, 293, 0);
    }

	private int menuCursor;
	private int keyAction;

	private int action;

	private int hitCount;
	
	private void drawKeySettings(Graphics g) {
		int[] baseX = { 40, 155 };
		int[] baseY = { 170, 170 };
		int[] keyCodes = { 9, 513, 514, 515 };
		String[] skillNames = { "爆气", "必杀一", "必杀二", "必杀三" };
		String[] keyLabels = { "0键", "7键", "8键", "9键" };
		byte[] keyValues = { 0, 7, 8, 9 };
		int targetKeyIndex = 0;
		short scrollY = 205;
		
		g.drawImage(sprites[0], 0, 0, 0);
		
		g.drawImage(sprites[4], 120, 5, 17);
		g.drawImage(sprites[1], 20, 80, 0);
		g.drawImage(sprites[5 + menuCursor], 120, baseY[0] - 30, 17);
		drawImageRotated(g, sprites[1], 240 - 20, 80, 24);
		for (int i = 0; i < (240 / sprites[2].getWidth()) + 1; i++) {
			g.drawImage(sprites[2], i * sprites[2].getWidth(), scrollY, 0);
		}
		
		g.setColor(0xffffff);
		for (int i = 0; i < charNames.length; i++) {
			g.drawString(charNames[i], 120, scrollY + 10 + i * lineHeight, 17);
		}

		// settingsRow steps through picking the skill (0), waiting for a key (1), confirming (2)
		// and done (3). The back key (7) leaves or steps back.
		switch (settingsRow) {
		case 0:
			g.drawImage(sprites[3], baseX[0], baseY[0], 0);
			drawDigits(g, characterSlots[menuCursor] + "", getImage(7), baseX[0] + 15, baseY[0] + 6);
			
			// The cursor wraps over the four skills, 0 to 3, matching keyCodes and sprites 5 to 8.
			if (action == 3 || action == KEY_NUM4) {
				if (menuCursor-- == 0) {
					menuCursor = 3;
				}
				changeSpriteState(this.player2, null, (short)keyCodes[menuCursor]);
			} else if (action == 4 || action == KEY_NUM6) {
				if (++menuCursor == 3 + 1) {
					menuCursor = 0;
				}
				changeSpriteState(this.player2, null, (short)keyCodes[menuCursor]);
			} else if (isSelectKey(action)) {
				settingsRow = 1;
				charNames = wrapText("请选择按键（0,7,8,9 可用）", textFont);
			} else if (action == 7) {
				showScreen(2, false);
			}
			break;
		case 1:
			g.drawImage(sprites[3], baseX[0], baseY[0], 0);
			drawDigits(g, characterSlots[menuCursor] + "", getImage(7), baseX[0] + 15, baseY[0] + 6);
			
			g.drawImage(sprites[9], 120, baseY[1] + 4, 17);
			g.drawImage(sprites[3], baseX[1], baseY[1], 0);
			// Only keys 0, 7, 8 and 9 can be bound. Their index into keyValues is kept in
			// keyMapping for the confirm step.
			if (action == KEY_NUM0 || action == KEY_NUM7 || action == KEY_NUM8 || action == KEY_NUM9) {
				if (action == KEY_NUM0) {
					targetKeyIndex = 0;
				}
				if (action == KEY_NUM7) {
					targetKeyIndex = 1;
				}
				if (action == KEY_NUM8) {
					targetKeyIndex = 2;
				}
				if (action == KEY_NUM9) {
					targetKeyIndex = 3;
				}
				keyMapping = (byte)targetKeyIndex;
				charNames = wrapText("是否将" + skillNames[menuCursor] + "键值设置为" + keyLabels[targetKeyIndex] + "？", textFont);
				settingsRow = 2;
			} else if (action == 7) {
				settingsRow = 0;
				charNames = wrapText("按左右键选择技能，按确定键进入设置", textFont);
			}
			break;
		case 2:
			g.drawImage(sprites[3], baseX[0], baseY[0], 0);
			drawDigits(g, characterSlots[menuCursor] + "", getImage(7), baseX[0] + 15, baseY[0] + 6);
			
			g.drawImage(sprites[9], 120, baseY[1] + 4, 17);
			g.drawImage(sprites[3], baseX[1], baseY[1], 0);
			drawDigits(g, keyValues[keyMapping] + "", getImage(7), baseX[1] + 15, baseY[1] + 6);
			
			if (isSelectKey(action)) {
				// swap the chosen key value with the skill that currently holds it
				byte t = 0;
				// Swap the chosen key value with the slot that holds it now, so each key stays
				// bound once. With slots {0,7,8,9}, skill 1 (value 7) and key 9 chosen: t becomes
				// 3, slot 1 becomes 9 and slot 3 becomes 7, giving {0,9,8,7}. If no slot holds the
				// value, t stays 0 and slot 0 takes t1.
				byte t1 = characterSlots[menuCursor];
				
				for (byte i = 0; i < characterSlots.length; i++) {
					if (characterSlots[i] == keyValues[keyMapping]) {
						t = i;
						break;
					}
				}
				
				for (byte i = 0; i < characterSlots.length; i++) {
					if (characterSlots[i] == t1) {
						characterSlots[i] = keyValues[keyMapping];
						break;
					}
				}
				characterSlots[t] = t1;
				
				settingsRow = 3;
				charNames = wrapText("设置成功！按确定键返回。", textFont);
			} else if (action == 7) {
				settingsRow = 0;
				charNames = wrapText("按左右键选择技能，按确定键进入设置", textFont);
			}
			break;
		case 3:
			if (isSelectKey(action)) {
				settingsRow = 0;
				charNames = wrapText("按左右键选择技能，按确定键进入设置", textFont);
			}
			break;
		default:
			break;
		}

		drawActor(g, player2, 120, 110, (player2.getFlags() & 1) != 0);

		drawSideButtons(g, 3, getImage(1), 320);
	}

	private Image[] sprites;

	private int cursorY;

	private int cursorLimit;

	private static String[] wrapText(String text, Font font) {
		Vector lines = new Vector();
		int startIndex = 0;
		int textLength = text.length();
		
		while (startIndex < textLength) {
			// A newline at the start of a segment yields an empty line. An empty text yields an
			// empty array.
			if (text.charAt(startIndex) == '\n') {
				lines.addElement("");
				startIndex++;
			} else {
				boolean foundNewline = false;
				// Each line takes at least one character, so the loop always advances even if a
				// single character is wider than the limit. A newline is checked before the width,
				// and the whole rest of the text is measured against 235 px (240 - 5).
				for (int scanLength = 1; startIndex + scanLength < textLength; scanLength++) {
					if (text.charAt(startIndex + scanLength) == '\n') {
						lines.addElement(text.substring(startIndex, startIndex + scanLength));
						startIndex = startIndex + scanLength + 1;
						foundNewline = true;
						break;
					}
					if (font.charsWidth(text.toCharArray(), startIndex, scanLength + 1) > 240 - 5) {
						lines.addElement(text.substring(startIndex, startIndex + scanLength));
						startIndex = startIndex + scanLength;
						foundNewline = true;
						break;
					}
				}
				// There is no newline and no overflow before the end, so the remainder is the last
				// line.
				if (!foundNewline) {
					lines.addElement(text.substring(startIndex));
					break;
				}
			}
		}
		
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String)lines.elementAt(i);
		}
		return result;
	}

	public final void setScreen(int screenId) {
		gameState = screenId;
		// Screens 34 and 22 open with the second entry selected, and all others with the first.
		// showScreen applies the same rule.
		if (screenId != 34 && screenId != 22) {
			menuCursor = 0;
		} else {
			menuCursor = 1;
		}
		clearEffect();
		resetCursor();
	}

	private static boolean isActive() {
		if (difficulty != 0) {
			return true;
		}
		return false;
	}

	private void moveCursor(int action2, int limit) {
		if (isEqual(action2, 1) || isEqual(action2, KEY_NUM2)) {
			if (gameState == 24) {
				if (menuCursor < 2) {
					// In states 23 to 25 the cursor moves over eight entries in steps of two,
					// wrapping by six. This branch sends 0 to 6 and 1 to 7, the opposite branch
					// sends 6 to 0 and 7 to 1, and other moves shift by 2. In state 2 neither
					// branch moves the cursor.
					this.menuCursor += 6;
				} else {
					this.menuCursor -= 2;
				}
				// Entries are looked up at menuCursor + 1, so charIdNames needs an entry at one
				// past the highest cursor value. State 24 refreshes cache slots 20 and 33, while
				// states 23 and 25 refresh slots 19 and 32.
				imageCache2[20] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				imageCache2[33] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.roundOver = false;
				return;
			} else if (gameState == 23 || gameState == 25) {
				if (menuCursor < 2) {
					this.menuCursor += 6;
				} else {
					this.menuCursor -= 2;
				}
				imageCache2[19] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				imageCache2[32] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.roundOver = false;
				return;
			} else if (gameState != 2) {
				menuCursor = wrapIndex(menuCursor, limit, -1);
				return;
			}
		} else if (isEqual(action2, 2) || isEqual(action2, KEY_NUM8)) {
			if (gameState == 24) {
				if (menuCursor > 5) {
					this.menuCursor -= 6;
				} else {
					this.menuCursor += 2;
				}
				imageCache2[20] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				imageCache2[33] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.roundOver = false;
				return;
			} else if (gameState == 23 || gameState == 25) {
				if (menuCursor > 5) {
					this.menuCursor -= 6;
				} else {
					this.menuCursor += 2;
				}
				imageCache2[19] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				imageCache2[32] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.roundOver = false;
				return;
			} else if (gameState != 2) {
				menuCursor = wrapIndex(menuCursor, limit, 1);
				return;
			}
		} else if (isUpKey(action2)) {
			if (gameState == 2 || gameState == 22 || gameState == 34) {
				menuCursor = wrapIndex(menuCursor, limit, -1);
			}
			if (gameState == 24) {
				menuCursor = wrapIndex(menuCursor, limit, -1);
				imageCache2[20] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				imageCache2[33] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.roundOver = false;
				return;
			} else if (gameState == 23 || gameState == 25) {
				menuCursor = wrapIndex(menuCursor, limit, -1);
				imageCache2[19] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				imageCache2[32] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.roundOver = false;
				return;
			}
		} else if (isDownKey(action2)) {
			if (gameState == 2 || gameState == 22 || gameState == 34) {
				menuCursor = wrapIndex(menuCursor, limit, 1);
				return;
			}
			if (gameState == 24) {
				menuCursor = wrapIndex(menuCursor, limit, 1);
				imageCache2[20] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				imageCache2[33] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.roundOver = false;
				return;
			} else if (gameState == 23 || gameState == 25) {
				menuCursor = wrapIndex(menuCursor, limit, 1);
				imageCache2[19] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				imageCache2[32] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.roundOver = false;
			}
		}
	}

	private void showScreen(int screenId, boolean paramBoolean) {
		boolean frameType = paramBoolean;
		int targetState = screenId;
		GameCanvas canvas = this;
		currentScene = new DownloadTask(canvas, targetState, targetState, frameType);
		canvas.resetCursor();
		if (targetState != 34 && targetState != 22) {
			canvas.menuCursor = 0;
		} else {
			canvas.menuCursor = 1;
		}
		// Screens 35 to 39 start with cameraY reset to 0.
		if (targetState >= 35 && targetState <= 39) {
			canvas.cameraY = 0;
		}
		canvas.clearEffect();
	}

	private DownloadTask currentScene;

	private void resetCursor() {
		action = 0;
		hitCount = 0;
		keyAction = 0;
	}

	private void clearMessages() {
		charNames = null;
		menuItems = null;
		loopStart = 0;
	}

	private void drawLoadingBar(Graphics g) {
		if (active) {
			// The clamp runs before the increment, so elapsed peaks at 121. The fill is then 121
			// px, which still ends inside the 121-px outline at x 180.
			if (elapsed > 120) {
				elapsed = 120;
			}
			elapsed++;
		}
		// While dirty2 is set, nothing is drawn but elapsed keeps advancing.
		if (dirty2) {
			return;
		}
		fillBackground(g, 0);
		drawSelectBox(g, 59, 304, 121, 4, 8215130, false);
		// The fill width is proportional to elapsed. At 60 it is 60 px.
		drawSelectBox(g, 60, 305, 120 * elapsed / 120, 3, 11042430, true);
	}
}
