/*
 * Opens real activities from intents and reads the screen as a depth-first walk over the views
 * that are showing in the activity and in the latest dialog. Each step either writes into a
 * labelled field or taps a view. It then waits for requests to finish, follows any activity start
 * and prints the screen. Only one activity is acted on at a time, and it is replaced whenever an
 * intent with a component is started.
 */
package com.selsalix.motionvibe

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.webkit.WebView
import androidx.core.view.children
import com.selsalix.motionvibe.views.FloatingLabelEditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start, with Robolectric as its host: runs the web service stand-in on loopback, points the
 * app at it (api.url), opens the manifest's launcher activity and prints what the screen shows.
 * -Dsteps="Label=text;Text;..." acts as a user would: "Label=text" types into the field with that label,
 * any other step taps what shows that text and prints the screen again. -Dflavor picks a flavour.
 */
@RunWith(RobolectricTestRunner::class)
class Start : ClubTest() {
    private lateinit var activity: Activity

    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * Only the latest dialog is included, and only while it is showing. Views come out parent
     * before children, in the order they appear in the layout.
     */
    private fun shown(): Sequence<View> = listOfNotNull(activity.window.decorView,
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView).asSequence().flatMap { it.all() }.filter { it.isShown }

    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() } ?: emptySequence())

    private fun waitForRequests() {
        var quiet = 0
        // The counter resets whenever the progress view is visible, so the condition holds only
        // after 11 checks in a row where it is hidden or missing.
        settle { if (activity.findViewById<View>(R.id.progress)?.isShown == true) quiet = 0 else quiet++; quiet > 10 }
    }

    @Test
    fun start() {
        // The flavor property must match an enum constant name exactly, or valueOf throws
        // IllegalArgumentException.
        Flavor.flavor = Flavor.valueOf(System.getProperty("flavor", BuildConfig.FLAVOR))
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var toasts = 0
        // The leading "" makes the first pass only print the starting screen. For example,
        // -Dsteps="Username=ada;Log in" gives "", "Username=ada", "Log in".
        for (step in listOf("") + System.getProperty("steps", "").split(";").filter { it.isNotBlank() }) {
            // Appending "" lets a step without "=" still destructure: "Log in" gives label "Log
            // in" and text "", and "Email=a=b" gives label "Email" and text "a=b".
            val (label, text) = (step.split("=", limit = 2) + "").map { it.trim() }
            if (step.contains("=")) {
                // A field matches by the text of its first child, which must be a TextView. If no
                // visible field has that label, first() throws NoSuchElementException and the run
                // stops.
                shown().filterIsInstance<FloatingLabelEditText>().first { (it.getChildAt(0) as TextView).text == label }.text = text
                continue
            }
            // Walks up from the matched view to the first clickable ancestor or a direct child of
            // an AdapterView. List rows get performItemClick with their position, because their
            // clicks go through the list's item listener.
            if (step.isNotBlank()) shown().first { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }
                .let { view -> generateSequence(view) { it.parent as? View }.first { it.isClickable || it.parent is AdapterView<*> } }
                .let { (it.parent as? AdapterView<*>)?.run { performItemClick(it, getPositionForView(it), 0) } ?: it.performClick() }
            waitForRequests()
            // Intents without a component, such as links, are only printed. The second wait lets a
            // newly opened activity finish its own requests.
            shadowOf(activity).nextStartedActivity?.let { if (it.component != null) open(it) else println("opens ${it.dataString}") }
            waitForRequests()
            println("---- ${step.ifBlank { "started" }}")
            // Only the newest toast is printed, even if several appeared during this step.
            if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            shown().forEach {
                // EditText and CheckBox are both TextViews, so they must be tested before the
                // plain TextView branch. Views that match no branch print nothing.
                when {
                    it is EditText -> println("[${it.text}]" + (it.error?.let { error -> " ! $error" } ?: ""))
                    it is CheckBox -> println((if (it.isChecked) "[x] " else "[ ] ") + it.text)
                    it is TextView && it.text.isNotEmpty() -> println(it.text)
                    it is ImageView && it.contentDescription != null -> println("(${it.contentDescription})")
                    it is WebView -> println("(page ${it.url})")
                }
            }
        }
    }
}
