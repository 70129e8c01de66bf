package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;

public final class SoundManager
{
  private static String[] playlist;
  private static javax.microedition.media.Player player;
  private static int defaultVolume = 100;
  private static javax.microedition.media.control.VolumeControl control;

  private static SoundManager instance = null;
  private static boolean enabled = true;
  
  public static int volume = defaultVolume;
  public static int currentIndex = -1;
  private static int trackCount = 0;
  
  
  private final static String[][] mimeTypes =
  {
    { ".amr", "audio/amr" },
    { ".mid", "audio/midi" },
  };
  
  private static int pendingIndex = -2; // track which is to play when the sound is enabled
  private static int savedVolume = volume;
  
  /**
   * Stops the currently playing track
   */
  public static void stop()
  {
    // Failures when closing are ignored, so control and currentIndex are always reset.
    try 
    {
      if (player != null)
      {
        player.close();
        player = null;
      }
    } // try
    catch (Exception ex)
    {
      // Do Nothing.
    } // catch

    control = null;
    currentIndex = -1;
    
    Application.collectGarbage();
  } // stop
  
  
  /**
   * Stops playing the sound if the index is zero.
   * @param index the sound to check to stop.
   */
  public static void stopIfZero(int index)
  {
    if (index == 0)
    {
      stop();
    } // if (index == 0)
  } // stopIfZero
  
  
  
  /**
   * Plays the track at the specified index, loading it first if it
   * is not the current one.
   * @param index the track index.
   * @param loop whether the track repeats.
   */
  public static void play(int index, boolean loop)
  {
    if (enabled)
    {
      try
      {
        // The current track is replayed without loading it again. setPlaylist and stop set
        // currentIndex to -1, which forces a load.
        if (index == currentIndex || load(index))
        {
          // -1 is passed when looping and 1 for a single play.
          player.setLoopCount(loop ? -1 : 1);
          if (control != null)
          {
            control.setLevel(volume);
          } // if (control != null)
          player.start();
          
          // A track that starts ends a pending flush, so onStop does not run again after the next
          // frame (it would restart the saved track, or stop the fishing music, on every frame).
          GameScreen.keepFlushPending = false;
        } // if (index == currentIndex || load(index))
      } // try
      catch (javax.microedition.media.MediaException ex) 
      {
        // Do Nothing.
      } // catch
      catch (Exception ex) 
      {
        // Do Nothing.
      } // catch
    } // if (enabled)
  } // play
  
  
  
  
  /**
   * Enables or disables sound. Disabling stops the current track.
   * @param value the value to set it to.
   */
  public static void setEnabled(boolean value)
  {
    enabled = value;
    if (!enabled)
    {
      // Passing 0 makes this an unconditional stop.
      SoundManager.stopIfZero(0);
    } // if (!enabled)
  } // setEnabled
  
  
  public static void setPlaylist(String[] value)
  {
    playlist = value;
    // value must not be null, since trackCount is taken from its length.
    trackCount = playlist.length;
    if (instance == null)
    {
      instance = new SoundManager();
    } // if (instance == null)
    // Forces the next play to load from the new list even if the index is unchanged.
    currentIndex = -1;
  } // setPlaylist
  
  
  
  public static void applyPending()
  {
    if (savedVolume != volume)
    {
      setVolume(savedVolume);
    } // if (savedVolume != volume)
    
    // -1 requests a stop and -2 means nothing is pending. Any other value is a track to play once.
    // Each request is cleared after it runs.
    if (pendingIndex == -1)
    {
      SoundManager.stopIfZero(0);
      pendingIndex = -2;
    } // if (pendingIndex == -1)
    else if (pendingIndex != -2)
    {
      play(pendingIndex, false);
      pendingIndex = -2;
    } // else if (pendingIndex != -2)
  }
  
  
  public static void setVolume(int vol)
  {
    volume = vol;
    // Keeping savedVolume equal to volume stops applyPending from setting the volume again.
    savedVolume = volume;
    defaultVolume = volume;
    if (control != null)
    {
      control.setLevel(volume);
    } // if (control != null)
  } // setVolume
  
  
  /**
   * Loads a track based on the index of the playlist.
   * 
   * @param index index of the track to load.
   * @return false if the track type is unknown, the resource is missing or the player fails
   *
   */
  private static boolean load(int index)
  {
    InputStream resourceContents = null;
    String mimeType = null;

    // The previous player is closed before a new one is created, so at most one player is held.
    if (player != null)
    {
      try
      {
        player.close();
        player = null;
      } // try
      catch (Exception ex)
      {
        // Do Nothing.
      } // catch
    } // if (player != null)
    
    control = null;
    // With the previous player closed no track is current until this one loads.
    currentIndex = -1;

    try
    {
      // Only the types listed in mimeTypes will load.
      for (int i = 0; i < mimeTypes.length; i++)
      {
        // The loop does not stop at a match. With these two suffixes at most one can match.
        if (playlist[index].endsWith(mimeTypes[i][0]))
        {
          mimeType = mimeTypes[i][1];
        } // if (playlist[index].endsWith(mimeTypes[i][0]))
      }

      // If we could not determine the type then don't bother
      if (mimeType == null)
      {
        return false;
      } // if (mimeType == null)
      
      // A missing resource returns false.
      resourceContents = Application.instance.getClass().getResourceAsStream(playlist[index]);
      if (resourceContents == null)
      {
        return false;
      } // if (resourceContents == null)
      
      player = javax.microedition.media.Manager.createPlayer(resourceContents, mimeType);
      if (player != null)
      {
        control = (javax.microedition.media.control.VolumeControl)player.getControl("VolumeControl");
      } // if (player != null)
    } // try
    catch (javax.microedition.media.MediaException e)
    {
      return false;
    } // catch
    catch (IOException e)
    {
      return false;
    } // catch
    catch (Exception e)
    {
      return false;
    } // catch
    finally
    {
      // A stream that no player took over is closed here.
      if (player == null && resourceContents != null)
      {
        try { resourceContents.close(); } catch (IOException e) { }
      } // if (player == null && resourceContents != null)
    } // finally

    currentIndex = index;
    return true;
  } // load
} // class SoundManager
