package store.lightgrab.courier.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The call function's answer: a LiveKit token, and optionally its server address and call id. */
@Serializable
data class CallToken(
    val token: String,
    val url: String? = null,
    @SerialName("call_id") val callId: String? = null,
)
