/*
 * Models one app-market entry as a JSON-backed record; every getter and setter goes through a
 * GenericClient bound to this instance. Each getter asks genClient for its CacheKey constant. Each
 * constant's extractValue names the JSON key and how to read it: as a plain value of a given
 * class, as an enum, or as one nested model or a list of them built by their JSON_CREATOR.
 * Construction fills genClient from a JSON object or text. Parcelling restores it from a JSON
 * object plus two bundles, and JSON_CREATOR lets enclosing models build an App the same way.
 */
package com.calvotro.sdk.v3.apps;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.merchant.Module;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app of the app market: its package, developer, permissions, prices (subscriptions and metered), usb devices, device types and modules.
 */
public class App extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Getters share one pattern: cacheGet with this field's CacheKey, then a cast to the type its
   * extractValue names (here extractOther with String.class). The cast passes a null value through
   * unchanged.
   */
  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public String getApplicationId() {
    return (String) genClient.cacheGet(CacheKey.applicationId);
  }

  public String getPackageName() {
    return (String) genClient.cacheGet(CacheKey.packageName);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public String getDescription() {
    return (String) genClient.cacheGet(CacheKey.description);
  }

  public String getTagline() {
    return (String) genClient.cacheGet(CacheKey.tagline);
  }

  public String getAppDomain() {
    return (String) genClient.cacheGet(CacheKey.appDomain);
  }

  /**
   * Developer is a nested model, built through Developer.JSON_CREATOR by the developer constant's
   * extractRecord.
   */
  public Developer getDeveloper() {
    return (Developer) genClient.cacheGet(CacheKey.developer);
  }

  /**
   * Boolean fields return the boxed type and may be null. Unboxing null straight into a boolean
   * throws NullPointerException, which the isNotNull companion lets callers check for first.
   */
  public Boolean getApproved() {
    return (Boolean) genClient.cacheGet(CacheKey.approved);
  }

  /**
   * True only when cacheValueIsNotNull finds a non-null value under approved. Check it before
   * writing if (app.getApproved()), which would throw on null.
   */
  public boolean isNotNullApproved() {
    return genClient.cacheValueIsNotNull(CacheKey.approved);
  }

  /**
   * Read through extractEnum with ApprovalStatus.class rather than extractOther, matching this
   * cast to one of the constants below.
   */
  public ApprovalStatus getApprovalStatus() {
    return (ApprovalStatus) genClient.cacheGet(CacheKey.approvalStatus);
  }

  /**
   * Also read through extractEnum; the result is APP, SEMI_INTEGRATED or null.
   */
  public ProductType getProductType() {
    return (ProductType) genClient.cacheGet(CacheKey.productType);
  }

  public Boolean getPublished() {
    return (Boolean) genClient.cacheGet(CacheKey.published);
  }

  public boolean isNotNullPublished() {
    return genClient.cacheValueIsNotNull(CacheKey.published);
  }

  public Boolean getSystemApp() {
    return (Boolean) genClient.cacheGet(CacheKey.systemApp);
  }

  /**
   * Same guard as isNotNullApproved, for systemApp; published, editorPick and installed each have
   * their own.
   */
  public boolean isNotNullSystemApp() {
    return genClient.cacheValueIsNotNull(CacheKey.systemApp);
  }

  public Boolean getEditorPick() {
    return (Boolean) genClient.cacheGet(CacheKey.editorPick);
  }

  public boolean isNotNullEditorPick() {
    return genClient.cacheValueIsNotNull(CacheKey.editorPick);
  }

  /**
   * Counts and times are 64-bit Long and sortOrder alone is an Integer. The casts need
   * extractOther to yield exactly those boxed types.
   */
  public Long getPopularity() {
    return (Long) genClient.cacheGet(CacheKey.popularity);
  }

  public Integer getSortOrder() {
    return (Integer) genClient.cacheGet(CacheKey.sortOrder);
  }

  public Long getInstallCount() {
    return (Long) genClient.cacheGet(CacheKey.installCount);
  }

  public Boolean getInstalled() {
    return (Boolean) genClient.cacheGet(CacheKey.installed);
  }

  public boolean isNotNullInstalled() {
    return genClient.cacheValueIsNotNull(CacheKey.installed);
  }

  /**
   * Only installed and currentSubscription have setters here. setOther takes a plain value, while
   * setRecord below takes a nested model. Each returns the App it gets back, so calls chain.
   */
  public App setInstalled(Boolean installed) {
    return genClient.setOther(installed, CacheKey.installed);
  }

  public String getActivationUrl() {
    return (String) genClient.cacheGet(CacheKey.activationUrl);
  }

  public Long getBillingStartTime() {
    return (Long) genClient.cacheGet(CacheKey.billingStartTime);
  }

  public Long getFirstPublishedTime() {
    return (Long) genClient.cacheGet(CacheKey.firstPublishedTime);
  }

  public String getEula() {
    return (String) genClient.cacheGet(CacheKey.eula);
  }

  public String getPrivacyPolicy() {
    return (String) genClient.cacheGet(CacheKey.privacyPolicy);
  }

  /**
   * Three icon file names, plain strings read from filenameIcon, filenameIconSmall and
   * filenameIconLarge.
   */
  public String getFilenameIcon() {
    return (String) genClient.cacheGet(CacheKey.filenameIcon);
  }

  public String getFilenameIconSmall() {
    return (String) genClient.cacheGet(CacheKey.filenameIconSmall);
  }

  public String getFilenameIconLarge() {
    return (String) genClient.cacheGet(CacheKey.filenameIconLarge);
  }

  public String getVideoUrl() {
    return (String) genClient.cacheGet(CacheKey.videoUrl);
  }

  public String getSiteUrl() {
    return (String) genClient.cacheGet(CacheKey.siteUrl);
  }

  public String getSupportEmail() {
    return (String) genClient.cacheGet(CacheKey.supportEmail);
  }

  public String getSupportUrl() {
    return (String) genClient.cacheGet(CacheKey.supportUrl);
  }

  public String getSupportPhone() {
    return (String) genClient.cacheGet(CacheKey.supportPhone);
  }

  public String getSupportPhoneHours() {
    return (String) genClient.cacheGet(CacheKey.supportPhoneHours);
  }

  public String getSmartReceiptText() {
    return (String) genClient.cacheGet(CacheKey.smartReceiptText);
  }

  public String getSmartReceiptUrl() {
    return (String) genClient.cacheGet(CacheKey.smartReceiptUrl);
  }

  public Boolean getPaidAppHasTrial() {
    return (Boolean) genClient.cacheGet(CacheKey.paidAppHasTrial);
  }

  /**
   * Each permission comes as a read/write pair of Boolean flags, each with its own isNotNull
   * check; permissionMidRead and permissionProcessCards stand alone.
   */
  public Boolean getPermissionCustomersRead() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionCustomersRead);
  }

  public boolean isNotNullPermissionCustomersRead() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionCustomersRead);
  }

  public Boolean getPermissionCustomersWrite() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionCustomersWrite);
  }

  public boolean isNotNullPermissionCustomersWrite() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionCustomersWrite);
  }

  public Boolean getPermissionEmployeesRead() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionEmployeesRead);
  }

  public boolean isNotNullPermissionEmployeesRead() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionEmployeesRead);
  }

  public Boolean getPermissionEmployeesWrite() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionEmployeesWrite);
  }

  public boolean isNotNullPermissionEmployeesWrite() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionEmployeesWrite);
  }

  public Boolean getPermissionInventoryRead() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionInventoryRead);
  }

  public boolean isNotNullPermissionInventoryRead() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionInventoryRead);
  }

  public Boolean getPermissionInventoryWrite() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionInventoryWrite);
  }

  public boolean isNotNullPermissionInventoryWrite() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionInventoryWrite);
  }

  public Boolean getPermissionMerchantRead() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionMerchantRead);
  }

  public boolean isNotNullPermissionMerchantRead() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionMerchantRead);
  }

  public Boolean getPermissionMerchantWrite() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionMerchantWrite);
  }

  public boolean isNotNullPermissionMerchantWrite() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionMerchantWrite);
  }

  public Boolean getPermissionOrdersRead() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionOrdersRead);
  }

  public boolean isNotNullPermissionOrdersRead() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionOrdersRead);
  }

  public Boolean getPermissionOrdersWrite() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionOrdersWrite);
  }

  public boolean isNotNullPermissionOrdersWrite() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionOrdersWrite);
  }

  public Boolean getPermissionPaymentsRead() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionPaymentsRead);
  }

  public boolean isNotNullPermissionPaymentsRead() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionPaymentsRead);
  }

  public Boolean getPermissionPaymentsWrite() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionPaymentsWrite);
  }

  public boolean isNotNullPermissionPaymentsWrite() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionPaymentsWrite);
  }

  public Boolean getPermissionMidRead() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionMidRead);
  }

  public boolean isNotNullPermissionMidRead() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionMidRead);
  }

  public Boolean getPermissionProcessCards() {
    return (Boolean) genClient.cacheGet(CacheKey.permissionProcessCards);
  }

  public boolean isNotNullPermissionProcessCards() {
    return genClient.cacheValueIsNotNull(CacheKey.permissionProcessCards);
  }

  /**
   * The cast is unchecked. The list holds Module objects because the modules constant has
   * extractListRecord build each element with Module.JSON_CREATOR.
   */
  public List<Module> getModules() {
    return (List<Module>) genClient.cacheGet(CacheKey.modules);
  }

  public List<AppUsbDevice> getUsbDevices() {
    return (List<AppUsbDevice>) genClient.cacheGet(CacheKey.usbDevices);
  }

  public List<DeviceType> getDeviceTypes() {
    return (List<DeviceType>) genClient.cacheGet(CacheKey.deviceTypes);
  }

  /**
   * Lists of nested models, with each element made by the JSON_CREATOR its constant names:
   * AppSubscription here, AppMetered for availableMetereds.
   */
  public List<AppSubscription> getAvailableSubscriptions() {
    return (List<AppSubscription>) genClient.cacheGet(CacheKey.availableSubscriptions);
  }

  /**
   * Stores a nested model with setRecord under currentSubscription, whose constant reads it back
   * through AppSubscription.JSON_CREATOR.
   */
  public App setCurrentSubscription(AppSubscription currentSubscription) {
    return genClient.setRecord(currentSubscription, CacheKey.currentSubscription);
  }

  public List<AppMetered> getAvailableMetereds() {
    return (List<AppMetered>) genClient.cacheGet(CacheKey.availableMetereds);
  }

  /**
   * The genClient field's initializer runs before any constructor body, even though it sits lower
   * in the class, so the other constructors can use it after this().
   */
  public App() {
  }

  public App(JSONObject jsonObject) {
    this();
    // All fields are then read from this object through the CacheKey constants.
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public App(String json) {
    this();
    try {
      // Parsing happens before setJsonObject, so malformed text makes the constructor throw and no
      // App is returned.
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Where an app stands in the market's review. */
  public enum ApprovalStatus {
    PENDING,
    APPROVED,
    REJECTED
  }

  /** What kind of product an app is. */
  public enum ProductType {
    APP,
    SEMI_INTEGRATED
  }

  @Override
  protected GenericClient getGenericClient() {
    // Hands the base class this instance's genClient, the single holder of its field values.
    return genClient;
  }

  /**
   * Bound to this App at creation and typed GenericClient<App>, so its setters return App for
   * chaining.
   */
  private GenericClient<App> genClient = new GenericClient<App>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<App> {
    /**
     * Each constant's extractValue reads one JSON key, spelled as the constant's name. It works
     * through the App passed in, since enum constants have no App of their own.
     */
    id {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    applicationId {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("applicationId", String.class);
      }
    },
    packageName {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("packageName", String.class);
      }
    },
    name {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    description {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("description", String.class);
      }
    },
    tagline {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("tagline", String.class);
      }
    },
    appDomain {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("appDomain", String.class);
      }
    },
    /**
     * extractRecord turns the nested object into a Developer with its JSON_CREATOR, the
     * counterpart of App.JSON_CREATOR below.
     */
    developer {
      public Object extractValue(App obj) {
        return obj.genClient.extractRecord("developer", Developer.JSON_CREATOR);
      }
    },
    approved {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("approved", Boolean.class);
      }
    },
    /**
     * extractEnum is given the enum class, matching the ApprovalStatus cast in getApprovalStatus.
     */
    approvalStatus {
      public Object extractValue(App obj) {
        return obj.genClient.extractEnum("approvalStatus", ApprovalStatus.class);
      }
    },
    /**
     * Paired with the ProductType cast in getProductType.
     */
    productType {
      public Object extractValue(App obj) {
        return obj.genClient.extractEnum("productType", ProductType.class);
      }
    },
    published {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("published", Boolean.class);
      }
    },
    systemApp {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("systemApp", Boolean.class);
      }
    },
    editorPick {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("editorPick", Boolean.class);
      }
    },
    /**
     * Kept in step with the Long cast in getPopularity, which assumes this class.
     */
    popularity {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("popularity", Long.class);
      }
    },
    /**
     * Integer here, not Long, matching getSortOrder.
     */
    sortOrder {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("sortOrder", Integer.class);
      }
    },
    installCount {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("installCount", Long.class);
      }
    },
    /**
     * The only plain field with a setter; setInstalled writes under this same constant.
     */
    installed {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("installed", Boolean.class);
      }
    },
    activationUrl {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("activationUrl", String.class);
      }
    },
    billingStartTime {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("billingStartTime", Long.class);
      }
    },
    firstPublishedTime {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("firstPublishedTime", Long.class);
      }
    },
    eula {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("eula", String.class);
      }
    },
    privacyPolicy {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("privacyPolicy", String.class);
      }
    },
    filenameIcon {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("filenameIcon", String.class);
      }
    },
    filenameIconSmall {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("filenameIconSmall", String.class);
      }
    },
    filenameIconLarge {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("filenameIconLarge", String.class);
      }
    },
    videoUrl {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("videoUrl", String.class);
      }
    },
    siteUrl {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("siteUrl", String.class);
      }
    },
    supportEmail {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("supportEmail", String.class);
      }
    },
    supportUrl {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("supportUrl", String.class);
      }
    },
    supportPhone {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("supportPhone", String.class);
      }
    },
    supportPhoneHours {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("supportPhoneHours", String.class);
      }
    },
    smartReceiptText {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("smartReceiptText", String.class);
      }
    },
    smartReceiptUrl {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("smartReceiptUrl", String.class);
      }
    },
    paidAppHasTrial {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("paidAppHasTrial", Boolean.class);
      }
    },
    /**
     * Permission flags, one constant each, all read as Boolean.
     */
    permissionCustomersRead {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionCustomersRead", Boolean.class);
      }
    },
    permissionCustomersWrite {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionCustomersWrite", Boolean.class);
      }
    },
    permissionEmployeesRead {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionEmployeesRead", Boolean.class);
      }
    },
    permissionEmployeesWrite {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionEmployeesWrite", Boolean.class);
      }
    },
    permissionInventoryRead {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionInventoryRead", Boolean.class);
      }
    },
    permissionInventoryWrite {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionInventoryWrite", Boolean.class);
      }
    },
    permissionMerchantRead {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionMerchantRead", Boolean.class);
      }
    },
    permissionMerchantWrite {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionMerchantWrite", Boolean.class);
      }
    },
    permissionOrdersRead {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionOrdersRead", Boolean.class);
      }
    },
    permissionOrdersWrite {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionOrdersWrite", Boolean.class);
      }
    },
    permissionPaymentsRead {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionPaymentsRead", Boolean.class);
      }
    },
    permissionPaymentsWrite {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionPaymentsWrite", Boolean.class);
      }
    },
    permissionMidRead {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionMidRead", Boolean.class);
      }
    },
    permissionProcessCards {
      public Object extractValue(App obj) {
        return obj.genClient.extractOther("permissionProcessCards", Boolean.class);
      }
    },
    /**
     * List fields use extractListRecord with the element type's JSON_CREATOR; the getters'
     * unchecked casts rely on this.
     */
    modules {
      public Object extractValue(App obj) {
        return obj.genClient.extractListRecord("modules", Module.JSON_CREATOR);
      }
    },
    usbDevices {
      public Object extractValue(App obj) {
        return obj.genClient.extractListRecord("usbDevices", AppUsbDevice.JSON_CREATOR);
      }
    },
    deviceTypes {
      public Object extractValue(App obj) {
        return obj.genClient.extractListRecord("deviceTypes", DeviceType.JSON_CREATOR);
      }
    },
    /**
     * Element type AppSubscription, the same type that currentSubscription holds singly.
     */
    availableSubscriptions {
      public Object extractValue(App obj) {
        return obj.genClient.extractListRecord("availableSubscriptions", AppSubscription.JSON_CREATOR);
      }
    },
    /**
     * A single nested model, unlike availableSubscriptions, so it uses extractRecord.
     */
    currentSubscription {
      public Object extractValue(App obj) {
        return obj.genClient.extractRecord("currentSubscription", AppSubscription.JSON_CREATOR);
      }
    },
    /**
     * The last constant. Adding a field means a constant here with a matching key and reader, plus
     * a getter that casts to the same type.
     */
    availableMetereds {
      public Object extractValue(App obj) {
        return obj.genClient.extractListRecord("availableMetereds", AppMetered.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    // Delegates to genClient, which holds the JSON the constructors gave it.
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
    // Runs the JSON constructor first, so genClient is bound before the two bundles are set on it.
    public App createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      App obj = new App(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle is read with the creator's class loader so that parcelable values inside it can
      // be rebuilt; the change log that follows is read with no loader given.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // Must come last, after the bundle, or the read would start at the wrong offset.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    // Array factory that the Parcelable contract needs for typed arrays of App.
    public App[] newArray(int size) {
      return new App[size];
    }
  };

  /**
   * Lets a model holding an App nested in its JSON build it, as Developer.JSON_CREATOR does for
   * the developer constant here.
   */
  public static final JSONifiable.Creator<App> JSON_CREATOR = new JSONifiable.Creator<App>() {
    public App create(JSONObject jsonObject) {
      return new App(jsonObject);
    }
  };

  /**
   * No constraint is checked, so validate always returns normally and declares no JSONException.
   */
  @Override
  public void validate() {
  }
}
