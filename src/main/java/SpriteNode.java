/**
 * Animated sprite with up to three child layers and an optional link to a list.
 */
public final class SpriteNode
{
    public SpriteNode nextNode;
    public SpriteNode bottomLayer;
    public SpriteNode middleLayer;
    public SpriteNode topLayer;
    public byte kind;
    public int baseX;
    public int width;
    public int height;
    public boolean visible;
    public String name;
    public int repeatCount;
    public int frameIndex;
    public int frameDelay;
    public int loopStart;
    public int loopEnd;
    public int speedNum;
    public int speedDen;
    public boolean mirrored;
    public int anchorX;
    public int anchorY;
    public byte alpha;
    public int displayOffset;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int priority = 5;
    public int tickCount;
    public int pivotX;
    public int pivotY;
    public int depth;
    public int[] indices;
    public int[] state;
    public int pendingCount;
    public int activeSlot;
    public String label;
    public int currentState;
    public int targetSlot;
    public boolean locked;
    public boolean linked;
    public short spriteId;
    public short groupId;
    public int[] frameIndexes;
    public int[] frameTimes;
    public int frameTotal;
    public MapData dataSet;
    private int flagBits;

    private byte[][] pixelsA;
    private byte[][] pixelsB;
    int gridX, gridY, scaleX, scaleY;

    {
        // Shared defaults: one repeat, 1/1 speed, no active or target slot (-1), and flag value 2
        // with no pixel grids chosen yet.
        repeatCount = 1;
        scaleX = 1;
        speedNum = 1;
        speedDen = 1;
        state = new int[4];
        targetSlot = -1;
        flagBits = 2;
        activeSlot = -1;
        // Reads the fresh state array, so this is always 0.
        currentState = state[0];
    }

    public final void createTopLayer(int[] animData, MapData mapData) {
        topLayer = new SpriteNode(animData, mapData);
        // Child layers are marked linked so they can be told apart from top-level nodes.
        topLayer.linked = true;
    }

    public final void createMiddleLayer(int[] animData, MapData mapData) {
        middleLayer = new SpriteNode(animData, mapData);
        middleLayer.linked = true;
    }

    public final void createBottomLayer(int[] animData, MapData mapData) {
        bottomLayer = new SpriteNode(animData, mapData);
        bottomLayer.linked = true;
    }

    public final void setDisplayOffset(int offset)
    {
        // Stored relative to the canvas's current view offset at the time of the call.
        displayOffset = GameCanvas.cameraX + offset;
    }

    public SpriteNode()
    {
    }

    private SpriteNode(int[] animData)
    {
        indices = animData;
    }

    private SpriteNode(int[] animData, MapData mapData)
    {
        this(animData);
        dataSet = mapData;
    }

    public final void setFlags(int flags)
    {
        flagBits = flags;
        // Without a dataSet the flags are stored, but getYValue and getZValue have no grids to
        // read.
        if (dataSet != null) {
            // Bit 0 set chooses grids A and B; clear chooses C and D.
            if ((flags & 1) != 0) {
                pixelsA = dataSet.byteGridA;
                pixelsB = dataSet.byteGridB;
            } else {
                pixelsA = dataSet.byteGridC;
                pixelsB = dataSet.byteGridD;
            }
        }
    }

    public final int getFlags() {
        return flagBits;
    }

    public final int getIndexOne() {
        return state[1];
    }

    public final int getYValue(int frameOff) {
        // Row chosen by state[0], column by frame offset; requires setFlags with a dataSet first.
        return pixelsA[state[0]][frameOff];
    }

    public final int getZValue(int frameOff) {
        return pixelsB[state[0]][frameOff];
    }
}
