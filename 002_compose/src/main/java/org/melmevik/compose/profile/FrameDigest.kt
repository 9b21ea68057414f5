package org.melmevik.compose.profile

/**
 * The digest of one frame: the GPU-lane timing and up to eight of its heaviest recomposers,
 * exposed through [recomposerName]/[recomposerHost]/[recomposerCount].
 */
class FrameDigest {
    var seriesTimingNanos: Long = 0
        internal set

    var recomposerCount: Int = 0
        internal set

    /**
     * There are eight fixed entries. Indices past seven throw, and entries never set read as an
     * empty name and host with a zero count.
     */
    private val names = arrayOfNulls<String>(8)
    private val hosts = arrayOfNulls<String>(8)
    private val counts = IntArray(8)

    fun recomposerName(index: Int): String = names[index].orEmpty()

    fun recomposerHost(index: Int): String = hosts[index].orEmpty()

    fun recomposerCount(index: Int): Int = counts[index]

    internal fun setRecomposer(index: Int, name: String, host: String, count: Int) {
        names[index] = name
        hosts[index] = host
        counts[index] = count
    }
}
