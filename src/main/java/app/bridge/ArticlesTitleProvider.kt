package app.bridge

import app.wrapper.StringsWrapper
import de.android.elffreunde.R

class ArticlesTitleProvider : StringsWrapper {
    override fun getCurrentGroupResId(): Int = R.string.auto_current_group
}
