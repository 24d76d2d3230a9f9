/*
 * Checks what Courier derives from its optional account. With none, it reads active and may
 * operate but gets no online switch. Any account enables the switch, and a suspended status stops
 * operating while a default account allows it.
 */
package store.lightgrab.courier.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import store.lightgrab.courier.data.Courier
import store.lightgrab.courier.data.CourierAccount

class CourierTest {
    @Test
    fun accountDecidesStatusOperatingAndOnlineSwitch() {
        val none = Courier("u1", null, null, null, false, account = null)
        assertEquals("active", none.accountStatus)
        assertTrue(none.canOperate)
        assertFalse(none.onlineSupported)
        val suspended = none.copy(account = CourierAccount("u1", status = "suspended"))
        assertFalse(suspended.canOperate)
        assertTrue(suspended.onlineSupported)
        assertTrue(none.copy(account = CourierAccount("u1")).canOperate)
    }
}
