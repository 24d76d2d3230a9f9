package store.lightgrab.courier.data

/** What the courier typed into the create-account form, unvalidated. */
data class SignUpForm(
    val fullName: String,
    val phone: String,
    val email: String,
    val password: String,
    val confirm: String,
)
