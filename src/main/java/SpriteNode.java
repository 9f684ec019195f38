/**
 * Animated sprite with up to three child layers and a link to its opponent.
 */
public final class SpriteNode
{
    public SpriteNode opponentNode;
    public SpriteNode projectileLayer;
    public SpriteNode superCutInLayer;
    public SpriteNode hitSparkLayer;
    public byte comboHitCount;
    public int comboTimer;
    public int walkTargetX;
    public int walkTargetY;
    public boolean pushingOpponent;
    public String name;
    public int aiRepeatCount;
    public int hitPoints;
    public int powerPoints;
    public int powerLevel;
    public int burstTimer;
    public int maxHitPoints;
    public int maxPowerPoints;
    public boolean updatesSuspended;
    public int stateTicks;
    public int aiStep;
    public byte aiMode;
    public int worldX;
    public int worldY;
    public int groundLineY;
    public int bodyWidth;
    public int bodyHeight;
    public int depthTolerance = 5;
    public int groundLineSpeed;
    public int velocityX;
    public int velocityY;
    public int gravity;
    public int[] resourceIds;
    public int[] animationState;
    public int actorType;
    public int actorListIndex;
    public String label;
    public int loopRestartStep;
    public int pinnedFrame;
    public boolean sequenceFinished;
    public boolean isHidden;
    public short stateId;
    public short previousStateId;
    public int[] skillIds;
    public int[] skillDamage;
    public int attackChainCount;
    public MapData animationData;
    private int directionFlags;

    private byte[][] currentAttackBoxes;
    private byte[][] currentBodyBoxes;
    int savedDrawLayerShift, teamId, drawLayerShift, jumpVariant;

    {
        // Shared defaults: one AI repeat, draw layer shift 1, maxima of 1, no pinned frame or list
        // index (-1), and facing right (2) with no box tables chosen yet.
        aiRepeatCount = 1;
        drawLayerShift = 1;
        maxHitPoints = 1;
        maxPowerPoints = 1;
        animationState = new int[4];
        pinnedFrame = -1;
        directionFlags = 2;
        actorListIndex = -1;
        // Reads the fresh animationState array, so this is always 0.
        loopRestartStep = animationState[0];
    }

    public final void createHitSpark(int[] animData, MapData mapData) {
        hitSparkLayer = new SpriteNode(animData, mapData);
        // Child layers start hidden.
        hitSparkLayer.isHidden = true;
    }

    public final void createSuperCutIn(int[] animData, MapData mapData) {
        superCutInLayer = new SpriteNode(animData, mapData);
        superCutInLayer.isHidden = true;
    }

    public final void createProjectile(int[] animData, MapData mapData) {
        projectileLayer = new SpriteNode(animData, mapData);
        projectileLayer.isHidden = true;
    }

    public final void setScreenX(int offset)
    {
        // Stored relative to the canvas's current view offset at the time of the call.
        worldX = GameCanvas.cameraX + offset;
    }

    public SpriteNode()
    {
    }

    private SpriteNode(int[] animData)
    {
        resourceIds = animData;
    }

    private SpriteNode(int[] animData, MapData mapData)
    {
        this(animData);
        animationData = mapData;
    }

    public final void setDirectionFlags(int flags)
    {
        directionFlags = flags;
        // Without animationData the flags are stored, but attackBoxEdge and bodyBoxEdge have no
        // grids to read.
        if (animationData != null) {
            // Bit 0 set (drawn mirrored) chooses the mirrored boxes; clear chooses the plain ones.
            if ((flags & 1) != 0) {
                currentAttackBoxes = animationData.attackBoxesMirrored;
                currentBodyBoxes = animationData.bodyBoxesMirrored;
            } else {
                currentAttackBoxes = animationData.attackBoxes;
                currentBodyBoxes = animationData.bodyBoxes;
            }
        }
    }

    public final int getDirectionFlags() {
        return directionFlags;
    }

    public final int getSequenceIndex() {
        return animationState[1];
    }

    public final int attackBoxEdge(int frameOff) {
        // Row chosen by animationState[0], column by frame offset; requires setDirectionFlags
        // with animationData first.
        return currentAttackBoxes[animationState[0]][frameOff];
    }

    public final int bodyBoxEdge(int frameOff) {
        return currentBodyBoxes[animationState[0]][frameOff];
    }
}
