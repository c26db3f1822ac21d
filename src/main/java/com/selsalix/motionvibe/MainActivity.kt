/*
 * The screen is chosen from the stored user each time show runs. With no user, the list is hidden
 * and the container gets the sign-up fragment. With a user, the favourite club is fetched and the
 * list is filled with one header item. On success, check-in and log-out redraw through show and a
 * club change redraws through showHome. Every request runs through attachProgressInterface with
 * this activity as the progress host and joins one set that is cleared in onDestroy.
 */
package com.selsalix.motionvibe

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.motionvibe.api.model.Organization
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.ui.adapter.HomeHeaderDisplayableItem
import com.selsalix.motionvibe.ui.adapter.diffUtil.DelegateAdapter
import com.selsalix.motionvibe.ui.fragment.SignUpFragment
import com.selsalix.motionvibe.utils.attachProgressInterface
import com.selsalix.motionvibe.utils.logError
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The launcher: sign-up while no user is stored, else the home list with the home club's header.
 */
class MainActivity : FragmentActivity(), ProgressInterface {
    /**
     * Lazy because application is not yet set while field initializers run, before the activity is
     * attached.
     */
    private val appService by lazy { (application as App).appService }
    private val adapter = DelegateAdapter()
    private val disposable = CompositeDisposable()
    private lateinit var homeList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        homeList = findViewById(R.id.homeList)
        homeList.layoutManager = LinearLayoutManager(this)
        homeList.adapter = adapter
        // show is run again after check-in and log-out, so it must work on a screen that is
        // already filled.
        show()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun show() {
        val user = User.get(this)
        homeList.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, SignUpFragment()).commit()
        } else {
            // With a stored user, nothing appears in the list until the favourite club, with its
            // departments, has been answered.
            user.getFavoriteOrganization(appService)
                .attachProgressInterface(this)
                .subscribe({ showHome(user, it) }, ::logError)
                .addTo(disposable)
        }
    }

    private fun showHome(user: User, organization: Organization) {
        // The list holds only this one header item, and updateItems diffs it against the previous
        // header; departments may be null and are passed on as they are.
        adapter.updateItems(listOf(HomeHeaderDisplayableItem(
            user,
            favoriteOrganizationID = user.favoriteOrganizationID,
            subNavItems = organization.departments,
            checkInCount = user.totalCheckIns,
            appUserId = user.appUserId,
            onProfileClicked = { showProfile(user) },
            onCheckInClicked = { checkIn(user) },
            onLinkClicked = { _, link, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
        )))
    }

    /**
     * After the check-in post, the user info is reloaded with the stored session, and show redraws
     * from the stored user; HomeTest expects the count to rise, e.g. from 12 to 13.
     */
    private fun checkIn(user: User) {
        appService.checkIn(user.appUserId, user.favoriteOrganizationID)
            .flatMap { User.getAppUserInfo(appService, user.sessionId!!, this) }
            .attachProgressInterface(this)
            .subscribe({ show() }, ::logError)
            .addTo(disposable)
    }

    /** The account dialog: pick another home club, or log out. */
    private fun showProfile(user: User) {
        // The club list is fetched each time the dialog opens; item positions follow clubs, so
        // which indexes the chosen club.
        user.getOrganizationsAsClubs(appService)
            .attachProgressInterface(this)
            .subscribe({ clubs ->
                AlertDialog.Builder(this)
                    .setTitle(R.string.home_chooseClub)
                    .setItems(clubs.map { it.name }.toTypedArray()) { _, which ->
                        user.updateFavoriteClub(appService, clubs[which].id, this, user.sessionId!!)
                            .attachProgressInterface(this)
                            .subscribe({ showHome(User.get(this)!!, it) }, ::logError)
                            .addTo(disposable)
                    }
                    .setNegativeButton(R.string.logout) { _, _ ->
                        User.clear(this)
                        // Clearing first makes show find no user and switch to sign-up.
                        show()
                    }
                    .show()
            }, ::logError)
            .addTo(disposable)
    }

    override fun showProgress() {
        findViewById<View>(R.id.progress).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        findViewById<View>(R.id.progress).visibility = View.GONE
    }
}
