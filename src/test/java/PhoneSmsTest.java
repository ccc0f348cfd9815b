import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 18: the phone's SMS goes out through WMA's MessageConnection (stubs/wma prints it). */
public class PhoneSmsTest {

    @Test
    public void anSmsGoesToTheNumberThroughTheMessageConnection() throws Exception {
        EmulatorSupport.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Notifier.sendSms("13800000000", "hello from the browser");
            long end = System.currentTimeMillis() + 5000;
            while (!printed.toString().contains("SMS to sms://13800000000: hello from the browser")) {
                assertTrue("no SMS sent: " + printed, System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } finally {
            System.setOut(out);
        }
    }
}
