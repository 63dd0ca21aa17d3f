/*
 * Wraps one media Player built from resource "/a" + id, MIDI for ids under 100 and WAV otherwise.
 * A static lastPlayer records the sound last started, so starting another first stops and
 * deallocates it. A static volume of zero or less blocks playback.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*音乐与音效播放*/
public final class SoundPlayer {
    private Player player;
    private static Player lastPlayer;
    public static int volume = 255;

    public SoundPlayer(int id) {
       try {
          DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/a" + id));
          if(id < 100) {
             this.player = Manager.createPlayer(stream, "audio/midi");
          } else {
             this.player = Manager.createPlayer(stream, "audio/x-wav");
          }
       } catch (Exception e) {
          // A missing resource or unsupported format leaves player null, which canPlay treats as
          // nothing to play.
          this.player = null;
       }

    }
    
    public static void stopAll() {
    	if (lastPlayer == null) {
            return;
         }
        try {
            lastPlayer.stop();
         } catch (Exception e) {
         }

         try {
            lastPlayer.deallocate();
            
         } catch (Exception e) {
            lastPlayer = null;
         }
    }
    
    private boolean canPlay() {
    	if (player == null) return false;
    	if (volume<=0) return false;
    	stopAll();
    	return true;
    }

    public final void play() {
    	if (volume==0) return;
        if (!canPlay()) return;
        try {
            // Set before start so the sound repeats 10000 times rather than once.
            player.setLoopCount(10000);
            player.realize();
            player.prefetch();
            player.start();
            lastPlayer = player;
         } catch (Exception e) {
         }
    }
}
