package store.lightgrab.courier.data

/** Checks on the create-account form, run before anything is sent. */
object SignUpRules {

    /** The first problem with [form] as a courier-facing message, or null when it's fine. */
    fun validate(form: SignUpForm): String? = when {
        form.fullName.isBlank() -> "Enter your full name."
        normalizePhone(form.phone) == null -> "Enter a valid phone number."
        !form.email.contains("@") -> "Enter a valid email address."
        form.password.length < 8 -> "Use at least 8 characters for your password."
        form.confirm != form.password -> "The passwords don't match."
        else -> null
    }

    /**
     * International form of [raw], or null when it isn't a phone number. Spaces, dashes and
     * parentheses are ignored. Nigerian numbers ("0803…", "234803…", "+234803…") become
     * "+234…"; any other "+" number of 8–15 digits is kept as typed.
     */
    fun normalizePhone(raw: String): String? {
        val p = raw.filterNot { it.isWhitespace() || it == '-' || it == '(' || it == ')' }
        return when {
            Regex("0\\d{10}").matches(p) -> "+234" + p.drop(1)
            Regex("\\+?234\\d{10}").matches(p) -> "+" + p.removePrefix("+")
            Regex("\\+\\d{8,15}").matches(p) -> p
            else -> null
        }
    }
}
