import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that drives its own frame loop through run(). Layout assumes a 240x320 screen
 * throughout.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private byte gameSubState;
    private boolean needsRedraw;
    private boolean keyLocked;
    private boolean inputBlocked;
    private int menuIndex;
    private String debugMessage = "null";
    private boolean showDebug;
    private int selectedIndex;
    private String[] menuItems;
    private String[] menuTitles;
    private static byte difficulty;
    private String levelName;
    private static byte stageIndex;
    private static long frameInterval;
    private static Font textFont;
    private static int fontHeight;
    private int comboCounter;
    private static int gameState;
    public String pendingText = null;
    private Actor player;
    public int score;
    public boolean active;
    public int selection = -1;
    private byte comboTimer;
    private int comboHits;
    public static int cameraX;
    private static int cameraY;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraTargetX;
    private int cameraTargetY;
    private int cameraSpeedX;
    private int cameraSpeedY;
    private Actor cameraFocus;
    private boolean waitingForCamera;
    /**
     * Screen x at which the camera places its target; 120 is the centre of the 240-wide screen.
     */
    private int cameraOffsetX = 120;
    private static int cameraOffsetY;
    private byte cameraAcceleration;
    private boolean cameraFrozen;
    private int dialogPage;
    private int dialogLinesPerPage = 2;
    private String dialogSpeaker;
    private TextBlock dialogLines;
    private boolean dialogVisible;
    /**
     * 0xFFFFFF, white.
     */
    private int dialogTextColor = 16777215;
    private int dialogWidth = 240;
    private static byte[] levelOrder;
    private static byte unlockCharacterIndex;
    private static byte currentLevel;
    private boolean baizhiUnlocked;
    private boolean taihuUnlocked;
    private boolean victoriaUnlocked;
    private boolean chachaiUnlocked;
    private boolean pinarUnlocked;
    private boolean kumajiUnlocked;
    public static int globalTimer;
    private boolean slowMotion;
    private String[] storyTexts;
    private static Object[] resources;
    private boolean cameraSnap;

    public final void run() {
        // The loop never exits, and interruptions during sleep are ignored.
        while (true) {
            long frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long frameEnd;
            // Sleeps only for what is left of frameInterval; a frame that took longer starts the
            // next one at once.
            if ((frameEnd = System.currentTimeMillis()) - frameStart < frameInterval) {
                long sleepTime = frameInterval - (frameEnd - frameStart);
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
    private AnimationData loadAnimation(String fileName) {
        try {
            AnimationData anim = new AnimationData();
            DataInputStream stream;
            // The header is a box type byte (0 none, 1 hit, 2 attack, 3 both) and one skipped
            // byte.
            byte boxType = (stream = openStream(fileName)).readByte();
            stream.readByte();
            int moduleCount = stream.readUnsignedShort();
            // Five shorts per module: an image slot into the actor's imageIds, then the clip x, y,
            // width and height. Width and height are single unsigned bytes (0..255).
            anim.modules = new short[moduleCount * 5];
            for (int i = 0; i < moduleCount; i++) {
                anim.modules[i * 5] = (short) stream.readUnsignedShort();
                anim.modules[i * 5 + 1] = (short) stream.readUnsignedShort();
                anim.modules[i * 5 + 2] = (short) stream.readUnsignedShort();
                anim.modules[i * 5 + 3] = (short) (stream.readUnsignedByte() & 0xff);
                anim.modules[i * 5 + 4] = (short) (stream.readUnsignedByte() & 0xff);
            }
            int frameCount = stream.readUnsignedShort();
            anim.frames = new short[frameCount][];
            // Only the box arrays for the present type are created; the others stay null.
            switch (boxType) {
                case 1:
                    anim.hitBoxes = new byte[frameCount][];
                    anim.hitBoxesFlipped = new byte[frameCount][];
                    break;
                case 2:
                    anim.attackBoxes = new byte[frameCount][];
                    anim.attackBoxesFlipped = new byte[frameCount][];
                    break;
                case 3:
                    anim.hitBoxes = new byte[frameCount][];
                    anim.attackBoxes = new byte[frameCount][];
                    anim.hitBoxesFlipped = new byte[frameCount][];
                    anim.attackBoxesFlipped = new byte[frameCount][];
                    break;
                default:
                    break;
            }
            for (int i = 0; i < frameCount; i++) {
                switch (boxType) {
                    case 1:
                        {
                            anim.hitBoxes[i] = new byte[4];
                            anim.hitBoxesFlipped[i] = new byte[4];
                            stream.read(anim.hitBoxes[i], 0, 4);
                            if (i == frameCount - 1) {
                                for (int j = 0; j < anim.hitBoxes.length; j++) {
                                    // Mirroring swaps and negates the x extent and keeps y.
                                    // Example: x range -5..10 becomes -10..5. This runs once,
                                    // after the last frame's box has been read, and covers all
                                    // frames.
                                    anim.hitBoxesFlipped[j][0] = (byte) -anim.hitBoxes[j][2];
                                    anim.hitBoxesFlipped[j][2] = (byte) -anim.hitBoxes[j][0];
                                    anim.hitBoxesFlipped[j][1] = anim.hitBoxes[j][1];
                                    anim.hitBoxesFlipped[j][3] = anim.hitBoxes[j][3];
                                }
                            }
                            break;
                        }
                    case 2:
                        {
                            anim.attackBoxes[i] = new byte[4];
                            anim.attackBoxesFlipped[i] = new byte[4];
                            stream.read(anim.attackBoxes[i], 0, 4);
                            if (i == frameCount - 1) {
                                for (int j = 0; j < anim.attackBoxes.length; j++) {
                                    anim.attackBoxesFlipped[j][0] = (byte) -anim.attackBoxes[j][2];
                                    anim.attackBoxesFlipped[j][2] = (byte) -anim.attackBoxes[j][0];
                                    anim.attackBoxesFlipped[j][1] = anim.attackBoxes[j][1];
                                    anim.attackBoxesFlipped[j][3] = anim.attackBoxes[j][3];
                                }
                            }
                            break;
                        }
                    case 3:
                        {
                            anim.hitBoxes[i] = new byte[4];
                            anim.hitBoxesFlipped[i] = new byte[4];
                            // In type 3 the hit box comes before the attack box in each frame.
                            stream.read(anim.hitBoxes[i], 0, 4);
                            anim.attackBoxes[i] = new byte[4];
                            anim.attackBoxesFlipped[i] = new byte[4];
                            stream.read(anim.attackBoxes[i], 0, 4);
                            if (i == frameCount - 1) {
                                for (int j = 0; j < anim.hitBoxes.length; j++) {
                                    anim.hitBoxesFlipped[j][0] = (byte) -anim.hitBoxes[j][2];
                                    anim.hitBoxesFlipped[j][2] = (byte) -anim.hitBoxes[j][0];
                                    anim.hitBoxesFlipped[j][1] = anim.hitBoxes[j][1];
                                    anim.hitBoxesFlipped[j][3] = anim.hitBoxes[j][3];
                                    anim.attackBoxesFlipped[j][0] = (byte) -anim.attackBoxes[j][2];
                                    anim.attackBoxesFlipped[j][2] = (byte) -anim.attackBoxes[j][0];
                                    anim.attackBoxesFlipped[j][1] = anim.attackBoxes[j][1];
                                    anim.attackBoxesFlipped[j][3] = anim.attackBoxes[j][3];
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
                anim.frames[i] = new short[pieceCount << 2];
                for (int j = 0; j < pieceCount << 2; j++) {
                    if (j % 4 == 0) {
                        anim.frames[i][j] = stream.readShort();
                    } else {
                        anim.frames[i][j] = (short) stream.readByte();
                    }
                }
            }
            int sequenceCount = stream.readUnsignedShort();
            anim.sequenceLengths = new byte[sequenceCount];
            anim.sequences = new short[sequenceCount][];
            for (int i = 0; i < sequenceCount; i++) {
                int stepCount = stream.readUnsignedByte();
                // Counts above 127 are stored as negative bytes.
                anim.sequenceLengths[i] = (byte) stepCount;
                // Steps are stored as pairs (frame value, duration in ticks); the duration is a
                // signed byte.
                anim.sequences[i] = new short[stepCount << 1];
                for (int j = 0; j < stepCount << 1; j++) {
                    if (j % 2 == 0) {
                        anim.sequences[i][j] = stream.readShort();
                    } else {
                        anim.sequences[i][j] = (short) stream.readByte();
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
    private static AnimationData getAnimation(int[] imageIds) {
        short index = (short) imageIds[imageIds.length - 1];
        return (AnimationData) resources[index];
    }

    private void drawActor(Graphics graphics, Actor actor, int x, int y, boolean flipped) {
        int[] imageIds = actor.imageIds;
        // fixedFrame -1 means animate. Any other value pins the drawn frame and leaves the
        // sequence state untouched.
        int frame = actor.fixedFrame != -1 ? actor.fixedFrame : actor.animState[0];
        AnimationData anim;
        short[] pieces = (anim = getAnimation(imageIds)).frames[frame];
        short[] modules = anim.modules;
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
            drawRegion(graphics, (Image) resources[imageId], clipX, clipY, clipWidth, clipHeight, transform, drawX, drawY, 0);
        }
        if (actor.fixedFrame == -1) {
            boolean looped = false;
            AnimationData current = getAnimation(actor.imageIds);
            // animState holds [0] the frame being drawn, [1] the sequence, [2] the step in it and
            // [3] the ticks spent on that step.
            actor.animState[3]++;
            boolean finished;
            // A step lasts for as many ticks as the odd element of its pair.
            if (actor.animState[3] < current.sequences[actor.animState[1]][(actor.animState[2] << 1) + 1]) {
                finished = false;
            } else {
                actor.animState[2]++;
                if (actor.animState[2] > current.sequenceLengths[actor.animState[1]] - 1) {
                    // After the last step, playback restarts at loopFrame (or 0). animFinished is
                    // true only on the tick that wraps.
                    actor.animState[2] = actor.loopFrame != -1 ? actor.loopFrame : 0;
                    looped = true;
                }
                actor.animState[0] = frameIndex(current, actor.animState[1], actor.animState[2]);
                actor.animState[3] = 0;
                finished = looped;
            }
            actor.animFinished = finished;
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
        int[] offset = anchorOffset(anchor, textFont.stringWidth(text), fontHeight);
        graphics.drawString(text, x + offset[0], y + offset[1], 0);
    }

    private static TextBlock wrapText(String text, Font font, int maxWidth, char lineBreak) {
        TextBlock lines = new TextBlock();
        try {
            // A trailing break character is appended so the final line is flushed inside the loop.
            String source = new StringBuffer().append(text).append(lineBreak).toString();
            int breakPos = 0;
            int lineStart = 0;
            for (int i = 0; i < source.length(); i++) {
                char charAt;
                boolean isBreak = (charAt = source.charAt(i)) == lineBreak;
                // Spaces, commas, break characters and every character at or above 255 count as
                // break points, so CJK text can wrap between any two characters.
                if ((charAt == ' ' || charAt == ',') && isLatin(charAt) || isBreak || !isLatin(charAt)) {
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

    private void updateCombo() {
        // The single & always evaluates comboTimer++, so the timer counts on every call even with
        // no hits; the combo resets on the call where the timer was already at least 4.
        if (comboHits != 0 & comboTimer++ >= 4) {
            resetCombo();
        }
    }

    private void resetCombo() {
        comboHits = 0;
        comboTimer = 0;
        comboCounter = 0;
    }

    private void setCameraTarget(int targetX, int targetY, int speedX, int speedY, boolean snap) {
        // Clearing the focus stops updateCamera from replacing this target with an actor's
        // position.
        cameraFocus = null;
        cameraTargetX = targetX;
        this.cameraTargetY = targetY;
        this.cameraSpeedX = speedX;
        this.cameraSpeedY = speedY;
        cameraAcceleration = 0;
        if (snap) {
            cameraX = cameraTargetX - cameraOffsetX;
            cameraY = this.cameraTargetY - cameraOffsetY;
            // Unfreeze for this one update so the clamp uses the real map width instead of -240,
            // then restore the caller's frozen state.
            boolean frozen = this.cameraFrozen;
            this.cameraFrozen = false;
            updateCamera();
            // Clamp again because updateCamera may have set a negative maximum on a small map.
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            this.cameraFrozen = frozen;
        }
    }

    private static boolean isInCameraCenter(Actor actor) {
        // True when the actor is in the middle half (60..180) of the 240-wide screen.
        int screenX;
        if ((screenX = actor.x - cameraX) >= 60 && screenX <= 180) {
            return true;
        }
        return false;
    }

    private void focusCamera(Actor focus) {
        this.cameraFocus = focus;
        // Only X is set here; Y follows the focus on the next updateCamera.
        cameraTargetX = this.cameraFocus.x;
    }

    private void updateCamera() {
        if (cameraFocus != null) {
            // A followed actor overrides the target, and zero speeds default to 4.
            cameraTargetX = cameraFocus.x;
            cameraTargetY = cameraFocus.y;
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
            if (cameraFocus.getFacing() == 2) {
                // The focused fighter is placed at screen x 60 when facing 2 and at 180 otherwise.
                cameraOffsetX = 60;
            } else {
                cameraOffsetX = 180;
            }
            // Keep both fighters on screen, following the one that is drifting away
            if ((!isInCameraCenter(player) || !isInCameraCenter(player.opponent)) && (player.velocityX != 0 || player.opponent.velocityX != 0)) {
                if (isInCameraCenter(player) && !isInCameraCenter(player.opponent)) {
                    focusCamera(player.opponent);
                } else if (!isInCameraCenter(player) && isInCameraCenter(player.opponent)) {
                    focusCamera(player);
                } else if (!isInCameraCenter(player) && !isInCameraCenter(player.opponent)) {
                    if (player.x - cameraX < 120) {
                        if (Math.abs(player.x - cameraX - 60) <= 35 && player.velocityX > 0) {
                            focusCamera(player.opponent);
                        } else if (Math.abs(player.x - cameraX - 60) <= 35 && player.velocityX == 0 && player.opponent.velocityX > 0) {
                            focusCamera(player.opponent);
                        } else if (Math.abs(player.x - cameraX - 60) >= 60 - player.width && player.velocityX < 0) {
                            focusCamera(player);
                        }
                    } else if (Math.abs(player.x - cameraX - 180) >= 205 && player.velocityX < 0) {
                        focusCamera(player);
                    }
                }
                // Moves only while more than one step away, so it never overshoots. Each move is
                // blocked if it would push the other fighter past half its width beyond the screen
                // edge.
                if (cameraX < cameraTargetX - (cameraOffsetX + cameraSpeedX)) {
                    if (cameraFocus.opponent.x - cameraX > cameraFocus.opponent.width / 2) {
                        cameraX += cameraSpeedX;
                    }
                } else if (cameraX > cameraTargetX - cameraOffsetX) {
                    if (cameraFocus.opponent.x - cameraX < 240 - cameraFocus.opponent.width / 2) {
                        cameraX -= cameraSpeedX;
                    }
                } else {
                    doneX = true;
                }
            }
        }
        // Vertical movement speeds up by 4 per frame while more than 20 px from the target.
        // Example: speed 4 moves 4, 8, 12... Acceleration resets on arrival or at a map edge.
        if (cameraY < cameraTargetY - (cameraOffsetY + cameraSpeedY + cameraAcceleration)) {
            if (Math.abs((cameraY += cameraSpeedY + cameraAcceleration) - (cameraTargetY - (cameraOffsetY + cameraSpeedY + cameraAcceleration))) > 20) {
                cameraAcceleration += 4;
            }
        } else if (cameraY > cameraTargetY - cameraOffsetY) {
            if (Math.abs((cameraY -= cameraSpeedY + cameraAcceleration) - (cameraTargetY - cameraOffsetY)) > 20) {
                cameraAcceleration += 4;
            }
        } else {
            cameraAcceleration = 0;
            doneY = true;
        }
        int maxX = mapWidth - 240;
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
        if (cameraY <= 0) {
            cameraY = 0;
            cameraAcceleration = 0;
            doneY = true;
        }
        if (cameraY >= maxY) {
            cameraY = maxY;
            cameraAcceleration = 0;
            doneY = true;
        }
        // A pending snap counts as arrival on both axes this frame.
        if (cameraSnap) {
            cameraSnap = false;
            doneY = true;
            doneX = true;
        }
        // onCameraArrived runs before the flag is toggled, so if the callback sets
        // waitingForCamera again, the toggle turns it back off and it fires only once per wait.
        if (doneX && doneY && waitingForCamera) {
            onCameraArrived();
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
            // If currentLevel is not in levelOrder, slot 0 is used.
            for (byte i = 0; i < levelOrder.length; i++) {
                if (currentLevel == levelOrder[i]) {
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
            if (levelSlot * 6 + textIndex == storyTexts.length - 1) {
                switch (unlockCharacterIndex) {
                    case 1:
                    case 2:
                        if (!baizhiUnlocked) {
                            unlockNote = "\u89d2\u8272\u201c\u767e\u829d\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    case 3:
                        if (!taihuUnlocked) {
                            unlockNote = "\u89d2\u8272\u201c\u6cf0\u864e\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    case 4:
                        if (!victoriaUnlocked) {
                            unlockNote = "\u89d2\u8272\u201c\u7ef4\u591a\u5229\u4e9a\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    case 5:
                        if (!chachaiUnlocked) {
                            unlockNote = "\u89d2\u8272\u201c\u67e5\u731c\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    case 6:
                        if (!pinarUnlocked) {
                            unlockNote = "\u89d2\u8272\u201c\u76ae\u7eb3\u5c14\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    case 7:
                        if (!kumajiUnlocked) {
                            unlockNote = "\u89d2\u8272\u201c\u6728\u672c\u718a\u4e8c\u201d\u5df2\u5f00\u542f\u3002";
                        }
                        break;
                    default:
                        break;
                }
            }
            // '^' marks a forced line break in story and dialog text.
            dialogLines = wrapText(new StringBuffer().append(storyTexts[levelSlot * 6 + textIndex]).append(unlockNote).toString(), textFont, maxWidth, '^');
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
                int tileWidth = imageWidth(100);
                for (byte i = 0; i < 240 / tileWidth; i++) {
                    graphics.drawImage(getImage(100), 0 + i * tileWidth, 167, 0);
                }
                graphics.drawImage(getImage(98), 0, 167, 0);
                // Anchor 24 (RIGHT|TOP) puts the right end piece flush with x 240.
                graphics.drawImage(getImage(99), 240, 167, 24);
            }
            // Speaker "p" gets portrait 10 on the left above the panel; "e" gets portrait 28
            // aligned to the right edge.
            if (dialogSpeaker.compareTo("p") == 0) {
                graphics.drawImage(getImage(10), 0, 167 - imageHeight(10), 0);
            } else if (dialogSpeaker.compareTo("e") == 0) {
                drawImageAnchored(graphics, getImage(28), 240, 167 - imageHeight(28), 24);
            }
            int lineCount = dialogLines.size();
            // A page shows dialogLinesPerPage lines starting at dialogPage times that count.
            // Example: page 1 at 2 per page shows lines 2 and 3.
            for (int i = 0; i < dialogLinesPerPage; i++) {
                int line;
                if ((line = dialogPage * dialogLinesPerPage + i) < lineCount) {
                    graphics.setColor(dialogTextColor);
                    // "info" lines are centred at x 120 (anchor 17, HCENTER|TOP); other speakers
                    // are left-aligned at x 2.
                    if (dialogSpeaker.compareTo("info") == 0) {
                        graphics.drawString(new StringBuffer().append("").append(dialogLines.get(line)).toString(), 120,
                                textY + fontHeight * i, 17);
                    } else {
                        drawAnchoredString(graphics, new StringBuffer().append("").append(dialogLines.get(line)).toString(), 2, textY + fontHeight * i, 0);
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

    private TextBlock createTextLines(int x, int y, String text) {
        return layoutText(0, x, y, 2, 1, text);
    }
}
