import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The background music. Its volume, 0 to 4, is kept in the record store "settings".
 */
public final class SoundPlayer {
  // Volume by channel; channel 1 is the background music.
  private static byte[] volumes = { 0, 3 };
  
  private javax.microedition.media.Player music;
  
  public static byte getVolume(byte channel) {
    return volumes[channel];
  }
  
  // Reads the kept volume, if any, and starts the music at it.
  public void load() {
    try {
      RecordStore store = RecordStore.openRecordStore("settings", true);
      if (store.getNumRecords() > 0)
        volumes[1] = store.getRecord(1)[0]; 
      store.closeRecordStore();
    } catch (Exception exception) {}
    play();
  }
  
  public void setVolume(byte channel, int volume) {
    if (volume < 0 || volume > 4)
      return; 
    volumes[channel] = (byte)volume;
    try {
      RecordStore store = RecordStore.openRecordStore("settings", true);
      if (store.getNumRecords() > 0) {
        store.setRecord(1, volumes, 1, 1);
      } else {
        store.addRecord(volumes, 1, 1);
      } 
      store.closeRecordStore();
    } catch (Exception exception) {}
    play();
  }
  
  // Plays /sound/bgm.mid in a loop at the music's volume; volume 0 is silence.
  private void play() {
    try {
      if (this.music == null && volumes[1] > 0) {
        this.music = Manager.createPlayer(getClass().getResourceAsStream("/sound/bgm.mid"), "audio/midi");
        this.music.setLoopCount(-1);
        this.music.realize();
        this.music.start();
      } 
      if (this.music != null) {
        VolumeControl control = (VolumeControl)this.music.getControl("VolumeControl");
        if (control != null)
          control.setLevel(volumes[1] * 25); 
        if (volumes[1] == 0)
          stop(); 
      } 
    } catch (Throwable error) {
      // A phone without a MIDI player stays silent.
      this.music = null;
    } 
  }
  
  public void stop() {
    if (this.music != null)
      this.music.close(); 
    this.music = null;
  }
}
