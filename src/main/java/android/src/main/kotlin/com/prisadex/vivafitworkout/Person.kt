package android.src.main.kotlin.com.prisadex.vivafitworkout

/** Detected person: its keypoints and overall score. */
class Person {
    /**
     * Starts empty with a zero score until a detection fills it.
     */
    var keypoints = mutableListOf<KeyPoint>()
    var score = 0f
}
