/*
 * Base class with empty init, processing and termination hooks that subclasses can override.
 */
package com.dormevio.bpps

import android.content.Context

open class StateProcessor {
    @Throws(InterruptedException::class)
    open fun initState(context: Context){

    }

    @Throws(InterruptedException::class)
    open fun processState(terminateObj: BppsApp.TerminateObj){

    }

    open fun terminateState(){

    }
}
