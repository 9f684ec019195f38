import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{ 
  private byte subState;
  private static int tileWidth = 24;
  private static int tileHeight = 24;
  private static int fullPercent = 100;
  private boolean paused;
  private byte mode;
  private String statusText;
  private String infoText;
  private boolean musicOn;
  private boolean soundOn;
  private int frameCounter;
  private Image backgroundImage;
  private RecordStore recordStore;
  private int loadProgress = 0;
  private boolean gameOver;
  private PlayerInfo player;
  private PlayerInfo buttonTwo;
  private PlayerInfo buttonThree;
  private int viewX;
  private int viewY;
  private boolean loaded;
  private Image[] images;
  private boolean keyHeld;
  private boolean redraw;
  private String[] textLines;
  private String messageText;
  private Sprite opponent;
  private static byte matchType;
  private static byte stageIndex;
  private int menuCursor;
  private int animFrame;
  private int action;
  private boolean dirty;
  private int lastKey;
  private static int gameState;
  public String title = null; 
  private Sprite player2;
  private int attackCooldown;
  public int selectedIndex; 
  public boolean running;
  public int pendingScreen = -1;
  public static int score;
  private static int cameraY2;
  private static byte enemyId;
  public static int level;
  private boolean attackPending;
  private String lastMessage;
  private static String[] charIdNames;
  private static String[] imageNames;
  private boolean[] tutorialFlags;
  private boolean[] comboFlags;
  private boolean countingDown;
  private int animTicks;
  private byte difficulty2;
  
  
  /**
   * Dispatches on pendingCount. 1 to 8 always update the sprite, 0 depends on gameState, and 9 and
   * above drive menu items through state[1].
   */
  private void handleState(Sprite sprite)
  {
      switch (sprite.pendingCount)
      {
          case 0: if(gameState == 29)
          {
      	    updateSprite(sprite);
          }
          else
          {
      	    routeEvent(sprite);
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
          updateSprite(sprite);
          break; 
          case 9:
          switch (sprite.state[1])
          {
          case 0:
            if (sprite.locked) 
            {
              setFrame(sprite, 3, sprite.getFlags(), true);
           }
            break;
          case 1:
            if (sprite.locked) 
            {
              setFrame(sprite, 3, sprite.getFlags(), true);
            }
            break;
          case 2:
            if (sprite.locked) 
            {
              setFrame(sprite, 3, sprite.getFlags(), true);
            }
            break;
          case 3:
            // Setting linked makes this branch run only once per sprite, even if locked stays
            // true.
            if ((sprite.locked) && (!sprite.linked)) 
            {
              attackPending=true;
              sprite.linked = true;
              dirty=false; 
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
            // States 0 to 2 latch: the first locked tick turns locked into linked, and after that
            // this case does nothing.
            if (!sprite.linked) 
            {
	            switch (sprite.state[1]) 
              {
              case 0:
                if (sprite.locked) 
                {
                  sprite.linked = true;
                  sprite.locked = false;
                }
                break; 
              case 1:
                if (sprite.locked) 
                {
                  sprite.linked = true;
                  sprite.locked = false;
                }
                break; 
              case 2:
                if (sprite.locked) 
                {
                  sprite.linked = true;
                  sprite.locked = false;
                }
                break;
              default:
              }
            }
          return ;
          
          case 12:
            if (!sprite.linked) 
            {
           	  switch (sprite.state[1])
              {
              case 0:
                if (sprite.locked) 
                {
                  sprite.locked = false;
                  sprite.linked = true;
                }
              default:
              }
            }
            return ;
          
          case 13:
            if (!sprite.linked) 
            {
	            switch (sprite.state[1])
              {
              case 0:
                if (sprite.locked) 
                {
	                sprite.locked = false;
	                sprite.linked = true;
                }
              break; 
              case 1:
                if (sprite.locked) 
                {
                  // alpha 100 takes priority over both gameState branches.
                  if (sprite.alpha == 100)
                  {
                    removeFighter(-2);
                    showScreen(34, false);
                  }
                  else if (gameState == 25) 
                  {
                    // gameState 25 reuses the stored enemyId; only gameState 24 picks a new one
                    // from the cursor.
                    setVariable("enemyID", String.valueOf(enemyId));
                    matchType = 0;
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
                        matchType = 3;
                      }
                      else 
                      {
                        matchType = 1;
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
            switch (sprite.state[1])
            {
            case 0:
              if (sprite.locked) 
              {
                sprite.locked = false;
                sprite.linked = true;
              }
            break; 
            case 1:
              if (sprite.locked) 
              {
                if (sprite.selectionValue == 100) 
                {
                  showScreen(2, false);
                }
                else
                {
                  // The cursor is saved in animFrame so case 15 can pick its next screen from it.
                  animFrame = menuCursor;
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
            switch (sprite.state[1]) 
            {
              case 0:
                if (sprite.locked) 
                {
                  sprite.locked = false;
                  sprite.linked = true;
                }
              break; 
              case 1:
              {
                if (sprite.locked) 
                {
                  if (sprite.selectionValue == 100) 
                  {
                    showScreen(22, false);
                  } 
                  else
                  {
                    // Cursor values 0 to 2 map to difficulty2. Any other value keeps the previous
                    // difficulty.
                    switch (menuCursor) 
                    {
                      case 0:
                        difficulty2 = 0;
                      break;
                      case 1:
                        difficulty2 = 1;
                      break;
                      case 2:
                        difficulty2 = 2;
                      break;
                      default: 
                    }
                  
                    // animFrame from case 14 picks the screen: 0 to 25, 1 to 23, 2 to 30. Other
                    // values show no screen, but action is still reset.
                    switch (animFrame)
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
                    action = 0;
                  }
                }
              }
              break;
              default: 
            }
          return;
          
                    
            case 16:
              if (!sprite.linked) 
              {
                switch (sprite.state[1])
                {
                  case 0:
                    if (sprite.locked) 
                    {
                      sprite.locked = false;
                      sprite.linked = true;
                    }
                  break;
                  default:
                }
              }
            return;
          }
        }
        
  private void applyMove(Sprite sprite, Sprite other, short move)
  {
    switch (move) 
    {
      case 0:
        sprite.pivotX = 0;
        sprite.depth = 0;
        sprite.pivotY = 0;
        sprite.tickCount = 0;
     	  sprite.scaleY = 0;
        setFrame(sprite, 0, sprite.getFlags(), true);
      return;
      case 1:
    	  // Facing is compared with ==, so combined flags such as 2|8 from moves 4 and 5 skip the
    	  // horizontal branches and fall through to the vertical bit tests.
    	  if (sprite.getFlags() == 2) 
        {
          sprite.pivotX = 4;
          sprite.tickCount = 0;
        } 
        else if (sprite.getFlags() == 1) 
        {
          sprite.pivotX = -4;
          sprite.tickCount = 0;
        } 
        else if ((sprite.getFlags() & 0x4) != 0) 
        {
          sprite.pivotX = 0;
          sprite.tickCount = -2;
        }
        else if ((sprite.getFlags() & 0x8) != 0) 
        {
          sprite.pivotX = 0;
          sprite.tickCount = 2;
        }
        setFrame(sprite, 2, sprite.getFlags(), false);
      return;
      case 2:
        if (sprite.getFlags() == 2) 
        {
    	  sprite.pivotX = 8;
          sprite.tickCount = 0;
        } 
        else if (sprite.getFlags() == 1) 
        {
    	  	sprite.pivotX = -8;
    	  	sprite.tickCount = 0;
        }
        setFrame(sprite, 3, sprite.getFlags(), false);
      return;
      case 3:
    	  // Same step size as move 1 but with the opposite sign, so the sprite moves against its
    	  // facing.
    	  if (sprite.getFlags() == 2)
        {
          sprite.pivotX = -4;
          sprite.tickCount = 0;
        } 
        else if (sprite.getFlags() == 1) 
        {
    	  	sprite.pivotX = 4;
    	  	sprite.tickCount = 0;
        }
        setFrame(sprite, 2, sprite.getFlags(), false);
      return;

      case 9:
      setFrame(sprite, 21, sprite.getFlags(), true);
      return;
      case 4:
      case 5:
        // Turn towards the target position on both axes
        if (sprite.currentX > sprite.displayOffset)
        {
          // Facing is replaced, not combined, before the vertical bit is ORed in, so the result is
          // 1 or 2 plus exactly one of 4 or 8.
          sprite.setFlags(2);
          sprite.pivotX = 4;
        }
        else
        {
          sprite.setFlags(1);
          sprite.pivotX = -4;
        }
        if (sprite.currentY > sprite.clipY)
        {
          sprite.setFlags(sprite.getFlags() | 8);
          sprite.tickCount = 2;
        }
        else
        {
          sprite.setFlags(sprite.getFlags() | 4);
          sprite.tickCount = -2;
        }
        if (sprite.spriteId == 5)
        {
          // spriteId 5 moves twice as far sideways (4 becomes 8) and uses frame 3.
          sprite.pivotX <<= 1;
          setFrame(sprite, 3, sprite.getFlags(), true);
          return;
        }
        setFrame(sprite, 2, sprite.getFlags(), true);
      return;
      case 7:
      return;
      case 8:
      sprite.pivotY = -12;
      sprite.depth = 4;
      // The sign is opposite to walking: flag 2 walks at +4 but gets -15 here.
      sprite.pivotX = ((sprite.getFlags() & 0x2) != 0 ? -15 : 15);
      setFrame(sprite, 4, sprite.getFlags(), false);
     return;
      case 16:
      setFrame(sprite, 5, sprite.getFlags(), false);
      return;
      case 256:
      setFrame(sprite, 6, sprite.getFlags(), true);
      return;
      case 257:
        // scaleY comes from handleAttack keys 8 to 10 and sets the projectile offset: 4 gives 0, 1
        // gives -8, 2 gives 8. Any other value fires nothing, but the frame still changes.
        if (sprite.scaleY == 4) 
        {
          launchProjectile(sprite, 0);
        }
        else if (sprite.scaleY == 1) 
        {
          launchProjectile(sprite, -8);
        } 
        else if (sprite.scaleY == 2) 
        {
	  	launchProjectile(sprite, 8);
	    }
        setFrame(sprite, 7, sprite.getFlags(), true);
      return;
      case 258:
      sprite.depth = 3;
      setFrame(sprite, 8, sprite.getFlags(), true);
      return;
      case 259:
      sprite.pivotX = 0;
      sprite.depth = 0;
      sprite.pivotY = 0;
      sprite.tickCount = 0;
      setFrame(sprite, 10, sprite.getFlags(), true);
      return;
      case 1792:
      sprite.pivotX = 0;
      sprite.depth = 0;
      sprite.pivotY = 0;
      sprite.tickCount = 0;
      return;

      case 770:
      case 771:
      // The attacker's flags are copied and then flipped, so the sprite faces the attacker and is
      // pushed 8 away from it.
      sprite.setFlags(other.getFlags());
      sprite.tickCount = 0;
      sprite.depth = 3;
      sprite.pivotY = -13;
      if ((sprite.getFlags() & 0x2) != 0)
      {
    	sprite.setFlags(1);
    	sprite.pivotX = 8;
      } 
      else if ((sprite.getFlags() & 0x1) != 0) 
      {
        sprite.setFlags(2);
	  	 sprite.pivotX = -8;
      }
      // kind is counted and baseX reset before damage, so they change even when applyHitDamage
      // returns true.
      sprite.nextNode.kind += 1;
      sprite.nextNode.baseX = 0;
      // The hit frame and overlay are applied only when applyHitDamage returns false.
      if (!applyHitDamage(sprite, other)) 
      {
        setFrame(sprite, 24, sprite.getFlags(), true);	  
        updateLeftOverlay(sprite, 1);
      }
      return;
      case 773:
      sprite.setFlags(other.getFlags());
      sprite.tickCount = 0;
      sprite.depth = 4;
      // getFighter must return at least two values; only the second is used as the new clipY.
      sprite.clipY = getFighter(sprite.displayOffset, 15)[1];
      sprite.pivotY = -15;
      if ((sprite.getFlags() & 0x2) != 0)
      {
    	sprite.setFlags(1);
    	sprite.pivotX = 8;
      } 
      else if ((sprite.getFlags() & 0x1) != 0)
      {
        sprite.setFlags(2);
    	sprite.pivotX = -8;
      }
      setFrame(sprite, 24, sprite.getFlags(), true);
      updateLeftOverlay(sprite, 1);
      return;
      case 528:
      if ((matchesKey(sprite, 6)) || (matchesKey(sprite, 8))) 
      {
        if (matchesKey(sprite, 8)) 
        {
          // Only key 8 cancels horizontal drift; key 6 keeps the current pivotX.
          sprite.pivotX = 0;
      }
        startEffect(2, 2);
        setFrame(sprite, 12, sprite.getFlags(), true);
      }
      return;
      case 512:
      	setFrame(sprite, 15, sprite.getFlags(), true);
      return;
      case 516:
        setFrame(sprite, 17, sprite.getFlags(), true);
      return;
      case 517:
        setFrame(sprite, 16, sprite.getFlags(), true);
      return;
      case 518:
        setFrame(sprite, 30, sprite.getFlags(), true);
      return;

      case 519:
        setFrame(sprite, 32, sprite.getFlags(), true);
      return;
      case 520:
        setFrame(sprite, 13, sprite.getFlags(), true);
      return;
      case 514:
        if (sprite.getFlags() == 2) 
        {
          sprite.tickCount = 0;
          sprite.pivotX = 0;
        }
        else if (sprite.getFlags() == 1) 
        {
          sprite.tickCount = 0;
          sprite.pivotX = 0;
        }
     setFrame(sprite, 19, sprite.getFlags(), true);
      return;
      case 515:
        if (matchesKey(sprite, 1))
        {
          sprite.pivotX = (sprite.getFlags() == 2 ? 15 : -15);
        }
        else if (matchesKey(sprite, 2))
        {
    	  sprite.pivotX = (sprite.getFlags() == 2 ? 15 : -15);
        } 
        else if (matchesKey(sprite, 7))
        {
          startEffect(1, 1);
        }
        else if (matchesKey(sprite, 5)) 
        {
          sprite.pivotX = (sprite.getFlags() == 2 ? 5 : -5);
        }
        setFrame(sprite, 20, sprite.getFlags(), true);
      return;
      case 513:
        if (matchesKey(sprite, 2)) 
        {
          if (sprite.getFlags() == 2) 
          {
            sprite.pivotX = 5;
            sprite.pivotY = -10;
          } 
          else if (sprite.getFlags() == 1) 
          {
            sprite.pivotX = -5;
            sprite.pivotY = -10;
          }
          sprite.depth = 2;
        } 
        else if (matchesKey(sprite, 4))
        {
          startEffect(2, 1);
        } 
        else if (matchesKey(sprite, 8)) 
        {
          sprite.pivotX = (sprite.getFlags() == 2 ? 10 : -10);
        }
        setFrame(sprite, 18, sprite.getFlags(), true);
      return;
      case 521:
        if (matchesKey(sprite, 6)) 
        {
          sprite.pivotX = (sprite.getFlags() == 2 ? 10 : -10);
    		startEffect(2, 1);
          setFrame(sprite, 14, sprite.getFlags(), true);    
        } 
        else if (matchesKey(sprite, 2))
        {
          sprite.pivotX = 0;
          sprite.pivotY = 0;
          setFrame(sprite, 14, sprite.getFlags(), true);
          startEffect(2, 3);
        } 
        else if (matchesKey(sprite, 1))
        {
          sprite.pivotX = 0;
          sprite.pivotY = 0;
          setFrame(sprite, 14, sprite.getFlags(), true);
          startEffect(2, 2);
        }  
        else if (matchesKey(sprite, 5))
        {
          sprite.pivotX = ((sprite.getFlags() == 2) ? 10: -10);
          sprite.pivotY = 0;
          setFrame(sprite, 14, sprite.getFlags(), true);
        } 
      return;
      case 535:
        if (matchesKey(sprite, 5)) 
        {
          sprite.pivotX = (sprite.getFlags() == 2 ? 5 : -5);
          sprite.pivotY = 0;
          setFrame(sprite, 12, sprite.getFlags(), true);
        } 
      return;
      case 768:
      case 769:
        // The sprite always faces away from the attacker's bit 2: 1 when it is set, otherwise 2.
        if ((other.getFlags() & 0x2) != 0) 
        {
          sprite.setFlags(1);
        } 
        else
        {
          sprite.setFlags(2);
        }
	    sprite.nextNode.kind += 1;
	    sprite.nextNode.baseX = 0;
        if (!applyHitDamage(sprite, other)) 
        {
          resolveCollision(other, sprite);
          updateLeftOverlay(sprite, 1);
          setFrame(sprite, 22, sprite.getFlags(), true);
        }
      return;
      case 529:
        // This always resets player2's frameTotal, whichever sprite is passed, and that steers key
        // 11 in handleAttack back to move 512.
        player2.frameTotal = 0;
        sprite.pivotY = -12;
        sprite.depth = 4;
        sprite.pivotX = ((sprite.getFlags() & 0x2) != 0 ? 10 : -10);
      return;
      case 530:
        player2.frameTotal = 0;
        setFrame(sprite, 11, sprite.getFlags(), true);
      return;
      case 1024:
        setFrame(sprite, 28, sprite.getFlags(), true);
      return;
      case 3584:
        setFrame(sprite, 28, sprite.getFlags(), true);
      return;
      case 3840:
        setFrame(sprite, 29, sprite.getFlags(), true);
     return;
    case 2048:
	  setFrame(sprite, 27, sprite.getFlags(), true);
	  return;
    case 2049:
	  return;
    case 2816:
      attackCooldown = 50; 
      sprite.frameIndex = sprite.speedNum; 
      sprite.clipX = cameraY2;
      triggerMove(sprite, null, (short)258);
      // pivotX is cleared after triggerMove returns, so it overrides any value set during that
      // call.
      sprite.pivotX = 0;
      return;
    case 772:
      sprite.depth = 3;
      sprite.pivotY = -6;
      // Only the direction of pivotX is kept: any positive value becomes 4, and zero or negative
      // becomes -4.
      if (sprite.pivotX > 0) 
      {
        sprite.pivotX = 4;
      }
      else
      {
        sprite.pivotX = -4;
      }
      setFrame(sprite, 25, sprite.getFlags(), true);
      return;
   }  
 }
  
 /**
  * Fills the gauge: frameDelay collects amount only while loopStart is below 3, and each 100
  * becomes one loopStart level. At most one level is added per call. For example, loopStart 1,
  * frameDelay 80 and amount 50 give 130, which becomes frameDelay 30 and loopStart 2. From 0, an
  * amount of 250 leaves frameDelay 150 until the next call.
  */
 private static void addGauge(Sprite sprite, int amount)
 {
    if (sprite.loopStart < 3) 
    {
      sprite.frameDelay += amount;
    }
    if (sprite.frameDelay >= 100) 
    {
      sprite.frameDelay -= 100;
      sprite.loopStart += 1;
      // Reaching level 3 drops any remainder, and later calls add nothing until a level is spent
      // in handleAttack.
      if (sprite.loopStart >= 3) 
      {
        sprite.loopStart = 3;
        sprite.frameDelay = 0;
      }
    }
  }



  /**
   * Only sprites with spriteId 0 or 1 that are not mirrored react. Any other sprite only records
   * lastKey. Keys 0 to 3 are read relative to facing, so the same key gives opposite moves for
   * flags 1 and 2.
   */
  private void handleAttack(Sprite sprite, int key) 
  {
    lastKey = key;
    if (((sprite.spriteId == 0) || (sprite.spriteId == 1)) && (!sprite.mirrored)) 
    {
      if ((key == 0) && (sprite.spriteId != 2)) 
      {
    	if (sprite.getFlags() == 1)
    	{
    	  triggerMove(sprite, null, (short)2);
        } 
        else if (sprite.getFlags() == 2) 
        {
          triggerMove(sprite, null, (short)8);
        }
      } 
      else if ((key == 1) && (sprite.spriteId != 2)) 
      {
        if (sprite.getFlags() == 1)
        {
          triggerMove(sprite, null, (short)8);
        } 
        else if (sprite.getFlags() == 2) 
        {
          triggerMove(sprite, null, (short)2);
        }
      } 
      else if (key == 2) 
      {
        if (sprite.getFlags() == 1) 
        {
          triggerMove(sprite, null, (short)1);
        }
        else if (sprite.getFlags() == 2) 
        {
          triggerMove(sprite, null, (short)3);
        }
      } 
      else if (key == 3) 
      {
        if (sprite.getFlags() == 1)
        {
          triggerMove(sprite, null, (short)3);
        } 
        else if (sprite.getFlags() == 2) 
        {
          triggerMove(sprite, null, (short)1);
        }
      } 
      else if (key == 4)
      {
        // Key 4 needs loopEnd to have run down to 0 or below and at least one gauge level. It
        // spends one level and restarts loopEnd at 100.
        if ((sprite.loopEnd <= 0) && (sprite.loopStart > 0)) 
        {
          sprite.loopStart -= 1;
          sprite.loopEnd = 100;
          triggerMove(sprite, null, (short)9);
          startEffect(1, 1);
        }
      } 
      else if (key == 5) 
      {
        // Keys 5, 6 and 7 each spend one gauge level and mark their own comboFlags slot. With an
        // empty gauge the key does nothing.
        if (sprite.loopStart > 0) 
        {
          sprite.loopStart -= 1;
          triggerMove(sprite, null, (short)513);
          comboFlags[0] = true;
          resetOverlay(sprite);
        } 
      }
      else if (key == 6)
      {
        if (sprite.loopStart > 0) 
        {
          sprite.loopStart -= 1;
          triggerMove(sprite, null, (short)516);
          resetOverlay(sprite);
          comboFlags[1] = true;
        } 
      } 
      else if (key == 7) 
      {
        if (sprite.loopStart > 0) 
        {
          sprite.loopStart -= 1;
          triggerMove(sprite, null, (short)520);
          resetOverlay(sprite);
          comboFlags[2] = true;
        }
      }
      else if ((key == 8) && ((byte) (sprite.spriteId >> 8) != 1)) 
      {
        sprite.scaleY = 4;
        triggerMove(sprite, null, (short)256);
      }
      else if ((key == 9) && ((byte) (sprite.spriteId >> 8) != 1)) 
      {
        sprite.scaleY = 1;
        triggerMove(sprite, null, (short)256);
      }
      else if ((key == 10) && ((byte) (sprite.spriteId >> 8) != 1)) 
      {
        sprite.scaleY = 2;
        triggerMove(sprite, null, (short)256);
      } 
      else if ((key == 11) && ((byte) (sprite.spriteId >> 8) != 2)) 
      {
        // Below 3 frameTotal starts move 512. Otherwise move 517 runs and frame 16 is also set
        // directly here.
        if (sprite.frameTotal < 3)
        {
          triggerMove(sprite, null, (short)512);
          System.out.println("-----------SPT_ATT_FIST0---------111---------");
        }
        else 
        {
          triggerMove(sprite, null, (short)517);
          setFrame(sprite, 16, sprite.getFlags(), true);
        }
      }
    }
  }	
  
  
 // Each step waits for its own key before moving on to the next move
 private void advanceCombo(int code) 
 {
    // countingDown is cleared on every call, even when the code does not match the current step.
    countingDown=false; 
    // animTicks is the current step. A wrong code leaves it unchanged, so the step waits until its
    // code arrives.
    switch (animTicks)
    {
    case 0:
      if ((code == 1) || (code == 50)) 
      {
        animTicks = 1;
        player2.scaleY = 4;
        triggerMove(player2, null, (short)256);
      }
      break;
    case 1:
      if (((code == 53) || (code == 5)) && (player2.spriteId == 0) && (player2.nextNode.spriteId == 0)) 
      {
        animTicks = 2;
        triggerMove(player2, null, (short)512);
      }
      break;
    case 2:
      // Unlike key 4 in handleAttack, this sets loopEnd without checking or spending a gauge
      // level.
      if ((code == 48) && (player2.spriteId == 0) && (player2.nextNode.spriteId == 0)) 
      {
        animTicks = 3;
	    player2.loopEnd = 100;
        triggerMove(player2, null, (short)9);
        startEffect(1, 1);
      }
      break;
    case 3:
      if ((code == 55) && (player2.spriteId == 0) && (player2.nextNode.spriteId == 0)) 
      {
        animTicks = 4;
        triggerMove(player2, null, (short)513);
        resetOverlay(player2);
        tutorialFlags[0]=true;
        
      }
      break;
    case 4:
      if ((code == 56) && (player2.spriteId == 0) && (player2.nextNode.spriteId == 0)) 
      {
        animTicks = 5;
        tutorialFlags[1]=true;
        triggerMove(player2, null, (short)516);
        resetOverlay(player2);
      }
      break;
    case 5:
      if ((code == 49) && (player2.spriteId == 0) && (player2.nextNode.spriteId == 0)) 
      {
        // The linked node fires with key 9 first, then player2 shoots with scaleY 1.
        handleAttack(player2.nextNode, 9);
        animTicks = 6;
        player2.scaleY = 1;
        triggerMove(player2, null, (short)256);
      }
      break;
      
    case 6:
      if ((code == 57) && (player2.spriteId == 0) && (player2.nextNode.spriteId == 0)) 
      {
        animTicks = 7;
        tutorialFlags[2]=true;
        triggerMove(player2, null, (short)520);
        resetOverlay(player2);
      }
      break;
    case 7:
      if ((code == 53) || (code == 5)) 
      {
        // The last step leaves for screen 22 and resets animTicks to 0, so the next run starts
        // from the first step.
        showScreen(22, false);
        lastMessage = null;
        animTicks = 0;
      }
      break;
    default:
    return;
    }
  }	
  
   
  
}
