import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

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
        ProgramUnderTest.newProject();
        CacheSettingsDialog.sampleTimeFormat = 1;       // times in samples
        ProgramUnderTest.load(ProgramUnderTest.soundFile("area.wav", 8000, 8000, 440));
    }

    static void mark(double start, double end) throws Exception
    {
        ProgramUnderTest.onEdt(() -> {
            MainFrame.waveformView.startPos = start;
            MainFrame.waveformView.endPos = end;
            MainFrame.refreshView();
        });
    }

    static void enter(JTextField field, String text) throws Exception
    {
        ProgramUnderTest.onEdt(() -> {
            field.setText(text);
            field.postActionEvent();
        });
    }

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
        for (LinkedNode n = MainFrame.instance.engine.next; n != null; n = n.next) labels.add(n.label);
        return labels;
    }

    static List<Object> model()
    {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < LayerRefresher.instance.model.getSize(); i++) items.add(LayerRefresher.instance.model.getElementAt(i));
        return items;
    }

    static void addArea(double start, double end, String name) throws Exception
    {
        mark(start, end);
        ProgramUnderTest.click(LayerRefresher.instance.addButton);
        ProgramUnderTest.answer(ProgramUnderTest.waitForWindow("name for the new entry"), name);
        ProgramUnderTest.waitIdle();
    }

    static void setAreaList(boolean open) throws Exception
    {
        if (MainFrame.instance.areaListItem.isSelected() != open) ProgramUnderTest.onEdt(MainFrame.instance.areaListItem::doClick);
    }

    @Test
    void areaWindowShowsAndEditsTheMarkAndKeepsItsPlace() throws Exception
    {
        project();
        mark(1000, 3000);
        ProgramUnderTest.onEdt(MainFrame.instance.areaWindowItem::doClick);
        try {
            assertTrue(AreaDialog.instance.isShowing());
            assertMark(1000, 3000, "2000");
            enter(AreaDialog.startField, "1500");
            assertMark(1500, 3000, "1500");
            enter(AreaDialog.endField, "2500");
            assertMark(1500, 2500, "1000");
            ProgramUnderTest.onEdt(AreaDialog.toRightButton::doClick);
            enter(AreaDialog.lengthField, "300");
            assertMark(1500, 1800, "300");
            ProgramUnderTest.onEdt(AreaDialog.toLeftButton::doClick);
            enter(AreaDialog.lengthField, "500");
            assertMark(1300, 1800, "500");
            ProgramUnderTest.onEdt(AreaDialog.leftDecButton::doClick);
            ProgramUnderTest.onEdt(AreaDialog.rightIncButton::doClick);
            assertMark(1299, 1801, "502");
            ProgramUnderTest.onEdt(AreaDialog.leftIncButton::doClick);
            ProgramUnderTest.onEdt(AreaDialog.rightDecButton::doClick);
            assertMark(1300, 1800, "500");
            ProgramUnderTest.onEdt(AreaDialog.leftStartButton::doClick);
            ProgramUnderTest.onEdt(AreaDialog.rightEndButton::doClick);
            assertMark(0, 8000, "8000");

            ProgramUnderTest.onEdt(() -> AreaDialog.instance.setLocation(123, 234));
        } finally {
            ProgramUnderTest.onEdt(MainFrame.instance.areaWindowItem::doClick);
        }
        assertFalse(AreaDialog.instance.isShowing());
        ProgramUnderTest.click(MainFrame.instance.configItem);          // Config › OK writes AC.config
        ProgramUnderTest.press(ProgramUnderTest.waitForWindow("Config"), "OK");
        ProgramUnderTest.waitIdle();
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

        ProgramUnderTest.onEdt(() -> LayerRefresher.instance.list.setSelectedIndex(1));
        ProgramUnderTest.click(LayerRefresher.instance.deleteButton);
        ProgramUnderTest.waitIdle();
        assertEquals(List.of("A", "C"), model());
        assertEquals(List.of("A", "C"), chain());

        mark(-1, -1);
        ProgramUnderTest.onEdt(() -> {
            LayerRefresher.instance.list.setSelectedIndex(1);
            LayerRefresher.instance.list.dispatchEvent(new MouseEvent(LayerRefresher.instance.list, MouseEvent.MOUSE_CLICKED,
                                                                      System.currentTimeMillis(), 0, 5, 20, 2, false, MouseEvent.BUTTON1));
        });
        assertEquals(500.0, MainFrame.waveformView.startPos, "a double-click marks the area again");
        assertEquals(600.0, MainFrame.waveformView.endPos);

        ProgramUnderTest.click(LayerRefresher.instance.clearButton);
        ProgramUnderTest.press(ProgramUnderTest.waitForWindow("removes all area entries"), "Yes");
        ProgramUnderTest.waitIdle();
        assertEquals(List.of(), model());
        assertEquals(List.of(), chain());
        assertFalse(LayerRefresher.instance.clearButton.isEnabled());

        addArea(100, 200, "D");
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
        // load status 26: 2 marks, then status 1 with an empty track list (20 zero bytes, rate, 0 tracks) and its trailer
        ByteArrayOutputStream sent = ProgramUnderTest.withReplies(() -> {
            CoreLink.transferFile(16, "/marks.wav");
            MainFrame.refreshView();
        }, 26, 2, 100, 900, "Intro", 1000, 2000, "Outro", 1, 0, 0, 0, 0, 0, rate, 0, 1);
        ProgramUnderTest.waitIdle();
        ByteArrayInputStream out = new ByteArrayInputStream(sent.toByteArray());
        assertEquals(16, StreamIo.readInt(out));
        assertEquals(MainFrame.currentLayer, StreamIo.readInt(out));
        assertEquals("/marks.wav", StreamIo.readString(out));
        assertEquals(rate, StreamIo.readInt(out), "the GUI answers the marks with its sample rate");
        assertEquals(List.of("Intro", "Outro"), chain());
        assertEquals(1000, MainFrame.instance.engine.next.next.startValue);
        assertEquals(2000, MainFrame.instance.engine.next.next.endValue);

        setAreaList(true);
        assertEquals(List.of("Intro", "Outro"), model());
        setAreaList(false);
        ProgramUnderTest.onEdt(() -> LayerRefresher.instance = null);
        ProgramUnderTest.newProject();
        assertNull(MainFrame.instance.engine.next, "New Project clears the areas while the Area List is closed");
    }
}
