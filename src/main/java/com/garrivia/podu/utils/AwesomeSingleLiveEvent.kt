/*
 * Per-observer flags, raised by setValue and lowered on delivery, give each observer registered
 * through observe a newly set value once and skip the value already held when it registers.
 */
package com.garrivia.podu.utils

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class AwesomeSingleLiveEvent<T>: MutableLiveData<T>() {

    private val liveDataToObserve: LiveData<T>
    private val pendingMap: MutableMap<Int, Boolean>

    init {
        // Observers attach to this mediator, not to this object, so the flag check in observe
        // wraps every delivery.
        val data = MediatorLiveData<T>()
        data.addSource(this) {
            data.value = it
        }
        liveDataToObserve = data
        pendingMap = HashMap()
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        pendingMap[observer.hashCode()] = false
        liveDataToObserve.observe(owner, Observer { value ->
            if (pendingMap[observer.hashCode()] == true) {
                observer.onChanged(value)
                pendingMap[observer.hashCode()] = false
            }
        })
    }

    @MainThread
    override fun setValue(value: T?) {
        // Flags go up before super.setValue dispatches, so the wrappers already see them set.
        for((key) in pendingMap.entries) pendingMap[key] = true
        super.setValue(value)
    }
}
