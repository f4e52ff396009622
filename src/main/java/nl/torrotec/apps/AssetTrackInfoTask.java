/*
 * Reads a WAV asset's bitrate and title on a background thread and hands them to the callback:
 * doInBackground opens the first descriptor and passes the stream to readWave, which walks the
 * RIFF chunks, and onPostExecute reports the result.
 */
package nl.torrotec.apps;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads what a WAV asset holds about itself: the bitrate from its format chunk and the title
 * from its LIST INFO chunk's INAM entry.
 */
public class AssetTrackInfoTask extends MetadataTask<AssetFileDescriptor> {

    public interface AssetTaskCallback {
        void onTaskFinished(boolean ok, ShoutcastInfo shoutcastInfo);
    }

    private final AssetTaskCallback mCallback;

    public AssetTrackInfoTask(AssetTaskCallback callback) {
        this.mCallback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // Any read failure, including a file cut off inside a chunk, ends as the empty result.
            DataInputStream in = new DataInputStream(descriptors[0].createInputStream());
            try {
                return readWave(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }

    /**
     * Anything but a RIFF WAVE file gives empty().
     */
    static ShoutcastInfo readWave(DataInputStream in) throws IOException {
        byte[] tag = new byte[4];
        in.readFully(tag);
        in.readInt();
        byte[] form = new byte[4];
        in.readFully(form);
        if (!"RIFF".equals(new String(tag, "US-ASCII")) || !"WAVE".equals(new String(form, "US-ASCII"))) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        while (in.read(tag) == 4) {
            // RIFF sizes are little-endian while readInt is big-endian, hence the reversal.
            int size = Integer.reverseBytes(in.readInt());
            // An odd-sized chunk carries a pad byte: size 13 reads 14 bytes, which keeps the next
            // header aligned.
            byte[] data = new byte[size + (size & 1)];
            in.readFully(data);
            String chunk = new String(tag, "US-ASCII");
            if ("fmt ".equals(chunk) && size >= 12) {
                // Bytes 8 to 11 hold the byte rate; 176400 bytes a second gives 176400 * 8 / 1000
                // = 1411 kbit/s, rounded down.
                int byteRate = (data[8] & 0xFF) | (data[9] & 0xFF) << 8 | (data[10] & 0xFF) << 16 | (data[11] & 0xFF) << 24;
                info.bitrate = byteRate * 8 / 1000;
            } else if ("LIST".equals(chunk) && size >= 4 && "INFO".equals(new String(data, 0, 4, "US-ASCII"))) {
                for (int pos = 4; pos + 8 <= size; ) {
                    int length = (data[pos + 4] & 0xFF) | (data[pos + 5] & 0xFF) << 8 | (data[pos + 6] & 0xFF) << 16 | (data[pos + 7] & 0xFF) << 24;
                    if ("INAM".equals(new String(data, pos, 4, "US-ASCII"))) {
                        // Clipped to the chunk's end; with several INAM entries the last one wins.
                        info.songTitle = new String(data, pos + 8, Math.min(length, size - pos - 8), "UTF-8").replace("\0", "").trim();
                    }
                    // Entries are padded like chunks: one at 4 with length 5 moves pos to 4 + 8 +
                    // 5 + 1 = 18.
                    pos += 8 + length + (length & 1);
                }
            }
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        // ok is false only when the returned object is the same one ShoutcastInfo.empty() returns
        // here.
        this.mCallback.onTaskFinished(shoutcastInfo != ShoutcastInfo.empty(), shoutcastInfo);
    }
}
