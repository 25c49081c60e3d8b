/*
 * Plays one effect by making a new Player from the resource and starting it; stop halts and closes
 * the last one made. The constructor keeps nothing, and play reads the static sound flag on each
 * call.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects 0-16, the files /snd0.wav to /snd16.wav, played through the MIDP media API while
 * GameScreen.soundOn is 1.
 */
public class SoundPlayer {
   private Player player;

   public SoundPlayer(GameScreen screen) {
   }

   public void play(int id) {
      if(GameScreen.soundOn == 1) {
         try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
            this.player.start();
         } catch (Exception e) {
            // Without an audio device the media calls fail, and the game goes on silent.
            this.player = null;
         }
      }
   }

   public void stop() {
      // Errors on closing are ignored and the field is always cleared, so calling stop twice does
      // nothing the second time.
      if(this.player != null) {
         try {
            this.player.stop();
            this.player.close();
         } catch (Exception e) {
            ;
         }

         this.player = null;
      }
   }
}
