package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the phone's speaker behind AudioTrack.write(short[]), which Robolectric ignores:
 * the samples go on as 16-bit bytes to the write(byte[]) path, where audio data listeners see them.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        return native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking) / 2;
    }
}
