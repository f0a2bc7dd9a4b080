/*
 * Holds the preference keys, lock-type codes and limits used across the app, plus helpers for the
 * usage-access check and for storing and checking the PIN or pattern. isUserStateEnabled needs the
 * Context passed to the constructor, while the password helpers are static and read the
 * PASSWORD_KEY preference. hashPassword builds a "length:salt:hash" string, which
 * getPasswordLength and isPassword split on ":". Both of them treat a value that doesn't split
 * into three parts as a secret stored as it stands.
 */
package com.dravoro.freeapplocker.Utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Constants {
    public static final String PREF_KEY = "selectedAppsName";
    public static final String DOCUMENTSUI = "com.android.documentsui";
    public static final String DOWNLOADS = "com.android.providers.downloads";
    public static final String DOWNLOADSUI = "com.android.providers.downloads.ui";

    public static final String LOCK_TYPE_KEY="lockType";
    public static final String PASSWORD_KEY="passwordKey";

    /**
     * Lock types are saved as strings under LOCK_TYPE_KEY and parsed back into these codes.
     */
    public static final int NUM_LOCK=1;
    public static final int PATTERN_LOCK=2;

    public static final int NUMLOCK_LIMIT_MIN=4;
    public static final int NUMLOCK_LIMIT_MAX=6;
    public static final int PATTERNLOCK_LIMIT_MIN=3;

    public static final int USAGE_STATE_REQUEST_CODE=1;
    public static final int OVERLAY_PERMISSION_REQUEST_CODE=2;
    public static final int SERVICE_CODE=7;

    public static final String TO_SET_PASSWORD="toSetPassword";
    public static final String TO_CHECK_PASSWORD="toCheckPassword";

    public static final String FROM_SETTING ="fromSetting";


    public static final int SERVICE_INTERVAL = 100;

    private Context context ;

    public Constants(Context context) {
        this.context = context;
    }

    /**
     * Always true before Lollipop. When the app-op mode is MODE_DEFAULT, the result falls back to
     * the PACKAGE_USAGE_STATS permission check; otherwise only MODE_ALLOWED counts as granted.
     */
    public boolean isUserStateEnabled() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            if (mode == AppOpsManager.MODE_DEFAULT) {
                granted = (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                        == PackageManager.PERMISSION_GRANTED);
            } else {
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            }
        }
        return granted;
    }

    /** What is saved for a PIN or pattern: its length, a random salt and its PBKDF2 hash, not the secret itself. */
    public static String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // Example: the PIN "1234" is saved as "4:" followed by the base64 salt, ":" and the base64
        // hash. Storing the length lets the lock screen know when to check without the secret
        // itself.
        return password.length() + ":" + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash(password, salt), Base64.NO_WRAP);
    }

    /** Length of the saved PIN or pattern; a value saved before hashing is the secret itself. */
    public static int getPasswordLength(SharedPreferences sharedPreferences) {
        String[] saved = sharedPreferences.getString(PASSWORD_KEY, "").split(":");
        // "4:salt:hash" gives 4, and a plain "1234" also gives 4. A missing preference splits into
        // a single empty string and gives 0.
        return saved.length == 3 ? Integer.parseInt(saved[0]) : saved[0].length();
    }

    /** Whether the given PIN or pattern is the saved one; a value saved before hashing is compared as it stands. */
    public static boolean isPassword(SharedPreferences sharedPreferences, String password) {
        String[] saved = sharedPreferences.getString(PASSWORD_KEY, "").split(":");
        if (saved.length != 3)
            return saved[0].equals(password);
        // The stored salt is decoded and used to recompute the hash, which is then compared byte
        // for byte with the decoded stored hash.
        return MessageDigest.isEqual(Base64.decode(saved[2], Base64.NO_WRAP), hash(password, Base64.decode(saved[1], Base64.NO_WRAP)));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            // PBKDF2 with 10000 iterations and a 256-bit key gives a 32-byte hash. Security errors
            // are wrapped in an unchecked exception, so callers need no try block.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
