package yo.host.ui.landscape.thumbnail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;

import lib.android.ui.drawable.DrawableUtil;

import yo.app.R;
import yo.host.ui.landscape.organizer.actionmode.ActionModeState;

/**
 * Builds the action-mode menu for landscape thumbnails; a shared singleton with no state of its
 * own.
 */
public final class ActionMenuBuilder {

    public static final ActionMenuBuilder instance = new ActionMenuBuilder();

    private ActionMenuBuilder() {
    }

    @SuppressLint("RestrictedApi")
    public final void populate(Context context, Menu menu, ActionModeState actionModeState) {
        // One grey tint is applied to every icon, so all four items look alike.
        int iconTint;
        iconTint = ContextCompat.getColor(context, R.color.grey_icon_tint);
        ActionModeState.Companion companion = ActionModeState.Companion;
        // Each item id is also the key for its title and visibility, so id, title lookup and
        // isVisible must use the same value. All share order 1 and show-as-action 0, so they stay
        // in the overflow and keep insertion order.
        menu.add(0, 16777216, 1, companion.getTitle(16777216))
                .setIcon(DrawableUtil.getTintedDrawable(context, R.drawable.ic_baseline_vignette_24_v, iconTint))
                .setVisible(actionModeState.actions.isVisible(16777216)).setShowAsAction(0);

        // This title comes from the state rather than the companion, so it can change with the
        // current selection.
        menu.add(0, 268435456, 1, actionModeState.getActionTitle(268435456))
                .setIcon(DrawableUtil.getTintedDrawable(context, R.drawable.ic_edit_24dp, iconTint))
                .setVisible(actionModeState.actions.isVisible(268435456)).setShowAsAction(0);

        menu.add(0, 1048576, 1, companion.getTitle(1048576))
                .setIcon(DrawableUtil.getTintedDrawable(context, R.drawable.ic_baseline_horizontal_rule_24_v, iconTint))
                .setVisible(actionModeState.actions.isVisible(1048576)).setShowAsAction(0);

        menu.add(0, 65536, 1, companion.getTitle(65536))
                .setIcon(DrawableUtil.getTintedDrawable(context, R.drawable.ic_baseline_crop_free_24_v, iconTint))
                .setVisible(actionModeState.actions.isVisible(65536)).setShowAsAction(0);
        // show icons
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }
}
