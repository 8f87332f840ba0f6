/*
 * Adds a result-count text and previous/next buttons to the SearchView in a menu's search item,
 * and forwards query changes and button clicks to a SearchBarListener. attachToMenu must run
 * first: it stores the menu item and view, wires the query, attach-state and expand listeners, and
 * replaces the placeholder results view. Expanding the search hides the other visible menu items,
 * and collapsing restores exactly those, tracked through hiddenItemIds. hasQuery is set once any
 * non-empty query is typed and is reset when the search view leaves the window.
 */
package app.util

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import app.util2.BitmapTinter
import app.util2.StringUtils
import app.callbacks.SearchBarListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.android.elffreunde.R
import kotlin.math.roundToInt

class CustomizedSearchBar(
    private val context: Context, private val searchBarListener: SearchBarListener
) {
    /**
     * Both stay null until attachToMenu finds an action_search item, so collapseSearch does
     * nothing before then.
     */
    private var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null

    /**
     * This is a placeholder until attachToMenu replaces it with the view actually added to the
     * search bar, so text set earlier is not shown.
     */
    private var resultsView: TextView = TextView(context)

    private var expanded = false
    /**
     * Holds the ids of items this class hid on expand; it is created lazily and emptied after
     * those items are shown again.
     */
    private var hiddenItemIds: HashSet<Int>? = null

    /**
     * Stays true from the first non-empty query until the search view detaches, even if the text
     * is cleared in between.
     */
    private var hasQuery = false

    /**
     * Collapses the search action view, if one is currently active.
     */
    fun collapseSearch() {
        searchMenuItem?.collapseActionView()
    }

    /** Sets the text to be displayed inside the search bar; usually the count of search results. */
    fun setResultsText(searchResultsString: String) {
        resultsView.text = searchResultsString
    }

    /**
     * Returns without changes if the menu has no action_search item.
     */
    fun attachToMenu(menu: Menu, size: Int) {
        val searchItem = menu.findItem(R.id.action_search) ?: return
        searchMenuItem = searchItem
        val searchView: SearchView = searchItem.actionView as SearchView
        this.searchView = searchView

        val searchViewText: EditText = searchView.findViewById(R.id.search_src_text)
        val colorOnActionBar = com.google.android.material.color.MaterialColors.getColor(searchViewText, R.attr.colorOnActionBar)
        searchViewText.setTextColor(colorOnActionBar)
        searchViewText.setHintTextColor(colorOnActionBar)

        resultsView = TextView(context)
        resultsView.setTextColor(colorOnActionBar)

        val previousButton = Button(context)
        previousButton.background = BitmapTinter.getTintedDrawable(
            R.drawable.baseline_expand_less_black_24, R.attr.colorOnActionBar, context
        )
        val nextButton = Button(context)
        nextButton.background = BitmapTinter.getTintedDrawable(
            R.drawable.baseline_expand_more_black_24, R.attr.colorOnActionBar, context
        )

        // The buttons are square and sized from size, e.g. size 100 gives 60 by 60 px buttons,
        // with 10 dp side margins around previous and 12 dp after next.
        val buttonSize = (size * 0.6f).roundToInt()
        val positionButton = LinearLayout.LayoutParams(buttonSize, buttonSize)
        positionButton.leftMargin = ScreenUtils.dpToPx(10f, context)
        positionButton.rightMargin = ScreenUtils.dpToPx(10f, context)

        val nextPreviousButton = LinearLayout.LayoutParams(buttonSize, buttonSize)
        nextPreviousButton.rightMargin = ScreenUtils.dpToPx(12f, context)

        (searchView.getChildAt(0) as LinearLayout).addView(resultsView)
        (searchView.getChildAt(0) as LinearLayout).addView(previousButton, positionButton)
        (searchView.getChildAt(0) as LinearLayout).addView(nextButton, nextPreviousButton)

        (searchView.getChildAt(0) as LinearLayout).gravity = Gravity.CENTER_VERTICAL
        // Removes the default width cap so the expanded search can fill the action bar.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            private var currentText = ""

            override fun onQueryTextChange(newText: String): Boolean {
                Log.d("CustomizedSearchBar", "onQueryTextChange: |$newText|")
                this.currentText = newText
                hasQuery = hasQuery || this.currentText.isNotEmpty()
                // Empty text hides the count and reports a cleared query instead of a change;
                // INVISIBLE keeps the space the count takes.
                if (!StringUtils.isEmpty(this.currentText)) {
                    resultsView.visibility = View.VISIBLE
                    searchBarListener.onQueryChanged(this.currentText)
                } else {
                    resultsView.visibility = View.INVISIBLE
                    searchBarListener.onQueryCleared()
                }
                // Returning false lets the SearchView do its default handling as well.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                Log.d("CustomizedSearchBar", "onQueryTextSubmit: $query")
                return false
            }
        })

        searchView.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    searchBarListener.setSearchActive(true)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    searchBarListener.setSearchActive(false)
                    // if a query was entered, report the successful use of the
                    // CustomizedSearchBar to Crashlytics and reset the flag.
                    if (this@CustomizedSearchBar.hasQuery) {
                        this@CustomizedSearchBar.hasQuery = false
                        FirebaseCrashlytics.getInstance()
                            .recordException(Throwable("CustomizedSearchBar used successfully."))
                    }
                }
            })

        searchMenuItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                expanded = false
                // Show the menu items again that were hidden on expand.
                setOtherItemsVisible(menu, searchMenuItem!!, true)
                // Returning true lets the collapse go ahead; the expand handler does the same.
                return true
            }

            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                expanded = true
                // Hide the other menu items.
                setOtherItemsVisible(menu, searchMenuItem!!, false)
                return true
            }
        })

        nextButton.setOnClickListener { v: View -> this.onNextClicked(v) }
        previousButton.setOnClickListener { v: View -> this.onPreviousClicked(v) }
    }

    /**
     * Hiding records every other item that is visible at that moment; showing restores only the
     * recorded items and then clears the record. For example, with A visible and B hidden, expand
     * hides A and records it, and collapse shows A while B stays hidden.
     */
    private fun setOtherItemsVisible(
        menu: Menu,
        searchMenuItem: MenuItem,
        visible: Boolean
    ) {
        if (hiddenItemIds == null) {
            hiddenItemIds = HashSet()
        }
        val size = menu.size()
        for (i in 0 until size) {
            val item = menu.getItem(i)
            if (item === searchMenuItem) {
                continue
            }
            if (visible) {
                // show only items that were hidden before (i.e. by the search view)
                if (hiddenItemIds!!.contains(item.itemId)) {
                    item.isVisible = true
                }
            } else {
                if (item.isVisible) {
                    hiddenItemIds!!.add(item.itemId)
                    item.isVisible = false
                }
            }
        }
        if (visible) {
            hiddenItemIds!!.clear()
        }
    }

    /**
     * The clicked view is ignored; next and previous navigation is left to the listener.
     */
    private fun onNextClicked(v: View) {
        searchBarListener.onNext()
    }

    private fun onPreviousClicked(v: View) {
        searchBarListener.onPrevious()
    }

    companion object
}
