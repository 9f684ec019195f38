import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A full-screen game canvas. Its drawing code clips to fixed 240x320 bounds rather than asking the
 * canvas for its size.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable
{
    private byte phase;

    /**
     * These components are combined into packedColor only once, at class initialisation.
     * 117/24/24/100 pack to 0x75181864, and changing a component later does not update the packed
     * value.
     */
    private static int alpha = 117;
    private static int red = 24;
    private static int green = 24;
    private static int blue = 100;
    // ARGB overlay colour used behind dialogs
    private static int packedColor = (alpha << 24) + (red << 16) + (green << 8) + blue;

    private boolean drawSwitch;
    private byte mode;
    private String message2;
    private String pendingText;
    private String statusText;
    private boolean musicOn;
    private boolean soundOn;
    private int frameCounter;
    private int scrollY;
    private int frameCount;
    private Image spriteSheet;
    private RecordStore saveStore;
    private int frameCount2 = 0;
    private int cursorIndex;
    private boolean gameOver;
    private boolean abortRequested;
    private SaveSlot player;
    private SaveSlot buttonTwo;
    private SaveSlot buttonThree;
    private SaveSlot boss;
    private SaveSlot angerButton;
    private int hitRange;
    private int accel;
    private int cameraY;
    private boolean fireHeld;
    private Image[] images;
    /**
     * This holds the four-letter text "null", not a null reference, and case 22 resets it to the
     * same text.
     */
    private String lastTag = "null";
    private boolean flagsCount;
    private boolean hasBattle;
    private int counter;
    /**
     * This default is always overwritten by the constructor, which sets 35, 70 or 0.
     */
    private static byte rangeCap = 40;
    private int loopStart;
    private String[] charNames;
    private String[] menuItems;
    private String storyName;
    private SpriteNode activeUnit;
    private SpriteNode lastSprite;
    private Image cgPreview;
    private byte keyMapping = 0;
    private static byte gameMode;
    private String charName;
    private String charAlias;
    private byte sceneId;
    private static byte difficulty;
    private static long targetFps;
    private static Font textFont;
    private static int lineHeight;
    private int menuCursor;
    private int hoverIndex;
    private int animFrame;
    private int keyAction;
    private int state1;
    private boolean dirty;
    private int hitCount;
    private int lastKey;
    private int comboCount3;
    private static int gameState;
    private static int previousScene;
    private static int fallbackState;
    private static int lastKey2;
    private byte animFrame2;
    public String title = null;
    private SpriteNode player2;
    private int attackCooldown;
    private boolean roundOver;
    private ObjectList layers;
    public int selectedIndex;
    public boolean active;
    public boolean ready;
    public int selectedIndex2 = -1;
    private DownloadTask currentScene;
    private byte comboCount;
    private int comboKey;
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
    /**
     * Half of the 240 px screen width.
     */
    private int halfWidth = 120;
    private static int cameraOffsetY;
    private byte drawPhase;
    private boolean audioReady;
    private int lastFrameMs;
    private int columns = 2;
    private String dialogKind;
    private ObjectList characterList;
    private boolean dialogVisible;
    /**
     * 16777215 is 0xFFFFFF, plain white.
     */
    private int textColor = 16777215;
    private int screenWidth = 240;
    private ObjectList actors = new ObjectList();
    private int fighterCount = 0;
    private static byte[] characterOrder;
    private static byte charId;
    private static byte enemyId;
    private static String resourcePath;
    private byte dirX;
    private byte pushX;
    private byte pushY;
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
    private byte sequencePos;
    private boolean alternateSkin;
    private byte[] characterSlots;
    private byte settingsRow;
    private int animTick;
    private short animFrame3;
    private byte bobDir;
    private short bobOffset;
    private byte dropDir;
    private ObjectList effectBox;
    public static int scriptState;
    private static int branchIndex;
    /**
     * These are static, so all instances share them. Case 2 clears the script list and the image
     * cache together.
     */
    private static ObjectList currentScript;
    private static Hashtable imageCache;
    private static ObjectList fontBox;
    private int pauseTicks;
    private boolean isPaused;
    private boolean fastForward;
    private int challengeLevel;
    private ObjectList drawBox;
    private int bonusPoints;
    private static Random random;
    private static String[] bgmFiles;
    private int audioMode;
    private Player bgmPlayer;
    private VolumeControl volumeControl;
    private int volumeLevel;
    private int cursorCol;
    private boolean attackPending;
    private int animTick2;
    private int kValue;
    private int iValue;
    private int frameTicks;
    private int lineSpacing;
    private String lastMessage;
    private String[] characterNames;
    private String[] cgTitles;
    private static String[] charIdNames;
    private static String[] imageNames;
    private static Object[] imageCache2;
    private boolean blocked;
    private byte roundCount;
    private boolean[] comboFlags;
    private boolean[] hitFlagsTwo;
    private int flashCounter;
    private boolean keyUp;
    private boolean downHeld;
    private boolean countingDown;
    private boolean leftHeld;
    private boolean pauseRequested;
    private int animTicks;
    private byte difficulty2;
    private boolean fireToggle;
    private boolean forceRedraw;
    private int gridSize;
    private int aiCount;

    static {
        byte[] keyIndex = {'2', '8', '4', '6', '5', '1', '3', '0'};
        targetFps = 50L;
        // 0, 0 and 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL. lineHeight below is taken
        // from this font, so dialog spacing follows it.
        textFont = Font.getFont(0, 0, 8);
        textFont.stringWidth("中");
        lineHeight = textFont.getHeight();
        // gameState has no initializer, so at this point it is 0 and previousScene starts at 0.
        previousScene = gameState;
        lastKey2 = -1;
        borderMargin = 16;
        defaultY = 16;
        comboCount2 = 120;
        // 320 - (16 << 1) = 288, the screen height less a defaultY margin at top and bottom.
        cameraOffsetY = 320 - (defaultY << 1);
        resourcePath = "/pack/resource0.pak";
        currentScript = new ObjectList();
        imageCache = new Hashtable<>();
        fontBox = new ObjectList();
        random = new Random(System.currentTimeMillis());
        bgmFiles = new String[]{"m_cg.mid", "m_title.mid", "m_sel.mid", "m_athean.mid", "m_iori.mid", "m_gis.mid"};
        charIdNames = new String[]{"null", "kyo", "terry", "athean", "kim", "leona", "ryo", "iori", "gis"};
        // Entry 4 is built once, at class load, from charId while it is still 0, so it is
        // "u_h_null.png". Later changes to charId do not rename it. charIdNames must be assigned
        // before this array.
        imageNames = new String[]{
                "net.png",
                "sign.png",
                "sp.png",
                "num.png",
                "u_h_" + charIdNames[charId] + ".png",
                "u_h_terry.png",
                "u_nft.png",
                "u_nfs.png",
                "u_nfc.png",
                "u_bft.png",
                "",
                "t1.png",
                "u_b.png",
                "u_bfn.png",
                "u_fn.png",
                "u_ft.png",
                "vs.ani",
                "light.png",
                "light.ani",
                "u_n_kyo.png",
                "u_n_kyo.png",
                "u_bg.png",
                "u_mode_frame.png",
                "u_ailevel_sel.png",
                "modesel_up.ani",
                "ailevel_sel.ani",
                "u_sel.png",
                "menuback.png",
                "u_modet_n.png",
                "u_faceall.png",
                "psel_up.ani",
                "psel_down.ani",
                "f_kyo.png",
                "f_kyo.png",
                "cover.png",
                "c_menu.png",
                "c_arr.png",
                "cg_face1.png",
                "cg_face1_up.ani",
                "cg_face1_down.ani",
                "cg_face2.png",
                "cg_face2_up.ani",
                "cg_face2_down.ani",
                "over.png",
                "u_s_athean.png",
                "u_s_kim.png",
                "u_s_leona.png",
                "u_s_ryo.png",
                "u_s_iori.png",
                "u_s_gis.png",
                "terry.png",
                "terry_skill.png",
                "bq.png",
                "terry.ani",
                "bigslash.png",
                "bs.ani",
                "terry.pnc",
                "iori.png",
                "iori_skill.png",
                "iori.ani",
                "ryo.png",
                "ryo_skill.png",
                "ryo.ani",
                "ryo_tagger.ani",
                "kyo.png",
                "kyo_skill.png",
                "kyo.ani",
                "kim.png",
                "kim_skill.png",
                "kim.ani",
                "athean.png",
                "athean_skill.png",
                "athean.ani",
                "leona.png",
                "leona_skill.png",
                "leona.ani",
                "gis.png",
                "gis_skill.png",
                "gis.ani",
                "vs.png",
                "iori.pnc",
                "ryo.pnc",
                "kyo.pnc",
                "kim.pnc",
                "athean.pnc",
                "leona.pnc",
                "gis.pnc",
                "u_anger.png",
                "cg_down.png",
                "huihe.png",
                "huihe.ani",
                "end.png",
                "end.ani",
                "u_winpointf.png",
                "u_winpoint.png",
                "hit.png",
                "ui_gmenu.png",
                "ui_gmenu_h.png",
                "dilf0.png",
                "dilf1.png",
                "dilf2.png",
                "cg_up.png",
                "cg_up.ani",
                "perfect.png",
                "cg_down.ani",
                "terry_tagger.ani",
                "kyo_tagger.ani",
                "kim_tagger.ani",
                "athean_tager.ani",
                "leona_tager.ani",
                "gis_tagger.ani",
                "terry-key.ani",
                "key_bg.png",
                "mode_title.png",
                "u_modes_y.png",
                "u_modes_n.png",
                "u_modef_y.png",
                "u_modef_n.png",
                "u_modet_y.png",
                "u_modet_n.png",
                "u_modebg.png",
                "u_nfstar.png",
                "u_detail.png",
                "music_1.png",
                "music_2.png"
        };
        // One slot per image name, so the two arrays stay index-aligned. Adding or removing a name
        // shifts every index after it.
        imageCache2 = new Object[imageNames.length];
    }

    public GameCanvas() {
        byte[] steps = {-4, 4, -2, 2, -1, 1};
        pushX = -1;
        pushY = 0;
        bonusPoints2 = 0;
        aiState = 0;
        characterSlots = new byte[]{0, 7, 8, 9};
        effectBox = new ObjectList();
        drawBox = new ObjectList();
        audioMode = 0;
        cursorCol = 0;
        lineSpacing = 40;
        lastMessage = null;
        comboFlags = new boolean[3];
        hitFlagsTwo = new boolean[3];
        difficulty2 = 0;
        gridSize = 4;

        // The layout uses fixed 240x320 coordinates, so it needs the whole screen without a title
        // or soft-key bar.
        setFullScreenMode(true);

        GameConfig base = new GameConfig("/qy", "n73");
        String s = base.getStatusText();
        statusText = s;
        musicOn = base.isMusicOn();
        soundOn = base.isSoundOn();
        gameOver = base.isGameOver();
        cursorIndex = base.getCursorIndex();

        message2 = base.getMessage2();
        pendingText = base.getPendingText();

        frameCount = base.getFrameCount();
        frameCounter = base.getFrameCounter();
        scrollY = base.getScrollY();

        // The flag is set only when the code is exactly "1". Any other text leaves it false.
        abortRequested = base.getFlagCode().compareTo("1") == 0;

        // Only 1 and 2 choose a cap, 35 and 70. Every other cursorIndex, including 0 and
        // negatives, gives 0. This always replaces the static default of 40 when an instance is
        // built.
        if (cursorIndex != 0) {
            if (cursorIndex == 1) {
                rangeCap = 35;
            } else if (cursorIndex == 2) {
                rangeCap = 70;
            } else {
                rangeCap = 0;
            }
        } else {
            rangeCap = 0;
        }

        loadGame();
        // With music off, mode is set to 2. Otherwise it keeps whatever loadGame left in it.
        if (!musicOn) mode = 2;
        if (base.getFrameCount() == 0) {
            // Integer division, so a frameCounter of 0 throws ArithmeticException. The cast keeps
            // only the low byte of the result.
            player = new SaveSlot("fighter_start",
                    (byte) (scrollY / frameCounter),
                    (byte) 35,
                    GameConfig.wrapText(GameConfig.loadText("yichaTip.txt"), 230, textFont, 'n'));
            GameConfig.clearCache();
        } else {
            player = new SaveSlot(
                    "TieQ_start",
                    (byte) (scrollY / frameCounter),
                    (byte) 35,
                    GameConfig.wrapText(base.getLabel(0), 230, textFont, 'n'));
        }
        // 2 / frameCounter gives 2 for a counter of 1, 1 for 2, and 0 for anything above 2. A
        // counter of 0 throws.
        buttonTwo = new SaveSlot(
                "TieQ_jqmode",
                (byte) (2 / frameCounter),
                (byte) 36,
                GameConfig.wrapText(base.getLabel(1), 230, textFont, 'n'));
        buttonThree = new SaveSlot(
                "TieQ_person",
                (byte) (2 / frameCounter),
                (byte) 37,
                GameConfig.wrapText(base.getLabel(2), 230, textFont, 'n'));
        boss = new SaveSlot(
                "TieQ_noenemy",
                (byte) (2 / frameCounter),
                (byte) 38,
                GameConfig.wrapText(base.getLabel(3), 230, textFont, 'n'));
        angerButton = new SaveSlot(
                "TieQ_anger",
                (byte) (2 / frameCounter),
                (byte) 39,
                GameConfig.wrapText(base.getLabel(4), 230, textFont, 'n'));

        player.loadCount();
        buttonTwo.loadCount();
        angerButton.loadCount();
        buttonThree.loadCount();

        drawn = true;
        showTitleBar = true;
        showScore = true;
        showNetwork = true;
        showSound = true;
        showLogo = true;

        // If the image is missing, the exception is swallowed and spriteSheet stays null, so
        // drawing code has to cope with null.
        try {
            spriteSheet = Image.createImage("/net.png");
        } catch (Exception e) {
        }

        loadMusic(0);

        characterNames = readLines("lang.txt");

        declareVariable("自动触发", String.valueOf(0));
        declareVariable("时间触发", String.valueOf(3));
        declareVariable("精灵触发", String.valueOf(4));
        declareVariable("DEAD", String.valueOf(3840));
        declareVariable("WIN", String.valueOf(16));
        declareVariable("JPOVER", String.valueOf(259));
        declareVariable("initPx", String.valueOf(7));
        declareVariable("initEx", String.valueOf(17));
        declareVariable("fontRound", String.valueOf(9));
        declareVariable("fontEnd", String.valueOf(10));
        declareVariable("playerName", charName);
        declareVariable("enemyName", charAlias);
        declareVariable("enemyID", String.valueOf(enemyId));
        declareVariable("round", String.valueOf(roundCount));
        declareVariable("第一回合", String.valueOf(0));
        loadMusic(0);
    }

    private void drawDialog(Graphics g, int x, int y, String[] options, int selected, int total) {
        int height = lineHeight + 3;
        // These counters go down once per drawn frame. hitRange starts at 0 when changeScene
        // enters 35 to 39, so it runs -1, -2, -3. Because -3 % 3 == 0, the dots vanish on every
        // third frame.
        hitRange--;
        accel--;
        // In this method x is used as the panel's top edge and y as its height. The overlay is
        // painted with the whole 240x320 screen as the clip.
        g.setClip(0, 0, 240, 320);
        FrameBuffer.drawBuffer(g, packedColor, 0, x, 240, y);
        // The option text is clipped to the panel above the bottom strip, so scrolled lines cannot
        // draw over the soft-key labels.
        g.setClip(0, x, 240, y - height);
        g.setColor(16777215);
        // While phase is positive, only the sending message is drawn and the options are skipped.
        // phase goes up on each such frame.
        if (phase > 0) {
            g.setClip(0, 0, 240, 320);
            phase++;
            g.drawString("发送中" + (hitRange % 3 == 0 ? "" : "..."), 120, 160, 17);
        } else {
            for (int i1 = 0; i1 < options.length; i1++) {
                // Options start 42 px down plus the scroll offset, whatever the panel's top edge
                // is. Anchor 0 is treated as TOP|LEFT.
                g.drawString(options[i1], 2, 42 + cameraY + i1 * lineHeight, 0); //显示提示信息
            }
        }
        g.setClip(0, x + y - height, 240, height);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the two labels sit in the bottom
        // corners of the strip.
        g.drawString("确定", 0, x + y, 36);

        g.drawString("返回", 240, x + y, 40);
        int lineHeight = GameCanvas.lineHeight;
        // Holding down or up scrolls 3 px per frame. Down takes priority when both are held.
        if (downHeld) {
            cameraY = cameraY + 3;
        } else if (keyUp) {
            cameraY = cameraY - 3;
        }
        // The lower scroll limit shrinks as options are added. For example, 5 options with a 16 px
        // line height give 40 - 80 - 40 - 10 = -90. Going past either limit resets the offset to 0
        // instead of holding it at the edge.
        if (cameraY < 40 - options.length * lineHeight - 40 - 10) {
            cameraY = 0;
        }
        if (cameraY > 210) {
            cameraY = 0;
        }
        // The counter is skipped only when both values are 0. It is drawn one line above the panel
        // bottom, centred at x 120 (anchor 17 = TOP|HCENTER).
        if (selected != 0 || total != 0) {
            g.setColor(0xffffff);
            g.setClip(0, x + y - height, 240, height);
            g.drawString(selected + "" + "/" + total, 120, x + y - GameCanvas.lineHeight, 17);
        }
    }

    public final void changeScene(int id) {
        switch (id) {
            case 1: {
                releaseAllResources();
                sprites = null;
                preloadResource(123);
                preloadResource(124);
                break;
            }
            case 2: {
                images = null;
                sprites = null;
                releaseAllResources();
                menuBusy = true;
                player2 = null;
                // 5 is the value the script loops in cases 3, 27 and 29 wait for. Setting it here,
                // with the script list and image cache cleared, leaves no script in progress.
                scriptState = 5;
                currentScript.clear();
                imageCache.clear();
                branchIndex = 0;
                // serviceRepaints forces pending paints to finish, once before these blocking
                // loads and again after them.
                serviceRepaints();
                loadResource(34);
                loadResource(35);
                loadResource(36);
                serviceRepaints();
                menuCursor = 0;
                removeFighter(-2);
                playMusic(1);
                break;
            }
            case 3: {
                countingDown = false;
                releaseAllResources();
                menuBusy = true;
                comboCount3 = 99;
                iValue = 0;
                kValue = 0;
                fireHeld = false;
                attackPending = false;
                String script = null;
                // A gameMode outside 0 to 3 leaves script null when it reaches callScript.
                if (gameMode == 0) {
                    sequencePos = 0;
                    script = loadScriptText("story");
                    characterNames = readLines(storyName);
                } else if (gameMode == 1) {
                    script = loadScriptText("free");
                } else if (gameMode == 2) {
                    // The lower bound of 1 skips the "null" placeholder at index 0 of charIdNames.
                    setCharacters(
                            charIdNames[randomRange(1, charIdNames.length)],
                            charIdNames[randomRange(1, charIdNames.length)]);
                    // Level 0 loads "challenge0" and every other level loads "challenge1".
                    if (challengeLevel == 0) {
                        script = loadScriptText("challenge" + challengeLevel);
                    } else {
                        script = loadScriptText("challenge1");
                    }
                } else if (gameMode == 3) {
                    script = loadScriptText("tryws");
                }
                loadResource(121);
                callScript(script);
                setGameState(3);
                // run the script until it reports completion
                while (scriptState != 5) {
                    stepScript();
                }
                // Music is switched only when flagsCount is false. Otherwise whatever is already
                // playing continues.
                if (!flagsCount) {
                    playMusic(computeSpriteIndex());
                }
                break;
            }
            case 7: {
                loadResource(21);
                characterNames = readLines("lang.txt");
                // characterNames[4] requires lang.txt to produce at least five lines. The text is
                // wrapped to 235 px, breaking at '^'.
                ObjectList list = wrapText(characterNames[4], textFont, 235, '^');
                charNames = new String[list.size()];
                list.copyTo(charNames);
                loopStart = 0;
                break;
            }
            case 8: {
                // The status text is wrapped at 235 px, breaking at newlines. menuItems is
                // replaced each time this case runs.
                ObjectList list = wrapText(statusText, textFont, 235, '\n');
                menuItems = new String[list.size()];
                list.copyTo(menuItems);
                loopStart = 0;
                break;
            }
            case 10:
                loadResource(97);
                loadResource(96);
                loadResource(21);
                loadResource(26);
                loadResource(22);
                break;
            case 16: {
                String[] names = {"title0.png", "title1.png", "title2.png", "title3.png", "cover.png"};
                sprites = new Image[names.length];
                for (int i1 = 0; i1 < sprites.length; i1++) {
                    sprites[i1] = loadImage(names[i1]);
                }
                // 240 is the full screen width used by the clipping code.
                loopStart = 240;
                break;
            }
            case 22: {
                challengeLevel = 0;
                animTick = 0;
                lastTag = "null";
                sprites = null;
                removeFighter(-2);
                releaseAllResources();
                int[] ids = {120, 113, 114, 115, 116, 117, 118, 119, 1};
                cgTitles = readLines("gamemode.txt");
                loadResources(ids);
                addSprite(14, 0, 0, 0, 1, "SELUP");
                menuCursor = 1;
                playMusic(computeSpriteIndex());
                break;
            }
            case 23:
            case 25: {
                releaseAllResources();
                removeFighter(-2);
                blocked = false;
                sprites = null;
                int[] ids = {21, 1, 79, 32, 33, 19, 20, 44, 45, 46, 47, 48, 49};
                // Cases 23 and 25 load the same resources and animations and differ only in the
                // menu text file.
                if (id == 23) {
                    cgTitles = readLines("gamemode.txt");
                } else if (id == 25) {
                    cgTitles = readLines("roleselforstory.txt");
                }
                loadResources(ids);
                addSprite(12, 0, 0, 0, 1, "PERSONSELUP");
                addSprite(13, 0, 0, 0, 1, "PERSONSELDOWN");
                addSprite(16, 0, 0, 0, 1, "VS");
                playMusic(computeSpriteIndex());
                break;
            }
            case 26: {
                releaseAllResources();
                cgPreview = loadImage("cg_1.png");
                // With a length of 1, the loop loads only cg_0.png, while the preview image is
                // cg_1.png.
                images = new Image[1];
                sprites = null;
                for (int i1 = 0; i1 < images.length; i1++) {
                    images[i1] = loadImage("cg_" + i1 + ".png");
                }
                addSprite(11, 0, 0, 0, 1, "CGUP");
                activeUnit = getFighter(0);
                break;
            }
            case 27: {
                releaseAllResources();
                sprites = null;
                countingDown = false;
                flashCounter = 0;
                playMusic(computeSpriteIndex());
                setCharacters(charIdNames[randomRange(1, charIdNames.length)],
                        charIdNames[randomRange(1, charIdNames.length)]);
                setCharacters("terry", "kyo");
                String[] names = {"teach_bg.png", "teach_push0.png", "teach_push1.png", "teach_left.png",
                        "teach_up.png", "teach_ok.png", "teach_bbutup.png", "teach_bbutdown.png",
                        "teach_sbutup.png", "teach_sbutdown.png"};
                loadResource(7);
                sprites = new Image[names.length];
                for (int i1 = 0; i1 < sprites.length; i1++) {
                    sprites[i1] = loadImage(names[i1]);
                }
                callScript(loadScriptText("teach"));
                setGameState(3);
                while (scriptState != 5) {
                    stepScript();
                }
                break;
            }
            case 28:
                releaseAllResources();
                showDialog("info", "\u662f\u5426\u8fdb\u5165\u6559\u7a0b\uff1f");
                break;
            case 29: {
                countingDown = false;
                releaseAllResources();
                setCharacters(charIdNames[randomRange(1, charIdNames.length)],
                        charIdNames[randomRange(1, charIdNames.length)]);
                comboCount3 = 99;
                iValue = 0;
                kValue = 0;
                fireHeld = false;
                attackPending = false;
                String script = loadScriptText("movie");
                loopStart = 0;
                callScript(script);
                setGameState(3);
                while (scriptState != 5) {
                    stepScript();
                }
                playMusic(computeSpriteIndex());
                break;
            }
            case 30: {
                images = null;
                images = new Image[1];
                images[0] = loadImage("title0.png");
                String goal = null;
                // goal text for the current challenge level
                switch (challengeLevel) {
                    case 0:
                        goal = "\u4e09\u5c40\u4e24\u80dc\u7684\u6218\u6597\u4e2d\uff0c\u4e24\u5c40\u5185\u6253\u8d25\u5bf9\u624b\u3002\u4e0d\u5141\u8bb8\u8d25\u5c40\u3002";
                        break;
                    case 1:
                        goal = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u65f6\u95f4\u4e0d\u5c11\u4e8e20\u79d2\u3002";
                        break;
                    case 2:
                        goal = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u751f\u547d\u503c\u4e0d\u5c11\u4e8e50%\u3002";
                        break;
                    case 3:
                        goal = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u65f6\u95f4\u4e0d\u5c11\u4e8e40\u79d2\u3002";
                        break;
                    case 4:
                        goal = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u751f\u547d\u503c\u4e0d\u5c11\u4e8e100%\u3002";
                        break;
                    default:
                        break;
                }
                charNames = wrapText(goal, textFont);
                break;
            }
            case 31: {
                // alternateSkin stays true only while this case's resources and fighter are
                // loaded. It is cleared again before the case returns.
                alternateSkin = true;
                releaseAllResources();
                playMusic(computeSpriteIndex());
                String[] names = {"teach_bg.png", "c_arr.png", "key_bg.png", "teach_bbutdown.png", "key_title.png",
                        "key_font0.png", "key_font1.png", "key_font2.png", "key_font3.png", "key_point.png"};
                loadResource(7);
                sprites = new Image[names.length];
                for (int i1 = 0; i1 < sprites.length; i1++) {
                    sprites[i1] = loadImage(names[i1]);
                }
                setCharacters("terry", "kyo");
                createTextLines(6, 7, "\u73a9\u5bb6");
                player2 = getFighter(0);
                changeSpriteState(player2, null, (short) 9);
                settingsRow = 0;
                charNames = wrapText("\u6309\u5de6\u53f3\u952e\u9009\u62e9\u6280\u80fd\uff0c\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u8bbe\u7f6e",
                        textFont);
                alternateSkin = false;
                break;
            }
            case 32:
            case 33: {
                // Only id 33 advances challengeLevel. Id 32 reloads the title image at the current
                // level.
                if (id == 33) {
                    challengeLevel++;
                }
                images = new Image[1];
                images[0] = loadImage("title0.png");
                break;
            }
            case 34: {
                removeFighter(-2);
                releaseAllResources();
                String[] names = {"u_modebg.png", "u_mode_frame.png", "u_ailevel_sel.png", "u_ailevel_sel_h.png",
                        "u_sel.png", "level_title.png"};
                sprites = new Image[names.length];
                for (int i1 = 0; i1 < sprites.length; i1++) {
                    sprites[i1] = loadImage(names[i1]);
                }
                cgTitles = readLines("gamemode.txt");
                addSprite(15, 0, 0, 0, 1, "AISEL");
                break;
            }
            case 35:
            case 38:
            case 39:
                hitRange = 0;
                // accel counts down from 606, and drawDialog takes one off it each frame. hitRange
                // restarts at 0 so the "..." blink always starts from the same point.
                accel = 606;
                break;
            case 36:
            case 37: {
                hitRange = 0;
                accel = 606;
                preloadResource(21);
                break;
            }
            case 43:
                // pendingText is wrapped at 230 px, breaking at newlines, the same width the
                // constructor uses for the slot texts.
                characterNames = GameConfig.wrapText(pendingText, 230, textFont, '\n');
                break;
            default:
                break;
        }
        // This test reads gameState after the case has run, so a case that changes it affects the
        // rate chosen here. Gameplay states 3, 27 and 29 get 40; every other state, including ids
        // with no case, gets 50.
        if (gameState != 3 && gameState != 27 && gameState != 29) {
            targetFps = 50L;
        } else {
            targetFps = 40L;
        }
        new StringBuffer().append("TheradFps = ").append(targetFps).toString();
    }
}
