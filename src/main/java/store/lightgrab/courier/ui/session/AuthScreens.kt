/*
 * Compose screens for the courier sign-in flow: sign in with a password-reset panel, account
 * creation with a confirmation view, setting a new password, and a general message screen. Every
 * screen draws its content inside AuthScaffold and builds its inputs with field. Typed values live
 * in rememberSaveable state and go to the caller's callbacks. The caller supplies the notice,
 * error message and busy flag. The reset and create callbacks also receive a success lambda, and
 * the screen switches to its confirmation view only when the caller runs that lambda.
 */
package store.lightgrab.courier.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import store.lightgrab.courier.data.SignUpForm
import store.lightgrab.courier.ui.components.Banner
import store.lightgrab.courier.ui.components.BannerTone
import store.lightgrab.courier.ui.components.BrandLogo
import store.lightgrab.courier.ui.components.PrimaryButton
import store.lightgrab.courier.ui.components.SectionCard
import store.lightgrab.courier.ui.components.SecondaryButton
import store.lightgrab.courier.ui.theme.Brand

/**
 * Auth screens: sign in with forgot-password, sign-up with a "check your email"
 * confirmation state, the new-password screen and a shared message screen.
 * They all sit on the same cream + logo backdrop from [AuthScaffold].
 */

/** Branded cream auth shell: cream gradient, logo and header, then the content. */
@Composable
private fun AuthScaffold(content: @Composable () -> Unit) {
    // verticalGradient spaces its three colors evenly, so listing cream twice keeps the top half
    // flat cream, and only the bottom half fades to creamDeep.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Brand.cream, Brand.cream, Brand.creamDeep),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both insets are applied before verticalScroll, so they shrink the scroll viewport
        // instead of adding to the scrolled content. The horizontal padding comes after
        // verticalScroll, so it pads the content inside the scroll area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                // Scroll so sign-in/sign-up stay fully reachable when the IME
                // opens on short screens; imePadding keeps the focused field
                // above the keyboard.
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This fixed gap sits above the logo and scrolls away with the rest of the content,
            // because it is inside the scrolling column.
            Spacer(Modifier.height(40.dp))
            BrandLogo(132.dp)
            Spacer(Modifier.height(8.dp))
            Text("LightGrab", color = Brand.navy, style = MaterialTheme.typography.headlineMedium)
            Text("COURIER", color = Brand.forest, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(32.dp))
            // The caller's content is placed directly in this column, so its items stack
            // vertically and are centered horizontally, like the header above it.
            content()
            // A trailing gap so the end of the card is not flush with the bottom edge or the
            // keyboard when scrolled to the end.
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * This is a single-line outlined text field with a leading icon and forest-colored focus styling.
 * It sets the keyboard type and action key, but no KeyboardActions handler is given here. By
 * default the action key is Next, so only fields that pass ime = ImeAction.Done show a Done key.
 */
@Composable
private fun field(
    value: String, onChange: (String) -> Unit, label: String, icon: ImageVector,
    password: Boolean = false, keyboard: KeyboardType = KeyboardType.Text,
    ime: ImeAction = ImeAction.Next,
) {
    // Password fields get a show/hide toggle.
    var visible by rememberSaveable { mutableStateOf(false) }
    // The visible flag is remembered by call position, so each field call keeps its own toggle.
    // Non-password fields create the flag but never read it.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) },
        leadingIcon = { Icon(icon, null) },
        trailingIcon = if (password) {
            {
                // Tapping flips visible, which changes both the icon and the masking below. For
                // example, with password = true and visible = false the text is masked and the
                // icon is Visibility, described as "Show password". One tap unmasks the text and
                // shows VisibilityOff, described as "Hide password".
                IconButton(onClick = { visible = !visible }) {
                    Icon(
                        if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        if (visible) "Hide password" else "Show password",
                    )
                }
            }
        } else {
            // A null trailingIcon leaves the icon slot empty for fields that are not passwords.
            null
        },
        visualTransformation = if (password && !visible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ime),
        singleLine = true, shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Brand.forest, focusedLabelColor = Brand.forest,
        ),
    )
}

// --- Sign in (+ forgot password) ---
@Composable
fun LoginScreen(
    notice: String?, message: String?, busy: Boolean,
    onSignIn: (String, String) -> Unit, onReset: (String, () -> Unit) -> Unit,
    onSignUp: () -> Unit,
) {
    // Both branches share this email state, so an address typed on the sign-in form is already
    // filled in on the reset panel.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // forgot picks the reset panel instead of the sign-in form. resetSent is only ever set to true
    // by the success lambda passed to onReset.
    var forgot by rememberSaveable { mutableStateOf(false) }
    var resetSent by rememberSaveable { mutableStateOf(false) }
    AuthScaffold {
        SectionCard(padding = 22.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                if (!forgot) {
                    Text("Sign in", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Sign in with your LightGrab courier account.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // notice shows only on the sign-in form, but message shows in both branches,
                    // so one caller error can appear on either panel.
                    if (notice != null) Banner(notice, BannerTone.Info)
                    if (message != null) Banner(message, BannerTone.Error)
                    field(email, { email = it }, "Email", Icons.Outlined.Mail, keyboard = KeyboardType.Email)
                    field(password, { password = it }, "Password", Icons.Outlined.Lock, password = true, keyboard = KeyboardType.Password, ime = ImeAction.Done)
                    // The callback receives the email and password exactly as typed, with no
                    // trimming or empty check on this screen.
                    PrimaryButton("Sign in", { onSignIn(email, password) }, busy = busy)
                    // Opening the reset panel clears resetSent, so an earlier success banner does
                    // not show on a later visit.
                    TextButton({ forgot = true; resetSent = false }, Modifier.align(Alignment.CenterHorizontally)) {
                        Text("Forgot your password?", color = Brand.forest)
                    }
                } else {
                    Text("Reset password", style = MaterialTheme.typography.headlineSmall)
                    // After the caller confirms, the banner replaces the intro text, the error
                    // banner, the email field and the send button. Only the back button remains.
                    if (resetSent) {
                        Banner(
                            "If that email belongs to a courier account, a reset link is on its way. Open it on this phone.",
                            BannerTone.Info,
                        )
                    } else {
                        Text(
                            "We'll email you a link to set a new password.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (message != null) Banner(message, BannerTone.Error)
                        field(
                            email, { email = it }, "Email", Icons.Outlined.Mail,
                            keyboard = KeyboardType.Email, ime = ImeAction.Done,
                        )
                        // onReset gets the email and a lambda. If the caller never runs the
                        // lambda, for example because it reports an error through message instead,
                        // the form stays on screen for another try.
                        PrimaryButton("Send reset link", { onReset(email) { resetSent = true } }, busy = busy)
                    }
                    // Going back clears only forgot. resetSent keeps its value until the reset
                    // panel is opened again.
                    SecondaryButton(
                        "Back to sign in",
                        { forgot = false },
                        Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // These items sit below the card, not inside it, and are left out on the reset panel.
        if (!forgot) {
            Spacer(Modifier.height(16.dp))
            Text(
                "New to LightGrab deliveries?",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onSignUp) { Text("Create a courier account", color = Brand.forest) }
        }
    }
}

// --- Create a courier account (+ "check your email" confirmation) ---
@Composable
fun SignUpScreen(
    message: String?, busy: Boolean,
    onCreate: (SignUpForm, () -> Unit) -> Unit, onBack: () -> Unit,
) {
    // Each input is saved across configuration changes, so a half-filled form survives a rotation.
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // checkEmail is only set by the success lambda passed to onCreate. Once it is true, the form
    // is gone and the only action left is onBack.
    var checkEmail by rememberSaveable { mutableStateOf(false) }
    AuthScaffold {
        SectionCard(padding = 22.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                if (checkEmail) {
                    Text("Check your email", style = MaterialTheme.typography.headlineSmall)
                    // The confirmation text shows the email with surrounding spaces trimmed, but
                    // SignUpForm below receives the untrimmed value.
                    Banner(
                        "We sent a confirmation link to ${email.trim()}. Open it on this phone, then sign in with your new password.",
                        BannerTone.Info,
                    )
                    PrimaryButton("Back to sign in", onBack)
                } else {
                    Text("Create a courier account", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Once you're in, LightGrab Office can assign deliveries to you.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // There is only one error slot, shown above the fields. It is not tied to any
                    // particular input.
                    if (message != null) Banner(message, BannerTone.Error)
                    field(name, { name = it }, "Full name", Icons.Outlined.Person)
                    field(phone, { phone = it }, "Phone number", Icons.Outlined.Phone, keyboard = KeyboardType.Phone)
                    field(email, { email = it }, "Email", Icons.Outlined.Mail, keyboard = KeyboardType.Email)
                    // Nothing on this screen checks the length or whether the two passwords match.
                    // Both values go into SignUpForm exactly as entered.
                    field(password, { password = it }, "Password (8+ characters)", Icons.Outlined.Lock, password = true, keyboard = KeyboardType.Password)
                    field(confirm, { confirm = it }, "Confirm password", Icons.Outlined.Lock, password = true, keyboard = KeyboardType.Password, ime = ImeAction.Done)
                    // The SignUpForm arguments are positional, in this order: name, phone, email,
                    // password, confirm. Reordering the constructor parameters would silently swap
                    // fields.
                    PrimaryButton(
                        "Create account",
                        { onCreate(SignUpForm(name, phone, email, password, confirm)) { checkEmail = true } },
                        busy = busy,
                    )
                    // This button uses the same onBack as the confirmation view, so both leave the
                    // screen in the same way.
                    SecondaryButton("I already have an account", onBack, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

// --- Set a new password ---
@Composable
fun ResetPasswordScreen(message: String?, busy: Boolean, onSave: (String, String) -> Unit) {
    // This screen has no success state of its own. What happens after saving depends entirely on
    // the caller, who receives both values from onSave.
    var pw by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    AuthScaffold {
        SectionCard(padding = 22.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                Text("Set a new password", style = MaterialTheme.typography.headlineSmall)
                if (message != null) Banner(message, BannerTone.Error)
                // Both fields mask their text with a show/hide toggle. The first uses the default
                // Next action key and the second uses Done.
                field(pw, { pw = it }, "New password", Icons.Outlined.Lock, password = true)
                field(confirm, { confirm = it }, "Confirm password", Icons.Outlined.Lock, password = true, ime = ImeAction.Done)
                PrimaryButton("Save password", { onSave(pw, confirm) }, busy = busy)
            }
        }
    }
}

// --- Shared plain message screen. ---
@Composable
fun GateMessageScreen(
    title: String,
    body: String,
    primary: String? = null,
    onPrimary: () -> Unit = {},
    secondary: String? = null,
    onSecondary: () -> Unit = {},
    message: String? = null,
    primaryLoading: Boolean = false,
) {
    // The title, body and optional error always appear. Each button appears only when its label is
    // non-null, and the callbacks default to doing nothing. primaryLoading is passed through as
    // the primary button's busy flag.
    AuthScaffold {
        SectionCard(padding = 22.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                Text(title, style = MaterialTheme.typography.headlineSmall)
                Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                if (message != null) Banner(message, BannerTone.Error)
                if (primary != null) PrimaryButton(primary, onPrimary, busy = primaryLoading)
                if (secondary != null) SecondaryButton(secondary, onSecondary, Modifier.fillMaxWidth())
            }
        }
    }
}
