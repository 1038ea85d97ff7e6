package app.animation.keyframe;

import androidx.annotation.RestrictTo;

public class KeyframeValues<T> {

    public T startValue;
    public T endValue;

  /**
   * Stores the start and end values; the other arguments are not kept.
   */
    @RestrictTo(RestrictTo.Scope.LIBRARY) public KeyframeValues<T> setValues(
        float frame, float endFrame,
        T startValue, T endValue,
        float linearKeyframeProgress, float startFrame, float endFrameNum
    ) {
        this.startValue = startValue;
        this.endValue = endValue;

        // Returns this instance, so each call overwrites the same object.
        return this;
    }
}
