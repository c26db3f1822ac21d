/*
 * Builds the home screen header row for a RecyclerView: a greeting, the username, profile and
 * check-in buttons, an optional check-in count line, and a two-tab sub-navigation that switches
 * between a grid of department tiles and a WebView. bind sets flavor-specific visibility, wires
 * the click listeners and configures the grid, then calls syncTab. syncTab moves the indicator and
 * shows the content of whichever tab currentlyShownTab holds. The tab state lives in the item
 * itself, so a tab click changes that field and re-runs syncTab on the same view. The tile grid is
 * fed through a DelegateAdapter owned by this item and refilled each time the club menu tab is
 * shown.
 */
package com.selsalix.motionvibe.ui.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.doOnNextLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.motionvibe.Flavor
import com.selsalix.motionvibe.Links
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.model.DepartmentImage
import com.selsalix.motionvibe.api.model.ScheduleItem
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.adapter.diffUtil.DelegateAdapter
import com.selsalix.motionvibe.ui.adapter.diffUtil.DiffUtilDisplayableItem
import com.selsalix.motionvibe.utils.TimeOfDay
import com.selsalix.motionvibe.utils.getTimeOfDay
import com.selsalix.motionvibe.utils.setup

/**
 * Header model for the home list. onLinkClicked takes a title, a URL and an optional Int. This
 * item always passes null for the Int and hands the same callback on to every tile.
 */
class HomeHeaderDisplayableItem(
    private val user: User,
    var scheduleList: List<ScheduleItem>?= null,
    var favoriteOrganizationID:Int,
    var subNavItems: List<DepartmentImage>? = null,
    val checkInCount:Int?,
    private val appUserId: Int,
    private val onProfileClicked: () -> Unit,
    private val onCheckInClicked: () -> Unit,
    private var currentlyShownTab: SubNavTab =SubNavTab.CLUB_MENU,
    private val onLinkClicked: (String, String, Int?) -> Unit): DiffUtilDisplayableItem {

    /**
     * Created once per item, so rebinding this item to another view reuses the same adapter. Only
     * showClubMenu replaces its contents.
     */
    private val adapter = DelegateAdapter()

    /**
     * Tabs of the sub-navigation; the constructor starts on CLUB_MENU unless told otherwise.
     */
    enum class SubNavTab {
        CLUB_MENU, VIBE
    }

    override fun getViewType(): ViewType {
        return ViewType.HOME_HEADER
    }

    /**
     * Sets up listeners and visibility on each bind. syncTab must run only after the WebView setup
     * and the grid adapter are in place, because either tab fills one of them.
     */
    override fun bind(view: View) {
        view.findViewById<Button>(R.id.subNavClubMenu).setOnClickListener {
            currentlyShownTab = SubNavTab.CLUB_MENU
            syncTab(view)
        }
        // For villasport the button row is INVISIBLE rather than GONE, so it still takes up its
        // space behind the solid background.
        if(Flavor.flavor==Flavor.villasport) {
            view.findViewById<ImageView>(R.id.homeHeaderSolidColorBackground).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.homeHeaderButtonLayout).visibility = View.INVISIBLE
            view.findViewById<View>(R.id.subNavIndicator).visibility = View.GONE
        }
                // healthtrax and mayfair drop the button row completely, so it takes no space.
                if(Flavor.flavor==Flavor.healthtrax||
                    Flavor.flavor==Flavor.mayfair){
                    view.findViewById<LinearLayout>(R.id.homeHeaderButtonLayout).visibility = View.GONE
                    view.findViewById<View>(R.id.subNavIndicator).visibility = View.GONE
                }
        // mayfair skips all Vibe wiring, so its Vibe button gets no listener. Listed flavors open
        // the vibe link through onLinkClicked, cambridgegroup opens a pros link, and every other
        // flavor switches the tab in place.
        if(Flavor.flavor!=Flavor.mayfair){
        if (Flavor.isMainFlavours||
            Flavor.flavor==Flavor.merritgoogle||
            Flavor.flavor==Flavor.healthtrax||
            Flavor.flavor==Flavor.wac||
            Flavor.flavor==Flavor.ymcahonolulu||
            Flavor.flavor==Flavor.ymcaaustin||
            Flavor.flavor==Flavor.transformationsfitness||
            Flavor.flavor==Flavor.ymcaoldcolony||
            Flavor.flavor==Flavor.ymcafoothills||
            Flavor.flavor==Flavor.ymcamarshall||
            Flavor.flavor==Flavor.ymcakeenefamily||
            Flavor.flavor==Flavor.ymcainlandnw||
            Flavor.flavor==Flavor.fitnessedge||
            Flavor.flavor==Flavor.focusonfitness||
                Flavor.flavor==Flavor.newmilford||
                Flavor.flavor==Flavor.jccweinstein||
                Flavor.flavor==Flavor.kohlsfitness||
                Flavor.flavor==Flavor.rockcreek||
            Flavor.flavor==Flavor.ironboundgym||
                Flavor.flavor==Flavor.jccns||
                Flavor.flavor==Flavor.ymcakalamazoo||
                Flavor.flavor==Flavor.ymcamontclair||
                Flavor.flavor==Flavor.ymcaracinefamily||
                Flavor.flavor==Flavor.ymcaacrc||
                Flavor.flavor==Flavor.ymcamankatofamily||
                Flavor.flavor==Flavor.ymcahopkinsville||
                Flavor.flavor==Flavor.ymcanorthwestern||
                Flavor.flavor==Flavor.ymcahampshire||
                Flavor.flavor==Flavor.galterlifecenter||
                Flavor.flavor==Flavor.ymcariverbrook||
                Flavor.flavor==Flavor.ymcametronorth||
                Flavor.flavor==Flavor.nasastarport||
                Flavor.flavor==Flavor.goldsbangor||
                Flavor.flavor==Flavor.ymcawestportweston||
                Flavor.flavor==Flavor.xtremefitnesssolutions||
                Flavor.flavor==Flavor.ymcagallatinvalley||
                Flavor.flavor==Flavor.yvibe||
                Flavor.flavor==Flavor.ymcabrbooking||
                Flavor.flavor==Flavor.fitnessformula
                ) {
            // The button's current label becomes the title passed to onLinkClicked.
            val subNavVibe = view.findViewById<Button>(R.id.subNavVibe)
            subNavVibe.setOnClickListener {
                onLinkClicked(subNavVibe.text.toString(), Links.vibe(), null)
            }
        } else if (Flavor.flavor==Flavor.cambridgegroup) {
            // cambridgegroup relabels the button, and its link is built from the user's own app
            // user ID and favorite organization ID.
            view.findViewById<Button>(R.id.subNavVibe).text = view.context.getString(R.string.home_subnav_fitnesspros)
            view.findViewById<Button>(R.id.subNavVibe).setOnClickListener {
                onLinkClicked(
                    view.context.getString(R.string.home_subnav_fitnesspros),
                    Links.vibeWithPros(user.appUserId, user.favoriteOrganizationID),
                    null
                )
            }
        } else {
            // Only here does the Vibe tab load inside the header, through showVibe.
            view.findViewById<Button>(R.id.subNavVibe).setOnClickListener {
                currentlyShownTab = SubNavTab.VIBE
                syncTab(view)
            }
        }}

        // The burn line is shown only for non-main flavors whose user.about equals "SH".
        if (Flavor.isMainFlavours || user.about != "SH") {
            view.findViewById<TextView>(R.id.homeHeaderBurn).visibility = View.GONE
        } else {
            setCheckInText(view.context, view.findViewById(R.id.homeHeaderBurn))
            view.findViewById<TextView>(R.id.homeHeaderBurn).visibility = View.VISIBLE
        }

        view.findViewById<WebView>(R.id.subNavWebView).setup()

        // With two columns, positions 0, 3 and 6 take a whole row each, while pairs such as 1–2
        // and 4–5 share a row.
        if (Flavor.flavor == Flavor.cambridgegroup) {
            // Every third item spans the full row
            val lookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position % 3 == 0) 2 else 1
                }
            }
            val layoutManager = GridLayoutManager(view.context, 2, RecyclerView.VERTICAL, false)
            layoutManager.spanSizeLookup = lookup
            view.findViewById<RecyclerView>(R.id.subNavRecyclerView).layoutManager = layoutManager
        } else {
            view.findViewById<RecyclerView>(R.id.subNavRecyclerView).layoutManager = GridLayoutManager(view.context, 2)
        }
        // The adapter is attached before syncTab, so the list that showClubMenu pushes goes into
        // an adapter the RecyclerView already uses.
        view.findViewById<RecyclerView>(R.id.subNavRecyclerView).adapter = adapter

        syncTab(view)

        view.findViewById<Button>(R.id.homeHeaderCheckIn).setOnClickListener {
            onCheckInClicked()
        }
        view.findViewById<Button>(R.id.homeHeaderCheckIn).visibility = View.VISIBLE

        view.findViewById<TextView>(R.id.homeHeaderUsername).text = user.firstName
        view.findViewById<ImageView>(R.id.homeHeaderProfile).setOnClickListener {
            onProfileClicked()
        }
        if(!Flavor.isMainFlavours) {
        // The time-of-day word is filled into the no-name greeting format; the username is shown
        // separately in homeHeaderUsername.
        val greeting = when (getTimeOfDay()) {
            TimeOfDay.Morning -> view.context.getString(R.string.greeting_morning)
            TimeOfDay.Afternoon -> view.context.getString(R.string.greeting_afternoon)
            TimeOfDay.Evening -> view.context.getString(R.string.greeting_evening)
        }
            view.findViewById<TextView>(R.id.homeHeaderGreeting).text = view.context.getString(R.string.home_profile_greeting_noName, greeting)

            view.findViewById<TextView>(R.id.homeHeaderGreeting).visibility = View.VISIBLE
        }
        else {
            view.findViewById<TextView>(R.id.homeHeaderGreeting).visibility = View.GONE
        }
        // Only jccweinstein swaps the header logo, to the splash logo.
        if(Flavor.flavor==Flavor.jccweinstein) {
            view.findViewById<ImageView>(R.id.homeHeaderLogo).setImageDrawable(view.context.getDrawable(R.drawable.ic_logo_splash))
        }

    }


    // Moves the indicator under the selected tab and shows that tab's content
    private fun syncTab(itemView: View) {
        // A button's left and width are reliable only once it has been laid out with no layout
        // pending; otherwise the offset waits for doOnNextLayout. For example, with left 100,
        // width 80 and margin_default 16, the indicator moves to 100 + 40 − 16 = 124.
        when (currentlyShownTab) {
            SubNavTab.CLUB_MENU -> {
                val clubMenu = itemView.findViewById<Button>(R.id.subNavClubMenu)
                if (ViewCompat.isLaidOut(clubMenu) && !clubMenu.isLayoutRequested) {
                    itemView.findViewById<View>(R.id.subNavIndicator).translationX = clubMenu.left + (clubMenu.width / 2F) - itemView.context.resources.getDimension(R.dimen.margin_default)
                } else {
                    clubMenu.doOnNextLayout { laidOut ->
                        itemView.findViewById<View>(R.id.subNavIndicator).translationX = laidOut.left + (laidOut.width / 2F) - itemView.context.resources.getDimension(R.dimen.margin_default)
                    }
                }

                showClubMenu(itemView)
            }
            SubNavTab.VIBE -> {
                val vibeTab = itemView.findViewById<Button>(R.id.subNavVibe)
                if (ViewCompat.isLaidOut(vibeTab) && !vibeTab.isLayoutRequested) {
                    itemView.findViewById<View>(R.id.subNavIndicator).translationX = vibeTab.left + (vibeTab.width / 2F) - itemView.context.resources.getDimension(R.dimen.margin_default)
                } else {
                    vibeTab.doOnNextLayout { laidOut ->
                        itemView.findViewById<View>(R.id.subNavIndicator).translationX = laidOut.left + (laidOut.width / 2F) - itemView.context.resources.getDimension(R.dimen.margin_default)
                    }
                }

                showVibe(itemView)
            }
        }
    }

    /**
     * Calls loadUrl each time the Vibe tab is selected, so switching back and forth loads the page
     * again.
     */
    private fun showVibe(itemView: View) {
        itemView.findViewById<RecyclerView>(R.id.subNavRecyclerView).visibility = View.GONE
        itemView.findViewById<WebView>(R.id.subNavWebView).visibility = View.VISIBLE
        itemView.findViewById<WebView>(R.id.subNavWebView).loadUrl(Links.vibe())
    }

    /**
     * If subNavItems is null, the grid is made visible but the adapter keeps whatever it held
     * before.
     */
    private fun showClubMenu(itemView: View) {
        itemView.findViewById<RecyclerView>(R.id.subNavRecyclerView).visibility = View.VISIBLE
        itemView.findViewById<WebView>(R.id.subNavWebView).visibility = View.GONE

        subNavItems?.let {
            val dataset : List<DepartmentImage>
            // For merritgoogle, mayfair and ymcamankatofamily, members whose memberType is
            // "VirtualOnly" see only tiles whose departmentName is "Virtual Fitness".
            if((Flavor.flavor==Flavor.merritgoogle||
                Flavor.flavor==Flavor.mayfair||
                Flavor.flavor==Flavor.ymcamankatofamily)&&
                user.memberType=="VirtualOnly"){
                dataset = it.filter { image -> image.departmentName=="Virtual Fitness" }
            }
            else{
                dataset = it
            }
            // With an odd item count the last item is flagged (except for cambridgegroup)
            val hasOddCount= dataset.size % 2 == 1
            // The flag is based on the filtered list, so with 5 tiles only index 4 gets true, and
            // with 4 tiles none do. For cambridgegroup it is always false.
            adapter.updateItems(dataset.mapIndexed { index, image ->
                SubNavItemDisplayableItem(
                    image,
                    favoriteOrganizationID,
                    index,
                        Flavor.flavor!=Flavor.cambridgegroup&&
                        hasOddCount&&
                                index==(dataset.size -1),
                    appUserId,
                    onLinkClicked
                )
            })
        }
    }

    /**
     * Because both checks always return false, DiffUtil treats each header as a new item and
     * rebinds it on every list update.
     */
    override fun isSameContent(other: DiffUtilDisplayableItem): Boolean {
        return false
    }

    override fun isSameItem(other: DiffUtilDisplayableItem): Boolean {
        return false
    }

    /**
     * A null checkInCount is shown as 0. The first place the number's digits appear in the
     * formatted text is made bold, up to one character past the number. If the text were "12
     * visits", the span would run from index 0 to 3 and cover "12 ".
     */
    private fun setCheckInText(context: Context, homeHeaderBurn: TextView) {
        val checkInText = context.getString(R.string.home_profile_checkInCount, checkInCount ?: 0)
        val spannable = SpannableString(checkInText)
        val numberText = (checkInCount ?: 0).toString()
        val numberStart = checkInText.indexOf(numberText)
        if (numberStart != -1) {
            val numberEnd = numberStart + numberText.length + 1
            spannable.setSpan(StyleSpan(Typeface.BOLD), numberStart, numberEnd, 0)
        }

        homeHeaderBurn.text = spannable
    }

}
