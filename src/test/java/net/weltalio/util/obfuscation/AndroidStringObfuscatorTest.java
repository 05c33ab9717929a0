package net.weltalio.util.obfuscation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

public class AndroidStringObfuscatorTest {

    private static final String KEY_B64 = "MDEyMzQ1Njc4OWFiY2RlZg==";
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    /**
     * This is the exact text main prints for bad arguments, trailing newline included.
     */
    private static final String USAGE = "Usage: AndroidStringObfuscator <d|e> \"<string>\" k \"<string>\"\n";

    /** Runs main in a JVM of its own, as a user does, and returns what it printed. */
    private static String runMain(final String... args) throws Exception {
        final List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                AndroidStringObfuscator.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout catches the usage text whichever stream main writes it to.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe.
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        // Every run must exit with status 0, even one with bad arguments.
        assertEquals(0, process.waitFor());
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void encryptsFromCommandLine() throws Exception {
        // The key comes first here and the mode first in the decrypt test, so both orders must
        // work.
        final String out = runMain("k", KEY_B64, "e", "hello world");
        assertTrue(out.endsWith("\n"));
        final String line = out.trim();
        // The decoded output is 16 bytes longer than the text, so 11 ASCII bytes give 27.
        assertEquals(16 + "hello world".length(), Base64.getDecoder().decode(line).length);
        assertEquals("hello world", AndroidStringObfuscator.unobfuscate(line, KEY));
    }

    @Test
    public void decryptsFromCommandLine() throws Exception {
        // Non-ASCII text checks that UTF-8 holds end to end, which is why the child JVM gets
        // -Dfile.encoding=UTF-8.
        final String text = "grüße, 世界";
        assertEquals(text + "\n", runMain("d", AndroidStringObfuscator.obfuscate(text, KEY), "k", KEY_B64));
    }

    @Test
    public void mistakenArgumentsPrintUsageOnly() throws Exception {
        assertEquals(USAGE, runMain("e", "hello"));
        assertEquals(USAGE, runMain("x", "hello", "k", KEY_B64));
    }

    @Test
    public void obfuscateUsesRandomIvAndUnobfuscateGivesTextBack() {
        final String first = AndroidStringObfuscator.obfuscate("hello wörld", KEY);
        final String second = AndroidStringObfuscator.obfuscate("hello wörld", KEY);
        // The same text and key give different output on each call, yet both outputs decode.
        assertNotEquals(first, second);
        assertEquals("hello wörld", AndroidStringObfuscator.unobfuscate(first, KEY));
        assertEquals("hello wörld", AndroidStringObfuscator.unobfuscate(second, KEY));
    }

    @Test
    public void keyOfWrongLengthThrows() {
        assertThrows(RuntimeException.class, () -> AndroidStringObfuscator.obfuscate("hello", new byte[15]));
    }

    @Test
    public void inputShorterThanIvThrowsAndBareIvGivesEmptyText() {
        // Fifteen decoded bytes are one short of the 16-byte prefix, so decoding throws, while
        // empty text decodes back to an empty string.
        final String shortInput = Base64.getEncoder().encodeToString(new byte[15]);
        assertThrows(RuntimeException.class, () -> AndroidStringObfuscator.unobfuscate(shortInput, KEY));
        assertEquals("", AndroidStringObfuscator.unobfuscate(AndroidStringObfuscator.obfuscate("", KEY), KEY));
    }

    @Test
    public void wrongKeyGivesOtherText() {
        final String cipherText = AndroidStringObfuscator.obfuscate("hello world", KEY);
        // A different key still returns without throwing, but gives other text.
        assertNotEquals("hello world", AndroidStringObfuscator.unobfuscate(cipherText, new byte[16]));
    }
}
