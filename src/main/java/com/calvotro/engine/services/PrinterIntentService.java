/*
 * Drains the pending print jobs of one merchant from the print-jobs content provider and prints
 * each one through an abstract driver that concrete subclasses supply. For each job row,
 * onHandleIntent resolves a printer, drops jobs it cannot place or that are too old, skips jobs
 * meant for another driver class, and checks printer status. It then prints under a per-printer
 * lock, choosing a print method by the job's type column. Each outcome is written back to the job
 * row and to the printer-status provider, and counted in metrics. If any job failed, the same
 * intent is rescheduled through AlarmManager with growing backoff. The class also answers
 * ReceiptGenerationProvider queries from terminal params, regional payment rules and merchant
 * settings loaded in onCreate.
 */
package com.calvotro.engine.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.metrics.Timers;
import com.calvotro.common.printers.status.PrinterStatusContract;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.common2.printer.SignatureHelperV3;
import com.calvotro.common2.printer.UnrecoverablePrintJobException;
import com.calvotro.common2.settings.Settings;
import com.calvotro.common2.terminalparams.TerminalParamsSyncClient;
import com.calvotro.core.SettingName;
import com.calvotro.core.api.terminal.fd40.TerminalParams;
import com.calvotro.core.regionalization.RegionalPaymentRules;
import com.calvotro.core.regionalization.RegionalRulesFactory;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.order.v3.OrderBinderImpl;
import com.calvotro.engine.printer.PrintData;
import com.calvotro.engine.printer.PrinterServiceImpl;
import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGenerationProvider;
import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGenerator;
import com.calvotro.provider.PrintJobsContract;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.UnknownTypeException;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.payments.Batch;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.GiftCardResponse;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TokenRequest;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for printer drivers; a subclass only handles job rows whose printer type maps,
 * through LegacyType, to that subclass's own class name.
 */
@SuppressWarnings({"SynchronizeOnNonFinalField", "deprecation"})
public abstract class PrinterIntentService extends IntentService implements ReceiptGenerationProvider {
    // Also used as the name of the IntentService worker thread passed to super in the constructor.
    public static final String TAG = PrinterIntentService.class.getSimpleName();

    // First retry delay in milliseconds, used when the incoming intent carries no backoff extra.
    public static final int INITIAL_RETRY_BACKOFF = 5000;
    // Upper bound in milliseconds for the retry delay that scheduleRepeat grows by 1.25 on each
    // round.
    public static final int MAX_RETRY_BACKOFF = 60000;
    // One hour in milliseconds; a job whose timestamp is older than this when its row is reached
    // is abandoned and its row deleted.
    public static final long JOB_TIMEOUT = 3600000;

    // Intent extra holding the last delay used, so each rescheduled intent can compute the next,
    // longer delay.
    private static final String EXTRA_RETRY_BACKOFF = "retryBackoff";

    /**
     * Holds one lock object per printer uuid; it is used to serialize printing to each printer.
     */
    private static final LruCache<String, Object> printerLocks = new LruCache<String, Object>(16) {
        // On a cache miss, LruCache calls create and stores the result, so get never returns null
        // for a uuid.
        @Override
        public Object create(final String printerUuid) {
            return new Object() {
                @Override
                public String toString() {
                    // Readable form for logs and thread dumps, showing which printer uuid the lock
                    // guards.
                    return String.format("printer lock, uuid=%s, this=%s>", printerUuid, super.toString());
                }
            };
        }
    };

    // Set by every failure marking during one onHandleIntent pass and reset at its start; when
    // true at the end, scheduleRepeat is called.
    boolean failToPrint;
    // Status lists of printers that failed in the current pass, keyed by printer uuid; later jobs
    // whose printer_uuid is found here are marked failed without opening the printer again.
    // Cleared at the start of each pass.
    final Map<String, List<PrinterStatus>> failed = new HashMap<>();

    // Timestamp of the job being printed, set just before dispatch so getQueueTime can report it
    // to the receipt generator while that job prints.
    private long queueTime;
    private TerminalParams terminalParams;
    private RegionalPaymentRules paymentRules;
    private SettingsConnector settingsConnector;
    // Created lazily by loadOrderFromDb with the account of the merchant passed on first use, then
    // reused.
    private OrderBinderImpl mOrderBinder;

    // Builds metric names from the outcome, the status and the printer type, and records the time
    // from the job's queue timestamp to now, not the time spent printing.
    private class MetricsHelper {
        private Counters counters = Counters.instance(PrinterIntentService.this);
        private Timers timers = Timers.instance(PrinterIntentService.this);

        /**
         * Counts one failure per FAILURE-level status, named like
         * print.job.failure.<status>.<type>, but records the elapsed time only once per call.
         */
        void fail(Printer printer, long timestamp, List<PrinterStatus> statusList) {
            for (PrinterStatus status : statusList) {
                if (status.level == PrinterStatus.Level.FAILURE) {
                    String counter = "print.job.failure." + status.name().toLowerCase() + "." + printer.getType().name().toLowerCase();
                    counters.increment(counter);
                }
            }

            String timer = "print.time.failure." + printer.getType().name().toLowerCase();
            long duration = System.currentTimeMillis() - timestamp;
            timers.record(timer, duration);
        }

        void success(Printer printer, long timestamp) {
            String counter = "print.job.success." + printer.getType().name().toLowerCase();
            counters.increment(counter);

            String timer = "print.time.success." + printer.getType().name().toLowerCase();
            long duration = System.currentTimeMillis() - timestamp;
            timers.record(timer, duration);
        }

        /**
         * Used for jobs dropped past JOB_TIMEOUT, so the recorded duration is always above one
         * hour.
         */
        void abandon(Printer printer, long timestamp) {
            String counter = "print.job.abandon." + printer.getType().name().toLowerCase();
            counters.increment(counter);

            String timer = "print.time.abandon." + printer.getType().name().toLowerCase();
            long duration = System.currentTimeMillis() - timestamp;
            timers.record(timer, duration);
        }
    }

    private MetricsHelper metricsHelper;

    public PrinterIntentService() {
        super(TAG);
    }

    // Reads the printer_object column as a JSON-serialized Printer; an empty column or JSON that
    // fails to parse yields null, and the parse error is only logged.
    private static Printer toPrinterObject(Cursor cursor) {
        String json = cursor.getString(cursor.getColumnIndex("printer_object"));
        Printer printer = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                printer = Printer.JSON_CREATOR.create(new JSONObject(json));
            } catch (JSONException e) {
                ALog.w(PrinterIntentService.class, e, "failed to parse printer object json: %s", json);
            }
        }
        return printer;
    }

    // Terminal params, payment rules and the settings connector are loaded once per service
    // instance and then shared by every job and every ReceiptGenerationProvider query.
    @Override
    public void onCreate() {
        super.onCreate();

        metricsHelper = new MetricsHelper();
        terminalParams = new TerminalParamsSyncClient(this).getTerminalParams();
        // The rules are built from terminalParams as returned, even when the getters below treat
        // those params as possibly null.
        paymentRules = RegionalRulesFactory.newRegionalPaymentRules(terminalParams);
        settingsConnector = new SettingsConnector(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        ALog.v(this, "handle Intent");

        // The merchantId extra is required; scheduleRepeat copies it into each retry intent.
        if (!intent.hasExtra("merchantId")) {
            ALog.e(this, "no account name");
            return;
        }

        EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(this, intent.getStringExtra("merchantId"));
        // Both pieces of per-pass state are reset here, so failures from a previous intent do not
        // suppress printing or force a retry.
        failToPrint = false;
        PrinterServiceImpl printerService = new PrinterServiceImpl(this, merchant.getAccount());

        failed.clear();

        // all jobs that are not done yet
        Cursor cursor = getContentResolver().query(PrintJobsContract.PrintJob.contentUriWithToken(
                merchant.getToken()), null, "state!=?", new String[]{"2"}, null);

        // The finally block closes the cursor however the loop exits, including on runtime
        // exceptions thrown outside the inner try.
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Bit flags for the job, passed to the print methods; 0x2, 0x40 and 0x80
                        // are read below to choose receipt copies.
                        int legacyJobFlags = cursor.getInt(cursor.getColumnIndex("flags"));
                        int printerType = cursor.getInt(cursor.getColumnIndex("printer"));
                        // Printer column 0 rows belong to non-order drivers and column 1 rows to
                        // order drivers; any other value, such as 2, passes both checks and goes
                        // on to the driver class test.
                        if (printerType == 0 && isOrderPrinter()) {
                            cursor.moveToNext();
                            continue;
                        }
                        if (printerType == 1 && !isOrderPrinter()) {
                            cursor.moveToNext();
                            continue;
                        }

                        // Example: printer column 2 gives FISCAL, 0 gives RECEIPT, and any other
                        // value including 1 gives ORDER.
                        Category category = printerType == 0 ? Category.RECEIPT :
                                printerType == 2 ? Category.FISCAL : Category.ORDER;
                        String printerUuid = cursor.getString(cursor.getColumnIndex("printer_uuid"));
                        Printer printer = null;

                        // With a uuid, a printer configured in the printer service wins over the
                        // JSON snapshot stored in the row; without a uuid, the snapshot wins and
                        // the first configured printer of the category is the last fallback.
                        if (printerUuid != null) {
                            printer = printerService.get(printerUuid, category);
                            if (printer == null) {
                                printer = toPrinterObject(cursor);
                            }
                        } else {
                            printer = toPrinterObject(cursor);
                            if (printer == null) {
                                List<Printer> printers = printerService.get(category);
                                if (printers != null && !printers.isEmpty()) {
                                    printer = printers.get(0);
                                }
                            }
                        }

                        // The row is deleted by its _id without metrics or a status update, so it
                        // is not retried.
                        if (printer == null) {
                            // no printer can be resolved for this job, drop it
                            getContentResolver().delete(PrintJobsContract.PrintJob
                                            .contentUriWithToken(merchant.getToken()),
                                    "_id=?",
                                    new String[]{Integer.toString(cursor.getInt(cursor.getColumnIndex(
                                            "_id")))});
                            cursor.moveToNext();
                            continue;
                        }

                        final long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

                        // Example: a job queued at t is still processed at t + 3600000 ms, but is
                        // abandoned at t + 3600001 ms.
                        if (timestamp + JOB_TIMEOUT < System.currentTimeMillis()) {
                            metricsHelper.abandon(printer, timestamp);
                            getContentResolver().delete(PrintJobsContract.PrintJob.contentUriWithToken(merchant.getToken()),
                                    "_id=?",
                                    new String[]{Integer.toString(cursor.getInt(cursor.getColumnIndex("_id")))});
                            cursor.moveToNext();
                            continue;
                        }


                        try {
                            // Jobs for printers driven by another subclass are left in their
                            // current state so that subclass's service can pick them up.
                            if (!LegacyType.fromType(printer.getType()).getDriverClassName(printer.getCategory()).equals(this.getClass().getName())) {
                                cursor.moveToNext();
                                continue;
                            }
                        } catch (UnknownTypeException e) {
                            ALog.w(this, "Skip print on unknown printer type %s", printer.getType());
                            cursor.moveToNext();
                            continue;
                        }


                        final String printJobId = cursor.getString(cursor.getColumnIndex("uuid"));


                        // The lookup uses the row's printer_uuid, while markAsFailed stores
                        // entries under printer.getUuid().
                        if (failed.containsKey(printerUuid)) {
                            ALog.d(this, "already failed this round, skipping print on printer: %s (%s)",
                                    printer.getName(), printer.getUuid());
                            updateStatus(failed.get(printerUuid), printer);
                            markAsFailed(merchant, printJobId, timestamp, printer, failed.get(printerUuid));
                            cursor.moveToNext();
                            continue;
                        }

                        // closePrinter is not called on this path, and the job is marked failed
                        // with CONNECT_FAILURE, so later jobs for the same printer uuid in this
                        // pass are failed at the check above.
                        if (!openPrinter(this, merchant, printer)) {
                            updateStatus(Collections.singletonList(PrinterStatus.CONNECT_FAILURE), printer);
                            markAsFailed(merchant, printJobId, timestamp, printer, Collections.singletonList(PrinterStatus.CONNECT_FAILURE));
                            cursor.moveToNext();
                            continue;
                        }

                        // The status is written to the status provider whether or not it is OK, so
                        // the provider reflects the latest check.
                        final List<PrinterStatus> status = getStatus(printer);

                        updateStatus(status, printer);

                        // The printer is closed before the job is marked failed, since the lock
                        // and the print step below are never reached.
                        if (!PrinterStatus.isOk(status)) {
                            closePrinter();
                            markAsFailed(merchant, printJobId, timestamp, printer, status);
                            cursor.moveToNext();
                            continue;
                        }

                        // Locking on the printer uuid keeps two service instances from printing to
                        // the same device at once; the job is marked as printing only once the
                        // lock is held.
                        synchronized (printerLocks.get(printer.getUuid())) {
                            markAsPrinting(merchant, printJobId);
                            try {

                                int type = cursor.getInt(cursor.getColumnIndex("type"));
                                String dataJson = cursor.getString(cursor.getColumnIndex("payload"));

                                // Read again from the same column as timestamp above, so queueTime
                                // equals the value checked against JOB_TIMEOUT.
                                queueTime = cursor.getLong(cursor.getColumnIndex("timestamp"));

                                PrintData data = PrintData.fromJson(dataJson);

                                // Jobs that carry only an order id have their order loaded now; if
                                // that load fails, order stays null and the print method receives
                                // null.
                                if (data.orderId != null) {
                                    if (data.order == null) {
                                        ALog.w(this, "loading order at print time for deprecated print job, please switch to static print jobs");
                                        data.order = loadOrderFromDb(merchant, data.orderId);
                                    }
                                }

                                Order order = data.order;
                                boolean success = false;

                                // The type column selects the print method; an unlisted type
                                // leaves success false, so the job is marked failed with ERROR.
                                switch (type) {
                                    case -1:
                                    case 6:
                                        success = printText(data.stringList, legacyJobFlags);
                                        break;
                                    case 0:
                                        success = printTestPage(merchant);
                                        break;
                                    case 1:
                                    case 14:
                                        // Payment and credit stored in the job take priority;
                                        // otherwise they are looked up in the order by the stored
                                        // ids.
                                        data.paymentResponse = (data.paymentResponse != null) ?
                                                data.paymentResponse : OrderUtils.getPaymentOrPreAuthById(order, data.paymentId);
                                        data.credit = (data.credit != null) ? data.credit : OrderUtils.getCreditById(order, data.creditId);
                                        Payment payment = data.paymentResponse;
                                        Credit credit = data.credit;
                                        // 0x40: customer receipt only, 0x80: merchant receipt only
                                        boolean printCustomerReceiptOnly = (legacyJobFlags & 0x40) == 0x40;
                                        boolean printMerchantReceiptOnly = (legacyJobFlags & 0x80) == 0x80;

                                        // With neither copy flag set, paper-signature rules decide
                                        // the copies. For a non-bill that needs a paper signature,
                                        // if the CVM does not require a signature, only a customer
                                        // copy (0x40) is printed. Otherwise, a merchant copy
                                        // (0x80) and a customer copy are printed, and both must
                                        // succeed. Example: flags 0x2 mark a bill, so one receipt
                                        // prints with an empty agreement.
                                        if (!printCustomerReceiptOnly && !printMerchantReceiptOnly) {
                                            SignatureHelperV3 signatureHelper = new SignatureHelperV3(merchant, order, payment, credit, legacyJobFlags);
                                            boolean requiresPaperSig = signatureHelper.isRequiresOnPaperSignature();
                                            // A null answer from the helper is read as no CVM
                                            // signature required.
                                            Boolean cvmRequyirdSig = signatureHelper.isCvmRequiresSignature();
                                            if (cvmRequyirdSig == null) {
                                                cvmRequyirdSig = false;
                                            }
                                            boolean isBill = isBill(legacyJobFlags);

                                            if (!isBill && requiresPaperSig) {
                                                if (!cvmRequyirdSig) {
                                                    success = printReceipt(merchant, legacyJobFlags | 0x40, merchant.getReceiptProperties().getCustomerAgreement(), data);
                                                } else {
                                                    // Both copies are printed even if the merchant copy
                                                    // fails, because the two results are combined only
                                                    // after both calls.
                                                    boolean merchantSuccess = printReceipt(merchant, legacyJobFlags | 0x80, merchant.getReceiptProperties().getMerchantAgreement(), data);
                                                    boolean customerSuccess = printReceipt(merchant, legacyJobFlags | 0x40, merchant.getReceiptProperties().getCustomerAgreement(), data);
                                                    success = merchantSuccess && customerSuccess;
                                                }
                                            } else {
                                                success = printReceipt(merchant, legacyJobFlags, "", data);
                                            }
                                        } else {
                                            // When the flags ask for one copy, it prints with its
                                            // own agreement. If both 0x40 and 0x80 are set, both
                                            // copies print and the result is their AND; the call
                                            // runs before && success, so a failed customer copy
                                            // does not skip the merchant copy.
                                            success = true;
                                            if (printCustomerReceiptOnly) {
                                                success = printReceipt(merchant, legacyJobFlags, merchant.getReceiptProperties().getCustomerAgreement(), data);
                                            }
                                            if (printMerchantReceiptOnly) {
                                                success = printReceipt(merchant, legacyJobFlags, merchant.getReceiptProperties().getMerchantAgreement(), data) && success;
                                            }
                                        }
                                        break;
                                    case 4:
                                    case 15:
                                        success = printGiftReceipt(merchant, order, legacyJobFlags);
                                        break;
                                    case 5:
                                    case 13:
                                        List<String> itemIds = data.itemIds;
                                        success = printOrderReceipt(merchant, order, itemIds, legacyJobFlags);
                                        break;
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                        // The base printImageFiles throws
                                        // UnsupportedOperationException unless a subclass
                                        // overrides it, which the generic catch below turns into a
                                        // failed job.
                                        success = printImageFiles(data.imageUrls);
                                        break;
                                    case 12:
                                    case 16:
                                        // For these types the job's binName field carries the
                                        // payment label and its reason field carries the signature
                                        // URL.
                                        PaymentRequest paymentRequest = data.payment;
                                        String paymentLabel = data.binName;
                                        String signUrl = data.reason;
                                        if (paymentRequest != null) {
                                            success = printPaymentRequest(merchant, order, paymentRequest, signUrl, paymentLabel, legacyJobFlags);
                                        } else {
                                            // Without a payment request, the whole order is
                                            // printed, since null item ids are passed.
                                            success = printOrderReceipt(merchant, order, null, legacyJobFlags);
                                        }
                                        break;
                                    case 17:
                                        GiftCardResponse giftCardResponse = data.giftCard;
                                        success = printGiftCardReceipt(merchant, giftCardResponse, legacyJobFlags);
                                        break;
                                    case 18:
                                    case 19:
                                    case 20:
                                    case 21:
                                    case 24:
                                    case 25:
                                        // The job type is passed through so the driver can choose
                                        // the batch report variant.
                                        success = printBatchReceipt(merchant, data.batch, type);
                                        break;
                                    case 22:
                                        success = printBalanceInquiryReceipt(merchant, data.paymentResponse, legacyJobFlags);
                                        break;
                                    case 23:
                                        success = printTokenRequestBasedReceipt(merchant, data.tokenRequest, legacyJobFlags, data.reason);
                                        break;
                                    default:
                                        break;
                                }

                                if (success) {
                                    markAsDone(merchant, printJobId, timestamp, printer);
                                } else {
                                    markAsFailed(merchant, printJobId, timestamp, printer, Collections.singletonList(PrinterStatus.ERROR));
                                }
                            } catch (UnrecoverablePrintJobException e) {
                                ALog.w(this, e, "print failed, not recoverable, printer: %s", printer);
                                markAsFailedNoRetry(merchant, printJobId, timestamp, printer, Collections.singletonList(PrinterStatus.ERROR));
                                getContentResolver().delete(PrintJobsContract.PrintJob.contentUriWithToken(merchant.getToken()),
                                        "_id=?",
                                        new String[]{Integer.toString(cursor.getInt(cursor.getColumnIndex("_id")))});
                            } catch (Exception e) {
                                // Any other exception marks the job failed and adds its printer to
                                // the failed map, so remaining jobs for that printer are skipped
                                // in this pass.
                                ALog.w(this, e, "print failed, printer: %s", printer);
                                markAsFailed(merchant, printJobId, timestamp, printer, Collections.singletonList(PrinterStatus.ERROR));
                            }
                        }

                        // Runs after every job that got past the status check, whatever the print
                        // outcome, because the catches above do not rethrow.
                        closePrinter();
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Scheduling a retry depends only on whether anything failed; jobs that failed are in
        // state 3 and not state 2, so they are queried again by the next pass.
        if (failToPrint) {
            scheduleRepeat(intent);
        }

        // Started after every pass, including passes where nothing failed.
        startService(new Intent(this, PrintFailedNotificationService.class));
    }

    // State 1 is set under the printer lock before printing starts; rows are matched by job uuid
    // rather than by _id.
    private void markAsPrinting(final Merchant merchant, final String printJobId) {
        ContentValues cv = new ContentValues();
        cv.put("state", 1);
        Uri uri = PrintJobsContract.PrintJob.contentUriWithToken(merchant.getToken());
        getContentResolver().update(uri, cv, "uuid=?", new String[]{printJobId});
    }

    // State 2 is the only value excluded by the job query in onHandleIntent, so a done job is
    // never picked up again.
    private void markAsDone(final Merchant merchant, final String printJobId, final long timestamp, final Printer printer) {
        metricsHelper.success(printer, timestamp);

        ContentValues cv = new ContentValues();
        cv.put("state", 2);
        Uri uri = PrintJobsContract.PrintJob.contentUriWithToken(merchant.getToken());
        getContentResolver().update(uri, cv, "uuid=?", new String[]{printJobId});
    }

    // Inserts a new status row keyed by the printer's status-contract id, with the statuses as a
    // string list and a JDBC-style timestamp string.
    private void updateStatus(List<PrinterStatus> status, Printer printer) {
        ContentValues values = new ContentValues();
        values.put("printer_id", PrinterStatusContract.getPrinterId(printer));
        values.put("statuses", PrinterStatus.toStringList(status));
        values.put("updated", new Timestamp(System.currentTimeMillis()).toString());
        getContentResolver().insert(PrinterStatusContract.PrinterStatus.CONTENT_URI, values);
    }

    // Unlike markAsFailedNoRetry, this also records the printer in the failed map, which makes
    // later jobs for the same printer uuid in this pass fail fast.
    private void markAsFailed(final Merchant merchant, final String printJobId, final long timestamp, final Printer printer, final List<PrinterStatus> statusList) {
        failed.put(printer.getUuid(), statusList);
        markAsFailedNoRetry(merchant, printJobId, timestamp, printer, statusList);
    }

    // Despite the name, it sets failToPrint, so a retry is still scheduled; it only avoids the
    // failed map entry.
    private void markAsFailedNoRetry(final Merchant merchant, final String printJobId, final long timestamp, final Printer printer, final List<PrinterStatus> statusList) {
        metricsHelper.fail(printer, timestamp, statusList);

        failToPrint = true;
        ContentValues cv = new ContentValues();
        cv.put("state", 3);
        // Only FAILURE-level statuses are stored in the job's status column; lower-level statuses
        // passed in are dropped.
        List<PrinterStatus> outStatus = new ArrayList<>();
        for (PrinterStatus status : statusList) {
            if (status.level == PrinterStatus.Level.FAILURE) {
                outStatus.add(status);
            }
        }
        cv.put("status", PrinterStatus.toStringList(outStatus));

        Uri uri = PrintJobsContract.PrintJob.contentUriWithToken(merchant.getToken());
        getContentResolver().update(uri, cv, "uuid=?",
                new String[]{printJobId});
    }

    // Backoff grows by 1.25 per round, truncated to int and capped. Example: no extra gives 5000
    // ms, then 6250, 7812, 9765 and so on, until it reaches 60000 ms and stays there.
    protected void scheduleRepeat(final Intent intent) {
        long delay = intent.getLongExtra(EXTRA_RETRY_BACKOFF, -1);
        if (delay == -1) {
            delay = INITIAL_RETRY_BACKOFF;
        } else {
            delay = Math.min(MAX_RETRY_BACKOFF, (int) (delay * 1.25));
        }

        ALog.i(this, "scheduling repeat, delaying %sms", delay);

        AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        final String accountId = intent.getStringExtra("merchantId");
        Intent newIntent = new Intent(this, this.getClass());
        newIntent.putExtra("merchantId", accountId);
        newIntent.putExtra(EXTRA_RETRY_BACKOFF, delay);
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent per service class, so the
        // new extras replace the old ones and the alarm set below replaces any pending one.
        final PendingIntent pi = PendingIntent.getService(this, 0, newIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes do not shift the retry,
        // and it wakes the device to deliver it.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
    }

    /* Print interface */
    public abstract void openCashDrawer(int kickPin);

    // Decides which printer column values onHandleIntent skips for this driver.
    public abstract boolean isOrderPrinter();

    // A false return marks the job failed with CONNECT_FAILURE without calling closePrinter.
    public abstract boolean openPrinter(final Context context, final EngineMerchantImpl merchant,
                                        Printer printer);

    public abstract void closePrinter();

    public abstract boolean printTestPage(Merchant merchant);

    public abstract boolean printOrderReceipt(Merchant merchant, Order order,
                                              List<String> itemIds, int options);

    public abstract boolean printGiftReceipt(Merchant merchant, Order order, int options);

    public abstract boolean printGiftCardReceipt(Merchant merchant,
                                                 GiftCardResponse giftCardResponse, int flags);

    public abstract boolean printText(List<String> strings, int options);

    public abstract boolean printReceipt(Merchant merchant, int flags, String agreement, PrintData data);

    // Default throws; a subclass that supports image printing overrides this.
    public boolean printImageFiles(PrinterBitmapProvider imageFiles) {
        throw new UnsupportedOperationException();
    }

    public boolean printImageFiles(ArrayList<String> imageUrls) {
        throw new UnsupportedOperationException();
    }

    public boolean printBatchReceipt(Merchant merchant, final Batch batch,
                                     final int type) {
        throw new UnsupportedOperationException();
    }

    public abstract boolean printPaymentRequest(Merchant merchant, Order order,
                                                PaymentRequest pr, String signatureUrl, String paymentLabel,
                                                int options);

    // The returned list is stored in the status provider and tested with PrinterStatus.isOk before
    // the printer lock is taken.
    public abstract List<PrinterStatus> getStatus(final Printer printer);

    public abstract boolean printBalanceInquiryReceipt(final Merchant merchant,
                                                       Payment payment, int options);

    /* ReceiptGenerationProvider interface */

    public abstract boolean printTokenRequestBasedReceipt(Merchant merchant, TokenRequest tr, int jobFlags, String customerMessage);

    abstract public ReceiptGenerator getReceiptGenerator();

    // Meaningful only while a job is being printed; before the first job it is 0, and it keeps the
    // last job's value afterwards.
    @Override
    public long getQueueTime() {
        return queueTime;
    }

    @Override
    public boolean getTipSuggestionsPreTaxSetting() {
        // Any failure to read or parse the setting is logged and treated as false.
        boolean tipSuggestionsPreTax;
        try {
            Settings settings = Settings.fromSettingList(settingsConnector.getSettings(SettingName.TIP_SUGGESTIONS_PRE_TAX.name()));
            tipSuggestionsPreTax = settings.getBoolean(SettingName.TIP_SUGGESTIONS_PRE_TAX.name());
        } catch (final Exception e) {
            ALog.w(this, e, "error getting TIP_SUGGESTIONS_PRE_TAX setting");
            tipSuggestionsPreTax = false;
        }
        return tipSuggestionsPreTax;
    }

    @Override
    public boolean isPrintedMerchantReceiptLogoEnabled() {
        // Null terminal params count as the parameter being off.
        return terminalParams != null && terminalParams.isParamTrue(TerminalParams.Param.PRINTED_MERCHANT_RECEIPT_LOGO_ENABLED);
    }

    @Override
    public boolean isRequiredNationalDocumentIDEnabled() {
        return terminalParams != null && terminalParams.isParamTrue(TerminalParams.Param.REQUIRED_NATIONAL_DOCUMENT_ID_ENABLED);
    }

    @Override
    public boolean isAllowPersonalDataOnReceipt(Map<String, Object> map) {
        return paymentRules.isAllowPersonalDataOnReceipt(map);
    }

    @Override
    public String getGreetingMessage() {
        // Returns null when terminal params could not be loaded.
        return terminalParams != null ? terminalParams.getParam(TerminalParams.Param.GREETING_MESSAGE_ON_PRINTED_RECEIPT) : null;
    }

    @Override
    public boolean isShowCVMOnFailedTransactionsEnabled() {
        return paymentRules.isShowCVMOnFailedTransactionsEnabled();
    }

    @Override
    public boolean isShowNoCvmRequired() {
        return paymentRules.isShowNoCvmRequired();
    }

    @Override
    public boolean isShowPrivacyPolicyLinks() {
        // Privacy links are shown exactly when the regional rules require consent to store
        // personal data.
        return paymentRules.isRequireConsentToStorePersonalData();
    }

    @Override
    public String getMerchantPrivacyPolicyUrl() {
        // Null when the connector is missing, when the setting is absent, or when its value is
        // null.
        String merchantPrivacyPolicyUrl = null;
        if (settingsConnector != null) {
            Setting setting = settingsConnector.getMerchantSetting(SettingName.MERCHANT_PRIVACY_POLICY_URL.name());
            if (setting != null) {
                merchantPrivacyPolicyUrl = setting.getValue();
            }
        }
        return merchantPrivacyPolicyUrl;
    }

    // Returns null if the binder call throws RemoteException; the print method then receives a
    // null order.
    private Order loadOrderFromDb(EngineMerchantImpl merchant, String orderId) {
        if (mOrderBinder == null) {
            mOrderBinder = OrderBinderImpl.getInstance(this, merchant.getAccount());
        }
        try {
            return mOrderBinder.getOrder(orderId, new ResultStatus());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 0x2: bill flag
    private static boolean isBill(int legacyJobFlags) {
        // Example: flags 0x42 include 0x2, so the job is a bill and signature-driven copy
        // splitting is skipped.
        return (legacyJobFlags & 2) == 2;
    }
}
