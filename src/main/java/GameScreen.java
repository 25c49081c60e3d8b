/*
 * Runs the game's single full-screen canvas, choosing each frame between the play field and the
 * menu screens. When overlayMode is 0, paint runs GameWorld's update and draw passes and
 * keyPressed turns keys into the static flags that GameWorld reads. Any other overlayMode routes
 * both painting and keys through screenState: drawFrame picks the screen to draw and keyPressed
 * picks the handler. The game starts on the about screen (12); the splash screen (13) loads the
 * remaining images and leads to the main menu (4), then to the story page (5) and play, with the
 * pause (1), stats (11) and result (2) screens in between. Most screen changes lower slidePos, and
 * menus neither draw nor take keys until it is back above centerX - 5. Settings, high scores per
 * difficulty, the level reached and the player's stats and inventory are kept in numbered
 * SaveStore records.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas {
   /**
    * One-based menu cursor. It runs 1..3 on the pause menu and 1..7 on the main menu, wraps at
    * both ends, and is set back to 1 whenever the pause or main menu is entered.
    */
   public int menuIndex = 1;
   public byte slideFlag;
   /**
    * Byte position that screen changes lower by 5, 15, 25 or 120. The cast in each of those
    * assignments wraps any result outside -128..127.
    */
   public byte slidePos;
   public byte scrollDir;
   public int loadingStep = 0;
   /**
    * Sound setting, 0 or 1. Both menus toggle it, and it reaches record 10 only when saveSettings
    * runs.
    */
   public static int soundOn = 0;
   public static int saveVersion = 1;
   /**
    * Difficulty 1..3. It picks the high-score record (1, 2 or 3) in saveProgress and is stored in
    * record 11.
    */
   public static int difficulty = 1;
   public static int tickCount;
   /**
    * Set to 1 only by the main menu's continue entry. The story page then restores the saved
    * player with loadGame after startLevel, and clears the flag again.
    */
   public int continueFlag = 0;
   public String infoText;
   public int scrollOffset = 0;
   /**
    * 0 while the rising intro text is still shown over the play field. drawIntroText sets it to 1
    * after 16 frames.
    */
   public int introDone = 0;
   public int screenWidth;
   public int screenHeight;
   public int centerX;
   public int centerY;
   /**
    * Time of the last accepted menu action. Several handlers ignore keys until 2000 ms have passed
    * since it. Because it starts at construction time, the first screen also ignores keys for the
    * first 2000 ms.
    */
   public long lastActionTime = System.currentTimeMillis();
   public int pendingCount = 0;
   /**
    * Help page shown, kept between 1 and pageCount by the left and right key handlers.
    */
   public int pageIndex = 1;
   public int pageCount = 2;
   /**
    * Replaced by the real font height in the constructor. Every text layout steps its rows by this
    * value.
    */
   private int lineHeight = 12;
   /**
    * 0 means gameplay. Any other value, set to 1 by setState, makes paint call drawFrame and makes
    * keyPressed use the menu handlers.
    */
   public int overlayMode;
   public Font font;
   public ww_Main midlet;
   /**
    * Screen codes used in drawFrame and keyPressed: 1 pause, 2 result, 4 main menu, 5 story, 8
    * help, 9 scores, 11 stats, 12 about, 13 splash. 0 is a one-frame state after loading that
    * drawFrame turns into 4. It starts at 12, the about screen.
    */
   public int screenState = 12;
   public SaveStore recordStore;
   private Display display;
   public Timer timer;
   private TimerTask timerTask;
   public GameWorld game;
   public SoundPlayer sound;
   /**
    * Also used as scratch by drawMainMenu, which writes the difficulty and then soundOn into it
    * each time it draws. The stats handler therefore sets it fresh before relying on it.
    */
   public int levelIndex;
   public int displayHitbox;
   public Random random = new Random();

   public GameScreen(ww_Main midlet) {
      this.midlet = midlet;
      // GameWorld and SoundPlayer get this screen before the store is opened. loadSettings below
      // writes GameWorld statics, so it must run after GameWorld exists.
      this.game = new GameWorld(this);
      this.sound = new SoundPlayer(this);
      this.recordStore = new SaveStore();
      this.display = Display.getDisplay(midlet);
      // The store must be open before size() and the reads in loadSettings.
      this.recordStore.open();
      // A first run (empty store) stores the field defaults as settings, so records 10 and 11 hold
      // them whenever the store has records; later runs read them back.
      if(this.recordStore.size() > 0) {
         this.loadSettings();
      } else {
         this.saveSettings();
      }

      // continueLevel is the level the continue entry resumes. A stored level past 5 means all
      // levels were cleared, so there is no continue point.
      GameWorld.continueLevel = GameWorld.currentLevel;
      if(GameWorld.continueLevel > 5) {
         GameWorld.continueLevel = 0;
      }

      try {
         // A failed load is ignored and titleImage keeps its previous value.
         this.game.titleImage = Image.createImage("/legal.png");
      } catch (Exception e) {
         ;
      }

      this.font = Font.getDefaultFont();
      // lineHeight taken from this font spaces every text layout.
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.lineHeight = this.font.getHeight();
      // The same sizes are copied into GameWorld's static view size, so both classes lay out
      // against the canvas's full-screen dimensions.
      this.screenWidth = GameWorld.viewWidth = this.getWidth();
      this.screenHeight = GameWorld.viewHeight = this.getHeight();
      this.centerX = this.screenWidth / 2;
      this.centerY = this.screenHeight / 2;
   }

   /**
    * A cancelled java.util.Timer cannot schedule again. Setting the field to null makes the next
    * paint build a fresh Timer and GameTimerTask.
    */
   public void stopTimer() {
      if(this.timer != null) {
         this.timer.cancel();
         this.timer = null;
         System.gc();
      }

   }

   /**
    * Works through the static ww_Main.gameScreen rather than an instance, so it can be called from
    * other classes. Setting overlayMode to 1 switches paint to drawFrame and keyPressed to the
    * menu handlers from the next event on.
    */
   public static final void setState(int state) {
      ww_Main.gameScreen.overlayMode = 1;
      ww_Main.gameScreen.screenState = state;
   }

   /**
    * Runs in every mode and clears only the held flag of each key; the second flag that
    * setKeyState sets with it is left alone. Both the raw code and the game action are checked, so
    * one release can clear two flags.
    */
   public final void keyReleased(int keyCode) {
      // getGameAction maps keyCode to a game action, and the second switch clears by that action.
      // A number key that the device maps to a direction therefore also clears that direction's
      // flag.
      int action = this.getGameAction(keyCode);
      switch(keyCode) {
      case -4:
         GameWorld.keyRight = false;
         break;
      case -3:
         GameWorld.keyLeft = false;
         break;
      case -2:
         GameWorld.keyDown = false;
         break;
      case -1:
         GameWorld.keyUp = false;
         break;
      case KEY_POUND:
         GameWorld.keySwitch = false;
         break;
      case KEY_STAR:
         GameWorld.keyUse = false;
         break;
      case KEY_NUM0:
         GameWorld.keyNum0 = false;
         break;
      case KEY_NUM1:
         GameWorld.keyUpLeft = false;
         break;
      case KEY_NUM2:
         GameWorld.keyNum2 = false;
         break;
      case KEY_NUM3:
         GameWorld.keyUpRight = false;
         break;
      case KEY_NUM4:
         GameWorld.keyNum4 = false;
         break;
      case KEY_NUM5:
         GameWorld.keyJump = false;
         break;
      case KEY_NUM6:
         GameWorld.keyNum6 = false;
         break;
      case KEY_NUM7:
         GameWorld.keyDownLeft = false;
         break;
      case KEY_NUM8:
         GameWorld.keyNum8 = false;
         break;
      case KEY_NUM9:
         GameWorld.keyDownRight = false;
      }

      // FIRE is released only here, through the game action, since no raw code in the first switch
      // touches keyFire.
      switch(action) {
      case UP:
         GameWorld.keyUp = false;
         break;
      case LEFT:
         GameWorld.keyLeft = false;
         break;
      case RIGHT:
         GameWorld.keyRight = false;
         break;
      case DOWN:
         GameWorld.keyDown = false;
         break;
      case FIRE:
         GameWorld.keyFire = false;
      }

   }

   /**
    * An auto-repeat counts as a new press. Menu cursors keep moving while a key is held, and in
    * play the flags are set again.
    */
   public final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   /**
    * Sets the two flags for each raw key code, a held flag and a second one. Only FIRE is taken
    * from the game action here; directions come only from the raw codes -1 to -4.
    */
   public final void setKeyState(int keyCode, int action) {
      switch(keyCode) {
      // Key code -6 leaves play for the pause menu. setState(1) switches the overlay on, and the
      // cursor starts on the first entry.
      case -6:
         setState(1);
         this.menuIndex = 1;
         break;
      case -4:
         GameWorld.keyRight = true;
         GameWorld.keyRight2 = true;
         break;
      case -3:
         GameWorld.keyLeft = true;
         GameWorld.keyLeft2 = true;
         break;
      case -2:
         GameWorld.keyDown = true;
         GameWorld.keyDown2 = true;
         break;
      case -1:
         GameWorld.keyUp = true;
         GameWorld.keyUp2 = true;
         break;
      case KEY_POUND:
         GameWorld.keySwitch = true;
         GameWorld.keySwitch2 = true;
         break;
      case KEY_STAR:
         GameWorld.keyUse = true;
         GameWorld.keyUse2 = true;
         break;
      case KEY_NUM0:
         GameWorld.keyNum0 = true;
         GameWorld.keyNextSlot = true;
         break;
      case KEY_NUM1:
         GameWorld.keyUpLeft = true;
         GameWorld.keyUpLeft2 = true;
         break;
      case KEY_NUM2:
         GameWorld.keyNum2 = true;
         GameWorld.keyUp3 = true;
         break;
      case KEY_NUM3:
         GameWorld.keyUpRight = true;
         GameWorld.keyUpRight2 = true;
         break;
      case KEY_NUM4:
         GameWorld.keyNum4 = true;
         GameWorld.keyLeft3 = true;
         break;
      case KEY_NUM5:
         GameWorld.keyJump = true;
         GameWorld.keyJump2 = true;
         break;
      case KEY_NUM6:
         GameWorld.keyNum6 = true;
         GameWorld.keyRight3 = true;
         break;
      case KEY_NUM7:
         GameWorld.keyDownLeft = true;
         GameWorld.keyDownLeft2 = true;
         break;
      case KEY_NUM8:
         GameWorld.keyNum8 = true;
         GameWorld.keyDown3 = true;
         break;
      case KEY_NUM9:
         GameWorld.keyDownRight = true;
         GameWorld.keyDownRight2 = true;
      }

      // FIRE sets keyFire and keyJump3. It then falls into the empty default, so nothing else
      // follows.
      switch(action) {
      case FIRE:
         GameWorld.keyFire = true;
         GameWorld.keyJump3 = true;
      default:
      }
   }

   /**
    * When overlayMode is 0, play input goes straight to setKeyState. Otherwise the key reaches a
    * handler only once slidePos has climbed above centerX - 5. For example, on a screen 176 pixels
    * wide centerX is 88, so menus answer once slidePos is 84 or more. drawFrame uses the same
    * threshold to draw them.
    */
   public final void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      if(this.overlayMode == 0) {
         this.setKeyState(keyCode, action);
      } else if(this.slidePos > this.centerX - 5) {
         switch(this.screenState) {
         case 1:
            // '*', '#' and key -6 act as fire in menus.
            if(keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == -6) {
               action = FIRE;
            }

            // Pause menu handling. FIRE acts on menuIndex, and UP and DOWN move the cursor around
            // entries 1..3.
            switch(action) {
            case FIRE:
               switch(this.menuIndex) {
               // Resume: plays sound 10, starts a slide and switches screenState to
               // ww_Main.playScreen. Every key flag, held and second, is then cleared so no press
               // made before or during the pause acts in play.
               case 1:
                  this.sound.stop();
                  this.sound.play(10);
                  this.slideFlag = 1;
                  this.slidePos = (byte)(this.slidePos - 25);
                  this.screenState = ww_Main.playScreen;
                  GameWorld.keyFire = false;
                  GameWorld.keySwitch = false;
                  GameWorld.keyUse = false;
                  GameWorld.keyDownRight = false;
                  GameWorld.keyNum8 = false;
                  GameWorld.keyDownLeft = false;
                  GameWorld.keyNum6 = false;
                  GameWorld.keyJump = false;
                  GameWorld.keyNum4 = false;
                  GameWorld.keyUpRight = false;
                  GameWorld.keyNum2 = false;
                  GameWorld.keyUpLeft = false;
                  GameWorld.keyNum0 = false;
                  GameWorld.keyRight = false;
                  GameWorld.keyLeft = false;
                  GameWorld.keyDown = false;
                  GameWorld.keyUp = false;
                  GameWorld.keyJump3 = false;
                  GameWorld.keySwitch2 = false;
                  GameWorld.keyUse2 = false;
                  GameWorld.keyDownRight2 = false;
                  GameWorld.keyDown3 = false;
                  GameWorld.keyDownLeft2 = false;
                  GameWorld.keyRight3 = false;
                  GameWorld.keyJump2 = false;
                  GameWorld.keyLeft3 = false;
                  GameWorld.keyUpRight2 = false;
                  GameWorld.keyUp3 = false;
                  GameWorld.keyUpLeft2 = false;
                  GameWorld.keyNextSlot = false;
                  GameWorld.keyRight2 = false;
                  GameWorld.keyLeft2 = false;
                  GameWorld.keyDown2 = false;
                  GameWorld.keyUp2 = false;
                  return;
               case 2:
                  // The toggle changes only the in-memory setting; it reaches record 10 on the
                  // next saveSettings.
                  if(soundOn == 0) {
                     soundOn = 1;
                  } else {
                     soundOn = 0;
                  }

                  return;
               case 3:
                  this.sound.stop();
                  this.sound.play(10);
                  // Back to the main menu with the cursor on entry 1. The case then falls into
                  // default and returns.
                  this.screenState = 4;
                  this.slideFlag = 1;
                  this.slidePos = (byte)(this.slidePos - 25);
                  this.menuIndex = 1;
               default:
                  return;
               }
            // The cursor wraps: UP from 1 gives 0, which becomes 3; DOWN from 3 gives 4, which
            // becomes 1. DOWN falls into default to return.
            case UP:
               this.sound.stop();
               this.sound.play(11);
               --this.menuIndex;
               if(this.menuIndex < 1) {
                  this.menuIndex = 3;
               }

               return;
            case DOWN:
               this.sound.stop();
               this.sound.play(11);
               ++this.menuIndex;
               if(this.menuIndex > 3) {
                  this.menuIndex = 1;
               }
            default:
               return;
            }
         case 2:
            // Result screen: after the 2000 ms wait, any key stores the score for the current
            // difficulty and returns to the main menu.
            if(System.currentTimeMillis() - this.lastActionTime > 2000L) {
               this.saveProgress();
               this.slideFlag = 1;
               this.slidePos = (byte)(this.slidePos - 25);
               this.lastActionTime = System.currentTimeMillis();
               this.screenState = 4;
            }

            return;
         case 4:
            // Main menu. The 2000 ms wait also covers the menu appearing right after loading,
            // since loading resets lastActionTime. The skip of entry 2 is checked before the wrap,
            // so a wrap to 7 or 1 never lands on the hidden entry.
            if(System.currentTimeMillis() - this.lastActionTime > 2000L) {
               if(keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == -6) {
                  action = FIRE;
               }

               switch(action) {
               case UP:
                  this.sound.stop();
                  this.sound.play(11);
                  --this.menuIndex;
                  // "continue" entry is skipped while there is no saved level
                  if(this.menuIndex == 2 && GameWorld.continueLevel <= 0) {
                     --this.menuIndex;
                  }

                  if(this.menuIndex < 1) {
                     this.menuIndex = 7;
                  }

                  return;
               case DOWN:
                  this.sound.stop();
                  this.sound.play(11);
                  ++this.menuIndex;
                  // The same skip applies going down: from entry 1 the cursor moves straight to 3
                  // while continueLevel is 0 or less.
                  if(this.menuIndex == 2 && GameWorld.continueLevel <= 0) {
                     ++this.menuIndex;
                  }

                  if(this.menuIndex > 7) {
                     this.menuIndex = 1;
                  }

                  return;
               case FIRE:
                  this.sound.stop();
                  this.sound.play(10);
                  switch(this.menuIndex) {
                  // New game: level 0, a reset GameWorld and continueFlag 0, then the story page
                  // for level 0. Play starts only when the story page is confirmed.
                  case 1:
                     this.lastActionTime = System.currentTimeMillis();
                     this.screenState = 5;
                     this.continueFlag = 0;
                     GameWorld.currentLevel = 0;
                     this.game.resetGame();
                     this.slideFlag = 1;
                     this.slidePos = (byte)(this.slidePos - 25);
                     return;
                  // Continue: works only while continueLevel is above 0. currentLevel is set to
                  // the saved level, so the story page shows that level.
                  case 2:
                     if(GameWorld.continueLevel > 0) {
                        this.lastActionTime = System.currentTimeMillis();
                        this.screenState = 5;
                        this.continueFlag = 1;
                        GameWorld.currentLevel = GameWorld.continueLevel;
                        if(GameWorld.currentLevel == 0) {
                           this.game.resetGame();
                        }

                        this.slideFlag = 1;
                        this.slidePos = (byte)(this.slidePos - 25);
                     }

                     return;
                  case 3:
                     this.screenState = 8;
                     this.slideFlag = 1;
                     this.slidePos = (byte)(this.slidePos - 25);
                     return;
                  // Difficulty cycles 1, 2, 3, 1. The in-memory level and continue point are reset
                  // to 0, so the continue entry is hidden and skipped, and the new difficulty is
                  // written to record 11.
                  case 4:
                     GameWorld.currentLevel = 0;
                     GameWorld.continueLevel = 0;
                     ++difficulty;
                     if(difficulty > 3) {
                        difficulty = 1;
                     }

                     this.saveSettings();
                     return;
                  case 5:
                     // Sound toggle. It is saved only by a later difficulty change or by the exit
                     // entry.
                     if(soundOn == 0) {
                        soundOn = 1;
                     } else {
                        soundOn = 0;
                     }

                     return;
                  case 6:
                     this.screenState = 9;
                     this.slideFlag = 1;
                     this.slidePos = (byte)(this.slidePos - 25);
                     return;
                  case 7:
                     // Exit: stores the settings first, then asks the MIDlet to destroy itself.
                     this.saveSettings();
                     this.midlet.destroyApp(false);
                     return;
                  default:
                     return;
                  }
               default:
                  return;
               }
            }

            return;
         case 5:
            // Story page: -6 confirms after the 2000 ms wait. slideFlag 0 here, unlike the other
            // transitions, leaves slidePos unchanged.
            if(keyCode == -6) {
               if(System.currentTimeMillis() - this.lastActionTime > 2000L) {
                  this.lastActionTime = System.currentTimeMillis();
                  this.slideFlag = 0;
                  // The score is stored before the level check. When currentLevel is already past
                  // 5, the game goes to the result screen instead of starting a level.
                  this.saveProgress();
                  if(GameWorld.currentLevel > 5) {
                     this.saveProgress();
                     this.screenState = 2;
                     return;
                  }

                  this.sound.stop();
                  this.sound.play(1);
                  // startLevel runs first so the player actor exists. loadGame then writes the
                  // saved stats and inventory over what startLevel set, so the order cannot be
                  // swapped.
                  this.game.startLevel();
                  if(this.continueFlag == 1) {
                     this.loadGame();
                  }

                  this.continueFlag = 0;
                  // The camera is updated with 1 once before play, while paint calls it with 0 on
                  // every frame.
                  this.game.updateCamera(1);
                  this.screenState = ww_Main.playScreen;
                  // overlayMode 0 hands paint and keys to gameplay, and introDone 0 makes the
                  // intro text rise again over the new level.
                  this.overlayMode = 0;
                  this.introDone = 0;
               }

               return;
            }

            // -7 cancels back to the main menu with a small slide of 5.
            if(keyCode == -7) {
               this.slideFlag = 1;
               this.slidePos = (byte)(this.slidePos - 5);
               this.screenState = 4;
               return;
            }
            // other keys are handled like on the help screen
         case 8:
            if(keyCode == -7) {
               this.slideFlag = 1;
               this.slidePos = (byte)(this.slidePos - 5);
               this.screenState = 4;
               return;
            }

            // -4 and -3 turn help pages forward and back, clamped to 1..pageCount, and the new
            // page is drawn next frame. Story-page keys that fall through also change pageIndex
            // here.
            if(keyCode == -4) {
               if(this.pageIndex < this.pageCount) {
                  ++this.pageIndex;
               }

               return;
            }

            if(keyCode == -3) {
               if(this.pageIndex > 1) {
                  --this.pageIndex;
               }

               return;
            }
            break;
         // The scores screen has no handler of its own. It breaks out to the -7 check after the
         // switch, so only -7 leaves it.
         case 9:
            break;
         case 11:
            // Stats screen after a finished level: after the 2000 ms wait, any key moves on.
            if(System.currentTimeMillis() - this.lastActionTime > 2000L) {
               this.lastActionTime = System.currentTimeMillis();
               this.slideFlag = 1;
               this.slidePos = (byte)(this.slidePos - 15);
               // Order matters here. this.levelIndex keeps the level just finished, for the screen
               // choice and the check below. saveGame runs after the increment, so record 9 holds
               // the next level, and continueLevel points the continue entry at it. Finishing level
               // index 4 shows the story for index 5; finishing 5 leaves levelIndex at 6 and goes
               // to the result screen.
               this.levelIndex = GameWorld.currentLevel;
               this.menuIndex = 1;
               if(this.levelIndex < 5) {
                  this.screenState = 5;
               } else {
                  this.screenState = 2;
               }

               // savePlayerStats runs before the level is increased and saveGame after it, so the
               // stored stats and record 9 reflect the level about to start.
               this.game.savePlayerStats();
               ++GameWorld.currentLevel;
               this.saveGame();
               GameWorld.continueLevel = GameWorld.currentLevel;
               if(this.levelIndex > 5) {
                  this.saveProgress();
                  this.screenState = 2;
                  return;
               }
            }

            return;
         case 12:
            // About screen: after the 2000 ms wait, a key plays sound 6 and drops slidePos by 120.
            // That hides the about text and blocks further menu keys until slidePos is back above
            // the threshold.
            if(System.currentTimeMillis() - this.lastActionTime > 2000L) {
               this.slideFlag = 1;
               this.slidePos = (byte)(this.slidePos - 120);
               this.sound.stop();
               this.sound.play(6);
            }

            return;
         case 13:
            // loadingStep 2 starts the loading sequence in drawFrame. The reset of lastActionTime
            // makes presses within the next 2000 ms do nothing.
            if(System.currentTimeMillis() - this.lastActionTime > 2000L) {
               this.lastActionTime = System.currentTimeMillis();
               this.loadingStep = 2;
            }

            return;
         default:
            return;
         }

         // Reached only by cases that break: help and story keys other than -7, -4 and -3, and
         // every key on the scores screen. -7 returns to the main menu and clears pendingCount.
         if(keyCode == -7) {
            this.pendingCount = 0;
            this.slideFlag = 1;
            this.slidePos = (byte)(this.slidePos - 5);
            this.screenState = 4;
         }
      }

   }

   // Draws a string, with a one-pixel shadow in shadowColor when shadow == 1.
   public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int shadow, int shadowColor, int color) {
      // The shadow is drawn first, one pixel right and down, so the main text covers it where they
      // overlap.
      if(shadow == 1) {
         graphics.setColor(shadowColor);
         graphics.drawString(text, x + 1, y + 1, anchor);
      }

      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * A selected entry is drawn one pixel lower in selectedColor, which gives a pressed look.
    * Callers pass white (16777215) for selected and grey (12303291) for unselected.
    */
   public static final void drawMenuItem(Graphics graphics, String text, int x, int y, int anchor, int shadow, int shadowColor, int selectedColor, int color, boolean selected) {
      if(selected) {
         drawOutlinedText(graphics, text, x, y + 1, anchor, shadow, shadowColor, selectedColor);
      } else {
         drawOutlinedText(graphics, text, x, y, anchor, shadow, shadowColor, color);
      }

   }

   /**
    * Runs both the game loop and the menus. Each call advances game.tick once, and drawFrame's
    * border animation relies on that tick.
    */
   public final void paint(Graphics graphics) {
      // The first paint, and the first after stopTimer, schedules a GameTimerTask every 60 ms,
      // starting 60 ms from now.
      if(this.timer == null) {
         this.timer = new Timer();
         this.timerTask = new GameTimerTask(this);
         this.timer.schedule(this.timerTask, 60L, 60L);
      }

      graphics.setFont(this.font);
      this.game.tick++;
      if(this.overlayMode == 0) {
         // Game state is updated before anything is drawn, so every layer of this frame shows the
         // same positions.
         this.game.updateAll(graphics);
         this.game.updateEffects(graphics);
         this.game.updatePlayer(graphics);
         this.game.updateCamera(0);
         // Layers are drawn back to front. Tile layer 0 and effect layer 1 go under the actors,
         // effect layer 0 and tile layer 1 over them, then off-screen markers and the HUD on top.
         this.game.drawTiles(graphics, 0);
         this.game.drawEffects(graphics, 1);
         this.game.drawActors(graphics);
         this.game.drawEffects(graphics, 0);
         this.game.drawTiles(graphics, 1);
         this.game.drawOffscreenMarkers(graphics);
         this.game.drawHud(graphics);
         // The intro text is drawn last, over the HUD, until drawIntroText sets introDone.
         if(this.introDone != 1) {
            this.drawIntroText(graphics);
         }
      } else {
         this.drawFrame(graphics);
      }

   }

   public final void drawIntroText(Graphics graphics) {
      // The text rises 2 pixels per frame from centerY. After 16 frames scrollOffset is 32, which
      // passes 30, so the text stops and scrollOffset is reset to 0 for the next level.
      this.scrollOffset += 2;
      drawOutlinedText(graphics, "\u654c\u4eba\u89c9\u5bdf\u4e86...", this.centerX, this.centerY - this.scrollOffset, 17, 1, 0, 12303291);
      if(this.scrollOffset > 30) {
         this.introDone = 1;
         this.scrollOffset = 0;
      }

   }

   // Stores the score for the current difficulty if it beats the saved one.
   public final void saveProgress() {
      // Records 1..3 hold the best score for difficulties 1..3, the same records that drawScores
      // reads. In this class seek always comes before a read and select before a write.
      this.recordStore.seek(difficulty);
      int savedScore = this.recordStore.readInt();
      // The score is replaced when it beats the stored value or when the stored value is 0. For
      // example, a stored 120 and an overallScore of 150 writes 150, while a stored 200 stays.
      if(savedScore < GameWorld.overallScore || savedScore == 0) {
         this.recordStore.select(difficulty);
         this.recordStore.write(GameWorld.overallScore, 0);
      }

   }

   /**
    * Record 10 holds soundOn and record 11 holds difficulty, each paired with 0 in the second
    * slot.
    */
   public final void saveSettings() {
      this.recordStore.select(10);
      this.recordStore.write(soundOn, 0);
      this.recordStore.select(11);
      this.recordStore.write(difficulty, 0);
   }

   /**
    * Records 4..8 hold the player's stats as pairs: health/maxHealth, mana/maxMana,
    * power/maxStrength, attack/speed and level/xp. Record 9 holds currentLevel. loadGame reads the
    * pairs back in the same order.
    */
   public final void saveGame() {
      this.recordStore.select(4);
      this.recordStore.write(this.game.actors[GameWorld.player].health, this.game.actors[GameWorld.player].maxHealth);
      this.recordStore.select(5);
      this.recordStore.write(this.game.actors[GameWorld.player].mana, this.game.actors[GameWorld.player].maxMana);
      this.recordStore.select(6);
      this.recordStore.write(this.game.actors[GameWorld.player].power, this.game.actors[GameWorld.player].maxStrength);
      this.recordStore.select(7);
      this.recordStore.write(this.game.actors[GameWorld.player].attack, this.game.actors[GameWorld.player].speed);
      this.recordStore.select(8);
      this.recordStore.write(this.game.actors[GameWorld.player].level, this.game.actors[GameWorld.player].xp);
      this.recordStore.select(9);
      this.recordStore.write(GameWorld.currentLevel, 0);

      // Records 12..20 hold the nine inventory slots, each as its two values.
      for(int slot = 0; slot < 9; ++slot) {
         this.recordStore.select(12 + slot);
         this.recordStore.write(this.game.actors[GameWorld.player].inventory[slot][0], this.game.actors[GameWorld.player].inventory[slot][1]);
      }

   }

   /**
    * Reads the records that saveSettings and saveGame write. The casts narrow the stored ints to
    * byte and short before they widen back into the int fields.
    */
   public final void loadSettings() {
      // Record 9 restores the level reached; the constructor derives continueLevel from it.
      this.recordStore.seek(9);
      GameWorld.currentLevel = this.recordStore.readInt();
      this.recordStore.seek(10);
      soundOn = (byte)this.recordStore.readInt();
      this.recordStore.seek(11);
      difficulty = (short)this.recordStore.readInt();
   }

   /**
    * Needs the player actor in actors, so it is called after startLevel. Each record is read as an
    * int followed by a short, and each value is narrowed to the field's type, so values outside
    * that type's range wrap.
    */
   public final void loadGame() {
      this.recordStore.seek(4);
      this.game.actors[GameWorld.player].health = (short)this.recordStore.readInt();
      this.game.actors[GameWorld.player].maxHealth = (short)this.recordStore.readShort();
      this.recordStore.seek(5);
      this.game.actors[GameWorld.player].mana = (short)this.recordStore.readInt();
      this.game.actors[GameWorld.player].maxMana = (short)this.recordStore.readShort();
      this.recordStore.seek(6);
      this.game.actors[GameWorld.player].power = (byte)this.recordStore.readInt();
      this.game.actors[GameWorld.player].maxStrength = (byte)this.recordStore.readShort();
      this.recordStore.seek(7);
      this.game.actors[GameWorld.player].attack = (byte)this.recordStore.readInt();
      this.game.actors[GameWorld.player].speed = (byte)this.recordStore.readShort();
      this.recordStore.seek(8);
      this.game.actors[GameWorld.player].level = (byte)this.recordStore.readInt();
      this.game.actors[GameWorld.player].xp = (short)this.recordStore.readShort();

      for(int slot = 0; slot < 9; ++slot) {
         this.recordStore.seek(12 + slot);
         this.game.actors[GameWorld.player].inventory[slot][0] = (byte)this.recordStore.readInt();
         this.game.actors[GameWorld.player].inventory[slot][1] = (byte)this.recordStore.readShort();
      }

   }

   /**
    * Page 1 lists controls, with labels left-aligned at x 7 (anchor 20, LEFT|TOP) and keys
    * right-aligned at screenWidth - 5 (anchor 24, RIGHT|TOP). Page 2 is text only.
    */
   public final void drawHelpPage(Graphics graphics) {
      int right = this.screenWidth - 5;
      int y;
      if(this.pageIndex == 1) {
         // Both pages start four rows above the centre and move down one lineHeight per row.
         y = this.centerY - this.lineHeight * 4;
         drawOutlinedText(graphics, "\u79fb\u52a8\u4e3b\u89d2", 7, y, 20, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "1,2,3,4,6,7,8,9\u6216\u65b9\u5411\u952e", right, y, 24, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u6254\u6389\u7269\u54c1/\u8df3\u8dc3", 7, y, 20, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "5", right, y, 24, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u4f7f\u7528\u7269\u54c1\u3001\u6218\u6597", 7, y, 20, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "*", right, y, 24, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u66f4\u6362\u7269\u54c1", 7, y, 20, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "0", right, y, 24, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u66f4\u6362\u89d2\u8272", 7, y, 20, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "#", right, y, 24, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u793a\u4f8b\u516c\u53f8\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5931\u843d\u7684\u4f20\u5947 \u7248\u672c\u53f71.00", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5ba2\u670d\u7535\u8bdd 000-00000000", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5ba2\u670d\u90ae\u7bb1 ", 7, y, 20, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "service@game.example", right, y, 24, 1, 4473924, 16777215);
      } else if(this.pageIndex == 2) {
         y = this.centerY - this.lineHeight * 4;
         drawOutlinedText(graphics, "\u4e3a\u4e86\u62ef\u6551\u88ab\u654c\u4eba\u8840\u8165\u7b3c\u7f69\u4e0b", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u7684\u6574\u4e2a\u738b\u56fd\uff0c\u4f60\u9700\u8981\u5bfb\u627e\u5e76\u5e26\u9886", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5176\u4ed6\u58eb\u5175\uff0c\u5e76\u8fd0\u7528\u6240\u5f97\u5230\u7684\u9053\u5177", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u548c\u9b54\u6cd5\u6253\u8d25\u63a7\u5236\u8fd9\u573a\u6df7\u4e71\u7684\u654c\u4eba", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u4eec\u3002\u5728\u6bcf\u4e00\u4e2a\u5173\u5361\u4f1a\u6709\u4e00\u4e2a\u9ed1\u8272", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u7684\u51fa\u53e3\uff0c\u901a\u8fc7\u5b83\u5e76\u8fdb\u5165\u4e0b\u4e00\u5173\u3002", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u6e38\u620f\u4e2d\u5c4f\u5e55\u5de6\u4e0b\u65b9,\u56db\u79cd\u989c\u8272\u7684", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5c5e\u6027\u5206\u522b\u4ee3\u8868:\u7ea2\u8272-\u751f\u547d,\u84dd\u8272", 7, y, 20, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "-\u9b54\u6cd5,\u7eff\u8272-\u5f3a\u58ee,\u9ec4\u8272-\u901f\u5ea6.", 7, y, 20, 1, 4473924, 16777215);
      }

      // Footer hints sit at fixed coordinates. With pageCount 2 the first branch, for a middle
      // page, never runs; page 1 shows only "next" and page 2 only "previous".
      if(this.pageIndex < this.pageCount && this.pageIndex > 1) {
         drawOutlinedText(graphics, "\u4e0a\u9875(\u5de6\u65b9\u5411\u952e)", 70, 190, 17, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "\u4e0b\u9875(\u53f3\u65b9\u5411\u952e)", 110, 190, 17, 1, 4473924, 16777215);
      } else if(this.pageIndex == this.pageCount) {
         drawOutlinedText(graphics, "\u4e0a\u9875(\u5de6\u65b9\u5411\u952e)", 80, 190, 17, 1, 4473924, 16777215);
      } else if(this.pageIndex == 1) {
         drawOutlinedText(graphics, "\u4e0b\u9875(\u53f3\u65b9\u5411\u952e)", 100, 190, 17, 1, 4473924, 16777215);
      }

      drawOutlinedText(graphics, "\u8fd4\u56de", 160, 188, 17, 1, 4473924, 16777215);
   }

   /**
    * Draws the seven main-menu entries one lineHeight apart, starting two rows above the centre,
    * with the heading above them and a cursor image to the left.
    */
   public final void drawMainMenu(Graphics graphics) {
      int left = this.centerX - 28;
      drawOutlinedText(graphics, "\u4e3b\u83dc\u5355", this.centerX, this.centerY - this.lineHeight * 4 + 6, 17, 1, 4473924, 16777215);
      int y = this.centerY - this.lineHeight * 2;
      drawMenuItem(graphics, "\u65b0\u6e38\u620f", left, y, 20, 1, 4473924, 16777215, 12303291, this.menuIndex == 1);
      y += this.lineHeight;
      // The label shows continueLevel + 1, the 1-based level to resume. The entry is dimmed and
      // never highlighted without a save, which matches the skip in keyPressed.
      String continueLabel = "\u5f00\u59cb\u6e38\u620f" + (GameWorld.continueLevel + 1);
      int continueColor = GameWorld.continueLevel > 0?12303291:9211020;
      boolean continueSelected = this.menuIndex == 2 && GameWorld.continueLevel > 0;
      drawMenuItem(graphics, continueLabel, left, y, 20, 1, 4473924, 16777215, continueColor, continueSelected);
      y += this.lineHeight;
      drawMenuItem(graphics, "\u64cd\u4f5c\u8bf4\u660e", left, y, 20, 1, 4473924, 16777215, 12303291, this.menuIndex == 3);
      String label = "";
      // The difficulty and sound labels go through levelIndex and infoText as scratch, which
      // overwrites both fields on every frame this menu is drawn.
      this.levelIndex = difficulty;
      if(this.levelIndex == 1) {
         label = "\u7b80\u5355";
      } else if(this.levelIndex == 2) {
         label = "\u4e2d\u7b49";
      } else {
         // Any difficulty other than 1 or 2 shows the third label.
         label = "\u56f0\u96be";
      }

      this.infoText = "\u96be\u5ea6:" + label;
      y += this.lineHeight;
      drawMenuItem(graphics, this.infoText, left, y, 20, 1, 4473924, 16777215, 12303291, this.menuIndex == 4);
      label = "";
      this.levelIndex = soundOn;
      if(this.levelIndex == 1) {
         label = "\u5f00";
      } else {
         label = "\u5173";
      }

      this.infoText = "\u58f0\u97f3:" + label;
      y += this.lineHeight;
      drawMenuItem(graphics, this.infoText, left, y, 20, 1, 4473924, 16777215, 12303291, this.menuIndex == 5);
      y += this.lineHeight;
      drawMenuItem(graphics, "\u79ef\u5206\u699c", left, y, 20, 1, 4473924, 16777215, 12303291, this.menuIndex == 6);
      y += this.lineHeight;
      drawMenuItem(graphics, "\u9000\u51fa\u6e38\u620f", left, y, 20, 1, 4473924, 16777215, 12303291, this.menuIndex == 7);
      drawOutlinedText(graphics, "\u786e\u5b9a", 20, 190, 17, 1, 4473924, 16777215);
      int cursorX = this.centerX - 36;
      // The cursor's y places entry n at centerY - 2·lineHeight + (n-1)·lineHeight + 6. With
      // lineHeight 12 and centerY 104, entry 1's text starts at 80 and the cursor image is centred
      // at 88 (anchor 3, HCENTER|VCENTER).
      y = this.centerY - this.lineHeight * 3 + this.menuIndex * this.lineHeight + 6;
      graphics.drawImage(this.game.effectImages[44][0], cursorX, y + 2, 3);
   }

   /**
    * Shows the story page for currentLevel 0..5, with a face image centred at y 26 and text
    * centred below it. Any other level draws only the footer labels.
    */
   public final void drawStoryPage(Graphics graphics) {
      int y = this.centerY - this.lineHeight * 4;
      drawOutlinedText(graphics, "\u786e\u5b9a", 20, 190, 17, 1, 4473924, 16777215);
      drawOutlinedText(graphics, "\u8fd4\u56de", 160, 190, 17, 1, 4473924, 16777215);
      switch(GameWorld.currentLevel) {
      case 0:
         graphics.drawImage(this.game.wizardFace, this.centerX, 26, 3);
         drawOutlinedText(graphics, "\u7b2c\u4e00\u5173", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u80cc\u53db", this.centerX, y, 17, 1, 4473924, 12303291);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u4e3a\u4e86\u4e0e\u4e0d\u65ad\u4fb5\u72af\u7684,", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u90aa\u6076\u529b\u91cf\u4f5c\u6218.\u4e07\u795e\u6bbf", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u9009\u4e2d\u4e86\u4ed6\u4eec\u6700\u5f3a\u5927\u7684", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u6218\u58eb\u3002\u6765\u7ed3\u675f\u8fd9\u573a\u6b8b\u9177", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u7684\u6218\u4e71!'", this.centerX, y, 17, 1, 4473924, 16777215);
         break;
      case 1:
         graphics.drawImage(this.game.goblinFace, this.centerX, 26, 3);
         drawOutlinedText(graphics, "\u7b2c\u4e8c\u5173", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5929\u5d29\u5730\u88c2", this.centerX, y, 17, 1, 4473924, 12303291);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u7a7f\u8d8a\u4e86\u6b64\u8d77\u5f7c\u4f0f\u7684\u7fa4\u5c71", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u4f60\u4eec\u53d8\u5f97\u66f4\u5371\u9669\u4e86.", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u7136\u800c\u4ed6\u4eec\u906d\u9047\u5230\u7684\u6700,", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u53ef\u6015\u7684\u5a01\u80c1\u3002\u654c\u4eba\u51e0\u4e4e", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5728\u7b2c\u4e00\u65f6\u95f4\u91cc\u53d1\u8d77\u8fdb\u653b.", this.centerX, y, 17, 1, 4473924, 16777215);
         break;
      case 2:
         graphics.drawImage(this.game.trollFace, this.centerX, 26, 3);
         drawOutlinedText(graphics, "\u7b2c\u4e09\u5173", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u6076\u9b54\u4e4b\u9b42", this.centerX, y, 17, 1, 4473924, 12303291);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u968f\u7740\u65f6\u95f4\u7684\u6d41\u901d\uff0c\u654c\u4eba", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u66f4\u52a0\u731b\u70c8\u7684\u51b2\u51fb\u8fdb\u653b.", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u4eba\u7c7b\u6e38\u7267\u6c11\u4eec\u6b63\u5728\u4e3a\u5de9\u56fa", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u4ed6\u4eec\u81ea\u5df1\u7684\u56fd\u5bb6\u9886\u5730\u800c\u6218", this.centerX, y, 17, 1, 4473924, 16777215);
         break;
      case 3:
         graphics.drawImage(this.game.fairyFace, this.centerX, 26, 3);
         drawOutlinedText(graphics, "\u7b2c\u56db\u5173", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u8840\u7edf\u4e0e\u8363\u8000", this.centerX, y, 17, 1, 4473924, 12303291);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5de8\u9b54\u7684\u519b\u961f\u5d29\u6e83\u4e86\uff0c", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5f53\u738b\u56fd\u58eb\u5175\u51c6\u5907\u8ffd\u51fb\u65f6\uff0c", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u706b\u7130\u6062\u590d\u4e86\u5de8\u9b54\u7684\u4f24\u53e3,", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u4ed6\u4eec\u624d\u610f\u8bc6\u5230\u5de8\u9b54\u7684\u5a01", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u80c1\u7adf\u7136\u662f\u5982\u6b64\u5de8\u5927.", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5c0f\u5fc3\u90a3\u4e9b\u654c\u4eba\u4eec\uff01", this.centerX, y, 17, 1, 4473924, 16777215);
         break;
      case 4:
         graphics.drawImage(this.game.barbFace, this.centerX, 26, 3);
         drawOutlinedText(graphics, "\u7b2c\u4e94\u5173", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u9ed1\u6697\u4e4b\u6f6e", this.centerX, y, 17, 1, 4473924, 12303291);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5f53\u4eba\u7c7b\u4e0e\u5165\u4fb5\u8005", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u7684\u51b2\u7a81\u5728\u738b\u56fd\u8513", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5ef6\u5f00\u6765\u65f6\uff0c\u53cc\u65b9", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u4e3a\u6b64\u4ed8\u51fa\u4e86\u5de8\u5927", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u7684\u4ee3\u4ef7.\u654c\u4eba\u6b64\u65f6", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u4f9d\u7136\u5360\u6709\u4f18\u52bf.\u73b0\u5728", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u9700\u8981\u4f60\u7684\u65f6\u5019\u5230\u4e86", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u52aa\u529b\u5730\u6d88\u706d\u4e00\u5207\u654c\u4eba.", this.centerX, y, 17, 1, 4473924, 16777215);
         break;
      case 5:
         graphics.drawImage(this.game.wizardFace, this.centerX, 26, 3);
         drawOutlinedText(graphics, "\u7b2c\u516d\u5173", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u6c38\u6052", this.centerX, y, 17, 1, 4473924, 12303291);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u6b8b\u9177\u7684\u6218\u4e89\u5373\u5c06\u7ed3\u675f", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u7ecf\u5386\u4e86\u5343\u8f9b\u4e07\u82e6\u7684\u4eba\u4eec.", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u7528\u4f24\u75d5\u7d2f\u7d2f\u7684\u53cc\u624b.\u8d76\u8d70", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u654c\u4eba,\u80fd\u5426\u8d62\u56de\u4e86\u81ea\u5df1\u7684", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u8363\u8a89.\u5e73\u606f\u8fd9\u573a\u6218\u4e71", this.centerX, y, 17, 1, 4473924, 16777215);
         y += this.lineHeight;
         drawOutlinedText(graphics, "\u5269\u4e0b\u7684\u4e8b\u60c5\u770b\u4f60\u7684\u4e86.", this.centerX, y, 17, 1, 4473924, 16777215);
      }

   }

   /**
    * Reads records 1..3 each frame and shows one score per difficulty, two rows apart around the
    * centre.
    */
   public final void drawScores(Graphics graphics) {
      drawOutlinedText(graphics, "\u9ad8\u5206\u699c", this.centerX, this.centerY - this.lineHeight * 4 + 6, 17, 1, 4473924, 12303291);
      this.recordStore.seek(1);
      drawOutlinedText(graphics, "\u7b80\u5355\u5f97\u5206" + this.recordStore.readInt(), this.centerX, this.centerY - this.lineHeight, 17, 1, 4473924, 16777215);
      this.recordStore.seek(2);
      drawOutlinedText(graphics, "\u4e2d\u7b49\u5f97\u5206" + this.recordStore.readInt(), this.centerX, this.centerY + this.lineHeight, 17, 1, 4473924, 16777215);
      this.recordStore.seek(3);
      drawOutlinedText(graphics, "\u56f0\u96be\u5f97\u5206" + this.recordStore.readInt(), this.centerX, this.centerY + this.lineHeight * 3, 17, 1, 4473924, 16777215);
      drawOutlinedText(graphics, "\u8fd4\u56de", 160, 190, 17, 1, 4473924, 16777215);
   }

   /**
    * Entries start at centerY and step down one lineHeight. The sound label follows soundOn each
    * frame.
    */
   public final void drawPauseMenu(Graphics graphics) {
      int left = this.centerX - 20;
      drawOutlinedText(graphics, "\u6e38\u620f\u6682\u505c", this.centerX, this.centerY - this.lineHeight * 2, 17, 1, 4473924, 12303291);
      drawMenuItem(graphics, "\u6062\u590d\u6e38\u620f", left, this.centerY, 20, 1, 4473924, 16777215, 12303291, this.menuIndex == 1);
      String label = "";
      if(soundOn == 1) {
         label = "\u5f00";
      } else {
         label = "\u5173";
      }

      drawMenuItem(graphics, "\u58f0\u97f3:" + label, left, this.centerY + this.lineHeight, 20, 1, 4473924, 16777215, 12303291, this.menuIndex == 2);
      drawMenuItem(graphics, "\u8fd4\u56de\u83dc\u5355", left, this.centerY + this.lineHeight * 2, 20, 1, 4473924, 16777215, 12303291, this.menuIndex == 3);
      drawOutlinedText(graphics, "\u786e\u5b9a", 20, 190, 17, 1, 4473924, 16777215);
      // The cursor centre is centerY + menuIndex·lineHeight - lineHeight/2. For entry 1 with
      // lineHeight 12 that is centerY + 6, the middle of the first row, since the text is
      // top-anchored at centerY.
      graphics.drawImage(this.game.effectImages[44][0], this.centerX - 28, this.centerY + this.menuIndex * this.lineHeight - this.lineHeight / 2, 3);
   }

   /**
    * Chooses success or failure text from currentLevel. Any value up to 5 gets the failure text.
    */
   public final void drawResult(Graphics graphics) {
      graphics.drawImage(this.game.wizardFace, this.centerX, 26, 3);
      // levelIndex above 5 means all six levels (0..5) are cleared. Clearing continueLevel removes
      // the continue point.
      if(GameWorld.currentLevel > 5) {
         GameWorld.continueLevel = 0;
         drawOutlinedText(graphics, "\u6210\u529f\u5b8c\u6210\u4efb\u52a1", this.centerX, this.centerY - this.lineHeight * 2, 17, 1, 4473924, 12303291);
         drawOutlinedText(graphics, "\u654c\u4eba\u7684\u8fdb\u653b\u88ab", this.centerX, this.centerY, 17, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "\u6210\u529f\u538b\u5236,\u56fd\u6c11", this.centerX, this.centerY + this.lineHeight, 17, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "\u6062\u590d\u4ee5\u5f80\u7684\u751f\u6d3b", this.centerX, this.centerY + this.lineHeight * 2, 17, 1, 4473924, 16777215);
      } else {
         graphics.drawImage(this.game.wizardFace, this.centerX, 26, 3);
         drawOutlinedText(graphics, "\u4f60\u7684\u4efb\u52a1\u5931\u8d25\u4e86", this.centerX, this.centerY - this.lineHeight * 2, 17, 1, 4473924, 12303291);
         drawOutlinedText(graphics, "\u56e0\u4e3a\u4f60\u7684\u5931\u8d25", this.centerX, this.centerY, 17, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "\u5bfc\u81f4\u4e86\u6574\u4e2a", this.centerX, this.centerY + this.lineHeight, 17, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "\u56fd\u5bb6\u5c06\u88ab\u654c\u4eba", this.centerX, this.centerY + this.lineHeight * 2, 17, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "\u957f\u671f\u5360\u9886\u3002\u4eba\u6c11", this.centerX, this.centerY + this.lineHeight * 3, 17, 1, 4473924, 16777215);
         drawOutlinedText(graphics, "\u751f\u6d3b\u9677\u5165\u56f0\u5883", this.centerX, this.centerY + this.lineHeight * 4, 17, 1, 4473924, 16777215);
      }

   }

   /**
    * Shows the player's health, mana, power, speed and a derived skill value, each in its own
    * colour, in rows stepping down from one row above the centre.
    */
   public final void drawStats(Graphics graphics) {
      int left = this.centerX - 35;
      drawOutlinedText(graphics, "\u5b8c\u6210\u4efb\u52a1", this.centerX, this.centerY - this.lineHeight * 3, 17, 1, 4473924, 12303291);
      String line = "\u751f\u547d\u503c:" + this.game.actors[GameWorld.player].health + "/" + this.game.actors[GameWorld.player].maxHealth;
      this.infoText = line;
      drawOutlinedText(graphics, line, left, this.centerY - this.lineHeight, 20, 1, 4473924, 16744576);
      line = "\u9b54\u6cd5\u503c:" + this.game.actors[GameWorld.player].mana + "/" + this.game.actors[GameWorld.player].maxMana;
      this.infoText = line;
      drawOutlinedText(graphics, line, left, this.centerY, 20, 1, 4473924, 8421631);
      line = "\u5f3a\u58ee\u503c:" + this.game.actors[GameWorld.player].power;
      this.infoText = line;
      drawOutlinedText(graphics, line, left, this.centerY + this.lineHeight, 20, 1, 4473924, 4259648);
      line = "\u901f\u5ea6\u503c:" + this.game.actors[GameWorld.player].speed;
      this.infoText = line;
      drawOutlinedText(graphics, line, left, this.centerY + this.lineHeight * 2, 20, 1, 4473924, 16777024);
      // The skill value is xp / 8 + 1 with integer division. For example, xp 20 shows 3 and xp 0
      // shows 1.
      line = "\u6280\u80fd\u503c:" + (this.game.actors[GameWorld.player].xp / 8 + 1);
      this.infoText = line;
      drawOutlinedText(graphics, line, left, this.centerY + this.lineHeight * 3, 20, 1, 4473924, 16777215);
      drawOutlinedText(graphics, "\u7ee7\u7eed", 20, 190, 17, 1, 4473924, 16777215);
   }

   /**
    * Calls keyPressed(KEY_NUM4) on every frame. In state 13 the call acts like a key press, so
    * once 2000 ms have passed the splash starts loading without user input. After that, the reset
    * of lastActionTime keeps the repeated calls from restarting it.
    */
   public final void drawSplash(Graphics graphics) {
      graphics.drawImage(this.game.titleImage, this.centerX, this.centerY, 3);
      this.keyPressed(KEY_NUM4);
   }

   /**
    * Text-only credits, centred and top-anchored at fixed row offsets from centerY.
    */
   public final void drawAbout(Graphics graphics) {
      drawOutlinedText(graphics, "\u793a\u4f8b\u516c\u53f8\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c", this.centerX, this.centerY - this.lineHeight * 6, 17, 1, 4473924, 12303291);
      drawOutlinedText(graphics, "\u5931\u843d\u7684\u4f20\u5947", this.centerX, this.centerY - this.lineHeight * 5, 17, 1, 4473924, 12303291);
      drawOutlinedText(graphics, "\u5355\u4eba\u6a21\u5f0f \u7248\u672c\u53f71.00", this.centerX, this.centerY - this.lineHeight * 3, 17, 1, 4473924, 12303291);
      drawOutlinedText(graphics, "\u7248\u6743\u6240\u67092005", this.centerX, this.centerY - this.lineHeight * 1, 17, 1, 4473924, 12303291);
      drawOutlinedText(graphics, " ", this.centerX, this.centerY, 17, 1, 4473924, 12303291);
      drawOutlinedText(graphics, " ", this.centerX, this.centerY + this.lineHeight * 1, 17, 1, 4473924, 12303291);
      drawOutlinedText(graphics, " ", this.centerX, this.centerY + this.lineHeight * 3, 17, 1, 4473924, 12303291);
   }

   /**
    * Clears the screen to black, with 16 extra rows, then draws the frame and border except on the
    * about (12) and splash (13) screens. It then draws the current screen and runs the loading
    * sequence when it is active.
    */
   public final void drawFrame(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight + 16);
      // The story page (5) and result page (2) draw their own face image, so the title image and
      // heading are left out there.
      if(this.screenState != 12 && this.screenState != 13) {
         if(this.screenState != 5 && this.screenState != 2) {
            graphics.drawImage(this.game.titleImage, this.centerX, this.screenHeight - 54, 3);
         }

         if(this.screenState != 5 && this.screenState != 2) {
            graphics.drawImage(this.game.titleHeading, this.centerX, 32, 3);
         }

         if(this.screenState != 0) {
            graphics.setColor(0, 55, 165);
            graphics.drawRect(2, 2, this.screenWidth - 4, this.screenHeight - 4);
            // inner border cycles through shades of blue
            int step = 1;
            // The inner border colour is set by the highest threshold the phase passes, over a
            // 16-frame cycle. Phases 0 and 1 keep the outer border's colour, 2 and 3 give
            // (0,75,144), and phase 9 gives (0,113,240). Phase 15 ends on (0,79,160).
            int phase = this.game.tick % (16 * step);
            if(phase > 1 * step) {
               graphics.setColor(0, 75, 144);
            }

            if(phase > 2 * step) {
               graphics.setColor(0, 75, 144);
            }

            if(phase > 3 * step) {
               graphics.setColor(0, 95, 176);
            }

            if(phase > 4 * step) {
               graphics.setColor(0, 95, 176);
            }

            if(phase > 5 * step) {
               graphics.setColor(0, 73, 208);
            }

            if(phase > 6 * step) {
               graphics.setColor(0, 73, 208);
            }

            if(phase > 7 * step) {
               graphics.setColor(0, 113, 240);
            }

            if(phase > 8 * step) {
               graphics.setColor(0, 113, 240);
            }

            if(phase > 9 * step) {
               graphics.setColor(0, 107, 240);
            }

            if(phase > 10 * step) {
               graphics.setColor(0, 107, 240);
            }

            if(phase > 11 * step) {
               graphics.setColor(0, 107, 240);
            }

            if(phase > 12 * step) {
               graphics.setColor(0, 63, 192);
            }

            if(phase > 13 * step) {
               graphics.setColor(0, 63, 192);
            }

            if(phase > 14 * step) {
               graphics.setColor(0, 79, 160);
            }

            graphics.drawRect(4, 4, this.screenWidth - 8, this.screenHeight - 8);
         }
      }

      // State 0 lasts one frame after loading. It switches to the main menu with a slide, so the
      // menu appears once slidePos climbs back above the threshold.
      if(this.screenState == 0) {
         graphics.setColor(15658734);
         this.screenState = 4;
         this.slideFlag = 1;
         this.slidePos = (byte)(this.slidePos - 25);
      }

      // Menu contents are drawn only past the same slidePos threshold that keyPressed uses. Below
      // it only the background, frame and border show.
      if(this.slidePos > this.centerX - 5) {
         switch(this.screenState) {
         case 1:
            this.drawPauseMenu(graphics);
            break;
         case 2:
            this.drawResult(graphics);
            break;
         case 4:
            this.drawMainMenu(graphics);
            break;
         case 5:
            this.drawStoryPage(graphics);
            break;
         case 8:
            this.drawHelpPage(graphics);
            break;
         case 9:
            this.drawScores(graphics);
            break;
         case 11:
            this.drawStats(graphics);
            break;
         case 12:
            this.drawAbout(graphics);
            break;
         case 13:
            this.drawSplash(graphics);
            break;
         default:
            break;
         }
      }

      // loadingStep is 0 when idle and set to 2 by the splash handler. It then counts 3, 4, 5, 6 on
      // successive frames while the loading text shows, and the loading below runs on the frame it
      // passes 5. Resetting lastActionTime there makes the main menu ignore keys for 2000 ms.
      if(this.loadingStep > 1) {
         ++this.loadingStep;
         drawOutlinedText(graphics, "\u88c5\u8f7d\u8d44\u6e90.....", this.centerX, 190, 17, 1, 0, 16777215);
         if(this.loadingStep > 5) {
            // A failed load keeps the previous images. If the first image fails, the heading is
            // not attempted.
            try {
               this.game.titleImage = Image.createImage("/titlechar.png");
               System.out.println("gamefunction.title = " + this.game.titleImage);
               this.game.titleHeading = Image.createImage("/titleheading.png");
            } catch (Exception e) {
               ;
            }

            // After loading, keys are held off for 2000 ms. Sound 6 plays, and GameWorld loads its
            // resource pack and images before loadingStep returns to 0.
            this.lastActionTime = System.currentTimeMillis();
            this.screenState = 0;
            this.sound.stop();
            this.sound.play(6);
            this.game.loadResourcePack();
            this.game.loadImages();
            this.loadingStep = 0;
         }
      }

   }

}
