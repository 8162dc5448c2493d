/*
 * Checks the three page rows of the account tab: help opens a web view with JavaScript on and a
 * fixed help address, feedback refuses empty text and then lists the sent reply that the feedback
 * agent also keeps, and about prints the app name with version name and code. Each test gets a
 * fresh Backend from AppHost.start, creates and logs in an account through login(), taps a row
 * with AccountTab.tap and takes the activity that tap starts from AppHost.next.
 */
package com.elnolin.forwatch.account;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.AboutActivity;
import com.elnolin.forwatch.activity.FeedbackActivity;
import com.elnolin.forwatch.activity.HelpActivity;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Reply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account tab's help, feedback and about pages. */
@RunWith(AppTestRunner.class)
public class HelpFeedbackAboutTest {

    private Backend backend;

    @Before
    public void setUp() {
        // Runs before each test; login() needs this Backend to create its account.
        backend = AppHost.start();
    }

    @Test
    public void helpShowsTheHelpPagesWithJavaScript() throws Exception {
        // The account tab only exists on the main screen, so login() has to come before the tap.
        AccountTab.tap(login(), "帮助说明");
        Activity help = AppHost.next();
        assertTrue(help instanceof HelpActivity);

        WebView page = (WebView) help.findViewById(R.id.help);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals("http://docs.example:9060/smart/help/1.0/help-menu.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void feedbackIsSentAndShownAsSent() throws Exception {
        AccountTab.tap(login(), "用户反馈");
        Activity feedback = AppHost.next();
        assertTrue(feedback instanceof FeedbackActivity);

        // A send with an empty field must only raise the toast checked next.
        AppHost.click(feedback, R.id.fb_send_btn);
        assertEquals("反馈内容不能为空！", AppHost.toast());

        AppHost.type(feedback, R.id.fb_send_content, "定位有时不准");
        AppHost.click(feedback, R.id.fb_send_btn);
        ListView replies = (ListView) feedback.findViewById(R.id.fb_reply_list);
        // Without a layout pass the list has no child views, so the row count would read zero.
        AppHost.layout(replies.getRootView());
        // One child means the list shows just the reply sent above.
        assertEquals(1, replies.getChildCount());
        View row = replies.getChildAt(0);
        assertTrue(AppHost.texts(row), AppHost.texts(row).endsWith("定位有时不准\n"));
        // A hidden progress bar marks the reply as sent rather than pending.
        assertEquals("sent: no progress", View.GONE, row.findViewById(R.id.fb_reply_progressBar).getVisibility());
        // The input field is emptied after a successful send.
        assertEquals("", AppHost.texts(feedback.findViewById(R.id.fb_send_content)));

        // the feedback service keeps what it was given
        List<Reply> kept = new FeedbackAgent(RuntimeEnvironment.getApplication()).getDefaultConversation().getReplyList();
        // The newest reply in the default conversation, at index size - 1, is the one just typed.
        assertEquals("定位有时不准", kept.get(kept.size() - 1).content);
        assertEquals(Reply.STATUS_SENT, kept.get(kept.size() - 1).status);
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() throws Exception {
        AccountTab.tap(login(), "关于我们");
        Activity about = AppHost.next();
        assertTrue(about instanceof AboutActivity);

        PackageInfo pkg = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);
        String texts = AppHost.texts(about.findViewById(android.R.id.content));
        // The expected block is the app name, a version label line, then "versionName
        // (versionCode)"; a versionName of 1.2 with code 12 reads "1.2 (12)".
        assertTrue(texts, texts.contains(about.getString(R.string.app_name) + "\n版本：\n"
                + pkg.versionName + " (" + pkg.versionCode + ")\n"));
    }

    private Activity login() throws Exception {
        String mobile = backend.newMobile();
        // The Backend gets the AppHost.md5 form of the password, while AppHost.login is given the
        // plain one.
        backend.addAccount(mobile, AppHost.md5("pages1"), "Mum");
        return AppHost.login(mobile, "pages1");
    }
}
