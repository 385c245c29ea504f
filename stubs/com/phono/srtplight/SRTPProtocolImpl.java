/*
 * Stand-in for the maker's srtplight library: SRTP (RFC 3711) with AES_CM_128_HMAC_SHA1_80,
 * keyed from the local (send) and remote (receive) properties, whose key-params are
 * inline:<base64 of the 16-byte master key and 14-byte master salt>.
 */
package com.phono.srtplight;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This stub's unprotect accepts any packet whose tag matches, including a repeat, whereas RFC 3711
 * has an SRTP receiver keep a replay list. The rollover counter is not tracked here: it arrives
 * inside idx from the caller, is appended to the authenticated data as idx >> 16, and goes whole
 * into the counter-mode IV.
 */
public class SRTPProtocolImpl extends RTPProtocolImpl {

    static final int TAG = 10;
    private final Keys out;
    private final Keys in;

    /**
     * Session keys of one direction, derived from a master key and salt (RFC 3711 4.3); label
     * 0 gives the SRTP keys, 3 the SRTCP ones.
     */
    static class Keys {

        private final Cipher aes;
        private final Mac mac;
        private final byte[] salt;

        Keys(Properties p, int label) {
            try {
                String kp = p.getProperty("key-params");
                // RFC 4568 lets inline key-params carry a lifetime and an MKI after '|'. This stub
                // keeps only the text before the first '|', so any lifetime or MKI is ignored and
                // packets never carry an MKI field.
                byte[] master = Base64.getDecoder().decode(kp.substring(kp.indexOf(':') + 1).split("\\|")[0]);
                Cipher prf = Cipher.getInstance("AES/ECB/NoPadding");
                prf.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(master, 0, 16, "AES"));
                byte[] msalt = Arrays.copyOfRange(master, 16, 30);
                aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive(prf, msalt, label, 16), "AES"));
                mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(derive(prf, msalt, label + 1, 20), "HmacSHA1"));
                salt = derive(prf, msalt, label + 2, 14);
            } catch (GeneralSecurityException | RuntimeException x) {
                throw new IllegalArgumentException("bad SRTP key-params " + x);
            }
        }

        static byte[] derive(Cipher prf, byte[] msalt, int label, int len) throws GeneralSecurityException {
            byte[] iv = Arrays.copyOf(msalt, 16);
            iv[7] ^= label;
            byte[] ret = new byte[len];
            xorKeystream(prf, iv, ret, 0, len);
            return ret;
        }

        static void xorKeystream(Cipher c, byte[] iv, byte[] d, int off, int len) throws GeneralSecurityException {
            for (int b = 0; b * 16 < len; b++) {
                iv[14] = (byte) (b >> 8);
                iv[15] = (byte) b;
                byte[] ks = c.doFinal(iv);
                for (int i = 0; i < 16 && b * 16 + i < len; i++) {
                    d[off + b * 16 + i] ^= ks[i];
                }
            }
        }

        /**
         * AES counter mode: IV = salt * 2^16 XOR ssrc * 2^64 XOR index * 2^16.
         */
        synchronized void crypt(byte[] d, int off, int len, long ssrc, long index) throws GeneralSecurityException {
            byte[] iv = Arrays.copyOf(salt, 16);
            for (int i = 0; i < 4; i++) {
                iv[4 + i] ^= (byte) (ssrc >> (24 - 8 * i));
            }
            for (int i = 0; i < 6; i++) {
                iv[8 + i] ^= (byte) (index >> (40 - 8 * i));
            }
            xorKeystream(aes, iv, d, off, len);
        }

        synchronized byte[] tag(byte[] d, int off, int len, byte[] tail) {
            mac.update(d, off, len);
            mac.update(tail);
            return Arrays.copyOf(mac.doFinal(), TAG);
        }

        boolean check(byte[] d, int off, int len, byte[] tail) {
            return MessageDigest.isEqual(tag(d, off, len, tail), Arrays.copyOfRange(d, off + len, off + len + TAG));
        }
    }

    public SRTPProtocolImpl(int id, DatagramSocket ds, InetSocketAddress far, int type, Properties local, Properties remote) {
        super(id, ds, far, type);
        out = new Keys(local, 0);
        in = new Keys(remote, 0);
    }

    static byte[] roc(long index) {
        byte[] r = new byte[4];
        put32(r, 0, index >> 16);
        return r;
    }

    @Override
    protected int unprotect(byte[] d, int off, int len, int hlen, long idx, int ssrcIn) throws IOException {
        int rlen = len - TAG;
        if (rlen < hlen || !in.check(d, off, rlen, roc(idx))) {
            throw new IOException("SRTP authentication failed");
        }
        try {
            in.crypt(d, off + hlen, rlen - hlen, ssrcIn & 0xffffffffL, idx);
        } catch (GeneralSecurityException x) {
            throw new IOException(x);
        }
        return rlen;
    }

    /**
     * Encrypts the payload in place, so it can be sent again as it is.
     */
    @Override
    protected byte[] protect(byte[] header, byte[] payload, long idx) throws IOException {
        try {
            out.crypt(payload, 0, payload.length, ssrc, idx);
        } catch (GeneralSecurityException x) {
            throw new IOException(x);
        }
        return sign(super.protect(header, payload, idx), idx);
    }

    private byte[] sign(byte[] p, long idx) {
        byte[] ret = Arrays.copyOf(p, p.length + TAG);
        System.arraycopy(out.tag(p, 0, p.length, roc(idx)), 0, ret, p.length, TAG);
        return ret;
    }

    /**
     * Sends a payload that sendPacket has already encrypted, again under its index.
     */
    public void reSendEncryptedPacket(byte[] payload, long stamp, long index, int type, boolean mark) throws IOException {
        sendToNetwork(sign(super.protect(mkHeader((char) index, stamp, type, mark), payload, index), index));
    }
}
