/*
 * Extends the annotation toolbar for live sharing and turns its page-event callbacks into calls on
 * a smaller ActionEventListener. An anonymous BinderPageView adapter is registered as the panel's
 * event listener before the superclass finishes inflation. Each callback it uses passes the event
 * to the action listener when one is set, and the other callbacks do nothing. The panel also owns
 * a primary and a secondary icon, found after inflation, and updateModeIcon adjusts the mode icon
 * and the laser check box.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.binder.fileviewer.BinderPageView;
import app.res.ColorRes;
import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.IdRes;

import theme.ThemeUtils;

import com.belrazo.binder.ui.pageview.AnnotationToolbar;
import com.belrazo.meetsdk.CameraController;

public class LiveSharingActionPanel extends AnnotationToolbar {
    private ActionEventListener actionEventListener;
    private ImageView primaryIcon;
    private ImageView secondaryIcon;
    /**
     * The forwarded names do not match one to one. For example, onViewDetached calls
     * onShareClicked, onUndoClicked calls onViewPressed, onRedoClicked calls onViewLongPressed,
     * and onColorChanged calls onSelected with its int argument. Callbacks with empty bodies drop
     * the event.
     */
    private BinderPageView panelEventListener = new BinderPageView() {

        @Override
        public void onPageLoaded() {

        }

        @Override
        public void onPageReady() {
            if (actionEventListener != null) {
                actionEventListener.onDismissed();
            }
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public void setSelected(boolean selected) {

        }

        @Override
        public void fitToWidth() {

        }

        @Override
        public void bindPageView(View view) {

        }

        @Override
        public void onToolbarReset() {
            if (actionEventListener != null) {
                actionEventListener.onRefresh();
            }
        }

        @Override
        public boolean hasContent() {
            return false;
        }

        @Override
        public void onPageDone() {

        }

        @Override
        public void clearPage() {

        }

        @Override
        public void onToolSizeChanged(int pos, int zoom) {
            if (actionEventListener != null) {
                actionEventListener.onSizeChanged(pos, zoom);
            }
        }

        @Override
        public void refreshPage() {

        }

        @Override
        public void releasePage() {

        }

        // The picked tool index is passed on unchanged as onStateChanged, while onToolSelected
        // passes its mode on as onIndexChanged.
        @Override
        public void onToolPicked(int index) {
            if (actionEventListener != null) {
                actionEventListener.onStateChanged(index);
            }
        }

        @Override
        public void onAnnotationAdded(CameraController.CameraFacing annotation) {

        }

        @Override
        public void onAnnotationSelected(CameraController.CameraFacing annotation) {

        }

        @Override
        public void onColorChanged(int rotation) {
            if (actionEventListener != null) {
                actionEventListener.onSelected(rotation);
            }
        }

        @Override
        public void onColorScrollerVisibilityChanged(boolean enabled) {
            if (actionEventListener != null) {
                actionEventListener.onToggleChanged(enabled);
            }
        }

        @Override
        public void flipPage() {

        }

        @Override
        public void exitEditMode() {
            if (actionEventListener != null) {
                actionEventListener.onCancelled();
            }
        }

        @Override
        public void handlePageEvent(CameraController.CameraFacing pageEvent) {

        }
        
        @Override
        public void lockPage() {

        }

        @Override
        public void hideMenu() {

        }

        @Override
        public void removeOverlays() {

        }

        @Override
        public void onViewAttached(View view) {

        }

        @Override
        public void onViewFocus(View view) {

        }

        @Override
        public void onColorsButtonClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onViewFocused(view);
            }
        }

        @Override
        public void onViewDetached(View view) {
            if (actionEventListener != null) {
                actionEventListener.onShareClicked(view);
            }
        }

        @Override
        public void onUndoClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onViewPressed(view);
            }
        }

        @Override
        public void onRedoClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onViewLongPressed(view);
            }
        }

        @Override
        public void onToolPickerShown() {
            if (actionEventListener != null) {
                actionEventListener.onPanelShown();
            }
        }

        @Override
        public void onMoreClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onViewTouched(view);
            }
        }

        @Override
        public void onDoneClicked(View view) {
            if (actionEventListener != null) {
                actionEventListener.onIconClicked(view);
            }
        }

        @Override
        public void onSizeButtonClicked(View overlay) {

        }

        // The overlay and the visited flag go to onViewToggled as the view and its show flag.
        @Override
        public void setOverlayVisible(View overlay, boolean visited) {
            if (actionEventListener != null) {
                actionEventListener.onViewToggled(overlay, visited);
            }
        }

        @Override
        public void onBackPressed(View overlay, int index) {

        }

        @Override
        public void onToolDoneClicked(View overlay) {
            if (actionEventListener != null) {
                actionEventListener.onCheckClicked(overlay);
            }
        }

        @Override
        public void onViewHidden(View overlay) {
            if (actionEventListener != null) {
                actionEventListener.onViewRemoved(overlay);
            }
        }

        // Both the edit-mode check and the keep-visible check answer with the listener's
        // isPanelVisible, and with false when no listener is set.
        @Override
        public boolean isInEditMode() {
            if (actionEventListener != null) {
                return actionEventListener.isPanelVisible();
            }
            return false;
        }

        @Override
        public boolean shouldKeepPanelsVisible() {
            if (actionEventListener != null) {
                return actionEventListener.isPanelVisible();
            }
            return false;
        }

        @Override
        public void onToolSelected(int mode) {
            if (actionEventListener != null) {
                actionEventListener.onIndexChanged(mode);
            }
        }

        @Override
        public void removeView(View view) {

        }

        @Override
        public void onHelpButtonClicked(View view) {

        }

        @Override
        public void toggleLock() {

        }
    };

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Visibility follows show. When locked, the icon is tinted with the theme's active color;
     * otherwise it uses the inactive color resource. This does nothing until onFinishInflate has
     * found the icon.
     */
    public void updateSecondaryIcon(boolean show, boolean locked) {
        if (secondaryIcon != null) {
            secondaryIcon.setVisibility(show ? VISIBLE : GONE);
            secondaryIcon.setColorFilter(locked ? ThemeUtils.getThemeColor(secondaryIcon,
                    ColorRes.activeColor) : getResources().getColor(ColorResources.inactiveColor));
        }
    }

    /**
     * Ignored until onFinishInflate has found the icon.
     */
    public void setPrimaryIconVisible(boolean visible) {
        if (primaryIcon != null) {
            primaryIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateModeIcon(boolean showModeImage, boolean showCheckBox) {
        // The mode icon image is set only while an action listener exists. A collapsed toolbar is
        // reset whether the icon is being shown or hidden.
        if (modeImage != null) {
            if (actionListener != null) {
                modeImage.setImageResource(DrawableResources.modeIcon);
            }
            if (showModeImage) {
                if (isCollapsed()) {
                    resetToolbar();
                }
                modeImage.setVisibility(View.VISIBLE);
            } else {
                if (isCollapsed()) {
                    resetToolbar();
                }
                modeImage.setVisibility(View.GONE);
            }
        }
        if (laserCheckBox != null) {
            // The check box shows only when it is requested and the panel is not locked. Hiding it
            // by request also unchecks it, but hiding it because of the lock keeps its checked
            // state.
            laserCheckBox.setVisibility(showCheckBox && !isPanelLocked() ? View.VISIBLE : View.GONE);
            if (!showCheckBox) {
                laserCheckBox.setChecked(false);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // Registering first means any callback the superclass fires while it finishes inflation
        // already reaches the adapter.
        setOnActionPanelEventListener(panelEventListener);
        super.onFinishInflate();

        // Both icons must exist in the inflated layout, since their click listeners are set
        // without a null check. Their clicks go to the inherited actionListener, not to the
        // ActionEventListener.
        primaryIcon = super.findViewById(IdRes.primaryIcon);
        primaryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onViewDetached(v);
                }
            }
        });
        secondaryIcon = super.findViewById(IdRes.secondaryIcon);
        secondaryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onViewHidden(v);
            }
        });
    }

    /**
     * True only when the check box is both visible and checked. For example, a checked box hidden
     * because the panel is locked reads as false.
     */
    boolean isCheckboxChecked() {
        return laserCheckBox.getVisibility() == VISIBLE && laserCheckBox.isChecked();
    }

    @Override
    protected boolean shouldAutoHide() {
        // Returns false for the base toolbar's auto-hide check.
        return false;
    }

    @Override
    protected void showPanels() {
        super.showPanels();
    }

    /**
     * The adapter reads this field at each callback, so the listener can be swapped or set to null
     * at any time; with null, forwarding simply stops.
     */
    public void setOnActionEventListener(ActionEventListener l) {
        actionEventListener = l;
    }

    /**
     * Receives the events the adapter forwards. isPanelVisible is the only method that returns a
     * value, and it decides the adapter's edit-mode and keep-visible answers.
     */
    public interface ActionEventListener {

        void onPanelShown();

        void onStateChanged(int offset);

        void onSelected(int rotation);

        void onToggleChanged(boolean checked);

        void onCancelled();

        void onViewFocused(View overlay);

        void onViewRemoved(View overlay);

        boolean isPanelVisible();

        void onViewPressed(View overlay);

        void onShareClicked(View overlay);

        void onRefresh();

        void onViewLongPressed(View overlay);

        void onIconClicked(View overlay);

        void onCheckClicked(View overlay);

        void onViewToggled(View overlay, boolean show);

        void onSizeChanged(int size, int zoom);

        void onViewTouched(View overlay);

        void onIndexChanged(int index);

        void onDismissed();
    }
}
