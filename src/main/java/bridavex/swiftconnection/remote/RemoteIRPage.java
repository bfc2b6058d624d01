/*
 * Fragment page of IR remote buttons that send commands to a DVR over HTTP. onCreate reads host,
 * port, user and password from the hosting VirtualControlActivity and builds a RemoteIR client.
 * onCreateView inflates the layout, and initButtons wires each named button to its IRCommand
 * through that client. Buttons are looked up by resource name at runtime, so a name with no
 * matching view in the layout is simply skipped.
 */
package bridavex.swiftconnection.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import bridavex.swiftconnection.R;
import bridavex.swiftconnection.VirtualControlActivity;

public class RemoteIRPage extends Fragment
{
    private RemoteIR m_remoteControl;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host is cast to VirtualControlActivity. When the fragment has no activity, this
        // returns early and leaves m_remoteControl unset.
        VirtualControlActivity activity = (VirtualControlActivity) getActivity();
        if (null == activity)
            return;

        String host = activity.getDVRInfo("host");
        String port = activity.getDVRInfo("port");
        String user = activity.getDVRInfo("user");
        String password = activity.getDVRInfo("password");
        String baseUrl = "http://" + host + ":" + port;
        m_remoteControl = new RemoteIR(baseUrl, user, password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.page_ir, container, false);
        initButtons(view);
        return view;
    }

    // Binds each button "btn_ir_<name>" in the layout to its IR command
    void initButtons(View view)
    {
        // Local pair that links a layout id suffix to the command that button sends.
        class item
        {
            private String name;
            private IRCommand cmd;
            item(String n, IRCommand c) {this.name = n; this.cmd = c;}
        }

        // The order of the entries only sets the lookup order. Each button is bound on its own.
        List<item> arr = new ArrayList<>();
        arr.add(new item("rec", IRCommand.Record));
        arr.add(new item("lock", IRCommand.Lock));
        arr.add(new item("01", IRCommand._1));
        arr.add(new item("02", IRCommand._2));
        arr.add(new item("03", IRCommand._3));
        arr.add(new item("04", IRCommand._4));
        arr.add(new item("05", IRCommand._5));
        arr.add(new item("06", IRCommand._6));
        arr.add(new item("07", IRCommand._7));
        arr.add(new item("08", IRCommand._8));
        arr.add(new item("09", IRCommand._9));
        arr.add(new item("mute", IRCommand.Mute));
        arr.add(new item("00", IRCommand._0));
        arr.add(new item("10_plus", IRCommand._l0Plus));
        arr.add(new item("menu_pause", IRCommand.MenuPause));
        arr.add(new item("esc", IRCommand.Escape));
        arr.add(new item("up_slow", IRCommand.UpSlow));
        arr.add(new item("left_forward", IRCommand.LeftRewind));
        arr.add(new item("enter_mode", IRCommand.EnterMode));
        arr.add(new item("right_forward", IRCommand.RightForward));
        arr.add(new item("down_stop", IRCommand.DownStop));
        arr.add(new item("play", IRCommand.Play));
        arr.add(new item("auto", IRCommand.Auto));
        arr.add(new item("pip", IRCommand.PIP));
        arr.add(new item("osd", IRCommand.OSD));
        arr.add(new item("iris_open", IRCommand.IrisOpen));
        arr.add(new item("zoom", IRCommand.Zoom));
        arr.add(new item("tour", IRCommand.Tour));
        arr.add(new item("iris_close", IRCommand.IrisClose));
        arr.add(new item("4_divide", IRCommand._2x2));
        arr.add(new item("ptz", IRCommand.PTZ));
        arr.add(new item("9_divide", IRCommand._3x3));
        arr.add(new item("13_divide", IRCommand._13ch));
        arr.add(new item("16_divide", IRCommand._4x4));

        for (int i = 0; i < arr.size(); i++)
        {
            // For example, the name "rec" gives the id name "btn_ir_rec", which is resolved in the
            // app's package.
            String idName = "btn_ir_" + arr.get(i).name;
            // Stops binding once the fragment is detached, because getActivity and getResources
            // need an attached fragment.
            if (!isAdded() || getActivity() == null)
                break;

            String packageName = getActivity().getPackageName();
            // Held in a local variable so each lambda captures the command for its own entry.
            IRCommand command = arr.get(i).cmd;
            Button button = view.findViewById(getResources().getIdentifier(idName, "id", packageName));
            // A name with no view in the inflated layout gives a null button, and that entry is
            // skipped. Taps call send on the client built in onCreate.
            if (button != null)
                button.setOnClickListener((v)-> m_remoteControl.send(command));
        }
    }
}
