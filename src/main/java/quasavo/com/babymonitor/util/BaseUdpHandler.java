package quasavo.com.babymonitor.util;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the picture and sound handlers. A picture or a sound chunk travels as packs, each one
 * UDP datagram holding one part of the whole.
 */
public class BaseUdpHandler extends Handler {

    public BaseUdpHandler(Looper looper) {
        super(looper);
    }

    /**
     * One part of a picture or a sound chunk. Its bytes are index, maxFrame and frame (a byte
     * each), totalLength, size and offset (an int each), then the part's data.
     */
    public static class Pack {
        private static final int HEADER_SIZE = 3 + 3 * 4;

        private byte mIndex;
        private byte mMaxFrame;
        private byte mFrame;
        private int mTotalLength;
        private int mOffset;
        private byte[] mData;

        public Pack() {
        }

        /**
         * Takes the part data[offset .. offset + size) of the whole.
         */
        public Pack(byte index, byte maxFrame, byte frame, int totalLength, int size, int offset, byte[] data) {
            mIndex = index;
            mMaxFrame = maxFrame;
            mFrame = frame;
            mTotalLength = totalLength;
            mOffset = offset;
            mData = Arrays.copyOfRange(data, offset, offset + size);
        }

        public byte[] encode() {
            return ByteBuffer.allocate(HEADER_SIZE + mData.length)
                    .put(mIndex)
                    .put(mMaxFrame)
                    .put(mFrame)
                    .putInt(mTotalLength)
                    .putInt(mData.length)
                    .putInt(mOffset)
                    .put(mData)
                    .array();
        }

        public void decode(byte[] bytes) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            mIndex = buffer.get();
            mMaxFrame = buffer.get();
            mFrame = buffer.get();
            mTotalLength = buffer.getInt();
            mData = new byte[buffer.getInt()];
            mOffset = buffer.getInt();
            buffer.get(mData);
        }

        public byte getIndex() {
            return mIndex;
        }

        public byte getMaxFrame() {
            return mMaxFrame;
        }
    }

    /**
     * Closes a channel, freeing its port, when there is one.
     */
    protected static void closeChannel(DatagramChannel channel) {
        BaseSocketHandler.close(channel);
    }

    /**
     * Rebuilds the whole from a full set of one index's packs, in any order.
     */
    protected static byte[] compositePackListData(List<Pack> packs) {
        byte[] whole = new byte[packs.get(0).mTotalLength];
        for (Pack pack : packs) {
            System.arraycopy(pack.mData, 0, whole, pack.mOffset, pack.mData.length);
        }
        return whole;
    }
}
