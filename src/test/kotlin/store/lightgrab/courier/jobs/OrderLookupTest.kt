/*
 * Checks the Deliveries tab's lookup by order number: empty input, an order not assigned to this
 * courier, and a lowercase number that still opens the courier's own order.
 */
package store.lightgrab.courier.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test
import store.lightgrab.courier.AppTest

/** Job 10: open an order by its number. */
class OrderLookupTest : AppTest() {
    @Test
    fun opensOnlyTheCouriersOwnOrders() {
        signInToHome()
        click("Deliveries")
        click("Open")
        // Opening with an empty field asks for a number.
        waitFor("Enter the order number.")
        compose.onNode(hasSetTextAction()).performTextInput("LG-2001")
        click("Open")
        waitFor("That order isn't assigned to you.")
        // The lowercase lg-1002 still opens LG-1002.
        compose.onNode(hasSetTextAction()).performTextReplacement("lg-1002")
        click("Open")
        waitFor("Order #LG-1002")
    }
}
