/*
 * Lists installed apps that are neither system apps nor already saved, behind a fixed first row
 * that opens a dialog for adding a custom entry by label. Tapping an app row toggles it in
 * selectedApps, and the host activity's add button then shows the count. The custom dialog checks
 * the label, appends a SavedApp, persists the list and finishes the activity with RESULT_OK.
 */
package top.answer.assistant.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import top.answer.assistant.R;
import top.answer.assistant.app.SavedApp;
import top.answer.assistant.ui.AddAppActivity;

public final class AppListAdapter extends RecyclerView.Adapter {
    private final AddAppActivity activity;
    private List<ApplicationInfo> apps;
    public final PackageManager packageManager;
    /**
     * Holds the ApplicationInfo instances taken from apps through each row's tag. The set drives
     * both the check mark state and the button count.
     */
    public Set<ApplicationInfo> selectedApps = new HashSet<>();

    public AppListAdapter(AddAppActivity activity) {
        this.activity = activity;
        packageManager = activity.getPackageManager();

        // skip apps that are already saved and system apps
        apps = this.activity.getPackageManager().getInstalledApplications(0);
        // Removal goes through the iterator so the list can be filtered in place without a
        // ConcurrentModificationException. SavedApp.containsPackage also reports this app's own
        // package, so that package never appears here.
        Iterator<ApplicationInfo> it = apps.iterator();
        while (it.hasNext()) {
            ApplicationInfo app = it.next();
            if (SavedApp.containsPackage(app.packageName) || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                it.remove();
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the custom-entry item at position 0, so an empty apps list still shows
        // one row.
        return apps.size() + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        AppViewHolder holder = (AppViewHolder) viewHolder;
        if (i == 0) {
            holder.name.setText(R.string.add_custom);
            holder.icon.setImageResource(R.drawable.ic_build_black_36dp);
            holder.check.setVisibility(View.GONE);
        } else {
            // Shifts past the custom row, so adapter position 3 shows apps.get(2).
            i--;
            holder.check.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(apps.get(i)));
            holder.name.setText(packageManager.getApplicationLabel(apps.get(i)));
            // The tag carries the ApplicationInfo to onClick, which reads it instead of working
            // from the position.
            holder.itemView.setTag(apps.get(i));
            // setSelected switches the StateListDrawable built in the holder between the primary
            // and grey check icons.
            holder.check.setSelected(selectedApps.contains(apps.get(i)));
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new AppViewHolder(LayoutInflater.from(activity).inflate(R.layout.app_item, viewGroup, false));
    }

    final class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView name;
        ImageView check;

        public AppViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            check = view.findViewById(R.id.check);

            StateListDrawable background =
                    new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_selected},
                    AppCompatResources.getDrawable(
                            view.getContext(), R.drawable.ic_check_circle_primary
                    ));
            // The empty state set matches any state. It must be added after the selected state,
            // because StateListDrawable uses the first match and would otherwise always show grey.
            background.addState(new int[]{},
                    AppCompatResources.getDrawable(
                            view.getContext(), R.drawable.ic_check_circle_grey_24dp
                    ));
            check.setImageDrawable(background);
        }

        @Override
        public void onClick(View view) {
            // Position 0 is the custom row, whose tag is never set in onBindViewHolder, so it is
            // branched on before the tag is read.
            if (getAdapterPosition() == 0) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setView(R.layout.add_custom)
                        .setPositiveButton(R.string.add, (dialogInterface, i) -> {
                            onDialogPositive(dialogInterface, i);
                        })
                        .setNegativeButton(R.string.cancel, null).create();
                // getButton returns the positive button only once the dialog is shown, so the
                // override is installed from the show listener.
                dialog.setOnShowListener((dialogInterface) -> {
                    setupDialogButton(dialog, dialogInterface);
                });
                dialog.show();
            } else {
                ApplicationInfo selected = (ApplicationInfo) view.getTag();
                if (selectedApps.contains(selected)) {
                    selectedApps.remove(selected);
                } else {
                    selectedApps.add(selected);
                }
                // Rebinds just this row so its check icon reflects the new selection.
                notifyItemChanged(getAdapterPosition());
                int size = selectedApps.size();
                // With 2 apps selected, the button shows the add_app_n text formatted with 2. At 0
                // it reverts to the plain label and is disabled.
                if (size > 0) {
                    activity.addButton.setText(activity.getString(R.string.add_app_n, size));
                    activity.addButton.setEnabled(true);
                } else {
                    activity.addButton.setText(R.string.add_app);
                    activity.addButton.setEnabled(false);
                }
            }
        }

        // The real handler is installed in setupDialogButton once the dialog is shown
        private void onDialogPositive(DialogInterface dialogInterface, int i) {

        }

        // Replaces the positive button's handler so the dialog stays open on invalid input
        private void setupDialogButton(AlertDialog dialog, DialogInterface dialogInterface) {
            EditText editText = dialog.findViewById(R.id.title);
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener((View view) -> {
                submitCustomApp(editText, dialogInterface, view);
            });
        }

        private void submitCustomApp(EditText editText, DialogInterface dialogInterface, View view) {
            // Returning without dismissing keeps the dialog open so the label can be corrected.
            if (editText == null || editText.getText() == null || editText.getText().length() == 0) {
                Toast.makeText(activity, R.string.add_custom_error, Toast.LENGTH_SHORT).show();
                return;
            }
            String customLabel = editText.getText().toString();
            // Labels must be unique among saved apps, since SavedApp.getKey builds the l_ key from
            // the label.
            if (SavedApp.containsCustomLabel(customLabel)) {
                Toast.makeText(activity, R.string.add_custom_error2, Toast.LENGTH_SHORT).show();
                return;
            }

            SavedApp app = new SavedApp();
            app.customLabel = customLabel;
            // Type 4 matches the value SavedApp forces on every entry it loads.
            app.type = 4;
            app.language = 0;
            SavedApp.savedApps.add(app);
            // The stored list includes the new entry before the activity reports RESULT_OK to its
            // caller.
            SavedApp.save();
            dialogInterface.dismiss();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }

    }

}
