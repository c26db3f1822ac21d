/*
 * Drives the sign-up steps of MainActivity under Robolectric by typing into the form views by id
 * and clicking the signUpButton, never calling the fragments directly. The helpers keep one order:
 * verify fills step 1 and submits, chooseLogin waits for step 2 before filling it, and toast and
 * startedMain wait for an outcome before reading it. Each test then judges the result by what the
 * app leaves behind: the fragment in the container, a toast, a field error, a started activity or
 * the user returned by User.get.
 */
package com.selsalix.motionvibe

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.fragment.SignUp2Fragment
import com.selsalix.motionvibe.ui.fragment.SignUp3Fragment
import com.selsalix.motionvibe.ui.fragment.SignUpFragment
import com.selsalix.motionvibe.views.FloatingLabelEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignUpTest : ClubTest() {

    private fun MainActivity.type(id: Int, text: String) {
        // Sets the view's text property directly, so no key events are sent, and findViewById
        // returns the first view with that id anywhere in the activity.
        findViewById<FloatingLabelEditText>(id).text = text
    }

    /**
     * Gives the fragment currently in R.id.container; the tests check its type with "is" to tell
     * which sign-up step is on screen.
     */
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)

    private fun MainActivity.toast(): String? {
        // The condition holds once any toast has been shown in this test, so a toast from an
        // earlier step would satisfy it as well.
        settle { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Step 1 with the member's barcode and last name, then step 2's fields. */
    private fun verify(barcode: String, lastName: String): MainActivity = launch().apply {
        type(R.id.signupCompany, barcode)
        // Only the barcode and last name vary between tests; the first name and email are always
        // the same. The click does not wait for the answer, so callers settle on the next fragment
        // or read a toast.
        type(R.id.signupFirstName, "Ada")
        type(R.id.signupLastName, lastName)
        type(R.id.signupEmail, "member@example.com")
        findViewById<View>(R.id.signUpButton).performClick()
    }

    private fun MainActivity.chooseLogin(username: String, password: String, repeat: String = password) {
        // The step 2 fields only exist once SignUp2Fragment is attached, so typing before this
        // wait could find no view. When a test calls this again while step 2 is still shown, the
        // condition already holds.
        settle { shown() is SignUp2Fragment }
        type(R.id.signupUsername, username)
        type(R.id.signupPassword, password)
        type(R.id.signupPasswordRepeat, repeat)
        findViewById<View>(R.id.signUpButton).performClick()
    }

    private fun MainActivity.startedMain(): Boolean {
        // Peeks while waiting so the recorded intent is not consumed, then takes it with
        // nextStartedActivity and compares its component class with MainActivity.
        settle { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity.component?.className == MainActivity::class.java.name
    }

    @Test
    fun launchWithoutUserShowsSignUpForm() {
        val activity = launch()
        assertTrue(activity.shown() is SignUpFragment)
        listOf(R.id.signupCompany, R.id.signupFirstName, R.id.signupLastName, R.id.signupEmail, R.id.signUpButton)
            .forEach { assertTrue(activity.findViewById<View>(it).isShown) }
        // Back on the first step finishes the activity rather than going to another screen.
        activity.findViewById<View>(R.id.signUpBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun knownMemberReachesStepTwo() {
        val activity = verify("1001", "Lovelace")
        settle { activity.shown() is SignUp2Fragment }
    }

    @Test
    fun unknownMemberIsNotVerified() {
        // Same barcode as the known member but another last name, so the check must fail on the
        // name alone; the form stays on step 1.
        val activity = verify("1001", "Byron")
        assertEquals(activity.getString(R.string.error_failedToVerifyUser), activity.toast())
        assertTrue(activity.shown() is SignUpFragment)
    }

    @Test
    fun clubFlavourSignsUpAndLogsIn() {
        val activity = verify("1001", "Lovelace")
        activity.chooseLogin("ada", "engine")
        assertTrue(activity.startedMain())
        // The !! makes the test fail with a NullPointerException if no user was stored. The
        // expected 101 and 1 are the values the served data holds for this member.
        val user = User.get(app)!!
        assertEquals(101, user.appUserId)
        assertEquals("ada", user.networkUserName)
        assertEquals(1, user.favoriteOrganizationID)
    }

    @Test
    fun passwordsThatDifferOrAreEmptyAreRefused() {
        val activity = verify("1001", "Lovelace")
        // Two cases: a repeat that differs by one letter, and both fields empty. Both must produce
        // the same signup_passwordsDontMatch error on the password field.
        for ((password, repeat) in listOf("engine" to "engines", "" to "")) {
            activity.chooseLogin("ada", password, repeat)
            assertEquals(activity.getString(R.string.signup_passwordsDontMatch),
                activity.findViewById<FloatingLabelEditText>(R.id.signupPassword).error)
        }
        // Neither refused attempt may leave step 2 or store a user.
        assertTrue(activity.shown() is SignUp2Fragment)
        assertEquals(null, User.get(app))
    }

    @Test
    fun takenUsernameShowsTheServersAnswer() {
        val activity = verify("1001", "Lovelace")
        activity.chooseLogin("grace", "engine")
        // The server's own message is expected word for word in the toast.
        assertEquals("The username grace is taken", activity.toast())
        assertEquals(null, User.get(app))
    }

    @Test
    fun mainFlavourSignsUpAtTheCheckedClub() {
        // This assignment sets a shared flavour value, and only the motionvibe flavour is expected
        // to add the club choice of step 3.
        Flavor.flavor = Flavor.motionvibe
        val activity = verify("1002", "Turing")
        activity.chooseLogin("alan", "enigma")
        settle { activity.shown() is SignUp3Fragment }
        val list = activity.findViewById<RecyclerView>(R.id.signUpRecycler)
        val button = activity.findViewById<View>(R.id.signUpButton)
        // Waits for both club rows. The button must stay disabled until a club is chosen.
        settle { list.childCount == 2 }
        assertFalse(button.isEnabled)
        list.getChildAt(1).performClick()
        list.getChildAt(0).performClick()
        // Row 1 is clicked first, then row 0; waiting until row 1 is unchecked shows that choosing
        // one club clears the other. The rows are cast to CheckBox.
        settle { !(list.getChildAt(1) as android.widget.CheckBox).isChecked }
        assertTrue(button.isEnabled)
        button.performClick()
        assertTrue(activity.startedMain())
        // The club in row 0 is expected to be the one with ID 1.
        assertEquals(1, User.get(app)!!.favoriteOrganizationID)
    }
}
