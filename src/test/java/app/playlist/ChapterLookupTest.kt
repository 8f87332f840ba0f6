package app.playlist

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChapterLookupTest {

    private val chapters = JSONArray("""[{"title":"Intro","timeCode":0},{"title":"Interview","timeCode":95},{"title":"Ende","timeCode":600}]""")

    @Test
    fun chaptersFromThePageBecomeMarkersAndTitles() {
        val (markers, titles) = ChapterLookup.parseChapters(chapters)!!
        assertEquals(listOf(0, 95, 600), markers)
        assertEquals(listOf("Intro", "Interview", "Ende"), titles)
        assertNull(ChapterLookup.parseChapters(JSONArray()))
        // the upload writes them back in the page's form
        assertEquals(chapters.toString(), ChapterLookup.buildChapters(titles, markers).toString())
    }

    /** The player sheet shows the title of the chapter the position is in. */
    @Test
    fun positionFindsItsChapter() {
        val markers = listOf(10, 95, 600)
        val titles = listOf("Intro", "Interview", "Ende")
        assertNull(ChapterLookup.findChapterTitle(titles, markers, 5))
        assertEquals("Intro", ChapterLookup.findChapterTitle(titles, markers, 94))
        assertEquals("Interview", ChapterLookup.findChapterTitle(titles, markers, 95))
        assertEquals("Ende", ChapterLookup.findChapterTitle(titles, markers, 3600))
        assertNull(ChapterLookup.findChapterTitle(null, markers, 100))
    }
}
