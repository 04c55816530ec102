package android.src.main.kotlin.com.prisadex.vivafitworkout

// BodyPart gives a enumerate to refer to each key points
enum class BodyPart {
    /**
     * Seventeen keypoints: face first, then limbs top-down, each left before right.
     */
    nose,
    leftEye,
    rightEye,
    leftEar,
    rightEar,
    leftShoulder,
    rightShoulder,
    leftElbow,
    rightElbow,
    leftWrist,
    rightWrist,
    leftHip,
    rightHip,
    leftKnee,
    rightKnee,
    leftAnkle,
    rightAnkle
}
