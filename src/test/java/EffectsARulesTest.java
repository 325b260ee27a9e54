/*
 * Each test builds a new project from generated sound files and changes MainFrame, waveform or
 * track state on the event thread. It then takes a log mark, triggers a menu item or dialog, and
 * compares the log since the mark with the expected effect lines. Refusals are read from the
 * program's message instead, and must leave the log empty. The dialog helper open comes from
 * EffectsAPresetTest, and the unit test restores every global setting it changes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Rules the effect jobs rest on: the left/right pair of the stereo effects, the marked range sent to the core,
// Echo's speed-of-sound limit and the unit conversions of the dialogs' fields.
class EffectsARulesTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    static String sent(long mark) throws Exception
    {
        // Leaves out lines starting with "18 " or "44 ", so undo points do not appear in the
        // expected strings.
        return ProgramUnderTest.logSince(mark).stream().filter(l -> !l.startsWith("18 ") && !l.startsWith("44 "))
                                .collect(Collectors.joining("\n"));
    }

    /** Sets the project state and starts DeCorrelate in one event, so that no refresh comes between. */
    static void deCorrelate(Runnable state) throws Exception
    {
        // Posted, not waited for; the caller then waits for the message or for idle.
        SwingUtilities.invokeLater(() -> { state.run(); MainFrame.instance.deCorrelateItem.doClick(); });
    }

    /** DeCorrelate in this state shows the program's message about the left/right pair. */
    static void refused(Runnable state, String message) throws Exception
    {
        deCorrelate(state);
        // confirm is given the text of the rule broken, and its result must also hold the phrase
        // every refusal shares.
        assertTrue(ProgramUnderTest.confirm(message).contains("a single left and a single right channel"));
        // Lets the event queue settle before the next state change.
        ProgramUnderTest.onEdt(() -> { });
    }

    @Test
    void stereoEffectsNeedOneActiveLeftAndRightTrackOverlappingTheMark() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("ea.wav", 22050, 22050, 440, 660));
        // The stereo file gives left and right; the mono file adds a third track after them.
        ProgramUnderTest.load(ProgramUnderTest.soundFile("em.wav", 22050, 22050, 330));
        LinkedBuffer left = MainFrame.trackListHead.next, right = left.next, mono = right.next;
        long mark = ProgramUnderTest.logMark();
        // Three active tracks are refused as more than two.
        refused(() -> { }, "only two tracks");
        // The lambdas change the same track objects, so each state builds on the last; mono stays
        // inactive from here on.
        refused(() -> { mono.active = false; right.active = false; }, "requires overlapping");
        // Right is active again but placed at 22051, past the left track's 22050 samples, so the
        // two do not overlap.
        refused(() -> { right.active = true; right.position = 22051; }, "requires overlapping");
        // Both tracks are at 0 again, but the mark 22100..30000 lies beyond their 22050 samples.
        refused(() -> { right.position = 0; MainFrame.waveformView.startPos = 22100; MainFrame.waveformView.endPos = 30000; },
                "requires overlapping");
        ProgramUnderTest.waitIdle();
        // None of the refusals logged anything.
        assertEquals("", sent(mark));
        // With mono still inactive, left and right at 0 and the mark 1000..5000 inside both,
        // DeCorrelate sends a single line naming both handles.
        deCorrelate(() -> { MainFrame.waveformView.startPos = 1000; MainFrame.waveformView.endPos = 5000; });
        ProgramUnderTest.waitIdle();
        assertEquals("167772168 effect form=P left=" + left.handle + " right=" + right.handle + " start=1000 end=5000 fx=decorrelate",
                     sent(mark));
    }

    @Test
    void effectsSendTheMarkedRangeOrTheirOwnDefault() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("ea.wav", 22050, 22050, 440, 660));
        // The mono file is 30000 samples long, longer than the 22050 of the stereo pair.
        ProgramUnderTest.load(ProgramUnderTest.soundFile("em.wav", 22050, 30000, 330));
        LinkedBuffer left = MainFrame.trackListHead.next, mono = left.next.next;
        // no mark: Fade Volume covers the longest active track of the layer, the others send -1/-1
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.press(EffectsAPresetTest.open(MainFrame.instance.fadeVolumeItem, "Fade Volume"), "OK");
        ProgramUnderTest.waitIdle();
        // Without a mark, the 30000 comes from the mono track, the longest active one, even on the
        // left track's line.
        assertTrue(sent(mark).contains("handle=" + left.handle + " start=0 end=30000 n=6"), sent(mark));
        ProgramUnderTest.onEdt(() -> mono.active = false);
        mark = ProgramUnderTest.logMark();
        ProgramUnderTest.press(EffectsAPresetTest.open(MainFrame.instance.fadeVolumeItem, "Fade Volume"), "OK");
        ProgramUnderTest.waitIdle();
        // With mono inactive, the longest active track is 22050 long, and mono gets no line at
        // all.
        assertTrue(sent(mark).contains("handle=" + left.handle + " start=0 end=22050 n=6"), sent(mark));
        assertTrue(!sent(mark).contains("handle=" + mono.handle + " "), sent(mark));
        // a mark: every effect sends it, and Scale offers at most five times its length
        ProgramUnderTest.onEdt(() -> { MainFrame.waveformView.startPos = 1000; MainFrame.waveformView.endPos = 5000; });
        mark = ProgramUnderTest.logMark();
        ProgramUnderTest.press(EffectsAPresetTest.open(MainFrame.instance.fadeVolumeItem, "Fade Volume"), "OK");
        Window scale = EffectsAPresetTest.open(MainFrame.instance.scaleItem, "Scale");
        // 100000 is more than five times the 4000-sample mark, so the dialog sends 5 × 4000 =
        // 20000.
        ProgramUnderTest.enter(ScaleDialog.scaleField, "100000");
        ProgramUnderTest.press(scale, "OK");
        ProgramUnderTest.waitIdle();
        assertTrue(sent(mark).contains("handle=" + left.handle + " start=1000 end=5000 n=6"), sent(mark));
        // endsWith: the left track's Scale line is the last one logged.
        assertTrue(sent(mark).endsWith("handle=" + left.handle + " start=1000 end=5000 n=1 values=[20000] fx=scale"), sent(mark));
    }

    @Test
    void scaleMovesTheMarkEndOnceByTheChangeOfTheTracks() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("ea.wav", 22050, 22050, 440, 660));
        ProgramUnderTest.mark(1000, 5000);
        Window scale = EffectsAPresetTest.open(MainFrame.instance.scaleItem, "Scale");
        // 8000 for a 4000-sample mark makes the range 4000 samples longer.
        ProgramUnderTest.enter(ScaleDialog.scaleField, "8000");
        ProgramUnderTest.press(scale, "OK");
        ProgramUnderTest.waitIdle();
        // 22050 + 4000 = 26050 samples on the second track, and the mark end 5000 + 4000 = 9000,
        // moved once although both tracks changed.
        assertEquals(26050, MainFrame.trackListHead.next.next.count);
        assertEquals(9000.0, MainFrame.waveformView.endPos);
    }

    @Test
    void echoWithDopplerEffectRefusesATrackFasterThanSound() throws Exception
    {
        ProgramUnderTest.newProject();
        Files.deleteIfExists(Paths.get("EFFECTS", "Surround Echo.presets"));
        ProgramUnderTest.load(ProgramUnderTest.soundFile("em.wav", 22050, 22050, 330));
        LinkedBuffer mono = MainFrame.trackListHead.next;
        SortedNode right = new SortedNode();
        right.value = 1000;
        right.priority = 100;           // centre to right in 100 samples: 5 m of a 10 m room in 4.5 ms
        // Inserted on the event thread, like the other track changes.
        ProgramUnderTest.onEdt(() -> right.insertInto(mono));
        long mark = ProgramUnderTest.logMark();
        Window echo = EffectsAPresetTest.open(MainFrame.instance.echoItem, "Surround Echo");
        ProgramUnderTest.onEdt(SurroundEchoPanel.dopplerCheckBox::doClick);
        ProgramUnderTest.press(echo, "OK");
        // With Doppler ticked, OK is refused with a message. The single line asserted below shows
        // that this refused OK sent nothing.
        ProgramUnderTest.confirm("faster than sound");
        // Unticked again, the same settings are accepted; with no mark, start and end are -1.
        ProgramUnderTest.onEdt(SurroundEchoPanel.dopplerCheckBox::doClick);
        ProgramUnderTest.press(echo, "OK");
        ProgramUnderTest.waitIdle();
        assertEquals("167772161 effect form=AE handle=" + mono.handle + " start=-1 end=-1 n=6 values=[10,15,5,4,3,90] fx=echo",
                     sent(mark));
    }

    @Test
    void fieldsConvertTheDisplayUnitsToRawValues() throws Exception
    {
        // The unit settings are globals, saved here and restored in finally so later tests see
        // them unchanged.
        byte time = CacheSettingsDialog.sampleTimeFormat, level = CacheSettingsDialog.valueFormat;
        int rate = MainFrame.sampleRate;
        double fps = CacheSettingsDialog.sampleTimeValue;
        try {
            MainFrame.sampleRate = 22050;
            CacheSettingsDialog.sampleTimeValue = 25;
            CacheSettingsDialog.sampleTimeFormat = 1;
            // Format 1 is raw samples: the typed 1234.7 is truncated to 1234.
            assertEquals(1234, Units.toRawTime(1234.7));
            assertEquals("1234", Units.formatDisplayTime(1234));
            CacheSettingsDialog.sampleTimeFormat = 2;
            // Format 2 is seconds at 22050 Hz: 0.5 s = 11025 samples.
            assertEquals(11025, Units.toRawTime(0.5));
            assertEquals("0.5", Units.formatDisplayTime(11025));
            CacheSettingsDialog.sampleTimeFormat = 3;
            // Format 3 counts frames at 25 per second: 25 frames = 1 s = 22050 samples, and 11025
            // samples = 12.5 frames.
            assertEquals(22050, Units.toRawTime(25));
            assertEquals("12.5", Units.formatDisplayTime(11025));

            // The same raw level, 4194304, is typed and shown in four level formats. A tolerance
            // of 2 lets rounded inputs such as 6.0206 match.
            int[] formats = {1, 2, 3, 4};
            double[] typed = {4194304, 0.5, 50, 6.0206};
            String[] shown = {"4194304", "0.5", "50.0", "6.02"};
            for (int i = 0; i < 4; i++) {
                CacheSettingsDialog.valueFormat = (byte) formats[i];
                assertEquals(4194304, Units.toRawLevel(typed[i]), 2, "format " + formats[i]);
                assertEquals(shown[i], Units.formatLevel(4194304), "format " + formats[i]);
            }
        } finally {
            CacheSettingsDialog.sampleTimeFormat = time;
            CacheSettingsDialog.valueFormat = level;
            MainFrame.sampleRate = rate;
            CacheSettingsDialog.sampleTimeValue = fps;
        }
    }
}
