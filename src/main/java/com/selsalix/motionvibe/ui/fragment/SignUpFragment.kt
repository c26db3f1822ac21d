/*
 * Shows a sign-up form and, when its button is tapped, sends the company, first name, last name
 * and email fields to User.signupBarcode using the application's LoginService. On success, the
 * returned user's appUserId and the same four field values are passed to SignUp2Fragment, which is
 * shown as a dialog. On failure, the error is logged, a short toast is shown and the exception is
 * recorded with Crashlytics. The subscription is added to disposable, and the back image triggers
 * the activity's back handling.
 */
package com.selsalix.motionvibe.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selsalix.motionvibe.App
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.LoginService
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.utils.NavigationSettings
import com.selsalix.motionvibe.utils.attachProgressInterface
import com.selsalix.motionvibe.utils.logError
import com.selsalix.motionvibe.utils.showDialogFragment
import com.selsalix.motionvibe.views.FloatingLabelEditText
import io.reactivex.rxkotlin.addTo

class SignUpFragment : BaseFragment() {

	override val layoutId: Int = R.layout.fragment_sign_up
	override val navigationSettings: NavigationSettings? = null

	/**
	 * Resolved on first use, so it needs an attached activity whose application is App;
	 * requireActivity throws if the fragment is detached.
	 */
	internal val loginService: LoginService by lazy { (requireActivity().application as App).loginService }

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		requireView().findViewById<ImageView>(R.id.signUpBack).setOnClickListener {
			requireActivity().onBackPressed()
		}

		// Fields are read at click time, so the latest typed text is sent; the activity must
		// implement ProgressInterface or the cast throws.
		requireView().findViewById<Button>(R.id.signUpButton).setOnClickListener {
			User
					.signupBarcode(
							loginService,
							requireView().findViewById<FloatingLabelEditText>(R.id.signupCompany).text,
							requireView().findViewById<FloatingLabelEditText>(R.id.signupFirstName).text,
							requireView().findViewById<FloatingLabelEditText>(R.id.signupLastName).text,
							requireView().findViewById<FloatingLabelEditText>(R.id.signupEmail).text)
					.attachProgressInterface(activity as ProgressInterface)
					.subscribe({ user ->
						showChangePassword(user.appUserId.toString())
					}, { error ->
						logError(error)
						// Every failure gets the same message, whatever the cause.
						Toast.makeText(context, R.string.error_failedToVerifyUser, Toast.LENGTH_SHORT).show()
						FirebaseCrashlytics.getInstance().recordException(error)
					})
					.addTo(disposable)
		}
	}

	/**
	 * The fields are passed as email, last name, first name, company, which is the reverse of the
	 * order given to signupBarcode.
	 */
	internal fun showChangePassword(userId: String) {
		showDialogFragment(
				SignUp2Fragment.getInstance(userId,
						requireView().findViewById<FloatingLabelEditText>(R.id.signupEmail).text,
						requireView().findViewById<FloatingLabelEditText>(R.id.signupLastName).text,
						requireView().findViewById<FloatingLabelEditText>(R.id.signupFirstName).text,
						requireView().findViewById<FloatingLabelEditText>(R.id.signupCompany).text))
	}
}
