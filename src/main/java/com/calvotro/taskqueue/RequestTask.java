package com.calvotro.taskqueue;

import android.content.Context;
import android.util.Log;

import com.calvotro.http.DeviceHttpClient;
import com.calvotro.http.HttpResponseException;
import com.calvotro.http.MultipartRequestException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * RequestTask is responsible for invoking an HTTP request for the specified {@link Task} and also
 * for providing a {@link Response}. This {@link Response} is used to determine how the
 * state of the task is updated in the queue.
 * <p/>
 * Clients can provide their own {@link RequestTask} implementations for handling special
 * {@link Task} requests via {@link TaskQueue#registerRequestTask(Pattern, Class)}.
 */
public abstract class RequestTask implements Callable<Response> {

    private static final String TAG = "taskqueue";

    /**
     * The <code>String</code> regex value used to identify absolute HTTPS Clover URL's.
     */
    protected static final String CLOVER_ABSOLUTE_URL_REGEX = "^https://.*?clover.com";

    /**
     * The <code>String</code> regex value used to identity relative URL's.
     */
    protected static final String RELATIVE_URL_REGEX = "^/";

    /**
     * Order matters: newRequestTask tries classes in the order they were added and returns the
     * first one that accepts the task, so the built-ins below are always tried before any class
     * registered later.
     */
    private static final List<Class<? extends RequestTask>> requestTasks =
            new ArrayList<Class<? extends RequestTask>>();

    static {
        // register built-in tasks
        registerRequestTask(MutualAuthRequestTask.class);
        registerRequestTask(MutualAuthMultipartRequestTask.class);
    }

    /**
     * The <code>Context</code> providing application resources to this <code>RequestTask</code>.
     *
     * @see android.content.Context
     */
    protected final Context context;

    /**
     * The <code>Task</code> representing the HTTP request to perform.
     */
    protected final Task task;

    /**
     * Constructor. Can only be called by subclasses, or by {@link #newRequestTask(Context, Task)}
     * with a {@link Constructor} by class type.
     */
    protected RequestTask(Context context, Task task) {
        this.context = context;
        this.task = task;
    }

    protected boolean supportsTask() {
        return Pattern.compile(CLOVER_ABSOLUTE_URL_REGEX, Pattern.CASE_INSENSITIVE)
                .matcher(task.uri).find() || Pattern.compile(RELATIVE_URL_REGEX,
                Pattern.CASE_INSENSITIVE).matcher(task.uri).find();
    }

    /**
     * Fix the Uri for the server used in this request task object. Note that if the static Uri is
     * defined as absolute Uri pointing at a Clover server, i.e. matching the Clover server regex,
     * the static Uri is used as the Uri.  If not, the Uri is assumed to be relative and it is
     * appended to the Uri exposed by Device HTTP client.
     */
    protected String fetchUrl() {
        // A uri that does not match is joined to the cloud URI with no separator added. For
        // example "/v3/items" ends up as the cloud URI text followed directly by "/v3/items".
        if (Pattern.compile(CLOVER_ABSOLUTE_URL_REGEX, Pattern.CASE_INSENSITIVE).matcher(task.uri).find()) {
            return task.uri;
        }
        else {
            return DeviceHttpClient.getCloudUri(context).toString() + task.uri;
        }
    }

    @Override
    public Response call() {
        final Response response;

        // These defaults are what an unexpected Exception produces: FAILED, no retry and a null
        // result.
        boolean retry = false;
        String result = null;
        TaskState taskState = null;

        try {
            result = request();
            taskState = TaskState.SUCCEEDED;
        }
        catch (HttpResponseException e) {
            Log.w(TAG, "processor task error processing task: " + task, e);
            // Status mapping: 499 gives ABANDONED with no retry, 503 gives FAILED with retry, and
            // every other status gives FAILED with no retry.
            switch (e.getStatusCode()) {
                case 499:
                    retry = false;
                    taskState = TaskState.ABANDONED;
                    break;
                case 503:
                    retry = true;
                    taskState = TaskState.FAILED;
                    break;
                default:
                    retry = false;
                    taskState = TaskState.FAILED;
                    break;
            }
        }
        catch (MultipartRequestException e) {
            // A multipart failure is never retried and is marked ABANDONED.
            Log.w(TAG, "processor task error processing multipart request task: " + task, e);
            retry = false;
            taskState = TaskState.ABANDONED;
        }
        catch (IOException e) {
            // Besides a 503, any other IOException is the only outcome that asks for a retry.
            Log.w(TAG, "processor task error processing task: " + task, e);
            taskState = TaskState.FAILED;
            retry = true;
        }
        catch (Exception e) {
            // Anything else is FAILED, and retry stays false.
            Log.w(TAG, "processor task error processing task: " + task, e);
            taskState = TaskState.FAILED;
        }
        response = new Response(taskState, result, retry);

        return response;
    }

    protected abstract String request() throws HttpResponseException, IOException;

    /**
     * Every candidate is constructed before it can be asked, so the constructor of each class
     * tried runs once per task. A class that fails to construct is logged and skipped. Returns
     * null when no registered class accepts the task.
     */
    static RequestTask newRequestTask(Context context, Task task) {
        for (Class<? extends RequestTask> requestTask : requestTasks) {
            try {
                Constructor<? extends RequestTask> constructor =
                        requestTask.getDeclaredConstructor(Context.class, Task.class);
                // Lets the protected (Context, Task) constructor of a subclass be called
                // reflectively.
                constructor.setAccessible(true);
                RequestTask requestTaskInstance = constructor.newInstance(context, task);
                if (requestTaskInstance.supportsTask()) {
                    return requestTaskInstance;
                }
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Registers the specified <code>RequestTask</code>, which will be used by {@link #newRequestTask(Context, Task)} to
     * find associated {@link Task#uri} values by pattern
     * (see {@link Pattern#matcher(CharSequence)#find()}).
     * <p/>
     * <p/>
     * New instances of the <code>RequestTask</code> class are created for each {@link Task} also using the expected
     * <code>Task</code> and {@link Context} arguments in the following <code>Constructor</code>
     * </p>
     * <pre>
     * <code>RequestTask.class.getDeclaredConstructor(Context.class, Task.class);</code>
     * </pre>
     * <p/>
     * <p/>
     * The {@link #call()} method is invoked for each new <code>RequestTask</code> instance and produces a
     * <code>Response</code> based on the outcome of the <code>RequestTask</code>.
     * </p>
     *
     * @param requestTask The <code>Class</code> implementing the logic for responding to the associated {@link Task}.
     */
    static void registerRequestTask(Class<? extends RequestTask> requestTask) {
        // There is no duplicate check, so a class registered twice is tried twice.
        requestTasks.add(requestTask);
    }
}
