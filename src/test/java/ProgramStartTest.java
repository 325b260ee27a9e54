/*
 * Checks program start, the About, Cache and Config menu entries, and Quit, using the running GUI
 * and the core's log. All tests but the quit test share the single program started once per JVM.
 * The quit test runs its own JVM so that quitting ends only that copy.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Start, Special menu and Quit, with the stand-in core.
class ProgramStartTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    @Test
    void startShowsTheMainWindowOnTheOpenedCore() throws Exception
    {
        // Four menus in the menu bar and a disposed splash window show that start-up finished.
        assertTrue(MainFrame.instance.isShowing());
        assertEquals(4, MainFrame.instance.getJMenuBar().getMenuCount());
        assertFalse(AudioCutter.instance.isDisplayable(), "the splash is gone");
        // Reads the log from offset 0, since the core opened audio before any test ran.
        assertTrue(ProgramUnderTest.logSince(0).stream().anyMatch(l -> l.startsWith("4 open-audio device=0")));
    }

    @Test
    void aboutShowsTheCoreNameAndVersion() throws Exception
    {
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.aboutItem);
        String text = ProgramUnderTest.confirm("Stand-in core");
        // The About text must carry the core's version, and the core logs the request.
        assertTrue(text.contains("0.1"), text);
        ProgramUnderTest.waitForLog(mark, "32 about");
        ProgramUnderTest.waitIdle();
    }

    @Test
    void cacheShowsTheStatistics() throws Exception
    {
        long mark = ProgramUnderTest.logMark();
        ProgramUnderTest.click(MainFrame.instance.cacheItem);
        String text = ProgramUnderTest.confirm("Cache statistics");
        assertTrue(text.contains("Cache directory: " + CacheSettingsDialog.cachePath), text);
        assertTrue(text.contains("Hitrate: "), text);
        ProgramUnderTest.waitForLog(mark, "34 cache-stats");
        ProgramUnderTest.waitIdle();
    }

    @Test
    void configOkWritesTheSettingsThatTheNextStartReads() throws Exception
    {
        long mark = ProgramUnderTest.logMark();
        // Deleting AC.config first means the length check can pass only if OK wrote the file anew.
        Files.deleteIfExists(Paths.get("AC.config"));
        ProgramUnderTest.click(MainFrame.instance.configItem);
        ProgramUnderTest.waitForWindow("Config");
        // Combo index 2 is stored as valueFormat 3.
        ProgramUnderTest.onEdt(() -> CacheSettingsDialog.valueFormatCombo.setSelectedIndex(2));
        ProgramUnderTest.press(ProgramUnderTest.findWindow("Config"), "OK");
        // OK makes the program open audio again, which the core logs.
        ProgramUnderTest.waitForLog(mark, "4 open-audio");
        ProgramUnderTest.waitIdle();
        assertEquals(3, CacheSettingsDialog.valueFormat);
        assertTrue(new File("AC.config").length() > 200);

        // Changing the value in memory and then reloading proves the 3 comes from the file.
        CacheSettingsDialog.valueFormat = 1;
        ProgramUnderTest.onEdt(CacheSettingsDialog::loadConfig);
        assertEquals(3, CacheSettingsDialog.valueFormat);
    }

    /** Runs the program in its own JVM, quits it through Project › Quit and checks that the core has ended. */
    @Test
    void quitEndsTheProgramAndTheCore() throws Exception
    {
        // Runs QuitDriver with this JVM's java binary and classpath; merged error output means all
        // the child prints lands in out.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                                               "-cp", System.getProperty("java.class.path"), "QuitDriver");
        pb.redirectErrorStream(true);
        Process program = pb.start();
        // Reads until the child closes its output, then allows 60 s for it to exit.
        String out = new String(program.getInputStream().readAllBytes());
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue(), out);
        // The child prints the core's process id as "core pid N". Half a second later that process
        // must be gone, and an id with no live process counts as ended.
        long corePid = Long.parseLong(out.replaceAll("(?s).*core pid (\\d+).*", "$1"));
        Thread.sleep(500);
        assertFalse(ProcessHandle.of(corePid).map(ProcessHandle::isAlive).orElse(false), "the core still runs");
    }
}
