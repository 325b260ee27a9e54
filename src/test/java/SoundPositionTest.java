import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Sound-position nodes: the node strip, the node popup and the Soundposition dialog (class Config), with the stand-in core.
class SoundPositionTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    static LinkedBuffer loadTone() throws Exception
    {
        return ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("nodes.wav", 44100, 44100, 500));
    }

    static int sample(int pixel)
    {
        return pixel * MainFrame.zoomLevel + MainFrame.scrollOffset;
    }

    /** A right click in the first track's node strip (its lowest 10 pixels) at the sample, as the popup trigger does. */
    static void nodePopup(int sample) throws Exception
    {
        int x = ProgramUnderTest.pixel(sample), y = WaveformPanel.rowHeight - 4;
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_MOVED, x, y, 0, false);
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_PRESSED, x, y, 1, true);
        ProgramUnderTest.waitFor("node popup", () -> MainFrame.instance.nodePopup.isVisible());
        ProgramUnderTest.onEdt(() -> MainFrame.instance.nodePopup.setVisible(false));
    }

    /** Marks the range and chooses the item from the node popup opened at sample 27000; Copy, Put and Delete act on the mark. */
    static void chooseOnMark(double start, double end, JMenuItem item) throws Exception
    {
        ProgramUnderTest.mark(start, end);
        nodePopup(27000);
        ProgramUnderTest.click(item);
        ProgramUnderTest.waitIdle();
    }

    /** Create node array from the node popup with nothing marked: 5 nodes over the whole track after its head. */
    static void nodeArray() throws Exception
    {
        nodePopup(30000);
        ProgramUnderTest.click(MainFrame.instance.createNodeArrayItem);
        ProgramUnderTest.answer(ProgramUnderTest.waitForWindow("number of nodes"), "5");
        ProgramUnderTest.waitIdle();
    }

    static List<String> nodes(LinkedBuffer track)
    {
        List<String> list = new ArrayList<>();
        for (SortedNode n = track.head; n != null; n = n.next) list.add("value=" + n.value + " group=" + n.group + " priority=" + n.priority);
        return list;
    }

    /** The nodes sent after the last 0x17 (clear) for the track, checked to be in ascending order. */
    static List<String> sent(long mark, LinkedBuffer track) throws Exception
    {
        List<String> lines = ProgramUnderTest.logSince(mark), list = new ArrayList<>();
        String node = "19 set-node handle=" + track.handle + " ";
        int last = -1;
        for (String line : lines.subList(lines.lastIndexOf("23 clear-nodes handle=" + track.handle) + 1, lines.size()))
            if (line.startsWith(node)) {
                int priority = Integer.parseInt(line.replaceAll(".* priority=", ""));
                assertTrue(priority > last, "sorted: " + lines);
                last = priority;
                list.add(line.substring(node.length()));
            }
        return list;
    }

    static JMenuItem item(JPopupMenu menu, String text)
    {
        for (Component c : menu.getComponents()) if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) return (JMenuItem) c;
        throw new AssertionError("no item " + text);
    }

    @Test
    void doubleClickInTheNodeStripOpensTheEditorWhoseControlsEditTheNodesAndOkSendsThem() throws Exception
    {
        LinkedBuffer track = loadTone();
        int x = ProgramUnderTest.pixel(22050), y = WaveformPanel.rowHeight - 4;
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_MOVED, x, y, 0, false);
        ProgramUnderTest.mouse(MainFrame.waveformView, MouseEvent.MOUSE_CLICKED, x, y, 2, false);
        ProgramUnderTest.confirm("Create a new node here?");
        Window dialog = ProgramUnderTest.waitForWindow("Soundposition");
        SortedNode node = Config.selectedNode;
        assertEquals(sample(x), node.priority);
        assertSame(track.head, node.prev);

        // 2D: the centre of the field is value 0 and a sixth of its width 1000; a third of its width down is group 0
        SoundfieldPanel field = Config.graphView;
        int w = field.getWidth();
        ProgramUnderTest.mouse(field, MouseEvent.MOUSE_DRAGGED, w / 2 + w / 6, w / 3, 0, false);
        ProgramUnderTest.waitFor("the node is dragged", () -> node.value > 900);
        assertEquals(1000, node.value, 6000.0 / w + 1);
        assertEquals(0, node.group, 6000.0 / w + 1);
        // the speed panel shows the speed from the head to the selected node as a red bar
        BufferedImage bars = new BufferedImage(Config.soundPanel.getWidth(), Config.soundPanel.getHeight(), BufferedImage.TYPE_INT_RGB);
        ProgramUnderTest.onEdt(() -> {
            field.paint(new BufferedImage(w, field.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            Config.soundPanel.paint(bars.getGraphics());
        });
        assertTrue(Config.graphView.prevSpeeds[0] > 0);
        assertTrue(bars.getRGB(bars.getWidth() / 2 - 3, bars.getHeight() - 13) == java.awt.Color.red.getRGB(), "red bar");
        ProgramUnderTest.press(dialog, "Drag all");
        int head = track.head.value, value = node.value;
        ProgramUnderTest.mouse(field, MouseEvent.MOUSE_DRAGGED, w / 2, w / 3, 0, false);
        ProgramUnderTest.waitFor("all nodes are dragged", () -> node.value < 100);
        assertEquals(head + node.value - value, track.head.value);
        ProgramUnderTest.press(dialog, "Drag node");
        ProgramUnderTest.waitFor("drag node mode", () -> (Config.viewMode & 2) == 0);

        ProgramUnderTest.click(item(Config.positionMenu, "Surround Right"));
        ProgramUnderTest.waitForLog(mark, "19 set-node handle=" + track.handle + " value=1000 group=2000 priority=" + node.priority);
        int priority = node.priority;
        ProgramUnderTest.click(item(Config.speedMenu, "Add Strong Acceleration"));
        ProgramUnderTest.waitFor("the node is later", () -> node.priority == (int) (priority * 1.4));

        ProgramUnderTest.press(dialog, "<<");
        ProgramUnderTest.waitFor("the head is selected", () -> Config.selectedNode == track.head);
        ProgramUnderTest.waitForLog(mark, "19 set-node handle=" + track.handle + " value=1000 group=2000 priority=" + node.priority);
        ProgramUnderTest.press(dialog, ">>");
        ProgramUnderTest.waitFor("the node is selected", () -> Config.selectedNode == node);

        // 3D view with more than 63 nodes drawn on each side of the selected one
        ProgramUnderTest.press(dialog, "3D view");
        ProgramUnderTest.waitFor("3D", () -> (Config.viewMode & 1) == 1);
        BufferedImage image = new BufferedImage(field.getWidth(), field.getHeight(), BufferedImage.TYPE_INT_RGB);
        ProgramUnderTest.onEdt(() -> {
            for (int i = 0; i < 70; i++) Config.moreButton.doClick(0);
            field.paint(image.getGraphics());
            for (int i = 0; i < 70; i++) Config.lessButton.doClick(0);
        });
        assertEquals(5, Config.shownNodeCount);
        ProgramUnderTest.press(dialog, "2D view");
        ProgramUnderTest.waitFor("2D", () -> (Config.viewMode & 1) == 0);

        ProgramUnderTest.press(dialog, "Remove");
        ProgramUnderTest.waitFor("the node is removed", () -> track.head.next == null && Config.selectedNode == track.head);
        long ok = ProgramUnderTest.logMark();
        ProgramUnderTest.press(dialog, "OK");
        ProgramUnderTest.waitIdle();
        assertEquals(nodes(track), sent(ok, track));
        assertEquals(1, sent(ok, track).size());
    }

    @Test
    void nodePopupCreatesCopiesPastesAndDeletesNodesAndSendsTheWholeSortedList() throws Exception
    {
        LinkedBuffer track = loadTone();
        long mark = ProgramUnderTest.logMark();
        nodePopup(30000);
        ProgramUnderTest.click(MainFrame.instance.createNodeArrayItem);
        ProgramUnderTest.answer(ProgramUnderTest.waitForWindow("number of nodes"), "5");
        ProgramUnderTest.waitIdle();
        List<String> list = nodes(track);
        assertEquals(List.of("0", "10", "11032", "22055", "33077", "44100"), list.stream().map(s -> s.replaceAll(".*=", "")).toList());
        assertEquals(list, sent(mark, track));

        nodePopup(16000);
        ProgramUnderTest.click(MainFrame.instance.createNodeItem);
        ProgramUnderTest.waitIdle();
        int made = sample(ProgramUnderTest.pixel(16000));
        assertTrue(nodes(track).contains("value=0 group=0 priority=" + made), nodes(track).toString());
        assertEquals(nodes(track), sent(mark, track));

        // copy the nodes of the mark, put them at a mark 20000 later: the nodes there are replaced
        chooseOnMark(10000, 23000, MainFrame.instance.copyNodesItem);
        assertTrue(MainFrame.instance.pasteNodesItem.isEnabled());
        chooseOnMark(30000, 40000, MainFrame.instance.pasteNodesItem);
        List<String> priorities = nodes(track).stream().map(s -> s.replaceAll(".*=", "")).toList();
        assertEquals(List.of("0", "10", "11032", "" + made, "22055", "31032", "" + (made + 20000), "42055", "44100"), priorities);
        assertEquals(nodes(track), sent(mark, track));

        chooseOnMark(10000, 23000, MainFrame.instance.deleteNodesItem);
        priorities = nodes(track).stream().map(s -> s.replaceAll(".*=", "")).toList();
        assertEquals(List.of("0", "10", "31032", "" + (made + 20000), "42055", "44100"), priorities);
        assertEquals(nodes(track), sent(mark, track));

        // Set (new) node on a node opens the editor on it
        nodePopup(31032);
        ProgramUnderTest.click(MainFrame.instance.setNodeItem);
        Window dialog = ProgramUnderTest.waitForWindow("Soundposition");
        assertEquals(31032, Config.selectedNode.priority);
        ProgramUnderTest.press(dialog, "OK");
        ProgramUnderTest.waitIdle();
        assertEquals(nodes(track), sent(mark, track));
        assertFalse(nodes(track).isEmpty());
    }

    /** A node array over the whole track, then Delete on a mark from the track's start: the head stays, the other
     *  nodes of the mark go, the nodes after it stay. */
    @Test
    void deleteOnAMarkFromTheStartKeepsTheHeadAndTheNodesAfterTheMark() throws Exception
    {
        LinkedBuffer track = loadTone();
        nodeArray();
        long mark = ProgramUnderTest.logMark();
        chooseOnMark(0, 20000, MainFrame.instance.deleteNodesItem);
        assertEquals(List.of("0", "22055", "33077", "44100"), nodes(track).stream().map(s -> s.replaceAll(".*=", "")).toList());
        assertEquals(nodes(track), sent(mark, track));
    }

    /** The editor opened on the head of a track: its speed menu (off while the track has only its head) is on again
     *  once the track has more nodes; Linearize on nodes that all sit at one place keeps their times; the 3D view turns
     *  the speaker box; closing the editor takes its mouse handlers off the shared views. */
    @Test
    void editorOnTheHeadSpeedMenuLinearize3dViewAndClose() throws Exception
    {
        LinkedBuffer track = loadTone();
        SoundfieldPanel field = Config.graphView;
        int handlers = field.getMouseListeners().length + field.getMouseMotionListeners().length + Config.soundPanel.getMouseListeners().length;
        for (int round = 0; round < 2; round++) {
            if (round == 1) nodeArray();
            nodePopup(0);
            ProgramUnderTest.click(MainFrame.instance.setNodeItem);
            Window dialog = ProgramUnderTest.waitForWindow("Soundposition");
            ProgramUnderTest.mouse(Config.soundPanel, MouseEvent.MOUSE_PRESSED, 20, 20, 1, true);
            ProgramUnderTest.waitFor("the speed menu", () -> Config.speedMenu.isVisible());
            ProgramUnderTest.onEdt(() -> Config.speedMenu.setVisible(false));
            assertEquals(round == 1, Config.speedMenu.isEnabled());
            if (round == 1) {
                List<String> list = nodes(track);
                ProgramUnderTest.click(item(Config.speedMenu, "Linearize"));
                ProgramUnderTest.onEdt(() -> { });
                assertEquals(list, nodes(track));

                // a drag in the 3D view away from the node turns the box: each corner's depth is that of the box turned
                ProgramUnderTest.press(dialog, "3D view");
                ProgramUnderTest.waitFor("3D", () -> (Config.viewMode & 1) == 1);
                ProgramUnderTest.mouse(field, MouseEvent.MOUSE_MOVED, 5, 5, 0, false);
                ProgramUnderTest.mouse(field, MouseEvent.MOUSE_PRESSED, 5, 5, 1, false);
                ProgramUnderTest.mouse(field, MouseEvent.MOUSE_DRAGGED, 105, 55, 0, false);
                ProgramUnderTest.mouse(field, MouseEvent.MOUSE_RELEASED, 105, 55, 1, false);
                ProgramUnderTest.onEdt(() -> field.paint(new BufferedImage(field.getWidth(), field.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
                double yaw = Config.dragX * 0.0035, pitch = Config.dragY * 0.004;
                assertTrue(yaw != 0 && pitch != 0);
                for (int i = 0; i < 8; i++) {
                    double z = field.savedZ[i] * Math.cos(yaw) + field.savedX[i] * Math.sin(yaw);
                    assertEquals(field.savedY[i] * Math.sin(pitch) + z * Math.cos(pitch), field.pointZ[i], 1.0, "corner " + i);
                }
                ProgramUnderTest.press(dialog, "2D view");
            }
            ProgramUnderTest.press(dialog, "OK");
            ProgramUnderTest.waitIdle();
        }
        assertEquals(handlers, field.getMouseListeners().length + field.getMouseMotionListeners().length + Config.soundPanel.getMouseListeners().length);
    }

    @Test
    void aNewCopyOfNodesReplacesTheEarlierCopy() throws Exception
    {
        LinkedBuffer track = loadTone();
        chooseOnMark(0, 100, MainFrame.instance.copyNodesItem);
        nodePopup(16000);
        ProgramUnderTest.click(MainFrame.instance.createNodeItem);
        ProgramUnderTest.waitIdle();
        int made = sample(ProgramUnderTest.pixel(16000));
        chooseOnMark(made - 1000, made + 1000, MainFrame.instance.copyNodesItem);
        chooseOnMark(30000, 40000, MainFrame.instance.pasteNodesItem);
        assertEquals(List.of("0", "" + made, "31000"), nodes(track).stream().map(s -> s.replaceAll(".*=", "")).toList());
    }

    @Test
    void putCopiedIsEnabledOnlyWhileTheCopyHoldsNodes() throws Exception
    {
        loadTone();
        chooseOnMark(0, 100, MainFrame.instance.copyNodesItem);
        assertTrue(MainFrame.instance.pasteNodesItem.isEnabled());
        chooseOnMark(20000, 30000, MainFrame.instance.copyNodesItem);
        assertFalse(MainFrame.instance.pasteNodesItem.isEnabled());
    }
}
