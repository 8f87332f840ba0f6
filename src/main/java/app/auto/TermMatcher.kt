/*
 * Text helpers for matching search terms against media text. matchesQuery tests a query either as
 * a whole word or as a case-insensitive substring, sanitize strips punctuation, and
 * filterStopWords drops German articles and prepositions. The regex in containsWholeWord serves
 * both matching and stop-word removal.
 */
package app.auto

import android.util.Log
import app.util2.StringUtils
import java.util.Locale

object TermMatcher {
    private fun containsWholeWord(
        term: String,
        terms: List<String>,
    ): Boolean {
        // Case-insensitive, with the term escaped literally and no letter allowed just before or
        // after it; digits and punctuation count as boundaries, so "an" matches "an" and "an2" but
        // not "and".
        val pattern = Regex("(?i)(?<!\\p{L})${Regex.escape(term)}(?!\\p{L})")
        terms.forEach {
            if (pattern.find(it) != null) {
                return true
            }
        }
        return false
    }

    fun matchesQuery(
        queryTerm: String,
        text: String?,
        wholeWord: Boolean,
    ): Boolean {
        if (text != null) {
            // check whole word matches
            val terms = text.lowercase(Locale.getDefault()).split(" ")
            if (wholeWord) {
                if (containsWholeWord(queryTerm, terms)) {
                    Log.d("logging_audio_auto", "found whole term match: $queryTerm")
                    return true
                }
            } else {
                // check matches as substring
                if (text.lowercase(Locale.getDefault())
                        .contains(
                                queryTerm.lowercase(Locale.getDefault()),
                                true,
                        )
                ) {
                    Log.d("logging_audio_auto", "found substring match: $queryTerm")
                    return true
                }
            }
        }
        return false
    }

    fun sanitize(input: String?): String? {
        // Null or empty input, as judged by StringUtils.isNullOrEmpty, is returned unchanged.
        if (StringUtils.isNullOrEmpty(input)) {
            return input
        }
        // Keeps only letters, digits and plain spaces, e.g. "Rock & Roll!" becomes "Rock  Roll"
        // with two spaces where the ampersand was.
        return input!!.replace("[^\\p{L}\\p{N} ]".toRegex(), "")
    }

    fun filterStopWords(terms: List<String>): List<String> {
        val stopWords =
                listOf(
                        "der",
                        "die",
                        "das",
                        "des",
                        "ein",
                        "eine",
                        "eines",
                        "einer",
                        "einen",
                        "ab",
                        "an",
                        "auf",
                        "aus",
                        "bei",
                        "bis",
                        "durch",
                        "für",
                        "in",
                        "mit",
                        "nach",
                        "ob",
                        "um",
                        "von",
                        "vor",
                        "zu",
                )
        val filteredTerms = ArrayList<String>()
        terms.forEach {
            // The term is the pattern and the stop words are the text, so a term is dropped only
            // when it equals a stop word ignoring case; "Die" is dropped, "eines" is dropped, but
            // "einst" is kept.
            if (!containsWholeWord(it, stopWords)) {
                filteredTerms.add(it)
            }
        }
        // If every term is a stop word, e.g. ["der", "die"], the original list is returned so the
        // query never becomes empty.
        if (filteredTerms.size > 0) {
            return filteredTerms
        }
        return terms
    }
}
