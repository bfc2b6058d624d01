/*
 * Dialog base that loads its layout at creation by a name taken from its subclass's class name;
 * click handling is left to subclasses.
 */
package bridavex.swiftconnection.diglogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

/**
 * A dialog whose content is the layout named after its class: "SettingsDialog" shows
 * R.layout.dialog_settings.
 */
public class BaseDialog extends Dialog implements View.OnClickListener {

    protected Activity mActivity;

    public BaseDialog(Activity a, int themeRes)
    {
        super(a, themeRes);
        mActivity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every "Dialog" in the class name is removed, not only a trailing one, before
        // lowercasing.
        String name = "dialog_" + getClass().getSimpleName().replace("Dialog", "").toLowerCase();
        setContentView(mActivity.getResources().getIdentifier(name, "layout", mActivity.getPackageName()));
    }

    @Override
    public void onClick(View v)
    {
    }
}
