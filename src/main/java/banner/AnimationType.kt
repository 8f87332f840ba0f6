package banner

// How a banner appears: with the popup's default animation, or at once (redraws on resume/rotation)
enum class AnimationType {
    DEFAULT_ANIMATION, NO_ANIMATION
}
