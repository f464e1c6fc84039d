/*
 * A FrameLayout that hosts either the game's stack of views or a single movie view, and that
 * places the video view itself. initGameLayout creates the game view, the video view and the
 * overlay group. It stacks them with GlobalNav and marks this layout as the game layout.
 * initDMALayout instead adds a DMAVideoView, makes this layout the content view of
 * DeviceMovieActivity and starts the active movie. onLayout leaves placement to FrameLayout unless
 * a game layout has a positive Device.HEIGHT_OFFSET. It then fits whichever video view applies
 * into an 854x480-shaped frame.
 */
package com.nordanix.android;

import android.content.Context;
import android.widget.FrameLayout;

public class GluFrameLayout extends FrameLayout {
    public GluView m_gameView = null;
    public GluCanvasOverlayGroup m_gameOverlayGroup = null;
    public GluVideoView m_gameVideoView = null;
    /**
     * Only initGameLayout sets this. onLayout reads it so that the HEIGHT_OFFSET trimming never
     * applies to the movie layout.
     */
    public boolean m_isGameLayout = false;

    public GluFrameLayout(Context context) {
        super(context);
        GluUtil.doStandardViewGroupConfiguration(this);
    }

    public void initGameLayout() {
        setId(GluUtil.GLU_VIEW_ID_FRAME_LAYOUT_GAME);
        m_gameView = new GluView(GameLet.instance);
        m_isGameLayout = true;
        GluAds.createGameViewAds();
        m_gameOverlayGroup = new GluCanvasOverlayGroup(GameLet.instance);
        m_gameOverlayGroup.init();
        m_gameVideoView = new GluVideoView(GameLet.instance);
        // The game view is initialised after the overlay group and video view are created, but
        // before any of them is added to the layout.
        m_gameView.init();
        // FrameLayout draws later children on top. So the video view covers the game view, and the
        // overlay group and then GlobalNav sit above both.
        addView(m_gameView);
        addView(m_gameVideoView);
        addView(m_gameOverlayGroup);
        addView(GlobalNav.instance);
    }

    public void initDMALayout() {
        setId(GluUtil.GLU_VIEW_ID_FRAME_LAYOUT_DMA);
        addView(new DMAVideoView(DeviceMovieActivity.instance));
        // The view is attached before setContentView, and the path is set and playback started
        // only afterwards. DMAVideoView.instance is read from here on rather than the object
        // created above.
        DeviceMovieActivity.instance.setContentView(this);
        DMAVideoView.instance.setVideoPath(DeviceMovieActivity.m_activeMovie);
        DMAVideoView.instance.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With a height offset the game view, overlay and GlobalNav are laid out by hand, each
        // shortened by HEIGHT_OFFSET. The video view is placed below.
        if (m_isGameLayout && Device.HEIGHT_OFFSET > 0) {
            // Each child is null-checked because onLayout can run on a layout that initGameLayout
            // has not filled. The bottom edge is raised by HEIGHT_OFFSET for each child.
            if (m_gameView != null) {
                m_gameView.layout(left, top, right, bottom - Device.HEIGHT_OFFSET);
            }
            if (m_gameOverlayGroup != null) {
                m_gameOverlayGroup.layout(left, top, right, bottom - Device.HEIGHT_OFFSET);
            }
            if (GlobalNav.instance != null) {
                GlobalNav.instance.layout(left, top, right, bottom - Device.HEIGHT_OFFSET);
            }
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
        if (GluVideoView.instance != null) {
            int height = GluUtil.getScreenHeight();
            int width = GluUtil.getScreenWidth();
            int x = 0;
            int y = 0;
            // Videos are laid out with an 854x480 aspect ratio
            if (GluUtil.canVideoViewBeLargerThanScreen()) {
                // The frame is sized from the shorter screen side. On an 800x480 screen, height
                // becomes 480 and width becomes 480*854/480 = 854.
                height = Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
                width = height * 854 / 480;
                if (GluUtil.canVideoViewHaveNegativeCoordinates()) {
                    // Centring can produce a negative x. With the 800x480 example, x = (800 - 854)
                    // / 2 = -27. When negative coordinates are not allowed, x stays 0.
                    x = (GluUtil.getScreenWidth() - width) / 2;
                }
                // When the size must be exact, the frame falls back to the full screen. That
                // happens if the low fixed-point forms of height*854/480 and width disagree.
                if (!GluUtil.canVideoViewSizeBeSlightlyInaccurate()
                        && GluUtil.intToLowFixed(height * 854) / 480 != GluUtil.intToLowFixed(width)) {
                    height = GluUtil.getScreenHeight();
                    width = GluUtil.getScreenWidth();
                }
            } else {
                // Letterbox case: the width stays the full screen width. For an 800x480 screen,
                // videoHeight = 800*480/854 = 449 and y = (480 - 449) / 2 = 15. The height is then
                // recomputed as 480 - 15 - 15 = 450, one more than videoHeight because of the
                // integer rounding.
                int videoHeight = GluUtil.getScreenWidth() * 480 / 854;
                y = (GluUtil.getScreenHeight() - videoHeight) / 2;
                height = GluUtil.getScreenHeight() - y - y;
            }
            // Only one of the two video views is placed, chosen by shouldUseDeviceMovieActivity.
            // It is placed only if it is a child of this layout.
            if (GluUtil.shouldUseDeviceMovieActivity() && DMAVideoView.instance != null) {
                if (indexOfChild(DMAVideoView.instance) != -1) {
                    DMAVideoView.instance.layout(x, y, x + width, y + height);
                }
            } else if (!GluUtil.shouldUseDeviceMovieActivity() && GluVideoView.instance != null
                    && indexOfChild(GluVideoView.instance) != -1) {
                // This branch starts one pixel to the right of x and also trims HEIGHT_OFFSET from
                // the bottom. The DMA branch above uses the frame unchanged.
                GluVideoView.instance.layout(x + 1, y, x + width, y + height - Device.HEIGHT_OFFSET);
            }
        }
    }
}
