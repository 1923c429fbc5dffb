package com.dormevio.bpps

/**
 * CRC-8 over bytes, most significant bit first, starting from 0 with no final xor. Crc8(7) is the
 * x^8 + x^2 + x + 1 polynomial that the token's packets use.
 */
class Crc8(private val polynomial: Int) {
    /**
     * Covers buff[from until to], so the byte at index to (the packet's CRC) is left out.
     */
    fun Process(buff: ByteArray, from: Int, to: Int): Byte {
        var crc = 0
        for (i in from until to) {
            crc = crc xor (buff[i].toInt() and 0xff)
            for (bit in 0 until 8) {
                crc = if (crc and 0x80 != 0) (crc shl 1) xor polynomial else crc shl 1
                crc = crc and 0xff
            }
        }
        return crc.toByte()
    }
}
