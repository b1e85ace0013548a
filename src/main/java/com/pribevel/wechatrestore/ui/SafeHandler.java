/*
 * Runs chains of tasks for one Activity, hopping each step onto a pooled thread, the database
 * thread or this handler's own looper thread, and drops every step once the Activity is collected
 * or marked destroyed. A ChainRunBuilder gives each step a unique what, records its task and its
 * Message, and links each Message to the next one through arg2. start() copies those records into
 * the shared maps and sends the first Message; handleMessage takes the task out of runnableMap,
 * runs it on the thread chosen by arg1, then runNextMessage sends the next Message with the result
 * in obj. The owner must call onDestory() so that pending steps stop.
 */
package com.pribevel.wechatrestore.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pribevel.wechatrestore.utils.AppExecutors;
import com.pribevel.wechatrestore.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 主要目的：
 * 1、用来接管跟Activity绑在一起的任务，当Activity被回收或已销毁时，自动停止Handler的转发
 * 2、这是一个支持任务链的Hanlder，通过一个Builder构造任务链，在线程上传递执行。Activity的操作，
 * 比如finish()，仍然会导致提早终止执行。
 *
 * 推荐使用，不推荐外部new
 */
public class SafeHandler extends Handler {

    /**
     * Thread tags stored in Message.arg1 by the builder and matched by value in the exec methods;
     * an arg1 matching none of them runs nothing and ends the chain there.
     */
    private static final int THREAD_MULTI = 823;
    private static final int THREAD_DB = 424;
    private static final int THREAD_UI = 703;

    /**
     * Only DESTORYED changes behaviour: paused or stopped Activities still have their steps
     * handled.
     */
    public enum ActivityState {
        CREATED, RESUMED, PAUSED, STOPED, DESTORYED
    }

    /**
     * Shared by every builder of this handler, so step ids never repeat across chains, and it
     * starts at 1 so that an arg2 of 0, meaning no next step, never matches a key.
     */
    AtomicInteger currentWhat = new AtomicInteger(1);

    /**
     * Pending next-step Messages keyed by their what; synchronized because worker threads remove
     * from it through runNextMessage while the looper thread may add in start() or clear in
     * onDestory().
     */
    Map<Integer, Message> messageHashMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Pending tasks keyed by what, holding a Runnable, Action, Func or ParamFunc; each is removed
     * once when its Message arrives, so it runs at most once.
     */
    Map<Integer, Object> runnableMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Held weakly so a queued chain does not keep the Activity alive; a collected Activity makes
     * handleMessage skip the step.
     */
    private WeakReference<Activity> weakReferenceActivity;

    private ActivityState activityState = ActivityState.CREATED;

    /**
     * 这里用弱引用activity, 自动回收Activity，不泄漏，
     * @param activity
     */
    public SafeHandler(Activity activity) {
        // 弱引用持有activity
        weakReferenceActivity = new WeakReference<>(activity);
    }

    /**
     * Runs on this handler's looper thread for every step of every chain.
     */
    @Override
    public void handleMessage(Message msg) {
        Activity activity = weakReferenceActivity.get();

        LogUtils.d("begin handleMessage, msg:" + msg.toString());
        // Returning here also ends the chain, because the next step is only sent from inside an
        // exec method.
        if (activity == null || activityState == ActivityState.DESTORYED) {
            LogUtils.d("do not handleMessage, what:" + msg.what);
            return;
        }

        // remove rather than get, so a Message delivered twice finds nothing the second time and
        // only logs.
        Object runnable = runnableMap.remove(msg.what);
        if (runnable != null) {
            if (runnable instanceof Runnable) {
                LogUtils.d("handleMessage, runnable is not null, type is Runnable");
                execRunnable(msg, (Runnable) runnable);
            } else if (runnable instanceof Action) {
                LogUtils.d("handleMessage, runnable is not null, type is Action");
                execAction(msg, (Action) runnable);
            } else if (runnable instanceof Func) {
                LogUtils.d("handleMessage, runnable is not null, type is Func");
                execFunc(msg, (Func) runnable);
            } else if (runnable instanceof ParamFunc) {
                LogUtils.d("handleMessage, runnable is not null, type is ParamFunc");
                execParamFunc(msg, (ParamFunc) runnable);
            } else {
                LogUtils.d("handleMessage, runnable is not null, type is " + runnable.getClass().getName());
            }
        } else {
            LogUtils.d("handleMessage, runnable is null");
        }
    }

    /**
     * A Runnable produces no value, so msg.obj, the previous step's result, is forwarded unchanged
     * to the next step.
     */
    private void execRunnable(Message msg, Runnable runnable) {
        int nextWhat = msg.arg2;
        Object lastResult = msg.obj;
        // THREAD_UI runs inline on the looper thread; the other tags hand the work plus the
        // forwarding to an executor, so the next step is sent from that worker thread.
        if (msg.arg1 == THREAD_UI) {
            // 在主线程执行
            runnable.run();

            // 继续执行下一个
            runNextMessage(nextWhat, lastResult);
        } else if (msg.arg1 == THREAD_MULTI) {
            AppExecutors.runOnMulti(() -> {
                runnable.run();
                // 继续执行下一个
                runNextMessage(nextWhat, lastResult);
            });
        } else if (msg.arg1 == THREAD_DB) {
            AppExecutors.runDbThread(() -> {
                runnable.run();
                // 继续执行下一个
                runNextMessage(nextWhat, lastResult);
            });
        }
    }

    /**
     * Same shape as execRunnable, but the Action receives the previous result and the same value
     * is forwarded, not replaced.
     */
    private void execAction(Message msg, Action action) {
        int nextWhat = msg.arg2;
        Object lastResult = msg.obj;
        if (msg.arg1 == THREAD_UI) {
            // 在主线程执行
            action.run(lastResult);
            // 继续执行下一个
            runNextMessage(nextWhat, lastResult);
        } else if (msg.arg1 == THREAD_MULTI) {
            AppExecutors.runOnMulti(() -> {
                action.run(lastResult);
                // 继续执行下一个
                runNextMessage(nextWhat, lastResult);
            });
        } else if (msg.arg1 == THREAD_DB) {
            AppExecutors.runDbThread(() -> {
                action.run(lastResult);
                // 继续执行下一个
                runNextMessage(nextWhat, lastResult);
            });
        }
    }

    /**
     * A Func ignores msg.obj; its return value replaces the carried result, so the next step sees
     * it instead.
     */
    private void execFunc(Message msg, Func func) {
        int nextWhat = msg.arg2;
        if (msg.arg1 == THREAD_UI) {
            // 在主线程执行
            Object result = func.run();
            // 继续执行下一个
            runNextMessage(nextWhat, result);
        } else if (msg.arg1 == THREAD_MULTI) {
            // For THREAD_MULTI this method starts a new thread for each such step rather than
            // using AppExecutors.runOnMulti.
            new Thread(() -> {
                Object result = func.run();
                // 继续执行下一个
                runNextMessage(nextWhat, result);
            }).start();
        } else if (msg.arg1 == THREAD_DB) {
            AppExecutors.runDbThread(() -> {
                Object result = func.run();
                // 继续执行下一个
                runNextMessage(nextWhat, result);
            });
        }
    }

    /**
     * Takes the previous result in and sends its own return value on, so ParamFunc steps can
     * transform data along the chain.
     */
    private void execParamFunc(Message msg, ParamFunc func) {
        int nextWhat = msg.arg2;
        Object lastResult = msg.obj;
        if (msg.arg1 == THREAD_UI) {
            // 在主线程执行
            Object result = func.run(lastResult);
            // 继续执行下一个
            runNextMessage(nextWhat, result);
        } else if (msg.arg1 == THREAD_MULTI) {
            AppExecutors.runOnMulti(() -> {
                Object result = func.run(lastResult);
                // 继续执行下一个
                runNextMessage(nextWhat, result);
            });
        } else if (msg.arg1 == THREAD_DB) {
            AppExecutors.runDbThread(() -> {
                Object result = func.run(lastResult);
                // 继续执行下一个
                runNextMessage(nextWhat, result);
            });
        }
    }

    /**
     * Example: a chain built with what 5 and 6 finishes step 5, looks up 6, stores the result in
     * its obj and sends it; step 6 carries arg2 0, nothing is found and the chain ends.
     */
    void runNextMessage(int nextWhat, Object result) {
        // After onDestory() has cleared the map this finds nothing, so a background step still
        // running when the Activity is destroyed cannot start its successor.
        Message message = messageHashMap.remove(nextWhat);
        if (message != null) {
            message.obj = result;
            sendMessage(message);
        }
    }

    public void onResume() {
        activityState = ActivityState.RESUMED;
    }

    public void onPause() {
        activityState = ActivityState.PAUSED;
    }

    public void onStop() {
        activityState = ActivityState.STOPED;
    }

    /**
     * Must be called from the Activity's own onDestroy so that queued and in-flight steps stop
     * instead of running against a dead Activity.
     */
    public void onDestory() {
        activityState = ActivityState.DESTORYED;

        // Clearing both maps drops all pending chains at once; Messages already in the queue still
        // arrive but find no task.
        runnableMap.clear();
        messageHashMap.clear();
    }

    /**
     * 构造多任务链执行器，请使用这个方法，不要new SafeHandler.ChainRunBuilder()
     * @return
     */
    public ChainRunBuilder newChainRunBuilder() {
        // Being an inner class, the builder shares this handler's id counter, maps and thread
        // tags.
        return new ChainRunBuilder();
    }

    /**
     * Usage: call one begin method, then any number of continue methods, then start(); a continue
     * before any begin fails on the null lastMessage.
     */
    public class ChainRunBuilder {

        /**
         * Plain HashMaps: a builder is filled by one caller and only published to the shared maps
         * in start().
         */
        Map<Integer, Message> messageMap = new HashMap<>();

        Map<Integer, Object> runnables = new HashMap<>();

        /**
         * firstMessage is what start() sends; lastMessage is the tail whose arg2 the next continue
         * call fills in.
         */
        Message firstMessage;
        Message lastMessage;

        /**
         * Begin steps never run on the UI tag; the chain's first step always goes to a pooled
         * thread or the database thread.
         */
        public ChainRunBuilder beginOnMulti(Runnable runnable) {
            int what = currentWhat.getAndIncrement();
            Message msg = SafeHandler.this.obtainMessage(what, THREAD_MULTI, 0, null);
            runnables.put(what, runnable);
            firstMessage = msg;
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder beginOnDb(Runnable runnable) {
            int what = currentWhat.getAndIncrement();
            // No earlier step overwrites this obj, so the next step receives null as its input.
            Message msg = SafeHandler.this.obtainMessage(what, THREAD_DB, 0, null);
            runnables.put(what, runnable);
            firstMessage = msg;
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder beginOnMulti(Func func) {
            int what = currentWhat.getAndIncrement();
            Message msg = SafeHandler.this.obtainMessage(what, THREAD_MULTI, 0, null);
            runnables.put(what, func);
            firstMessage = msg;
            lastMessage = msg;
            return this;
        }

        /**
         * execFunc does not read msg.obj, so the func placed in obj on the next line is never
         * passed to anything.
         */
        public ChainRunBuilder beginOnDb(Func func) {
            int what = currentWhat.getAndIncrement();
            Message msg = SafeHandler.this.obtainMessage(what, THREAD_DB, 0, func);
            runnables.put(what, func);
            firstMessage = msg;
            lastMessage = msg;
            return this;
        }

        /**
         * Every continue method follows this pattern: take a new id, point the current tail's arg2
         * at it, record the Message and the task, and make it the new tail.
         */
        public ChainRunBuilder continueOnMulti(Runnable runnable) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            // The WeakReference put in obj here is overwritten by runNextMessage with the previous
            // step's result before this Message is sent.
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_MULTI, 0, new WeakReference(runnable));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, runnable);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnDb(Runnable runnable) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_DB, 0, new WeakReference(runnable));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, runnable);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnUI(Runnable runnable) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_UI, 0, new WeakReference(runnable));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, runnable);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnMulti(Action action) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_MULTI, 0, new WeakReference(action));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, action);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnDb(Action action) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_DB, 0, new WeakReference(action));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, action);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnUI(Action action) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_UI, 0, new WeakReference(action));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, action);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnMulti(Func func) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_MULTI, 0, new WeakReference(func));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, func);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnDb(Func func) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_DB, 0, new WeakReference(func));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, func);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnUI(Func func) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_UI, 0, new WeakReference(func));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, func);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnMulti(ParamFunc func) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_MULTI, 0, new WeakReference(func));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, func);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnDb(ParamFunc func) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_DB, 0, new WeakReference(func));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, func);
            lastMessage = msg;
            return this;
        }

        public ChainRunBuilder continueOnUI(ParamFunc func) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message msg = SafeHandler.this.obtainMessage(thisWhat, THREAD_UI, 0, new WeakReference(func));
            messageMap.put(thisWhat, msg);
            runnables.put(thisWhat, func);
            lastMessage = msg;
            return this;
        }

        /**
         * The order matters: every Message and task must be in the shared maps before the first
         * Message is sent, or a fast first step could look up a successor that is not there yet.
         */
        public void start() {
            messageHashMap.putAll(messageMap);
            runnableMap.putAll(runnables);
            // Emptying the builder's own maps leaves later steps reachable only through the shared
            // maps, where onDestory() can clear them.
            messageMap.clear();
            runnables.clear();
            SafeHandler.this.sendMessage(firstMessage);
        }
    }

    /**
     * Step that takes no input; its return value becomes the next step's input.
     */
    @FunctionalInterface
    public interface Func {
        Object run();
    }

    /**
     * Step that reads the previous result and returns nothing, so that result passes through to
     * the next step.
     */
    @FunctionalInterface
    public interface Action {
        void run(Object param);
    }

    /**
     * Step that maps the previous result to a new value for the next step.
     */
    @FunctionalInterface
    public interface ParamFunc {
        Object run(Object param);
    }
}
