/*
 * Second sign-up step: it collects a username and a matching password for a user whose id, email,
 * names and company arrive as fragment arguments. getInstance packs those five strings into the
 * arguments Bundle and onCreate reads them back. Once the password check passes, main flavours
 * pass everything to SignUp3Fragment as a dialog, while other flavours call updateUser. On a
 * "Success" reply, updateUser chains into login, which then opens MainActivity. Both network calls
 * report progress through the host activity, which must implement ProgressInterface, and are added
 * to the shared disposable.
 */
package com.selsalix.motionvibe.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selsalix.motionvibe.App
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.Flavor
import com.selsalix.motionvibe.MainActivity
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.LoginService
import com.selsalix.motionvibe.api.model.IdValueResponse
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.utils.NavigationSettings
import com.selsalix.motionvibe.utils.attachProgressInterface
import com.selsalix.motionvibe.utils.showDialogFragment
import com.selsalix.motionvibe.views.FloatingLabelEditText
import io.reactivex.rxkotlin.addTo

class SignUp2Fragment : BaseFragment() {
    override val layoutId = R.layout.fragment_sign_up_2

    override val navigationSettings: NavigationSettings? = null

    private lateinit var userId: String
    private lateinit var email: String
    private lateinit var firstName: String
    private lateinit var lastName: String
    private lateinit var company: String
    /**
     * Resolved on first use through requireActivity, so it is only read from click handlers, after
     * the fragment is attached.
     */
    private val loginService: LoginService by lazy {
        (requireActivity().application as App).loginService
    }

    companion object {
        private const val KEY_USER_ID = "user"
        private const val KEY_EMAIL = "email"
        private const val KEY_FIRST_NAME = "firstName"
        private const val KEY_LAST_NAME = "lastName"
        private const val KEY_COMPANY = "company"

        /**
         * lastName comes before firstName in this parameter list, and the SignUp3Fragment call
         * below passes its values in the same order.
         */
        fun getInstance(
            userId: String,
            email: String,
            lastName: String,
            firstName: String,
            company: String
        ): SignUp2Fragment {
            val fragment = SignUp2Fragment()
            val bundle = Bundle()
            bundle.putString(KEY_USER_ID, userId)
            bundle.putString(KEY_EMAIL, email)
            bundle.putString(KEY_FIRST_NAME, firstName)
            bundle.putString(KEY_COMPANY, company)
            bundle.putString(KEY_LAST_NAME, lastName)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be built through getInstance: if arguments or any of the five strings
        // is null, the not-null assertions throw.
        arguments!!.let {
            userId = it.getString(KEY_USER_ID)!!
            email = it.getString(KEY_EMAIL)!!
            firstName = it.getString(KEY_FIRST_NAME)!!
            lastName = it.getString(KEY_LAST_NAME)!!
            company = it.getString(KEY_COMPANY)!!
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.signUpButton).setOnClickListener {
            val passwordField = requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword)
            val repeatField = requireView().findViewById<FloatingLabelEditText>(R.id.signupPasswordRepeat)
            // An empty password, or one that differs from the repeat field, sets the error on the
            // password field only. For example, "abc" against "abd" is rejected and nothing is
            // sent.
            if (passwordField.text.isEmpty() || passwordField.text != repeatField.text) {
                passwordField.error = getString(R.string.signup_passwordsDontMatch)
            } else if (Flavor.isMainFlavours) {
                // The network-wide app lets the member pick a home club before signing up.
                showDialogFragment(SignUp3Fragment.getInstance(userId, email, lastName, firstName,
                    requireView().findViewById<FloatingLabelEditText>(R.id.signupUsername).text, passwordField.text, company))
            } else {
                // Flavours other than the main ones create the account here directly and skip the
                // club-picking dialog.
                updateUser()
            }
        }
    }

    /**
     * Username and password are read from the fields at the moment of the call. If userId is not
     * numeric, toInt throws NumberFormatException before any request is made.
     */
    private fun updateUser() {
        User.signup(
            loginService,
            email,
            firstName = firstName,
            company = company,
            newAppUserId = userId.toInt(),
            newPassword = requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword).text,
            newUserName = requireView().findViewById<FloatingLabelEditText>(R.id.signupUsername).text,
            lastName = lastName
        )
            .attachProgressInterface(activity as ProgressInterface)
            .subscribe(
                {
                    // The reply is accepted when its value contains "Success" anywhere; any other
                    // text is shown to the user as a toast.
                    if (it.value.contains("Success"))
                        login()
                    else
                        showMessage(it)
                },
                {
                    // Network or parsing failures are only reported to Crashlytics, and the user
                    // gets no message.
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
            )
            .addTo(disposable)
    }

    private fun login() {
        // Logs in with the same username and password that were just registered.
        User.login(
            loginService,
            requireContext(),
            username = requireView().findViewById<FloatingLabelEditText>(R.id.signupUsername).text,
            password = requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword).text
        )
            .attachProgressInterface(activity as ProgressInterface)
            .subscribe(
                {
                    val user = User.get(requireContext())
                    // login success alone is not enough: the stored user must exist and carry an
                    // appUserId, otherwise a login error toast is shown.
                    if (user?.appUserId == null) {
                        Toast.makeText(context, R.string.login_error, Toast.LENGTH_SHORT).show()
                    } else {
                        startActivity(Intent(context, MainActivity::class.java))
                    }
                },
                {
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
            )
            .addTo(disposable)
    }

    /**
     * Shows the server's value text directly, without mapping it to a string resource.
     */
    private fun showMessage(response: IdValueResponse) {
        Toast.makeText(context, response.value, Toast.LENGTH_SHORT).show()
    }
}
