import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The login page (typed in, saved, auto-login), 设置→个人, RSS订阅, 网络硬盘 and
 * signup/retrieve password, against the stand-in gateway.
 */
public class AccountJobTest {

    @Test
    public void signsInShowsAccountPagesAndSignsInAgainAtStart() throws Exception {
        BrowserCanvas page = EmulatorSupport.startHome();
        MainMenu app = page.app;
        // 设置→系统: 保存登录密码 and 自动登录 on
        DownloadStore.savePassword = true;
        // Both flags are set before login so the credentials are saved and used at the next start.
        DownloadStore.autoLogin = true;

        app.handleUrlCommand("ext:login");
        EmulatorSupport.type("alice");
        // KEY_NUM8 steps down to the next field or button, and KEY_NUM5 presses the focused one.
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.type("secret");
        EmulatorSupport.key(Canvas.KEY_NUM8);
        EmulatorSupport.key(Canvas.KEY_NUM5);
        EmulatorSupport.loaded(page);
        assertTrue(BookDocument.loggedIn);
        assertTrue(page.pageState.isHomePage());
        assertTrue(page.getAllText().indexOf("alice") >= 0);
        // Both values come back from the record store, not from the form.
        assertEquals("alice", DownloadStore.loadCredentials()[0]);
        assertEquals("secret", DownloadStore.loadCredentials()[1]);

        app.handleMenuItem(app.personalItem, page);
        EmulatorSupport.loaded(page);
        // The page text is passed as the message so a failure shows what the page held.
        assertTrue(page.getAllText(), page.getAllText().indexOf("用户: alice") >= 0);
        app.handleMenuItem(app.rssItem, page);
        EmulatorSupport.loaded(page);
        assertEquals("RSS订阅", page.pageState.title);
        app.handleMenuItem(app.netDiskItem, page);
        EmulatorSupport.loaded(page);
        assertEquals("网络硬盘", page.pageState.title);
        app.handleUrlCommand("ext:signup_subs");
        EmulatorSupport.loaded(page);
        assertEquals("注册", page.pageState.title);
        app.handleUrlCommand("ext:retrieve_password");
        EmulatorSupport.loaded(page);
        assertEquals("找回密码", page.pageState.title);

        // the next start: the start page signs in with the saved name and password
        BookDocument.loggedIn = false;
        // Both are cleared so loginAndShow runs as on a fresh start, without an earlier session.
        BookDocument.resourceStream = null;
        // Login this time must come from the stored credentials alone, because nothing is typed.
        app.loginAndShow();
        EmulatorSupport.loaded(page);
        assertTrue(BookDocument.loggedIn);
        assertTrue(page.getAllText().indexOf("alice") >= 0);
    }
}
