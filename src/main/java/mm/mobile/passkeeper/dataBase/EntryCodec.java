/*
 * Turns password entries into database rows and query cursors, and provides the AES/CBC encryption
 * they are stored with. Keys come from a password and salt through PBKDF2: encryptEntry uses 10000
 * iterations, and every other path uses 1000. A row needs at least five primary and three
 * secondary fields, which padEntryFields guarantees. So callers pad an entry, encrypt it in place
 * with encryptForStorage or encryptEntry, then convert it with toContentValues. Encrypted pieces
 * travel as NO_WRAP Base64 joined by ']', a character the Base64 alphabet never produces, so
 * splitting on it is unambiguous.
 */
package mm.mobile.passkeeper.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import mm.mobile.passkeeper.dataBase.EntryStore.PasswordEntry;

public class EntryCodec {
    /**
     * One SecureRandom feeds every salt and IV made here.
     */
    private static SecureRandom random = new SecureRandom();
    public static boolean weakPassword = false;

    /**
     * Requires at least five primary and three secondary fields; only the first five and three are
     * written, and any beyond that are dropped. With isBackup, the timestamp column gets the
     * current time instead of entry.modified. A null type is stored as a password entry.
     */
    static ContentValues toContentValues(EntryStore.PasswordEntry entry, boolean isBackup) {
        ContentValues values = new ContentValues();
        values.put("_YUIlJRwlqA23tMy6", entry.name);
        values.put("_MYYi2GGIPHSL36Jz", isBackup ? System.currentTimeMillis() : entry.modified);
        values.put("_LvduWPBedpIVaM56", System.currentTimeMillis());
        values.put("_8bBwahbDQ0FrPn24", entry.favorite);


        values.put("_jxcNlBFNLxzUQKAN", entry.primaryFields.get(0).value);
        values.put("_8nQxGYjXuecLgyr8", entry.primaryFields.get(1).value);
        values.put("_7GzzsqYb5zWqWSF2", entry.primaryFields.get(2).value);
        values.put("_O5QTPcv8hgStEA7k", entry.primaryFields.get(3).value);
        values.put("_u2VSjflOyM3kU076", entry.primaryFields.get(4).value);

        values.put("_8s071ekMO3FnpzrJ", entry.primaryFields.get(0).key);
        values.put("_Ivn9Yr8LR5D9FbGU", entry.primaryFields.get(1).key);
        values.put("_uSIi9VXS1m3jvSZf", entry.primaryFields.get(2).key);
        values.put("_iVy81yBjaL2PBu8Y", entry.primaryFields.get(3).key);
        values.put("_kaUw3b7JThYIyLxP", entry.primaryFields.get(4).key);

        values.put("_cPIY7pojeevgSdif", entry.secondaryFields.get(0).value);
        values.put("_lihyVYvVnjrp5uhU", entry.secondaryFields.get(1).value);
        values.put("_mhmoCwoocAHGFGvq", entry.secondaryFields.get(2).value);

        values.put("_2jb0OX9Wfa7nqSNJ", entry.secondaryFields.get(0).key);
        values.put("_yujF9HbAV573Sfde", entry.secondaryFields.get(1).key);
        values.put("_rbKLUh7RGHa9IDL1", entry.secondaryFields.get(2).key);

        values.put("_xtmyIgcBrtPvhg0j", entry.extra);


        values.put("_yGVWapyMqn8IIxdF",
                entry.type == null || entry.type == EntryType.ENTRY_TYPE_PASSWORD ?
                        "ENTRY_TYPE_PASS" : "ENTRY_TYPE_NOTE");
        values.put("_NNDqWHzCvstUxGdb", entry.groupId);
        values.put("_W2Rc40qB7vIQc9GD", "empty_03");


        return values;
    }

    /**
     * Selects _id and the named columns, ordered ascending or descending by the column that
     * toContentValues fills from entry.name. The caller owns the returned cursor and must close
     * it.
     */
    static Cursor queryEntries(SQLiteDatabase database, boolean ascending) {
        return database.query(
                "myPasswordsTable",
                new String[]{
                        "_id",
                        "_YUIlJRwlqA23tMy6",
                        "_MYYi2GGIPHSL36Jz",
                        "_LvduWPBedpIVaM56",
                        "_8bBwahbDQ0FrPn24",
                        "_jxcNlBFNLxzUQKAN",
                        "_8nQxGYjXuecLgyr8",
                        "_7GzzsqYb5zWqWSF2",
                        "_O5QTPcv8hgStEA7k",
                        "_u2VSjflOyM3kU076",

                        "_8s071ekMO3FnpzrJ",
                        "_Ivn9Yr8LR5D9FbGU",
                        "_uSIi9VXS1m3jvSZf",
                        "_iVy81yBjaL2PBu8Y",
                        "_kaUw3b7JThYIyLxP",

                        "_cPIY7pojeevgSdif",
                        "_lihyVYvVnjrp5uhU",
                        "_mhmoCwoocAHGFGvq",

                        "_2jb0OX9Wfa7nqSNJ",
                        "_yujF9HbAV573Sfde",
                        "_rbKLUh7RGHa9IDL1",

                        "_xtmyIgcBrtPvhg0j",
                        "_puiZ9zFeoSxve6N3",
                        "_yGVWapyMqn8IIxdF",
                        "_NNDqWHzCvstUxGdb",
                        "_W2Rc40qB7vIQc9GD"
                },
                null, null, null, null,
                ascending ? "_YUIlJRwlqA23tMy6" + " ASC"
                        : "_YUIlJRwlqA23tMy6" + " DESC",
                null);
    }

    /*
     * Encrypt a given string with the password
     */
    public static String encrypt(final String message, final String password) {
        // The output is salt]iv]ciphertext, each part in Base64. decrypt expects the same
        // three-part order and the same 1000-iteration key.
        Cipher cipher;
        byte[] salt = newSalt();
        final SecretKey key = EntryCodec.deriveKey(password,
                salt);
        byte[] cipherBytes = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is one cipher block long, 16 bytes for AES, and is drawn fresh on each call.
            byte[] iv = randomBytes(cipher.getBlockSize());
            cipher.init(Cipher.ENCRYPT_MODE, key,
                    new IvParameterSpec(iv));
            cipherBytes = cipher.doFinal(message.getBytes("UTF-8"));
            if (salt != null)
                return String.format("%s%s%s%s%s", encodeBase64(salt), "]", encodeBase64(iv),
                        "]", encodeBase64(cipherBytes));
            else
                return String.format("%s%s%s", encodeBase64(iv), "]",
                        encodeBase64(cipherBytes));
        } catch (GeneralSecurityException e) {
            // Cipher failures and a missing UTF-8 charset both surface as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * NO_WRAP keeps the output on one line, with no newline that could disturb joining and
     * splitting on ']'.
     */
    static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Unlike decrypt, this prints failures and returns null, so callers must check for null.
     */
    static String decryptBytes(final byte[] cipherText, final SecretKey key,
                        final byte[] iv) {
        String plainText = null;
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new IvParameterSpec(iv));
            plainText = new String(cipher.doFinal(cipherText), "UTF-8");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return plainText;
    }

    /**
     * Shorthand for the 1000-iteration path, which encrypt and decrypt share.
     */
    static SecretKey deriveKey(final String password, final byte[] salt) {
        return deriveKeyPbkdf2(salt, password, false);
    }

    // Derives a 256bit secret key
    static SecretKey deriveKeyPbkdf2(byte[] salt, final String password,
                              boolean forBackup) {
        try {
            // The backup path uses ten times the iterations; a key made with one count cannot
            // decrypt data made with the other.
            int iterations = forBackup ? 10000 : 1000;
            // 256 is the key length in bits, giving a 32-byte AES key.
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
                    iterations, 256);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance("PBKDF2WithHmacSHA1");
            byte[] keyBytes = secretKeyFactory.generateSecret(keySpec)
                    .getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new entry with fresh field objects, so later in-place encryption leaves the
     * original untouched. Null or empty keys and values become the ---empty--- placeholder. The
     * primary list may hold null elements; the secondary list may not. Lists are padded to at
     * least five primary and three secondary fields: an entry with two primary fields gets those
     * two plus three placeholder pairs. The result has no context and no type, which callers set
     * themselves.
     */
    static PasswordEntry padEntryFields(PasswordEntry entry) {
        String name = entry.name;
        List<PasswordEntry.EntryField> primaryFields = new ArrayList<>();
        List<PasswordEntry.EntryField> secondaryFields = new ArrayList<>();

        int size = entry.primaryFields.size();
        int diff = 0;
        for (int i = 0; i < size; i++) {
            String value = (entry.primaryFields.get(i) == null ||
                    entry.primaryFields.get(i).value == null ||
                    entry.primaryFields.get(i).value.isEmpty()) ? "---empty---" :
                    entry.primaryFields.get(i).value;

            String key = (entry.primaryFields.get(i) == null ||
                    entry.primaryFields.get(i).key == null ||
                    entry.primaryFields.get(i).key.isEmpty()) ?
                    "---empty---" :
                    entry.primaryFields.get(i).key;

            primaryFields.add(new PasswordEntry.EntryField(key, value));
            diff++;
        }

        // diff now holds the shortfall. A list longer than five makes it negative, so no padding
        // is added.
        if ((diff = 5 - diff) > 0) {
            for (int i = 0; i < diff; i++) {
                primaryFields.add(new PasswordEntry.EntryField("---empty---", "---empty---"));
            }
        }

        size = entry.secondaryFields.size();
        diff = 0;
        for (int i = 0; i < size; i++) {
            String value = (entry.secondaryFields.get(i).value == null ||
                    entry.secondaryFields.get(i).value.isEmpty()) ? "---empty---" :
                    entry.secondaryFields.get(i).value;

            String key = (entry.secondaryFields.get(i).key == null ||
                    entry.secondaryFields.get(i).key.isEmpty()) ?
                    "---empty---" :
                    entry.secondaryFields.get(i).key;

            secondaryFields.add(new PasswordEntry.EntryField(key, value));
            diff++;
        }

        if ((diff = 3 - diff) > 0) {
            for (int i = 0; i < diff; i++) {
                secondaryFields.add(new PasswordEntry.EntryField("---empty---", "---empty---"));
            }
        }

        // The extra text gets the same placeholder, so the encryption methods can call getBytes on
        // it without hitting null.
        String extraField = (entry.extra == null ||
                entry.extra.isEmpty()) ? "---empty---" : entry.extra;

        boolean favorite = entry.favorite;
        long modified = entry.modified;
        long groupId = entry.groupId;
        return new PasswordEntry(null, name, favorite, primaryFields, secondaryFields, extraField,
                groupId, modified);
    }

    /**
     * Encrypts the entry in place with a fresh salt and IV and the 10000-iteration key, and
     * returns the same object. The name becomes ciphertext]salt]iv, a different order from
     * encrypt. Every field key, field value and the extra hold bare Base64 ciphertext, so
     * decrypting them needs the salt and IV carried in the name. Field keys, values and extra must
     * be non-null.
     */
    public static PasswordEntry encryptEntry(PasswordEntry entry, char[] password) {
        Cipher cipher = null;

        // header[0] is the salt and header[1] the IV, both fresh for this call.
        String[] header = newCipherHeader().split("]");
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] salt = decodeBase64(header[0]);
            final SecretKey key = EntryCodec.deriveKeyPbkdf2(salt, String.valueOf(password), true);
            byte[] iv = decodeBase64(header[1]);
            cipher.init(Cipher.ENCRYPT_MODE, key,
                    new IvParameterSpec(iv));

            if (salt != null)
                entry.name =
                        encodeBase64(cipher.doFinal(entry.name.getBytes("UTF-8")))
                                + "]" + encodeBase64(salt) + "]" + encodeBase64(iv);
            else {
                Log.d("ERROR", "NO SALT!");
                return null;
            }

            // set key fields
            if (entry.primaryFields != null && !entry.primaryFields.isEmpty()) {
                for (int i = 0; i < entry.primaryFields.size(); i++) {
                    // After doFinal the cipher returns to its initialized state, so the same key
                    // and IV encrypt each field in turn.
                    byte[] bytes = cipher.doFinal(entry.primaryFields.get(i).value.getBytes("UTF-8"));
                    entry.primaryFields.get(i).value = encodeBase64(bytes);
                    bytes = cipher.doFinal(entry.primaryFields.get(i).key.getBytes("UTF-8"));
                    entry.primaryFields.get(i).key = encodeBase64(bytes);
                }
            }

            if (entry.secondaryFields != null && !entry.secondaryFields.isEmpty()) {
                for (int i = 0; i < entry.secondaryFields.size(); i++) {
                    byte[] bytes = cipher.doFinal(entry.secondaryFields.get(i).value.getBytes("UTF-8"));
                    entry.secondaryFields.get(i).value = encodeBase64(bytes);
                    bytes = cipher.doFinal(entry.secondaryFields.get(i).key.getBytes("UTF-8"));
                    entry.secondaryFields.get(i).key = encodeBase64(bytes);
                }
            }

            // set extra field
            entry.extra = encodeBase64(cipher.doFinal(entry.extra.getBytes("UTF-8")));

            return entry;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Eight random bytes, used as the PBKDF2 salt.
     */
    static byte[] newSalt() {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        return bytes;
    }

    static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Expects NO_WRAP Base64 as produced by encodeBase64; malformed input makes Base64.decode
     * throw IllegalArgumentException.
     */
    static byte[] decodeBase64(final String string) {
        return Base64.decode(string, Base64.NO_WRAP);
    }

    /**
     * Returns salt]iv in Base64, with an 8-byte salt and a one-block IV; encryptEntry splits it
     * back into bytes.
     */
    public static String newCipherHeader() {
        Cipher cipher = null;
        byte[] salt = newSalt();
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        // The AES/CBC cipher is used here only to size the IV by its block length.
        byte[] iv = randomBytes(cipher.getBlockSize());
        return encodeBase64(salt) + "]" + encodeBase64(iv);
    }

    /**
     * Expects exactly three ']'-separated parts, salt, IV and ciphertext, as encrypt writes them.
     * Any other count throws IllegalArgumentException, and cipher failures throw RuntimeException.
     */
    public static String decrypt(final String cipherText, final String password) {
        String[] fields = cipherText.split("]");
        if (fields.length != 3) {
            throw new IllegalArgumentException(
                    "Invalid encypted text format");
        }
        byte[] salt = decodeBase64(fields[0]);
        byte[] iv = decodeBase64(fields[1]);
        byte[] cipherBytes = decodeBase64(fields[2]);
        final SecretKey key = deriveKeyPbkdf2(salt, password, false);
        String plaintext = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(
                    iv));
            plaintext = new String(cipher.doFinal(cipherBytes), "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return plaintext;
    }

    /**
     * Encrypts the entry's fields and extra in place with the salt and IV stored in shared
     * preferences, so every entry encrypted here with a given password shares one key and IV. The
     * name is left as plaintext. entry.context must be set, because the preferences are read
     * through it.
     */
    static PasswordEntry encryptForStorage(PasswordEntry entry, char[] password) {
        Cipher cipher = null;

        SharedPreferences pref = entry.context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        // The stored string is split into the salt at index 0 and the IV at index 1.
        String[] saltAndIv = pref.getString("`b$TW?AN?xC4E.Pq", "null").split("]");
        final SecretKey key;
        byte[] salt = decodeBase64(saltAndIv[0]);
        // Uses the 1000-iteration key, matching deriveKey rather than the backup path.
        key = deriveKeyPbkdf2(salt, new String(password), false);

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = decodeBase64(saltAndIv[1]);
            cipher.init(Cipher.ENCRYPT_MODE, key,
                    new IvParameterSpec(iv));

            if (salt == null) {
                Log.d("ERROR", "NO SALT!");
                return null;
            }

            // set key fields
            if (entry.primaryFields != null && !entry.primaryFields.isEmpty()) {
                for (int i = 0; i < entry.primaryFields.size(); i++) {
                    byte[] bytes = cipher.doFinal(entry.primaryFields.get(i).value.getBytes("UTF-8"));
                    entry.primaryFields.get(i).value = encodeBase64(bytes);
                    bytes = cipher.doFinal(entry.primaryFields.get(i).key.getBytes("UTF-8"));
                    entry.primaryFields.get(i).key = encodeBase64(bytes);
                }
            }

            if (entry.secondaryFields != null && !entry.secondaryFields.isEmpty()) {
                for (int i = 0; i < entry.secondaryFields.size(); i++) {
                    byte[] bytes = cipher.doFinal(entry.secondaryFields.get(i).value.getBytes("UTF-8"));
                    entry.secondaryFields.get(i).value = encodeBase64(bytes);
                    bytes = cipher.doFinal(entry.secondaryFields.get(i).key.getBytes("UTF-8"));
                    entry.secondaryFields.get(i).key = encodeBase64(bytes);
                }
            }

            // set extra field
            entry.extra = encodeBase64(cipher.doFinal(entry.extra.getBytes("UTF-8")));

            return entry;

        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

}
