import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private byte phase;
    /**
     * These four components are read only once, when packedColor is initialised. They must stay
     * declared above it, or the shift expression reads them as 0. Changing them later does not
     * update packedColor. With these values it packs to 0x75181864.
     */
    private static int alpha = 117;
    private static int red = 24;
    private static int green = 24;
    private static int blue = 100;
    // ARGB colour packed from the components above
    private static int packedColor = (((GameCanvas) null).alpha << 24) + (((GameCanvas) null).red << 16) + (((GameCanvas) null).green << 8) + ((GameCanvas) null).blue;
    private byte mode;
    private String message2;
    private boolean soundOn;
    private int frameCounter;
    private boolean gameOver;
    private SaveSlot player;
    private SaveSlot buttonTwo;
    private SaveSlot buttonThree;
    private SaveSlot boss;
    private SaveSlot angerButton;
    private int accel;
    private int cameraY;
    private boolean fireHeld;
    private boolean flagsCount;
    private boolean hasBattle;
    private String[] menuItems;
    private String message;
    private SpriteNode activeUnit;
    private SpriteNode lastSprite;
    private static byte difficulty;
    private int action;
    private int lastKey;
    private static int gameState;
    public String title = null;
    private SpriteNode player2;
    public int selectedIndex;
    public boolean dirty2;
    public int selectedIndex2 = -1;
    public static int cameraX;
    private static int mapPixelWidth;
    private static byte charId;
    private static byte enemyId;
    public static int cameraY3;
    private boolean blocked;
    private boolean[] comboFlags;
    private boolean[] hitFlagsTwo;
    private byte difficulty2;
    private boolean fireToggle;

    /**
     * Advances one sprite's state machine by a frame. Most branches end in changeSpriteState, so a
     * sprite moves at most one state per call. The group is the high byte of spriteId; for example
     * 530 is 0x212, which is group 2.
     */
    private void routeEvent(SpriteNode sprite) {
        // The nextNode visibility pass runs only for a valid pendingCount slot and outside
        // gameState 31. Otherwise nextNode.visible keeps its previous value.
        if (isValidSlotIndex(sprite.pendingCount) && gameState != 31) {
            if (sprite.state[1] == 0 && (sprite.nextNode.spriteId == 1 || sprite.nextNode.spriteId == 2)) {
                if (Math.abs(sprite.nextNode.displayOffset - sprite.displayOffset) < sprite.nextNode.clipW) {
                    // Screen x is displayOffset minus cameraX. It must be above half a clip width
                    // and, with that half-width added, no more than 240.
                    if (sprite.displayOffset - cameraX + sprite.clipW / 2 <= 240 && sprite.displayOffset - cameraX > sprite.clipW / 2) {
                        sprite.nextNode.visible = true;
                        // While nextNode is visible and overlapping, its pivotX is added to this
                        // sprite's position every frame.
                        sprite.displayOffset += sprite.nextNode.pivotX;
                    } else {
                        sprite.nextNode.visible = false;
                    }
                } else {
                    sprite.nextNode.visible = false;
                }
            } else {
                sprite.nextNode.visible = false;
            }
            if (sprite.nextNode.visible) {
                // Flags 2 gives a positive pivotX and flags 1 a negative one, so the push follows
                // the facing.
                if (sprite.nextNode.getFlags() == 2) {
                    if (sprite.nextNode.spriteId == 1) {
                        sprite.nextNode.pivotX = 2;
                    } else if (player2.spriteId == 2) {
                        sprite.nextNode.pivotX = 4;
                    }
                } else if (sprite.nextNode.getFlags() == 1) {
                    if (sprite.nextNode.spriteId == 1) {
                        sprite.nextNode.pivotX = -2;
                    } else if (player2.spriteId == 2) {
                        sprite.nextNode.pivotX = -4;
                    }
                }
            }
        }
        // the high byte of spriteId selects the state group
        switch ((byte) (sprite.spriteId >> 8)) {
            case 0:
                break;
            case 1:
                switch (sprite.spriteId) {
                    case 256:
                        if (sprite.locked) {
                            changeSpriteState(sprite, null, (short) 257);
                            return;
                        }
                        break;
                    case 257:
                    case 258:
                        {
                            // The pendingCount 0 sprite reacts to action 53 or 5, and any other
                            // sprite to lastKey 11. Both also need vertical motion (pivotY not 0)
                            // and none of the listed groupIds.
                            if (((action == 53 || action == 5) && sprite.pendingCount == 0 || sprite.pendingCount != 0 && lastKey == 11) && sprite.pivotY != 0
                                    && sprite.groupId != 2816 && sprite.groupId != 529 && sprite.groupId != 530 && sprite.spriteId != 530 && gameState != 27) {
                                changeSpriteState(sprite, null, (short) 530);
                            }
                            // When pivotY is no longer negative, the animation steps on at the end
                            // of each clip: frame 7 to 8, then 8 to 9.
                            if (sprite.pivotY >= 0 && sprite.locked) {
                                if (sprite.state[1] == 7) {
                                    setFrame(sprite, 8, sprite.getFlags(), false);
                                } else if (sprite.state[1] == 8) {
                                    setFrame(sprite, 9, sprite.getFlags(), false);
                                }
                            }
                            clampActor(sprite);
                            // Once pivotY is positive and clipX has reached clipY, the sprite
                            // moves to 259, which returns to 0 when its clip locks.
                            if (sprite.pivotY > 0 && sprite.clipX >= sprite.clipY) {
                                changeSpriteState(sprite, null, (short) 259);
                            }
                            updateProjectile(sprite);
                            return;
                        }
                    case 259:
                        if (sprite.locked) {
                            changeSpriteState(sprite, null, (short) 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                {
                    if (sprite.spriteId == 516) {
                        if (sprite.locked) {
                            changeSpriteState(sprite, null, (short) 514);
                            return;
                        }
                    } else if (sprite.spriteId == 520) {
                        if (sprite.locked) {
                            changeSpriteState(sprite, null, (short) 515);
                            return;
                        }
                    } else if (sprite.spriteId != 530 && sprite.spriteId != 514 && sprite.spriteId != 513 && sprite.spriteId != 515 && sprite.spriteId != 521
                            && sprite.spriteId != 535 && sprite.spriteId != 528 && sprite.spriteId != 517 && sprite.spriteId != 518) {
                        if (sprite.locked) {
                            // Cycles 0, 1, 2, 3, then back to 0.
                            player2.frameTotal++;
                            if (player2.frameTotal > 3) {
                                player2.frameTotal = 0;
                            }
                            changeSpriteState(sprite, null, (short) 0);
                        }
                    } else {
                        if (sprite.locked) {
                            if (sprite.spriteId == 530 && sprite.pivotY != 0) {
                                changeSpriteState(sprite, null, (short) 258);
                            } else if (sprite.spriteId == 529 && sprite.pivotY >= 0) {
                                changeSpriteState(sprite, null, (short) 258);
                                setFrame(sprite, 9, sprite.getFlags(), true);
                            } else if (sprite.spriteId == 513 && sprite.pivotY >= -4) {
                                // Goes to 528 only when a side whose id is 6 or 8 has
                                // comboFlags[0] or hitFlagsTwo[0] set. For charId that side is
                                // this sprite with pendingCount 0; for enemyId it is nextNode with
                                // pendingCount 0.
                                if ((charId != 6 && charId != 8 || !comboFlags[0] || sprite.pendingCount != 0)
                                        && (enemyId != 6 && enemyId != 8 || !hitFlagsTwo[0] || sprite.nextNode.pendingCount != 0)) {
                                    changeSpriteState(sprite, null, (short) 0);
                                } else {
                                    changeSpriteState(sprite, null, (short) 528);
                                }
                            } else if (sprite.spriteId == 514 || sprite.spriteId == 518) {
                                SpriteNode alias1 = sprite;
                                GameCanvas canvas = this;
                                // A linear search: found is 1 as soon as either side's id is in
                                // codes with its slot-1 flag set.
                                int[] codes = {6, 2, 1, 4, 3, 5, 8};
                                int index = 0;
                                int found;
                                while (true) {
                                    if (index >= codes.length) {
                                        found = 0;
                                        break;
                                    }
                                    if (charId == codes[index] && canvas.comboFlags[1] && alias1.pendingCount == 0
                                            || enemyId == codes[index] && canvas.hitFlagsTwo[1] && alias1.nextNode.pendingCount == 0) {
                                        found = 1;
                                        break;
                                    }
                                    index++;
                                }
                                if (found != 0) {
                                    // Both slot-1 flags are cleared on a match, so one flag
                                    // setting triggers a single 519 follow-up.
                                    if (comboFlags[1]) {
                                        comboFlags[1] = false;
                                    }
                                    if (hitFlagsTwo[1]) {
                                        hitFlagsTwo[1] = false;
                                    }
                                    SpriteNode alias2 = sprite;
                                    GameCanvas canvas1 = this;
                                    // Launches bottomLayer unlinked. Its clipX is offset by
                                    // character: clipX 100 gives 60 for keys 4/3/5 and 50 for key
                                    // 8. By default it is clipX - clipH/2 - 20, so 60 with clipH
                                    // 40.
                                    alias2.bottomLayer.linked = false;
                                    if (matchesKey(alias2, 1)) {
                                        alias2.bottomLayer.clipX = alias2.clipX;
                                    } else if (matchesKey(alias2, 4)) {
                                        alias2.bottomLayer.clipX = alias2.clipX - 40;
                                    } else if (matchesKey(alias2, 3)) {
                                        alias2.bottomLayer.clipX = alias2.clipX - 40;
                                    } else if (matchesKey(alias2, 5)) {
                                        alias2.bottomLayer.clipX = alias2.clipX - 40;
                                    } else if (matchesKey(alias2, 8)) {
                                        alias2.bottomLayer.clipX = alias2.clipX - 50;
                                    } else {
                                        alias2.bottomLayer.clipX = alias2.clipX - alias2.clipH / 2 - 20;
                                    }
                                    alias2.bottomLayer.clipY = alias2.clipY;
                                    // Placed one clip width ahead in the facing direction and
                                    // given a speed of 15 the same way.
                                    alias2.bottomLayer.displayOffset = alias2.displayOffset + (alias2.getFlags() == 2 ? alias2.clipW : -alias2.clipW);
                                    alias2.bottomLayer.pivotX = alias2.getFlags() == 1 ? -15 : 15;
                                    canvas1.setFrame(alias2.bottomLayer, 0, alias2.getFlags(), true);
                                    SpriteNode alias3 = sprite;
                                    changeSpriteState(sprite, null, (short) 519);
                                } else {
                                    changeSpriteState(sprite, null, (short) 0);
                                }
                            } else if (sprite.spriteId == 517) {
                                changeSpriteState(sprite, null, (short) 518);
                            } else if (sprite.spriteId == 515) {
                                SpriteNode alias1 = sprite;
                                GameCanvas canvas = this;
                                // The slot-2 flags are not cleared here. The same flag can
                                // therefore carry 515 to 521 and then, for id 5 only, 521 to 535.
                                int[] codes = {6, 2, 1, 5};
                                int index = 0;
                                int found;
                                while (true) {
                                    if (index >= codes.length) {
                                        found = 0;
                                        break;
                                    }
                                    if (charId == codes[index] && canvas.comboFlags[2] && alias1.pendingCount == 0
                                            || enemyId == codes[index] && canvas.hitFlagsTwo[2] && alias1.nextNode.pendingCount == 0) {
                                        found = 1;
                                        break;
                                    }
                                    index++;
                                }
                                if (found != 0) {
                                    changeSpriteState(sprite, null, (short) 521);
                                } else {
                                    changeSpriteState(sprite, null, (short) 0);
                                }
                            } else if (sprite.spriteId == 521) {
                                SpriteNode alias1 = sprite;
                                GameCanvas canvas = this;
                                int[] codes = {5};
                                int index = 0;
                                int found;
                                while (true) {
                                    if (index >= codes.length) {
                                        found = 0;
                                        break;
                                    }
                                    if (charId == codes[index] && canvas.comboFlags[2] && alias1.pendingCount == 0
                                            || enemyId == codes[index] && canvas.hitFlagsTwo[2] && alias1.nextNode.pendingCount == 0) {
                                        found = 1;
                                        break;
                                    }
                                    index++;
                                }
                                if (found != 0) {
                                    changeSpriteState(sprite, null, (short) 535);
                                } else {
                                    changeSpriteState(sprite, null, (short) 0);
                                }
                            } else {
                                changeSpriteState(sprite, null, (short) 0);
                            }
                        }
                        clampActor(sprite);
                        // 513 is left out, so its own pivotY -4 threshold above decides its exit.
                        if (sprite.pivotY > 0 && sprite.clipX >= sprite.clipY && sprite.spriteId != 513) {
                            sprite.tickCount = 0;
                            sprite.pivotX = 0;
                            changeSpriteState(sprite, null, (short) 0);
                        }
                        updateProjectile(sprite);
                    }
                    // The pendingCount 0 sprite makes the AI act for player2 against player2's
                    // nextNode. Any other sprite makes it act against player2.
                    if (sprite.pendingCount == 0) {
                        tryAttack(player2, player2.nextNode);
                        return;
                    }
                    tryAttack(sprite, player2);
                    return;
                }
            case 3:
                switch (sprite.spriteId) {
                    case 768:
                    case 769:
                        if (sprite.locked) {
                            changeSpriteState(sprite, null, (short) 0);
                            return;
                        }
                        break;
                    case 770:
                    case 771:
                    case 772:
                        {
                            clampActor(sprite);
                            if (sprite.pivotY > 0 && sprite.clipX >= sprite.clipY) {
                                // On landing, state 24 goes to 772 and state 25 plays frame 26.
                                // Only a blocked sprite is stopped and re-links topLayer. Other
                                // states go to 1792 unless blocked.
                                if (sprite.state[1] == 24) {
                                    changeSpriteState(sprite, null, (short) 772);
                                } else if (sprite.state[1] == 25) {
                                    if (blocked) {
                                        sprite.pivotX = 0;
                                        sprite.topLayer.linked = true;
                                    }
                                    setFrame(sprite, 26, sprite.getFlags(), true);
                                } else if (!blocked) {
                                    changeSpriteState(sprite, null, (short) 1792);
                                }
                            }
                            // While set, tryBlock always returns false.
                            if (sprite.pendingCount == 0) {
                                fireToggle = true;
                            }
                            updateProjectile(sprite);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 7:
                // Checked before the state switch. Once frameIndex reaches 0, a group-7 sprite
                // goes to 3840 (0xF00, group 15), which the group switch sends straight to its
                // default return.
                if (sprite.frameIndex <= 0) {
                    changeSpriteState(sprite, null, (short) 3840);
                    return;
                }
                switch (sprite.spriteId) {
                    case 1792:
                        // Goes on to 2048 (group 8) unless groupId is 773.
                        if (sprite.groupId != 773 && sprite.locked) {
                            changeSpriteState(sprite, null, (short) 2048);
                            return;
                        }
                        break;
                    case 1793:
                        if (sprite.locked) {
                            changeSpriteState(sprite, null, (short) 2049);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                if (sprite.locked) {
                    changeSpriteState(sprite, null, (short) 0);
                }
            default:
                return;
            case 14:
                switch (sprite.spriteId) {
                    case 3584:
                        if (sprite.locked) {
                            // 3584 restarts for as long as nextNode stays in the attack group.
                            if (isAttackState(sprite.nextNode)) {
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
        // first. The sprite's clipX is therefore re-synced to clipY only for neutral and group-14
        // states, before the per-state handling below.
        sprite.clipX = sprite.clipY;
        switch (sprite.spriteId) {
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
                    // 1/2. They do the same snap as 1/2 and also reset tickCount.
                    if ((code = collisionDirection(sprite) >> 16) >= 0) {
                        switch (code) {
                            case 1:
                                sprite.displayOffset = sprite.clipW >> 1;
                                sprite.pivotX = 0;
                                break;
                            case 2:
                                sprite.pivotX = 0;
                                // Snaps to the right map edge, less 2 pixels and half the clip
                                // width. With mapPixelWidth 480 and clipW 30 this gives 463.
                                sprite.displayOffset = mapPixelWidth - 2 - (sprite.clipW >> 1);
                                break;
                            case 4:
                                sprite.setDisplayOffset(sprite.clipW >> 1);
                                sprite.pivotX = 0;
                                break;
                            case 8:
                                sprite.pivotX = 0;
                                sprite.setDisplayOffset(240 - (sprite.clipW >> 1));
                                break;
                            case 65:
                                sprite.displayOffset = sprite.clipW >> 1;
                                sprite.pivotX = 0;
                                sprite.tickCount = 0;
                                break;
                            case 66:
                                sprite.pivotX = 0;
                                sprite.tickCount = 0;
                                sprite.displayOffset = mapPixelWidth - 2 - (sprite.clipW >> 1);
                                break;
                            case 129:
                                sprite.displayOffset = sprite.clipW >> 1;
                                sprite.pivotX = 0;
                                sprite.tickCount = 0;
                                break;
                            case 130:
                                sprite.pivotX = 0;
                                sprite.tickCount = 0;
                                sprite.displayOffset = mapPixelWidth - 2 - (sprite.clipW >> 1);
                                break;
                            default:
                                break;
                        }
                    }
                    // State 3 switches to 3584 when player2 is neutral and player2's nextNode is
                    // attacking.
                    if (sprite.spriteId == 3) {
                        if (isAttackState(player2.nextNode) && isNeutral(player2)) {
                            changeSpriteState(sprite, null, (short) 3584);
                        }
                    } else if (sprite.spriteId == 8 && sprite.locked) {
                        changeSpriteState(sprite, null, (short) 0);
                    }
                    updateProjectile(sprite);
                    break;
                }
            case 9:
                if (sprite.locked) {
                    changeSpriteState(sprite, null, (short) 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops horizontal motion while airborne when this sprite and nextNode crowd the same screen
     * edge. With clipW 20, the right case needs nextNode's screen x above 200 and this sprite's
     * above 190. The left case needs below 20 and below 40. Every path returns false.
     */
    private boolean clampActor(SpriteNode sprite) {
        if (sprite.pivotX != 0 && isAirborne(sprite) && (sprite.nextNode.displayOffset - cameraX > 240 - sprite.clipW && sprite.displayOffset - cameraX > 240 - 2 * sprite.clipW - (sprite.clipW >> 1)
                || sprite.nextNode.displayOffset - cameraX < sprite.clipW && sprite.displayOffset - cameraX < 2 * sprite.clipW)) {
            sprite.pivotX = 0;
            return false;
        }
        int direction = collisionDirection(sprite);
        int unused = 0;
        int code;
        if ((code = direction >> 16) >= 0) {
            switch (code) {
                case 1:
                    // Group-1 sprites with scaleY 2 are not snapped at the left edge. The matching
                    // right-edge exemption below applies to scaleY 1.
                    if ((byte) (sprite.spriteId >> 8) == 1 && sprite.scaleY == 2) {
                        break;
                    }
                    sprite.displayOffset = sprite.clipW >> 1;
                    sprite.pivotX = 0;
                    break;
                case 2:
                    sprite.pivotX = 0;
                    if (sprite.pendingCount != 0) {
                        sprite.displayOffset = mapPixelWidth - sprite.clipW / 2;
                        break;
                    }
                    sprite.displayOffset = mapPixelWidth - sprite.clipW / 2;
                    break;
                case 4:
                    sprite.setDisplayOffset(sprite.clipW >> 1);
                    sprite.pivotX = 0;
                    break;
                case 8:
                    if ((byte) (sprite.spriteId >> 8) == 1 && sprite.scaleY == 1) {
                        break;
                    }
                    sprite.pivotX = 0;
                    sprite.setDisplayOffset(240 - (sprite.clipW >> 2));
                    break;
                case 65:
                    sprite.displayOffset = sprite.clipW >> 1;
                    sprite.pivotX = 0;
                    sprite.tickCount = 0;
                    break;
                case 66:
                    sprite.pivotX = 0;
                    sprite.tickCount = 0;
                    sprite.displayOffset = mapPixelWidth - 2 - sprite.clipW;
                    break;
                case 129:
                    sprite.displayOffset = sprite.clipW >> 1;
                    sprite.pivotX = 0;
                    sprite.tickCount = 0;
                    break;
                case 130:
                    sprite.pivotX = 0;
                    sprite.tickCount = 0;
                    sprite.displayOffset = mapPixelWidth - 2 - sprite.clipW;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * True for spriteId 0 to 255, group 0.
     */
    private static boolean isNeutral(SpriteNode sprite) {
        if ((byte) (sprite.spriteId >> 8) == 0) {
            return true;
        }
        return false;
    }

    private static boolean matchesKey(SpriteNode sprite, int key) {
        if (charId == key && sprite.pendingCount == 0 || enemyId == key && sprite.pendingCount == key) {
            return true;
        }
        return false;
    }

    private static boolean isAttackState(SpriteNode sprite) {
        if ((byte) (sprite.spriteId >> 8) == 2) {
            return true;
        }
        return false;
    }

    /**
     * True only for state[1] 18, 19 or 20.
     */
    private static boolean isAirborne(SpriteNode sprite) {
        int state;
        if ((state = sprite.state[1]) != 18 && state != 19 && state != 20) {
            return false;
        }
        return true;
    }

    private static int horizontalGap(SpriteNode sprite, SpriteNode other) {
        return Math.abs(sprite.displayOffset - other.displayOffset);
    }

    private static boolean isCloseRange() {
        if (randomRange(1, 11) <= 2) {
            return true;
        }
        return false;
    }

    private static boolean isFarRange() {
        if (randomRange(1, 11) <= 8) {
            return true;
        }
        return false;
    }

    /**
     * Needs an attacking target within 70 pixels and a neutral sprite before the difficulty roll.
     */
    private boolean tryGrab(SpriteNode sprite, SpriteNode target) {
        if (isAttackState(target) && horizontalGap(sprite, target) < 70 && isNeutral(sprite)) {
            if (checkDifficulty(difficulty2) && checkDifficulty(difficulty2)) {
                changeSpriteState(sprite, null, (short) 3584);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns true once the first conditions hold, whether or not the second roll ran resetSprite,
     * so the caller treats the turn as used. Targets in group 3 never trigger it.
     */
    private boolean tryBlock(SpriteNode sprite, SpriteNode target) {
        if (fireToggle) {
            return false;
        }
        if (horizontalGap(sprite, target) < 70 && sprite.depth == 0 && checkDifficulty(difficulty2) && !isAttackState(target) && (byte) (target.spriteId >> 8) != 3) {
            if (checkDifficulty(difficulty2)) {
                resetSprite(sprite);
            }
            return true;
        }
        return false;
    }

    /**
     * handleAttack gets 2 when facing flags are 1, otherwise 3. tryAdvance and tryRecover pick 0/1
     * and 9/10 the same way.
     */
    private boolean tryRetreat(SpriteNode sprite, SpriteNode target) {
        if (horizontalGap(sprite, target) > 120 && checkDifficulty(difficulty2)) {
            handleAttack(sprite, sprite.getFlags() == 1 ? 2 : 3);
            return true;
        }
        return false;
    }

    /**
     * Needs the same gap over 120 as tryRetreat, plus isCloseRange, before the difficulty roll.
     */
    private boolean tryAdvance(SpriteNode sprite, SpriteNode target) {
        if (horizontalGap(sprite, target) > 120 && isCloseRange() && checkDifficulty(difficulty2)) {
            handleAttack(sprite, sprite.getFlags() == 1 ? 0 : 1);
            return true;
        }
        return false;
    }

    private boolean tryRecover(SpriteNode sprite) {
        if (checkDifficulty(difficulty2)) {
            handleAttack(sprite, sprite.getFlags() == 1 ? 9 : 10);
            return true;
        }
        return false;
    }
}
