/*
 * Stand-in for com.stepstone.apprating:app-rating (no registry serves it): the listener through which
 * AppRatingDialog hands its result to the activity that showed it.
 */
package com.stepstone.apprating.listener

interface RatingDialogListener {
    // rate: the stars chosen (1-5), comment: the typed comment ("" without comment input)
    fun onPositiveButtonClicked(rate: Int, comment: String)

    fun onNegativeButtonClicked()

    fun onNeutralButtonClicked()
}
