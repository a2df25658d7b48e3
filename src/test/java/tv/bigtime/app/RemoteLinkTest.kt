package tv.bigtime.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The phone remote's Link: both ends agree a session key and open each other's sealed lines. */
@RunWith(RobolectricTestRunner::class)
class RemoteLinkTest {
    private val phone = Link.keyPair()
    private val tv = Link.keyPair()
    private val phoneNonce = Link.nonce()
    private val tvNonce = Link.nonce()
    private fun session(mine: java.security.KeyPair, theirs: java.security.KeyPair, account: String, role: Int) =
        Link.Session(Link.sessionKey(Link.shared(mine, theirs.public.encoded), account, phoneNonce, tvNonce), role)

    @Test
    fun phoneAndTvOpenEachOthersLinesInOrder() {
        val p = session(phone, tv, "acct-1", Link.PHONE)
        val t = session(tv, phone, "acct-1", Link.TV)
        val first = p.seal("key 19"); val second = p.seal("type hello")
        assertEquals("key 19", t.open(first))
        assertEquals("type hello", t.open(second))
        assertEquals("field?: Username: demo", p.open(t.seal("field?: Username: demo")))
    }

    @Test
    fun replayedTamperedOrOtherAccountLinesAreRefused() {
        val p = session(phone, tv, "acct-1", Link.PHONE)
        val t = session(tv, phone, "acct-1", Link.TV)
        val line = p.seal("enter")
        assertNull(p.open(line))                  // a line of one's own role
        assertNull(t.open((if (line[0] == 'A') "B" else "A") + line.drop(1)))
        assertEquals("enter", t.open(line))      // a refused line leaves the count where it was
        assertNull(t.open(line))                  // the same line again
        assertNull(session(tv, phone, "acct-2", Link.TV).open(p.seal("key 4")))
    }
}
