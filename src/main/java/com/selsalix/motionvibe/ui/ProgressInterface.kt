package com.selsalix.motionvibe.ui

/** A host that shows progress while a request runs. */
interface ProgressInterface {
    fun showProgress()
    fun hideProgress()
}
