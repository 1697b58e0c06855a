package com.calvotro.taskqueue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * TaskQueue is an SQLite database backed HTTP request queue. It supports notifying a
 * {@link TaskQueueListener} of queued task results, task status and unprocessed queue counts.
 * <p/>
 * <p/>
 * The following is an example use case which inserts a simple Task with a {@link Method#GET GET} request.
 * </p>
 * <pre>
 * {@code
 *
 * TaskQueue taskQueue = TaskQueue.getInstance(context, queueName);
 * taskQueue.insert(
 * new Task.Builder()
 * .uri(uri).method(Method.GET)
 * .build()
 * );
 * }
 * </pre>
 * <p/>
 * <p/>
 * Clients can also observe queue state changes for the following:
 * </p>
 * <ul>
 * <li>Task Result</li>
 * <li>Task State Update</li>
 * <li>Unprocessed Queue Count</li>
 * </ul>
 * <p/>
 * The following demonstrates registering a listener.
 * </p>
 * <pre>
 * {@code
 *
 * TaskQueueListener taskQueueListener = new TaskQueueListener() {
 *
 * public void onTaskResult(String queue, Task task, String result) {
 * ...
 * }
 *
 * public void onTaskStateChange(String queue, Task task) {
 * ...
 * }
 *
 * public void onQueueUnprocessedCount(String queue, int unprocessed) {
 * ...
 * }
 * };
 *
 * TaskQueue taskQueue = TaskQueue.getInstance(context, queueName);
 * taskQueue.setListener(taskQueueListener);
 * }
 * </pre>
 * <p/>
 * <p/>
 * To start and stop the queue processor, use the following instance methods.
 * </p>
 * <pre>
 * {@code
 *
 * TaskQueue taskQueue = ...
 *
 * // start the processor
 * taskQueue.start();
 *
 * // stop the processor and close the task queue database
 * taskQueue.stop();
 * }
 * </pre>
 * <p/>
 * <p/>
 * It is possible to make use of a {@link RequestTask} implementing a subset of {@link Task} URI's in order to perform special
 * processing logic.
 * </p>
 * <p/>
 * To register a <code>RequestTask</code> use the following worker method.
 * </p>
 * <pre>
 * {@code
 *
 * TaskQueue.registerRequestTask(MY_PREDICATE, MyRequestTask.class);
 * }
 * </pre>
 * <p/>
 * Each registered <code>RequestTask</code> will be invoked as follows.
 * </p>
 * <pre>
 * {@code
 *
 * Constructor<? extends RequestTask> constructor =
 *         requestTask.getDeclaredConstructor(Context.class, Task.class);
 *
 * RequestTask requestTaskInstance = constructor.newInstance(context, task);
 *
 * if (requestTaskInstance.supportsTask()) {
 *         ...
 * }
 * }
 * </pre>
 * and can call {@link RequestTask#request()} from the {@link RequestTask#call()} method.
 */
public class TaskQueue {

    public static final String ACTION_RESULT = "clover.intent.action.TASKQUEUE_RESULT";
    public static final String EXTRA_TASKQUEUE_RESULT = "clover.intent.extra.TASKQUEUE_RESULT";

    static final String TAG = "taskqueue";
    /**
     * Listener callbacks are always delivered on the main thread through this handler.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One TaskQueue per queue name in the process. Access is guarded by synchronizing on this map.
     */
    private static final Map<String, TaskQueue> instances = new HashMap<String, TaskQueue>();

    private final Context context;
    private final TaskQueueDatabase database;
    private final TaskQueueProcessor processor;
    private TaskQueueListener listener = null;

    private TaskQueue(Context context, String queue) {
        this.context = context;
        database = new TaskQueueDatabase(context, queue);
        // The field listener is read on every event, so setListener and removeListener take effect
        // from the next event on. The listener is captured when the event is posted, so an event
        // posted before removeListener still reaches the old listener.
        processor = new TaskQueueProcessor(context, database, new TaskQueueListener() {
            @Override
            public void onTaskStateChange(final String queue, final Task task) {
                final TaskQueueListener current = listener;
                if (current == null) {
                    return;
                }
                postTaskStateChange(current, queue, task);
            }

            @Override
            public void onTaskResult(final String queue, final Task task, final String result) {
                final TaskQueueListener current = listener;
                if (current == null) {
                    return;
                }
                postTaskResult(current, queue, task, result);
            }

            @Override
            public void onQueueUnprocessedCount(final String queue, final int unprocessed) {
                final TaskQueueListener current = listener;
                if (current == null) {
                    return;
                }
                postQueueUnprocessedCount(current, queue, unprocessed);
            }
        });
    }

    /**
     * Returns an instance of <code>TaskQueue</code>. Subsequent calls with the same value for
     * <code>queue</code> will return the <i>same</i> instance.
     *
     * @param context A <code>Context</code> used to resolve Android support components.
     * @param queue   The name of this <code>TaskQueue</code>.
     * @return The <code>TaskQueue</code> instance for the queue name.
     */
    public static TaskQueue getInstance(Context context, String queue) {
        synchronized (instances) {
            TaskQueue instance = instances.get(queue);
            if (instance == null) {
                // The context from the first call for a name is kept for the life of the instance.
                // Later calls get this same object whatever context they pass.
                instance = new TaskQueue(context, queue);
                instances.put(queue, instance);

                /*
                 * Initialize Encrypt by creating a static instance. This doesn't actually use the
                 * instance; it is only done to ensure that the singleton is initialized.
                 */
                Encrypt.getInstance(context);
            }
            /*
             * Ensure the pgp configuration is loaded.
             */
            CloverConfig.instance(context).get(C.pgp.tx_public);
            // The config is read on every call, including calls that return an existing instance.
            CloverConfig.instance(context).get(C.string.pgp_fingerprint_tx_public);

            return instance;
        }
    }

    /**
     * Instructs {@link TaskQueue} to notify the {@link TaskQueueListener} specified by
     * <code>listener</code>.
     *
     * @param listener The <code>TaskQueueListener</code> used to invoke callbacks for
     *                 <code>TaskQueue</code> changes.
     * @see TaskQueueListener
     */
    public TaskQueue setListener(TaskQueueListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Remove the listener so that the notifications will stop.
     */
    public TaskQueue removeListener() {
        listener = null;
        return this;
    }

    /**
     * Starts the {@link TaskQueueProcessor}.
     */
    public TaskQueue start() {
        // Connection state is set up before the processor starts.
        ConnectionState connectionState = new ConnectionState(context);
        connectionState.init();

        processor.start();
        return this;
    }

    /**
     * Stops the {@link TaskQueueProcessor} and closes the database.
     */
    public TaskQueue stop() {
        // The processor is stopped before the database closes. The instance stays in the map, so
        // getInstance later returns this same object, and start() can run it again because the
        // helper reopens the database on next access.
        processor.stop();
        database.close();
        return this;
    }

    /**
     * Inserts a {@link Task} for processing and notifies the {@link TaskQueueProcessor} to run.
     * <p/>
     * <p/>
     * {@link TaskQueueProcessor} is responsible for performing HTTP[s] requests for the URI and HTTP method specified by
     * {@link Task#uri} and {@link Task#method}.
     * </p>
     *
     * @param task The Task to be executed and stored until it completes.
     */
    public TaskQueue insert(Task task) {
        ContentValues values = task.toValues();
        // The row is written before the trigger so the processor can find it. A missing uri or
        // method makes insertOrThrow throw, and the trigger is then skipped.
        database.insert(values);
        processor.trigger();
        return this;
    }


    /**
     * Registers a RequestTask implementation. The <code>pattern</code> is not used; each
     * registered implementation decides itself whether it supports a task.
     */
    public static void registerRequestTask(Pattern pattern, Class<? extends RequestTask> taskProcessor) {
        RequestTask.registerRequestTask(taskProcessor);
    }

    private static void postTaskStateChange(final TaskQueueListener listener, final String queue, final Task task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTaskStateChange(queue, task);
            }
        });
    }

    private static void postTaskResult(final TaskQueueListener listener, final String queue, final Task task, final String result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTaskResult(queue, task, result);
            }
        });
    }

    private static void postQueueUnprocessedCount(final TaskQueueListener listener, final String queue, final int unprocessed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueueUnprocessedCount(queue, unprocessed);
            }
        });
    }

    static void d(Class<?> cls, String queue, String msg, Object... params) {
        // The message is formatted only when debug logging is on. msg is a format string, so a
        // literal "%" must be written as "%%".
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            String message = String.format(Locale.US, msg, params);
            Log.d(TAG, String.format(Locale.US, "%s: queue: %s, %s", cls.getSimpleName(), queue, message));
        }
    }

    static void w(Class<?> cls, String queue, String msg, Object... params) {
        String message = String.format(Locale.US, msg, params);
        Log.w(TAG, String.format(Locale.US, "%s: queue: %s, %s", cls.getSimpleName(), queue, message));
    }

    static void e(Class<?> cls, String queue, String msg, Object... params) {
        String message = String.format(Locale.US, msg, params);
        Log.w(TAG, String.format(Locale.US, "%s: queue: %s, %s", cls.getSimpleName(), queue, message));
    }

    static void e(Class<?> cls, String queue, String msg, Exception e) {
        // This overload is chosen when the last argument is an Exception. Here msg is not run
        // through format.
        Log.e(TAG, String.format(Locale.US, "%s: queue: %s, %s\n%s", cls.getSimpleName(), queue, msg, Log.getStackTraceString(e)));
    }
}
