package library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.preferences.AppPreferences
import app.publications.OfflinePublication
import com.bumptech.glide.Glide
import de.android.elffreunde.R
import transition.IntentFactory

/**
 * Rows of the offline library: the top card with the auto-delete switch, then the saved publications
 * (a tap opens one in the offline reader, a swipe deletes it), or a row saying that there are none.
 */
class OfflineLibraryAdapter(
    private val listener: OfflineLibraryListener,
    private val items: MutableList<OfflinePublication>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class TopCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById(R.id.offline_library_auto_delete_checkbox)
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class PublicationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.offline_publication_image)
        val periodical: TextView = view.findViewById(R.id.offline_publication_periodical)
        val title: TextView = view.findViewById(R.id.offline_publication_title)
        val subtitle: TextView = view.findViewById(R.id.offline_publication_subtitle)
        val info: TextView = view.findViewById(R.id.offline_publication_info)
    }

    override fun getItemCount(): Int = 1 + if (items.isEmpty()) 1 else items.size

    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> TYPE_TOP_CARD
        items.isEmpty() -> TYPE_EMPTY
        else -> TYPE_PUBLICATION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_TOP_CARD -> TopCardViewHolder(inflater.inflate(R.layout.offline_library_top_card, parent, false))
            TYPE_EMPTY -> EmptyViewHolder(inflater.inflate(R.layout.offline_library_empty_row, parent, false))
            else -> PublicationViewHolder(inflater.inflate(R.layout.offline_library_publication_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TopCardViewHolder -> {
                holder.checkBox.setOnCheckedChangeListener(null)
                holder.checkBox.isChecked = AppPreferences.isOfflinePublicationsAutoDeleteEnabled()
                holder.checkBox.setOnCheckedChangeListener { _, isChecked -> listener.onTopCardCheckedChanged(isChecked) }
            }
            is EmptyViewHolder -> holder.itemView.setOnClickListener { listener.onReloadRequested() }
            is PublicationViewHolder -> bindPublication(holder, items[position - 1])
        }
    }

    private fun bindPublication(holder: PublicationViewHolder, publication: OfflinePublication) {
        val context = holder.itemView.context
        holder.periodical.text = publication.periodicalTitle
        holder.title.text = publication.publicationTitle
        holder.subtitle.text = publication.publicationSubtitle
        holder.info.text = context.getString(
            R.string.offline_publications_row_info,
            publication.publicationIssue,
            publication.publicationVolume,
            publication.fileSizeKb,
        )
        Glide.with(context).load(publication.titleImage).into(holder.image)
        holder.itemView.setOnClickListener {
            IntentFactory.instance.openOfflinePublication(
                publication.publicationId,
                publication.lastReadPageHash,
                publication.lastReadingYPosition,
                context,
            )
        }
    }

    /** Only publication rows can be swiped away. */
    fun isSwipeDisabled(position: Int): Boolean = getItemViewType(position) != TYPE_PUBLICATION

    fun onItemSwiped(holder: RecyclerView.ViewHolder) {
        val position = holder.bindingAdapterPosition
        if (isSwipeDisabled(position)) {
            notifyItemChanged(position)
            return
        }
        val publication = items.removeAt(position - 1)
        if (items.isEmpty()) {
            notifyItemChanged(position)
        } else {
            notifyItemRemoved(position)
        }
        listener.deletePublication(publication.publicationId)
    }

    fun clear() {
        items.clear()
    }

    fun setPublications(publications: List<OfflinePublication>) {
        items.addAll(publications)
    }

    companion object {
        private const val TYPE_TOP_CARD = 0
        private const val TYPE_EMPTY = 1
        private const val TYPE_PUBLICATION = 2
    }
}
