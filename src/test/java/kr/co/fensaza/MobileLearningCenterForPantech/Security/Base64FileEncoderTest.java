package kr.co.fensaza.MobileLearningCenterForPantech.Security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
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

    @Test
    public void aFileEncodedThenDecodedComesBackEqual() throws Exception {
        byte[] original = new byte[1000];   // not a multiple of the 54-byte lines: the last line is padded
        new Random(7).nextBytes(original);
        File in = tmp.newFile("in.bin"), encoded = tmp.newFile("in.b64"), out = tmp.newFile("out.bin");
        Files.write(in.toPath(), original);

        Base64FileEncoder.main(new String[]{in.getPath(), encoded.getPath()});
        Base64FileDecoder.main(new String[]{encoded.getPath(), out.getPath()});

        assertNotEquals(0, Files.readAllLines(encoded.toPath()).size());
        assertArrayEquals(original, Files.readAllBytes(out.toPath()));
    }
}
