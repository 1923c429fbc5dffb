/*
 * Connects to a peer over NrfUart on a background thread, sends three text commands that end in a
 * period, then disconnects. executeCommand writes one command and parses the reply byte by byte,
 * expecting CR LF, text, CR LF within one second. It returns the text or null, but start ignores
 * the result, so every command is sent regardless of earlier replies.
 */
package com.dormevio.bpps

import android.content.Context
import kotlin.concurrent.thread

class GasHubEmul : NrfUart() {
    fun start(context: Context, addr: String) {
        thread {
            val bRes = connect(context, addr)

            if (bRes) {
                executeCommand("AT+ADVMSDDATASET=010100014A04390000001000004100000000000044D1000013000001000000020000.")
                executeCommand("AT+ADVMSDDATASET=010100014A04390000001000004100000000000044D10000130000010A0001020000.")
                executeCommand("AT+ADVSTART=1.")

                // Disconnect runs only when connect succeeded.
                disconnect()
            }
        }
    }

    /**
     * State 0 discards bytes until a CR, state 1 needs LF next, state 2 collects text until CR,
     * and state 3 needs LF; the reply "\r\nOK\r\n" returns "OK".
     */
    private fun executeCommand(cmd: String): String? {
        var retString = ""
        var timeout = 1000
        val cr = 13.toByte()
        val lf = 10.toByte()


        val data = cmd.toByteArray(Charsets.UTF_8)
        if (!sendData(data)) {
            return null
        }

        var state = 0

        val dataRx = ByteArray(1)
        for (i in 0 until dataRx.size)
            dataRx[i] = 0

        val tick0 = System.currentTimeMillis()


        // Response is expected as CR LF <text> CR LF
        while (System.currentTimeMillis() - tick0 <= timeout) {
            // Anything other than one byte read leads to a 10 ms sleep before polling again.
            val nRes = receiveData(dataRx, 0)


            if (nRes == 1) {
                when (state) {
                    0 -> {
                        if (dataRx[0] == cr) {
                            state++
                            continue
                        }
                    }
                    1 -> {
                        if (dataRx[0] == lf) {
                            state++
                            continue
                        } else {
                            return null
                        }
                    }
                    2 -> {
                        if (dataRx[0] == cr) {
                            state++
                            continue
                        } else {
                            // Each byte becomes one char, so multi-byte UTF-8 text is not rebuilt.
                            retString += dataRx[0].toChar()
                        }
                    }
                    3 -> {
                        if (dataRx[0] == lf) {
                            return retString
                        } else {
                            return null
                        }
                    }
                }
            } else {
                Thread.sleep(10)
            }
        }

        // The 1000 ms limit counts from before the first read, so an incomplete reply returns
        // null.
        return null
    }

}
