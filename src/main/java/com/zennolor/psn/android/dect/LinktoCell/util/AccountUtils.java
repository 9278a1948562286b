/*
 * Keeps a Gmail password and a latest message ID for each Google account on the device, in two
 * private SharedPreferences files keyed by account name. Every method except getGmailMessageId
 * fetches the current account list at call time. Password reads and password writes prune stored
 * entries whose name is no longer an account. Writers to the passwords file hold sPasswordLock and
 * writers to the message-ID file hold sLatestMessagesLock. setGmailPasswords takes both locks,
 * password lock first, so any code that needs both must take them in that order.
 */
package com.zennolor.psn.android.dect.LinktoCell.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zennolor.psn.android.dect.LinktoCell.Link2CellApp;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * アカウントに依存するマネージャー.
 * Gmailアカウントごとのパスワードと最新メッセージIDを管理する。
 */
public class AccountUtils {

    // 定数宣言
    private static final String TAG = "AccountUtils";
    /**
     * Both files use Account.name as the key, so the same key links a password to its latest
     * message ID.
     */
    private static final String FILE_NAME_PASSWORDS = "passwords";
    private static final String FILE_NAME_LATEST_MESSAGES = "latest_messages";
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    // 排他用ロック
    private static final Object sPasswordLock = new Object();
    /**
     * Guards the latest_messages file, while the lock above guards the passwords file.
     */
    private static final Object sLatestMessagesLock = new Object();

    private AccountUtils() {
    }

    /**
     * アカウント取得.
     *
     * @return アカウント
     */
    public static Account[] getAccounts() {
        Context context = Link2CellApp.getInstance();
        AccountManager accountManager = AccountManager.get(context);
        // Returns only accounts of the Google type; the array is empty, not null, when there are
        // none.
        return accountManager.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
    }

    /**
     * GmailパスワードPreference取得.
     *
     * @param result 取得パスワードのマップ
     */
    public static void getGmailPasswords(HashMap<String, String> result) {
        // Copies stored passwords into result without overwriting keys the caller already set,
        // deletes stored entries for accounts that no longer exist, then drops result keys that
        // are not current accounts. Example: accounts {a}, stored {a:p1, b:p2} and result {a:q,
        // c:r} leave stored {a:p1} and result {a:q}.
        synchronized (sPasswordLock) {
            Context context = Link2CellApp.getInstance();
            Account[] accounts = getAccounts();
            SharedPreferences preferences = context.getSharedPreferences(FILE_NAME_PASSWORDS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // The cast assumes every value in the file is a String, which holds while only
            // setGmailPasswords writes to it.
            Map<String, String> all = (Map<String, String>) preferences.getAll();
            for (Map.Entry<String, String> entry : all.entrySet()) {
                String key = entry.getKey();
                if (contains(accounts, key)) {
                    if (!result.containsKey(key)) {
                        result.put(key, entry.getValue());
                    }
                } else {
                    // Preferenceから削除する
                    editor.remove(key);
                }
            }
            // The removals are committed before the lock is released, so a later setGmailPasswords
            // sees the pruned file.
            editor.commit();
            // Keys are copied to an array first because removing from result while iterating its
            // keySet would throw ConcurrentModificationException.
            String[] resultKeys = new String[result.size()];
            resultKeys = result.keySet().toArray(resultKeys);
            for (String key : resultKeys) {
                if (!contains(accounts, key)) {
                    // 返却マップから削除する
                    result.remove(key);
                }
            }
        }
    }

    /**
     * アカウント存在チェック.
     *
     * @param accounts アカウント
     * @param name     アカウント名称
     * @return true　アカウントが存在する/false　アカウントが存在しない
     */
    private static boolean contains(Account[] accounts, String name) {
        // Linear scan by exact name; TextUtils.equals tolerates a null name, and an empty accounts
        // array always yields false.
        for (Account account : accounts) {
            if (TextUtils.equals(account.name, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * GmailパスワードPreference保存.
     *
     * @param values パスワード
     */
    public static void setGmailPasswords(HashMap<String, String> values) {
        // For each current account, a missing or empty value deletes both the password and its
        // message ID. A value for an account with no stored password is saved and its message ID
        // is cleared. Otherwise the password is overwritten only if it differs, and the message ID
        // is kept. Example: stored {a:p1}, values {a:p2, b:p3} and accounts {a,b,c} give a=p2 with
        // its ID kept, b=p3 with no ID, and c removed. Values for names that are not accounts are
        // ignored.
        Context context = Link2CellApp.getInstance();
        synchronized (sPasswordLock) {
            synchronized (sLatestMessagesLock) {
                SharedPreferences passwords = context.getSharedPreferences(FILE_NAME_PASSWORDS, Context.MODE_PRIVATE);
                SharedPreferences latestMessages = context.getSharedPreferences(FILE_NAME_LATEST_MESSAGES, Context.MODE_PRIVATE);
                SharedPreferences.Editor passwordEditor = passwords.edit();
                SharedPreferences.Editor latestMessagesEditor = latestMessages.edit();
                Account[] accounts = getAccounts();
                for (Account account : accounts) {
                    String key = account.name;
                    boolean hasPassword = !TextUtils.isEmpty(passwords.getString(key, null));
                    boolean hasValue = !TextUtils.isEmpty(values.get(key));
                    if (!hasValue) {
                        // Preferenceから削除する
                        passwordEditor.remove(key);
                        latestMessagesEditor.remove(key);
                    } else if(!hasPassword) {
                        passwordEditor.putString(key, values.get(key));
                        latestMessagesEditor.remove(key);
                    } else {
                        String value = values.get(key);
                        if (!TextUtils.equals(passwords.getString(key, null), value)) {
                            passwordEditor.putString(key, value);
                        }
                    }
                }
                // Both editors commit before pruning, so removeNonExistingAccounts reads the
                // updated files.
                passwordEditor.commit();
                latestMessagesEditor.commit();
                // 存在しないアカウントの情報をPreferenceから削除する
                removeNonExistingAccounts(passwords, accounts);
                removeNonExistingAccounts(latestMessages, accounts);
            }
        }
    }

    /**
     * Log.d出力.
     *
     * @param context コンテキスト
     * @param name    ShareedPreferenceのファイル名
     */
    private static void toLogcat(Context context, String name) {
        // Writes each entry of the named file to the debug log together with the runtime type of
        // its value.
        Map<String, ?> all = context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
        Log.d(TAG, "<" + name + ">");
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Log
                    .d(TAG, "    <" + entry.getValue().getClass().getSimpleName()
                            + " key=\"" + entry.getKey()
                            + "\" value=\"" + entry.getValue()
                            + "\">");
        }
        Log.d(TAG, "</" + name + ">");
    }

    /**
     * 不必要なPreferenceアカウント情報を削除.
     *
     * @param preferences SharedPreference
     * @param accounts    アカウント
     */
    private static void removeNonExistingAccounts(SharedPreferences preferences, Account[] accounts) {
        // Removals are staged in the editor, not in this key set, so the loop never modifies what
        // it iterates.
        Set<String> keys = preferences.getAll().keySet();
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            if (!contains(accounts, key)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /**
     * Gmail最新メッセージID取得.
     *
     * @param key アカウント
     * @return 最新メッセージID
     */
    public static String getGmailMessageId(String key) {
        Context context = Link2CellApp.getInstance();
        synchronized (sLatestMessagesLock) {
            // Returns null when no ID has been stored for the account.
            return context.getSharedPreferences(FILE_NAME_LATEST_MESSAGES, Context.MODE_PRIVATE).getString(key, null);
        }
    }

    /**
     * Gmail最新ID保存.
     *
     * @param key   アカウント
     * @param value 最新ID
     */
    public static void setGmailMessageId(String key, String value) {
        Context context = Link2CellApp.getInstance();
        Account[] accounts = getAccounts();
        // Names that are not current accounts are ignored without error; the account check runs
        // outside the lock.
        if (contains(accounts, key)) {
            synchronized (sLatestMessagesLock) {
                SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME_LATEST_MESSAGES, Context.MODE_PRIVATE).edit();
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

}
