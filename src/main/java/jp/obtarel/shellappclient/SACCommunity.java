/*
 * Holds the placement, size and theme of a community button, read from a string attribute map. The
 * gravity value TopLeft, TopRight, BottomLeft or BottomRight selects position 1 to 4; any other
 * value, or none, keeps POSITION_TOP_LEFT. Width and height come from SACLayout.getPix with the 80
 * base and the passed width, and the theme is copied as given, so it is null when absent.
 */
package jp.obtarel.shellappclient;

import java.util.Map;

public class SACCommunity {
    public static final String TAG = "SACCommunity";
    public static final String COMMUNITY_TAG = "communityButton";
    private static final String GRAVITY = "gravity";
    private static final String COMMUNITY_POSITION_TOP_LEFT = "TopLeft";
    private static final String COMMUNITY_POSITION_TOP_RIGHT = "TopRight";
    private static final String COMMUNITY_POSITION_BOTTOM_LEFT = "BottomLeft";
    private static final String COMMUNITY_POSITION_BOTTOM_RIGHT = "BottomRight";
    private static final String THEME = "theme";

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    private static final int BUTTON_BASE_WIDTH = 80;
    private static final int BUTTON_BASE_HEIGHT = 80;

    public int position = POSITION_TOP_LEFT;
    public int width;
    public int height;
    public String theme;

    public SACCommunity(Map<String, String> attrs, int width, int height) {
        // Putting the constant on the left of each equals keeps a missing gravity (null) from
        // throwing and leaves the default position.
        String location = attrs.get(GRAVITY);
        if(COMMUNITY_POSITION_TOP_LEFT.equals(location)) {
            this.position = POSITION_TOP_LEFT;
        } else if(COMMUNITY_POSITION_TOP_RIGHT.equals(location)) {
            this.position = POSITION_TOP_RIGHT;
        } else if(COMMUNITY_POSITION_BOTTOM_LEFT.equals(location)) {
            this.position = POSITION_BOTTOM_LEFT;
        } else if(COMMUNITY_POSITION_BOTTOM_RIGHT.equals(location)) {
            this.position = POSITION_BOTTOM_RIGHT;
        }

        this.width = SACLayout.getPix(BUTTON_BASE_WIDTH, width);
        this.height = SACLayout.getPix(BUTTON_BASE_HEIGHT, width);

        theme = attrs.get(THEME);
    }
}
