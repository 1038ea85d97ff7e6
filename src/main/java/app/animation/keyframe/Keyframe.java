package app.animation.keyframe;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;

/**
 * A start value at a start frame with an optional end value and end frame, and the
 * interpolators used between them.
 */
public class Keyframe<T> {
    /**
     * Null only for keyframes built from a single value; the progress getters then use the full
     * range 0 to 1.
     */
    @Nullable public final LottieComposition composition;

    @Nullable public final T startValue;
    /**
     * endValue and endFrame are not final and can be set after construction.
     */
    @Nullable public T endValue;
    @Nullable public final Interpolator interpolator;

    @Nullable public final Interpolator xInterpolator;
    @Nullable public final Interpolator yInterpolator;

    public final float startFrame;
    @Nullable public Float endFrame;

    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one, and here means "not
     * computed yet". A progress that really equals it is simply computed again on each call.
     */
    public float startProgress = Float.MIN_VALUE;
    public float endProgress = Float.MIN_VALUE;

    // -3987645.8f and 784923401 mark cached values that have not been read yet.
    public float startValueFloat = -3987645.8f;
    public float endValueFloat = -3987645.8f;

    public int startValueInt = 784923401;
    public int endValueInt = 784923401;

    /**
     * startPoint and endPoint start null and are never set in this class.
     */
    public PointF startPoint = null;
    public PointF endPoint = null;

    /**
     * Single-interpolator form; xInterpolator and yInterpolator stay null.
     */
    public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
        @Nullable Interpolator interpolator, float startFrame, @Nullable Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Per-axis form; the single interpolator stays null.
     */
    public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
        @Nullable Interpolator xInterpolator, @Nullable Interpolator yInterpolator, float startFrame, @Nullable Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
        @Nullable Interpolator interpolator, @Nullable Interpolator xInterpolator, @Nullable Interpolator yInterpolator, float startFrame, @Nullable Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Creates a keyframe without composition or interpolators whose start and end value are
     * both the given value.
     */
    public Keyframe(T value) {
        this.composition = null;
        this.startValue = value;
        this.endValue = value;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        // With no composition the progress getters return 0 and 1, so these frames do not affect
        // progress.
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * True for keyframes from the single-value constructor.
     */
    public boolean hasNoInterpolator() {
        return interpolator == null && xInterpolator == null && yInterpolator == null;
    }

    /**
     * @return whether the progress lies between the start progress (inclusive) and the end
     * progress (exclusive).
     */
    public boolean containsProgress(@FloatRange(from = 0, to = 1) float progress) {
        // With the end exclusive, progress 1 is never contained when the end progress is 1,
        // including keyframes without a composition.
        return progress >= getStartProgress() && progress < getEndProgress();
    }

    public float getStartProgress() {
        LottieComposition composition = this.composition;
        if (composition == null) {
            return 0f;
        }
        if (startProgress == Float.MIN_VALUE) {
            // Example: composition start frame 10, 100 frames, startFrame 35 gives (35 - 10) / 100
            // = 0.25.
            startProgress = (startFrame - composition.getStartFrame()) / this.composition.getDurationFrames();
        }
        return startProgress;
    }

    public float getEndProgress() {
        if (composition == null) {
            return 1f;
        }
        if (endProgress == Float.MIN_VALUE) {
            // An open-ended keyframe runs to the end of the composition.
            if (endFrame == null) {
                endProgress = 1f;
            } else {
                float startProgress = getStartProgress();
                // Example: startFrame 35, endFrame 60, 100 frames gives 0.25 + 25 / 100 = 0.5.
                float endFrameProgress = (endFrame - startFrame) / composition.getDurationFrames();
                endProgress = startProgress + endFrameProgress;
            }
        }
        return endProgress;
    }

    public int getStartValueInt() {
        if (startValueInt == 784923401) {
            // Throws ClassCastException if startValue is not an Integer, and NullPointerException
            // if it is null. A value equal to the marker is cast again on each call, with the same
            // result.
            startValueInt = (Integer) startValue;
        }
        return startValueInt;
    }

    public int getEndValueInt() {
        if (endValueInt == 784923401) {
            endValueInt = (Integer) endValue;
        }
        return endValueInt;
    }

    public float getStartValueFloat() {
        if (startValueFloat == -3987645.8f) {
            // Same rule for Float. A null value throws NullPointerException when unboxed.
            startValueFloat = (Float) startValue;
        }
        return startValueFloat;
    }

    public float getEndValueFloat() {
        if (endValueFloat == -3987645.8f) {
            endValueFloat = (Float) endValue;
        }
        return endValueFloat;
    }

    @Override public String toString() {
        return "Keyframe{" + "startValue=" + startValue + ", endValue=" + endValue + ", startFrame=" + startFrame + ", endFrame=" + endFrame + ", interpolator=" + interpolator + '}';
    }
}
