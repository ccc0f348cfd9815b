import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Job 19: the login page (typed in, saved, auto-login), 设置→个人, RSS订阅, 网络硬盘 and
 * signup/retrieve password, against the stand-in gateway.
 */
public class AccountJobTest {

    private BrowserCanvas page;

    /** Waits for the load the last action started to end. */
    private void loaded() throws Exception {
        Thread.sleep(100);
        for (int i = 0; i < 500 && page.pageLoader != null && !page.pageLoader.cancelled; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    private void type(String text) throws Exception {
        EmulatorSupport.key(Canvas.KEY_NUM5);
        ((TextBox) EmulatorSupport.waitFor(TextBox.class)).setString(text);
        EmulatorSupport.command("确定");
        EmulatorSupport.waitFor(BrowserCanvas.class);
    }

    @Test
    public void signsInShowsAccountPagesAndSignsInAgainAtStart() throws Exception {
        EmulatorSupport.startApp();
        page = (BrowserCanvas) EmulatorSupport.waitFor(BrowserCanvas.class);
        for (int i = 0; i < 500 && !page.pageState.isHomePage(); i++) {
            Thread.sleep(20);
        }
        MainMenu app = page.app;
        // 设置→系统: 保存登录密码 and 自动登录 on
        DownloadStore.savePassword = true;
        DownloadStore.autoLogin = true;

        app.handleUrlCommand("ext:login");
        type("alice");
        EmulatorSupport.key(Canvas.KEY_NUM8);
        type("secret");
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        loaded();
        assertTrue(BookDocument.loggedIn);
        assertTrue(page.pageState.isHomePage());
        assertTrue(page.getAllText().indexOf("alice") >= 0);
        assertEquals("alice", DownloadStore.loadCredentials()[0]);
        assertEquals("secret", DownloadStore.loadCredentials()[1]);

        app.handleMenuItem(app.personalItem, page);
        loaded();
        assertTrue(page.getAllText(), page.getAllText().indexOf("用户: alice") >= 0);
        app.handleMenuItem(app.rssItem, page);
        loaded();
        assertEquals("RSS订阅", page.pageState.title);
        app.handleMenuItem(app.netDiskItem, page);
        loaded();
        assertEquals("网络硬盘", page.pageState.title);
        app.handleUrlCommand("ext:signup_subs");
        loaded();
        assertEquals("注册", page.pageState.title);
        app.handleUrlCommand("ext:retrieve_password");
        loaded();
        assertEquals("找回密码", page.pageState.title);

        // the next start: the start page signs in with the saved name and password
        BookDocument.loggedIn = false;
        BookDocument.resourceStream = null;
        app.loginAndShow();
        loaded();
        assertTrue(BookDocument.loggedIn);
        assertTrue(page.getAllText().indexOf("alice") >= 0);
    }
}
