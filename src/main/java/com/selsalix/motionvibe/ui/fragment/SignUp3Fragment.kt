/*
 * Finishes sign-up: it reads the account details from the fragment arguments, loads the
 * organizations, and lets the user pick one. If only one organization comes back, it is picked
 * without asking. The chosen organization is sent with the details to `User.signup`, and a reply
 * containing "Success" leads to `login()` and then `MainActivity`. The fields are filled in
 * `onCreate` before any request reads them. The adapter belongs to the fragment, not the view, so
 * `onStart` fetches only while the adapter is empty. Every subscription is added to `disposable`.
 */
package com.selsalix.motionvibe.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selsalix.motionvibe.App
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.MainActivity
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.LoginService
import com.selsalix.motionvibe.api.model.IdValueResponse
import com.selsalix.motionvibe.api.model.Organization
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.ui.adapter.CheckableClubDisplayableItem
import com.selsalix.motionvibe.ui.adapter.diffUtil.DelegateAdapter
import com.selsalix.motionvibe.utils.NavigationSettings
import com.selsalix.motionvibe.utils.attachProgressInterface
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_sign_up_3.view.*

class SignUp3Fragment : BaseFragment() {
    override val layoutId: Int = R.layout.fragment_sign_up_3
    // Lazy, so `requireActivity()` runs at first use, not when the fragment is built before it is
    // attached.
    private val loginService: LoginService by lazy { (requireActivity().application as App).loginService }
    // Created with the fragment, so its items outlive view recreation; `onStart` tests `isEmpty()`
    // to avoid a second fetch.
    private val adapter = DelegateAdapter()

    override var navigationSettings: NavigationSettings? = null

    private lateinit var userId: String
    private lateinit var email: String
    private lateinit var firstName: String
    private lateinit var lastName: String
    private lateinit var newUsername: String
    private lateinit var newPassword: String
    private lateinit var newBarcode: String

    companion object {
        private const val KEY_USER_ID = "user"
        private const val KEY_EMAIL = "email"
        private const val KEY_FIRST_NAME = "firstName"
        private const val KEY_LAST_NAME = "lastName"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_BARCODE = "barcode"

        /**
         * `lastName` comes before `firstName` here, so positional callers must keep that order;
         * each value goes under its own key.
         */
        fun getInstance(
            userId: String,
            email: String,
            lastName: String,
            firstName: String,
            newUsername: String,
            newPassword: String,
            newBarcode: String
        ): SignUp3Fragment {
            val fragment = SignUp3Fragment()
            fragment.arguments = Bundle().apply {
                putString(KEY_USER_ID, userId)
                putString(KEY_EMAIL, email)
                putString(KEY_FIRST_NAME, firstName)
                putString(KEY_LAST_NAME, lastName)
                putString(KEY_USERNAME, newUsername)
                putString(KEY_PASSWORD, newPassword)
                putString(KEY_BARCODE, newBarcode)
            }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was made without `getInstance` or any key is missing, since both
        // `arguments` and every `getString` are forced non-null.
        with(arguments!!) {
            userId = getString(KEY_USER_ID)!!
            email = getString(KEY_EMAIL)!!
            firstName = getString(KEY_FIRST_NAME)!!
            lastName = getString(KEY_LAST_NAME)!!
            newUsername = getString(KEY_USERNAME)!!
            newPassword = getString(KEY_PASSWORD)!!
            newBarcode = getString(KEY_BARCODE)!!
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stays disabled until `onOrganizationChecked` enables it, so sign-up cannot start with no
        // organization chosen.
        requireView().signUpButton.isEnabled = false
        requireView().signUpRecycler.adapter = adapter
        // Change animations are turned off below, so the `notifyItemChanged` calls in
        // `onOrganizationChecked` redraw rows in place.
        requireView().signUpRecycler.layoutManager = LinearLayoutManager(context)
        (requireView().signUpRecycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
    }

    override fun onStart() {
        super.onStart()
        // With exactly one organization, sign-up starts at once. With zero, an empty list is
        // shown, the button stays disabled, and the next `onStart` fetches again.
        if (adapter.isEmpty())
            appService.getOrganizations()
                .subscribe({ organizations ->
                    if (organizations.size == 1) {
                        updateUser(organizations.first())
                    } else {
                        adapter.updateItems(organizations.map { organization ->
                            CheckableClubDisplayableItem(
                                organization,
                                false,
                                this::onOrganizationChecked
                            )
                        })
                    }
                }, { FirebaseCrashlytics.getInstance().recordException(it) })
                .addTo(disposable)
    }

    // Each check rebinds the button listener, so the last checked organization is the one signed
    // up with. Every other item is then unchecked.
    private fun onOrganizationChecked(organization: Organization) {
        requireView().signUpButton.isEnabled = true
        requireView().signUpButton.setOnClickListener {
            updateUser(organization)
        }
        // Assumes every item is a `CheckableClubDisplayableItem`, as `onStart` builds them. Only
        // rows that were checked get notified: with A, B checked and C, checking C resets B and
        // refreshes index 1 only.
        adapter.map { it as CheckableClubDisplayableItem }.forEachIndexed { i, displayableItem ->
            if (displayableItem.organization != organization) {
                val itemChecked = displayableItem.isItemChecked
                displayableItem.isItemChecked = false
                if (itemChecked) adapter.notifyItemChanged(i)
            }
        }
    }

    private fun updateUser(organization: Organization) {
        // `userId` must be a decimal integer string, or `toInt()` throws before any request is
        // made.
        User.signup(
            loginService,
            email,
            firstName,
            newBarcode,
            userId.toInt(),
            organization.organizationID,
            newPassword,
            newUsername,
            lastName
        ).attachProgressInterface(activity as ProgressInterface)
            .subscribe({ response ->
                if (response.value.contains("Success"))
                    // Success is a substring match on `response.value`; any other reply is shown
                    // as-is by `showMessage`.
                    login()
                else
                    showMessage(response)

            }, { FirebaseCrashlytics.getInstance().recordException(it) })
            .addTo(disposable)
    }

    private fun login() {
            User.login(loginService, requireContext(), newUsername, newPassword)
                .attachProgressInterface(activity as ProgressInterface)
                .subscribe({
                    // Whether login worked is judged by the stored `User` having an `appUserId`,
                    // not by the emission itself.
                    if (User.get(requireContext())?.appUserId == null)
                        Toast.makeText(context, R.string.login_error, Toast.LENGTH_SHORT).show()
                    else
                        startActivity(Intent(context, MainActivity::class.java))
                }, { throwable -> FirebaseCrashlytics.getInstance().recordException(throwable) })
                .addTo(disposable)
    }

    private fun showMessage(response: IdValueResponse) {
        // Shows the server's `value` text directly to the user.
        Toast.makeText(context, response.value, Toast.LENGTH_SHORT).show()
    }

}
