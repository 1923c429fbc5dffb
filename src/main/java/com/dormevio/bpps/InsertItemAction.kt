package com.dormevio.bpps

import kotlin.jvm.internal.Ref

class InsertItemAction constructor(
    private val db: GasanDb,
    private val item: Ref.ObjectRef<GasanDb.Item>
) : Function0<kotlin.Unit> {
    /**
     * item.element is read when invoked, not at construction. The insert runs on the calling
     * thread, so invoke this off the main thread.
     */
    override fun invoke() {
        db.insert(item.element)
    }
}
