package com.calvotro.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.fragments.MessageDialogFragment;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.base.Reference;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils {
  private static final Pattern PATTERN = Pattern.compile("^(\\.+)@(\\.+)$");
  @Deprecated
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
          "dd-MMM-yyyy");

  private static final String[] WLAN_NAMES = new String[]{
          "wlan0",
          "tiwlan0",
          "wlan1",
          "tiwlan1"
  };

  private static final String[] BT_NAMES = new String[]{
          "hci0",
          "hci1"
  };

  public static final DialogInterface.OnClickListener EMPTY_ONCLICK = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
  };

  private static final char[] hexDigit = new char[]{
          '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

  // runs the given tasks on the main thread
  private static final Executor sMainThreadExecutor = new Executor() {
    @Override
    public void execute(Runnable runnable) {
      // Runnables are always posted, so they run later even when execute is called on the main
      // thread.
      sMainHandler.post(runnable);
    }
  };

  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = activeNetwork != null &&
            activeNetwork.isConnected();
    return isConnected;
  }

  /**
   * open the system application details settings for this app
   * @param context
   */
  public static void showInstalledAppDetails(Context context) {
    Intent intent = new Intent();
    // NEW_TASK lets this start from a context that is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
    intent.setData(uri);
    context.startActivity(intent);
  }

  /**
   * open the market page of this app
   *
   * @param context
   */
  public static void showInstalledAppMarketPage(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=" + context.getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static void toastLong(Context context, String msg) {
    // A null context makes this a silent no-op.
    if (null == context) {
      return;
    }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
  }

  private static void showErrorDialog(Activity activity, DialogFragment dialog) {
    if (activity == null || dialog == null) return;
    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    String dialogTag = "dialog";
    // Any earlier fragment tagged "dialog" is removed in the same transaction, so at most one such
    // dialog is shown.
    Fragment prev = activity.getFragmentManager().findFragmentByTag(dialogTag);
    if (prev != null) {
      ft.remove(prev);
    }
    // Whatever show throws is printed and dropped, so a failed show never reaches the caller.
    try {
      dialog.show(ft, dialogTag);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Deprecated
  public static void showErrorDialog(Activity activity, String title, String message) {
    if (activity == null) {
      return;
    }
    showErrorDialog(activity, MessageDialogFragment.newInstance(title, message));
  }

  @Deprecated
  public static String formatDate(Date date) {
    // The zone is set again on every call so that a change to the default time zone is picked up.
    // The format is shared across calls.
    DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    return DATE_FORMAT.format(date);
  }

  @Deprecated
  public static String formatDateTime(Date date) {
    return formatDate(date) + " " + formatTime(date);
  }

  @Deprecated
  public static String formatPrinterDateTime(Date date) {
    return formatDate(date) + " " + formatPrinterTime(date);
  }

  @Deprecated
  public static String formatTime(Date date) {
    return formatTime(date, DateFormat.MEDIUM);
  }

  @Deprecated
  public static String formatTime(Date date, int timeStyle) {
    DateFormat timeFormat = DateFormat.getTimeInstance(timeStyle, Locale.getDefault());
    timeFormat.setTimeZone(TimeZone.getDefault());
    return timeFormat.format(date);
  }

  @Deprecated
  public static String formatPrinterTime(Date date) {
    String printerTime = formatTime(date);
    // If the locale is US, strip all of the "M"'s from the string
    if (Locale.getDefault().equals(Locale.US)) {
      // Removing "M" turns a US time such as "3:04:05 PM" into "3:04:05 P", and the space strip
      // below then gives "3:04:05P".
      printerTime = printerTime.replace("M", "");
    }
    return printerTime.replace(" ", ""); // strip all spaces
  }

  /**
   * create a new intent to start an activity.
   * @param context
   * @param clazz
   * @return
   */
  public static Intent createIntent(Context context, Class<? extends Activity> clazz) {
    Intent intent = new Intent(context, clazz);
    // setFlags replaces any flags on the intent rather than adding to them.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  /**
   * create a new intent with specified action string.
   * @param action
   * @return
   */
  public static Intent createIntent(String action) {
    Intent intent = new Intent(action);
    // NEW_TASK allows starting from a non-Activity context. CLEAR_TOP finishes activities above an
    // existing instance in the task.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /**
   * Update base request.
   * @param baseRequest
   */
  public static void updateBaseRequest(Object baseRequest) {
    updateBaseRequest(baseRequest, (Merchant) null);
  }

  /**
   * Update base request with specified merchant.
   * @param baseRequest
   * @param merchant
   */
  public static void updateBaseRequest(Object baseRequest, Merchant merchant) {
    //this gets the account ID from the currently active employee and the testing flag from the merchant
    String accountId = null;
    boolean testingFlag = false;
    // With no merchant, or no active employee, the account id stays null and testing stays false.
    if (merchant != null) {
      Employee employee = merchant.getActiveEmployee();
      accountId = employee == null ? null : employee.getId();
      testingFlag = merchant.isTesting();
    }
    updateBaseRequest(baseRequest, accountId, testingFlag);
  }

  /**
   * Update base request with specified account id and testing.
   * @param baseRequest
   * @param accountId
   * @param testing
   */
  public static void updateBaseRequest(Object baseRequest, String accountId, boolean testing) {
    // Objects that are not a CoreBaseRequest are ignored without error.
    if (baseRequest instanceof CoreBaseRequest) {
      CoreBaseRequest request = (CoreBaseRequest) baseRequest;
      // requestTime and accountId are filled only when the caller left them unset. requestUuid and
      // testing are overwritten on every call, so each call gets a fresh id.
      if (request.requestTime == null) {
        request.requestTime = System.currentTimeMillis();
      }
      if (request.accountId == null && accountId != null) {
        request.accountId = accountId;
      }
      request.requestUuid = Ids.toUUID(Ids.uuid128());
      request.testing = testing;
    }
  }

  /**
   * Create a read-only view of the specified int array as a List. Modifications to the array will
   * be reflected in the list.
   *
   * @param array
   * @return a list view of the array
   */
  public static List<Integer> asList(final int... array) {

    // This is a live view, not a copy. set and add throw UnsupportedOperationException, and an
    // out-of-range index throws ArrayIndexOutOfBoundsException.
    return new AbstractList<Integer>() {
      @Override
      public Integer get(int location) {
        return array[location];
      }
      @Override
      public int size() {
        return array.length;
      }
    };
  }


  /**
   * Returns the index of the first occurrence of the specified subarray within the specified array, or -1 if the subarray is not present.
   *
   * @param array
   * @param pattern
   * @return
   */
  public static int indexOf(byte[] array, byte[] pattern) {
    if (array == null) {
      return -1;
    }

    // The pattern must be non-null. A null array returns -1 before the pattern is ever used.
    int patternlen = pattern.length;
    int[] failure = kmpComputeFailure(pattern);
    int patternPos = 0;
    // now do the search
    int arraylen = array.length;
    if (arraylen == 0) return -1;
    for (int i = 0; i < arraylen; i++) {
      // On a mismatch, fall back through the failure table instead of restarting, so each array
      // byte is examined a bounded number of times.
      while (patternPos > 0 && pattern[patternPos] != array[i]) {
        patternPos = failure[patternPos - 1];
      }
      if (pattern[patternPos] == array[i]) {
        patternPos++;
      }
      if (patternPos == patternlen) {
        // Converts the end of the match into its start index. A 3-byte match ending at i=6 returns
        // 4.
        return i - patternlen + 1;
      }
    }
    return -1;
  }

  /**
   * Builds the KMP failure table, where failure[i] is the length of the longest proper prefix of
   * pattern[0..i] that is also a suffix of it. For example, {1,2,1,2,3} gives {0,0,1,2,0}.
   */
  private static int[] kmpComputeFailure(byte[] pattern) {
    int[] failure = new int[pattern.length];
    int j = 0;
    for (int i = 1; i < pattern.length; i++) {
      while (j > 0 && pattern[j] != pattern[i]) {
        j = failure[j - 1];
      }
      if (pattern[j] == pattern[i]) {
        j++;
      }
      failure[i] = j;
    }
    return failure;
  }

  public static String toTitleCase(String input) {
    String titleCase = input.toLowerCase();
    // Lowercases the whole string and then capitalises the first character, so "hELLO" becomes
    // "Hello".
    return Character.toUpperCase(titleCase.charAt(0)) + titleCase.substring(1);
  }

  public static boolean nullOrEmpty(String text) {
    // A whitespace-only string counts as non-empty.
    return text == null || "".equals(text);
  }

  /**
   * transform given string to human readable format
   * @param msg
   * @return
   */
  public static String humanizeEnum(String msg) {
    // Underscores become spaces and each word is title-cased, so "ORDER_TYPE" becomes "Order
    // Type". The trailing space is cut off at the end.
    String text = msg.replace('_', ' ');
    String[] pieces = text.split(" ");
    String s = "";
    for(String piece : pieces) {
      s += toTitleCase(piece) + " ";
    }
    return s.substring(0, s.length()-1);
  }

  public static class TransportErrorDialogProperties {
    public String message;
    public String title;
  }
  public static void defaultTransportErrorHandling(Activity activity, Throwable e,
                                                   boolean showNetworkErrors, String networkErrorTitle) {
    TransportErrorDialogProperties properties = extractTransportErrorMessageAndTitle(activity, e, showNetworkErrors, networkErrorTitle);
    if(properties.message != null && properties.title != null) {
      Utils.showErrorDialog(activity, properties.title, properties.message);
    }

  }

  /**
   *
   * @param activity
   * @param e
   * @param showNetworkErrors
   * @param networkErrorTitle
   * @return the message and title to show; both are null if nothing should be shown.
   */
  public static TransportErrorDialogProperties extractTransportErrorMessageAndTitle(Activity activity, Throwable e, boolean showNetworkErrors, String networkErrorTitle) {
    String errorMessage = null;
    String errorTitle = null;
    TransportErrorDialogProperties properties = new TransportErrorDialogProperties();
    // Integer division picks out the status class, so 503/100 == 5 matches while 499 does not.
    if (e instanceof JsonHttpClientException && (((JsonHttpClientException) e).getStatusCode() / 100) == 5) {
      errorMessage = e.getMessage();
      if(TextUtils.isEmpty(errorMessage)) {
        errorMessage = activity == null ? null : activity.getString(R.string.unknown_error_occurred);
      }
      errorTitle = activity == null ? null : activity.getString(R.string.error);
    } else if (e instanceof NetworkErrorException) {
      if (showNetworkErrors && activity != null) {
        errorMessage = e.getMessage();
        if (networkErrorTitle!=null) {
          errorTitle = networkErrorTitle;
        } else {
          errorTitle = activity.getString(R.string.offline);
        }
       }
    } else {
      errorMessage = e.getMessage();
      errorTitle = activity == null ? null : activity.getString(R.string.error_occurred_while_communicating_with_the_server);
    }
    // A null message or title tells defaultTransportErrorHandling to show nothing. This happens
    // for network errors when showNetworkErrors is false, and for other errors whose message is
    // null.
    properties.message = errorMessage;
    properties.title = errorTitle;
    return properties;
  }


  /**
   * This function displays a dialog describing errors.
   * <p/>
   * - If the exception is a JsonHttpClientException with a 5xx HTTP status code, the error message
   * is displayed.
   * - If the exception was a network exception, its message is displayed with an offline title.
   */
  public static void displayErrorsShowNetworkError(Activity activity, Throwable e) {
    defaultTransportErrorHandling(activity, e, true, null);
  }


  /**
   * Function that checks whether the time is set to anything after the start of 2012.
   * If not, then we will prompt the user to set a valid time. This function doesn't return anything.
   * After being called it will either show a dialog or not.
   *
   * @param context the Context, Activity, or Service that will call the system Date/Time
   *                Settings Activity.
   */
  public static void checkTime(final Context context) {
    double currTime = System.currentTimeMillis();
    // The clock is read in milliseconds, but the threshold below is in seconds.
    currTime /= 1000.0; // convert to seconds
    if (currTime < 1325397600) {
      if (!(context instanceof Activity)) {
        toastLong(context, context.getString(R.string.clover_requires_an_accurate_clock));
        return;
      }
      AlertDialog dialog = new AlertDialog.Builder(context).create();
      dialog.setTitle(R.string.incorrect_system_time);
      dialog.setMessage(context.getString(R.string.clover_requires_an_accurate_clock));
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.set_date), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
          // NEW_TASK is needed because the context may be a Service or Application rather than an
          // Activity.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
      });
      dialog.show();
    }
  }

  public static <T> List<T> elementsResponseToList(String response, StdConverter<JSONObject, T> elementsConverter) {
    List<T> list = new ArrayList<T>();
    try {
      if (!TextUtils.isEmpty(response)) {
        JSONTokener tokener = new JSONTokener(response);
        // An empty or null response yields an empty list. On any parse or convert failure, the
        // error is logged and the items converted so far are returned.
        JSONObject elements = new JSONObject(tokener.nextValue().toString());
        JSONArray arr = elements.getJSONArray("elements");
        for (int i = 0; i < arr.length(); i++) {
          JSONObject json = arr.getJSONObject(i);
          T e = elementsConverter.convert(json);
          list.add(e);
        }
      }
    } catch (Exception e) {
      ALog.e(Utils.class, e, "error converting to list");
    }
    return list;
  }

  /**
   * Transform all items in a list to the {elements: [...]} format.
   * @param list
   * @param elementsConverter converts a single item to a JSONObject
   * @return {elements: [...]}
   */
  public static <T> JSONObject toElements(List<T> list, StdConverter<T, JSONObject> elementsConverter) {
    JSONObject elements = new JSONObject();
    JSONArray arr = new JSONArray();
    try {
      // The array is attached before it is filled. Items added in the loop still appear in the
      // result, including when a later item fails to convert.
      elements.put("elements", arr);
      for (T t : list) {
        JSONObject json = elementsConverter.convert(t);
        arr.put(json);
      }
    } catch (Exception e) {
      ALog.e(Utils.class, e, "error converting to elements");
    }
    return elements;
  }

  /**
   * create a list view of the resource ids of a list of References.
   * The returned list has the same size as the given list (0 if it is null), and it reads
   * the ids from the reference objects on the fly.
   * @param refList the list of reference objects to map to a list of string ids
   * @return the wrapped collection
   */
  public static List<String> refListToStringIdList(final List<Reference> refList) {
    return new AbstractList<String>() {
      @Override
      public String get(int i) {
        return refList.get(i).getId();
      }
      @Override
      public int size() {
        // A null list reports size 0, so iteration never calls get on it.
        return refList == null ? 0 : refList.size();
      }
    };
  }

  public static List<Reference> stringIdsToRefList(final String[] strIds) {
    return new AbstractList<Reference>() {
      @Override
      public Reference get(int i) {
        return new Reference().setId(strIds[i]);
      }
      @Override
      public int size() {
        // A null array reports size 0. Each get builds a new Reference, so repeated reads return
        // distinct objects.
        return strIds == null ? 0 : strIds.length;
      }
    };
  }

  public static boolean isAllowedWebViewUrl(String url) {
    return isAllowedWebViewUri(Uri.parse(url));
  }
  public static boolean isAllowedWebViewUri(Uri uri) {
    return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getHost().toLowerCase().endsWith(".calvotro.com");
  }

  public static long cropLong(long value) {
    // Negative values clamp to 0, e.g. -5 becomes 0. Other values pass through unchanged.
    return value < 0 ? 0 : value;
  }
}
