import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

// Test helper: starts the program once per test JVM as a user does (MainFrame.main, which starts the
// stand-in core from stubs/ through CoreLink.startCore), presses its controls, answers its modal
// dialogs and reads the lines that the core wrote to CORE_LOG.
final class ProgramUnderTest
{
    static final Path CORE_LOG = Paths.get(System.getenv("CORE_LOG"));
    static final long TIMEOUT_MS = 20000;
    static boolean started;

    static synchronized void start() throws Exception
    {
        if (started) return;
        started = true;
        // every run starts as a first start: a hand session's AC.config could reopen windows
        Files.deleteIfExists(Paths.get("AC.config"));
        Thread main = new Thread(() -> AudioCutter.main(new String[0]), "program main");
        main.setDaemon(true);
        main.start();
        // a first start without AC.config asks for audio settings and opens the Config dialog: accept them
        long end = System.currentTimeMillis() + 60000;
        while (main.isAlive()) {
            Window dialog = openDialog();
            if (dialog != null) press(dialog, "OK");
            if (System.currentTimeMillis() > end) throw new AssertionError("the program did not start");
            Thread.sleep(200);
        }
        onEdt(() -> { });
    }

    /** Runs on the event thread and waits for it. */
    static void onEdt(Runnable action) throws Exception
    {
        SwingUtilities.invokeAndWait(action);
    }

    /** Presses a control later on the event thread, so that a modal dialog it opens doesn't block the test. */
    static void click(AbstractButton button)
    {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** A visible dialog or frame whose title or text contains the given part, or null. */
    static Window findWindow(String part)
    {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing() || w == MainFrame.instance) continue;
            String title = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
            if ((title != null && title.contains(part)) || textOf(w).contains(part)) return w;
        }
        return null;
    }

    static Window waitForWindow(String part) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            Window w = findWindow(part);
            if (w != null) return w;
            Thread.sleep(50);
        }
        throw new AssertionError("no window showing \"" + part + "\"");
    }

    /** Waits until the event thread is idle and no dialog is open. */
    static void waitIdle() throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            onEdt(() -> { });
            boolean open = false;
            for (Window w : Window.getWindows()) if (w instanceof Dialog && w.isShowing()) open = true;
            if (!open) return;
            Thread.sleep(50);
        }
        throw new AssertionError("a dialog stays open: " + textOf(openDialog()));
    }

    static Window openDialog()
    {
        for (Window w : Window.getWindows()) if (w instanceof Dialog && w.isShowing()) return w;
        return null;
    }

    /** The texts of the labels, option pane messages and text fields in a window. */
    static String textOf(Component c)
    {
        StringBuilder sb = new StringBuilder();
        if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() != null) sb.append(((JOptionPane) c).getMessage()).append('\n');
        if (c instanceof JLabel && ((JLabel) c).getText() != null) sb.append(((JLabel) c).getText()).append('\n');
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) sb.append(textOf(child));
        return sb.toString();
    }

    static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses the button with this text in the window. */
    static void press(Window w, String buttonText) throws Exception
    {
        AbstractButton b = find(w, AbstractButton.class, buttonText);
        if (b == null) throw new AssertionError("no button " + buttonText + " in " + textOf(w));
        click(b);
    }

    /** Types into the first text field of the window and presses OK. */
    static void answer(Window w, String text) throws Exception
    {
        JTextComponent field = find(w, JTextComponent.class, null);
        onEdt(() -> field.setText(text));
        press(w, "OK");
    }

    /** Waits for the dialog showing the given text, returns its text and closes it with OK. */
    static String confirm(String part) throws Exception
    {
        Window w = waitForWindow(part);
        String text = textOf(w);
        press(w, "OK");
        return text;
    }

    static long logMark() throws IOException
    {
        return Files.exists(CORE_LOG) ? Files.size(CORE_LOG) : 0;
    }

    /** The core's log lines written since the mark. */
    static List<String> logSince(long mark) throws IOException
    {
        List<String> lines = new ArrayList<>();
        if (!Files.exists(CORE_LOG)) return lines;
        byte[] all = Files.readAllBytes(CORE_LOG);
        String text = new String(all, (int) Math.min(mark, all.length), (int) Math.max(0, all.length - mark), StandardCharsets.ISO_8859_1);
        for (String line : text.split("\n")) if (!line.isEmpty()) lines.add(line);
        return lines;
    }

    /** Waits until the core has logged a line starting with the given text since the mark and returns it. */
    static String waitForLog(long mark, String start) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (String line : logSince(mark)) if (line.startsWith(start)) return line;
            Thread.sleep(50);
        }
        throw new AssertionError("core never logged \"" + start + "\"; it logged " + logSince(mark));
    }

    /** Project › New Project on a saved project: the tracks, layers and marks are gone. */
    static void newProject() throws Exception
    {
        MainFrame.projectSaved = true;
        click(MainFrame.instance.newProjectItem);
        waitIdle();
    }

    /** New Project, then this file loaded into it; returns its first track. */
    static LinkedBuffer newProjectWith(Path file) throws Exception
    {
        newProject();
        load(file);
        return MainFrame.trackListHead.next;
    }

    /** Marks the range from start to end (-1/-1 = nothing marked) and redraws, as marking with the mouse ends. */
    static void mark(double start, double end) throws Exception
    {
        onEdt(() -> {
            MainFrame.waveformView.startPos = start;
            MainFrame.waveformView.endPos = end;
            MainFrame.refreshView();
        });
    }

    /** The waveform's pixel column that shows this timeline sample. */
    static int pixel(double sample)
    {
        return (int) ((sample - MainFrame.scrollOffset) / MainFrame.zoomLevel);
    }

    /** Presses a control and waits until the program is idle again with no dialog open. */
    static void clickAndWait(AbstractButton button) throws Exception
    {
        click(button);
        waitIdle();
    }

    /** Loads a file as Project › Open does once its file dialog has answered. */
    static void load(Path file) throws Exception
    {
        FileDialogs.loadDirectory = file.getParent() + java.io.File.separator;
        FileDialogs.loadFile = file.getFileName().toString();
        FileDialogs.loadedPath = file.toString();
        SwingUtilities.invokeLater(() -> {
            CoreLink.transferFile(16, file.toString());
            MainFrame.refreshView();
        });
        waitIdle();
    }

    /** Writes a 16-bit file (WAV, AIFF or AU by its ending) of sines, one frequency per channel, at half scale. */
    static Path soundFile(String name, int rate, int frames, double... frequencies) throws IOException
    {
        int channels = frequencies.length;
        byte[] data = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++) {
                int v = (int) (16383 * Math.sin(2 * Math.PI * frequencies[c] * i / rate));
                data[(i * channels + c) * 2] = (byte) v;
                data[(i * channels + c) * 2 + 1] = (byte) (v >> 8);
            }
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data),
                                                   new AudioFormat(rate, 16, channels, true, false), frames);
        Path file = Paths.get("target", name).toAbsolutePath();
        AudioFileFormat.Type type = name.endsWith(".aif") || name.endsWith(".aiff") ? AudioFileFormat.Type.AIFF
                                  : name.endsWith(".au") ? AudioFileFormat.Type.AU : AudioFileFormat.Type.WAVE;
        AudioSystem.write(in, type, file.toFile());
        return file;
    }

    /** Types into a field and presses Enter there, as a user edits a dialog's setting. */
    static void enter(javax.swing.JTextField field, String text) throws Exception
    {
        onEdt(() -> { field.setText(text); field.postActionEvent(); });
    }

    /** Double-clicks entry i of the first list in the window, as a user loads a preset. */
    static void doubleClick(Window w, int index) throws Exception
    {
        javax.swing.JList<?> list = find(w, javax.swing.JList.class, null);
        onEdt(() -> {
            list.setSelectedIndex(index);
            java.awt.Point p = list.indexToLocation(index);
            list.dispatchEvent(new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_CLICKED,
                                                            System.currentTimeMillis(), 0, p.x + 2, p.y + 2, 2, false));
        });
    }

    /** The program's tracks as "name:length", in list order. */
    static String tracks() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        onEdt(() -> {
            for (LinkedBuffer t = MainFrame.trackListHead.next; t != null; t = t.next)
                sb.append(sb.length() > 0 ? ", " : "").append(t.name).append(':').append(t.count);
        });
        return sb.toString();
    }

    /** Runs the action later on the event thread with the core's pipes replaced: the GUI reads the given replies
     *  (Integer or String, coded as StreamIo codes them) and what it writes is returned. For replies the stand-in
     *  core never sends; the replies must cover all that the action reads, or the event thread waits for ever. */
    static ByteArrayOutputStream withReplies(Runnable action, Object... replies)
    {
        ByteArrayOutputStream coded = new ByteArrayOutputStream(), sent = new ByteArrayOutputStream();
        for (Object r : replies) {
            if (r instanceof String) StreamIo.writeString(coded, (String) r);
            else StreamIo.writeInt(coded, (Integer) r);
        }
        // nothing is "available", so StreamIo.drain leaves the replies in place
        InputStream fake = new ByteArrayInputStream(coded.toByteArray()) { public int available() { return 0; } };
        SwingUtilities.invokeLater(() -> {
            InputStream input = CoreLink.coreInput;
            OutputStream output = CoreLink.coreOutput;
            CoreLink.coreInput = fake;
            CoreLink.coreOutput = sent;
            try { action.run(); }
            finally { CoreLink.coreInput = input; CoreLink.coreOutput = output; }
        });
        return sent;
    }

    /** Sends a mouse event (a java.awt.event.MouseEvent id) to a component later on the event thread, as the mouse
     *  does; popup = the right button, which is the popup trigger on press. */
    static void mouse(Component c, int id, int x, int y, int clicks, boolean popup)
    {
        boolean moving = id == 503 || id == 506;            // MOUSE_MOVED, MOUSE_DRAGGED
        int button = moving ? 0 : popup ? 3 : 1;
        int mods = id == 506 ? java.awt.event.InputEvent.BUTTON1_DOWN_MASK : 0;
        SwingUtilities.invokeLater(() -> c.dispatchEvent(
            new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, clicks, popup, button)));
    }

    /** The number of core log lines since the mark that start with the given text. */
    static long countLog(long mark, String start) throws IOException
    {
        return logSince(mark).stream().filter(l -> l.startsWith(start)).count();
    }

    /** Waits until the condition, checked on the event thread, holds. */
    static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        boolean[] holds = new boolean[1];
        while (System.currentTimeMillis() < end) {
            onEdt(() -> { try { holds[0] = condition.call(); } catch (Exception e) { throw new IllegalStateException(e); } });
            if (holds[0]) return;
            Thread.sleep(20);
        }
        throw new AssertionError("never: " + what);
    }

    /** Answers the program's open or save file dialog as a user does: types the path of the file into its name
     *  field and presses OK, or presses Cancel when the file is null. Surefire has the program use AWT's own
     *  file dialog (sun.awt.disableGtkFileDialogs), whose fields and buttons are there to be used. */
    static void chooseFile(Path file) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        java.awt.FileDialog dialog = null;
        while (dialog == null) {
            for (Window w : Window.getWindows()) if (w instanceof java.awt.FileDialog && w.isShowing()) dialog = (java.awt.FileDialog) w;
            if (System.currentTimeMillis() > end) throw new AssertionError("no file dialog showing");
            Thread.sleep(50);
        }
        java.awt.TextField name = null;
        java.awt.Button ok = null, cancel = null;
        for (Component c : dialog.getComponents()) if (c instanceof java.awt.TextField) name = (java.awt.TextField) c;
        for (Component c : ((Container) dialog.getComponent(dialog.getComponentCount() - 1)).getComponents())
            if (c instanceof java.awt.Button) {
                if (ok == null) ok = (java.awt.Button) c;
                if ("Cancel".equals(((java.awt.Button) c).getLabel())) cancel = (java.awt.Button) c;
            }
        java.awt.TextField field = name;
        java.awt.Button button = file == null ? cancel : ok;
        SwingUtilities.invokeLater(() -> {
            if (file != null) field.setText(file.toString());
            button.dispatchEvent(new java.awt.event.ActionEvent(button, java.awt.event.ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
        });
        onEdt(() -> { });
    }
}
