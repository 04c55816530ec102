/*
 * Mutable keypoint that Posenet fills, one per body part, for a Person.
 */
package android.src.main.kotlin.com.prisadex.vivafitworkout

/** One body part of a detected person: its position in pixels and its score. */
class KeyPoint {
    var bodyPart = BodyPart.nose
    var x = 0
    var y = 0
    var score = 0f
}
