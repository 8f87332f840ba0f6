/*
 * A compound view that inflates a title, a description and a check box into itself, and passes
 * check changes on to one optional listener. The title and description start hidden and are shown
 * only when they are given non-empty text. The check state is held by the inner CheckBox, and
 * every setter relies on the child views that are looked up during construction.
 */
package de.tordevo.android.app.spon.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import de.android.elffreunde.R

class SubtitledCheckBox : LinearLayout {
    private var checkBox: CheckBox? = null
    private var descriptionView: TextView? = null
    private var listener: CheckedChangeListener? = null
    private var titleView: TextView? = null

    fun interface CheckedChangeListener {
        fun onCheckedChanged(subtitledCheckBox: SubtitledCheckBox, isChecked: Boolean)
    }

    /**
     * The compoundButton argument is dropped, so listeners get the wrapper view and never see the
     * inner CheckBox.
     */
    private fun notifyCheckedChanged(subtitledCheckBox: SubtitledCheckBox, compoundButton: CompoundButton?, isChecked: Boolean) {
        if (this.listener != null) {
            this.listener!!.onCheckedChanged(subtitledCheckBox, isChecked)
        }
    }


    constructor(context: Context) : this(context, null as AttributeSet?) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Because attachToRoot is true, the inflated children go directly under this LinearLayout
        // and root is this view itself, so the lookups below search its own children.
        val inflater = context.getSystemService("layout_inflater") as LayoutInflater
        val root = inflater.inflate(R.layout.subtitled_checkbox, this, true)
        titleView = root.findViewById<TextView>(R.id.subtitled_checkbox_title)
        descriptionView = root.findViewById<TextView>(R.id.subtitled_checkbox_description)
        checkBox = root.findViewById<CheckBox>(R.id.subtitled_checkbox)
        titleView?.setVisibility(View.GONE)
        descriptionView?.setVisibility(View.GONE)
    }

    fun setCheckedChangeListener(listener: CheckedChangeListener?) {
        this.listener = listener
        // A null listener clears the field but leaves the inner CheckBox callback registered; that
        // callback then does nothing because notifyCheckedChanged checks the field first.
        if (listener != null) {
            checkBox?.setOnCheckedChangeListener { compoundButton, isChecked -> notifyCheckedChanged(this@SubtitledCheckBox, compoundButton, isChecked) }
        }
    }

    fun setChecked(checked: Boolean) {
        // CheckBox fires its change callback only when the state actually changes, so setting the
        // current value notifies nobody.
        checkBox!!.setChecked(checked)
    }

    fun setDescription(subtitle: CharSequence?) {
        // Both null and empty text hide the row rather than show a blank line; the previous text
        // stays in the TextView while it is hidden.
        if (subtitle == null || subtitle.length == 0) {
            descriptionView?.setVisibility(View.GONE)
            return
        }
        descriptionView?.setText(subtitle)
        descriptionView?.setVisibility(View.VISIBLE)
    }

    fun setTitle(title: CharSequence?) {
        if (title == null || title.length == 0) {
            titleView?.setVisibility(View.GONE)
            return
        }
        titleView?.setText(title)
        titleView?.setVisibility(View.VISIBLE)
    }
}
