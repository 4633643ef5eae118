// Stand-in for Facebook Conceal's com.facebook.crypto.Crypto: a small working replacement on
// javax.crypto. Each stream is AES-GCM with the key chain's key and a random IV written at its
// head; the entity's name is the associated data, so reading with another entity (or altered
// data) fails with an IOException on read or close.
package com.facebook.crypto;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final SharedPrefsBackedKeyChain keyChain;
    private final SecureRandom random = new SecureRandom();

    public Crypto(SharedPrefsBackedKeyChain keyChain, SystemNativeCryptoLibrary nativeCryptoLibrary) {
        this.keyChain = keyChain;
    }

    /**
     * Writes the IV to cipherStream at once; the data is encrypted as it is written and the
     * authentication tag is written on close.
     */
    public OutputStream getCipherOutputStream(OutputStream cipherStream, Entity entity) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, iv, entity);
        cipherStream.write(iv);
        return new CipherOutputStream(cipherStream, cipher);
    }

    /**
     * Reads the IV from cipherStream at once; the returned stream gives the plain data once the
     * authentication tag checks out.
     */
    public InputStream getCipherInputStream(InputStream cipherStream, Entity entity) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        new DataInputStream(cipherStream).readFully(iv);
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, iv, entity);
        return new CipherInputStream(cipherStream, cipher);
    }

    private Cipher createCipher(int mode, byte[] iv, Entity entity) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"),
                    new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            cipher.updateAAD(entity.name.getBytes(StandardCharsets.UTF_8));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
