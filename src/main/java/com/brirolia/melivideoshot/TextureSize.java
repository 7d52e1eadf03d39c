/*
 * Two static, mutable fields form process-wide state; a reader must treat 0 as not yet measured.
 */
package com.brirolia.melivideoshot;

/**
 * The maximum bitmap size a hardware-accelerated canvas accepts, recorded by
 * {@link MaxTextureSizeLinearLayout} when it first draws; 0 until then.
 */
public final class TextureSize {
    public static int maxWidth;
    public static int maxHeight;

    private TextureSize() {
    }
}
