/*
 * Drives playback and the Record window through the GUI and checks each step against the lines the
 * core appends to its log. Each test takes a log mark (the log's size in bytes) before acting. It
 * clicks controls later on the event thread, then waits for a log line after that mark that starts
 * with an expected prefix, and polls GUI state on the event thread. The About dialog serves as a
 * round trip showing the core still answers in step after playing or recording. All tests share
 * one running program, so each begins with a new project, and the last test restores the static
 * settings it changes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Play all / range / from, Stop, and the Record window, with the stand-in core.
class PlaybackRecordTest
{
    /**
     * start() returns at once when the program is already running, so every test class in the JVM
     * may call it.
     */
    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    /**
     * Opens a new project holding one two-channel 44100 Hz file of the given frame count, with 440
     * Hz on one channel and 1000 Hz on the other; 22050 frames is half a second.
     */
    static void loadStereo(int frames) throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("play" + frames + ".wav", 44100, frames, 440, 1000));
    }

    /**
     * Expected prefix of the core's play request. waitForLog compares with startsWith, so anything
     * the core logs after the range is ignored. Encoding and layer are read when this is called,
     * so call it after the project is loaded.
     */
    static String playLine(String range)
    {
        return "2 play encoding=" + AudioSettings.userSettings[AudioSettings.selectedDevice] + " layer=" + MainFrame.currentLayer + " " + range;
    }

    static void waitForTimer(boolean running) throws Exception
    {
        ProgramUnderTest.waitFor("playback timer running=" + running, () -> MainFrame.instance.refreshTimer.isRunning() == running);
    }

    @Test
    void playAllRunsTheCursorToTheEndAndTheProgramAnswersAfterwards() throws Exception
    {
        loadStereo(22050);
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.playAllButton);
        waitForTimer(true);
        ProgramUnderTest.waitForLog(mark, playLine("start=-1 end=-1"));
        waitForTimer(false);
        // pos=22050 is the loaded frame count, so the whole file was played; the cursor may stop
        // up to two pixels short of the last sample's column.
        ProgramUnderTest.waitForLog(mark, "# play-end reason=end pos=22050");
        assertFalse(MainFrame.playing);
        assertTrue(MainFrame.waveformView.cursor >= ProgramUnderTest.pixel(MainFrame.maxSampleLength) - 2, "cursor " + MainFrame.waveformView.cursor);
        // A command after playback must still get its own reply, which shows the stream's end left
        // the pipe in step.
        ProgramUnderTest.click(MainFrame.instance.aboutItem);
        ProgramUnderTest.confirm("Stand-in core");
        ProgramUnderTest.waitIdle();
    }

    /** The request carries the mark as a fraction of the length times 2e9, the position messages come back as a fraction
     *  times 1e7: the cursor must run inside the mark. Stop sends the raw stop byte and the core ends the stream. */
    @Test
    void playRangeRunsInsideTheMarkPlayFromRunsToTheEndAndStopEndsBoth() throws Exception
    {
        // 132300 frames is three seconds at 44100 Hz; the mark covers its second quarter.
        loadStereo(132300);
        ProgramUnderTest.mark(MainFrame.maxSampleLength / 4, MainFrame.maxSampleLength / 2);
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.playRangeButton);
        // With the mark at a quarter and a half of the length, start = 0.25 × 2e9 = 500000000 and
        // end = 0.5 × 2e9 = 1000000000.
        ProgramUnderTest.waitForLog(mark, playLine("start=500000000 end=1000000000"));
        // Waits only until the cursor is non-negative, then requires it within one pixel of the
        // marked range's columns.
        ProgramUnderTest.waitFor("the cursor moves", () -> MainFrame.waveformView.cursor >= 0);
        int cursor = MainFrame.waveformView.cursor;
        assertTrue(cursor >= ProgramUnderTest.pixel(MainFrame.maxSampleLength / 4) - 1 && cursor <= ProgramUnderTest.pixel(MainFrame.maxSampleLength / 2) + 1, "cursor " + cursor);
        ProgramUnderTest.click(MainFrame.instance.stopButton);
        ProgramUnderTest.waitForLog(mark, "35 stop-byte");
        ProgramUnderTest.waitForLog(mark, "# play-end reason=stop");
        waitForTimer(false);
        assertFalse(MainFrame.playing);

        mark = ProgramUnderTest.logMark();
        // Play From keeps the earlier mark, starting at its start and running to the end of the
        // file, so end = 1 × 2e9 = 2000000000.
        ProgramUnderTest.click(MainFrame.instance.playFromButton);
        ProgramUnderTest.waitForLog(mark, playLine("start=500000000 end=2000000000"));
        waitForTimer(true);
        ProgramUnderTest.click(MainFrame.instance.stopButton);
        ProgramUnderTest.waitForLog(mark, "# play-end reason=stop");
        waitForTimer(false);
        ProgramUnderTest.waitIdle();
    }

    /** Stop clicked after the core has sent its final 1 but before the timer has read it: the lone stop byte must not
     *  spoil the next command. */
    @Test
    void aStopClickJustAfterTheEndLeavesTheNextCommandInStep() throws Exception
    {
        loadStereo(22050);
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.playAllButton);
        waitForTimer(true);
        // Holds the event thread until the core has logged the end, so the timer cannot read the
        // core's final message, then presses Stop directly with doClick on that thread. The
        // checked exception from waitForLog is wrapped because a Runnable cannot throw it.
        ProgramUnderTest.onEdt(() -> {
            try {
                ProgramUnderTest.waitForLog(mark, "# play-end reason=end");   // the event thread holds the timer meanwhile
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            MainFrame.instance.stopButton.doClick();
        });
        waitForTimer(false);
        // About is the next command; its reply must arrive in step, and the core logs that it
        // dropped the lone stop byte.
        ProgramUnderTest.click(MainFrame.instance.aboutItem);
        ProgramUnderTest.confirm("Stand-in core");
        ProgramUnderTest.waitForLog(mark, "35 stray-stop-byte dropped");
        ProgramUnderTest.waitIdle();
    }

    @Test
    void recordWindowPollsTheMetersSetsTheNoiseGateAndRecordMeetsTheDemoRestriction() throws Exception
    {
        // The Record window opens the record device and then polls the meters over and over, so
        // five reads show the polling runs.
        ProgramUnderTest.newProject();
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.recordButton);
        ProgramUnderTest.waitForWindow("RecordWindow");
        ProgramUnderTest.waitForLog(mark, "5 record-open device=" + AudioSettings.selectedRecordDevice);
        ProgramUnderTest.waitFor("the meters are read", () -> ProgramUnderTest.countLog(mark, "7 record-levels") >= 5);

        // Ticking the noise gate sends mode 1 and enables Calibrate, which sends mode 2.
        ProgramUnderTest.click(RecordWindow.instance.noiseGateBox);
        ProgramUnderTest.waitForLog(mark, "9 noise-gate mode=1");
        ProgramUnderTest.waitFor("Calibrate enabled", () -> RecordWindow.instance.calibrateButton.isEnabled());
        ProgramUnderTest.click(RecordWindow.instance.calibrateButton);
        ProgramUnderTest.waitForLog(mark, "9 noise-gate mode=2");

        // the record loop's dialog lets events through, but the meter timer waits until the loop ends
        ProgramUnderTest.click(RecordWindow.instance.recordButton);
        ProgramUnderTest.waitForWindow("Demoversion");
        // Taken once the demo dialog shows, so any meter read counted from here happened while the
        // record loop waited; the 200 ms sleep leaves room for such a read.
        long loop = ProgramUnderTest.logMark();
        Thread.sleep(200);
        assertEquals(0, ProgramUnderTest.countLog(loop, "7 "), "no meter reads inside the record loop");
        String text = ProgramUnderTest.confirm("Demoversion");
        assertTrue(text.contains("This operation isn't possible!"), text);
        // The core answers the record request with its demo restriction; after the dialog closes
        // the meters must be read again.
        ProgramUnderTest.waitForLog(mark, "8 record time=" + RecordWindow.recordTime + " layer=" + MainFrame.currentLayer + " demo-restriction");
        long after = ProgramUnderTest.logMark();
        ProgramUnderTest.waitFor("the meters are still read", () -> ProgramUnderTest.countLog(after, "7 record-levels") >= 5);

        // OK closes the window and the record device; the About round trip lets any late meter
        // read reach the log before it is counted.
        ProgramUnderTest.click(RecordWindow.instance.okButton);
        ProgramUnderTest.waitIdle();
        ProgramUnderTest.waitForLog(after, "6 record-close");
        long closed = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.aboutItem);
        ProgramUnderTest.confirm("Stand-in core");
        ProgramUnderTest.waitIdle();
        assertEquals(0, ProgramUnderTest.countLog(closed, "7 "), "no meter reads after close");
    }

    @Test
    void recordSettingsReopenTheDeviceTheTimeIsClampedAndClosingTheWindowStopsTheMeters() throws Exception
    {
        ProgramUnderTest.newProject();
        // Saves the static settings this test changes; the finally block puts them back so later
        // tests see them unchanged.
        byte format = CacheSettingsDialog.sampleTimeFormat;
        int resolution = AudioSettings.recordResolution, rate = AudioSettings.sampleRate;
        CacheSettingsDialog.sampleTimeFormat = 1;
        try {
            ProgramUnderTest.click(MainFrame.instance.recordButton);
            ProgramUnderTest.waitForWindow("RecordWindow");
            long mark = ProgramUnderTest.logMark();
            // A new resolution closes and reopens the record device, so the first non-meter line
            // after the mark must be the close.
            ProgramUnderTest.onEdt(() -> RecordWindow.instance.resolutionCombo.setSelectedIndex(2));     // 24 Bit
            ProgramUnderTest.waitForLog(mark, "5 record-open device=0 resolution=1024 rate=44100");
            assertEquals("6 record-close", ProgramUnderTest.logSince(mark).stream().filter(l -> !l.startsWith("7 ")).findFirst().get());
            // The rate change reopens it again at 22050 Hz with the resolution kept.
            ProgramUnderTest.onEdt(() -> RecordWindow.instance.frequencyCombo.setSelectedIndex(0));      // 22050
            ProgramUnderTest.waitForLog(mark, "5 record-open device=0 resolution=1024 rate=22050");

            // With sampleTimeFormat 1, a time of 5 is raised to 10000 in both recordTime and the
            // field's text. postActionEvent runs the field's handler inside onEdt, so both can be
            // checked right after.
            ProgramUnderTest.onEdt(() -> {
                RecordWindow.instance.timeField.setText("5");
                RecordWindow.instance.timeField.postActionEvent();
            });
            assertEquals(10000, RecordWindow.recordTime);
            assertEquals("10000", RecordWindow.instance.timeField.getText());

            long open = ProgramUnderTest.logMark();
            // Closing by the window's close event, not by OK, must still close the device and stop
            // the meter polling.
            SwingUtilities.invokeLater(() -> RecordWindow.instance.dispatchEvent(new WindowEvent(RecordWindow.instance, WindowEvent.WINDOW_CLOSING)));
            ProgramUnderTest.waitIdle();
            ProgramUnderTest.waitForLog(open, "6 record-close");
            long closed = ProgramUnderTest.logMark();
            Thread.sleep(200);
            assertEquals(0, ProgramUnderTest.countLog(closed, "7 "), "no meter reads after close");
        } finally {
            CacheSettingsDialog.sampleTimeFormat = format;
            AudioSettings.recordResolution = resolution;
            AudioSettings.sampleRate = rate;
            RecordWindow.recordTime = 200000;
        }
    }
}
