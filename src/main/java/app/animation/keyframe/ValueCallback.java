package app.animation.keyframe;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

/**
 * Supplies a value for keyframe values; by default always the stored value.
 */
public class ValueCallback<T> {

	/**
	 * This one instance is reused for every computeValue call, so its fields only hold the latest
	 * keyframe's values.
	 */
	public final KeyframeValues<T> values = new KeyframeValues<>();

	@Nullable public T value = null;

	public ValueCallback(@Nullable T staticValue) {
		this.value = staticValue;
	}

  /**
   * Hook for manually interpreting the keyframe values.
   *
   * @return The value that should be used for this frame.
   */
	@Nullable public T getValue(KeyframeValues<T> keyframeValues) {
		// The default ignores keyframeValues and returns the stored value, which may be null.
		return this.value;
	}

    @Nullable
	@RestrictTo(RestrictTo.Scope.LIBRARY)
	public final T computeValue(float startFrame, float endFrame, T startValue, T endValue, float linearKeyframeProgress, float endFrameProgress, float heightAtTime) {
		// Only startValue and endValue reach getValue; setValues drops the frame and progress
		// numbers.
		values.setValues(startFrame, endFrame, startValue, endValue, linearKeyframeProgress, endFrameProgress, heightAtTime);
		return this.getValue(values);
	}

	// Does nothing; the animation is not kept.
	@RestrictTo(RestrictTo.Scope.LIBRARY)
	public final void setAnimation(@Nullable BaseKeyframeAnimation<?, ?> animation) {
    }
}
