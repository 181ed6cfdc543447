// Example: converts each value given as an argument with Float16Utils. A value written in hex
// (0x3C00) is half bits, turned into a Float; any other value is a Float, turned into half bits.
package com.ralbetia.flutteronnxruntime

fun main(args: Array<String>) {
    if (args.isEmpty()) println("give values: floats (1.5, -0.0001) or half bits in hex (0x3C00)")
    for (arg in args) {
        if (arg.startsWith("0x", ignoreCase = true)) {
            // toShort keeps the low 16 bits, so 0xC100 becomes a negative Short, the bit pattern
            // of -2.5.
            println("$arg -> ${Float16Utils.float16ToFloat(arg.substring(2).toInt(16).toShort())}")
        } else {
            // and 0xFFFF drops the Short's sign extension, so -2.5 prints 0xC100.
            println("$arg -> 0x%04X".format(Float16Utils.floatToFloat16(arg.toFloat()).toInt() and 0xFFFF))
        }
    }
}
