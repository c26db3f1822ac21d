package com.selsalix.motionvibe.utils

import android.annotation.SuppressLint
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.ui.ProgressInterface
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs the request off the main thread and delivers on it, with progress shown until its first answer
 * (the requests built with Observable.create answer once and never complete).
 */
fun <T> Observable<T>.attachProgressInterface(progressInterface: ProgressInterface): Observable<T> =
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { progressInterface.showProgress() }
        .doOnEach { progressInterface.hideProgress() }

fun logError(throwable: Throwable) {
    Log.e("MotionVibe", throwable.message, throwable)
}

/** Shows the fragment in place of this one; back returns here. */
fun Fragment.showDialogFragment(fragment: Fragment) {
    parentFragmentManager.beginTransaction()
        .replace(R.id.container, fragment)
        .addToBackStack(null)
        .commit()
}

/** Pages open inside the view, with JavaScript. */
@SuppressLint("SetJavaScriptEnabled")
fun WebView.setup() {
    settings.javaScriptEnabled = true
    webViewClient = WebViewClient()
}
