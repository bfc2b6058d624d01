/*
 * Shows a DVR's push notification schedules in a list and sends changes back through PushControl.
 * onCreate reads host, port, credentials and RegisterID from the launch intent, builds the service
 * and fetches the schedules into data, which MyAdapter renders. Row switches and weekday toggles
 * change an item in place and send an Edit. The New button sends an Add and appends an item.
 * Tapping a row opens PushControlSetupActivity, whose result replaces that item and is sent as an
 * Edit. The adapter is rebuilt through updateItems after each local change and after each
 * successful fetch.
 */
package bridavex.swiftconnection.push;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bridavex.swiftconnection.R;
import bridavex.swiftconnection.push.model.GetPushScheduling;
import bridavex.swiftconnection.push.model.GetPushSchedulingDVRRequest;
import bridavex.swiftconnection.push.model.GetPushSchedulingDVRResponse;
import bridavex.swiftconnection.push.model.GetPushSchedulingResponse;
import bridavex.swiftconnection.push.model.GetPushSchedulingResponseItem;
import bridavex.swiftconnection.push.model.SetPushScheduling;
import bridavex.swiftconnection.push.model.SetPushSchedulingDVRRequest;
import bridavex.swiftconnection.push.model.SetPushSchedulingDVRResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushControlActivity extends ListActivity {

    /**
     * Intent extras shared with PushControlSetupActivity: the edited item and its list position.
     */
    public static final String K_DATA = "data";
    public static final String K_POS = "position";
    /**
     * Keys of the map that MyAdapter.getItem builds for a row.
     */
    protected static final String K_ID = "ID";
    protected static final String K_ENABLE = "Enable";
    protected static final String K_NAME = "Name";
    protected static final String K_WEEKDAY = "WeekDay";

    private static final String TAG = "[PushControlActivity]";

    /**
     * Backs the adapter and is indexed by list position. Retrofit on Android runs its callbacks on
     * the main thread, so fetch results and clicks change it on the same thread.
     */
    List<GetPushSchedulingResponseItem> data = new ArrayList<GetPushSchedulingResponseItem>();

    /**
     * Sent as deviceToken in every request, so the DVR stores schedules per registered device.
     */
    String mRegisterID;

    PushControl pushControl;

    static final int SET_PUSH_SCHEDULE = 1;

    /**
     * A RuntimeException from launching is printed and dropped, so a failed launch leaves this
     * screen open instead of crashing it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult( intent, requestCode);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_push_control);

        Intent intent = getIntent();
        String host = intent.getStringExtra("host");
        String port = intent.getStringExtra("port");
        String user = intent.getStringExtra("user");
        String password = intent.getStringExtra("password");

        // Without both host and port there is no server to reach, so the activity closes at once.
        if (host != null && port != null) {
            mRegisterID = intent.getStringExtra("RegisterID");

            String url = "http://" + host + ":" + port;
            pushControl = new PushControl(url, user, password);

            ImageButton button = findViewById(R.id.button_back);
            button.setOnClickListener(v -> finish());

            findViewById(R.id.button_new).setOnClickListener(v -> {
                // The list is capped at 7 schedules; further presses do nothing.
                if (data.size() >= 7)
                    return;

                GetPushSchedulingResponseItem item = new GetPushSchedulingResponseItem();
                // Example: with two items present the new name is "Item03". The Add is sent before
                // the item is appended, and the item keeps the defaults of a new
                // GetPushSchedulingResponseItem.
                item.name = "Item0" + (data.size() + 1);
                setPushScheduling(true, item);
                data.add(item);
                updateItems();
            });

            getPushScheduling();
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PushControlActivity.SET_PUSH_SCHEDULE) {
            if (resultCode == RESULT_OK) {
                // A result without a position reads as -1 and is ignored.
                int pos = data.getIntExtra(K_POS, -1);
                if (pos >= 0) {
                    // The returned copy replaces the object at pos, so the adapter and later Edits
                    // use the edited values.
                    this.data.set(pos, (GetPushSchedulingResponseItem)data.getSerializableExtra(K_DATA));
                    setPushScheduling(false, this.data.get(pos));
                    updateItems();
                }
            }
        }
    }

    void updateItems(){
        setListAdapter(new MyAdapter(this));
    }

    /**
     * Asks the DVR for every schedule of this device token. data is cleared first, so the list
     * holds only the latest answer, and it is redrawn only when that answer has an item list.
     */
    private void getPushScheduling(){
        GetPushSchedulingDVRRequest getPushSchedulingDVRRequest = new GetPushSchedulingDVRRequest();
        getPushSchedulingDVRRequest.platform = "Hi3520";

        GetPushScheduling getPushScheduling = new GetPushScheduling();
        getPushScheduling.deviceToken = mRegisterID;
        getPushScheduling.pushType = "Android";
        getPushSchedulingDVRRequest.value = getPushScheduling;

        Call<GetPushSchedulingDVRResponse> form = pushControl.getService().getPushScheduling(getPushSchedulingDVRRequest);
        form.enqueue(new Callback<GetPushSchedulingDVRResponse>() {
            @Override
            public void onResponse(Call<GetPushSchedulingDVRResponse> call, Response<GetPushSchedulingDVRResponse> response) {
                data.clear();

                GetPushSchedulingDVRResponse body = response.body();
                if (body == null || body.value == null)
                    return;

                GetPushSchedulingResponse value = body.value;
                if(value.itemList == null)
                    return;

                for (GetPushSchedulingResponseItem item : value.itemList) {
                    Log.d(TAG, "[onResponse] " + item.toString());
                    data.add(item);
                }

                updateItems();
            }

            @Override
            public void onFailure(Call<GetPushSchedulingDVRResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Copies every field of item into the request. newSchedule selects "Add" for items created
     * here and "Edit" for changes to listed ones, and id tells the DVR which schedule to edit.
     */
    private void setPushScheduling(boolean newSchedule, GetPushSchedulingResponseItem item){
        SetPushSchedulingDVRRequest setPushSchedulingDVRRequest = new SetPushSchedulingDVRRequest();
        setPushSchedulingDVRRequest.platform = "Hi3520";

        SetPushScheduling setPushScheduling = new SetPushScheduling();
        setPushScheduling.deviceToken = mRegisterID;
        setPushScheduling.pushType = "Android";
        setPushScheduling.editType = newSchedule ? "Add" : "Edit";
        setPushScheduling.id = item.id;
        setPushScheduling.enable = item.enable;
        setPushScheduling.name = item.name;
        setPushScheduling.weekDay = item.weekDay;
        setPushScheduling.begin = item.begin;
        setPushScheduling.end = item.end;
        setPushScheduling.system = item.system;
        setPushScheduling.vLoss = item.vLoss;
        setPushScheduling.motion = item.motion;
        setPushScheduling.sensor = item.sensor;
        setPushScheduling.tamper = item.tamper;
        setPushScheduling.home = item.home;
        setPushScheduling.night = item.night;
        setPushScheduling.alarm = item.alarm;
        setPushScheduling.rulesLine = item.rulesLine;
        setPushScheduling.rulesField = item.rulesField;
        setPushScheduling.countingIn = item.countingIn;
        setPushScheduling.countingOut = item.countingOut;
        setPushSchedulingDVRRequest.value = setPushScheduling;

        Call<SetPushSchedulingDVRResponse> form = pushControl.getService().setPushScheduling(setPushSchedulingDVRRequest);
        form.enqueue(new Callback<SetPushSchedulingDVRResponse>() {
            @Override
            public void onResponse(Call<SetPushSchedulingDVRResponse> call, Response<SetPushSchedulingDVRResponse> response) {
                Log.d(TAG, "[onResponse] " + response.code());
                // The answer carries no id: reload the list so a new item gets the one the DVR gave it.
                if (newSchedule && response.isSuccessful())
                    getPushScheduling();
            }

            @Override
            public void onFailure(Call<SetPushSchedulingDVRResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * The item itself goes in as a Serializable extra; onActivityResult puts the returned copy
     * back at the same position.
     */
    void ListItemClick(int pos) {
        Intent intent = new Intent();
        intent.setClass(this, PushControlSetupActivity.class);
        intent.putExtra(K_POS, pos);
        intent.putExtra(K_DATA, data.get(pos));
        startActivityForResult(intent, SET_PUSH_SCHEDULE);
    }

    /**
     * Changes the item in place and sends the whole item as an Edit, without rebuilding the
     * adapter because the switch already shows the new state.
     */
    void EnableClick(int listPos, boolean checked) {
        data.get(listPos).enable = checked;
        setPushScheduling(false, data.get(listPos));
    }

    /**
     * weekDay holds one bit per day, with bit 0 for Sunday through bit 6 for Saturday, matching
     * the holder's toggle order.
     */
    void WeekdaysClick(int listPos, int chkPos, boolean checked) {
        int wd = data.get(listPos).weekDay;
        // Example: wd 2 (Monday only) with Wednesday checked (chkPos 3) gives 2 | 8 = 10;
        // unchecking Monday afterwards gives 10 & ~2 = 8.
        wd = checked ? wd | (1 << chkPos) : wd & ~(1 << chkPos);
        data.get(listPos).weekDay = wd;
        setPushScheduling(false, data.get(listPos));
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        View item;
        TextView name;
        Switch enable;
        TextView time;
        ToggleButton[] weekdays;
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        MyAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return data.size();
        }

        /**
         * Builds a new map from the current item on each call, keyed by the K_ constants.
         */
        public Object getItem(int i) {
            HashMap<String, Object> it = new HashMap<String, Object>();
            it.put(K_ID, i);
            it.put(K_ENABLE, data.get(i).enable);
            it.put(K_NAME, data.get(i).name);
            it.put(K_WEEKDAY, data.get(i).weekDay);
            return it;
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates and caches the views of a new row, or reuses a recycled row's cached views. It
         * then binds listeners for position i and fills in the item's values.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.listview_row_pushschedule, null);

                holder = new ViewHolder();
                holder.item = view.findViewById(R.id.pushScheduleItem);
                holder.name = view.findViewById(R.id.pushScheduleItem_Name);
                holder.enable = view.findViewById(R.id.pushScheduleItem_Enable);
                holder.time = view.findViewById(R.id.pushScheduleItem_Time);

                holder.weekdays = new ToggleButton[7];
                holder.weekdays[0] = view.findViewById(R.id.pushScheduleItem_Sun);
                holder.weekdays[1] = view.findViewById(R.id.pushScheduleItem_Mon);
                holder.weekdays[2] = view.findViewById(R.id.pushScheduleItem_Tue);
                holder.weekdays[3] = view.findViewById(R.id.pushScheduleItem_Wed);
                holder.weekdays[4] = view.findViewById(R.id.pushScheduleItem_Thu);
                holder.weekdays[5] = view.findViewById(R.id.pushScheduleItem_Fri);
                holder.weekdays[6] = view.findViewById(R.id.pushScheduleItem_Sat);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Listeners are bound on every call so recycled rows act on their current position.
            ViewHolder rowHolder = holder;
            rowHolder.enable.setOnClickListener(it -> {
                EnableClick(i, rowHolder.enable.isChecked());
            });

            // day is copied per loop pass so each toggle's lambda keeps its own weekday bit.
            for (int p = 0; p < holder.weekdays.length; ++p) {
                ToggleButton weekday = holder.weekdays[p];
                int day = p;
                weekday.setOnClickListener(it -> {
                    WeekdaysClick(i, day, weekday.isChecked());
                });
            }

            holder.item.setOnClickListener(it -> {
                ListItemClick(i);
            });

            // A null or empty name falls back to the row position, so position 0 shows "0".
            String itemName = data.get(i).name;
            if (itemName == null)
                holder.name.setText(String.format("%s", i));
            else
                holder.name.setText(itemName.isEmpty() ? Integer.toString(i) : itemName);
            // The time text is fixed and is not taken from the item's begin and end.
            holder.time.setText("00:00 - 24:00 >");
            holder.enable.setChecked(data.get(i).enable);
            // Each toggle is checked when its weekday bit is set in weekDay.
            for (int p = 0; p < holder.weekdays.length; ++p)
                holder.weekdays[p].setChecked((data.get(i).weekDay & (1 << p)) > 0);

            return view;
        }
    }
}
