/*
 * Exercises editing on loaded tracks. It covers clipboard copy, cut, paste and clear, the warning
 * each edit shows with no full mark, and undo/redo toggling through one menu item. It also covers
 * insert cycling over clips, moving a track's position nodes around a cut or insert, and scaling
 * or releasing with mouse drags. Each test builds a fresh project, marks samples and triggers a
 * menu item, button, key or mouse events. It then checks the core's logged requests and the GUI's
 * track state: sample counts, drawn column bytes and captions. tracks and peak read MainFrame's
 * track chain and the drawn waveform bytes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRootPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Edit menu (cut, copy, delete, insert), undo/redo and scaling a track with the mouse, with the stand-in core.
class EditTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    static List<LinkedBuffer> tracks()
    {
        // The chain head is not a track, so reading starts at its next node.
        List<LinkedBuffer> list = new ArrayList<>();
        for (LinkedBuffer t = MainFrame.trackListHead.next; t != null; t = t.next) list.add(t);
        return list;
    }

    /** The highest waveform byte (0..127, column peaks) that the GUI draws for these track samples. */
    static int peak(LinkedBuffer t, int from, int to)
    {
        // The buffer holds one byte per column, each covering zoomLevel samples, starting at the
        // first visible sample. first counts the track's samples left of the scroll offset, so
        // sample s falls in column (s − first)/zoomLevel. With zoom 10 and no offset, samples
        // 1100..2900 are columns 110..289.
        int first = Math.max(0, MainFrame.scrollOffset - t.position), max = 0;
        for (int i = (from - first) / MainFrame.zoomLevel; i < (to - first) / MainFrame.zoomLevel; i++)
            max = Math.max(max, t.buffer[t.bufferOffset + i]);
        return max;
    }

    @Test
    void cutCopyDeleteAndInsertEditTheMarkedSamplesOfTheActiveTracks() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("edit.wav", 8000, 8000, 440, 660));
        LinkedBuffer l = tracks().get(0), r = tracks().get(1);
        ProgramUnderTest.mark(1000, 3000);

        long mark = ProgramUnderTest.logMark();
        // Copy first clears the clipboard (30), then copies each active track. That leaves two
        // clip handles and enables Insert.
        ProgramUnderTest.clickAndWait(MainFrame.instance.copyButton);
        List<String> log = ProgramUnderTest.logSince(mark);
        assertEquals("30 clear-clipboard", log.get(0));
        assertTrue(log.contains("26 copy handle=" + l.handle + " start=1000 end=3000"), log.toString());
        assertTrue(log.contains("26 copy handle=" + r.handle + " start=1000 end=3000"), log.toString());
        assertTrue(CoreLink.clipCount == 2 && CoreLink.clipHandles[0] > 0 && CoreLink.clipHandles[1] > 0);
        assertTrue(MainFrame.instance.insertItem.isEnabled());

        // Ctrl+X, as the menu bar takes it from the window
        int used = l.used;
        // used is the drawn column count before the cut. A shorter track should need fewer
        // columns.
        mark = ProgramUnderTest.logMark();
        ProgramUnderTest.onEdt(() -> {
            JRootPane root = MainFrame.instance.getRootPane();
            root.dispatchEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                            InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_X, KeyEvent.CHAR_UNDEFINED));
        });
        ProgramUnderTest.waitIdle();
        // The cut lines are logged per track. Waiting for the right track's line means that cut
        // has happened, and 8000 − 2000 leaves 6000 samples in each track.
        ProgramUnderTest.waitForLog(mark, "27 cut handle=" + r.handle + " start=1000 end=3000");
        assertEquals(6000, l.count);
        assertEquals(6000, r.count);
        assertEquals(1001.0, MainFrame.waveformView.endPos, "the mark collapses to one sample");
        assertTrue(l.used < used, "the shorter track is fetched again");
        // No undo point is set for the cut here, so Undo keeps its plain caption and stays
        // disabled.
        assertEquals("Undo", MainFrame.instance.undoItem.getText());
        assertFalse(MainFrame.instance.undoItem.isEnabled());

        mark = ProgramUnderTest.logMark();
        // Paste inserts each track's own clip at the mark start, restoring 6000 + 2000 = 8000
        // samples and the earlier column count.
        ProgramUnderTest.clickAndWait(MainFrame.instance.pasteButton);
        log = ProgramUnderTest.logSince(mark);
        assertTrue(log.contains("28 insert handle=" + l.handle + " clip=" + CoreLink.clipHandles[0] + " start=1000"), log.toString());
        assertTrue(log.contains("28 insert handle=" + r.handle + " clip=" + CoreLink.clipHandles[1] + " start=1000"), log.toString());
        assertEquals(8000, l.count);
        assertEquals(used, l.used);

        ProgramUnderTest.mark(1000, 3000);
        mark = ProgramUnderTest.logMark();
        // Clear zeroes samples without changing the length. Columns 100 samples inside the range
        // draw as 0, while columns outside stay above 60.
        ProgramUnderTest.clickAndWait(MainFrame.instance.deleteItem);
        ProgramUnderTest.waitForLog(mark, "29 clear handle=" + l.handle + " start=1000 end=3000");
        assertEquals(8000, l.count);
        assertEquals(0, peak(l, 1100, 2900) + peak(r, 1100, 2900), "cleared samples are drawn as silence");
        assertTrue(peak(l, 0, 900) > 60 && peak(r, 3100, 7000) > 60);
    }

    @Test
    void withNothingMarkedEachEditShowsItsOwnMessage() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("edit.wav", 8000, 8000, 440, 660));
        ProgramUnderTest.mark(100, 200);
        // One copy fills the clipboard, so Insert is enabled too.
        ProgramUnderTest.clickAndWait(MainFrame.instance.copyItem);
        // only an end is set (as the Area Window's end field leaves it when nothing was marked), so the items are enabled
        ProgramUnderTest.mark(-1, 500);
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.cutItem);
        ProgramUnderTest.confirm("No area marked for cutting!");
        ProgramUnderTest.click(MainFrame.instance.copyButton);
        ProgramUnderTest.confirm("No area marked for copying!");
        ProgramUnderTest.click(MainFrame.instance.deleteItem);
        ProgramUnderTest.confirm("No area marked for clearing sampledata!");
        ProgramUnderTest.click(MainFrame.instance.insertItem);
        ProgramUnderTest.confirm("No area marked for inserting copied sampledata!");
        ProgramUnderTest.waitIdle();
        // None of the request ids 26..30 were logged, so no edit reached the core.
        assertTrue(ProgramUnderTest.logSince(mark).stream().noneMatch(line -> line.matches("(2[6-9]|30) .*")));
    }

    @Test
    void undoAndRedoSwapTheEarlierDataBackAndToggleTheCaption() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("undo.wav", 8000, 8000, 440));
        LinkedBuffer t = tracks().get(0);
        int before = peak(t, 3000, 5000);
        // A half-scale tone draws at about half of 127.
        assertTrue(before > 50 && before < 80, "half scale: " + before);

        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.clickAndWait(MainFrame.instance.maximizeTrackVolumeItem);
        List<String> log = ProgramUnderTest.logSince(mark);
        // The undo point is logged before the effect. The caption then names the undoable action.
        assertEquals("44 undo-point", log.get(0));
        assertEquals(127, peak(t, 3000, 5000));
        assertEquals("Undo Maximize trackvolume", MainFrame.instance.undoItem.getText());

        mark = ProgramUnderTest.logMark();
        // The first click undoes (43), restores the earlier peak and turns the caption to Redo.
        // The second click on the same item redoes.
        ProgramUnderTest.clickAndWait(MainFrame.instance.undoItem);
        ProgramUnderTest.waitForLog(mark, "43 undo");
        assertEquals(before, peak(t, 3000, 5000));
        assertEquals("Redo Maximize trackvolume", MainFrame.instance.undoItem.getText());

        ProgramUnderTest.clickAndWait(MainFrame.instance.undoItem);
        assertEquals(127, peak(t, 3000, 5000));
        assertEquals("Undo Maximize trackvolume", MainFrame.instance.undoItem.getText());
    }

    @Test
    void undoShowsStatus2AsOutOfMemoryAnd3AsAnError() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("undo.wav", 8000, 8000, 440));
        ProgramUnderTest.clickAndWait(MainFrame.instance.maximizeTrackVolumeItem);

        // The core's next reply is set to 2. The first int written to the core is 43, so the reply
        // answers the undo request.
        ByteArrayOutputStream sent = ProgramUnderTest.withReplies(MainFrame.instance.undoItem::doClick, 2);
        ProgramUnderTest.confirm("Not enough memory available!");
        ProgramUnderTest.waitIdle();
        assertEquals(43, StreamIo.readInt(new ByteArrayInputStream(sent.toByteArray())));

        ProgramUnderTest.withReplies(MainFrame.instance.undoItem::doClick, 3);
        ProgramUnderTest.confirm("An error occured!");
        ProgramUnderTest.waitIdle();
    }

    @Test
    void insertReusesTheClipsInACycleWhenMoreTracksAreActive() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("edit.wav", 8000, 8000, 440, 660));
        ProgramUnderTest.mark(1000, 2000);
        // Copying from two tracks gives two clips. Loading the mono file then adds a third active
        // track.
        ProgramUnderTest.clickAndWait(MainFrame.instance.copyItem);
        int c1 = CoreLink.clipHandles[0], c2 = CoreLink.clipHandles[1];
        ProgramUnderTest.load(ProgramUnderTest.soundFile("undo.wav", 8000, 8000, 440));
        List<LinkedBuffer> t = tracks();

        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.clickAndWait(MainFrame.instance.insertItem);
        List<String> inserts = new ArrayList<>();
        for (String line : ProgramUnderTest.logSince(mark)) if (line.startsWith("28 ")) inserts.add(line);
        // Clips are used in turn per track: the third track gets the first clip again, so 8000 +
        // 1000 = 9000 samples.
        assertEquals(List.of("28 insert handle=" + t.get(0).handle + " clip=" + c1 + " start=1000",
                             "28 insert handle=" + t.get(1).handle + " clip=" + c2 + " start=1000",
                             "28 insert handle=" + t.get(2).handle + " clip=" + c1 + " start=1000"), inserts);
        assertEquals(9000, t.get(2).count);
    }

    @Test
    void cutAndInsertMoveThePositionNodesWithTheData() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("undo.wav", 8000, 8000, 440));
        LinkedBuffer t = tracks().get(0);
        // Two nodes with value 300 are put at priorities 1500 and 5000 on the track's node list
        // and sent to the core.
        ProgramUnderTest.onEdt(() -> {
            for (int p : new int[] {1500, 5000}) {
                SortedNode n = new SortedNode();
                n.value = 300;
                n.priority = p;
                n.insertInto(t);
            }
            Config.nodeList = t;
            Config.sendNodes();        // as the node editor hands its nodes to the core
        });
        ProgramUnderTest.mark(1000, 3000);
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.clickAndWait(MainFrame.instance.cutItem);
        List<String> log = ProgramUnderTest.logSince(mark);
        int cut = log.indexOf("27 cut handle=" + t.handle + " start=1000 end=3000");
        // Cutting 1000..3000 removes the node at 1500 inside the range and moves the one at 5000
        // left by 2000 to 3000. The core sees both removed and one set again.
        assertEquals(List.of("20 remove-node handle=" + t.handle + " priority=1500",
                             "20 remove-node handle=" + t.handle + " priority=5000",
                             "19 set-node handle=" + t.handle + " value=300 group=0 priority=3000"), log.subList(cut + 1, cut + 4));
        assertEquals(3000, t.head.next.priority);
        assertEquals(null, t.head.next.next);

        mark = ProgramUnderTest.logMark();
        ProgramUnderTest.clickAndWait(MainFrame.instance.insertItem);
        log = ProgramUnderTest.logSince(mark);
        int insert = log.indexOf("28 insert handle=" + t.handle + " clip=" + CoreLink.clipHandles[0] + " start=1000");
        // Inserting 2000 samples at 1000 moves the node at 3000 back to 5000. The head keeps
        // priority 0.
        assertEquals(List.of("20 remove-node handle=" + t.handle + " priority=3000",
                             "19 set-node handle=" + t.handle + " value=300 group=0 priority=5000"), log.subList(insert + 1, insert + 3));
        assertEquals(0, t.head.priority);
        assertEquals(5000, t.head.next.priority);
    }

    @Test
    void draggingTheRightHandleScalesTheTrack() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("undo.wav", 8000, 8000, 440));
        LinkedBuffer t = tracks().get(0);
        // y lies 5 pixels above the track's centre line. markerX is the sample under the release
        // x. With zoom 10 and no offset that is x 400, 4000 samples, ratio 0.5 and at most 400
        // columns.
        int zoom = MainFrame.zoomLevel, y = WaveformPanel.rowHeight / 2 - 5;     // on the track's centre line
        int from = 6000 / zoom, to = 4000 / zoom, markerX = to * zoom + MainFrame.scrollOffset;
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.onEdt(() -> {
            WaveformPanel w = MainFrame.waveformView;
            long now = System.currentTimeMillis();
            w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_MOVED, now, 0, from, y, 0, false));
            w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, from, y, 1, false, MouseEvent.BUTTON1));
            w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, to, y, 0, false));
            w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_RELEASED, now, 0, to, y, 1, false, MouseEvent.BUTTON1));
        });
        ProgramUnderTest.waitIdle();
        // The request id and form match the Scale item's job, with the new length as its one
        // value.
        ProgramUnderTest.waitForLog(mark, "167772171 effect form=AE handle=" + t.handle + " start=-1 end=-1 n=1 values=[" + markerX + "]");
        assertEquals(markerX, t.count);
        assertEquals(markerX / 8000.0, t.ratio, 1e-9);
        assertTrue(t.used <= (markerX + zoom - 1) / zoom, "the shorter track is drawn");
    }

    @Test
    void aLeftHandleDragPressedBelowTheTracksIsReleasedWithNoTrack() throws Exception
    {
        ProgramUnderTest.newProjectWith(ProgramUnderTest.soundFile("undo.wav", 8000, 8000, 440));
        // The pointer rests on the left handle at sample 1000, but the press and release land one
        // row lower, below the only track.
        int x = 1000 / MainFrame.zoomLevel, y = WaveformPanel.rowHeight / 2 - 5, below = y + WaveformPanel.rowHeight;
        ProgramUnderTest.onEdt(() -> {
            WaveformPanel w = MainFrame.waveformView;
            long now = System.currentTimeMillis();
            w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_MOVED, now, 0, x, y, 0, false));       // the left handle
            w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, below, 1, false, MouseEvent.BUTTON1));
            w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_RELEASED, now, 0, x, below, 1, false, MouseEvent.BUTTON1));
        });
        ProgramUnderTest.waitIdle();
        // Even with no track under the press, the release must leave the drag unlocked.
        assertFalse(EnvelopeDragHandler.dragLocked);
    }
}
