import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int STATE_DEAD            = 27;

    private static final int IDX_STATE_MOVE_X      = 1;

    private static int blue = 100;
    private String message2;
    private boolean musicOn;
    private boolean soundOn;

    private int scrollY;
    private int frameCount;

 // Image
    private Image spriteSheet;

   private RecordStore saveStore;

    private int frameCount2 = 0;
    private int cursorIndex;
    private boolean gameOver;
    private SaveSlot player;
    private SaveSlot buttonThree;
    private SaveSlot boss;
    private int accel;
    
    private int cameraY;
    
    private boolean isTip;
    private boolean fireHeld;
    private boolean flagsCount;
    private String message;

    private SpriteNode activeUnit;
    private SpriteNode lastSprite;

    private static byte difficulty; 

    private boolean dirty;

    private static int gameState;

    public  String    title             = null;             
    private int       attackCooldown;
    public  int       selectedIndex;
    public  boolean   dirty2;
    public  int       selectedIndex2    = -1;

    public static int cameraX;
    
	private static int mapPixelWidth;


    private short         [][]collisionGrid;
    private int       collisionTileW;
    private int       collisionTileH;

    private boolean   drawn;
    public static int cameraY3;
    private boolean   attackPending;

   
    private static String[] imageNames;
    private static Object[] imageCache2;
    private boolean blocked;
    private byte difficulty2;


     /**
      * Resources are loaded lazily and cached by index, and the file extension picks the loader. A
      * .pak or unknown extension leaves the slot null, so the same null is returned on every call.
      */
     private Object loadResource(int index) {
        String resourceName = imageNames[index];
        if (imageCache2[index] == null) {
            if (resourceName.toLowerCase().endsWith("png")) {
                imageCache2[index] = createImageFromResource(resourceName);
            }
            else if (resourceName.toLowerCase().endsWith("ani")) {
                imageCache2[index] = loadSpriteData(resourceName);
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
                byte[] pngData = readBytes(pngName);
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
                imageCache2[index] = Image.createImage(pngData, 0, pngData.length);
            }
            else if (resourceName.toLowerCase().endsWith("txt")) {
                imageCache2[index] = readLines(resourceName);
            }
            else if (resourceName.toLowerCase().endsWith("pak")) {
                // nothing is cached for .pak resources
            }
        }
        return imageCache2[index];
    }
    
    private void loadResourceByName(String name) {
        for (int k = 0; k < imageNames.length; k++) {
            if (imageNames[k].compareTo(name) == 0) {
                loadResource(k);
                return;
            }
        }
    }

    private void loadResources(int[] ids) {
        for (int i = 0; i < ids.length; i++)
            loadResource(ids[i]);
    }

    private void preloadResource(int index) {
        loadResource(index);
    }

     private static void releaseAllResources() {
        // Clearing the slots only drops this cache's references. System.gc() is a hint, and any
        // other holder keeps its image alive.
        for (int i = 0; i < imageCache2.length; i++)
            imageCache2[i] = null;
        System.gc();
    }
    
    private static void releaseResource(int index) {
        imageCache2[index] = null;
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

    
    private int[] cellCenter(int c, int i) {
        int[] h = new int[2];
        // This shifts by 4, so it assumes 16-pixel cells whatever collisionTileW holds. For c=2
        // with a 16-wide tile: 32 + 8 = 40.
        h[0] = (c << 4) + (collisionTileW >> 1);
        h[1] = (i << 4) + (collisionTileH >> 1);
        return h;
    }
    

    private int cellIndex (int x, int y)
	{
		// Anything outside the grid's pixel area gives -1, and tileValueAt maps that to -1.
		if ((x < 0) || (y < 0) || (x > collisionGrid[0].length * collisionTileW) || (y > collisionGrid.length * collisionTileH))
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
		return cellIndex (sprite.displayOffset + sprite.pivotX, sprite.clipY + sprite.tickCount);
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
			int w = collisionGrid[0].length;
			int y = index / w;
			int x = index % w;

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
        // pivotX and tickCount act as the horizontal and vertical step for this move. Horizontal
        // movement is checked first, and vertical edges are only checked when dx is 0.
        int dx = sprite.pivotX, dy = sprite.tickCount;

        int x = sprite.displayOffset, y = sprite.clipY;
        int nx = x + dx, ny = y + dy;

        if (dx != 0)
        {
            int curTile = tileAt (x, y);

            boolean dir = (dx > 0);

            // first tile on the way that differs from the starting one
            int nextTile;
            scan:
            {
                if (Math.abs (x + nx) >= 16 || Math.abs (y + ny) >= 16)
                {
                    int startTile = tileAt (x, y);
                    int step = 1;
                    if (x > nx || y > ny)
                    {
                        step = -1;
                    }
                    for (int j = y; step == 1 ? j <= ny : j >= ny; j += step)
                    {
                        for (int i = x; step == 1 ? i <= nx : i >= nx; i += step)
                        {
                            int t = tileAt (i, j);

                            if (startTile != t)
                            {
                                nextTile = t;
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
            int value = cellIndexOf (sprite);
            // The checks run in this order: map edges, then a higher tile ahead, then screen
            // edges. The first one that applies is the only flag returned.
            if (nx <= (sprite.clipW >> 1) && dx < 0)
            {
                return 0x10000 | value & 0xFFFF;
            }
            if (nx >= collisionGrid[0].length * collisionTileW - (sprite.clipW >> 1) && dx > 0)
            {
                return 0x20000 | value & 0xFFFF;
            }
            // A nextTile of -1 means off the grid, so it never counts as a higher tile.
            if (curTile < nextTile && nextTile >= 0)
            {
                if (dir)
                    return 0x200000 | value & 0xFFFF;
                return 0x100000 | value & 0xFFFF;
            }
            // 240 is the visible width in pixels, measured from cameraX.
            if (nx - cameraX <= (sprite.clipW >> 1))
            {
                return 0x40000 | value & 0xFFFF;
            }
            if (nx - cameraX >= 240 - (sprite.clipW >> 1))
            {
                return 0x80000 | value & 0xFFFF;
            }
        }
        else
       if (dy != 0)
        {
            boolean dir = (dy > 0);

            int tile = tileAt (nx, ny);
            int value = cellIndexOf (sprite);
            if (tile == -1)
            {
                if (dir)
                {
                    // Moving down with no tile under the target position also zeroes the vertical
                    // step before reporting.
                    sprite.tickCount = 0;

                    return 0x800000 | value & 0xFFFF;
                }
                return 0x400000 | value & 0xFFFF;
            }
        }
        return -1;
    }
    
     private boolean applyHitDamage(SpriteNode a, SpriteNode b) {
        if (a.frameIndex > 0) {
        // If the attacker's state[1] is not in frameIndexes, the damage comes from entry 0 of
        // frameTimes.
        int header     = b.state[IDX_STATE_MOVE_X];
        int index = 0;
        for (int i = 0; i < b.frameIndexes.length; i++) {
            if (header == b.frameIndexes[i]) {
                index = i;
                break;
            }
        }
        
            int dmg = b.frameTimes[index];
            boolean owner = true;
                    
            if (a.spriteId == 3584 && isAirborne(b)) {
                dmg /= 20;
                owner = false;
            }

            // For example, 40 becomes 60 with loopEnd > 0. With pendingCount 0 and difficulty2 =
            // 1, a further 30 is taken off, leaving 30.
            if (b.loopEnd > 0)
                dmg += dmg >> 1;
            
            if (a.pendingCount == 0)
                dmg -= 15 * (3 - difficulty2);
            
            a.frameIndex -= dmg;

            // The attacker gains dmg / 4 (dmg / 10 for the reduced airborne hit), and the target
            // gets half of that. dmg 30 gives 7 and 3.
            int gain;
            if (!owner)
                gain = dmg / 10;
            else
                gain = dmg >> 2;

            addSpGauge(b, gain);
            addSpGauge(a, gain / 2);
        }
        // In STATE_DEAD the target is held at 1 whatever damage was dealt.
        if (gameState == STATE_DEAD)
            a.frameIndex = 1;
        else if (a.frameIndex <= 0) {
            // Returns true only on the switch into state 770. A target already in 770 returns
            // false.
            blocked = true;
            dirty = true;
            if (a.spriteId != 770) {
                changeSpriteState(a, b, (short) 770);
                a.frameIndex = 0;
                return true;
            }
        }

        return false;
    }

    private void resolveCollision(SpriteNode self, SpriteNode target) {
        if ((self.getFlags() & 2) != 0) {
            // The target is pushed away from self according to self's direction flags: 6 pixels
            // per step, or 10 when self is sprite 518.
            target.pivotX = 6;
            if (self.spriteId == 518)
                target.pivotX = 10;
        } else if ((self.getFlags() & 1) != 0) {
            target.pivotX = -6;
            if (self.spriteId == 518)
                target.pivotX = -10;
        }

        final int direction = collisionDirection(target);
        // -1 shifted right by 16 stays -1, so "not blocked" skips the switch. The tile-step and
        // vertical flags (0x10, 0x20, 0x40, 0x80) fall to default.
        if ((direction >> 16) >= 0)
        switch (direction >> 16) {
            case 0x01:
                if (self.spriteId == 518)
                    self.pivotX = 4;
                else
                    self.pivotX = 1;
                target.displayOffset = target.clipW >> 0x01;
                break;

            case 0x02:
                if (self.spriteId == 518)
                    self.pivotX = -4;
                else
                    self.pivotX = -1;
                target.displayOffset = mapPixelWidth - (target.clipW >> 0x01);
                break;

            case 0x04:
                target.setDisplayOffset(target.clipW >> 0x01);
                target.pivotX = 0;
                break;
            case 0x08:
                target.pivotX = 0;
                target.setDisplayOffset(240 - (target.clipW >> 0x01));
                break;

            case 0x41:
                target.displayOffset = target.clipW >> 0x01;
                target.pivotX = 0;
                target.tickCount = 0;
                break;
            case 0x81:
                target.displayOffset = target.clipW >> 0x01;
                target.pivotX = 0;
                target.tickCount = 0;
                break;
            default:
                break;
        }

        updateProjectile(target);
        updateProjectile(self);
        
    }

private boolean tryAttack(SpriteNode a, SpriteNode t) {
        // A target whose spriteId high byte is 3 (768 to 1023, which covers the reaction states
        // set below) cannot be hit, and neither can one with frameIndex 0 or below.
        if (collides(a, t) && (byte) (t.spriteId >> 8) != 3 && t.frameIndex > 0) {
            switch (t.pendingCount) {
                case 0: {
                    // The cooldown blocks every attacker except sprite 0x0215.
                    if (attackCooldown != 0 && a.spriteId != 0x0215) {
                        return false;
                    }
                    t.frameTotal = 0;
                    if (t.pivotY == 0) {
                        if (t.spriteId == 3584) {
                            // The attacker's horizontal step is clamped to 2 either way. Damage is
                            // applied only while the attacker is airborne.
                            if (Math.abs(a.pivotX) > 0) {
                                a.pivotX = (a.pivotX > 0) ? 2 : -2;
                            }
                            if (isAirborne(a))
                                applyHitDamage(t, a);
                            updateLeftOverlay(t, 2);

                            resolveCollision(a, t);
                            return true;
                        } else {
                            switch (a.state[IDX_STATE_MOVE_X]) {
                                case 0x0B: {
                                    changeSpriteState(t, a, (short) 770);
                                }
                                return true;

                                case 0x0C:
                                case 0x0E: {
                                    changeSpriteState(t, a, (short) 770);
                                }
                                return true;

                                case 0x0F: {
                                    changeSpriteState(t, a, (short) 769);
                                }
                                return true;

                                case 0x10: {
                                    changeSpriteState(t, a, (short) 768);
                                }
                                return true;

                                case 0x12: {
                                    changeSpriteState(t, a, (short) 771);
                                }
                                return true;

                                case 0x13: {
                                    changeSpriteState(t, a, (short) 771);
                                }
                                return true;

                                case 0x14: {
                                    changeSpriteState(t, a, (short) 770);
                                }
                                return true;
                                case 30: {
                                    changeSpriteState(t, a, (short) 770);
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
                    if (t.pivotY == 0) {
                        if (t.spriteId == 3584) {
                            changeSpriteState(t, null, (short) 3584);
                            updateLeftOverlay(t, 2);
                            if (Math.abs(a.pivotX) > 0) {
                                a.pivotX = (a.pivotX > 0) ? 2 : -2;
                            }
                            if (isAirborne(a))
                                applyHitDamage(t, a);
                            resolveCollision(a, t);
                            return true;
                        } else {
                            // When the attacker's pendingCount is not 0, the hit counts but
                            // changes no state.
                            if (a.pendingCount == 0) {
                                switch (a.state[IDX_STATE_MOVE_X]) {
                                    case 0x0B: {
                                        changeSpriteState(t, a, (short) 770);
                                    }
                                    return true;

                                    case 0x0C:
                                    case 0x0E: {
                                        changeSpriteState(t, a, (short) 770);
                                    }
                                    return true;

                                    case 0x0F: {
                                        // A 531 target also sends the attacker into 770.
                                        if (t.spriteId == 531) {
                                            changeSpriteState(a, t, (short) 770);
                                        }
                                        changeSpriteState(t, a, (short) 769);
                                    }
                                    return true;

                                    case 0x10: {
                                        if (t.spriteId == 531) {
                                            changeSpriteState(a, t, (short) 770);
                                        }
                                        changeSpriteState(t, a, (short) 768);
                                    }
                                    return true;

                                    case 0x12: {
                                        changeSpriteState(t, a, (short) 771);
                                    }
                                    return true;
                                     case 0x13: {
                                        changeSpriteState(t, a, (short) 771);
                                    }
                                    return true;

                                    case 0x14: {
                                        changeSpriteState(t, a, (short) 770);
                                    }
                                    return true;
                                    case 30: {
                                        changeSpriteState(t, a, (short) 770);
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
            // This is reached when the target's pivotY is not 0: any hit then gives state 770.
            changeSpriteState(t, a, (short) 770);
            return true;
        } else {
            // The attacker's bottom layer can land a hit of its own while it is not linked. It is
            // set to frame 1 once it does.
            if (a.bottomLayer != null && !a.bottomLayer.linked && collides(a.bottomLayer, t) && (byte)(t.spriteId >> 8) != 3) {
                setFrame(a.bottomLayer, 0x01, a.bottomLayer.getFlags(), true);
                switch (t.pendingCount) {
                    case 0:
                        changeSpriteState(t, a, (short) 770);
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        changeSpriteState(t, a, (short) 770);
                        break;

                    default:
                        break;
                }
                return true;
            }
        }
        return false;
    }

    private void setSpriteState(SpriteNode n, short state) {
        changeSpriteState(n, null, state);
    }

    private void changeSpriteState(SpriteNode t, SpriteNode s, short state) {
        
        // The previous id is kept in groupId. This, the anchorX reset and applyMove only run when
        // the state really changes.
        if (t.spriteId != state) {
        t.groupId  = t.spriteId;
        t.spriteId  = state;
        t.anchorX = 0;
        
        switch (t.pendingCount) {
            case 0:
                applyMove(t, s, state);
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                applyMove(t, s, state);
                break;

            default:
                break;
        }
        }

        // The pendingCount 9, 10 and 12 branches run even if the state did not change. For 9, only
        // states 0 to 3 become frames.
        if (t.pendingCount == 9) {
            switch (state) {
                case 0: {
                    setFrame(t, state, t.getFlags(), true);
                    dirty = true;
                }
                return;
                case 1: {
                    setFrame(t, state, t.getFlags(), true);
                    dirty = true;
                }
                return;
                case 2: {
                    setFrame(t, state, t.getFlags(), true);
                    dirty = true;
                }
                return;
                case 3: {
                    setFrame(t, state, t.getFlags(), true);
                    dirty = true;
                }
                break;
                default:
                    break;
            }
            return;
        } else if (t.pendingCount == 10) {
            attackPending = false;
            setFrame(t, state, t.getFlags(), true);
            return;
        }
        else if (t.pendingCount == 12)
        {
            setFrame(t, state, t.getFlags(), true);
        }
        
    }
    
}
