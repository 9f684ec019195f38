import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
	private static int classAlpha = 117;
	private static int classRed = 24;
	private static int classGreen = 24;
	private static int classBlue = 100;
	/**
	 * Packs alpha, red, green and blue into one ARGB int, alpha 117 in the top byte.
	 */
	private static int defaultColor = (classAlpha << 24) + (classRed << 16) + (classGreen << 8) + classBlue;
	private boolean paused;
	private byte mode;
	private String message2;
	private String pendingText;
	private String statusText;
	private boolean musicOn;
	private boolean soundOn;
	private int frameCounter;
	private int frameCount;
	private RecordStore saveStore;
	private int frameCount2 = 0;
	private SaveSlot player;
	private SaveSlot buttonThree;
	private boolean fireHeld;
	private String lastTag = "null";
	private static byte gameMode;
	private String charName;
	private String charAlias;
	private byte sceneId;
	private static byte difficulty;
	private boolean dirty;
	private int comboCount3;
	private static int gameState;
	public String title = null;
	private SpriteNode player2;
	private int attackCooldown;
	private ObjectList layers;
	public int selectedIndex;
	public boolean dirty2;
	public int selectedIndex2 = -1;
	private static int borderMargin;
	private static int defaultY;
	public static int cameraX;
	private static int cameraY2;
	private static int mapPixelWidth;
	private static int mapHeight;
	private short[][] collisionGrid;
	private int collisionTileW;
	private int collisionTileH;
	private static int comboCount2;
	private int attackStep;
	private int cursorY;
	private int cursorLimit;
	private SpriteNode focusFighter;
	private boolean busy;
	private byte cameraVelocityY;
	private boolean audioReady;
	private static byte charId;
	private static byte enemyId;
	private short bonusPoints2;
	private byte aiState;
	private byte aiPhase;
	private boolean menuBusy;
	private int busyTimer;
	private Image[] sprites;
	private boolean showTitleBar;
	private boolean drawn;
	private boolean showScore;
	private boolean showNetwork;
	private boolean showSound;
	private boolean showLogo;
	private byte[] characterSlots;
	private int animTick;
	private short animFrame3;
	private byte bobDir;
	private short bobOffset;
	private byte dropDir;
	public static int pauseTicks;
	private boolean attackPending;
	private int animTick2;
	private int kValue;
	private int iValue;
	private static String[] charIdNames;
	private static String[] imageNames;
	private static Object[] imageCache;
	private boolean blocked;
	private byte roundCount;
	private boolean[] comboFlags;
	private byte difficulty2;
	private int aiCount;

	private void loadStage(String stage) {
		releaseAllResources();
		removeTriggerById(-1);
		aiCount = 0;
		// A busy menu also drops fighter -2 and clears player2, so the null branch below creates a
		// fresh fighter 0.
		if (menuBusy) {
			removeFighter(-2);
			player2 = null;
			menuBusy = false;
		} else {
			removeFighter(-1);
		}
		audioReady = false;
		collisionGrid = null;
		focusFighter = null;
		comboCount2 = 0;
		attackStep = 0;
		cursorY = 0;
		cursorLimit = 0;
		cameraVelocityY = 0;
		cameraX = 0;
		cameraY2 = 0;
		busy = false;
		title = null;
		resetCursor();
		resetIdleTimer();
		clearEffect();
		bonusPoints2 = 0;
		aiState = 0;
		aiPhase = 0;
		dirty = false;
		System.gc();
		// The map file is named after charAlias, not after the stage argument.
		String stageName = charAlias;
		iValue = 0;
		kValue = 0;
		difficulty = 0;
		attackCooldown = 0;
		DataInputStream in;
		if (player2 == null) {
			wrapTextAt(1, 10, "玩家");
			player2 = getFighter(0);
		} else {
			loadResources(player2.indices);
			if (charId == 6) {
				int[] indexs = {61,63};
				loadResources(indexs);
				player2.createBottomLayer(indexs, spriteDataFor(indexs));
			} else if (charId == 2) {
				int[] indexs = new int[2];
				indexs[0] = 51;
				indexs[1] = 105;
				loadResources(indexs);
				player2.createBottomLayer(indexs, spriteDataFor(indexs));
			} else if (charId == 1) {
				int[] indexs = new int[2];
				indexs[0] = 65;
				indexs[1] = 106;
				loadResources(indexs);
				player2.createBottomLayer(indexs, spriteDataFor(indexs));
			} else if (charId == 4) {
				int[] indexs = new int[2];
				indexs[0] = 68;
				indexs[1] = 107;
				loadResources(indexs);
				player2.createBottomLayer(indexs, spriteDataFor(indexs));
			} else if (charId == 3) {
				int[] indexs = new int[2];
				indexs[0] = 71;
				indexs[1] = 108;
				loadResources(indexs);
				player2.createBottomLayer(indexs, spriteDataFor(indexs));
			} else if (charId == 5) {
				int[] indexs = new int[2];
				indexs[0] = 74;
				indexs[1] = 109;
				loadResources(indexs);
				player2.createBottomLayer(indexs, spriteDataFor(indexs));
			} else if (charId == 8) {
				int[] indexs = new int[2];
				indexs[0] = 77;
				indexs[1] = 110;
				loadResources(indexs);
				player2.createBottomLayer(indexs, spriteDataFor(indexs));
			}
		}
		new StringBuffer().append("player==null=").append(player2 == null).toString();
		// Same rule as in resetRound: paused or difficulty2 of 0 gives loopStart 3 and frameDelay
		// 99.
		if (paused || difficulty2 == 0) {
			player2.loopStart = 3;
			player2.frameDelay = 99;
		}
		// Any read error ends parsing silently; grids keep whatever was read so far and the stage
		// still loads.
		try {
			in = openResource(new StringBuffer().append(stageName).append(".dat").toString());
			busyTimer = in.readUnsignedByte();
			new StringBuffer().append("layer = ").append(stageName).append("=").append(busyTimer).toString();
			int rows = in.readUnsignedShort();
			int cols = in.readUnsignedShort();
			new StringBuffer().append("rowVal= ").append(stageName).append("=").append(rows).append(" colVal =")
					.append(cols).toString();
			borderMargin = in.readUnsignedByte();
			defaultY = in.readUnsignedByte();
			// Pixel size of the map is tile count times tile size, e.g. 30 cols of 16 pixel tiles
			// give 480.
			mapPixelWidth = cols * borderMargin;
			mapHeight = rows * defaultY;
			int c;
			layers = new ObjectList(busyTimer);
			// Every map layer except the last gets a rows by cols grid, so a file declaring 3
			// layers fills two grids here.
			for (int k = 0; k < busyTimer - 1; k++) {
				layers.add(new short[rows][cols]);
			}
			for (int r = 0; r < rows; r++) {
				for (c = 0; c < cols; c++) {
					((short[][]) layers.get(0))[r][c] = in.readShort();
				}
			}
			// Layers after the first each carry their own rows, cols and tile sizes (two shorts,
			// two bytes); those 6 bytes are read and dropped, so every layer takes the size of the
			// first.
			if (busyTimer > 2) {
				for (int i = 1; i < busyTimer - 1; i++) {
					// 跳过该层的尺寸信息
					in.readUnsignedShort();
					in.readUnsignedShort();
					in.readUnsignedByte();
					in.readUnsignedByte();
					for (int r = 0; r < rows; r++) {
						for (c = 0; c < cols; c++) {
							((short[][]) layers.get(i))[r][c] = in.readShort();
						}
					}
				}
			}
			int mapCollision = in.readUnsignedShort();
			if (mapCollision != -1) {
				int collisionMaptw = in.readUnsignedShort();
				collisionTileW = in.readUnsignedByte();
				collisionTileH = in.readUnsignedByte();
				collisionGrid = new short[mapCollision][collisionMaptw];
				for (int r = 0; r < mapCollision; r++) {
					for (c = 0; c < collisionMaptw; c++) {
						// Collision cells are stored one signed byte each and widened to short, so
						// values run from -128 to 127.
						collisionGrid[r][c] = (short) in.readByte();
					}
				}
			}
			closeStream(in);
		} catch (Exception e) {
		}
		// Stages "tea" and "key" skip background sprites and scrolling; only "tea" loads the name
		// and portrait images.
		if (stage.compareTo("tea") == 0 || stage.compareTo("key") == 0) {
			if (stage.compareTo("tea") == 0) {
				imageCache[19] = createImageFromResource(
						new StringBuffer().append("u_n_").append(charName).append(".png").toString());
				imageCache[20] = createImageFromResource(
						new StringBuffer().append("u_n_").append(charAlias).append(".png").toString());
				imageNames[5] = new StringBuffer().append("u_h_").append(charAlias).append(".png").toString();
				imageNames[4] = new StringBuffer().append("u_h_").append(charName).append(".png").toString();
			}
		} else {
			sprites = null;
			int i;
			if (charAlias.compareTo("kyo") == 0) {
				// Array sizes here bound the sprite indices used per scene in drawStageBackground,
				// e.g. scene 3 reads sprites[8] and needs 9 images.
				sprites = new Image[9];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				sceneId = 0;
			} else if (charAlias.compareTo("terry") == 0) {
				sprites = new Image[7];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				sceneId = 1;
			} else if (charAlias.compareTo("athean") == 0) {
				sprites = new Image[6];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				sceneId = 2;
			} else if (charAlias.compareTo("kim") == 0) {
				sprites = new Image[9];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				sceneId = 3;
			} else if (charAlias.compareTo("leona") == 0) {
				sprites = new Image[2];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				sceneId = 4;
			} else if (charAlias.compareTo("ryo") == 0) {
				sprites = new Image[6];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				sceneId = 5;
			} else if (charAlias.compareTo("iori") == 0) {
				sprites = new Image[4];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				sceneId = 6;
			} else if (charAlias.compareTo("gis") == 0) {
				sprites = new Image[4];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				sceneId = 7;
			}
			animTick = 0;
			animFrame3 = 0;
			bobDir = 0;
			bobOffset = 0;
			dropDir = 0;
			loadResources(new int[] { 6, 3, 8, 9, 11, 12, 13, 14, 15, 87, 93, 94, 95 });
			imageCache[19] = createImageFromResource(
					new StringBuffer().append("u_n_").append(charName).append(".png").toString());
			imageCache[20] = createImageFromResource(
					new StringBuffer().append("u_n_").append(charAlias).append(".png").toString());
			imageNames[5] = new StringBuffer().append("u_h_").append(charAlias).append(".png").toString();
			imageNames[4] = new StringBuffer().append("u_h_").append(charName).append(".png").toString();
			if (gameMode == 0) {
				preloadResource(98);
				preloadResource(99);
				preloadResource(100);
				imageNames[10] = new StringBuffer().append("fd_").append(charName).append(".png").toString();
				imageNames[28] = new StringBuffer().append("fd_").append(charAlias).append(".png").toString();
			}
			setScrollTarget(0, 0, 0, 0, true);
		}
		// Positions are published only after the camera has been placed.
		declareVariable("px", String.valueOf(player2.baseX));
		declareVariable("pz", String.valueOf(player2.gridX));
		declareVariable("mx", String.valueOf(cameraX));
		declareVariable("mz", String.valueOf(cameraY2));
	}

	private void saveGame() {
		String dbName = "fighter98";
		try {
			RecordStore.deleteRecordStore(dbName);
		} catch (RecordStoreException e) {
			System.out.println("delete RMS rms1 failure");
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream ds;
			(ds = new DataOutputStream(bytes)).writeBoolean(paused);
			ds.writeByte(mode);
			ds.writeBoolean(showTitleBar);
			ds.writeBoolean(drawn);
			ds.writeBoolean(showScore);
			ds.writeBoolean(showNetwork);
			ds.writeBoolean(showSound);
			ds.writeBoolean(showLogo);
			for (byte index = 0; index < characterSlots.length; index++)
				ds.writeByte(characterSlots[index]);

			// The store was deleted just above, so it is normally empty here and the record is
			// added fresh, with its new id kept in frameCount2.
			saveStore = RecordStore.openRecordStore(dbName, true);
			byte savestr[] = bytes.toByteArray();
			if (saveStore.getNumRecords() == 0) {
				frameCount2 = saveStore.addRecord(savestr, 0, savestr.length);
			} else {
				saveStore.setRecord(frameCount2, savestr, 0, savestr.length);
			}
			saveStore.closeRecordStore();
			ds.close();
			bytes.close();
			return;
		} catch (Exception e) {
			try {
				saveStore.closeRecordStore();
			} catch (Exception e1) {
			}
		}
		System.out.println("DataSave() exception");
		return;
	}

	private void loadGame() {
		String dbName = "fighter98";
		byte default_byte[] = new byte[4];
		for (byte counter = 0; counter < default_byte.length; counter++)
			default_byte[counter] = 0;
		try {
			saveStore = RecordStore.openRecordStore(dbName, true);
			// The newest record is taken to be the one just before the next free id.
			frameCount2 = saveStore.getNextRecordID();
			if (frameCount2 > 0)
				frameCount2--;
			if (saveStore.getNumRecords() == 0) {
				// A fresh store gets a 4 byte all-zero record.
				frameCount2 = saveStore.addRecord(default_byte, 0, default_byte.length);
			} else {
				byte aBlob[] = saveStore.getRecord(frameCount2);
				ByteArrayInputStream ins = new ByteArrayInputStream(aBlob);
				DataInputStream persistent = new DataInputStream(ins);
				paused = persistent.readBoolean();
				mode = persistent.readByte();
				showTitleBar = persistent.readBoolean();
				drawn = persistent.readBoolean();
				showScore = persistent.readBoolean();
				showNetwork = persistent.readBoolean();
				showSound = persistent.readBoolean();
				showLogo = persistent.readBoolean();
				for (byte index = 0; index < characterSlots.length; index++)
					characterSlots[index] = persistent.readByte();

				persistent.close();
				ins.close();
			}
			saveStore.closeRecordStore();
			return;
		} catch (Exception e) {
			try {
				saveStore.closeRecordStore();
			} catch (Exception e1) {
			}
		}
		System.out.println("DataLoad() exception");
		return;
	}

	private void applyUnlock(int unlock) {
		switch (unlock) {
		// -1 sets mode to 1; 2 to 7 each turn on one flag for good.
		case -1:
			mode = 1;
			break;
		case 2:
			showTitleBar = true;
			break;
		case 3:
			drawn = true;
			break;
		case 4:
			showScore = true;
			break;
		case 5:
			showNetwork = true;
			break;
		case 6:
			showSound = true;
			break;
		case 7:
			showLogo = true;
			break;
		}
		// Every call saves, even for a value that changes nothing.
		saveGame();
	}

	private void resetRound() {
		player2.frameIndex = player2.speedNum;
		player2.partner.frameIndex = player2.partner.speedNum;
		player2.partner.kind = (byte) 0;
		player2.kind = (byte) 0;
		player2.partner.frameDelay = 0;
		player2.frameDelay = 0;
		player2.partner.loopStart = (byte) 0;
		player2.loopStart = (byte) 0;
		player2.loopEnd = (byte) 0;
		// With difficulty2 at 0 or while paused, loopStart starts at 3 and performMove never
		// lowers it, so moves using it never run out.
		if (difficulty2 == 0 || paused) {
			player2.loopStart = 3;
			player2.frameDelay = 99;
		} else {
			player2.loopStart = 0;
			player2.frameDelay = 0;
		}
		setPosition(player2, 7, 18);
		setPosition(player2.partner, 17, 18);
		player2.setFlags(2);
		player2.partner.setFlags(1);
		// Each round starts with the two fighters at columns 7 and 17 and the camera at x 80.
		cameraX = 80;
		changeSpriteState(player2, null, (short) 0);
		changeSpriteState(player2.partner, null, (short) 0);
		fireHeld = false;
		blocked = false;
		attackPending = false;
		animTick2 = 0;
		comboCount3 = 99;
		++roundCount;
	}

	private static byte getStageCode() {
		switch (charId) {
		// Characters 1 and 2 share stage code 2; any id above 7, such as 8, gives -1.
		case 1:
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		case 6:
			return 6;
		case 7:
			return 7;
		default:
			return -1;
		}
	}

	private void setCharacters(String nameId, String gfxId) {
		charName = nameId;
		charAlias = gfxId;
		byte byte1 = 0;
		// The search starts at 1, so a name that matches only entry 0, or none, leaves enemyId at
		// 0.
		for (byte i = 1; i < charIdNames.length; i++)
			if (charAlias.compareTo(charIdNames[i]) == 0) {
				byte1 = i;
				break;
			}
		enemyId = byte1;
		setVariable("enemyID", String.valueOf(enemyId));
	}

	/**
	 * Returns the first slot holding the value, or -1 if none does.
	 */
	private byte indexOfCharacter(byte value) {
		for (byte i = 0; i < characterSlots.length; i++)
			if (characterSlots[i] == value)
				return i;
		return -1;
	}

	private void performMove(SpriteNode sprite, byte type) {
		switch (type) {
		case 0:
			// Move 0 needs loopStart above 0 and no loopEnd left; it then sets loopEnd to 100,
			// which blocks a repeat while it is above 0.
			if (sprite.loopEnd > 0 || sprite.loopStart <= 0) {
				break;
			}
			sprite.loopEnd = (byte) 100;
			if (!paused && difficulty2 != 0) {
				sprite.loopStart--;
			}
			changeSpriteState(sprite, null, (short) 9);
			startEffect(1, 1);
			break;
		case 1:
			if (sprite.loopStart > 0) {
				if (!paused && difficulty2 != 0) {
					sprite.loopStart--;
				}
				changeSpriteState(sprite, null, (short) 513);
				resetOverlay(sprite);
				comboFlags[0] = true;
			}
			break;
		case 2:
			if (sprite.loopStart > 0) {
				if (!paused && difficulty2 != 0) {
					sprite.loopStart--;
				}
				comboFlags[1] = true;
				changeSpriteState(sprite, null, (short) 516);
				resetOverlay(sprite);
			}
			break;
		case 3:
			if (sprite.loopStart > 0) {
				if (!paused && difficulty2 != 0) {
					sprite.loopStart--;
				}
				comboFlags[2] = true;
				changeSpriteState(sprite, null, (short) 520);
				resetOverlay(sprite);
			}
			break;
		}
	}

	private void drawStageBackground(Graphics g) {
		// Stage decorations are drawn only in game state 3.
		if (gameState != 3) {
			return;
		}
		switch (sceneId) {
		case 0:
			g.drawImage(sprites[5], 202 - cameraX, 267 - cameraY2, 0);

			// 横向循环滚动
			int t_tmpX = 252 - cameraY2;
			// Two copies 239 pixels apart scroll 2 pixels a frame; wrapping once one copy is fully
			// off to the left keeps the strip seamless.
			g.drawImage(sprites[6], animTick, t_tmpX, 0);
			g.drawImage(sprites[6], animTick + 239, t_tmpX, 0);

			animTick -= 2;
			if (animTick < -239) {
				animTick = 0;
			}

			g.drawImage(sprites[7], mapPixelWidth - cameraX, 45 - cameraY2 + animFrame3, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(sprites[8], mapPixelWidth - cameraX, 124 - cameraY2 + bobOffset, Graphics.TOP | Graphics.RIGHT);

			// 上下往返移动
			if (bobDir == 0) {
				// animFrame3 climbs to 61 then falls to -1 before turning, so the sprite moves
				// about 62 pixels up and down.
				animFrame3 += 1;
				if (animFrame3 > 60) {
					bobDir = 1;
				}
			} else {
				animFrame3 -= 1;
				if (animFrame3 < 0) {
					bobDir = 0;
				}
			}

			if (dropDir == 0) {
				// bobOffset sinks from 0 to -81, then rises back to 1 before turning.
				bobOffset -= 1;
				if (bobOffset < -80) {
					dropDir = 1;
				}
			} else {
				bobOffset += 1;
				if (bobOffset > 0) {
					dropDir = 0;
				}
			}

			break;

		case 1:
			g.drawImage(sprites[5], 0 - cameraX, 241 - cameraY2, 0);
			g.drawImage(sprites[6], 219 - cameraX, 274 - cameraY2, 0);
			break;

		case 2:
			g.drawImage(sprites[3], 0 - cameraX, 290 - cameraY2, 0);

			int t_PartOneTwo = 7 - cameraX;
			// The clip shows one 45 pixel frame of a two frame strip; the first frame is drawn on
			// every third tick of animTick2, the second otherwise.
			g.setClip(t_PartOneTwo, 256, 45, 64);
			if (animTick2 % 3 == 0) {
				g.drawImage(sprites[4], t_PartOneTwo, 256, 0);
			} else {
				g.drawImage(sprites[4], t_PartOneTwo - 45, 256, 0);
			}

			t_PartOneTwo = mapPixelWidth - 40 - cameraX;
			g.setClip(t_PartOneTwo, 259, 36, 61);
			if (animTick2 % 3 == 0) {
				g.drawImage(sprites[5], t_PartOneTwo, 259, 0);
			} else {
				g.drawImage(sprites[5], t_PartOneTwo - 36, 259, 0);
			}

			// Restores the full 240 by 320 clip so later drawing is not cut to the last frame box.
			g.setClip(0, 0, 240, 320);
			break;

		case 3:
			// The vertical offset steps 61, 60, 59, 60 as animFrame3 passes 5, 10 and 15.
			if (animFrame3 < 5) {
				g.drawImage(sprites[8], 0 - cameraX, 182 - cameraY2 + 61, 0);
				drawImageRotated(g, sprites[8], mapPixelWidth - cameraX, 182 - cameraY2 + 61, Graphics.TOP | Graphics.RIGHT);
			} else if (animFrame3 < 10) {
				g.drawImage(sprites[8], 0 - cameraX, 182 - cameraY2 + 60, 0);
				drawImageRotated(g, sprites[8], mapPixelWidth - cameraX, 182 - cameraY2 + 60, Graphics.TOP | Graphics.RIGHT);
			} else if (animFrame3 < 15) {
				g.drawImage(sprites[8], 0 - cameraX, 182 - cameraY2 + 59, 0);
				drawImageRotated(g, sprites[8], mapPixelWidth - cameraX, 182 - cameraY2 + 59, Graphics.TOP | Graphics.RIGHT);
			} else {
				g.drawImage(sprites[8], 0 - cameraX, 182 - cameraY2 + 60, 0);
				drawImageRotated(g, sprites[8], mapPixelWidth - cameraX, 182 - cameraY2 + 60, Graphics.TOP | Graphics.RIGHT);
			}
			break;

		case 4:
		case 5:
		case 6:
		default:
			break;

		case 7:
			g.drawImage(sprites[2], 30 - cameraX, 278 - cameraY2, 0);
			g.drawImage(sprites[3], 220 - cameraX, 290 - cameraY2, 0);
			break;

		case 66:
			break;
		}
	}

}
