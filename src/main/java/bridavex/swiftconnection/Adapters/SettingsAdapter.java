/*
 * Shows the settings list as a RecyclerView with a single row: a checkbox and label for the "try
 * open HW decoder" option. Binding reads the stored value through AppUtility to set the checkbox.
 * Each toggle is passed to the owning SettingsDialog, which holds the choice until the user
 * confirms. The row position is stored as the checkbox tag, so the shared listener can tell which
 * setting changed.
 */
package bridavex.swiftconnection.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import bridavex.swiftconnection.AppUtility;
import bridavex.swiftconnection.R;
import bridavex.swiftconnection.diglogs.SettingsDialog;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder> implements CompoundButton.OnCheckedChangeListener {

    private Activity mActivity;
    SettingsDialog mSettingsDialog;

    public SettingsAdapter(Activity a, SettingsDialog dialog)
    {
        mActivity =a;
        mSettingsDialog=dialog;
    }
    @NonNull
    @Override
    public SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.listview_row_setting,parent,false);
        return new SettingsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, int position)
    {
        // The tag and listener are set before setChecked, so binding a recycled checkbox whose
        // state differs fires onCheckedChanged and resets the dialog's pending choice to the
        // stored value.
        holder.setting_cb.setTag(position);
        holder.setting_cb.setOnCheckedChangeListener(this);

        switch (position)
        {
            case 0:
                holder.setting_cb.setChecked(AppUtility.getBooleanForTryOpenHWdecoder(mActivity));
                holder.setting_tv.setText(mActivity.getString(R.string.setting_text));
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Reads back the Integer tag set in onBindViewHolder and unboxes it to find the row's
        // setting.
        int position = (int)buttonView.getTag();
        switch (position)
        {
            case 0:
                mSettingsDialog.setChosenTryOpenHWdecoder(isChecked);
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        // The list has exactly one row, so only position 0 is ever bound or handled.
        return 1;
    }
    static class SettingsViewHolder extends RecyclerView.ViewHolder {

        CheckBox setting_cb;
        TextView setting_tv;
        public SettingsViewHolder(@NonNull View itemView) {
            super(itemView);
            setting_cb = itemView.findViewById(R.id.setting_cb);
            setting_tv = itemView.findViewById(R.id.setting_tv);
        }
    }
}
