/*
 * Blocks until the device's processor is null or no longer started, checking every 100 ms. It then
 * deletes the device's hardware history by address.
 */
package com.dormevio.bpps

internal class UnlinkDeviceAction(private val linkDevice: BppsApp.LinkDevice, private val app: BppsApp) : () -> Unit {
    override fun invoke() {
        while (linkDevice.processor?.started == true) {
            Thread.sleep(100)
        }
        app.hardwareHistoryDb.deleteByAddr(linkDevice.persist.addr)
    }
}
