package kr.co.fensaza.MobileLearningCenterForPantech.Security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class Base64FileEncoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs a command-line main with plain java and the app's built classes on the class path. */
    private static void run(Class<?> main, File in, File out) throws Exception {
        String cls = main.getName().replace('.', '/') + ".class";
        String url = main.getClassLoader().getResource(cls).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", url.substring(0, url.length() - cls.length()),
                main.getName(), in.getPath(), out.getPath()).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, p.waitFor());
    }

    @Test
    public void aFileEncodedThenDecodedOnTheCommandLineComesBackEqual() throws Exception {
        byte[] original = new byte[1000];   // not a multiple of the 57-byte lines: the last line is padded
        new Random(7).nextBytes(original);
        File in = tmp.newFile("in.bin"), encoded = tmp.newFile("in.b64"), out = tmp.newFile("out.bin");
        Files.write(in.toPath(), original);

        run(Base64FileEncoder.class, in, encoded);
        run(Base64FileDecoder.class, encoded, out);

        // What coreutils base64 writes: lines of 76 characters, each ending in a line feed.
        assertEquals(Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(original) + "\n",
                new String(Files.readAllBytes(encoded.toPath()), StandardCharsets.US_ASCII));
        assertArrayEquals(original, Files.readAllBytes(out.toPath()));
    }
}
