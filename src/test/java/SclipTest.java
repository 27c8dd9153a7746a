/*
 * Builds a synthetic WAV in a temporary folder, runs Sclip.main in-process on it with inline times
 * or with a batch, list, region, annotation, label or TextGrid file, then reads each clip back and
 * compares its bytes with the matching slice of the input. Paths that end in System.exit run
 * instead in a child JVM, where only the combined output text and the exit status are checked.
 * Each test calls wav first, because it sets the two fields that assertClip compares against.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each form of Sclip.main on a WAV made here: 8 kHz, 16-bit stereo, so one second is 32000
 * bytes, and every frame holds its own index. All times are multiples of four frames, so each clip
 * must be exactly the input's bytes from its start to its end.
 */
public class SclipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both fields are set by wav: the WAV file on disk and its raw PCM bytes without the header.
     */
    File in;
    byte[] input;

    void wav(String name, int frames) throws Exception {
        in = tmp.newFile(name);
        input = new byte[frames * 4];
        for (int i = 0; i < input.length; i++) {
            // Byte i holds byte i % 4 of frame index i / 4, little-endian, so every frame is
            // distinct. For example, frame 258 fills bytes 1032 to 1035 with 02 01 00 00.
            input[i] = (byte) ((i / 4) >> (8 * (i % 4)));
        }
        // 8000 Hz, 16 bits, 2 channels, signed, little-endian: 4-byte frames and 32000 bytes per
        // second, which is the factor assertClip uses.
        AudioFormat af = new AudioFormat(8000f, 16, 2, true, false);
        // The frame count passed here is what the written header declares.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(input), af, frames), AudioFileFormat.Type.WAVE, in);
    }

    String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /** The clip holds the input's bytes from one time to the other, and its header says so. */
    void assertClip(String name, double from, double to) throws Exception {
        AudioInputStream ais = AudioSystem.getAudioInputStream(new File(path(name)));
        // The buffer is sized to the whole file, header included, so it is larger than the audio
        // data; n is the number of PCM bytes actually read.
        byte[] data = new byte[(int) new File(path(name)).length()];
        int n = ais.read(data);
        // The clip's header must declare exactly as many frames as bytes were read, divided by
        // four.
        assertEquals(name, n / 4, ais.getFrameLength());
        // The end is capped at the input length. In the tail test, to = 4 gives 128000, which is
        // capped to 96012 (24003 frames times 4).
        int end = Math.min((int) Math.round(to * 32000), input.length);
        assertArrayEquals(name, Arrays.copyOfRange(input, (int) Math.round(from * 32000), end), Arrays.copyOf(data, n));
    }

    @Test
    public void inlineClip() throws Exception {
        wav("in.wav", 24000);
        Sclip.main(new String[] {in.getPath(), "0.5", "0:01.5", path("out.wav")});
        assertClip("out.wav", 0.5, 1.5);
    }

    @Test
    public void inlineClipEndingAtTheInputsEndIsWrittenWhole() throws Exception {
        // 24003 frames is 3.000375 s, which is 96012 bytes, so the requested end lands exactly on
        // the last frame.
        wav("in.wav", 24003);
        Sclip.main(new String[] {in.getPath(), "1.5", "3.000375", path("tail.wav")});
        assertClip("tail.wav", 1.5, 4);
    }

    @Test
    public void batchF() throws Exception {
        wav("in.wav", 32000);
        String p = in.getPath();
        // Each line gives the input, then start/end pairs, then an optional output. The third
        // line's second pair is taken relative to the first clip, so 1 + 0.5 to 1 + 1 gives 1.5 to
        // 2.
        Sclip.main(new String[] {"-f", file("batch.txt", p + ",0:0:0.5,0:0:1," + path("one.wav") + "\n"
                + p + ",0:0:1,0:0:2\n"
                + p + ",0:0:1,0:0:3,0:0:0.5,0:0:1," + path("chained.wav") + "\n")});
        assertClip("one.wav", 0.5, 1);
        // A line without an output is written beside the input as in_000.wav.
        assertClip("in_000.wav", 1, 2);
        assertClip("chained.wav", 1.5, 2);
    }

    @Test
    public void batchA() throws Exception {
        wav("in.wav", 32000);
        // With -a the input comes from the argument, so each line holds only start, end and an
        // optional output.
        Sclip.main(new String[] {"-a", in.getPath(), file("batch.txt", "0:0:1,0:0:2," + path("named.wav") + "\n0:0:2,0:0:3\n")});
        assertClip("named.wav", 1, 2);
        assertClip("in_000.wav", 2, 3);
    }

    @Test
    public void batchC() throws Exception {
        wav("in.wav", 32000);
        // Space-separated times mix plain seconds and m:ss. Numbering starts at 001 here, unlike
        // the 000 used for -f and -a.
        Sclip.main(new String[] {"-c", in.getPath(), file("list.txt", "1 2\n2.5 0:03.5\n")});
        assertClip("in_001.wav", 1, 2);
        assertClip("in_002.wav", 2.5, 3.5);
    }

    @Test
    public void soundForgeRegions() throws Exception {
        wav("in.wav", 32000);
        // Each clip is named after the third column of its region line.
        Sclip.main(new String[] {"-s", in.getPath(), file("regions.txt",
                "start_region_table\n00:00:01.000 00:00:02.000 first\n00:00:02.500 00:00:04.000 second\nend_region_table\n")});
        assertClip("in_first.wav", 1, 2);
        assertClip("in_second.wav", 2.5, 4);
    }

    @Test
    public void elanAnnotations() throws Exception {
        wav("in.wav", 32000);
        // ELAN TIME_VALUEs are milliseconds, and clips are named input.annotationId.
        Sclip.main(new String[] {"-e", in.getPath(), file("in.eaf", "<ANNOTATION_DOCUMENT>\n<TIME_ORDER>\n"
                + "<TIME_SLOT TIME_SLOT_ID=\"ts1\" TIME_VALUE=\"500\"/>\n"
                + "<TIME_SLOT TIME_SLOT_ID=\"ts2\" TIME_VALUE=\"1500\"/>\n"
                + "<TIME_SLOT TIME_SLOT_ID=\"ts3\" TIME_VALUE=\"4000\"/>\n</TIME_ORDER>\n<TIER TIER_ID=\"w\">\n"
                + "<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a1\" TIME_SLOT_REF1=\"ts1\" TIME_SLOT_REF2=\"ts2\">\n"
                + "<ANNOTATION_VALUE>x</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>\n"
                + "<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a2\" TIME_SLOT_REF1=\"ts2\" TIME_SLOT_REF2=\"ts3\">\n"
                + "<ANNOTATION_VALUE>y</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>\n</TIER>\n</ANNOTATION_DOCUMENT>\n")});
        assertClip("in.a1.wav", 0.5, 1.5);
        assertClip("in.a2.wav", 1.5, 4);
    }

    @Test
    public void audacityLabels() throws Exception {
        wav("in.wav", 32000);
        // The empty third label still yields a clip, named in_.wav.
        Sclip.main(new String[] {"-o", in.getPath(), file("labels.txt", "1.000000\t2.000000\tone\n2.500000\t3.000000\ttwo\n3.000000\t4.000000\t\n")});
        assertClip("in_one.wav", 1, 2);
        assertClip("in_two.wav", 2.5, 3);
        assertClip("in_.wav", 3, 4);
    }

    /**
     * Yields a long-format TextGrid with one IntervalTier; the caller appends the size line and
     * the intervals.
     */
    static String textGrid(String intervals) {
        return "File type = \"ooTextFile\"\nObject class = \"TextGrid\"\n\nxmin = 0 \nxmax = 4 \ntiers? <exists> \nsize = 1 \n"
                + "item []: \n    item [1]:\n        class = \"IntervalTier\" \n        name = \"words\" \n" + intervals;
    }

    static String interval(int n, String xmin, String xmax, String text) {
        return "        intervals [" + n + "]:\n            xmin = " + xmin + " \n            xmax = " + xmax
                + " \n            text = \"" + text + "\" \n";
    }

    @Test
    public void praatLabelledIntervals() throws Exception {
        wav("in.wav", 32000);
        Sclip.main(new String[] {"-p", in.getPath(), file("in.TextGrid", textGrid("        intervals: size = 3 \n"
                + interval(1, "0", "1", "") + interval(2, "1", "2.5", "one") + interval(3, "2.5", "4", "two")))});
        // The interval with empty text, 0 to 1, must produce no clip.
        assertFalse(new File(path("in..wav")).exists());
        assertClip("in.one.wav", 1, 2.5);
        assertClip("in.two.wav", 2.5, 4);
    }

    @Test
    public void timeConversions() {
        // A zero delta demands exact floats. 1:02:03.5 is 3600 + 120 + 3.5 = 3723.5, and all these
        // values are exact in binary.
        assertEquals(12.25f, Sclip.converter("12.25"), 0f);
        assertEquals(62.5f, Sclip.converter("1:02.5"), 0f);
        assertEquals(3723.5f, Sclip.converter("1:02:03.5"), 0f);
        // Output is unpadded h:m:s, so 3723 becomes 1:2:3.
        assertEquals("1:2:3", Sclipter.convertToSexa(3723f));
        assertEquals("0:1:0", Sclipter.convertToSexa(60f));
    }

    /** Runs the program in its own JVM, for the paths that call System.exit. */
    String[] run(String... args) throws Exception {
        // Four leading slots hold the java binary of the running JVM, -cp, the compiled classes
        // directory relative to the working directory, and the main class.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = "target/classes";
        cmd[3] = "Sclip";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Merging stderr into stdout lets a message be found wherever it is printed. Reading to
        // end of stream before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream is = p.getInputStream();
        for (int b; (b = is.read()) != -1; ) {
            out.write(b);
        }
        // Returns the captured output and the exit status, both as strings.
        return new String[] {out.toString("UTF-8"), String.valueOf(p.waitFor())};
    }

    void assertRun(String message, int status, String... args) throws Exception {
        String[] r = run(args);
        assertTrue(r[0], r[0].contains(message));
        assertEquals(r[0], String.valueOf(status), r[1]);
    }

    @Test
    public void versionAndUsage() throws Exception {
        assertRun(Sclip.version, 0, "-v");
        // Both no arguments and too few inline arguments print the usage text and exit with 0.
        assertRun("USAGE 9: sclip -v", 0);
        assertRun("USAGE 9: sclip -v", 0, "a.wav", "1");
    }

    @Test
    public void badSpansStopWithoutAClip() throws Exception {
        wav("in.wav", 24000);
        // The input is 3 s long, so both a start after its end and an end past the input's end
        // must exit 1.
        assertRun("Invalid Time Instruction", 1, in.getPath(), "2", "1", path("out.wav"));
        assertRun("Invalid Time Instruction", 1, in.getPath(), "2", "3.5", path("out.wav"));
        // Neither failed run may leave an output file behind.
        assertFalse(new File(path("out.wav")).exists());
    }

    @Test
    public void inputsThatCannotBeReadStop() throws Exception {
        wav("in.wav", 24000);
        // A TextGrid with no intervals, an ELAN fragment that lacks the document structure, and a
        // missing WAV each exit 1 with their own message.
        assertRun("This file may not be made by Praat.", 1, "-p", in.getPath(), file("empty.TextGrid", textGrid("")));
        assertRun("This file may not be made by ELAN.", 1, "-e", in.getPath(),
                file("empty.eaf", "<TIME_SLOT TIME_SLOT_ID=\"ts1\" TIME_VALUE=\"0\"/>\n"));
        assertRun("File Error(spliterSSSS for inline version)", 1, path("missing.wav"), "0", "1", path("out.wav"));
    }
}
