package mathutil

// Fast cube root: bit-level initial guess refined by two Newton iterations
internal fun cubeRoot(x: Float): Float {
    var xi = x.toRawBits()
    // Bit-level first estimate of the cube root.
    xi = 709952852 + ((xi.toLong() and 0x1FFFFFFFFL) / 3L).toInt()
    var guess: Float = Float.fromBits(xi)

    // Newton step for g³ = x: g − (g − x/g²)/3.
    guess -= (guess - x / (guess * guess)) * 0.33333334f
    guess -= (guess - x / (guess * guess)) * 0.33333334f
    return guess
}
