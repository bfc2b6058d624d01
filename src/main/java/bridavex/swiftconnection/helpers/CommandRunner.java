/*
 * Runs a caller-given sequence of State steps against a callback registered under an id, driven by
 * a Timer that calls tick every millisecond. addListener stores a template CommandObject per id,
 * and run clones that template with a states array and makes it the current command. Each tick
 * reads the current state's bit flags: Run calls the callback with the state's args, Delay pauses
 * later ticks for the state's interval, NextState advances and FinishState stops. _syncLock guards
 * the current command and the delay fields, and the callback is called outside the lock.
 */
package bridavex.swiftconnection.helpers;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import bridavex.swiftconnection.Type.Action1;
import bridavex.swiftconnection.Type.Action2;
import bridavex.swiftconnection.Type.Action3;

public class CommandRunner {

    /**
     * Starts tick with no initial delay and a 1 ms period on the Timer's own thread, so listeners
     * run on that thread and not on the caller's.
     */
    public CommandRunner() {

        _timer.schedule(timerTask(() -> {
            tick();
        }), 0, 1);
    }
    /**
     * Each overload stores the handler through _addListener; the Action type picked decides how
     * many args invoke passes on.
     */
    public <T1> void addListener(int id, Action1<T1> handler) {
        _addListener(id, handler);
    }

    public <T1, T2> void addListener(int id, Action2<T1, T2> handler) {
        _addListener(id, handler);
    }

    public <T1, T2, T3> void addListener(int id, Action3<T1, T2, T3> handler) {
        _addListener(id, handler);
    }

    /**
     * Replaces any command in progress with a copy of the template for id that is bound to states.
     * The zeroed timestamp keeps a delay left by the previous command from holding back the first
     * step.
     */
    public void run(int id, State[] states) {
        synchronized (_syncLock) {
            CommandObject template = _commands.get(id);
            _curCommandObject = template.clone(states);
            _lastDelayTimestamp = 0;
        }
    }

    /**
     * After this no further tick runs and no id has a listener.
     */
    public void release() {
        _timer.cancel();
        _commands.clear();
    }

    /**
     * Registered templates hold only the callback; clone shares that callback, takes the caller's
     * states array as given and starts at index 0.
     */
    private static class CommandObject {
        public State[] _states = null;
        public int _stateIndex = 0;

        public Object _callback;

        public CommandObject clone(State[] states){
            CommandObject r = new CommandObject();
            r._stateIndex = 0;
            r._callback = _callback;
            r._states = states;

            return r;
        }



        public CommandObject() {
        }
        /**
         * Passes the first one, two or three entries of the state's args according to the
         * callback's Action type, so args must hold at least that many.
         */
        public void invoke(Object infoObject){
            State st = (State)infoObject;
            Object[] args = st._args;
            if (_callback instanceof Action1){
                ((Action1)_callback).invoke(args[0]);
            }else if (_callback instanceof  Action2){
                ((Action2)_callback).invoke(args[0], args[1]);
            }else if (_callback instanceof Action3){
                ((Action3)_callback).invoke(args[0], args[1], args[2]);
            }
        }
    }

    /**
     * Bit flags OR-ed into State._cmdState. Because FinishState is checked after NextState, it
     * wins when both are set.
     */
    public enum CommandState {
        Run(0x2), Delay(0x4), FinishState(0x8), NextState(0x10);

        private int _value;

        CommandState(int i) {
            _value = i;
        }
        public int value(){
            return _value;
        }
    }

    public static class State {
        public int _cmdState;
        /**
         * Milliseconds that later ticks wait; only read when the state has Delay.
         */
        public int _interval;
        public Object[] _args;

        public State(int cmdState, int interval, Object... args) {
            _cmdState = cmdState;
            _interval = interval;
            _args = args;
        }
    }

    private TimerTask timerTask(Runnable runnable) {
        return new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
    }

    /**
     * Example: states {Run|Delay|NextState, 500, "a"} and then {Run|FinishState, 0, "b"}. The
     * first tick calls back with "a", records now and moves to index 1. Ticks return early until
     * 500 ms have passed, then call back with "b" and set the index to -1. A state with neither
     * NextState nor FinishState repeats on every tick, or after every delay. The sequence needs a
     * FinishState, because the index is never checked against the array length.
     */
    private void tick() {
        State runState = null;
        CommandObject callback = null;
        synchronized (_syncLock) {
            if (_curCommandObject == null || _curCommandObject._stateIndex == -1)
                return;
            State state = _curCommandObject._states[_curCommandObject._stateIndex];
            long now = System.currentTimeMillis();
            if (_lastDelayTimestamp != 0 && (now - _lastDelayTimestamp) < _lastInterval)
                return;

            if ((state._cmdState & CommandState.Run.value()) != 0) {
                callback = _curCommandObject;
                runState = state;
            }
            if ((state._cmdState & CommandState.Delay.value()) != 0) {
                _lastDelayTimestamp = now;
                _lastInterval = state._interval;
            }
            if ((state._cmdState & CommandState.NextState.value()) != 0) {
                _curCommandObject._stateIndex++;
            }
            if ((state._cmdState & CommandState.FinishState.value()) != 0) {
                _curCommandObject._stateIndex = -1;
            }

        }
        if (callback != null) {
            callback.invoke(runState);
        }
    }

    /**
     * A second listener for the same id replaces the first.
     */
    private void _addListener(int id, Object handler) {

        CommandObject newItem = new CommandObject();
        newItem._callback = handler;
        _commands.put(id, newItem);
    }

    private HashMap<Integer, CommandObject> _commands = new HashMap<>();
    private Timer _timer = new Timer();
    private long _lastDelayTimestamp = 0;
    private int _lastInterval = 0;
    private CommandObject _curCommandObject = null;
    private Object _syncLock = new Object();
}
