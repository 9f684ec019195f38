import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private byte subState;
   private static int overlayAlpha = 117;
   private static int overlayRed = 24;
   private static int overlayGreen = 24;
   private static int overlayBlue = 100;
   // the four components above packed into one int, highest byte first
   private static int overlayColor = (overlayAlpha << 24) + (overlayRed << 16) + (overlayGreen << 8) + overlayBlue;
   private boolean initialized;
   private byte menuIndex;
   private String titleText;
   private String infoText;
   private String hintText;
   private boolean titleShown;
   private boolean infoShown;
   private int textX;
   private int textY;
   private int textWidth;
   private int frameCount = 0;
   private Layer upperLayer;
   private Layer lowerLayer;
   private boolean fireHeld;
   private boolean menuVisible;
   private String charName;
   private byte bg1Index;
   private static byte stageIndex;
   private boolean dirty;
   private static int mode;
   public String displayToast = null;
   private SpriteNode player2;
   public int resultCode;
   public boolean active;
   public boolean finished;
   public int selectedItem = -1;
   private DownloadTask download;
   public static int cameraX;
   private static int cameraY2;
   private static int mapPixelWidth;
   private int cursorY;
   private int cursorLimit;
   private SpriteNode focusFighter;
   private boolean busy;
   private int halfWidth = 120;
   private static int cameraOffsetY;
   private boolean audioReady;
   private ObjectList actors = new ObjectList();
   private static byte[] characterOrder;
   private Image[] sprites;
   private byte sequencePos;
   private int animTick;
   private short animFrame3;
   private byte bobDir;
   private short bobOffset;
   private ObjectList effectBox;
   public static int scriptMode;
   private static int branchIndex;
   private static ObjectList currentScript;
   private static Hashtable imageCache;
   private static ObjectList fontBox;
   private int pauseTicks;
   private boolean isPaused;
   private boolean fastForward;
   private ObjectList drawBox;
   private int bonusPoints;
   private int animTick2;
   private int kValue;
   private int iValue;
   private int lineSpacing;
   private String lastMessage;
   private static String[] charIdNames;
   private boolean forceRedraw;
   private int gridSize;

   private void drawScene(Graphics graphics) {
      switch(this.bg1Index) {
      case 0:
         graphics.drawImage(this.sprites[0], 0, 0 - cameraY2, 0);
         // (0 - cameraX) >> 1 scrolls this layer at half camera speed. The shift rounds toward
         // negative infinity, so cameraX 3 gives -2.
         graphics.drawImage(this.sprites[1], 0 - cameraX >> 1, 31 - cameraY2, 0);
         graphics.drawImage(this.sprites[2], 0 - cameraX, 107 - cameraY2, 0);
         // These sprites are drawn only when animTick2 is a multiple of 3, which makes them blink.
         if(this.animTick2 % 3 == 0) {
            graphics.drawImage(this.sprites[3], 109 - cameraX, 178 - cameraY2, 0);
            graphics.drawImage(this.sprites[4], 120 - cameraX, 199 - cameraY2, 0);
            graphics.drawImage(this.sprites[4], 121 - cameraX, 220 - cameraY2, 0);
            return;
         }
         break;
      case 1:
         graphics.drawImage(this.sprites[1], 0 - cameraX / 10, 0 - cameraY2, 0);
         // This layer ignores cameraY2 and stays at y 93.
         graphics.drawImage(this.sprites[2], 0 - cameraX >> 1, 93, 0);
         graphics.drawImage(this.sprites[0], 0 - cameraX, 117 - cameraY2, 0);
         ++this.animFrame3;
         // A 20-step cycle: steps 1-4 sprite 3, 5-9 sprite 4, 10-14 nothing, 15-19 sprite 4. At 20
         // it resets and draws nothing that frame.
         if(this.animFrame3 < 5) {
            graphics.drawImage(this.sprites[3], 284 - cameraX, 154 - cameraY2, 0);
         } else if(this.animFrame3 < 10) {
            graphics.drawImage(this.sprites[4], 284 - cameraX, 154 - cameraY2, 0);
         } else if(this.animFrame3 >= 15) {
            if(this.animFrame3 < 20) {
               graphics.drawImage(this.sprites[4], 284 - cameraX, 154 - cameraY2, 0);
            } else {
               this.animFrame3 = 0;
            }
         }

         // animTick only counts down here, wrapping to 240 once it passes -(mapPixelWidth + 240).
         if(this.animTick < -(mapPixelWidth + 240)) {
            this.animTick = 240;
         }

         --this.animTick;
         return;
      case 2:
         graphics.drawImage(this.sprites[0], 0, 0 - cameraY2, 0);
         graphics.drawImage(this.sprites[1], 0 - cameraX, 0 - cameraY2, 0);
         if(this.animTick2 % 3 == 0) {
            graphics.drawImage(this.sprites[2], 267 - cameraX, 158 - cameraY2, 0);
            return;
         }
         break;
      case 3:
         if(this.animTick2 % 3 == 0) {
            // bobOffset ping-pongs between 0 and 4, one step every third animTick2.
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
         graphics.drawImage(this.sprites[1], 58 - (cameraX >> 2), 99 - cameraY2 + (this.bobOffset >> 1), 0);
         ++this.animTick;
         // Steps 1-9 sprite 2, 10-14 sprite 3, 15-19 sprite 4. Step 20 shows sprite 2 again and
         // restarts at 1.
         if(this.animTick < 10) {
            graphics.drawImage(this.sprites[2], 60, 30 - cameraY2, 0);
         } else if(this.animTick < 15) {
            graphics.drawImage(this.sprites[3], 60, 30 - cameraY2, 0);
         } else if(this.animTick < 20) {
            graphics.drawImage(this.sprites[4], 60, 30 - cameraY2, 0);
         } else {
            graphics.drawImage(this.sprites[2], 60, 30 - cameraY2, 0);
            this.animTick = 1;
         }

         ++this.animFrame3;
         if(this.animFrame3 < 5) {
            graphics.drawImage(this.sprites[5], 0 - cameraX, 182 - cameraY2, 0);
         } else if(this.animFrame3 < 10) {
            graphics.drawImage(this.sprites[6], 0 - cameraX, 182 - cameraY2, 0);
         } else if(this.animFrame3 < 15) {
            graphics.drawImage(this.sprites[7], 0 - cameraX, 182 - cameraY2, 0);
         } else {
            graphics.drawImage(this.sprites[6], 0 - cameraX, 182 - cameraY2, 0);
            this.animFrame3 = 1;
         }
         break;
      case 4:
         graphics.drawImage(this.sprites[0], 0, 0 - cameraY2, 0);
         graphics.drawImage(this.sprites[1], 0 - cameraX, 0 - cameraY2, 0);
         return;
      case 5:
         // Two copies 233 px apart scroll up one pixel per frame and wrap at 233, tiling the
         // height with no gap.
         graphics.drawImage(this.sprites[0], 0, 0 - cameraY2 - this.bobOffset, 0);
         graphics.drawImage(this.sprites[0], 0, 233 - cameraY2 - this.bobOffset, 0);
         ++this.bobOffset;
         if(this.bobOffset > 233) {
            this.bobOffset = 0;
         }

         // Four copies 122 px apart scroll up 2 px per frame. The offset wraps after 244, two
         // copies' height, so the pattern repeats.
         graphics.drawImage(this.sprites[1], 80 - cameraX, 0 - cameraY2 - this.animFrame3, 0);
         graphics.drawImage(this.sprites[1], 80 - cameraX, 122 - cameraY2 - this.animFrame3, 0);
         graphics.drawImage(this.sprites[1], 80 - cameraX, 244 - cameraY2 - this.animFrame3, 0);
         graphics.drawImage(this.sprites[1], 80 - cameraX, 366 - cameraY2 - this.animFrame3, 0);
         this.animFrame3 += 2;
         if(this.animFrame3 > 244) {
            this.animFrame3 = 0;
         }

         graphics.drawImage(this.sprites[2], 0 - cameraX, 0 - cameraY2, 0);
         ++this.animTick;
         if(this.animTick < 2) {
            graphics.drawImage(this.sprites[3], 223 - cameraX, 180 - cameraY2, 0);
         } else if(this.animTick < 4) {
            graphics.drawImage(this.sprites[4], 223 - cameraX, 180 - cameraY2, 0);
         } else if(this.animTick < 6) {
            graphics.drawImage(this.sprites[5], 223 - cameraX, 180 - cameraY2, 0);
         } else {
            graphics.drawImage(this.sprites[3], 223 - cameraX, 180 - cameraY2, 0);
            this.animTick = 0;
         }
         break;
      case 6:
         graphics.drawImage(this.sprites[0], 0, 0 - cameraY2, 0);
         graphics.drawImage(this.sprites[1], 0 - cameraX >> 1, 51 - cameraY2, 0);
         graphics.drawImage(this.sprites[2], 0 - cameraX, 91 - cameraY2, 0);
         return;
      case 7:
         graphics.drawImage(this.sprites[0], 0 - cameraX >> 2, 0 - cameraY2, 0);
         graphics.drawImage(this.sprites[1], 0 - cameraX, 124 - cameraY2, 0);
      }

   }

   private void drawScreen(Graphics graphics) {
      // Modes 3, 29, 35, 38 and 39 draw the background scene; 27 and 31 draw only sprite 0 at the
      // origin; any other mode draws nothing.
      if(mode == 3) {
         this.drawScene(graphics);
         return;
      }

      if(mode == 29) {
         this.drawScene(graphics);
         return;
      }

      if(mode != 27 && mode != 31) {
         if(mode == 35 || mode == 38 || mode == 39) {
            this.drawScene(graphics);
         }
         return;
      }

      graphics.drawImage(this.sprites[0], 0, 0, 0);
   }

   public final void setGameState(int state) {
      if(state == 4) {
         // Each waiting command pushes one token. resumeAfterWait removes these tokens and
         // restarts the script.
         this.effectBox.add(new Integer(state));
      }

      scriptMode = state;
   }

   private void resumeAfterWait() {
      // Walks backwards so removeAt does not shift entries that are still to be visited. Every
      // wait token is removed at once, not just one.
      for(int i = this.effectBox.size() - 1; i >= 0; --i) {
         if(((Integer)this.effectBox.get(i)).intValue() == 4) {
            this.effectBox.removeAt(i);
         }
      }

      // Scripts run again (mode 3) only when no other entry is left in effectBox.
      if(this.effectBox.isEmpty()) {
         scriptMode = 3;
      }

   }

   public final String loadScriptText(String resourceName) {
      scriptMode = 5;
      // Old scripts are dropped and gc requested before reading the new text, so both script sets
      // are not held at once. Mode 5 stops stepScript until a script is called.
      currentScript.clear();
      imageCache.clear();
      System.gc();
      branchIndex = 0;
      String text = this.readTextResource(resourceName).toString();
      int lineStart = 0;
      String sectionName = null;
      String firstSection = null;
      ObjectList commands = new ObjectList();

      for(int pos = 0; pos < text.length(); ++pos) {
         if(text.charAt(pos) == ']') {
            String header = text.substring(lineStart, pos + 1).trim();
            sectionName = new String(header);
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

            imageCache.put(sectionName, commands.copy());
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
         if(branchIndex > 0) {
            branchIndex = 0;
         }

         currentScript.clear();
         this.effectBox.clear();
         // Runs a copy, so the list cached in imageCache is never changed. Clearing effectBox
         // drops pending waits, so resumeAfterWait below always restarts stepping.
         currentScript = script.copy();
         this.resumeAfterWait();
         (new StringBuffer()).append("call[").append(name).append("]").toString();
      } catch (Exception e) {
         // On any failure the running script is emptied and stepping restarts from 0.
         currentScript.clear();
         branchIndex = 0;
      }

   }

   private static ObjectList findScript(String name) {
      try {
         return (ObjectList)imageCache.get((new StringBuffer()).append("[").append(name).append("]").toString());
      } catch (Exception e) {
         return null;
      }
   }

   public final void stepScript() {
      if(scriptMode == 3) {
         // One command per call, and only while mode is 3. Past the end, mode 5 stops stepping.
         if(branchIndex < currentScript.size()) {
            this.executeCommand((ObjectList)currentScript.get(branchIndex));
            ++branchIndex;
            return;
         }

         scriptMode = 5;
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
            this.displayToast = null;
            this.download = new DownloadTask(this, taskName, taskFlag);
            break;
         }
         case 2:
            mode = 3;
            this.active = false;
            break;
         case 3:
            // Set to -1 so that the increment in stepScript after this command lands on 0, the
            // first command of the called script.
            branchIndex = -1;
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
               fontBox.removeAt(slot);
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
            scriptMode = 5;
            // Moving to the end makes the next stepScript call find no command and stop.
            branchIndex = currentScript.size();
            break;
         case 12:
            this.runConditional(command.getString(1));
            break;
         case 14:
            this.setGameState(4);
            this.pauseTicks = command.getInt(1);
            this.isPaused = true;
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
            trigger[4] = String.valueOf(this.bonusPoints);
            ++this.bonusPoints;
            (new StringBuffer()).append("add Trigger=").append(trigger[0]).toString();
            this.drawBox.add((Object)trigger);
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
            this.addFighter(command.getInt(1), command.getInt(2), command.getInt(3), parseFlagCode(command.getString(4)), command.getInt(5), command.getString(6));
            break;
         case 22:
            this.removeFighter(this.indexOfName(command.getString(1)));
            break;
         case 23:
         case 24: {
            this.setGameState(4);
            SpriteNode fighter = this.getFighter(this.indexOfName(command.getString(1)));
            int[] center = this.cellCenter(command.getInt(2), command.getInt(3));
            fighter.width = center[0];
            fighter.height = center[1];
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
            this.setPosition(this.getFighter(index), x, y);
            break;
         }
         case 26:
            this.getFighter(this.indexOfName(command.getString(1))).setFlags(parseFlagCode(command.getString(2)));
            break;
         case 27: {
            int index = this.indexOfName(command.getString(1));
            String repeatText = command.getString(2);
            String frameText = command.getString(3);
            String delayText = command.getString(4);
            String nameText = command.getString(5);
            SpriteNode fighter = this.getFighter(index);
            // "cur" keeps the current value, "max" takes the fighter's maximum
            fighter.repeatCount = repeatText.toLowerCase().compareTo("cur") == 0 ? fighter.repeatCount : parseIntSafe(repeatText);
            if(frameText.toLowerCase().compareTo("max") == 0) {
               fighter.frameIndex = fighter.speedNum;
            } else {
               fighter.frameIndex = frameText.toLowerCase().compareTo("cur") == 0 ? fighter.frameIndex : parseIntSafe(frameText);
            }
            (new StringBuffer()).append("spt.hp ").append(fighter.frameIndex).toString();
            if(delayText.toLowerCase().compareTo("max") == 0) {
               fighter.frameDelay = fighter.speedDen;
            } else {
               fighter.frameDelay = delayText.toLowerCase().compareTo("cur") == 0 ? fighter.frameDelay : parseIntSafe(delayText);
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
            short state = (short)command.getInt(2);
            this.changeSpriteState(fighter, null, state);
            String frameText;
            if((frameText = command.getString(3)) != "") {
               this.setFrame(fighter, parseIntSafe(frameText), fighter.getFlags(), true);
            }
            break;
         }
         case 35:
            this.busy = true;
            this.setGameState(4);
            this.setScrollTarget(command.getInt(1), command.getInt(2), command.getInt(3), command.getInt(4), command.getBoolean(5));
            break;
         case 36: {
            this.setGameState(4);
            this.busy = true;
            int index = this.indexOfName(command.getString(1));
            boolean jumpNow = command.getBoolean(2);
            this.focusFighter = this.getFighter(index);
            if(jumpNow) {
               cameraX = this.focusFighter.displayOffset - this.halfWidth;
               cameraY2 = this.focusFighter.clipX - cameraOffsetY;
               this.cursorY = 4;
               this.cursorLimit = 4;
               // The forced camera update runs with audioReady off; the previous value is restored
               // afterwards.
               boolean savedAudio = this.audioReady;
               this.audioReady = false;
               this.forceRedraw = true;
               this.updateCamera();
               this.audioReady = savedAudio;
            }

            cameraX = 80;
            if(cameraY2 < 0) {
               cameraY2 = 0;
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
               this.lineSpacing = duration;
               (new StringBuffer()).append("message:").append(this.lastMessage).toString();
               // A duration of 0 falls back to 40. The text "null" clears the message instead.
               if(this.lineSpacing == 0) {
                  this.lineSpacing = 40;
               }
            }
            break;
         }
         case 38:
            this.setGameState(4);
            this.setDialogText(command.getString(1), command.getString(2));
            break;
         case 39:
            this.setGameState(4);
            this.startFade(command.getInt(1));
            break;
         case 40:
            this.setGameState(4);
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
               this.setGameState(4);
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

            // Starts at 1, so actor 0 is never hit, and at most gridSize fighters are hit.
            for(int i = 1; i < this.actors.size(); ++i) {
               SpriteNode fighter;
               if(isValidSlotIndex((fighter = this.getFighter(i)).pendingCount) && hits < this.gridSize) {
                  fighter.frameIndex = -1;
                  this.applyHitDamage(fighter, null);
                  ++hits;
               }
            }
            break;
         }
         case 50:
            this.fastForward = command.getInt(1) == 1;
            break;
         case 51: {
            SpriteNode fighter = this.getFighter(this.indexOfName(command.getString(1)));
            fighter.frameIndex = fighter.speedNum;
            break;
         }
         case 52:
            this.resetRound();
            break;
         case 53:
            this.dirty = command.getBoolean(1);
            break;
         case 54:
            this.kValue = variableValue("k");
            this.iValue = variableValue("i");
            this.fireHeld = false;
            // fireHeld is set when either player2 or its next node has frameIndex equal to
            // speedNum.
            if(this.player2.frameIndex == this.player2.speedNum || this.player2.nextNode.frameIndex == this.player2.nextNode.speedNum) {
               this.fireHeld = true;
            }

            this.dirty = true;
            this.disableAi(-2);
            break;
         case 55:
            this.setCharacters(command.getString(1), command.getString(2));
            break;
         case 56:
            this.applyUnlock(command.getInt(1));
            break;
         case 57:
            ++this.sequencePos;
            // sequencePos runs 1..6 through characterOrder, so that array needs at least 7
            // entries. After the sixth, the sequence ends on screen 2.
            if(this.sequencePos > 6) {
               if(getStageCode() == -1) {
                  this.showScreen(2, false);
                  return;
               }
               this.applyUnlock(getStageCode());
               this.showScreen(2, false);
               return;
            }
            this.setCharacters(this.charName, charIdNames[characterOrder[this.sequencePos]]);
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
         int pos = branchIndex + 1;
         while(variableValue(varName) < limit) {
            ObjectList command;
            int code = (command = (ObjectList)currentScript.get(pos)).getInt(0);
            this.executeCommand(command);
            if(code == 13) {
               pos = branchIndex;
               continue;
            }

            ++pos;
         }

         // Set one short so that the increment in stepScript resumes at pos. When the comparison
         // is false, nothing is skipped and stepScript runs the body commands once in order.
         branchIndex = pos - 1;
      }

   }

   private void updateWait() {
      // Post-decrement means a count of N resumes on call N+1. With pauseTicks 2, the calls see 2,
      // 1 and 0, and the third call resumes.
      if(this.isPaused && this.pauseTicks-- <= 0) {
         this.resumeAfterWait();
         this.isPaused = false;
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
}
