/*
 * Declares a class with no members, constructor arguments or behaviour.
 */
package com.dormevio.bpps

class CurDevicesStateBackport0
