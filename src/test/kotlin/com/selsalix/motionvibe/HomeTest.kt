/*
 * Robolectric tests of the home screen against the server that ClubTest starts for each test. Most
 * tests log a member in through User.login, which stores the user, then launch MainActivity and
 * poll with settle, because requests finish on their own threads. Expected texts come from the
 * app's string resources, not literals.
 */
package com.selsalix.motionvibe

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.fragment.SignUpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest : ClubTest() {

    /** Logs the member in as sign-up does, then opens home and waits for the club menu. */
    private fun home(username: String, password: String): MainActivity {
        User.login(app.loginService, app, username, password).blockingFirst()
        // Waiting for tiles means the club's departments have arrived and have been laid out.
        return launch().also { settle { it.tiles().isNotEmpty() } }
    }

    private fun MainActivity.tiles(): List<String> {
        // Null until the header is bound, giving an empty list that settle can keep polling.
        val tiles = findViewById<RecyclerView>(R.id.subNavRecyclerView) ?: return emptyList()
        // childCount counts the laid-out children, not the adapter's items.
        return (0 until tiles.childCount).map { tiles.getChildAt(it).findViewById<TextView>(R.id.subNavItemName).text.toString() }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text

    private fun MainActivity.profileDialog(): AlertDialog {
        findViewById<View>(R.id.homeHeaderProfile).performClick()
        // The dialog opens only after the club list request answers, hence the wait.
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun headerShowsTheStoredUserAndHomeClub() {
        val activity = home("grace", "cobol")
        assertEquals("Grace", activity.text(R.id.homeHeaderUsername))
        val greetings = listOf(R.string.greeting_morning, R.string.greeting_afternoon, R.string.greeting_evening)
            .map { activity.getString(R.string.home_profile_greeting_noName, activity.getString(it)) }
        // The greeting depends on the clock, so any of the three day parts is accepted.
        assertTrue(activity.text(R.id.homeHeaderGreeting).toString() in greetings)
        val burn = activity.text(R.id.homeHeaderBurn) as Spanned
        assertEquals(activity.getString(R.string.home_profile_checkInCount, 12), burn.toString())
        // Exactly one bold span must exist, and it must start where the count's digits start.
        val bold = burn.getSpans(0, burn.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals(burn.indexOf("12"), burn.getSpanStart(bold))
        assertEquals(listOf("Group Fitness", "Aquatics", "Virtual Fitness"), activity.tiles())

        // Child 1 is the second tile; its click must start a view intent for that department's
        // link.
        activity.findViewById<RecyclerView>(R.id.subNavRecyclerView).getChildAt(1).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://club.example/riverside/aquatics", opened.dataString)
    }

    @Test
    fun virtualOnlyMembersSeeOnlyVirtualFitnessInTheirFlavours() {
        // Set before home so the activity reads this flavour; ClubTest sets it back before each
        // test.
        Flavor.flavor = Flavor.merritgoogle
        assertEquals(listOf("Virtual Fitness"), home("edsger", "goto").tiles())
    }

    @Test
    fun vibeShowsInPlaceOrOpensAsALink() {
        val activity = home("grace", "cobol")
        activity.findViewById<View>(R.id.subNavVibe).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<WebView>(R.id.subNavWebView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.subNavRecyclerView).visibility)

        // A second activity launched under another flavour covers the other branch in the same
        // run.
        Flavor.flavor = Flavor.wac
        val linked = home("grace", "cobol")
        linked.findViewById<View>(R.id.subNavVibe).performClick()
        // In this flavour the click opens Links.vibe() as an intent, and the tiles stay visible.
        assertEquals(Links.vibe(), shadowOf(linked).nextStartedActivity.dataString)
        assertEquals(View.VISIBLE, linked.findViewById<View>(R.id.subNavRecyclerView).visibility)
    }

    @Test
    fun checkInRaisesTheCountShown() {
        val activity = home("grace", "cobol")
        activity.findViewById<View>(R.id.homeHeaderCheckIn).performClick()
        val expected = activity.getString(R.string.home_profile_checkInCount, 13)
        // Waits until the header is redrawn from the reloaded user, then checks the stored copy as
        // well.
        settle { activity.text(R.id.homeHeaderBurn).toString() == expected }
        assertEquals(13, User.get(app)!!.totalCheckIns)
    }

    @Test
    fun scheduleListIsTheUsersOwn() {
        User.login(app.loginService, app, "grace", "cobol").blockingFirst()
        // No activity is involved, so blockingFirst waits on the test thread.
        assertEquals(listOf("Spin"), User.get(app)!!.getScheduleList(app.appService).blockingFirst().map { it.className })
    }

    @Test
    fun profileDialogChangesTheHomeClub() {
        val activity = home("grace", "cobol")
        // Item 1 is the second club; its tiles and id 2 must replace the first club's.
        shadowOf(activity.profileDialog()).clickOnItem(1)
        settle { activity.tiles() == listOf("Personal Training", "Virtual Fitness") }
        assertEquals(2, User.get(app)!!.favoriteOrganizationID)
    }

    @Test
    fun logOutReturnsToSignUp() {
        val activity = home("grace", "cobol")
        activity.profileDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Log-out must put SignUpFragment in the container, clear the stored user and hide the
        // home list.
        settle { activity.supportFragmentManager.findFragmentById(R.id.container) is SignUpFragment }
        assertEquals(null, User.get(app))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homeList).visibility)
    }
}
