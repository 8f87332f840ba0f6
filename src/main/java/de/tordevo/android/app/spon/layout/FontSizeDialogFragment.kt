/*
 * Shows a dialog whose two image buttons are passed to the hosting activity when that activity
 * implements PlayerControl. The down button calls onPause3 and the up button calls onPlay. With
 * any other host the buttons do nothing, and the dialog closes on back press or on a touch outside
 * it.
 */
package de.tordevo.android.app.spon.layout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import de.android.elffreunde.R

class FontSizeDialogFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Style and theme must be set here in onCreate, before the dialog is built, because later
        // calls do not restyle an existing dialog.
        setStyle(1, R.style.CustomAppTheme_Dialog_Dim)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_dialog_font_size, container, false)
        val decrease = root.findViewById<ImageView>(R.id.font_size_down_image_view)
        val increase = root.findViewById<ImageView>(R.id.font_size_up_image_view)
        decrease.setOnClickListener(View.OnClickListener { view ->
            val activity = activity
            // The activity is read at click time, so a detached fragment (null activity) or a host
            // that is not PlayerControl makes the click a no-op.
            if (activity is PlayerControl) {
                activity.onPause3()
            }
        })
        increase.setOnClickListener(View.OnClickListener { view ->
            val activity = activity
            if (activity is PlayerControl) {
                activity.onPlay()
            }
        })
        isCancelable = true
        val dialog = dialog
        // The safe call skips this step when no dialog object exists.
        dialog?.setCanceledOnTouchOutside(true)
        return root
    }

    companion object
}
