/*
 * Dialog that lets the user change the "try open HW decoder" setting. It reads the stored value
 * when created and hosts a SettingsAdapter that reports checkbox changes back to it. The choice is
 * kept in a field until the confirm button saves it through AppUtility. The cancel button closes
 * the dialog without saving.
 */
package bridavex.swiftconnection.diglogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import bridavex.swiftconnection.Adapters.SettingsAdapter;
import bridavex.swiftconnection.AppUtility;
import bridavex.swiftconnection.R;

public class SettingsDialog extends BaseDialog {

    RecyclerView settings_rv;
    TextView cancel_tv;
    TextView confirm_tv;
    SettingsAdapter mSettingsAdapter;
    /**
     * Pending choice; it differs from the stored value only until confirm or a rebind of the row.
     */
    boolean mChosenTryOpenHWdecoder;

    public SettingsDialog(Activity a , int themRes)
    {
        super(a,themRes);
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settings_rv = findViewById(R.id.settings_rv);
        cancel_tv = findViewById(R.id.cancel_tv);
        cancel_tv.setOnClickListener(this);
        confirm_tv = findViewById(R.id.confirm_tv);
        confirm_tv.setOnClickListener(this);

        mSettingsAdapter = new SettingsAdapter(mActivity,this);
        settings_rv.setAdapter(mSettingsAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(mActivity);
        settings_rv.setLayoutManager(manager);
        // Starts the pending choice from the stored preference so that confirming without a toggle
        // saves the same value.
        mChosenTryOpenHWdecoder = AppUtility.getBooleanForTryOpenHWdecoder(mActivity);
    }
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        int id = v.getId();
        switch (id)
        {
            case R.id.cancel_tv:
                // Rebinding the row resets the checkbox to the stored value, which also resets the
                // pending choice through the adapter's listener.
                mSettingsAdapter.notifyDataSetChanged();
                this.dismiss();
                break;
            case R.id.confirm_tv:
                // When the filter check reports true, choosing the hardware decoder is refused: a
                // toast is shown, nothing is saved, and the dialog stays open.
                if(mChosenTryOpenHWdecoder && AppUtility.getBooleanForNeedingFilterHardwareDecoding(mActivity)) {
                    Toast.makeText(mActivity,mActivity.getString(R.string.prompt_can_not_use_hw_decode), Toast.LENGTH_SHORT).show();
                    return;
                }
                AppUtility.saveBooleanForTryOpenHWdecoder(mActivity,mChosenTryOpenHWdecoder);
                mSettingsAdapter.notifyDataSetChanged();
                this.dismiss();
                break;
        }
    }

    /**
     * Called by SettingsAdapter on each checkbox change, including changes caused by rebinding.
     */
    public void setChosenTryOpenHWdecoder(boolean b)
    {
        mChosenTryOpenHWdecoder = b;
    }
}
