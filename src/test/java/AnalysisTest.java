/*
 * Drives the analysis windows of the running program and checks what they compute and show for a
 * single 3000 Hz tone track. Each test loads the tone with loadTone and opens a dialog from a menu
 * item or popup. It then waits for the core's logged request and reads the spectrum or pixel
 * arrays of the dialog's SpectrumPanel. Finally it moves the pointer over the panel and checks the
 * status text. ProgramUnderTest.start runs once before all tests, and each test closes its window
 * and waits idle, so the next one starts with no analysis dialog open.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// FX › 2D analysis, the track popup's Spectral analysis and the Graphic Equalizer's Get Shape, with the stand-in core.
class AnalysisTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    /** A new project with one track of a 3000 Hz tone at half scale (6 dB below full scale). */
    static LinkedBuffer loadTone() throws Exception
    {
        return ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("tone3000.wav", 44100, 44100, 3000));
    }

    /**
     * Returns the index of the smallest of the first count values, keeping the first one on ties.
     * The spectrum holds dB below full scale, so the smallest value is the loudest point, the
     * peak. A count of 0 or 1 returns 0.
     */
    static int lowest(double[] values, int count)
    {
        int best = 0;
        for (int i = 1; i < count; i++) if (values[i] < values[best]) best = i;
        return best;
    }

    /**
     * Polls until the pattern is found in the dialog's status label, then matches a fresh read of
     * the label so the caller can read its groups.
     */
    static Matcher status(String pattern) throws Exception
    {
        Pattern p = Pattern.compile(pattern);
        ProgramUnderTest.waitFor("status " + pattern, () -> p.matcher(FftDialog.dialog.statusLabel.getText()).find());
        Matcher m = p.matcher(FftDialog.dialog.statusLabel.getText());
        m.find();
        return m;
    }

    /** Point i of m lies at 25000*i/m Hz and holds dB below full scale (the core's value / 250); the pointer maps x
     *  and y back the same way. */
    @Test
    void twoDAnalysisShowsTheToneAtItsFrequencyAndLevelAndRecomputesAtAnotherSize() throws Exception
    {
        LinkedBuffer track = loadTone();
        // The dialog starts from this default size index. Index 5 is the size that gets logged as
        // fftSize=32768, and index 2 gives 4096.
        FftDialog.defaultFftIndex = 5;
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.analysis2dItem);
        Window window = ProgramUnderTest.waitForWindow("FFT Analysis");
        ProgramUnderTest.waitForLog(mark, "38 spectrum fftSize=32768 start=-1 end=-1 n=1 handles=[" + track.handle + "]");
        SpectrumPanel panel = FftDialog.dialog.spectrumPanel;
        // A 32768-point FFT gives half as many points, 16384.
        assertEquals(16384, panel.sampleCount);
        int peak = lowest(panel.spectrum, panel.sampleCount);
        // Each point spans 25000/16384 ≈ 1.5 Hz, so 3000 Hz falls near point 1966
        // (3000·16384/25000). The 4 Hz tolerance allows about two points either way.
        assertEquals(3000, 25000.0 * peak / panel.sampleCount, 4);
        assertEquals(6.0, panel.spectrum[peak], 0.3);

        // The plot leaves a 50-pixel horizontal and 30-pixel vertical margin and starts at x 45, y
        // 5. Its x axis runs 0..25000 Hz and its y axis runs 0..145 dB down, so these coordinates
        // point at 3000 Hz and 6 dB.
        int width = panel.getWidth() - 50, height = panel.getHeight() - 30;
        ProgramUnderTest.mouse(panel, MouseEvent.MOUSE_MOVED, 45 + (int) Math.round(3000 / 25000.0 * width),
                               5 + (int) Math.round(6 / 145.0 * height), 0, false);
        Matcher m = status("(\\d+) Hz  ([\\d.]+) dB");
        // The tolerance is one pixel's worth of Hz plus one for rounding. With a 500-pixel plot
        // that is 51 Hz.
        assertEquals(3000, Integer.parseInt(m.group(1)), 25000.0 / width + 1);
        assertEquals(6, Double.parseDouble(m.group(2)), 145.0 / height + 0.01);

        // Changing the size re-requests the spectrum. 4096 gives 2048 points about 12.2 Hz apart,
        // so the peak check allows 13 Hz.
        ProgramUnderTest.onEdt(() -> FftDialog.dialog.fftCombo.setSelectedIndex(2));
        ProgramUnderTest.waitForLog(mark, "38 spectrum fftSize=4096 ");
        assertEquals(2048, panel.sampleCount);
        assertEquals(3000, 25000.0 * lowest(panel.spectrum, panel.sampleCount) / panel.sampleCount, 13);

        int wide = panel.getWidth(), high = panel.getHeight();
        ProgramUnderTest.onEdt(() -> {
            FftDialog.dialog.zoomXInButton.doClick();
            FftDialog.dialog.zoomYInButton.doClick();
        });
        // One zoom-in click scales the panel by 1.4 across and 1.25 down, and enables both
        // zoom-out buttons.
        assertEquals(1.4, FftDialog.dialog.zoomX, 1e-9);
        assertEquals(1.25, FftDialog.dialog.zoomY, 1e-9);
        assertEquals((int) (wide * 1.4), panel.getWidth(), 1);
        assertEquals((int) (high * 1.25), panel.getHeight(), 1);
        assertTrue(FftDialog.dialog.zoomXOutButton.isEnabled() && FftDialog.dialog.zoomYOutButton.isEnabled());

        // OK clears FftDialog.dialog, but the last chosen size stays as the default, so it is set
        // back to 5 for the other tests.
        ProgramUnderTest.press(window, "OK");
        ProgramUnderTest.waitIdle();
        assertNull(FftDialog.dialog);
        assertEquals(2, FftDialog.defaultFftIndex, "the FFT size is kept for the session");
        FftDialog.defaultFftIndex = 5;
    }

    /** Each column comes bottom row first: the tone's row lies at 3000 Hz on the axis that runs up to half the rate. */
    @Test
    void spectralAnalysisOfATrackDrawsTheToneInItsRow() throws Exception
    {
        LinkedBuffer track = loadTone();
        long mark = ProgramUnderTest.logMark();
        // A move and then a popup-trigger press over the track at x 100, a quarter row down, opens
        // the track popup. The popup is hidden before the item is clicked.
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_MOVED, 100, WaveformPanel.rowHeight / 4, 0, false);
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_PRESSED, 100, WaveformPanel.rowHeight / 4, 1, true);
        ProgramUnderTest.waitFor("track popup", () -> MainFrame.instance.trackPopup.isVisible());
        ProgramUnderTest.onEdt(() -> MainFrame.instance.trackPopup.setVisible(false));
        ProgramUnderTest.click(MainFrame.instance.spectralAnalysisItem);
        Window window = ProgramUnderTest.waitForWindow("FFT Analysis");
        ProgramUnderTest.waitForLog(mark, "39 spectrogram start=-1 end=-1 handle=" + track.handle);
        SpectrumPanel panel = FftDialog.dialog.spectrumPanel;
        assertEquals(44100, panel.sampleRate, 0);

        // Pixels are stored row by row, sampleCount wide, so pixel (column, r) is at column +
        // sampleCount·r. Each colour is found by a linear search of colorMap, and the highest map
        // index counts as loudest; on ties the upper row wins.
        int column = panel.sampleCount / 2, row = -1, loudest = -1;
        for (int r = 0; r < 1024; r++) {
            int colour = panel.pixels[column + panel.sampleCount * r], index = 0;
            while (FftDialog.dialog.colorMap[index] != colour) index++;
            if (index > loudest) { loudest = index; row = r; }
        }
        // Row 0 is the top, so row r stands for (1023 − r)·22050/1024 Hz. 3000 Hz is near row 884
        // (1023 − 139). The tolerance is two rows, about 43 Hz.
        assertEquals(3000, (1023 - row) * 22050 / 1024.0, 2 * 22050 / 1024.0);

        int height = panel.getHeight() - 30;
        // Points at the centre of the found row, mapping row units onto the plot's height below
        // its 5-pixel top offset.
        ProgramUnderTest.mouse(panel, MouseEvent.MOUSE_MOVED, 60, 5 + (int) Math.round((row + 0.5) * height / 1024.0), 0, false);
        Matcher m = status("(\\d+) Hz$");
        // The tolerance is one pixel in Hz plus two rows.
        assertEquals(3000, Integer.parseInt(m.group(1)), 22050.0 / height + 2 * 22050 / 1024.0);
        ProgramUnderTest.press(window, "OK");
        ProgramUnderTest.waitIdle();
    }

    @Test
    void getShapeOfTheGraphicEqualizerTakesTheSpectrumOfTheLayer() throws Exception
    {
        LinkedBuffer track = loadTone();
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.graphicEqualizerItem);
        Window window = ProgramUnderTest.waitForWindow("Graphic Equalizer");
        ProgramUnderTest.press(window, "Get Shape");
        // Get Shape asks for a 59048-point spectrum of the track.
        ProgramUnderTest.waitForLog(mark, "38 spectrum fftSize=59048 start=-1 end=-1 n=1 handles=[" + track.handle + "]");
        SpectrumPanel graph = ShapeEqualizer.INSTANCE.graph;
        // The graph is filled after the request is logged, so the test waits until it holds 29524
        // points, half of 59048.
        ProgramUnderTest.waitFor("the shape is read", () -> graph.sampleCount == 29524);
        int peak = lowest(graph.spectrum, graph.sampleCount);
        // Points here are 25000/29524 ≈ 0.85 Hz apart, so the 2 Hz tolerance allows about two
        // points.
        assertEquals(3000, 25000.0 * peak / graph.sampleCount, 2);
        assertEquals(6.0, graph.spectrum[peak], 0.3);
        // Cancel closes the equalizer without applying the shape.
        ProgramUnderTest.press(window, "Cancel");
        ProgramUnderTest.waitIdle();
    }
}
