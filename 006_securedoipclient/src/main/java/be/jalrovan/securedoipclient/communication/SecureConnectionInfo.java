/*
 * Holds what a successful secure handshake yields: a session token, the gateway URL and port, and
 * a pair of AES/CBC/PKCS5Padding ciphers built from a Base64-encoded key. The constructor sets up
 * both ciphers once, each with an IV as long as the cipher's block size. After that, encryptData
 * and decryptData pass whole buffers through the shared doFinal helper. Setup failures and later
 * block-size or padding failures are all rethrown as CryptoException, so callers catch one
 * exception type.
 */
package be.jalrovan.securedoipclient.communication;

import be.jalrovan.javahelperclasses.Base64;
import be.jalrovan.securedoipclient.exceptions.CryptoException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SecureConnectionInfo {
    private String mToken;
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    private String mUrl;
    private int mPort;

    SecureConnectionInfo(String token, String key, String url, int port) throws CryptoException {
            mUrl = url;
            mPort = port;
            mToken = token;

            // The length of the decoded key picks the AES variant, either 16, 24 or 32 bytes; any
            // other length fails at init and is rethrown as "Invalid Key".
            SecretKeySpec SecretKey = new SecretKeySpec(Base64.decode(key), "AES");
            try {
                encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] encryptIv = new byte[encryptCipher.getBlockSize()];
                encryptCipher.init(Cipher.ENCRYPT_MODE, SecretKey, new IvParameterSpec(encryptIv));

                decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] decryptIv = new byte[decryptCipher.getBlockSize()];
                decryptCipher.init(Cipher.DECRYPT_MODE, SecretKey, new IvParameterSpec(decryptIv));
            } catch (NoSuchAlgorithmException e) {
                throw new CryptoException("Algorithm not supported", e);
            } catch (NoSuchPaddingException e) {
                throw new CryptoException("Padding scheme not supported", e);
            } catch (InvalidKeyException e) {
                throw new CryptoException("Invalid Key", e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new CryptoException("Invalid Argument", e);
            }
    }

    String getToken() {
        return mToken;
    }

    byte[] decryptData(byte[] data) throws CryptoException {
        return doFinal(decryptCipher, data);
    }

    byte[] encryptData(byte[] data) throws CryptoException {
        return doFinal(encryptCipher, data);
    }

    /**
     * Null input returns null instead of throwing, so an absent payload can be passed straight
     * through. Cipher.doFinal resets the cipher to its initialised state after each call, so each
     * buffer is handled as a separate message and both ciphers can be reused without calling init
     * again. Decrypting a buffer whose length is not a multiple of 16 fails with
     * IllegalBlockSizeException. A wrong key or damaged data usually fails with
     * BadPaddingException.
     */
    private byte[] doFinal(Cipher cipher, byte[] data) throws CryptoException {
        if (data == null) {
            return null;
        }

        try {
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException("Illegal BlockSize", e);
        } catch (BadPaddingException e) {
            throw new CryptoException("Padding error", e);
        }
    }

    String getUrl() {
        return mUrl;
    }

    int getPort() {
        return mPort;
    }
}
