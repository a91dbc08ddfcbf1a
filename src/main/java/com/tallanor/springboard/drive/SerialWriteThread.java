/*
 * Runs one background thread that writes queued serial frames one at a time through
 * SerialPortController. Callers hand frames to the send methods, which wrap them in SendTask
 * objects and enqueue them; after each write the thread waits until setBusy(false) clears the
 * writing flag or the task's timeout passes. On timeout it resends up to retryCount times, then
 * posts message 84 to the handler, carrying a copy of the task's reply MsgToSend when one was
 * given. The queue monitor guards each processing pass, and the thread's own monitor together with
 * the pending flag parks it when idle; startWriter must be called once before anything is sent.
 */
package com.tallanor.springboard.drive;

import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.control.TcnDrivesConstant;
import com.tallanor.springboard.log.LogUtil;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialWriteThread extends Thread {

    /**
     * busy goes up in enqueue and comes down through setBusy(false), a failed write or a timeout;
     * writing is raised by writeData and held until one of those same events clears it, and the
     * run loop waits on it.
     */
    private volatile boolean running = true;
    private volatile boolean busy = false;
    private volatile boolean writing = false;
    /**
     * True only while run is in a pass over a queue snapshot, so isActive still reports work after
     * busy was cleared.
     */
    private volatile boolean processing = false;
    private volatile boolean retrying = false;
    /**
     * Records that enqueue added work since run last drained the queue, so enqueue's notify is not
     * lost when run is not yet waiting.
     */
    private volatile boolean pending = false;
    private volatile boolean paused = false;

    /**
     * Number of resends after a task's timeout expires; with 0 the timeout message is posted
     * straight away.
     */
    private volatile int retryCount = 0;
    private volatile long timeoutMillis = 600;

    /**
     * The task last written; it stays set after that task is finished until a later task replaces
     * it or an expired one sets it to null.
     */
    private volatile SendTask current = null;
    /**
     * One SendTask reused across send calls when it is neither queued nor current, so most frames
     * do not allocate a new task.
     */
    private volatile SendTask pendingTask = null;
    private volatile CopyOnWriteArrayList<SendTask> queue = new CopyOnWriteArrayList<SendTask>();
    /**
     * Reused by snapshotQueue on every pass, so a returned list holds only until the next call.
     */
    private volatile CopyOnWriteArrayList<SendTask> snapshot = new CopyOnWriteArrayList<SendTask>();

    private Handler handler = null;

    public SerialWriteThread() {
        super();
        setName("WriteThread");
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isActive() {
        return busy || processing;
    }

    /**
     * Passing false also clears writing, which ends the run loop's wait for the outstanding write
     * without a timeout message being posted.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
        if (!busy) {
            writing = false;
        }
    }

    /**
     * Age counts from the time stamped on the task in enqueue; a task enqueued at 10000 ms counts
     * as timed out from 15001 ms on, and is then neither written nor resent.
     */
    public boolean isTimedOut(SendTask sendTask) {
        long iCurrentTime = 0;

        if (null == sendTask) {
            return false;
        }

        iCurrentTime = System.currentTimeMillis();
        // 5000毫秒超时
        if (iCurrentTime - sendTask.getTime() > 5000) {
            return true;
        }

        return false;
    }

    /**
     * 启动写线程
     */
    public void startWriter() {
        // Thread.start may be called only once, so a second startWriter call throws
        // IllegalThreadStateException.
        running = true;
        synchronized (this) {
            notify();
        }
        start();
    }

    /**
     * 入队列
     */
    private void enqueue(SendTask sendTask) {
        // Blocks while run holds the queue lock outside waitQuietly, for example during its 100 ms
        // and 300 ms sleeps; pending is set under this thread's monitor, which run checks before
        // waiting, so the wake-up is not missed.
        busy = true;
        synchronized (queue) {
            sendTask.setTime(System.currentTimeMillis());
            queue.add(sendTask);
        }
        synchronized (this) {
            pending = true;
            notify();
        }
    }

    /**
     * 发送数据
     */
    private boolean writeData(int writeMode, byte[] data, boolean needsAck) {
        boolean flag = false;

        if (null == data) {
            LogUtil.getInstance().debug("WriteThread", "writeData data is null");
            return false;
        }

        try {

            // writing is not lowered here on success; run stays on this task until setBusy(false)
            // or the timeout path clears it, while on an exception both flags drop and false lets
            // run post the failure at once.
            writing = true;

            if (1 == writeMode) {
                SerialPortController.getInstance().writeDataImmediately(data);
            } else if (2 == writeMode) {
                SerialPortController.getInstance().writeDataImmediatelyNew(data);
            } else if (3 == writeMode) {
                SerialPortController.getInstance().writeDataImmediatelyThird(data);
            } else if (4 == writeMode) {
                SerialPortController.getInstance().writeDataImmediatelyFourth(data);
            } else if (TcnDrivesConstant.SERIAL_PORT_TYPE_MDB == writeMode) {
                SerialPortController.getInstance().writeDataImmediatelyMDB(data);
            } else if (7 == writeMode) {
                //数字digitalDsp
                SerialPortController.getInstance().writeDataDgtDsp(data);
            }

            flag = true;
        } catch (Exception e) {
            writing = false;
            busy = false;
            LogUtil.getInstance().debug("WriteThread", "writeData e: " + e);
        }

        return flag;
    }

    public void send(int writeMode, int cmdType, long timeout, byte[] data, boolean needsAck) {

        if (null == data) {
            return;
        }

        // The shared task is overwritten only when it is neither in the queue nor current;
        // otherwise a fresh one is allocated so a task still being sent or awaited keeps its data.
        if (null == pendingTask || isPendingTaskInUse()) {
            pendingTask = new SendTask(writeMode, cmdType, -1, timeout, data, needsAck);
        } else {
            pendingTask.clear();
            pendingTask.update(writeMode, cmdType, -1, timeout, data, needsAck);
        }

        enqueue(pendingTask);
    }

    public void sendWithReply(int writeMode, int cmdType, long timeout, byte[] data, boolean needsAck, MsgToSend reply) {

        if (null == data) {
            return;
        }

        if (null == pendingTask || isPendingTaskInUse()) {
            pendingTask = new SendTask(writeMode, cmdType, -1, timeout, data, needsAck, reply);
        } else {
            pendingTask.clear();
            pendingTask.updateWithReply(writeMode, cmdType, -1, timeout, data, needsAck, reply);
        }

        enqueue(pendingTask);
    }

    /**
     * Passes param2 where send passes -1, and always sets needsAck to false.
     */
    public void sendWithSlot(int writeMode, int cmdType, int param2, long timeout, byte[] data) {

        if (null == data) {
            return;
        }

        if (null == pendingTask || isPendingTaskInUse()) {
            pendingTask = new SendTask(writeMode, cmdType, param2, timeout, data, false);
        } else {
            pendingTask.clear();
            pendingTask.update(writeMode, cmdType, param2, timeout, data, false);
        }

        enqueue(pendingTask);
    }

    /**
     * 共用的任务对象还在队列中或正在等应答时不能改写
     */
    private boolean isPendingTaskInUse() {
        return queue.contains(pendingTask) || current == pendingTask;
    }

    private void sleepQuietly(long millis) {
        try {
            sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在持有队列锁时等应答：等待期间放开队列锁，发送方不必等到应答或超时
     */
    private void waitQuietly(long millis) {
        try {
            queue.wait(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the live queue so run can walk the copy while removing finished tasks from the queue
     * itself.
     */
    private CopyOnWriteArrayList<SendTask> snapshotQueue() {
        snapshot.clear();

        if (null == queue) {
            return snapshot;
        }

        SendTask sendTask = null;

        Iterator<SendTask> sendTaskIterator = queue.iterator();
        while (sendTaskIterator.hasNext()) {
            sendTask = sendTaskIterator.next();
            snapshot.add(sendTask);
        }

        return snapshot;
    }

    private boolean hasExpired(long time) {
        return Math.abs(System.currentTimeMillis() - time) > 1000;
    }

    /**
     * Math.abs makes a backward clock step count as elapsed time too; with time 10000, condition
     * 600 and a current time of 10601 it returns true.
     */
    private boolean isExpired(long time, long condition) {
        return Math.abs(System.currentTimeMillis() - time) > condition;
    }

    /**
     * Does nothing without a handler; arg1 and arg2 carry the task's param1 and param2, and obj
     * carries the reply copy or null.
     */
    private void postMessage(boolean removeBMMessages, int what, int param1, int param2, Object obj) {

        if (null == handler) {
            return;
        }

        if (removeBMMessages) {
            handler.removeMessages(what);
        }

        Message message = handler.obtainMessage();
        message.what = what;
        message.arg1 = param1;
        message.arg2 = param2;
        message.obj = obj;
        handler.sendMessage(message);
    }

    @Override
    public void run() {
        super.run();
        SendTask sendTask = null;
        long startTimeMillis = 0;
        long startTimeMillis2 = 0;
        CopyOnWriteArrayList<SendTask> copyOnWriteArrayList = null;

        // Each turn drains snapshots under the queue lock until the queue is empty, clears
        // pending, then waits on this thread's monitor unless enqueue has set pending again in the
        // meantime.
        while (running) {
            synchronized (queue) {
                while (queue.size() > 0) {
                    copyOnWriteArrayList = snapshotQueue();
                    processing = true;
                    Iterator<SendTask> sendTaskIterator = copyOnWriteArrayList.iterator();

                    while (sendTaskIterator.hasNext()) {
                        sendTask = sendTaskIterator.next();

                        // Frames go out one at a time: each write raises writing, and the wait
                        // loop further down keeps the thread on that task until writing drops.
                        if (!writing) {
                            startTimeMillis = System.currentTimeMillis();

                            while (retrying) {
                                if (!writing) {
                                    if (null != current) {
                                        writeData(current.getWriteMode(), current.getBytes(), current.needsAck());
                                        sleepQuietly(100);
                                    } else {
                                        retrying = false;
                                        sleepQuietly(5);
                                    }
                                }

                                startTimeMillis2 = System.currentTimeMillis();

                                while (writing) {
                                    waitQuietly(5);

                                    if (isExpired(startTimeMillis2, current.getTimeout())) {

                                        for (int i = 0; i < retryCount; i++) {
                                            sleepQuietly(5);

                                            if (!writing) {
                                                break;
                                            }

                                            if (!isTimedOut(current)) {
                                                writeData(current.getWriteMode(), current.getBytes(), current.needsAck());
                                                sleepQuietly(300);
                                            }
                                        }

                                        if (writing) {
                                            writing = false;
                                            busy = false;

                                            if (null == sendTask.getReply()) {
                                                postMessage(false, 84, current.getParam1(), current.getParam2(), null);
                                            } else {
                                                LogUtil.getInstance().info("WriteThread", "run 1 receive time out currentTimeMillis: " + System.currentTimeMillis());

                                                /**
                                                 * 将响应包返回
                                                 */
                                                MsgToSend sendMessage2 = new MsgToSend(current.getReply());
                                                postMessage(false, 84, current.getParam1(), current.getParam2(), sendMessage2);
                                            }
                                        }
                                    }
                                }

                                if (hasExpired(startTimeMillis)) {
                                    retrying = false;
                                }
                            }

                            // A task older than five seconds is dropped unsent with no message
                            // posted, and current is cleared so the shared pendingTask can be
                            // reused.
                            if (!isTimedOut(sendTask)) {
                                current = sendTask;

                                // A failed write posts message 84 at once; the following 100 ms
                                // sleep keeps the queue lock, so enqueue callers block meanwhile.
                                if (!writeData(sendTask.getWriteMode(), sendTask.getBytes(), current.needsAck())) {
                                    postMessage(false, 84, sendTask.getParam1(), sendTask.getParam2(), null == sendTask.getReply() ? null : new MsgToSend(sendTask.getReply()));
                                }
                                sleepQuietly(100);
                            } else {
                                current = null;
                            }

                            try {
                                // Removed from the live queue right after the first write attempt,
                                // before its reply is known; any resends use the task object
                                // directly.
                                queue.remove(sendTask);
                                copyOnWriteArrayList.remove(sendTask);
                            } catch (Exception e) {

                            }
                        }

                        // Timing example: with timeout 600 and retryCount 2, the loop waits just
                        // over 600 ms, then runs two rounds of 5 ms sleep, resend and 300 ms
                        // sleep, so message 84 goes out about 1210 ms after the write if writing
                        // never clears.
                        startTimeMillis = System.currentTimeMillis();
                        while (writing) {
                            // Polls every 5 ms; setBusy(false) from another thread is what ends
                            // this loop early.
                            waitQuietly(5);

                            boolean isExpired = isExpired(startTimeMillis, sendTask.getTimeout());

                            if (isExpired) {
                            /*
                             * 消息响应一超时，启动重发机制
                             */
                                for (int i = 0; i < retryCount; i++) {
                                    sleepQuietly(5);

                                    // 如果响应成功并且清除了发送标志就不需要再重发了
                                    if (!writing) {
                                        break;
                                    }

                                    // Resends stop once the task is five seconds old, though the
                                    // loop still runs its 5 ms sleeps.
                                    if (!isTimedOut(sendTask)) {

                                        writeData(sendTask.getWriteMode(), sendTask.getBytes(), current.needsAck());
                                        sleepQuietly(300);
                                    }
                                }

                                // Still writing after every resend, so both flags drop and the
                                // handler gets message 84, with a new MsgToSend copy of the reply
                                // when the task has one, so the handler does not hold the task's
                                // own instance.
                                if (writing) {
                                    writing = false;
                                    busy = false;

                                    if (null == sendTask.getReply()) {
                                        postMessage(false, 84, sendTask.getParam1(), sendTask.getParam2(), null);
                                    } else {
                                        LogUtil.getInstance().info("WriteThread", "run 2 receive time out currentTimeMillis: " + System.currentTimeMillis());

                                        /**
                                         * 超时后返回一个默认的响应报文
                                         */
                                        MsgToSend sendMessage2 = new MsgToSend(sendTask.getReply());
                                        postMessage(false, 84, sendTask.getParam1(), sendTask.getParam2(), sendMessage2);
                                    }
                                }
                            }

                            if (paused) {
                                continue;
                            }
                        }
                    }

                    processing = false;
                }

                // Cleared while still holding the queue lock: a later enqueue must first take that
                // lock to add its task and then sets pending again, so the check below skips the
                // wait instead of missing work.
                pending = false;
            }

            synchronized (this) {
                try {
                    // An untimed wait, ended by the notify in enqueue.
                    if (!pending) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
