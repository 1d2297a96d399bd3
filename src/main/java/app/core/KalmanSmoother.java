/*
 * Smooths a short run of Kalman filter frames backwards to get a smoothed mean for the earliest
 * frame. smooth validates every frame and the links between neighbours, then walks from the last
 * frame to the first. At each step it uses solveCholesky to form gains from the stored prediction
 * covariance and folds the later smoothed mean into the earlier posterior. validateState guards
 * each state and checkedTimeDelta each time gap, and all three helpers report bad input by
 * throwing IllegalArgumentException with a short code.
 */
package app.core;

import app.tracking.KalmanState;
import app.tracking.KalmanStepFrame;
import app.tracking.RtsMean;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public abstract class KalmanSmoother {
    /**
     * Returns current minus previous in milliseconds only when the gap is positive and fits in a
     * long; 1500 and 1000 give 500, while equal times throw non_positive_time_delta.
     */
    public static long checkedTimeDelta(long currentMs, long previousMs) {
        if (currentMs <= previousMs) throw new IllegalArgumentException("non_positive_time_delta");
        // Only a negative previous can overflow the subtraction, and then Long.MAX_VALUE +
        // previousMs cannot itself overflow; for example, previous -10 with current MAX_VALUE - 5
        // throws.
        if (previousMs < 0L && currentMs > Long.MAX_VALUE + previousMs) {
            throw new IllegalArgumentException("time_delta_overflow");
        }
        return currentMs - previousMs;
    }

    public static RtsMean smooth(List frames) {
        // Accepts one to four frames; zero frames, or five or more, throw frame_count.
        if (frames.size() < 1 || frames.size() >= 5) throw new IllegalArgumentException("frame_count");
        List frameList = CollectionsKt.toList(frames);
        Iterator frameIterator = frameList.iterator();
        while (frameIterator.hasNext()) {
            KalmanStepFrame frame = (KalmanStepFrame) frameIterator.next();
            if (frame.timeMs < 0L) {
                throw new IllegalArgumentException("frame_time");
            }
            double latitude = frame.originLatitude;
            // Math.abs(v) <= Double.MAX_VALUE is false for NaN and both infinities, so this form
            // rejects non-finite values along with out-of-range ones.
            if (!(Math.abs(latitude) <= Double.MAX_VALUE && -90.0 <= latitude && latitude <= 90.0)) {
                throw new IllegalArgumentException("origin_latitude");
            }
            double longitude = frame.originLongitude;
            if (!(Math.abs(longitude) <= Double.MAX_VALUE && -180.0 <= longitude && longitude <= 180.0)) {
                throw new IllegalArgumentException("origin_longitude");
            }
            double cosLatitude = frame.originCosLatitude;
            // The value must lie in (0, 1]; the final test excludes zero.
            if (!(Math.abs(cosLatitude) <= Double.MAX_VALUE && 0.0 <= cosLatitude && cosLatitude <= 1.0 && cosLatitude > 0.0)) {
                throw new IllegalArgumentException("origin_cosine");
            }
            // The posterior is always checked, and the prediction only when present, since
            // segment-start frames carry none.
            validateState(frame.posterior);
            KalmanState prediction = frame.prediction;
            if (prediction != null) {
                validateState(prediction);
            }
            boolean segmentStart = frame.segmentStart;
            Double processNoise = frame.processNoise;
            Double transitionSeconds = frame.transitionSeconds;
            Long previousTimeMs = frame.previousTimeMs;
            // A segment-start frame must carry none of the four transition fields. Any other frame
            // needs all four, a non-negative previous time, and a positive finite transition
            // length and process noise.
            if (segmentStart) {
                if (previousTimeMs != null || prediction != null || transitionSeconds != null || processNoise != null) {
                    throw new IllegalArgumentException("segment_start_frame");
                }
            } else {
                if (previousTimeMs == null) {
                    throw new IllegalArgumentException("previous_time_missing");
                }
                long previousMs = previousTimeMs;
                if (previousMs < 0L) {
                    throw new IllegalArgumentException("previous_time");
                }
                if (prediction == null) {
                    throw new IllegalArgumentException("prediction_missing");
                }
                if (transitionSeconds == null) {
                    throw new IllegalArgumentException("transition_missing");
                }
                double transition = transitionSeconds;
                if (processNoise == null) {
                    throw new IllegalArgumentException("process_noise_missing");
                }
                double noise = processNoise;
                if (!(Math.abs(transition) <= Double.MAX_VALUE && transition > 0.0 && Math.abs(noise) <= Double.MAX_VALUE && noise > 0.0)) {
                    throw new IllegalArgumentException("transition_parameters");
                }
                // checkedTimeDelta throws unless this frame's time is strictly after its
                // previousTimeMs.
                if (checkedTimeDelta(frame.timeMs, previousMs) <= 0L) {
                    throw new IllegalArgumentException("frame_transition_time");
                }
            }
        }
        KalmanStepFrame first = (KalmanStepFrame) CollectionsKt.first(frameList);
        // A single frame has nothing later to smooth against, so its posterior mean is returned as
        // is.
        if (frameList.size() == 1) {
            return new RtsMean(
                first.posterior.x,
                first.posterior.y,
                first.posterior.vx,
                first.posterior.vy
            );
        } else {
            // The run may cover at most 8000 ms: frames at 0 and 8000 pass, while 0 and 8001 throw
            // frame_span. A last time that is not after the first throws inside checkedTimeDelta.
            if (checkedTimeDelta(((KalmanStepFrame) CollectionsKt.last(frameList)).timeMs, first.timeMs) > 8000L) {
                throw new IllegalArgumentException("frame_span");
            }

            // Neighbours must form one unbroken chain: no recentering after the earlier frame, no
            // new segment at the later one, the same origin, and a later previousTimeMs equal to
            // the earlier frame's time.
            for (int i = 1; i < frameList.size(); i++) {
                KalmanStepFrame leftItem = (KalmanStepFrame) frameList.get(i - 1);
                KalmanStepFrame rightItem = (KalmanStepFrame) frameList.get(i);
                if (leftItem.recenteredAfter) {
                    throw new IllegalArgumentException("recenter_boundary");
                }

                if (rightItem.segmentStart) {
                    throw new IllegalArgumentException("segment_boundary");
                }

                // Origins are compared with exact double equality, so any difference at all breaks
                // the run.
                if (leftItem.originLatitude != rightItem.originLatitude
                    || leftItem.originLongitude != rightItem.originLongitude
                    || leftItem.originCosLatitude != rightItem.originCosLatitude) {
                    throw new IllegalArgumentException("origin_mismatch");
                }

                Long rightPrevious = rightItem.previousTimeMs;
                // Together with the per-frame rule that time follows previousTimeMs, this makes
                // frame times strictly increasing.
                if (rightPrevious == null || rightPrevious.longValue() != leftItem.timeMs) {
                    throw new IllegalArgumentException("previous_time_mismatch");
                }
            }

            // Smoothing starts from the last frame, whose smoothed mean equals its filtered
            // posterior mean.
            KalmanState lPost = ((KalmanStepFrame) CollectionsKt.last(frameList)).posterior;
            RtsMean smoothed = new RtsMean(lPost.x, lPost.y, lPost.vx, lPost.vy);

            // Backward pass from the second-to-last frame to the first.
            for (int j = CollectionsKt.getLastIndex(frameList) - 1; -1 < j; j--) {
                KalmanStepFrame current = (KalmanStepFrame) frameList.get(j);
                KalmanStepFrame next = (KalmanStepFrame) frameList.get(j + 1);
                // Gap to the next frame in seconds; for example, times of 1000 and 1250 ms give
                // 0.25.
                double nextDt = (double) checkedTimeDelta(next.timeMs, current.timeMs) / 1000.0;
                if (!(Math.abs(nextDt) <= Double.MAX_VALUE && nextDt > 0.0)) {
                    throw new IllegalArgumentException("transition_dt");
                }

                double recordedDt = next.transitionSeconds;
                // The next frame's stored transitionSeconds must match the gap within a relative
                // 1e-12, with a floor of 1e-12; for 0.25 the allowed difference is max(1e-12,
                // 0.25e-12) = 1e-12.
                if (!(Math.abs(recordedDt) <= Double.MAX_VALUE && Math.abs(nextDt) <= Double.MAX_VALUE && Math.abs(recordedDt - nextDt) <= Math.max(1.0E-12, Math.max(Math.abs(recordedDt), Math.abs(nextDt)) * 1.0E-12))) {
                    throw new IllegalArgumentException("transition_dt_mismatch");
                }

                KalmanState prediction = next.prediction;
                KalmanState pPost = current.posterior;
                // Each gain row solves the next prediction covariance against one row of the
                // current posterior covariance times the transpose of [[1, dt], [0, 1]]. Position
                // uses [p00 + dt·p01, p01] and velocity uses [p01 + dt·p11, p11]. The same gains
                // serve both x and y, because each state holds one covariance.
                Pair positionGain = solveCholesky(prediction.p00, prediction.p01, prediction.p11, pPost.p00 + nextDt * pPost.p01, pPost.p01);
                Pair velocityGain = solveCholesky(prediction.p00, prediction.p01, prediction.p11, pPost.p01 + nextDt * pPost.p11, pPost.p11);
                double gain00 = ((Number) positionGain.getFirst()).doubleValue();
                double gain01 = ((Number) positionGain.getSecond()).doubleValue();
                double gain10 = ((Number) velocityGain.getFirst()).doubleValue();
                double gain11 = ((Number) velocityGain.getSecond()).doubleValue();
                // These are the differences between the later smoothed mean and the prediction
                // stored for that later frame.
                double deltaPosX = smoothed.posX - prediction.x;
                double deltaPosY = smoothed.posY - prediction.y;
                double deltaVelX = smoothed.velX - prediction.vx;
                double deltaVelY = smoothed.velY - prediction.vy;
                Iterable deltas = ArraysKt.asList(new Double[]{Double.valueOf(deltaPosX), Double.valueOf(deltaPosY), Double.valueOf(deltaVelX), Double.valueOf(deltaVelY)});
                boolean deltasIsCollection = deltas instanceof Collection;
                if (!(deltasIsCollection && ((Collection) deltas).isEmpty())) {
                    Iterator deltaIterator = deltas.iterator();
                    while (deltaIterator.hasNext()) {
                        // Each difference must be finite, tested with the same Math.abs form as
                        // the frame checks.
                        if (!(Math.abs(((Number) deltaIterator.next()).doubleValue()) <= Double.MAX_VALUE)) {
                            throw new IllegalArgumentException("state_delta");
                        }
                    }
                }

                // The smoothed mean is the current posterior plus gain times difference, with
                // position using gain00 and gain01 and velocity using gain10 and gain11. The
                // result becomes the later mean for the next, earlier step.
                double smoothedPosX = gain01 * deltaVelX + (gain00 * deltaPosX + pPost.x);
                double smoothedPosY = gain01 * deltaVelY + (gain00 * deltaPosY + pPost.y);
                double smoothedVelX = gain11 * deltaVelX + (deltaPosX * gain10 + pPost.vx);
                double smoothedVelY = deltaVelY * gain11 + (gain10 * deltaPosY + pPost.vy);
                smoothed = new RtsMean(smoothedPosX, smoothedPosY, smoothedVelX, smoothedVelY);
                Iterable smoothedValues = ArraysKt.asList(new Double[]{smoothedPosX, smoothedPosY, smoothedVelX, smoothedVelY});
                boolean smoothedIsCollection = smoothedValues instanceof Collection;
                if (!(smoothedIsCollection && ((Collection) smoothedValues).isEmpty())) {
                    Iterator smoothedIterator = smoothedValues.iterator();

                    while (smoothedIterator.hasNext()) {
                        if (!(Math.abs(((Number) smoothedIterator.next()).doubleValue()) <= Double.MAX_VALUE)) {
                            throw new IllegalArgumentException("smoothed_state");
                        }
                    }
                }
            }

            return smoothed;
        }
    }

    // Solves [[a, b], [b, c]] * x = [d, e] through the Cholesky factor of the matrix.
    public static Pair solveCholesky(double a, double b, double c, double d, double e) {
        Iterable inputs = ArraysKt.asList(new Double[]{a, b, c, d, e});
        boolean inputsIsCollection = inputs instanceof Collection;
        if (!(inputsIsCollection && ((Collection) inputs).isEmpty())) {
            Iterator inputIterator = inputs.iterator();
            while (inputIterator.hasNext()) {
                if (!(Math.abs(((Number) inputIterator.next()).doubleValue()) <= Double.MAX_VALUE)) {
                    throw new IllegalArgumentException("matrix_finite");
                }
            }
        }

        // Only a positive a admits a real factor; a zero or negative a throws the same
        // matrix_finite code as a non-finite input.
        if (a > 0.0) {
            double l00 = Math.sqrt(a);
            double l01 = b / l00;
            double schur = c - l01 * l01;
            // A non-positive Schur complement c - b²/a means the matrix is not positive definite,
            // so no real l11 exists.
            if (!(Math.abs(l00) <= Double.MAX_VALUE &&
                    Math.abs(l01) <= Double.MAX_VALUE &&
                    Math.abs(schur) <= Double.MAX_VALUE &&
                    schur > 0.0)) {
                throw new IllegalArgumentException("matrix_not_positive_definite");
            }

            // Forward and then back substitution. For example, a=4, b=2, c=5, d=8, e=9 gives
            // l00=2, l01=1, l11=2, y=(4, 2.5) and x=(1.375, 1.25), and indeed 4·1.375+2·1.25=8 and
            // 2·1.375+5·1.25=9.
            double l11 = Math.sqrt(schur);
            double y0 = d / l00;
            double y1 = (e - l01 * y0) / l11;
            double x1 = y1 / l11;
            double x0 = (y0 - l01 * x1) / l00;
            Iterable results = ArraysKt.asList(new Double[]{l11, y0, y1, x0, x1});
            boolean resultsIsCollection = results instanceof Collection;
            if (!(resultsIsCollection && ((Collection) results).isEmpty())) {
                Iterator resultIterator = results.iterator();

                while (resultIterator.hasNext()) {
                    if (!(Math.abs(((Number) resultIterator.next()).doubleValue()) <= Double.MAX_VALUE)) {
                        throw new IllegalArgumentException("matrix_solve");
                    }
                }
            }

            return new Pair(x0, x1);
        } else {
            throw new IllegalArgumentException("matrix_finite");
        }
    }

    /**
     * Rejects a state with any non-finite component, or whose covariance [[p00, p01], [p01, p11]]
     * is not positive definite. Definiteness is tested through positive diagonals and a positive
     * p11 - p01²/p00.
     */
    public static void validateState(KalmanState state) {
        Iterable values = ArraysKt.asList(new Double[]{state.x, state.y, state.vx, state.vy, state.p00, state.p01, state.p11});
        boolean valuesIsCollection = values instanceof Collection;
        if (!(valuesIsCollection && ((Collection) values).isEmpty())) {
            Iterator valueIterator = values.iterator();

            while (valueIterator.hasNext()) {
                if (!(Math.abs(((Number) valueIterator.next()).doubleValue()) <= Double.MAX_VALUE)) {
                    throw new IllegalArgumentException("state_finite");
                }
            }
        }

        if (!(state.p00 > 0.0 && state.p11 > 0.0)) {
            throw new IllegalArgumentException("state_covariance_diagonal");
        }

        double cov00 = state.p00;
        double scaled = state.p01 / Math.sqrt(cov00);
        // For p00=4, p01=2, p11=1, scaled is 1 and residual is 0, so the state is rejected; with
        // p11=2 the residual is 1 and the state passes.
        double residual = state.p11 - scaled * scaled;
        if (!(Math.abs(scaled) <= Double.MAX_VALUE &&
                Math.abs(residual) <= Double.MAX_VALUE &&
                residual > 0.0)) {
            throw new IllegalArgumentException("state_covariance_not_positive_definite");
        }
    }
}
