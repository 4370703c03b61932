package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.scottyab.rootbeer.RootBeer;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class RootBeerTest {
    /** MainActivity's root check passes on its own: the app's PATH is a stock phone's, though this machine has su. */
    @Test
    public void rootCheckFindsNoSuOnTheDevicePath() throws Exception {
        ProcessBuilder machine = new ProcessBuilder("/usr/bin/which", "su");
        machine.environment().put("PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
        assertTrue("which su finds it with the machine's PATH", machine.start().waitFor() == 0);
        assertFalse(new RootBeer(RuntimeEnvironment.getApplication()).isRooted());
    }
}
