package net.taltenor.softethervpnclient

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A card operation the connect flow needs from the SmartCard tab and blockingly waits for its
 * result on.
 */
object SmartCardSigner {
    enum class Kind { READ_CERT, SIGN }
    /**
     * challenge is null and keyBits is 0 for READ_CERT; only SIGN carries them.
     */
    class Request(val kind: Kind, val challenge: ByteArray?, val keyBits: Int)

    // How long a handoff may take before the waiting caller gives up with a null result.
    private const val READ_TIMEOUT_S = 60L
    private const val SIGN_TIMEOUT_S = 90L

    // Null = idle. When non-null, the pending operation is waiting for deliver().
    private val _request = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = _request.asStateFlow()

    // deliver() places the result, even before run() starts waiting here.
    private val handoff = LinkedBlockingQueue<Result<ByteArray>>()

    /** The certificate read from the card, or null if unavailable, failed, cancelled or timed out. */
    fun readCert(): ByteArray? = run(Request(Kind.READ_CERT, null, 0), READ_TIMEOUT_S)

    /** The signature over [challenge], or null on failure/timeout/cancel. */
    fun sign(challenge: ByteArray, keyBits: Int): ByteArray? =
        run(Request(Kind.SIGN, challenge, keyBits), SIGN_TIMEOUT_S)

    // Publish the request and block for the result, clearing the request on any exit. Returns null
    // if busy, failed, cancelled, or timed out.
    private fun run(req: Request, timeoutS: Long): ByteArray? {
        // Only one handoff runs at a time; a second caller gets null at once instead of waiting.
        if (!_request.compareAndSet(null, req)) return null // concurrent handoff rejected
        return try {
            // poll yields null on timeout, and getOrNull turns a failure or cancel into null too,
            // so callers cannot tell these apart.
            handoff.poll(timeoutS, TimeUnit.SECONDS)?.getOrNull()
        } finally {
            // Cleared on every exit, including interrupt, so the tab stops offering a request
            // nobody waits for, and a late result never reaches the next caller.
            _request.value = null
            handoff.clear()
        }
    }

    /** Deliver the SmartCard tab's card result to the waiting connect flow. */
    fun deliver(result: Result<ByteArray>) { if (_request.value != null) handoff.offer(result) }

    /** Cancel an in-flight card request so a waiting connect gets a null result. */
    fun cancel() { deliver(Result.failure(PivException("card operation cancelled"))) }
}
