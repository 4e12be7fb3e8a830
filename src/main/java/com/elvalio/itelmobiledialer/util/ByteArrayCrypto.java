package com.elvalio.itelmobiledialer.util;

/**
 * Digests of ByteArrays for the switch's binary packets.
 */
public final class ByteArrayCrypto {

    /** out gets the md5 hex of in (the nonce + user + password digest the switch checks). */
    public static void hash(ByteArray out, ByteArray in) {
        out.reset();
        out.append(NetworkUtil.getPasswordDigest(in.toString(), "", ""));
    }
}
