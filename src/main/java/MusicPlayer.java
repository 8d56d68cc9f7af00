/*
 * Plays background music held in resource files: release stops and frees the current player,
 * loadTrack builds a new one that loops forever, and play does both and then starts it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final  class MusicPlayer
{
    public static String[] soundFiles = {
        "1.png", "2.png", "5.png", "4.png", "6.png"
    };
    public static Player player;
    public static int playState = 0;
    public MusicPlayer(){
        loadTrack(0); //初始加载第一首音乐
    }

    public final static void loadTrack(int index)
    {
        // The files keep .png names but are handed to the player as MIDI.
        InputStream inputStream = MusicPlayer.class.getResourceAsStream("/sprit/" + soundFiles[index]);
        try
        {
            player = Manager.createPlayer(inputStream, "audio/midi");
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track until the player is stopped.
            player.setLoopCount(-1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("music");
        }
    }

    public final static void play(int index) {
        // Only state 0 allows playback. Any other value leaves the current player as it is.
        if (playState == 0) {
            release(); //重置player,再次加载
            loadTrack(index);
            try {
                player.start();
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }
    }
    public static final void release() {
        // All exceptions are swallowed, including the case where no player has been created yet.
        try {
            player.stop();
            player.deallocate();
            player.close();
        } catch (Exception e) {
        }
    }
   
}
