/*
 * Stand-in for com.stepstone.apprating:app-rating (no registry serves it): AppRatingDialog with the
 * Builder members the app calls. It shows a real dialog with the title, description, five stars with
 * their note texts, an optional comment field and the three buttons, and reports the buttons to the
 * activity when it implements RatingDialogListener.
 */
package com.stepstone.apprating

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.stepstone.apprating.listener.RatingDialogListener
import java.io.Serializable

class AppRatingDialog private constructor(private val activity: FragmentActivity, private val data: Builder.Data) {

    fun show() {
        val fragment = AppRatingDialogFragment()
        fragment.arguments = Bundle().apply { putSerializable(AppRatingDialogFragment.DATA, data) }
        fragment.isCancelable = data.cancelable
        fragment.show(activity.supportFragmentManager, TAG)
    }

    class Builder {
        class Data : Serializable {
            var positiveButtonText = ""
            var neutralButtonText = ""
            var negativeButtonText = ""
            var noteDescriptions: List<String> = emptyList()
            var defaultRating = 0
            var title = ""
            var description = ""
            var commentInputEnabled = true
            @ColorRes var starColor = 0
            @ColorRes var noteDescriptionTextColor = 0
            @ColorRes var titleTextColor = 0
            @ColorRes var descriptionTextColor = 0
            @ColorRes var commentTextColor = 0
            @ColorRes var dialogBackgroundColor = 0
            var cancelable = true
            var canceledOnTouchOutside = true
        }

        private val data = Data()

        fun setPositiveButtonText(text: String) = apply { data.positiveButtonText = text }
        fun setNeutralButtonText(text: String) = apply { data.neutralButtonText = text }
        fun setNegativeButtonText(text: String) = apply { data.negativeButtonText = text }
        fun setNoteDescriptions(noteDescriptions: List<String>) = apply { data.noteDescriptions = ArrayList(noteDescriptions) }
        fun setDefaultRating(rating: Int) = apply { data.defaultRating = rating }
        fun setTitle(title: String) = apply { data.title = title }
        fun setDescription(description: String) = apply { data.description = description }
        fun setCommentInputEnabled(enabled: Boolean) = apply { data.commentInputEnabled = enabled }
        fun setStarColor(@ColorRes color: Int) = apply { data.starColor = color }
        fun setNoteDescriptionTextColor(@ColorRes color: Int) = apply { data.noteDescriptionTextColor = color }
        fun setTitleTextColor(@ColorRes color: Int) = apply { data.titleTextColor = color }
        fun setDescriptionTextColor(@ColorRes color: Int) = apply { data.descriptionTextColor = color }
        fun setCommentTextColor(@ColorRes color: Int) = apply { data.commentTextColor = color }
        fun setDialogBackgroundColor(@ColorRes color: Int) = apply { data.dialogBackgroundColor = color }
        fun setCancelable(cancelable: Boolean) = apply { data.cancelable = cancelable }
        fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean) = apply { data.canceledOnTouchOutside = canceledOnTouchOutside }

        fun create(activity: FragmentActivity): AppRatingDialog = AppRatingDialog(activity, data)
    }

    class AppRatingDialogFragment : DialogFragment() {
        lateinit var ratingBar: RatingBar
            private set
        private lateinit var comment: EditText

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            @Suppress("DEPRECATION")
            val data = requireArguments().getSerializable(DATA) as Builder.Data
            val context = requireContext()
            fun color(@ColorRes res: Int, view: TextView) {
                if (res != 0) view.setTextColor(ContextCompat.getColor(context, res))
            }
            val padding = (24 * resources.displayMetrics.density).toInt()
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, 0)
                if (data.dialogBackgroundColor != 0) setBackgroundColor(ContextCompat.getColor(context, data.dialogBackgroundColor))
            }
            val title = TextView(context).apply { text = data.title; textSize = 20f }
            color(data.titleTextColor, title)
            val description = TextView(context).apply { text = data.description }
            color(data.descriptionTextColor, description)
            val note = TextView(context)
            color(data.noteDescriptionTextColor, note)
            ratingBar = RatingBar(context).apply {
                numStars = 5
                stepSize = 1f
                rating = data.defaultRating.toFloat()
                if (data.starColor != 0) progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, data.starColor))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            fun showNote(stars: Int) {
                note.text = data.noteDescriptions.getOrNull(stars - 1) ?: ""
            }
            showNote(data.defaultRating)
            comment = EditText(context)
            color(data.commentTextColor, comment)
            content.addView(title)
            content.addView(description)
            content.addView(ratingBar)
            content.addView(note)
            if (data.commentInputEnabled) content.addView(comment)

            val dialog = AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton(data.positiveButtonText) { _, _ ->
                    listener()?.onPositiveButtonClicked(ratingBar.rating.toInt(), comment.text.toString())
                }
                .setNeutralButton(data.neutralButtonText) { _, _ -> listener()?.onNeutralButtonClicked() }
                .setNegativeButton(data.negativeButtonText) { _, _ -> listener()?.onNegativeButtonClicked() }
                .create()
            dialog.setCanceledOnTouchOutside(data.canceledOnTouchOutside)
            // submitting needs at least one star
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = ratingBar.rating >= 1f
            }
            ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
                showNote(rating.toInt())
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = rating >= 1f
            }
            return dialog
        }

        private fun listener(): RatingDialogListener? = activity as? RatingDialogListener

        companion object {
            const val DATA = "app_rating_dialog_data"
        }
    }

    companion object {
        const val TAG = "AppRatingDialog"
    }
}
