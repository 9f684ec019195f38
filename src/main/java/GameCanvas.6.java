import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the actor list, the screen shake and the fade bars. Shake and fade advance one step per
 * applyEffect or drawFade call, so their speed follows how often those are called.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private byte phase;
    private static int alpha = 117;
    private boolean paused;
    private byte mode;
    private String message2;
    private String pendingText;
    private boolean soundOn;
    private int scrollY;

    private int frameCount;
    private int frameCount2 = 0;
    private int cursorIndex;
    private boolean abortRequested;
    private SaveSlot player;
    private SaveSlot buttonTwo;
    private SaveSlot buttonThree;
    private SaveSlot boss;
    private SaveSlot angerButton;

    private int hitRange;
    private String lastTag = "null";
    private boolean flagsCount;
    private boolean hasBattle;
    private int counter;
    private static byte limit = 40;
    private int loopStart;
    private String[] charNames;
    private String[] menuItems;
    private String message;
    private static byte gameMode;
    private String charName;
    private String charAlias;
    private static byte difficulty;
    private boolean dirty;
    public String title = null;
    private SpriteNode player2;
    public int selectedIndex;
    public boolean dirty2;
    public int selectedIndex2 = -1;

    private static int borderMargin;
    private static int defaultY;
    public static int cameraX;

    private ObjectList actors = new ObjectList();
    private int fighterCount = 0;
    private static byte charId;
    private static byte enemyId;
    private static String resourcePath;
    private byte dirX;
    private byte pushX;
    private byte pushY;
    private short bonusPoints2;
    private byte aiState;
    private byte aiPhase;
    private boolean drawn;
    private boolean alternateSkin;
    public static int cameraY3;
    private static String[] charIdNames;
    private static String[] imageNames;
    private int aiCount;

    // ---- Sprite creation ----
    private ObjectList addSprite(int type, int cellX, int cellY, int flags, int level, String name) {
        // Builds one actor and appends it to actors. Type 0 is the player, picked by charName.
        // Types 1 to 8 reuse the player choices' sheet ids, and types 9 to 21 only set sheet ids.
        // A level of zero or less becomes 1. The result is always null, so the node is reachable
        // only through actors.
        SpriteNode node = new SpriteNode();
        int[] baseIds = {17, 18};
        int[] topIds = {54, 55};
        if (GameCanvas.isValidSlotIndex(type)) {
            this.loadResources(baseIds);
            this.loadResources(topIds);
        }
        // pendingCount keeps the type. Later isValidSlotIndex checks and the aiCount updates read
        // it rather than the parameter.
        node.pendingCount = (byte) type;
        node.level = level <= 0 ? 1 : level;
        switch (type) {
            case 0:
                node.name = "\u73a9\u5bb6";
                node.maxHp = 2000;
                node.hp = 2000;
                node.team = 1;
                node.clipW = 34;
                node.clipH = 72;
                node.skillIds = new int[]{11, 15, 16, 30, 18, 19, 20, 14, 12};
                node.skillCosts = new int[]{60, 60, 100, 100, 200, 150, 400, 400, 200};
                if (this.charName.compareTo("kyo") == 0) {
                    node.indices = new int[]{64, 65, 52, 66};
                    GameCanvas.charId = 1;
                    int[] specialIds = {65, 106};
                    this.loadResources(specialIds);
                    node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                } else if (this.charName.compareTo("terry") == 0) {
                    node.indices = new int[]{50, 51, 52, 53};
                    GameCanvas.charId = 2;
                    if (this.alternateSkin) {
                        node.indices = new int[]{50, 51, 52, 111};
                    }
                    int[] specialIds = {51, 105};
                    this.loadResources(specialIds);
                    node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                } else if (this.charName.compareTo("athean") == 0) {
                    node.indices = new int[]{70, 71, 52, 72};
                    GameCanvas.charId = 3;
                    int[] specialIds = {71, 108};
                    this.loadResources(specialIds);
                    node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                } else if (this.charName.compareTo("kim") == 0) {
                    node.indices = new int[]{67, 68, 52, 69};
                    GameCanvas.charId = 4;
                    int[] specialIds = {68, 107};
                    this.loadResources(specialIds);
                    node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                } else if (this.charName.compareTo("leona") == 0) {
                    node.indices = new int[]{73, 74, 52, 75};
                    GameCanvas.charId = 5;
                    int[] specialIds = {74, 109};
                    this.loadResources(specialIds);
                    node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                } else if (this.charName.compareTo("ryo") == 0) {
                    node.indices = new int[]{60, 61, 52, 62};
                    GameCanvas.charId = 6;
                } else if (this.charName.compareTo("iori") == 0) {
                    node.indices = new int[]{57, 58, 52, 59};
                    GameCanvas.charId = 7;
                } else if (this.charName.compareTo("gis") == 0) {
                    node.indices = new int[]{76, 77, 52, 78};
                    GameCanvas.charId = 8;
                    int[] specialIds = {77, 110};
                    this.loadResources(specialIds);
                    node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                }
                // The ryo branch sets no middle layer, so this block supplies one based on charId.
                if (GameCanvas.charId == 6) {
                    int[] specialIds = {61, 63};
                    this.loadResources(specialIds);
                    node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                }
                node.initBaseLayer(baseIds, this.spriteDataFor(baseIds));
                node.initTopLayer(topIds, this.spriteDataFor(topIds));
                // Rebuilt on every player creation: a charIdNames entry "x" gives "u_h_x.png".
                // charId is static, so if charName matched none of the names above, the earlier
                // value is used.
                GameCanvas.imageNames[4] = new StringBuffer().append("u_h_").append(GameCanvas.charIdNames[GameCanvas.charId]).append(".png").toString();
                break;
            case 1: {
                node.maxHp = 2000;
                node.hp = 2000;
                node.indices = new int[]{64, 65, 52, 66};
                // When charName equals charAlias, the opponent's first sheet id is replaced, so
                // the two fighters get different first sheets.
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.indices[0] = 82;
                }
                node.initBaseLayer(baseIds, this.spriteDataFor(baseIds));
                node.clipW = 34;
                node.clipH = 72;
                int[] specialIds = {65, 106};
                this.loadResources(specialIds);
                node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                break;
            }
            case 2: {
                node.maxHp = 2000;
                node.hp = 2000;
                node.indices = new int[]{50, 51, 52, 53};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.indices[0] = 56;
                }
                node.clipW = 34;
                node.clipH = 72;
                int[] specialIds = {51, 105};
                this.loadResources(specialIds);
                node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                break;
            }
            case 3: {
                node.maxHp = 2000;
                node.hp = 2000;
                node.indices = new int[]{70, 71, 52, 72};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.indices[0] = 84;
                }
                node.initBaseLayer(baseIds, this.spriteDataFor(baseIds));
                int[] specialIds = {71, 108};
                this.loadResources(specialIds);
                node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                node.clipW = 34;
                node.clipH = 72;
                break;
            }
            case 4: {
                node.maxHp = 2000;
                node.hp = 2000;
                node.indices = new int[]{67, 68, 52, 69};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.indices[0] = 83;
                }
                node.initBaseLayer(baseIds, this.spriteDataFor(baseIds));
                node.clipW = 34;
                node.clipH = 72;
                int[] specialIds = {68, 107};
                this.loadResources(specialIds);
                node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                break;
            }
            case 5: {
                node.maxHp = 2000;
                node.hp = 2000;
                node.indices = new int[]{73, 74, 52, 75};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.indices[0] = 85;
                }
                node.initBaseLayer(baseIds, this.spriteDataFor(baseIds));
                node.clipW = 34;
                node.clipH = 72;
                int[] specialIds = {74, 109};
                this.loadResources(specialIds);
                node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                break;
            }
            case 6: {
                node.maxHp = 2000;
                node.hp = 2000;
                node.indices = new int[]{60, 61, 52, 62};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.indices[0] = 81;
                }
                node.initBaseLayer(baseIds, this.spriteDataFor(baseIds));
                node.clipW = 34;
                node.clipH = 72;
                int[] specialIds = {61, 63};
                this.loadResources(specialIds);
                node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                break;
            }
            case 7:
                node.maxHp = 2000;
                node.hp = 2000;
                node.indices = new int[]{57, 58, 52, 59};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.indices[0] = 80;
                }
                node.initBaseLayer(baseIds, this.spriteDataFor(baseIds));
                node.clipW = 34;
                node.clipH = 72;
                break;
            case 8: {
                node.maxHp = 3500;
                node.hp = 3500;
                node.indices = new int[]{76, 77, 52, 78};
                if (this.charName.compareTo(this.charAlias) == 0) {
                    node.indices[0] = 86;
                }
                node.initBaseLayer(baseIds, this.spriteDataFor(baseIds));
                node.clipW = 34;
                node.clipH = 72;
                int[] specialIds = {77, 110};
                this.loadResources(specialIds);
                node.initMiddleLayer(specialIds, this.spriteDataFor(specialIds));
                break;
            }
            case 9:
                node.indices = new int[]{89, 90};
                node.linked = true;
                break;
            case 10:
                node.indices = new int[]{91, 92};
                node.linked = true;
                break;
            case 11:
                node.indices = new int[]{101, 102};
                break;
            case 12:
                node.indices = new int[]{29, 30};
                break;
            case 13:
                node.indices = new int[]{29, 31};
                break;
            case 14:
                node.indices = new int[]{115, 117, 119, 24};
                break;
            case 15:
                node.indices = new int[]{23, 22, 25};
                break;
            case 16:
                node.indices = new int[]{79, 16};
                break;
            case 17:
                node.indices = new int[]{88, 104};
                break;
            case 18:
                node.indices = new int[]{37, 38};
                break;
            case 19:
                node.indices = new int[]{37, 39};
                break;
            case 20:
                node.indices = new int[]{40, 41};
                break;
            case 21:
                node.indices = new int[]{40, 42};
                break;
            default:
                node.clipW = GameCanvas.borderMargin;
                node.clipH = GameCanvas.defaultY;
                break;
        }
        // The opponent's first four skills cost 60 each, where the player's cost 60, 60, 100, 100.
        // The opponent and player2 are linked both ways, so player2 must be set before any
        // opponent is added, or the partner assignment throws.
        if (type != 0 && GameCanvas.isValidSlotIndex(node.pendingCount)) {
            node.skillIds = new int[]{11, 15, 16, 30, 18, 19, 20, 14, 12};
            node.skillCosts = new int[]{60, 60, 60, 60, 200, 150, 400, 400, 200};
            if (type == 8) {
                node.skillCosts = new int[]{100, 100, 150, 150, 250, 200, 600, 400, 400};
            }
            // enemyId is static and holds the type of the last opponent added.
            GameCanvas.enemyId = (byte) type;
            // link the enemy and the player to each other
            SpriteNode opponent = this.player2;
            node.partner = opponent;
            opponent.partner = node;
            node.initBaseLayer(baseIds, this.spriteDataFor(baseIds));
            node.initTopLayer(topIds, this.spriteDataFor(topIds));
        }
        this.loadResources(node.indices);
        node.spriteData = this.spriteDataFor(node.indices);
        // listId is fighterCount at insertion time. removeFighter(index) leaves fighterCount
        // unchanged, so after a removal listId no longer matches the node's position in actors.
        // Only -1 and -2 reset the count.
        node.listId = this.fighterCount;
        this.setCellPosition(node, cellX, cellY);
        new StringBuffer().append("cellx + ").append(cellX).toString();
        node.setFlags(flags);
        node.name = name;
        if (GameCanvas.isValidSlotIndex(node.pendingCount) && node.pendingCount != 0) {
            ++this.aiCount;
        }
        this.actors.add(node);
        new StringBuffer().append("add ").append(type).append(" listID= ").append(node.listId).toString();
        new StringBuffer().append("name = ").append(name).toString();
        ++this.fighterCount;
        return null;
    }

    // 999 leaves the corresponding coordinate unchanged
    private void setCellPosition(SpriteNode node, int cellX, int cellY) {
        if (cellX != 999) {
            node.displayOffset = this.cellCenter(cellX, cellY)[0];
        }
        if (cellY != 999) {
            node.clipX = this.cellCenter(cellX, cellY)[1];
        }
        // priority always follows clipX, so the depth test in collides compares clipX values.
        node.priority = node.clipX;
    }

    private void updateLeftOverlay(SpriteNode node, int frameTick) {
        node.topLayer.linked = false;
        // The top layer sits clipH above the node: clipX 200 with clipH 72 puts it at 128.
        node.topLayer.clipX = node.clipX - node.clipH;
        this.setFrame(node.topLayer, frameTick, node.getFlags(), true);
    }

    private void resetOverlay(SpriteNode node) {
        node.middleLayer.linked = false;
        // scaleX is copied into gridX before it is cleared, so the earlier value survives the
        // reset.
        node.gridX = node.scaleX;
        node.scaleX = 0;
        node.middleLayer.clipX = 0;
        node.middleLayer.displayOffset = 0;
        this.setFrame(node.middleLayer, 0, node.getFlags(), true);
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
        byte rc = 0;
        new StringBuffer().append("del=").append(index).toString();
        if (index == -1) {
            // Removing from the end keeps the remaining indices valid during the loop.
            for (int i = this.actors.size() - 1; i > 0; --i) {
                this.actors.removeAt(i);
            }
            this.fighterCount = 1;
            return;
        }
        if (index == -2) {
            this.actors.clear();
            this.fighterCount = rc;
            return;
        }
        SpriteNode n = this.getFighter(index);
        if (GameCanvas.isValidSlotIndex(n.pendingCount)) {
            --this.aiCount;
        }
        new StringBuffer().append("delindex=").append(index).append(" max=").append(this.actors.size()).append(" cur").append(this.fighterCount).toString();
        this.actors.removeAt(index);
    }

    private void disableAi(int index) {
        // Sets mirrored on the selected actors. -1 covers all but index 0, and -2 covers only
        // those whose pendingCount passes isValidSlotIndex. A single index also clears anchorX and
        // changes that actor's state.
        if (index == -1) {
            for (int i = 1; i < this.actors.size(); ++i) {
                this.getFighter(i).mirrored = true;
            }
            return;
        }
        if (index == -2) {
            for (int i = 0; i < this.actors.size(); ++i) {
                SpriteNode s = this.getFighter(i);
                if (!GameCanvas.isValidSlotIndex(s.pendingCount)) continue;
                s = this.getFighter(i);
                s.mirrored = true;
                new StringBuffer().append("-------isDisableAi--------=").append(this.getFighter(i).pendingCount).toString();
                new StringBuffer().append("---name----isDisableAi--------=").append(this.getFighter(i).name).toString();
            }
            return;
        }
        SpriteNode s = this.getFighter(index);
        s.mirrored = true;
        s.anchorX = 0;
        this.changeSpriteState(s, null, (short)32512);
    }

    private void enableAi(int index) {
        // -2 clears mirrored on every actor, not only on the slot types that disableAi(-2) sets.
        if (index == -1) {
            for (int i = 1; i < this.actors.size(); ++i) {
                this.getFighter(i).mirrored = false;
            }
            return;
        }
        if (index == -2) {
            for (int i = 0; i < this.actors.size(); ++i) {
                this.getFighter(i).mirrored = false;
            }
            return;
        }
        this.getFighter(index).mirrored = false;
    }

    private void setSpriteVisible(String name, boolean visible) {
        // An unknown name takes the -1 path and sets linked on every actor except index 0.
        int index;
        if ((index = this.indexOfName(name)) == -1) {
            for (int i = 1; i < this.actors.size(); ++i) {
                this.getFighter(i).linked = visible;
            }
            return;
        }
        new StringBuffer().append("setSprVisible name = ").append(name).append(" = ").append(visible ? "true" : "false").toString();
        new StringBuffer().append("index = ").append(index).toString();
        SpriteNode s = this.getFighter(index);
        s.linked = visible;
        new StringBuffer().append("sprite_getOnIndex(2).isHide = ").append(this.getFighter(2).linked).toString();
    }

    // ---- Collision ----

    private static boolean collides(SpriteNode a, SpriteNode b) {
        // The depth check comes first: the two priorities must lie within b.hitRange of each
        // other. Edge values 0 and 2 are horizontal, shifted by displayOffset, and 1 and 3 are
        // vertical, shifted by clipX. a uses its Y box and b its Z box, so swapping the arguments
        // can change the result.
        if (Math.abs(a.priority - b.priority) <= b.hitRange) {
            int al = a.getYValue(0) + a.displayOffset;
            int at = a.getYValue(1) + a.clipX;
            int ar = a.getYValue(2) + a.displayOffset;
            int ab = a.getYValue(3) + a.clipX;
            int bl = b.getZValue(0) + b.displayOffset;
            int bt = b.getZValue(1) + b.clipX;
            int br = b.getZValue(2) + b.displayOffset;
            int bb = b.getZValue(3) + b.clipX;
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

    private static int getFrameByte(MapData data, int a, int b) {
        // Reads even column b*2 as an unsigned byte: b = 3 reads column 6, and a stored -1 gives
        // 255.
        return data.shortGridB[a][b << 1] & 255;
    }

    // ---- Sprite frames ----
    private void setFrame(SpriteNode node, int frameIdx, int flags, boolean force) {
        // The frame restarts only when forced or when the index changes. Otherwise the running
        // position in slots 2 and 3 is kept.
        MapData data = this.spriteDataFor(node.indices);
        if (force | frameIdx != node.flagsCountArray[1]) {
            node.flagsCountArray[1] = frameIdx;
            node.flagsCountArray[2] = 0;
            node.flagsCountArray[3] = 0;
            node.flagsCountArray[0] = GameCanvas.getFrameByte(data, node.flagsCountArray[1], node.flagsCountArray[2]);
            node.locked = false;
            node.targetSlot = -1;
            // setFlags runs while currentState holds the new frame index, which is reset to -1
            // right after, so these three lines must stay in this order.
            node.currentState = node.flagsCountArray[1];
            node.setFlags(flags);
            node.currentState = -1;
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
            byte[] data = GameCanvas.readResource(resourceName);
            return new ByteArrayInputStream(data);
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
    private void startEffect(int count, int total) {
        // count picks the kind: 1 shakes horizontally, 2 vertically, 3 both, and 4 and 5 move
        // nothing. total is the number of passes over the table, and -1 repeats until clearEffect.
        // Values below -1 are ignored and leave any running shake untouched. dirX restarts at 0 so
        // the step stays inside the new table.
        if (total < -1) {
            return;
        }
        this.pushX = (byte)count;
        this.pushY = (byte)total;
        this.dirX = 0;
    }

    private void clearEffect() {
        // pushY 0 stops applyEffect at once, and pushX -1 matches no kind.
        this.pushY = 0;
        this.dirX = 0;
        this.pushX = -1;
    }

    private void applyEffect(Graphics g) {
        if (this.pushY != 0) {
            byte dx = 0;
            byte dy = 0;
            byte[] offsets = new byte[]{-4, 4, -2, 2, -1, 1};
            switch (this.pushX) {
                case 1: {
                    dx = offsets[this.dirX];
                    break;
                }
                case 2: {
                    offsets = new byte[]{-4, 4, -2, 2, -1, 1};
                    dy = offsets[this.dirX];
                    break;
                }
                case 3: {
                    offsets = new byte[]{1, -1, -1, 0, 0, 0};
                    dx = offsets[this.dirX];
                    dy = offsets[this.dirX];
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
            // Each call applies one step and advances dirX. After the last entry it wraps to 0 and
            // uses up one pass: a six-entry table with total 3 lasts 18 calls, and kinds 4 and 5
            // use a pass every two calls. A pushY of -1 is never decremented.
            int tc = this.dirX;
            int n = tc++;
            this.dirX = (byte)tc;
            if (n > offsets.length - 2) {
                this.dirX = 0;
                if (this.pushY != -1) {
                    --this.pushY;
                    if (this.pushY == 0) {
                        this.pushY = 0;
                    }
                }
                g.translate(0, 0);
            }
        }
    }

    // ---- Fade bars ----
    private void startFade(int mode) {
        // Modes 1 and 3 grow the bars by 6 per drawFade call, and modes 2 and 4 shrink them by 6.
        // If bars are already showing and cameraY3 is 4, modes 1 and 3 finish at once and call
        // resumeAfterWait without animating. dirty stays true while a fade runs.
        this.aiState = (byte)mode;
        this.dirty = true;
        if (this.aiState == 1 || this.aiState == 3) {
            this.aiPhase = 6;
            if (this.bonusPoints2 > 0 && GameCanvas.cameraY3 == 4) {
                this.aiState = 0;
                this.aiPhase = 0;
                this.resumeAfterWait();
                this.dirty = false;
                return;
            }
        } else if (this.aiState == 2 || this.aiState == 4) {
            this.aiPhase = -6;
        }
    }

    private void drawFade(Graphics g) {
        if (this.aiState > 0) {
            this.bonusPoints2 = (short)(this.bonusPoints2 + this.aiPhase);
            if (this.aiPhase > 0) {
                // Modes 1 and 2 stop at 80, covering a quarter of the 320-pixel height at top and
                // bottom. Modes 3 and 4 stop at 160, where the bars meet. Growing ends once the
                // limit is passed: from 0, mode 1 stops at 84 after 14 calls and mode 3 at 162
                // after 27.
                short maxLevel = this.aiState > 2 ? (short)160 : 80;
                if (this.bonusPoints2 > maxLevel) {
                    this.aiState = 0;
                    this.aiPhase = 0;
                    this.resumeAfterWait();
                    this.dirty = false;
                }
            } else if (this.bonusPoints2 < this.aiPhase) {
                this.aiState = 0;
                this.aiPhase = 0;
                this.resumeAfterWait();
                this.dirty = false;
            }
        }
        if (this.bonusPoints2 > 0) {
            // The bars use fixed 240x320 coordinates. The clip is reset to that area, and the
            // earlier colour is restored after drawing.
            g.setClip(0, 0, 240, 320);
            int color = g.getColor();
            g.setColor(0);
            g.fillRect(0, 0, 240, this.bonusPoints2);
            g.fillRect(0, 320 - this.bonusPoints2, 240, this.bonusPoints2);
            g.setColor(color);
        }
    }

}
