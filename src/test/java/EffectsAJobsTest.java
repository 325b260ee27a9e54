/*
 * Runs sixteen jobs through one parameterized test. For each job, jobs gives the dialog title, the
 * menu item, a step that sets one control, the expected track list and the expected log lines. The
 * test starts a new project, deletes the dialog's preset file, and loads a two-channel
 * 22050-sample file. It runs the step before the click when there is no dialog, or inside the
 * dialog before OK. It then compares the logged lines with the expected ones after putting in the
 * loaded tracks' handles.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

// FX › Volume, Surround, Stereo and Size FX, Project › Create › Tones / Noise and the track list's "Mix tracks
// together", each on a loaded stereo file: the job sends to the stand-in core the values its controls show.
class EffectsAJobsTest
{
    /**
     * Like Runnable, but allowed to throw, since the steps call ProgramUnderTest methods that
     * declare Exception.
     */
    interface Step { void run() throws Exception; }

    /**
     * The track list of the untouched loaded file: each track's name, channel and sample count.
     */
    static final String T = "ea.wav L:22050, ea.wav R:22050";

    @BeforeAll
    static void start() throws Exception
    {
        ProgramUnderTest.start();
    }

    /** A job: its dialog title (null: no dialog, the step runs before the click), a setting, the tracks after it
     *  and the lines the core logs ({L}/{R} = handles of the loaded left/right track; waveform lines left out). */
    static Arguments job(String title, Supplier<AbstractButton> item, Step step, String tracks, String... lines)
    {
        // The lines are joined with newlines to match how the test joins the log.
        return Arguments.of(title, item, step, tracks, String.join("\n", lines));
    }

    static Stream<Arguments> jobs()
    {
        return Stream.of(
            job("Fade Volume", () -> MainFrame.instance.fadeVolumeItem, () -> {
                    // Value format 3 is set only while typing and then restored, so other jobs
                    // keep their format.
                    byte f = CacheSettingsDialog.valueFormat;
                    CacheSettingsDialog.valueFormat = 3;
                    ProgramUnderTest.enter(FadeVolumeDialog.initialField, "50");
                    CacheSettingsDialog.valueFormat = f;
                }, T, "44 undo-point",
                "402653190 effect form=AE handle={R} start=0 end=22050 n=6 values=[50,0,0,25000,60000,0] fx=fade-volume",
                "402653190 effect form=AE handle={L} start=0 end=22050 n=6 values=[50,0,0,25000,60000,0] fx=fade-volume"),
            job(null, () -> MainFrame.instance.optimizeMainVolumeItem, () -> { }, T,
                "44 undo-point", "167772162 effect form=ID fx=optimize-main-volume"),
            job(null, () -> MainFrame.instance.optimizeLayerVolumeItem, () -> { }, T,
                "44 undo-point", "167772167 effect form=ID+LAYER layer=1 fx=optimize-layer-volume"),
            job(null, () -> MainFrame.instance.maximizeTrackVolumeItem, () -> { }, T, "44 undo-point",
                "167772164 effect form=AT handle={L} start=-1 end=-1 fx=maximize",
                "167772164 effect form=AT handle={R} start=-1 end=-1 fx=maximize",
                "268435459 effect form=AT handle={L} start=-1 end=-1 fx=finish"),
            job("Dynamic Compressor", () -> MainFrame.instance.dynamicCompressorItem,
                () -> ProgramUnderTest.enter(CompressorDialog.field, "50"), T, "44 undo-point",
                "402653191 effect form=AE handle={R} start=-1 end=-1 n=1 values=[50] fx=compressor",
                "402653191 effect form=AE handle={L} start=-1 end=-1 n=1 values=[50] fx=compressor"),
            job("Surround Echo", () -> MainFrame.instance.echoItem,
                () -> ProgramUnderTest.enter(SurroundEchoPanel.roomWidthField, "20"), T,
                "167772161 effect form=AE handle={R} start=-1 end=-1 n=6 values=[20,15,5,4,3,90] fx=echo",
                "167772161 effect form=AE handle={L} start=-1 end=-1 n=6 values=[20,15,5,4,3,90] fx=echo"),
            job("Surround Hall", () -> MainFrame.instance.hallItem,
                () -> ProgramUnderTest.enter(SurroundHallEffect.delayField, "200"), T,
                "167772174 effect form=AE handle={R} start=-1 end=-1 n=6 values=[15,200,600,4,0,80] fx=hall",
                "167772174 effect form=AE handle={L} start=-1 end=-1 n=6 values=[15,200,600,4,0,80] fx=hall"),
            job(null, () -> MainFrame.instance.decoderItem, () -> { }, T,
                "167772163 effect form=P left={L} right={R} start=-1 end=-1 fx=surround-decoder"),
            job("Encoder", () -> MainFrame.instance.encoderItem,
                () -> ProgramUnderTest.onEdt(ChannelSelector.stereoButton::doClick), "Encoded L:22050, Encoded R:22050",
                "167772166 effect form=LAYER layer=1 start=-1 end=-1 n=2 values=[4098,1] fx=surround-encoder"),
            job(null, () -> MainFrame.instance.deCorrelateItem, () -> { }, T,
                "44 undo-point", "167772168 effect form=P left={L} right={R} start=-1 end=-1 fx=decorrelate"),
            job("Base Stretch", () -> MainFrame.instance.baseStretchItem,
                () -> ProgramUnderTest.enter(Preview.effectField, "150"), T, "44 undo-point",
                "167772169 effect form=P left={L} right={R} start=-1 end=-1 n=4 values=[500,250,380,150] fx=base-stretch"),
            job("Scale", () -> MainFrame.instance.scaleItem, () -> ProgramUnderTest.enter(ScaleDialog.scaleField, "20000"),
                "ea.wav L:20000, ea.wav R:20000",
                "167772171 effect form=AE handle={R} start=-1 end=-1 n=1 values=[20000] fx=scale",
                "167772171 effect form=AE handle={L} start=-1 end=-1 n=1 values=[20000] fx=scale"),
            job("Time Shift", () -> MainFrame.instance.timeShiftItem, () -> {
                    byte f = CacheSettingsDialog.sampleTimeFormat;
                    // Format 2 reads 0.5 as seconds: 0.5·22050 = 11025, the first value sent. The
                    // old format is restored afterwards.
                    CacheSettingsDialog.sampleTimeFormat = 2;
                    ProgramUnderTest.enter(TimeShiftDialog.timeField, "0.5");
                    CacheSettingsDialog.sampleTimeFormat = f;
                }, T,
                "167772172 effect form=AE handle={R} start=-1 end=-1 n=2 values=[11025,24] fx=timeshift",
                "167772172 effect form=AE handle={L} start=-1 end=-1 n=2 values=[11025,24] fx=timeshift"),
            job("Generate Tones", () -> MainFrame.instance.tonesItem,
                () -> ProgramUnderTest.enter(ToneGeneratorDialog.toneRow0.textField, "1000"), T + ", Tones C:50000",
                "167772165 effect form=LAYER layer=1 start=-1 end=-1 n=12 values=[1000,220,440,440,0,0,0,0,0,0,50000,1] fx=tones-noise"),
            job("Generate Noise", () -> MainFrame.instance.noiseItem,
                () -> ProgramUnderTest.enter(NoiseDialog.valueField, "30000"), T + ", Tones C:30000",
                "167772165 effect form=LAYER layer=1 start=-1 end=-1 n=12 values=[0,0,0,0,0,0,0,0,0,0,30000,4096] fx=tones-noise"),
            job(null, () -> MainFrame.instance.mixTracksItem,
                () -> ProgramUnderTest.onEdt(MainFrame.instance.selectAllItem::doClick), "Mixed C:22050",
                "167772170 effect form=MIX n=2 handles=[{L},{R}] fx=mix"));
    }

    @ParameterizedTest(name = "[{index}] {0}")
    @MethodSource("jobs")
    void jobSendsTheValuesItsControlsShow(String title, Supplier<AbstractButton> item, Step step, String tracks, String lines)
            throws Exception
    {
        ProgramUnderTest.newProject();
        // Deletes any preset file for this dialog left by an earlier run before the dialog opens.
        if (title != null) Files.deleteIfExists(Paths.get("EFFECTS", title + ".presets"));
        ProgramUnderTest.load(ProgramUnderTest.soundFile("ea.wav", 22050, 22050, 440, 660));
        // The loaded file's two tracks are the first two chain nodes, left then right.
        String left = String.valueOf(MainFrame.trackListHead.next.handle), right = String.valueOf(MainFrame.trackListHead.next.next.handle);
        long mark = ProgramUnderTest.logMark();
        if (title == null) step.run();
        ProgramUnderTest.click(item.get());
        if (title != null) {
            Window dialog = ProgramUnderTest.waitForWindow(title);
            step.run();
            ProgramUnderTest.press(dialog, "OK");
        }
        ProgramUnderTest.waitIdle();
        // The remaining lines are compared in logged order. That is why per-track jobs list the
        // right track's line before the left's.
        String sent = ProgramUnderTest.logSince(mark).stream().filter(l -> !l.startsWith("18 ")).collect(Collectors.joining("\n"));
        assertEquals(lines.replace("{L}", left).replace("{R}", right), sent);
        assertEquals(tracks, ProgramUnderTest.tracks());
    }
}
