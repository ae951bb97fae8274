/*
 * Turns per-frame pitch estimates and RMS levels into Attack and Release events, with one stateful
 * onFrame call per audio hop. A frame counts only if it is confident and loud enough. The same
 * note must then repeat across frames before anything fires, and the held note's loudness floor
 * decides whether a louder frame counts as a re-strike.
 */
package com.welvino.domain

/**
 * 把逐帧的基频估计压成「音头」事件流。
 *
 * 连续 [confirmHops] 帧同主音才出 Attack；同主音里 RMS 比当前地板高 [onsetRatio]
 * 倍才算重拨新音，否则地板向下立即跟随、向上缓慢追赶。
 * 连续 [releaseHops] 帧无声或不可信才 Release、重置状态。
 */
class PitchStreamTracker(
    private val confidenceFloor: Double = 0.55,
    private val silenceRms: Float = PIANO_MIC_RMS_FLOOR,
    private val onsetRatio: Float = 1.45f,
    private val confirmHops: Int = 2,
    private val releaseHops: Int = 3,
) {
    /**
     * This is the currently sounding note. It is null before the first Attack and after a Release,
     * so Release fires at most once per held note.
     */
    private var active: Int? = null
    private var activeFloor = 1f
    /**
     * These hold the candidate note and the number of consecutive voiced frames that reported it.
     * Any unvoiced frame clears them.
     */
    private var pending = -1
    private var pendingCount = 0
    private var silent = 0

    fun onFrame(estimate: PitchEstimate?, rms: Float): PitchEvent? {
        val voiced = estimate != null &&
            estimate.confidence >= confidenceFloor && rms >= silenceRms
        if (!voiced) {
            silent++
            pending = -1
            pendingCount = 0
            if (silent >= releaseHops && active != null) {
                active = null
                activeFloor = 1f
                return PitchEvent.Release
            }
            return null
        }
        silent = 0
        val midi = estimate.midiNote
        if (midi == pending) {
            pendingCount++
        } else {
            pending = midi
            pendingCount = 1
        }
        // With confirmHops set to 2, a note fires on its second frame at the earliest. Later
        // frames of the same note keep the count above the threshold, so the re-strike check runs
        // on every one of them.
        if (pendingCount < confirmHops) return null
        if (midi == active) {
            // For example, with a floor of 0.10 and onsetRatio 1.45, an rms of 0.15 exceeds 0.145
            // and re-attacks, while an rms of 0.12 only lifts the floor to 0.1016.
            if (rms > activeFloor * onsetRatio) {
                // 同音明显重拨：再发一次 Attack。
                activeFloor = rms
                return PitchEvent.Attack(midi)
            }
            // 地板随衰减立即下降，随音量上升缓慢跟进。
            if (rms < activeFloor) {
                activeFloor = rms
            } else {
                activeFloor += (rms - activeFloor) * 0.08f
            }
            return null
        }
        // A different confirmed note replaces the active one directly, with no Release between
        // them.
        active = midi
        activeFloor = rms
        return PitchEvent.Attack(midi)
    }
}
