package com.dormevio.bpps

class InsertItemAction(
    private val db: GasanDb,
    private val item: GasanDb.Item
) : () -> Unit {
    /**
     * The insert runs on the calling thread, so invoke this off the main thread.
     */
    override fun invoke() {
        db.insert(item)
    }
}
