package app.animation.keyframe;

/** A horizontal and a vertical scale factor. */
public class ScaleXY {
  public float scaleX;
  public float scaleY;

  /**
   * The default is the identity scale, 1 by 1.
   */
  public ScaleXY() {
    this(1f, 1f);
  }

  public ScaleXY(float scaleX, float scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }

  public boolean isEqualTo(float scaleX, float scaleY) {
    // Exact float comparison, so 1.0f and 0.99999994f differ.
    return this.scaleX == scaleX && this.scaleY == scaleY;
  }

  public float getScaleX() {
    return scaleX;
  }

  public float getScaleY() {
    return scaleY;
  }

  public void set(float scaleX, float scaleY) {
      this.scaleX = scaleX;
      this.scaleY = scaleY;
  }

  @Override
  public String toString() {
    // Example: scale 1.5 by 2 prints "1.5x2.0".
    return getScaleX() + "x" + getScaleY();
  }
}
