package com.pelveno.core.util.geom;

/**
 * Affine transform of six values, in the order of the PDF matrix [a b c d e f].
 *
 */
public final class Transform
{
    private final double scaleX;
    private final double shearY;
    private final double shearX;
    private final double scaleY;
    private final double translateX;
    private final double translateY;

    /**
     * Parameters follow PDF order a b c d e f, so b is shearY and c is shearX, not the other way
     * round.
     */
    public Transform(double scaleX, double shearY, double shearX, double scaleY, double translateX,
            double translateY)
    {
        this.scaleX = scaleX;
        this.shearY = shearY;
        this.shearX = shearX;
        this.scaleY = scaleY;
        this.translateX = translateX;
        this.translateY = translateY;
    }

    public double getScaleX()
    {
        return scaleX;
    }

    public double getShearY()
    {
        return shearY;
    }

    public double getShearX()
    {
        return shearX;
    }

    public double getScaleY()
    {
        return scaleY;
    }

    public double getTranslateX()
    {
        return translateX;
    }

    public double getTranslateY()
    {
        return translateY;
    }
}
