/*
 * Manages one process-wide device identity and the secure HTTP client built from it, and tracks
 * the device's connection state. The constructor reads the stored device ID, registers for
 * connectivity changes and builds the client on a background thread. The client is assembled by
 * loading or receiving a device key store and a CA trust store, and is cached once it exists.
 * Every request sent through execute updates the connection state from its outcome, as do
 * connectivity broadcasts. Each state change is broadcast and starts or stops the push and
 * analytics services.
 */
package com.calvotro.engine;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.http.ServerPing;
import com.calvotro.common.message.DeviceInfo;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.analytics.AnalyticsService;
import com.calvotro.engine.io.http.CloverHttpClient;
import com.calvotro.engine.push.PushService;
import com.calvotro.engine.services.CloverRomServicesManager;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantGateway;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.util.Platform2;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.ByteArrayEntity;

/**
 * A singleton obtained through getDeviceService; its key store, trust store, device ID and cached
 * client are shared by all callers, and the methods that change them are synchronized on the
 * instance.
 */
public final class DeviceService {
  public static final String PREF_DEVICE_ID = "deviceId";
  private static final String PREF_AUTH_TOKEN = "authToken";
  private static final String PREF_ACTIVE_MERCHANT_ID = "activeMerchantId";
  private static final String PREF_MERCHANT_NAME = "merchantName";

  public static final String EXTRA_CONNECTED = "connected";
  private static final String KEYSTOREFILE = "device.bks";
  /**
   * One background thread, used by the constructor so that device registration or key store
   * loading does not block the caller.
   */
  private static final Executor exec = Executors.newSingleThreadExecutor(new NamingThreadFactory(DeviceService.class.getName()));
  private static DeviceService sInstance = null;
  private Context mContext;
  private SharedPreferences mPrefs;
  private KeyStore mKeyStore;
  /**
   * Protects the key store file on disk, so the file written by createKeyStore can only be read
   * back with the same value; it is set to null when the key store comes from RomUtils instead.
   */
  private String mPassword;
  private String mDeviceId;
  private KeyStore mTrustStore;
  private Date mServerDate;
  private Uri mBaseUrl;
  private int mVersionCode;
  /**
   * Cached by getClient only once it is non-null, so a failed setup is retried on the next call.
   */
  private HttpClient mSecureClient;
  public static final String CONNECTIVITY_ACTION_LOLLIPOP = "com.example.CONNECTIVITY_ACTION_LOLLIPOP";

  /**
   * The first caller's context creates the instance; later calls ignore their argument and return
   * the same object.
   */
  public static synchronized DeviceService getDeviceService(Context context) {
    if (sInstance == null) {
      sInstance = new DeviceService(context);
    }
    return sInstance;
  }

  /**
   * Throws RuntimeException when the package info cannot be read, because both the version code
   * and the key store password come from it.
   */
  private DeviceService( Context context ) {
    mContext = context.getApplicationContext();
    mVersionCode = 100;
    mPassword = "pmet";
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if( pi != null) {
        mVersionCode = pi.versionCode;
        // The key store password is the first install time in hex, for example 1000 ms gives
        // "3e8", so it stays the same across restarts but changes after a reinstall.
        mPassword = Long.toHexString(pi.firstInstallTime);
      }
      else {
        ALog.e(this,"engine package info is null");
        throw new RuntimeException("engine package info is null");
      }
    } catch (PackageManager.NameNotFoundException e) {
      ALog.e(this, e, "exception getting engine package info");
      throw new RuntimeException(e);
    }
    mBaseUrl = CloverConfig.instance(context).get(C.uri.internal);
    mPrefs = mContext.getSharedPreferences("device",Context.MODE_PRIVATE);
    mDeviceId = mPrefs.getString(PREF_DEVICE_ID, null);
    ALog.d(this, "deviceId %s", mDeviceId);

    // Both the system action and the custom action are registered; the receiver itself picks which
    // one to act on by SDK level, so each change is handled once.
    IntentFilter f = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    f.addAction(CONNECTIVITY_ACTION_LOLLIPOP);
    mContext.registerReceiver(mConnectivityReceiver, f);
    registerConnectivityActionLollipop();

    // registers the device (or loads its key store) off the caller's thread
    exec.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // Any failure here is only logged; later callers of getClient run the same setup again
          // because nothing was cached.
          getClient();
        } catch (Exception e) {
          ALog.w(DeviceService.this, e, "device client not ready");
        }
      }
    });
  }

  public String getDeviceId() {
    ALog.d(this, "getDeviceId() %s",mDeviceId);

    // with the new CSF and no stored device ID, ask RomUtils for it
    if(CloverRomServicesManager.isNewCsf(mContext) && TextUtils.isEmpty(mDeviceId)){
      return RomUtils.getDeviceId(mContext); 
    }

    return mDeviceId;
  }

  public String getActiveMerchantId() {
    return mPrefs.getString(PREF_ACTIVE_MERCHANT_ID, null);
  }

  /**
   * Empty or null arguments are skipped, so a partial update keeps the earlier stored values;
   * commit writes synchronously before returning.
   */
  public void setActiveMerchantData(String merchantId, String merchantName, String authToken) {
    SharedPreferences.Editor editor = mPrefs.edit();
    if (!TextUtils.isEmpty(merchantId)) {
      editor.putString(PREF_ACTIVE_MERCHANT_ID, merchantId);
    }
    if (!TextUtils.isEmpty(authToken)) {
      editor.putString(PREF_AUTH_TOKEN, authToken);
    }
    if (!TextUtils.isEmpty(merchantName)) {
      editor.putString(PREF_MERCHANT_NAME, merchantName);
    }
    editor.commit();
  }

  public void setAuthTokenPref(String authToken) {
    if (!TextUtils.isEmpty(authToken)) {
      SharedPreferences.Editor editor = mPrefs.edit();
      editor.putString(PREF_AUTH_TOKEN, authToken);
      editor.commit();
    }
  }

  public String getAuthTokenFromPrefs() {
    return mPrefs.getString(PREF_AUTH_TOKEN, null);
  }

  public String getMerchantNameFromPrefs() {
    return mPrefs.getString(PREF_MERCHANT_NAME, null);
  }

  private Merchant.ConnectionState mConnectionState = Merchant.ConnectionState.UNKNOWN;
  /**
   * Time of the last state change in milliseconds; -1 means no change has happened yet, so the
   * first change logs no duration.
   */
  private long connectionStateChangeStart = -1;
  
  public Merchant.ConnectionState getConnectionState() {
    return mConnectionState;
  }

  public Uri getBaseUri() {
    return mBaseUrl;
  }

  /**
   * Absolute http or https URLs pass through unchanged; anything else is appended to the base URL
   * as is, for example "/cos/v1/create_device" becomes the base string followed by that path.
   */
  public String buildUrl(String url) {
    if (url.startsWith("http://") || url.startsWith("https://")) return url;
    return mBaseUrl.toString()+url;
  }

  /**
   * Adds the auth token header when one is given, then sends the request through the cached secure
   * client, which may first run the whole device setup.
   */
  public HttpResponse execute(HttpUriRequest request, String authToken) throws ClientProtocolException, IOException {
    if( authToken != null ) {
      request.setHeader("X-Clover-Auth-Token", authToken);
    }
    return execute( getClient(), request);
  }

  /**
   * Checks connectivity first, marking the device disconnected and throwing without a request when
   * there is no network; afterwards the response status decides the new connection state.
   */
  public HttpResponse execute(HttpClient client, HttpUriRequest request) throws ClientProtocolException, IOException, NetworkErrorException {
    if (!Utils.isNetworkConnected(mContext)) {
      onDisconnected();
      throw new NetworkErrorException();
    }

    String path = request.getURI().getPath();

    request.setHeader("Accept-Encoding","gzip");
    request.setHeader("X-Clover-Time", Long.toString(System.currentTimeMillis()));
    // The device ID header is only sent when the base URL is not https and an ID is already known.
    if( !"https".equals(mBaseUrl.getScheme()) && mDeviceId != null ) {
      request.setHeader("X-Clover-Device", mDeviceId);
    }

    // A null client means no key store could be obtained during setup.
    if( client == null ) {
      throw new IOException();
    }
    HttpResponse response;
    int statusCode;
    // Any exception thrown while sending marks the device disconnected before it is rethrown to
    // the caller.
    try {
      try {
        response = client.execute(request);
        statusCode = response.getStatusLine().getStatusCode();
      } catch(SSLException e) {
        onDisconnected();
        throw e;
      } catch(HttpHostConnectException e) {
        onDisconnected();
        throw e;
      } catch (UnknownHostException e) {
        onDisconnected();
        throw e;
      }
    } catch (Throwable e) {
      onDisconnected();
      throw e;
    }

    // Only -1, 502 and 503 count as failures; any other status, including 404 or 500, counts as
    // reaching the server, so 200 leads to CONNECTED and 503 to onDisconnected.
    boolean isSuccess = ((statusCode != -1) && (statusCode != HttpURLConnection.HTTP_BAD_GATEWAY) && (statusCode != HttpURLConnection.HTTP_UNAVAILABLE));
    if (isSuccess) {
      // A successful reply from the queue status path never promotes the state to CONNECTED; see
      // allowConnectionStatusTransition.
      if (allowConnectionStatusTransition(path, isSuccess)) {
        onConnected();
      }
    }
    else {
      onDisconnected();
    }
    return response;
  }

  /**
   * Builds an in-memory PKCS12 trust store holding the configured CA certificate and, if present,
   * a second one; on any error the store is left null, so initClient tries again next time.
   */
  private void loadTrustStore() {
    ALog.d(this, "+");
    if (CloverConfig.instance(mContext).has(C.cert.ca_server)) {
      try {
        X509Certificate caServerCertificate = CloverConfig.instance(mContext).get(C.cert.ca_server);
        mTrustStore = EncryptUtils.getPKCS12KeyStore();
        mTrustStore.load(null, null);
        mTrustStore.setEntry("cloverca", new KeyStore.TrustedCertificateEntry(caServerCertificate), null);
        if (CloverConfig.instance(mContext).has(C.cert.ca_server_sha256)) {
          X509Certificate caServerCert2 = CloverConfig.instance(mContext).get(C.cert.ca_server_sha256);
          mTrustStore.setEntry("cloverca2", new KeyStore.TrustedCertificateEntry(caServerCert2), null);
        }
      } catch (Exception e) {
        e.printStackTrace();
        mTrustStore = null;
      }
    }
  }

  /**
   * Uses the configured connect and read timeouts.
   */
  private HttpClient getClient() throws JsonGenerationException, JsonMappingException, IOException {
    return getClient(CloverConfig.instance(mContext).get(C.integer.timeout_connect), CloverConfig.instance(mContext).get(C.integer.timeout_read));
  }

  /**
   * Reads the key store file only if it exists, using mPassword; on a read or password error the
   * key store stays null, which lets initClient fall through to createDevice.
   */
  private void loadKeyStore() {
    ALog.d(this, "+");
    if (mContext.getFileStreamPath(KEYSTOREFILE).exists()) {
      FileInputStream ks = null;
      try {
        mKeyStore = EncryptUtils.getPKCS12KeyStore();
        ks = mContext.openFileInput(KEYSTOREFILE);
        mKeyStore.load(ks, mPassword.toCharArray());
      } catch( Exception e ) {
        e.printStackTrace();
        mKeyStore = null;
      } finally{
        if (ks != null) {
          try { ks.close(); } catch (IOException ignored) {} 
        }
      }     
    }
    ALog.d(this, "-load=%s",(mKeyStore != null));
  }

  /**
   * Registers the device with the server over a client built from the current, usually null, key
   * store and the trust store, sending the Android ID, version code, CPU ID and serial as JSON.
   * Only a 200 reply is parsed; any other status returns without a key store, and the next client
   * request repeats the registration.
   */
  private void createDevice() throws JsonGenerationException, JsonMappingException, IOException {
    ALog.w(this, "createDevice...");
    int timeout_conn = CloverConfig.instance(mContext).get(C.integer.timeout_connect);
    int timeout_read = CloverConfig.instance(mContext).get(C.integer.timeout_read);
    CloverHttpClient client = CloverHttpClient.getInstance(mVersionCode, timeout_conn, timeout_read, mKeyStore, mPassword, mTrustStore);
    String createUrl = buildUrl("/cos/v1/create_device");
    ALog.v(this, "Creating device using URL %s", createUrl);
    HttpPost post = new HttpPost(createUrl);
    String cpuId = getCpuId();
    DeviceInfo.CreateDeviceRequest deviceToCreate = new DeviceInfo.CreateDeviceRequest(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID), mVersionCode, cpuId);
    if( LogConfig.DEBUG ) {
      ALog.i(this, "createDevice: before getSerial, %s", deviceToCreate.serial);
    }
    try {
      // A failure to read the serial is only logged, and the request goes out with whatever serial
      // the request object was built with.
      deviceToCreate.serial = SystemProperties.getSerial(mContext);
    } catch (Exception x) {
      ALog.w(this, "createDevice getSerial %s",x.getMessage());
    }
    if( LogConfig.DEBUG ) {
      ALog.i(this, "createDevice: serialno=%s", deviceToCreate.serial);
    }
    post.setEntity(new ByteArrayEntity(Json.mapper.writeValueAsBytes(deviceToCreate)));
    post.setHeader("Content-Type", "application/json; charset=\"UTF-8\"");
    HttpResponse response = execute(client, post);
    HttpEntity entity = response.getEntity();
    InputStream is = null;
    try {
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        is = entity.getContent();
        if (is != null) {
          Header[] enc = response.getHeaders("Content-Encoding");
          // Only the first Content-Encoding header is checked; the body is unzipped when its value
          // mentions gzip, matching the Accept-Encoding header set by execute.
          if ( enc != null && enc.length > 0 && ( enc[0] != null ) ) {
            if( enc[0].getValue().contains("gzip") ) {
              is = new GZIPInputStream(is);
            }
          }
          DeviceInfo deviceInfo = Json.mapper.readValue(is, DeviceInfo.class);

          if (deviceInfo != null) {
            // The reply carries the new device ID and a base64 key store, which createKeyStore
            // saves and loads.
            createKeyStore(deviceInfo.deviceId, deviceInfo.cert);
          }
        }
      } 
    } finally {
      if (entity != null) {
        try { entity.consumeContent(); } catch (IOException ignored) {}
      }
      if (is != null) {
        try { is.close(); } catch (IOException ignored) {} 
      }
    }
    ALog.d(this, "createDevice mKeyStore load=%s, deviceId=%s", (mKeyStore != null), mDeviceId);
  }

  /**
   * Off the platform this returns null. On it, a non-empty boot property wins; otherwise
   * /proc/cpuinfo is scanned and the text after the colon of the last line starting with CPUID is
   * used, so "CPUID : ab12" gives "ab12". If no such line exists the result stays null.
   */
  private String getCpuId() {
    String cpuId = null;
    if (Platform2.isClover()) {
      String propCpuId = SystemProperties.get(mContext, "ro.boot.clover_cpuid", "");
      if (!TextUtils.isEmpty(propCpuId)) {
        return propCpuId;
      }
      BufferedReader reader = null;
      try {
        File cpuinfo = new File("/proc/cpuinfo");
        if (cpuinfo.exists()) {
          reader = new BufferedReader(new FileReader(cpuinfo));
          String line;
          while ((line = reader.readLine()) != null) {
            if (line.startsWith("CPUID")) {
              int colonIndex = line.indexOf(':');
              cpuId = line.substring(colonIndex + 1).trim();
            }
          }
        }
      } catch (Throwable t) {
        ALog.e(this, t, "Error reading /proc/cpuinfo");
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (Exception ignored) {
          }
        }
      }
    }
    return cpuId;
  }

  /**
   * The server's key store is opened with the device ID as its password and stored again under
   * mPassword. The device ID is saved to preferences and the field only after the file was
   * written, so a failure leaves the old ID and a null key store.
   */
  private void createKeyStore(String deviceId, String certBase64) {
    ALog.w(this, "createKeyStore deviceId=%s ...", deviceId);
    FileOutputStream ks = null;
    try {
      mKeyStore = EncryptUtils.getPKCS12KeyStore();
      mKeyStore.load(new ByteArrayInputStream(Base64.decode(certBase64, Base64.DEFAULT)), deviceId.toCharArray());
      ks = mContext.openFileOutput(KEYSTOREFILE, Context.MODE_PRIVATE);
      mKeyStore.store(ks, mPassword.toCharArray());
      SharedPreferences.Editor editor = mPrefs.edit();
      editor.putString(PREF_DEVICE_ID, deviceId);
      editor.commit();
      mDeviceId = deviceId;
    } catch (Exception e) {
      e.printStackTrace();
      mKeyStore = null;
    } finally {
      if (ks != null) {
        try { ks.close(); } catch (IOException ignored) {} 
      }
    }
    ALog.d(this, "createKeyStore mKeyStore load=%s, deviceId=%s", (mKeyStore != null), mDeviceId);
  }

  /**
   * Synchronized so that the background setup and a concurrent request never build two clients; a
   * null result from createClient is not cached.
   */
  synchronized private HttpClient getClient(int timeout_conn, int timeout_read) throws JsonGenerationException, JsonMappingException, IOException {
    ALog.d(this,"getClient secureClient=%s", mSecureClient);
    if (mSecureClient == null) {
      mSecureClient = createClient(timeout_conn, timeout_read);
    }
    return mSecureClient;
  }

  /**
   * Order matters: an ID and key store from RomUtils replace the local ones first, then the trust
   * store is loaded, then the key store file, and device registration runs only if everything
   * before it left the key store null.
   */
  synchronized private void initClient() throws IOException {
    boolean isNewCsf = CloverRomServicesManager.isNewCsf(mContext);
    if(isNewCsf) {
      String deviceId = RomUtils.getDeviceId(mContext);
      if (!TextUtils.isEmpty(deviceId)) {
        mDeviceId = deviceId;
        mKeyStore = RomUtils.getKeyStore(mContext);
        mPassword = null;
      }
    }
    if (mTrustStore == null) {
      loadTrustStore();
    }
    // A null password means the key store already came from RomUtils, so the file is not read.
    if (mKeyStore == null && mPassword != null && !isNewCsf) {
      loadKeyStore();
    }
    // Registration is used only when no key store was found and the device is either off the
    // platform or not provisioned there; it is never used with the new CSF.
    if (mKeyStore == null && ((!Platform2.isClover()) || (!RomUtils.isProvisioned(mContext))) && !isNewCsf) {
      createDevice();
    }
  }

  /**
   * Returns null when setup ends without a key store, which execute turns into an IOException.
   */
  synchronized public HttpClient createClient(int timeout_conn, int timeout_read) throws JsonGenerationException, JsonMappingException, IOException {
    ALog.d(this,"createClient()");
    initClient();
    if (mKeyStore != null) {
      return CloverHttpClient.getInstance(mVersionCode, timeout_conn, timeout_read, mKeyStore, mPassword, mTrustStore);
    }
    return null;
  }
  
  /**
   * Runs the same setup as createClient but returns a socket factory built from the key store and
   * trust store, or null when there is no key store.
   */
  synchronized public SocketFactory createSecureSocketFactory() throws IOException {
    initClient();
    if (mKeyStore != null) {
      return CloverHttpClient.newSslSocketFactory(mKeyStore, mPassword, mTrustStore);
    }
    return null;
  }

  // BEGIN LOLLIPOP
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void registerConnectivityActionLollipop() {
    // Below API 21 the constructor's receiver relies on the system connectivity broadcast instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }

    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkRequest networkRequest = new NetworkRequest.Builder().build();
    // The request has no capability filter, so callbacks come for any network; each one is
    // forwarded as the custom broadcast with EXTRA_NO_CONNECTIVITY set.
    connectivityManager.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        Intent intent = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        mContext.sendBroadcast(intent);
      }
  
      @Override
      public void onLost(Network network) {
        // Losing one network while another is still connected sends no broadcast, so the state
        // does not flip to disconnected.
        if (Utils.isNetworkConnected(mContext)) {
          return;
        }
        Intent intent = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        mContext.sendBroadcast(intent);
      }
    });
  }

  private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Below API 21 only the system action is handled and from API 21 only the custom one, since
      // both are registered.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION) ||
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && TextUtils.equals(intent.getAction(), CONNECTIVITY_ACTION_LOLLIPOP)) {
        // A missing extra defaults to false and so counts as connected; nothing happens when the
        // derived state equals the current one.
        Merchant.ConnectionState connecteState = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ? Merchant.ConnectionState.DISCONNECTED
            : Merchant.ConnectionState.CONNECTED;
        if (connecteState != mConnectionState) {
          if (connecteState == Merchant.ConnectionState.CONNECTED) {
            onConnected();
          }
          else {
            onDisconnected();
          }
        }
      }
    }
  };
  // END LOLLIPOP

  public void onConnected() {
    setConnectionState(Merchant.ConnectionState.CONNECTED);
  }

  /**
   * When the network is up but the server could not be reached, the state becomes LIMITED if the
   * active merchant uses an auth server and a reachable auth server host is known; otherwise
   * DISCONNECTED.
   */
  public void onDisconnected() {
    if (Utils.isNetworkConnected(mContext) && isAuthServerEnabled() && isAuthServerAvailable()) {
      setConnectionState(Merchant.ConnectionState.LIMITED);
    } else {
      setConnectionState(Merchant.ConnectionState.DISCONNECTED);
    }
  }

  /**
   * False when there is no active merchant, no gateway, or the flag is null.
   */
  public boolean isAuthServerEnabled(){
    Merchant merchant = MerchantFactory.getActive(mContext);
    if (merchant == null){
      return false;
    }

    MerchantGateway mGateway = merchant.getMerchantGateway();
    return mGateway != null && mGateway.authServerEnabled != null && mGateway.authServerEnabled;
  }

  /**
   * Available means the last ping recorded a non-empty host.
   */
  public boolean isAuthServerAvailable() {
    return !TextUtils.isEmpty(ServerPing.getAuthServerAvailableHost(mContext));
  }


  /**
   * Does nothing when the state is unchanged. Otherwise it logs how long the old state lasted; for
   * example a change at 1000 ms followed by one at 4000 ms logs the earlier state with 3000ms. It
   * then notifies MerchantFactory, starts analytics and push on CONNECTED or stops push on
   * DISCONNECTED, and broadcasts the new state.
   */
  private void setConnectionState(Merchant.ConnectionState newConnectionState) {
    if (newConnectionState != mConnectionState) {
      boolean initial = connectionStateChangeStart == -1;
      long now = System.currentTimeMillis();
      long deltaTimeMillis = now - connectionStateChangeStart;
      connectionStateChangeStart = now;
      if (!initial && deltaTimeMillis > 0) {
          ALog.i(this, "connection state: %s, duration: %dms", mConnectionState != null ? mConnectionState.toString() : null, deltaTimeMillis);
      }
      mConnectionState = newConnectionState;
      MerchantFactory.notifyConnectionState(mContext);
      Account account = null;
      boolean isConnectionStateConnected = false;
      if (mConnectionState == Merchant.ConnectionState.CONNECTED) {
    	isConnectionStateConnected = true;
    	account = CloverAccount.getAccount(mContext);
        AnalyticsService.start(mContext, account, false);
        PushService.connected(mContext);
      } else if (mConnectionState == Merchant.ConnectionState.DISCONNECTED) {
        PushService.disconnect(mContext);
      }
      
      Intent intent = new Intent("com.calvotro.intent.action.CONNECTIONSTATUS");
      // The boolean extra is true only for CONNECTED, so LIMITED is reported as not connected; the
      // state name extra tells the cases apart.
      intent.putExtra(EXTRA_CONNECTED, isConnectionStateConnected);
      intent.putExtra("com.calvotro.intent.extra.CONNECTION_STATE", mConnectionState.name());
      mContext.sendBroadcast(intent);
    }
  }

  public int getVersionCode() {
    return mVersionCode;
  }

  /**
   * Returns false only for a successful queue status reply: "/v2/internal/queue_status" with true
   * gives false, and any other path or a failure gives true.
   */
  public boolean allowConnectionStatusTransition(String path, boolean isSuccess) {
    return !"/v2/internal/queue_status".equals(path) || !isSuccess;
  }

  public OkHttpClient okHttpClient() {
    // Requires the application context to be an EngineApplication, otherwise the cast throws
    // ClassCastException.
    return ((EngineApplication) mContext.getApplicationContext()).getCoreNetwork().okHttpClient();
  }
}
