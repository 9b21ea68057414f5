/*
 * Records path commands into two growable packed arrays, one opcode per command plus its float
 * arguments in order, and replays them to a Visitor. Recording any command or changing evenOdd
 * clears the cached content hash. contentHash and contentEquals both compare the fill rule, the
 * opcodes and the exact float bits, and snapshot returns a trimmed independent copy.
 */
package org.melmevik.compose.render

/**
 * A vector path: sequence of move, line, tangent arc, and close commands.
 */
public class PolyPath {

    public var evenOdd: Boolean = false
        set(value) { if (field != value) hashed = false; field = value }

    /**
     * These are parallel streams: ops holds opCount opcodes and args holds argCount floats. MOVE
     * and LINE take 2 args, ARC takes 5 and CLOSE takes none, and visit relies on these counts to
     * step through args.
     */
    private var ops = IntArray(16)
    private var args = FloatArray(64)
    private var opCount = 0
    private var argCount = 0

    private var hash = 0
    private var hashed = false

    public fun moveTo(x: Float, y: Float) = point(MOVE, x, y)
    public fun lineTo(x: Float, y: Float) = point(LINE, x, y)

    /** Tangent arc from the current point through [x1,y1] to [x2,y2] with [radius]. */
    public fun tangentArcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float) {
        op(ARC, 5)
        args[argCount++] = x1; args[argCount++] = y1
        args[argCount++] = x2; args[argCount++] = y2
        args[argCount++] = radius
    }

    /** Closes the current subpath back to its starting point. */
    public fun close() = op(CLOSE, 0)

    /** Walk the recorded commands. */
    public fun visit(v: Visitor) {
        var a = 0
        for (i in 0 until opCount) {
            when (ops[i]) {
                MOVE -> { v.moveTo(args[a], args[a + 1]); a += 2 }
                LINE -> { v.lineTo(args[a], args[a + 1]); a += 2 }
                ARC -> { v.tangentArcTo(args[a], args[a + 1], args[a + 2], args[a + 3], args[a + 4]); a += 5 }
                CLOSE -> v.close()
            }
        }
    }

    /** Allocation-free command visitor. */
    public interface Visitor {
        public fun moveTo(x: Float, y: Float)
        public fun lineTo(x: Float, y: Float)
        public fun tangentArcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float)
        public fun close()
    }

    internal fun contentHash(): Int {
        if (hashed) return hash
        var h = if (evenOdd) 1 else 0
        for (i in 0 until opCount) h = 31 * h + ops[i]
        // Raw bits make 0f and -0f hash differently, which matches contentEquals, since it
        // compares the same bits.
        for (i in 0 until argCount) h = 31 * h + args[i].toRawBits()
        hash = h
        hashed = true
        return h
    }

    internal fun contentEquals(other: PolyPath): Boolean {
        if (other === this) return true
        if (evenOdd != other.evenOdd || opCount != other.opCount || argCount != other.argCount) return false
        for (i in 0 until opCount) if (ops[i] != other.ops[i]) return false
        for (i in 0 until argCount) if (args[i].toRawBits() != other.args[i].toRawBits()) return false
        return true
    }

    internal fun snapshot(): PolyPath {
        val p = PolyPath()
        p.evenOdd = evenOdd
        // At least one slot is kept because op() grows ops by doubling, and a zero-length array
        // would stay at zero and overflow on the first new command.
        p.ops = ops.copyOf(opCount.coerceAtLeast(1))
        p.args = args.copyOf(argCount)
        p.opCount = opCount
        p.argCount = argCount
        return p
    }

    private fun point(code: Int, x: Float, y: Float) {
        op(code, 2)
        args[argCount++] = x
        args[argCount++] = y
    }

    private fun op(op: Int, argSize: Int) {
        if (opCount == ops.size) ops = ops.copyOf(ops.size * 2)
        // Doubling alone may not be enough. When args has size 0 after a snapshot, an ARC needs 5
        // slots, so the new size is max(0, 5) = 5.
        if (argCount + argSize > args.size) args = args.copyOf((args.size * 2).coerceAtLeast(argCount + argSize))
        ops[opCount++] = op
        hashed = false
    }

    private companion object {
        const val MOVE = 0
        const val LINE = 1
        const val ARC = 2
        const val CLOSE = 3
    }
}
