/*
 * Drives the effect dialogs through their menu items and checks three things: the preset file on
 * disk, the dialog's preset list, and the core's log lines after a mark. The preset tests start a
 * new project from a generated two-channel sound file and delete the dialog's preset file first,
 * so the first opening writes it afresh. They then act on the dialog and compare what was logged
 * since the mark. The static helpers are shared: EffectsARulesTest calls open and EffectsBTest
 * calls dragEndMarkerToTheEnd.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The preset list of the effect dialogs (EFFECTS/<title>.presets): Add, Delete, double-click to load, Last Setup
// written on OK, Preview, and Cancel sending nothing.
class EffectsAPresetTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // Runs once for the class; every test here needs the program already running so that the
        // menu items and MainFrame statics exist.
        ProgramUnderTest.start();
    }

    /** The records of a preset file: "Last Setup | Default Setup | name:values | ...". */
    static String records(Path file, int n) throws Exception
    {
        List<String> records = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file.toFile()))) {
            while (true) {
                StringBuilder sb = new StringBuilder();
                // The first two records (Last Setup, Default Setup) carry no name. From the third
                // on, each starts with an int character count followed by that many two-byte
                // chars, for example 6 then Stored.
                if (records.size() >= 2) {
                    for (int i = in.readInt(); i > 0; i--) sb.append(in.readChar());
                    sb.append(':');
                }
                // Then n ints follow, joined by commas; with n = 1 a named compressor record reads
                // as strong:50. An n that differs from the file's value count would misalign every
                // record after the first.
                for (int i = 0; i < n; i++) sb.append(i > 0 ? "," : "").append(in.readInt());
                records.add(sb.toString());
            }
        } catch (EOFException e) {
            // The loop ends only at end of file. A record cut short there was never added, so only
            // whole records are joined.
            return String.join(" | ", records);
        }
    }

    static List<Object> entries(Window w)
    {
        // Uses the JList that find returns for a null text, and keeps its model's order, so the
        // assertions see the built-in entries first.
        JList<?> list = ProgramUnderTest.find(w, JList.class, null);
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) entries.add(list.getModel().getElementAt(i));
        return entries;
    }

    static Window open(AbstractButton item, String title) throws Exception
    {
        // Clicks the menu item and waits for the window with this title, so callers can press
        // buttons in the dialog.
        ProgramUnderTest.click(item);
        return ProgramUnderTest.waitForWindow(title);
    }

    static String sent(long mark) throws Exception
    {
        // Drops log lines beginning with "18 " and keeps the rest in order, one per line.
        // Undo-point lines (44) stay in, unlike in EffectsARulesTest.
        return ProgramUnderTest.logSince(mark).stream().filter(l -> !l.startsWith("18 ")).collect(Collectors.joining("\n"));
    }

    @Test
    void presetsAreAddedLoadedDeletedAndKeptAcrossOpenings() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("ea.wav", 22050, 22050, 440, 660));
        // The two channels give two tracks, left first after the list head; their handles tell
        // which track each effect line is for.
        int left = MainFrame.trackListHead.next.handle, right = MainFrame.trackListHead.next.next.handle;
        Path file = Paths.get("EFFECTS", "Dynamic Compressor.presets");
        // Without the file, the next opening creates it with only Last Setup and Default Setup,
        // both at the default 10.
        Files.deleteIfExists(file);
        long mark = ProgramUnderTest.logMark();
        // Scale and Encoder, cancelled, send nothing and hand the shared preset list on to the next dialog
        ProgramUnderTest.press(open(MainFrame.instance.scaleItem, "Scale"), "Cancel");
        ProgramUnderTest.press(open(MainFrame.instance.encoderItem, "Encoder"), "Cancel");
        // Waits until both cancelled dialogs are done before the compressor opens.
        ProgramUnderTest.waitIdle();

        Window w = open(MainFrame.instance.dynamicCompressorItem, "Dynamic Compressor");
        assertEquals(List.of("Last Setup", "Default Setup"), entries(w));
        assertEquals("10 | 10", records(file, 1));
        assertTrue(ProgramUnderTest.find(w, AbstractButton.class, "Add").isShowing());
        ProgramUnderTest.enter(CompressorDialog.field, "50");
        ProgramUnderTest.press(w, "Preview");
        // Preview twice with the same value: the log expected below holds one preview line with
        // values=[50] and two play-preview lines.
        ProgramUnderTest.press(w, "Preview");
        ProgramUnderTest.press(w, "Add");
        ProgramUnderTest.answer(ProgramUnderTest.waitForWindow("Please enter a name"), "strong");
        ProgramUnderTest.enter(CompressorDialog.field, "30");
        ProgramUnderTest.press(w, "Add");
        ProgramUnderTest.answer(ProgramUnderTest.waitForWindow("Please enter a name"), "keep");
        // An empty run on the event thread waits until the queue has handled the name answer, so
        // the list and file are read after the Add finished.
        ProgramUnderTest.onEdt(() -> { });
        assertEquals(List.of("Last Setup", "Default Setup", "strong", "keep"), entries(w));
        assertEquals("10 | 10 | strong:50 | keep:30", records(file, 1));
        // Index 2 is strong, so its 50 is loaded into the field; index 1 (Default Setup) then
        // loads 10 back.
        ProgramUnderTest.doubleClick(w, 2);
        assertEquals("50", CompressorDialog.field.getText());
        ProgramUnderTest.doubleClick(w, 1);
        assertEquals("10", CompressorDialog.field.getText());
        ProgramUnderTest.press(w, "Delete");            // the built-in entries stay
        // Double-clicking strong also selects it, so this Delete removes it from the list and its
        // record from the file.
        ProgramUnderTest.doubleClick(w, 2);
        ProgramUnderTest.press(w, "Delete");
        ProgramUnderTest.onEdt(() -> { });
        assertEquals(List.of("Last Setup", "Default Setup", "keep"), entries(w));
        assertEquals("10 | 10 | keep:30", records(file, 1));
        ProgramUnderTest.press(w, "Cancel");
        ProgramUnderTest.waitIdle();
        // The play-preview line names the encoding of the selected device's settings, once per
        // Preview press.
        String encoding = "36 play-preview encoding=" + AudioSettings.userSettings[AudioSettings.selectedDevice];
        assertEquals("35 preview fx-id=402653191 n=1 values=[50]\n" + encoding + "\n" + encoding, sent(mark));

        // opened again, the dialog reads its presets from the file: Last Setup is still the one before Cancel
        w = open(MainFrame.instance.dynamicCompressorItem, "Dynamic Compressor");
        assertEquals(List.of("Last Setup", "Default Setup", "keep"), entries(w));
        assertEquals("10", CompressorDialog.field.getText());
        // Loads keep (30) before OK.
        ProgramUnderTest.doubleClick(w, 2);
        mark = ProgramUnderTest.logMark();
        ProgramUnderTest.press(w, "OK");
        ProgramUnderTest.waitIdle();
        // OK logs the undo point, then the effect for the right track and then the left, both with
        // start/end -1 since no mark is set.
        assertEquals("44 undo-point\n402653191 effect form=AE handle=" + right + " start=-1 end=-1 n=1 values=[30] fx=compressor\n"
                     + "402653191 effect form=AE handle=" + left + " start=-1 end=-1 n=1 values=[30] fx=compressor", sent(mark));
        // OK rewrites Last Setup, now 30, while Default Setup stays 10; the Cancel before left it
        // unchanged.
        assertEquals("30 | 10 | keep:30", records(file, 1));
    }

    @Test
    void envelopeAndItsPresetsOfFadeVolume() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("ea.wav", 22050, 22050, 440, 660));
        Path file = Paths.get("EFFECTS", "Fade Volume.presets");
        Files.deleteIfExists(file);
        // The mark is set straight on the waveform view. The envelope positions below are
        // fractions of this 1000..5000 range.
        ProgramUnderTest.onEdt(() -> { MainFrame.waveformView.startPos = 1000; MainFrame.waveformView.endPos = 5000; });
        Window w = open(MainFrame.instance.fadeVolumeItem, "Fade Volume");
        // Six values per record. The last is the envelope flag, which the tick below turns from 0
        // to 1 (compare env).
        String defaults = "8388608,83886,0,25000,60000,0";
        assertEquals(defaults + " | " + defaults, records(file, 6));
        ProgramUnderTest.onEdt(MarkerDialog.envelopeCheckBox::doClick);
        ProgramUnderTest.press(w, "Add");
        ProgramUnderTest.answer(ProgramUnderTest.waitForWindow("Please enter a name"), "env");
        ProgramUnderTest.onEdt(() -> { });
        assertEquals(List.of("Last Setup", "Default Setup", "env"), entries(w));
        // Default Setup has the flag 0, so the box is clear and the initial field usable; the env
        // preset ticks the box and disables that field.
        ProgramUnderTest.doubleClick(w, 1);
        assertFalse(MarkerDialog.envelopeCheckBox.isSelected());
        assertTrue(FadeVolumeDialog.initialField.isEnabled());
        ProgramUnderTest.doubleClick(w, 2);
        assertTrue(MarkerDialog.envelopeCheckBox.isSelected());
        assertFalse(FadeVolumeDialog.initialField.isEnabled());
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.press(w, "OK");
        ProgramUnderTest.waitIdle();
        // OK sends the marked range with the envelope flag 1, and stores the six dialog values as
        // Last Setup next to env.
        assertTrue(sent(mark).contains("start=1000 end=5000 n=6 values=[100,0,0,25000,60000,1] fx=fade-volume"), sent(mark));
        String env = "8388608,83886,0,25000,60000,1";
        assertEquals(env + " | " + defaults + " | env:" + env, records(file, 6));

        w = open(MainFrame.instance.fadeVolumeItem, "Fade Volume");
        assertEquals(List.of("Last Setup", "Default Setup", "env"), entries(w));
        ProgramUnderTest.doubleClick(w, 2);
        ProgramUnderTest.press(w, "Delete");
        ProgramUnderTest.onEdt(() -> { });
        assertEquals(List.of("Last Setup", "Default Setup"), entries(w));
        assertEquals(env + " | " + defaults, records(file, 6));
        // the envelope start typed as a time in the marked range
        ProgramUnderTest.enter(MarkerDialog.startField, "3000");
        mark = ProgramUnderTest.logMark();
        ProgramUnderTest.press(w, "OK");
        ProgramUnderTest.waitIdle();
        // 3000 lies halfway in 1000..5000, so the envelope start goes from 25000 to 50000, on a
        // scale where 100000 is the mark end.
        assertTrue(sent(mark).contains("start=1000 end=5000 n=6 values=[100,0,0,50000,60000,1] fx=fade-volume"), sent(mark));
    }

    /** Drags the envelope's end marker to the end of the bar, as a user does with the mouse. */
    static void dragEndMarkerToTheEnd()
    {
        // x is four pixels inside the bar's right edge, at y 10.
        int x = MarkerDialog.envelopeBar.getWidth() - 4;
        ProgramUnderTest.mouse(MarkerDialog.envelopeBar, MouseEvent.MOUSE_DRAGGED, x, 10, 0, false);
        ProgramUnderTest.mouse(MarkerDialog.envelopeBar, MouseEvent.MOUSE_RELEASED, x, 10, 1, false);
    }

    @Test
    void envelopeFieldsShowTheBoundsOfTheEnvelopeInTheMark() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("ea.wav", 22050, 22050, 440, 660));
        Files.deleteIfExists(Paths.get("EFFECTS", "Fade Volume.presets"));
        ProgramUnderTest.mark(1000, 5000);
        Window w = open(MainFrame.instance.fadeVolumeItem, "Fade Volume");
        // With the mark 1000..5000, the default envelope values 25000 and 60000 show as 1000 +
        // 4000 × 0.25 = 2000 and 1000 + 4000 × 0.6 = 3400.
        assertEquals("2000", MarkerDialog.startField.getText());
        assertEquals("3400", MarkerDialog.endField.getText());
        dragEndMarkerToTheEnd();
        ProgramUnderTest.onEdt(() -> { });
        // Dragged to the end, the end marker reaches the mark end 5000, that is 100000 of the
        // range.
        assertEquals("5000", MarkerDialog.endField.getText());
        ProgramUnderTest.press(w, "Cancel");
        ProgramUnderTest.waitIdle();
    }

    @Test
    void previewShowsAnErrorOfTheCoreAndABusyDeviceAndWaitsForNothingMore() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("ea.wav", 22050, 22050, 440, 660));
        Window w = open(MainFrame.instance.dynamicCompressorItem, "Dynamic Compressor");
        // withReplies runs the Preview click with the given replies from the core, and confirm
        // then expects the error message. The test goes on to Cancel without waiting for any
        // further reply.
        ProgramUnderTest.withReplies(PresetDialog.previewButton::doClick, 2);
        ProgramUnderTest.confirm("An error occured!");
        ProgramUnderTest.withReplies(PresetDialog.previewButton::doClick, 1, 27);       // 35 done, 36 busy
        ProgramUnderTest.confirm("used by an other program");
        ProgramUnderTest.press(w, "Cancel");
        ProgramUnderTest.waitIdle();
    }
}
