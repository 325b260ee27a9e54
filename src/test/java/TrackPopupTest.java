import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The track popup (right click on a track): Optimize track, Maximize trackvolume, Change volume and Done scale factor,
// with the stand-in core (Spectral analysis is in AnalysisTest).
class TrackPopupTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    static LinkedBuffer loadTone() throws Exception
    {
        return ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("popup.wav", 44100, 44100, 700));
    }

    /** A right click on the first track, above its centre line. */
    static void trackPopup() throws Exception
    {
        // A quarter of the row height lies above the centre line, so the press opens the track
        // popup and not the node popup.
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_MOVED, 100, WaveformPanel.rowHeight / 4, 0, false);
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_PRESSED, 100, WaveformPanel.rowHeight / 4, 1, true);
        ProgramUnderTest.waitFor("track popup", () -> MainFrame.instance.trackPopup.isVisible());
        // The popup is closed again on the event thread, and the test then clicks the wanted item
        // itself.
        ProgramUnderTest.onEdt(() -> MainFrame.instance.trackPopup.setVisible(false));
    }

    @Test
    void optimizeAndMaximizeSetAnUndoPointAndSendTheTrackWithTheMark() throws Exception
    {
        LinkedBuffer track = loadTone();
        ProgramUnderTest.mark(1000, 20000);
        long mark = ProgramUnderTest.logMark();
        trackPopup();
        ProgramUnderTest.click(MainFrame.instance.optimizeTrackItem);
        // Both commands act on the marked range from 1000 to 20000 of this track's handle.
        ProgramUnderTest.waitForLog(mark, "167772173 effect form=AT handle=" + track.handle + " start=1000 end=20000 fx=optimize-track");
        trackPopup();
        ProgramUnderTest.click(MainFrame.instance.maximizeTrackItem);
        ProgramUnderTest.waitForLog(mark, "167772164 effect form=AT handle=" + track.handle + " start=1000 end=20000 fx=maximize");
        ProgramUnderTest.waitIdle();
        List<String> lines = ProgramUnderTest.logSince(mark);
        // waitForLog returns the matching line, so the log line just before each effect must be
        // its undo point.
        assertEquals("44 undo-point", lines.get(lines.indexOf(ProgramUnderTest.waitForLog(mark, "167772173")) - 1));
        assertEquals("44 undo-point", lines.get(lines.indexOf(ProgramUnderTest.waitForLog(mark, "167772164")) - 1));
        // The undo item is named after the last command.
        assertEquals("Undo Maximize trackvolume", MainFrame.instance.undoItem.getText());
    }

    /** Track volume sends the level in percent for the whole track (mark -1/-1) and puts the mark back afterwards. */
    @Test
    void changeVolumeAppliesTheLevelToTheWholeTrackAndKeepsTheMark() throws Exception
    {
        LinkedBuffer track = loadTone();
        ProgramUnderTest.mark(1000, 20000);
        long mark = ProgramUnderTest.logMark();
        trackPopup();
        ProgramUnderTest.click(MainFrame.instance.changeVolumeItem);
        Window dialog = ProgramUnderTest.waitForWindow("Track Volume");
        ProgramUnderTest.onEdt(() -> {
            // Setting the text and firing the field's action makes the dialog take the level, as
            // typing it and pressing Enter would.
            TrackVolumeDialog.volumeField.setText(Units.formatLevel(0x400000));
            TrackVolumeDialog.volumeField.postActionEvent();
        });
        ProgramUnderTest.press(dialog, "OK");
        ProgramUnderTest.waitIdle();
        String line = ProgramUnderTest.waitForLog(mark, "402653190 effect form=AE handle=" + track.handle + " start=-1 end=-1 n=6 values=[");
        // The first two values may be 49 or 50, so rounding the level to percent does not fail the
        // test.
        assertTrue(line.matches(".*values=\\[(49|50),(49|50),0,25000,60000,0\\] fx=fade-volume"), line);
        // The 1000 to 20000 mark is back after the whole-track effect.
        assertEquals(1000, MainFrame.waveformView.startPos, 0);
        assertEquals(20000, MainFrame.waveformView.endPos, 0);
    }

    /** Dragging the right part of the centre line scales the track (J78) and leaves its ratio; Done scale factor pitch
     *  shifts the track by that ratio and sets it back to 1. */
    @Test
    void doneScaleFactorPitchShiftsTheScaledTrackByItsRatio() throws Exception
    {
        LinkedBuffer track = loadTone();
        // y is the centre line of the part of the row above its 10-pixel node strip; the drag runs
        // leftwards from 90 to 60 percent of the track's samples.
        int y = (WaveformPanel.rowHeight - 10) / 2, from = ProgramUnderTest.pixel(track.count * 0.9), to = ProgramUnderTest.pixel(track.count * 0.6);
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_PRESSED, from, y, 1, false);
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_DRAGGED, to, y, 0, false);
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_RELEASED, to, y, 1, false);
        // Turns the release pixel into a project sample and subtracts the track's start, giving
        // the new end as a sample within the track.
        int markerX = to * MainFrame.zoomLevel + MainFrame.scrollOffset - track.position;
        ProgramUnderTest.waitForLog(mark, "167772171 effect form=AE handle=" + track.handle + " start=-1 end=-1 n=1 values=[" + markerX + "] fx=scale");
        ProgramUnderTest.waitFor("the ratio is kept", () -> track.ratio != 1.0);
        // The kept ratio follows the marker to within 1e-9.
        assertEquals(markerX / 44100.0, track.ratio, 1e-9);

        // Truncates to thousandths: a ratio of 0.6004 gives 600, shown as 0.6 in the label and in
        // the Pitch Shift field.
        int permille = (int) (track.ratio * 1000);
        trackPopup();
        assertTrue(MainFrame.instance.scaleFactorItem.isEnabled());
        assertEquals("Done scale factor: " + permille / 1000.0, MainFrame.instance.scaleFactorItem.getText());
        ProgramUnderTest.click(MainFrame.instance.scaleFactorItem);
        Window dialog = ProgramUnderTest.waitForWindow("Pitch Shift");
        assertEquals(String.valueOf(permille / 1000.0), PitchShiftPanel.frequencyField.getText());
        ProgramUnderTest.press(dialog, "OK");
        ProgramUnderTest.waitIdle();
        // Both effects sent on OK start their three values with that permille, and afterwards the
        // ratio is exactly 1 again.
        ProgramUnderTest.waitForLog(mark, "402653193 effect form=AE handle=" + track.handle + " start=-1 end=-1 n=3 values=[" + permille + ",");
        ProgramUnderTest.waitForLog(mark, "268435459 effect form=AE handle=" + track.handle + " start=-1 end=-1 n=3 values=[" + permille + ",");
        assertEquals(1.0, track.ratio, 0);
    }
}
