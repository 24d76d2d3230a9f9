package store.lightgrab.courier.jobs

import org.junit.Test
import store.lightgrab.courier.AppTest
import store.lightgrab.courier.Seed

/** Job 15: a notification's delivery link opens that delivery, on a cold start and while running. */
class OpenFromNotificationTest : AppTest() {
    @Test
    fun opensTheLinkedDelivery() {
        signInToHome()
        scenario!!.close()
        launch("lightgrabcourier://delivery/${Seed.OUT_ORDER}")
        waitFor("Order #LG-1003")
        waitFor("Tunde Bakare")
        open("lightgrabcourier://delivery/${Seed.PAID_ORDER}")
        waitFor("Order #LG-1002")
    }
}
