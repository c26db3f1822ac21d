/*
 * Screens inflate the layout a subclass names, without attaching it to the container, and start
 * requests through the shared AppService.
 */
package com.selsalix.motionvibe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.selsalix.motionvibe.api.AppService
import com.selsalix.motionvibe.utils.NavigationSettings
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment : Fragment() {
    abstract val layoutId: Int
    abstract val navigationSettings: NavigationSettings?

    /**
     * Holds the requests started from the view; they are disposed when the view goes.
     */
    val disposable = CompositeDisposable()

    /**
     * Lazy because requireActivity throws until the fragment is attached.
     */
    val appService: AppService by lazy { (requireActivity().application as App).appService }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    override fun onDestroyView() {
        // clear rather than dispose, so the same set takes new requests if the view is created
        // again.
        disposable.clear()
        super.onDestroyView()
    }
}
