/*
 * Checks how AccountUtils stores a password and a message id for each account, against
 * Robolectric's account manager. It covers which password changes keep or drop a stored id, and
 * that accounts missing from the device, or of a type other than com.google, are left out. Before
 * each test three accounts are added; the third has type com.example. The last test only opens the
 * Gmail account screen and taps its first row.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.zennolor.psn.android.dect.LinktoCell.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AccountUtilsTest extends AppTestBase {
    private static final Account ANN = new Account("ann@example.com", "com.google");
    private static final Account BOB = new Account("bob@example.com", "com.google");
    private ShadowAccountManager accounts;

    @Before
    public void addAccounts() {
        // The shadow is kept so that the second test can add an account back after removing it
        // through the real manager.
        accounts = shadowOf(AccountManager.get(app));
        accounts.addAccount(ANN);
        accounts.addAccount(BOB);
        accounts.addAccount(new Account("carol@example.com", "com.example"));
    }

    /**
     * Builds a map from alternating name and password arguments, so it expects an even count of
     * arguments.
     */
    private static HashMap<String, String> passwords(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Starts from an empty map, so the result holds only what getGmailPasswords puts in.
     */
    private static HashMap<String, String> stored() {
        HashMap<String, String> result = new HashMap<>();
        AccountUtils.getGmailPasswords(result);
        return result;
    }

    @Test
    public void passwordsAndMessageIdsFollowTheirRules() {
        AccountUtils.setGmailPasswords(passwords(ANN.name, "a1", BOB.name, "b1"));
        AccountUtils.setGmailMessageId(ANN.name, "m-ann");
        AccountUtils.setGmailMessageId(BOB.name, "m-bob");
        AccountUtils.setGmailMessageId("carol@example.com", "m-carol");
        assertEquals(passwords(ANN.name, "a1", BOB.name, "b1"), stored());
        // The id set for the com.example account reads back as null, while ids set for the two
        // com.google accounts are kept.
        assertNull(AccountUtils.getGmailMessageId("carol@example.com"));

        // A changed password keeps the message id; an empty one clears both.
        AccountUtils.setGmailPasswords(passwords(ANN.name, "a2", BOB.name, ""));
        assertEquals(passwords(ANN.name, "a2"), stored());
        assertEquals("m-ann", AccountUtils.getGmailMessageId(ANN.name));
        assertNull(AccountUtils.getGmailMessageId(BOB.name));

        // A new password drops an id kept from before.
        AccountUtils.setGmailMessageId(BOB.name, "m-bob");
        // BOB's id was set again after its password was cleared; a fresh password for BOB drops
        // that id, while ANN's unchanged password keeps m-ann.
        AccountUtils.setGmailPasswords(passwords(ANN.name, "a2", BOB.name, "b2"));
        assertNull(AccountUtils.getGmailMessageId(BOB.name));
        assertEquals("m-ann", AccountUtils.getGmailMessageId(ANN.name));
    }

    @Test
    public void accountsGoneFromTheDeviceAreDropped() {
        AccountUtils.setGmailPasswords(passwords(ANN.name, "a1", BOB.name, "b1"));
        AccountUtils.setGmailMessageId(BOB.name, "m-bob");
        AccountManager.get(app).removeAccountExplicitly(BOB);

        // The map passed in is filtered in place. ANN's typed value wins over the stored a1, and
        // both the removed BOB and the unknown dan entry are dropped.
        HashMap<String, String> result = passwords(ANN.name, "typed", BOB.name, "b9", "dan@example.com", "d");
        AccountUtils.getGmailPasswords(result);
        assertEquals(passwords(ANN.name, "typed"), result);

        // After only ANN's password is stored and BOB is added back, neither BOB's old password
        // nor BOB's old id returns.
        AccountUtils.setGmailPasswords(passwords(ANN.name, "a1"));
        accounts.addAccount(BOB);
        assertFalse(stored().containsKey(BOB.name));
        assertNull(AccountUtils.getGmailMessageId(BOB.name));
    }

    @Test
    public void gmailAccountsScreenOpens() {
        GmailAccountSettings activity = Robolectric.buildActivity(GmailAccountSettings.class).setup().get();

        // The tap passes a null view and zero ids; the test asserts only that the activity does
        // not finish.
        activity.onItemClick(activity.getListView(), null, 0, 0);

        assertFalse(activity.isFinishing());
    }
}
