/*
 * Pairs the TV with a phone remote and encrypts their traffic. Each side makes a P-256 key pair,
 * exchanges its encoded public key and a nonce, and gets the ECDH secret from shared. sessionKey
 * turns that secret into a 32-byte key, and a Session for each role then seals and opens URL-safe
 * Base64 AES-GCM lines.
 */
package tv.bigtime.app

import android.util.Base64
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** TV-side phone-remote link: ECDH pairing and an AES-GCM session. */
object Link {
    const val HELLO = "BT2"
    private val rnd = SecureRandom()
    /**
     * Role numbers fill the first four bytes of every GCM IV, so the two directions never reuse an
     * IV under the same key.
     */
    const val PHONE = 0; const val TV = 1
    fun enc(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    fun dec(s: String) = Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    fun nonce() = ByteArray(16).also { rnd.nextBytes(it) }
    fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"), rnd)
    }.generateKeyPair()
    fun shared(mine: KeyPair, theirs: ByteArray): ByteArray {
        val other = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(theirs))
        return KeyAgreement.getInstance("ECDH").apply { init(mine.private); doPhase(other, true) }.generateSecret()
    }
    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
    /** Derives the session key; a non-empty account is bound in through its SHA-256 digest. */
    fun sessionKey(shared: ByteArray, account: String, phoneNonce: ByteArray, tvNonce: ByteArray): ByteArray {
        val bind = if (account.isEmpty()) shared
                    else shared + MessageDigest.getInstance("SHA-256")
                        .digest("bigtime-remote:$account".toByteArray(Charsets.UTF_8))
        // The nonces, phone first, key an HMAC over the bound secret; that result keys a second
        // HMAC over the label plus a 0x01 byte, giving one 32-byte block used as the AES key.
        val prk = hmac(phoneNonce + tvNonce, bind)
        val info = ("BigTime TV remote v2".toByteArray(Charsets.UTF_8)) + byteArrayOf(1)
        return hmac(prk, info)
    }
    class Session(private val key: ByteArray, private val me: Int) {
        private var sent = 0L
        private var got = 0L
        /**
         * The 12-byte IV is the 4-byte role followed by the 8-byte big-endian message counter.
         */
        private fun iv(who: Int, n: Long) = ByteBuffer.allocate(12).putInt(who).putLong(n).array()
        private fun cipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }
        fun seal(text: String): String = enc(cipher(Cipher.ENCRYPT_MODE, iv(me, sent++)).doFinal(text.toByteArray(Charsets.UTF_8)))
        fun open(line: String): String? = try {
            // Lines must be opened in the order the peer sent them, because the IV uses the peer's
            // role and the received count. got advances only after the tag checks, so a bad line
            // returns null and leaves the counter as it was.
            val pt = cipher(Cipher.DECRYPT_MODE, iv(1 - me, got)).doFinal(dec(line.trim()))
            got++
            String(pt, Charsets.UTF_8)
        } catch (e: Exception) { null }
    }
}
