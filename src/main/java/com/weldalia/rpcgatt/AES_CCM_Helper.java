/*
 * AES-CCM decryption of BTHome v2 encrypted service data: ciphertext, then a 4-byte counter (which
 * the caller has already put into the nonce), then a 4-byte MIC.
 */
package com.weldalia.rpcgatt;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class AES_CCM_Helper {

    private static final int COUNTER_LENGTH = 4;
    private static final int MIC_LENGTH = 4;

    /**
     * @param nonce  13-byte nonce (MAC, UUID and device info byte, counter)
     * @param key    16-byte AES key
     * @param offset index in data where the ciphertext starts
     * @param data   ciphertext, 4-byte counter, 4-byte MIC
     * @return the plaintext (as long as the ciphertext), or null when the MIC does not match
     */
    public static byte[] decode(byte[] nonce, byte[] key, int offset, byte[] data) {
        int cipherLength = data.length - offset - COUNTER_LENGTH - MIC_LENGTH;

        // CCM takes the MIC right after the ciphertext, so the counter is left out
        byte[] input = new byte[cipherLength + MIC_LENGTH];
        System.arraycopy(data, offset, input, 0, cipherLength);
        System.arraycopy(data, data.length - MIC_LENGTH, input, cipherLength, MIC_LENGTH);

        CCMModeCipher cipher = CCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(false, new AEADParameters(new KeyParameter(key), MIC_LENGTH * 8, nonce));

        byte[] plain = new byte[cipher.getOutputSize(input.length)];
        try {
            int length = cipher.processBytes(input, 0, input.length, plain, 0);
            cipher.doFinal(plain, length);
        } catch (InvalidCipherTextException e) {
            return null;
        }
        return plain;
    }
}
