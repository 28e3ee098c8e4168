/*
 * Holds one frame's image metrics, motion and attitude readings, coverage state, uniqueness hash,
 * counters and optional hint fields as an immutable data class, and turns them into nested JSON.
 * toJson reads only the properties and groups the flat fields into sections (image, motion,
 * attitude, scenario, uniqueness, hints, pack, counts, perf), keeping timing and decision fields
 * at the top level.
 */
package app.myproblem.testmode

import org.json.JSONArray
import org.json.JSONObject

/**
 * 1프레임 “상황 패킷”. 카메라+IMU+판단 결과를 논리 모델로 조립.
 */
data class ContextPacket(
    // 시각/상태
    val tsMs: Long,
    val feedOn: Boolean,
    val decision: Decision,
    val dropReason: DropReason,
    val tickMs: Long,

    // 이미지
    val brightness: Float,
    val contrast: Float,
    val blurScore: Float,
    val laplacianVar: Float,                  // 선명도(라플라시안 분산)
    val complexity: Float,                    // 복잡도
    val glareScore: Float,                    // 반사/과포화 비율

    // 모션/기울기
    val isMoving: Boolean,
    val isShaking: Boolean,
    val shakeScore: Float,
    val frameDiffEnergy: Float,
    val pitchDeg: Float,
    val rollDeg: Float,
    val yawDeg: Float,
    val gyroMag: Float,
    val sectorId: Int,
    val sectorName: String,

    // 시나리오/커버리지
    val sectorsFilled: List<Int>,
    val scenario: String,

    // 유니크니스: pHash(Long) & 유니크 거리
    val pHash: Long,
    val uniqueDistance: Int,

    // 카운터/FPS
    val worthyCount: Int,
    val dropCount: Int,
    val cameraFps: Float,
    val analysisFps: Float,

    // 이미지 크기
    val width: Int,
    val height: Int,

    // 확장 슬롯
    val packVersion: String = "none",         // 미션팩 버전
    val captureRequestId: String? = null,     // 이벤트 상관관계
    val coach: String = "",                   // 코치 메시지
    val colorMatch: Float = 1f,               // 매치 점수
    val shapeMatch: Float = 1f,
    val textMatch: Float = 1f,
    val poseErrDeg: Float = 0f,
    val hintFailLabel: String = "",
    val ocrText: String = "",
    val sendReady: Boolean = false
) {
    /**
     * Each call builds a new JSONObject, and some keys differ from the property names: width and
     * height become w and h, poseErrDeg becomes poseErr, and hintFailLabel becomes failLabel.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("tsMs", tsMs)
        put("feedOn", feedOn)
        put("decision", decision.name)
        // decision is written by its name, but dropReason is written by its label property.
        put("dropReason", dropReason.label)
        put("sendReady", sendReady)
        put("tickMs", tickMs)
        put("image", JSONObject().apply {
            put("brightness", brightness); put("contrast", contrast); put("blurScore", blurScore)
            put("laplacianVar", laplacianVar); put("complexity", complexity); put("glareScore", glareScore)
            // Image size sits inside the image section rather than at the top level.
            put("w", width); put("h", height)
        })
        put("motion", JSONObject().apply {
            put("isMoving", isMoving); put("isShaking", isShaking); put("shakeScore", shakeScore)
            put("frameDiffEnergy", frameDiffEnergy); put("gyroMag", gyroMag)
        })
        put("attitude", JSONObject().apply {
            put("pitchDeg", pitchDeg); put("rollDeg", rollDeg); put("yawDeg", yawDeg)
            put("sectorId", sectorId); put("sectorName", sectorName)
        })
        put("scenario", JSONObject().apply {
            put("name", scenario)
            // JSONArray copies the list's elements, so an empty list becomes an empty array.
            put("sectorsFilled", JSONArray(sectorsFilled))
        })
        put("uniqueness", JSONObject().apply {
            // The hash is written as an unsigned decimal string, so -1L appears as
            // 18446744073709551615 rather than as a negative number.
            put("pHash", java.lang.Long.toUnsignedString(pHash))
            put("uniqueDistance", uniqueDistance)
        })
        put("hints", JSONObject().apply {
            // A null captureRequestId removes the key, so it is absent from hints rather than
            // written as null.
            put("captureRequestId", captureRequestId)
            put("coach", coach)
            put("colorMatch", colorMatch)
            put("shapeMatch", shapeMatch)
            put("textMatch", textMatch)
            put("poseErr", poseErrDeg)
            put("failLabel", hintFailLabel)
            // Only the first 120 characters of the OCR text are kept, and shorter text is written
            // whole.
            put("ocrText", ocrText.take(120))
        })
        put("pack", JSONObject().apply { put("version", packVersion) })
        put("counts", JSONObject().apply { put("worthy", worthyCount); put("drops", dropCount) })
        put("perf", JSONObject().apply { put("cameraFps", cameraFps); put("analysisFps", analysisFps) })
    }
}
