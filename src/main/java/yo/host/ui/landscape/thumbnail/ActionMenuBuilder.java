/*
 * Fills an action-mode menu with four overflow items for outline, edit, horizon level and crop.
 * Each item gets a grey-tinted icon and a visibility read from the given ActionModeState. When the
 * menu is an AppCompat MenuBuilder, it then makes the overflow icons show. It keeps no state of
 * its own, so the single shared instance can be used by any caller.
 */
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

public final class ActionMenuBuilder {

    /**
     * The only instance; the private constructor below prevents any other from being made.
     */
    public static final ActionMenuBuilder instance = new ActionMenuBuilder();

    private ActionMenuBuilder() {
    }

    /**
     * The lint suppression covers setOptionalIconsVisible at the end, a restricted MenuBuilder
     * API. Menus of any other type skip that call and keep the default of hiding overflow icons.
     */
    @SuppressLint("RestrictedApi")
    public final void populate(Context context, Menu menu, ActionModeState actionModeState) {
        // One tint color is resolved once and applied to all four icons.
        int iconTint = ContextCompat.getColor(context, R.color.grey_icon_tint);
        // Each item id is also the key for its title and visibility, so id, title lookup and
        // isVisible must use the same value. All share order 1 and SHOW_AS_ACTION_NEVER, so they stay
        // in the overflow and keep insertion order.
        menu.add(Menu.NONE, ActionModeState.OUTLINE, 1, ActionModeState.Companion.getTitle(ActionModeState.OUTLINE))
                .setIcon(DrawableUtil.getTintedDrawable(context, R.drawable.ic_baseline_vignette_24_v, iconTint))
                .setVisible(actionModeState.actions.isVisible(ActionModeState.OUTLINE)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Unlike the other three items, the edit title comes from the state instance rather than
        // the static companion lookup, so it can vary with the current state.
        menu.add(Menu.NONE, ActionModeState.EDIT, 1, actionModeState.getActionTitle(ActionModeState.EDIT))
                .setIcon(DrawableUtil.getTintedDrawable(context, R.drawable.ic_edit_24dp, iconTint))
                .setVisible(actionModeState.actions.isVisible(ActionModeState.EDIT)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(Menu.NONE, ActionModeState.HORIZON_LEVEL, 1, ActionModeState.Companion.getTitle(ActionModeState.HORIZON_LEVEL))
                .setIcon(DrawableUtil.getTintedDrawable(context, R.drawable.ic_baseline_horizontal_rule_24_v, iconTint))
                .setVisible(actionModeState.actions.isVisible(ActionModeState.HORIZON_LEVEL)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(Menu.NONE, ActionModeState.CROP, 1, ActionModeState.Companion.getTitle(ActionModeState.CROP))
                .setIcon(DrawableUtil.getTintedDrawable(context, R.drawable.ic_baseline_crop_free_24_v, iconTint))
                .setVisible(actionModeState.actions.isVisible(ActionModeState.CROP)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // show icons
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }
}
