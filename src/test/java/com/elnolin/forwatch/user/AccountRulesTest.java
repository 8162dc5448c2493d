/*
 * Checks two rules the account code depends on: the password leaves the app as an MD5 digest, and
 * a login's account is what the next start reads back. Each test gets a fresh backend from
 * AppHost.start() in setUp.
 */
package com.elnolin.forwatch.user;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.utils.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.Backend;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the account jobs rest on: the password the app sends, the account a start reads. */
@RunWith(AppTestRunner.class)
public class AccountRulesTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = AppHost.start();
    }

    @Test
    public void thePasswordGoesOutAsTheLowerCaseMd5HexOfItsUtf8Bytes() throws Exception {
        // The empty input is included so the digest of zero bytes is pinned as well.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.digest(""));
        assertEquals("e99a18c428cb38d5f260853678922e03", MD5.digest("abc123"));
        // leading zero bytes keep their two digits
        assertEquals("00bebab9f9316b689657d0d00c0d546c", MD5.digest("pass354"));
    }

    @Test
    public void theNextStartReadsTheAccountTheLoginStored() throws Exception {
        String mobile = backend.newMobile();
        // The account is stored with AppHost.md5 of the password, the form the app sends, so the
        // login below with the plain text matches it.
        State.Account account = backend.addAccount(mobile, AppHost.md5("secret1"), "妈妈");
        String head = backend.state.setHead(account, new byte[] {1, 2, 3});
        AppHost.login(mobile, "secret1");

        // Restarting before the checks makes every UserManager value below come from what the new
        // start read, not from the login just made.
        AppHost.restart();
        UserManager user = UserManager.instance();
        assertTrue(user.hasLogined());
        assertEquals(mobile, user.getMobile());
        assertEquals(AppHost.md5("secret1"), user.getPassword());
        // The id is checked both in its string form and as the int.
        assertEquals(String.valueOf(account.userid), user.getUserid());
        assertEquals(account.userid, user.getIntUserid());
        assertEquals("妈妈", user.getNickname());
        assertEquals(head, user.getHeadUrl());
        assertEquals(account.token(), user.getToken());
    }
}
