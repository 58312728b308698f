package flow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * The scope that capture saves run in.
 */
class CaptureFlow(override val coroutineContext: CoroutineContext) : CoroutineScope
