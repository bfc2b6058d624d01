/*
 * Screen that reads and changes the mode of one relay at a time on the application's shared Peer.
 * Relay buttons choose an index, and setIndex stores it in mIndex, which every action reads when
 * it runs. RefreshUI fetches the mode and continue time on a single background thread, then
 * applies them on the UI thread only if the screen is still open and the index has not changed.
 * doSwitch queues the matching Peer write on that same executor before queuing a refresh, so the
 * write always runs first and the refresh reads the new state.
 */
package bridavex.swiftconnection;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class AdvancedRelayActivity extends AppCompatActivity {

    Peer mPeer;
    PeerRelay[] mRelays;
    TextView currentRelay;
    int mIndex;
    /**
     * One worker thread keeps Peer calls off the UI thread and runs them strictly in submission
     * order, which doSwitch relies on.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.page_advanced_relay);
        Initialization();
    }

    @Override
    public void onResume(){
        super.onResume();
        setIndex(0);
    }

    @Override
    protected void onDestroy() {
        // Drops queued Peer calls; UI callbacks already posted are filtered by the isDestroyed
        // check in RefreshUI.
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    void Initialization(){
        findViewById(R.id.button_back).setOnClickListener(v -> finish());

        BridaVexApplication app = (BridaVexApplication) getApplication();
        mPeer = app.getPeer();
        mRelays = mPeer.getRelays();

        TextView btn;
        // Walks resource ids numerically, so the four relay buttons must have consecutive ids from
        // relay0 to relay3; with two relays, relay2 and relay3 are hidden.
        for(int i = R.id.button_relay_relay0; i <= R.id.button_relay_relay3; i++){
            // Copied into a final local so each click lambda keeps its own index.
            final int _index = i - R.id.button_relay_relay0;
            btn = findViewById(i);
            btn.setVisibility(_index >= mRelays.length ? View.GONE : View.VISIBLE);
            btn.setOnClickListener(v -> setIndex(_index));
        }
        findViewById(R.id.advanced_relay_on).setOnClickListener(v -> doSwitch(RelayMode.On));
        findViewById(R.id.advanced_relay_off).setOnClickListener(v -> doSwitch(RelayMode.Off));
        findViewById(R.id.advanced_relay_auto).setOnClickListener(v -> doSwitch(RelayMode.Auto));
        findViewById(R.id.advanced_relay_manual).setOnClickListener(v -> doSwitch(RelayMode.Manual));

        final SeekBar relayAutoTime = findViewById(R.id.advanced_relay_auto_time);
        final TextView relayText = findViewById(R.id.advanced_relay_auto_text);
        relayAutoTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                relayText.setText(secString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the auto bar applies Auto with the new time at once, while the manual
                // bar only takes effect when the Manual button is pressed.
                doSwitch(RelayMode.Auto);
            }
        });
        // Bar and label start at 0 sec. until RefreshUI loads the stored time.
        relayAutoTime.setProgress(0);
        relayText.setText(secString(0));

        final SeekBar manualTimeSeekBar = findViewById(R.id.advanced_relay_manual_time);
        final TextView manualText = findViewById(R.id.advanced_relay_manual_text);
        manualTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                manualText.setText(secString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        manualTimeSeekBar.setProgress(0);
        manualText.setText(secString(0));

        currentRelay = findViewById(R.id.advanced_relay_current);
        // onResume resets this to 0 again through setIndex.
        mIndex = 0;
    }

    String secString(int sec){
        return sec + " sec.";
    }

    /**
     * Maps the Peer's integer back to a mode using the same numbers as RelayMode; e.g. 3 gives
     * Manual, and any unknown value such as 7 gives Auto.
     */
    RelayMode getRelayMode(int mode){
        return switch (mode) {
            case 1 -> RelayMode.On;
            case 2 -> RelayMode.Off;
            case 3 -> RelayMode.Manual;
            default -> RelayMode.Auto;
        };
    }

    void setIndex(int index){
        mIndex = index;
        // Adds the index to a string resource id, so the per-relay strings must have consecutive
        // ids; index 2 shows the string two ids after relay_zero.
        currentRelay.setText(R.string.advanced_connection_relay_zero+mIndex);
        RefreshUI();
    }

    void RefreshUI(){
        // Captured so a result arriving after the user picks another relay can be recognised as
        // stale.
        final int index = mIndex;
        mExecutor.execute(() -> {
            final int modeValue = mPeer.getRelayMode(index);
            final int continueTime = mPeer.getRelayContinueTime(index);
            runOnUiThread(() -> {
                // Skips results for a closing screen or for a relay that is no longer selected.
                if (isFinishing() || isDestroyed() || index != mIndex) {
                    return;
                }
                applyRefreshedUI(getRelayMode(modeValue), continueTime);
            });
        });
    }

    /**
     * Manual disables all three mode buttons and the manual bar; any other mode disables only its
     * own button, e.g. Off leaves On, Auto and Manual enabled.
     */
    private void applyRefreshedUI(RelayMode mode, int continueTime) {
        Button btnOn = findViewById(R.id.advanced_relay_on);
        btnOn.setEnabled(!(mode == RelayMode.On || mode == RelayMode.Manual));
        Button btnOff = findViewById(R.id.advanced_relay_off);
        btnOff.setEnabled(!(mode == RelayMode.Off || mode == RelayMode.Manual));
        Button btnAuto = findViewById(R.id.advanced_relay_auto);
        btnAuto.setEnabled(!(mode == RelayMode.Auto || mode == RelayMode.Manual));

        SeekBar seekBar = findViewById(R.id.advanced_relay_auto_time);
        // Only updates the label through onProgressChanged; onStopTrackingTouch fires on touch
        // alone, so this does not write Auto back to the Peer.
        seekBar.setProgress(continueTime);

        Button btnManual = findViewById(R.id.advanced_relay_manual);
        btnManual.setEnabled(mode != RelayMode.Manual);
        SeekBar seekBarManual = findViewById(R.id.advanced_relay_manual_time);
        seekBarManual.setEnabled(mode != RelayMode.Manual);
        seekBarManual.setProgress(0);
    }

    void doSwitch(RelayMode mode){
        // Captured now so the queued write targets the relay shown when the button was pressed.
        final int index = mIndex;
        int duration = 0;
        switch (mode){
            case On:
            case Off:
                // On and Off carry no duration, so 0 is passed.
                mExecutor.execute(() -> mPeer.setRelayMode(index, mode.getValue(), 0));
                break;
            case Auto:
                duration = ((SeekBar)findViewById(R.id.advanced_relay_auto_time)).getProgress();
                final int _time = duration;
                mExecutor.execute(() -> mPeer.setRelayMode(index, mode.getValue(), _time));
                break;
            case Manual:
                duration = ((SeekBar)findViewById(R.id.advanced_relay_manual_time)).getProgress();
                final int _duration = duration;
                // Manual uses a separate Peer call that sends only the duration, not a mode value.
                mExecutor.execute(() -> mPeer.setManualRelayDuration(index, _duration));
                break;
        }
        // Queued after the write on the single thread, so it reads the state the write produced.
        RefreshUI();
    }

    /**
     * Numeric values must match the mapping in getRelayMode and the values the Peer uses.
     */
    enum RelayMode {
        Auto(0),
        On(1),
        Off(2),
        Manual(3);

        int _mode;
        RelayMode(int mode){
            _mode = mode;
        }

        int getValue(){
            return _mode;
        }
    }

}
