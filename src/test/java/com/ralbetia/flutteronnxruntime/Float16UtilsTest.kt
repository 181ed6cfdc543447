/*
 * Checks Float16Utils in both directions against IEEE half-precision bit patterns: ordinary
 * values, the largest finite half 65504, signed zero, subnormals, infinities, NaN, overflow and
 * underflow.
 */
package com.ralbetia.flutteronnxruntime

import org.junit.Assert.*
import org.junit.Test

class Float16UtilsTest {
    private fun float(bits: Int) = Float16Utils.float16ToFloat(bits.toShort())

    /**
     * and 0xFFFF undoes sign extension, so negative halves compare as 0xC100, not as a negative
     * Int.
     */
    private fun half(value: Float) = Float16Utils.floatToFloat16(value).toInt() and 0xFFFF

    @Test
    fun halfBitsToFloat() {
        assertEquals(1.0f, float(0x3C00), 0f)
        assertEquals(-2.5f, float(0xC100), 0f)
        assertEquals(65504f, float(0x7BFF), 0f)
    }

    @Test
    fun floatToHalfBits() {
        assertEquals(0x3C00, half(1.0f))
        assertEquals(0xC100, half(-2.5f))
        assertEquals(0x7BFF, half(65504f))
    }

    @Test
    fun signedZeroSubnormalInfinityAndNaNToFloat() {
        assertEquals((-0.0f).toBits(), float(0x8000).toBits())
        // 0x0001 is the smallest subnormal, 2^-24; 0x0200 is 512 × 2^-24 = 2^-15.
        assertEquals(Math.scalb(1f, -24), float(0x0001), 0f)
        assertEquals(Math.scalb(1f, -15), float(0x0200), 0f)
        assertEquals(-Math.scalb(1023f, -24), float(0x83FF), 0f)
        assertEquals(Float.NEGATIVE_INFINITY, float(0xFC00), 0f)
        assertTrue(float(0x7E00).isNaN())
    }

    @Test
    fun overflowNaNAndUnderflowToHalf() {
        // 1e6 exceeds 65504 and gives +infinity; -1e-8 is below the smallest subnormal and keeps
        // only its sign, 0x8000.
        assertEquals(0x7C00, half(1e6f))
        assertEquals(0xFC00, half(Float.NEGATIVE_INFINITY))
        assertEquals(0x7E00, half(Float.NaN))
        assertEquals(0x8000, half(-1e-8f))
    }
}
