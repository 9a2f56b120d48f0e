/*
 * Holds fixed sizes and widths shared by the UI as plain integers with no units applied. The class
 * has only constants, and its private constructor prevents instances.
 */
package com.velvatec.tablet.ui;

public final class UiTokens {
    public static final int APP_BAR_HEIGHT = 64;
    public static final int TABLE_TILE_HEIGHT = 96;
    public static final int TILE_HEIGHT = 88;
    public static final int CONTROL_HEIGHT = 48;
    public static final int CONTENT_PADDING = 24;
    public static final int ITEM_GAP = 8;
    public static final int ICON_TEXT_GAP = 8;
    public static final int TOUCH_TARGET = 48;
    public static final int CORNER = 12;
    public static final int COMPACT_MAX_WIDTH = 600;
    public static final int MEDIUM_MAX_WIDTH = 840;
    public static final int LIST_ROW_HEIGHT = 60;

    private UiTokens() {
    }
}
