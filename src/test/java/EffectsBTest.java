/*
 * Runs the parameter dialogs of the listed effects through scripted sessions and checks three
 * things: the lines the program logs for the core, the preset file on disk, and the preset list.
 * Job records describe each dialog. The menu item comes through a Supplier, so MainFrame.instance
 * is read only when the job runs. The set Runnable changes one control on the event thread, and
 * values, defaults and shown give the expected numbers. The helpers build a stereo project with a
 * chosen mark, open dialogs, add presets, and parse the preset file and the log. left and right
 * are static handles that stereo refreshes for each test, and an AfterEach step closes dialogs a
 * failed test left open.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

// FX › Sound FX, Noise FX, Special FX and Modulation FX › Amplitude through the menu, with the stand-in core:
// what each dialog sends for the values its controls show, its presets, Preview, Cancel and the mark range.
class EffectsBTest
{
    /**
     * The id of the trailing finish job. Jobs with fin set must log it once, on the left track,
     * after their effect lines.
     */
    static final int FIN = 268435459;
    /**
     * Handles of the stereo project's two tracks, set by stereo on the event thread.
     */
    static int left, right;

    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    /** A dialog job: menu item, title (label and preset file), core id, what the user sets, the values then and by default. */
    record Job(String title, Supplier<JMenuItem> item, int id, Runnable set, int[] values, int[] defaults, int[] shown, boolean fin)
    {
        Job(String title, Supplier<JMenuItem> item, int id, Runnable set, int[] values, int[] defaults, boolean fin)
        {
            // Without its own shown array, a job expects a Default Setup load to show the defaults
            // unchanged. allTrackJobs passes null for all three arrays.
            this(title, item, id, set, values, defaults, defaults, fin);
        }

        /**
         * The parameterized tests show each job by its title.
         */
        public String toString() { return title; }
    }

    static Stream<Job> dialogs()
    {
        // 13 Equalizer bands at 100; the job moves the 1 kHz slider, which is entry 8 of the sent
        // values.
        int[] eq = new int[13];
        Arrays.fill(eq, 100);
        int[] eqSet = eq.clone();
        eqSet[8] = 150;
        return Stream.of(
            new Job("Double Frequency", () -> MainFrame.instance.doubleFrequencyItem, 402653198,
                    () -> { BaseFrequencyDialog.smoothButton.doClick(); type(BaseFrequencyDialog.frequencyField, "120"); },
                    new int[] {2, 120}, new int[] {1, 60}, true),
            new Job("Halve Frequency", () -> MainFrame.instance.halveFrequencyItem, 402653199,
                    () -> { HalveFrequencyDialog.smoothRadio.doClick(); type(HalveFrequencyDialog.frequencyField, "250"); },
                    new int[] {4, 250}, new int[] {1, 5}, true),
            new Job("Pitch Shift", () -> MainFrame.instance.pitchShiftItem, 402653193,
                    () -> type(PitchShiftPanel.frequencyField, "2.5"), new int[] {2500, 24, 0}, new int[] {1350, 24, 0}, true),
            new Job("Equalizer", () -> MainFrame.instance.equalizerItem, 402653197,
                    () -> EqualizerController.slider1kHz.setValue(150), eqSet, eq, true),
            new Job("SubNoise Booster", () -> MainFrame.instance.subNoiseBoosterItem, 402653189,
                    () -> type(BoosterDialog.amplificationField, "333"),
                    new int[] {10, 80, 333, 25000, 60000, 0}, new int[] {10, 80, 200, 25000, 60000, 0}, true),
            new Job("SubNoise Creator", () -> MainFrame.instance.subNoiseCreatorItem, 402653194,
                    () -> type(SubNoiseWindow.amplitudeField, "333"),
                    new int[] {10, 40, 333, 25000, 60000, 0}, new int[] {10, 40, 20, 25000, 60000, 0}, true),
            new Job("Kill Needles", () -> MainFrame.instance.killNeedlesItem, 402653186,
                    () -> NeedleKillWindow.slider.setValue(7000000), new int[] {7000000}, new int[] {7500000}, false),
            new Job("Threshold", () -> MainFrame.instance.thresholdItem, 402653185,
                    () -> ThresholdDialog.slider.setValue(5000), new int[] {5000}, new int[] {1000}, false),
            new Job("DeNoise", () -> MainFrame.instance.deNoiseItem, 469762053,
                    () -> type(DeNoiseDialog.stepsField, "7"), new int[] {7}, new int[] {2}, false),
            new Job("Repeat Range", () -> MainFrame.instance.repeatRangeItem, 402653188,
                    () -> type(RepeatRangeDialog.repeatField, "9"), new int[] {9, 800}, new int[] {5, 800}, true),
            new Job("Swap Range", () -> MainFrame.instance.swapRangeItem, 402653187,
                    () -> type(SwapRangeDialog.rangeField, "100"), new int[] {100}, new int[] {25}, false),
            new Job("Time Range", () -> MainFrame.instance.timeRangeItem, 402653192,
                    () -> type(TimeRangeDialog.rangeField, "150"), new int[] {50, 150}, new int[] {50, 400}, new int[] {50, 200}, false),
            new Job("Pitch Resonance", () -> MainFrame.instance.pitchResonanceItem, 402653195,
                    () -> type(PitchResonanceDialog.resonanceField, "1000"), new int[] {1000, 90}, new int[] {250, 90}, false),
            new Job("Modulate Amplitude", () -> MainFrame.instance.amplitudeItem, 402653196,
                    () -> ModulateAmplitudeDialog.frequencyPanel0.slider.setValue(1000),
                    new int[] {1000, 220, 440, 440, 0, 0, 0, 0, 0, 0, 50, 1}, new int[] {220, 220, 440, 440, 0, 0, 0, 0, 0, 0, 50, 1}, false));
    }

    /**
     * First use creates the preset file with the defaults; the set values go to Preview (35, 36) and on OK to each active
     * track, last to first, over the mark (then the trailing finish where the job has one) and into Last Setup; Add keeps
     * a named preset, a double-click loads one, Delete removes the selected one, and Cancel sends nothing.
     */
    @ParameterizedTest
    @MethodSource("dialogs")
    void dialogSendsTheValuesItsControlsShow(Job job) throws Exception
    {
        // Each run starts without the preset file, so the opening writes Last Setup and Default
        // Setup from the defaults.
        Path presets = Paths.get("EFFECTS", job.title + ".presets");
        Files.deleteIfExists(presets);
        stereo(1000, 5000);
        // the controls show a loaded preset within their ranges (Time Range's default range size 400 shows as 200)
        String set = list(job.values), def = list(job.defaults), shown = list(job.shown);

        long mark = ProgramUnderTest.logMark();
        Window w = open(job);
        assertEquals(List.of("Last Setup=" + def, "Default Setup=" + def), records(presets, job.defaults.length));
        // Where Preview or Add is disabled, the steps that use that button are skipped.
        boolean preview = button(w, "Preview").isEnabled(), add = button(w, "Add").isEnabled();
        ProgramUnderTest.onEdt(job.set);
        // The preview line must carry the values after job.set, so the control's edit reached the
        // dialog before Preview.
        if (preview) previewSends(w, mark, job.id + " n=" + job.defaults.length + " values=" + set);
        if (add) addPreset(w, "Mine");
        ProgramUnderTest.press(w, "OK");
        ProgramUnderTest.waitIdle();
        // OK sends one effect per active track, right before left, both over the mark 1000..5000
        // with the set values.
        assertEquals(List.of(sent(job, right, 1000, 5000, set), sent(job, left, 1000, 5000, set)), effects(mark, job.id));
        // Jobs with fin log FIN once, for the left track; the others log none.
        assertEquals(job.fin ? List.of(FIN + " effect form=AT handle=" + left + " start=1000 end=5000") : List.of(), effects(mark, FIN));
        // OK writes the set values into Last Setup, Default Setup keeps the defaults, and Mine was
        // stored with the set values.
        List<String> kept = new ArrayList<>(List.of("Last Setup=" + set, "Default Setup=" + def));
        if (add) kept.add("Mine=" + set);
        assertEquals(kept, records(presets, job.defaults.length));

        // no mark: -1/-1; a double-click on Default Setup loads the defaults
        ProgramUnderTest.onEdt(() -> { MainFrame.waveformView.startPos = -1; MainFrame.waveformView.endPos = -1; });
        mark = ProgramUnderTest.logMark();
        w = open(job);
        // Index 1 loads Default Setup, so OK sends the shown values (for Time Range, 200 in place
        // of 400) with start/end -1.
        ProgramUnderTest.doubleClick(w, 1);
        ProgramUnderTest.press(w, "OK");
        ProgramUnderTest.waitIdle();
        assertEquals(List.of(sent(job, right, -1, -1, shown), sent(job, left, -1, -1, shown)), effects(mark, job.id));

        mark = ProgramUnderTest.logMark();
        w = open(job);
        if (add) {
            // Index 2 is Mine; loading it brings back the set values, which Preview must send
            // again.
            ProgramUnderTest.doubleClick(w, 2);
            if (preview) previewSends(w, mark, job.id + " n=" + job.defaults.length + " values=" + set);
            addPreset(w, "Other");
            JList<?> presetList = ProgramUnderTest.find(w, JList.class, null);
            // Selecting index 2 (Mine) makes Delete remove it and not Other.
            ProgramUnderTest.onEdt(() -> presetList.setSelectedIndex(2));
            ProgramUnderTest.press(w, "Delete");
            ProgramUnderTest.onEdt(() -> { });
            assertEquals(List.of("Last Setup", "Default Setup", "Other"), items(presetList));
            // Last Setup holds the shown values from the OK before; Other keeps the set values it
            // was added with.
            assertEquals(List.of("Last Setup=" + shown, "Default Setup=" + def, "Other=" + set), records(presets, job.defaults.length));
        }
        ProgramUnderTest.press(w, "Cancel");
        ProgramUnderTest.waitIdle();
        // Cancel logs no effect for this job, although a preset was loaded and another added.
        assertEquals(List.of(), effects(mark, job.id));
    }

    /** A dialog without Add lists the named presets stored in its file, and a double-click on one loads it. */
    @ParameterizedTest
    @MethodSource("dialogsWithoutAdd")
    void storedPresetIsListedAndLoaded(Job job) throws Exception
    {
        // Writes the file in the dialog's own format. Both built-in records hold the defaults,
        // then come the name length 6, the chars of Stored (two bytes each from writeChars), and
        // the values.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(Paths.get("EFFECTS", job.title + ".presets")))) {
            for (int v : job.defaults) out.writeInt(v);
            for (int v : job.defaults) out.writeInt(v);
            out.writeInt(6);
            out.writeChars("Stored");
            for (int v : job.values) out.writeInt(v);
        }
        stereo(1000, 5000);
        long mark = ProgramUnderTest.logMark();
        Window w = open(job);
        // The stored name is listed after the built-ins.
        assertEquals(List.of("Last Setup", "Default Setup", "Stored"), items(ProgramUnderTest.find(w, JList.class, null)));
        ProgramUnderTest.doubleClick(w, 2);
        ProgramUnderTest.press(w, "OK");
        ProgramUnderTest.waitIdle();
        assertEquals(List.of(sent(job, right, 1000, 5000, list(job.values)), sent(job, left, 1000, 5000, list(job.values))), effects(mark, job.id));
    }

    static Stream<Job> dialogsWithoutAdd()
    {
        // Only these two jobs are checked with a preset file written beforehand.
        return dialogs().filter(job -> job.title.equals("Kill Needles") || job.title.equals("Threshold"));
    }

    /** With the envelope ticked and its end marker dragged, Preview sends the envelope that the dialog shows. */
    @ParameterizedTest
    @MethodSource("subNoiseDialogs")
    void subNoisePreviewSendsTheShownEnvelope(Job job) throws Exception
    {
        Files.deleteIfExists(Paths.get("EFFECTS", job.title + ".presets"));
        stereo(1000, 5000);
        long mark = ProgramUnderTest.logMark();
        Window w = open(job);
        // Ticking the envelope sets the last value to 1; the drag moves entry 4 to 100000, the end
        // of the bar.
        ProgramUnderTest.onEdt(MarkerDialog.envelopeCheckBox::doClick);
        EffectsAPresetTest.dragEndMarkerToTheEnd();
        // Cloned so that job.defaults keeps its values.
        int[] shown = job.defaults.clone();
        shown[4] = 100000;
        shown[5] = 1;
        previewSends(w, mark, job.id + " n=6 values=" + list(shown));
        ProgramUnderTest.press(w, "Cancel");
        ProgramUnderTest.waitIdle();
    }

    static Stream<Job> subNoiseDialogs()
    {
        // Both SubNoise jobs send six values, with the envelope end and flag in the last two.
        return dialogs().filter(job -> job.title.startsWith("SubNoise"));
    }

    /** Enter in each Equalizer band's field, with no edit, keeps the level that its slider set (shown rounded in dB). */
    @Test
    void equalizerFieldsKeepTheLevelsTheirSlidersSet() throws Exception
    {
        Files.deleteIfExists(Paths.get("EFFECTS", "Equalizer.presets"));
        stereo(1000, 5000);
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.equalizerItem);
        Window w = ProgramUnderTest.waitForWindow("Equalizer");
        ProgramUnderTest.onEdt(() -> {
            // Every slider goes to 150, then Enter fires in every field without an edit. The
            // fields show the level rounded, and Enter must not turn that text into a different
            // level.
            all(w, JSlider.class).forEach(s -> s.setValue(150));
            all(w, JTextField.class).forEach(JTextField::postActionEvent);
        });
        ProgramUnderTest.press(w, "OK");
        ProgramUnderTest.waitIdle();
        // 13 bands at 150: the first written out, the other twelve by repeat.
        String values = " start=1000 end=5000 n=13 values=[150" + ",150".repeat(12) + "]";
        assertEquals(List.of("402653197 effect form=AE handle=" + right + values, "402653197 effect form=AE handle=" + left + values),
                     effects(mark, 402653197));
    }

    /** The menu items that act at once: per active track, first to last, over the mark, then the finish where they have one. */
    @ParameterizedTest
    @MethodSource("allTrackJobs")
    void allTrackEffectSendsEachActiveTrack(Job job) throws Exception
    {
        stereo(1000, 5000);
        long mark = ProgramUnderTest.logMark();
        // These items act at once, with no dialog to wait for.
        ProgramUnderTest.click(job.item.get());
        ProgramUnderTest.waitIdle();
        // Here the order is left then right, the reverse of the dialog jobs.
        assertEquals(List.of(job.id + " effect form=AT handle=" + left + " start=1000 end=5000",
                             job.id + " effect form=AT handle=" + right + " start=1000 end=5000"), effects(mark, job.id));
        assertEquals(job.fin ? List.of(FIN + " effect form=AT handle=" + left + " start=1000 end=5000") : List.of(), effects(mark, FIN));
        // The first log line after the mark is the undo point, logged before any effect.
        assertEquals("44 undo-point", ProgramUnderTest.logSince(mark).get(0));
    }

    static Stream<Job> allTrackJobs()
    {
        // Only title, item, id and fin matter here; set and the value arrays are null.
        return Stream.of(new Job("dedistort", () -> MainFrame.instance.deDistortItem, 268435461, null, null, null, true),
                         new Job("remove-dc", () -> MainFrame.instance.removeDcItem, 335544327, null, null, null, true),
                         new Job("remove-variable-dc", () -> MainFrame.instance.removeVariableDcItem, 268435460, null, null, null, true),
                         new Job("reverse", () -> MainFrame.instance.reverseItem, 167772175, null, null, null, false),
                         new Job("mix-reverse", () -> MainFrame.instance.mixReverseItem, 167772176, null, null, null, false));
    }

    /** A track deactivated in the track list gets no effect, from a dialog or from a menu item. */
    @Test
    void inactiveTracksAreSkipped() throws Exception
    {
        stereo(-1, -1);
        // Index 1 of the track list; the asserts below expect only the left track to stay active,
        // so this deactivates the right.
        ProgramUnderTest.onEdt(() -> MainFrame.instance.trackList.setSelectedIndex(1));
        ProgramUnderTest.click(MainFrame.instance.deactivateSelectedItem);
        ProgramUnderTest.waitIdle();
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.swapRangeItem);
        ProgramUnderTest.press(ProgramUnderTest.waitForWindow("Swap Range"), "OK");
        ProgramUnderTest.waitIdle();
        ProgramUnderTest.click(MainFrame.instance.reverseItem);
        ProgramUnderTest.waitIdle();
        // Swap Range, from its dialog, logged a single line, for the left track.
        assertEquals(1, effects(mark, 402653187).size());
        assertTrue(effects(mark, 402653187).get(0).contains("handle=" + left + " "));
        // Reverse, from the menu, acts only on the left track too, with no mark.
        assertEquals(List.of("167772175 effect form=AT handle=" + left + " start=-1 end=-1"), effects(mark, 167772175));
    }

    /**
     * Graphic Equalizer: Get Shape asks the core for the spectrum, Save/Load Shape write and read the curve (a failed save
     * says so), - Shape takes a saved one away (nothing when its file dialog is cancelled), New Shape restores the default;
     * OK sends the curve as 29524 levels in percent, then the finish, and keeps the edit mode as Last Setup; Cancel sends nothing.
     */
    @Test
    void graphicEqualizerShapesAndLevels() throws Exception
    {
        Path presets = Paths.get("EFFECTS", "Graphic Equalizer.presets");
        Files.deleteIfExists(presets);
        // The shape file goes to an absolute path under target and is removed first, so Save
        // creates it.
        Path shape = Paths.get("target", "fxb.fshape").toAbsolutePath();
        Files.deleteIfExists(shape);
        stereo(1000, 5000);
        // Another effect dialog is opened and cancelled first; the check below expects the
        // equalizer's curve to stay uncovered after it.
        ProgramUnderTest.click(MainFrame.instance.swapRangeItem);
        ProgramUnderTest.press(ProgramUnderTest.waitForWindow("Swap Range"), "Cancel");
        ProgramUnderTest.waitIdle();
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.graphicEqualizerItem);
        Window w = ProgramUnderTest.waitForWindow("Graphic Equalizer");
        // Four values; the third is the edit mode, 1 by default and 2 after Draw Lines.
        assertEquals(List.of("Last Setup=[0,0,1,0]", "Default Setup=[0,0,1,0]"), records(presets, 4));
        // The array is read once, so the later checks expect Load and - Shape to change this same
        // array in place.
        double[] curve = ShapeEqualizer.INSTANCE.graph.spectrum;
        // The point at the middle, near the top of the scroll pane's viewport, in window
        // coordinates, must hit the graph itself.
        java.awt.Rectangle view = SwingUtilities.convertRectangle(ShapeEqualizer.scrollPane, ShapeEqualizer.scrollPane.getViewport().getBounds(), w);
        assertEquals(ShapeEqualizer.INSTANCE.graph, SwingUtilities.getDeepestComponentAt(w, view.x + view.width / 2, view.y + 10),
                     "the curve is not covered (after another effect dialog was open)");

        shapeButton(ShapeEqualizer.saveShapeButton);
        ProgramUnderTest.chooseFile(shape);
        // 8 + 4 + 29524 × 8 = 236204 bytes: 29524 eight-byte values after 12 leading bytes.
        assertEquals(8 + 4 + 29524 * 8, Files.size(shape));
        // a save onto a full disk says that it failed
        Path full = Paths.get("target", "full.fshape").toAbsolutePath();
        Files.deleteIfExists(full);
        // On Linux, writing to /dev/full fails with a no-space error, so this save must end in the
        // failure message.
        Files.createSymbolicLink(full, Paths.get("/dev/full"));
        shapeButton(ShapeEqualizer.saveShapeButton);
        ProgramUnderTest.chooseFile(full);
        ProgramUnderTest.confirm("could not be saved");

        shapeButton(ShapeEqualizer.getShapeButton);
        // Get Shape asks for the spectrum of the mark 1000..5000 over both tracks.
        assertTrue(ProgramUnderTest.logSince(mark).contains("38 spectrum fftSize=59048 start=1000 end=5000 n=2 handles=[" + left + "," + right + "]"));
        assertTrue(curve[0] != 40 && curve[520] < curve[5000], "the curve shows the 440 Hz tone");

        shapeButton(ShapeEqualizer.loadShapeButton);
        ProgramUnderTest.chooseFile(shape);
        // The file saved before Get Shape brings back the default start of the curve, 40 down to 0
        // in steps of 5.
        assertEquals("[40.0, 35.0, 30.0, 25.0, 20.0, 15.0, 10.0, 5.0, 0.0]", Arrays.toString(Arrays.copyOf(curve, 9)));
        // - Shape with its file dialog cancelled takes nothing away
        shapeButton(ShapeEqualizer.removeShapeButton);
        ProgramUnderTest.chooseFile(null);
        shapeButton(ShapeEqualizer.removeShapeButton);
        ProgramUnderTest.chooseFile(shape);
        // Taking away the shape just loaded leaves each of the 29524 points at 145.0.
        assertEquals(145.0, Arrays.stream(curve, 0, 29524).min().getAsDouble());
        assertEquals(145.0, Arrays.stream(curve, 0, 29524).max().getAsDouble());
        shapeButton(ShapeEqualizer.newShapeButton);
        shapeButton(ShapeEqualizer.drawLinesRadio);
        ProgramUnderTest.press(w, "OK");
        ProgramUnderTest.waitIdle();

        // Eight rising levels and 24 of 100 are written out; the log shortens the rest, 29524 − 32
        // = 29492 values.
        String levels = "[1,1,3,5,10,17,31,56" + ",100".repeat(24) + ",...(+29492)]";
        assertEquals(List.of("402653200 effect form=AE handle=" + right + " start=1000 end=5000 n=29524 values=" + levels,
                             "402653200 effect form=AE handle=" + left + " start=1000 end=5000 n=29524 values=" + levels), effects(mark, 402653200));
        assertEquals(List.of(FIN + " effect form=AT handle=" + left + " start=1000 end=5000"), effects(mark, FIN));
        // Only the edit mode in Last Setup changed, from 1 to 2, since Draw Lines was chosen.
        assertEquals(List.of("Last Setup=[0,0,2,0]", "Default Setup=[0,0,1,0]"), records(presets, 4));

        mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.graphicEqualizerItem);
        ProgramUnderTest.waitForWindow("Graphic Equalizer");
        // Opened again, the dialog restores Draw Lines from Last Setup.
        assertTrue(ShapeEqualizer.drawLinesRadio.isSelected());
        ProgramUnderTest.press(ProgramUnderTest.findWindow("Graphic Equalizer"), "Cancel");
        ProgramUnderTest.waitIdle();
        assertEquals(List.of(), effects(mark, 402653200));
    }

    /** After a failure, closes what the test left open so that the next test starts from the main window. */
    @AfterEach
    void closeLeftDialogs() throws Exception
    {
        // At most five rounds, so a dialog that will not close cannot hang the run; each round
        // closes the dialog that openDialog returns.
        for (int i = 0; i < 5 && ProgramUnderTest.openDialog() != null; i++) {
            Window w = ProgramUnderTest.openDialog();
            // An AWT FileDialog has no Swing buttons to press, so it is hidden on the event thread
            // instead.
            if (w instanceof FileDialog) SwingUtilities.invokeLater(() -> w.setVisible(false));
            else ProgramUnderTest.press(w, button(w, "Cancel") != null ? "Cancel" : "OK");
            // Gives the closing dialog time to go before openDialog is asked again.
            Thread.sleep(300);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** New project with a stereo file (tracks L and R, both active) and the given mark (-1/-1 = none). */
    static void stereo(double start, double end) throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("fxb.wav", 22050, 22050, 440, 660));
        // Left is the first track after the list head, right the second. Start and end of -1 mean
        // no mark, and the dialogs then send -1/-1.
        ProgramUnderTest.onEdt(() -> {
            left = MainFrame.trackListHead.next.handle;
            right = MainFrame.trackListHead.next.next.handle;
            MainFrame.waveformView.startPos = start;
            MainFrame.waveformView.endPos = end;
        });
    }

    static Window open(Job job) throws Exception
    {
        ProgramUnderTest.click(job.item.get());
        return ProgramUnderTest.waitForWindow(job.title);
    }

    /** Types into a field and presses Enter in it. */
    static void type(JTextField field, String text)
    {
        field.setText(text);
        // postActionEvent fires the field's action listeners as Enter would, so the dialog takes
        // the typed text.
        field.postActionEvent();
    }

    static AbstractButton button(Window w, String text)
    {
        return ProgramUnderTest.find(w, AbstractButton.class, text);
    }

    static void previewSends(Window w, long mark, String fields) throws Exception
    {
        ProgramUnderTest.press(w, "Preview");
        ProgramUnderTest.onEdt(() -> { });
        List<String> log = ProgramUnderTest.logSince(mark);
        int at = log.indexOf("35 preview fx-id=" + fields);
        // The preview line must be followed directly by the play-preview line.
        assertTrue(at >= 0 && log.get(at + 1).startsWith("36 play-preview"), log.toString());
    }

    static void addPreset(Window w, String name) throws Exception
    {
        ProgramUnderTest.press(w, "Add");
        ProgramUnderTest.answer(ProgramUnderTest.waitForWindow("Please enter a name!"), name);
        ProgramUnderTest.onEdt(() -> { });
        JList<?> presetList = ProgramUnderTest.find(w, JList.class, null);
        // A new preset is appended at the end of the list.
        assertEquals(name, items(presetList).get(items(presetList).size() - 1));
    }

    static List<String> items(JList<?> list)
    {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) r.add(String.valueOf(list.getModel().getElementAt(i)));
        return r;
    }

    /** The components of this type in a container, at any depth. */
    static <T> List<T> all(Container c, Class<T> type)
    {
        List<T> r = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) r.add(type.cast(child));
            // Every child is also searched, including a matching one, so nested matches are found
            // too.
            if (child instanceof Container) r.addAll(all((Container) child, type));
        }
        return r;
    }

    static void shapeButton(AbstractButton b) throws Exception
    {
        ProgramUnderTest.click(b);
        // Waits for the event queue to handle the click before the next step.
        ProgramUnderTest.onEdt(() -> { });
    }

    static String list(int[] v)
    {
        // Joins as [a,b,c] with no spaces, the form the log and the records use.
        return Arrays.stream(v).mapToObj(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }

    static String sent(Job job, int handle, int start, int end, String values)
    {
        // Form AE, with n equal to the defaults' length; the fx name is left out, as effects
        // strips it.
        return job.id + " effect form=AE handle=" + handle + " start=" + start + " end=" + end + " n=" + job.defaults.length + " values=" + values;
    }

    /** The effect lines with this id that the core logged since the mark, without their " fx=" name. */
    static List<String> effects(long mark, int id) throws IOException
    {
        // The id followed by " effect " keeps apart ids that only start with the same digits.
        return ProgramUnderTest.logSince(mark).stream().filter(l -> l.startsWith(id + " effect "))
                               .map(l -> l.replaceAll(" fx=\\S+$", "")).collect(Collectors.toList());
    }

    /** The records of a preset file: Last Setup, Default Setup, then the named ones, as name=[values]. */
    static List<String> records(Path file, int n) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)));
        List<String> r = new ArrayList<>();
        // ByteArrayInputStream reports exactly the bytes left, so the loop stops after the last
        // whole record.
        for (int i = 0; in.available() > 0; i++) {
            String name = i == 0 ? "Last Setup" : i == 1 ? "Default Setup" : "";
            // Named records carry an int count and that many chars before the values.
            if (i >= 2) for (int k = in.readInt(); k > 0; k--) name += in.readChar();
            int[] v = new int[n];
            for (int k = 0; k < n; k++) v[k] = in.readInt();
            r.add(name + "=" + list(v));
        }
        return r;
    }
}
