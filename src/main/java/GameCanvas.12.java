import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private byte phase;
    /**
     * With these defaults the packed colour is 0x75181864. Alpha stays below 128, so the top bit
     * is clear and the sum cannot go negative.
     */
    private static int alpha3 = 117;
    private static int red3 = 24;
    private static int green3 = 24;
    private static int blue3 = 100;
    // ARGB colour packed from the four components above
    private static int packedColor = (alpha3 << 24) + (red3 << 16) + (green3 << 8) + blue3;
    private boolean paused;
    private byte mode;
    private String message2;
    private String statusText;
    private boolean soundOn;
    private int frameCounter;
    private int scrollY;
    private int frameCount;
    private Image spriteSheet;
    private RecordStore saveStore;
    private SaveSlot player;
    private SaveSlot boss;
    private int cameraY;
    private Image[] images;
    private boolean flagsCount;
    private boolean hasBattle;
    private String[] menuItems;
    private SpriteNode activeUnit;
    private String charName;
    private static byte difficulty;
    private static int gameState;
    public String title = null;
    private SpriteNode player2;
    public int selectedIndex;
    public boolean dirty2;
    public int selectedIndex2 = -1;
    public static int cameraX;
    public static int cameraY3;
    private int animTick2;
    private boolean blocked;
    private byte difficulty2;
    private boolean fireToggle;

    private void updateSprite(SpriteNode sptX) {
        // Inactive nodes and gameState 35 or above skip all work, including routeEvent at the end.
        if (sptX.inactive) {
            return;
        }
        if (gameState >= 35) {
            return;
        }
        if (isValidSlotIndex(sptX.pendingCount) && gameState != 31) {
            if (sptX.state[1] == 0 && (sptX.nextNode.spriteId == 1 || sptX.nextNode.spriteId == 2)) {
                if (Math.abs(sptX.nextNode.displayOffset - sptX.displayOffset) < sptX.nextNode.clipW) {
                    // Keeps the node visible only while its clip stays within a 240-pixel view
                    // measured from cameraX.
                    if (sptX.displayOffset - cameraX + sptX.clipW / 2 <= 240 && sptX.displayOffset - cameraX > sptX.clipW / 2) {
                        sptX.nextNode.visible = true;
                        // Shifts by the pivotX set on the previous call, because pivotX for this
                        // frame is only chosen further down.
                        sptX.displayOffset += sptX.nextNode.pivotX;
                    } else {
                        sptX.nextNode.visible = false;
                    }
                } else {
                    sptX.nextNode.visible = false;
                }
            } else {
                sptX.nextNode.visible = false;
            }
            if (sptX.nextNode.visible) {
                if (sptX.nextNode.getFlags() == 2) {
                    if (sptX.nextNode.spriteId == 1) {
                        sptX.nextNode.pivotX = 2;
                    } else if (player2.spriteId == 2) {
                        sptX.nextNode.pivotX = 4;
                    }
                } else if (sptX.nextNode.getFlags() == 1) {
                    if (sptX.nextNode.spriteId == 1) {
                        sptX.nextNode.pivotX = -2;
                    } else if (player2.spriteId == 2) {
                        sptX.nextNode.pivotX = -4;
                    }
                }
            }
        }
        // Flags 1 and 2 are compared against the other node's flags and position to decide who
        // turns. Only nodes whose spriteId high byte is 0, or locked nodes outside group 2, may
        // turn.
        SpriteNode sptY = sptX.nextNode;
        if (sptX.getFlags() == 1 && sptY.getFlags() == 2) {
            if ((byte) (sptX.spriteId >> 8) == 0 || sptX.locked && (byte) (sptX.spriteId >> 8) != 2) {
                if (sptX.displayOffset < sptY.displayOffset) {
                    sptX.setFlags(2);
                    if (sptX.spriteId == 2) {
                        changeSpriteState(sptX, null, (short) 3);
                    }
                }
            }
        } else if (sptX.getFlags() == 2 && sptY.getFlags() == 1) {
            if ((byte) (sptX.spriteId >> 8) == 0 || sptX.locked && (byte) (sptX.spriteId >> 8) != 2) {
                if (sptX.displayOffset > sptY.displayOffset) {
                    sptX.setFlags(1);
                    if (sptX.spriteId == 2) {
                        changeSpriteState(sptX, null, (short) 3);
                    }
                }
            }
        } else if (sptX.getFlags() == 2 && sptY.getFlags() == 2) {
            if (sptX.displayOffset < sptY.displayOffset) {
                if ((byte) (sptY.spriteId >> 8) == 0) {
                    sptY.setFlags(1);
                }
                if (sptY.spriteId == 2) {
                    changeSpriteState(sptY, null, (short) 3);
                }
            } else {
                if (sptX.locked && (byte) (sptX.spriteId >> 8) != 2) {
                    sptX.setFlags(1);
                }
                if (sptX.spriteId == 2) {
                    changeSpriteState(sptX, null, (short) 3);
                }
            }
        } else if (sptX.getFlags() == 1 && sptY.getFlags() == 1) {
            if (sptX.displayOffset > sptY.displayOffset) {
                if ((byte) (sptY.spriteId >> 8) == 0) {
                    sptY.setFlags(2);
                }
                if (sptY.spriteId == 2) {
                    changeSpriteState(sptY, null, (short) 3);
                }
            } else {
                if (sptX.locked && (byte) (sptX.spriteId >> 8) != 2) {
                    sptX.setFlags(2);
                }
                if (sptX.spriteId == 2) {
                    changeSpriteState(sptX, null, (short) 3);
                }
            }
        }
        // The AI runs only when not blocked, while frameIndex is positive and gameState is not 27.
        // The facing pass above still runs even when the AI is skipped.
        if (!blocked && sptX.frameIndex > 0 && gameState != 27) {
            if (!tryGrab(sptX, sptY)) {
                if (isAirborne(sptY) && isNeutral(sptX)) {
                    if (isCloseRange()) {
                        handleAttack(sptX, sptX.getFlags() == 2 ? 9 : 10);
                    } else if (isFarRange()) {
                        changeSpriteState(sptX, null, (short) 3584);
                    }
                }
            }
            if (sptX.depth != 0 && horizontalGap(sptX, sptY) < 70 && checkDifficulty(difficulty2)) {
                handleAttack(sptX, 11);
            }
            // 257 is high byte 1 with low byte 1.
            if (sptY.spriteId == 257) {
                if (sptX.loopStart > 0) {
                    if (checkDifficulty(difficulty2)) {
                        if (horizontalGap(sptX, sptY) < 70) {
                            handleAttack(sptX, 7);
                        } else if (horizontalGap(sptX, sptY) < 90) {
                            handleAttack(sptX, 5);
                        } else if (horizontalGap(sptX, sptY) < 120) {
                            handleAttack(sptX, 6);
                        }
                    }
                } else if (checkDifficulty(difficulty2)) {
                    if (sptY.scaleY == 4) {
                        if (horizontalGap(sptX, sptY) < 70) {
                            handleAttack(sptX, 8);
                        }
                    } else if (sptY.scaleY == 1) {
                        handleAttack(sptX, 9);
                    } else if (sptY.scaleY == 1) {
                        handleAttack(sptX, 10);
                    }
                }
            }
            int distX = 0;
            // Two separate checks: at level 1 each one rolls on its own, so both rolls must pass,
            // making the move rarer than a single check.
            if (checkDifficulty(difficulty2) && checkDifficulty(difficulty2)) {
                distX = horizontalGap(sptX, sptY);
                if (distX > 30 && distX < 120) {
                    if (!isAttackState(sptY)) {
                        handleAttack(sptX, sptX.getFlags() == 2 ? 10 : 9);
                    }
                }
            }
            if (checkDifficulty(difficulty2) && checkDifficulty(difficulty2)) {
                distX = horizontalGap(sptX, sptY);
                if (distX < 70 && sptX.depth == 0 && !isAttackState(sptY) && (byte) (sptY.spriteId >> 8) != 3) {
                    resetSprite(sptX);
                }
            }
            tryGrab(sptX, sptY);
            // Counts every AI tick of this node, whichever branch runs.
            sptX.anchorX++;
            // alpha picks the AI table. It becomes 1 when this node's frameIndex trails by 10 or
            // more, for example 5 against 15. On that switch anchorY is reset to 0, so the first
            // table starts from state 0.
            if (Math.abs(sptX.frameIndex - sptY.frameIndex) >= 10 && sptX.frameIndex <= sptY.frameIndex) {
                if (sptX.frameIndex < sptY.frameIndex) {
                    if (sptX.alpha != 1) {
                        sptX.anchorY = 0;
                    }
                    sptX.alpha = 1;
                }
            } else {
                // On entering table 0, or when anchorY is 0, animTick2 % 3 picks the start state.
                // For example, 4 % 3 = 1 picks 6.
                if (sptX.alpha != 0 || sptX.anchorY == 0) {
                    if (animTick2 % 3 == 0) {
                        setSpriteState(sptX, 9);
                    } else if (animTick2 % 3 == 1) {
                        setSpriteState(sptX, 6);
                    } else if (animTick2 % 3 == 2) {
                        setSpriteState(sptX, 7);
                    }
                }
                sptX.alpha = 0;
            }
        }
        if (sptX.frameIndex > 0 && gameState != 27) {
            switch (sptX.spriteId) {
                case 1:
                default:
                    break;

                case 0:
                    if (!blocked) {
                        if (isCloseRange()) {
                            if (isCloseRange()) {
                                handleAttack(sptX, 4);
                            }
                        }
                        if (sptX.alpha == 1) {
                            // States cycle 0, 1, 3, 2, then back to 0, each advancing once
                            // repeatCount exceeds 1.
                            switch (sptX.anchorY) {
                                default:
                                    break;

                                case 0:
                                    int attacked = 0;
                                    if (horizontalGap(sptX, sptY) < 120) {
                                        handleAttack(sptX, sptX.getFlags() == 1 ? 1 : 0);
                                        attacked = 1;
                                    }
                                    if (attacked != 0) {
                                        sptX.repeatCount++;
                                    }
                                    if (sptX.repeatCount > 1) {
                                        setSpriteState(sptX, 1);
                                    }
                                    break;

                                case 1:
                                    if (tryRetreat(sptX, sptY)) {
                                        sptX.repeatCount++;
                                    }
                                    if (sptX.repeatCount > 1 || tryBlock(sptX, sptY)) {
                                        setSpriteState(sptX, 3);
                                    }
                                    break;

                                case 2:
                                    if (tryAdvance(sptX, sptY)) {
                                        sptX.repeatCount++;
                                    }
                                    if (sptX.repeatCount > 1 || tryBlock(sptX, sptY)) {
                                        setSpriteState(sptX, 0);
                                    }
                                    break;

                                case 3:
                                    sptX.repeatCount++;
                                    if (sptX.repeatCount > 1) {
                                        setSpriteState(sptX, 2);
                                    }
                                    break;
                            }
                            // Leaves case 0 so table 0 is not also evaluated in the same call.
                            break;
                        }
                        if (sptX.alpha == 0) {
                            // States cycle 9, 6, 8, 7, 5, 10, then back to 9.
                            switch (sptX.anchorY) {
                                default:
                                    break;

                                case 10:
                                    horizontalGap(sptX, sptY);
                                    handleAttack(sptX, sptX.getFlags() == 1 ? 10 : 9);
                                    sptX.repeatCount++;
                                    if (sptX.repeatCount > 1 || !tryBlock(sptX, sptY)) {
                                        setSpriteState(sptX, 9);
                                    }
                                    break;

                                case 8:
                                    sptX.repeatCount++;
                                    new StringBuffer().append("spt.lv = ").append(sptX.repeatCount).toString();
                                    // The limit is rolled again on every call, so the time spent
                                    // in state 8 varies between calls.
                                    if (sptX.repeatCount > randomRange(8, 30) || !tryBlock(sptX, sptY)) {
                                        setSpriteState(sptX, 7);
                                    }
                                    break;

                                case 7:
                                    if (tryAdvance(sptX, sptY)) {
                                        sptX.repeatCount++;
                                        new StringBuffer().append("spt.lv = ").append(sptX.repeatCount).toString();
                                    }
                                    if (sptX.repeatCount <= 1 && tryBlock(sptX, sptY)) {
                                        break;
                                    }
                                    setSpriteState(sptX, 5);
                                    break;

                                case 6:
                                    if (tryRetreat(sptX, sptY)) {
                                        sptX.repeatCount++;
                                        new StringBuffer().append("spt.lv = ").append(sptX.repeatCount).toString();
                                    }
                                    boolean canBlock = tryBlock(sptX, sptY);
                                    if (sptX.repeatCount <= 0 && canBlock) {
                                        break;
                                    }
                                    setSpriteState(sptX, 8);
                                    break;

                                case 5:
                                    if (tryRecover(sptX)) {
                                        fireToggle = false;
                                        sptX.repeatCount++;
                                    }
                                    // The threshold is rolled again each call from 0 to 1, so one
                                    // success may or may not be enough.
                                    if (sptX.repeatCount > randomRange(0, 1)) {
                                        setSpriteState(sptX, 10);
                                    }
                                    break;

                                case 9:
                                    if (tryRecover(sptX)) {
                                        sptX.repeatCount++;
                                    }
                                    if (sptX.repeatCount > 1) {
                                        setSpriteState(sptX, 6);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
            }
        }
        routeEvent(sptX);
    }

    /**
     * Starting a state always clears repeatCount, so each state counts only its own repeats.
     * anchorY holds the AI state that the tables switch on.
     */
    private static void setSpriteState(SpriteNode sptX, int state) {
        sptX.repeatCount = 0;
        sptX.anchorY = state;
    }

    /**
     * Level 0 follows isCloseRange and level 2 follows isFarRange. Level 1 passes on a roll of 4
     * or less from randomRange(1, 11). Any other level never passes.
     */
    private static boolean checkDifficulty(byte difficultyValue) {
        if (difficultyValue == 0) {
            if (isCloseRange()) {
                return true;
            }
            return false;
        } else if (difficultyValue == 1) {
            int i = randomRange(1, 11);
            if (i <= 4) {
                return true;
            }
            return false;
        } else if (difficultyValue == 2) {
            if (isFarRange()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    private void resetSprite(SpriteNode sptX) {
        // Nodes whose spriteId high byte is 2 are never reset. For example, 517 >> 8 is 2.
        if ((byte) (sptX.spriteId >> 8) == 2) {
            return;
        }
        // pivotX is cleared before the state change so the reset frame is not shifted.
        if (sptX.pivotX != 0) {
            sptX.pivotX = 0;
        }
        changeSpriteState(sptX, null, (short) 517);
        setFrame(sptX, 16, sptX.getFlags(), true);
    }

    // Skips the two-byte header and reads UTF-16 chars; reading ends at end of stream
    private String[] readLines(String s) {
        StringBuffer stringbuffer = new StringBuffer();
        ObjectList object_list = new ObjectList();
        DataInputStream datainputstream = openResource(s);
        char c;
        try {
            datainputstream.skip(2L);
            // The loop only stops when readChar throws at end of stream, since a char compared
            // with -1 is never equal; the empty catch below turns that throw into normal
            // completion.
            while ((c = datainputstream.readChar()) != -1) {
                if (c == '\n') {
                    // Drops the character just before each newline, so lines are expected to end
                    // in CR LF; the CR is removed and the LF is never stored.
                    stringbuffer.deleteCharAt(stringbuffer.length() - 1);
                    object_list.add(stringbuffer.toString());
                    stringbuffer.delete(0, stringbuffer.length());
                } else {
                    stringbuffer.append(c);
                }
            }
        } catch (Exception exception) {
        } finally {
            closeStream(datainputstream);
        }
        // Text after the last newline becomes a final line as it stands, with no character
        // dropped.
        if (stringbuffer.length() > 0) {
            object_list.add(stringbuffer.toString());
        }
        String[] as = new String[object_list.size()];
        object_list.copyTo(as);
        return as;
    }

    private static void drawImageRotated(Graphics g, Image image, int x, int y, int anchor) {
        // Transform 2 is Sprite.TRANS_MIRROR, a horizontal flip with no rotation, drawn at the
        // caller's anchor.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
    }

    private static void drawImageMirrored(Graphics g, Image image, int x, int y) {
        // Transform 3 is Sprite.TRANS_ROT180; anchor 0 is treated as TOP | LEFT.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x, y, 0);
    }
}
