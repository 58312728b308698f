/*
 * Lazily yields the indices from a FlagHolder, then each set bit of highFlags as bit+offset and
 * each set bit of lowFlags as bit+64+offset.
 */
package app.coroutine

internal fun flagSequence(owner: FlagHolder): Sequence<Int> = sequence {
    owner.indices?.forEach { yield(it) }
    // A zero word skips its whole 64-bit scan.
    if (owner.highFlags != 0L) {
        for (i in 0 until 64) {
            if (owner.highFlags and (1L shl i) != 0L) {
                yield(i + owner.offset)
            }
        }
    }
    if (owner.lowFlags != 0L) {
        for (i in 0 until 64) {
            if (owner.lowFlags and (1L shl i) != 0L) {
                // 2つ目のフラグは64以降の値を表す
                yield(i + 64 + owner.offset)
            }
        }
    }
}
