package app.valdero.choice;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import lib.android.DeviceInfo;
import lib.android.ui.view.util.ViewUtil;
import yo.app.R;
import yo.eraser.viewmodel.EditorPanel;
import yo.valdero.core.PhotoData;

/**
 * A screen of the landscape editor. Its activity is its host and navigator; the photo being
 * edited is the host's.
 */
public abstract class BaseEraserFragment extends Fragment {
    /** Moves between the editor's panels and settles the editor's result. */
    public interface Navigator {
        /** Goes forward from the panel. */
        void openPanel(EditorPanel panel);

        void markDone();

        void markCanceled();

        void close();
    }

    /** The editor that shows the screens. */
    public interface EditorHost extends Navigator {
        /** May be null before the photo is opened. */
        PhotoData getPhotoData();

        /** Goes forward from the panel, as openPanel. */
        void showPanel(EditorPanel panel);

        /** Makes the server mask the photo's mask and goes on. */
        void commitMask();

        /** Goes on past the sky screens. */
        void goToNextStage();

        /** Drops the copy being edited for the photo it was made from. */
        void discardPhoto();

        /** Loads the photo again where it was released and hands it to the screen. */
        void refresh();

        void showProgress();

        void hideProgress();

        EditorOptions getEditorOptions();

        /** The saved landscape being edited; null for a new photo. */
        @Nullable
        String getLandscapeId();

        /** The landscape was saved in this editor. */
        boolean isSaved();

        /** Saves the landscape and closes the editor. */
        void exit();
    }

    public static class EditorOptions {
        /** The editor runs for the first time. */
        public boolean isFirstRun;
        /** The editor's steps are logged to analytics. */
        public boolean trackEvents;
    }

    protected final String logTag;
    protected EditorHost host;
    protected EditorOptions settings;
    private boolean photoDelivered;
    private ViewGroup guideSection;

    protected BaseEraserFragment(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity must implement EditorHost; any other host fails here with a
        // ClassCastException.
        host = (EditorHost) context;
        settings = host.getEditorOptions();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
    }

    @Override
    public void onStart() {
        super.onStart();
        PhotoData photoData = getPhotoData();
        // Delivers the photo once per view, at the first start that finds it loaded. refresh()
        // covers a photo that comes in later.
        if (!photoDelivered && photoData != null && photoData.photo != null) {
            photoDelivered = true;
            onPhotoDataLoaded(photoData);
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared with the view, so a view rebuilt from the back stack gets the photo again.
        photoDelivered = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Freed in onDestroy rather than onDestroyView: a screen on the back stack loses its view
        // but keeps its resources for when it shows again.
        releaseResources();
        super.onDestroy();
    }

    public PhotoData getPhotoData() {
        // Null before onAttach, and whenever the host has no photo open yet.
        return host == null ? null : host.getPhotoData();
    }

    /** The photo data is loaded (again) and the view is there. */
    public void onPhotoDataLoaded(@NonNull PhotoData photoData) {
    }

    public Navigator getNavigator() {
        return host;
    }

    public EditorHost getEditorModel() {
        return host;
    }

    public EditorOptions getEditorOptions() {
        return settings;
    }

    public View getContentView() {
        // Throws when the view is not there.
        return requireView();
    }

    public abstract String getTitle();

    /** Back: true when the screen took it. */
    public boolean onBackPressed() {
        return handleBackPressed();
    }

    protected boolean handleBackPressed() {
        return false;
    }

    /** Whether the toolbar offers a way back. */
    public boolean canNavigateBack() {
        return true;
    }

    /** The screen shows again after Back from a later one. */
    public void onShownAgain() {
        setupToolbar();
    }

    /** Makes the fragment's toolbar the activity's, with the screen's title. */
    protected void setupToolbar() {
        View view = getView();
        Toolbar toolbar = view == null ? null : view.findViewById(R.id.toolbar);
        // A screen without a toolbar leaves the activity's action bar as it is.
        if (toolbar == null) return;
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        // The toolbar must be the action bar before the title and up arrow are set on it.
        activity.setSupportActionBar(toolbar);
        activity.setTitle(getTitle());
        updateNavigation();
    }

    protected void updateNavigation() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar bar = activity == null ? null : activity.getSupportActionBar();
        // No action bar (before setupToolbar, or once detached) means nothing to update.
        if (bar != null) bar.setDisplayHomeAsUpEnabled(canNavigateBack());
    }

    /** Leaves the editor, saving the landscape; back tells that Back asked for it. */
    protected void exit(boolean back) {
        updateNavigation();
        host.exit();
    }

    protected boolean isSaved() {
        return host.isSaved();
    }

    protected boolean hasUnsavedChanges() {
        // True until a save in this editor succeeds, whatever was edited.
        return !isSaved();
    }

    /** A landscape opened from storage is saved in place when Back leaves it changed. */
    protected boolean canSaveOnBack() {
        PhotoData photoData = getPhotoData();
        // True only when a photo is open that does not need a copy of its source.
        return photoData != null && !photoData.needsSourceCopy();
    }

    /** The photo's sky mask is there. */
    protected boolean isMaskReady() {
        PhotoData photoData = getPhotoData();
        return photoData != null && photoData.mask != null;
    }

    protected boolean isSkyWanted() {
        return true;
    }

    protected boolean canEditSky() {
        PhotoData photoData = getPhotoData();
        return photoData != null && photoData.isSkyEditable();
    }

    /** The editor runs inside the weather app. */
    protected boolean isClientMode() {
        return true;
    }

    protected boolean isTablet() {
        return DeviceInfo.isTablet;
    }

    protected void showProgress() {
        host.showProgress();
    }

    protected void hideProgress() {
        // host is null before onAttach, so a call that early does nothing.
        if (host != null) host.hideProgress();
    }

    /** Shows the text in the guide section's first text view. */
    protected void showGuide(ViewGroup section, String text) {
        guideSection = section;
        // Only the first TextView gets the text. A section without one is still shown, and it is
        // kept for hideGuide.
        for (int i = 0; i < section.getChildCount(); i++) {
            if (section.getChildAt(i) instanceof TextView) {
                ((TextView) section.getChildAt(i)).setText(text);
                break;
            }
        }
        ViewUtil.setVisible(section, true);
    }

    protected void hideGuide() {
        // Before any showGuide there is no section to hide.
        if (guideSection != null) ViewUtil.setVisible(guideSection, false);
    }

    /** Frees what the screen holds when it goes for good. */
    protected void releaseResources() {
    }
}
