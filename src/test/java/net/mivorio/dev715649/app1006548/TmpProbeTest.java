package net.mivorio.dev715649.app1006548;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpProbeTest {
    @Test
    public void probe() {
        final PrintStream out = System.out;
        PrintStream spy = new PrintStream(new OutputStream() {
            StringBuilder line = new StringBuilder();
            @Override public void write(int b) {
                line.append((char) b);
                if (b == '\n') {
                    if (line.toString().contains("Invalid ID")) new Throwable("HERE").printStackTrace(out);
                    line.setLength(0);
                }
            }
        });
        System.setOut(spy); System.setErr(spy);
        AudioScreensTest.bindServices();
        AudioScreensTest.open(Audio566383.class);
        System.setOut(out);
    }
}
