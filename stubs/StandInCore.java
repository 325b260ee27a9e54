/*
 * StandInCore: a plain STAND-IN for the separate core engine process (started by CoreLink.startCore as
 * "AudioCutter.bin"). That engine is not part of this repo and is not rebuilt here. This file was written only
 * from the Java callers in src/main/java and from the protocol notes (core-protocol.md), so that every GUI job can
 * run against it. Start it with:  java stubs/StandInCore.java   (JDK 17, no libraries; stubs/AudioCutter.bin does this)
 *
 * WHAT IT DOES (all results are computed from its real state, nothing is canned):
 *  - speaks the pipe protocol on stdin/stdout exactly like StreamIo (bytes 0..31 escaped as 0x00,0x80+b; int = 4
 *    such bytes little-endian; string = int length + one byte per char, Latin-1); flushes after every reply;
 *  - keeps tracks as int sample arrays at 24-bit full scale (2^23), with handle (>0), layer, offset and
 *    sound-position nodes; loads WAV/AIFF/AU through javax.sound.sampled (one track per channel) and any other
 *    readable file as raw PCM in the format the GUI answers to the RAW-definitions callback 0x40000001
 *    (formatFlags: 256/512/1024/2048 = 8/16/24/32 bit, +1 little / +2 big endian, +16 interleaved, else one block
 *    per channel; 8 bit is read unsigned, the rest signed; Cancel (2) ends the load with no reply);
 *  - the areas of a WAV file (cue points with their 'ltxt' lengths and 'labl' names) are reported while loading (26),
 *    at the file's rate when the project was empty, else at the rate the GUI answers;
 *  - a WAV/AIFF/AU file whose rate lies outside 1000..128000 Hz asks the GUI for the right rate (0x40000002; the
 *    answer 2 ends the load with status 2); a RIFF 'AVI ' file with one PCM audio stream (8/16 bit) sends its frame
 *    rate (20) and frame range (0x40000004) and loads the audio of the answered frames from its '##wb' chunks;
 *  - waveform peaks (0x12), offsets (24), layers (42), nodes (0x13/0x14/0x17), remove/new/duplicate track,
 *    copy/cut/insert/clear on the samples with a clipboard, undo points (44) and undo/redo by swapping snapshots (43);
 *  - tones (sum of sines or other simple shapes, with sweeps) and noise for 0x0A000005, mix (sum at offsets) for
 *    0x0A00000A, surround-encoder output tracks as sums of the layer's tracks for 0x0A000006;
 *  - spectrum (38) and spectrogram (39) from a real FFT of the data (values = attenuation below full scale in
 *    dB x 250, 0..145 dB). 38 sends m = fftSize/2 points and point i is the level at 25000*i/m Hz, because that is
 *    where SpectrumPanel draws it (and ShapeEqualizer indexes it); 39 sends per column bin 0 (0 Hz) first, as the
 *    GUI puts the first value of a column into the bottom row of its picture;
 *  - playback (2) has no sound device: it sends `8,pos` about every 50 ms paced in real time at the project rate and
 *    `1` at the end or when the raw stop byte 0x23 arrives; the record device (5/7/9) opens and reads silence.
 * WHAT IT DOES NOT DO:
 *  - no DSP for most effects: every effect but scale (0x0A00000B: the range resampled to the new length) and
 *    maximize (0x0A000004: the range's peak raised to full scale), and the previews (35/36), read their fields and
 *    answer as the GUI expects with the samples unchanged; echo/hall/decoder answer with an empty track-list block;
 *  - no sound device, no real recording;
 *  - no real saving: DEMO RESTRICTION. Every save id (0x20000030..35) and record (8) answer status 11 after their
 *    fields are read. No setting, argument, environment variable or file turns this off.
 *
 * LOG: when the environment variable CORE_LOG names a file, one line per command read is appended (ISO-8859-1, like
 * the wire; flushed per line). Nothing but the protocol ever goes to stdout, nothing at all to stderr. Format:
 *     <decimal id> <name> key=value key=value ...
 *   e.g.  16 load layer=1 path=/tmp/a.wav
 *         18 waveform handle=3 start=0 step=10 cap=2000
 *         402653185 effect form=AE handle=3 start=-1 end=-1 n=1 values=[1000] fx=threshold
 *   Effect forms: AE (handle,start,end,n,values; also AT with values), AT (handle,start,end), LAYER (layer,start,end,n,values),
 *   P (left,right,start,end[,n,values]), MIX (n,handles), ID (id only), ID+LAYER. Value lists longer than 32 are
 *   cut: values=[v0,...,v31,...(+N)]. Answers the GUI sends inside a command use the same shape, first token = the
 *   first int of the answer: "1073741825 raw-answer flags=529 rate=22050 channels=2" or "2 raw-answer cancel",
 *   "1073741826 rate-answer rate=44100" or "2 rate-answer cancel", "1 frames-answer start=10 end=19".
 *   The raw stop byte is logged as "35 stop-byte" (during playback) or "35 stray-stop-byte dropped".
 *   Other lines start with '#': "# start", "# handshake cachePath=T/", "# play-end reason=stop pos=1234",
 *   "# note ...", "# error ...", "# eof".
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.sound.sampled.*;

public class StandInCore {
    static final int FS = 1 << 23;                  // 24-bit full scale
    static final int NONE = Integer.MIN_VALUE;      // "no command to dispatch"
    static final Object lock = new Object();        // guards stdout and all state
    static Wire io;
    static PrintWriter logw;
    static final Map<Integer, Track> tracks = new LinkedHashMap<>();
    static final Map<Integer, int[]> clipboard = new LinkedHashMap<>();
    static Map<Integer, Track> undo;                // snapshot taken by 44, swapped by 43
    static int rate = 44100, nextHandle = 1, nextClip = 1;
    static long hits, misses;                       // waveform requests: same step as last time (hit) or not
    static Player player;
    static final Random rnd = new Random();

    public static void main(String[] args) {
        String lp = System.getenv("CORE_LOG");
        if (lp != null && !lp.isEmpty()) {
            try { logw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(lp, true), StandardCharsets.ISO_8859_1)); }
            catch (IOException e) { logw = null; }
        }
        io = new Wire(System.in, new FileOutputStream(FileDescriptor.out));
        log("# start pid=" + ProcessHandle.current().pid());
        try {
            handshake();
            while (true) {
                int id = io.readCommandId();
                if (id == NONE) continue;
                synchronized (lock) {
                    try { dispatch(id); }
                    catch (OutOfMemoryError e) { log("# error " + e); io.writeInt(3); }
                    catch (RuntimeException e) { log("# error " + e); io.writeInt(2); }
                    io.flush();
                }
            }
        } catch (IOException e) {
            log("# eof");
        }
        System.exit(0);
    }

    static void log(String line) {
        if (logw == null) return;
        synchronized (StandInCore.class) { logw.print(line + "\n"); logw.flush(); }
    }

    static String vals(int[] v) {
        if (v == null) return "none";
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < v.length && i < 32; i++) sb.append(i > 0 ? "," : "").append(v[i]);
        if (v.length > 32) sb.append(",...(+").append(v.length - 32).append(")");
        return sb.append("]").toString();
    }

    // ---------------------------------------------------------------- handshake and dispatch

    static void handshake() throws IOException {
        io.writeByte(1);                                    // deviceFlags: 1 = little-endian
        for (int d = 0; d < 7; d++) {
            boolean dev0 = d == 0;
            io.writeInt(dev0 ? 0x7F0F : 0);                 // hwCaps: 4 rates, 4 depths, 3 internal-rate flags
            io.writeInt(dev0 ? 0x3F : 0);                   // userCaps: mono .. 5.1
            io.writeString(dev0 ? "Stand-in output" : "");
            io.writeInt(dev0 ? 0x0F1F : 0);                 // record caps: 5 rates, 4 depths
            io.writeInt(dev0 ? 1 : 0);
            io.writeString(dev0 ? "Stand-in input" : "");
        }
        io.writeString("T/");
        io.flush();
        log("# handshake cachePath=" + io.readString());
    }

    static void dispatch(int id) throws IOException {
        if (isEffect(id)) { effect(id); return; }
        if (id >= 0x20000030 && id <= 0x20000035) { save(id); return; }
        switch (id) {
            case 2: play(); break;
            case 4: {
                int[] a = io.readInts(5);
                log("4 open-audio device=" + a[0] + " hw=" + a[1] + " user=" + a[2] + " graphStyle=" + a[3] + " cacheMB=" + a[4]);
                io.writeInt(1);
                break;
            }
            case 5: {
                int[] a = io.readInts(3);
                log("5 record-open device=" + a[0] + " resolution=" + a[1] + " rate=" + a[2]);
                io.writeInt(1);
                break;
            }
            case 6: log("6 record-close"); break;
            case 7: log("7 record-levels"); io.writeInt(1); io.writeInt(2); io.writeByte(0); io.writeByte(0); break;
            case 8: {
                int[] a = io.readInts(2);
                log("8 record time=" + a[0] + " layer=" + a[1] + " demo-restriction");
                io.writeInt(11);
                break;
            }
            case 9: log("9 noise-gate mode=" + io.readInt()); io.writeInt(1); break;
            case 0x10: load(); break;
            case 0x12: waveform(); break;
            case 0x13: {
                int[] a = io.readInts(4);
                log("19 set-node handle=" + a[0] + " value=" + a[1] + " group=" + a[2] + " priority=" + a[3]);
                Track t = tracks.get(a[0]);
                if (t == null) { io.writeInt(2); break; }
                t.setNode(a[1], a[2], a[3]);
                io.writeInt(1);
                break;
            }
            case 0x14: {
                int[] a = io.readInts(2);
                log("20 remove-node handle=" + a[0] + " priority=" + a[1]);
                Track t = tracks.get(a[0]);
                if (t != null) t.nodes.removeIf(n -> n[2] == a[1]);
                break;
            }
            case 0x15: {
                int h = io.readInt();
                log("21 remove-track handle=" + h);
                io.writeInt(tracks.remove(h) != null ? 1 : 2);
                break;
            }
            case 0x16: {
                int[] a = io.readInts(2);
                log("22 new-track size=" + a[0] + " layer=" + a[1]);
                if (a[0] < 0) { io.writeInt(2); break; }
                Track t = add(new Track(layerOr1(a[1]), 0, new int[a[0]], 0, 0));
                io.writeInt(1);
                writeBlock(List.of(t));
                break;
            }
            case 0x17: {
                int h = io.readInt();
                log("23 clear-nodes handle=" + h);
                Track t = tracks.get(h);
                if (t != null) t.nodes.clear();
                break;
            }
            case 24: {
                int[] a = io.readInts(2);
                log("24 set-offset handle=" + a[0] + " offset=" + a[1]);
                Track t = tracks.get(a[0]);
                if (t != null) t.offset = a[1];
                break;
            }
            case 25: case 26: case 27: case 28: case 29: edit(id); break;
            case 30: log("30 clear-clipboard"); clipboard.clear(); io.writeInt(1); break;
            case 32: log("32 about"); io.writeInt(1); io.writeString("Stand-in core"); io.writeString("0.1"); break;
            case 34: {
                log("34 cache-stats");
                long held = 0, buffered = 0;
                for (Track t : tracks.values()) held += 4L * t.s.length;
                for (int[] c : clipboard.values()) buffered += 4L * c.length;
                if (undo != null) for (Track t : undo.values()) buffered += 4L * t.s.length;
                io.writeInt(1);
                io.writeInt((int) Math.min(misses, Integer.MAX_VALUE));
                io.writeInt((int) Math.min(hits, Integer.MAX_VALUE));
                io.writeInt((int) Math.min(held, Integer.MAX_VALUE));
                io.writeInt((int) Math.min(buffered, Integer.MAX_VALUE));
                break;
            }
            case 35: {
                int fx = io.readInt();
                int[] v = io.readValues();
                log("35 preview fx-id=" + fx + " n=" + v.length + " values=" + vals(v));
                io.writeInt(1);
                break;
            }
            case 36: log("36 play-preview encoding=" + io.readInt()); io.writeInt(1); break;
            case 37: {
                log("37 new-project");
                tracks.clear(); clipboard.clear(); undo = null;
                io.writeInt(1);
                break;
            }
            case 38: spectrum(); break;
            case 39: spectrogram(); break;
            case 42: {
                int[] a = io.readInts(2);
                log("42 move-layer handle=" + a[0] + " layer=" + a[1]);
                Track t = tracks.get(a[0]);
                if (t != null) t.layer = a[1];
                break;
            }
            case 43: undo(); break;
            case 44: {
                log("44 undo-point");
                undo = new LinkedHashMap<>();
                for (Track t : tracks.values()) undo.put(t.handle, t.copy(t.handle));
                break;
            }
            case 0x00BADCAF: log("12246191 shutdown"); io.writeInt(1); io.flush(); System.exit(0); break;
            default: log(id + " unknown"); io.writeInt(2); break;
        }
    }

    // ---------------------------------------------------------------- tracks and the track-list block

    static Track add(Track t) {
        t.handle = nextHandle++;
        tracks.put(t.handle, t);
        return t;
    }

    static int layerOr1(int layer) { return layer <= 0 ? 1 : layer; }

    static List<Track> layerTracks(int layer) {
        List<Track> r = new ArrayList<>();
        for (Track t : tracks.values()) if (layer == 0 || t.layer == layer) r.add(t);
        return r;
    }

    static long projectLength() {
        long m = 0;
        for (Track t : tracks.values()) m = Math.max(m, (long) t.offset + t.s.length);
        return m;
    }

    /** §5.1: 20 escaped zero bytes, rate, count, then per track 8, handle, layer, offset, length, "", nodes. */
    static void writeBlock(List<Track> list) throws IOException {
        for (int i = 0; i < 20; i++) io.writeByte(0);
        io.writeInt(rate);
        io.writeInt(list.size());
        for (Track t : list) {
            io.writeInt(8);
            io.writeInt(t.handle);
            io.writeInt(t.layer);
            io.writeInt(t.offset);
            io.writeInt(t.s.length);
            io.writeString("");
            if (t.nodes.isEmpty()) t.setNode(0, 0, 0);
            io.writeInt(t.nodes.size());
            for (int[] n : t.nodes) { io.writeInt(n[0]); io.writeInt(n[1]); io.writeInt(n[2]); }
        }
    }

    static int clip(double v) { return (int) Math.max(-FS, Math.min(FS - 1, Math.round(v))); }

    /** Sum of tracks at their offsets over the timeline range [from, from+len), clipped to 24 bit. */
    static int[] sumAt(List<Track> src, long from, int len) {
        double[] d = mix(src, from, len);
        int[] r = new int[len];
        for (int i = 0; i < len; i++) r[i] = clip(d[i] * FS);
        return r;
    }

    /** Sum of tracks at their offsets over [from, from+len) as doubles, 1.0 = full scale. */
    static double[] mix(List<Track> src, long from, int len) {
        double[] d = new double[len];
        for (Track t : src) {
            for (int i = 0; i < len; i++) {
                long p = from + i - t.offset;
                if (p >= 0 && p < t.s.length) d[i] += t.s[(int) p] / (double) FS;
            }
        }
        return d;
    }

    // ---------------------------------------------------------------- 0x10 load

    static void load() throws IOException {
        int layer = io.readInt();
        String path = io.readString();
        log("16 load layer=" + layer + " path=" + path);
        Path p = Paths.get(path);
        if (path.isEmpty() || !Files.isRegularFile(p) || !Files.isReadable(p)) { io.writeInt(2); return; }
        int[][] ch;
        int fileRate;
        byte[] d;
        AudioInputStream ais = null;
        try { ais = AudioSystem.getAudioInputStream(p.toFile()); }
        catch (Exception e) { ais = null; }                 // not a known audio file: a movie, or ask for the raw format
        try {
            d = Files.readAllBytes(p);
            if (ais == null && d.length >= 12 && new String(d, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                    && new String(d, 8, 4, StandardCharsets.ISO_8859_1).equals("AVI ")) {
                ais = aviAudio(d);
                if (ais == null) return;
            }
            if (ais != null) {
                AudioFormat f = ais.getFormat();
                AudioFormat.Encoding enc = f.getEncoding();
                if (!enc.equals(AudioFormat.Encoding.PCM_SIGNED) && !enc.equals(AudioFormat.Encoding.PCM_UNSIGNED)
                        && !enc.equals(AudioFormat.Encoding.PCM_FLOAT)) {
                    try { ais = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, ais); }
                    catch (IllegalArgumentException e) { io.writeInt(13); io.writeString(enc.toString()); return; }
                    f = ais.getFormat();
                    enc = f.getEncoding();
                }
                int kind = enc.equals(AudioFormat.Encoding.PCM_FLOAT) ? 2 : enc.equals(AudioFormat.Encoding.PCM_UNSIGNED) ? 1 : 0;
                int channels = f.getChannels(), bps = (f.getSampleSizeInBits() + 7) / 8;
                if (channels < 1) { io.writeInt(18); return; }
                if (bps < 1 || bps > 4 && !(kind == 2 && bps == 8)) { io.writeInt(19); return; }
                ch = decode(ais.readAllBytes(), channels, bps, f.isBigEndian(), kind, true);
                fileRate = Math.round(f.getSampleRate());
                if (fileRate < 1000 || fileRate > 128000) {  // an illegal rate: the GUI asks the user for the right one
                    io.writeInt(0x40000002);
                    io.writeInt(fileRate);
                    io.flush();
                    int answer = io.readInt();
                    if (answer != 0x40000002) { log(answer + " rate-answer cancel"); io.writeInt(2); return; }
                    fileRate = io.readInt();
                    log("1073741826 rate-answer rate=" + fileRate);
                }
            } else {
                io.writeInt(0x40000001);                    // "raw data: tell me the format"
                io.flush();
                int answer = io.readInt();
                if (answer != 0x40000001) { log(answer + " raw-answer cancel"); return; }
                int flags = io.readInt(), r = io.readInt(), channels = io.readInt();
                log("1073741825 raw-answer flags=" + flags + " rate=" + r + " channels=" + channels);
                if (channels < 1 || channels > 64) { io.writeInt(18); return; }
                int bps = (flags & 0x100) != 0 ? 1 : (flags & 0x200) != 0 ? 2 : (flags & 0x400) != 0 ? 3 : (flags & 0x800) != 0 ? 4 : 2;
                boolean big = (flags & 2) != 0 && (flags & 1) == 0;
                boolean interleaved = (flags & 0x10) != 0 || channels == 1;
                ch = decode(d, channels, bps, big, bps == 1 ? 1 : 0, interleaved);
                fileRate = r > 0 ? r : rate;
            }
        } catch (IOException e) {
            log("# note load failed: " + e);
            io.writeInt(2);
            return;
        }
        if (ch[0].length == 0) { io.writeInt(24); return; }
        boolean empty = tracks.isEmpty();                   // an empty project takes the file's rate
        if (empty) rate = fileRate;
        else if (fileRate != rate) log("# note file rate " + fileRate + " differs from project rate " + rate + " (not resampled)");
        int[][] lay = layout(ch.length);
        List<Track> made = new ArrayList<>();
        for (int c = 0; c < ch.length; c++) made.add(add(new Track(layerOr1(layer), 0, ch[c], lay[c][0], lay[c][1])));
        List<int[]> cues = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (ais != null) wavAreas(d, cues, labels);
        if (!cues.isEmpty()) {                              // 26: the areas kept in the file, at the project's rate
            io.writeInt(26);
            io.writeInt(cues.size());
            io.flush();
            int guiRate = io.readInt(), to = empty ? fileRate : guiRate;
            log("26 areas-answer rate=" + guiRate + " areas=" + labels);
            for (int i = 0; i < cues.size(); i++) {
                io.writeInt((int) ((long) cues.get(i)[0] * to / fileRate));
                io.writeInt((int) ((long) (cues.get(i)[0] + cues.get(i)[1]) * to / fileRate));
                io.writeString(labels.get(i));
            }
        }
        io.writeInt(1);
        writeBlock(made);
        io.writeInt(1);                                     // trailer int (6 would mean "corrupt")
    }

    /** A RIFF 'AVI ' file: its frame rate (20, fps x 100, from 'avih') and its frame range (0x40000004) go to the GUI;
     *  the audio of the frames it answers, from the '##wb' chunks of 'movi', comes back as a stream in the format of
     *  the audio stream's 'strf' (PCM, 8 or 16 bit). Other chunks are skipped, no video is read. Null after an error
     *  status has been sent. */
    static AudioInputStream aviAudio(byte[] d) throws IOException {
        int usPerFrame = 0, frames = 0, streams = 0, audio = -1, tag = 0, channels = 0, srate = 0, bits = 0;
        String type = "";
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int pos = 12; pos + 8 <= d.length; ) {
            String id = new String(d, pos, 4, StandardCharsets.ISO_8859_1);
            int size = le(d, pos + 4), body = pos + 8;
            if (size < 0 || body + size > d.length) break;
            if (id.equals("LIST")) { pos = body + 4; continue; }    // into hdrl, strl, movi, rec ...
            if (id.equals("avih")) { usPerFrame = le(d, body); frames = le(d, body + 16); }
            if (id.equals("strh")) { streams++; type = new String(d, body, 4, StandardCharsets.ISO_8859_1); }
            if (id.equals("strf") && type.equals("auds") && audio < 0) {
                audio = streams - 1;
                tag = le(d, body) & 0xFFFF;
                channels = le(d, body) >>> 16;
                srate = le(d, body + 4);
                bits = le(d, body + 12) >>> 16;
            }
            if (audio >= 0 && id.equals(String.format("%02dwb", audio))) pcm.write(d, body, size);
            pos = body + size + (size & 1);
        }
        if (audio < 0 || usPerFrame <= 0 || frames <= 0 || channels < 1) { io.writeInt(24); return null; }
        if (tag != 1) { io.writeInt(13); io.writeString("AVI audio format " + tag); return null; }
        if (bits != 8 && bits != 16) { io.writeInt(19); return null; }
        io.writeInt(20);
        io.writeInt((int) Math.round(1e8 / usPerFrame));
        io.writeInt(0x40000004);
        io.writeInt(0);
        io.writeInt(frames - 1);
        io.flush();
        int answer = io.readInt(), first = io.readInt(), last = io.readInt();
        log(answer + " frames-answer start=" + first + " end=" + last);
        int frameBytes = channels * bits / 8, all = pcm.size() / frameBytes;
        int from = (int) Math.min(all, Math.max(0, (long) first * usPerFrame * srate / 1000000));
        int to = (int) Math.min(all, Math.max(from, (long) (last + 1) * usPerFrame * srate / 1000000));
        byte[] sel = Arrays.copyOfRange(pcm.toByteArray(), from * frameBytes, to * frameBytes);
        return new AudioInputStream(new ByteArrayInputStream(sel), new AudioFormat(srate, bits, channels, bits == 16, false), to - from);
    }

    /** The areas of a RIFF-WAVE file: its cue points ('cue ') with their lengths ('ltxt') and names ('labl') from
     *  the 'adtl' list, as {start, length} and label. A cue without 'ltxt' is an area of length 0. */
    static void wavAreas(byte[] d, List<int[]> cues, List<String> labels) {
        if (d.length < 12 || !new String(d, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) return;
        Map<Integer, int[]> byId = new LinkedHashMap<>();
        Map<Integer, String> names = new HashMap<>();
        for (int pos = 12; pos + 8 <= d.length; ) {
            String id = new String(d, pos, 4, StandardCharsets.ISO_8859_1);
            int size = le(d, pos + 4), body = pos + 8, end = Math.min(d.length, body + size);
            if (size < 0) break;
            if (id.equals("cue ") && body + 4 <= end) {
                for (int i = 0, n = le(d, body); i < n && body + 4 + 24 * i + 24 <= end; i++)
                    byId.put(le(d, body + 4 + 24 * i), new int[] {le(d, body + 4 + 24 * i + 20), 0});
            } else if (id.equals("LIST") && body + 4 <= end && new String(d, body, 4, StandardCharsets.ISO_8859_1).equals("adtl")) {
                for (int q = body + 4; q + 8 <= end; ) {
                    String sub = new String(d, q, 4, StandardCharsets.ISO_8859_1);
                    int n = le(d, q + 4);
                    if (n < 4 || q + 8 + n > end) break;
                    if (sub.equals("ltxt") && n >= 8 && byId.containsKey(le(d, q + 8))) byId.get(le(d, q + 8))[1] = le(d, q + 12);
                    if (sub.equals("labl")) {
                        int z = q + 12;
                        while (z < q + 8 + n && d[z] != 0) z++;
                        names.put(le(d, q + 8), new String(d, q + 12, z - q - 12, StandardCharsets.ISO_8859_1));
                    }
                    q += 8 + n + (n & 1);
                }
            }
            pos = body + size + (size & 1);
        }
        for (Map.Entry<Integer, int[]> e : byId.entrySet()) {
            cues.add(e.getValue());
            labels.add(names.getOrDefault(e.getKey(), "Cue " + e.getKey()));
        }
    }

    static int le(byte[] d, int i) {
        return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xFF) << 16 | (d[i + 3] & 0xFF) << 24;
    }

    /** PCM bytes to 24-bit-scale ints per channel. kind: 0 signed, 1 unsigned, 2 float. */
    static int[][] decode(byte[] d, int channels, int bps, boolean big, int kind, boolean interleaved) {
        int frames = d.length / (channels * bps);
        int bits = bps * 8;
        int[][] out = new int[channels][frames];
        for (int c = 0; c < channels; c++) {
            for (int i = 0; i < frames; i++) {
                int pos = interleaved ? (i * channels + c) * bps : (c * frames + i) * bps;
                long v = 0;
                for (int k = 0; k < bps; k++) v = (v << 8) | (d[pos + (big ? k : bps - 1 - k)] & 0xFF);
                if (kind == 2) {
                    double x = bps == 4 ? Float.intBitsToFloat((int) v) : Double.longBitsToDouble(v);
                    out[c][i] = clip(x * FS);
                    continue;
                }
                if (kind == 1) v -= 1L << (bits - 1);
                else if (v >= 1L << (bits - 1)) v -= 1L << bits;
                out[c][i] = (int) (bits >= 24 ? v >> (bits - 24) : v << (24 - bits));
            }
        }
        return out;
    }

    /** Sound-position node (value, group) per channel of a file with n channels. */
    static int[][] layout(int n) {
        int[] L = {-1000, 0}, R = {1000, 0}, C = {0, 0}, SL = {-1000, 2000}, SR = {1000, 2000}, LFE = {0, 1000};
        switch (n) {
            case 1: return new int[][] {C};
            case 2: return new int[][] {L, R};
            case 3: return new int[][] {L, R, C};
            case 4: return new int[][] {L, R, SL, SR};
            case 5: return new int[][] {L, R, C, SL, SR};
            case 6: return new int[][] {L, R, C, LFE, SL, SR};
            default:
                int[][] r = new int[n][];
                for (int i = 0; i < n; i++) r[i] = new int[] {-1000 + 2000 * i / (n - 1), 0};
                return r;
        }
    }

    // ---------------------------------------------------------------- 0x12 waveform

    static void waveform() throws IOException {
        int[] a = io.readInts(4);
        log("18 waveform handle=" + a[0] + " start=" + a[1] + " step=" + a[2] + " cap=" + a[3]);
        Track t = tracks.get(a[0]);
        if (t == null) { io.writeInt(2); return; }
        int step = Math.max(1, a[2]), cap = Math.max(0, Math.min(a[3], 2000)), len = t.s.length;
        long s0 = Math.max(0, a[1]);
        int n = s0 >= len ? 0 : (int) Math.min(cap, (len - s0 + step - 1) / step);
        if (t.wfStep == step) hits++; else misses++;
        t.wfStep = step;
        io.writeInt(1);
        io.writeInt(2);                                     // code 2: peak magnitudes, drawn mirrored
        io.writeInt(t.offset);
        io.writeInt(n);
        for (int i = 0; i < n; i++) {
            long from = s0 + (long) i * step, to = Math.min(len, from + step);
            int peak = 0;
            for (long k = from; k < to; k++) peak = Math.max(peak, Math.abs(t.s[(int) k]));
            io.writeByte((int) Math.min(127, Math.round(peak * 127.0 / FS)));
        }
    }

    // ---------------------------------------------------------------- 25..29 edits

    /** Timeline marks to a track-relative range [a,b) clamped to the track; -1/-1 = whole track. */
    static int[] range(Track t, int ms, int me) {
        int len = t.s.length;
        long a = ms < 0 ? 0 : (long) ms - t.offset, b = me < 0 ? len : (long) me - t.offset;
        a = Math.max(0, Math.min(len, a));
        b = Math.max(0, Math.min(len, b));
        return a <= b ? new int[] {(int) a, (int) b} : new int[] {(int) b, (int) a};
    }

    static void edit(int id) throws IOException {
        int h = io.readInt();
        if (id == 25) {
            log("25 duplicate handle=" + h);
            Track t = tracks.get(h);
            if (t == null) { io.writeInt(2); return; }
            Track d = add(t.copy(0));
            io.writeInt(1);
            writeBlock(List.of(d));
            return;
        }
        if (id == 28) {
            int clipH = io.readInt(), ms = io.readInt();
            log("28 insert handle=" + h + " clip=" + clipH + " start=" + ms);
            Track t = tracks.get(h);
            int[] c = clipboard.get(clipH);
            if (t == null || c == null) { io.writeInt(2); return; }
            int pos = range(t, ms, ms)[0];
            int[] s = new int[t.s.length + c.length];
            System.arraycopy(t.s, 0, s, 0, pos);
            System.arraycopy(c, 0, s, pos, c.length);
            System.arraycopy(t.s, pos, s, pos + c.length, t.s.length - pos);
            t.set(s);
            io.writeInt(1);
            io.writeInt(s.length);
            return;
        }
        int ms = io.readInt(), me = io.readInt();
        log(id + " " + (id == 26 ? "copy" : id == 27 ? "cut" : "clear") + " handle=" + h + " start=" + ms + " end=" + me);
        Track t = tracks.get(h);
        if (t == null) { io.writeInt(2); return; }
        int[] r = range(t, ms, me);
        if (id == 29) {
            Arrays.fill(t.s, r[0], r[1], 0);
            t.set(t.s);
            io.writeInt(1);
            return;
        }
        int clipH = nextClip++;
        clipboard.put(clipH, Arrays.copyOfRange(t.s, r[0], r[1]));
        io.writeInt(1);
        if (id == 27) {
            int[] s = new int[t.s.length - (r[1] - r[0])];
            System.arraycopy(t.s, 0, s, 0, r[0]);
            System.arraycopy(t.s, r[1], s, r[0], t.s.length - r[1]);
            t.set(s);
            io.writeInt(s.length);
        }
        io.writeInt(clipH);
    }

    // ---------------------------------------------------------------- 43 undo/redo

    static void undo() throws IOException {
        log("43 undo");
        io.writeInt(1);
        if (undo != null) {
            Map<Integer, Track> swapped = new LinkedHashMap<>();
            for (Track old : undo.values()) {
                Track cur = tracks.get(old.handle);
                if (cur == null) continue;                  // removed since the snapshot: stays removed
                tracks.put(old.handle, old);
                swapped.put(old.handle, cur);
                old.wfStep = 0;
                if (!old.sameAs(cur)) io.writeInt(old.handle);
            }
            undo = swapped;                                 // 43 again = redo
        }
        io.writeInt(0);
    }

    // ---------------------------------------------------------------- 2 play

    static void play() throws IOException {
        int[] a = io.readInts(4);
        log("2 play encoding=" + a[0] + " layer=" + a[1] + " start=" + a[2] + " end=" + a[3]);
        if (player != null) { io.writeInt(27); return; }     // still playing: device busy
        long total = projectLength();
        boolean any = false;
        for (Track t : layerTracks(a[1])) any |= t.s.length > 0;
        if (total <= 0 || !any) { io.writeInt(10); return; }
        long from = a[2] < 0 ? 0 : Math.min(total, (long) (a[2] / 2e9 * total));
        long to = a[3] < 0 ? total : Math.min(total, (long) (a[3] / 2e9 * total));
        if (to < from) { long x = from; from = to; to = x; }
        io.writeInt(1);
        io.flush();
        player = new Player(from, to, total, rate);
        player.start();
    }

    static boolean isPlaying() { synchronized (lock) { return player != null; } }

    /** Called by the reader for a lone raw 0x23 byte. True if it stopped a playback. */
    static boolean stopByte() {
        synchronized (lock) {
            if (player == null) return false;
            player.stopReq = true;
            player.interrupt();
            log("35 stop-byte");
            return true;
        }
    }

    // ---------------------------------------------------------------- saves: demo restriction

    static void save(int id) throws IOException {
        String[] names = {"save-wav", "save-aiff", "save-iff", "save-quicktime", "save-avi", "save-soundanim"};
        String path = io.readString();
        int[] a = io.readInts(3);
        log(id + " " + names[id - 0x20000030] + " path=" + path + " savedFlags=" + a[0] + " rate=" + a[1] + " layer=" + a[2] + " demo-restriction");
        io.writeInt(11);                                    // demo restriction, always
    }

    // ---------------------------------------------------------------- effects

    static final Set<Integer> AT_IDS = Set.of(0x0A00000D, 0x0A000004, 0x0A00000F, 0x0A000010, 0x10000004, 0x10000005, 0x14000007);

    static boolean isEffect(int id) {
        return (id >= 0x0A000001 && id <= 0x0A000010) || (id >= 0x10000003 && id <= 0x10000005) || id == 0x14000007
                || (id >= 0x18000001 && id <= 0x18000010) || id == 0x1C000005;
    }

    static String fxName(int id) {
        String[] a = {"echo", "optimize-main-volume", "surround-decoder", "maximize", "tones-noise", "surround-encoder",
                      "optimize-layer-volume", "decorrelate", "base-stretch", "mix", "scale", "timeshift",
                      "optimize-track", "hall", "reverse", "mix-reverse"};
        String[] b = {"threshold", "kill-needles", "swap-range", "repeat-range", "subnoise-booster", "fade-volume",
                      "compressor", "time-range", "pitchshift", "subnoise-creator", "pitch-resonance",
                      "modulate-amplitude", "equalizer", "double-frequency", "halve-frequency", "graphic-equalizer"};
        if (id >= 0x0A000001 && id <= 0x0A000010) return a[id - 0x0A000001];
        if (id >= 0x18000001 && id <= 0x18000010) return b[id - 0x18000001];
        switch (id) {
            case 0x10000003: return "finish";
            case 0x10000004: return "remove-variable-dc";
            case 0x10000005: return "dedistort";
            case 0x14000007: return "remove-dc";
            default: return "denoise";
        }
    }

    static void effect(int id) throws IOException {
        String fx = " fx=" + fxName(id);
        if (id == 0x0A000002) { log(id + " effect form=ID" + fx); io.writeInt(1); return; }
        if (id == 0x0A000007) { log(id + " effect form=ID+LAYER layer=" + io.readInt() + fx); io.writeInt(1); return; }
        if (id == 0x0A000003 || id == 0x0A000008 || id == 0x0A000009) {
            int[] a = io.readInts(4);
            int[] v = id == 0x0A000009 ? io.readValues() : null;
            log(id + " effect form=P left=" + a[0] + " right=" + a[1] + " start=" + a[2] + " end=" + a[3]
                    + (v != null ? " n=" + v.length + " values=" + vals(v) : "") + fx);
            if (!tracks.containsKey(a[0]) || !tracks.containsKey(a[1])) { io.writeInt(2); return; }
            io.writeInt(1);
            if (id == 0x0A000003) writeBlock(List.of());
            return;
        }
        if (id == 0x0A00000A) { mixTracks(); return; }
        boolean at = AT_IDS.contains(id) || id == 0x10000003;
        int[] a = io.readInts(3);
        int[] v = null;
        if (id == 0x10000003) { if (io.pending(100)) v = io.readValues(); }
        else if (!at) v = io.readValues();
        boolean layerForm = id == 0x0A000005 || id == 0x0A000006;
        String form = layerForm ? "LAYER layer=" : at && v == null ? "AT handle=" : "AE handle=";
        log(id + " effect form=" + form + a[0] + " start=" + a[1] + " end=" + a[2]
                + (v != null ? " n=" + v.length + " values=" + vals(v) : "") + fx);
        if (id == 0x0A000005) { generate(a[0], a[1], v); return; }
        if (id == 0x0A000006) { encode(a[0], v); return; }
        Track t = tracks.get(a[0]);
        if (t == null) { io.writeInt(2); return; }
        if (id == 0x0A00000B) scale(t, range(t, a[1], a[2]), v[0]);
        if (id == 0x0A000004) maximize(t, range(t, a[1], a[2]));
        io.writeInt(1);
        if (id == 0x10000003) return;                       // "finish": status only
        if (id == 0x0A000001 || id == 0x0A00000E) { writeBlock(List.of()); return; }   // echo/hall: no new tracks
        io.writeInt(t.s.length);                            // samples unchanged but by scale and maximize
    }

    /** 0x0A00000B: the range [r0,r1) resampled (linear) to n samples; the rest of the track is kept. */
    static void scale(Track t, int[] r, int n) {
        int len = r[1] - r[0];
        if (n < 1 || len < 1) return;
        int[] s = new int[t.s.length - len + n];
        System.arraycopy(t.s, 0, s, 0, r[0]);
        for (int i = 0; i < n; i++) {
            double x = n == 1 ? 0 : (double) i * (len - 1) / (n - 1);
            int k = (int) x;
            s[r[0] + i] = clip(t.s[r[0] + k] + (x - k) * (t.s[r[0] + Math.min(k + 1, len - 1)] - t.s[r[0] + k]));
        }
        System.arraycopy(t.s, r[1], s, r[0] + n, t.s.length - r[1]);
        t.set(s);
    }

    /** 0x0A000004: the range [r0,r1) amplified so that its peak reaches full scale. */
    static void maximize(Track t, int[] r) {
        int peak = 0;
        for (int i = r[0]; i < r[1]; i++) peak = Math.max(peak, Math.abs(t.s[i]));
        if (peak == 0) return;
        for (int i = r[0]; i < r[1]; i++) t.s[i] = clip(t.s[i] * (double) (FS - 1) / peak);
        t.set(t.s);
    }

    /** 0x0A00000A: sum the sources at their offsets into one new track, remove the sources. */
    static void mixTracks() throws IOException {
        int[] hs = io.readValues();
        log("167772170 effect form=MIX n=" + hs.length + " handles=" + vals(hs) + " fx=mix");
        List<Track> src = new ArrayList<>();
        for (int h : hs) { Track t = tracks.get(h); if (t == null) { io.writeInt(2); return; } src.add(t); }
        if (src.isEmpty()) { io.writeInt(2); return; }
        long from = Long.MAX_VALUE, to = 0;
        for (Track t : src) { from = Math.min(from, t.offset); to = Math.max(to, (long) t.offset + t.s.length); }
        int[] s = sumAt(src, from, (int) (to - from));
        for (Track t : src) tracks.remove(t.handle);
        Track m = add(new Track(src.get(0).layer, (int) from, s, 0, 0));
        io.writeInt(1);
        writeBlock(List.of(m));
    }

    /** 0x0A000005: tones (values[0..9] = 5 pairs initial/final Hz, [10] length, [11] waveform) or noise ([11] & 0x1000). */
    static void generate(int layer, int start, int[] v) throws IOException {
        int[] p = Arrays.copyOf(v, 12);
        int len = p[10];
        if (len <= 0) { io.writeInt(14); return; }
        double[] d = new double[len];
        if ((p[11] & 0x1000) != 0) {
            int type = p[11] & 7;                           // 0 white, 1 pink, 2 brown
            double b0 = 0, b1 = 0, b2 = 0;
            for (int i = 0; i < len; i++) {
                double w = rnd.nextDouble() * 2 - 1;
                if (type == 1) {
                    b0 = 0.99765 * b0 + w * 0.0990460; b1 = 0.96300 * b1 + w * 0.2965164; b2 = 0.57000 * b2 + w * 1.0526913;
                    d[i] = b0 + b1 + b2 + w * 0.1848;
                } else if (type == 2) {
                    b0 = (b0 + 0.02 * w) / 1.02;
                    d[i] = b0;
                } else d[i] = w;
            }
        } else {
            int wave = p[11] & 7;
            for (int k = 0; k < 5; k++) {
                double f0 = p[2 * k], f1 = p[2 * k + 1], ph = 0;
                if (f0 == 0 && f1 == 0) continue;
                for (int i = 0; i < len; i++) {
                    d[i] += shape(wave, ph);
                    ph += (f0 + (f1 - f0) * i / len) / rate;   // linear sweep from initial to final
                    ph -= Math.floor(ph);
                }
            }
        }
        double peak = 0;
        for (double x : d) peak = Math.max(peak, Math.abs(x));
        int[] s = new int[len];
        for (int i = 0; i < len; i++) s[i] = peak == 0 ? 0 : clip(d[i] / peak * 0.8 * FS);
        Track t = add(new Track(layerOr1(layer), Math.max(0, start), s, 0, 0));
        io.writeInt(1);
        writeBlock(List.of(t));
    }

    static double shape(int wave, double ph) {
        switch (wave) {
            case 1: return ph < 0.5 ? 1 : -1;                       // rectangle
            case 2: return ph < 0.5 ? 4 * ph - 1 : 3 - 4 * ph;      // triangle
            case 5: return 2 * ph - 1;                              // ramp up
            case 6: return 1 - 2 * ph;                              // ramp down
            default: return Math.sin(2 * Math.PI * ph);             // sine (d-/e-Function too)
        }
    }

    /** 0x0A000006: output tracks for the layout in values[0] as sums of the layer's tracks (each source goes to the
     *  output channel(s) nearest to its head node); values[0] & 0x1000 removes the layer's tracks. */
    static void encode(int layer, int[] v) throws IOException {
        int flags = v.length > 0 ? v[0] : 2;
        int[] L = {-1000, 0}, R = {1000, 0}, C = {0, 0}, S = {0, 2000}, SL = {-1000, 2000}, SR = {1000, 2000}, LFE = {0, 1000};
        int[][] outs;
        switch (flags & 0xFF) {
            case 1: outs = new int[][] {C}; break;
            case 4: outs = new int[][] {L, R, S}; break;
            case 5: outs = new int[][] {L, C, R, S}; break;
            case 8: outs = new int[][] {L, R, SL, SR}; break;
            case 16: outs = new int[][] {L, C, R, SL, SR}; break;
            case 32: outs = new int[][] {L, C, R, SL, SR, LFE}; break;
            default: outs = new int[][] {L, R}; break;
        }
        List<Track> src = layerTracks(layer);
        List<Track> made = new ArrayList<>();
        if (!src.isEmpty()) {
            long from = Long.MAX_VALUE, to = 0;
            for (Track t : src) { from = Math.min(from, t.offset); to = Math.max(to, (long) t.offset + t.s.length); }
            int len = (int) (to - from);
            double[][] acc = new double[outs.length][len];
            for (Track t : src) {
                int[] head = t.nodes.isEmpty() ? C : t.nodes.get(0);
                double best = Double.MAX_VALUE;
                List<Integer> near = new ArrayList<>();
                for (int o = 0; o < outs.length; o++) {
                    if (outs[o] == LFE) continue;
                    double dist = Math.hypot(head[0] - outs[o][0], head[1] - outs[o][1]);
                    if (dist < best - 1e-9) { best = dist; near.clear(); }
                    if (Math.abs(dist - best) < 1e-9) near.add(o);
                }
                double[] m = mix(List.of(t), from, len);
                for (int o = 0; o < outs.length; o++) {
                    double g = outs[o] == LFE ? 1.0 / src.size() : near.contains(o) ? 1.0 / near.size() : 0;
                    if (g != 0) for (int i = 0; i < len; i++) acc[o][i] += m[i] * g;
                }
            }
            if ((flags & 0x1000) != 0) for (Track t : src) tracks.remove(t.handle);
            for (int o = 0; o < outs.length; o++) {
                int[] s = new int[len];
                for (int i = 0; i < len; i++) s[i] = clip(acc[o][i] * FS);
                made.add(add(new Track(layerOr1(layer), (int) from, s, outs[o][0], outs[o][1])));
            }
        }
        io.writeInt(1);
        writeBlock(made);
    }

    // ---------------------------------------------------------------- 38 spectrum, 39 spectrogram

    static final double FLOOR_DB = 145.0;

    /** Attenuation below full scale in dB x 250, clamped to 0..145 dB. */
    static int att(double amp) {
        double db = amp <= 0 ? FLOOR_DB : -20 * Math.log10(amp);
        return (int) Math.round(Math.max(0, Math.min(FLOOR_DB, db)) * 250);
    }

    /** Hann-windowed, zero-padded to n (power of two); amplitude per bin 0..n/2, 1.0 = full-scale sine. */
    static double[] ampSpectrum(double[] seg, int n) {
        double[] re = new double[n], im = new double[n];
        int l = Math.min(seg.length, n);
        double wsum = 0;
        for (int i = 0; i < l; i++) {
            double w = l < 4 ? 1 : 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (l - 1));
            re[i] = seg[i] * w;
            wsum += w;
        }
        fft(re, im);
        double[] a = new double[n / 2 + 1];
        for (int k = 0; k <= n / 2; k++) a[k] = (k == 0 || k == n / 2 ? 1 : 2) * Math.hypot(re[k], im[k]) / Math.max(wsum, 1e-12);
        return a;
    }

    static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int x = i + k, y = x + len / 2;
                    double tr = re[y] * cr - im[y] * ci, ti = re[y] * ci + im[y] * cr;
                    re[y] = re[x] - tr; im[y] = im[x] - ti; re[x] += tr; im[x] += ti;
                    double t = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = t;
                }
            }
        }
    }

    /** 38: averaged spectrum of the summed tracks over the marked range. The GUI draws point i of m at
     *  25000*i/m Hz (SpectrumPanel/ShapeEqualizer), so each point takes the peak FFT bin(s) around that frequency. */
    static void spectrum() throws IOException {
        int[] a = io.readInts(3);
        int[] hs = io.readValues();
        log("38 spectrum fftSize=" + a[0] + " start=" + a[1] + " end=" + a[2] + " n=" + hs.length + " handles=" + vals(hs));
        List<Track> src = new ArrayList<>();
        for (int h : hs) { Track t = tracks.get(h); if (t == null) { io.writeInt(2); return; } src.add(t); }
        int fftSize = Math.max(2, Math.min(a[0], 131070)), m = fftSize / 2;
        long spanA = Long.MAX_VALUE, spanB = 0;
        for (Track t : src) { spanA = Math.min(spanA, t.offset); spanB = Math.max(spanB, (long) t.offset + t.s.length); }
        if (src.isEmpty()) { spanA = 0; spanB = 1; }
        long from = a[1] < 0 ? spanA : a[1], to = a[2] < 0 ? spanB : a[2];
        if (to <= from) to = from + 1;
        int n = Integer.highestOneBit(fftSize - 1) << 1;
        int l = (int) Math.min(fftSize, to - from);
        long spare = to - from - l;
        int frames = spare <= 0 ? 1 : (int) Math.min(32, spare / Math.max(1, l / 2) + 2);
        double[] pow = new double[n / 2 + 1];
        for (int f = 0; f < frames; f++) {
            long at = from + (frames == 1 ? 0 : spare * f / (frames - 1));
            double[] amp = ampSpectrum(mix(src, at, l), n);
            for (int k = 0; k <= n / 2; k++) pow[k] += amp[k] * amp[k] / frames;
        }
        io.writeInt(1);
        io.writeInt(m);
        for (int i = 0; i < m; i++) {
            double kLo = 25000.0 * i / m * n / rate, kHi = 25000.0 * (i + 1) / m * n / rate;
            int k0 = (int) Math.round(kLo), k1 = Math.max(k0, (int) Math.round(kHi) - 1);
            double best = 0;
            for (int k = k0; k <= k1 && k <= n / 2; k++) best = Math.max(best, pow[k]);
            io.writeInt(att(Math.sqrt(best)));
        }
    }

    /** 39: spectrogram of one track, columns of 2048-point FFTs; per column 1024 values, lowest frequency first
     *  (the GUI stores the first value of a column in the bottom row, which its axis labels 0 Hz). */
    static void spectrogram() throws IOException {
        int[] a = io.readInts(3);
        log("39 spectrogram start=" + a[0] + " end=" + a[1] + " handle=" + a[2]);
        Track t = tracks.get(a[2]);
        if (t == null) { io.writeInt(2); return; }
        int[] r = range(t, a[0], a[1]);
        if (r[1] <= r[0]) r = new int[] {0, t.s.length};
        long span = r[1] - r[0];
        int cols = (int) Math.max(1, Math.min(600, (span + 1023) / 1024));
        io.writeInt(1);
        io.writeInt(cols);
        io.writeInt(rate);
        for (int c = 0; c < cols; c++) {
            long center = t.offset + r[0] + (long) ((c + 0.5) * span / cols);
            double[] amp = ampSpectrum(mix(List.of(t), center - 1024, 2048), 2048);
            for (int k = 0; k < 1024; k++) io.writeInt(att(amp[k]));
        }
    }
}

/** One track: samples at 24-bit scale plus handle, layer, timeline offset and sorted nodes {value, group, priority}. */
class Track {
    int handle, layer, offset, wfStep;
    int[] s;
    List<int[]> nodes = new ArrayList<>();

    Track(int layer, int offset, int[] s, int nodeValue, int nodeGroup) {
        this.layer = layer; this.offset = offset; this.s = s;
        nodes.add(new int[] {nodeValue, nodeGroup, 0});
    }

    private Track() { }

    Track copy(int newHandle) {
        Track t = new Track();
        t.handle = newHandle; t.layer = layer; t.offset = offset; t.s = s.clone();
        for (int[] n : nodes) t.nodes.add(n.clone());
        return t;
    }

    void set(int[] samples) { s = samples; wfStep = 0; }

    void setNode(int value, int group, int priority) {
        nodes.removeIf(n -> n[2] == priority);
        int i = 0;
        while (i < nodes.size() && nodes.get(i)[2] < priority) i++;
        nodes.add(i, new int[] {value, group, priority});
    }

    boolean sameAs(Track o) {
        if (layer != o.layer || offset != o.offset || nodes.size() != o.nodes.size() || !Arrays.equals(s, o.s)) return false;
        for (int i = 0; i < nodes.size(); i++) if (!Arrays.equals(nodes.get(i), o.nodes.get(i))) return false;
        return true;
    }
}

/** Playback without a device: `8,pos` every 50 ms paced at the project rate, then `1` (end or stop byte). */
class Player extends Thread {
    final long from, to, total;
    final int rate;
    volatile boolean stopReq;

    Player(long from, long to, long total, int rate) {
        this.from = from; this.to = to; this.total = total; this.rate = rate;
        setDaemon(true);
    }

    public void run() {
        long t0 = System.nanoTime(), cur = from;
        String why = "end";
        try {
            for (int tick = 1; ; tick++) {
                long wait = t0 + tick * 50_000_000L - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                cur = Math.min(to, from + (long) ((System.nanoTime() - t0) / 1e9 * rate));
                synchronized (StandInCore.lock) {
                    if (stopReq) { why = "stop"; break; }
                    StandInCore.io.writeInt(8);
                    StandInCore.io.writeInt((int) (cur * 10_000_000L / total));
                    StandInCore.io.flush();
                }
                if (cur >= to) break;
            }
        } catch (InterruptedException e) {
            why = "stop";
        } catch (IOException e) {
            return;
        }
        synchronized (StandInCore.lock) {
            try { StandInCore.io.writeInt(1); StandInCore.io.flush(); } catch (IOException e) { }
            StandInCore.player = null;
            StandInCore.log("# play-end reason=" + why + " pos=" + cur);
        }
    }
}

/** The pipe encoding, mirroring StreamIo byte for byte. */
class Wire {
    final PushbackInputStream in;
    final OutputStream out;

    Wire(InputStream in, OutputStream out) {
        this.in = new PushbackInputStream(in, 4);
        this.out = new BufferedOutputStream(out, 1 << 16);
    }

    int raw() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    /** StreamIo.readByte: 0x00 + c>=0x80 gives c&0x7F, 0x00 + c<0x80 gives -1, anything else as is. */
    int readByte() throws IOException {
        int b = raw();
        if (b != 0) return b;
        int c = raw();
        return c >= 0x80 ? c & 0x7F : -1;
    }

    /** StreamIo.readInt: 4 bytes little-endian, bytes decoding to -1 are skipped. */
    int readInt() throws IOException {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            int b;
            do b = readByte(); while (b < 0);
            v |= b << (8 * i);
        }
        return v;
    }

    int[] readInts(int n) throws IOException {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = readInt();
        return v;
    }

    /** int count, then count ints. */
    int[] readValues() throws IOException { return readInts(Math.max(0, readInt())); }

    String readString() throws IOException {
        int l = readInt();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l; i++) sb.append((char) readByte());
        return sb.toString();
    }

    /** Reads a command id. A raw 0x23 first byte starts a real int 35 only if the next decoded byte is 0 (00 80);
     *  otherwise it is the GUI's lone stop byte: it stops a playback, or (after playback ended) it is a stray and is
     *  dropped. While playing, the next bytes are only looked at if they arrive within 30 ms (the GUI flushes a
     *  whole int at once, but sends the stop byte alone and then waits). */
    int readCommandId() throws IOException {
        int b0;
        do b0 = readByte(); while (b0 < 0);
        int v = b0, i = 1;
        if (b0 == 0x23) {
            boolean genuine = false;
            if (!StandInCore.isPlaying() || pending(30)) {
                int c = raw();
                if (c == 0) {
                    int d = raw();
                    genuine = d == 0x80;
                    if (!genuine) { in.unread(d); in.unread(c); }
                } else in.unread(c);
            }
            if (!genuine) {
                if (!StandInCore.stopByte()) StandInCore.log("35 stray-stop-byte dropped");
                return StandInCore.NONE;
            }
            i = 2;                                          // byte 1 decoded to 0
        }
        for (; i < 4; i++) {
            int b;
            do b = readByte(); while (b < 0);
            v |= b << (8 * i);
        }
        return v;
    }

    /** True if input bytes arrive within ms milliseconds (used for the two forms of 0x10000003). */
    boolean pending(int ms) throws IOException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            if (in.available() > 0) return true;
            if (System.currentTimeMillis() >= end) return false;
            try { Thread.sleep(5); } catch (InterruptedException e) { return in.available() > 0; }
        }
    }

    void writeByte(int b) throws IOException {
        b &= 0xFF;
        if (b <= 31) { out.write(0); out.write(0x80 + b); }
        else out.write(b);
    }

    void writeInt(int n) throws IOException {
        for (int i = 0; i < 4; i++) { writeByte(n & 0xFF); n >>>= 8; }
    }

    void writeString(String s) throws IOException {
        writeInt(s.length());
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); writeByte(c > 255 ? '?' : c); }
    }

    void flush() throws IOException { out.flush(); }
}
