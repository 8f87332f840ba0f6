package app.util

import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/** Keeps bottom-sheet dialogs from stretching over the whole width of a tablet. */
object DialogSizer {
    private const val TABLET_MIN_WIDTH_DP = 600
    private const val MAX_DIALOG_WIDTH_DP = 600

    @JvmStatic
    fun resizeTabletDialog(dialogFragment: DialogFragment) {
        val resources = dialogFragment.resources
        if (resources.configuration.smallestScreenWidthDp < TABLET_MIN_WIDTH_DP) {
            return
        }
        val width = (MAX_DIALOG_WIDTH_DP * resources.displayMetrics.density).toInt()
        dialogFragment.dialog?.window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
