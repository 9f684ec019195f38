import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * A fixed 240 x 320 canvas whose paint both draws and advances the current screen. The static
 * resId selects the screen, and screen changes made during a paint take effect on the next paint.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private byte phase;
  /**
   * With these values the packed colour is 0x75181864. Alpha 117 of 255 is about 46% opacity.
   * overlayColor reads these fields because static initializers run in textual order.
   */
  private static int alpha = 117;
  private static int red = 24;
  private static int green = 24;
  private static int blue = 100;
  // overlay colour packed as ARGB
  private static int overlayColor = (alpha << 24) + (red << 16) + (green << 8) + blue;
  private boolean rageUnlocked;
  private byte gameMode;
  private String message2;
  private String infoText;
  private String helpText;
  private boolean readyFlag;
  private boolean busyFlag;
  private int tickCount;
  private int logoStyle;
  private Image identityImg;
  private int layerIndex = 0;
  private int splashStep;
  private boolean gameOver;
  private boolean abortRequested;
  private PaySlot saveSlot;
  private PaySlot loadSlot;
  private PaySlot clearSlot;
  private PaySlot upgradeSlot;
  private PaySlot bonusSlot;
  private int areaLeft;
  private int areaTop;
  private int areaRight;
  private boolean fireHeld;
  private Image[] cgImages;
  private boolean pauseOnly;
  private int frameCount;
  private static byte splashDuration = 40;
  private int lineStart;
  private String[] charNames;
  private String[] menuItems;
  private String titleText;
  private SpriteNode cgActor;
  private SpriteNode cgPartner;
  private Image cgStrip;
  private static byte battleType;
  private static byte invincibleFlag;
  private static Font font;
  private static int lineHeight;
  private int selectedIndex;
  private int lastKey;
  private int action;
  private boolean needsRepaint;
  private int roundTime;
  private static int resId;
  private static int previousScene;
  private static int fallbackState;
  private static int pausedScreen;
  private byte idleTicks;
  public String resultText = null;
  private SpriteNode activeUnit;
  private int attackCooldown;
  public int resultCode;
  public boolean active;
  public boolean ready;
  public int selectedIndex2 = -1;
  private SceneLoader currentScene;
  private static int spriteMargin;
  public static int cameraX;
  private static int cameraY;
  private static int mapPixelWidth;
  private NodeList characterList;
  private boolean dialogVisible;
  private NodeList actors = new NodeList();
  private Image[] sprites;
  private boolean unlockedFighter1;
  private boolean unlockedFighter2;
  private boolean unlockedFighter3;
  private boolean unlockedFighter4;
  private boolean unlockedFighter5;
  private boolean unlockedFighter6;
  public static int sharedCounter;
  private boolean flashActive;
  private int challengeIndex;
  private int soundMode;
  private VolumeControl volumeControl;
  private int volume;
  private int currentMusic;
  private boolean battleRunning;
  private int floatFrame;
  private String[] characterNames;
  private String[] tipTexts;
  private boolean flashing;
  private int autoHitTimer;
  private boolean autoAttack;

  /**
   * Each call is one frame, made up of the idle tick, the shared effect pass, then the drawing and
   * input handling for the screen in resId. Key input arrives through action and lastKey.
   */
  public final void paint(Graphics graphics)
  {
    if (!active)
    {
      // The idle counter only advances while the canvas is inactive.
      idleTicks++;
      updateIdleTimer();
    }
    applyEffect(graphics);
    switch (resId)
    {
    case 0:
      // splash logos
      if (splashStep != 0)
      {
        if (splashStep == 1)
        {
          if (frameCount < splashDuration / 2)
          {
            if (this.logoStyle == 0)
            {
              fillScreen(graphics, 10079232);
            }
            else if (this.logoStyle == 2)
            {
              fillScreen(graphics, 16748544);
            }
            else
            {
              fillScreen(graphics, 16777215);
            }
            // Anchor 17 is HCENTER | TOP, so x 120 centres the image on the 240 px width. (320 -
            // height) / 2 centres it vertically.
            graphics.drawImage(identityImg, 120, (320 - identityImg.getHeight()) / 2, 17);
          }
        }
        else if (splashStep == 2)
        {
          if (frameCount < splashDuration / 2)
          {
            if (this.logoStyle == 2)
            {
              fillScreen(graphics, 16748544);
            }
            graphics.drawImage(getImg(0), 120, (320 - getImg(0).getHeight()) / 2, 17);
          }
          else
          {
            fillScreen(graphics, 0);
            graphics.drawImage(getImg(2), 120, (320 - getImg(0).getHeight()) / 2, 17);
          }
        }
      }
      frameCount++;
      // Frames per splash step with splashDuration 40: step 0 gives 40/1 = 40, step 1 gives 40/2 =
      // 20, and step 2 gives 40/3 + 80/3 = 13 + 26 = 39. frameCount is incremented before this
      // test, so step 1 ends on the paint that brings it to 20.
      if (frameCount >= splashDuration / (splashStep > 0 ? splashStep + 1 : 1) + (splashStep == 2 ? (splashDuration << 1) / 3 : 0))
      {
        frameCount = 0;
        showScreen(1, true);
      }
      break;
    case 1:
      // volume setup before the intro
      fillScreen(graphics, 0);
      graphics.setFont(font);
      graphics.drawImage(getImg(120), 0, 0, 0);
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 240, 320);
      drawSideButtons(graphics, 4, getImg(1), 320);
      graphics.setColor(-1);
      graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf\u5927\u5c0f", 120, 158, 17);
      graphics.drawImage(getImg(123), 88, 118, 0);
      // The volume moves in steps of 10 from 0 to 100, and each step reveals 6 px of the bar. 100
      // shows 60 px.
      graphics.setClip(91, 118, volume / 10 * 6, 27);
      graphics.drawImage(getImg(124), 91, 118, 0);
      // This is set on every frame the setup screen is shown. Only the right soft key leaves with
      // soundMode 0.
      soundMode = 1;
      if (isSelectKey(action))
      {
        playMusic(0);
        showScreen(26, false);
      }
      else if (isSoftKeyRight(action))
      {
        // This leaves for the intro without starting music.
        soundMode = 0;
        showScreen(26, false);
      }
      else if (isLeftKey(action))
      {
        if (volume > 0)
        {
          if (volume > 0)
          {
            volume -= 10;
          }
          new StringBuffer().append("vol = ").append(volume).toString();
          playMusic(0);
          volumeControl.setLevel(volume);
        }
      }
      else if (isRightKey(action))
      {
        // Starting from a multiple of 10, this test lets volume reach 100 but no further.
        if (volume < 99)
        {
          volume += 10;
        }
        new StringBuffer().append("vol = ").append(volume).toString();
        playMusic(0);
        volumeControl.setLevel(volume);
      }
      break;
    case 2:
      graphics.setFont(font);
      fillScreen(graphics, 0);
      drawMainMenu(graphics);
      break;
    case 3:
    case 27:
    case 29:
    case 35:
    case 38:
    case 39:
    {
      floatFrame++;
      if (battleRunning)
      {
        if (floatFrame % 30 == 0)
        {
          roundTime--;
        }
        if (roundTime <= 0)
        {
          roundTime = 0;
        }
        if (floatFrame % 3 == 0)
        {
          if (this.activeUnit.kickCooldown > 0)
          {
            this.activeUnit.kickCooldown--;
          }
          if (this.activeUnit.opponent.kickCooldown > 0)
          {
            this.activeUnit.opponent.kickCooldown--;
          }
        }
        this.activeUnit.opponent.comboTimer++;
        // comboCount is cleared on every frame in which comboTimer is above 10.
        if (this.activeUnit.opponent.comboTimer > 10)
        {
          this.activeUnit.opponent.comboCount = 0;
        }
        this.activeUnit.comboTimer++;
        if (this.activeUnit.comboTimer > 10)
        {
          this.activeUnit.comboCount = 0;
        }
        if (autoAttack)
        {
          autoHitTimer++;
        }
        // This check is not inside the autoAttack test. Whenever the counter passes 3, it restarts
        // at 0, and the attack state is set only if the unit is idle, with actionId 0.
        if (autoHitTimer > 3)
        {
          autoHitTimer = 0;
          if (this.activeUnit.actionId == 0)
          {
            setSpriteState(this.activeUnit, (short) 517);
            setFrame(this.activeUnit, 16, this.activeUnit.getFlags(), true);
          }
        }
      }
      stepScript();
      updateEffects();
      updateTimers();
      handleState(this.activeUnit);
      updateCamera();
      // count is read once and used for the update loop and both sort arrays. An actor added
      // during handleState is neither updated nor drawn until the next frame.
      int count = actors.size();
      // The loop starts at 1, so the first actor in the list gets no handleState call here. The
      // hidden check applies only to the rest.
      for (int i = 1; i < count; i++)
      {
        SpriteNode node = (SpriteNode) actors.get(i);
        if (!node.hidden)
        {
          handleState(node);
        }
      }
      drawScreen(graphics);
      if (flashing)
      {
        // red and white screen flash
        int flashFrame = this.activeUnit.timer++;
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
          flashActive = false;
          setSpriteState(this.activeUnit.opponent, (short) 1792);
          this.activeUnit.timer = 0;
          flashing = false;
        }
      }
      // draw actors ordered by depth
      int[] keys = new int[count];
      int[] order = new int[count];
      for (int i = 0; i < count; i++)
      {
        SpriteNode node = (SpriteNode) actors.get(i);
        // The depth key is groundY shifted left by layer, so each layer step doubles the key. For
        // example, groundY 150 gives 150 on layer 0 and 600 on layer 2.
        keys[i] = node.groundY << node.layer;
        order[i] = i;
      }
      // This makes the first actor's key strictly greater than any equal key, so a tie with it
      // never depends on how the sort orders equal keys.
      keys[0]++;
      sortByKeys(keys, order);
      for (int i = 0; i < count; i++)
      {
        SpriteNode node = (SpriteNode) actors.get(order[i]);
        if (!node.hidden)
        {
          if (node.superEffect != null)
          {
            if (!node.superEffect.hidden)
            {
              node.superEffect.flashTimer++;
              // flashTimer is incremented first, so the ramp shows 0xF8D8C8 on ticks 1-2, 0xF06860
              // on 3-4 and 0xD82018 on 5-6. After that, a black screen is shown with the effect
              // drawn at the fixed screen point 50,150.
              if (node.superEffect.flashTimer < 3)
              {
                graphics.setColor(16308424);
                graphics.fillRect(0, 0, 240, 320);
              }
              else if (node.superEffect.flashTimer < 5)
              {
                graphics.setColor(15755360);
                graphics.fillRect(0, 0, 240, 320);
              }
              else if (node.superEffect.flashTimer < 7)
              {
                graphics.setColor(14163992);
                graphics.fillRect(0, 0, 240, 320);
              }
              else
              {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawActor(graphics, node.superEffect, 50, 150, false);
              }
            }
            if (node.superEffect.finished && !node.superEffect.hidden)
            {
              node.superEffect.hidden = true;
              // When the effect finishes, the owner's draw layer goes back to baseLayer and the
              // effect timer is cleared, so it can play again from the start.
              node.layer = node.baseLayer;
              node.superEffect.timer = 0;
            }
          }
          if (node.projectile != null && !node.projectile.hidden)
          {
            // The projectile is drawn before it moves, so the position shown lags the stored one
            // by a frame. It takes the owner's facing flag, not its own.
            drawActor(graphics, node.projectile, node.projectile.posX - cameraX, node.projectile.posY + (node.height >> 1) - cameraY, (node.getFlags() & 1) != 0);
            node.projectile.posX += node.projectile.speedX;
            node.projectile.groundY += node.projectile.speedY;
            // posY is clamped to groundY, so the projectile never draws below its ground line.
            if (node.projectile.posY > node.projectile.groundY)
            {
              node.projectile.posY = node.projectile.groundY;
            }
            // && binds tighter than ||. The projectile is hidden when it is more than two sprite
            // margins outside the map horizontally, or when it is in state 1 and finished.
            if (node.projectile.posX < -2 * spriteMargin || node.projectile.posX > mapPixelWidth + 2 * spriteMargin || node.projectile.getState() == 1 && node.projectile.finished)
            {
              node.projectile.hidden = true;
            }
          }
          switch (node.kind)
          {
          case 0:
            graphics.setColor(3026478);
            // The dark 0x2E2E2E round rect is a ground shadow centred on posX and groundY. It is
            // drawn before the sprite so the sprite covers it.
            graphics.fillRoundRect(node.posX - (node.width >> 1) - cameraX, node.groundY - (node.height >> 1) - cameraY, node.width, node.height, 8, 8);
            drawActor(graphics, node, node.posX - cameraX, node.posY + (node.height >> 1) - cameraY, (node.getFlags() & 1) != 0);
            if (node.hitEffect != null)
            {
              if (!node.hitEffect.hidden)
              {
                drawActor(graphics, node.hitEffect, node.posX - cameraX, node.hitEffect.posY + 15 - cameraY, (node.getFlags() & 1) != 0);
              }
              if (node.hitEffect.finished && !node.hitEffect.hidden)
              {
                node.hitEffect.hidden = true;
              }
            }
            break;
          case 9:
          case 10:
            if (!node.hidden)
            {
              // Only the camera's y offset is applied here, so these kinds stay fixed horizontally
              // on screen while the stage scrolls.
              drawActor(graphics, node, node.posX, node.posY + (node.height >> 1) - cameraY, (node.getFlags() & 1) != 0);
            }
            if (fireHeld)
            {
              graphics.drawImage(getImg(103), 120, 120, 17);
            }
            break;
          default:
            graphics.setColor(3026478);
            graphics.fillRoundRect(node.posX - (node.width >> 1) - cameraX, node.groundY - (node.height >> 1) - cameraY, node.width, node.height, 8, 8);
            drawActor(graphics, node, node.posX - cameraX, node.posY + (node.height >> 1) - cameraY, (node.getFlags() & 1) != 0);
            if (node.hitEffect != null)
            {
              if (!node.hitEffect.hidden)
              {
                drawActor(graphics, node.hitEffect, node.posX - cameraX, node.hitEffect.posY + 15 - cameraY, (node.getFlags() & 1) != 0);
              }
              if (node.hitEffect.finished && !node.hitEffect.hidden)
              {
                node.hitEffect.hidden = true;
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
      if (resId == 27)
      {
        drawSelectionMenu(graphics);
        advanceCombo(action);
        break;
      }
      if (resId == 29)
      {
        graphics.setColor(-1);
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        // The text starts at x = lineStart + 240 and moves 2 px left per frame. Past -480, it
        // restarts at 20, which places it at x 260, just off the right edge.
        graphics.drawString("\u7cbe\u5f69\u89c6\u9891\u6f14\u793a\u4e2d\uff0c\u6309\u53f3\u8f6f\u952e\u9000\u51fa\u3002", lineStart + 240, 80, 0);
        lineStart -= 2;
        if (lineStart < -480)
        {
          lineStart = 20;
        }
        break;
      }
      if (resId == 35)
      {
        graphics.setFont(font);
        // This cancels the increment at the top of the battle block, so floatFrame holds its value
        // while this page is shown. The modulo tests above still run against that value every
        // frame.
        floatFrame--;
        drawPurchasePage(graphics, 40, 240, saveSlot.labels, saveSlot.count, saveSlot.maxCount);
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
          if (saveSlot.count < saveSlot.maxCount)
          {
            phase = 0;
            previousScene = resId;
            resId = 41;
          }
        }
        // A request is started only from phase 0, so repeated presses while one is pending are
        // ignored.
        if (action == 6)
        {
          if (phase == 0)
          {
            phase = 1;
          }
          break;
        }
        if (action == 7)
        {
          phase = 0;
          if (gameMode == 1)
          {
            gameMode = 2;
            saveGame();
          }
          showScreen(2, false);
        }
        break;
      }
      if (resId == 38)
      {
        graphics.setFont(font);
        floatFrame--;
        drawPurchasePage(graphics, 40, 240, upgradeSlot.labels, upgradeSlot.count, upgradeSlot.maxCount);
        drawMessage(graphics);
        if (phase == 10)
        {
          phase = 11;
          if (abortRequested)
          {
            return;
          }
          if (upgradeSlot.count < upgradeSlot.maxCount)
          {
            previousScene = resId;
            resId = 41;
            phase = 0;
          }
        }
        if (action == 6)
        {
          if (phase == 0)
          {
            phase = 1;
          }
          break;
        }
        if (action == 7)
        {
          showScreen(fallbackState, false);
          phase = 0;
        }
        break;
      }
      if (resId == 39)
      {
        graphics.setFont(font);
        drawPurchasePage(graphics, 40, 240, bonusSlot.labels, bonusSlot.count, bonusSlot.maxCount);
        drawMessage(graphics);
        if (phase == 10)
        {
          phase = 11;
          if (abortRequested)
          {
            return;
          }
          if (bonusSlot.count < bonusSlot.maxCount)
          {
            previousScene = resId;
            resId = 41;
            phase = 0;
          }
        }
        if (action == 6)
        {
          if (phase == 0)
          {
            phase = 1;
          }
          break;
        }
        if (action == 7)
        {
          showScreen(fallbackState, false);
          phase = 0;
        }
      }
      break;
    }
    case 5:
      // volume settings
      graphics.setFont(font);
      fillScreen(graphics, 0);
      graphics.drawImage(getImg(120), 0, 0, 0);
      graphics.setClip(0, 0, 240, 320);
      drawSideButtons(graphics, 3, getImg(1), 320);
      graphics.setColor(-1);
      graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf\u5927\u5c0f", 120, 158, 17);
      graphics.drawImage(getImg(123), 88, 118, 0);
      graphics.setClip(91, 118, volume / 10 * 6, 27);
      graphics.drawImage(getImg(124), 91, 118, 0);
      // Confirm and back both return to fallbackState, which the caller sets before opening this
      // screen.
      if (isSelectKey(action) || action == 6)
      {
        selectedIndex = 0;
        setScreen(fallbackState);
      }
      else if (action == 7)
      {
        selectedIndex = 0;
        setScreen(fallbackState);
      }
      else if (isLeftKey(action))
      {
        if (volume > 0)
        {
          if (volume > 0)
          {
            volume -= 10;
          }
          new StringBuffer().append("vol = ").append(volume).toString();
          playMusic(currentMusic);
          volumeControl.setLevel(volume);
        }
      }
      else if (isRightKey(action))
      {
        if (volume < 99)
        {
          volume += 10;
        }
        playMusic(currentMusic);
        volumeControl.setLevel(volume);
      }
      break;
    case 7:
    case 8:
    {
      // scrolling text pages
      graphics.setFont(font);
      String[] lines = charNames;
      if (resId == 8)
      {
        lines = menuItems;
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
      graphics.drawImage(getImg(21), 0, 0, 0);
      graphics.setColor(16777215);
      for (int i = 0; i < lines.length; i++)
      {
        graphics.drawString(lines[i], 0, lineStart + i * lineHeight, 0);
      }
      if (lines.length * lineHeight > 319)
      {
        graphics.setColor(16711680);
        graphics.fillRect(238, 0, 1, 320);
        graphics.setColor(255);
        // The blue fill is offset by half a bar, and the yellow fill drawn next covers its upper
        // part. What remains is a two-tone marker whose top sits at 319 * -lineStart /
        // totalHeight.
        graphics.fillRect(238, 0 + 319 * -lineStart / totalHeight + (barHeight >> 1), 1, barHeight);
        graphics.setColor(16776960);
        graphics.fillRect(238, 0 + 319 * -lineStart / totalHeight, 1, barHeight);
      }
      graphics.setClip(0, 0, 240, 340);
      drawSideButtons(graphics, 2, getImg(1), 320);
      switch (action)
      {
      case 1:
        // Scrolling up is undone when it would push lineStart above 0, so lineStart never goes
        // positive and the first line never leaves the top edge.
        lineStart += step;
        if (lineStart > 0)
        {
          lineStart -= step;
        }
        break;
      case 2:
        lineStart -= step;
        // Scrolling down is undone once the offset passes totalHeight - 319, which stops the last
        // line at the bottom of the 320 px screen.
        if (Math.abs(lineStart) > totalHeight - 319)
        {
          lineStart += step;
        }
        break;
      case 7:
        clearMessages();
        if (resId == 8)
        {
          setScreen(2);
          break;
        }
        setScreen(fallbackState);
        break;
      default:
        break;
      }
      break;
    }
    case 9:
      // pause screen
      graphics.setFont(font);
      graphics.setColor(0);
      graphics.fillRect(0, 220, 240, 100);
      graphics.setColor(16777215);
      if (pausedScreen != 29)
      {
        if (!gameOver && !pauseOnly)
        {
          graphics.setColor(9264532);
          graphics.fillRect(0, 216, 240, 104);
          graphics.setColor(3284277);
          graphics.fillRect(0, 218, 240, 100);
          String s = "1. \u83b7\u5f97\u672c\u6b21\u6218\u6597\u65e0\u654c";
          String s1 = "2. \u83b7\u5f97\u65e0\u9650\u6012\u6c14        ";
          if (bonusSlot.isPurchased())
          {
            graphics.setColor(16777215);
            drawOutlinedString(graphics, s, 120, 222, 17);
          }
          else
          {
            if (selectedIndex == 0)
            {
              graphics.setColor(16777215);
            }
            else
            {
              graphics.setColor(624552);
            }
            drawOutlinedString(graphics, s, 120, 222, 17);
            if (selectedIndex == 1)
            {
              graphics.setColor(16777215);
            }
            else
            {
              graphics.setColor(624552);
            }
            drawOutlinedString(graphics, s1, 120, 228 + lineHeight, 17);
          }
          drawSideButtons(graphics, 3, getImg(1), 318);
          if (pausedScreen == 3)
          {
            int optionCount = 1;
            if (!bonusSlot.isPurchased())
            {
              optionCount = 2;
            }
            // The cursor range is 0 to optionCount - 1, so the second option cannot be reached
            // once the bonus is purchased.
            moveCursor(action, optionCount - 1);
            if (isSelectKey(action))
            {
              switch (selectedIndex)
              {
              case 0:
                if (!isInvincible())
                {
                  // fallbackState 9 makes the purchase page return to this pause screen. The
                  // upgrade is offered only while the player is not invincible.
                  fallbackState = 9;
                  setScreen((int) upgradeSlot.targetScreen);
                }
                break;
              case 1:
                if (!bonusSlot.isPurchased())
                {
                  fallbackState = 9;
                  setScreen((int) bonusSlot.targetScreen);
                }
                break;
              default:
                break;
              }
            }
            else if (isSoftKeyRight(lastKey))
            {
              setScreen(pausedScreen);
              playMusic(currentMusic);
            }
          }
        }
        else
        {
          drawOutlinedString(graphics, "\u6e38\u620f\u6682\u505c\uff0c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3002", 120, 240, 17);
          drawSideButtons(graphics, 2, getImg(1), 320);
        }
      }
      else if (pausedScreen == 29)
      {
        drawOutlinedString(graphics, "\u662f\u5426\u9000\u51fa\u7cbe\u5f69\u89c6\u9891\uff1f", 120, 240, 17);
        drawSideButtons(graphics, 3, getImg(1), 320);
      }
      if (needsRepaint)
      {
        needsRepaint = false;
      }
      // Below this point, only the soft keys read from lastKey have any effect. Select is read
      // from action above.
      if (!isSoftKeyLeft(lastKey) && !isSoftKeyRight(lastKey))
      {
        break;
      }
      if (pausedScreen == 29)
      {
        if (isSoftKeyLeft(lastKey))
        {
          // Leaving the video pause stops the battle before returning to the main menu.
          battleRunning = false;
          showScreen(2, false);
          break;
        }
        if (isSoftKeyRight(lastKey))
        {
          setScreen(pausedScreen);
          playMusic(currentMusic);
          pauseOnly = false;
        }
        break;
      }
      if (pausedScreen == 3)
      {
        if (isSoftKeyRight(lastKey))
        {
          setScreen(pausedScreen);
          playMusic(currentMusic);
          pauseOnly = false;
        }
        break;
      }
      if (isSoftKeyRight(lastKey))
      {
        playMusic(currentMusic);
        setScreen(pausedScreen);
        pauseOnly = false;
      }
      break;
    case 10:
    {
      // in-game menu
      fillScreen(graphics, 0);
      graphics.setFont(font);
      // Four entries, with indices 0 to 3.
      moveCursor(action, 3);
      if (isSoftKeyRight(action))
      {
        resId = 3;
      }
      else if (isSelectKey(action))
      {
        switch (selectedIndex)
        {
        case 0:
          resId = 3;
          break;
        case 1:
          // resId is 10 here, so the settings screen returns to this menu.
          fallbackState = resId;
          showScreen(5, false);
          break;
        case 2:
          fallbackState = 10;
          showScreen(7, false);
          break;
        case 3:
          showScreen(2, false);
          battleRunning = false;
          break;
        default:
          break;
        }
        action = 0;
      }
      graphics.drawImage(getImg(21), 0, 0, 0);
      int itemWidth = getImageWidth(96);
      // Image 96 holds the four labels stacked vertically. Clipping to one quarter and shifting up
      // by itemHeight * i shows strip i. For example, a 120 px image gives 30 px strips, so item 2
      // is drawn 60 px higher.
      int itemHeight = getImageHeight(96) >> 2;
      for (int i = 0; i < 4; i++)
      {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(getImg(22), 78, 36 + i * 50, 0);
        graphics.setClip(81, 43 + i * 50, itemWidth, itemHeight);
        graphics.drawImage(getImg(96), 81, 43 + i * 50 - itemHeight * i, 0);
        if (i == selectedIndex)
        {
          graphics.setClip(81, 43 + i * 50, itemWidth, itemHeight);
          graphics.drawImage(getImg(97), 81, 43 + i * 50 - itemHeight * i, 0);
          graphics.setClip(0, 0, 240, 320);
          drawAnimatedSprite(graphics, getImg(26), 73, 36 + i * 50 - 5, 76);
        }
      }
      graphics.setClip(0, 0, 240, 320);
      drawSideButtons(graphics, 3, getImg(1), 320);
      break;
    }
    case 16:
      frameCount++;
      graphics.drawImage(sprites[0], 0, 0, 0);
      if (frameCount >= 6)
      {
        if (frameCount < 10)
        {
          graphics.drawImage(sprites[1], lineStart - 137, 0, 0);
        }
        else if (frameCount < 13)
        {
          graphics.drawImage(sprites[1], -5, 0, 0);
        }
        else if (frameCount < 18)
        {
          graphics.drawImage(sprites[1], -5, 0, 0);
          graphics.drawImage(sprites[2], 0, 320 - sprites[2].getHeight(), 0);
        }
        else if (frameCount < 20)
        {
          graphics.drawImage(sprites[1], -5, 0, 0);
          graphics.drawImage(sprites[3], 0, 320 - sprites[3].getHeight(), 0);
        }
        else if (frameCount < 25)
        {
          graphics.drawImage(sprites[4], 0, 0, 0);
        }
        else
        {
          graphics.drawImage(sprites[4], 0, 0, 0);
          graphics.setColor(16777215);
          graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 320 - lineHeight - 3, 17);
          // Input is accepted only from frame 25 onward, after the last image is on screen.
          if (action != 0)
          {
            showScreen(2, false);
          }
        }
      }
      break;
    case 18:
      graphics.setFont(font);
      fillScreen(graphics, 0);
      graphics.drawImage(getImg(43), 120, 160, 3);
      if (action != 0)
      {
        showScreen(2, false);
      }
      break;
    case 21:
      // loading screen
      if (currentScene.worker == null)
      {
        currentScene.startWorker();
      }
      drawTimerBar(graphics);
      if (!active)
      {
        setScreen(this.selectedIndex2);
        currentScene = null;
      }
      break;
    case 22:
      graphics.setFont(font);
      drawNameScreen(graphics);
      break;
    case 23:
    case 25:
      graphics.setFont(font);
      drawSelectScreen(graphics, 0);
      break;
    case 24:
      graphics.setFont(font);
      drawSelectScreen(graphics, 1);
      break;
    case 26:
    {
      // intro cut-scene
      graphics.setFont(font);
      // cgActor.timer is the cut-scene frame counter. speedX and offsetY are reused as the x and y
      // positions of the scrolling images.
      int frame = cgActor.timer++;
      switch (cgActor.stage)
      {
      case 0:
        fillScreen(graphics, 14088183);
        drawActor(graphics, cgActor, 120, 120, (cgActor.getFlags() & 1) != 0);
        graphics.drawImage(cgImages[0], 240 + cgActor.speedX, 140, 0);
        if (frame < 30)
        {
          // The panel slides 15 px per frame for 30 frames, moving from x 240 to x -210.
          cgActor.speedX -= 15;
        }
        if (cgActor.finished)
        {
          cgActor.stage = 1;
          cgActor.timer = 0;
          removeActors(-2);
          loadSpriteData(101);
          // A fresh 15-slot array is created, and only slots 2 to 14 are filled. Slots 0 and 1
          // stay null during stage 1.
          cgImages = new Image[15];
          for (int i = 2; i < 5; i++)
          {
            cgImages[i] = loadImage(new StringBuffer().append("cg_").append(i).append(".png").toString());
          }
          cgImages[5] = loadImage("fd_kyo.png");
          cgImages[6] = loadImage("fd_ryo.png");
          cgImages[7] = loadImage("fd_iori.png");
          cgImages[8] = loadImage("cg_14.png");
          cgImages[9] = loadImage("fd_leona.png");
          cgImages[10] = loadImage("cg_15.png");
          cgImages[11] = loadImage("cg_16.png");
          cgImages[12] = loadImage("cg_17.png");
          cgImages[13] = loadImage("cg_18.png");
          cgImages[14] = loadImage("cg_19.png");
          cgActor.speedX = 0;
          cgActor.offsetY = 40;
        }
        break;
      case 1:
        fillScreen(graphics, 14088183);
        graphics.drawImage(cgImages[10], 5, 180, 0);
        graphics.drawImage(cgImages[10], 32, 180, 0);
        graphics.drawImage(cgImages[10], 59, 180, 0);
        graphics.drawImage(cgImages[10], 171, 180, 0);
        graphics.drawImage(cgImages[10], 198, 180, 0);
        graphics.drawImage(cgImages[10], 225, 180, 0);
        if (frame < 28)
        {
          graphics.setColor(0);
          graphics.fillRect(0, 40, 240, 98);
        }
        // The portraits change every 4 frames through frame 31, while captions change every 8
        // frames.
        if (frame < 4)
        {
          graphics.drawImage(cgImages[2], 0, 36, 0);
          graphics.drawImage(cgImages[11], 120, 175, 17);
        }
        else if (frame < 8)
        {
          graphics.drawImage(cgImages[5], 0, 36, 0);
          graphics.drawImage(cgImages[11], 120, 175, 17);
        }
        else if (frame < 12)
        {
          graphics.drawImage(cgImages[3], 0, 36, 0);
          graphics.drawImage(cgImages[12], 120, 175, 17);
        }
        else if (frame < 16)
        {
          graphics.drawImage(cgImages[6], 0, 36, 0);
          graphics.drawImage(cgImages[12], 120, 175, 17);
        }
        else if (frame < 20)
        {
          graphics.drawImage(cgImages[4], 0, 36, 0);
          graphics.drawImage(cgImages[13], 120, 175, 17);
        }
        else if (frame < 24)
        {
          graphics.drawImage(cgImages[7], 0, 36, 0);
          graphics.drawImage(cgImages[13], 120, 175, 17);
        }
        else if (frame < 28)
        {
          graphics.drawImage(cgImages[8], 0, 36, 0);
          graphics.drawImage(cgImages[14], 120, 175, 17);
        }
        else if (frame < 32)
        {
          graphics.drawImage(cgImages[9], 0, 36, 0);
          graphics.drawImage(cgImages[14], 120, 175, 17);
        }
        // The strip is drawn twice, end to end, so no gap shows while it scrolls 25 px per frame
        // for 33 frames, 825 px in all.
        graphics.drawImage(cgStrip, cgActor.speedX, cgActor.offsetY, 0);
        graphics.drawImage(cgStrip, cgActor.speedX + cgStrip.getWidth(), cgActor.offsetY, 0);
        if (frame < 33)
        {
          cgActor.speedX -= 25;
          break;
        }
        cgActor.stage = 2;
        cgActor.speedX = 0;
        cgActor.timer = 0;
        cgImages = new Image[1];
        for (int i = 0; i < cgImages.length; i++)
        {
          cgImages[i] = loadImage(new StringBuffer().append("cg_").append(i).append(".png").toString());
        }
        addFighter(17, 0, 0, 0, 1, "CGDOWN");
        // addFighter creates a new actor, so cgActor is fetched again here and its stage must be
        // set on that new object.
        cgActor = getFighter(0);
        cgActor.stage = 2;
        break;
      case 2:
        fillScreen(graphics, 14088183);
        if (frame < 30)
        {
          cgActor.speedX -= 15;
        }
        drawActor(graphics, cgActor, 120, 140, (cgActor.getFlags() & 1) != 0);
        graphics.drawImage(cgImages[0], 240 + cgActor.speedX, 100, 0);
        if (cgActor.finished)
        {
          cgActor.stage = 3;
          cgActor.timer = 0;
          removeActors(-2);
          loadSpriteData(88);
          cgImages = new Image[15];
          for (int i = 0; i < 2; i++)
          {
            if (i != 1)
            {
              cgImages[0] = loadImage(new StringBuffer().append("cg_").append(0).append(".png").toString());
            }
          }
          cgImages[2] = loadImage("cg_5.png");
          cgImages[3] = loadImage("cg_6.png");
          cgImages[4] = loadImage("cg_7.png");
          cgImages[5] = loadImage("fd_kim.png");
          cgImages[6] = loadImage("fd_terry.png");
          cgImages[7] = loadImage("fd_athean.png");
          cgImages[8] = loadImage("cg_20.png");
          cgImages[9] = loadImage("fd_gis.png");
          cgImages[10] = loadImage("cg_15.png");
          cgImages[11] = loadImage("cg_21.png");
          cgImages[12] = loadImage("cg_22.png");
          cgImages[13] = loadImage("cg_23.png");
          cgImages[14] = loadImage("cg_24.png");
          cgActor.speedX = 0;
          cgActor.offsetY = 183;
        }
        break;
      case 3:
        fillScreen(graphics, 14088183);
        graphics.drawImage(cgImages[10], 5, 140, 0);
        graphics.drawImage(cgImages[10], 32, 140, 0);
        graphics.drawImage(cgImages[10], 59, 140, 0);
        graphics.drawImage(cgImages[10], 171, 140, 0);
        graphics.drawImage(cgImages[10], 198, 140, 0);
        graphics.drawImage(cgImages[10], 225, 140, 0);
        if (frame < 28)
        {
          graphics.setColor(0);
          graphics.fillRect(0, 183, 240, 98);
        }
        if (frame < 4)
        {
          graphics.drawImage(cgImages[2], 0, 179, 0);
          graphics.drawImage(cgImages[11], 120, 135, 17);
        }
        else if (frame < 8)
        {
          graphics.drawImage(cgImages[5], 0, 179, 0);
          graphics.drawImage(cgImages[11], 120, 135, 17);
        }
        else if (frame < 12)
        {
          graphics.drawImage(cgImages[3], 0, 179, 0);
          graphics.drawImage(cgImages[12], 120, 135, 17);
        }
        else if (frame < 16)
        {
          graphics.drawImage(cgImages[6], 0, 179, 0);
          graphics.drawImage(cgImages[12], 120, 135, 17);
        }
        else if (frame < 20)
        {
          graphics.drawImage(cgImages[4], 0, 179, 0);
          graphics.drawImage(cgImages[13], 120, 135, 17);
        }
        else if (frame < 24)
        {
          graphics.drawImage(cgImages[7], 0, 179, 0);
          graphics.drawImage(cgImages[13], 120, 135, 17);
        }
        else if (frame < 28)
        {
          graphics.drawImage(cgImages[8], 0, 179, 0);
          graphics.drawImage(cgImages[14], 120, 135, 17);
        }
        else if (frame < 32)
        {
          graphics.drawImage(cgImages[9], 0, 179, 0);
          graphics.drawImage(cgImages[14], 120, 135, 17);
        }
        graphics.drawImage(cgStrip, cgActor.speedX, cgActor.offsetY, 0);
        graphics.drawImage(cgStrip, cgActor.speedX + cgStrip.getWidth(), cgActor.offsetY, 0);
        if (frame < 33)
        {
          cgActor.speedX -= 25;
          break;
        }
        cgActor.stage = 4;
        cgActor.timer = 0;
        removeActors(-2);
        loadSpriteData(88);
        addFighter(18, 0, 0, 0, 1, "CGDOWN1");
        addFighter(19, 0, 0, 0, 1, "CGDOWN1");
        cgActor = getFighter(0);
        cgActor.stage = 4;
        cgPartner = getFighter(1);
        // The strip position is stored here ready for later stages. Stages 4 and 6 draw only the
        // two fighters at fixed points.
        cgActor.speedX = 120 - cgStrip.getWidth();
        cgActor.offsetY = 120;
        break;
      case 4:
        fillScreen(graphics, 14088183);
        drawActor(graphics, cgActor, 120, 80, (cgActor.getFlags() & 1) != 0);
        drawActor(graphics, cgPartner, 120, 240, (cgActor.getFlags() & 1) != 0);
        if (cgActor.finished)
        {
          cgActor.stage = 5;
          cgActor.timer = 0;
          cgImages = new Image[2];
          cgImages[0] = loadImage("cg_8.png");
          cgImages[1] = loadImage("cg_9.png");
        }
        break;
      case 5:
        fillScreen(graphics, 14088183);
        if (frame < 3)
        {
          graphics.drawImage(cgImages[0], 120, 160 - cgImages[0].getHeight() / 2, 17);
        }
        else if (frame < 6)
        {
          graphics.drawImage(cgImages[1], 120, 160 - cgImages[1].getHeight() / 2, 17);
        }
        // Stage 5 shows two frames of 3 ticks each, then reloads the sprite data and moves to
        // stage 6 with a new pair of actors.
        if (frame > 6)
        {
          removeActors(-2);
          loadSpriteData(37);
          addFighter(20, 0, 0, 0, 1, "CGDOWN1");
          addFighter(21, 0, 0, 0, 1, "CGDOWN1");
          cgActor = getFighter(0);
          cgActor.stage = 6;
          cgPartner = getFighter(1);
        }
        break;
      case 6:
        fillScreen(graphics, 14088183);
        drawActor(graphics, cgActor, 120, 80, (cgActor.getFlags() & 1) != 0);
        drawActor(graphics, cgPartner, 120, 240, (cgActor.getFlags() & 1) != 0);
        if (cgActor.finished)
        {
          cgActor.stage = 7;
          cgActor.timer = 0;
          cgImages = new Image[2];
          cgImages[0] = loadImage("cg_8.png");
          cgImages[1] = loadImage("cg_9.png");
        }
        break;
      case 7:
        fillScreen(graphics, 14088183);
        if (frame < 3)
        {
          graphics.drawImage(cgImages[0], 120, 160 - cgImages[0].getHeight() / 2, 17);
        }
        else if (frame < 6)
        {
          graphics.drawImage(cgImages[1], 120, 160 - cgImages[1].getHeight() / 2, 17);
        }
        if (frame > 6)
        {
          cgActor.stage = 8;
          cgActor.timer = 0;
          cgImages = null;
          cgImages = new Image[2];
          cgImages[0] = loadImage("cg_10.png");
          cgImages[1] = loadImage("cg_1.png");
          cgActor.speedX = 0;
          cgActor.offsetY = 160 - cgImages[0].getHeight() / 2 + 10;
        }
        break;
      case 8:
        fillScreen(graphics, 14088183);
        // The clip follows the panel's left edge as it slides 15 px left per frame. The fills that
        // follow repaint the area above, below and to the right, so only the panel band shows the
        // image behind it.
        graphics.setClip(cgActor.speedX, 160 - cgImages[1].getHeight() / 2, 480, cgImages[1].getHeight());
        graphics.drawImage(cgImages[0], 120, cgActor.offsetY, 17);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(14088183);
        graphics.fillRect(0, 0, 240, 160 - cgImages[1].getHeight() / 2);
        graphics.fillRect(0, 160 + cgImages[1].getHeight() / 2, 240, 160);
        graphics.fillRect(cgActor.speedX + cgImages[1].getWidth(), 160 - cgImages[1].getHeight() / 2, 240, cgImages[1].getHeight());
        graphics.drawImage(cgImages[1], cgActor.speedX, 160 - cgImages[1].getHeight() / 2, 0);
        if (frame < 32)
        {
          cgActor.offsetY--;
        }
        if (frame < 32)
        {
          cgActor.speedX -= 15;
          break;
        }
        cgActor.stage = 9;
        cgActor.timer = 0;
        cgImages = null;
        cgImages = new Image[3];
        cgImages[0] = loadImage("cg_11.png");
        cgImages[1] = loadImage("cg_12.png");
        cgImages[2] = loadImage("cg_13.png");
        cgActor.speedX = 0;
        // offsetY holds the x position of the second image here. It starts at the width of the
        // first image, so the two butt together.
        cgActor.offsetY = cgImages[0].getWidth();
        break;
      case 9:
        fillScreen(graphics, 14088183);
        if (frame < 3)
        {
          graphics.drawImage(cgImages[0], cgActor.speedX, 160 - cgImages[0].getHeight() / 2, 0);
          graphics.drawImage(cgImages[1], cgActor.offsetY, 160 - cgImages[0].getHeight() / 2, 0);
          break;
        }
        if (frame < 6)
        {
          graphics.drawImage(cgImages[0], cgActor.speedX + 3, 160 - cgImages[0].getHeight() / 2, 0);
          graphics.drawImage(cgImages[1], cgActor.offsetY - 3, 160 - cgImages[0].getHeight() / 2, 0);
          graphics.setColor(0);
          // The two images move 3 px toward each other every 3 frames, while the black bars grow
          // from 96 to 116 px. That narrows the visible band from 128 to 88 px.
          graphics.fillRect(0, 0, 240, 96);
          graphics.fillRect(0, 224, 240, 96);
          break;
        }
        if (frame < 9)
        {
          graphics.drawImage(cgImages[0], cgActor.speedX + 6, 160 - cgImages[0].getHeight() / 2, 0);
          graphics.drawImage(cgImages[1], cgActor.offsetY - 6, 160 - cgImages[0].getHeight() / 2, 0);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 106);
          graphics.fillRect(0, 214, 240, 106);
          break;
        }
        if (frame < 12)
        {
          graphics.drawImage(cgImages[0], cgActor.speedX + 9, 160 - cgImages[0].getHeight() / 2, 0);
          graphics.drawImage(cgImages[1], cgActor.offsetY - 9, 160 - cgImages[0].getHeight() / 2, 0);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 116);
          graphics.fillRect(0, 204, 240, 116);
          break;
        }
        if (frame < 30)
        {
          graphics.drawImage(cgImages[0], cgActor.speedX + 9, 160 - cgImages[0].getHeight() / 2, 0);
          graphics.drawImage(cgImages[2], cgActor.offsetY - 9, 160 - cgImages[2].getHeight() / 2, 0);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 116);
          graphics.fillRect(0, 204, 240, 116);
          break;
        }
        // After frame 30, the scene ends on the main menu, and the cut-scene images are released.
        showScreen(2, false);
        cgStrip = null;
        cgImages = null;
        break;
      default:
        break;
      }
      break;
    }
    case 28:
      graphics.setFont(font);
      graphics.drawImage(getImg(120), 0, 0, 0);
      drawDialog(graphics);
      drawSideButtons(graphics, 3, getImg(1), 320);
      if (isSelectKey(action) || action == 6)
      {
        characterList = null;
        dialogVisible = false;
        showScreen(27, false);
      }
      else if (action == 7)
      {
        characterList = null;
        dialogVisible = false;
        showScreen(22, false);
      }
      break;
    case 30:
    {
      // challenge briefing
      graphics.setFont(font);
      graphics.drawImage(cgImages[0], 0, 0, 0);
      graphics.setColor(-1);
      String[] challengeNames = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
          "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
      // challengeIndex indexes the five names directly here, so it must be 0 to 4 on this screen.
      graphics.drawString(new StringBuffer().append("\u6311\u6218").append(challengeIndex + 1).append("\uff1a")
          .append(challengeNames[challengeIndex]).toString(), 120, 10, 17);
      for (int i = 0; i < charNames.length; i++)
      {
        graphics.drawString(charNames[i], 2, 40 + i * lineHeight, 0);
      }
      drawSideButtons(graphics, 3, getImg(1), 320);
      if (isSelectKey(action) || action == 6)
      {
        battleType = 2;
        showScreen(3, false);
      }
      else if (action == 7)
      {
        showScreen(22, false);
      }
      break;
    }
    case 31:
      graphics.setFont(font);
      drawChallengeList(graphics);
      break;
    case 32:
    {
      // challenge failed
      graphics.setFont(font);
      graphics.drawImage(cgImages[0], 0, 0, 0);
      graphics.setColor(-1);
      String[] challengeNames = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
          "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
      graphics.drawString(new StringBuffer().append("\u6311\u6218").append(challengeNames[challengeIndex]).append("\u5931\u8d25")
          .toString(), 120, 10, 17);
      drawSideButtons(graphics, 3, getImg(1), 320);
      if (isSelectKey(action) || action == 6)
      {
        showScreen(2, false);
      }
      else if (action == 7)
      {
        showScreen(2, false);
      }
      break;
    }
    case 33:
    {
      // challenge won
      graphics.setFont(font);
      graphics.drawImage(cgImages[0], 0, 0, 0);
      graphics.setColor(-1);
      String[] challengeNames = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
          "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
      if (challengeIndex >= 5)
      {
        graphics.drawString("\u606d\u559c\u6240\u6709\u6311\u6218\u5b8c\u6210", 120, 10, 17);
      }
      else
      {
        // The won challenge is read at challengeIndex - 1, so the index has already moved past it
        // here. Values 1 to 4 name a challenge, and 5 or more shows the all-complete line.
        graphics.drawString(new StringBuffer().append("\u6311\u6218").append(challengeNames[challengeIndex - 1])
            .append("\u6210\u529f").toString(), 120, 10, 17);
      }
      drawSideButtons(graphics, 3, getImg(1), 320);
      if (isSelectKey(action) || action == 6)
      {
        if (challengeIndex >= 5)
        {
          showScreen(2, false);
        }
        else
        {
          showScreen(30, false);
        }
      }
      else if (action == 7)
      {
        showScreen(2, false);
      }
      break;
    }
    case 34:
    {
      graphics.setFont(font);
      graphics.drawImage(sprites[0], 0, 0, 0);
      graphics.drawImage(sprites[5], 5, 5, 0);
      SpriteNode intro = getFighter(0);
      if (!intro.hidden)
      {
        drawActor(graphics, intro, 121, 105, (intro.getFlags() & 1) != 0);
      }
      handleState(intro);
      if (!intro.hidden)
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
        if (i == selectedIndex)
        {
          graphics.setClip(buttonX[i] + 3, buttonY[i] + 7, width, buttonHeight);
          graphics.drawImage(sprites[3], buttonX[i] + 3, buttonY[i] + 7 - i * buttonHeight, 0);
          graphics.setClip(0, 0, 240, 320);
          drawAnimatedSprite(graphics, sprites[4], buttonX[i] - 5, buttonY[i] - 5, 76);
        }
      }
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      // The tip is split after its ninth character into two lines. Entries 6 to 8 of tipTexts must
      // be at least 9 characters long, or substring throws.
      drawOutlinedString(graphics, tipTexts[selectedIndex + 6].substring(0, 9), 120, 220, 17);
      drawOutlinedString(graphics, tipTexts[selectedIndex + 6].substring(9, tipTexts[selectedIndex + 6].length()), 120, 220 + 1 * (lineHeight + 2), 17);
      drawSideButtons(graphics, 3, getImg(1), 320);
      moveCursor(action, 2);
      if (isSelectKey(action))
      {
        intro.hidden = false;
        setFrame(intro, 1, intro.getFlags(), true);
      }
      else if (isSoftKeyRight(action))
      {
        intro.hidden = false;
        setFrame(intro, 1, intro.getFlags(), true);
        intro.stage = 100;
      }
      break;
    }
    case 36:
      graphics.setFont(font);
      graphics.drawImage(getImg(21), 0, 0, 0);
      drawPurchasePage(graphics, 0, 320, loadSlot.labels, loadSlot.count, loadSlot.maxCount);
      if (phase == 10)
      {
        phase = 11;
        if (loadSlot.count < loadSlot.maxCount)
        {
          previousScene = resId;
          resId = 41;
          phase = 0;
        }
      }
      if (action == 6)
      {
        if (phase == 0)
        {
          phase = 1;
        }
      }
      else if (action == 7)
      {
        showScreen(22, false);
        phase = 0;
      }
      break;
    case 37:
      graphics.setFont(font);
      graphics.drawImage(getImg(21), 0, 0, 0);
      drawPurchasePage(graphics, 0, 320, clearSlot.labels, clearSlot.count, clearSlot.maxCount);
      drawMessage(graphics);
      if (phase == 10)
      {
        phase = 11;
        if (abortRequested)
        {
          return;
        }
        if (clearSlot.count < clearSlot.maxCount)
        {
          phase = 0;
          previousScene = resId;
          resId = 41;
        }
      }
      if (action == 6)
      {
        if (phase == 0)
        {
          phase = 1;
        }
      }
      else if (action == 7)
      {
        showScreen(fallbackState, false);
        phase = 0;
      }
      break;
    case 41:
      // purchase failed
      needsRepaint = false;
      fillScreen(graphics, 0);
      graphics.setFont(font);
      graphics.setColor(-1);
      graphics.drawString("\u64cd\u4f5c\u5931\u8d25\u3002", 120, 160, 17);
      // Anchor 36 is BOTTOM | LEFT, so the label sits in the bottom left corner at y 320.
      graphics.drawString("\u786e\u5b9a", 0, 320, 36);
      if (!isSelectKey(action) && action != 6)
      {
        break;
      }
      // previousScene selects where to return. Screens 38 and 39 resume the battle directly
      // through resId 3, without showScreen.
      switch (previousScene)
      {
      case 35:
        if (gameMode == 1)
        {
          gameMode = 2;
          saveGame();
        }
        showScreen(2, false);
        break;
      case 36:
        showScreen(22, false);
        break;
      case 37:
        showScreen(fallbackState, false);
        break;
      case 38:
        resId = 3;
        break;
      case 39:
        resId = 3;
        break;
      default:
        break;
      }
      break;
    case 42:
      // purchase succeeded
      needsRepaint = false;
      fillScreen(graphics, 0);
      graphics.setFont(font);
      graphics.setColor(-1);
      graphics.drawString("\u64cd\u4f5c\u6210\u529f\uff01", 120, 160, 17);
      graphics.drawString("\u5df2\u4fdd\u5b58\u6570\u636e\u3002", 120, 160 + lineHeight + 2, 17);
      graphics.drawString("\u786e\u5b9a", 0, 320, 36);
      if (!isSelectKey(action) && action != 6)
      {
        break;
      }
      switch (previousScene)
      {
      case 35:
        // gameMode 2 goes straight back to the battle, while gameMode 1 first moves to 2, saves
        // and returns to the main menu.
        if (gameMode == 2)
        {
          resId = 3;
          break;
        }
        if (gameMode == 1)
        {
          gameMode = 2;
          saveGame();
          showScreen(2, false);
        }
        break;
      case 36:
        showScreen(25, false);
        break;
      case 37:
        showScreen(fallbackState, false);
        // A successful clear unlocks all six fighters and saves before returning.
        unlockedFighter2 = true;
        unlockedFighter1 = true;
        unlockedFighter3 = true;
        unlockedFighter4 = true;
        unlockedFighter5 = true;
        unlockedFighter6 = true;
        saveGame();
        showScreen(fallbackState, false);
        break;
      case 38:
        invincibleFlag = 1;
        // The upgrade sets the invincible flag and a cooldown of 50, then resets the slot so it
        // can be bought again.
        attackCooldown = 50;
        upgradeSlot.reset();
        resId = 3;
        break;
      case 39:
        // The bonus fills rage to level 3 with 99 points and is saved.
        this.activeUnit.rageLevel = 3;
        this.activeUnit.ragePoints = 99;
        rageUnlocked = true;
        saveGame();
        resId = 3;
        break;
      default:
        break;
      }
      break;
    case 43:
      // exit screen
      graphics.setFont(font);
      fillScreen(graphics, 0);
      graphics.setColor(16777215);
      for (int i = 0; i < characterNames.length; i++)
      {
        graphics.drawString(characterNames[i], 120, 160 - lineHeight + i * lineHeight, 17);
      }
      if (!isSelectKey(action) && action != 6)
      {
        if (action == 7)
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
      drawSideButtons(graphics, 3, getImg(1), 320);
      break;
    default:
      break;
    }
    // Clearing action here makes each key press count in exactly one frame. The early returns in
    // the purchase pages and in screen 34 skip this line, so the same action is seen again on the
    // next frame.
    action = 0;
  }
}
