package app.coroutine

/**
 * The values that flagSequence yields: indices, then the set bits of highFlags and lowFlags.
 */
class FlagHolder(val indices: Collection<Int>?, val highFlags: Long, val lowFlags: Long, val offset: Int)
