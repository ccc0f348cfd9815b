import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Call and SMS: 手机→呼叫 hands tel: to the platform; 手机→发送短信 and the start page's
 * 推荐好友 send their SMS through WMA's MessageConnection (stubs/wma prints each message).
 */
public class PhoneJobTest {

    /**
     * Collects everything printed while System.out is redirected, including each sent SMS.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** The text typed into the focused field, then 8 to the next one. */
    private static void type(String text) throws Exception {
        EmulatorSupport.type(text);
        EmulatorSupport.key(Canvas.KEY_NUM8);
    }

    /**
     * Presses 5 to send, then waits up to 5 s for the message to be printed.
     */
    private static void sent(String sms) throws Exception {
        EmulatorSupport.key(Canvas.KEY_NUM5);
        for (int i = 0; i < 250 && printed.toString("UTF-8").indexOf(sms) < 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").indexOf(sms) >= 0);
        // Waits until the alert has gone, so the next keys reach the next screen.
        Thread.sleep(2500); // the alert that says it went
    }

    @Test
    public void aCallGoesToThePlatformAndTheSmsPagesSendTheirMessages() throws Exception {
        BrowserCanvas page = EmulatorSupport.startHome();
        PrintStream out = System.out;
        // Autoflush, so each message is in printed as soon as it is written.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            page.app.handleMenuItem(page.app.callItem, page);
            type("13800000000");
            EmulatorSupport.key(Canvas.KEY_NUM5); // 呼叫
            assertEquals("tel:13800000000", EmulatorSupport.platformRequest);

            page.app.handleMenuItem(page.app.smsItem, page);
            type("13800000000");
            type("hello");
            sent("SMS to sms://13800000000: hello");

            page.app.handleUrlCommand("ext:friend");
            type("13900000000");
            sent("SMS to sms://13900000000: 推荐");
        } finally {
            // Restores System.out even when an assertion fails.
            System.setOut(out);
        }
    }
}
