/*
 * Lets the user pick a date and a minute, either to start recorded playback or to return a
 * timestamp to a log search screen. In play mode, changing the month or the selected day runs a
 * record-list query on an I/O thread. Results come back on the main thread and are posted to
 * mHandler, which marks recorded days on the calendar and recorded spans on the clock. The
 * background queries and the release path share the record list, so both take the activity's
 * monitor. The handler must exist before InitCalendarClock runs, because that method sends
 * messages to it at once.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeObserver;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;
import bridavex.swiftconnection.widget.Calendar.CalendarView;

public class TimeSearchActivity  extends BaseNotificationActivity {

    protected BridaVexApplication mApp;
    protected Peer mPeer;
    protected PeerRecordList mRecordList;

    /**
     * Message codes for mHandler's callback. They share the what values with the inherited
     * PROGRESS_SHOW and PROGRESS_DISMISS codes.
     */
    protected static final int Calendar_SelectedDayChanged = 16;
    protected static final int Calendar_MonthChanged = 17;
    protected static final int Calendar_SetTodayMark = 18;

    /**
     * TimeSearch_Play and TimeSearch_LogTypes are the two screen modes taken from the "type"
     * extra. TimeSearch_NoRecords is a message code, not a mode.
     */
    protected static final int TimeSearch_Play = 0xa0;
    protected static final int TimeSearch_LogTypes = 0xa1;
    protected static final int TimeSearch_NoRecords = 0xc1;

    /**
     * Created in InitializeAndHandleMessage and null before that. Every UI update from a
     * background query is routed through it.
     */
    Handler mHandler;
    /**
     * Holds the subscriptions of record queries that are still running. Clearing it in onDestroy
     * disposes them, so their observers get no further callbacks.
     */
    private CompositeDisposable m_disposables = new CompositeDisposable();
    protected int mType;
    protected CalendarView mCalendar;
    protected Clock mClock;
    protected android.view.View mPlay;
    public static final String TAG = "__TimeSearchActivity__";
    /**
     * Channel, divide and visual ID come from the launching intent and are only forwarded to
     * playback.
     */
    int m_nChannelNum = 0;
    int m_nDivideNum = 0;
    int m_nVisualIDNum = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_time_search);
        mApp = (BridaVexApplication) getApplication();

        Intent data = getIntent();
        mType = data.getIntExtra("type", TimeSearch_Play);
        // Any value other than TimeSearch_Play becomes TimeSearch_LogTypes. A missing extra
        // therefore gives play mode, and an extra of 5 gives log mode.
        mType = (mType == TimeSearch_Play) ? TimeSearch_Play : TimeSearch_LogTypes;
        m_nChannelNum = data.getIntExtra("channel", 0);
        m_nDivideNum = data.getIntExtra("divide", 0);
        m_nVisualIDNum = data.getIntExtra("visualid", 0);
        mPeer = mApp.getPeer();
        // Without a peer nothing is initialized: mHandler stays null and no view listeners are
        // set, so the screen closes at once.
        if (mPeer == null) {
            Log.e(TAG, "get app peer =_=");
            finish();
        }else {
            // The list is created here in both modes, although only play mode ever queries it.
            if (mRecordList == null) {
                mRecordList = new PeerRecordList();
                mPeer.createRecordList(mRecordList);
            }

            // The order matters. The handler must exist before InitCalendarClock posts to it, and
            // Initialize must bind mCalendar and mClock before their listeners read them.
            InitializeAndHandleMessage();
            Initialize();
            InitCalendarClock();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mHasNotification is inherited. A pending notification is handled once on resume, and the
        // flag is cleared first so it does not repeat.
        if(mHasNotification) {
            mHasNotification = false;
            onNotificationConfirm(getIntent(), this);
        }
    }

    @Override
    public void onDestroy() {
        // Disposing the pending queries before releasing the list stops any further observer
        // callbacks for them.
        m_disposables.clear();

        // The record list is released in either mode (onCreate creates it in both).
        releaseRecordList();
        super.onDestroy();
    }

    /**
     * Releases the record list under the lock a record query holds while it uses the list, so a
     * running query finishes first.
     */
    private synchronized void releaseRecordList() {
        if (mRecordList != null) {
            mRecordList.release();
        }
        mRecordList = null;
    }

    /**
     * The hardware back key is ignored, so the activity closes only through the on-screen back
     * button, which sets the result and releases the record list (or at once, without a peer).
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void Initialize() {
        mCalendar = (CalendarView) findViewById(R.id.calendar);
        mClock = (Clock) findViewById(R.id.clock);

        android.view.View back = findViewById(R.id.button_back);
        back.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v){
                if(mType == TimeSearch_LogTypes){
                    Intent intent = new Intent();
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    // c.clear() zeroes seconds and milliseconds. Month() is used here as
                    // Calendar's zero-based month, while the queries add one to it. Picking day 5
                    // of month index 2 at 14:30 gives that date at 14:30:00.000 local time.
                    c.set(mCalendar.Year(), mCalendar.Month(), mCalendar.Day(), mClock.getHour(), mClock.getMin());
                    intent.putExtra("TimeSet", c.getTimeInMillis());
                    intent.setClass(v.getContext(), LogSearchActivity.class);
                    // TimeSet carries the chosen date and hour:minute as epoch milliseconds.
                    setResult(RESULT_OK, intent);
                }
                // Play mode releases the list before finishing. In log mode the list is left for
                // onDestroy to release.
                if (mType == TimeSearch_Play) {
                    releaseRecordList();
                }
                finish();
            }
        });

        mPlay = findViewById(R.id.button_play);
        // In log mode the button is invisible but keeps its click listener.
        mPlay.setVisibility( mType == TimeSearch_Play ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
        mPlay.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v){
                Intent intent = new Intent();
                intent.setClass(v.getContext(), PlayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt(PlayActivity.PLAY_DATETIME_YEAR, mCalendar.Year());
                bundle.putInt(PlayActivity.PLAY_DATETIME_MONTH, mCalendar.Month());
                bundle.putInt(PlayActivity.PLAY_DATETIME_DAY, mCalendar.Day());
                bundle.putInt(PlayActivity.PLAY_DATETIME_HOUR, mClock.getHour());
                bundle.putInt(PlayActivity.PLAY_DATETIME_MINUTE, mClock.getMin());
                // Seconds are always 0, because the clock gives only an hour and a minute.
                bundle.putInt(PlayActivity.PLAY_DATETIME_SENCOND, 0);
                bundle.putInt(PlayActivity.PLAY_CHANNEL, m_nChannelNum);
                bundle.putInt(PlayActivity.PLAY_DIVIDE, m_nDivideNum);
                bundle.putInt(PlayActivity.PLAY_VISUALID, m_nVisualIDNum);
                intent.putExtras(bundle);
                // Playback opens on top of this screen, which stays open underneath it.
                startActivity(intent);
            }
        });

    }

    private void InitCalendarClock() {
        mCalendar.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener() {
            @Override
            public void onMonthChanged(CalendarView view) {
                // Month()+1 turns the calendar's zero-based month into a month numbered from 1 for
                // the record query.
                TimeSearchActivity.this.asyncGetRecordsOfMonth(
                        mCalendar.Year(),
                        mCalendar.Month()+1);
            }
        });
        // load the current month once right after the listener is attached
        mCalendar.invokeMonthChangedListener();
        // The mark is posted rather than set inline, so it is applied after onCreate returns and
        // marks the day selected at that moment.
        mHandler.sendEmptyMessage(Calendar_SetTodayMark);

        mCalendar.setOnSelectedDayChangedListener(new CalendarView.OnSelectedDayChangedListener() {
            @Override
            public void onSelectedDayChanged(CalendarView view) {
                TimeSearchActivity.this.asyncGetRecordOfDay(
                        mCalendar.Year(),
                        mCalendar.Month()+1,
                        mCalendar.Day());
            }
        });
        // Runs the first day query right away, so the clock and the Play button match the day
        // selected on entry.
        mCalendar.invokeSelectedDayChangedListener();
    }

    private void InitializeAndHandleMessage() {
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case Calendar_SelectedDayChanged: {
                        Log.i(TAG, "Calendar_SelectedDayChanged");
                        // Queries throw in log mode and never reach onSuccess, so this is only a
                        // guard.
                        if (mType == TimeSearch_LogTypes) {
                            break;
                        }
                        TimeSpan[] timespans = (TimeSpan[])msg.obj;
                        mClock.setRecordTime(timespans);
                        mClock.setNowTime();

                        // Play is enabled only when the day has at least one span. The empty array
                        // that an empty day query produces turns it off.
                        mPlay.setEnabled(timespans.length != 0);
                        break;
                    }
                    case Calendar_MonthChanged: {
                        Log.i(TAG, "Calendar_MonthChanged");
                        if (mType == TimeSearch_LogTypes) {
                            break;
                        }
                        Integer[]days  = (Integer[])msg.obj;
                        // Each Integer is a day of the month that has recordings, as returned by
                        // getRecordedDaysOfMonth.
                        mCalendar.setDaysEventDrawable(days);
                        break;
                    }
                    case Calendar_SetTodayMark: {
                        Log.i(TAG, "Calendar_SetTodayMark");
                        mCalendar.setDayMark(mCalendar.Year(),mCalendar.Month(), mCalendar.Day());
                        break;
                    }
                    case PROGRESS_SHOW: {
                        Log.i(TAG, "PROGRESS_SHOW");
                        android.view.View progressbar = TimeSearchActivity.this.findViewById(R.id.progressBar);
                        progressbar.setVisibility(android.view.View.VISIBLE);
                        break;
                    }
                    case PROGRESS_DISMISS: {
                        Log.i(TAG, "PROGRESS_DISSMISS");
                        android.view.View progressbar = TimeSearchActivity.this.findViewById(R.id.progressBar);
                        progressbar.setVisibility(android.view.View.INVISIBLE);
                        break;
                    }
                    // This is sent when the month query comes back empty, and it clears both the
                    // calendar marks and the clock spans.
                    case TimeSearch_NoRecords: {
                        Log.i(TAG, "TimeSearch_NoRecords");
                        mPlay.setEnabled(false);
                        mCalendar.setDaysEventDrawable(new Integer[0]);
                        mClock.setRecordTime(new TimeSpan[0]);
                        mClock.setNowTime();
                        break;
                    }
                }
                // Returning true marks every message as handled, including codes the switch does
                // not list.
                return true;
            }
        });
    }

    @Override
    public void doNotification(Intent notification) {
        Intent intent = new Intent(this, BridaVexActivity.class);
        Bundle extras = notification.getExtras();
        // SINGLE_TOP with CLEAR_TOP reuses an existing BridaVexActivity and finishes the
        // activities above it. NSender tells it which screen forwarded the notification.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The short class name is relative to the application package when the class lives inside
        // it.
        extras.putString("NSender", getComponentName().getShortClassName());
        intent.putExtras(extras);
        startActivity(intent);
    }


    private void asyncGetRecordsOfMonth(final int year, final int month) {

        Maybe.create(new MaybeOnSubscribe<Integer[]>() {
            @Override
            public void subscribe(@NonNull MaybeEmitter<Integer[]> e) throws Exception {
                Log.i(TAG, "[asyncGetRecordsOfMonth]");
                // In log mode this throws, the error reaches onError, and the progress bar is
                // simply shown and then hidden.
                if (mType != TimeSearch_Play){
                    throw new Exception("asyncGetRecordsOfMonth: time search is not for play");
                }
                int[] days;
                // The list is used under the lock its release takes; once released, it gives null.
                synchronized (TimeSearchActivity.this) {
                    days = (mRecordList == null) ? null : mRecordList.getRecordedDaysOfMonth(year, month);
                }
                // A released list (null) and a month with no recordings end the same way, in
                // onComplete, which the observer turns into TimeSearch_NoRecords.
                if (days == null || days.length == 0) {
                    e.onComplete();
                }
                else {
                    // Boxes int[] into Integer[] because the handler casts msg.obj to Integer[].
                    // For example, {3, 17} becomes {3, 17} as objects.
                    Integer[] ret = new Integer[days.length];
                    for(int i=0; i<days.length; i++){
                        ret[i] = days[i];
                    }
                    e.onSuccess(ret);
                }
            }

        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new MaybeObserver<Integer[]>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Each result path sends PROGRESS_DISMISS. The disposable is kept so onDestroy can
                // cancel a pending query.
                mHandler.sendEmptyMessage(PROGRESS_SHOW);
                m_disposables.add(d);
            }

            @Override
            public void onSuccess(Integer[] value) {
                mHandler.sendEmptyMessage(PROGRESS_DISMISS);
                Message msg = Message.obtain();
                msg.what = Calendar_MonthChanged;
                msg.obj = value;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onComplete() {
                mHandler.sendEmptyMessage(PROGRESS_DISMISS);
                mHandler.sendEmptyMessage(TimeSearch_NoRecords);
            }

            @Override
            public void onError(Throwable e) {
                // An error only hides the progress bar. Marks from an earlier month stay on the
                // calendar.
                Log.e(TAG, "[onError] " + e.getMessage());
                mHandler.sendEmptyMessage(PROGRESS_DISMISS);
            }
        });

    }

    private void asyncGetRecordOfDay(final int year, final int month, final int day){
        Maybe.create(new MaybeOnSubscribe<TimeSpan[]>() {
            @Override
            public void subscribe(@NonNull MaybeEmitter<TimeSpan[]> e) throws Exception {
                // Same mode guard as the month query: log mode ends in onError without touching
                // the clock.
                if (mType != TimeSearch_Play) {
                    throw new Exception("asyncGetRecordOfDay: time search is not for play");
                }
                TimeSpan[] minutes;
                // As for the month: used under the lock its release takes; once released, null.
                synchronized (TimeSearchActivity.this) {
                    minutes = (mRecordList == null) ? null : mRecordList.getRecordedMinutesOfDay(year, month, day);
                }
                // A released list and an empty day both complete without a value.
                if (minutes == null || minutes.length == 0) {
                    e.onComplete();
                } else {
                    e.onSuccess(minutes);
                }
            }

        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new MaybeObserver<TimeSpan[]>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mHandler.sendEmptyMessage(PROGRESS_SHOW);
                        m_disposables.add(d);
                    }

                    @Override
                    public void onSuccess(TimeSpan[] value) {
                        // onSuccess runs on the main thread, but the update is still sent through
                        // the handler so all UI changes go through one path.
                        mHandler.sendEmptyMessage(PROGRESS_DISMISS);
                        Message msg = Message.obtain();
                        msg.what = Calendar_SelectedDayChanged;
                        msg.obj = value;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onComplete() {
                        mHandler.sendEmptyMessage(PROGRESS_DISMISS);
                        // An empty day clears the clock and disables Play; the month's marks stay.
                        onSuccess(new TimeSpan[0]);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the clock keeps the spans of the previous day, and Play keeps
                        // its previous enabled state.
                        Log.e(TAG, "[onError] " + e.getMessage());
                        mHandler.sendEmptyMessage(PROGRESS_DISMISS);
                    }
                });
    }
}
