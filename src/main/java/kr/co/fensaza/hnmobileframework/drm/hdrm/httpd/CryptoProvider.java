/*
 * Registers a SHA1PRNG SecureRandom engine under the provider name "Crypto". The engine keeps a
 * 20-byte state and hands out SHA-1 blocks derived from it. It holds the unused tail of the last
 * block for the next call, so after one setSeed a series of nextBytes calls gives the same byte
 * stream however the requests are sized.
 */
package kr.co.fensaza.hnmobileframework.drm.hdrm.httpd;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * SDK 24 이상에서 사라진 "Crypto" provider 의 SHA1PRNG 대신 쓰는 provider.
 * HdrmManager.getRawKey 는 같은 seed 로 암호화와 복호화의 키를 따로 만들므로,
 * setSeed 를 먼저 부르면 nextBytes 가 언제나 같은 값을 내야 한다.
 */
public final class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", 1.0, "HARMONY (SHA1 digest; SecureRandom; SHA1withDSA signature)");
        // The provider creates the engine by this class name through reflection, which needs
        // SHA1PRNG to be public and static with a public no-argument constructor.
        put("SecureRandom.SHA1PRNG", SHA1PRNG.class.getName());
        put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
    }

    /**
     * SHA-1 해시 체인 난수: state = SHA1(seed), 블럭마다 output = SHA1(state), state += output + 1.
     * seed 가 없으면 시스템 난수로 seed 한다.
     */
    public static final class SHA1PRNG extends SecureRandomSpi {
        private static final int DIGEST_SIZE = 20;

        private final MessageDigest digest;
        private byte[] state;
        private byte[] remainder;
        private int remCount;

        public SHA1PRNG() throws NoSuchAlgorithmException {
            digest = MessageDigest.getInstance("SHA-1");
        }

        @Override
        protected synchronized void engineSetSeed(byte[] seed) {
            // Reseeding mixes in the old state, state = SHA1(oldState || seed), so only a setSeed
            // on a fresh engine depends on the seed alone.
            if (state != null) {
                digest.update(state);
            }
            state = digest.digest(seed);
            remCount = 0;
        }

        @Override
        protected synchronized void engineNextBytes(byte[] bytes) {
            if (state == null) {
                // An engine used before any setSeed seeds itself with 20 system bytes, so that
                // stream cannot be reproduced.
                engineSetSeed(new SecureRandom().generateSeed(DIGEST_SIZE));
            }
            int index = 0;
            // Example: after a 5-byte call remCount is 5; a following 8-byte call copies
            // remainder[5..12] and leaves remCount at 13.
            if (remCount > 0) {
                int todo = Math.min(bytes.length, DIGEST_SIZE - remCount);
                System.arraycopy(remainder, remCount, bytes, 0, todo);
                remCount += todo;
                index += todo;
            }
            while (index < bytes.length) {
                digest.update(state);
                byte[] output = digest.digest();
                updateState(output);
                int todo = Math.min(bytes.length - index, DIGEST_SIZE);
                System.arraycopy(output, 0, bytes, index, todo);
                index += todo;
                remainder = output;
                remCount = todo;
            }
            // A used-up block (remCount 20) becomes 0, so the next call starts a new block.
            remCount %= DIGEST_SIZE;
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return new SecureRandom().generateSeed(numBytes);
        }

        /**
         * Adds output + 1 to the state as little-endian 160-bit numbers and drops the final carry;
         * if the sum leaves the state unchanged, byte 0 is bumped so the state still moves.
         */
        private void updateState(byte[] output) {
            int carry = 1;
            boolean changed = false;
            for (int i = 0; i < state.length; i++) {
                int v = (state[i] & 0xff) + (output[i] & 0xff) + carry;
                byte b = (byte) v;
                changed |= state[i] != b;
                state[i] = b;
                carry = v >> 8;
            }
            if (!changed) {
                state[0]++;
            }
        }
    }
}
