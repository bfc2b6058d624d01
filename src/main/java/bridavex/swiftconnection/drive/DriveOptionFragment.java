/*
 * Builds a two-button dialog. The title is a string resource id kept in the arguments bundle, and
 * the listener is kept in a field that newInstance sets. The positive button reports an export and
 * the negative button reports an import. Each passes the fragment itself, so one listener can
 * serve several of these dialogs.
 */
package bridavex.swiftconnection.drive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import bridavex.swiftconnection.R;

/**
 * Asks whether to import the DVR list from Google Drive or export it there.
 */
public class DriveOptionFragment extends DialogFragment {
    /**
     * Key under which newInstance stores the title resource id and onCreateDialog reads it back.
     */
    private static final String ARG_TITLE = "title";

    /**
     * Receives the button choice together with the dialog that was clicked.
     */
    public interface DriveOptionListener {
        void onImportFromDrive(DriveOptionFragment driveOptionFragment);
        void onExportToDrive(DriveOptionFragment driveOptionFragment);
    }

    private DriveOptionListener m_listener;

    /**
     * Use this factory rather than the constructor: onCreateDialog reads both the title argument
     * and m_listener, and only this method sets them.
     */
    public static DriveOptionFragment newInstance(int titleRes, DriveOptionListener listener) {
        DriveOptionFragment fragment = new DriveOptionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        fragment.setArguments(args);
        fragment.m_listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The button order is the reverse of the interface order: positive means export and
        // negative means import.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setPositiveButton(R.string.exportgdrive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_listener.onExportToDrive(DriveOptionFragment.this);
                    }
                })
                .setNegativeButton(R.string.importfromgdrive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_listener.onImportFromDrive(DriveOptionFragment.this);
                    }
                })
                .create();
    }
}
