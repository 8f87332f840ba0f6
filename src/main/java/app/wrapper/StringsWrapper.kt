package app.wrapper

/** Strings the Android Auto catalogue needs from the app. */
interface StringsWrapper {
    /** group title of the second "current" list (the read-aloud articles) */
    fun getCurrentGroupResId(): Int
}
