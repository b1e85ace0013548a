/*
 * Runs chains on a SafeHandler over an activity and on a FragmentSafeHandler over a BaseFragment.
 * Each step records the thread it ran on and the value it received, and the result is compared
 * with EXPECTED. Further tests block a DB step, destroy the handler while the step is blocked, and
 * then check that no later step or plain message runs.
 */
package com.pribevel.wechatrestore.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import com.pribevel.wechatrestore.ui.fragments.BaseFragment;
import com.pribevel.wechatrestore.utils.AppExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The chain runners: each step runs on its thread with the value its kind receives, in order, and
 * nothing runs once the owner is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeHandlerTest {

    /**
     * Synchronized because steps on worker threads and on the main thread both append to the list.
     */
    final List<String> steps = Collections.synchronizedList(new ArrayList<>());

    /**
     * Records a step with the thread it ran on and the value it received.
     */
    Object record(String step, Object value) {
        // The DB thread and the pool both count as "@worker"; only the main looper's thread counts
        // as "@ui".
        steps.add(step + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : "@worker") + "=" + value);
        return value;
    }

    void runUntil(int stepCount) throws InterruptedException {
        // Polls at most 1000 times, 5 ms apart, which is about five seconds. Each pass idles the
        // main looper so that UI steps run. On timeout it returns quietly, and the assertion then
        // shows which steps are missing.
        for (int i = 0; i < 1000 && steps.size() < stepCount; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Worked trace: func returns 1 and paramFunc turns it into 2. The action on the UI thread
     * receives 2, and the runnable receives nothing, yet the next action still gets 2, so actions
     * and runnables pass the last value on. Func then gives 3, paramFunc gives 30, and the last
     * action receives 30.
     */
    static final List<String> EXPECTED = Arrays.asList("func@worker=null", "paramFunc@worker=1",
            "action@ui=2", "runnable@worker=null", "action@worker=2", "func@ui=null", "paramFunc@worker=3", "action@ui=30");

    @Test
    public void safeHandlerChainPassesValuesAcrossThreadsInOrder() throws Exception {
        SafeHandler handler = new SafeHandler(Robolectric.buildActivity(Activity.class).setup().get());
        // The casts choose between ParamFunc and Action, because a one-argument lambda whose body
        // is a call fits both.
        handler.newChainRunBuilder()
                .beginOnDb(() -> record("func", null) == null ? 1 : 0)
                .continueOnMulti((SafeHandler.ParamFunc) v -> (Integer) record("paramFunc", v) + 1)
                .continueOnUI((SafeHandler.Action) v -> record("action", v))
                .continueOnDb(() -> {
                    // A block body with no return can only be void, so this step is a runnable
                    // rather than a func.
                    record("runnable", null);
                })
                .continueOnMulti((SafeHandler.Action) v -> record("action", v))
                .continueOnUI(() -> record("func", null) == null ? 3 : 0)
                .continueOnDb((SafeHandler.ParamFunc) v -> (Integer) record("paramFunc", v) * 10)
                .continueOnUI((SafeHandler.Action) v -> record("action", v))
                .start();
        runUntil(EXPECTED.size());
        assertEquals(EXPECTED, steps);
    }

    @Test
    public void fragmentSafeHandlerChainPassesValuesAcrossThreadsInOrder() throws Exception {
        // The fragment is never added to an activity, yet its handler's chain still runs every
        // step.
        FragmentSafeHandler handler = new FragmentSafeHandler(new BaseFragment());
        handler.newChainRunBuilder()
                .beginOnDb(() -> record("func", null) == null ? 1 : 0)
                .continueOnMulti((FragmentSafeHandler.ParamFunc) v -> (Integer) record("paramFunc", v) + 1)
                .continueOnUI((FragmentSafeHandler.Action) v -> record("action", v))
                .continueOnDb(() -> {
                    record("runnable", null);
                })
                .continueOnMulti((FragmentSafeHandler.Action) v -> record("action", v))
                .continueOnUI(() -> record("func", null) == null ? 3 : 0)
                .continueOnDb((FragmentSafeHandler.ParamFunc) v -> (Integer) record("paramFunc", v) * 10)
                .continueOnUI((FragmentSafeHandler.Action) v -> record("action", v))
                .start();
        runUntil(EXPECTED.size());
        assertEquals(EXPECTED, steps);
    }

    /**
     * Holds the DB step until onDestory has run, then lets the chain go on.
     */
    void destroyWhileDbStepRuns(Runnable onDestory, CountDownLatch dbStepRunning, CountDownLatch destroyed) throws Exception {
        // Idles the main looper first so that whatever is posted there, such as a pending message,
        // runs before the wait for the DB step.
        shadowOf(Looper.getMainLooper()).idle();
        dbStepRunning.await();
        // onDestory runs while the DB step is still blocked, between the step's start and its end.
        onDestory.run();
        destroyed.countDown();
        CountDownLatch dbIdle = new CountDownLatch(1);
        // The DB thread runs its tasks in order, so this latch opens only after the held step has
        // finished and passed its value on.
        AppExecutors.runDbThread(dbIdle::countDown);
        dbIdle.await();
        // This idle would run the UI step if destruction had not stopped it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nothingRunsAfterOnDestory() throws Exception {
        CountDownLatch dbStepRunning = new CountDownLatch(1);
        CountDownLatch destroyed = new CountDownLatch(1);
        SafeHandler handler = new SafeHandler(Robolectric.buildActivity(Activity.class).setup().get());
        handler.newChainRunBuilder()
                .beginOnDb(() -> {
                    dbStepRunning.countDown();
                    // Blocks the DB thread until onDestory has run.
                    await(destroyed);
                    return record("func", null);
                })
                .continueOnUI((SafeHandler.Action) v -> record("action", v))
                .start();
        destroyWhileDbStepRuns(handler::onDestory, dbStepRunning, destroyed);

        CountDownLatch fragmentDbStepRunning = new CountDownLatch(1);
        CountDownLatch fragmentDestroyed = new CountDownLatch(1);
        FragmentSafeHandler fragmentHandler = new FragmentSafeHandler(new BaseFragment() {
            @Override
            public void processUIMessage(Message msg) {
                // Records plain messages, which FragmentSafeHandler hands to processUIMessage.
                steps.add("message " + msg.what);
            }
        });
        // Sent before destruction, so it is delivered and recorded at the first idle inside
        // destroyWhileDbStepRuns.
        fragmentHandler.sendEmptyMessage(9999);
        fragmentHandler.newChainRunBuilder()
                .beginOnDb(() -> {
                    fragmentDbStepRunning.countDown();
                    await(fragmentDestroyed);
                    return record("func", null);
                })
                .continueOnUI((FragmentSafeHandler.Action) v -> record("action", v))
                .start();
        destroyWhileDbStepRuns(fragmentHandler::onDestory, fragmentDbStepRunning, fragmentDestroyed);
        // Sent after onDestory, so it is never recorded.
        fragmentHandler.sendEmptyMessage(9998);
        shadowOf(Looper.getMainLooper()).idle();

        // Both DB steps ran because they started before destruction, but neither action that
        // follows them ran.
        assertEquals(Arrays.asList("func@worker=null", "message 9999", "func@worker=null"), steps);
    }

    /**
     * Turns an interruption into an AssertionError, so the step lambdas need not handle
     * InterruptedException.
     */
    static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
