/*
 * Pins SignUpRules: validate returns the message for the first failing field or null for a good
 * form, and normalizePhone turns accepted numbers into a + international form and rejects the rest
 * with null.
 */
package store.lightgrab.courier.rules

import org.junit.Assert.assertEquals
import org.junit.Test
import store.lightgrab.courier.data.SignUpForm
import store.lightgrab.courier.data.SignUpRules

class SignUpRulesTest {
    @Test
    fun validateReportsTheFirstProblem() {
        val ok = SignUpForm("Tunde Bakare", "08035550199", "t@x.ng", "password1", "password1")
        assertEquals(null, SignUpRules.validate(ok))
        // The phone is empty as well, yet the name message wins, showing that name is checked
        // first and that a single space counts as blank.
        assertEquals("Enter your full name.", SignUpRules.validate(ok.copy(fullName = " ", phone = "")))
        assertEquals("Enter a valid phone number.", SignUpRules.validate(ok.copy(phone = "12345")))
        assertEquals("Enter a valid email address.", SignUpRules.validate(ok.copy(email = "t.x.ng")))
        // Seven characters are one short of the minimum.
        assertEquals("Use at least 8 characters for your password.", SignUpRules.validate(ok.copy(password = "pass123", confirm = "pass123")))
        assertEquals("The passwords don't match.", SignUpRules.validate(ok.copy(confirm = "password2")))
    }

    @Test
    fun normalizePhoneGivesTheInternationalForm() {
        assertEquals("+2348035550199", SignUpRules.normalizePhone("0803 555-0199"))
        // A number that already starts with 234 only gains the plus sign.
        assertEquals("+2348035550199", SignUpRules.normalizePhone("2348035550199"))
        assertEquals("+2348035550199", SignUpRules.normalizePhone("+234 (803) 555 0199"))
        // A number with a + and another country code is kept, minus its spaces.
        assertEquals("+447911123456", SignUpRules.normalizePhone("+44 7911 123456"))
        // Rejected inputs are empty, nine digits, a trailing letter, seven digits after +, and
        // sixteen digits; each input is also the assertion message.
        for (bad in listOf("", "803555019", "08035550199x", "+1234567", "+1234567890123456")) {
            assertEquals(bad, null, SignUpRules.normalizePhone(bad))
        }
    }
}
