/*
 * Checks the area tools end to end. The Area Window's fields and nudge buttons are tested against
 * the waveform view's mark, and its position is kept through Config. The Area List's add, delete,
 * double-click and clear are checked against the MainFrame.areaListHead chain. Areas stored as cue
 * and label chunks in a WAVE file are checked too. Helpers build an 8000-sample project measured
 * in samples, read both the list model and the chain, and toggle the Area List only when its menu
 * state differs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Special › Area Window (the marked range) and Special › Area List (named areas), with the stand-in core.
class AreaTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    static void project() throws Exception
    {
        // With format 1 the fields show sample counts, so assertMark can compare them with the
        // integer positions.
        CacheSettingsDialog.sampleTimeFormat = 1;       // times in samples
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("area.wav", 8000, 8000, 440));
    }

    /**
     * Compares the view's positions exactly and the three fields as integer text. The length is
     * given as text because the dialog computes it.
     */
    static void assertMark(double start, double end, String length)
    {
        assertEquals(start, MainFrame.waveformView.startPos);
        assertEquals(end, MainFrame.waveformView.endPos);
        assertEquals(String.valueOf((int) start), AreaDialog.startField.getText());
        assertEquals(String.valueOf((int) end), AreaDialog.endField.getText());
        assertEquals(length, AreaDialog.lengthField.getText());
    }

    static List<String> chain()
    {
        List<String> labels = new ArrayList<>();
        // The head node holds no area, so reading starts at head.next.
        for (LinkedNode n = MainFrame.instance.areaListHead.next; n != null; n = n.next) labels.add(n.label);
        return labels;
    }

    static List<Object> model()
    {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < LayerRefresher.instance.model.getSize(); i++) items.add(LayerRefresher.instance.model.getElementAt(i));
        return items;
    }

    /**
     * Add takes the current mark, so the range is marked first. The name is then typed into the
     * input dialog found by its prompt.
     */
    static void addArea(double start, double end, String name) throws Exception
    {
        ProgramUnderTest.mark(start, end);
        ProgramUnderTest.click(LayerRefresher.instance.addButton);
        ProgramUnderTest.answer(ProgramUnderTest.waitForWindow("name for the new entry"), name);
        ProgramUnderTest.waitIdle();
    }

    static void setAreaList(boolean open) throws Exception
    {
        // The check item toggles on each click, so it is clicked only when its state differs;
        // asking for the current state does nothing.
        if (MainFrame.instance.areaListItem.isSelected() != open) ProgramUnderTest.onEdt(MainFrame.instance.areaListItem::doClick);
    }

    @Test
    void areaWindowShowsAndEditsTheMarkAndKeepsItsPlace() throws Exception
    {
        project();
        ProgramUnderTest.mark(1000, 3000);
        ProgramUnderTest.onEdt(MainFrame.instance.areaWindowItem::doClick);
        try {
            assertTrue(AreaDialog.instance.isShowing());
            assertMark(1000, 3000, "2000");
            // Typing a start keeps the end, and the length becomes end − start: 3000 − 1500 =
            // 1500.
            ProgramUnderTest.enter(AreaDialog.startField, "1500");
            assertMark(1500, 3000, "1500");
            ProgramUnderTest.enter(AreaDialog.endField, "2500");
            assertMark(1500, 2500, "1000");
            // After to-right, a typed length moves the end from the start (1500 + 300 = 1800).
            // After to-left, it moves the start back from the end (1800 − 500 = 1300).
            ProgramUnderTest.onEdt(AreaDialog.toRightButton::doClick);
            ProgramUnderTest.enter(AreaDialog.lengthField, "300");
            assertMark(1500, 1800, "300");
            ProgramUnderTest.onEdt(AreaDialog.toLeftButton::doClick);
            ProgramUnderTest.enter(AreaDialog.lengthField, "500");
            assertMark(1300, 1800, "500");
            // Text that is not a number leaves the mark and all three fields unchanged.
            ProgramUnderTest.enter(AreaDialog.lengthField, "abc");
            assertMark(1300, 1800, "500");
            // Each nudge moves one edge by one sample: 1300→1299 and 1800→1801, so the length is
            // 502. The opposite pair undoes this.
            ProgramUnderTest.onEdt(AreaDialog.leftDecButton::doClick);
            ProgramUnderTest.onEdt(AreaDialog.rightIncButton::doClick);
            assertMark(1299, 1801, "502");
            ProgramUnderTest.onEdt(AreaDialog.leftIncButton::doClick);
            ProgramUnderTest.onEdt(AreaDialog.rightDecButton::doClick);
            assertMark(1300, 1800, "500");
            // These buttons jump to the first sample and to the track's end, 8000.
            ProgramUnderTest.onEdt(AreaDialog.leftStartButton::doClick);
            ProgramUnderTest.onEdt(AreaDialog.rightEndButton::doClick);
            assertMark(0, 8000, "8000");

            ProgramUnderTest.onEdt(() -> AreaDialog.instance.setLocation(123, 234));
        } finally {
            // Closing in finally keeps a failed assertion from leaving the window open for later
            // tests.
            ProgramUnderTest.onEdt(MainFrame.instance.areaWindowItem::doClick);
        }
        assertFalse(AreaDialog.instance.isShowing());
        ProgramUnderTest.click(MainFrame.instance.configItem);          // Config › OK writes AC.config
        ProgramUnderTest.press(ProgramUnderTest.waitForWindow("Config"), "OK");
        ProgramUnderTest.waitIdle();
        // The saved position is zeroed before loadConfig, so 123/234 can only come from the
        // written config.
        AreaDialog.lastX = AreaDialog.lastY = 0;
        ProgramUnderTest.onEdt(CacheSettingsDialog::loadConfig);
        assertEquals(123, AreaDialog.lastX);
        assertEquals(234, AreaDialog.lastY);
        ProgramUnderTest.onEdt(MainFrame.instance.areaWindowItem::doClick);
        try {
            assertEquals(new java.awt.Point(123, 234), AreaDialog.instance.getLocation());
        } finally {
            ProgramUnderTest.onEdt(MainFrame.instance.areaWindowItem::doClick);
        }
    }

    @Test
    void areaListAddsMarksDeletesAndClearsNamedAreasInTheChainsOrder() throws Exception
    {
        project();
        setAreaList(true);
        addArea(100, 200, "A");
        addArea(300, 400, "B");
        addArea(500, 600, "C");
        assertEquals(List.of("A", "B", "C"), model());
        assertEquals(List.of("A", "B", "C"), chain());

        // Deleting index 1 removes B from the model and the chain together, and the remaining
        // order matches.
        ProgramUnderTest.onEdt(() -> LayerRefresher.instance.list.setSelectedIndex(1));
        ProgramUnderTest.click(LayerRefresher.instance.deleteButton);
        ProgramUnderTest.waitIdle();
        assertEquals(List.of("A", "C"), model());
        assertEquals(List.of("A", "C"), chain());

        // The mark is cleared first, so only the double click (click count 2 on the list) can set
        // it to C's 500..600.
        ProgramUnderTest.mark(-1, -1);
        ProgramUnderTest.onEdt(() -> {
            LayerRefresher.instance.list.setSelectedIndex(1);
            LayerRefresher.instance.list.dispatchEvent(new MouseEvent(LayerRefresher.instance.list, MouseEvent.MOUSE_CLICKED,
                                                                      System.currentTimeMillis(), 0, 5, 20, 2, false, MouseEvent.BUTTON1));
        });
        assertEquals(500.0, MainFrame.waveformView.startPos, "a double-click marks the area again");
        assertEquals(600.0, MainFrame.waveformView.endPos);

        // Clear asks for confirmation. After Yes, the model and the chain are empty and Clear is
        // disabled.
        ProgramUnderTest.click(LayerRefresher.instance.clearButton);
        ProgramUnderTest.press(ProgramUnderTest.waitForWindow("removes all area entries"), "Yes");
        ProgramUnderTest.waitIdle();
        assertEquals(List.of(), model());
        assertEquals(List.of(), chain());
        assertFalse(LayerRefresher.instance.clearButton.isEnabled());

        addArea(100, 200, "D");
        // New Project empties the areas while the list is open, just as the last test checks with
        // it closed.
        ProgramUnderTest.newProject();
        assertEquals(List.of(), model());
        assertEquals(List.of(), chain());
        setAreaList(false);
    }

    @Test
    void areasThatALoadReportsAppearInTheAreaListAndNewProjectClearsThem() throws Exception
    {
        ProgramUnderTest.newProject();
        setAreaList(false);
        ProgramUnderTest.onEdt(() -> LayerRefresher.instance = null);   // as before the panel is first opened
        int rate = MainFrame.sampleRate;
        long mark = ProgramUnderTest.logMark();
        // The file is read at 32000 and the log shows which rate the GUI answers with, taken
        // before loading.
        ProgramUnderTest.load(withAreas(ProgramUnderTest.soundFile("marks.wav", 32000, 4000, 440)));
        assertEquals("26 areas-answer rate=" + rate + " areas=[Intro, Outro]", ProgramUnderTest.waitForLog(mark, "26 "),
                     "the GUI answers the areas with its sample rate");
        assertEquals(List.of("Intro", "Outro"), chain());
        // the empty project takes the file's rate, so the areas stay where the file has them
        assertEquals(1000, MainFrame.instance.areaListHead.next.next.startValue);
        assertEquals(3000, MainFrame.instance.areaListHead.next.next.endValue);

        // Opening the list afterwards fills its model from the chain the load already built.
        setAreaList(true);
        assertEquals(List.of("Intro", "Outro"), model());
        setAreaList(false);
        ProgramUnderTest.onEdt(() -> LayerRefresher.instance = null);
        ProgramUnderTest.newProject();
        assertNull(MainFrame.instance.areaListHead.next, "New Project clears the areas while the Area List is closed");
    }

    /** The file with two areas added as a RIFF-WAVE file keeps them: cue points 100 and 1000 with the lengths
     *  800 and 2000 ('ltxt') and the names Intro and Outro ('labl'). */
    static Path withAreas(Path wav) throws IOException
    {
        // 200 bytes is enough for both chunks: the cue chunk takes 60 and the LIST chunk 104, 164
        // in all.
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        // The cue size is 4 for the count plus 24 per point. Each point holds its id, position,
        // the "data" chunk id, chunk start, block start and sample offset.
        b.put("cue ".getBytes()).putInt(4 + 2 * 24).putInt(2);
        b.putInt(1).putInt(0).put("data".getBytes()).putInt(0).putInt(0).putInt(100);
        b.putInt(2).putInt(0).put("data".getBytes()).putInt(0).putInt(0).putInt(1000);
        // The LIST size is 4 for "adtl", plus two ltxt chunks of 28 (8-byte header + 20), plus two
        // labl chunks of 18 (8 + 4-byte id + 6 name bytes with the NUL).
        b.put("LIST".getBytes()).putInt(4 + 2 * 28 + 2 * 18).put("adtl".getBytes());
        // ltxt body: cue id, sample length, then 12 zero bytes for purpose, country, language,
        // dialect and code page (putInt + putLong), 20 bytes in all.
        b.put("ltxt".getBytes()).putInt(20).putInt(1).putInt(800).putInt(0).putLong(0);
        b.put("ltxt".getBytes()).putInt(20).putInt(2).putInt(2000).putInt(0).putLong(0);
        b.put("labl".getBytes()).putInt(10).putInt(1).put("Intro\0".getBytes());
        b.put("labl".getBytes()).putInt(10).putInt(2).put("Outro\0".getBytes());
        byte[] file = Files.readAllBytes(wav);
        byte[] all = Arrays.copyOf(file, file.length + b.position());
        System.arraycopy(b.array(), 0, all, file.length, b.position());
        // The RIFF size at offset 4 counts all bytes after the first 8, so it is rewritten to
        // cover the appended chunks.
        ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN).putInt(4, all.length - 8);
        return Files.write(wav, all);
    }
}
