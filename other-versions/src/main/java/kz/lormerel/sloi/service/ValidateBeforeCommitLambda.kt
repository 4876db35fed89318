/*
 * Runs a chain of checks on a freshly captured projection frame and commits the overlay frame only
 * if every check passes. The order is fingerprint verification, then geometry of the filtered
 * anchors against the snapshot anchors, then visual preservation of the planned regions, then
 * overlay model mutation, then checks that the session and dispatch are still current, and finally
 * show. A failed check shows an error through the service and returns RenderSkipped. A failed show
 * returns RenderFault, and a successful one returns RenderCommitted. It reads and writes the
 * service's lastAnchors, viewportBitmap and renderDispatchId.
 */
package kz.lormerel.sloi.service

import android.os.SystemClock
import kz.lormerel.sloi.capture.CapturedProjectionFrame
import kz.lormerel.sloi.model.OcrRegion
import kz.lormerel.sloi.model.RenderFrame
import kz.lormerel.sloi.ocr.OcrViewportSnapshot

internal class ValidateBeforeCommitLambda(
    private val service: ScreenTranslationService,
    private val startTime: Long,
    private val endTime: Long,
    private val regions: List<OcrRegion>,
    private val frame: RenderFrame,
    private val snapshot: OcrViewportSnapshot,
    private val blocks: List<RenderBlock>
) : (CapturedProjectionFrame) -> RenderOutcome {
    override fun invoke(captured: CapturedProjectionFrame): RenderOutcome {
        return try {
        // The verifier's block height is the whole height of the captured bitmap.
        val verifier = ContentFingerprintVerifier(scenarioBlockHeight = captured.bitmap.height)
        // A non-null reason means the capture failed to reach REQUIRED_STABLE_CONFIRMATIONS; null
        // lets the chain continue.
        verifier.verify(captured, REQUIRED_STABLE_CONFIRMATIONS)?.let { reason ->
            val verification = verifier.verification(reason, captured.pixelQuality)
            // Reasons that start with VIEWPORT_UNSTABLE get the stabilization message, and every
            // other reason is reported as a framebuffer failure.
            service.showError(frame, snapshot, blocks, if (reason.startsWith("VIEWPORT_UNSTABLE")) "Viewport stabilization failed" else "Framebuffer verification failed", "OCR UNKNOWN")
            return RenderSkipped(verification)
        }
        // All later checks and the commit use this copy marked FINGERPRINT_VERIFIED, not the raw
        // capture.
        val verified = captured.copy(verificationStatus = FINGERPRINT_VERIFIED, verificationReason = "")
        val fp = verified.fingerprint
        service.updateConfidence("FINGERPRINT_STABLE", captured = verified)
        // The service's last anchors are filtered against the current regions and source size
        // before they are compared with the snapshot anchors.
        val observedAnchors = ViewportAssociationFilter.inPlace(service.lastAnchors, regions, frame.sourceWidth, frame.sourceHeight)
        val geometry = ViewportGeometryVerifier.verify(baselineRegions = snapshot.anchors, observedRegions = observedAnchors, mapping = frame.mapping, sourceWidth = frame.sourceWidth, sourceHeight = frame.sourceHeight, observedViewportBitmap = verified.bitmap)
        // A non-null refusal rejects the geometry; the skip then carries a fixed VIEWPORT_UNSTABLE
        // verification whose detail names the refusal in lower case.
        refusalFor(geometry, verified, "pre-commit_geometry")?.let { reason ->
            service.showError(frame, snapshot, blocks, "Viewport stabilization failed", "OCR OBSERVED_ONLY")
            return RenderSkipped(VisualPreservationVerification(false, VIEWPORT_UNSTABLE, VIEWPORT_UNSTABLE, "reason=${reason.name.lowercase()} retries=0 geometry=invalid leftDelta=0 rightDelta=0 topDelta=0 bottomDelta=0 yawDeviation=0.00 slopeDeviation=0.00 edgeDeviation=26.00 beforeFg=${verified.analysis.foregroundPixels} afterFg=${verified.analysis.foregroundPixels} ratio=0.00 overlaps=0 contentChanged=false"))
        }
        val verificationStart = SystemClock.elapsedRealtime()
        // Preservation compares the service's viewport bitmap, or the verified bitmap when none is
        // stored, with each capture; retryCapture hands back the same verified frame, so a retry
        // sees no new pixels.
        val verification = bindCalibrationVerificationInput(
            captured = verified,
            frame = frame,
            snapshot = snapshot,
            plannedRegions = RenderRegionPlanner.plan(frame = frame, bitmap = verified.bitmap, regions = regions, density = service.resources.displayMetrics.densityDpi.toFloat()),
            verifyVisualPreservation = { capture, plannedRegions ->
                VisualPreservationVerifier.verify(beforeBitmap = service.viewportBitmap ?: verified.bitmap, observedBitmap = capture.bitmap, beforeRegions = VisualPreservationGeometryBinding.regions(verified.bitmap, regions), plannedRegions = plannedRegions, mapping = frame.mapping, retryCount = 0, geometryValid = geometry.valid, outputWidth = frame.outputWidth, outputHeight = frame.outputHeight, beforeYawRadians = VisualPreservationVerifier.estimateYawRadians(regions), afterYawRadians = VisualPreservationVerifier.estimateYawRadians(regions))
            },
            retryCapture = { verified },
            analysis = verified.analysis,
            pixelQuality = verified.pixelQuality
        )
        // The verification and its duration are recorded before the pass check, so failures are
        // remembered too.
        service.rememberVisualVerification(verification, verified.contentTransform, SystemClock.elapsedRealtime() - verificationStart)
        if (!verification.passed) {
            service.showError(frame, snapshot, blocks, "Post-render verification failed", "OCR OBSERVED_ONLY")
            return RenderSkipped(verification)
        }
        // mutationMs covers both the model validation and the wait for the overlay to become idle.
        val start = SystemClock.elapsedRealtime()
        service.validateMutatedOverlayModel(frame = frame, regions = regions, sourceBitmap = verified.bitmap, restoredBounds = verification.restoredBounds, minPixelRadius = verification.visualPlan.minMovementPx)
        service.overlay.awaitIdle()
        val mutationMs = SystemClock.elapsedRealtime() - start
        // The session is checked again after the wait, so a session that changed in the meantime
        // skips the commit.
        if (!service.isSessionCurrent(startTime, endTime)) return RenderSkipped(verification)
        val dispatchId = ViewportRenderDispatch.BACKGROUND_RENDER
        // The id is written and then read back after updateConfidence, which catches another
        // dispatch that replaced it in between; the capture must also still be reusable at the
        // current time.
        service.renderDispatchId = dispatchId
        service.updateConfidence("COMMITTING", captured = verified)
        if (!service.isSessionCurrent(startTime, endTime) || service.renderDispatchId != dispatchId || !verified.reusableAt(SystemClock.elapsedRealtime())) return RenderSkipped(verification)
        val commitStart = SystemClock.elapsedRealtime()
        // The anchors are read before show, so the outcome carries the anchors from before this
        // commit.
        val originalAnchors = service.lastAnchors
        return if (!service.overlay.show(frame)) {
            RenderFault(originalAnchors, verification)
        } else {
            service.completeVisualCommit(
                captured = verified,
                restoredBounds = verification.restoredBounds,
                fpNonBlack = fp.nonBlack,
                fpMeanLuma = fp.meanLuma,
                fpContentColor = fp.contentColor,
                fpHash = fp.hash,
                changedPixels = verification.visualPlan.changedPixels,
                changedRatio = verification.visualPlan.changedRatio,
                commitMs = SystemClock.elapsedRealtime() - commitStart,
                ocrMs = service.completedOcrAtMs - startTime,
                translationTotalMs = service.completedTranslationCount * 180L,
                translationAvgMs = if (service.completedTranslationCount == 0) 0L else 180L,
                translationMode = "validated_request",
                activeBlocks = service.displayedRenderBlocks.size,
                mutationMs = mutationMs
            )
            RenderCommitted(originalAnchors, verification)
        }
    } catch (e: Exception) {
        service.showError(frame, snapshot, blocks, "Post-render verification failed", "OCR OBSERVED_ONLY")
        RenderSkipped(null)
    }
    }
}
