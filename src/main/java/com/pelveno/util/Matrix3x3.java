/*
 * Holds an affine transform as a row-major 3x3 float array. The six affine values a, b, c, d, e
 * and f sit at indices 0, 1, 3, 4, 6 and 7. The third column stays 0, 0, 1. The Transform
 * constructor and toAffine convert between the two forms using that same index mapping.
 */
package com.pelveno.util;

import com.pelveno.core.util.geom.Transform;

/**
 * 3x3 matrix (nine values) of which we need only six.
 *
 */
public final class Matrix3x3 implements Cloneable
{
    static final float[] IDENTITY =
    {
        1, 0, 0,
        0, 1, 0,
        0, 0, 1
    };

    /**
     * Nine slots, of which only indices 0, 1, 3, 4, 6 and 7 vary.
     */
    private float[] values = new float[IDENTITY.length];

    /**
     * Constructor. Creates the identity matrix.
     */
    public Matrix3x3()
    {
        System.arraycopy(IDENTITY, 0, values, 0, IDENTITY.length);
    }

    /**
     * Constructor. Creates the matrix from its six values a, b, c, d, e and f.
     */
    public Matrix3x3(float a, float b, float c, float d, float e, float f)
    {
        // Indices 2 and 5 keep the array's default 0, and index 8 is set to 1, so the third column
        // still matches the identity.
        values[0] = a;
        values[1] = b;
        values[3] = c;
        values[4] = d;
        values[6] = e;
        values[7] = f;
        values[8] = 1;
    }

    public Matrix3x3(Transform affineTransform)
    {
        System.arraycopy(IDENTITY, 0, values, 0, IDENTITY.length);
        // ShearY goes to b at index 1 and shearX to c at index 3, the order toAffine reads back.
        values[0] = (float) affineTransform.getScaleX();
        values[1] = (float) affineTransform.getShearY();
        values[3] = (float) affineTransform.getShearX();
        values[4] = (float) affineTransform.getScaleY();
        values[6] = (float) affineTransform.getTranslateX();
        values[7] = (float) affineTransform.getTranslateY();
    }

    public Transform toAffine()
    {
        return new Transform(values[0], values[1], values[3], values[4], values[6], values[7]);
    }

    public Matrix3x3 copy()
    {
        // Starts from the identity, then overwrites all nine values.
        Matrix3x3 clone = new Matrix3x3();
        System.arraycopy(values, 0, clone.values, 0, values.length);
        return clone;
    }

    @Override
    public Object clone()
    {
        // Delegates to copy rather than super.clone, so the clone gets its own array.
        return copy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Prints the six affine values in a to f order, e.g. "[1.0,0.0,0.0,1.0,0.0,0.0]" for the
        // identity.
        return "" +
                "[" +
                (values[0] + ",") +
                (values[1] + ",") +
                (values[3] + ",") +
                (values[4] + ",") +
                (values[6] + ",") +
                (values[7] + "]")
                ;
    }
}
