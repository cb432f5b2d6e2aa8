package fortune.audiocutter.soundfile;

import com.dorsalia.ffmpeg.Videokit;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Decoded audio for the waveform editors. The samples are cut into frames of samplesPerFrame
 * samples (10 ms each) and every frame keeps one gain, the peak of its samples with the channels
 * averaged (0..32767). 16-bit PCM WAV is read directly; any other file is first converted to a
 * temporary 16-bit PCM WAV with the app's ffmpeg.
 */
public class SoundFile {

    /**
     * Told the fraction decoded so far (0..1). Returning false stops decoding; create then
     * returns the frames read until then.
     */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private String fileType;
    private int sampleRate;
    private int samplesPerFrame;
    private int numFrames;
    private int[] frameGains;
    private int avgBitrateKbps;

    /**
     * Decodes the file at path. Returns null for a name without an extension (unknown type) and
     * throws IOException when the file cannot be read or converted.
     */
    public static SoundFile create(String path, ProgressListener progressListener) throws IOException {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return null;
        }
        SoundFile soundFile = new SoundFile();
        soundFile.fileType = name.substring(dot + 1).toUpperCase(Locale.US);
        if (!soundFile.fileType.equals("WAV") || !soundFile.readWav(file, progressListener)) {
            File wav = File.createTempFile("decode", ".wav");
            try {
                String[] command = {"-i", path, "-vn", "-acodec", "pcm_s16le", "-y", wav.getAbsolutePath()};
                if (!Videokit.getInstance().process(command) || !soundFile.readWav(wav, progressListener)) {
                    throw new IOException("Cannot decode " + path);
                }
            } finally {
                wav.delete();
            }
        }
        double seconds = (double) soundFile.numFrames * soundFile.samplesPerFrame / soundFile.sampleRate;
        soundFile.avgBitrateKbps = seconds > 0 ? (int) Math.round(file.length() * 8 / seconds / 1000.0) : 0;
        return soundFile;
    }

    /**
     * Reads a 16-bit PCM WAV into frame gains. Returns false when the file is another kind of WAV
     * (or no WAV at all), so the caller converts it first.
     */
    private boolean readWav(File wav, ProgressListener progressListener) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(wav)))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!new String(id, "US-ASCII").equals("RIFF")) {
                return false;
            }
            readLittleInt(in);
            in.readFully(id);
            if (!new String(id, "US-ASCII").equals("WAVE")) {
                return false;
            }
            int channels = 0;
            int blockAlign = 0;
            while (true) {
                in.readFully(id);
                long size = readLittleInt(in) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    int format = readLittleShort(in);
                    channels = readLittleShort(in);
                    this.sampleRate = readLittleInt(in);
                    readLittleInt(in);
                    blockAlign = readLittleShort(in);
                    int bits = readLittleShort(in);
                    if (format != 1 || bits != 16 || channels < 1 || this.sampleRate <= 0) {
                        return false;
                    }
                    in.skipBytes((int) (size - 16 + (size & 1)));
                } else if (chunk.equals("data")) {
                    if (blockAlign == 0) {
                        return false;
                    }
                    size = Math.min(size, wav.length());
                    this.readFrames(in, size / blockAlign, channels, blockAlign, progressListener);
                    return true;
                } else {
                    in.skipBytes((int) (size + (size & 1)));
                }
            }
        } catch (EOFException e) {
            return false;
        }
    }

    private void readFrames(DataInputStream in, long numSamples, int channels, int blockAlign,
            ProgressListener progressListener) throws IOException {
        this.samplesPerFrame = Math.max(1, this.sampleRate / 100);
        this.frameGains = new int[(int) ((numSamples + this.samplesPerFrame - 1) / this.samplesPerFrame)];
        byte[] buffer = new byte[this.samplesPerFrame * blockAlign];
        this.numFrames = 0;
        while (this.numFrames < this.frameGains.length) {
            int samples = (int) Math.min(this.samplesPerFrame, numSamples - (long) this.numFrames * this.samplesPerFrame);
            in.readFully(buffer, 0, samples * blockAlign);
            int peak = 0;
            for (int i = 0; i < samples; i++) {
                int sum = 0;
                for (int c = 0; c < channels; c++) {
                    int at = i * blockAlign + c * 2;
                    sum += (short) ((buffer[at] & 0xff) | (buffer[at + 1] << 8));
                }
                peak = Math.max(peak, Math.abs(sum / channels));
            }
            this.frameGains[this.numFrames++] = peak;
            if (progressListener != null
                    && !progressListener.reportProgress((double) this.numFrames / this.frameGains.length)) {
                break;
            }
        }
    }

    private static int readLittleInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static int readLittleShort(DataInputStream in) throws IOException {
        return Short.reverseBytes(in.readShort()) & 0xffff;
    }

    public String getFiletype() {
        return this.fileType;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getAvgBitrateKbps() {
        return this.avgBitrateKbps;
    }

    public int getNumFrames() {
        return this.numFrames;
    }

    public int getSamplesPerFrame() {
        return this.samplesPerFrame;
    }

    public int[] getFrameGains() {
        return this.frameGains;
    }

    /**
     * Frames are cut from the decoded samples, not from units of the source file a player could
     * start at, so no byte offset is known: always -1, and the editor plays the whole file and
     * seeks instead.
     */
    public int getSeekableFrameOffset(int frame) {
        return -1;
    }
}
