import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * A later run (the download store exists) with a start password set: after the loading
 * screen the password form; a wrong password shows the alert and returns to the form, the right
 * one opens the start page.
 */
public class LaterStartJobTest {

    @Test
    public void aLaterRunAsksForTheStartPassword() throws Exception {
        EmulatorSupport.start();
        // The store must exist and be saved, so that startApp treats this as a later run and asks
        // for the password.
        DownloadStore.init();
        DownloadStore.createStorage();
        DownloadStore.passwordRequired = true;
        DownloadStore.password = "2468";
        DownloadStore.save();
        EmulatorSupport.startApp();
        Form form = (Form) EmulatorSupport.waitFor(Form.class);
        ((TextField) form.get(0)).setString("1357");
        EmulatorSupport.command("确定");
        assertEquals("密码错误!", ((Alert) EmulatorSupport.waitFor(Alert.class)).getString());
        // After the alert the same form object returns, so its field can be filled again.
        assertSame(form, EmulatorSupport.waitFor(Form.class));

        ((TextField) form.get(0)).setString(" 2468 ");
        EmulatorSupport.command("确定");
        BrowserCanvas page = (BrowserCanvas) EmulatorSupport.waitFor(BrowserCanvas.class);
        assertTrue(page.pageState.isHomePage());
    }
}
