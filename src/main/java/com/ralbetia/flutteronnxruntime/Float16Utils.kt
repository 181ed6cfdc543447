/*
 * Converts between IEEE 754 half-precision bit patterns stored in a Short and Float values. Each
 * function splits the sign, exponent and mantissa fields and rebiases the exponent between 15 and
 * 127. float16ToFloat handles zero, subnormals, infinity and NaN. floatToFloat16 truncates the
 * mantissa and turns anything below the half normal range into signed zero.
 */
package com.ralbetia.flutteronnxruntime

class Float16Utils {
    companion object {
        private const val FLOAT16_EXPONENT_BIAS = 15
        private const val FLOAT16_EXPONENT_MASK = 0x7C00
        private const val FLOAT16_MANTISSA_MASK = 0x03FF
        private const val FLOAT16_SIGN_MASK = 0x8000
        
        private const val FLOAT32_EXPONENT_BIAS = 127
        
        /**
         * Convert Float16 (as raw bits) to Float
         */
        fun float16ToFloat(value: Short): Float {
            // The mask undoes Short sign extension, e.g. the Short -1 becomes 0xFFFF rather than a
            // negative Int.
            val bits = value.toInt() and 0xFFFF
            
            // Moves the sign from bit 15 to bit 31 of the float.
            val sign = (bits and FLOAT16_SIGN_MASK).shl(16)
            var exp = (bits and FLOAT16_EXPONENT_MASK).ushr(10)
            var mantissa = bits and FLOAT16_MANTISSA_MASK
            
            if (exp == 0) {
                if (mantissa == 0) {
                    // Zero
                    return Float.fromBits(sign)
                } else {
                    // Denormalized
                    var e = 0
                    // Ends because mantissa is non-zero; each shift moves the leading one toward
                    // bit 10.
                    while ((mantissa and 0x0400) == 0) {
                        mantissa = mantissa shl 1
                        e++
                    }
                    // For mantissa 1 there are 10 shifts, so exp is -9, the float exponent is 103
                    // and the value is 2^-24.
                    exp = exp - e + 1
                    mantissa = mantissa and FLOAT16_MANTISSA_MASK
                }
            } else if (exp == 0x1F) {
                // Infinity or NaN
                if (mantissa == 0) {
                    return Float.fromBits(sign or 0x7F800000)
                } else {
                    // Any NaN payload is dropped and replaced by a canonical quiet NaN that keeps
                    // the sign.
                    return Float.fromBits(sign or 0x7FC00000)
                }
            }
            
            // The rebias adds 112, e.g. half 1.0 has exponent 15 and becomes 127.
            val floatExp = exp + (FLOAT32_EXPONENT_BIAS - FLOAT16_EXPONENT_BIAS)
            // The 10 mantissa bits fill the top of the 23-bit field, so this direction is exact.
            val floatMantissa = mantissa shl 13
            
            return Float.fromBits(sign or (floatExp shl 23) or floatMantissa)
        }
        
        /**
         * Convert Float to Float16 (as raw bits)
         */
        fun floatToFloat16(value: Float): Short {
            val fbits = value.toBits()
            
            val sign = fbits.ushr(31) and 0x01
            // Float NaN and infinity have biased exponent 255, which gives 143 here.
            val exp = (fbits.ushr(23) and 0xFF) - FLOAT32_EXPONENT_BIAS + FLOAT16_EXPONENT_BIAS
            val mantissa = fbits and 0x007FFFFF
            
            val result = when {
                exp <= 0 -> {
                    // Underflow to zero
                    sign shl 15
                }
                // Only a float NaN reaches 143 with a non-zero mantissa; finite overflows and
                // infinities become infinity.
                exp >= 0x1F -> {
                    // Overflow to infinity or NaN
                    if (mantissa == 0 || exp < 0xFF - FLOAT32_EXPONENT_BIAS + FLOAT16_EXPONENT_BIAS) {
                        // Infinity
                        (sign shl 15) or FLOAT16_EXPONENT_MASK
                    } else {
                        // NaN
                        (sign shl 15) or 0x7E00
                    }
                }
                else -> {
                    // Normalized number
                    val half = (exp shl 10) or (mantissa ushr 13)
                    (sign shl 15) or half
                }
            }
            
            return result.toShort()
        }
    }
}
