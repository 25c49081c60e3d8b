/*
 * Moves the screen-change slide forward by 8 on each run and then repaints. slidePos is capped at
 * 127. For example, with centerX 64, a slide from 0 ends on the eighth run at 64, the first value
 * above 59. The tests create one of these and call run directly to step the game one frame.
 */
import java.util.TimerTask;

/**
 * The game loop: GameScreen.paint schedules it every 60 ms, and each run repaints the canvas. It
 * also runs the screen change that the code starts with slideFlag 1 and a lower slidePos: slidePos
 * climbs back until it passes centerX - 5, where the screen draws and takes keys again.
 */
public class GameTimerTask extends TimerTask {
   private GameScreen screen;

   public GameTimerTask(GameScreen screen) {
      this.screen = screen;
   }

   public void run() {
      if(this.screen.slidePos <= this.screen.centerX - 5) {
         // slidePos is a byte, so it stops at 127 instead of wrapping.
         this.screen.slidePos = (byte)Math.min(this.screen.slidePos + 8, 127);
         // slideFlag 1 marks a change whose end action is still owed. Clearing it here makes that
         // action fire once per change, while later runs only repaint.
         if(this.screen.slidePos > this.screen.centerX - 5 && this.screen.slideFlag == 1) {
            // A change from the about screen leads to the legal splash; one that ends on the play
            // state resumes play.
            if(this.screen.screenState == 12) {
               this.screen.screenState = 13;
            } else if(this.screen.screenState == ww_Main.playScreen) {
               this.screen.overlayMode = 0;
            }

            this.screen.slideFlag = 0;
         }
      }

      this.screen.repaint();
   }
}
