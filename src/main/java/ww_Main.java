/*
 * Entry point that the device runs. It owns the one GameScreen, which it keeps in a static field
 * so that the rest of the game and the tests can reach it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp shows the company splash; when it ends, SplashCanvas calls start, which puts
 * the game canvas on screen with the about screen first.
 */
public class ww_Main extends MIDlet {
   /**
    * Null until start runs; the tests poll it to learn that the splash has ended.
    */
   public static GameScreen gameScreen;
   // screenState while playing: no screen uses this number, so drawFrame draws nothing for it.
   public static int playScreen = 3;

   public void startApp() {
      SplashCanvas splash = new SplashCanvas(this);
      Display.getDisplay(this).setCurrent(splash);
      new Thread(splash).start();
   }

   public void start() {
      gameScreen = new GameScreen(this);
      // 12 is the about screen; a slide from it leads on to the legal splash, 13.
      GameScreen.setState(12);
      Display.getDisplay(this).setCurrent(gameScreen);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
