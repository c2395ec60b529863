/*
 * Plays one looping MIDI track at a time from bundled resources: playTrack replaces the player and
 * prepares it at the stored volume, then startPlayback starts it. While musicOn is false both
 * close the player instead, and both swallow any exception.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 音乐播放类
public final class MusicPlayer {

	public Player player;
	public boolean musicOn = false;
	public boolean effectsOff = false;
	public InputStream midiStream;
	public VolumeControl volumeControl;
	public byte currentTrack = 0;
	public byte volumeLevel = 1;
	// 播放指定音轨
	public final void playTrack(byte track){
        String trackPath = this.trackPathFor(track);
        // The old player is closed before a new one is made, so at most one stays open.
        if (this.player != null) {
            this.player.close();
        }
        try{
            if (this.musicOn) {
                this.player = null;
		System.gc();
                this.midiStream = this.getClass().getResourceAsStream(trackPath);
                this.player = Manager.createPlayer(this.midiStream,"audio/midi");
                // Realizing first lets applyVolume fetch the volume control; the player is
                // prepared here but not started.
                this.player.realize();
                this.applyVolume(volumeLevel);
                // A loop count of 10 plays the track ten times in a row.
                this.player.setLoopCount(10);
                this.midiStream = null;
                System.gc();
            }
            else{
                this.player.close();
            }
        }
        catch (Exception e) {
        }
    }
	/**
	 * Tracks 1 and 2 share one resource, as do 3 and 4; any other value yields an empty path.
	 */
	public final String trackPathFor(byte track){
        String trackPath = "";
        switch (track) {
            case 0:
                trackPath = "/lib134.jg";
		break;
            case 1:
                trackPath = "/lib133.jg";
		break;
            case 2:
                trackPath = "/lib133.jg";
		break;
            case 3:
                trackPath = "/lib135.jg";
		break;
            case 4:
                trackPath = "/lib135.jg";
		break;
        }
        return trackPath;
	}
	public final void startPlayback(){
		try{
            if (this.musicOn) {
                this.player.start();
		} else {
				this.player.close();
			}
		} catch (Exception ex) {

		}
	}
	public final void applyVolume(byte level){
		// State above zero skips a closed player (Player.CLOSED is 0); level maps to 10 + 20 ×
		// level, so the default 1 gives 30 and 4 gives 90.
		if (player.getState() > 0) {
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			// [0, 100]
			volumeControl.setLevel(10 + level * 20);
		}
	}
}
