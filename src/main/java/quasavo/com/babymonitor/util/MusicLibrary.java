/*
 * Plays short sound effects through a SoundPool and one looping background track through a
 * MediaPlayer, all from a single shared instance. setup must run before any effect call, because
 * it creates the pool and maps each resource id to its loaded sound id. playSE records the latest
 * stream id for each resource, and stopSE, pauseSE and resumeSE act on that stream. A stored mute
 * flag sets both volumes to 0 or 1. finalize stops the recorded streams and unloads the sounds.
 */
package quasavo.com.babymonitor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicLibrary {
    static final MusicLibrary mInstanse = new MusicLibrary();
    private SoundPool mSoundPool;
    /**
     * Maps a raw resource id to the sound id returned by SoundPool.load.
     */
    private Map<Integer, Integer> mSoundPoolMap = new HashMap<>();
    /**
     * Maps a resource id to the stream id of its most recent play. Playing the same resource again
     * overwrites the entry, so stopSE then reaches only the newest stream.
     */
    private Map<Integer, Integer> mSoundPoolPlayMap = new HashMap<>();
    private float mVolume = 1.0f;
    private float mMusicVolume = 1.0f;
    private MediaPlayer mPlayer = null;

    public static MusicLibrary getInstanse() {
        return mInstanse;
    }

    public void setup(Context context, int[] soundId) {
        // The pool allows as many simultaneous streams as there are sounds; for example, three ids
        // give three streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setMaxStreams(soundId.length)
                    .build();
        } else {
            mSoundPool = new SoundPool(soundId.length, AudioManager.STREAM_MUSIC, 0);
        }

        for (int id : soundId) {
            // SoundPool loads asynchronously, so a playSE right after setup may play nothing until
            // loading finishes.
            int load = mSoundPool.load(context, id, 1);
            mSoundPoolMap.put(id, load);
        }
        // Stream ids recorded for an earlier pool do not apply to the new one.
        mSoundPoolPlayMap.clear();

        // Volumes are reset from the stored flag, which replaces any earlier setSEVolume or
        // setMusicVolume value.
        setMuteState(context);
    }

    public void setMuteState(Context context) {
        if (getSoundMute(context)) {
            mVolume = 0;
            mMusicVolume = 0;
        } else {
            mVolume = 1f;
            mMusicVolume = 1f;
        }
    }

    public void setSEVolume(float volume) {
        mVolume = volume;
    }

    /**
     * loop and rate follow SoundPool: loop 0 plays once and -1 repeats forever. A resId that setup
     * never loaded is silently ignored.
     */
    public void playSE(int resId, int loop, float playSpead) {
        Integer id = mSoundPoolMap.get(resId);
        if (id != null) {
            int playId = mSoundPool.play(id, mVolume, mVolume, 0, loop, playSpead);
            mSoundPoolPlayMap.put(resId, playId);
        }
    }

    public void stopSE(int resId) {
        Integer playId = mSoundPoolPlayMap.get(resId);
        if (playId != null) {
            mSoundPoolPlayMap.remove(resId);
            mSoundPool.pause(playId);
            mSoundPool.stop(playId);
        }
    }

    public void pauseSE(int resId) {
        Integer playId = mSoundPoolPlayMap.get(resId);
        if (playId != null) {
            mSoundPool.pause(playId);
        }
    }

    public void resumeSE(int resId) {
        Integer playId = mSoundPoolPlayMap.get(resId);
        if (playId != null) {
            mSoundPool.resume(playId);
        }
    }

    /**
     * Volume is applied only here, so later setMusicVolume calls don't reach a player that is
     * already running. A player that is still playing is stopped first.
     */
    public void playMusic(Context context, int resId) {
        stopMusic();
        mPlayer = MediaPlayer.create(context, resId);
        mPlayer.setLooping(true);
        mPlayer.setVolume(mMusicVolume, mMusicVolume);
        mPlayer.start();
    }

    public void setMusicVolume(float volume) {
        mMusicVolume = volume;
    }

    public void stopMusic() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void pauseMusic() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * Resumes after pauseMusic. mPlayer must still be set, meaning playMusic(Context, int) ran and
     * stopMusic has not run since.
     */
    public void playMusic() {
        mPlayer.start();
    }

    @Override
    public void finalize() {
        // The keys are copied because stopSE removes entries from the map during this loop.
        for (Integer id : new ArrayList<>(mSoundPoolPlayMap.keySet())) {
            stopSE(id);
        }
        mSoundPoolPlayMap.clear();

        for (Integer keyId : mSoundPoolMap.keySet()) {
            Integer soundId = mSoundPoolMap.get(keyId);
            mSoundPool.unload(soundId);
        }
        mSoundPoolMap.clear();
    }

    private boolean getSoundMute(Context context) {
        // A missing key reads as unmuted. This preference file and key differ from those used by
        // SharedPreferencesWrapper.
        SharedPreferences pref = context.getSharedPreferences("DestroyTheBlock", Context.MODE_PRIVATE);
        return pref.getBoolean("SoudMute", false);
    }
}
