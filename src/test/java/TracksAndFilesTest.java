/*
 * GUI tests that drive the program's Swing windows and check the messages it logs to the core, the
 * track list it shows and the samples it reads back. Every test shares one program started once,
 * so most begin with `newProject` or `fresh` to reset the project. The helpers run Swing work on
 * the event thread and then wait for idle. Some helpers post events without waiting, because a
 * modal dialog may open and block. Helpers that wait for a logged line or a window let a test
 * continue only once the program has reached that step.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Project menu, toolbar, waveform view and track list with the stand-in core: new, empty track, open (WAV,
// AIFF, raw PCM, errors), zoom, scroll, marks, selection, layers, track popup, dragging a track, save.
class TracksAndFilesTest
{
    /**
     * Starts the program once for the whole class; `MainFrame.instance` and the static fields read
     * below carry over from test to test.
     */
    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    static MainFrame f() { return MainFrame.instance; }
    static void idle() throws Exception { ProgramUnderTest.waitIdle(); }
    static void click(AbstractButton b) { ProgramUnderTest.click(b); }
    static void act(AbstractButton b) throws Exception { ProgramUnderTest.clickAndWait(b); }
    /**
     * Returns a position in the log; the lines read back later are only those logged after it, so
     * a test never matches output from an earlier step.
     */
    static long mark() throws Exception { return ProgramUnderTest.logMark(); }
    /**
     * Waits until a line starting with `start` is logged after `mark`, and returns the whole line
     * so a test can check its tail with `endsWith`.
     */
    static String sent(long mark, String start) throws Exception { return ProgramUnderTest.waitForLog(mark, start); }
    static Window window(String part) throws Exception { return ProgramUnderTest.waitForWindow(part); }
    /**
     * Every generated sound is written at 22050 Hz, which is why the tests expect
     * `MainFrame.sampleRate` to be 22050 after loading one.
     */
    static Path sound(String name, int frames, double... freqs) throws Exception { return ProgramUnderTest.soundFile(name, 22050, frames, freqs); }

    /** A new project with this sound file loaded. */
    static void fresh(String name, int frames, double... freqs) throws Exception
    {
        ProgramUnderTest.newProjectWith(sound(name, frames, freqs));
    }

    /** The entries of the track list as shown ("X " = active). */
    static List<String> names() throws Exception
    {
        List<String> names = new ArrayList<>();
        // The list model is read on the event thread; `names` is filled there and only returned
        // once `onEdt` has come back.
        ProgramUnderTest.onEdt(() -> {
            for (int i = 0; i < f().trackListModel.getSize(); i++) names.add((String) f().trackListModel.getElementAt(i));
        });
        return names;
    }

    /** The i-th track of the project (all layers). */
    static LinkedBuffer track(int i)
    {
        // Starts after `trackListHead`, which holds no track of its own; an index past the last
        // track walks into null.
        LinkedBuffer t = MainFrame.trackListHead.next;
        while (i-- > 0) t = t.next;
        return t;
    }

    static void mouse(Component c, int id, int x, int y, int clicks)
    {
        // Only drag events carry the held left button, as a real drag does; moves and clicks carry
        // no modifier.
        int mods = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        // Moves and drags name no button, and every other event names the left button.
        int button = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        // Posted without waiting, so a dialog opened by the event cannot block the test thread.
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, clicks, false, button)));
    }

    /** Starts a load as Project › Open does after its file dialog, without waiting (a RAW dialog may follow). */
    static void startLoad(Path file)
    {
        // Sets the name the chosen file would have given, since this path skips the file dialog
        // that Open would show.
        FileDialogs.loadFile = file.getFileName().toString();
        SwingUtilities.invokeLater(() -> {
            // Runs on the event thread like the menu action; `refreshView` follows so that the
            // view shows any tracks the load added.
            CoreLink.transferFile(16, file.toString());
            MainFrame.refreshView();
        });
    }

    static Path rawFile(String name, byte[] data) throws Exception
    {
        // Raw test data goes under the relative `target` directory, and the absolute path is what
        // the load is given.
        Path file = Paths.get("target", name).toAbsolutePath();
        Files.write(file, data);
        return file;
    }

    static void press(Window w, String... buttons) throws Exception
    {
        for (String b : buttons) ProgramUnderTest.press(w, b);
        // An empty task run on the event thread only comes back after the queued button presses
        // have been handled.
        ProgramUnderTest.onEdt(() -> { });
    }

    /** Sets the RAW dialog's Interleaved box. */
    static void interleaved(Window w, boolean on) throws Exception
    {
        // Presses the box only when its state differs from the one wanted; pressing it blindly
        // would undo a state carried over from the last answer.
        if (ProgramUnderTest.find(w, JCheckBox.class, "Interleaved").isSelected() != on) press(w, "Interleaved");
    }

    static void clickMenuItem(JMenu menu, String text)
    {
        // Clicks every item in the menu whose text matches, not just the first one.
        for (Component c : menu.getMenuComponents())
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) click((JMenuItem) c);
    }

    static void select(int... indices) throws Exception
    {
        // Setting the selection fires the list's selection listener, and `idle` waits until the
        // track flags have followed it.
        ProgramUnderTest.onEdt(() -> f().trackList.setSelectedIndices(indices));
        idle();
    }

    static void layer(int index) throws Exception
    {
        ProgramUnderTest.onEdt(() -> f().layerComboBox.setSelectedIndex(index));
        idle();
    }

    @Test
    void newProjectAsksFirstWhenUnsavedAndEmptiesTheProject() throws Exception
    {
        fresh("new.wav", 4000, 440, 660);
        // Marks the project unsaved so that New asks first.
        MainFrame.projectSaved = false;
        long mark = mark();
        click(f().newButton);
        // "No" leaves the project as it is: both tracks stay and no line starting with "37 " is
        // logged.
        press(window("Project wasn't saved"), "No");
        idle();
        assertEquals(2, names().size());
        assertFalse(ProgramUnderTest.logSince(mark).stream().anyMatch(l -> l.startsWith("37 ")));

        click(f().newProjectItem);
        press(window("Project wasn't saved"), "Yes");
        sent(mark, "37 new-project");
        idle();
        // After "Yes" the list behind the head node is empty, and the marked area and the current
        // layer are reset.
        assertNull(MainFrame.trackListHead.next);
        assertEquals(0, names().size());
        assertTrue(MainFrame.projectSaved);
        assertEquals(0, MainFrame.currentLayer);
        assertEquals(2, f().layerComboModel.getSize());
        assertEquals(-1.0, MainFrame.waveformView.startPos);
    }

    @Test
    void emptyTrackFromTheMenuAndTheAddButtonAsksItsName() throws Exception
    {
        ProgramUnderTest.newProject();
        long mark = mark();
        // The menu item and the Add button below both ask for a name; the first track is logged
        // with layer 0 and the second with layer 1.
        click(f().emptyTrackItem);
        ProgramUnderTest.answer(window("name for the new track"), "Voice");
        sent(mark, "22 new-track size=64000 layer=0");
        idle();
        assertEquals(List.of("X Voice C"), names());

        // the Add button works through its mouse listener
        mark = mark();
        // Sends the click straight to the button, because the Add button acts through its mouse
        // listener rather than through an action.
        mouse(f().addTrackButton, MouseEvent.MOUSE_CLICKED, 5, 5, 1);
        ProgramUnderTest.answer(window("name for the new track"), "Drums");
        sent(mark, "22 new-track size=64000 layer=1");
        idle();
        assertEquals(List.of("X Voice C", "X Drums C"), names());
        // An empty track gets the 64000 samples named in its logged size.
        assertEquals(64000, track(1).count);
    }

    @Test
    void openReadsAStereoWavAndAMonoAiffThroughTheFileDialog() throws Exception
    {
        ProgramUnderTest.newProject();
        Path wav = sound("open.wav", 3000, 440, 660);
        long mark = mark();
        click(f().openItem);
        ProgramUnderTest.chooseFile(wav);
        sent(mark, "16 load layer=0 path=" + wav);
        idle();
        assertEquals(List.of("X open.wav L", "X open.wav R"), names());
        assertEquals(22050, MainFrame.sampleRate);
        assertEquals(3000, track(0).count);
        // The left channel's first node has value -1000 and the right's 1000; the track list block
        // test names tracks from these values.
        assertEquals(-1000, track(0).head.value);
        assertEquals(1000, track(1).head.value);
        // The waveform fetch for the right track follows the load, and after it the left track has
        // fetched columns as well.
        sent(mark, "18 waveform handle=" + track(1).handle + " ");
        assertTrue(track(0).used > 0);

        Path aiff = sound("open.aif", 5000, 330);
        mark = mark();
        click(f().openButton);
        ProgramUnderTest.chooseFile(aiff);
        sent(mark, "16 load layer=1 path=" + aiff);
        idle();
        assertEquals(List.of("X open.wav L", "X open.wav R", "X open.aif C"), names());
        assertEquals(5000, track(2).count);
        // The longest loaded track, 5000 samples, sets the project length.
        assertEquals(5000, MainFrame.maxSampleLength);
    }

    @Test
    void rawFileIsReadInTheFormatAnsweredInTheRawDialog() throws Exception
    {
        ProgramUnderTest.newProject();
        byte[] data = new byte[1000 * 4];
        for (int i = 0; i < 1000; i++) {                    // 16 bit big-endian interleaved: L +1/2, R -1/4
            // Bytes 1 and 3 of each frame stay zero, so the left sample is 0x4000 and the right is
            // 0xE000 as signed 16 bit values.
            data[i * 4] = 0x40;
            data[i * 4 + 2] = (byte) 0xE0;
        }
        Path raw = rawFile("open16.pcm", data);
        long mark = mark();
        click(f().openItem);
        ProgramUnderTest.chooseFile(raw);
        Window w = window("RAW-Definitions");
        // Each press picks one radio button of the dialog; the logged flags, rate and channel
        // count are its answer.
        press(w, "11025 Hz", "16 Bit", "PCM, Motorola", "2.0 Stereo");
        interleaved(w, true);
        press(w, "OK");
        sent(mark, "1073741825 raw-answer flags=530 rate=11025 channels=2");
        idle();
        assertEquals(List.of("X open16.pcm L", "X open16.pcm R"), names());
        assertEquals(1000, track(0).count);
        assertEquals(11025, MainFrame.sampleRate);
        // The first fetched column shows 64 for the half-scale left sample and 32 for the
        // quarter-scale right one, so the column follows the sample's size and not its sign.
        assertEquals(64, track(0).buffer[0]);
        assertEquals(32, track(1).buffer[0]);
    }

    /** RAW dialog: the flags it builds for each resolution, byte order and channel choice, read back as samples. */
    @Test
    void rawDialogChoicesGiveTheFormatFlagsTheCoreReads() throws Exception
    {
        ProgramUnderTest.newProject();
        // 8 bit unsigned mono: the byte order is locked and a single channel is never interleaved
        byte[] d8 = new byte[800];
        // With an offset of 128 for unsigned 8 bit data, 192 lies 64 above the middle, which is
        // half scale and so expected as 64 in the first column.
        Arrays.fill(d8, (byte) 192);
        long mark = mark();
        startLoad(rawFile("mono8.pcm", d8));
        Window w = window("RAW-Definitions");
        // These choices are overridden by the 8 bit and mono presses below; the logged flags show
        // that only the final answer counts.
        press(w, "16 Bit", "PCM, Intel", "2.0 Stereo");
        interleaved(w, true);
        press(w, "8 Bit", "1.0 Mono", "OK");
        sent(mark, "1073741825 raw-answer flags=257 rate=");
        idle();
        assertEquals(List.of("X mono8.pcm C"), names());
        assertEquals(800, track(0).count);
        assertEquals(64, track(0).buffer[0]);

        // 24 bit little-endian, 4 channels one block after the other
        int[] level = {0x400000, 0x200000, 0x100000, 0x600000};
        byte[] d24 = new byte[4 * 100 * 3];
        // Channel c fills samples c*100 to c*100+99, and each sample is written low byte first, as
        // `level >> (8 * k)` for k = 0, 1, 2.
        for (int c = 0; c < 4; c++)
            for (int i = 0; i < 100; i++)
                for (int k = 0; k < 3; k++) d24[(c * 100 + i) * 3 + k] = (byte) (level[c] >> (8 * k));
        mark = mark();
        startLoad(rawFile("quad24.pcm", d24));
        w = window("RAW-Definitions");
        press(w, "24 Bit", "PCM, Intel", "4.0 Surround");
        interleaved(w, false);
        press(w, "OK");
        sent(mark, "1073741825 raw-answer flags=1025 rate=");
        idle();
        assertEquals(List.of("X mono8.pcm C", "X quad24.pcm L", "X quad24.pcm R", "X quad24.pcm SL", "X quad24.pcm SR"), names());
        assertEquals(100, track(1).count);
        // The levels 0x400000, 0x200000 and 0x100000 give 64, 32 and 16; the fourth channel's
        // 0x600000 is expected as 95.
        int[] peaks = {64, 32, 16, 95};
        for (int c = 0; c < 4; c++) assertEquals(peaks[c], track(1 + c).buffer[0]);

        // 32 bit big-endian, "other:" 3 channels, interleaved
        byte[] d32 = new byte[50 * 3 * 4];
        // 150 samples make 50 frames of 3 channels; only the top byte of each big-endian word is
        // set, with 0x20 for the second channel and 0x40 for the others.
        for (int i = 0; i < 150; i++) d32[i * 4] = (byte) (i % 3 == 1 ? 0x20 : 0x40);
        mark = mark();
        startLoad(rawFile("three32.pcm", d32));
        w = window("RAW-Definitions");
        // The box is off because the quad answer above was given without interleaving, and the
        // dialog opens with the last answer.
        assertFalse(ProgramUnderTest.find(w, JCheckBox.class, "Interleaved").isSelected(), "the last answer comes again");
        press(w, "32 Bit", "PCM, Motorola", "other:");
        interleaved(w, true);
        press(w, "OK");
        assertTrue(sent(mark, "1073741825 raw-answer flags=2066 rate=").endsWith("channels=3"));
        idle();
        // Tracks 0 to 4 come from the two earlier files, so this file's channels start at index 5.
        assertEquals(50, track(5).count);
        assertEquals(64, track(5).buffer[0]);
        assertEquals(32, track(6).buffer[0]);
        assertEquals("three32.pcm C", track(7).name);
    }

    /** Cancel and the window's close box both end the load, even after an earlier OK, and keep no typed value. */
    @Test
    void rawDialogCancelAndCloseEndTheLoad() throws Exception
    {
        ProgramUnderTest.newProject();
        Path raw = rawFile("cancel.pcm", new byte[400]);
        startLoad(raw);
        press(window("RAW-Definitions"), "OK");
        idle();
        // The first load is accepted with plain OK, so the later checks can show that a cancel
        // clears `accepted` again.
        int tracks = names().size();
        assertTrue(BorderStyles.accepted);

        long mark = mark();
        startLoad(raw);
        Window w = window("RAW-Definitions");
        // Sends the close event that the window's close box would send; the load ends with the
        // same cancel answer as the Cancel button.
        SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        sent(mark, "2 raw-answer cancel");
        idle();
        assertFalse(BorderStyles.accepted);

        // a rate and a channel count typed and committed, then cancelled, are not kept
        mark = mark();
        startLoad(raw);
        BorderStyles b = (BorderStyles) window("RAW-Definitions");
        // Kept so the test can show that the values typed and committed before Cancel do not
        // replace them.
        int rate = BorderStyles.sampleRate, channels = BorderStyles.channelCount;
        press(b, "other:");
        ProgramUnderTest.enter(b.rateField, "8000");
        ProgramUnderTest.enter(b.otherChannelsField, "5");
        press(b, "Cancel");
        sent(mark, "2 raw-answer cancel");
        idle();
        assertEquals(rate, BorderStyles.sampleRate);
        assertEquals(channels, BorderStyles.channelCount);
        assertEquals(tracks, names().size());
        // No line of an accepted answer was logged after the mark.
        assertFalse(ProgramUnderTest.logSince(mark).stream().anyMatch(l -> l.startsWith("1073741825")));
    }

    /** A file whose rate is illegal: the message, then the rate-only RAW dialog; OK loads it at the rate chosen there,
     *  Cancel loads nothing. */
    @Test
    void openAFileOfAnIllegalRateAsksForTheRate() throws Exception
    {
        ProgramUnderTest.newProject();
        // Written directly at 200000 Hz with 4000 frames, a rate the program rejects on loading.
        Path wav = ProgramUnderTest.soundFile("fast.wav", 200000, 4000, 440);
        long mark = mark();
        click(f().openItem);
        ProgramUnderTest.chooseFile(wav);
        ProgramUnderTest.confirm("Illegal samplefrequency of 200000 Hz");
        // The dialog asks for a rate only; the file's 4000 samples are kept and played at the rate
        // chosen here.
        press(window("RAW-Definitions"), "44100 Hz", "OK");
        sent(mark, "1073741826 rate-answer rate=44100");
        idle();
        assertEquals(List.of("X fast.wav C"), names());
        assertEquals(4000, track(0).count);
        assertEquals(44100, MainFrame.sampleRate);

        click(f().openItem);
        ProgramUnderTest.chooseFile(wav);
        ProgramUnderTest.confirm("Illegal samplefrequency");
        press(window("RAW-Definitions"), "Cancel");
        // Cancelling the rate dialog turns into a read error, and the one track from before stays.
        ProgramUnderTest.confirm("Couldn't read file");
        idle();
        assertEquals(1, names().size());
    }

    /** A movie: its frame rate is offered for Config, and the frames chosen in the frame range dialog give the audio. */
    @Test
    void openAMovieLoadsTheAudioOfTheChosenFrames() throws Exception
    {
        ProgramUnderTest.newProject();
        double fps = CacheSettingsDialog.sampleTimeValue;
        // Set to a rate other than the movie's, so that the program asks whether to take the new
        // frame rate; the old value is put back after the check.
        CacheSettingsDialog.sampleTimeValue = 25;
        // 30 frames at 30 fps, mono 16 bit 22050 Hz PCM, 735 samples a frame: frames 10 to 19 at half scale
        ByteBuffer b = ByteBuffer.allocate(45000).order(ByteOrder.LITTLE_ENDIAN);
        // Builds a little-endian RIFF AVI by hand; the RIFF size is written as 0 here and patched
        // at the end.
        b.put("RIFF".getBytes()).putInt(0).put("AVI LIST".getBytes()).putInt(168).put("hdrlavih".getBytes()).putInt(56);
        // 33333 microseconds a frame give about 30 fps, and the frame count 30 makes the range
        // dialog offer 0 to 29.
        b.putInt(33333).putLong(0).putInt(0).putInt(30).put(new byte[36]);
        b.put("LIST".getBytes()).putInt(92).put("strlstrh".getBytes()).putInt(56).put("auds".getBytes()).put(new byte[52]);
        // The stream format is PCM with 1 channel, 22050 Hz, 44100 bytes a second, then block
        // align 2 and 16 bits packed into one little-endian int.
        b.put("strf".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putInt(2 | 16 << 16);
        // Each chunk is an 8-byte header plus 735 samples of 2 bytes, 1478 bytes, and the 4 counts
        // the "movi" tag itself.
        b.put("LIST".getBytes()).putInt(4 + 30 * 1478).put("movi".getBytes());
        for (int frame = 0; frame < 30; frame++) {
            b.put("00wb".getBytes()).putInt(1470);
            for (int i = 0; i < 735; i++) b.putShort((short) (frame >= 10 && frame < 20 ? 0x4000 : 0));
        }
        // Writes the RIFF size, which is everything after its first 8 bytes, into the placeholder
        // at offset 4.
        b.putInt(4, b.position() - 8);
        Path movie = Files.write(Paths.get("target", "movie.avi").toAbsolutePath(), Arrays.copyOf(b.array(), b.position()));
        long mark = mark();
        click(f().openItem);
        ProgramUnderTest.chooseFile(movie);
        press(window("New framerate of 30.0 fps found!"), "Yes");
        Window range = window("Framerange (0 - 29)");
        ProgramUnderTest.enter(FrameRangeDialog.startField, "10");
        ProgramUnderTest.enter(FrameRangeDialog.endField, "19");
        press(range, "OK");
        sent(mark, "1 frames-answer start=10 end=19");
        idle();
        assertEquals(30.0, CacheSettingsDialog.sampleTimeValue);
        CacheSettingsDialog.sampleTimeValue = fps;
        assertEquals(List.of("X movie.avi C"), names());
        // Ten frames of 735 samples give 7350; their 0x4000 samples are half scale and show as 64.
        assertEquals(7350, track(0).count);
        assertEquals(64, track(0).buffer[0]);
    }

    /** Load errors: each status shows its message, loads nothing, and the next load still works. */
    @Test
    void loadErrorsShowTheirMessageAndLoadNothing() throws Exception
    {
        ProgramUnderTest.newProject();
        Path missing = Paths.get("target", "missing.wav").toAbsolutePath();
        // The file must not exist, so that the first load fails to read it.
        Files.deleteIfExists(missing);
        startLoad(missing);
        assertTrue(ProgramUnderTest.confirm("Couldn't read file").contains(missing.toString()));
        idle();

        startLoad(sound("empty.wav", 0, 440));
        ProgramUnderTest.confirm("doesn't contains any audiodata");
        idle();

        startLoad(rawFile("many.pcm", new byte[600]));
        Window w = window("RAW-Definitions");
        press(w, "other:");
        // Sets the text directly instead of typing it, and the OK that follows rejects 100
        // channels.
        ProgramUnderTest.onEdt(() -> ((BorderStyles) w).otherChannelsField.setText("100"));
        press(w, "OK");
        ProgramUnderTest.confirm("Illegal number of channels");
        idle();
        assertEquals(0, names().size());

        long mark = mark();
        // A load after the three failures still fetches a waveform and lists the track.
        ProgramUnderTest.load(sound("after.wav", 1000, 440));
        sent(mark, "18 waveform");
        assertEquals(List.of("X after.wav C"), names());
    }

    @Test
    void zoomButtonsAndTheScrollBarFetchTheWaveformAgain() throws Exception
    {
        fresh("zoom.wav", 30000, 440);
        int h = track(0).handle, fit = MainFrame.zoomLevel;
        assertEquals(MainFrame.maxZoomLevel, fit);
        // Zoom in halves the fit step and zoom out doubles it again with integer division, so a
        // fit step of 15 gives 7 and then 14, followed by 1:1 and fit.
        String[] steps = {"step=" + fit / 2, "step=" + fit / 2 * 2, "step=1", "step=" + fit};
        AbstractButton[] buttons = {f().zoomInButton, f().zoomOutButton, f().zoomOneToOneButton, f().zoomFitButton};
        for (int i = 0; i < 4; i++) {
            long mark = mark();
            act(buttons[i]);
            assertTrue(sent(mark, "18 waveform handle=" + h).endsWith(steps[i] + " cap=2000"));
        }
        // At fit the fit button is disabled.
        assertFalse(f().zoomFitButton.isEnabled());

        long mark = mark();
        ProgramUnderTest.onEdt(() -> f().horizontalScrollBar.setValue(20001));
        idle();
        // Moving the scroll bar fetches again from the new start at the same step, and the value
        // becomes `scrollOffset`.
        sent(mark, "18 waveform handle=" + h + " start=20001 step=" + fit);
        assertEquals(20001, MainFrame.scrollOffset);
    }

    @Test
    void fitShowsTheProjectFromItsStartAfterScrolling() throws Exception
    {
        fresh("fit.wav", 30000, 440);
        int h = track(0).handle, fit = MainFrame.zoomLevel;
        act(f().zoomInButton);
        // Scrolls after zooming in so that fit has to reset the start; fit then fetches from
        // sample 1.
        ProgramUnderTest.onEdt(() -> f().horizontalScrollBar.setValue(20001));
        idle();
        long mark = mark();
        act(f().zoomFitButton);
        sent(mark, "18 waveform handle=" + h + " start=1 step=" + fit);
        assertEquals(1, MainFrame.scrollOffset);
    }

    @Test
    void quickMarksAndDraggingOnTheWaveformSetTheMarkedArea() throws Exception
    {
        fresh("marks.wav", 20000, 440, 550);
        WaveformPanel view = MainFrame.waveformView;
        act(f().markAllButton);
        // Mark all spans samples 1 to 20000, and then the button is disabled while copy is
        // enabled.
        assertEquals(1.0, view.startPos);
        assertEquals(20000.0, view.endPos);
        assertFalse(f().markAllButton.isEnabled());
        assertTrue(f().copyButton.isEnabled());
        act(f().clearMarksButton);
        assertEquals(-1.0, view.endPos);
        assertFalse(f().copyButton.isEnabled());
        act(f().markBeginButton);
        // Mark begin and mark end are expected to set the end to 2 and the start to 19999.
        assertEquals(2.0, view.endPos);
        act(f().markEndButton);
        assertEquals(19999.0, view.startPos);

        // drag from pixel 100 to 200 in the upper half of the first row
        int z = MainFrame.zoomLevel, y = WaveformPanel.rowHeight / 4;
        mouse(view, MouseEvent.MOUSE_MOVED, 100, y, 0);
        // Drags to 100, 150 and 200, waiting for idle after each one so that every drag is handled
        // in order.
        for (int x = 100; x <= 200; x += 50) {
            mouse(view, MouseEvent.MOUSE_DRAGGED, x, y, 0);
            idle();
        }
        mouse(view, MouseEvent.MOUSE_RELEASED, 200, y, 1);
        idle();
        // A pixel maps to a sample as pixel × `zoomLevel` + `scrollOffset`, so with zoom 10 and
        // offset 1 pixel 100 is sample 1001.
        assertEquals(100.0 * z + MainFrame.scrollOffset, view.startPos);
        assertEquals(200.0 * z + MainFrame.scrollOffset, view.endPos);
        assertTrue(f().playRangeButton.isEnabled());
    }

    /** Counts the pixels on screen that differ from the background in the upper half of the first row. */
    static int drawnInFirstRow() throws Exception
    {
        // Gives the repaint time to reach the screen before the robot captures it.
        Thread.sleep(300);
        Rectangle r = new Rectangle(MainFrame.waveformView.getLocationOnScreen(), MainFrame.waveformView.getSize());
        int y = WaveformPanel.rowHeight / 2 - 5;
        // Captures the left half of the panel, from y/4 down for y/2 pixels, a band inside the
        // first row's upper half.
        BufferedImage img = new Robot().createScreenCapture(new Rectangle(r.x, r.y + y / 4, r.width / 2, y / 2));
        int n = 0;
        for (int i = 0; i < img.getWidth(); i++)
            for (int j = 0; j < img.getHeight(); j++) if (img.getRGB(i, j) != img.getRGB(0, 0)) n++;
        return n;
    }

    @Test
    void verticalTrackZoomAndItsScrollBarShowTheRightTracks() throws Exception
    {
        fresh("tone.wav", 20000, 440);
        click(f().emptyTrackItem);
        ProgramUnderTest.answer(window("name for the new track"), "Silence");
        idle();
        // With two tracks and no vertical zoom, zoom out is disabled.
        assertFalse(f().trackZoomOutButton.isEnabled());
        act(f().trackZoomInButton);
        assertEquals(1, MainFrame.verticalZoom);
        assertTrue(f().trackVerticalScrollBar.isEnabled());
        // Scrolling one row down puts the second track, the empty one, in the first row.
        ProgramUnderTest.onEdt(() -> f().trackVerticalScrollBar.setValue(1));
        idle();
        assertEquals(1, MainFrame.trackScrollOffset);
        // No pixel differs from the background because the empty track draws nothing there.
        assertEquals(0, drawnInFirstRow(), "the silent track is in the first row");

        act(f().trackZoomOutButton);
        assertEquals(0, MainFrame.trackScrollOffset);
        assertFalse(f().trackVerticalScrollBar.isEnabled());
        assertTrue(drawnInFirstRow() > 100, "the tone is in the first row again");
    }

    @Test
    void scrolledRowsCountTheActiveTracksOfTheLayerInTheViewAndTheReadout() throws Exception
    {
        fresh("other.wav", 20000, 440);
        // Layer 2 gets the tone and the empty track; the track of layer 1 must not count when rows
        // are scrolled.
        layer(2);
        ProgramUnderTest.load(sound("tone.wav", 20000, 440));
        click(f().emptyTrackItem);
        ProgramUnderTest.answer(window("name for the new track"), "Silence");
        idle();
        // Two zoom steps, so that the two tracks of layer 2 need the scroll bar.
        act(f().trackZoomInButton);
        act(f().trackZoomInButton);
        ProgramUnderTest.onEdt(() -> f().trackVerticalScrollBar.setValue(1));
        idle();
        assertEquals(0, drawnInFirstRow(), "the silent track is in the first row");
        mouse(MainFrame.waveformView, MouseEvent.MOUSE_MOVED, 10, WaveformPanel.rowHeight / 4, 0);
        idle();
        // The readout under the pointer names the same empty track that is drawn in the first row.
        assertEquals("Silence C", f().yPositionLabel.getText());
    }

    @Test
    void selectingAndActivatingTracksInTheList() throws Exception
    {
        fresh("select.wav", 5000, 440, 660);
        select(1);
        assertFalse(track(0).selected);
        assertTrue(track(1).selected);
        assertTrue(f().activeCheckBox.isEnabled());
        assertTrue(f().activeCheckBox.isSelected());

        act(f().activeCheckBox);
        assertFalse(track(1).active);
        assertEquals(List.of("X select.wav L", "   select.wav R"), names());
        // A double click on the second cell is expected to activate that track again.
        mouse(f().trackList, MouseEvent.MOUSE_CLICKED, 5, f().trackList.getCellBounds(1, 1).y + 2, 2);
        idle();
        assertTrue(track(1).active);
        act(f().deactivateSelectedItem);
        assertFalse(track(1).active);
        act(f().activateSelectedItem);
        assertTrue(track(1).active);

        ProgramUnderTest.load(sound("more.wav", 5000, 440, 660));
        act(f().selectAllItem);
        assertEquals(4, f().trackList.getSelectedIndices().length);
        for (int i : new int[] {1, 3}) {                    // ctrl-clicks that leave a gap
            // Removing one index at a time from the selection does what a ctrl-click does, leaving
            // entries 0 and 2 selected with a gap between them.
            ProgramUnderTest.onEdt(() -> f().trackList.removeSelectionInterval(i, i));
            idle();
        }
        assertFalse(track(1).selected || track(3).selected);
        assertEquals(2, f().trackList.getSelectedIndices().length);
        act(f().deselectAllItem);
        assertFalse(track(0).selected || track(2).selected);
        assertEquals(-1, f().trackList.getSelectedIndex());
        select(2);
        // The only selected entry is removed, and the list must end with no selection and no
        // selected track.
        ProgramUnderTest.onEdt(() -> f().trackList.removeSelectionInterval(2, 2));     // a ctrl-click on the only selected entry
        idle();
        assertFalse(track(2).selected);
        assertEquals(-1, f().trackList.getSelectedIndex());
    }

    @Test
    void layersNewLayerMoveToLayerAndSelectByLayer() throws Exception
    {
        fresh("layer.wav", 5000, 440, 660);
        // Loading into a new project puts the tracks in layer 1.
        assertEquals(1, MainFrame.currentLayer);
        layer(2);
        assertEquals(2, MainFrame.currentLayer);
        assertEquals("Layer 2", f().layerComboBox.getSelectedItem());
        assertEquals(0, names().size());

        layer(1);
        select(0);
        long mark = mark();
        clickMenuItem(f().moveToLayerMenu, "2");
        // The first selected track, the left channel, moves to layer 2, so layer 1 lists only the
        // right channel.
        sent(mark, "42 move-layer handle=" + track(0).handle + " layer=2");
        idle();
        assertEquals(List.of("X layer.wav R"), names());
        layer(2);
        assertEquals(List.of("X layer.wav L"), names());

        // Layer 0 lists the tracks of every layer, here one in layer 1 and one in layer 2.
        layer(0);
        assertEquals(2, names().size());
        assertTrue(track(0).selected);
        // Deselecting layer 2 clears the left channel, and selecting layer 1 selects the right
        // channel.
        clickMenuItem(f().deselectLayerMenu, "2");
        clickMenuItem(f().selectLayerMenu, "1");
        idle();
        assertFalse(track(0).selected);
        assertTrue(track(1).selected);
    }

    @Test
    void layerSubmenusKeepEveryLayerWhenATrackOfALowerLayerIsRead() throws Exception
    {
        fresh("low.wav", 5000, 440);
        layer(2);
        ProgramUnderTest.load(sound("high.wav", 5000, 660));
        layer(1);
        select(0);
        // Duplicating a track of layer 1 while layer 2 exists must still leave three entries in
        // each layer submenu.
        act(f().duplicateTracksItem);
        for (JMenu menu : new JMenu[] {f().moveToLayerMenu, f().selectLayerMenu, f().deselectLayerMenu})
            assertEquals(3, menu.getMenuComponentCount(), menu.getText());
    }

    @Test
    void duplicateCopiesTheSelectedTracks() throws Exception
    {
        fresh("dup.wav", 5000, 440, 660);
        select(1);
        long mark = mark();
        click(f().duplicateTracksItem);
        // Only the selected right channel is duplicated; the copy is named "Copied R" and keeps
        // the first node value of 1000.
        sent(mark, "25 duplicate handle=" + track(1).handle);
        idle();
        assertEquals(List.of("X dup.wav L", "X dup.wav R", "X Copied R"), names());
        assertEquals(5000, track(2).count);
        assertEquals(1000, track(2).head.value);
        sent(mark, "18 waveform handle=" + track(2).handle);
    }

    @Test
    void removeTakesTheSelectedTracksOutOfTheCoreAndTheList() throws Exception
    {
        fresh("remove.wav", 5000, 440, 660);
        ProgramUnderTest.load(sound("keep.aif", 5000, 440));
        int l = track(0).handle, r = track(1).handle;
        select(0, 1);
        long mark = mark();
        click(f().removeTracksItem);
        // Each selected track is removed by its own handle.
        sent(mark, "21 remove-track handle=" + l);
        sent(mark, "21 remove-track handle=" + r);
        idle();
        assertEquals(List.of("X keep.aif C"), names());
        assertEquals(1, MainFrame.trackCount);
    }

    @Test
    void renameAsksANewNameForEachSelectedTrack() throws Exception
    {
        fresh("rename.wav", 5000, 440, 660);
        select(1);
        // Deactivates the track first, so the list shows the new name with the blank prefix of an
        // inactive track.
        act(f().activeCheckBox);
        click(f().renameTracksItem);
        ProgramUnderTest.answer(window("new name for the track"), "Right side");
        idle();
        assertEquals("Right side", track(1).name);
        // The new name replaces the whole entry, channel suffix included.
        assertEquals(List.of("X rename.wav L", "   Right side"), names());
    }

    @Test
    void addOffsetMovesTheSelectedTracksInTime() throws Exception
    {
        fresh("long.aif", 40000, 330);
        ProgramUnderTest.load(sound("short.wav", 10000, 440));
        select(1);
        int h = track(1).handle;
        long mark = mark();
        click(f().addOffsetItem);
        ProgramUnderTest.answer(window("value for the trackoffset"), "5000");
        sent(mark, "24 set-offset handle=" + h + " offset=5000");
        idle();
        assertEquals(5000, track(1).position);
        // The fetch starts at 1 - offset, here 1 - 5000 = -4999, because the moved track begins
        // 5000 samples later.
        sent(mark, "18 waveform handle=" + h + " start=-4999");
        assertTrue(track(1).used > 0, "the moved track is drawn");
    }

    @Test
    void draggingTheLeftHandleMovesTheTrackWhereItIsDropped() throws Exception
    {
        fresh("base.aif", 40000, 330);
        ProgramUnderTest.load(sound("moved.wav", 10000, 440));
        WaveformPanel view = MainFrame.waveformView;
        int h = track(1).handle, z = MainFrame.zoomLevel;
        // The row's vertical middle, 10 pixels below its height less, is where pressing grabs the
        // track instead of marking.
        int y = WaveformPanel.rowHeight + (WaveformPanel.rowHeight - 10) / 2;   // centre line of the second row
        mouse(view, MouseEvent.MOUSE_MOVED, 20, y, 0);
        mouse(view, MouseEvent.MOUSE_PRESSED, 20, y, 1);
        // Drags from pixel 20 to 70, a move of 50 pixels, without a wait between the steps.
        for (int x = 30; x <= 70; x += 10) mouse(view, MouseEvent.MOUSE_DRAGGED, x, y, 0);
        idle();
        // During the drag the track's position already follows, at 50 × `zoomLevel` samples.
        assertEquals(50 * z, track(1).position);
        long mark = mark();
        mouse(view, MouseEvent.MOUSE_RELEASED, 70, y, 1);
        idle();
        sent(mark, "24 set-offset handle=" + h + " offset=" + 50 * z);
        // The release sends the offset and then a fetch from 1 - 50 × `zoomLevel`.
        sent(mark, "18 waveform handle=" + h + " start=" + (1 - 50 * z));
        assertEquals(50 * z, track(1).position);
        assertTrue(track(1).used > 0, "the dropped track is drawn");
        // The other track is not moved.
        assertEquals(0, track(0).position);
    }

    @Test
    void saveAsksForDefinitionsAndAFileAndMeetsTheDemoRestriction() throws Exception
    {
        fresh("save.wav", 3000, 440, 660);
        Path out = Paths.get("target", "saved.wav").toAbsolutePath();
        Files.deleteIfExists(out);
        long mark = mark();
        click(f().saveRiffItem);
        Window w = window("Save-Definitions");
        // Checked so that the WAV definitions show their encoded-data box.
        assertTrue(ProgramUnderTest.find(w, JCheckBox.class, "Include Encoded Data").isShowing());
        press(w, "16 Bit", "2.0 Stereo", "22050 Hz", "OK");
        ProgramUnderTest.chooseFile(out);
        // Choosing the file logs the save with the chosen definitions and the current layer 1.
        sent(mark, "536870960 save-wav path=" + out + " savedFlags=514 rate=22050 layer=1");
        ProgramUnderTest.confirm("Demoversion");
        idle();
        // The demo restriction writes no file.
        assertFalse(Files.exists(out));

        // AIFF, IFF and IFF SoundANIM ask for their definitions first: Cancel saves nothing
        mark = mark();
        for (AbstractButton item : new AbstractButton[] {f().saveAiffItem, f().saveIffItem, f().saveIffAnimItem}) {
            click(item);
            press(window("Save-Definitions"), "Cancel");
            idle();
        }
        // so does the window's close box with the rate field emptied, which keeps the rate
        click(f().saveAiffItem);
        Window d = window("Save-Definitions");
        // Empties the rate field before closing, and the save dialog then keeps its previous rate
        // of 22050.
        ProgramUnderTest.onEdt(() -> ((SaveDefinitionsDialog) d).sampleRateField.setText(""));
        SwingUtilities.invokeLater(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        idle();
        assertEquals(22050, SaveDefinitionsDialog.sampleRate);
        // A closed dialog leaves no saved flags.
        assertEquals(0, SaveDefinitionsDialog.savedFlags);
        // AVI and QuickTime go straight to the file dialog
        click(f().saveQuickTimeItem);
        // Passing null cancels the file dialog, so QuickTime logs nothing.
        ProgramUnderTest.chooseFile(null);
        idle();
        click(f().saveAviItem);
        ProgramUnderTest.chooseFile(Paths.get("target", "movie.avi").toAbsolutePath());
        sent(mark, "536870964 save-avi path=");
        ProgramUnderTest.confirm("Demoversion");
        idle();
        // Only the AVI save was logged after the mark, so the cancelled dialogs sent nothing to
        // the core.
        assertEquals(1, ProgramUnderTest.logSince(mark).stream().filter(l -> l.startsWith("5368709")).count());
    }

    /** readTrackList: names from the head node, the default node for a track without nodes, and the end of the
     *  block at a record that does not start with 8 (15 progress and 1 are skipped). */
    @Test
    void trackListBlockNamesTracksByTheirFirstPositionNode() throws Exception
    {
        fresh("first.wav", 1000, 440);
        int[][] heads = {{-1000, 0}, {0, 0}, {1000, 0}, {300, 0}, {-1000, 2000}, {1000, 2000}, {0, 2000},
                         {0, 1000}, {0, 3000}, {-1000, 500}, {1000, 500}, {-1500, 1000}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The block is preceded by 20 zero bytes, which `readTrackList` is expected to skip.
        for (int i = 0; i < 20; i++) StreamIo.writeByte(out, 0);
        // The count announces 14 records, but only the 12 below and one without nodes follow, and
        // a status of 7 ends the block early.
        int[] head = {8000, heads.length + 2};
        // The record without nodes has handle 950 and length 100, followed by 0 and 0 for the name
        // and the node count, and then the ending status 7.
        int[] tail = {8, 950, 1, 0, 100, 0, 0, 7};           // a record without nodes, then a status that ends the block
        for (int v : head) StreamIo.writeInt(out, v);
        for (int i = 0; i < heads.length; i++)                 // 8, handle, layer, offset, length, "", 1 node
            for (int v : new int[] {15, 5000, 1, 8, 900 + i, 1, 0, 100, 0, 1, heads[i][0], heads[i][1], 0}) StreamIo.writeInt(out, v);
        for (int v : tail) StreamIo.writeInt(out, v);
        // Starts as true, so the later false proves what `readTrackList` returned.
        boolean[] complete = {true};
        SwingUtilities.invokeLater(() -> {
            InputStream core = CoreLink.coreInput;
            // Swaps in the prepared bytes as the core's input and puts the real stream back in
            // `finally`, even when reading throws.
            CoreLink.coreInput = new ByteArrayInputStream(out.toByteArray());
            try { complete[0] = CoreLink.readTrackList("T", false); }
            finally { CoreLink.coreInput = core; }
        });
        ProgramUnderTest.confirm("Illegal number of trackpositions");
        ProgramUnderTest.onEdt(() -> { });
        // An early ending makes `readTrackList` return false.
        assertFalse(complete[0]);
        List<String> got = new ArrayList<>();
        for (LinkedBuffer t = track(1); t != null; t = t.next) got.add(t.name);
        // By node value and group: -1000, 0 and 1000 at group 0 give L, C and R; 300 gives F;
        // group 2000 gives SL, SR and S; the values 0, -1000, 1000 and -1500 at groups 1000, 3000
        // and 500 give the rest, and a track without nodes gives "! ".
        assertEquals(List.of("T L", "T C", "T R", "T F", "T SL", "T SR", "T S", "T in 8", "T out 9", "T left", "T right",
                             "T out 12", "! "), got);
        LinkedBuffer noNodes = track(heads.length + 1);
        // A track without nodes gets a default node with group 500 and value 0.
        assertEquals(500, noNodes.head.group);
        assertEquals(0, noNodes.head.value);
        assertEquals(22050, MainFrame.sampleRate, "the first track's rate stays");
        // Leaves an empty project, so that the tracks read here do not reach later tests.
        ProgramUnderTest.newProject();
    }

    /** updateChannelData: at one zoom level the 2000 fetched columns serve scrolling to the right until fewer
     *  than a panel width are left and a short way back to the left; other moves and zoom changes fetch again. */
    @Test
    void waveformCacheServesShortScrollsWithoutAskingTheCore() throws Exception
    {
        fresh("cache.wav", 20000, 440);
        // The panel must be narrower than 1000 pixels for the scroll positions below to stay
        // inside the 2000 fetched columns.
        int h = track(0).handle, width = MainFrame.waveformView.getWidth();
        assertTrue(width < 1000, "panel width " + width);
        long mark = mark();
        act(f().zoomOneToOneButton);
        // At 1:1 one fetch covers 2000 columns starting at sample 1.
        sent(mark, "18 waveform handle=" + h + " start=1 step=1");
        assertEquals(2000, track(0).used);

        // Each move lists the scroll position, the number of fetches and the buffer offset; 501
        // and 481 are served from the cache with offsets 500 and 480; with an 800-pixel panel 1601
        // leaves only 400 columns, so it fetches, and 1591 lies 10 columns before that new start,
        // so it fetches too.
        int[][] moves = {{501, 0, 500}, {481, 0, 480}, {2001 - width / 2, 1, 0}, {1991 - width / 2, 1, 0}};
        for (int[] m : moves) {
            mark = mark();
            ProgramUnderTest.onEdt(() -> f().horizontalScrollBar.setValue(m[0]));
            idle();
            List<String> got = ProgramUnderTest.logSince(mark);
            // A served scroll logs nothing, and a fetch logs exactly one waveform line starting at
            // the new position.
            assertEquals(m[1], got.size(), "scroll to " + m[0] + ": " + got);
            if (m[1] > 0) assertEquals("18 waveform handle=" + h + " start=" + m[0] + " step=1 cap=2000", got.get(0));
            assertEquals(m[2], track(0).bufferOffset);
        }
        mark = mark();
        act(f().zoomOutButton);
        // A zoom change fetches again at step 2 from the current scroll position, even though the
        // columns are cached.
        sent(mark, "18 waveform handle=" + h + " start=" + MainFrame.scrollOffset + " step=2");
    }
}
