/*
 * Carries one fixed set of page display choices from the code that builds it to the code that
 * reads it through getters. The set covers reading direction, gray, contrast, sharpen and invert
 * filters with a sharpen level, page color, and crop switches, ratios and padding; nothing here
 * applies them.
 */
package com.zalratec.textclip.FileType;

/**
 * Holds the PDF page settings unchanged after construction. The crop ratio array is kept and returned by
 * reference, so changes made to it by the caller show through getCropRatios.
 */
public class LayoutOptions {

    private final boolean leftToRight;
    private final boolean filterGray;
    private final int sharpLevel;
    private final boolean filterContrast;
    private final boolean cropAuto;
    private final boolean cropEnabled;
    private final boolean filterSharp;
    private final boolean filterInvert;
    private final int pageColor;
    /**
     * The two padding fields have package access, so classes in this package can read them without
     * the getters.
     */
    final int cropPadV;
    final int cropPadH;
    private final float[] cropRatios;

    /**
     * Arguments come in a different order from the field list, with sharpLevel right after
     * filterSharp and the paddings last, so callers must follow this order; no value is
     * range-checked.
     */
    public LayoutOptions(boolean leftToRight, boolean filterGray, boolean filterContrast,
                         boolean filterSharp, int sharpLevel, boolean filterInvert,
                         int pageColor, boolean cropEnabled, boolean cropAuto,
                         float[] cropRatios, int cropPadV, int cropPadH){
        this.leftToRight = leftToRight;
        this.filterGray = filterGray;
        this.filterContrast = filterContrast;
        this.filterSharp = filterSharp;
        this.sharpLevel = sharpLevel;
        this.filterInvert = filterInvert;
        this.pageColor = pageColor;
        this.cropEnabled = cropEnabled;
        this.cropAuto = cropAuto;
        // Stored as passed, null included, with no check on its length.
        this.cropRatios = cropRatios;
        this.cropPadV = cropPadV;
        this.cropPadH = cropPadH;
    }

    public int getCropPadH() {
        return cropPadH;
    }

    public int getCropPadV() {
        return cropPadV;
    }

    public float[] getCropRatios() {
        return cropRatios;
    }

    public int getPageColor() {
        return pageColor;
    }

    public int getSharpLevel() {
        return sharpLevel;
    }

    public boolean isFilterContrast() {
        return filterContrast;
    }

    public boolean isCropAuto() {
        return cropAuto;
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }

    public boolean isLeftToRight() {
        return leftToRight;
    }

    public boolean isFilterGray() {
        return filterGray;
    }

    public boolean isFilterInvert() {
        return filterInvert;
    }

    public boolean isFilterSharp() {
        return filterSharp;
    }
}
