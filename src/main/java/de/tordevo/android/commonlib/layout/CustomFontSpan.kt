package de.tordevo.android.commonlib.layout

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.util.Log

/**
 * A text drawn in the font the subclass names (a font file under assets/), usable wherever a
 * CharSequence is, e.g. as a toast's text.
 */
abstract class CustomFontSpan(text: CharSequence?, context: Context) : SpannableString(text ?: "") {

    protected abstract fun getFontAssetPath(): String

    init {
        val typeface = loadTypeface(context, getFontAssetPath())
        if (typeface != null) {
            setSpan(TypefaceSpan(typeface), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(paint: TextPaint) {
            paint.typeface = typeface
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = typeface
        }
    }

    companion object {
        private val typefaces = mutableMapOf<String, Typeface>()

        /** @return the font, loaded once per path, or null (default font) when the asset cannot be read */
        private fun loadTypeface(context: Context, path: String): Typeface? = synchronized(typefaces) {
            typefaces[path] ?: try {
                Typeface.createFromAsset(context.assets, path).also { typefaces[path] = it }
            } catch (e: RuntimeException) {
                Log.w("CustomFontSpan", "font $path not loaded: $e")
                null
            }
        }
    }
}
