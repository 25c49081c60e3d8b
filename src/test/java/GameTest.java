/*
 * Each test starts from wherever the previous one left the screen, the records and the static
 * fields of GameWorld and GameScreen. Tests that change difficulty, sound or the continue level
 * therefore put them back at the end, and the method names fix the order. press taps a key past
 * the input guard, hold keeps a key down across frames, and settle waits out a slide. Record
 * numbers follow SaveStore's layout.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator as its host does, then plays it through GameScreen's key handlers.
 * The tests are one session in the order a player meets the game; each frame() is one run of
 * the game loop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   /**
    * Key codes the handlers take for the arrows, fire and the two soft keys; digits, '*' and '#'
    * are passed as their character codes.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   @BeforeClass
   public static void startHost() throws Exception {
      // Removes MicroEmulator's stored state so that no records from an earlier run survive;
      // asserts on stored values such as record(3) being 0 rely on this.
      deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
      start();
   }

   /**
    * Depth first, because a directory can only be deleted once it is empty. A missing path gives
    * null from listFiles, so the only effect is a delete that fails.
    */
   static void deleteAll(File file) {
      File[] files = file.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
         deleteAll(files[i]);
      }
      file.delete();
   }

   // Starts ww_Main in the host with its record store in files, waits out the company splash, and
   // takes over the game loop so that each frame() runs it once.
   static void start() throws Exception {
      // Cleared first so the wait below sees the new MIDlet's screen and not one left from an
      // earlier start.
      ww_Main.gameScreen = null;
      // "--rms file" keeps records in files so they outlive a restart. The system class loader
      // makes the game use the test's own classes, so both share the same statics.
      Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "ww_Main"});
      // Waits up to 20 s for the splash to hand over and for paint to create the timer.
      long end = System.currentTimeMillis() + 20000;
      while ((ww_Main.gameScreen == null || ww_Main.gameScreen.timer == null) && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      // The real timer is cancelled so only frame() advances the game; the sleep lets a run
      // already under way finish.
      ww_Main.gameScreen.timer.cancel();
      Thread.sleep(200);
   }

   // A new start of the game, with the statics a new process would have.
   static void restart() throws Exception {
      // The statics are set back to a first start's values because they outlive the MIDlet in this
      // JVM. Any other value seen after start must therefore come from the records: in step07,
      // difficulty 3 can only have been read back from record 11.
      screen().game.resetGame();
      GameWorld.currentLevel = 0;
      GameWorld.continueLevel = 0;
      GameScreen.difficulty = 1;
      GameScreen.soundOn = 0;
      start();
      toMainMenu();
   }

   static GameScreen screen() {
      return ww_Main.gameScreen;
   }

   static Actor hero() {
      // The slot of the creature under control; it changes with '#' and when the hero dies.
      return screen().game.actors[GameWorld.player];
   }

   static void frame() {
      // The task holds only the screen, so a fresh one equals one tick of the scheduled loop.
      new GameTimerTask(screen()).run();
      // run itself only slides and repaints, so the game's updates happen in the paint that
      // serviceRepaints forces now, before the next assert.
      screen().serviceRepaints();
   }

   static void frames(int count) {
      for (int i = 0; i < count; i++) {
         frame();
      }
   }

   // Runs frames until a screen change ends and the screen takes keys again.
   static void settle() {
      // The cap of 100 frames makes a slide that never ends fail on the caller's assert instead of
      // hanging.
      for (int i = 0; i < 100 && (screen().slideFlag != 0 || screen().slidePos <= screen().centerX - 5); i++) {
         frame();
      }
   }

   // A key press after the 2 s guard that menus and result screens keep.
   static void press(int key) {
      // Moving lastActionTime back 2001 ms passes the guard without waiting. Both events go in
      // before any frame, so the game sees a tap.
      screen().lastActionTime -= 2001;
      screen().keyPressed(key);
      screen().keyReleased(key);
   }

   // The way from the about screen to the main menu.
   static void toMainMenu() {
      // The about screen first finishes sliding in. '5' then starts the change to the legal
      // splash, which moves on to the menu, 4, by itself.
      settle();
      assertEquals(12, screen().screenState);
      press('5');
      settle();
      assertEquals(13, screen().screenState);
      for (int i = 0; i < 100 && screen().screenState != 4; i++) {
         frame();
      }
      settle();
      assertEquals(4, screen().screenState);
   }

   // Chooses a menu entry and waits for the screen it opens.
   static void choose(int entry) {
      // Sets the cursor directly, skipping the up and down rules that step02 checks.
      screen().menuIndex = entry;
      press(FIRE);
      settle();
   }

   // The right soft key back to the main menu.
   static void back() {
      press(RIGHT_SOFT);
      settle();
      assertEquals(4, screen().screenState);
   }

   // From the main menu: "new game", then the left soft key on the story page.
   static void newGame() {
      // setState(4) lets this start from any screen, even mid-level. Entry 1 opens the story, and
      // the left soft key starts play with no overlay.
      GameScreen.setState(4);
      choose(1);
      press(LEFT_SOFT);
      assertEquals(0, screen().overlayMode);
   }

   static void clearOthers() {
      // Zero health empties every one of the 90 creature slots except the hero's, so no other
      // creature acts.
      for (int i = 0; i < 90; i++) {
         if (i != GameWorld.player) {
            screen().game.actors[i].health = 0;
         }
      }
   }

   static void hold(int key, int count) {
      // The key stays down for count frames, unlike press, which releases it before any frame
      // runs.
      screen().keyPressed(key);
      frames(count);
      screen().keyReleased(key);
   }

   static int record(int n) {
      // The int part of record n, or 0 if the record is missing.
      screen().recordStore.seek(n);
      return screen().recordStore.readInt();
   }

   @Test
   public void step01_startShowsAboutThenLegalSplashAndMainMenu() {
      // At a first start the overlay is up while the about screen slides in.
      assertEquals(1, screen().overlayMode);
      toMainMenu();
      assertNotNull(screen().game.effectImages[44][0]);
   }

   @Test
   public void step01_theSettingsOfAFirstStartComeBackAfterANewStartWithoutExit() throws Exception {
      // Enters play and then starts again. Difficulty 1 and sound off return, and a score saved
      // now lands in record 1, since the record number is the difficulty.
      newGame();
      restart();
      assertEquals(1, GameScreen.difficulty);
      assertEquals(0, GameScreen.soundOn);
      GameWorld.overallScore = 70;
      screen().saveProgress();
      assertEquals(70, record(1));
   }

   @Test
   public void step02_menuCursorWrapsAndSkipsDimmedContinue() {
      // Without a continue level, entry 2 is skipped: down from 1 goes to 3, up from 1 wraps to 7,
      // and down from 7 wraps to 1.
      GameWorld.continueLevel = 0;
      screen().menuIndex = 1;
      press(DOWN);
      assertEquals(3, screen().menuIndex);
      press(UP);
      assertEquals(1, screen().menuIndex);
      press(UP);
      assertEquals(7, screen().menuIndex);
      press(DOWN);
      assertEquals(1, screen().menuIndex);
      // With a level to continue, down from 1 stops at entry 2.
      GameWorld.continueLevel = 2;
      press(DOWN);
      assertEquals(2, screen().menuIndex);
      GameWorld.continueLevel = 0;
   }

   @Test
   public void step03_helpTurnsTwoPagesAndGoesBack() {
      // Entry 3 is help, screen 8, which opens on page 1.
      choose(3);
      assertEquals(8, screen().screenState);
      assertEquals(1, screen().pageIndex);
      // Page 2 is the last, so the second right press leaves the page at 2.
      press(RIGHT);
      press(RIGHT);
      assertEquals(2, screen().pageIndex);
      press(LEFT);
      assertEquals(1, screen().pageIndex);
      back();
   }

   @Test
   public void step04_scoresKeepTheBestPerDifficulty() {
      // At difficulty 2, saving 50 and then 30 leaves 50 in record 2, so only a higher score
      // replaces the stored one; record 3 stays 0.
      GameScreen.difficulty = 2;
      GameWorld.overallScore = 50;
      screen().saveProgress();
      GameWorld.overallScore = 30;
      screen().saveProgress();
      GameScreen.difficulty = 1;
      assertEquals(50, record(2));
      assertEquals(0, record(3));
      // Entry 6 is the score screen, 9.
      choose(6);
      assertEquals(9, screen().screenState);
      back();
   }

   @Test
   public void step05_difficultyCyclesClearsContinueIsStoredAndMultipliesPower() {
      // FIRE on entry 4 cycles the difficulty 3, then 1, then 2. Each step clears the continue
      // level and stores the new value in record 11.
      GameScreen.difficulty = 3;
      GameWorld.continueLevel = 3;
      screen().menuIndex = 4;
      press(FIRE);
      assertEquals(1, GameScreen.difficulty);
      assertEquals(0, GameWorld.continueLevel);
      assertEquals(1, record(11));
      press(FIRE);
      assertEquals(2, GameScreen.difficulty);
      assertEquals(2, record(11));
      // startLevel applies the difficulty to the hero, which gives power 6 at difficulty 2.
      screen().game.startLevel();
      assertEquals(6, hero().power);
      GameScreen.difficulty = 1;
   }

   @Test
   public void step06_soundTogglesInMainAndPauseMenus() {
      // Entry 5 of the main menu and entry 2 of the pause menu, state 1, each flip soundOn between
      // 0 and 1.
      GameScreen.soundOn = 0;
      screen().menuIndex = 5;
      press(FIRE);
      assertEquals(1, GameScreen.soundOn);
      // With sound on, the effect of this press goes to the media API; with no audio device the
      // call fails and the game goes on.
      press(FIRE);
      assertEquals(0, GameScreen.soundOn);
      GameScreen.setState(1);
      screen().menuIndex = 2;
      press(FIRE);
      assertEquals(1, GameScreen.soundOn);
      press(FIRE);
      assertEquals(0, GameScreen.soundOn);
      GameScreen.setState(4);
   }

   @Test
   public void step07_exitStoresSettingsThatANewStartRestores() throws Exception {
      // Entry 7 exits. It must store difficulty 3 and sound on, then end the MIDlet.
      GameScreen.difficulty = 3;
      GameScreen.soundOn = 1;
      ww_Main midlet = screen().midlet;
      screen().menuIndex = 7;
      press(FIRE);
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
      // restart sets the statics to 1 and 0, so the 3 and 1 checked below can only come from
      // records 11 and 10. Record 2 still holds the 50 from step04.
      restart();
      assertEquals(3, GameScreen.difficulty);
      assertEquals(1, GameScreen.soundOn);
      assertEquals(50, record(2));
      GameScreen.difficulty = 1;
      GameScreen.soundOn = 0;
   }

   @Test
   public void step08_newGameShowsStoryThenStartsLevel1() {
      // Choosing new game resets the level and the score while only the story is shown, so the 99
      // is gone before play begins.
      GameWorld.overallScore = 99;
      choose(1);
      assertEquals(5, screen().screenState);
      assertEquals(0, GameWorld.currentLevel);
      assertEquals(0, GameWorld.overallScore);
      // Back from the story, newGame then enters level 1: a map 24 tiles wide with the hero at the
      // centre of tile (3, 2), which is 56, 40 for 16-pixel tiles.
      back();
      newGame();
      assertEquals(24, GameWorld.mapWidth);
      assertEquals(3 * 16 + 8, hero().x);
      assertEquals(2 * 16 + 8, hero().y);
   }

   @Test
   public void step09_eachKeyTurnsTheHeroAsTheHelpPageSays() {
      newGame();
      clearOthers();
      // On the keypad 2 is up and 8 is down. 3, 9, 7 and 1 give the diagonals, up-right 2,
      // down-right 6, down-left 10 and up-left 14, halfway between the sides.
      int[][] keyAndDir = {{UP, 0}, {RIGHT, 4}, {DOWN, 8}, {LEFT, 12}, {'2', 0}, {'6', 4}, {'8', 8}, {'4', 12},
            {'3', 2}, {'9', 6}, {'7', 10}, {'1', 14}};
      for (int i = 0; i < keyAndDir.length; i++) {
         // Holding a key for a single frame is enough to turn the hero.
         hold(keyAndDir[i][0], 1);
         assertEquals("key " + keyAndDir[i][0], keyAndDir[i][1], hero().dir);
      }
   }

   @Test
   public void step09_heroWalksAndTheCameraFollows() {
      newGame();
      int x = hero().x;
      // Fifteen frames right must move more than 30 pixels, over 2 per frame, and scroll the
      // camera.
      hold(RIGHT, 15);
      assertTrue(hero().x > x + 30);
      assertTrue(screen().game.cameraX > 0);
      int y = hero().y;
      // '8' walks down, and y grows downward.
      hold('8', 15);
      assertTrue(hero().y > y + 30);
   }

   @Test
   public void step09_fiveJumpsWithAnEmptySlotAndDropsTheSelectedItem() {
      newGame();
      // With the selected slot empty, '5' jumps and the altitude rises above 0. The ten frames
      // that follow pass before the next press.
      hold('5', 1);
      assertTrue(hero().altitude > 0);
      frames(10);
      // With kind 45 and 3 charges in slot 0, '5' drops the item instead: the slot empties, and a
      // particle of that kind carries the 3 charges in its health.
      hero().inventory[0][0] = 45;
      hero().inventory[0][1] = 3;
      hold('5', 1);
      assertEquals(0, hero().inventory[0][0]);
      boolean dropped = false;
      for (int i = 0; i < 120; i++) {
         Actor item = screen().game.particles[i];
         dropped |= item.health == 3 && item.kind == 45;
      }
      assertTrue(dropped);
   }

   @Test
   public void step09_walkingOverItemsFillsSlotsAndZeroCycles() {
      newGame();
      // Twelve frames down from the start pass over items that fill the first two slots; item
      // kinds are 40 and above.
      hold(DOWN, 12);
      assertTrue(hero().inventory[0][0] >= 40);
      assertTrue(hero().inventory[1][0] >= 40);
      // Each '0' moves the selection to the next slot; nine presses go round all nine slots back
      // to 0.
      hold('0', 1);
      assertEquals(1, GameWorld.selectedSlot);
      for (int i = 0; i < 8; i++) {
         hold('0', 1);
      }
      assertEquals(0, GameWorld.selectedSlot);
   }

   // Puts an item in slot 0, selects it and presses '*' once the use cooldown is over.
   static void use(int kind) {
      // Ten frames let the use cooldown from the previous press run out.
      frames(10);
      hero().inventory[0][0] = (byte)kind;
      hero().inventory[0][1] = 2;
      GameWorld.selectedSlot = 0;
      hold('*', 1);
   }

   @Test
   public void step09_starUsesTheSelectedItem() {
      newGame();
      clearOthers();
      // Kind 40 heals: from 1 health the hero ends at 26, or at maxHealth if that is lower, and
      // one of the 2 charges is spent.
      hero().health = 1;
      use(40);
      assertEquals(Math.min(26, hero().maxHealth), hero().health);
      assertEquals(1, hero().inventory[0][1]);
      // Kind 51 costs 5 mana, from 20 to 15, and fires exactly one shot, a kind-10 particle.
      hero().mana = 20;
      use(51);
      frames(2);
      int shots = 0, shot = 0;
      for (int i = 0; i < 120; i++) {
         if (screen().game.particles[i].health > 0 && screen().game.particles[i].kind == 10) {
            shots++;
            shot = i;
         }
      }
      assertEquals(1, shots);
      assertEquals(15, hero().mana);
      // A troll that survives the shot loses its power once.
      Actor troll = screen().game.actors[spawnBeside(0, 1, 80)];
      troll.speed = 0;
      troll.health = troll.maxHealth = 100;
      // Putting the shot on the troll makes the hit land on the next frame instead of after the
      // shot has flown there.
      screen().game.particles[shot].x = troll.x;
      screen().game.particles[shot].y = troll.y;
      int power = screen().game.particles[shot].power;
      frame();
      assertEquals(100 - power, troll.health);
      // Kind 45 summons one kind-6 creature on the player's team.
      use(45);
      int summoned = 0;
      for (int i = 0; i < 90; i++) {
         summoned += screen().game.actors[i].health > 0 && screen().game.actors[i].kind == 6 && screen().game.actors[i].team == 0 ? 1 : 0;
      }
      assertEquals(1, summoned);
      // Kind 54 opens the level-up menu, menuSelection 1. Unlike the other items, it empties the
      // slot even though a charge is left.
      use(54);
      assertEquals(1, GameWorld.menuSelection);
      assertEquals(0, hero().inventory[0][0]);
   }

   // Puts a new creature of the given kind and side beside the hero and returns its slot.
   static byte spawnBeside(int kind, int side, int dx) {
      // spawnActor picks the slot; the position is then set so the creature stands dx pixels to
      // the right of the hero on the same row.
      byte slot = screen().game.spawnActor((byte)kind, side);
      screen().game.actors[slot].x = hero().x + dx;
      screen().game.actors[slot].y = hero().y;
      return slot;
   }

   @Test
   public void step09_meleeOnContactHurtsBothSidesWithDamageNumbersAndDialogue() {
      newGame();
      clearOthers();
      // Both sides start at 100 health so neither dies in 30 frames; 4 pixels apart, they are in
      // contact.
      hero().health = hero().maxHealth = 100;
      Actor troll = screen().game.actors[spawnBeside(0, 1, 4)];
      troll.speed = 0;
      troll.health = troll.maxHealth = 100;
      hold('*', 30);
      assertTrue(troll.health < 100);
      assertTrue(hero().health < 100);
      boolean numbers = false;
      for (int i = 0; i < 120; i++) {
         // Damage numbers are kind-39 particles.
         numbers |= screen().game.particles[i].kind == 39;
      }
      assertTrue(numbers);
      assertTrue(screen().game.speakerName.length() > 0);
   }

   @Test
   public void step09_killsGiveXpAndTheLevelUpMenuRaisesTheChosenStat() {
      newGame();
      clearOthers();
      byte troll = spawnBeside(0, 1, 80);
      // 6 xp plus 2 for the kill makes 8, and this kill also opens the level-up menu.
      hero().xp = 6;
      // 100 damage from the hero's slot kills the troll outright and credits the hero with it.
      screen().game.damageActor(troll, 100, 0, GameWorld.player);
      assertEquals(0, screen().game.actors[troll].health);
      assertEquals(8, hero().xp);
      assertEquals(1, GameWorld.menuSelection);
      // Holding down moves the choice until it reaches 3, power; '5' confirms it, closes the menu
      // and adds 2.
      screen().keyPressed(DOWN);
      for (int i = 0; i < 20 && GameWorld.menuSelection != 3; i++) {
         frame();
      }
      screen().keyReleased(DOWN);
      int power = hero().power;
      hold('5', 1);
      assertEquals(0, GameWorld.menuSelection);
      assertEquals(power + 2, hero().power);
   }

   @Test
   public void step09_hashSwitchesToANearbyAlly() {
      newGame();
      // '#' hands control to an ally close by: at the start of level 1 that is slot 1, on the
      // player's team.
      hold('#', 1);
      assertEquals(1, GameWorld.player);
      assertEquals(1, GameWorld.currentCreature);
      assertEquals(0, hero().team);
   }

   @Test
   public void step09_lavaHurts() {
      newGame();
      clearOthers();
      hero().health = hero().maxHealth = 100;
      // Tile (2, 8) of level 1 is lava; ninety frames on it cost health.
      hero().x = 2 * 16 + 8;
      hero().y = 8 * 16 + 8;
      frames(90);
      assertTrue(hero().health < 100);
   }

   static int distanceToHero(Actor actor) {
      return Math.abs(actor.x - hero().x) + Math.abs(actor.y - hero().y);
   }

   @Test
   public void step09_enemiesChaseAndFleeWhenBadlyHurt() {
      newGame();
      clearOthers();
      hero().health = hero().maxHealth = 100;
      // The hero stands on open ground at tile (10, 10). A troll 96 pixels to the right with
      // aggression 40 must close to under 60 pixels in 40 frames.
      hero().x = hero().y = 10 * 16 + 8;
      Actor troll = screen().game.actors[spawnBeside(0, 1, 96)];
      troll.aggression = 40;
      frames(40);
      assertTrue(distanceToHero(troll) < 60);
      troll.x = hero().x + 96;
      troll.y = hero().y;
      // At 1 health of 30 the same troll must end up further away than the 96 pixels it starts at.
      troll.health = 1;
      troll.maxHealth = 30;
      frames(40);
      assertTrue(distanceToHero(troll) > 96);
   }

   @Test
   public void step10_pauseResumesWithKeysClearedOrGoesBackToTheMenu() {
      newGame();
      // RIGHT is still held when pausing; after resuming keyRight must be false, so the hero does
      // not walk on by itself.
      screen().keyPressed(RIGHT);
      // The left soft key pauses: overlay 1 and state 1, the pause menu.
      press(LEFT_SOFT);
      assertEquals(1, screen().overlayMode);
      assertEquals(1, screen().screenState);
      press(FIRE);
      settle();
      assertEquals(0, screen().overlayMode);
      assertFalse(GameWorld.keyRight);
      press(LEFT_SOFT);
      // Entry 3 of the pause menu goes back to the main menu.
      choose(3);
      assertEquals(4, screen().screenState);
   }

   static void stepOnTheFlag() {
      clearOthers();
      // Tile (21, 21) holds the flag; stepping on it brings up the result screen, 11, after one
      // frame.
      hero().x = hero().y = 21 * 16 + 8;
      frame();
      assertEquals(11, screen().screenState);
   }

   @Test
   public void step11_theFlagShowsStatsThenTheNextStoryAndStoresProgress() {
      newGame();
      hero().xp = 10;
      hero().inventory[2][0] = 43;
      hero().inventory[2][1] = 1;
      // newGame left overallScore at 0, so the 24 checked below comes wholly from the end of this
      // level.
      GameWorld.levelScore = 4;
      stepOnTheFlag();
      assertEquals(24, GameWorld.overallScore);
      int health = hero().health;
      int maxHealth = hero().maxHealth;
      // '5' moves on to the next story. It sets level 1 (counted from 0) and continue point 1, and
      // stores records 9 and 4, and record 14 for slot 2, which is 12 + 2.
      press('5');
      settle();
      assertEquals(5, screen().screenState);
      assertEquals(1, GameWorld.currentLevel);
      assertEquals(1, GameWorld.continueLevel);
      assertEquals(1, record(9));
      assertEquals(health, record(4));
      assertEquals(43, record(14));
      // Starting the next level keeps the hero's max health and items.
      press(LEFT_SOFT);
      assertEquals(maxHealth, hero().maxHealth);
      assertEquals(43, hero().inventory[2][0]);
   }

   @Test
   public void step12_continueAfterANewStartResumesTheStoredLevelAndHero() throws Exception {
      // A new start reads continue level 1 back from record 9, so down from entry 1 now stops at
      // continue.
      restart();
      assertEquals(1, GameWorld.continueLevel);
      screen().menuIndex = 1;
      press(DOWN);
      assertEquals(2, screen().menuIndex);
      press(FIRE);
      settle();
      assertEquals(5, screen().screenState);
      assertEquals(1, GameWorld.currentLevel);
      press(LEFT_SOFT);
      // Record 4 holds health as its int and max health as its short.
      screen().recordStore.seek(4);
      assertEquals(screen().recordStore.readInt(), hero().health);
      assertEquals(screen().recordStore.readShort(), hero().maxHealth);
      assertEquals(43, hero().inventory[2][0]);
   }

   @Test
   public void step13_deathPassesControlToAnAllyElseShowsFailureAndStoresTheScore() {
      newGame();
      byte first = GameWorld.player;
      // 1000 damage kills the hero. While an ally lives, control passes to it and no overlay
      // opens.
      screen().game.damageActor(first, 1000, 0, 90);
      assertEquals(0, screen().overlayMode);
      assertTrue(GameWorld.player != first);
      assertTrue(hero().health > 0);
      // With no one left, the next death shows the failure screen, 2. '5' then goes to the menu
      // and saves 500 as the best score for this difficulty.
      clearOthers();
      GameWorld.overallScore = 500;
      screen().game.damageActor(GameWorld.player, 1000, 0, 90);
      assertEquals(1, screen().overlayMode);
      assertEquals(2, screen().screenState);
      press('5');
      settle();
      assertEquals(4, screen().screenState);
      assertEquals(500, record(GameScreen.difficulty));
   }

   @Test
   public void step14_afterLevel6ComesSuccessAndTheScoreIsStored() {
      // Continues from level 5, the sixth, and reaches the flag. Leaving the result moves to level
      // 6, shows the success screen, also 2, and clears the continue point.
      GameWorld.continueLevel = 5;
      GameScreen.setState(4);
      choose(2);
      press(LEFT_SOFT);
      assertEquals(5, GameWorld.currentLevel);
      stepOnTheFlag();
      press('5');
      settle();
      assertEquals(2, screen().screenState);
      assertEquals(6, GameWorld.currentLevel);
      assertEquals(0, GameWorld.continueLevel);
      // The score is set just before leaving the success screen, so the stored 900 shows the save
      // happens on that press.
      GameWorld.overallScore = 900;
      press('5');
      settle();
      assertEquals(4, screen().screenState);
      assertEquals(900, record(GameScreen.difficulty));
   }
}
