/*
 * Runs chains of tasks across the UI, database and worker threads, and passes ordinary messages on
 * to a fragment, all through one Handler. ChainRunBuilder gives each step a distinct what from
 * currentWhat, stores the thread code in arg1 and links each step to the next by putting the next
 * step's what in arg2. start() moves the steps into the shared runnableMap and messageHashMap
 * before sending the first message. handleMessage looks up the task for a message's what and runs
 * it on the chosen thread, then runNextMessage sends the linked message carrying that step's
 * output. onDestory clears both maps so pending steps stop.
 */
package com.pribevel.wechatrestore.ui;

import android.os.Handler;
import android.os.Message;

import com.pribevel.wechatrestore.ui.fragments.BaseFragment;
import com.pribevel.wechatrestore.utils.AppExecutors;
import com.pribevel.wechatrestore.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FragmentSafeHandler extends Handler {

    /**
     * Held weakly so a queued message does not keep the fragment alive; once the fragment is
     * collected, handleMessage drops every message.
     */
    WeakReference<BaseFragment> weakReferenceFragment;
    /**
     * Shared by all builders of this handler so every step gets a distinct what; it starts at 1,
     * which leaves 0 free as the end-of-chain value in arg2.
     */
    AtomicInteger currentWhat = new AtomicInteger(1);
    /**
     * Pending continuation messages keyed by their what; start() fills it and runNextMessage
     * empties it one entry at a time. It is synchronized because worker threads call
     * runNextMessage.
     */
    Map<Integer, Message> messageHashMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Task for each chain step keyed by what: a Runnable, Action, Func or ParamFunc. handleMessage
     * removes an entry before running it, so each step runs at most once.
     */
    Map<Integer, Object> runnableMap = Collections.synchronizedMap(new HashMap<>());

    public FragmentSafeHandler(BaseFragment baseFragment) {
        weakReferenceFragment = new WeakReference<>(baseFragment);
    }

    @Override
    public void handleMessage(Message msg) {
        BaseFragment baseFragment = weakReferenceFragment.get();
        // Every message is dropped, ordinary UI messages included, once the fragment is gone or
        // onDestory has run.
        if (baseFragment != null && activityState != ActivityState.DESTORYED) {
            // Removing rather than reading means a what with no task, or one whose task already
            // ran, falls through to processUIMessage below.
            Object runnableObject = runnableMap.remove(msg.what);
            if (runnableObject != null) {
                if (runnableObject instanceof Runnable) {
                    LogUtils.d("handleMessage, runnable is not null, type is Runnable");
                    execRunnable(msg, (Runnable) runnableObject);
                    return;
                } else if (runnableObject instanceof Action) {
                    LogUtils.d("handleMessage, runnable is not null, type is Action");
                    execAction(msg, (Action) runnableObject);
                    return;
                } else if (runnableObject instanceof Func) {
                    LogUtils.d("handleMessage, runnable is not null, type is Func");
                    execFunc(msg, (Func) runnableObject);
                    return;
                } else if (runnableObject instanceof ParamFunc) {
                    LogUtils.d("handleMessage, runnable is not null, type is ParamFunc");
                    execParamFunc(msg, (ParamFunc) runnableObject);
                    return;
                } else {
                    // An object of any other type is only logged, and the message then goes to the
                    // fragment like an ordinary message.
                    LogUtils.d("handleMessage, runnable is not null, type is " + runnableObject.getClass().getName());
                }
            }
            // Messages sent outside a chain, whose what has no task, end up here.
            baseFragment.processUIMessage(msg);
        }
    }

    /**
     * Thread codes stored in a step message's arg1. For any other arg1 the exec methods run
     * nothing, so the chain stops at that step.
     */
    private static final int THREAD_UI = 703;
    private static final int THREAD_DB = 424;
    private static final int THREAD_MULTI = 823;

    /**
     * Runs a task that takes and returns nothing, then passes the incoming obj unchanged to the
     * next step. THREAD_UI runs the task inline on this handler's thread. The other codes run the
     * task and the hand-off together on an AppExecutors thread, so the next step is sent only
     * after the task finishes.
     */
    private void execRunnable(Message msg, Runnable runnable) {
        // Read before going off-thread so the lambdas do not touch the Message, which the looper
        // recycles after handleMessage returns.
        int nextWhat = msg.arg2;
        Object obj = msg.obj;
        if (msg.arg1 == THREAD_UI) {
            runnable.run();
            runNextMessage(nextWhat, obj);
        } else if (msg.arg1 == THREAD_MULTI) {
            AppExecutors.runOnMulti(() -> {
                runnable.run();
                runNextMessage(nextWhat, obj);
            });
        } else if (msg.arg1 == THREAD_DB) {
            AppExecutors.runDbThread(() -> {
                runnable.run();
                runNextMessage(nextWhat, obj);
            });
        }
    }

    /**
     * Works like execRunnable, but the task also receives obj, which is then forwarded as it is.
     */
    private void execAction(Message msg, Action action) {
        int nextWhat = msg.arg2;
        Object obj = msg.obj;
        if (msg.arg1 == THREAD_UI) {
            action.run(obj);
            runNextMessage(nextWhat, obj);
        } else if (msg.arg1 == THREAD_MULTI) {
            AppExecutors.runOnMulti(() -> {
                action.run(obj);
                runNextMessage(nextWhat, obj);
            });
        } else if (msg.arg1 == THREAD_DB) {
            AppExecutors.runDbThread(() -> {
                action.run(obj);
                runNextMessage(nextWhat, obj);
            });
        }
    }

    /**
     * The Func ignores obj; its return value becomes the next step's input. Unlike the other exec
     * methods, THREAD_MULTI here starts a new Thread instead of using AppExecutors.runOnMulti.
     */
    private void execFunc(Message msg, Func func) {
        int nextWhat = msg.arg2;
        if (msg.arg1 == THREAD_UI) {
            Object res = func.run();
            runNextMessage(nextWhat, res);
        } else if (msg.arg1 == THREAD_MULTI) {
            new Thread(() -> {
                Object res = func.run();
                runNextMessage(nextWhat, res);
            }).start();
        } else if (msg.arg1 == THREAD_DB) {
            AppExecutors.runDbThread(() -> {
                Object res = func.run();
                runNextMessage(nextWhat, res);
            });
        }
    }

    /**
     * Feeds obj to the function and forwards its return value, so data can be transformed from
     * step to step.
     */
    private void execParamFunc(Message msg, ParamFunc paramFunc) {
        int nextWhat = msg.arg2;
        Object obj = msg.obj;
        if (msg.arg1 == THREAD_UI) {
            Object res = paramFunc.run(obj);
            runNextMessage(nextWhat, res);
        } else if (msg.arg1 == THREAD_MULTI) {
            AppExecutors.runOnMulti(() -> {
                Object res = paramFunc.run(obj);
                runNextMessage(nextWhat, res);
            });
        } else if (msg.arg1 == THREAD_DB) {
            AppExecutors.runDbThread(() -> {
                Object res = paramFunc.run(obj);
                runNextMessage(nextWhat, res);
            });
        }
    }


    /**
     * Runs on whichever thread ran the step. nextWhat is the finished step's arg2, which is 0 for
     * the last step; since currentWhat starts at 1, nothing is stored under 0 and the chain ends
     * quietly. After onDestory the map is empty and nothing more is sent. Example: step 5 with
     * arg2 6 returns r, so message 6 is taken out, its obj is set to r, and it is sent back to
     * this handler.
     */
    void runNextMessage(int nextWhat, Object obj) {
        Message nextMessage = messageHashMap.remove(nextWhat);
        if (nextMessage != null) {
            nextMessage.obj = obj;
            sendMessage(nextMessage);
        }
    }

    /**
     * Written by the lifecycle methods below; handleMessage only compares it with DESTORYED.
     */
    private ActivityState activityState = ActivityState.CREATED;


    public enum ActivityState {
        CREATED,
        RESUMED,
        PAUSED,
        STOPED,
        DESTORYED
    }

    /**
     * The resume, pause and stop calls only record the state; nothing in this class acts on them.
     */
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
     * Clearing both maps after setting the state stops chains in flight. A worker step that
     * finishes later finds no next message, and handleMessage ignores any message already queued.
     */
    public void onDestory() {
        activityState = ActivityState.DESTORYED;
        runnableMap.clear();
        messageHashMap.clear();
    }


    /**
     * Each builder makes its own chain; several chains can be pending at once because their whats
     * come from the shared counter.
     */
    public ChainRunBuilder newChainRunBuilder() {
        return new ChainRunBuilder();
    }


    /**
     * Step that receives the previous step's output as param and returns the value handed to the
     * next step.
     */
    @FunctionalInterface
    public interface ParamFunc {
        Object run(Object param);
    }

    /**
     * Step with no input whose return value is handed to the next step.
     */
    @FunctionalInterface
    public interface Func {
        Object run();
    }

    /**
     * Step that receives the previous output and forwards it unchanged.
     */
    @FunctionalInterface
    public interface Action {
        void run(Object param);
    }

    /**
     * Collects steps locally and publishes them to the handler only in start(), so a builder that
     * is never started leaves the handler untouched. A begin method must be called before any
     * continue method; otherwise lastMessage is null and the continue call fails.
     */
    public class ChainRunBuilder {

        /**
         * start() sends the first message directly and never stores it in messageMap; lastMessage
         * is the step whose arg2 the next continue call fills in.
         */
        Message firstMessage;
        Message lastMessage;
        /**
         * Continuation messages and tasks for this chain, keyed by what, held until start() copies
         * them.
         */
        Map<Integer, Message> messageMap = new HashMap<>();
        Map<Integer, Object> runnables = new HashMap<>();


        /**
         * 在多线程上执行的初始任务
         */
        public ChainRunBuilder beginOnMulti(Runnable runnable) {
            // Begin steps leave arg2 at 0 until a continue call links a following step.
            int thisWhat = currentWhat.getAndIncrement();
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_MULTI, 0, null);
            runnables.put(thisWhat, runnable);
            firstMessage = message;
            lastMessage = message;
            return this;
        }

        /**
         * 在数据库线程上执行的初始任务
         */
        public ChainRunBuilder beginOnDb(Runnable runnable) {
            int thisWhat = currentWhat.getAndIncrement();
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_DB, 0, null);

            runnables.put(thisWhat, runnable);
            firstMessage = message;
            lastMessage = message;
            return this;
        }


        /**
         * 在多线程执行的初始任务，有返回值，返回值传给下一个任务
         */
        public ChainRunBuilder beginOnMulti(Func func) {
            int thisWhat = currentWhat.getAndIncrement();
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_MULTI, 0, null);
            runnables.put(thisWhat, func);
            firstMessage = message;
            lastMessage = message;
            return this;
        }

        /**
         * 在数据库上执行的初始任务，有返回值，返回值传给下一个任务
         */
        public ChainRunBuilder beginOnDb(Func func) {
            int thisWhat = currentWhat.getAndIncrement();
            // obj here holds the Func itself, but execFunc never reads obj, so this value has no
            // effect.
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_DB, 0, func);
            runnables.put(thisWhat, func);
            firstMessage = message;
            lastMessage = message;
            return this;
        }

        /**
         * 在多线程上执行的任务， 无返回值
         */
        public ChainRunBuilder continueOnMulti(Runnable runnable) {
            int thisWhat = currentWhat.getAndIncrement();
            // The previous step's arg2 now names this step, so runNextMessage finds this message
            // when that step finishes.
            lastMessage.arg2 = thisWhat;
            // runNextMessage replaces the WeakReference in obj with the previous step's output
            // before sending, so the step never sees it.
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_MULTI, 0, new WeakReference(runnable));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, runnable);
            lastMessage = message;
            return this;
        }

        /**
         * 在数据库线程上执行的任务， 无返回值
         */
        public ChainRunBuilder continueOnDb(Runnable runnable) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_DB, 0, new WeakReference(runnable));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, runnable);
            lastMessage = message;
            return this;
        }

        /**
         * 在UI线程上执行的任务， 无返回值
         */
        public ChainRunBuilder continueOnUI(Runnable runnable) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            // THREAD_UI steps run inline inside handleMessage, on this handler's looper thread.
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_UI, 0, new WeakReference(runnable));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, runnable);
            lastMessage = message;
            return this;
        }

        /**
         * 在多线程上执行上回调， 无返回值，有参数
         */
        public ChainRunBuilder continueOnMulti(Action action) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_MULTI, 0, new WeakReference(action));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, action);
            lastMessage = message;
            return this;
        }

        /**
         * 在数据库上执行的回调，无返回值，有参数
         */
        public ChainRunBuilder continueOnDb(Action action) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_DB, 0, new WeakReference(action));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, action);
            lastMessage = message;
            return this;
        }

        /**
         * 在主线程上执行的回调，无返回值，有参数
         */
        public ChainRunBuilder continueOnUI(Action action) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_UI, 0, new WeakReference(action));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, action);
            lastMessage = message;
            return this;
        }

        /**
         * 在多线程上执行的回调，有返回值，无参数
         */
        public ChainRunBuilder continueOnMulti(Func func) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_MULTI, 0, new WeakReference(func));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, func);
            lastMessage = message;
            return this;
        }

        /**
         * 在数据库线程上执行的回调，有返回值，无参数
         */
        public ChainRunBuilder continueOnDb(Func func) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_DB, 0, new WeakReference(func));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, func);
            lastMessage = message;
            return this;
        }

        /**
         * 在主线程上执行的回调，有返回值，无参数
         */
        public ChainRunBuilder continueOnUI(Func func) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_UI, 0, new WeakReference(func));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, func);
            lastMessage = message;
            return this;
        }

        /**
         * 在多线程上执行的回调， 有返回值，有参数
         */
        public ChainRunBuilder continueOnMulti(ParamFunc paramFunc) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_MULTI, 0, new WeakReference(paramFunc));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, paramFunc);
            lastMessage = message;
            return this;
        }

        /**
         * 在数据库线程上执行的回调，有返回值，有参数
         */
        public ChainRunBuilder continueOnDb(ParamFunc paramFunc) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_DB, 0, new WeakReference(paramFunc));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, paramFunc);
            lastMessage = message;
            return this;
        }

        /**
         * 在主线程上执行的回调，有返回值，有参数
         */
        public ChainRunBuilder continueOnUI(ParamFunc paramFunc) {
            int thisWhat = currentWhat.getAndIncrement();
            lastMessage.arg2 = thisWhat;
            Message message = FragmentSafeHandler.this.obtainMessage(thisWhat, THREAD_UI, 0, new WeakReference(paramFunc));
            messageMap.put(thisWhat, message);
            runnables.put(thisWhat, paramFunc);
            lastMessage = message;
            return this;
        }

        /**
         * 开始执行
         */
        public void start() {
            // Tasks and messages are registered before the first message is sent. If handleMessage
            // saw the first what without its task, it would pass the message to processUIMessage
            // instead. The local maps are then cleared, so only the shared maps decide what runs.
            FragmentSafeHandler.this.messageHashMap.putAll(messageMap);
            FragmentSafeHandler.this.runnableMap.putAll(runnables);
            messageMap.clear();
            runnables.clear();
            // Example: beginOnDb(func) gets what 5 and continueOnUI(action) gets what 6, so
            // message 5 has arg2 6 and message 6 has arg2 0. Handling 5 runs func on the DB
            // thread, and runNextMessage(6, result) sends message 6. The action then receives
            // result on the handler's thread, and runNextMessage(0, result) ends the chain.
            FragmentSafeHandler.this.sendMessage(firstMessage);
        }

    }


}
