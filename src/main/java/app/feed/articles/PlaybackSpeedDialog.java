/*
 * Shows a single-choice dialog of layout entries and preselects the module's stored layout by
 * finding it in the layout_values array. A choice stores the selected value through the data
 * manager for moduleId, tells the listener and closes the dialog. Callers set the public fields
 * module, moduleId and listener before showing it.
 */
package app.feed.articles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ys.solutions.R;

import java.util.Arrays;

/** The layout chooser: lists the layout names with the module's current one checked. */
public class PlaybackSpeedDialog extends DialogFragment {
    public interface Listener {
        void onLayoutChanged(String layout);
    }

    public Long moduleId;
    public Module module;
    public Listener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] layouts = getResources().getStringArray(R.array.layout_values);
        // -1 leaves nothing checked; indexOf also gives -1 when the stored layout is not among the
        // values. The entries and values arrays are matched by index, so which picks from both.
        int checked = module == null ? -1 : Arrays.asList(layouts).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    // Without a module (all articles, a search from there) there is no layout to change.
                    if (module != null) {
                        ((ApplicationContext) requireContext().getApplicationContext()).dataManager.setModuleLayout(moduleId, layouts[which]);
                        // listener must be set whenever module is non-null, since it is called
                        // without a check.
                        listener.onLayoutChanged(layouts[which]);
                    }
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called after the fragment's own dismiss handling; the listener is optional.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
