/*
 * Animates a Matrix by blending its nine values linearly, and returns one shared matrix that every
 * call overwrites.
 */
package app.anim;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

/**
 * Interpolates each of the nine matrix values between the start and end matrix.
 */
public class MatrixEvaluator implements TypeEvaluator<Matrix> {
    private final float[] startValues = new float[9];
    private final float[] endValues = new float[9];
    private final Matrix tempMatrix = new Matrix();

    /**
     * The arrays and the result matrix are reused, so a caller that keeps the returned matrix must
     * copy it, and one instance should not serve two animations at once. For example, fraction
     * 0.25 from 0 to 8 gives 0 + 0.25 × 8 = 2.
     */
    @Override
    public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
        startValue.getValues(startValues);
        endValue.getValues(endValues);
        for (int i = 0; i < 9; i++) {
            float diff = endValues[i] - startValues[i];
            endValues[i] = startValues[i] + (fraction * diff);
        }
        tempMatrix.setValues(endValues);
        return tempMatrix;
    }
}
