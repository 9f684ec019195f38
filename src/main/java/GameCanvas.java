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
import javax.microedition.lcdui.game.Sprite;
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
    private Image splashLogoImage;
    private RecordStore saveStore;
    private int saveRecordId = 0;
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
    private boolean perfectRound;
    private Image[] images;
    /**
     * This holds the four-letter text "null", not a null reference, and case 22 resets it to the
     * same text.
     */
    private String modeMenuWarning = "null";
    private boolean musicStoppedByHide;
    private boolean hasBattle;
    private int screenTicks;
    /**
     * This default is always overwritten by the constructor, which sets 35, 70 or 0.
     */
    private static byte rangeCap = 40;
    private int textScrollOffset;
    private String[] infoTextLines;
    private String[] aboutTextLines;
    private String storyName;
    private SpriteNode cgActor;
    private SpriteNode cgPartner;
    private Image cgStripImage;
    private byte chosenKeyIndex = 0;
    private static byte gameMode;
    private String charName;
    private String charAlias;
    private byte stageBackgroundId;
    private static byte difficulty;
    private static long frameIntervalMs;
    private static Font textFont;
    private static int lineHeight;
    private int menuCursor;
    private int lockedTipSlot;
    private int chosenModeCursor;
    private int heldKeyAction;
    private int pressedKeyAction;
    private boolean inputLocked;
    private int doubleTapKey;
    private int lastFighterKey;
    private int roundTimeLeft;
    private static int gameState;
    private static int previousScene;
    private static int returnScreen;
    private static int screenBeforePause;
    private byte uiAnimTicks;
    public String loadingScriptName = null;
    private SpriteNode playerFighter;
    private int attackCooldown;
    private boolean lockedTipVisible;
    private ObjectList layers;
    public int loadingBarTimer;
    public boolean loadingInProgress;
    public boolean loadingBarSuppressed;
    public int screenAfterLoading = -1;
    private DownloadTask loadingTask;
    private byte doubleTapTimer;
    private int firstTapKey;
    private static int mapTileWidth;
    private static int mapTileHeight;
    public static int cameraX;
    private static int cameraTopY;
    private static int mapPixelWidth;
    private static int mapHeight;
    private short[][] collisionGrid;
    private int collisionTileW;
    private int collisionTileH;
    private static int cameraTargetX;
    private int cameraTargetY;
    private int cameraSpeedX;
    private int cameraSpeedY;
    private SpriteNode cameraFocus;
    private boolean waitingForCamera;
    /**
     * Half of the 240 px screen width.
     */
    private int cameraOffsetX = 120;
    private static int cameraOffsetY;
    private byte cameraAccelerationY;
    private boolean cameraFrozen;
    private int dialogPage;
    private int dialogLinesPerPage = 2;
    private String dialogSpeaker;
    private ObjectList dialogLines;
    private boolean dialogVisible;
    /**
     * 16777215 is 0xFFFFFF, plain white.
     */
    private int dialogTextColor = 16777215;
    private int dialogWidth = 240;
    private ObjectList actors = new ObjectList();
    private int fighterCount = 0;
    private static byte[] characterOrder;
    private static byte charId;
    private static byte enemyId;
    private static String resourcePath;
    private byte screenShakeStep;
    private byte screenShakeKind;
    private byte screenShakePassesLeft;
    private short fadeBarHeight;
    private byte fadeMode;
    private byte fadeStep;
    private boolean rebuildFightersOnLoad;
    private int mapLayerCount;
    private Image[] sprites;
    private boolean showTitleBar;
    private boolean drawn;
    private boolean showScore;
    private boolean showNetwork;
    private boolean showSound;
    private boolean showLogo;
    private byte storyOpponentIndex;
    private boolean useKeyScreenAnimation;
    private byte[] skillKeyBindings;
    private byte keySettingsStep;
    private int animTick;
    private short stageAnimFrame;
    private byte bobDir;
    private short bobOffset;
    private byte dropDir;
    private ObjectList scriptWaitTokens;
    public static int scriptState;
    private static int scriptCommandIndex;
    /**
     * These are static, so all instances share them. Case 2 clears the script list and the script
     * sections together.
     */
    private static ObjectList currentScript;
    private static Hashtable scriptSections;
    private static ObjectList scriptVariables;
    private int scriptWaitTicks;
    private boolean scriptWaitActive;
    private boolean slowMotion;
    private int challengeLevel;
    private ObjectList scriptTriggers;
    private int nextTriggerId;
    private static Random random;
    private static String[] bgmFiles;
    private int musicEnabled;
    private Player bgmPlayer;
    private VolumeControl volumeControl;
    private int volumeLevel;
    private int currentMusicIndex;
    private boolean battleRunning;
    private int battleTicks;
    private int playerRoundWins;
    private int enemyRoundWins;
    private int frameTicks;
    private int messageTicksLeft;
    private String lastMessage;
    private String[] loadedTextLines;
    private String[] menuTipTexts;
    private static String[] charIdNames;
    private static String[] imageNames;
    private static Object[] resourceCache;
    private boolean koFlashActive;
    private byte roundCount;
    private boolean[] playerSuperMoveFlags;
    private boolean[] enemySuperMoveFlags;
    private int autoAttackTicks;
    private boolean upHeld;
    private boolean downHeld;
    private boolean fireKeyHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    private int tutorialStep;
    private byte aiDifficulty;
    private boolean aiHeavyAttackBlocked;
    private boolean cameraSnapPending;
    private int killAllLimit;
    private int aiCount;
    private static final int STATE_TUTORIAL = 27;
    private static final int IDX_SEQUENCE   = 1;

    static {
        byte[] keyIndex = {'2', '8', '4', '6', '5', '1', '3', '0'};
        frameIntervalMs = 50L;
        // lineHeight below is taken from this font, so dialog spacing follows it.
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textFont.stringWidth("中");
        lineHeight = textFont.getHeight();
        // gameState has no initializer, so at this point it is 0 and previousScene starts at 0.
        previousScene = gameState;
        screenBeforePause = -1;
        mapTileWidth = 16;
        mapTileHeight = 16;
        cameraTargetX = 120;
        // 320 - (16 << 1) = 288, the screen height less one default tile height at top and bottom.
        cameraOffsetY = 320 - (mapTileHeight << 1);
        resourcePath = "/pack/resource0.pak";
        currentScript = new ObjectList();
        scriptSections = new Hashtable<>();
        scriptVariables = new ObjectList();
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
        resourceCache = new Object[imageNames.length];
    }

    public GameCanvas() {
        byte[] steps = {-4, 4, -2, 2, -1, 1};
        screenShakeKind = -1;
        screenShakePassesLeft = 0;
        fadeBarHeight = 0;
        fadeMode = 0;
        skillKeyBindings = new byte[]{0, 7, 8, 9};
        scriptWaitTokens = new ObjectList();
        scriptTriggers = new ObjectList();
        musicEnabled = 0;
        currentMusicIndex = 0;
        messageTicksLeft = 40;
        lastMessage = null;
        playerSuperMoveFlags = new boolean[3];
        enemySuperMoveFlags = new boolean[3];
        aiDifficulty = 0;
        killAllLimit = 4;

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
                    GameConfig.wrapText(GameConfig.loadText("yichaTip.txt"), 230, textFont, '\n'));
            GameConfig.clearCache();
        } else {
            player = new SaveSlot(
                    "TieQ_start",
                    (byte) (scrollY / frameCounter),
                    (byte) 35,
                    GameConfig.wrapText(base.getLabel(0), 230, textFont, '\n'));
        }
        // 2 / frameCounter gives 2 for a counter of 1, 1 for 2, and 0 for anything above 2. A
        // counter of 0 throws.
        buttonTwo = new SaveSlot(
                "TieQ_jqmode",
                (byte) (2 / frameCounter),
                (byte) 36,
                GameConfig.wrapText(base.getLabel(1), 230, textFont, '\n'));
        buttonThree = new SaveSlot(
                "TieQ_person",
                (byte) (2 / frameCounter),
                (byte) 37,
                GameConfig.wrapText(base.getLabel(2), 230, textFont, '\n'));
        boss = new SaveSlot(
                "TieQ_noenemy",
                (byte) (2 / frameCounter),
                (byte) 38,
                GameConfig.wrapText(base.getLabel(3), 230, textFont, '\n'));
        angerButton = new SaveSlot(
                "TieQ_anger",
                (byte) (2 / frameCounter),
                (byte) 39,
                GameConfig.wrapText(base.getLabel(4), 230, textFont, '\n'));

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

        // If the image is missing, the exception is swallowed and splashLogoImage stays null, so
        // drawing code has to cope with null.
        try {
            splashLogoImage = Image.createImage("/net.png");
        } catch (Exception e) {
        }

        loadMusic(0);

        loadedTextLines = readLines("lang.txt");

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
        FrameBuffer.fillColorBand(g, packedColor, 0, x, 240, y);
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
        } else if (upHeld) {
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
                rebuildFightersOnLoad = true;
                playerFighter = null;
                // 5 is the value the script loops in cases 3, 27 and 29 wait for. Setting it here,
                // with the script list and script sections cleared, leaves no script in progress.
                scriptState = 5;
                currentScript.clear();
                scriptSections.clear();
                scriptCommandIndex = 0;
                // serviceRepaints forces pending paints to finish, once before these blocking
                // loads and again after them.
                serviceRepaints();
                getCachedResource(34);
                getCachedResource(35);
                getCachedResource(36);
                serviceRepaints();
                menuCursor = 0;
                removeFighter(-2);
                playMusic(1);
                break;
            }
            case 3: {
                fireKeyHeld = false;
                releaseAllResources();
                rebuildFightersOnLoad = true;
                roundTimeLeft = 99;
                enemyRoundWins = 0;
                playerRoundWins = 0;
                perfectRound = false;
                battleRunning = false;
                String script = null;
                // A gameMode outside 0 to 3 leaves script null when it reaches callScript.
                if (gameMode == 0) {
                    storyOpponentIndex = 0;
                    script = loadScriptText("story");
                    loadedTextLines = readLines(storyName);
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
                getCachedResource(121);
                callScript(script);
                setScriptState(3);
                // run the script until it reports completion
                while (scriptState != 5) {
                    stepScript();
                }
                // Music is switched only when musicStoppedByHide is false. Otherwise whatever is already
                // playing continues.
                if (!musicStoppedByHide) {
                    playMusic(chooseMusicTrack());
                }
                break;
            }
            case 7: {
                getCachedResource(21);
                loadedTextLines = readLines("lang.txt");
                // loadedTextLines[4] requires lang.txt to produce at least five lines. The text is
                // wrapped to 235 px, breaking at '^'.
                ObjectList list = wrapText(loadedTextLines[4], textFont, 235, '^');
                infoTextLines = new String[list.size()];
                list.copyTo(infoTextLines);
                textScrollOffset = 0;
                break;
            }
            case 8: {
                // The status text is wrapped at 235 px, breaking at newlines. aboutTextLines is
                // replaced each time this case runs.
                ObjectList list = wrapText(statusText, textFont, 235, '\n');
                aboutTextLines = new String[list.size()];
                list.copyTo(aboutTextLines);
                textScrollOffset = 0;
                break;
            }
            case 10:
                getCachedResource(97);
                getCachedResource(96);
                getCachedResource(21);
                getCachedResource(26);
                getCachedResource(22);
                break;
            case 16: {
                String[] names = {"title0.png", "title1.png", "title2.png", "title3.png", "cover.png"};
                sprites = new Image[names.length];
                for (int i1 = 0; i1 < sprites.length; i1++) {
                    sprites[i1] = loadImage(names[i1]);
                }
                // 240 is the full screen width used by the clipping code.
                textScrollOffset = 240;
                break;
            }
            case 22: {
                challengeLevel = 0;
                animTick = 0;
                modeMenuWarning = "null";
                sprites = null;
                removeFighter(-2);
                releaseAllResources();
                int[] ids = {120, 113, 114, 115, 116, 117, 118, 119, 1};
                menuTipTexts = readLines("gamemode.txt");
                loadResources(ids);
                addSprite(14, 0, 0, 0, 1, "SELUP");
                menuCursor = 1;
                playMusic(chooseMusicTrack());
                break;
            }
            case 23:
            case 25: {
                releaseAllResources();
                removeFighter(-2);
                koFlashActive = false;
                sprites = null;
                int[] ids = {21, 1, 79, 32, 33, 19, 20, 44, 45, 46, 47, 48, 49};
                // Cases 23 and 25 load the same resources and animations and differ only in the
                // menu text file.
                if (id == 23) {
                    menuTipTexts = readLines("gamemode.txt");
                } else if (id == 25) {
                    menuTipTexts = readLines("roleselforstory.txt");
                }
                loadResources(ids);
                addSprite(12, 0, 0, 0, 1, "PERSONSELUP");
                addSprite(13, 0, 0, 0, 1, "PERSONSELDOWN");
                addSprite(16, 0, 0, 0, 1, "VS");
                playMusic(chooseMusicTrack());
                break;
            }
            case 26: {
                releaseAllResources();
                cgStripImage = loadImage("cg_1.png");
                // With a length of 1, the loop loads only cg_0.png, while the preview image is
                // cg_1.png.
                images = new Image[1];
                sprites = null;
                for (int i1 = 0; i1 < images.length; i1++) {
                    images[i1] = loadImage("cg_" + i1 + ".png");
                }
                addSprite(11, 0, 0, 0, 1, "CGUP");
                cgActor = getFighter(0);
                break;
            }
            case STATE_TUTORIAL: {
                releaseAllResources();
                sprites = null;
                fireKeyHeld = false;
                autoAttackTicks = 0;
                playMusic(chooseMusicTrack());
                setCharacters(charIdNames[randomRange(1, charIdNames.length)],
                        charIdNames[randomRange(1, charIdNames.length)]);
                setCharacters("terry", "kyo");
                String[] names = {"teach_bg.png", "teach_push0.png", "teach_push1.png", "teach_left.png",
                        "teach_up.png", "teach_ok.png", "teach_bbutup.png", "teach_bbutdown.png",
                        "teach_sbutup.png", "teach_sbutdown.png"};
                getCachedResource(7);
                sprites = new Image[names.length];
                for (int i1 = 0; i1 < sprites.length; i1++) {
                    sprites[i1] = loadImage(names[i1]);
                }
                callScript(loadScriptText("teach"));
                setScriptState(3);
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
                fireKeyHeld = false;
                releaseAllResources();
                setCharacters(charIdNames[randomRange(1, charIdNames.length)],
                        charIdNames[randomRange(1, charIdNames.length)]);
                roundTimeLeft = 99;
                enemyRoundWins = 0;
                playerRoundWins = 0;
                perfectRound = false;
                battleRunning = false;
                String script = loadScriptText("movie");
                textScrollOffset = 0;
                callScript(script);
                setScriptState(3);
                while (scriptState != 5) {
                    stepScript();
                }
                playMusic(chooseMusicTrack());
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
                infoTextLines = wrapText(goal, textFont);
                break;
            }
            case 31: {
                // useKeyScreenAnimation stays true only while this case's resources and fighter are
                // loaded. It is cleared again before the case returns.
                useKeyScreenAnimation = true;
                releaseAllResources();
                playMusic(chooseMusicTrack());
                String[] names = {"teach_bg.png", "c_arr.png", "key_bg.png", "teach_bbutdown.png", "key_title.png",
                        "key_font0.png", "key_font1.png", "key_font2.png", "key_font3.png", "key_point.png"};
                getCachedResource(7);
                sprites = new Image[names.length];
                for (int i1 = 0; i1 < sprites.length; i1++) {
                    sprites[i1] = loadImage(names[i1]);
                }
                setCharacters("terry", "kyo");
                addPlayerSprite(6, 7, "\u73a9\u5bb6");
                playerFighter = getFighter(0);
                changeSpriteState(playerFighter, null, (short) 9);
                keySettingsStep = 0;
                infoTextLines = wrapText("\u6309\u5de6\u53f3\u952e\u9009\u62e9\u6280\u80fd\uff0c\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u8bbe\u7f6e",
                        textFont);
                useKeyScreenAnimation = false;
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
                menuTipTexts = readLines("gamemode.txt");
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
                loadedTextLines = GameConfig.wrapText(pendingText, 230, textFont, '\n');
                break;
            default:
                break;
        }
        // This test reads gameState after the case has run, so a case that changes it affects the
        // rate chosen here. Gameplay states 3, 27 and 29 get 40; every other state, including ids
        // with no case, gets 50.
        if (gameState != 3 && gameState != STATE_TUTORIAL && gameState != 29) {
            frameIntervalMs = 50L;
        } else {
            frameIntervalMs = 40L;
        }
        new StringBuffer().append("TheradFps = ").append(frameIntervalMs).toString();
    }

	public final void keyPressed(int key) 
	{
		if (inputLocked || koFlashActive)
		{
			return;
		}
		// The absolute value folds negative soft key codes into the same positive range the
		// mapping below tests.
		heldKeyAction = Math.abs(key);
		// Keeps the raw code so the number keys 2, 4, 6 and 8 can be restored after the direction
		// mapping has turned them into 1 to 4.
		int rawKeyCode = heldKeyAction;
		try 
		{  
			switch (getGameAction(key)) 
			{
				case UP:
					heldKeyAction = 1;
					upHeld = true;
					break;
				case LEFT:
					heldKeyAction = 3;
					leftHeld = true;
					break;
				case RIGHT:
					heldKeyAction = 4;
					rightHeld = true;
					break;
				case DOWN:
					heldKeyAction = 2;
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
		switch (heldKeyAction) 
		{
			case 5:
			case 20:
			case KEY_NUM5:
				heldKeyAction = 5;
				fireKeyHeld = true;
				break;
			case 6:
			case 22:
				heldKeyAction = 6;
				break;
			case 7:
			case 21:
				heldKeyAction = 7;
				break;
			default:
				break;
		}
		// The held-direction flags above are already updated, so a swallowed key still counts as
		// held for later combinations.
		if (loadingInProgress) 
		{
			heldKeyAction = 0;
			return;
		} 
		switch (rawKeyCode) 
		{
			case KEY_NUM2:
				heldKeyAction = KEY_NUM2;
				break;
			case KEY_NUM4:
				heldKeyAction = KEY_NUM4;
				break;
			case KEY_NUM6:
				heldKeyAction = KEY_NUM6;
				break;
			case KEY_NUM8:
				heldKeyAction = KEY_NUM8;
				break;
			default:
				break;
		}
		pressedKeyAction = heldKeyAction;
		// Double-tap tracking. The first press stores firstTapKey, and a second press of the same key
		// moves it into doubleTapKey. For example, pressing KEY_NUM4 twice leaves doubleTapKey = KEY_NUM4 and
		// firstTapKey = 0, which selects the state 2 or 8 branch below.
		if (gameState == 3) 
		{
			int state = heldKeyAction;
			if (firstTapKey == 0) 
			{
				firstTapKey = state;
				doubleTapTimer = 0;
			} 
			else if (doubleTapKey == 0 & firstTapKey == state) 
			{
				firstTapKey = 0;
				doubleTapKey = state;
			} 
			else if (doubleTapKey != 0 & firstTapKey != 0 & firstTapKey != doubleTapKey) 
			{
				clearDoubleTap();
			}
			// page through the dialog text
			if (dialogVisible) 
			{
				int gameAction = pressedKeyAction;
				if (dialogLines != null
						&& (gameAction == KEY_NUM5 || gameAction == 5 || gameAction == 6)) 
				{
					// Page count is lineCount / dialogLinesPerPage rounded up. With 5 lines and 2 columns
					// there are 3 pages, so pages 0 and 1 advance and a press on page 2 closes the
					// dialog.
					if (dialogPage + 1 < (dialogLines.size() % dialogLinesPerPage == 0 ? 0 : 1) + dialogLines.size() / dialogLinesPerPage) 
					{
						dialogPage++;
						resetCursor();
					} 
					else 
					{
						resetCursor();
						dialogLines = null;
						dialogVisible = false;
						resumeAfterWait();
					}
				}
			}
			if (isEqual(pressedKeyAction, 6)) 
			{
				setScreen(10);
				return;
			}
			// During a started stage of type 0 this key does nothing, because the movement branch
			// below sits behind the else.
			if (isEqual(pressedKeyAction, 7)) 
			{
				if (mode != 0 || !musicOn) 
				{
					setScreen(9);
					stopMusic();
					screenBeforePause = 3;
					return;
				}
			} 
			else if (playerFighter.stateId == 0 && !playerFighter.updatesSuspended)
			{
				// Up combined with a held left or right becomes a diagonal jump, KEY_NUM1 or
				// KEY_NUM3.
				if ((pressedKeyAction == 1 || pressedKeyAction == KEY_NUM2) && leftHeld) 
				{
					pressedKeyAction = KEY_NUM1;
				} 
				else if ((pressedKeyAction == 1 || pressedKeyAction == KEY_NUM2) && rightHeld) 
				{
					pressedKeyAction = KEY_NUM3;
				}
				// A double-tapped direction maps to state 2 or 8 depending on facing. getDirectionFlags() 1
				// and 2 swap which direction is forward.
				if ((doubleTapKey == 3 || doubleTapKey == KEY_NUM4) && playerFighter.stateId != 2) 
				{
					if (playerFighter.getDirectionFlags() == 1) 
					{
						changeSpriteState(playerFighter, null, (short) 2);
						return;
					} 
					if (playerFighter.getDirectionFlags() == 2) 
					{
						changeSpriteState(playerFighter, null, (short) 8);
						return;
					}
				} 
				else if ((doubleTapKey == 4 || doubleTapKey == KEY_NUM6) && playerFighter.stateId != 2) 
				{
					if (playerFighter.getDirectionFlags() == 1) 
					{
						changeSpriteState(playerFighter, null, (short) 8);
						return;
					} 
					if (playerFighter.getDirectionFlags() == 2) 
					{
						changeSpriteState(playerFighter, null, (short) 2);
						return;
					}
				} 
				else 
				{
					// jumpVariant carries the jump variant into state 0x100: 1 for KEY_NUM1, 2 for
					// KEY_NUM3 and 4 for straight up.
					if (pressedKeyAction == KEY_NUM1 && (byte) (playerFighter.stateId >> 8) != 1) 
					{
						playerFighter.jumpVariant = 1;
						changeSpriteState(playerFighter, null, (short) 0x100);
						return;
					} 
					if (pressedKeyAction == KEY_NUM3 && (byte) (playerFighter.stateId >> 8) != 1) 
					{
						playerFighter.jumpVariant = 2;
						changeSpriteState(playerFighter, null, (short) 0x100);
						return;
					}
					if (pressedKeyAction == 3 || pressedKeyAction == KEY_NUM4) 
					{
						if (playerFighter.getDirectionFlags() == 1) 
						{
							changeSpriteState(playerFighter, null, (short) 1);
							return;
						} 
						// Moving forward against an opponent whose attack box is in reach gives
						// state 3584 instead of a plain walk, state 3.
						if (playerFighter.getDirectionFlags() == 2) 
						{
							if (isAttackState(playerFighter.opponentNode) && isNeutral(playerFighter)) 
							{
								changeSpriteState(playerFighter, null, (short) 3584);
								return;
							} 
							changeSpriteState(playerFighter, null, (short) 3);
							return;
						}
					} 
					else if (pressedKeyAction == 4 || pressedKeyAction == KEY_NUM6) 
					{
						if (playerFighter.getDirectionFlags() == 1) 
						{
							if (isAttackState(playerFighter.opponentNode) && isNeutral(playerFighter)) 
							{
								changeSpriteState(playerFighter, null, (short) 3584);
								return;
							} 
							changeSpriteState(playerFighter, null, (short) 3);
							return;
						} 
						if (playerFighter.getDirectionFlags() == 2) 
						{
							changeSpriteState(playerFighter, null, (short) 1);
							return;
						}
					} 
					else if (pressedKeyAction == KEY_NUM0) 
					{
						performMove(playerFighter, moveSlotOfKey((byte) 0));
						return;
					} 
					else if (pressedKeyAction == KEY_NUM7) 
					{
						performMove(playerFighter, moveSlotOfKey((byte) 7));
						return;
					} 
					else if (pressedKeyAction == KEY_NUM8) 
					{
						performMove(playerFighter, moveSlotOfKey((byte) 8));
						return;
					} 
					else if (pressedKeyAction == KEY_NUM9) 
					{
						performMove(playerFighter, moveSlotOfKey((byte) 9));
						return;
					} 
					else if ((pressedKeyAction == 1 || pressedKeyAction == KEY_NUM2) && (byte) (playerFighter.stateId >> 8) != 1) 
					{
						playerFighter.jumpVariant = 4;
						changeSpriteState(playerFighter, null, (short) 0x100);
						return;
					} 
					else if ((pressedKeyAction == KEY_NUM5 || pressedKeyAction == 5) && (byte) (playerFighter.stateId >> 8) != 2) 
					{
						// A press before frame 3 of the current animation starts a fresh 0x200
						// attack. A later press chains into 0x205 starting at frame 16.
						if (playerFighter.attackChainCount < 3) 
						{
							changeSpriteState(playerFighter, null, (short) 0x200);
							return;
						}
						changeSpriteState(playerFighter, null, (short) 0x205);
						setFrame(playerFighter, 16, playerFighter.getDirectionFlags(), true);
						return;
					}
				}
			}
		} 
		else if (gameState == 29 && isEqual(pressedKeyAction, 7)) 
		{
			stopMusic();
			setScreen(9);
			screenBeforePause = 29;
		}
	}

	public final void keyReleased(int key) 
	{
		// Release clears only the latest action. A pending double tap in doubleTapKey is resolved here
		// through handleKeyCombo.
		heldKeyAction = 0;
		try 
		{
			switch (getGameAction(key)) 
			{
				case UP:
					upHeld = false;
					break;
				case LEFT:
					leftHeld = false;
					break;
				case RIGHT:
					rightHeld = false;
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
		if (doubleTapKey != 0) 
		{
			clearDoubleTap();
		}
		switch (gameState) 
		{
			case 3:
				fireKeyHeld = false;
				// Releasing a key returns the walk states 1 to 3 to idle state 0.
				if (playerFighter.stateId == 1
						|| playerFighter.stateId == 2
						|| playerFighter.stateId == 3) 
				{
					changeSpriteState(playerFighter, null, (short) 0);
				}
				try 
				{
					switch (getGameAction(key)) 
					{
						case UP:
							upHeld = false;
							break;
						case LEFT:
							leftHeld = false;
							break;
						case RIGHT:
							rightHeld = false;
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
	 * id 0 picks the player's fighter and id 1 the opponent. While upperPanelActor is shown, only the
	 * sprites are drawn and the menu is skipped.
	 */
	private void drawSelectScreen(Graphics g, int pickRole) 
	{
		g.drawImage(getImage(21), 0, 0, 0);
		SpriteNode upperPanelActor = getFighter(0);
		SpriteNode lowerPanelActor = getFighter(1);
		SpriteNode versusActor = getFighter(2);
		
		if (!upperPanelActor.isHidden) 
		{
			drawActor(g, upperPanelActor, 121, 80, (upperPanelActor.getDirectionFlags() & 1) != 0);
		}
		if (!lowerPanelActor.isHidden) 
		{
			drawActor(g, lowerPanelActor, 121, 240, (lowerPanelActor.getDirectionFlags() & 1) != 0);
		}
		updateActorByType(upperPanelActor);
		updateActorByType(lowerPanelActor);
		updateActorByType(versusActor);
		if (!upperPanelActor.isHidden) 
		{
			return;
		}

		// Slide-in offsets kept in jumpVariant. The top panel starts one image height above the screen
		// and moves down 54 px per frame until the offset reaches 268 or more. The bottom panel
		// moves up 53 px per frame from y = 320.
		if (upperPanelActor.jumpVariant < 268) 
		{
			upperPanelActor.jumpVariant += 54;
		}

		if (lowerPanelActor.jumpVariant < 215) 
		{
			lowerPanelActor.jumpVariant += 53;
		} 
		else 
		{
			// aiMode = 1 marks that the bottom panel has arrived. The second actor below is drawn
			// only after that.
			lowerPanelActor.aiMode = 1;
		}

		int[] panelLeftEdges = {7, 7, 240 - getImage(32).getWidth() - 7, 240 - getImage(32).getWidth() - 7, 149, 111, 0, 84};
		int[] panelTopEdges = {-getImage(32).getHeight(), 232, 320, 232, 168, 131};
		int[] faceTableRX = {77, 123, 77, 123, 77, 123, 77, 123};
		int[] faceTableRY = {14, 14, 59, 59, 104, 104, 149, 149};

		g.drawImage(getImage(32), panelLeftEdges[0], panelTopEdges[0] + upperPanelActor.jumpVariant, 0);
		g.drawImage(getImage(19), panelLeftEdges[1], panelTopEdges[1], 0);
		if (gameState != 25)
		{
			g.drawImage(getImage(33), panelLeftEdges[2], panelTopEdges[2] - lowerPanelActor.jumpVariant + 1, 0);
			g.drawImage(getImage(20), panelLeftEdges[3], panelTopEdges[3], 0);
		}
		// The face sheet is 2 columns by 4 rows. Cell i sits at column i % 2 and row i / 2, so i =
		// 5 is shifted left by faceCellWidth and up by 2 * faceCellHeight.
		int faceCellWidth = getImage(29).getWidth() >> 1;
		int faceCellHeight = getImage(29).getHeight() >> 2;
		// one clipped cell of the face sheet per character
		for (int i = 0; i < faceTableRX.length; i++) 	
		{
			g.setClip(faceTableRX[i], faceTableRY[i], faceCellWidth, faceCellHeight);
			g.drawImage(getImage(29), faceTableRX[i] - i % 2 * faceCellWidth, faceTableRY[i] - i / 2 * faceCellHeight, 0);
		}
		// Restores the full-screen clip. Without it, later drawing would be cut to the last face
		// cell.
		g.setClip(0, 0, 240, 320);
		if (showTitleBar)
		{
			g.drawImage(getImage(44), faceTableRX[2], faceTableRY[2], 0);
		}
		if (drawn)
		{
			g.drawImage(getImage(45), faceTableRX[3], faceTableRY[3], 0);
		}
		if (showScore)
		{
			g.drawImage(getImage(46), faceTableRX[4], faceTableRY[4], 0);
		}
		if (showNetwork)
		{
			g.drawImage(getImage(47), faceTableRX[5], faceTableRY[5], 0);
		}
		if (showSound)
		{
			g.drawImage(getImage(48), faceTableRX[6], faceTableRY[6], 0);
		}
		if (showLogo)
		{
			g.drawImage(getImage(49), faceTableRX[7], faceTableRY[7], 0);
		}
		drawSelectionCursor(g, getImage(26), faceTableRX[menuCursor] - 5, faceTableRY[menuCursor] - 5, 32);

		if (gameState != 25)
		{		
			if (upperPanelActor.animationState[IDX_SEQUENCE] == 2 && !upperPanelActor.isHidden) 
			{
				drawActor(g, upperPanelActor, 121, 63, (upperPanelActor.getDirectionFlags() & 1) != 0);	
			}
			if ((lowerPanelActor.aiMode == 1 || versusActor.animationState[IDX_SEQUENCE] == 1) && !versusActor.isHidden) 
			{
				drawActor(g, versusActor, 121, 230, (lowerPanelActor.getDirectionFlags() & 1) != 0);
			}
			if (versusActor.animationState[IDX_SEQUENCE] == 0 && versusActor.isHidden) 
			{
				g.drawImage(getImage(79), 120, 195, Graphics.TOP | Graphics.HCENTER);
			}
		}
		
		// Set to 1 when the chosen slot's show flag is false. It blocks the selection and shows
		// the tip instead.
		int locked = 0;
		drawSoftkeys(g, 3, getImage(1), 320);
		moveCursor(pressedKeyAction, 7);
		if (isSelectKey(pressedKeyAction)) 
		{
			lockedTipVisible = false;
			returnScreen = gameState;
			if (pickRole == 0) 
			{
				switch (menuCursor) 
				{
					case 0:
						charName = "kyo";
						if (gameState == 25) 
						{
							// In mode 25, enemyId always equals characterOrder[0], and charAlias
							// names that same first opponent. The script file is "s_" + charName
							// + ".txt", for example "s_kyo.txt".
							enemyId = 4;
							charAlias = "kim";
							characterOrder = new byte[7];
							characterOrder = new byte[]{4, 6, 3, 2, 5, 7, 8};
							storyName = new StringBuffer().append("s_").append(charName).append(".txt").toString();
						}
						break;
					case 1:
						charName = "terry";
						if (gameState == 25) 
						{
							enemyId = 3;
							charAlias = "athean";
							characterOrder = new byte[7];
							characterOrder = new byte[]{3, 6, 1, 7, 4, 5, 8};
							storyName = new StringBuffer().append("s_").append(charName).append(".txt").toString();
						}
						break;
					case 2:
						if (!showTitleBar) 
						{
							menuCursor = 0;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charName = "athean";
						if (gameState == 25) 
						{
							enemyId = 6;
							charAlias = "ryo";
							characterOrder = new byte[7];
							characterOrder = new byte[]{6, 1, 7, 4, 2, 5, 8};
							storyName = new StringBuffer().append("s_").append(charName).append(".txt").toString();
						}
						break;
					case 3:
						if (!drawn) 
						{
							menuCursor = 0;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charName = "kim";
						if (gameState == 25) 
						{
							enemyId = 7;
							charAlias = "iori";
							characterOrder = new byte[7];
							characterOrder = new byte[]{7, 2, 3, 6, 5, 1, 8};
							storyName = new StringBuffer().append("s_").append(charName).append(".txt").toString();
						}
						break;
					case 4:
						if (!showScore) 
						{
							lockedTipSlot = menuCursor;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charName = "leona";
						if (gameState == 25) 
						{
							enemyId = 4;
							charAlias = "kim";
							characterOrder = new byte[7];
							characterOrder = new byte[]{4, 7, 2, 1, 6, 3, 8};
							storyName = new StringBuffer().append("s_").append(charName).append(".txt").toString();
						}
						break;
					case 5:
						if (!showNetwork) 
						{
							lockedTipSlot = menuCursor;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charName = "ryo";
						if (gameState == 25) 
						{
							enemyId = 1;
							charAlias = "kyo";
							characterOrder = new byte[7];
							characterOrder = new byte[]{1, 7, 4, 3, 2, 5, 8};
							storyName = new StringBuffer().append("s_").append(charName).append(".txt").toString();
						}
						break;
					case 6:
						if (!showSound) 
						{
							lockedTipSlot = menuCursor;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charName = "iori";
						if (gameState == 25) 
						{
							enemyId = 3;
							charAlias = "athean";
							characterOrder = new byte[7];
							characterOrder = new byte[]{3, 6, 1, 4, 5, 2, 8};
							storyName = new StringBuffer().append("s_").append(charName).append(".txt").toString();
						}
						break;
					case 7:
						if (!showLogo) 
						{
							lockedTipSlot = menuCursor;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charName = "gis";
						if (gameState == 25) 
						{
							enemyId = 6;
							charAlias = "ryo";
							characterOrder = new byte[7];
							characterOrder = new byte[]{6, 4, 7, 1, 3, 2, 5};
							storyName = new StringBuffer().append("s_").append(charName).append(".txt").toString();
						}
						break;
					default:
						break;
				}
				if (locked == 0) 
				{
					// loadedTextLines is offset by one from the cursor, so slot 0 uses
					// loadedTextLines[1].
					imageNames[4] = new StringBuffer().append("u_h_").append(charIdNames[menuCursor + 1]).append(".png").toString();
					if (gameState != 25) 
					{
						showScreen(24, true);
					} 
					else 
					{
						// Showing the three sprites and restarting them at frame 1 plays the
						// leaving transition. The menu stays hidden until upperPanelActor is hidden
						// again.
						upperPanelActor.isHidden = false;
						lowerPanelActor.isHidden = false;
						versusActor.isHidden = false;
						setFrame(upperPanelActor, 1, upperPanelActor.getDirectionFlags(), true);
						setFrame(lowerPanelActor, 1, lowerPanelActor.getDirectionFlags(), true);
						setFrame(versusActor, 1, versusActor.getDirectionFlags(), true);
					}
				}
			} 
			else if (pickRole == 1) 
			{
				switch (menuCursor) 
				{
					case 0:
						charAlias = "kyo";
						break;
					case 1:
						charAlias = "terry";
						break;
					case 2:
						if (!showTitleBar) 
						{
							menuCursor = 0;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charAlias = "athean";
						break;
					case 3:
						if (!drawn) 
						{
							menuCursor = 0;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charAlias = "kim";
						break;
					case 4:
						if (!showScore) 
						{
							lockedTipSlot = menuCursor;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charAlias = "leona";
						break;
					case 5:
						if (!showNetwork) 
						{
							lockedTipSlot = menuCursor;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charAlias = "ryo";
						break;
					case 6:
						if (!showSound) 
						{
							lockedTipSlot = menuCursor;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charAlias = "iori";
						break;
					case 7:
						if (!showLogo) 
						{
							lockedTipSlot = menuCursor;
							locked = 1;
							if (!gameOver && player.isFull()) 
							{
								showScreen(37, false);
								return;
							}
							break;
						}
						charAlias = "gis";
						break;
					default:
						break;
				}
				if (locked == 0) 
				{
					upperPanelActor.isHidden = false;
					lowerPanelActor.isHidden = false;
					versusActor.isHidden = false;
					setFrame(upperPanelActor, 1, upperPanelActor.getDirectionFlags(), true);
					setFrame(lowerPanelActor, 1, lowerPanelActor.getDirectionFlags(), true);
					setFrame(versusActor, 1, versusActor.getDirectionFlags(), true);
					return;
				}
			}
		} 
		else if (isEqual(pressedKeyAction, 7)) 
		{
			upperPanelActor.isHidden = false;
			lowerPanelActor.isHidden = false;
			versusActor.isHidden = false;
			setFrame(upperPanelActor, 1, upperPanelActor.getDirectionFlags(), true);
			setFrame(lowerPanelActor, 1, lowerPanelActor.getDirectionFlags(), true);
			setFrame(versusActor, 1, versusActor.getDirectionFlags(), true);
			// Moving aiMode off 1 keeps the second actor from being drawn through the arrival check
			// while the panels leave.
			lowerPanelActor.aiMode = 100;
			return;
		}
		if (locked != 0) 
		{
			lockedTipVisible = true;
		}
		if (lockedTipVisible) 
		{
			g.setColor(16711680);
			if (gameState == 25) 
			{
				drawAnchoredString(g, menuTipTexts[2], 120, 320 - textFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			// the locked character is opened by finishing the story with this character
			String storyHeroName = "\u96f7\u6b66\u9f99";
			// The tip names a character chosen by lockedTipSlot. Slots 2 and 3 reset menuCursor but
			// leave lockedTipSlot as it was.
			if (lockedTipSlot == 5) 
			{
				storyHeroName = "\u827e\u4e3d\u838e";
			} 
			else if (lockedTipSlot == 6) 
			{
				storyHeroName = "\u91cc\u5965";
			} 
			else if (lockedTipSlot == 7) 
			{
				storyHeroName = "\u6770\u514b";
			}
			g.setColor(-1);
			// The five tip lines stack upward from the bottom edge, one font height apart.
			g.drawString("\u4eba\u7269\u672a\u5f00\u542f\uff0c", 120, 320 - 5 * lineHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u8bf7\u5728\u5267\u60c5\u6a21\u5f0f", 120, 320 - 4 * lineHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString(new StringBuffer().append("\u4f7f\u7528").append(storyHeroName).append("\u89d2").toString(), 120,
					320 - 3 * lineHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u8272\u5b8c\u6210\u5267\u60c5\u540e", 120, 320 - 2 * lineHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u5f00\u542f\u6b64\u4eba\u7269", 120, 320 - 1 * lineHeight, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		g.setColor(16711680);
		if (gameState == 25) 
		{
			drawAnchoredString(g, menuTipTexts[0], 120, 320 - textFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		// id 0 uses menuTipTexts[3] and id 1 uses menuTipTexts[4]. Indices 0 and 2 belong to mode
		// 25.
		drawAnchoredString(g, menuTipTexts[pickRole + 3], 120, 320 - textFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Three-option mode menu. Each option swaps between a highlighted and a plain image according
	 * to menuCursor.
	 */
	private void drawModeMenu(Graphics g) 
	{
		int[] opX = {156, 83, 7};
		int[] opY = {16, 65, 109};
		g.drawImage(getImage(120), 0, 0, 0);
		
		SpriteNode modeMenuActor = getFighter(0);
		if (!modeMenuActor.isHidden) 
		{
			drawActor(g, modeMenuActor, 121, 105, (modeMenuActor.getDirectionFlags() & 1) != 0);
		}
		updateActorByType(modeMenuActor);
		if (!modeMenuActor.isHidden) 
		{
			return;
		}
		g.drawImage(getImage(113), 5, 5, 0);
		g.drawImage(getImage(menuCursor == 0 ? 114 : 115), opX[0], opY[0], 0);
		g.drawImage(getImage(menuCursor == 1 ? 116 : 117), opX[1], opY[1], 0);
		g.drawImage(getImage(menuCursor == 2 ? 118 : 119), opX[2], opY[2], 0);

		drawSoftkeys(g, 3, getImage(1), 320);

		g.setColor(0xffffff);
		if (modeMenuWarning.compareTo("null") == 0) 
		{
			// Each entry of menuTipTexts[0..2] must be at least 9 characters long, or substring
			// throws. The first 9 go on one line and the rest on the next.
			drawAnchoredString(g, menuTipTexts[menuCursor].substring(0, 9), 120, 220, Graphics.TOP | Graphics.HCENTER);
			drawAnchoredString(g, menuTipTexts[menuCursor].substring(9, menuTipTexts[menuCursor].length()), 120,
					220 + 1 * (lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
		} 
		else 
		{
			g.setColor(0xff0000);
			g.drawString(modeMenuWarning, 120, 220, Graphics.TOP | Graphics.HCENTER);
		}
		// A message stays for animTick frames, 20 when set below, and then the "null" sentinel
		// brings back the help text.
		if (animTick > 0) 
		{
			animTick--;
			if (animTick == 0) 
			{
				modeMenuWarning = "null";
			}
		}
		moveCursor(pressedKeyAction, 2);
		if (isSelectKey(pressedKeyAction)) 
		{
			// Without player.isFull() or the full version, only option 1 can be entered. The
			// others show the red message instead.
			if (!player.isFull() && menuCursor != 1 && !gameOver) 
			{
				modeMenuWarning = "\u6a21\u5f0f\u672a\u5f00\u542f";
				animTick = 20;
				return;
			}
			modeMenuActor.isHidden = false;
			setFrame(modeMenuActor, 1, modeMenuActor.getDirectionFlags(), true);
			return;
		} 
		if (isEqual(pressedKeyAction, 7)) 
		{
			modeMenuActor.isHidden = false;
			setFrame(modeMenuActor, 1, modeMenuActor.getDirectionFlags(), true);
			modeMenuActor.aiStep = 100;
		}
	}

	
	protected final void showNotify() {
		// Clears the flag that hideNotify set when it paused the game.
		musicStoppedByHide = false;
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
		musicStoppedByHide = true;
		// Saving only when not already in state 9 stops screenBeforePause from being overwritten with 9 on
		// a second hide.
		if (gameState != 9) {
			screenBeforePause = gameState;
			gameState = 9;
		}
	}

	private static void drawPlainRect(Graphics g, int x, int y, int w, int h, int color, boolean filled) {
		g.setColor(color);
		int[] off = anchorOffset(0, w, h);
		if (filled) {
			g.fillRect(x + off[0], y + off[1], w, h);
		} else {
			g.drawRect(x + off[0], y + off[1], w, h);
		}
	}

	private static void startJump(SpriteNode jumper, int jumpSpeedX) {
		jumper.velocityX = jumpSpeedX;
		jumper.groundLineSpeed = 0;
		// applyVelocity adds gravity to velocityY each tick. Starting at -25 and growing by 3, it
		// turns positive after nine ticks (-25 + 27 = 2).
		jumper.velocityY = -25;
		jumper.gravity = 3;
	}

	private void applyVelocity(SpriteNode movingSprite) {
		movingSprite.velocityY += movingSprite.gravity;
		movingSprite.worldX += movingSprite.velocityX;
		movingSprite.worldY += movingSprite.velocityY + movingSprite.groundLineSpeed;
		movingSprite.groundLineY += movingSprite.groundLineSpeed;
		// worldY is held so that it never exceeds groundLineY.
		if (movingSprite.worldY > movingSprite.groundLineY) {
			movingSprite.worldY = movingSprite.groundLineY;
		}
		if (cameraFocus != null && movingSprite == cameraFocus) {
			// Values are stored as bytes, so magnitudes above 127 wrap.
			cameraSpeedX = (byte)Math.abs(movingSprite.velocityX);
			cameraSpeedY = (byte)Math.abs(movingSprite.velocityY);
		}
	}
	private void drawMainMenu(Graphics g) {
        int arrowW = getImageWidth(35);
        int arrowH = getImageHeight(35);
        // Image 35 holds seven stacked frames, one per menu entry, and drawImageCell picks one by
        // menuCursor.
        int arrowFrameH = arrowH / 7;
        int arrowX = 240 - getImageWidth(35);
        arrowX >>= 1;
        int arrowY = 320 - arrowFrameH;
        arrowY -= 10;

        g.drawImage(getImage(34), 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        drawTile(menuCursor, getImage(35), arrowX, arrowY, g, arrowW, arrowFrameH);
        // The side arrows shift by 0 to 6 px with uiAnimTicks to bob.
        g.drawImage(getImage(36), 120 - arrowW / 2 - (getImageWidth(36) << 1) - uiAnimTicks % 7, arrowY + 2, 0);
        drawMirroredImage(g, getImage(36), 120 + arrowW / 2 + getImageWidth(36) + uiAnimTicks % 7, arrowY + 2, 0);
        moveCursor(pressedKeyAction, 6);
        if (isSelectKey(pressedKeyAction)) {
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
        			returnScreen = gameState;
        			showScreen(5, true);
        			break;
        		case 4:
        			returnScreen = 2;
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

    private void drawBattleHud(Graphics g) {
        if (gameState == STATE_TUTORIAL) {
            return;
        }
        g.drawImage(getImage(4), 0, 2, 0);
        g.drawImage(getImage(5), 240, 2, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(getImage(11), 0, 0, 0);
        
        if (playerRoundWins > 0) {
        	g.drawImage(getImage(94), 10, 38, 0);
        	if (playerRoundWins > 1) {
        		g.drawImage(getImage(94), 18, 38, 0);
        	}
        }
        if (enemyRoundWins > 0) {
        	g.drawImage(getImage(94), 240 - 10, 38, Graphics.TOP | Graphics.RIGHT);
        	if (enemyRoundWins > 1) {
        		g.drawImage(getImage(94), 240 - 18, 38, Graphics.TOP | Graphics.RIGHT);
        	}
        }
        
        g.drawImage(getImage(19), 40, 30, 0);
        g.drawImage(getImage(20), 148, 30, 0);
        g.drawImage(getImage(13), 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        drawMirroredImage(g, getImage(13), 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(getImage(9), 121, 1, Graphics.TOP | Graphics.HCENTER);
        // Bars are clipped to a width proportional to hp, so maxHp must be non-zero. With hp 50 of
        // maxHp 100 the bar is 33 of 66 px.
        g.setClip(32, 10, playerFighter.hitPoints * 66 / playerFighter.maxHitPoints, 320);
        g.drawImage(getImage(12), 32, 10, 0);
        // The opponent bar is pushed right by the share already lost, so it shrinks toward the
        // screen edge instead of toward the centre.
        g.setClip(143 + (playerFighter.opponentNode.maxHitPoints - playerFighter.opponentNode.hitPoints) * 66 / playerFighter.opponentNode.maxHitPoints, 10,
                playerFighter.opponentNode.hitPoints * 66 / playerFighter.opponentNode.maxHitPoints, 320);
        drawMirroredImage(g, getImage(12), 143, 10, 0);
        if (playerFighter.comboHitCount > 1) {
            drawDigits(g, "" + playerFighter.comboHitCount, getImage(8), 5, 45);
            // The suffix is placed after one or two 27-px digits. Only counts below 100 line up.
            g.drawImage(getImage(95), 5 + 27 * (playerFighter.comboHitCount < 10 ? 1 : 2), 45, 0);
        } else if (playerFighter.opponentNode.comboHitCount > 1) {
            drawDigits(g, "" + playerFighter.opponentNode.comboHitCount, getImage(8),
                    176 - 27 * (playerFighter.opponentNode.comboHitCount < 10 ? 1 : 2), 45);
            g.drawImage(getImage(95), 240, 45, Graphics.TOP | Graphics.RIGHT);
        }
        if (roundTimeLeft >= 0) {
            drawDigits(g, "" + roundTimeLeft, getImage(6), roundTimeLeft < 10 ? 112 : 102, 7);
        }
        // Power and burst run from 0 to 100 and map to 58 and 60 px.
        g.setClip(24, 304, playerFighter.powerPoints * 58 / 100, 20);
        g.drawImage(getImage(14), 24, 304, 0);
        if (playerFighter.burstTimer > 0) {
            g.setClip(23, 314, playerFighter.burstTimer * 60 / 100, 320);
            g.drawImage(getImage(15), 23, 314, 0);
            g.setClip(0, 0, 240, 320);
            // The flash image is drawn only on even gauge values, so it blinks as the gauge
            // changes.
            if (playerFighter.burstTimer % 2 == 0) {
                g.drawImage(getImage(87), 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        g.setClip(159 + (100 - playerFighter.opponentNode.powerPoints) * 58 / 100, 304, playerFighter.opponentNode.powerPoints * 58 / 100, 20);
        drawMirroredImage(g, getImage(14), 159, 304, 0);
        if (playerFighter.opponentNode.burstTimer > 0) {
            g.setClip(159 + (100 - playerFighter.opponentNode.burstTimer) * 60 / 100, 314,
                    playerFighter.opponentNode.burstTimer * 60 / 100, 320);
            drawMirroredImage(g, getImage(15), 159 + (100 - playerFighter.opponentNode.burstTimer) * 60 / 100, 314, 0);
            g.setClip(0, 0, 240, 320);
            if (playerFighter.opponentNode.burstTimer % 2 == 0) {
                drawMirroredImage(g, getImage(87), 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        g.setClip(2, 293, 22, 21);
        // Image 121 is a strip of 22-px icons. Shifting it left by 22 * iconFrame inside a 22x21
        // clip shows a single frame.
        g.drawImage(getImage(121), 2 - 22 * playerFighter.powerLevel, 293, 0);
        g.setClip(219, 293, 22, 21);
        g.drawImage(getImage(121), 219 - 22 * playerFighter.opponentNode.powerLevel, 293, 0);
    }
	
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
		
		g.drawImage(sprites[4], 120, 5, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(sprites[1], 20, 80, 0);
		g.drawImage(sprites[5 + menuCursor], 120, baseY[0] - 30, Graphics.TOP | Graphics.HCENTER);
		drawMirroredImage(g, sprites[1], 240 - 20, 80, Graphics.TOP | Graphics.RIGHT);
		for (int i = 0; i < (240 / sprites[2].getWidth()) + 1; i++) {
			g.drawImage(sprites[2], i * sprites[2].getWidth(), scrollY, 0);
		}
		
		g.setColor(0xffffff);
		for (int i = 0; i < infoTextLines.length; i++) {
			g.drawString(infoTextLines[i], 120, scrollY + 10 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}

		// keySettingsStep steps through picking the skill (0), waiting for a key (1), confirming (2)
		// and done (3). The back key (7) leaves or steps back.
		switch (keySettingsStep) {
		case 0:
			g.drawImage(sprites[3], baseX[0], baseY[0], 0);
			drawDigits(g, skillKeyBindings[menuCursor] + "", getImage(7), baseX[0] + 15, baseY[0] + 6);
			
			// The cursor wraps over the four skills, 0 to 3, matching keyCodes and sprites 5 to 8.
			if (pressedKeyAction == 3 || pressedKeyAction == KEY_NUM4) {
				if (menuCursor-- == 0) {
					menuCursor = 3;
				}
				changeSpriteState(this.playerFighter, null, (short)keyCodes[menuCursor]);
			} else if (pressedKeyAction == 4 || pressedKeyAction == KEY_NUM6) {
				if (++menuCursor == 3 + 1) {
					menuCursor = 0;
				}
				changeSpriteState(this.playerFighter, null, (short)keyCodes[menuCursor]);
			} else if (isSelectKey(pressedKeyAction)) {
				keySettingsStep = 1;
				infoTextLines = wrapText("请选择按键（0,7,8,9 可用）", textFont);
			} else if (pressedKeyAction == 7) {
				showScreen(2, false);
			}
			break;
		case 1:
			g.drawImage(sprites[3], baseX[0], baseY[0], 0);
			drawDigits(g, skillKeyBindings[menuCursor] + "", getImage(7), baseX[0] + 15, baseY[0] + 6);
			
			g.drawImage(sprites[9], 120, baseY[1] + 4, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(sprites[3], baseX[1], baseY[1], 0);
			// Only keys 0, 7, 8 and 9 can be bound. Their index into keyValues is kept in
			// chosenKeyIndex for the confirm step.
			if (pressedKeyAction == KEY_NUM0 || pressedKeyAction == KEY_NUM7 || pressedKeyAction == KEY_NUM8 || pressedKeyAction == KEY_NUM9) {
				if (pressedKeyAction == KEY_NUM0) {
					targetKeyIndex = 0;
				}
				if (pressedKeyAction == KEY_NUM7) {
					targetKeyIndex = 1;
				}
				if (pressedKeyAction == KEY_NUM8) {
					targetKeyIndex = 2;
				}
				if (pressedKeyAction == KEY_NUM9) {
					targetKeyIndex = 3;
				}
				chosenKeyIndex = (byte)targetKeyIndex;
				infoTextLines = wrapText("是否将" + skillNames[menuCursor] + "键值设置为" + keyLabels[targetKeyIndex] + "？", textFont);
				keySettingsStep = 2;
			} else if (pressedKeyAction == 7) {
				keySettingsStep = 0;
				infoTextLines = wrapText("按左右键选择技能，按确定键进入设置", textFont);
			}
			break;
		case 2:
			g.drawImage(sprites[3], baseX[0], baseY[0], 0);
			drawDigits(g, skillKeyBindings[menuCursor] + "", getImage(7), baseX[0] + 15, baseY[0] + 6);
			
			g.drawImage(sprites[9], 120, baseY[1] + 4, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(sprites[3], baseX[1], baseY[1], 0);
			drawDigits(g, keyValues[chosenKeyIndex] + "", getImage(7), baseX[1] + 15, baseY[1] + 6);
			
			if (isSelectKey(pressedKeyAction)) {
				// swap the chosen key value with the skill that currently holds it
				byte holderSlot = 0;
				// Swap the chosen key value with the slot that holds it now, so each key stays
				// bound once. With slots {0,7,8,9}, skill 1 (value 7) and key 9 chosen: holderSlot becomes
				// 3, slot 1 becomes 9 and slot 3 becomes 7, giving {0,9,8,7}. If no slot holds the
				// value, holderSlot stays 0 and slot 0 takes replacedKey.
				byte replacedKey = skillKeyBindings[menuCursor];
				
				for (byte i = 0; i < skillKeyBindings.length; i++) {
					if (skillKeyBindings[i] == keyValues[chosenKeyIndex]) {
						holderSlot = i;
						break;
					}
				}
				
				for (byte i = 0; i < skillKeyBindings.length; i++) {
					if (skillKeyBindings[i] == replacedKey) {
						skillKeyBindings[i] = keyValues[chosenKeyIndex];
						break;
					}
				}
				skillKeyBindings[holderSlot] = replacedKey;
				
				keySettingsStep = 3;
				infoTextLines = wrapText("设置成功！按确定键返回。", textFont);
			} else if (pressedKeyAction == 7) {
				keySettingsStep = 0;
				infoTextLines = wrapText("按左右键选择技能，按确定键进入设置", textFont);
			}
			break;
		case 3:
			if (isSelectKey(pressedKeyAction)) {
				keySettingsStep = 0;
				infoTextLines = wrapText("按左右键选择技能，按确定键进入设置", textFont);
			}
			break;
		default:
			break;
		}

		drawActor(g, playerFighter, 120, 110, (playerFighter.getDirectionFlags() & 1) != 0);

		drawSoftkeys(g, 3, getImage(1), 320);
	}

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
		stopScreenShake();
		resetCursor();
	}

	private static boolean isActive() {
		if (difficulty != 0) {
			return true;
		}
		return false;
	}

	private void moveCursor(int menuAction, int limit) {
		if (isEqual(menuAction, 1) || isEqual(menuAction, KEY_NUM2)) {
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
				resourceCache[20] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				resourceCache[33] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.lockedTipVisible = false;
				return;
			} else if (gameState == 23 || gameState == 25) {
				if (menuCursor < 2) {
					this.menuCursor += 6;
				} else {
					this.menuCursor -= 2;
				}
				resourceCache[19] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				resourceCache[32] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.lockedTipVisible = false;
				return;
			} else if (gameState != 2) {
				menuCursor = wrapIndex(menuCursor, limit, -1);
				return;
			}
		} else if (isEqual(menuAction, 2) || isEqual(menuAction, KEY_NUM8)) {
			if (gameState == 24) {
				if (menuCursor > 5) {
					this.menuCursor -= 6;
				} else {
					this.menuCursor += 2;
				}
				resourceCache[20] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				resourceCache[33] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.lockedTipVisible = false;
				return;
			} else if (gameState == 23 || gameState == 25) {
				if (menuCursor > 5) {
					this.menuCursor -= 6;
				} else {
					this.menuCursor += 2;
				}
				resourceCache[19] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				resourceCache[32] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.lockedTipVisible = false;
				return;
			} else if (gameState != 2) {
				menuCursor = wrapIndex(menuCursor, limit, 1);
				return;
			}
		} else if (isLeftKey(menuAction)) {
			if (gameState == 2 || gameState == 22 || gameState == 34) {
				menuCursor = wrapIndex(menuCursor, limit, -1);
			}
			if (gameState == 24) {
				menuCursor = wrapIndex(menuCursor, limit, -1);
				resourceCache[20] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				resourceCache[33] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.lockedTipVisible = false;
				return;
			} else if (gameState == 23 || gameState == 25) {
				menuCursor = wrapIndex(menuCursor, limit, -1);
				resourceCache[19] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				resourceCache[32] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.lockedTipVisible = false;
				return;
			}
		} else if (isRightKey(menuAction)) {
			if (gameState == 2 || gameState == 22 || gameState == 34) {
				menuCursor = wrapIndex(menuCursor, limit, 1);
				return;
			}
			if (gameState == 24) {
				menuCursor = wrapIndex(menuCursor, limit, 1);
				resourceCache[20] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				resourceCache[33] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.lockedTipVisible = false;
				return;
			} else if (gameState == 23 || gameState == 25) {
				menuCursor = wrapIndex(menuCursor, limit, 1);
				resourceCache[19] = createImageFromResource("u_n_" + charIdNames[this.menuCursor + 1] + ".png");
				resourceCache[32] = createImageFromResource("f_" + charIdNames[this.menuCursor + 1] + ".png");
				this.lockedTipVisible = false;
			}
		}
	}

	private void showScreen(int screenId, boolean hideLoadingBar) {
		loadingTask = new DownloadTask(this, screenId, screenId, hideLoadingBar);
		resetCursor();
		if (screenId != 34 && screenId != 22) {
			menuCursor = 0;
		} else {
			menuCursor = 1;
		}
		// Screens 35 to 39 start with cameraY reset to 0.
		if (screenId >= 35 && screenId <= 39) {
			cameraY = 0;
		}
		stopScreenShake();
	}

	private void resetCursor() {
		pressedKeyAction = 0;
		doubleTapKey = 0;
		heldKeyAction = 0;
	}

	private void clearMessages() {
		infoTextLines = null;
		aboutTextLines = null;
		textScrollOffset = 0;
	}

	private void drawLoadingBar(Graphics g) {
		if (loadingInProgress) {
			// The clamp runs before the increment, so loadingBarTimer peaks at 121. The fill is then 121
			// px, which still ends inside the 121-px outline at x 180.
			if (loadingBarTimer > 120) {
				loadingBarTimer = 120;
			}
			loadingBarTimer++;
		}
		// While loadingBarSuppressed is set, nothing is drawn but loadingBarTimer keeps advancing.
		if (loadingBarSuppressed) {
			return;
		}
		fillScreen(g, 0);
		drawPlainRect(g, 59, 304, 121, 4, 8215130, false);
		// The fill width is proportional to loadingBarTimer. At 60 it is 60 px.
		drawPlainRect(g, 60, 305, 120 * loadingBarTimer / 120, 3, 11042430, true);
	}

  /**
   * Each call is one frame, made up of the idle tick, the shared effect pass, then the drawing and
   * input handling for the screen in gameState. Key input arrives through pressedKeyAction and heldKeyAction.
   */
  public final void paint(Graphics graphics)
  {
    if (!loadingInProgress)
    {
      // The idle counter only advances while the canvas is inactive.
      uiAnimTicks++;
      tickDoubleTapTimeout();
    }
    applyScreenShake(graphics);
    switch (gameState)
    {
    case 0:
      // splash logos
      if (cursorIndex != 0)
      {
        if (cursorIndex == 1)
        {
          if (screenTicks < rangeCap / 2)
          {
            if (this.frameCount == 0)
            {
              fillScreen(graphics, 10079232);
            }
            else if (this.frameCount == 2)
            {
              fillScreen(graphics, 16748544);
            }
            else
            {
              fillScreen(graphics, 16777215);
            }
            // The HCENTER anchor at x 120 centres the image on the 240 px width. (320 - height) / 2
            // centres it vertically.
            graphics.drawImage(splashLogoImage, 120, (320 - splashLogoImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
          }
        }
        else if (cursorIndex == 2)
        {
          if (screenTicks < rangeCap / 2)
          {
            if (this.frameCount == 2)
            {
              fillScreen(graphics, 16748544);
            }
            graphics.drawImage(getImage(0), 120, (320 - getImage(0).getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
          }
          else
          {
            fillScreen(graphics, 0);
            graphics.drawImage(getImage(2), 120, (320 - getImage(2).getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
          }
        }
      }
      screenTicks++;
      // Frames per splash step with rangeCap 40: step 0 gives 40/1 = 40, step 1 gives 40/2 =
      // 20, and step 2 gives 40/3 + 80/3 = 13 + 26 = 39. frameCount is incremented before this
      // test, so step 1 ends on the paint that brings it to 20.
      if (screenTicks >= rangeCap / (cursorIndex > 0 ? cursorIndex + 1 : 1) + (cursorIndex == 2 ? (rangeCap << 1) / 3 : 0))
      {
        screenTicks = 0;
        showScreen(1, true);
      }
      break;
    case 1:
      // volume setup before the intro
      fillScreen(graphics, 0);
      graphics.setFont(textFont);
      graphics.drawImage(getImage(120), 0, 0, 0);
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 240, 320);
      drawSoftkeys(graphics, 4, getImage(1), 320);
      graphics.setColor(-1);
      graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf\u5927\u5c0f", 120, 158, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(getImage(123), 88, 118, 0);
      // The volume moves in steps of 10 from 0 to 100, and each step reveals 6 px of the bar. 100
      // shows 60 px.
      graphics.setClip(91, 118, volumeLevel / 10 * 6, 27);
      graphics.drawImage(getImage(124), 91, 118, 0);
      // This is set on every frame the setup screen is shown. Only the right soft key leaves with
      // musicEnabled 0.
      musicEnabled = 1;
      if (isSelectKey(pressedKeyAction))
      {
        playMusic(0);
        showScreen(26, false);
      }
      else if (isSoftKeyRight(pressedKeyAction))
      {
        // This leaves for the intro without starting music.
        musicEnabled = 0;
        showScreen(26, false);
      }
      else if (isLeftKey(pressedKeyAction))
      {
        if (volumeLevel > 0)
        {
          if (volumeLevel > 0)
          {
            volumeLevel -= 10;
          }
          new StringBuffer().append("vol = ").append(volumeLevel).toString();
          playMusic(0);
          volumeControl.setLevel(volumeLevel);
        }
      }
      else if (isRightKey(pressedKeyAction))
      {
        // Starting from a multiple of 10, this test lets volume reach 100 but no further.
        if (volumeLevel < 99)
        {
          volumeLevel += 10;
        }
        new StringBuffer().append("vol = ").append(volumeLevel).toString();
        playMusic(0);
        volumeControl.setLevel(volumeLevel);
      }
      break;
    case 2:
      graphics.setFont(textFont);
      fillScreen(graphics, 0);
      drawMainMenu(graphics);
      break;
    case 3:
    case STATE_TUTORIAL:
    case 29:
    case 35:
    case 38:
    case 39:
    {
      battleTicks++;
      if (battleRunning)
      {
        if (battleTicks % 30 == 0)
        {
          roundTimeLeft--;
        }
        if (roundTimeLeft <= 0)
        {
          roundTimeLeft = 0;
        }
        if (battleTicks % 3 == 0)
        {
          if (this.playerFighter.burstTimer > 0)
          {
            this.playerFighter.burstTimer--;
          }
          if (this.playerFighter.opponentNode.burstTimer > 0)
          {
            this.playerFighter.opponentNode.burstTimer--;
          }
        }
        this.playerFighter.opponentNode.comboTimer++;
        // comboHitCount is cleared on every frame in which comboTimer is above 10.
        if (this.playerFighter.opponentNode.comboTimer > 10)
        {
          this.playerFighter.opponentNode.comboHitCount = 0;
        }
        this.playerFighter.comboTimer++;
        if (this.playerFighter.comboTimer > 10)
        {
          this.playerFighter.comboHitCount = 0;
        }
        if (fireKeyHeld)
        {
          autoAttackTicks++;
        }
        // This check is not inside the fireKeyHeld test. Whenever the counter passes 3, it restarts
        // at 0, and the attack state is set only if the unit is idle, with actionId 0.
        if (autoAttackTicks > 3)
        {
          autoAttackTicks = 0;
          if (this.playerFighter.stateId == 0)
          {
            setSpriteState(this.playerFighter, (short) 517);
            setFrame(this.playerFighter, 16, this.playerFighter.getDirectionFlags(), true);
          }
        }
      }
      stepScript();
      evaluateTriggers();
      tickScriptWait();
      updateActorByType(this.playerFighter);
      updateCamera();
      // count is read once and used for the update loop and both sort arrays. An actor added
      // during updateActorByType is neither updated nor drawn until the next frame.
      int count = actors.size();
      // The loop starts at 1, so the first actor in the list gets no updateActorByType call here. The
      // hidden check applies only to the rest.
      for (int i = 1; i < count; i++)
      {
        SpriteNode node = (SpriteNode) actors.get(i);
        if (!node.isHidden)
        {
          updateActorByType(node);
        }
      }
      drawScreen(graphics);
      if (koFlashActive)
      {
        // red and white screen flash
        int flashFrame = this.playerFighter.stateTicks++;
        if (flashFrame < 2)
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
        }
        else if (flashFrame < 5)
        {
          graphics.setColor(255, 0, 0);
          graphics.fillRect(0, 0, 240, 320);
        }
        else if (flashFrame < 7)
        {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 240, 320);
        }
        else if (flashFrame < 10)
        {
          graphics.setColor(255, 0, 0);
          graphics.fillRect(0, 0, 240, 320);
        }
        else if (flashFrame < 12)
        {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 240, 320);
        }
        else if (flashFrame < 14)
        {
          graphics.setColor(255, 0, 0);
          graphics.fillRect(0, 0, 240, 320);
        }
        else if (flashFrame < 22)
        {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 240, 320);
        }
        else
        {
          slowMotion = false;
          setSpriteState(this.playerFighter.opponentNode, (short) 1792);
          this.playerFighter.stateTicks = 0;
          koFlashActive = false;
        }
      }
      // draw actors ordered by depth
      int[] keys = new int[count];
      int[] order = new int[count];
      for (int i = 0; i < count; i++)
      {
        SpriteNode node = (SpriteNode) actors.get(i);
        // The depth key is groundLineY shifted left by drawLayerShift, so each step doubles the key.
        // For example, groundLineY 150 gives 150 on layer 0 and 600 on layer 2.
        keys[i] = node.groundLineY << node.drawLayerShift;
        order[i] = i;
      }
      // This makes the first actor's key strictly greater than any equal key, so a tie with it
      // never depends on how the sort orders equal keys.
      keys[0]++;
      sortByKeys(keys, order);
      for (int i = 0; i < count; i++)
      {
        SpriteNode node = (SpriteNode) actors.get(order[i]);
        if (!node.isHidden)
        {
          if (node.superCutInLayer != null)
          {
            if (!node.superCutInLayer.isHidden)
            {
              node.superCutInLayer.stateTicks++;
              // flashTimer is incremented first, so the ramp shows 0xF8D8C8 on ticks 1-2, 0xF06860
              // on 3-4 and 0xD82018 on 5-6. After that, a black screen is shown with the effect
              // drawn at the fixed screen point 50,150.
              if (node.superCutInLayer.stateTicks < 3)
              {
                graphics.setColor(16308424);
                graphics.fillRect(0, 0, 240, 320);
              }
              else if (node.superCutInLayer.stateTicks < 5)
              {
                graphics.setColor(15755360);
                graphics.fillRect(0, 0, 240, 320);
              }
              else if (node.superCutInLayer.stateTicks < 7)
              {
                graphics.setColor(14163992);
                graphics.fillRect(0, 0, 240, 320);
              }
              else
              {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawActor(graphics, node.superCutInLayer, 50, 150, false);
              }
            }
            if (node.superCutInLayer.sequenceFinished && !node.superCutInLayer.isHidden)
            {
              node.superCutInLayer.isHidden = true;
              // When the effect finishes, the owner's draw layer goes back to baseLayer and the
              // effect timer is cleared, so it can play again from the start.
              node.drawLayerShift = node.savedDrawLayerShift;
              node.superCutInLayer.stateTicks = 0;
            }
          }
          if (node.projectileLayer != null && !node.projectileLayer.isHidden)
          {
            // The projectile is drawn before it moves, so the position shown lags the stored one
            // by a frame. It takes the owner's facing flag, not its own.
            drawActor(graphics, node.projectileLayer, node.projectileLayer.worldX - cameraX, node.projectileLayer.worldY + (node.bodyHeight >> 1) - cameraTopY, (node.getDirectionFlags() & 1) != 0);
            node.projectileLayer.worldX += node.projectileLayer.velocityX;
            node.projectileLayer.groundLineY += node.projectileLayer.groundLineSpeed;
            // posY is clamped to groundY, so the projectile never draws below its ground line.
            if (node.projectileLayer.worldY > node.projectileLayer.groundLineY)
            {
              node.projectileLayer.worldY = node.projectileLayer.groundLineY;
            }
            // && binds tighter than ||. The projectile is hidden when it is more than two sprite
            // margins outside the map horizontally, or when it is in state 1 and finished.
            if (node.projectileLayer.worldX < -2 * mapTileWidth || node.projectileLayer.worldX > mapPixelWidth + 2 * mapTileWidth || node.projectileLayer.getSequenceIndex() == 1 && node.projectileLayer.sequenceFinished)
            {
              node.projectileLayer.isHidden = true;
            }
          }
          switch (node.actorType)
          {
          case 0:
            graphics.setColor(3026478);
            // The dark 0x2E2E2E round rect is a ground shadow centred on posX and groundY. It is
            // drawn before the sprite so the sprite covers it.
            graphics.fillRoundRect(node.worldX - (node.bodyWidth >> 1) - cameraX, node.groundLineY - (node.bodyHeight >> 1) - cameraTopY, node.bodyWidth, node.bodyHeight, 8, 8);
            drawActor(graphics, node, node.worldX - cameraX, node.worldY + (node.bodyHeight >> 1) - cameraTopY, (node.getDirectionFlags() & 1) != 0);
            if (node.hitSparkLayer != null)
            {
              if (!node.hitSparkLayer.isHidden)
              {
                drawActor(graphics, node.hitSparkLayer, node.worldX - cameraX, node.hitSparkLayer.worldY + 15 - cameraTopY, (node.getDirectionFlags() & 1) != 0);
              }
              if (node.hitSparkLayer.sequenceFinished && !node.hitSparkLayer.isHidden)
              {
                node.hitSparkLayer.isHidden = true;
              }
            }
            break;
          case 9:
          case 10:
            if (!node.isHidden)
            {
              // Only the camera's y offset is applied here, so these kinds stay fixed horizontally
              // on screen while the stage scrolls.
              drawActor(graphics, node, node.worldX, node.worldY + (node.bodyHeight >> 1) - cameraTopY, (node.getDirectionFlags() & 1) != 0);
            }
            if (perfectRound)
            {
              graphics.drawImage(getImage(103), 120, 120, Graphics.TOP | Graphics.HCENTER);
            }
            break;
          default:
            graphics.setColor(3026478);
            graphics.fillRoundRect(node.worldX - (node.bodyWidth >> 1) - cameraX, node.groundLineY - (node.bodyHeight >> 1) - cameraTopY, node.bodyWidth, node.bodyHeight, 8, 8);
            drawActor(graphics, node, node.worldX - cameraX, node.worldY + (node.bodyHeight >> 1) - cameraTopY, (node.getDirectionFlags() & 1) != 0);
            if (node.hitSparkLayer != null)
            {
              if (!node.hitSparkLayer.isHidden)
              {
                drawActor(graphics, node.hitSparkLayer, node.worldX - cameraX, node.hitSparkLayer.worldY + 15 - cameraTopY, (node.getDirectionFlags() & 1) != 0);
              }
              if (node.hitSparkLayer.sequenceFinished && !node.hitSparkLayer.isHidden)
              {
                node.hitSparkLayer.isHidden = true;
              }
            }
            break;
          }
        }
      }
      // The stage background and HUD are drawn after the actors, so they cover the actor layer.
      drawStageBackground(graphics);
      drawBattleHud(graphics);
      drawMessage(graphics);
      drawFade(graphics);
      drawDialog(graphics);
      if (gameState == STATE_TUTORIAL)
      {
        drawTutorialHint(graphics);
        advanceTutorial(pressedKeyAction);
        break;
      }
      if (gameState == 29)
      {
        graphics.setColor(-1);
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(textFont);
        // The text starts at x = lineStart + 240 and moves 2 px left per frame. Past -480, it
        // restarts at 20, which places it at x 260, just off the right edge.
        graphics.drawString("\u7cbe\u5f69\u89c6\u9891\u6f14\u793a\u4e2d\uff0c\u6309\u53f3\u8f6f\u952e\u9000\u51fa\u3002", textScrollOffset + 240, 80, 0);
        textScrollOffset -= 2;
        if (textScrollOffset < -480)
        {
          textScrollOffset = 20;
        }
        break;
      }
      if (gameState == 35)
      {
        graphics.setFont(textFont);
        // This cancels the increment at the top of the battle block, so battleTicks holds its value
        // while this page is shown. The modulo tests above still run against that value every
        // frame.
        battleTicks--;
        drawDialog(graphics, 40, 240, player.labels, player.count, player.maxCount);
        if (phase == 10)
        {
          phase = 11;
          // On abort, paint returns with phase left at 11, and action is not cleared.
          if (abortRequested)
          {
            return;
          }
          // phase 10 is handled only once, because it moves to 11. If count is still below
          // maxCount, the failure screen 41 is shown, and previousScene records which page to
          // return to.
          if (player.count < player.maxCount)
          {
            phase = 0;
            previousScene = gameState;
            gameState = 41;
          }
        }
        // A request is started only from phase 0, so repeated presses while one is pending are
        // ignored.
        if (pressedKeyAction == 6)
        {
          if (phase == 0)
          {
            phase = 1;
          }
          break;
        }
        if (pressedKeyAction == 7)
        {
          phase = 0;
          if (mode == 1)
          {
            mode = 2;
            saveGame();
          }
          showScreen(2, false);
        }
        break;
      }
      if (gameState == 38)
      {
        graphics.setFont(textFont);
        battleTicks--;
        drawDialog(graphics, 40, 240, boss.labels, boss.count, boss.maxCount);
        drawMessage(graphics);
        if (phase == 10)
        {
          phase = 11;
          if (abortRequested)
          {
            return;
          }
          if (boss.count < boss.maxCount)
          {
            previousScene = gameState;
            gameState = 41;
            phase = 0;
          }
        }
        if (pressedKeyAction == 6)
        {
          if (phase == 0)
          {
            phase = 1;
          }
          break;
        }
        if (pressedKeyAction == 7)
        {
          showScreen(returnScreen, false);
          phase = 0;
        }
        break;
      }
      if (gameState == 39)
      {
        graphics.setFont(textFont);
        drawDialog(graphics, 40, 240, angerButton.labels, angerButton.count, angerButton.maxCount);
        drawMessage(graphics);
        if (phase == 10)
        {
          phase = 11;
          if (abortRequested)
          {
            return;
          }
          if (angerButton.count < angerButton.maxCount)
          {
            previousScene = gameState;
            gameState = 41;
            phase = 0;
          }
        }
        if (pressedKeyAction == 6)
        {
          if (phase == 0)
          {
            phase = 1;
          }
          break;
        }
        if (pressedKeyAction == 7)
        {
          showScreen(returnScreen, false);
          phase = 0;
        }
      }
      break;
    }
    case 5:
      // volume settings
      graphics.setFont(textFont);
      fillScreen(graphics, 0);
      graphics.drawImage(getImage(120), 0, 0, 0);
      graphics.setClip(0, 0, 240, 320);
      drawSoftkeys(graphics, 3, getImage(1), 320);
      graphics.setColor(-1);
      graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf\u5927\u5c0f", 120, 158, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(getImage(123), 88, 118, 0);
      graphics.setClip(91, 118, volumeLevel / 10 * 6, 27);
      graphics.drawImage(getImage(124), 91, 118, 0);
      // Confirm and back both return to returnScreen, which the caller sets before opening this
      // screen.
      if (isSelectKey(pressedKeyAction) || pressedKeyAction == 6)
      {
        menuCursor = 0;
        setScreen(returnScreen);
      }
      else if (pressedKeyAction == 7)
      {
        menuCursor = 0;
        setScreen(returnScreen);
      }
      else if (isLeftKey(pressedKeyAction))
      {
        if (volumeLevel > 0)
        {
          if (volumeLevel > 0)
          {
            volumeLevel -= 10;
          }
          new StringBuffer().append("vol = ").append(volumeLevel).toString();
          playMusic(currentMusicIndex);
          volumeControl.setLevel(volumeLevel);
        }
      }
      else if (isRightKey(pressedKeyAction))
      {
        if (volumeLevel < 99)
        {
          volumeLevel += 10;
        }
        playMusic(currentMusicIndex);
        volumeControl.setLevel(volumeLevel);
      }
      break;
    case 7:
    case 8:
    {
      // scrolling text pages
      graphics.setFont(textFont);
      String[] lines = infoTextLines;
      if (gameState == 8)
      {
        lines = aboutTextLines;
      }
      graphics.setClip(0, 0, 240, 320);
      // The extra line in totalHeight keeps it above zero even for an empty list, so the division
      // below always has a nonzero divisor as long as lineHeight is positive.
      int totalHeight = (lines.length + 1) * lineHeight;
      // 102080 is 319 * 320. The bar length is the 320 px track scaled by 319 / totalHeight. For
      // example, lineHeight 16 with 30 lines gives totalHeight 496 and a bar of 205 px.
      int barHeight = 102080 / totalHeight;
      int step = lineHeight;
      fillScreen(graphics, 0);
      graphics.drawImage(getImage(21), 0, 0, 0);
      graphics.setColor(16777215);
      for (int i = 0; i < lines.length; i++)
      {
        graphics.drawString(lines[i], 0, textScrollOffset + i * lineHeight, 0);
      }
      if (lines.length * lineHeight > 319)
      {
        graphics.setColor(16711680);
        graphics.fillRect(238, 0, 1, 320);
        graphics.setColor(255);
        // The blue fill is offset by half a bar, and the yellow fill drawn next covers its upper
        // part. What remains is a two-tone marker whose top sits at 319 * -lineStart /
        // totalHeight.
        graphics.fillRect(238, 0 + 319 * -textScrollOffset / totalHeight + (barHeight >> 1), 1, barHeight);
        graphics.setColor(16776960);
        graphics.fillRect(238, 0 + 319 * -textScrollOffset / totalHeight, 1, barHeight);
      }
      graphics.setClip(0, 0, 240, 340);
      drawSoftkeys(graphics, 2, getImage(1), 320);
      switch (pressedKeyAction)
      {
      case 1:
        // Scrolling up is undone when it would push lineStart above 0, so lineStart never goes
        // positive and the first line never leaves the top edge.
        textScrollOffset += step;
        if (textScrollOffset > 0)
        {
          textScrollOffset -= step;
        }
        break;
      case 2:
        textScrollOffset -= step;
        // Scrolling down is undone once the offset passes totalHeight - 319, which stops the last
        // line at the bottom of the 320 px screen.
        if (Math.abs(textScrollOffset) > totalHeight - 319)
        {
          textScrollOffset += step;
        }
        break;
      case 7:
        clearMessages();
        if (gameState == 8)
        {
          setScreen(2);
          break;
        }
        setScreen(returnScreen);
        break;
      default:
        break;
      }
      break;
    }
    case 9:
      // pause screen
      graphics.setFont(textFont);
      graphics.setColor(0);
      graphics.fillRect(0, 220, 240, 100);
      graphics.setColor(16777215);
      if (screenBeforePause != 29)
      {
        if (!gameOver && !hasBattle)
        {
          graphics.setColor(9264532);
          graphics.fillRect(0, 216, 240, 104);
          graphics.setColor(3284277);
          graphics.fillRect(0, 218, 240, 100);
          String s = "1. \u83b7\u5f97\u672c\u6b21\u6218\u6597\u65e0\u654c";
          String s1 = "2. \u83b7\u5f97\u65e0\u9650\u6012\u6c14        ";
          if (angerButton.isFull())
          {
            graphics.setColor(16777215);
            drawAnchoredString(graphics, s, 120, 222, Graphics.TOP | Graphics.HCENTER);
          }
          else
          {
            if (menuCursor == 0)
            {
              graphics.setColor(16777215);
            }
            else
            {
              graphics.setColor(624552);
            }
            drawAnchoredString(graphics, s, 120, 222, Graphics.TOP | Graphics.HCENTER);
            if (menuCursor == 1)
            {
              graphics.setColor(16777215);
            }
            else
            {
              graphics.setColor(624552);
            }
            drawAnchoredString(graphics, s1, 120, 228 + lineHeight, Graphics.TOP | Graphics.HCENTER);
          }
          drawSoftkeys(graphics, 3, getImage(1), 318);
          if (screenBeforePause == 3)
          {
            int optionCount = 1;
            if (!angerButton.isFull())
            {
              optionCount = 2;
            }
            // The cursor range is 0 to optionCount - 1, so the second option cannot be reached
            // once the bonus is purchased.
            moveCursor(pressedKeyAction, optionCount - 1);
            if (isSelectKey(pressedKeyAction))
            {
              switch (menuCursor)
              {
              case 0:
                if (!isActive())
                {
                  // returnScreen 9 makes the purchase page return to this pause screen. The
                  // upgrade is offered only while the player is not invincible.
                  returnScreen = 9;
                  setScreen((int) boss.initialValue);
                }
                break;
              case 1:
                if (!angerButton.isFull())
                {
                  returnScreen = 9;
                  setScreen((int) angerButton.initialValue);
                }
                break;
              default:
                break;
              }
            }
            else if (isSoftKeyRight(heldKeyAction))
            {
              setScreen(screenBeforePause);
              playMusic(currentMusicIndex);
            }
          }
        }
        else
        {
          drawAnchoredString(graphics, "\u6e38\u620f\u6682\u505c\uff0c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3002", 120, 240, Graphics.TOP | Graphics.HCENTER);
          drawSoftkeys(graphics, 2, getImage(1), 320);
        }
      }
      else if (screenBeforePause == 29)
      {
        drawAnchoredString(graphics, "\u662f\u5426\u9000\u51fa\u7cbe\u5f69\u89c6\u9891\uff1f", 120, 240, Graphics.TOP | Graphics.HCENTER);
        drawSoftkeys(graphics, 3, getImage(1), 320);
      }
      if (inputLocked)
      {
        inputLocked = false;
      }
      // Below this point, only the soft keys read from heldKeyAction have any effect. Select is
      // read from pressedKeyAction above.
      if (!isSoftKeyLeft(heldKeyAction) && !isSoftKeyRight(heldKeyAction))
      {
        break;
      }
      if (screenBeforePause == 29)
      {
        if (isSoftKeyLeft(heldKeyAction))
        {
          // Leaving the video pause stops the battle before returning to the main menu.
          battleRunning = false;
          showScreen(2, false);
          break;
        }
        if (isSoftKeyRight(heldKeyAction))
        {
          setScreen(screenBeforePause);
          playMusic(currentMusicIndex);
          hasBattle = false;
        }
        break;
      }
      if (screenBeforePause == 3)
      {
        if (isSoftKeyRight(heldKeyAction))
        {
          setScreen(screenBeforePause);
          playMusic(currentMusicIndex);
          hasBattle = false;
        }
        break;
      }
      if (isSoftKeyRight(heldKeyAction))
      {
        playMusic(currentMusicIndex);
        setScreen(screenBeforePause);
        hasBattle = false;
      }
      break;
    case 10:
    {
      // in-game menu
      fillScreen(graphics, 0);
      graphics.setFont(textFont);
      // Four entries, with indices 0 to 3.
      moveCursor(pressedKeyAction, 3);
      if (isSoftKeyRight(pressedKeyAction))
      {
        gameState = 3;
      }
      else if (isSelectKey(pressedKeyAction))
      {
        switch (menuCursor)
        {
        case 0:
          gameState = 3;
          break;
        case 1:
          // gameState is 10 here, so the settings screen returns to this menu.
          returnScreen = gameState;
          showScreen(5, false);
          break;
        case 2:
          returnScreen = 10;
          showScreen(7, false);
          break;
        case 3:
          showScreen(2, false);
          battleRunning = false;
          break;
        default:
          break;
        }
        pressedKeyAction = 0;
      }
      graphics.drawImage(getImage(21), 0, 0, 0);
      int itemWidth = getImageWidth(96);
      // Image 96 holds the four labels stacked vertically. Clipping to one quarter and shifting up
      // by itemHeight * i shows strip i. For example, a 120 px image gives 30 px strips, so item 2
      // is drawn 60 px higher.
      int itemHeight = getImageHeight(96) >> 2;
      for (int i = 0; i < 4; i++)
      {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(getImage(22), 78, 36 + i * 50, 0);
        graphics.setClip(81, 43 + i * 50, itemWidth, itemHeight);
        graphics.drawImage(getImage(96), 81, 43 + i * 50 - itemHeight * i, 0);
        if (i == menuCursor)
        {
          graphics.setClip(81, 43 + i * 50, itemWidth, itemHeight);
          graphics.drawImage(getImage(97), 81, 43 + i * 50 - itemHeight * i, 0);
          graphics.setClip(0, 0, 240, 320);
          drawSelectionCursor(graphics, getImage(26), 73, 36 + i * 50 - 5, 76);
        }
      }
      graphics.setClip(0, 0, 240, 320);
      drawSoftkeys(graphics, 3, getImage(1), 320);
      break;
    }
    case 16:
      screenTicks++;
      graphics.drawImage(sprites[0], 0, 0, 0);
      if (screenTicks >= 6)
      {
        if (screenTicks < 10)
        {
          graphics.drawImage(sprites[1], textScrollOffset - 137, 0, 0);
        }
        else if (screenTicks < 13)
        {
          graphics.drawImage(sprites[1], -5, 0, 0);
        }
        else if (screenTicks < 18)
        {
          graphics.drawImage(sprites[1], -5, 0, 0);
          graphics.drawImage(sprites[2], 0, 320 - sprites[2].getHeight(), 0);
        }
        else if (screenTicks < 20)
        {
          graphics.drawImage(sprites[1], -5, 0, 0);
          graphics.drawImage(sprites[3], 0, 320 - sprites[3].getHeight(), 0);
        }
        else if (screenTicks < 25)
        {
          graphics.drawImage(sprites[4], 0, 0, 0);
        }
        else
        {
          graphics.drawImage(sprites[4], 0, 0, 0);
          graphics.setColor(16777215);
          graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 320 - lineHeight - 3, Graphics.TOP | Graphics.HCENTER);
          // Input is accepted only from frame 25 onward, after the last image is on screen.
          if (pressedKeyAction != 0)
          {
            showScreen(2, false);
          }
        }
      }
      break;
    case 18:
      graphics.setFont(textFont);
      fillScreen(graphics, 0);
      graphics.drawImage(getImage(43), 120, 160, Graphics.VCENTER | Graphics.HCENTER);
      if (pressedKeyAction != 0)
      {
        showScreen(2, false);
      }
      break;
    case 21:
      // loading screen
      if (loadingTask.worker == null)
      {
        loadingTask.startWorker();
      }
      drawLoadingBar(graphics);
      if (!loadingInProgress)
      {
        setScreen(this.screenAfterLoading);
        loadingTask = null;
      }
      break;
    case 22:
      graphics.setFont(textFont);
      drawModeMenu(graphics);
      break;
    case 23:
    case 25:
      graphics.setFont(textFont);
      drawSelectScreen(graphics, 0);
      break;
    case 24:
      graphics.setFont(textFont);
      drawSelectScreen(graphics, 1);
      break;
    case 26:
    {
      // intro cut-scene
      graphics.setFont(textFont);
      // cgActor.stateTicks is the cut-scene frame counter. velocityX and velocityY are reused as the x and y
      // positions of the scrolling images.
      int frame = cgActor.stateTicks++;
      switch (cgActor.aiStep)
      {
      case 0:
        fillScreen(graphics, 14088183);
        drawActor(graphics, cgActor, 120, 120, (cgActor.getDirectionFlags() & 1) != 0);
        graphics.drawImage(images[0], 240 + cgActor.velocityX, 140, 0);
        if (frame < 30)
        {
          // The panel slides 15 px per frame for 30 frames, moving from x 240 to x -210.
          cgActor.velocityX -= 15;
        }
        if (cgActor.sequenceFinished)
        {
          cgActor.aiStep = 1;
          cgActor.stateTicks = 0;
          removeFighter(-2);
          releaseResource(101);
          // A fresh 15-slot array is created, and only slots 2 to 14 are filled. Slots 0 and 1
          // stay null during stage 1.
          images = new Image[15];
          for (int i = 2; i < 5; i++)
          {
            images[i] = loadImage(new StringBuffer().append("cg_").append(i).append(".png").toString());
          }
          images[5] = loadImage("fd_kyo.png");
          images[6] = loadImage("fd_ryo.png");
          images[7] = loadImage("fd_iori.png");
          images[8] = loadImage("cg_14.png");
          images[9] = loadImage("fd_leona.png");
          images[10] = loadImage("cg_15.png");
          images[11] = loadImage("cg_16.png");
          images[12] = loadImage("cg_17.png");
          images[13] = loadImage("cg_18.png");
          images[14] = loadImage("cg_19.png");
          cgActor.velocityX = 0;
          cgActor.velocityY = 40;
        }
        break;
      case 1:
        fillScreen(graphics, 14088183);
        graphics.drawImage(images[10], 5, 180, 0);
        graphics.drawImage(images[10], 32, 180, 0);
        graphics.drawImage(images[10], 59, 180, 0);
        graphics.drawImage(images[10], 171, 180, 0);
        graphics.drawImage(images[10], 198, 180, 0);
        graphics.drawImage(images[10], 225, 180, 0);
        if (frame < 28)
        {
          graphics.setColor(0);
          graphics.fillRect(0, 40, 240, 98);
        }
        // The portraits change every 4 frames through frame 31, while captions change every 8
        // frames.
        if (frame < 4)
        {
          graphics.drawImage(images[2], 0, 36, 0);
          graphics.drawImage(images[11], 120, 175, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 8)
        {
          graphics.drawImage(images[5], 0, 36, 0);
          graphics.drawImage(images[11], 120, 175, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 12)
        {
          graphics.drawImage(images[3], 0, 36, 0);
          graphics.drawImage(images[12], 120, 175, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 16)
        {
          graphics.drawImage(images[6], 0, 36, 0);
          graphics.drawImage(images[12], 120, 175, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 20)
        {
          graphics.drawImage(images[4], 0, 36, 0);
          graphics.drawImage(images[13], 120, 175, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 24)
        {
          graphics.drawImage(images[7], 0, 36, 0);
          graphics.drawImage(images[13], 120, 175, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 28)
        {
          graphics.drawImage(images[8], 0, 36, 0);
          graphics.drawImage(images[14], 120, 175, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 32)
        {
          graphics.drawImage(images[9], 0, 36, 0);
          graphics.drawImage(images[14], 120, 175, Graphics.TOP | Graphics.HCENTER);
        }
        // The strip is drawn twice, end to end, so no gap shows while it scrolls 25 px per frame
        // for 33 frames, 825 px in all.
        graphics.drawImage(cgStripImage, cgActor.velocityX, cgActor.velocityY, 0);
        graphics.drawImage(cgStripImage, cgActor.velocityX + cgStripImage.getWidth(), cgActor.velocityY, 0);
        if (frame < 33)
        {
          cgActor.velocityX -= 25;
          break;
        }
        cgActor.aiStep = 2;
        cgActor.velocityX = 0;
        cgActor.stateTicks = 0;
        images = new Image[1];
        for (int i = 0; i < images.length; i++)
        {
          images[i] = loadImage(new StringBuffer().append("cg_").append(i).append(".png").toString());
        }
        addSprite(17, 0, 0, 0, 1, "CGDOWN");
        // addSprite creates a new actor, so cgActor is fetched again here and its aiStep must be
        // set on that new object.
        cgActor = getFighter(0);
        cgActor.aiStep = 2;
        break;
      case 2:
        fillScreen(graphics, 14088183);
        if (frame < 30)
        {
          cgActor.velocityX -= 15;
        }
        drawActor(graphics, cgActor, 120, 140, (cgActor.getDirectionFlags() & 1) != 0);
        graphics.drawImage(images[0], 240 + cgActor.velocityX, 100, 0);
        if (cgActor.sequenceFinished)
        {
          cgActor.aiStep = 3;
          cgActor.stateTicks = 0;
          removeFighter(-2);
          releaseResource(88);
          images = new Image[15];
          for (int i = 0; i < 2; i++)
          {
            if (i != 1)
            {
              images[0] = loadImage(new StringBuffer().append("cg_").append(0).append(".png").toString());
            }
          }
          images[2] = loadImage("cg_5.png");
          images[3] = loadImage("cg_6.png");
          images[4] = loadImage("cg_7.png");
          images[5] = loadImage("fd_kim.png");
          images[6] = loadImage("fd_terry.png");
          images[7] = loadImage("fd_athean.png");
          images[8] = loadImage("cg_20.png");
          images[9] = loadImage("fd_gis.png");
          images[10] = loadImage("cg_15.png");
          images[11] = loadImage("cg_21.png");
          images[12] = loadImage("cg_22.png");
          images[13] = loadImage("cg_23.png");
          images[14] = loadImage("cg_24.png");
          cgActor.velocityX = 0;
          cgActor.velocityY = 183;
        }
        break;
      case 3:
        fillScreen(graphics, 14088183);
        graphics.drawImage(images[10], 5, 140, 0);
        graphics.drawImage(images[10], 32, 140, 0);
        graphics.drawImage(images[10], 59, 140, 0);
        graphics.drawImage(images[10], 171, 140, 0);
        graphics.drawImage(images[10], 198, 140, 0);
        graphics.drawImage(images[10], 225, 140, 0);
        if (frame < 28)
        {
          graphics.setColor(0);
          graphics.fillRect(0, 183, 240, 98);
        }
        if (frame < 4)
        {
          graphics.drawImage(images[2], 0, 179, 0);
          graphics.drawImage(images[11], 120, 135, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 8)
        {
          graphics.drawImage(images[5], 0, 179, 0);
          graphics.drawImage(images[11], 120, 135, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 12)
        {
          graphics.drawImage(images[3], 0, 179, 0);
          graphics.drawImage(images[12], 120, 135, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 16)
        {
          graphics.drawImage(images[6], 0, 179, 0);
          graphics.drawImage(images[12], 120, 135, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 20)
        {
          graphics.drawImage(images[4], 0, 179, 0);
          graphics.drawImage(images[13], 120, 135, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 24)
        {
          graphics.drawImage(images[7], 0, 179, 0);
          graphics.drawImage(images[13], 120, 135, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 28)
        {
          graphics.drawImage(images[8], 0, 179, 0);
          graphics.drawImage(images[14], 120, 135, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 32)
        {
          graphics.drawImage(images[9], 0, 179, 0);
          graphics.drawImage(images[14], 120, 135, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.drawImage(cgStripImage, cgActor.velocityX, cgActor.velocityY, 0);
        graphics.drawImage(cgStripImage, cgActor.velocityX + cgStripImage.getWidth(), cgActor.velocityY, 0);
        if (frame < 33)
        {
          cgActor.velocityX -= 25;
          break;
        }
        cgActor.aiStep = 4;
        cgActor.stateTicks = 0;
        removeFighter(-2);
        releaseResource(88);
        addSprite(18, 0, 0, 0, 1, "CGDOWN1");
        addSprite(19, 0, 0, 0, 1, "CGDOWN1");
        cgActor = getFighter(0);
        cgActor.aiStep = 4;
        cgPartner = getFighter(1);
        // The strip position is stored here ready for later stages. Stages 4 and 6 draw only the
        // two fighters at fixed points.
        cgActor.velocityX = 120 - cgStripImage.getWidth();
        cgActor.velocityY = 120;
        break;
      case 4:
        fillScreen(graphics, 14088183);
        drawActor(graphics, cgActor, 120, 80, (cgActor.getDirectionFlags() & 1) != 0);
        drawActor(graphics, cgPartner, 120, 240, (cgActor.getDirectionFlags() & 1) != 0);
        if (cgActor.sequenceFinished)
        {
          cgActor.aiStep = 5;
          cgActor.stateTicks = 0;
          images = new Image[2];
          images[0] = loadImage("cg_8.png");
          images[1] = loadImage("cg_9.png");
        }
        break;
      case 5:
        fillScreen(graphics, 14088183);
        if (frame < 3)
        {
          graphics.drawImage(images[0], 120, 160 - images[0].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 6)
        {
          graphics.drawImage(images[1], 120, 160 - images[1].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Stage 5 shows two frames of 3 ticks each, then reloads the sprite data and moves to
        // stage 6 with a new pair of actors.
        if (frame > 6)
        {
          removeFighter(-2);
          releaseResource(37);
          addSprite(20, 0, 0, 0, 1, "CGDOWN1");
          addSprite(21, 0, 0, 0, 1, "CGDOWN1");
          cgActor = getFighter(0);
          cgActor.aiStep = 6;
          cgPartner = getFighter(1);
        }
        break;
      case 6:
        fillScreen(graphics, 14088183);
        drawActor(graphics, cgActor, 120, 80, (cgActor.getDirectionFlags() & 1) != 0);
        drawActor(graphics, cgPartner, 120, 240, (cgActor.getDirectionFlags() & 1) != 0);
        if (cgActor.sequenceFinished)
        {
          cgActor.aiStep = 7;
          cgActor.stateTicks = 0;
          images = new Image[2];
          images[0] = loadImage("cg_8.png");
          images[1] = loadImage("cg_9.png");
        }
        break;
      case 7:
        fillScreen(graphics, 14088183);
        if (frame < 3)
        {
          graphics.drawImage(images[0], 120, 160 - images[0].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        else if (frame < 6)
        {
          graphics.drawImage(images[1], 120, 160 - images[1].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (frame > 6)
        {
          cgActor.aiStep = 8;
          cgActor.stateTicks = 0;
          images = null;
          images = new Image[2];
          images[0] = loadImage("cg_10.png");
          images[1] = loadImage("cg_1.png");
          cgActor.velocityX = 0;
          cgActor.velocityY = 160 - images[0].getHeight() / 2 + 10;
        }
        break;
      case 8:
        fillScreen(graphics, 14088183);
        // The clip follows the panel's left edge as it slides 15 px left per frame. The fills that
        // follow repaint the area above, below and to the right, so only the panel band shows the
        // image behind it.
        graphics.setClip(cgActor.velocityX, 160 - images[1].getHeight() / 2, 480, images[1].getHeight());
        graphics.drawImage(images[0], 120, cgActor.velocityY, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(14088183);
        graphics.fillRect(0, 0, 240, 160 - images[1].getHeight() / 2);
        graphics.fillRect(0, 160 + images[1].getHeight() / 2, 240, 160);
        graphics.fillRect(cgActor.velocityX + images[1].getWidth(), 160 - images[1].getHeight() / 2, 240, images[1].getHeight());
        graphics.drawImage(images[1], cgActor.velocityX, 160 - images[1].getHeight() / 2, 0);
        if (frame < 32)
        {
          cgActor.velocityY--;
        }
        if (frame < 32)
        {
          cgActor.velocityX -= 15;
          break;
        }
        cgActor.aiStep = 9;
        cgActor.stateTicks = 0;
        images = null;
        images = new Image[3];
        images[0] = loadImage("cg_11.png");
        images[1] = loadImage("cg_12.png");
        images[2] = loadImage("cg_13.png");
        cgActor.velocityX = 0;
        // offsetY holds the x position of the second image here. It starts at the width of the
        // first image, so the two butt together.
        cgActor.velocityY = images[0].getWidth();
        break;
      case 9:
        fillScreen(graphics, 14088183);
        if (frame < 3)
        {
          graphics.drawImage(images[0], cgActor.velocityX, 160 - images[0].getHeight() / 2, 0);
          graphics.drawImage(images[1], cgActor.velocityY, 160 - images[0].getHeight() / 2, 0);
          break;
        }
        if (frame < 6)
        {
          graphics.drawImage(images[0], cgActor.velocityX + 3, 160 - images[0].getHeight() / 2, 0);
          graphics.drawImage(images[1], cgActor.velocityY - 3, 160 - images[0].getHeight() / 2, 0);
          graphics.setColor(0);
          // The two images move 3 px toward each other every 3 frames, while the black bars grow
          // from 96 to 116 px. That narrows the visible band from 128 to 88 px.
          graphics.fillRect(0, 0, 240, 96);
          graphics.fillRect(0, 224, 240, 96);
          break;
        }
        if (frame < 9)
        {
          graphics.drawImage(images[0], cgActor.velocityX + 6, 160 - images[0].getHeight() / 2, 0);
          graphics.drawImage(images[1], cgActor.velocityY - 6, 160 - images[0].getHeight() / 2, 0);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 106);
          graphics.fillRect(0, 214, 240, 106);
          break;
        }
        if (frame < 12)
        {
          graphics.drawImage(images[0], cgActor.velocityX + 9, 160 - images[0].getHeight() / 2, 0);
          graphics.drawImage(images[1], cgActor.velocityY - 9, 160 - images[0].getHeight() / 2, 0);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 116);
          graphics.fillRect(0, 204, 240, 116);
          break;
        }
        if (frame < 30)
        {
          graphics.drawImage(images[0], cgActor.velocityX + 9, 160 - images[0].getHeight() / 2, 0);
          graphics.drawImage(images[2], cgActor.velocityY - 9, 160 - images[2].getHeight() / 2, 0);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 116);
          graphics.fillRect(0, 204, 240, 116);
          break;
        }
        // After frame 30, the scene ends on the main menu, and the cut-scene images are released.
        showScreen(2, false);
        cgStripImage = null;
        images = null;
        break;
      default:
        break;
      }
      break;
    }
    case 28:
      graphics.setFont(textFont);
      graphics.drawImage(getImage(120), 0, 0, 0);
      drawDialog(graphics);
      drawSoftkeys(graphics, 3, getImage(1), 320);
      if (isSelectKey(pressedKeyAction) || pressedKeyAction == 6)
      {
        dialogLines = null;
        dialogVisible = false;
        showScreen(STATE_TUTORIAL, false);
      }
      else if (pressedKeyAction == 7)
      {
        dialogLines = null;
        dialogVisible = false;
        showScreen(22, false);
      }
      break;
    case 30:
    {
      // challenge briefing
      graphics.setFont(textFont);
      graphics.drawImage(images[0], 0, 0, 0);
      graphics.setColor(-1);
      String[] challengeNames = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
          "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
      // challengeLevel indexes the five names directly here, so it must be 0 to 4 on this screen.
      graphics.drawString(new StringBuffer().append("\u6311\u6218").append(challengeLevel + 1).append("\uff1a")
          .append(challengeNames[challengeLevel]).toString(), 120, 10, Graphics.TOP | Graphics.HCENTER);
      for (int i = 0; i < infoTextLines.length; i++)
      {
        graphics.drawString(infoTextLines[i], 2, 40 + i * lineHeight, 0);
      }
      drawSoftkeys(graphics, 3, getImage(1), 320);
      if (isSelectKey(pressedKeyAction) || pressedKeyAction == 6)
      {
        gameMode = 2;
        showScreen(3, false);
      }
      else if (pressedKeyAction == 7)
      {
        showScreen(22, false);
      }
      break;
    }
    case 31:
      graphics.setFont(textFont);
      drawKeySettings(graphics);
      break;
    case 32:
    {
      // challenge failed
      graphics.setFont(textFont);
      graphics.drawImage(images[0], 0, 0, 0);
      graphics.setColor(-1);
      String[] challengeNames = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
          "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
      graphics.drawString(new StringBuffer().append("\u6311\u6218").append(challengeNames[challengeLevel]).append("\u5931\u8d25")
          .toString(), 120, 10, Graphics.TOP | Graphics.HCENTER);
      drawSoftkeys(graphics, 3, getImage(1), 320);
      if (isSelectKey(pressedKeyAction) || pressedKeyAction == 6)
      {
        showScreen(2, false);
      }
      else if (pressedKeyAction == 7)
      {
        showScreen(2, false);
      }
      break;
    }
    case 33:
    {
      // challenge won
      graphics.setFont(textFont);
      graphics.drawImage(images[0], 0, 0, 0);
      graphics.setColor(-1);
      String[] challengeNames = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
          "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
      if (challengeLevel >= 5)
      {
        graphics.drawString("\u606d\u559c\u6240\u6709\u6311\u6218\u5b8c\u6210", 120, 10, Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        // The won challenge is read at challengeLevel - 1, so the index has already moved past it
        // here. Values 1 to 4 name a challenge, and 5 or more shows the all-complete line.
        graphics.drawString(new StringBuffer().append("\u6311\u6218").append(challengeNames[challengeLevel - 1])
            .append("\u6210\u529f").toString(), 120, 10, Graphics.TOP | Graphics.HCENTER);
      }
      drawSoftkeys(graphics, 3, getImage(1), 320);
      if (isSelectKey(pressedKeyAction) || pressedKeyAction == 6)
      {
        if (challengeLevel >= 5)
        {
          showScreen(2, false);
        }
        else
        {
          showScreen(30, false);
        }
      }
      else if (pressedKeyAction == 7)
      {
        showScreen(2, false);
      }
      break;
    }
    case 34:
    {
      graphics.setFont(textFont);
      graphics.drawImage(sprites[0], 0, 0, 0);
      graphics.drawImage(sprites[5], 5, 5, 0);
      SpriteNode intro = getFighter(0);
      if (!intro.isHidden)
      {
        drawActor(graphics, intro, 121, 105, (intro.getDirectionFlags() & 1) != 0);
      }
      updateActorByType(intro);
      if (!intro.isHidden)
      {
        // While the intro actor is visible, the buttons and input are skipped, and this return
        // also skips the final action = 0.
        return;
      }
      int[] buttonX = {149, 78, 9};
      int[] buttonY = {41, 90, 139};
      int width = sprites[2].getWidth();
      int buttonHeight = sprites[2].getHeight() / 3;
      for (int i = 0; i < 3; i++)
      {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(sprites[1], buttonX[i], buttonY[i], 0);
        graphics.setClip(buttonX[i] + 3, buttonY[i] + 7, width, buttonHeight);
        graphics.drawImage(sprites[2], buttonX[i] + 3, buttonY[i] + 7 - i * buttonHeight, 0);
        if (i == menuCursor)
        {
          graphics.setClip(buttonX[i] + 3, buttonY[i] + 7, width, buttonHeight);
          graphics.drawImage(sprites[3], buttonX[i] + 3, buttonY[i] + 7 - i * buttonHeight, 0);
          graphics.setClip(0, 0, 240, 320);
          drawSelectionCursor(graphics, sprites[4], buttonX[i] - 5, buttonY[i] - 5, 76);
        }
      }
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      // The tip is split after its ninth character into two lines. Entries 6 to 8 of menuTipTexts must
      // be at least 9 characters long, or substring throws.
      drawAnchoredString(graphics, menuTipTexts[menuCursor + 6].substring(0, 9), 120, 220, Graphics.TOP | Graphics.HCENTER);
      drawAnchoredString(graphics, menuTipTexts[menuCursor + 6].substring(9, menuTipTexts[menuCursor + 6].length()), 120, 220 + 1 * (lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
      drawSoftkeys(graphics, 3, getImage(1), 320);
      moveCursor(pressedKeyAction, 2);
      if (isSelectKey(pressedKeyAction))
      {
        intro.isHidden = false;
        setFrame(intro, 1, intro.getDirectionFlags(), true);
      }
      else if (isSoftKeyRight(pressedKeyAction))
      {
        intro.isHidden = false;
        setFrame(intro, 1, intro.getDirectionFlags(), true);
        intro.aiStep = 100;
      }
      break;
    }
    case 36:
      graphics.setFont(textFont);
      graphics.drawImage(getImage(21), 0, 0, 0);
      drawDialog(graphics, 0, 320, buttonTwo.labels, buttonTwo.count, buttonTwo.maxCount);
      if (phase == 10)
      {
        phase = 11;
        if (buttonTwo.count < buttonTwo.maxCount)
        {
          previousScene = gameState;
          gameState = 41;
          phase = 0;
        }
      }
      if (pressedKeyAction == 6)
      {
        if (phase == 0)
        {
          phase = 1;
        }
      }
      else if (pressedKeyAction == 7)
      {
        showScreen(22, false);
        phase = 0;
      }
      break;
    case 37:
      graphics.setFont(textFont);
      graphics.drawImage(getImage(21), 0, 0, 0);
      drawDialog(graphics, 0, 320, buttonThree.labels, buttonThree.count, buttonThree.maxCount);
      drawMessage(graphics);
      if (phase == 10)
      {
        phase = 11;
        if (abortRequested)
        {
          return;
        }
        if (buttonThree.count < buttonThree.maxCount)
        {
          phase = 0;
          previousScene = gameState;
          gameState = 41;
        }
      }
      if (pressedKeyAction == 6)
      {
        if (phase == 0)
        {
          phase = 1;
        }
      }
      else if (pressedKeyAction == 7)
      {
        showScreen(returnScreen, false);
        phase = 0;
      }
      break;
    case 41:
      // purchase failed
      inputLocked = false;
      fillScreen(graphics, 0);
      graphics.setFont(textFont);
      graphics.setColor(-1);
      graphics.drawString("\u64cd\u4f5c\u5931\u8d25\u3002", 120, 160, 17);
      // Anchor 36 is BOTTOM | LEFT, so the label sits in the bottom left corner at y 320.
      graphics.drawString("\u786e\u5b9a", 0, 320, 36);
      if (!isSelectKey(pressedKeyAction) && pressedKeyAction != 6)
      {
        break;
      }
      // previousScene selects where to return. Screens 38 and 39 resume the battle directly
      // through gameState 3, without showScreen.
      switch (previousScene)
      {
      case 35:
        if (mode == 1)
        {
          mode = 2;
          saveGame();
        }
        showScreen(2, false);
        break;
      case 36:
        showScreen(22, false);
        break;
      case 37:
        showScreen(returnScreen, false);
        break;
      case 38:
        gameState = 3;
        break;
      case 39:
        gameState = 3;
        break;
      default:
        break;
      }
      break;
    case 42:
      // purchase succeeded
      inputLocked = false;
      fillScreen(graphics, 0);
      graphics.setFont(textFont);
      graphics.setColor(-1);
      graphics.drawString("\u64cd\u4f5c\u6210\u529f\uff01", 120, 160, 17);
      graphics.drawString("\u5df2\u4fdd\u5b58\u6570\u636e\u3002", 120, 160 + lineHeight + 2, 17);
      graphics.drawString("\u786e\u5b9a", 0, 320, 36);
      if (!isSelectKey(pressedKeyAction) && pressedKeyAction != 6)
      {
        break;
      }
      switch (previousScene)
      {
      case 35:
        // gameMode 2 goes straight back to the battle, while gameMode 1 first moves to 2, saves
        // and returns to the main menu.
        if (mode == 2)
        {
          gameState = 3;
          break;
        }
        if (mode == 1)
        {
          mode = 2;
          saveGame();
          showScreen(2, false);
        }
        break;
      case 36:
        showScreen(25, false);
        break;
      case 37:
        showScreen(returnScreen, false);
        // A successful clear unlocks all six fighters and saves before returning.
        drawn = true;
        showTitleBar = true;
        showScore = true;
        showNetwork = true;
        showSound = true;
        showLogo = true;
        saveGame();
        showScreen(returnScreen, false);
        break;
      case 38:
        difficulty = 1;
        // The upgrade sets the invincible flag and a cooldown of 50, then resets the slot so it
        // can be bought again.
        attackCooldown = 50;
        boss.reset();
        gameState = 3;
        break;
      case 39:
        // The bonus fills rage to level 3 with 99 points and is saved.
        this.playerFighter.powerLevel = 3;
        this.playerFighter.powerPoints = 99;
        drawSwitch = true;
        saveGame();
        gameState = 3;
        break;
      default:
        break;
      }
      break;
    case 43:
      // exit screen
      graphics.setFont(textFont);
      fillScreen(graphics, 0);
      graphics.setColor(16777215);
      for (int i = 0; i < loadedTextLines.length; i++)
      {
        graphics.drawString(loadedTextLines[i], 120, 160 - lineHeight + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
      }
      if (!isSelectKey(pressedKeyAction) && pressedKeyAction != 6)
      {
        if (pressedKeyAction == 7)
        {
          stopMusic();
          Fighter.shutdown();
        }
      }
      else
      {
        // Any exception from platformRequest is ignored, so shutdown always follows the confirm
        // key.
        try
        {
          ((MIDlet) Fighter.instance).platformRequest(this.message2);
        }
        catch (Exception e) {}
        stopMusic();
        Fighter.shutdown();
      }
      drawSoftkeys(graphics, 3, getImage(1), 320);
      break;
    default:
      break;
    }
    // Clearing action here makes each key press count in exactly one frame. The early returns in
    // the purchase pages and in screen 34 skip this line, so the same action is seen again on the
    // next frame.
    pressedKeyAction = 0;
  }

    public final void run() {
        // The loop never exits, and interruptions during sleep are ignored.
        while (true) {
            long frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long frameEnd;
            // Sleeps only for what is left of frameIntervalMs; a frame that took longer starts the
            // next one at once.
            if ((frameEnd = System.currentTimeMillis()) - frameStart < frameIntervalMs) {
                long sleepTime = frameIntervalMs - (frameEnd - frameStart);
                if (slowMotion) {
                    // Slow motion doubles the remaining sleep. Example: interval 50, frame took
                    // 20, so it sleeps 60 instead of 30.
                    sleepTime <<= 1;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {}
            }
        }
    }

    public final void flushRepaints() {
        serviceRepaints();
    }

    // Reads modules, frames (with optional hit/attack boxes) and animation sequences
    private MapData loadAnimation(String fileName) {
        try {
            MapData anim = new MapData();
            DataInputStream stream;
            // The header is a box type byte (0 none, 1 hit, 2 attack, 3 both) and one skipped
            // byte.
            byte boxType = (stream = openResource(fileName)).readByte();
            stream.readByte();
            int moduleCount = stream.readUnsignedShort();
            // Five shorts per module: an image slot into the actor's imageIds, then the clip x, y,
            // width and height. Width and height are single unsigned bytes (0..255).
            anim.moduleTable = new short[moduleCount * 5];
            for (int i = 0; i < moduleCount; i++) {
                anim.moduleTable[i * 5] = (short) stream.readUnsignedShort();
                anim.moduleTable[i * 5 + 1] = (short) stream.readUnsignedShort();
                anim.moduleTable[i * 5 + 2] = (short) stream.readUnsignedShort();
                anim.moduleTable[i * 5 + 3] = (short) (stream.readUnsignedByte() & 0xff);
                anim.moduleTable[i * 5 + 4] = (short) (stream.readUnsignedByte() & 0xff);
            }
            int frameCount = stream.readUnsignedShort();
            anim.framePieces = new short[frameCount][];
            // Only the box arrays for the present type are created; the others stay null.
            switch (boxType) {
                case 1:
                    anim.bodyBoxes = new byte[frameCount][];
                    anim.bodyBoxesMirrored = new byte[frameCount][];
                    break;
                case 2:
                    anim.attackBoxes = new byte[frameCount][];
                    anim.attackBoxesMirrored = new byte[frameCount][];
                    break;
                case 3:
                    anim.bodyBoxes = new byte[frameCount][];
                    anim.attackBoxes = new byte[frameCount][];
                    anim.bodyBoxesMirrored = new byte[frameCount][];
                    anim.attackBoxesMirrored = new byte[frameCount][];
                    break;
                default:
                    break;
            }
            for (int i = 0; i < frameCount; i++) {
                switch (boxType) {
                    case 1:
                        {
                            anim.bodyBoxes[i] = new byte[4];
                            anim.bodyBoxesMirrored[i] = new byte[4];
                            stream.read(anim.bodyBoxes[i], 0, 4);
                            if (i == frameCount - 1) {
                                for (int j = 0; j < anim.bodyBoxes.length; j++) {
                                    // Mirroring swaps and negates the x extent and keeps y.
                                    // Example: x range -5..10 becomes -10..5. This runs once,
                                    // after the last frame's box has been read, and covers all
                                    // frames.
                                    anim.bodyBoxesMirrored[j][0] = (byte) -anim.bodyBoxes[j][2];
                                    anim.bodyBoxesMirrored[j][2] = (byte) -anim.bodyBoxes[j][0];
                                    anim.bodyBoxesMirrored[j][1] = anim.bodyBoxes[j][1];
                                    anim.bodyBoxesMirrored[j][3] = anim.bodyBoxes[j][3];
                                }
                            }
                            break;
                        }
                    case 2:
                        {
                            anim.attackBoxes[i] = new byte[4];
                            anim.attackBoxesMirrored[i] = new byte[4];
                            stream.read(anim.attackBoxes[i], 0, 4);
                            if (i == frameCount - 1) {
                                for (int j = 0; j < anim.attackBoxes.length; j++) {
                                    anim.attackBoxesMirrored[j][0] = (byte) -anim.attackBoxes[j][2];
                                    anim.attackBoxesMirrored[j][2] = (byte) -anim.attackBoxes[j][0];
                                    anim.attackBoxesMirrored[j][1] = anim.attackBoxes[j][1];
                                    anim.attackBoxesMirrored[j][3] = anim.attackBoxes[j][3];
                                }
                            }
                            break;
                        }
                    case 3:
                        {
                            anim.bodyBoxes[i] = new byte[4];
                            anim.bodyBoxesMirrored[i] = new byte[4];
                            // In type 3 the hit box comes before the attack box in each frame.
                            stream.read(anim.bodyBoxes[i], 0, 4);
                            anim.attackBoxes[i] = new byte[4];
                            anim.attackBoxesMirrored[i] = new byte[4];
                            stream.read(anim.attackBoxes[i], 0, 4);
                            if (i == frameCount - 1) {
                                for (int j = 0; j < anim.bodyBoxes.length; j++) {
                                    anim.bodyBoxesMirrored[j][0] = (byte) -anim.bodyBoxes[j][2];
                                    anim.bodyBoxesMirrored[j][2] = (byte) -anim.bodyBoxes[j][0];
                                    anim.bodyBoxesMirrored[j][1] = anim.bodyBoxes[j][1];
                                    anim.bodyBoxesMirrored[j][3] = anim.bodyBoxes[j][3];
                                    anim.attackBoxesMirrored[j][0] = (byte) -anim.attackBoxes[j][2];
                                    anim.attackBoxesMirrored[j][2] = (byte) -anim.attackBoxes[j][0];
                                    anim.attackBoxesMirrored[j][1] = anim.attackBoxes[j][1];
                                    anim.attackBoxesMirrored[j][3] = anim.attackBoxes[j][3];
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
                int pieceCount = stream.readUnsignedByte();
                // Each piece is four shorts: a module index (a 16-bit value used unsigned when
                // drawing), then flags, x offset and y offset, each a signed byte.
                anim.framePieces[i] = new short[pieceCount << 2];
                for (int j = 0; j < pieceCount << 2; j++) {
                    if (j % 4 == 0) {
                        anim.framePieces[i][j] = stream.readShort();
                    } else {
                        anim.framePieces[i][j] = (short) stream.readByte();
                    }
                }
            }
            int sequenceCount = stream.readUnsignedShort();
            anim.sequenceLengths = new byte[sequenceCount];
            anim.sequenceSteps = new short[sequenceCount][];
            for (int i = 0; i < sequenceCount; i++) {
                int stepCount = stream.readUnsignedByte();
                // Counts above 127 are stored as negative bytes.
                anim.sequenceLengths[i] = (byte) stepCount;
                // Steps are stored as pairs (frame value, duration in ticks); the duration is a
                // signed byte.
                anim.sequenceSteps[i] = new short[stepCount << 1];
                for (int j = 0; j < stepCount << 1; j++) {
                    if (j % 2 == 0) {
                        anim.sequenceSteps[i][j] = stream.readShort();
                    } else {
                        anim.sequenceSteps[i][j] = (short) stream.readByte();
                    }
                }
            }
            closeStream(stream);
            new StringBuffer().append(fileName).append("   ok").toString();
            return anim;
        } catch (Exception e) {
            new StringBuffer().append("no ").append(fileName).toString();
            new StringBuffer().append("fileNameFailed = ").append(fileName).toString();
            return null;
        }
    }

    // The last entry of an actor's image list is the resource index of its animation data
    private static MapData getAnimation(int[] imageIds) {
        return (MapData) resourceCache[(short) imageIds[imageIds.length - 1]];
    }

    private void drawActor(Graphics graphics, SpriteNode actor, int x, int y, boolean flipped) {
        int[] imageIds = actor.resourceIds;
        // fixedFrame -1 means animate. Any other value pins the drawn frame and leaves the
        // sequence state untouched.
        int frame = actor.pinnedFrame != -1 ? actor.pinnedFrame : actor.animationState[0];
        MapData anim;
        short[] pieces = (anim = getAnimation(imageIds)).framePieces[frame];
        short[] modules = anim.moduleTable;
        int length = pieces.length;
        for (int i = 0; i < length; i += 4) {
            int module = (pieces[i] & 0xffff) * 5;
            int pieceFlags = pieces[i + 1] & 0xff;
            int imageId = imageIds[modules[module]];
            short clipX = modules[module + 1];
            short clipY = modules[module + 2];
            short clipWidth = modules[module + 3];
            short clipHeight = modules[module + 4];
            // The actor flip is XORed with the piece's own mirror bit, so a piece stored mirrored
            // is drawn unmirrored when the whole actor faces the other way.
            boolean flipX = flipped ^ (pieceFlags & 1) != 0;
            boolean flipY = (pieceFlags & 2) != 0;
            int pieceX;
            if (flipped) {
                pieceX = x - pieces[i + 2];
            } else {
                pieceX = x + pieces[i + 2];
            }
            int pieceY = y + pieces[i + 3];
            // A mirrored piece is drawn from its far edge. Example: x 100, offset 10, width 20
            // covers 110..130 unflipped and 70..90 flipped, a mirror image around x 100.
            int drawX = pieceX - (flipX ? clipWidth : (short) 0);
            int drawY = pieceY - (flipY ? clipHeight : (short) 0);
            int transform;
            if (!flipX && !flipY) {
                transform = 0;
            } else if (flipX && !flipY) {
                transform = 1;
            } else if (!flipX && flipY) {
                transform = 2;
            } else {
                transform = 3;
            }
            drawRegion(graphics, (Image) resourceCache[imageId], clipX, clipY, clipWidth, clipHeight, transform, drawX, drawY, 0);
        }
        if (actor.pinnedFrame == -1) {
            boolean looped = false;
            MapData current = getAnimation(actor.resourceIds);
            // animState holds [0] the frame being drawn, [1] the sequence, [2] the step in it and
            // [3] the ticks spent on that step.
            actor.animationState[3]++;
            boolean finished;
            // A step lasts for as many ticks as the odd element of its pair.
            if (actor.animationState[3] < current.sequenceSteps[actor.animationState[IDX_SEQUENCE]][(actor.animationState[2] << 1) + 1]) {
                finished = false;
            } else {
                actor.animationState[2]++;
                if (actor.animationState[2] > current.sequenceLengths[actor.animationState[IDX_SEQUENCE]] - 1) {
                    // After the last step, playback restarts at loopFrame (or 0). animFinished is
                    // true only on the tick that wraps.
                    actor.animationState[2] = actor.loopRestartStep != -1 ? actor.loopRestartStep : 0;
                    looped = true;
                }
                actor.animationState[0] = getFrameByte(current, actor.animationState[IDX_SEQUENCE], actor.animationState[2]);
                actor.animationState[3] = 0;
                finished = looped;
            }
            actor.sequenceFinished = finished;
        }
    }

    private static void drawTile(int tile, Image image, int x, int y, Graphics graphics, int tileWidth, int tileHeight) {
        // -1 marks an empty cell.
        if (tile == -1) {
            return;
        }
        int columns = image.getWidth() / tileWidth;
        // Tiles are numbered row by row across the image. Example: a 64-wide image with 16-wide
        // tiles has 4 columns, so tile 6 is at (32, 16).
        drawRegion(graphics, image, tile % columns * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight, 0, x, y, 0);
    }

    private static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y,
            int anchor) {
        try {
            // Flip flags 1 and 2 map to the swapped MIDP transform constants
            if (transform == 2) {
                transform = 1;
            } else if (transform == 1) {
                transform = 2;
            }
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Offset of the top-left corner for the given Graphics anchor
    private static int[] anchorOffset(int anchor, int width, int height) {
        int offsetX = 0;
        int offsetY = 0;
        switch (anchor) {
            case 3:
                offsetX = width >> 1;
                offsetY = height >> 1;
                break;
            case 6:
                offsetY = height >> 1;
                break;
            case 10:
                offsetX = width;
                offsetY = height >> 1;
                break;
            case 17:
                offsetX = width >> 1;
                break;
            case 24:
                offsetX = width;
                break;
            case 33:
                offsetX = width >> 1;
                offsetY = height;
                break;
            case 36:
                offsetY = height;
                break;
            case 40:
                offsetX = width;
                offsetY = height;
                break;
            default:
                break;
        }
        return new int[]{-offsetX, -offsetY};
    }

    private static void drawAnchoredString(Graphics graphics, String text, int x, int y, int anchor) {
        // Width is measured with textFont, not with the font currently set on graphics.
        int[] offset = anchorOffset(anchor, textFont.stringWidth(text), lineHeight);
        graphics.drawString(text, x + offset[0], y + offset[1], 0);
    }

    private static ObjectList wrapText(String text, Font font, int maxWidth, char lineBreak) {
        ObjectList lines = new ObjectList();
        try {
            // A trailing break character is appended so the final line is flushed inside the loop.
            String source = new StringBuffer().append(text).append(lineBreak).toString();
            int breakPos = 0;
            int lineStart = 0;
            for (int i = 0; i < source.length(); i++) {
                char scannedChar;
                boolean isBreak = (scannedChar = source.charAt(i)) == lineBreak;
                // Spaces, commas, break characters and every character at or above 255 count as
                // break points, so CJK text can wrap between any two characters.
                if ((scannedChar == ' ' || scannedChar == ',') && isLatin(scannedChar) || isBreak || !isLatin(scannedChar)) {
                    breakPos = i;
                }
                boolean tooWide;
                // The width includes the current character; on overflow the line ends just before
                // it.
                if ((tooWide = font.stringWidth(source.substring(lineStart, i + 1)) > maxWidth) || isBreak) {
                    if (tooWide) {
                        breakPos = i;
                    }
                    lines.add(source.substring(lineStart, breakPos));
                    if (isBreak) {
                        // A break character is dropped, but the character that overflowed starts
                        // the next line.
                        lineStart = breakPos + 1;
                    } else {
                        lineStart = breakPos;
                    }
                }
            }
        } catch (Exception e) {}
        return lines;
    }

    private static boolean isLatin(char c) {
        if ((short) c < 255) {
            return true;
        }
        return false;
    }

    private static void drawSoftkeys(Graphics graphics, int keys, Image image, int screenHeight) {
        // The image holds two icons side by side: the left half for the left softkey, the right
        // half for the right one, placed 1 px from the screen edges.
        int iconWidth = image.getWidth() / 2;
        int height = image.getHeight();
        int rightX = 240 - iconWidth - 1;
        int iconY = screenHeight - height - 2;
        // Key values not listed here draw nothing.
        switch (keys) {
            case 0:
            case 1:
                drawTile(0, image, 1, iconY, graphics, iconWidth, height);
                return;
            case 2:
                drawTile(1, image, rightX, iconY, graphics, iconWidth, height);
                return;
            case 3:
                drawTile(0, image, 1, iconY, graphics, iconWidth, height);
                drawTile(1, image, rightX, iconY, graphics, iconWidth, height);
                return;
            case 4:
                drawTile(0, image, 1, iconY, graphics, iconWidth, height);
                return;
            case 8:
                drawTile(1, image, rightX, iconY, graphics, iconWidth, height);
                return;
            case 9:
                drawTile(0, image, 1, iconY, graphics, iconWidth, height);
                drawTile(1, image, rightX, iconY, graphics, iconWidth, height);
                break;
            case 12:
                drawTile(0, image, 1, iconY, graphics, iconWidth, height);
                drawTile(1, image, rightX, iconY, graphics, iconWidth, height);
                return;
            default:
                break;
        }
    }

    private void tickDoubleTapTimeout() {
        // The single & always evaluates doubleTapTimer++, so the timer counts on every call even with
        // no hits; the combo resets on the call where the timer was already at least 4.
        if (firstTapKey != 0 & doubleTapTimer++ >= 4) {
            clearDoubleTap();
        }
    }

    private void clearDoubleTap() {
        firstTapKey = 0;
        doubleTapTimer = 0;
        doubleTapKey = 0;
    }

    private void setCameraTarget(int targetX, int targetY, int speedX, int speedY, boolean snap) {
        // Clearing the focus stops updateCamera from replacing this target with an actor's
        // position.
        cameraFocus = null;
        cameraTargetX = targetX;
        this.cameraTargetY = targetY;
        this.cameraSpeedX = speedX;
        this.cameraSpeedY = speedY;
        cameraAccelerationY = 0;
        if (snap) {
            cameraX = cameraTargetX - cameraOffsetX;
            cameraTopY = this.cameraTargetY - cameraOffsetY;
            // Unfreeze for this one update so the clamp uses the real map width instead of -240,
            // then restore the caller's frozen state.
            boolean frozen = this.cameraFrozen;
            this.cameraFrozen = false;
            updateCamera();
            // Clamp again because updateCamera may have set a negative maximum on a small map.
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraTopY < 0) {
                cameraTopY = 0;
            }
            this.cameraFrozen = frozen;
        }
    }

    private static boolean isInCameraCenter(SpriteNode actor) {
        // True when the actor is in the middle half (60..180) of the 240-wide screen.
        int screenX;
        if ((screenX = actor.worldX - cameraX) >= 60 && screenX <= 180) {
            return true;
        }
        return false;
    }

    private void focusCamera(SpriteNode focus) {
        this.cameraFocus = focus;
        // Only X is set here; Y follows the focus on the next updateCamera.
        cameraTargetX = this.cameraFocus.worldX;
    }

    private void updateCamera() {
        if (cameraFocus != null) {
            // A followed actor overrides the target, and zero speeds default to 4.
            cameraTargetX = cameraFocus.worldX;
            cameraTargetY = cameraFocus.worldY;
            if (cameraSpeedY == 0) {
                cameraSpeedY = 4;
            }
            if (cameraSpeedX == 0) {
                cameraSpeedX = 4;
            }
        }
        boolean doneX = false;
        boolean doneY = false;
        if (gameState == 3 || gameState == 29) {
            if (cameraFocus.getDirectionFlags() == 2) {
                // The focused fighter is placed at screen x 60 when facing 2 and at 180 otherwise.
                cameraOffsetX = 60;
            } else {
                cameraOffsetX = 180;
            }
            // Keep both fighters on screen, following the one that is drifting away
            if ((!isInCameraCenter(playerFighter) || !isInCameraCenter(playerFighter.opponentNode)) && (playerFighter.velocityX != 0 || playerFighter.opponentNode.velocityX != 0)) {
                if (isInCameraCenter(playerFighter) && !isInCameraCenter(playerFighter.opponentNode)) {
                    focusCamera(playerFighter.opponentNode);
                } else if (!isInCameraCenter(playerFighter) && isInCameraCenter(playerFighter.opponentNode)) {
                    focusCamera(playerFighter);
                } else if (!isInCameraCenter(playerFighter) && !isInCameraCenter(playerFighter.opponentNode)) {
                    if (playerFighter.worldX - cameraX < 120) {
                        if (Math.abs(playerFighter.worldX - cameraX - 60) <= 35 && playerFighter.velocityX > 0) {
                            focusCamera(playerFighter.opponentNode);
                        } else if (Math.abs(playerFighter.worldX - cameraX - 60) <= 35 && playerFighter.velocityX == 0 && playerFighter.opponentNode.velocityX > 0) {
                            focusCamera(playerFighter.opponentNode);
                        } else if (Math.abs(playerFighter.worldX - cameraX - 60) >= 60 - playerFighter.bodyWidth && playerFighter.velocityX < 0) {
                            focusCamera(playerFighter);
                        }
                    } else if (Math.abs(playerFighter.worldX - cameraX - 180) >= 205 && playerFighter.velocityX < 0) {
                        focusCamera(playerFighter);
                    }
                }
                // Moves only while more than one step away, so it never overshoots. Each move is
                // blocked if it would push the other fighter past half its width beyond the screen
                // edge.
                if (cameraX < cameraTargetX - (cameraOffsetX + cameraSpeedX)) {
                    if (cameraFocus.opponentNode.worldX - cameraX > cameraFocus.opponentNode.bodyWidth / 2) {
                        cameraX += cameraSpeedX;
                    }
                } else if (cameraX > cameraTargetX - cameraOffsetX) {
                    if (cameraFocus.opponentNode.worldX - cameraX < 240 - cameraFocus.opponentNode.bodyWidth / 2) {
                        cameraX -= cameraSpeedX;
                    }
                } else {
                    doneX = true;
                }
            }
        }
        // Vertical movement speeds up by 4 per frame while more than 20 px from the target.
        // Example: speed 4 moves 4, 8, 12... Acceleration resets on arrival or at a map edge.
        if (cameraTopY < cameraTargetY - (cameraOffsetY + cameraSpeedY + cameraAccelerationY)) {
            if (Math.abs((cameraTopY += cameraSpeedY + cameraAccelerationY) - (cameraTargetY - (cameraOffsetY + cameraSpeedY + cameraAccelerationY))) > 20) {
                cameraAccelerationY += 4;
            }
        } else if (cameraTopY > cameraTargetY - cameraOffsetY) {
            if (Math.abs((cameraTopY -= cameraSpeedY + cameraAccelerationY) - (cameraTargetY - cameraOffsetY)) > 20) {
                cameraAccelerationY += 4;
            }
        } else {
            cameraAccelerationY = 0;
            doneY = true;
        }
        int maxX = mapPixelWidth - 240;
        int maxY = mapHeight - 320;
        if (cameraFrozen) {
            // While frozen, the upper clamp runs last and always pins cameraX to -240, whatever
            // the lower clamp did.
            maxX = -240;
        }
        // The lower clamp runs before the upper one, so on a map narrower than 240 or shorter than
        // 320 the upper clamp wins and the camera ends up negative.
        if (cameraX <= 0) {
            cameraX = 0;
            doneX = true;
        }
        if (cameraX >= maxX) {
            cameraX = maxX;
            doneX = true;
        }
        if (cameraTopY <= 0) {
            cameraTopY = 0;
            cameraAccelerationY = 0;
            doneY = true;
        }
        if (cameraTopY >= maxY) {
            cameraTopY = maxY;
            cameraAccelerationY = 0;
            doneY = true;
        }
        // A pending snap counts as arrival on both axes this frame.
        if (cameraSnapPending) {
            cameraSnapPending = false;
            doneY = true;
            doneX = true;
        }
        // onCameraArrived runs before the flag is toggled, so if the callback sets
        // waitingForCamera again, the toggle turns it back off and it fires only once per wait.
        if (doneX && doneY && waitingForCamera) {
            resumeAfterWait();
            waitingForCamera = !waitingForCamera;
        }
    }

    private void showDialog(String speaker, String content) {
        int maxWidth = dialogWidth - 10;
        dialogLines = null;
        dialogPage = 0;
        dialogVisible = false;
        dialogSpeaker = null;
        dialogPage = 0;
        dialogVisible = true;
        dialogSpeaker = speaker;
        // "s<n>" selects the n-th story text of the current level
        if (content.startsWith("s")) {
            byte levelSlot = 0;
            // If enemyId is not in characterOrder, slot 0 is used.
            for (byte i = 0; i < characterOrder.length; i++) {
                if (enemyId == characterOrder[i]) {
                    levelSlot = i;
                    break;
                }
            }
            // A non-numeric suffix throws NumberFormatException, which is not caught here.
            int textIndex = Integer.parseInt(content.substring(1).toString());
            String unlockNote = "";
            // Each level slot owns 6 story texts. Example: slot 2, text 3 is entry 15. The unlock
            // note is appended only to the very last entry, and only while that character is still
            // locked.
            if (levelSlot * 6 + textIndex == loadedTextLines.length - 1) {
                switch (charId) {
                    case 1:
                    case 2:
                        if (!showTitleBar) {
                            unlockNote = "\u89d2\u8272\u201c\u767e\u829d\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    case 3:
                        if (!drawn) {
                            unlockNote = "\u89d2\u8272\u201c\u6cf0\u864e\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    case 4:
                        if (!showScore) {
                            unlockNote = "\u89d2\u8272\u201c\u7ef4\u591a\u5229\u4e9a\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    case 5:
                        if (!showNetwork) {
                            unlockNote = "\u89d2\u8272\u201c\u67e5\u731c\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    case 6:
                        if (!showSound) {
                            unlockNote = "\u89d2\u8272\u201c\u76ae\u7eb3\u5c14\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    case 7:
                        if (!showLogo) {
                            unlockNote = "\u89d2\u8272\u201c\u6728\u672c\u718a\u4e8c\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    default:
                        break;
                }
            }
            // '^' marks a forced line break in story and dialog text.
            dialogLines = wrapText(new StringBuffer().append(loadedTextLines[levelSlot * 6 + textIndex]).append(unlockNote).toString(), textFont, maxWidth, '^');
            return;
        }
        dialogLines = wrapText(content, textFont, maxWidth, '^');
    }

    private void drawDialog(Graphics graphics) {
        if (!dialogVisible) {
            return;
        }
        if (dialogLines != null) {
            graphics.setFont(textFont);
            dialogSpeaker.compareTo("info");
            int textY = 170;
            // State 28 draws the text lower, at y 230, without the panel background.
            if (gameState == 28) {
                textY = 230;
            } else {
                graphics.setClip(0, 0, 240, 320);
                int tileWidth = getImageWidth(100);
                for (byte i = 0; i < 240 / tileWidth; i++) {
                    graphics.drawImage(getImage(100), 0 + i * tileWidth, 167, 0);
                }
                graphics.drawImage(getImage(98), 0, 167, 0);
                // The RIGHT anchor puts the right end piece flush with x 240.
                graphics.drawImage(getImage(99), 240, 167, Graphics.TOP | Graphics.RIGHT);
            }
            // Speaker "p" gets portrait 10 on the left above the panel; "e" gets portrait 28
            // aligned to the right edge.
            if (dialogSpeaker.compareTo("p") == 0) {
                graphics.drawImage(getImage(10), 0, 167 - getImageHeight(10), 0);
            } else if (dialogSpeaker.compareTo("e") == 0) {
                drawMirroredImage(graphics, getImage(28), 240, 167 - getImageHeight(28), Graphics.TOP | Graphics.RIGHT);
            }
            int lineCount = dialogLines.size();
            // A page shows dialogLinesPerPage lines starting at dialogPage times that count.
            // Example: page 1 at 2 per page shows lines 2 and 3.
            for (int i = 0; i < dialogLinesPerPage; i++) {
                int line;
                if ((line = dialogPage * dialogLinesPerPage + i) < lineCount) {
                    graphics.setColor(dialogTextColor);
                    // "info" lines are centred at x 120 (anchor HCENTER|TOP); other speakers
                    // are left-aligned at x 2.
                    if (dialogSpeaker.compareTo("info") == 0) {
                        graphics.drawString(new StringBuffer().append("").append(dialogLines.get(line)).toString(), 120,
                                textY + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        drawAnchoredString(graphics, new StringBuffer().append("").append(dialogLines.get(line)).toString(), 2, textY + lineHeight * i, 0);
                    }
                }
            }
        }
    }

    private static boolean isValidSlot(int value) {
        // Accepts 0 through 8 inclusive.
        if (value >= 0 && value <= 8) {
            return true;
        }
        return false;
    }

    private ObjectList addPlayerSprite(int playerCellX, int playerCellY, String playerSpriteName) {
        return addSprite(0, playerCellX, playerCellY, 2, 1, playerSpriteName);
    }

    // ---- Sprite creation ----
    private ObjectList addSprite(int type, int cellX, int cellY, int flags, int level, String name) {
        // Builds one actor and appends it to actors. Type 0 is the player, picked by charName.
        // Types 1 to 8 reuse the player choices' sheet ids, and types 9 to 21 only set sheet ids.
        // A level of zero or less becomes 1. The result is always null, so the node is reachable
        // only through actors.
        SpriteNode node = new SpriteNode();
        int[] baseIds = {17, 18};
        int[] topIds = {54, 55};
        if (GameCanvas.isValidSlot(type)) {
            this.loadResources(baseIds);
            this.loadResources(topIds);
        }
        // actorType keeps the type. Later isValidSlotIndex checks and the aiCount updates read
        // it rather than the parameter.
        node.actorType = (byte) type;
        node.aiRepeatCount = level <= 0 ? 1 : level;
        switch (type) {
            case 0:
                node.name = "\u73a9\u5bb6";
                node.maxHitPoints = 2000;
                node.hitPoints = 2000;
                node.teamId = 1;
                node.bodyWidth = 34;
                node.bodyHeight = 72;
                node.skillIds = new int[]{11, 15, 16, 30, 18, 19, 20, 14, 12};
                node.skillDamage = new int[]{60, 60, 100, 100, 200, 150, 400, 400, 200};
                if (this.charName.compareTo("kyo") == 0) {
                    node.resourceIds = new int[]{64, 65, 52, 66};
                    GameCanvas.charId = 1;
                    int[] specialIds = {65, 106};
                    this.loadResources(specialIds);
                    node.createProjectile(specialIds, this.getAnimation(specialIds));
                } else if (this.charName.compareTo("terry") == 0) {
                    node.resourceIds = new int[]{50, 51, 52, 53};
                    GameCanvas.charId = 2;
                    if (this.useKeyScreenAnimation) {
                        node.resourceIds = new int[]{50, 51, 52, 111};
                    }
                    int[] specialIds = {51, 105};
                    this.loadResources(specialIds);
                    node.createProjectile(specialIds, this.getAnimation(specialIds));
                } else if (this.charName.compareTo("athean") == 0) {
                    node.resourceIds = new int[]{70, 71, 52, 72};
                    GameCanvas.charId = 3;
                    int[] specialIds = {71, 108};
                    this.loadResources(specialIds);
                    node.createProjectile(specialIds, this.getAnimation(specialIds));
                } else if (this.charName.compareTo("kim") == 0) {
                    node.resourceIds = new int[]{67, 68, 52, 69};
                    GameCanvas.charId = 4;
                    int[] specialIds = {68, 107};
                    this.loadResources(specialIds);
                    node.createProjectile(specialIds, this.getAnimation(specialIds));
                } else if (this.charName.compareTo("leona") == 0) {
                    node.resourceIds = new int[]{73, 74, 52, 75};
                    GameCanvas.charId = 5;
                    int[] specialIds = {74, 109};
                    this.loadResources(specialIds);
                    node.createProjectile(specialIds, this.getAnimation(specialIds));
                } else if (this.charName.compareTo("ryo") == 0) {
                    node.resourceIds = new int[]{60, 61, 52, 62};
                    GameCanvas.charId = 6;
                } else if (this.charName.compareTo("iori") == 0) {
                    node.resourceIds = new int[]{57, 58, 52, 59};
                    GameCanvas.charId = 7;
                } else if (this.charName.compareTo("gis") == 0) {
                    node.resourceIds = new int[]{76, 77, 52, 78};
                    GameCanvas.charId = 8;
                    int[] specialIds = {77, 110};
                    this.loadResources(specialIds);
                    node.createProjectile(specialIds, this.getAnimation(specialIds));
                }
                // The ryo branch sets no middle layer, so this block supplies one based on charId.
                if (GameCanvas.charId == 6) {
                    int[] specialIds = {61, 63};
                    this.loadResources(specialIds);
                    node.createProjectile(specialIds, this.getAnimation(specialIds));
                }
                node.createHitSpark(baseIds, this.getAnimation(baseIds));
                node.createSuperCutIn(topIds, this.getAnimation(topIds));
                // Rebuilt on every player creation: a charIdNames entry "x" gives "u_h_x.png".
                // charId is static, so if charName matched none of the names above, the earlier
                // value is used.
                GameCanvas.imageNames[4] = new StringBuffer().append("u_h_").append(GameCanvas.charIdNames[GameCanvas.charId]).append(".png").toString();
                break;
            case 1: {
                node.maxHitPoints = 2000;
                node.hitPoints = 2000;
                node.resourceIds = new int[]{64, 65, 52, 66};
                // When charName equals charAlias, the opponent's first sheet id is replaced, so
                // the two fighters get different first sheets.
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.resourceIds[0] = 82;
                }
                node.createHitSpark(baseIds, this.getAnimation(baseIds));
                node.bodyWidth = 34;
                node.bodyHeight = 72;
                int[] specialIds = {65, 106};
                this.loadResources(specialIds);
                node.createProjectile(specialIds, this.getAnimation(specialIds));
                break;
            }
            case 2: {
                node.maxHitPoints = 2000;
                node.hitPoints = 2000;
                node.resourceIds = new int[]{50, 51, 52, 53};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.resourceIds[0] = 56;
                }
                node.bodyWidth = 34;
                node.bodyHeight = 72;
                int[] specialIds = {51, 105};
                this.loadResources(specialIds);
                node.createProjectile(specialIds, this.getAnimation(specialIds));
                break;
            }
            case 3: {
                node.maxHitPoints = 2000;
                node.hitPoints = 2000;
                node.resourceIds = new int[]{70, 71, 52, 72};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.resourceIds[0] = 84;
                }
                node.createHitSpark(baseIds, this.getAnimation(baseIds));
                int[] specialIds = {71, 108};
                this.loadResources(specialIds);
                node.createProjectile(specialIds, this.getAnimation(specialIds));
                node.bodyWidth = 34;
                node.bodyHeight = 72;
                break;
            }
            case 4: {
                node.maxHitPoints = 2000;
                node.hitPoints = 2000;
                node.resourceIds = new int[]{67, 68, 52, 69};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.resourceIds[0] = 83;
                }
                node.createHitSpark(baseIds, this.getAnimation(baseIds));
                node.bodyWidth = 34;
                node.bodyHeight = 72;
                int[] specialIds = {68, 107};
                this.loadResources(specialIds);
                node.createProjectile(specialIds, this.getAnimation(specialIds));
                break;
            }
            case 5: {
                node.maxHitPoints = 2000;
                node.hitPoints = 2000;
                node.resourceIds = new int[]{73, 74, 52, 75};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.resourceIds[0] = 85;
                }
                node.createHitSpark(baseIds, this.getAnimation(baseIds));
                node.bodyWidth = 34;
                node.bodyHeight = 72;
                int[] specialIds = {74, 109};
                this.loadResources(specialIds);
                node.createProjectile(specialIds, this.getAnimation(specialIds));
                break;
            }
            case 6: {
                node.maxHitPoints = 2000;
                node.hitPoints = 2000;
                node.resourceIds = new int[]{60, 61, 52, 62};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.resourceIds[0] = 81;
                }
                node.createHitSpark(baseIds, this.getAnimation(baseIds));
                node.bodyWidth = 34;
                node.bodyHeight = 72;
                int[] specialIds = {61, 63};
                this.loadResources(specialIds);
                node.createProjectile(specialIds, this.getAnimation(specialIds));
                break;
            }
            case 7:
                node.maxHitPoints = 2000;
                node.hitPoints = 2000;
                node.resourceIds = new int[]{57, 58, 52, 59};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.resourceIds[0] = 80;
                }
                node.createHitSpark(baseIds, this.getAnimation(baseIds));
                node.bodyWidth = 34;
                node.bodyHeight = 72;
                break;
            case 8: {
                node.maxHitPoints = 3500;
                node.hitPoints = 3500;
                node.resourceIds = new int[]{76, 77, 52, 78};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.resourceIds[0] = 86;
                }
                node.createHitSpark(baseIds, this.getAnimation(baseIds));
                node.bodyWidth = 34;
                node.bodyHeight = 72;
                int[] specialIds = {77, 110};
                this.loadResources(specialIds);
                node.createProjectile(specialIds, this.getAnimation(specialIds));
                break;
            }
            case 9:
                node.resourceIds = new int[]{89, 90};
                node.isHidden = true;
                break;
            case 10:
                node.resourceIds = new int[]{91, 92};
                node.isHidden = true;
                break;
            case 11:
                node.resourceIds = new int[]{101, 102};
                break;
            case 12:
                node.resourceIds = new int[]{29, 30};
                break;
            case 13:
                node.resourceIds = new int[]{29, 31};
                break;
            case 14:
                node.resourceIds = new int[]{115, 117, 119, 24};
                break;
            case 15:
                node.resourceIds = new int[]{23, 22, 25};
                break;
            case 16:
                node.resourceIds = new int[]{79, 16};
                break;
            case 17:
                node.resourceIds = new int[]{88, 104};
                break;
            case 18:
                node.resourceIds = new int[]{37, 38};
                break;
            case 19:
                node.resourceIds = new int[]{37, 39};
                break;
            case 20:
                node.resourceIds = new int[]{40, 41};
                break;
            case 21:
                node.resourceIds = new int[]{40, 42};
                break;
            default:
                node.bodyWidth = GameCanvas.mapTileWidth;
                node.bodyHeight = GameCanvas.mapTileHeight;
                break;
        }
        // The opponent's first four skills cost 60 each, where the player's cost 60, 60, 100, 100.
        // The opponent and playerFighter are linked both ways, so playerFighter must be set before any
        // opponent is added, or the partner assignment throws.
        if (type != 0 && GameCanvas.isValidSlot(node.actorType)) {
            node.skillIds = new int[]{11, 15, 16, 30, 18, 19, 20, 14, 12};
            node.skillDamage = new int[]{60, 60, 60, 60, 200, 150, 400, 400, 200};
            if (type == 8) {
                node.skillDamage = new int[]{100, 100, 150, 150, 250, 200, 600, 400, 400};
            }
            // enemyId is static and holds the type of the last opponent added.
            GameCanvas.enemyId = (byte) type;
            // link the enemy and the player to each other
            SpriteNode opponent = this.playerFighter;
            node.opponentNode = opponent;
            opponent.opponentNode = node;
            node.createHitSpark(baseIds, this.getAnimation(baseIds));
            node.createSuperCutIn(topIds, this.getAnimation(topIds));
        }
        this.loadResources(node.resourceIds);
        node.animationData = this.getAnimation(node.resourceIds);
        // listId is fighterCount at insertion time. removeFighter(index) leaves fighterCount
        // unchanged, so after a removal listId no longer matches the node's position in actors.
        // Only -1 and -2 reset the count.
        node.actorListIndex = this.fighterCount;
        this.setCellPosition(node, cellX, cellY);
        new StringBuffer().append("cellx + ").append(cellX).toString();
        node.setDirectionFlags(flags);
        node.name = name;
        if (GameCanvas.isValidSlot(node.actorType) && node.actorType != 0) {
            ++this.aiCount;
        }
        this.actors.add(node);
        new StringBuffer().append("add ").append(type).append(" listID= ").append(node.actorListIndex).toString();
        new StringBuffer().append("name = ").append(name).toString();
        ++this.fighterCount;
        return null;
    }

    // 999 leaves the corresponding coordinate unchanged
    private void setCellPosition(SpriteNode node, int cellX, int cellY) {
        if (cellX != 999) {
            node.worldX = this.cellCenter(cellX, cellY)[0];
        }
        if (cellY != 999) {
            node.worldY = this.cellCenter(cellX, cellY)[1];
        }
        // groundLineY always follows worldY, so the depth test in collides compares worldY values.
        node.groundLineY = node.worldY;
    }

    private void showHitSpark(SpriteNode node, int sparkSequence) {
        node.hitSparkLayer.isHidden = false;
        // The top layer sits bodyHeight above the node: worldY 200 with bodyHeight 72 puts it at 128.
        node.hitSparkLayer.worldY = node.worldY - node.bodyHeight;
        this.setFrame(node.hitSparkLayer, sparkSequence, node.getDirectionFlags(), true);
    }

    private void showSuperCutIn(SpriteNode node) {
        node.superCutInLayer.isHidden = false;
        // drawLayerShift is copied into savedDrawLayerShift before it is cleared, so the earlier value survives the
        // reset.
        node.savedDrawLayerShift = node.drawLayerShift;
        node.drawLayerShift = 0;
        node.superCutInLayer.worldY = 0;
        node.superCutInLayer.worldX = 0;
        this.setFrame(node.superCutInLayer, 0, node.getDirectionFlags(), true);
    }

    // ---- Fighter list management ----
    private SpriteNode getFighter(int index) {
        return (SpriteNode) this.actors.get(index);
    }

    private int indexOfName(String name) {
        // "-1" and "-2" pass through as the sentinels used by removeFighter, disableAi and
        // enableAi. The player's name maps to 0 without a search. An unknown name also yields -1,
        // so callers treat it like "-1".
        if (name.equals("-1")) return -1;
        if (name.equals("-2")) return -2;
        if (name.equals("\u73a9\u5bb6")) return 0;
        for (int i = 0; i < this.actors.size(); ++i) {
            if (!name.equals(this.getFighter(i).name)) continue;
            return i;
        }
        return -1;
    }

    private void removeFighter(int index) {
        // -1 removes every actor but index 0 and sets fighterCount to 1, and -2 removes all and
        // sets it to 0. Any other index removes one actor and shifts the later ones down by one.
        byte emptyFighterCount = 0;
        new StringBuffer().append("del=").append(index).toString();
        if (index == -1) {
            // Removing from the end keeps the remaining indices valid during the loop.
            for (int i = this.actors.size() - 1; i > 0; --i) {
                if (GameCanvas.isValidSlot(this.getFighter(i).actorType) && this.getFighter(i).actorType != 0) {
                    --this.aiCount;
                }
                this.actors.removeAt(i);
            }
            this.fighterCount = 1;
            return;
        }
        if (index == -2) {
            this.actors.clear();
            this.aiCount = 0;
            this.fighterCount = emptyFighterCount;
            return;
        }
        SpriteNode removedFighter = this.getFighter(index);
        if (GameCanvas.isValidSlot(removedFighter.actorType) && removedFighter.actorType != 0) {
            --this.aiCount;
        }
        new StringBuffer().append("delindex=").append(index).append(" max=").append(this.actors.size()).append(" cur").append(this.fighterCount).toString();
        this.actors.removeAt(index);
    }

    private void disableAi(int index) {
        // Sets updatesSuspended on the selected actors. -1 covers all but index 0, and -2 covers only
        // those whose actorType passes isValidSlotIndex. A single index also clears stateTicks and
        // changes that actor's state.
        if (index == -1) {
            for (int i = 1; i < this.actors.size(); ++i) {
                this.getFighter(i).updatesSuspended = true;
            }
            return;
        }
        if (index == -2) {
            for (int i = 0; i < this.actors.size(); ++i) {
                SpriteNode stoppedFighter = this.getFighter(i);
                if (!GameCanvas.isValidSlot(stoppedFighter.actorType)) continue;
                stoppedFighter = this.getFighter(i);
                stoppedFighter.updatesSuspended = true;
                new StringBuffer().append("-------isDisableAi--------=").append(this.getFighter(i).actorType).toString();
                new StringBuffer().append("---name----isDisableAi--------=").append(this.getFighter(i).name).toString();
            }
            return;
        }
        SpriteNode stoppedFighter = this.getFighter(index);
        stoppedFighter.updatesSuspended = true;
        stoppedFighter.stateTicks = 0;
        this.changeSpriteState(stoppedFighter, null, (short)32512);
    }

    private void enableAi(int index) {
        // -2 clears updatesSuspended on every actor, not only on the slot types that disableAi(-2) sets.
        if (index == -1) {
            for (int i = 1; i < this.actors.size(); ++i) {
                this.getFighter(i).updatesSuspended = false;
            }
            return;
        }
        if (index == -2) {
            for (int i = 0; i < this.actors.size(); ++i) {
                this.getFighter(i).updatesSuspended = false;
            }
            return;
        }
        this.getFighter(index).updatesSuspended = false;
    }

    private void setSpriteVisible(String name, boolean visible) {
        // An unknown name takes the -1 path and sets isHidden on every actor except index 0.
        int index;
        if ((index = this.indexOfName(name)) == -1) {
            for (int i = 1; i < this.actors.size(); ++i) {
                this.getFighter(i).isHidden = visible;
            }
            return;
        }
        new StringBuffer().append("setSprVisible name = ").append(name).append(" = ").append(visible ? "true" : "false").toString();
        new StringBuffer().append("index = ").append(index).toString();
        this.getFighter(index).isHidden = visible;
    }

    // ---- Collision ----

    private static boolean collides(SpriteNode a, SpriteNode b) {
        // The depth check comes first: the two priorities must lie within b.depthTolerance of each
        // other. Edge values 0 and 2 are horizontal, shifted by worldX, and 1 and 3 are
        // vertical, shifted by worldY. a uses its Y box and b its Z box, so swapping the arguments
        // can change the result.
        if (Math.abs(a.groundLineY - b.groundLineY) <= b.depthTolerance) {
            int al = a.attackBoxEdge(0) + a.worldX;
            int at = a.attackBoxEdge(1) + a.worldY;
            int ar = a.attackBoxEdge(2) + a.worldX;
            int ab = a.attackBoxEdge(3) + a.worldY;
            int bl = b.bodyBoxEdge(0) + b.worldX;
            int bt = b.bodyBoxEdge(1) + b.worldY;
            int br = b.bodyBoxEdge(2) + b.worldX;
            int bb = b.bodyBoxEdge(3) + b.worldY;
            // Every edge is pulled in by one, so boxes must overlap by two or more: with a's right
            // edge at 50, b's left edge must be 48 or less. A box whose left equals its right and
            // whose top equals its bottom never collides.
            int inset = 1;
            if (bl + inset > ar - inset || al + inset > br - inset || bt + inset > ab - inset || at + inset > bb - inset || al == ar && at == ab || bl == br && bt == bb) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static int getFrameByte(MapData data, int sequenceNumber, int stepNumber) {
        // Reads even column b*2 as an unsigned byte: b = 3 reads column 6, and a stored -1 gives
        // 255.
        return data.sequenceSteps[sequenceNumber][stepNumber << 1] & 255;
    }

    // ---- Sprite frames ----
    private void setFrame(SpriteNode node, int frameIdx, int flags, boolean force) {
        // The frame restarts only when forced or when the index changes. Otherwise the running
        // position in slots 2 and 3 is kept.
        MapData data = this.getAnimation(node.resourceIds);
        if (force | frameIdx != node.animationState[IDX_SEQUENCE]) {
            node.animationState[IDX_SEQUENCE] = frameIdx;
            node.animationState[2] = 0;
            node.animationState[3] = 0;
            node.animationState[0] = GameCanvas.getFrameByte(data, node.animationState[IDX_SEQUENCE], node.animationState[2]);
            node.sequenceFinished = false;
            node.pinnedFrame = -1;
            // setDirectionFlags runs while loopRestartStep holds the new frame index, which is reset to -1
            // right after, so these three lines must stay in this order.
            node.loopRestartStep = node.animationState[IDX_SEQUENCE];
            node.setDirectionFlags(flags);
            node.loopRestartStep = -1;
        }
    }

    // ---- Resources ----
    private static Image loadImage(String resourceName) {
        return GameCanvas.createImageFromResource(resourceName);
    }

    private static Image createImageFromResource(String resourceName) {
        // Any failure returns null. A name missing from the pack also ends here, because the null
        // buffer makes dataBuffer.length throw inside the try.
        try {
            byte[] dataBuffer = GameCanvas.readResource(resourceName);
            return Image.createImage(dataBuffer, 0, dataBuffer.length);
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("load resourceName").append(resourceName).append("--Error").toString());
            e.printStackTrace();
            return null;
        }
    }

    private static ByteArrayInputStream openResourceStream(String resourceName) {
        // Any failure returns null, including a name not in the pack.
        try {
            return new ByteArrayInputStream(GameCanvas.readResource(resourceName));
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Looks the name up in the pack index; the entry at position i is stored in "/pack/i"
    // with every byte shifted up by 8.
    private static byte[] readResource(String resourceName) throws IOException {
        // Index layout at resourcePath: short header size, short entry count, then per entry a UTF
        // name, a long offset and an int size. The first matching name wins, and its bytes come
        // from the separate "/pack/i" stream, exactly sizes[i] of them. No match returns null.
        DataInputStream in = new DataInputStream(resourceName.getClass().getResourceAsStream(resourcePath));
        short headerSize = in.readShort();
        short count = in.readShort();
        String[] names = new String[count];
        long[] offsets = new long[count];
        int[] sizes = new int[count];
        for (int i = 0; i < names.length; ++i) {
            names[i] = in.readUTF();
            offsets[i] = in.readLong() + headerSize;
            sizes[i] = in.readInt();
        }
        for (int i = 0; i < names.length; ++i) {
            if (!resourceName.equals(names[i])) continue;
            DataInputStream fileIn = new DataInputStream(resourceName.getClass().getResourceAsStream(new StringBuffer().append("/pack/").append(i).toString()));
            byte[] dataBuffer = new byte[sizes[i]];
            fileIn.readFully(dataBuffer);
            fileIn.close();
            int j = 0;
            // The subtraction wraps within a byte: a stored 10 becomes 2, and a stored 3 becomes
            // -5.
            while (j < dataBuffer.length) {
                int n = j++;
                dataBuffer[n] = (byte)(dataBuffer[n] - 8);
            }
            in.close();
            return dataBuffer;
        }
        in.close();
        return null;
    }

    // ---- Screen shake ----
    private void startScreenShake(int shakeKind, int shakePasses) {
        // shakeKind picks the kind: 1 shakes horizontally, 2 vertically, 3 both, and 4 and 5 move
        // nothing. shakePasses is the number of passes over the table, and -1 repeats until
        // stopScreenShake.
        // Values below -1 are ignored and leave any running shake untouched. screenShakeStep restarts at 0 so
        // the step stays inside the new table.
        if (shakePasses < -1) {
            return;
        }
        this.screenShakeKind = (byte)shakeKind;
        this.screenShakePassesLeft = (byte)shakePasses;
        this.screenShakeStep = 0;
    }

    private void stopScreenShake() {
        // screenShakePassesLeft 0 stops applyScreenShake at once, and screenShakeKind -1 matches no kind.
        this.screenShakePassesLeft = 0;
        this.screenShakeStep = 0;
        this.screenShakeKind = -1;
    }

    private void applyScreenShake(Graphics g) {
        if (this.screenShakePassesLeft != 0) {
            byte dx = 0;
            byte dy = 0;
            byte[] offsets = new byte[]{-4, 4, -2, 2, -1, 1};
            switch (this.screenShakeKind) {
                case 1: {
                    dx = offsets[this.screenShakeStep];
                    break;
                }
                case 2: {
                    offsets = new byte[]{-4, 4, -2, 2, -1, 1};
                    dy = offsets[this.screenShakeStep];
                    break;
                }
                case 3: {
                    offsets = new byte[]{1, -1, -1, 0, 0, 0};
                    dx = offsets[this.screenShakeStep];
                    dy = offsets[this.screenShakeStep];
                    break;
                }
                case 4: {
                    offsets = new byte[]{1, -1};
                    break;
                }
                case 5: {
                    offsets = new byte[]{1, 0};
                }
            }
            g.translate(dx, dy);
            // Each call applies one step and advances screenShakeStep. After the last entry it wraps to 0 and
            // uses up one pass: a six-entry table with shakePasses 3 lasts 18 calls, and kinds 4 and 5
            // use a pass every two calls. A screenShakePassesLeft of -1 is never decremented.
            int nextShakeStep = this.screenShakeStep;
            int shakeStep = nextShakeStep++;
            this.screenShakeStep = (byte)nextShakeStep;
            if (shakeStep > offsets.length - 2) {
                this.screenShakeStep = 0;
                if (this.screenShakePassesLeft != -1) {
                    --this.screenShakePassesLeft;
                    if (this.screenShakePassesLeft == 0) {
                        this.screenShakePassesLeft = 0;
                    }
                }
                g.translate(0, 0);
            }
        }
    }

    // ---- Fade bars ----
    private void startFade(int mode) {
        // Modes 1 and 3 grow the bars by 6 per drawFade call, and modes 2 and 4 shrink them by 6.
        // If bars are already showing and scriptState is 4, modes 1 and 3 finish at once and call
        // resumeAfterWait without animating. inputLocked stays true while a fade runs.
        this.fadeMode = (byte)mode;
        this.inputLocked = true;
        if (this.fadeMode == 1 || this.fadeMode == 3) {
            this.fadeStep = 6;
            if (this.fadeBarHeight > 0 && GameCanvas.scriptState == 4) {
                this.fadeMode = 0;
                this.fadeStep = 0;
                this.resumeAfterWait();
                this.inputLocked = false;
                return;
            }
        } else if (this.fadeMode == 2 || this.fadeMode == 4) {
            this.fadeStep = -6;
        }
    }

    private void drawFade(Graphics g) {
        if (this.fadeMode > 0) {
            this.fadeBarHeight = (short)(this.fadeBarHeight + this.fadeStep);
            if (this.fadeStep > 0) {
                // Modes 1 and 2 stop at 80, covering a quarter of the 320-pixel height at top and
                // bottom. Modes 3 and 4 stop at 160, where the bars meet. Growing ends once the
                // limit is passed: from 0, mode 1 stops at 84 after 14 calls and mode 3 at 162
                // after 27.
                short maxLevel = this.fadeMode > 2 ? (short)160 : 80;
                if (this.fadeBarHeight > maxLevel) {
                    this.fadeMode = 0;
                    this.fadeStep = 0;
                    this.resumeAfterWait();
                    this.inputLocked = false;
                }
            } else if (this.fadeBarHeight < this.fadeStep) {
                this.fadeMode = 0;
                this.fadeStep = 0;
                this.resumeAfterWait();
                this.inputLocked = false;
            }
        }
        if (this.fadeBarHeight > 0) {
            // The bars use fixed 240x320 coordinates. The clip is reset to that area, and the
            // earlier colour is restored after drawing.
            g.setClip(0, 0, 240, 320);
            int color = g.getColor();
            g.setColor(0);
            g.fillRect(0, 0, 240, this.fadeBarHeight);
            g.fillRect(0, 320 - this.fadeBarHeight, 240, this.fadeBarHeight);
            g.setColor(color);
        }
    }

	private void loadStage(String stage) {
		releaseAllResources();
		removeTriggerById(-1);
		aiCount = 0;
		// A rebuild also drops fighter -2 and clears playerFighter, so the null branch below creates a
		// fresh fighter 0.
		if (rebuildFightersOnLoad) {
			removeFighter(-2);
			playerFighter = null;
			rebuildFightersOnLoad = false;
		} else {
			removeFighter(-1);
		}
		cameraFrozen = false;
		collisionGrid = null;
		cameraFocus = null;
		cameraTargetX = 0;
		cameraTargetY = 0;
		cameraSpeedX = 0;
		cameraSpeedY = 0;
		cameraAccelerationY = 0;
		cameraX = 0;
		cameraTopY = 0;
		waitingForCamera = false;
		loadingScriptName = null;
		resetCursor();
		clearDoubleTap();
		stopScreenShake();
		fadeBarHeight = 0;
		fadeMode = 0;
		fadeStep = 0;
		inputLocked = false;
		System.gc();
		// The map file is named after charAlias, not after the stage argument.
		String stageName = charAlias;
		enemyRoundWins = 0;
		playerRoundWins = 0;
		difficulty = 0;
		attackCooldown = 0;
		DataInputStream in;
		if (playerFighter == null) {
			addPlayerSprite(1, 10, "玩家");
			playerFighter = getFighter(0);
		} else {
			loadResources(playerFighter.resourceIds);
			if (charId == 6) {
				int[] projectileImageIds = {61,63};
				loadResources(projectileImageIds);
				playerFighter.createProjectile(projectileImageIds, getAnimation(projectileImageIds));
			} else if (charId == 2) {
				int[] projectileImageIds = new int[2];
				projectileImageIds[0] = 51;
				projectileImageIds[1] = 105;
				loadResources(projectileImageIds);
				playerFighter.createProjectile(projectileImageIds, getAnimation(projectileImageIds));
			} else if (charId == 1) {
				int[] projectileImageIds = new int[2];
				projectileImageIds[0] = 65;
				projectileImageIds[1] = 106;
				loadResources(projectileImageIds);
				playerFighter.createProjectile(projectileImageIds, getAnimation(projectileImageIds));
			} else if (charId == 4) {
				int[] projectileImageIds = new int[2];
				projectileImageIds[0] = 68;
				projectileImageIds[1] = 107;
				loadResources(projectileImageIds);
				playerFighter.createProjectile(projectileImageIds, getAnimation(projectileImageIds));
			} else if (charId == 3) {
				int[] projectileImageIds = new int[2];
				projectileImageIds[0] = 71;
				projectileImageIds[1] = 108;
				loadResources(projectileImageIds);
				playerFighter.createProjectile(projectileImageIds, getAnimation(projectileImageIds));
			} else if (charId == 5) {
				int[] projectileImageIds = new int[2];
				projectileImageIds[0] = 74;
				projectileImageIds[1] = 109;
				loadResources(projectileImageIds);
				playerFighter.createProjectile(projectileImageIds, getAnimation(projectileImageIds));
			} else if (charId == 8) {
				int[] projectileImageIds = new int[2];
				projectileImageIds[0] = 77;
				projectileImageIds[1] = 110;
				loadResources(projectileImageIds);
				playerFighter.createProjectile(projectileImageIds, getAnimation(projectileImageIds));
			}
		}
		new StringBuffer().append("player==null=").append(playerFighter == null).toString();
		// Same rule as in resetRound: paused or aiDifficulty of 0 gives powerLevel 3 and powerPoints
		// 99.
		if (drawSwitch || aiDifficulty == 0) {
			playerFighter.powerLevel = 3;
			playerFighter.powerPoints = 99;
		}
		// Any read error ends parsing silently; grids keep whatever was read so far and the stage
		// still loads.
		try {
			in = openResource(new StringBuffer().append(stageName).append(".dat").toString());
			mapLayerCount = in.readUnsignedByte();
			new StringBuffer().append("layer = ").append(stageName).append("=").append(mapLayerCount).toString();
			int rows = in.readUnsignedShort();
			int cols = in.readUnsignedShort();
			new StringBuffer().append("rowVal= ").append(stageName).append("=").append(rows).append(" colVal =")
					.append(cols).toString();
			mapTileWidth = in.readUnsignedByte();
			mapTileHeight = in.readUnsignedByte();
			// Pixel size of the map is tile count times tile size, e.g. 30 cols of 16 pixel tiles
			// give 480.
			mapPixelWidth = cols * mapTileWidth;
			mapHeight = rows * mapTileHeight;
			int c;
			layers = new ObjectList(mapLayerCount);
			// Every map layer except the last gets a rows by cols grid, so a file declaring 3
			// layers fills two grids here.
			for (int k = 0; k < mapLayerCount - 1; k++) {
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
			if (mapLayerCount > 2) {
				for (int i = 1; i < mapLayerCount - 1; i++) {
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
			int collisionRows = in.readUnsignedShort();
			if (collisionRows != -1) {
				int collisionColumns = in.readUnsignedShort();
				collisionTileW = in.readUnsignedByte();
				collisionTileH = in.readUnsignedByte();
				collisionGrid = new short[collisionRows][collisionColumns];
				for (int r = 0; r < collisionRows; r++) {
					for (c = 0; c < collisionColumns; c++) {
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
				resourceCache[19] = createImageFromResource(
						new StringBuffer().append("u_n_").append(charName).append(".png").toString());
				resourceCache[20] = createImageFromResource(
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
				stageBackgroundId = 0;
			} else if (charAlias.compareTo("terry") == 0) {
				sprites = new Image[7];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				stageBackgroundId = 1;
			} else if (charAlias.compareTo("athean") == 0) {
				sprites = new Image[6];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				stageBackgroundId = 2;
			} else if (charAlias.compareTo("kim") == 0) {
				sprites = new Image[9];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				stageBackgroundId = 3;
			} else if (charAlias.compareTo("leona") == 0) {
				sprites = new Image[2];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				stageBackgroundId = 4;
			} else if (charAlias.compareTo("ryo") == 0) {
				sprites = new Image[6];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				stageBackgroundId = 5;
			} else if (charAlias.compareTo("iori") == 0) {
				sprites = new Image[4];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				stageBackgroundId = 6;
			} else if (charAlias.compareTo("gis") == 0) {
				sprites = new Image[4];
				for (i = 0; i < sprites.length; i++)
					sprites[i] = createImageFromResource(
							new StringBuffer().append(charAlias).append("_add").append(i).append(".png").toString());
				stageBackgroundId = 7;
			}
			animTick = 0;
			stageAnimFrame = 0;
			bobDir = 0;
			bobOffset = 0;
			dropDir = 0;
			loadResources(new int[] { 6, 3, 8, 9, 11, 12, 13, 14, 15, 87, 93, 94, 95 });
			resourceCache[19] = createImageFromResource(
					new StringBuffer().append("u_n_").append(charName).append(".png").toString());
			resourceCache[20] = createImageFromResource(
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
			setCameraTarget(0, 0, 0, 0, true);
		}
		// Positions are published only after the camera has been placed.
		declareVariable("px", String.valueOf(playerFighter.worldX));
		declareVariable("pz", String.valueOf(playerFighter.groundLineY));
		declareVariable("mx", String.valueOf(cameraX));
		declareVariable("mz", String.valueOf(cameraTopY));
	}

	private void saveGame() {
		String dbName = "fighter98";
		try {
			RecordStore.deleteRecordStore(dbName);
		} catch (RecordStoreException e) {
			System.out.println("delete RMS rms1 failure");
		}
		try {
			ByteArrayOutputStream saveBytesOut = new ByteArrayOutputStream();
			DataOutputStream saveDataOut;
			(saveDataOut = new DataOutputStream(saveBytesOut)).writeBoolean(drawSwitch);
			saveDataOut.writeByte(mode);
			saveDataOut.writeBoolean(showTitleBar);
			saveDataOut.writeBoolean(drawn);
			saveDataOut.writeBoolean(showScore);
			saveDataOut.writeBoolean(showNetwork);
			saveDataOut.writeBoolean(showSound);
			saveDataOut.writeBoolean(showLogo);
			for (byte index = 0; index < skillKeyBindings.length; index++)
				saveDataOut.writeByte(skillKeyBindings[index]);

			// The store was deleted just above, so it is normally empty here and the record is
			// added fresh, with its new id kept in saveRecordId.
			saveStore = RecordStore.openRecordStore(dbName, true);
			byte saveRecordData[] = saveBytesOut.toByteArray();
			if (saveStore.getNumRecords() == 0) {
				saveRecordId = saveStore.addRecord(saveRecordData, 0, saveRecordData.length);
			} else {
				saveStore.setRecord(saveRecordId, saveRecordData, 0, saveRecordData.length);
			}
			saveStore.closeRecordStore();
			saveDataOut.close();
			saveBytesOut.close();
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
		byte defaultRecord[] = new byte[4];
		for (byte counter = 0; counter < defaultRecord.length; counter++)
			defaultRecord[counter] = 0;
		try {
			saveStore = RecordStore.openRecordStore(dbName, true);
			// The newest record is taken to be the one just before the next free id.
			saveRecordId = saveStore.getNextRecordID();
			if (saveRecordId > 0)
				saveRecordId--;
			if (saveStore.getNumRecords() == 0) {
				// A fresh store gets a 4 byte all-zero record.
				saveRecordId = saveStore.addRecord(defaultRecord, 0, defaultRecord.length);
			} else {
				byte savedRecord[] = saveStore.getRecord(saveRecordId);
				ByteArrayInputStream savedRecordBytes = new ByteArrayInputStream(savedRecord);
				DataInputStream savedRecordIn = new DataInputStream(savedRecordBytes);
				drawSwitch = savedRecordIn.readBoolean();
				mode = savedRecordIn.readByte();
				showTitleBar = savedRecordIn.readBoolean();
				drawn = savedRecordIn.readBoolean();
				showScore = savedRecordIn.readBoolean();
				showNetwork = savedRecordIn.readBoolean();
				showSound = savedRecordIn.readBoolean();
				showLogo = savedRecordIn.readBoolean();
				for (byte index = 0; index < skillKeyBindings.length; index++)
					skillKeyBindings[index] = savedRecordIn.readByte();

				savedRecordIn.close();
				savedRecordBytes.close();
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
		playerFighter.hitPoints = playerFighter.maxHitPoints;
		playerFighter.opponentNode.hitPoints = playerFighter.opponentNode.maxHitPoints;
		playerFighter.opponentNode.comboHitCount = (byte) 0;
		playerFighter.comboHitCount = (byte) 0;
		playerFighter.opponentNode.powerPoints = 0;
		playerFighter.powerPoints = 0;
		playerFighter.opponentNode.powerLevel = (byte) 0;
		playerFighter.powerLevel = (byte) 0;
		playerFighter.burstTimer = (byte) 0;
		// With aiDifficulty at 0 or while paused, powerLevel starts at 3 and performMove never
		// lowers it, so moves using it never run out.
		if (aiDifficulty == 0 || drawSwitch) {
			playerFighter.powerLevel = 3;
			playerFighter.powerPoints = 99;
		} else {
			playerFighter.powerLevel = 0;
			playerFighter.powerPoints = 0;
		}
		setCellPosition(playerFighter, 7, 18);
		setCellPosition(playerFighter.opponentNode, 17, 18);
		playerFighter.setDirectionFlags(2);
		playerFighter.opponentNode.setDirectionFlags(1);
		// Each round starts with the two fighters at columns 7 and 17 and the camera at x 80.
		cameraX = 80;
		changeSpriteState(playerFighter, null, (short) 0);
		changeSpriteState(playerFighter.opponentNode, null, (short) 0);
		perfectRound = false;
		koFlashActive = false;
		battleRunning = false;
		battleTicks = 0;
		roundTimeLeft = 99;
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
		byte foundEnemyId = 0;
		// The search starts at 1, so a name that matches only entry 0, or none, leaves enemyId at
		// 0.
		for (byte i = 1; i < charIdNames.length; i++)
			if (charAlias.compareTo(charIdNames[i]) == 0) {
				foundEnemyId = i;
				break;
			}
		enemyId = foundEnemyId;
		setVariable("enemyID", String.valueOf(enemyId));
	}

	/**
	 * Returns the first slot holding the value, or -1 if none does.
	 */
	private byte moveSlotOfKey(byte pressedSpecialKey) {
		for (byte i = 0; i < skillKeyBindings.length; i++)
			if (skillKeyBindings[i] == pressedSpecialKey)
				return i;
		return -1;
	}

	private void performMove(SpriteNode sprite, byte type) {
		switch (type) {
		case 0:
			// Move 0 needs powerLevel above 0 and no burstTimer left; it then sets burstTimer to 100,
			// which blocks a repeat while it is above 0.
			if (sprite.burstTimer > 0 || sprite.powerLevel <= 0) {
				break;
			}
			sprite.burstTimer = (byte) 100;
			if (!drawSwitch && aiDifficulty != 0) {
				sprite.powerLevel--;
			}
			changeSpriteState(sprite, null, (short) 9);
			startScreenShake(1, 1);
			break;
		case 1:
			if (sprite.powerLevel > 0) {
				if (!drawSwitch && aiDifficulty != 0) {
					sprite.powerLevel--;
				}
				changeSpriteState(sprite, null, (short) 513);
				showSuperCutIn(sprite);
				playerSuperMoveFlags[0] = true;
			}
			break;
		case 2:
			if (sprite.powerLevel > 0) {
				if (!drawSwitch && aiDifficulty != 0) {
					sprite.powerLevel--;
				}
				playerSuperMoveFlags[1] = true;
				changeSpriteState(sprite, null, (short) 516);
				showSuperCutIn(sprite);
			}
			break;
		case 3:
			if (sprite.powerLevel > 0) {
				if (!drawSwitch && aiDifficulty != 0) {
					sprite.powerLevel--;
				}
				playerSuperMoveFlags[2] = true;
				changeSpriteState(sprite, null, (short) 520);
				showSuperCutIn(sprite);
			}
			break;
		}
	}

	private void drawStageBackground(Graphics g) {
		// Stage decorations are drawn only in game state 3.
		if (gameState != 3) {
			return;
		}
		switch (stageBackgroundId) {
		case 0:
			g.drawImage(sprites[5], 202 - cameraX, 267 - cameraTopY, 0);

			// 横向循环滚动
			int scrollStripY = 252 - cameraTopY;
			// Two copies 239 pixels apart scroll 2 pixels a frame; wrapping once one copy is fully
			// off to the left keeps the strip seamless.
			g.drawImage(sprites[6], animTick, scrollStripY, 0);
			g.drawImage(sprites[6], animTick + 239, scrollStripY, 0);

			animTick -= 2;
			if (animTick < -239) {
				animTick = 0;
			}

			g.drawImage(sprites[7], mapPixelWidth - cameraX, 45 - cameraTopY + stageAnimFrame, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(sprites[8], mapPixelWidth - cameraX, 124 - cameraTopY + bobOffset, Graphics.TOP | Graphics.RIGHT);

			// 上下往返移动
			if (bobDir == 0) {
				// stageAnimFrame climbs to 61 then falls to -1 before turning, so the sprite moves
				// about 62 pixels up and down.
				stageAnimFrame += 1;
				if (stageAnimFrame > 60) {
					bobDir = 1;
				}
			} else {
				stageAnimFrame -= 1;
				if (stageAnimFrame < 0) {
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
			g.drawImage(sprites[5], 0 - cameraX, 241 - cameraTopY, 0);
			g.drawImage(sprites[6], 219 - cameraX, 274 - cameraTopY, 0);
			break;

		case 2:
			g.drawImage(sprites[3], 0 - cameraX, 290 - cameraTopY, 0);

			int animStripX = 7 - cameraX;
			// The clip shows one 45 pixel frame of a two frame strip; the first frame is drawn on
			// every third tick of battleTicks, the second otherwise.
			g.setClip(animStripX, 256, 45, 64);
			if (battleTicks % 3 == 0) {
				g.drawImage(sprites[4], animStripX, 256, 0);
			} else {
				g.drawImage(sprites[4], animStripX - 45, 256, 0);
			}

			animStripX = mapPixelWidth - 40 - cameraX;
			g.setClip(animStripX, 259, 36, 61);
			if (battleTicks % 3 == 0) {
				g.drawImage(sprites[5], animStripX, 259, 0);
			} else {
				g.drawImage(sprites[5], animStripX - 36, 259, 0);
			}

			// Restores the full 240 by 320 clip so later drawing is not cut to the last frame box.
			g.setClip(0, 0, 240, 320);
			break;

		case 3:
			// The vertical offset steps 61, 60, 59, 60 as stageAnimFrame passes 5, 10 and 15.
			if (stageAnimFrame < 5) {
				g.drawImage(sprites[8], 0 - cameraX, 182 - cameraTopY + 61, 0);
				drawMirroredImage(g, sprites[8], mapPixelWidth - cameraX, 182 - cameraTopY + 61, Graphics.TOP | Graphics.RIGHT);
			} else if (stageAnimFrame < 10) {
				g.drawImage(sprites[8], 0 - cameraX, 182 - cameraTopY + 60, 0);
				drawMirroredImage(g, sprites[8], mapPixelWidth - cameraX, 182 - cameraTopY + 60, Graphics.TOP | Graphics.RIGHT);
			} else if (stageAnimFrame < 15) {
				g.drawImage(sprites[8], 0 - cameraX, 182 - cameraTopY + 59, 0);
				drawMirroredImage(g, sprites[8], mapPixelWidth - cameraX, 182 - cameraTopY + 59, Graphics.TOP | Graphics.RIGHT);
			} else {
				g.drawImage(sprites[8], 0 - cameraX, 182 - cameraTopY + 60, 0);
				drawMirroredImage(g, sprites[8], mapPixelWidth - cameraX, 182 - cameraTopY + 60, Graphics.TOP | Graphics.RIGHT);
			}
			break;

		case 4:
		case 5:
		case 6:
		default:
			break;

		case 7:
			g.drawImage(sprites[2], 30 - cameraX, 278 - cameraTopY, 0);
			g.drawImage(sprites[3], 220 - cameraX, 290 - cameraTopY, 0);
			break;

		case 66:
			break;
		}
	}

   private void drawScene(Graphics graphics) {
      switch(this.stageBackgroundId) {
      case 0:
         graphics.drawImage(this.sprites[0], 0, 0 - cameraTopY, 0);
         // (0 - cameraX) >> 1 scrolls this layer at half camera speed. The shift rounds toward
         // negative infinity, so cameraX 3 gives -2.
         graphics.drawImage(this.sprites[1], 0 - cameraX >> 1, 31 - cameraTopY, 0);
         graphics.drawImage(this.sprites[2], 0 - cameraX, 107 - cameraTopY, 0);
         // These sprites are drawn only when battleTicks is a multiple of 3, which makes them blink.
         if(this.battleTicks % 3 == 0) {
            graphics.drawImage(this.sprites[3], 109 - cameraX, 178 - cameraTopY, 0);
            graphics.drawImage(this.sprites[4], 120 - cameraX, 199 - cameraTopY, 0);
            graphics.drawImage(this.sprites[4], 121 - cameraX, 220 - cameraTopY, 0);
            return;
         }
         break;
      case 1:
         graphics.drawImage(this.sprites[1], 0 - cameraX / 10, 0 - cameraTopY, 0);
         // This layer ignores cameraTopY and stays at y 93.
         graphics.drawImage(this.sprites[2], 0 - cameraX >> 1, 93, 0);
         graphics.drawImage(this.sprites[0], 0 - cameraX, 117 - cameraTopY, 0);
         ++this.stageAnimFrame;
         // A 20-step cycle: steps 1-4 sprite 3, 5-9 sprite 4, 10-14 nothing, 15-19 sprite 4. At 20
         // it resets and draws nothing that frame.
         if(this.stageAnimFrame < 5) {
            graphics.drawImage(this.sprites[3], 284 - cameraX, 154 - cameraTopY, 0);
         } else if(this.stageAnimFrame < 10) {
            graphics.drawImage(this.sprites[4], 284 - cameraX, 154 - cameraTopY, 0);
         } else if(this.stageAnimFrame >= 15) {
            if(this.stageAnimFrame < 20) {
               graphics.drawImage(this.sprites[4], 284 - cameraX, 154 - cameraTopY, 0);
            } else {
               this.stageAnimFrame = 0;
            }
         }

         // animTick only counts down here, wrapping to 240 once it passes -(mapPixelWidth + 240).
         if(this.animTick < -(mapPixelWidth + 240)) {
            this.animTick = 240;
         }

         --this.animTick;
         return;
      case 2:
         graphics.drawImage(this.sprites[0], 0, 0 - cameraTopY, 0);
         graphics.drawImage(this.sprites[1], 0 - cameraX, 0 - cameraTopY, 0);
         if(this.battleTicks % 3 == 0) {
            graphics.drawImage(this.sprites[2], 267 - cameraX, 158 - cameraTopY, 0);
            return;
         }
         break;
      case 3:
         if(this.battleTicks % 3 == 0) {
            // bobOffset ping-pongs between 0 and 4, one step every third battleTicks.
            if(this.bobDir == 0) {
               ++this.bobOffset;
               if(this.bobOffset >= 4) {
                  this.bobDir = 1;
               }
            } else if(this.bobDir == 1) {
               --this.bobOffset;
               if(this.bobOffset <= 0) {
                  this.bobDir = 0;
               }
            }
         }

         graphics.drawImage(this.sprites[0], 0, -6 + this.bobOffset, 0);
         graphics.drawImage(this.sprites[1], 58 - (cameraX >> 2), 99 - cameraTopY + (this.bobOffset >> 1), 0);
         ++this.animTick;
         // Steps 1-9 sprite 2, 10-14 sprite 3, 15-19 sprite 4. Step 20 shows sprite 2 again and
         // restarts at 1.
         if(this.animTick < 10) {
            graphics.drawImage(this.sprites[2], 60, 30 - cameraTopY, 0);
         } else if(this.animTick < 15) {
            graphics.drawImage(this.sprites[3], 60, 30 - cameraTopY, 0);
         } else if(this.animTick < 20) {
            graphics.drawImage(this.sprites[4], 60, 30 - cameraTopY, 0);
         } else {
            graphics.drawImage(this.sprites[2], 60, 30 - cameraTopY, 0);
            this.animTick = 1;
         }

         ++this.stageAnimFrame;
         if(this.stageAnimFrame < 5) {
            graphics.drawImage(this.sprites[5], 0 - cameraX, 182 - cameraTopY, 0);
         } else if(this.stageAnimFrame < 10) {
            graphics.drawImage(this.sprites[6], 0 - cameraX, 182 - cameraTopY, 0);
         } else if(this.stageAnimFrame < 15) {
            graphics.drawImage(this.sprites[7], 0 - cameraX, 182 - cameraTopY, 0);
         } else {
            graphics.drawImage(this.sprites[6], 0 - cameraX, 182 - cameraTopY, 0);
            this.stageAnimFrame = 1;
         }
         break;
      case 4:
         graphics.drawImage(this.sprites[0], 0, 0 - cameraTopY, 0);
         graphics.drawImage(this.sprites[1], 0 - cameraX, 0 - cameraTopY, 0);
         return;
      case 5:
         // Two copies 233 px apart scroll up one pixel per frame and wrap at 233, tiling the
         // height with no gap.
         graphics.drawImage(this.sprites[0], 0, 0 - cameraTopY - this.bobOffset, 0);
         graphics.drawImage(this.sprites[0], 0, 233 - cameraTopY - this.bobOffset, 0);
         ++this.bobOffset;
         if(this.bobOffset > 233) {
            this.bobOffset = 0;
         }

         // Four copies 122 px apart scroll up 2 px per frame. The offset wraps after 244, two
         // copies' height, so the pattern repeats.
         graphics.drawImage(this.sprites[1], 80 - cameraX, 0 - cameraTopY - this.stageAnimFrame, 0);
         graphics.drawImage(this.sprites[1], 80 - cameraX, 122 - cameraTopY - this.stageAnimFrame, 0);
         graphics.drawImage(this.sprites[1], 80 - cameraX, 244 - cameraTopY - this.stageAnimFrame, 0);
         graphics.drawImage(this.sprites[1], 80 - cameraX, 366 - cameraTopY - this.stageAnimFrame, 0);
         this.stageAnimFrame += 2;
         if(this.stageAnimFrame > 244) {
            this.stageAnimFrame = 0;
         }

         graphics.drawImage(this.sprites[2], 0 - cameraX, 0 - cameraTopY, 0);
         ++this.animTick;
         if(this.animTick < 2) {
            graphics.drawImage(this.sprites[3], 223 - cameraX, 180 - cameraTopY, 0);
         } else if(this.animTick < 4) {
            graphics.drawImage(this.sprites[4], 223 - cameraX, 180 - cameraTopY, 0);
         } else if(this.animTick < 6) {
            graphics.drawImage(this.sprites[5], 223 - cameraX, 180 - cameraTopY, 0);
         } else {
            graphics.drawImage(this.sprites[3], 223 - cameraX, 180 - cameraTopY, 0);
            this.animTick = 0;
         }
         break;
      case 6:
         graphics.drawImage(this.sprites[0], 0, 0 - cameraTopY, 0);
         graphics.drawImage(this.sprites[1], 0 - cameraX >> 1, 51 - cameraTopY, 0);
         graphics.drawImage(this.sprites[2], 0 - cameraX, 91 - cameraTopY, 0);
         return;
      case 7:
         graphics.drawImage(this.sprites[0], 0 - cameraX >> 2, 0 - cameraTopY, 0);
         graphics.drawImage(this.sprites[1], 0 - cameraX, 124 - cameraTopY, 0);
      }

   }

   private void drawScreen(Graphics graphics) {
      // Modes 3, 29, 35, 38 and 39 draw the background scene; 27 and 31 draw only sprite 0 at the
      // origin; any other mode draws nothing.
      if(gameState == 3) {
         this.drawScene(graphics);
         return;
      }

      if(gameState == 29) {
         this.drawScene(graphics);
         return;
      }

      if(gameState != STATE_TUTORIAL && gameState != 31) {
         if(gameState == 35 || gameState == 38 || gameState == 39) {
            this.drawScene(graphics);
         }
         return;
      }

      graphics.drawImage(this.sprites[0], 0, 0, 0);
   }

   public final void setScriptState(int state) {
      if(state == 4) {
         // Each waiting command pushes one token. resumeAfterWait removes these tokens and
         // restarts the script.
         this.scriptWaitTokens.add(new Integer(state));
      }

      scriptState = state;
   }

   private void resumeAfterWait() {
      // Walks backwards so removeAt does not shift entries that are still to be visited. Every
      // wait token is removed at once, not just one.
      for(int i = this.scriptWaitTokens.size() - 1; i >= 0; --i) {
         if(((Integer)this.scriptWaitTokens.get(i)).intValue() == 4) {
            this.scriptWaitTokens.removeAt(i);
         }
      }

      // Scripts run again (mode 3) only when no other entry is left in scriptWaitTokens.
      if(this.scriptWaitTokens.isEmpty()) {
         scriptState = 3;
      }

   }

   public final String loadScriptText(String resourceName) {
      scriptState = 5;
      // Old scripts are dropped and gc requested before reading the new text, so both script sets
      // are not held at once. Mode 5 stops stepScript until a script is called.
      currentScript.clear();
      scriptSections.clear();
      System.gc();
      scriptCommandIndex = 0;
      String text = this.readTextResource(resourceName).toString();
      int lineStart = 0;
      String sectionName = null;
      String firstSection = null;
      ObjectList commands = new ObjectList();

      for(int pos = 0; pos < text.length(); ++pos) {
         if(text.charAt(pos) == ']') {
            sectionName = new String(text.substring(lineStart, pos + 1).trim());
            lineStart = pos + 1;
            // A header must be followed by a newline. Without one, indexOf returns -1 and the next
            // charAt throws.
            pos = text.indexOf(10, pos);
         }

         if(text.charAt(pos) == '\n') {
            String line = new String(text.substring(lineStart, pos).trim());
            // lineStart stays on the newline itself; the trim on the next line strips it.
            lineStart = pos;
            if(line.trim().length() > 0) {
               // first character is the command code, the rest its comma separated arguments
               ObjectList args = this.splitArgs(line.substring(1), ",");
               // The code is the first character minus '0'. "5" gives 5 and 'A' (65) gives 17, so
               // codes above 9 use characters past '9'.
               args.addFirst((new StringBuffer()).append(line.charAt(0) - 48).append("").toString());
               commands.add(args);
            }
         }

         // A section is stored when the next '[' appears or at the last character. A final line
         // with no newline after it is never parsed, so the text should end with '\n'.
         if(text.charAt(pos) == '[' && pos > 0 || pos == text.length() - 1) {
            if(firstSection == null) {
               // Text must start with a section header, or sectionName is still null here. The
               // stored key keeps its brackets, which findScript adds back; the returned name has
               // them removed.
               firstSection = sectionName.substring(1, sectionName.length() - 1);
            }

            scriptSections.put(sectionName, commands.copy());
            commands.clear();
         }
      }

      return firstSection;
   }

   public final void callScript(String name) {
      try {
         ObjectList script;
         if((script = findScript(name)) == null) {
            return;
         }

         // A negative value (set by command 3) is kept. Any positive position is reset so the
         // script starts at its first command.
         if(scriptCommandIndex > 0) {
            scriptCommandIndex = 0;
         }

         currentScript.clear();
         this.scriptWaitTokens.clear();
         // Runs a copy, so the list cached in scriptSections is never changed. Clearing scriptWaitTokens
         // drops pending waits, so resumeAfterWait below always restarts stepping.
         currentScript = script.copy();
         this.resumeAfterWait();
         (new StringBuffer()).append("call[").append(name).append("]").toString();
      } catch (Exception e) {
         // On any failure the running script is emptied and stepping restarts from 0.
         currentScript.clear();
         scriptCommandIndex = 0;
      }

   }

   private static ObjectList findScript(String name) {
      try {
         return (ObjectList)scriptSections.get((new StringBuffer()).append("[").append(name).append("]").toString());
      } catch (Exception e) {
         return null;
      }
   }

   public final void stepScript() {
      if(scriptState == 3) {
         // One command per call, and only while mode is 3. Past the end, mode 5 stops stepping.
         if(scriptCommandIndex < currentScript.size()) {
            this.executeCommand((ObjectList)currentScript.get(scriptCommandIndex));
            ++scriptCommandIndex;
            return;
         }

         scriptState = 5;
         if(!currentScript.isEmpty()) {
            currentScript.clear();
         }
      }

   }

   private void executeCommand(ObjectList command) {
      int code;
      // Code 13 marks the end of a conditional loop body and 9 is ignored; both do nothing here.
      if((code = command.getInt(0)) != 13 && code != 9) {
         switch(code) {
         case 0: {
            String taskName = command.getString(1);
            command.getBoolean(2);
            boolean taskFlag = command.getBoolean(3);
            this.loadingScriptName = null;
            this.loadingTask = new DownloadTask(this, taskName, taskFlag);
            break;
         }
         case 2:
            gameState = 3;
            this.loadingInProgress = false;
            break;
         case 3:
            // Set to -1 so that the increment in stepScript after this command lands on 0, the
            // first command of the called script.
            scriptCommandIndex = -1;
            this.callScript(command.getString(1));
            break;
         case 4:
            declareVariable(command.getString(1), command.getString(2));
            break;
         case 5:
            this.setVariable(command.getString(1), command.getString(2));
            break;
         case 6: {
            String varName = command.getString(1);
            int slot;
            if((slot = variableIndex(varName)) >= 0) {
               scriptVariables.removeAt(slot);
            }
            break;
         }
         case 7:
            this.applyArithmetic(command.getString(1));
            break;
         case 8:
            if(this.evaluateCondition(command.getString(1), command.getString(2))) {
               return;
            }
            break;
         case 10:
            jumpToLabel(command.getString(1));
            break;
         case 11:
            scriptState = 5;
            // Moving to the end makes the next stepScript call find no command and stop.
            scriptCommandIndex = currentScript.size();
            break;
         case 12:
            this.runConditional(command.getString(1));
            break;
         case 14:
            this.setScriptState(4);
            this.scriptWaitTicks = command.getInt(1);
            this.scriptWaitActive = true;
            break;
         case 15: {
            String triggerName = command.getString(1);
            String triggerEvent = command.getString(2);
            String triggerArgs = command.getString(3);
            String[] trigger;
            (trigger = new String[5])[0] = triggerName;
            trigger[1] = triggerEvent;
            trigger[2] = String.valueOf(countOccurrences(triggerArgs, "|"));
            trigger[3] = triggerArgs;
            trigger[4] = String.valueOf(this.nextTriggerId);
            ++this.nextTriggerId;
            (new StringBuffer()).append("add Trigger=").append(trigger[0]).toString();
            this.scriptTriggers.add(trigger);
            break;
         }
         case 16:
            this.removeTriggerNamed(command.getString(1), command.getInt(2));
            break;
         case 17: {
            String stageName = command.getString(1);
            command.getString(2);
            this.loadStage(stageName);
            break;
         }
         case 18:
         case 19:
         case 20:
         case 31:
         case 33:
         case 34:
         case 41:
         case 42:
         case 47:
            break;
         case 21:
            this.addSprite(command.getInt(1), command.getInt(2), command.getInt(3), parseFlagCode(command.getString(4)), command.getInt(5), command.getString(6));
            break;
         case 22:
            this.removeFighter(this.indexOfName(command.getString(1)));
            break;
         case 23:
         case 24: {
            this.setScriptState(4);
            SpriteNode fighter = this.getFighter(this.indexOfName(command.getString(1)));
            int[] center = this.cellCenter(command.getInt(2), command.getInt(3));
            fighter.walkTargetX = center[0];
            fighter.walkTargetY = center[1];
            // Both codes move the fighter to the cell centre; 24 enters state 5, 23 state 4.
            if(code == 24) {
               this.changeSpriteState(fighter, null, (short)5);
            } else {
               this.changeSpriteState(fighter, null, (short)4);
            }
            break;
         }
         case 25: {
            int index = this.indexOfName(command.getString(1));
            int x = command.getInt(2);
            int y = command.getInt(3);
            this.setCellPosition(this.getFighter(index), x, y);
            break;
         }
         case 26:
            this.getFighter(this.indexOfName(command.getString(1))).setDirectionFlags(parseFlagCode(command.getString(2)));
            break;
         case 27: {
            int index = this.indexOfName(command.getString(1));
            String repeatText = command.getString(2);
            String frameText = command.getString(3);
            String delayText = command.getString(4);
            String nameText = command.getString(5);
            SpriteNode fighter = this.getFighter(index);
            // "cur" keeps the current value, "max" takes the fighter's maximum
            fighter.aiRepeatCount = repeatText.toLowerCase().compareTo("cur") == 0 ? fighter.aiRepeatCount : parseIntSafe(repeatText);
            if(frameText.toLowerCase().compareTo("max") == 0) {
               fighter.hitPoints = fighter.maxHitPoints;
            } else {
               fighter.hitPoints = frameText.toLowerCase().compareTo("cur") == 0 ? fighter.hitPoints : parseIntSafe(frameText);
            }
            (new StringBuffer()).append("spt.hp ").append(fighter.hitPoints).toString();
            if(delayText.toLowerCase().compareTo("max") == 0) {
               fighter.powerPoints = fighter.maxPowerPoints;
            } else {
               fighter.powerPoints = delayText.toLowerCase().compareTo("cur") == 0 ? fighter.powerPoints : parseIntSafe(delayText);
            }
            fighter.name = nameText.toLowerCase().compareTo("cur") == 0 ? fighter.name : nameText;
            break;
         }
         case 28:
            this.disableAi(this.indexOfName(command.getString(1)));
            break;
         case 29:
            this.enableAi(this.indexOfName(command.getString(1)));
            break;
         case 30:
            this.setSpriteVisible(command.getString(1), command.getBoolean(2));
            break;
         case 32: {
            SpriteNode fighter = this.getFighter(this.indexOfName(command.getString(1)));
            this.changeSpriteState(fighter, null, (short)command.getInt(2));
            String frameText;
            if((frameText = command.getString(3)) != "") {
               this.setFrame(fighter, parseIntSafe(frameText), fighter.getDirectionFlags(), true);
            }
            break;
         }
         case 35:
            this.waitingForCamera = true;
            this.setScriptState(4);
            this.setCameraTarget(command.getInt(1), command.getInt(2), command.getInt(3), command.getInt(4), command.getBoolean(5));
            break;
         case 36: {
            this.setScriptState(4);
            this.waitingForCamera = true;
            int index = this.indexOfName(command.getString(1));
            boolean jumpNow = command.getBoolean(2);
            this.cameraFocus = this.getFighter(index);
            if(jumpNow) {
               cameraX = this.cameraFocus.worldX - this.cameraOffsetX;
               cameraTopY = this.cameraFocus.worldY - cameraOffsetY;
               this.cameraSpeedX = 4;
               this.cameraSpeedY = 4;
               // The forced camera update runs with cameraFrozen off; the previous value is restored
               // afterwards.
               boolean savedAudio = this.cameraFrozen;
               this.cameraFrozen = false;
               this.cameraSnapPending = true;
               this.updateCamera();
               this.cameraFrozen = savedAudio;
            }

            if(cameraX < 0) {
               cameraX = 0;
            }
            if(cameraTopY < 0) {
               cameraTopY = 0;
            }
            break;
         }
         case 37: {
            String message = command.getString(1);
            int duration = command.getInt(2);
            if(message.compareTo("null") == 0) {
               this.lastMessage = null;
            } else {
               this.lastMessage = message;
               this.messageTicksLeft = duration;
               (new StringBuffer()).append("message:").append(this.lastMessage).toString();
               // A duration of 0 falls back to 40. The text "null" clears the message instead.
               if(this.messageTicksLeft == 0) {
                  this.messageTicksLeft = 40;
               }
            }
            break;
         }
         case 38:
            this.setScriptState(4);
            this.showDialog(command.getString(1), command.getString(2));
            break;
         case 39:
            this.setScriptState(4);
            this.startFade(command.getInt(1));
            break;
         case 40:
            this.setScriptState(4);
            this.startFade(command.getInt(1));
            break;
         case 43:
            command.getBoolean(1);
            break;
         case 44:
            this.loadResourceByName(command.getString(1));
            break;
         case 46:
            releaseResourceByName(command.getString(1));
            break;
         case 48: {
            int screen = command.getInt(1);
            String option = command.getString(2);
            // Screen 20 also holds the script until it is resumed.
            if(screen == 20) {
               this.setScreen(screen);
               this.setScriptState(4);
               return;
            }
            if(option != "") {
               this.showScreen(screen, command.getBoolean(2));
               return;
            }
            this.setScreen(screen);
            break;
         }
         case 49: {
            int hits = 0;

            // Starts at 1, so actor 0 is never hit, and at most killAllLimit fighters are hit.
            for(int i = 1; i < this.actors.size(); ++i) {
               SpriteNode fighter;
               if(isValidSlot((fighter = this.getFighter(i)).actorType) && hits < this.killAllLimit) {
                  fighter.hitPoints = -1;
                  this.applyHitDamage(fighter, null);
                  ++hits;
               }
            }
            break;
         }
         case 50:
            this.slowMotion = command.getInt(1) == 1;
            break;
         case 51: {
            SpriteNode fighter = this.getFighter(this.indexOfName(command.getString(1)));
            fighter.hitPoints = fighter.maxHitPoints;
            break;
         }
         case 52:
            this.resetRound();
            break;
         case 53:
            this.inputLocked = command.getBoolean(1);
            break;
         case 54:
            this.playerRoundWins = variableValue("k");
            this.enemyRoundWins = variableValue("i");
            this.perfectRound = false;
            // perfectRound is set when either playerFighter or its next node has hitPoints equal to
            // maxHitPoints.
            if(this.playerFighter.hitPoints == this.playerFighter.maxHitPoints || this.playerFighter.opponentNode.hitPoints == this.playerFighter.opponentNode.maxHitPoints) {
               this.perfectRound = true;
            }

            this.inputLocked = true;
            this.disableAi(-2);
            break;
         case 55:
            this.setCharacters(command.getString(1), command.getString(2));
            break;
         case 56:
            this.applyUnlock(command.getInt(1));
            break;
         case 57:
            ++this.storyOpponentIndex;
            // storyOpponentIndex runs 1..6 through characterOrder, so that array needs at least 7
            // entries. After the sixth, the sequence ends on screen 2.
            if(this.storyOpponentIndex > 6) {
               if(getStageCode() == -1) {
                  this.showScreen(2, false);
                  return;
               }
               this.applyUnlock(getStageCode());
               this.showScreen(2, false);
               return;
            }
            this.setCharacters(this.charName, charIdNames[characterOrder[this.storyOpponentIndex]]);
            this.resetRound();
            break;
         default:
            break;
         }
      }

   }

   private void runConditional(String condition) {
      if(this.evaluateComparison(condition)) {
         String varName = null;
         int limit = 0;
         int opIndex = 0;

         while(opIndex < 6) {
            int opPos;
            // The operator characters are tried in the order of this string, not by where they
            // occur. With "a<b=c", '=' is found first, so varName is "a<b".
            if((opPos = condition.indexOf("=!<>[]".charAt(opIndex))) == -1) {
               ++opIndex;
               continue;
            }

            varName = condition.substring(0, opPos);
            String operand;
            if(variableIndex(operand = condition.substring(opPos + 1, condition.length())) != -1) {
               limit = variableValue(operand);
            } else {
               limit = parseIntSafe(operand);
            }
            break;
         }

         // run the following commands until the variable reaches the limit
         int pos = scriptCommandIndex + 1;
         while(variableValue(varName) < limit) {
            ObjectList command;
            int code = (command = (ObjectList)currentScript.get(pos)).getInt(0);
            this.executeCommand(command);
            if(code == 13) {
               pos = scriptCommandIndex + 1;
               continue;
            }

            ++pos;
         }

         // Set one short so that the increment in stepScript resumes at pos. When the comparison
         // is false, nothing is skipped and stepScript runs the body commands once in order.
         scriptCommandIndex = pos - 1;
      }

   }

   private void tickScriptWait() {
      // Post-decrement means a count of N resumes on call N+1. With scriptWaitTicks 2, the calls see 2,
      // 1 and 0, and the third call resumes.
      if(this.scriptWaitActive && this.scriptWaitTicks-- <= 0) {
         this.resumeAfterWait();
         this.scriptWaitActive = false;
      }

   }

   /**
    * Result stays in 0..max inclusive, but only one step of overflow is handled. With max 5, 4 + 3
    * gives 0, not 1, and 0 - 1 gives 5.
    */
   private static int wrapIndex(int value, int max, int step) {
      int next = value + step;
      if(step < 0) {
         if(next < 0) {
            next = max;
         }
      } else if(next > max) {
         next = 0;
      }

      return next;
   }

     /**
      * Resources are loaded lazily and cached by index, and the file extension picks the loader. A
      * .pak or unknown extension leaves the slot null, so the same null is returned on every call.
      */
     private Object getCachedResource(int index) {
        String resourceName = imageNames[index];
        if (resourceCache[index] == null) {
            if (resourceName.toLowerCase().endsWith("png")) {
                resourceCache[index] = createImageFromResource(resourceName);
            }
            else if (resourceName.toLowerCase().endsWith("ani")) {
                resourceCache[index] = loadAnimation(resourceName);
            }
            else if (resourceName.toLowerCase().endsWith("pnc")) {
                // all lines but the last are hex colours in (from, to) pairs; the last line names the PNG
                String[] lines = readLines(resourceName);
                // The last line is the PNG name, not a colour, so it is left out here. A file with
                // only the name line has no pairs, and the palette is left as it is.
                int[] colorMap = new int[lines.length - 1];
                for (int i = 0; i < colorMap.length; i++)
                    colorMap[i] = Integer.parseInt(lines[i].trim(), 16);
                String pngName = lines[lines.length - 1];
                byte[] pngData = null;
                try {
                    pngData = readResource(pngName);
                } catch (IOException e) {
                }
                byte[] seg = pngData;

                if (seg != null) {
                    // find the PLTE chunk
                    int idx = 8;
                    while (true) {
                        if (seg[idx + 4] == 'P'
                            && seg[idx + 5] == 'L'
                            && seg[idx + 6] == 'T'
                            && seg[idx + 7] == 'E')
                            break;
                        // Skip to the next chunk: the data length plus 8 bytes of header plus 4
                        // bytes of CRC.
                        idx += readInt32(seg, idx) + 8 + 4;
                    }
                    // Each palette entry is 3 bytes (R, G, B), so a 30-byte PLTE holds 10 entries.
                    int paletteSize = readInt32(seg, idx) / 3;
                    int startPos = idx + 8;
                    int endPos = idx + 8 + readInt32(seg, idx);
                    int pos = startPos;
                    byte r1, g1, b1, r2, g2, b2;
                    int ci = 0;
                    while (ci < paletteSize) {
                        // Pairs are tried in file order, and the first matching "from" colour
                        // wins. The break stops a recoloured entry from being matched again by a
                        // later pair. With an odd colour count, the last line before the PNG name
                        // is never used.
                        for (int j = 0; j < (colorMap.length >> 1); j++) {
                            int src = j << 1;
                            // Only the low 24 bits of each hex value count. 0x00FF8800 compares as
                            // r=0xFF, g=0x88, b=0x00.
                            r1 = (byte) (colorMap[src] >> 16);
                            g1 = (byte) (colorMap[src] >> 8);
                            b1 = (byte) colorMap[src];
                            r2 = seg[pos];
                            g2 = seg[pos + 1];
                            b2 = seg[pos + 2];
                            if (r1 == r2 && g1 == g2 && b1 == b2) {
                                src++;
                                seg[pos] = (byte) (colorMap[src] >> 16);
                                seg[pos + 1] = (byte) (colorMap[src] >> 8);
                                seg[pos + 2] = (byte) colorMap[src];
                                break;
                            }
                        }
                        pos += 3;
                        ci++;
                    }
                    // recompute the CRC of the modified PLTE chunk
                    int crcStart = startPos - 4;
                    int crcLen = paletteSize * 3 + 4;
                    int crc = 0xFFFFFFFF;
                    // This is the standard CRC-32 table with the reflected polynomial 0xEDB88320,
                    // as PNG requires. It is rebuilt on every .pnc load.
                    int[] table = new int[256];
                    for (int t = 0; t < table.length; t++) {
                        int c = t;
                        for (int k = 0; k < 8; k++) {
                            if ((c & 1) == 1)
                                c = 0xEDB88320 ^ (c >>> 1);
                            else
                                c >>>= 1;
                        }
                        table[t] = c;
                    }
                    // The register starts at 0xFFFFFFFF and the result is inverted afterwards.
                    // Without both steps the stored CRC would not match and the decoder may reject
                    // the image.
                    for (int i = crcStart; i < crcStart + crcLen; i++) {
                        crc = table[(crc ^ seg[i]) & 0xFF] ^ (crc >>> 8);
                    }
                    int finalCrc = crc ^ 0xFFFFFFFF;
                    // PNG stores the CRC big-endian, right after the chunk data.
                    seg[endPos] = (byte) (finalCrc >> 24);
                    seg[endPos + 1] = (byte) (finalCrc >> 16);
                    seg[endPos + 2] = (byte) (finalCrc >> 8);
                    seg[endPos + 3] = (byte) finalCrc;
                }

                // This decodes the palette-patched bytes, not the file as stored.
                if (pngData != null)
                    resourceCache[index] = Image.createImage(pngData, 0, pngData.length);
            }
            else if (resourceName.toLowerCase().endsWith("txt")) {
                resourceCache[index] = readLines(resourceName);
            }
            else if (resourceName.toLowerCase().endsWith("pak")) {
                // nothing is cached for .pak resources
            }
        }
        return resourceCache[index];
    }
    
    private void loadResourceByName(String name) {
        for (int k = 0; k < imageNames.length; k++) {
            if (imageNames[k].compareTo(name) == 0) {
                getCachedResource(k);
                return;
            }
        }
    }

    private void loadResources(int[] ids) {
        for (int i = 0; i < ids.length; i++)
            getCachedResource(ids[i]);
    }

    private void preloadResource(int index) {
        getCachedResource(index);
    }

     private static void releaseAllResources() {
        // Clearing the slots only drops this cache's references. System.gc() is a hint, and any
        // other holder keeps its image alive.
        for (int i = 0; i < resourceCache.length; i++)
            resourceCache[i] = null;
        System.gc();
    }
    
    private static void releaseResource(int index) {
        resourceCache[index] = null;
        System.gc();
    }

    private static void releaseResourceByName(String name) {
        for (int k = 0; k < imageNames.length; k++) {
            // Only the stored name is lowercased, so the name passed in must already be lowercase
            // to match. Loading by name, by contrast, compares exactly.
            if (imageNames[k].toLowerCase().compareTo(name) == 0) {
                releaseResource(k);
                return;
            }
        }
    }
   
    private void sortByKeys(int[] keys, int[] values) {
        // keys must not be empty, and values must be at least as long as keys.
        quickSortByKeys(keys, values, 0, keys.length - 1);
    }

    private void quickSortByKeys(int[] keys, int[] values, int lo, int hi) {
        // The middle key is moved to hi as the pivot. Every swap is repeated on values, so each
        // key stays paired with its value.
        int mid = (lo + hi) / 2;
        swapEntries(keys, mid, hi);
        swapEntries(values, mid, hi);
        int pivot = keys[hi];
        int j = hi;
        int i = lo - 1;
        while (true) {
            while (keys[++i] < pivot) {
            }
            while (j != 0 && keys[--j] > pivot) {
            }
            swapEntries(keys, i, j);
            swapEntries(values, i, j);
            if (i >= j)
                break;
        }
        swapEntries(keys, i, j);
        swapEntries(values, i, j);
        swapEntries(keys, i, hi);
        swapEntries(values, i, hi);
        if (i - lo > 1)
            quickSortByKeys(keys, values, lo, i - 1);
        if (hi - i > 1)
            quickSortByKeys(keys, values, i + 1, hi);
    }

    private static void swapEntries(int[] a, int i, int j) {
        int tmp = a[i];
        a[i] = a[j];
        a[j] = tmp;
    }

    
    private int[] cellCenter(int cellColumn, int cellRow) {
        int[] centerPoint = new int[2];
        // This shifts by 4, so it assumes 16-pixel cells whatever collisionTileW holds. For c=2
        // with a 16-wide tile: 32 + 8 = 40.
        centerPoint[0] = (cellColumn << 4) + (collisionTileW >> 1);
        centerPoint[1] = (cellRow << 4) + (collisionTileH >> 1);
        return centerPoint;
    }
    

    private int cellIndex (int x, int y)
	{
		// Anything outside the grid's pixel area gives -1, and tileValueAt maps that to -1.
		if ((x < 0) || (y < 0) || (x >= collisionGrid[0].length * collisionTileW) || (y >= collisionGrid.length * collisionTileH))
		{
			return -1;
		}
		else
		{
			y >>= 4;
			x >>= 4;
			// Cells are 16 pixels, stored row-major. With 10 columns, x=40, y=20 gives 1 * 10 + 2
			// = 12.
			return y * collisionGrid[0].length + x;
		} 
	}
    
    private int cellIndexOf (SpriteNode sprite)
	{
		return cellIndex (sprite.worldX + sprite.velocityX, sprite.groundLineY + sprite.groundLineSpeed);
	}
    
    private int tileAt (int x, int y)
	{
		return tileValueAt (cellIndex (x, y));
	}
    
    private byte tileValueAt (int index)
	{
		try
		{
			// Any index that does not map into the grid, including -1, ends in an exception and
			// gives -1. Tile values are narrowed from short to byte.
			int gridColumns = collisionGrid[0].length;
			int y = index / gridColumns;
			int x = index % gridColumns;

			return (byte) collisionGrid[y][x];
		}
		catch (Exception e)
		{
			return -1;
		}
	}
    
    /*
     * Returns -1 when nothing blocks the move, else a flag in the high bits
     * (0x1/0x2 map edge, 0x10/0x20 higher tile ahead, 0x4/0x8 screen edge,
     * 0x40/0x80 no tile above/below) with the sprite's cell index in the low 16 bits.
     */
 private int collisionDirection (SpriteNode sprite)
    {
        // velocityX and groundLineSpeed act as the horizontal and vertical step for this move. Horizontal
        // movement is checked first, and vertical edges are only checked when dx is 0.
        int dx = sprite.velocityX, dy = sprite.groundLineSpeed;

        int x = sprite.worldX, y = sprite.groundLineY;
        int nx = x + dx, ny = y + dy;

        if (dx != 0)
        {
            int curTile = tileAt (x, y);

            boolean positiveStep = (dx > 0);

            // first tile on the way that differs from the starting one
            int nextTile;
            scan:
            {
                if (Math.abs (nx - x) >= 16 || Math.abs (ny - y) >= 16)
                {
                    int startTile = tileAt (x, y);
                    int stepX = nx < x ? -1 : 1, stepY = ny < y ? -1 : 1;
                    for (int j = y; stepY == 1 ? j <= ny : j >= ny; j += stepY)
                    {
                        for (int i = x; stepX == 1 ? i <= nx : i >= nx; i += stepX)
                        {
                            int scannedTile = tileAt (i, j);

                            if (startTile != scannedTile)
                            {
                                nextTile = scannedTile;
                                break scan;
                            }
                        }
                    }
                    nextTile = startTile;
                }
                else
                {
                    nextTile = tileAt (nx, ny);
                }
            }

            // The cell index is masked into the low 16 bits. A sprite off the grid gives -1, which
            // becomes 0xFFFF.
            int spriteCellIndex = cellIndexOf (sprite);
            // The checks run in this order: map edges, then a higher tile ahead, then screen
            // edges. The first one that applies is the only flag returned.
            if (nx <= (sprite.bodyWidth >> 1) && dx < 0)
            {
                return 0x10000 | spriteCellIndex & 0xFFFF;
            }
            if (nx >= collisionGrid[0].length * collisionTileW - (sprite.bodyWidth >> 1) && dx > 0)
            {
                return 0x20000 | spriteCellIndex & 0xFFFF;
            }
            // A nextTile of -1 means off the grid, so it never counts as a higher tile.
            if (curTile < nextTile && nextTile >= 0)
            {
                if (positiveStep)
                    return 0x200000 | spriteCellIndex & 0xFFFF;
                return 0x100000 | spriteCellIndex & 0xFFFF;
            }
            // 240 is the visible width in pixels, measured from cameraX.
            if (nx - cameraX <= (sprite.bodyWidth >> 1))
            {
                return 0x40000 | spriteCellIndex & 0xFFFF;
            }
            if (nx - cameraX >= 240 - (sprite.bodyWidth >> 1))
            {
                return 0x80000 | spriteCellIndex & 0xFFFF;
            }
        }
        else
       if (dy != 0)
        {
            boolean positiveStep = (dy > 0);

            int tile = tileAt (nx, ny);
            int spriteCellIndex = cellIndexOf (sprite);
            if (tile == -1)
            {
                if (positiveStep)
                {
                    // Moving down with no tile under the target position also zeroes the vertical
                    // step before reporting.
                    sprite.groundLineSpeed = 0;

                    return 0x800000 | spriteCellIndex & 0xFFFF;
                }
                return 0x400000 | spriteCellIndex & 0xFFFF;
            }
        }
        return -1;
    }
    
     private boolean applyHitDamage(SpriteNode victim, SpriteNode striker) {
        if (victim.hitPoints > 0) {
        // If the attacker's animationState[1] is not in skillIds, the damage comes from entry 0 of
        // skillDamage.
        int strikerMove     = striker.animationState[IDX_SEQUENCE];
        int damageSlot = 0;
        for (int i = 0; i < striker.skillIds.length; i++) {
            if (strikerMove == striker.skillIds[i]) {
                damageSlot = i;
                break;
            }
        }
        
            int dmg = striker.skillDamage[damageSlot];
            boolean fullHit = true;
                    
            if (victim.stateId == 3584 && isAirborne(striker)) {
                dmg /= 20;
                fullHit = false;
            }

            // For example, 40 becomes 60 with burstTimer > 0. With actorType 0 and aiDifficulty =
            // 1, a further 30 is taken off, leaving 30.
            if (striker.burstTimer > 0)
                dmg += dmg >> 1;
            
            if (victim.actorType == 0)
                dmg -= 15 * (3 - aiDifficulty);
            if (dmg < 0)
                dmg = 0;
            
            victim.hitPoints -= dmg;

            // The attacker gains dmg / 4 (dmg / 10 for the reduced airborne hit), and the target
            // gets half of that. dmg 30 gives 7 and 3.
            int gain;
            if (!fullHit)
                gain = dmg / 10;
            else
                gain = dmg >> 2;

            addGauge(striker, gain);
            addGauge(victim, gain / 2);
        }
        // In the tutorial the target is held at 1 whatever damage was dealt.
        if (gameState == STATE_TUTORIAL)
            victim.hitPoints = 1;
        else if (victim.hitPoints <= 0) {
            // Returns true only on the switch into state 770. A target already in 770 returns
            // false.
            koFlashActive = true;
            inputLocked = true;
            if (victim.stateId != 770) {
                changeSpriteState(victim, striker, (short) 770);
                victim.hitPoints = 0;
                return true;
            }
        }

        return false;
    }

    private void resolveCollision(SpriteNode self, SpriteNode target) {
        if ((self.getDirectionFlags() & 2) != 0) {
            // The target is pushed away from self according to self's direction flags: 6 pixels
            // per step, or 10 when self is sprite 518.
            target.velocityX = 6;
            if (self.stateId == 518)
                target.velocityX = 10;
        } else if ((self.getDirectionFlags() & 1) != 0) {
            target.velocityX = -6;
            if (self.stateId == 518)
                target.velocityX = -10;
        }

        final int direction = collisionDirection(target);
        // -1 shifted right by 16 stays -1, so "not blocked" skips the switch. The tile-step and
        // vertical flags (0x10, 0x20, 0x40, 0x80) fall to default.
        if ((direction >> 16) >= 0)
        switch (direction >> 16) {
            case 0x01:
                if (self.stateId == 518)
                    self.velocityX = 4;
                else
                    self.velocityX = 1;
                target.worldX = target.bodyWidth >> 1;
                break;

            case 0x02:
                if (self.stateId == 518)
                    self.velocityX = -4;
                else
                    self.velocityX = -1;
                target.worldX = mapPixelWidth - (target.bodyWidth >> 1);
                break;

            case 0x04:
                target.setScreenX(target.bodyWidth >> 1);
                target.velocityX = 0;
                break;
            case 0x08:
                target.velocityX = 0;
                target.setScreenX(240 - (target.bodyWidth >> 1));
                break;

            case 0x41:
                target.worldX = target.bodyWidth >> 1;
                target.velocityX = 0;
                target.groundLineSpeed = 0;
                break;
            case 0x81:
                target.worldX = target.bodyWidth >> 1;
                target.velocityX = 0;
                target.groundLineSpeed = 0;
                break;
            default:
                break;
        }

        applyVelocity(target);
        applyVelocity(self);
        
    }

private boolean tryAttack(SpriteNode assailant, SpriteNode defender) {
        // A target whose stateId high byte is 3 (768 to 1023, which covers the reaction states
        // set below) cannot be hit, and neither can one with hitPoints 0 or below.
        if (collides(assailant, defender) && (byte) (defender.stateId >> 8) != 3 && defender.hitPoints > 0) {
            switch (defender.actorType) {
                case 0: {
                    // The cooldown blocks every attacker except sprite 0x0215.
                    if (attackCooldown != 0 && assailant.stateId != 0x0215) {
                        return false;
                    }
                    defender.attackChainCount = 0;
                    if (defender.velocityY == 0) {
                        if (defender.stateId == 3584) {
                            // The attacker's horizontal step is clamped to 2 either way. Damage is
                            // applied only while the attacker is airborne.
                            if (Math.abs(assailant.velocityX) > 0) {
                                assailant.velocityX = (assailant.velocityX > 0) ? 2 : -2;
                            }
                            if (isAirborne(assailant))
                                applyHitDamage(defender, assailant);
                            showHitSpark(defender, 2);

                            resolveCollision(assailant, defender);
                            return true;
                        } else {
                            switch (assailant.animationState[IDX_SEQUENCE]) {
                                case 0x0B: {
                                    changeSpriteState(defender, assailant, (short) 770);
                                }
                                return true;

                                case 0x0C:
                                case 0x0E: {
                                    changeSpriteState(defender, assailant, (short) 770);
                                }
                                return true;

                                case 0x0F: {
                                    changeSpriteState(defender, assailant, (short) 769);
                                }
                                return true;

                                case 0x10: {
                                    changeSpriteState(defender, assailant, (short) 768);
                                }
                                return true;

                                case 0x12: {
                                    changeSpriteState(defender, assailant, (short) 771);
                                }
                                return true;

                                case 0x13: {
                                    changeSpriteState(defender, assailant, (short) 771);
                                }
                                return true;

                                case 0x14: {
                                    changeSpriteState(defender, assailant, (short) 770);
                                }
                                return true;
                                case 30: {
                                    changeSpriteState(defender, assailant, (short) 770);
                                }
                                return true;
                                default:
                                    return true;
                            }
                        }
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    if (defender.velocityY == 0) {
                        if (defender.stateId == 3584) {
                            changeSpriteState(defender, null, (short) 3584);
                            showHitSpark(defender, 2);
                            if (Math.abs(assailant.velocityX) > 0) {
                                assailant.velocityX = (assailant.velocityX > 0) ? 2 : -2;
                            }
                            if (isAirborne(assailant))
                                applyHitDamage(defender, assailant);
                            resolveCollision(assailant, defender);
                            return true;
                        } else {
                            // When the attacker's actorType is not 0, the hit counts but
                            // changes no state.
                            if (assailant.actorType == 0) {
                                switch (assailant.animationState[IDX_SEQUENCE]) {
                                    case 0x0B: {
                                        changeSpriteState(defender, assailant, (short) 770);
                                    }
                                    return true;

                                    case 0x0C:
                                    case 0x0E: {
                                        changeSpriteState(defender, assailant, (short) 770);
                                    }
                                    return true;

                                    case 0x0F: {
                                        // A 531 target also sends the attacker into 770.
                                        if (defender.stateId == 531) {
                                            changeSpriteState(assailant, defender, (short) 770);
                                        }
                                        changeSpriteState(defender, assailant, (short) 769);
                                    }
                                    return true;

                                    case 0x10: {
                                        if (defender.stateId == 531) {
                                            changeSpriteState(assailant, defender, (short) 770);
                                        }
                                        changeSpriteState(defender, assailant, (short) 768);
                                    }
                                    return true;

                                    case 0x12: {
                                        changeSpriteState(defender, assailant, (short) 771);
                                    }
                                    return true;
                                     case 0x13: {
                                        changeSpriteState(defender, assailant, (short) 771);
                                    }
                                    return true;

                                    case 0x14: {
                                        changeSpriteState(defender, assailant, (short) 770);
                                    }
                                    return true;
                                    case 30: {
                                        changeSpriteState(defender, assailant, (short) 770);
                                    }
                                    return true;
                                    default:
                                        return true;
                                }
                            }
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return true;
                }
            }
            // This is reached when the target's velocityY is not 0: any hit then gives state 770.
            changeSpriteState(defender, assailant, (short) 770);
            return true;
        } else {
            // The attacker's bottom layer can land a hit of its own while it is not hidden. It is
            // set to frame 1 once it does.
            if (assailant.projectileLayer != null && !assailant.projectileLayer.isHidden && collides(assailant.projectileLayer, defender) && (byte)(defender.stateId >> 8) != 3) {
                setFrame(assailant.projectileLayer, 0x01, assailant.projectileLayer.getDirectionFlags(), true);
                switch (defender.actorType) {
                    case 0:
                        changeSpriteState(defender, assailant, (short) 770);
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        changeSpriteState(defender, assailant, (short) 770);
                        break;

                    default:
                        break;
                }
                return true;
            }
        }
        return false;
    }

    private void setSpriteState(SpriteNode stateSubject, short state) {
        changeSpriteState(stateSubject, null, state);
    }

    private void changeSpriteState(SpriteNode changingSprite, SpriteNode causingSprite, short state) {
        
        // The previous id is kept in previousStateId. This, the stateTicks reset and applyMove only run when
        // the state really changes.
        if (changingSprite.stateId != state) {
        changingSprite.previousStateId  = changingSprite.stateId;
        changingSprite.stateId  = state;
        changingSprite.stateTicks = 0;
        
        switch (changingSprite.actorType) {
            case 0:
                applyMove(changingSprite, causingSprite, state);
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                applyMove(changingSprite, causingSprite, state);
                break;

            default:
                break;
        }
        }

        // The actorType 9, 10 and 12 branches run even if the state did not change. For 9, only
        // states 0 to 3 become frames.
        if (changingSprite.actorType == 9) {
            switch (state) {
                case 0: {
                    setFrame(changingSprite, state, changingSprite.getDirectionFlags(), true);
                    inputLocked = true;
                }
                return;
                case 1: {
                    setFrame(changingSprite, state, changingSprite.getDirectionFlags(), true);
                    inputLocked = true;
                }
                return;
                case 2: {
                    setFrame(changingSprite, state, changingSprite.getDirectionFlags(), true);
                    inputLocked = true;
                }
                return;
                case 3: {
                    setFrame(changingSprite, state, changingSprite.getDirectionFlags(), true);
                    inputLocked = true;
                }
                break;
                default:
                    break;
            }
            return;
        } else if (changingSprite.actorType == 10) {
            battleRunning = false;
            setFrame(changingSprite, state, changingSprite.getDirectionFlags(), true);
            return;
        }
        else if (changingSprite.actorType == 12)
        {
            setFrame(changingSprite, state, changingSprite.getDirectionFlags(), true);
        }
        
    }
    

  
  
  /**
   * Dispatches on actorType. 1 to 8 always update the sprite, 0 depends on gameState, and 9 and
   * above drive menu items through animationState[1].
   */
  private void updateActorByType(SpriteNode sprite)
  {
      switch (sprite.actorType)
      {
          case 0: if(gameState == 29)
          {
      	    updateAiFighter(sprite);
          }
          else
          {
      	    stepFighterState(sprite);
          }
          return;
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          updateAiFighter(sprite);
          break; 
          case 9:
          switch (sprite.animationState[IDX_SEQUENCE])
          {
          case 0:
            if (sprite.sequenceFinished) 
            {
              setFrame(sprite, 3, sprite.getDirectionFlags(), true);
           }
            break;
          case 1:
            if (sprite.sequenceFinished) 
            {
              setFrame(sprite, 3, sprite.getDirectionFlags(), true);
            }
            break;
          case 2:
            if (sprite.sequenceFinished) 
            {
              setFrame(sprite, 3, sprite.getDirectionFlags(), true);
            }
            break;
          case 3:
            // Setting isHidden makes this branch run only once per sprite, even if sequenceFinished stays
            // true.
            if ((sprite.sequenceFinished) && (!sprite.isHidden)) 
            {
              battleRunning=true;
              sprite.isHidden = true;
              inputLocked=false; 
              enableAi(-2);
              // The screen opens only with a player present, outside gameState 29, before
              // gameOver, and while player is not full.
              if ((player != null) && (gameState != 29) && (!gameOver) && (!player.isFull())) 
              {
                if ((!musicOn) || (mode != 0)) 
                {
                  showScreen(player.initialValue, true);
                }
              }
            }
            break;
          default:
          }
          
          return ;
          case 10:
            // States 0 to 2 latch: the first finished tick turns sequenceFinished into isHidden, and after
            // that
            // this case does nothing.
            if (!sprite.isHidden) 
            {
	            switch (sprite.animationState[IDX_SEQUENCE]) 
              {
              case 0:
                if (sprite.sequenceFinished) 
                {
                  sprite.isHidden = true;
                  sprite.sequenceFinished = false;
                }
                break; 
              case 1:
                if (sprite.sequenceFinished) 
                {
                  sprite.isHidden = true;
                  sprite.sequenceFinished = false;
                }
                break; 
              case 2:
                if (sprite.sequenceFinished) 
                {
                  sprite.isHidden = true;
                  sprite.sequenceFinished = false;
                }
                break;
              default:
              }
            }
          return ;
          
          case 12:
            if (!sprite.isHidden) 
            {
           	  switch (sprite.animationState[IDX_SEQUENCE])
              {
              case 0:
                if (sprite.sequenceFinished) 
                {
                  sprite.sequenceFinished = false;
                  sprite.isHidden = true;
                }
              default:
              }
            }
            return ;
          
          case 13:
            if (!sprite.isHidden) 
            {
	            switch (sprite.animationState[IDX_SEQUENCE])
              {
              case 0:
                if (sprite.sequenceFinished) 
                {
	                sprite.sequenceFinished = false;
	                sprite.isHidden = true;
                }
              break; 
              case 1:
                if (sprite.sequenceFinished) 
                {
                  // aiMode 100 takes priority over both gameState branches.
                  if (sprite.aiMode == 100)
                  {
                    removeFighter(-2);
                    showScreen(34, false);
                  }
                  else if (gameState == 25) 
                  {
                    // gameState 25 reuses the stored enemyId; only gameState 24 picks a new one
                    // from the cursor.
                    setVariable("enemyID", String.valueOf(enemyId));
                    gameMode = 0;
                    showScreen(3, false);
                  }
                  else
                  {
                    if (gameState == 24)
                    {
                      // The cursor is zero-based and ids start at 1, so cursor 0 gives enemyId 1
                      // and the image "u_h_" + charIdNames[1] + ".png". charIdNames needs more
                      // than menuCursor + 1 entries.
                      enemyId = (byte)(menuCursor + 1);
                      setVariable("enemyID", String.valueOf(enemyId));
                      imageNames[5] = ("u_h_" + charIdNames[(menuCursor + 1)] + ".png");
                      if ((mode == 0) && (musicOn))
                      {
                        gameMode = 3;
                      }
                      else 
                      {
                        gameMode = 1;
                      }
                      showScreen(3, false);
                    }
                  }
                }
                break;
              default: 
            }
          }
          return ;
          
          case 14:
            switch (sprite.animationState[IDX_SEQUENCE])
            {
            case 0:
              if (sprite.sequenceFinished) 
              {
                sprite.sequenceFinished = false;
                sprite.isHidden = true;
              }
            break; 
            case 1:
              if (sprite.sequenceFinished) 
              {
                if (sprite.aiStep == 100) 
                {
                  showScreen(2, false);
                }
                else
                {
                  // The cursor is saved in chosenModeCursor so case 15 can pick its next screen from it.
                  chosenModeCursor = menuCursor;
                  if (menuCursor == 0) 
                  {
                    // This amounts to gameOver or buttonTwo full. buttonTwo is read only when
                    // gameOver is false.
                    if (((!gameOver)&&(buttonTwo.isFull())) ||(gameOver)) 
                    {
                      showScreen(34, false);
                    } 
                    else 
                    {
                      showScreen(36, false);
                    }
                  } 
                  else 
                  {
                    showScreen(34, false);
                  }
                }
            }
            default: 
            }
          
          return ;
          
          case 15:
            switch (sprite.animationState[IDX_SEQUENCE]) 
            {
              case 0:
                if (sprite.sequenceFinished) 
                {
                  sprite.sequenceFinished = false;
                  sprite.isHidden = true;
                }
              break; 
              case 1:
              {
                if (sprite.sequenceFinished) 
                {
                  if (sprite.aiStep == 100) 
                  {
                    showScreen(22, false);
                  } 
                  else
                  {
                    // Cursor values 0 to 2 map to aiDifficulty. Any other value keeps the previous
                    // difficulty.
                    switch (menuCursor) 
                    {
                      case 0:
                        aiDifficulty = 0;
                      break;
                      case 1:
                        aiDifficulty = 1;
                      break;
                      case 2:
                        aiDifficulty = 2;
                      break;
                      default: 
                    }
                  
                    // chosenModeCursor from case 14 picks the screen: 0 to 25, 1 to 23, 2 to 30. Other
                    // values show no screen, but action is still reset.
                    switch (chosenModeCursor)
                    {
                      case 0:
                        showScreen(25, false);
                  	  break;
                      case 1:
                        showScreen(23, false);
                      break;
                      case 2:
                        showScreen(30, false);
                     }
                    pressedKeyAction = 0;
                  }
                }
              }
              break;
              default: 
            }
          return;
          
                    
            case 16:
              if (!sprite.isHidden) 
              {
                switch (sprite.animationState[IDX_SEQUENCE])
                {
                  case 0:
                    if (sprite.sequenceFinished) 
                    {
                      sprite.sequenceFinished = false;
                      sprite.isHidden = true;
                    }
                  break;
                  default:
                }
              }
            return;
          }
        }
        
  private void applyMove(SpriteNode sprite, SpriteNode other, short move)
  {
    switch (move) 
    {
      case 0:
        sprite.velocityX = 0;
        sprite.gravity = 0;
        sprite.velocityY = 0;
        sprite.groundLineSpeed = 0;
     	  sprite.jumpVariant = 0;
        setFrame(sprite, 0, sprite.getDirectionFlags(), true);
      return;
      case 1:
    	  // Facing is compared with ==, so combined flags such as 2|8 from moves 4 and 5 skip the
    	  // horizontal branches and fall through to the vertical bit tests.
    	  if (sprite.getDirectionFlags() == 2) 
        {
          sprite.velocityX = 4;
          sprite.groundLineSpeed = 0;
        } 
        else if (sprite.getDirectionFlags() == 1) 
        {
          sprite.velocityX = -4;
          sprite.groundLineSpeed = 0;
        } 
        else if ((sprite.getDirectionFlags() & 0x4) != 0) 
        {
          sprite.velocityX = 0;
          sprite.groundLineSpeed = -2;
        }
        else if ((sprite.getDirectionFlags() & 0x8) != 0) 
        {
          sprite.velocityX = 0;
          sprite.groundLineSpeed = 2;
        }
        setFrame(sprite, 2, sprite.getDirectionFlags(), false);
      return;
      case 2:
        if (sprite.getDirectionFlags() == 2) 
        {
    	  sprite.velocityX = 8;
          sprite.groundLineSpeed = 0;
        } 
        else if (sprite.getDirectionFlags() == 1) 
        {
    	  	sprite.velocityX = -8;
    	  	sprite.groundLineSpeed = 0;
        }
        setFrame(sprite, 3, sprite.getDirectionFlags(), false);
      return;
      case 3:
    	  // Same step size as move 1 but with the opposite sign, so the sprite moves against its
    	  // facing.
    	  if (sprite.getDirectionFlags() == 2)
        {
          sprite.velocityX = -4;
          sprite.groundLineSpeed = 0;
        } 
        else if (sprite.getDirectionFlags() == 1) 
        {
    	  	sprite.velocityX = 4;
    	  	sprite.groundLineSpeed = 0;
        }
        setFrame(sprite, 2, sprite.getDirectionFlags(), false);
      return;

      case 9:
      setFrame(sprite, 21, sprite.getDirectionFlags(), true);
      return;
      case 4:
      case 5:
        // Turn towards the target position on both axes
        if (sprite.walkTargetX > sprite.worldX)
        {
          // Facing is replaced, not combined, before the vertical bit is ORed in, so the result is
          // 1 or 2 plus exactly one of 4 or 8.
          sprite.setDirectionFlags(2);
          sprite.velocityX = 4;
        }
        else
        {
          sprite.setDirectionFlags(1);
          sprite.velocityX = -4;
        }
        if (sprite.walkTargetY > sprite.groundLineY)
        {
          sprite.setDirectionFlags(sprite.getDirectionFlags() | 8);
          sprite.groundLineSpeed = 2;
        }
        else
        {
          sprite.setDirectionFlags(sprite.getDirectionFlags() | 4);
          sprite.groundLineSpeed = -2;
        }
        if (sprite.stateId == 5)
        {
          // stateId 5 moves twice as far sideways (4 becomes 8) and uses frame 3.
          sprite.velocityX <<= 1;
          setFrame(sprite, 3, sprite.getDirectionFlags(), true);
          return;
        }
        setFrame(sprite, 2, sprite.getDirectionFlags(), true);
      return;
      case 7:
      return;
      case 8:
      sprite.velocityY = -12;
      sprite.gravity = 4;
      // The sign is opposite to walking: flag 2 walks at +4 but gets -15 here.
      sprite.velocityX = ((sprite.getDirectionFlags() & 0x2) != 0 ? -15 : 15);
      setFrame(sprite, 4, sprite.getDirectionFlags(), false);
     return;
      case 16:
      setFrame(sprite, 5, sprite.getDirectionFlags(), false);
      return;
      case 256:
      setFrame(sprite, 6, sprite.getDirectionFlags(), true);
      return;
      case 257:
        // jumpVariant comes from applyFighterKey keys 8 to 10 and sets the projectile offset: 4 gives 0, 1
        // gives -8, 2 gives 8. Any other value fires nothing, but the frame still changes.
        if (sprite.jumpVariant == 4) 
        {
          startJump(sprite, 0);
        }
        else if (sprite.jumpVariant == 1) 
        {
          startJump(sprite, -8);
        } 
        else if (sprite.jumpVariant == 2) 
        {
	  	startJump(sprite, 8);
	    }
        setFrame(sprite, 7, sprite.getDirectionFlags(), true);
      return;
      case 258:
      sprite.gravity = 3;
      setFrame(sprite, 8, sprite.getDirectionFlags(), true);
      return;
      case 259:
      sprite.velocityX = 0;
      sprite.gravity = 0;
      sprite.velocityY = 0;
      sprite.groundLineSpeed = 0;
      setFrame(sprite, 10, sprite.getDirectionFlags(), true);
      return;
      case 1792:
      sprite.velocityX = 0;
      sprite.gravity = 0;
      sprite.velocityY = 0;
      sprite.groundLineSpeed = 0;
      return;

      case 770:
      case 771:
      // The attacker's flags are copied and then flipped, so the sprite faces the attacker and is
      // pushed 8 away from it.
      sprite.setDirectionFlags(other.getDirectionFlags());
      sprite.groundLineSpeed = 0;
      sprite.gravity = 3;
      sprite.velocityY = -13;
      if ((sprite.getDirectionFlags() & 0x2) != 0)
      {
    	sprite.setDirectionFlags(1);
    	sprite.velocityX = 8;
      } 
      else if ((sprite.getDirectionFlags() & 0x1) != 0) 
      {
        sprite.setDirectionFlags(2);
	  	 sprite.velocityX = -8;
      }
      // comboHitCount is counted and comboTimer reset before damage, so they change even when applyHitDamage
      // returns true.
      sprite.opponentNode.comboHitCount += 1;
      sprite.opponentNode.comboTimer = 0;
      // The hit frame and overlay are applied only when applyHitDamage returns false.
      if (!applyHitDamage(sprite, other)) 
      {
        setFrame(sprite, 24, sprite.getDirectionFlags(), true);	  
        showHitSpark(sprite, 1);
      }
      return;
      case 773:
      sprite.setDirectionFlags(other.getDirectionFlags());
      sprite.groundLineSpeed = 0;
      sprite.gravity = 4;
      // getFighter must return at least two values; only the second is used as the new groundLineY.
      sprite.groundLineY = cellCenter(sprite.worldX, 15)[1];
      sprite.velocityY = -15;
      if ((sprite.getDirectionFlags() & 0x2) != 0)
      {
    	sprite.setDirectionFlags(1);
    	sprite.velocityX = 8;
      } 
      else if ((sprite.getDirectionFlags() & 0x1) != 0)
      {
        sprite.setDirectionFlags(2);
    	sprite.velocityX = -8;
      }
      setFrame(sprite, 24, sprite.getDirectionFlags(), true);
      showHitSpark(sprite, 1);
      return;
      case 528:
      if ((playsCharacter(sprite, 6)) || (playsCharacter(sprite, 8))) 
      {
        if (playsCharacter(sprite, 8)) 
        {
          // Only key 8 cancels horizontal drift; key 6 keeps the current velocityX.
          sprite.velocityX = 0;
      }
        startScreenShake(2, 2);
        setFrame(sprite, 12, sprite.getDirectionFlags(), true);
      }
      return;
      case 512:
      	setFrame(sprite, 15, sprite.getDirectionFlags(), true);
      return;
      case 516:
        setFrame(sprite, 17, sprite.getDirectionFlags(), true);
      return;
      case 517:
        setFrame(sprite, 16, sprite.getDirectionFlags(), true);
      return;
      case 518:
        setFrame(sprite, 30, sprite.getDirectionFlags(), true);
      return;

      case 519:
        setFrame(sprite, 32, sprite.getDirectionFlags(), true);
      return;
      case 520:
        setFrame(sprite, 13, sprite.getDirectionFlags(), true);
      return;
      case 514:
        if (sprite.getDirectionFlags() == 2) 
        {
          sprite.groundLineSpeed = 0;
          sprite.velocityX = 0;
        }
        else if (sprite.getDirectionFlags() == 1) 
        {
          sprite.groundLineSpeed = 0;
          sprite.velocityX = 0;
        }
     setFrame(sprite, 19, sprite.getDirectionFlags(), true);
      return;
      case 515:
        if (playsCharacter(sprite, 1))
        {
          sprite.velocityX = (sprite.getDirectionFlags() == 2 ? 15 : -15);
        }
        else if (playsCharacter(sprite, 2))
        {
    	  sprite.velocityX = (sprite.getDirectionFlags() == 2 ? 15 : -15);
        } 
        else if (playsCharacter(sprite, 7))
        {
          startScreenShake(1, 1);
        }
        else if (playsCharacter(sprite, 5)) 
        {
          sprite.velocityX = (sprite.getDirectionFlags() == 2 ? 5 : -5);
        }
        setFrame(sprite, 20, sprite.getDirectionFlags(), true);
      return;
      case 513:
        if (playsCharacter(sprite, 2)) 
        {
          if (sprite.getDirectionFlags() == 2) 
          {
            sprite.velocityX = 5;
            sprite.velocityY = -10;
          } 
          else if (sprite.getDirectionFlags() == 1) 
          {
            sprite.velocityX = -5;
            sprite.velocityY = -10;
          }
          sprite.gravity = 2;
        } 
        else if (playsCharacter(sprite, 4))
        {
          startScreenShake(2, 1);
        } 
        else if (playsCharacter(sprite, 8)) 
        {
          sprite.velocityX = (sprite.getDirectionFlags() == 2 ? 10 : -10);
        }
        setFrame(sprite, 18, sprite.getDirectionFlags(), true);
      return;
      case 521:
        if (playsCharacter(sprite, 6)) 
        {
          sprite.velocityX = (sprite.getDirectionFlags() == 2 ? 10 : -10);
    		startScreenShake(2, 1);
          setFrame(sprite, 14, sprite.getDirectionFlags(), true);    
        } 
        else if (playsCharacter(sprite, 2))
        {
          sprite.velocityX = 0;
          sprite.velocityY = 0;
          setFrame(sprite, 14, sprite.getDirectionFlags(), true);
          startScreenShake(2, 3);
        } 
        else if (playsCharacter(sprite, 1))
        {
          sprite.velocityX = 0;
          sprite.velocityY = 0;
          setFrame(sprite, 14, sprite.getDirectionFlags(), true);
          startScreenShake(2, 2);
        }  
        else if (playsCharacter(sprite, 5))
        {
          sprite.velocityX = ((sprite.getDirectionFlags() == 2) ? 10: -10);
          sprite.velocityY = 0;
          setFrame(sprite, 14, sprite.getDirectionFlags(), true);
        } 
      return;
      case 535:
        if (playsCharacter(sprite, 5)) 
        {
          sprite.velocityX = (sprite.getDirectionFlags() == 2 ? 5 : -5);
          sprite.velocityY = 0;
          setFrame(sprite, 12, sprite.getDirectionFlags(), true);
        } 
      return;
      case 768:
      case 769:
        // The sprite always faces away from the attacker's bit 2: 1 when it is set, otherwise 2.
        if ((other.getDirectionFlags() & 0x2) != 0) 
        {
          sprite.setDirectionFlags(1);
        } 
        else
        {
          sprite.setDirectionFlags(2);
        }
	    sprite.opponentNode.comboHitCount += 1;
	    sprite.opponentNode.comboTimer = 0;
        if (!applyHitDamage(sprite, other)) 
        {
          resolveCollision(other, sprite);
          showHitSpark(sprite, 1);
          setFrame(sprite, 22, sprite.getDirectionFlags(), true);
        }
      return;
      case 529:
        // This always resets playerFighter's attackChainCount, whichever sprite is passed, and that steers key
        // 11 in applyFighterKey back to move 512.
        playerFighter.attackChainCount = 0;
        sprite.velocityY = -12;
        sprite.gravity = 4;
        sprite.velocityX = ((sprite.getDirectionFlags() & 0x2) != 0 ? 10 : -10);
      return;
      case 530:
        playerFighter.attackChainCount = 0;
        setFrame(sprite, 11, sprite.getDirectionFlags(), true);
      return;
      case 1024:
        setFrame(sprite, 28, sprite.getDirectionFlags(), true);
      return;
      case 3584:
        setFrame(sprite, 28, sprite.getDirectionFlags(), true);
      return;
      case 3840:
        setFrame(sprite, 29, sprite.getDirectionFlags(), true);
     return;
    case 2048:
	  setFrame(sprite, 27, sprite.getDirectionFlags(), true);
	  return;
    case 2049:
	  return;
    case 2816:
      attackCooldown = 50; 
      sprite.hitPoints = sprite.maxHitPoints; 
      sprite.worldY = cameraTopY;
      changeSpriteState(sprite, null, (short)258);
      // velocityX is cleared after triggerMove returns, so it overrides any value set during that
      // call.
      sprite.velocityX = 0;
      return;
    case 772:
      sprite.gravity = 3;
      sprite.velocityY = -6;
      // Only the direction of velocityX is kept: any positive value becomes 4, and zero or negative
      // becomes -4.
      if (sprite.velocityX > 0) 
      {
        sprite.velocityX = 4;
      }
      else
      {
        sprite.velocityX = -4;
      }
      setFrame(sprite, 25, sprite.getDirectionFlags(), true);
      return;
   }  
 }
  
 /**
  * Fills the gauge: powerPoints collects amount only while powerLevel is below 3, and each 100
  * becomes one powerLevel level. At most one level is added per call. For example, powerLevel 1,
  * powerPoints 80 and amount 50 give 130, which becomes powerPoints 30 and powerLevel 2. From 0, an
  * amount of 250 leaves powerPoints 150 until the next call.
  */
 private static void addGauge(SpriteNode sprite, int amount)
 {
    if (sprite.powerLevel < 3) 
    {
      sprite.powerPoints += amount;
    }
    if (sprite.powerPoints >= 100) 
    {
      sprite.powerPoints -= 100;
      sprite.powerLevel += 1;
      // Reaching level 3 drops any remainder, and later calls add nothing until a level is spent
      // in applyFighterKey.
      if (sprite.powerLevel >= 3) 
      {
        sprite.powerLevel = 3;
        sprite.powerPoints = 0;
      }
    }
  }



  /**
   * Only sprites with stateId 0 or 1 whose updates are not suspended react. Any other sprite only records
   * lastFighterKey. Keys 0 to 3 are read relative to facing, so the same key gives opposite moves for
   * flags 1 and 2.
   */
  private void applyFighterKey(SpriteNode sprite, int fighterKey) 
  {
    lastFighterKey = fighterKey;
    if (((sprite.stateId == 0) || (sprite.stateId == 1)) && (!sprite.updatesSuspended)) 
    {
      if ((fighterKey == 0) && (sprite.stateId != 2)) 
      {
    	if (sprite.getDirectionFlags() == 1)
    	{
    	  changeSpriteState(sprite, null, (short)2);
        } 
        else if (sprite.getDirectionFlags() == 2) 
        {
          changeSpriteState(sprite, null, (short)8);
        }
      } 
      else if ((fighterKey == 1) && (sprite.stateId != 2)) 
      {
        if (sprite.getDirectionFlags() == 1)
        {
          changeSpriteState(sprite, null, (short)8);
        } 
        else if (sprite.getDirectionFlags() == 2) 
        {
          changeSpriteState(sprite, null, (short)2);
        }
      } 
      else if (fighterKey == 2) 
      {
        if (sprite.getDirectionFlags() == 1) 
        {
          changeSpriteState(sprite, null, (short)1);
        }
        else if (sprite.getDirectionFlags() == 2) 
        {
          changeSpriteState(sprite, null, (short)3);
        }
      } 
      else if (fighterKey == 3) 
      {
        if (sprite.getDirectionFlags() == 1)
        {
          changeSpriteState(sprite, null, (short)3);
        } 
        else if (sprite.getDirectionFlags() == 2) 
        {
          changeSpriteState(sprite, null, (short)1);
        }
      } 
      else if (fighterKey == 4)
      {
        // Key 4 needs burstTimer to have run down to 0 or below and at least one gauge level. It
        // spends one level and restarts burstTimer at 100.
        if ((sprite.burstTimer <= 0) && (sprite.powerLevel > 0)) 
        {
          sprite.powerLevel -= 1;
          sprite.burstTimer = 100;
          changeSpriteState(sprite, null, (short)9);
          startScreenShake(1, 1);
        }
      } 
      else if (fighterKey == 5) 
      {
        // Keys 5, 6 and 7 each spend one gauge level and mark their own playerSuperMoveFlags slot. With an
        // empty gauge the key does nothing.
        if (sprite.powerLevel > 0) 
        {
          sprite.powerLevel -= 1;
          changeSpriteState(sprite, null, (short)513);
          enemySuperMoveFlags[0] = true;
          showSuperCutIn(sprite);
        } 
      }
      else if (fighterKey == 6)
      {
        if (sprite.powerLevel > 0) 
        {
          sprite.powerLevel -= 1;
          changeSpriteState(sprite, null, (short)516);
          showSuperCutIn(sprite);
          enemySuperMoveFlags[1] = true;
        } 
      } 
      else if (fighterKey == 7) 
      {
        if (sprite.powerLevel > 0) 
        {
          sprite.powerLevel -= 1;
          changeSpriteState(sprite, null, (short)520);
          showSuperCutIn(sprite);
          enemySuperMoveFlags[2] = true;
        }
      }
      else if ((fighterKey == 8) && ((byte) (sprite.stateId >> 8) != 1)) 
      {
        sprite.jumpVariant = 4;
        changeSpriteState(sprite, null, (short)256);
      }
      else if ((fighterKey == 9) && ((byte) (sprite.stateId >> 8) != 1)) 
      {
        sprite.jumpVariant = 1;
        changeSpriteState(sprite, null, (short)256);
      }
      else if ((fighterKey == 10) && ((byte) (sprite.stateId >> 8) != 1)) 
      {
        sprite.jumpVariant = 2;
        changeSpriteState(sprite, null, (short)256);
      } 
      else if ((fighterKey == 11) && ((byte) (sprite.stateId >> 8) != 2)) 
      {
        // Below 3 attackChainCount starts move 512. Otherwise move 517 runs and frame 16 is also set
        // directly here.
        if (sprite.attackChainCount < 3)
        {
          changeSpriteState(sprite, null, (short)512);
          System.out.println("-----------SPT_ATT_FIST0---------111---------");
        }
        else 
        {
          changeSpriteState(sprite, null, (short)517);
          setFrame(sprite, 16, sprite.getDirectionFlags(), true);
        }
      }
    }
  }	
  
  
 // Each step waits for its own key before moving on to the next move
 private void advanceTutorial(int tutorialAction) 
 {
    // fireKeyHeld is cleared on every call, even when the code does not match the current step.
    fireKeyHeld=false; 
    // tutorialStep is the current step. A wrong code leaves it unchanged, so the step waits until its
    // code arrives.
    switch (tutorialStep)
    {
    case 0:
      if ((tutorialAction == 1) || (tutorialAction == 50)) 
      {
        tutorialStep = 1;
        playerFighter.jumpVariant = 4;
        changeSpriteState(playerFighter, null, (short)256);
      }
      break;
    case 1:
      if (((tutorialAction == 53) || (tutorialAction == 5)) && (playerFighter.stateId == 0) && (playerFighter.opponentNode.stateId == 0)) 
      {
        tutorialStep = 2;
        changeSpriteState(playerFighter, null, (short)512);
      }
      break;
    case 2:
      // Unlike key 4 in applyFighterKey, this sets burstTimer without checking or spending a gauge
      // level.
      if ((tutorialAction == 48) && (playerFighter.stateId == 0) && (playerFighter.opponentNode.stateId == 0)) 
      {
        tutorialStep = 3;
	    playerFighter.burstTimer = 100;
        changeSpriteState(playerFighter, null, (short)9);
        startScreenShake(1, 1);
      }
      break;
    case 3:
      if ((tutorialAction == 55) && (playerFighter.stateId == 0) && (playerFighter.opponentNode.stateId == 0)) 
      {
        tutorialStep = 4;
        changeSpriteState(playerFighter, null, (short)513);
        showSuperCutIn(playerFighter);
        playerSuperMoveFlags[0]=true;
        
      }
      break;
    case 4:
      if ((tutorialAction == 56) && (playerFighter.stateId == 0) && (playerFighter.opponentNode.stateId == 0)) 
      {
        tutorialStep = 5;
        playerSuperMoveFlags[1]=true;
        changeSpriteState(playerFighter, null, (short)516);
        showSuperCutIn(playerFighter);
      }
      break;
    case 5:
      if ((tutorialAction == 49) && (playerFighter.stateId == 0) && (playerFighter.opponentNode.stateId == 0)) 
      {
        // The opponent fires with key 9 first, then playerFighter shoots with jumpVariant 1.
        applyFighterKey(playerFighter.opponentNode, 9);
        tutorialStep = 6;
        playerFighter.jumpVariant = 1;
        changeSpriteState(playerFighter, null, (short)256);
      }
      break;
      
    case 6:
      if ((tutorialAction == 57) && (playerFighter.stateId == 0) && (playerFighter.opponentNode.stateId == 0)) 
      {
        tutorialStep = 7;
        playerSuperMoveFlags[2]=true;
        changeSpriteState(playerFighter, null, (short)520);
        showSuperCutIn(playerFighter);
      }
      break;
    case 7:
      if ((tutorialAction == 53) || (tutorialAction == 5)) 
      {
        // The last step leaves for screen 22 and resets tutorialStep to 0, so the next run starts
        // from the first step.
        showScreen(22, false);
        lastMessage = null;
        tutorialStep = 0;
      }
      break;
    default:
    return;
    }
  }	
  
   
  

    /**
     * Advances one sprite's state machine by a frame. Most branches end in changeSpriteState, so a
     * sprite moves at most one state per call. The group is the high byte of stateId; for example
     * 530 is 0x212, which is group 2.
     */
    private void stepFighterState(SpriteNode sprite) {
        // The push pass runs only for a valid actorType slot and outside
        // gameState 31. Otherwise opponentNode.pushingOpponent keeps its previous value.
        if (isValidSlot(sprite.actorType) && gameState != 31) {
            if (sprite.animationState[IDX_SEQUENCE] == 0 && (sprite.opponentNode.stateId == 1 || sprite.opponentNode.stateId == 2)) {
                if (Math.abs(sprite.opponentNode.worldX - sprite.worldX) < sprite.opponentNode.bodyWidth) {
                    // Screen x is worldX minus cameraX. It must be above half a clip width
                    // and, with that half-width added, no more than 240.
                    if (sprite.worldX - cameraX + sprite.bodyWidth / 2 <= 240 && sprite.worldX - cameraX > sprite.bodyWidth / 2) {
                        sprite.opponentNode.pushingOpponent = true;
                        // While opponentNode pushes and overlaps, its velocityX is added to this
                        // sprite's position every frame.
                        sprite.worldX += sprite.opponentNode.velocityX;
                    } else {
                        sprite.opponentNode.pushingOpponent = false;
                    }
                } else {
                    sprite.opponentNode.pushingOpponent = false;
                }
            } else {
                sprite.opponentNode.pushingOpponent = false;
            }
            if (sprite.opponentNode.pushingOpponent) {
                // Flags 2 gives a positive velocityX and flags 1 a negative one, so the push follows
                // the facing.
                if (sprite.opponentNode.getDirectionFlags() == 2) {
                    if (sprite.opponentNode.stateId == 1) {
                        sprite.opponentNode.velocityX = 2;
                    } else if (sprite.opponentNode.stateId == 2) {
                        sprite.opponentNode.velocityX = 4;
                    }
                } else if (sprite.opponentNode.getDirectionFlags() == 1) {
                    if (sprite.opponentNode.stateId == 1) {
                        sprite.opponentNode.velocityX = -2;
                    } else if (sprite.opponentNode.stateId == 2) {
                        sprite.opponentNode.velocityX = -4;
                    }
                }
            }
        }
        // the high byte of stateId selects the state group
        switch ((byte) (sprite.stateId >> 8)) {
            case 0:
                break;
            case 1:
                switch (sprite.stateId) {
                    case 256:
                        if (sprite.sequenceFinished) {
                            changeSpriteState(sprite, null, (short) 257);
                            return;
                        }
                        break;
                    case 257:
                    case 258:
                        {
                            // The actorType 0 sprite reacts to action 53 or 5, and any other
                            // sprite to lastFighterKey 11. Both also need vertical motion (velocityY not 0)
                            // and none of the listed groupIds.
                            if (((pressedKeyAction == KEY_NUM5 || pressedKeyAction == 5) && sprite.actorType == 0 || sprite.actorType != 0 && lastFighterKey == 11) && sprite.velocityY != 0
                                    && sprite.previousStateId != 2816 && sprite.previousStateId != 529 && sprite.previousStateId != 530 && sprite.stateId != 530 && gameState != STATE_TUTORIAL) {
                                changeSpriteState(sprite, null, (short) 530);
                            }
                            // When velocityY is no longer negative, the animation steps on at the end
                            // of each clip: frame 7 to 8, then 8 to 9.
                            if (sprite.velocityY >= 0 && sprite.sequenceFinished) {
                                if (sprite.animationState[IDX_SEQUENCE] == 7) {
                                    setFrame(sprite, 8, sprite.getDirectionFlags(), false);
                                } else if (sprite.animationState[IDX_SEQUENCE] == 8) {
                                    setFrame(sprite, 9, sprite.getDirectionFlags(), false);
                                }
                            }
                            clampActor(sprite);
                            // Once velocityY is positive and worldY has reached groundLineY, the sprite
                            // moves to 259, which returns to 0 when its clip locks.
                            if (sprite.velocityY > 0 && sprite.worldY >= sprite.groundLineY) {
                                changeSpriteState(sprite, null, (short) 259);
                            }
                            applyVelocity(sprite);
                            return;
                        }
                    case 259:
                        if (sprite.sequenceFinished) {
                            changeSpriteState(sprite, null, (short) 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                {
                    if (sprite.stateId == 516) {
                        if (sprite.sequenceFinished) {
                            changeSpriteState(sprite, null, (short) 514);
                            return;
                        }
                    } else if (sprite.stateId == 520) {
                        if (sprite.sequenceFinished) {
                            changeSpriteState(sprite, null, (short) 515);
                            return;
                        }
                    } else if (sprite.stateId != 530 && sprite.stateId != 514 && sprite.stateId != 513 && sprite.stateId != 515 && sprite.stateId != 521
                            && sprite.stateId != 535 && sprite.stateId != 528 && sprite.stateId != 517 && sprite.stateId != 518) {
                        if (sprite.sequenceFinished) {
                            // Cycles 0, 1, 2, 3, then back to 0.
                            playerFighter.attackChainCount++;
                            if (playerFighter.attackChainCount > 3) {
                                playerFighter.attackChainCount = 0;
                            }
                            changeSpriteState(sprite, null, (short) 0);
                        }
                    } else {
                        if (sprite.sequenceFinished) {
                            if (sprite.stateId == 530 && sprite.velocityY != 0) {
                                changeSpriteState(sprite, null, (short) 258);
                            } else if (sprite.stateId == 529 && sprite.velocityY >= 0) {
                                changeSpriteState(sprite, null, (short) 258);
                                setFrame(sprite, 9, sprite.getDirectionFlags(), true);
                            } else if (sprite.stateId == 513 && sprite.velocityY >= -4) {
                                // Goes to 528 only when a side whose id is 6 or 8 has
                                // playerSuperMoveFlags[0] or enemySuperMoveFlags[0] set. For charId that side is
                                // this sprite with actorType 0; for enemyId it is opponentNode with
                                // actorType 0.
                                if ((charId != 6 && charId != 8 || !playerSuperMoveFlags[0] || sprite.actorType != 0)
                                        && (enemyId != 6 && enemyId != 8 || !enemySuperMoveFlags[0] || sprite.opponentNode.actorType != 0)) {
                                    changeSpriteState(sprite, null, (short) 0);
                                } else {
                                    changeSpriteState(sprite, null, (short) 528);
                                }
                            } else if (sprite.stateId == 514 || sprite.stateId == 518) {
                                // A linear search: followUpAllowed is 1 as soon as either side's id is in
                                // followUpCharIds with its slot-1 flag set.
                                int[] followUpCharIds = {6, 2, 1, 4, 3, 5, 8};
                                int index = 0;
                                int followUpAllowed;
                                while (true) {
                                    if (index >= followUpCharIds.length) {
                                        followUpAllowed = 0;
                                        break;
                                    }
                                    if (charId == followUpCharIds[index] && playerSuperMoveFlags[1] && sprite.actorType == 0
                                            || enemyId == followUpCharIds[index] && enemySuperMoveFlags[1] && sprite.opponentNode.actorType == 0) {
                                        followUpAllowed = 1;
                                        break;
                                    }
                                    index++;
                                }
                                if (followUpAllowed != 0) {
                                    // Both slot-1 flags are cleared on a match, so one flag
                                    // setting triggers a single 519 follow-up.
                                    if (playerSuperMoveFlags[1]) {
                                        playerSuperMoveFlags[1] = false;
                                    }
                                    if (enemySuperMoveFlags[1]) {
                                        enemySuperMoveFlags[1] = false;
                                    }
                                    // Launches projectileLayer shown. Its worldY is offset by
                                    // character: worldY 100 gives 60 for keys 4/3/5 and 50 for key
                                    // 8. By default it is worldY - bodyHeight/2 - 20, so 60 with bodyHeight
                                    // 40.
                                    sprite.projectileLayer.isHidden = false;
                                    if (playsCharacter(sprite, 1)) {
                                        sprite.projectileLayer.worldY = sprite.worldY;
                                    } else if (playsCharacter(sprite, 4)) {
                                        sprite.projectileLayer.worldY = sprite.worldY - 40;
                                    } else if (playsCharacter(sprite, 3)) {
                                        sprite.projectileLayer.worldY = sprite.worldY - 40;
                                    } else if (playsCharacter(sprite, 5)) {
                                        sprite.projectileLayer.worldY = sprite.worldY - 40;
                                    } else if (playsCharacter(sprite, 8)) {
                                        sprite.projectileLayer.worldY = sprite.worldY - 50;
                                    } else {
                                        sprite.projectileLayer.worldY = sprite.worldY - sprite.bodyHeight / 2 - 20;
                                    }
                                    sprite.projectileLayer.groundLineY = sprite.groundLineY;
                                    // Placed one clip width ahead in the facing direction and
                                    // given a speed of 15 the same way.
                                    sprite.projectileLayer.worldX = sprite.worldX + (sprite.getDirectionFlags() == 2 ? sprite.bodyWidth : -sprite.bodyWidth);
                                    sprite.projectileLayer.velocityX = sprite.getDirectionFlags() == 1 ? -15 : 15;
                                    setFrame(sprite.projectileLayer, 0, sprite.getDirectionFlags(), true);
                                    changeSpriteState(sprite, null, (short) 519);
                                } else {
                                    changeSpriteState(sprite, null, (short) 0);
                                }
                            } else if (sprite.stateId == 517) {
                                changeSpriteState(sprite, null, (short) 518);
                            } else if (sprite.stateId == 515) {
                                // The slot-2 flags are not cleared here. The same flag can
                                // therefore carry 515 to 521 and then, for id 5 only, 521 to 535.
                                int[] followUpCharIds = {6, 2, 1, 5};
                                int index = 0;
                                int followUpAllowed;
                                while (true) {
                                    if (index >= followUpCharIds.length) {
                                        followUpAllowed = 0;
                                        break;
                                    }
                                    if (charId == followUpCharIds[index] && playerSuperMoveFlags[2] && sprite.actorType == 0
                                            || enemyId == followUpCharIds[index] && enemySuperMoveFlags[2] && sprite.opponentNode.actorType == 0) {
                                        followUpAllowed = 1;
                                        break;
                                    }
                                    index++;
                                }
                                if (followUpAllowed != 0) {
                                    changeSpriteState(sprite, null, (short) 521);
                                } else {
                                    changeSpriteState(sprite, null, (short) 0);
                                }
                            } else if (sprite.stateId == 521) {
                                int[] followUpCharIds = {5};
                                int index = 0;
                                int followUpAllowed;
                                while (true) {
                                    if (index >= followUpCharIds.length) {
                                        followUpAllowed = 0;
                                        break;
                                    }
                                    if (charId == followUpCharIds[index] && playerSuperMoveFlags[2] && sprite.actorType == 0
                                            || enemyId == followUpCharIds[index] && enemySuperMoveFlags[2] && sprite.opponentNode.actorType == 0) {
                                        followUpAllowed = 1;
                                        break;
                                    }
                                    index++;
                                }
                                if (followUpAllowed != 0) {
                                    changeSpriteState(sprite, null, (short) 535);
                                } else {
                                    changeSpriteState(sprite, null, (short) 0);
                                }
                            } else {
                                changeSpriteState(sprite, null, (short) 0);
                            }
                        }
                        clampActor(sprite);
                        // 513 is left out, so its own velocityY -4 threshold above decides its exit.
                        if (sprite.velocityY > 0 && sprite.worldY >= sprite.groundLineY && sprite.stateId != 513) {
                            sprite.groundLineSpeed = 0;
                            sprite.velocityX = 0;
                            changeSpriteState(sprite, null, (short) 0);
                        }
                        applyVelocity(sprite);
                    }
                    // The actorType 0 sprite makes the AI act for playerFighter against playerFighter's
                    // opponentNode. Any other sprite makes it act against playerFighter.
                    if (sprite.actorType == 0) {
                        tryAttack(playerFighter, playerFighter.opponentNode);
                        return;
                    }
                    tryAttack(sprite, playerFighter);
                    return;
                }
            case 3:
                switch (sprite.stateId) {
                    case 768:
                    case 769:
                        if (sprite.sequenceFinished) {
                            changeSpriteState(sprite, null, (short) 0);
                            return;
                        }
                        break;
                    case 770:
                    case 771:
                    case 772:
                        {
                            clampActor(sprite);
                            if (sprite.velocityY > 0 && sprite.worldY >= sprite.groundLineY) {
                                // On landing, state 24 goes to 772 and state 25 plays frame 26.
                                // Only during the KO flash is the sprite stopped and hitSparkLayer hidden.
                                // Other states go to 1792 unless the KO flash runs.
                                if (sprite.animationState[IDX_SEQUENCE] == 24) {
                                    changeSpriteState(sprite, null, (short) 772);
                                } else if (sprite.animationState[IDX_SEQUENCE] == 25) {
                                    if (koFlashActive) {
                                        sprite.velocityX = 0;
                                        sprite.hitSparkLayer.isHidden = true;
                                    }
                                    setFrame(sprite, 26, sprite.getDirectionFlags(), true);
                                } else if (!koFlashActive) {
                                    changeSpriteState(sprite, null, (short) 1792);
                                }
                            }
                            // While set, tryHeavyAttack always returns false.
                            if (sprite.actorType == 0) {
                                aiHeavyAttackBlocked = true;
                            }
                            applyVelocity(sprite);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 7:
                // Checked before the state switch. Once hitPoints reaches 0, a group-7 sprite
                // goes to 3840 (0xF00, group 15), which the group switch sends straight to its
                // default return.
                if (sprite.hitPoints <= 0) {
                    changeSpriteState(sprite, null, (short) 3840);
                    return;
                }
                switch (sprite.stateId) {
                    case 1792:
                        // Goes on to 2048 (group 8) unless previousStateId is 773.
                        if (sprite.previousStateId != 773 && sprite.sequenceFinished) {
                            changeSpriteState(sprite, null, (short) 2048);
                            return;
                        }
                        break;
                    case 1793:
                        if (sprite.sequenceFinished) {
                            changeSpriteState(sprite, null, (short) 2049);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                if (sprite.sequenceFinished) {
                    changeSpriteState(sprite, null, (short) 0);
                }
            default:
                return;
            case 14:
                switch (sprite.stateId) {
                    case 3584:
                        if (sprite.sequenceFinished) {
                            // 3584 restarts for as long as opponentNode stays in the attack group.
                            if (isAttackState(sprite.opponentNode)) {
                                changeSpriteState(sprite, null, (short) 3584);
                            } else {
                                changeSpriteState(sprite, null, (short) 0);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // Only groups 0 and 14 get here, because every other branch of the group switch returns
        // first. The sprite's worldY is therefore re-synced to groundLineY only for neutral and group-14
        // states, before the per-state handling below.
        sprite.worldY = sprite.groundLineY;
        switch (sprite.stateId) {
            case 0:
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 16:
                {
                    int code;
                    // The collision code is in the high 16 bits, and a negative value means no
                    // hit. Codes 65/66 and 129/130 are 64 or 128 plus the plain left/right codes
                    // 1/2. They do the same snap as 1/2 and also reset groundLineSpeed.
                    if ((code = collisionDirection(sprite) >> 16) >= 0) {
                        switch (code) {
                            case 1:
                                sprite.worldX = sprite.bodyWidth >> 1;
                                sprite.velocityX = 0;
                                break;
                            case 2:
                                sprite.velocityX = 0;
                                // Snaps to the right map edge, less 2 pixels and half the clip
                                // width. With mapPixelWidth 480 and bodyWidth 30 this gives 463.
                                sprite.worldX = mapPixelWidth - 2 - (sprite.bodyWidth >> 1);
                                break;
                            case 4:
                                sprite.setScreenX(sprite.bodyWidth >> 1);
                                sprite.velocityX = 0;
                                break;
                            case 8:
                                sprite.velocityX = 0;
                                sprite.setScreenX(240 - (sprite.bodyWidth >> 1));
                                break;
                            case 65:
                                sprite.worldX = sprite.bodyWidth >> 1;
                                sprite.velocityX = 0;
                                sprite.groundLineSpeed = 0;
                                break;
                            case 66:
                                sprite.velocityX = 0;
                                sprite.groundLineSpeed = 0;
                                sprite.worldX = mapPixelWidth - 2 - (sprite.bodyWidth >> 1);
                                break;
                            case 129:
                                sprite.worldX = sprite.bodyWidth >> 1;
                                sprite.velocityX = 0;
                                sprite.groundLineSpeed = 0;
                                break;
                            case 130:
                                sprite.velocityX = 0;
                                sprite.groundLineSpeed = 0;
                                sprite.worldX = mapPixelWidth - 2 - (sprite.bodyWidth >> 1);
                                break;
                            default:
                                break;
                        }
                    }
                    // State 3 switches to 3584 when playerFighter is neutral and playerFighter's opponentNode is
                    // attacking.
                    if (sprite.stateId == 3) {
                        if (isAttackState(playerFighter.opponentNode) && isNeutral(playerFighter)) {
                            changeSpriteState(sprite, null, (short) 3584);
                        }
                    } else if (sprite.stateId == 8 && sprite.sequenceFinished) {
                        changeSpriteState(sprite, null, (short) 0);
                    }
                    applyVelocity(sprite);
                    break;
                }
            case 9:
                if (sprite.sequenceFinished) {
                    changeSpriteState(sprite, null, (short) 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops horizontal motion while airborne when this sprite and opponentNode crowd the same screen
     * edge. With bodyWidth 20, the right case needs opponentNode's screen x above 200 and this sprite's
     * above 190. The left case needs below 20 and below 40. Every path returns false.
     */
    private boolean clampActor(SpriteNode sprite) {
        if (sprite.velocityX != 0 && isAirborne(sprite) && (sprite.opponentNode.worldX - cameraX > 240 - sprite.bodyWidth && sprite.worldX - cameraX > 240 - 2 * sprite.bodyWidth - (sprite.bodyWidth >> 1)
                || sprite.opponentNode.worldX - cameraX < sprite.bodyWidth && sprite.worldX - cameraX < 2 * sprite.bodyWidth)) {
            sprite.velocityX = 0;
            return false;
        }
        int direction = collisionDirection(sprite);
        int unused = 0;
        int code;
        if ((code = direction >> 16) >= 0) {
            switch (code) {
                case 1:
                    // Group-1 sprites with jumpVariant 2 are not snapped at the left edge. The matching
                    // right-edge exemption below applies to jumpVariant 1.
                    if ((byte) (sprite.stateId >> 8) == 1 && sprite.jumpVariant == 2) {
                        break;
                    }
                    sprite.worldX = sprite.bodyWidth >> 1;
                    sprite.velocityX = 0;
                    break;
                case 2:
                    sprite.velocityX = 0;
                    if (sprite.actorType != 0) {
                        sprite.worldX = mapPixelWidth - sprite.bodyWidth / 2;
                        break;
                    }
                    sprite.worldX = mapPixelWidth - sprite.bodyWidth / 2;
                    break;
                case 4:
                    sprite.setScreenX(sprite.bodyWidth >> 1);
                    sprite.velocityX = 0;
                    break;
                case 8:
                    if ((byte) (sprite.stateId >> 8) == 1 && sprite.jumpVariant == 1) {
                        break;
                    }
                    sprite.velocityX = 0;
                    sprite.setScreenX(240 - (sprite.bodyWidth >> 1));
                    break;
                case 65:
                    sprite.worldX = sprite.bodyWidth >> 1;
                    sprite.velocityX = 0;
                    sprite.groundLineSpeed = 0;
                    break;
                case 66:
                    sprite.velocityX = 0;
                    sprite.groundLineSpeed = 0;
                    sprite.worldX = mapPixelWidth - 2 - sprite.bodyWidth;
                    break;
                case 129:
                    sprite.worldX = sprite.bodyWidth >> 1;
                    sprite.velocityX = 0;
                    sprite.groundLineSpeed = 0;
                    break;
                case 130:
                    sprite.velocityX = 0;
                    sprite.groundLineSpeed = 0;
                    sprite.worldX = mapPixelWidth - 2 - sprite.bodyWidth;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * True for stateId 0 to 255, group 0.
     */
    private static boolean isNeutral(SpriteNode sprite) {
        if ((byte) (sprite.stateId >> 8) == 0) {
            return true;
        }
        return false;
    }

    private static boolean playsCharacter(SpriteNode sprite, int wantedCharId) {
        if (charId == wantedCharId && sprite.actorType == 0 || enemyId == wantedCharId && sprite.actorType == wantedCharId) {
            return true;
        }
        return false;
    }

    private static boolean isAttackState(SpriteNode sprite) {
        if ((byte) (sprite.stateId >> 8) == 2) {
            return true;
        }
        return false;
    }

    /**
     * True only for animationState[1] 18, 19 or 20.
     */
    private static boolean isAirborne(SpriteNode sprite) {
        int state;
        if ((state = sprite.animationState[IDX_SEQUENCE]) != 18 && state != 19 && state != 20) {
            return false;
        }
        return true;
    }

    private static int horizontalGap(SpriteNode sprite, SpriteNode other) {
        return Math.abs(sprite.worldX - other.worldX);
    }

    private static boolean rollTwentyPercent() {
        if (randomRange(1, 11) <= 2) {
            return true;
        }
        return false;
    }

    private static boolean rollEightyPercent() {
        if (randomRange(1, 11) <= 8) {
            return true;
        }
        return false;
    }

    /**
     * Needs an attacking target within 70 pixels and a neutral sprite before the difficulty roll.
     */
    private boolean tryGuard(SpriteNode sprite, SpriteNode target) {
        if (isAttackState(target) && horizontalGap(sprite, target) < 70 && isNeutral(sprite)) {
            if (passesDifficultyRoll(aiDifficulty) && passesDifficultyRoll(aiDifficulty)) {
                changeSpriteState(sprite, null, (short) 3584);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns true once the first conditions hold, whether or not the second roll ran startHeavyAttack,
     * so the caller treats the turn as used. Targets in group 3 never trigger it.
     */
    private boolean tryHeavyAttack(SpriteNode sprite, SpriteNode target) {
        if (aiHeavyAttackBlocked) {
            return false;
        }
        if (horizontalGap(sprite, target) < 70 && sprite.gravity == 0 && passesDifficultyRoll(aiDifficulty) && !isAttackState(target) && (byte) (target.stateId >> 8) != 3) {
            if (passesDifficultyRoll(aiDifficulty)) {
                startHeavyAttack(sprite);
            }
            return true;
        }
        return false;
    }

    /**
     * applyFighterKey gets 2 when facing flags are 1, otherwise 3. tryDashForward and tryJumpForward pick 0/1
     * and 9/10 the same way.
     */
    private boolean tryWalkForward(SpriteNode sprite, SpriteNode target) {
        if (horizontalGap(sprite, target) > 120 && passesDifficultyRoll(aiDifficulty)) {
            applyFighterKey(sprite, sprite.getDirectionFlags() == 1 ? 2 : 3);
            return true;
        }
        return false;
    }

    /**
     * Needs the same gap over 120 as tryWalkForward, plus rollTwentyPercent, before the difficulty roll.
     */
    private boolean tryDashForward(SpriteNode sprite, SpriteNode target) {
        if (horizontalGap(sprite, target) > 120 && rollTwentyPercent() && passesDifficultyRoll(aiDifficulty)) {
            applyFighterKey(sprite, sprite.getDirectionFlags() == 1 ? 0 : 1);
            return true;
        }
        return false;
    }

    private boolean tryJumpForward(SpriteNode sprite) {
        if (passesDifficultyRoll(aiDifficulty)) {
            applyFighterKey(sprite, sprite.getDirectionFlags() == 1 ? 9 : 10);
            return true;
        }
        return false;
    }

    private void updateAiFighter(SpriteNode aiFighter) {
        // Inactive nodes and gameState 35 or above skip all work, including stepFighterState at the end.
        if (aiFighter.updatesSuspended) {
            return;
        }
        if (gameState >= 35) {
            return;
        }
        if (isValidSlot(aiFighter.actorType) && gameState != 31) {
            if (aiFighter.animationState[IDX_SEQUENCE] == 0 && (aiFighter.opponentNode.stateId == 1 || aiFighter.opponentNode.stateId == 2)) {
                if (Math.abs(aiFighter.opponentNode.worldX - aiFighter.worldX) < aiFighter.opponentNode.bodyWidth) {
                    // The opponent pushes only while this node's clip stays within a 240-pixel
                    // view measured from cameraX.
                    if (aiFighter.worldX - cameraX + aiFighter.bodyWidth / 2 <= 240 && aiFighter.worldX - cameraX > aiFighter.bodyWidth / 2) {
                        aiFighter.opponentNode.pushingOpponent = true;
                        // Shifts by the velocityX set on the previous call, because velocityX for this
                        // frame is only chosen further down.
                        aiFighter.worldX += aiFighter.opponentNode.velocityX;
                    } else {
                        aiFighter.opponentNode.pushingOpponent = false;
                    }
                } else {
                    aiFighter.opponentNode.pushingOpponent = false;
                }
            } else {
                aiFighter.opponentNode.pushingOpponent = false;
            }
            if (aiFighter.opponentNode.pushingOpponent) {
                if (aiFighter.opponentNode.getDirectionFlags() == 2) {
                    if (aiFighter.opponentNode.stateId == 1) {
                        aiFighter.opponentNode.velocityX = 2;
                    } else if (aiFighter.opponentNode.stateId == 2) {
                        aiFighter.opponentNode.velocityX = 4;
                    }
                } else if (aiFighter.opponentNode.getDirectionFlags() == 1) {
                    if (aiFighter.opponentNode.stateId == 1) {
                        aiFighter.opponentNode.velocityX = -2;
                    } else if (aiFighter.opponentNode.stateId == 2) {
                        aiFighter.opponentNode.velocityX = -4;
                    }
                }
            }
        }
        // Flags 1 and 2 are compared against the other node's flags and position to decide who
        // turns. Only nodes whose stateId high byte is 0, or nodes outside group 2 whose sequence finished, may
        // turn.
        SpriteNode aiOpponent = aiFighter.opponentNode;
        if (aiFighter.getDirectionFlags() == 1 && aiOpponent.getDirectionFlags() == 2) {
            if ((byte) (aiFighter.stateId >> 8) == 0 || aiFighter.sequenceFinished && (byte) (aiFighter.stateId >> 8) != 2) {
                if (aiFighter.worldX < aiOpponent.worldX) {
                    aiFighter.setDirectionFlags(2);
                    if (aiFighter.stateId == 2) {
                        changeSpriteState(aiFighter, null, (short) 3);
                    }
                }
            }
        } else if (aiFighter.getDirectionFlags() == 2 && aiOpponent.getDirectionFlags() == 1) {
            if ((byte) (aiFighter.stateId >> 8) == 0 || aiFighter.sequenceFinished && (byte) (aiFighter.stateId >> 8) != 2) {
                if (aiFighter.worldX > aiOpponent.worldX) {
                    aiFighter.setDirectionFlags(1);
                    if (aiFighter.stateId == 2) {
                        changeSpriteState(aiFighter, null, (short) 3);
                    }
                }
            }
        } else if (aiFighter.getDirectionFlags() == 2 && aiOpponent.getDirectionFlags() == 2) {
            if (aiFighter.worldX < aiOpponent.worldX) {
                if ((byte) (aiOpponent.stateId >> 8) == 0) {
                    aiOpponent.setDirectionFlags(1);
                }
                if (aiOpponent.stateId == 2) {
                    changeSpriteState(aiOpponent, null, (short) 3);
                }
            } else {
                if (aiFighter.sequenceFinished && (byte) (aiFighter.stateId >> 8) != 2) {
                    aiFighter.setDirectionFlags(1);
                }
                if (aiFighter.stateId == 2) {
                    changeSpriteState(aiFighter, null, (short) 3);
                }
            }
        } else if (aiFighter.getDirectionFlags() == 1 && aiOpponent.getDirectionFlags() == 1) {
            if (aiFighter.worldX > aiOpponent.worldX) {
                if ((byte) (aiOpponent.stateId >> 8) == 0) {
                    aiOpponent.setDirectionFlags(2);
                }
                if (aiOpponent.stateId == 2) {
                    changeSpriteState(aiOpponent, null, (short) 3);
                }
            } else {
                if (aiFighter.sequenceFinished && (byte) (aiFighter.stateId >> 8) != 2) {
                    aiFighter.setDirectionFlags(2);
                }
                if (aiFighter.stateId == 2) {
                    changeSpriteState(aiFighter, null, (short) 3);
                }
            }
        }
        // The AI runs only outside the KO flash, while hitPoints is positive and gameState is not 27.
        // The facing pass above still runs even when the AI is skipped.
        if (!koFlashActive && aiFighter.hitPoints > 0 && gameState != STATE_TUTORIAL) {
            if (!tryGuard(aiFighter, aiOpponent)) {
                if (isAirborne(aiOpponent) && isNeutral(aiFighter)) {
                    if (rollTwentyPercent()) {
                        applyFighterKey(aiFighter, aiFighter.getDirectionFlags() == 2 ? 9 : 10);
                    } else if (rollEightyPercent()) {
                        changeSpriteState(aiFighter, null, (short) 3584);
                    }
                }
            }
            if (aiFighter.gravity != 0 && horizontalGap(aiFighter, aiOpponent) < 70 && passesDifficultyRoll(aiDifficulty)) {
                applyFighterKey(aiFighter, 11);
            }
            // 257 is high byte 1 with low byte 1.
            if (aiOpponent.stateId == 257) {
                if (aiFighter.powerLevel > 0) {
                    if (passesDifficultyRoll(aiDifficulty)) {
                        if (horizontalGap(aiFighter, aiOpponent) < 70) {
                            applyFighterKey(aiFighter, 7);
                        } else if (horizontalGap(aiFighter, aiOpponent) < 90) {
                            applyFighterKey(aiFighter, 5);
                        } else if (horizontalGap(aiFighter, aiOpponent) < 120) {
                            applyFighterKey(aiFighter, 6);
                        }
                    }
                } else if (passesDifficultyRoll(aiDifficulty)) {
                    if (aiOpponent.jumpVariant == 4) {
                        if (horizontalGap(aiFighter, aiOpponent) < 70) {
                            applyFighterKey(aiFighter, 8);
                        }
                    } else if (aiOpponent.jumpVariant == 1) {
                        applyFighterKey(aiFighter, 9);
                    } else if (aiOpponent.jumpVariant == 2) {
                        applyFighterKey(aiFighter, 10);
                    }
                }
            }
            int distX = 0;
            // Two separate checks: at level 1 each one rolls on its own, so both rolls must pass,
            // making the move rarer than a single check.
            if (passesDifficultyRoll(aiDifficulty) && passesDifficultyRoll(aiDifficulty)) {
                distX = horizontalGap(aiFighter, aiOpponent);
                if (distX > 30 && distX < 120) {
                    if (!isAttackState(aiOpponent)) {
                        applyFighterKey(aiFighter, aiFighter.getDirectionFlags() == 2 ? 10 : 9);
                    }
                }
            }
            if (passesDifficultyRoll(aiDifficulty) && passesDifficultyRoll(aiDifficulty)) {
                distX = horizontalGap(aiFighter, aiOpponent);
                if (distX < 70 && aiFighter.gravity == 0 && !isAttackState(aiOpponent) && (byte) (aiOpponent.stateId >> 8) != 3) {
                    startHeavyAttack(aiFighter);
                }
            }
            tryGuard(aiFighter, aiOpponent);
            // Counts every AI tick of this node, whichever branch runs.
            aiFighter.stateTicks++;
            // aiMode picks the AI table. It becomes 1 when this node's hitPoints trails by 10 or
            // more, for example 5 against 15. On that switch aiStep is reset to 0, so the first
            // table starts from state 0.
            if (Math.abs(aiFighter.hitPoints - aiOpponent.hitPoints) >= 10 && aiFighter.hitPoints <= aiOpponent.hitPoints) {
                if (aiFighter.hitPoints < aiOpponent.hitPoints) {
                    if (aiFighter.aiMode != 1) {
                        aiFighter.aiStep = 0;
                    }
                    aiFighter.aiMode = 1;
                }
            } else {
                // On entering table 0, or when aiStep is 0, battleTicks % 3 picks the start state.
                // For example, 4 % 3 = 1 picks 6.
                if (aiFighter.aiMode != 0 || aiFighter.aiStep == 0) {
                    if (battleTicks % 3 == 0) {
                        setAiState(aiFighter, 9);
                    } else if (battleTicks % 3 == 1) {
                        setAiState(aiFighter, 6);
                    } else if (battleTicks % 3 == 2) {
                        setAiState(aiFighter, 7);
                    }
                }
                aiFighter.aiMode = 0;
            }
        }
        if (aiFighter.hitPoints > 0 && gameState != STATE_TUTORIAL) {
            switch (aiFighter.stateId) {
                case 1:
                default:
                    break;

                case 0:
                    if (!koFlashActive) {
                        if (rollTwentyPercent()) {
                            if (rollTwentyPercent()) {
                                applyFighterKey(aiFighter, 4);
                            }
                        }
                        if (aiFighter.aiMode == 1) {
                            // States cycle 0, 1, 3, 2, then back to 0, each advancing once
                            // aiRepeatCount exceeds 1.
                            switch (aiFighter.aiStep) {
                                default:
                                    break;

                                case 0:
                                    int attacked = 0;
                                    if (horizontalGap(aiFighter, aiOpponent) < 120) {
                                        applyFighterKey(aiFighter, aiFighter.getDirectionFlags() == 1 ? 1 : 0);
                                        attacked = 1;
                                    }
                                    if (attacked != 0) {
                                        aiFighter.aiRepeatCount++;
                                    }
                                    if (aiFighter.aiRepeatCount > 1) {
                                        setAiState(aiFighter, 1);
                                    }
                                    break;

                                case 1:
                                    if (tryWalkForward(aiFighter, aiOpponent)) {
                                        aiFighter.aiRepeatCount++;
                                    }
                                    if (aiFighter.aiRepeatCount > 1 || tryHeavyAttack(aiFighter, aiOpponent)) {
                                        setAiState(aiFighter, 3);
                                    }
                                    break;

                                case 2:
                                    if (tryDashForward(aiFighter, aiOpponent)) {
                                        aiFighter.aiRepeatCount++;
                                    }
                                    if (aiFighter.aiRepeatCount > 1 || tryHeavyAttack(aiFighter, aiOpponent)) {
                                        setAiState(aiFighter, 0);
                                    }
                                    break;

                                case 3:
                                    aiFighter.aiRepeatCount++;
                                    if (aiFighter.aiRepeatCount > 1) {
                                        setAiState(aiFighter, 2);
                                    }
                                    break;
                            }
                            // Leaves case 0 so table 0 is not also evaluated in the same call.
                            break;
                        }
                        if (aiFighter.aiMode == 0) {
                            // States cycle 9, 6, 8, 7, 5, 10, then back to 9.
                            switch (aiFighter.aiStep) {
                                default:
                                    break;

                                case 10:
                                    horizontalGap(aiFighter, aiOpponent);
                                    applyFighterKey(aiFighter, aiFighter.getDirectionFlags() == 1 ? 10 : 9);
                                    aiFighter.aiRepeatCount++;
                                    if (aiFighter.aiRepeatCount > 1 || !tryHeavyAttack(aiFighter, aiOpponent)) {
                                        setAiState(aiFighter, 9);
                                    }
                                    break;

                                case 8:
                                    aiFighter.aiRepeatCount++;
                                    new StringBuffer().append("spt.lv = ").append(aiFighter.aiRepeatCount).toString();
                                    // The limit is rolled again on every call, so the time spent
                                    // in state 8 varies between calls.
                                    if (aiFighter.aiRepeatCount > randomRange(8, 30) || !tryHeavyAttack(aiFighter, aiOpponent)) {
                                        setAiState(aiFighter, 7);
                                    }
                                    break;

                                case 7:
                                    if (tryDashForward(aiFighter, aiOpponent)) {
                                        aiFighter.aiRepeatCount++;
                                        new StringBuffer().append("spt.lv = ").append(aiFighter.aiRepeatCount).toString();
                                    }
                                    if (aiFighter.aiRepeatCount <= 1 && tryHeavyAttack(aiFighter, aiOpponent)) {
                                        break;
                                    }
                                    setAiState(aiFighter, 5);
                                    break;

                                case 6:
                                    if (tryWalkForward(aiFighter, aiOpponent)) {
                                        aiFighter.aiRepeatCount++;
                                        new StringBuffer().append("spt.lv = ").append(aiFighter.aiRepeatCount).toString();
                                    }
                                    boolean canBlock = tryHeavyAttack(aiFighter, aiOpponent);
                                    if (aiFighter.aiRepeatCount <= 0 && canBlock) {
                                        break;
                                    }
                                    setAiState(aiFighter, 8);
                                    break;

                                case 5:
                                    if (tryJumpForward(aiFighter)) {
                                        aiHeavyAttackBlocked = false;
                                        aiFighter.aiRepeatCount++;
                                    }
                                    // The threshold is rolled again each call from 0 to 1, so one
                                    // success may or may not be enough.
                                    if (aiFighter.aiRepeatCount > randomRange(0, 1)) {
                                        setAiState(aiFighter, 10);
                                    }
                                    break;

                                case 9:
                                    if (tryJumpForward(aiFighter)) {
                                        aiFighter.aiRepeatCount++;
                                    }
                                    if (aiFighter.aiRepeatCount > 1) {
                                        setAiState(aiFighter, 6);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
            }
        }
        stepFighterState(aiFighter);
    }

    /**
     * Starting a state always clears aiRepeatCount, so each state counts only its own repeats.
     * aiStep holds the AI state that the tables switch on.
     */
    private static void setAiState(SpriteNode aiStateHolder, int state) {
        aiStateHolder.aiRepeatCount = 0;
        aiStateHolder.aiStep = state;
    }

    /**
     * Level 0 follows rollTwentyPercent and level 2 follows rollEightyPercent. Level 1 passes on a roll of 4
     * or less from randomRange(1, 11). Any other level never passes.
     */
    private static boolean passesDifficultyRoll(byte difficultyValue) {
        if (difficultyValue == 0) {
            if (rollTwentyPercent()) {
                return true;
            }
            return false;
        } else if (difficultyValue == 1) {
            if (randomRange(1, 11) <= 4) {
                return true;
            }
            return false;
        } else if (difficultyValue == 2) {
            if (rollEightyPercent()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    private void startHeavyAttack(SpriteNode heavyAttacker) {
        // Nodes whose stateId high byte is 2 are never reset. For example, 517 >> 8 is 2.
        if ((byte) (heavyAttacker.stateId >> 8) == 2) {
            return;
        }
        // velocityX is cleared before the state change so the reset frame is not shifted.
        if (heavyAttacker.velocityX != 0) {
            heavyAttacker.velocityX = 0;
        }
        changeSpriteState(heavyAttacker, null, (short) 517);
        setFrame(heavyAttacker, 16, heavyAttacker.getDirectionFlags(), true);
    }

    // Skips the two-byte header and reads UTF-16 chars; reading ends at end of stream
    private String[] readLines(String lineFileName) {
        StringBuffer currentLine = new StringBuffer();
        ObjectList lineList = new ObjectList();
        DataInputStream lineStream = openResource(lineFileName);
        char c;
        try {
            lineStream.skip(2L);
            // The loop only stops when readChar throws at end of stream, since a char compared
            // with -1 is never equal; the empty catch below turns that throw into normal
            // completion.
            while ((c = lineStream.readChar()) != -1) {
                if (c == '\n') {
                    // Drops the character just before each newline, so lines are expected to end
                    // in CR LF; the CR is removed and the LF is never stored.
                    currentLine.deleteCharAt(currentLine.length() - 1);
                    lineList.add(currentLine.toString());
                    currentLine.delete(0, currentLine.length());
                } else {
                    currentLine.append(c);
                }
            }
        } catch (Exception exception) {
        } finally {
            closeStream(lineStream);
        }
        // Text after the last newline becomes a final line as it stands, with no character
        // dropped.
        if (currentLine.length() > 0) {
            lineList.add(currentLine.toString());
        }
        String[] lineArray = new String[lineList.size()];
        lineList.copyTo(lineArray);
        return lineArray;
    }

    private static void drawMirroredImage(Graphics g, Image image, int x, int y, int anchor) {
        // A horizontal flip with no rotation, drawn at the caller's anchor.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    private static void drawImageUpsideDown(Graphics g, Image image, int x, int y) {
        // Anchor 0 is treated as TOP | LEFT.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT180, x, y, 0);
    }

    // ---- Resources and drawing ----
    private Image getImage(int index) {
        // Always through the cache, so images stored straight into resourceCache come back as stored.
        return (Image) getCachedResource(index);
    }

    private int getImageWidth(int index) {
        return getImage(index).getWidth();
    }

    private int getImageHeight(int index) {
        return getImage(index).getHeight();
    }

    private static void fillScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, 240, 320);
    }

    private static void drawDigits(Graphics g, String digits, Image strip, int x, int y) {
        // The strip holds the ten digits 0-9 side by side, so a cell is a tenth of its width.
        // Characters other than digits (a minus sign) take no cell.
        int w = strip.getWidth() / 10;
        int h = strip.getHeight();
        int cell = 0;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') continue;
            drawTile(c - '0', strip, x + cell * w, y, g, w, h);
            cell++;
        }
    }

    private void drawSelectionCursor(Graphics g, Image img, int x, int y, int size) {
        // Selection cursor around the item whose top-left is (x + 5, y + 5) and whose width is
        // size: the image on the left edge and its mirror on the right edge. Both step 2 px
        // outwards and back every 4 frames.
        if (img == null) {
            return;
        }
        int bob = (uiAnimTicks >> 1) & 2;
        int w = img.getWidth();
        int h = img.getHeight();
        g.setClip(0, 0, 240, 320);
        drawRegion(g, img, 0, 0, w, h, 0, x - bob, y, 0);
        // drawRegion's flag 1 is the horizontal mirror.
        drawRegion(g, img, 0, 0, w, h, 1, x + size + 10 - w + bob, y, 0);
    }

    private void drawMessage(Graphics g) {
        // Script message of command 37: messageTicksLeft is its remaining time in frames.
        if (lastMessage == null) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setFont(textFont);
        g.setColor(16777215);
        String[] lines = wrapText(lastMessage, textFont);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 120, 70 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (--messageTicksLeft <= 0) {
            lastMessage = null;
        }
    }

    private void drawTutorialHint(Graphics g) {
        // Tutorial hint for step tutorialStep (advanceTutorial): up, fire, 0, 7, 8, 1, 9, fire. sprites
        // 1/2 teach_push0/1, 4 teach_up, 5 teach_ok, 6/7 teach_bbutup/down.
        if (sprites == null || sprites.length < 10 || tutorialStep < 0 || tutorialStep > 7) {
            return;
        }
        int press = (uiAnimTicks >> 3) & 1;
        int y = 96;
        Image key;
        if (tutorialStep == 0) {
            key = sprites[4];
        } else if (tutorialStep == 1 || tutorialStep == 7) {
            key = sprites[5];
        } else {
            key = sprites[6 + press];
        }
        g.setClip(0, 0, 240, 320);
        int keyX = 120 - (key.getWidth() >> 1);
        g.drawImage(key, keyX, y, 0);
        if (tutorialStep >= 2 && tutorialStep <= 6) {
            byte[] keyDigits = {0, 7, 8, 1, 9};
            // Digit on the button as on the key-settings screen (u_nfs at +15, +6).
            drawDigits(g, String.valueOf(keyDigits[tutorialStep - 2]), getImage(7), keyX + 15, y + 6);
        }
        g.drawImage(sprites[1 + press], keyX + key.getWidth() + 4, y, 0);
    }

    private static DataInputStream openResource(String name) {
        // Pak entry as a stream; null when the entry is missing.
        ByteArrayInputStream in = openResourceStream(name);
        if (in == null) {
            return null;
        }
        return new DataInputStream(in);
    }

    private static void closeStream(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    private static int readInt32(byte[] b, int off) {
        // Big-endian, as PNG chunk lengths are stored.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static StringBuffer readTextResource(String name) {
        // The whole text, decoded as readLines does (UTF-16BE after a 2-byte BOM) but keeping
        // every char. A missing entry gives an empty buffer.
        StringBuffer text = new StringBuffer();
        DataInputStream in = openResource(name);
        try {
            char c = in.readChar();
            // The BOM must not reach the parser; a text without one keeps its first char.
            if (c != '\uFEFF') {
                text.append(c);
            }
            while (true) {
                text.append(in.readChar());
            }
        } catch (Exception e) {
        } finally {
            closeStream(in);
        }
        return text;
    }

    // ---- Input (keyPressed folds the keys: LEFT 3, RIGHT 4, FIRE 5, soft keys 6 and 7) ----
    private static boolean isSelectKey(int action) {
        return action == 5 || action == KEY_NUM5;
    }

    private static boolean isEqual(int a, int b) {
        return a == b;
    }

    private static boolean isLeftKey(int action) {
        return action == 3 || action == KEY_NUM4;
    }

    private static boolean isRightKey(int action) {
        return action == 4 || action == KEY_NUM6;
    }

    private static boolean isSoftKeyLeft(int action) {
        return action == 6;
    }

    private static boolean isSoftKeyRight(int action) {
        return action == 7;
    }

    // ---- Music ----
    private void loadMusic(int index) {
        // Prepares bgmFiles[index] from the pak without starting it. Never throws, and always
        // leaves volumeControl non-null (a silent stand-in when there is no player).
        try {
            if (bgmPlayer != null) {
                Player old = bgmPlayer;
                bgmPlayer = null;
                volumeControl = null;
                old.close();
            }
            ByteArrayInputStream in = openResourceStream(bgmFiles[index]);
            if (in != null) {
                bgmPlayer = javax.microedition.media.Manager.createPlayer(in, "audio/midi");
                bgmPlayer.realize();
                bgmPlayer.prefetch();
                bgmPlayer.setLoopCount(-1);
                volumeControl = (VolumeControl) bgmPlayer.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(volumeLevel);
                }
            }
        } catch (Throwable t) {
        }
        if (volumeControl == null) {
            volumeControl = new VolumeControl() {
                public void setMute(boolean mute) {
                }

                public boolean isMuted() {
                    return false;
                }

                public int setLevel(int level) {
                    return level;
                }

                public int getLevel() {
                    return volumeLevel;
                }
            };
        }
    }

    private void playMusic(int index) {
        // bgmPlayer always holds bgmFiles[currentMusicIndex]. That track is resumed, not reloaded, so the
        // volume keys and the pause menu do not restart it. Another track replaces it, and is
        // started only with sound on (musicEnabled 1).
        boolean loaded = bgmPlayer != null && index == currentMusicIndex;
        currentMusicIndex = index;
        try {
            if (!loaded) {
                stopMusic();
                loadMusic(index);
            }
            if (musicEnabled != 0 && bgmPlayer != null && bgmPlayer.getState() != Player.STARTED) {
                bgmPlayer.start();
            }
        } catch (Throwable t) {
        }
    }

    private void stopMusic() {
        try {
            if (bgmPlayer != null) {
                bgmPlayer.stop();
            }
        } catch (Throwable t) {
        }
    }

    private int chooseMusicTrack() {
        // bgmFiles index for the screen being loaded (screenAfterLoading holds it during changeScene).
        // Battles take 3 + enemyId % 3: athean (3) m_athean, iori (7) m_iori, gis (8) m_gis.
        if (screenAfterLoading == 3 || screenAfterLoading == STATE_TUTORIAL || screenAfterLoading == 29) {
            return 3 + enemyId % 3;
        }
        return 2;
    }

    // ---- Script variables (scriptVariables: one String[]{name, value} per variable) ----
    private static void declareVariable(String name, String value) {
        int slot = variableIndex(name);
        if (slot >= 0) {
            ((String[]) scriptVariables.get(slot))[1] = value;
        } else {
            scriptVariables.add(new String[]{name, value});
        }
    }

    private static void setVariable(String name, String value) {
        // An unknown name is added, as declareVariable does.
        declareVariable(name, value);
    }

    private static int variableIndex(String name) {
        for (int i = 0; i < scriptVariables.size(); i++) {
            if (((String[]) scriptVariables.get(i))[0].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static int variableValue(String name) {
        int slot = variableIndex(name);
        if (slot < 0) {
            return 0;
        }
        return parseIntSafe(((String[]) scriptVariables.get(slot))[1]);
    }

    private static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static int operandValue(String s) {
        // A variable name gives its value, anything else is read as a number.
        s = s.trim();
        if (variableIndex(s) != -1) {
            return variableValue(s);
        }
        return parseIntSafe(s);
    }

    private static int parseFlagCode(String s) {
        // Facing flags: 2 = right (player), 1 = left (opponent). A variable name is resolved too.
        return operandValue(s);
    }

    private static ObjectList splitArgs(String s, String delim) {
        // Plain split, empty fields kept and nothing trimmed. An empty field is the literal "",
        // so the "!= """ tests on arguments see it as absent.
        ObjectList list = new ObjectList();
        if (s == null || s.length() == 0) {
            return list;
        }
        int start = 0;
        while (true) {
            int end = s.indexOf(delim, start);
            String token = end < 0 ? s.substring(start) : s.substring(start, end);
            list.add(token.length() == 0 ? "" : token);
            if (end < 0) {
                return list;
            }
            start = end + delim.length();
        }
    }

    private static void applyArithmetic(String expr) {
        // "var<op>operand" with op one of + - * / % =, e.g. "k+1" or "i*2".
        int pos = -1;
        for (int i = 1; i < expr.length(); i++) {
            if ("+-*/%=".indexOf(expr.charAt(i)) >= 0) {
                pos = i;
                break;
            }
        }
        if (pos < 0) {
            return;
        }
        String name = expr.substring(0, pos).trim();
        int value = variableValue(name);
        int operand = operandValue(expr.substring(pos + 1));
        switch (expr.charAt(pos)) {
            case '+':
                value += operand;
                break;
            case '-':
                value -= operand;
                break;
            case '*':
                value *= operand;
                break;
            case '/':
                if (operand != 0) value /= operand;
                break;
            case '%':
                if (operand != 0) value %= operand;
                break;
            default:
                value = operand;
                break;
        }
        setVariable(name, String.valueOf(value));
    }

    private static boolean evaluateComparison(String cond) {
        // The operators are tried in the order of "=!<>[]", as runConditional does: = equal,
        // ! not equal, < less, > greater, [ at most, ] at least.
        for (int operatorIndex = 0; operatorIndex < 6; operatorIndex++) {
            int pos = cond.indexOf("=!<>[]".charAt(operatorIndex));
            if (pos == -1) continue;
            int leftOperand = operandValue(cond.substring(0, pos));
            int rightOperand = operandValue(cond.substring(pos + 1));
            switch (operatorIndex) {
                case 0:
                    return leftOperand == rightOperand;
                case 1:
                    return leftOperand != rightOperand;
                case 2:
                    return leftOperand < rightOperand;
                case 3:
                    return leftOperand > rightOperand;
                case 4:
                    return leftOperand <= rightOperand;
                default:
                    return leftOperand >= rightOperand;
            }
        }
        return false;
    }

    private boolean evaluateCondition(String cond, String target) {
        // Command 8: when the test holds, go to label target of the running script; if there is
        // no such label but a section of that name, call it (as command 3 does).
        boolean result = evaluateComparison(cond);
        if (result) {
            if (labelIndex(target) >= 0) {
                jumpToLabel(target);
            } else if (findScript(target) != null) {
                scriptCommandIndex = -1;
                callScript(target);
            }
        }
        return result;
    }

    private static int labelIndex(String label) {
        // Position in currentScript of the label command (code 9) named label, else -1.
        for (int i = 0; i < currentScript.size(); i++) {
            ObjectList command = (ObjectList) currentScript.get(i);
            if (command.getString(0).equals("9") && command.getString(1).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    private static void jumpToLabel(String label) {
        // stepScript's increment then resumes after the label. Unknown labels are ignored.
        int pos = labelIndex(label);
        if (pos >= 0) {
            scriptCommandIndex = pos;
        }
    }

    private static int countOccurrences(String s, String sub) {
        int count = 0;
        int pos = s.indexOf(sub);
        while (pos >= 0) {
            count++;
            pos = s.indexOf(sub, pos + sub.length());
        }
        return count;
    }

    // ---- Triggers (scriptTriggers: String[]{section, event, count of '|', args, id}) ----
    private void removeTriggerById(int id) {
        // -1 removes every trigger.
        for (int i = scriptTriggers.size() - 1; i >= 0; i--) {
            if (id == -1 || parseIntSafe(((String[]) scriptTriggers.get(i))[4]) == id) {
                scriptTriggers.removeAt(i);
            }
        }
    }

    private void removeTriggerNamed(String name, int ignoredTriggerId) {
        // Removes every trigger for section name; n is not used.
        for (int i = scriptTriggers.size() - 1; i >= 0; i--) {
            if (((String[]) scriptTriggers.get(i))[0].equals(name)) {
                scriptTriggers.removeAt(i);
            }
        }
    }

    private void evaluateTriggers() {
        // Trigger evaluator, once per battle frame while no script runs: the first trigger that
        // fires is removed and its section called.
        if (scriptState != 5 || (gameState != 3 && gameState != STATE_TUTORIAL && gameState != 29)) {
            return;
        }
        for (int i = 0; i < scriptTriggers.size(); i++) {
            String[] trigger = (String[]) scriptTriggers.get(i);
            if (triggerFires(trigger)) {
                scriptTriggers.removeAt(i);
                callScript(trigger[0]);
                return;
            }
        }
    }

    private boolean triggerFires(String[] trigger) {
        int event = operandValue(trigger[1]);
        String args = trigger[3];
        // 0 auto: at once.
        if (event == 0) {
            return true;
        }
        // 3 time: the round timer has come down to args.
        if (event == 3) {
            return roundTimeLeft <= operandValue(args);
        }
        // 4 sprite, "fighter|state": the fighter is in that state; DEAD (3840) also when its HP
        // is gone.
        if (event == 4) {
            int bar = args.indexOf('|');
            if (bar < 0) {
                return false;
            }
            int index = indexOfName(args.substring(0, bar).trim());
            SpriteNode fighter = index < 0 ? null : getFighter(index);
            if (fighter == null) {
                return false;
            }
            int value = operandValue(args.substring(bar + 1));
            return fighter.stateId == value || value == 3840 && fighter.hitPoints <= 0;
        }
        return false;
    }

    // ---- Other ----
    private static int randomRange(int lo, int hi) {
        // Uniform in [lo, hi); an empty range gives lo.
        if (hi <= lo) {
            return lo;
        }
        return lo + (random.nextInt() >>> 1) % (hi - lo);
    }
}
