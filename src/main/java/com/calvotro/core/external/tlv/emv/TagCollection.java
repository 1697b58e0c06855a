/*
 * Holds card tags in three ordered lists (EMV, custom and contactless) and converts them to and
 * from several byte and string forms. Tags arrive in one of three ways. addTag routes each tag by
 * its own contactless and custom flags. fromBuffer routes each record by the byte region it sits
 * in. The static BER and modified-TLV parsers build a new collection through addTag. applyDefaults
 * then appends EMV tags that are still missing. toTransactionData reads values with linear find
 * scans, derives a CVM result from the CVM results tag or a contactless CVM custom tag, and builds
 * the ICC and MSR container strings. toBuffer writes the length-prefixed layout that fromBuffer
 * reads.
 */
package com.calvotro.core.external.tlv.emv;

import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.api.terminal.fd40.TransactionData;
import com.calvotro.core.external.tlv.clover.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The getters return the live lists, so anything a caller adds or removes through them changes
 * this collection directly.
 */
public class TagCollection {

  /**
   * Insertion order is kept and duplicates are allowed; that order sets the output order of
   * container strings and toBuffer, and the find methods return the earliest match.
   */
  protected final List<Tag> tagsEmv = new LinkedList<>();
  protected final List<Tag> tagsCustom = new LinkedList<>();
  protected final List<Tag> tagsContactless = new LinkedList<>();

  //<editor-fold desc="Constructors">
  public TagCollection() {
  }

  /**
   * The lists receive the same Tag references as the source, so both collections share each Tag
   * object.
   */
  public TagCollection(TagCollection other) {
    addAll(other);
  }

  /**
   * The buffer must use the toBuffer layout; a short or malformed buffer throws
   * IllegalArgumentException or, for a header under six bytes, BufferUnderflowException.
   */
  public TagCollection(byte[] buffer) {
    this();
    fromBuffer(buffer);
  }

  /**
   * Defaults are applied after the buffer is loaded, so a tag type already present from the buffer
   * keeps its value and the default is ignored.
   */
  public TagCollection(byte[] buffer, byte[] defaults) {
    this(buffer);
    this.applyDefaults(defaults);
  }

  public TagCollection(TagCollection tags, byte[] defaults) {
    this(tags);
    this.applyDefaults(defaults);
  }
  //</editor-fold>

  //<editor-fold desc="Accessors">
  public List<Tag> getTagsEmv() {
    return tagsEmv;
  }

  public List<Tag> getTagsCustom() {
    return tagsCustom;
  }

  public List<Tag> getTagsContactless() {
    return tagsContactless;
  }
  //</editor-fold>

  //<editor-fold desc="Add/Remove Operations">
  public void addAll(TagCollection other) {
    // A null source is ignored; everything is appended region by region without rechecking flags,
    // which matches ADD_DUPLICATES.
    if (other != null) {
      tagsEmv.addAll(other.tagsEmv);
      tagsCustom.addAll(other.tagsCustom);
      tagsContactless.addAll(other.tagsContactless);
    }
  }

  public enum DuplicateStrategy{
    SKIP_DUPLICATES,
    ADD_DUPLICATES
  }

  public void addAll(TagCollection other, DuplicateStrategy strategy) {
    if (other == null) {
      return;
    }
    addTagsWithStrategy(other.tagsEmv, this.tagsEmv, strategy);
    addTagsWithStrategy(other.tagsContactless, this.tagsContactless, strategy);
    addTagsWithStrategy(other.tagsCustom, this.tagsCustom, strategy);
  }

  /**
   * Does nothing if any argument is null. With SKIP_DUPLICATES, a tag counts as a duplicate when
   * its tag bytes, rendered as hex, match a tag already in dest, whatever its data. The set is
   * built only from dest before the loop, so repeats within src all get added. For example, dest
   * {01 02} and src {01 02, 03 04, 03 04} adds both 03 04 tags. Src tags with null tag bytes are
   * dropped under SKIP but kept under ADD.
   */
  static public void addTagsWithStrategy(List<Tag> src, List<Tag> dest, DuplicateStrategy strategy) {
    if (dest == null || src == null || strategy == null) {
      return;
    }
    switch (strategy) {
      case ADD_DUPLICATES:
        dest.addAll(src);
        break;
      case SKIP_DUPLICATES:
        Set<String> tagSet = new HashSet<>();
        for(final Tag eTag:dest){
          byte[] tagBytes = eTag.getTag();
          if (tagBytes==null){
            continue;
          }
          tagSet.add(Type.bytesToHexString(eTag.getTag()));
        }
        for(final Tag eTag:src){
          byte [] tagBytes = eTag.getTag();
          if (tagBytes==null){
            continue;
          }
          if (tagSet.contains(Type.bytesToHexString(eTag.getTag()))){
            continue;
          } else {
            dest.add(eTag);
          }
        }
        break;
      default:
        dest.addAll(src);
        break;
    }
  }

  /**
   * Unlike addAll(TagCollection), each tag is re-routed by its own flags; a null list throws
   * NullPointerException.
   */
  public void addAll(List<Tag> tags) {
    for (Tag tag : tags) {
      addTag(tag);
    }
  }

  public void addTag(Tag tag) {
    if (tag == null) {
      return;
    }
    if (tag.getTag()!=null) {
      tag.getData();
    }
    // The contactless flag wins over the custom flag, so a tag with both set goes to the
    // contactless list; only a tag with neither set lands in the EMV list.
    if (tag.isContactless()) {
      tagsContactless.add(tag);
    } else if (tag.isCustom()) {
      tagsCustom.add(tag);
    } else {
      tagsEmv.add(tag);
    }
  }

  /**
   * Each list is always scanned because |= doesn't short-circuit; the result is true if any list
   * lost at least one tag, and every matching tag is removed, not just the first.
   */
  public boolean removeTag(Type tagToRemove) {
    boolean result = false;
    List<Type> tagTypesToRemove = Collections.singletonList(tagToRemove);
    result |= removeTags(tagTypesToRemove, tagsEmv);
    result |= removeTags(tagTypesToRemove, tagsCustom);
    result |= removeTags(tagTypesToRemove, tagsContactless);
    return result;
  }

  public boolean removeTags(List<Type> tagsToRemove) {
    boolean result = false;
    result |= removeTags(tagsToRemove, tagsEmv);
    result |= removeTags(tagsToRemove, tagsCustom);
    result |= removeTags(tagsToRemove, tagsContactless);
    return result;
  }

  /**
   * Matching uses a HashSet of the requested types, so it relies on Type's equals and hashCode;
   * tags with a null type are never removed. Matches are collected first and removed afterwards,
   * because removing while iterating the LinkedList would throw ConcurrentModificationException. A
   * null or empty request removes nothing and returns false.
   */
  private boolean removeTags(List<Type> tagsToRemove, List<Tag> tagList) {
    if (tagsToRemove != null && !tagsToRemove.isEmpty()) {
      List<Tag> targetCollection = new LinkedList<>();
      Set<Type> tagsToRemoveSet = new HashSet<>(tagsToRemove);
      for (Tag currentTag : tagList) {
        if (currentTag.type != null && tagsToRemoveSet.contains(currentTag.type)) {
          targetCollection.add(currentTag);
        }
      }
      return tagList.removeAll(targetCollection);
    }
    return false;
  }

  /**
   * Unlike addTag, the list here is chosen by the caller's region, not by the tag's flags; a null
   * region drops the tag silently.
   */
  private void addTagInternal(Tag tag, ConfigRegion region) {
    if (region == ConfigRegion.CONTACTLESS) {
      tagsContactless.add(tag);
    } else if (region == ConfigRegion.CUSTOM) {
      tagsCustom.add(tag);
    } else if (region == ConfigRegion.EMV) {
      tagsEmv.add(tag);
    }
  }

  /**
   * Types are compared by reference; the tag must also report isCustom, and the first match in
   * insertion order wins, else null.
   */
  public Tag findCustomTag(Type type) {
    for (Tag tag : tagsCustom) {
      if (tag.type == type && tag.isCustom()) {
        return tag;
      }
    }
    return null;
  }

  public List<Tag> findCustomTags(Type type) {
    List<Tag> result = new ArrayList<>();
    for (Tag tag : tagsCustom) {
      if ((tag.type == type) && (tag.isCustom())) {
        result.add(tag);
      }
    }
    return result;
  }

  /**
   * Unlike findContactlessCustomTag, no flag is checked here, so every contactless tag of the type
   * is returned.
   */
  public List<Tag> findContactlessTags(Type type) {
    List<Tag> result = new ArrayList<>();
    for (Tag tag : tagsContactless) {
      if (tag.type == type) {
        result.add(tag);
      }
    }
    return result;
  }

  public List<Tag> findContactlessCustomTag(Type type) {
    List<Tag> result = new ArrayList<>();
    for (Tag tag : tagsContactless) {
      if ((tag.type == type) && (tag.isCustom())) {
        result.add(tag);
      }
    }
    return result;
  }

  /**
   * Only the EMV list is searched, and custom-flagged tags in it are skipped; this lookup backs
   * parseTagValue and applyDefaults.
   */
  public Tag findEmvTag(Type type) {
    for (Tag tag : tagsEmv) {
      if ((tag.type == type) && (!tag.isCustom())) {
        return tag;
      }
    }
    return null;
  }

  public List<Tag> findEmvTags(Type type) {
    List<Tag> result = new ArrayList<>();
    for (Tag tag : tagsEmv) {
      if ((tag.type == type) && (!tag.isCustom())) {
        result.add(tag);
      }
    }
    return result;
  }
  //</editor-fold>

  //<editor-fold desc="To Container Strings">
  public String toMsrContainerString() {
    return toMsrContainerString(null);
  }

  /**
   * With a null filter, every EMV-list tag whose type is in msrContainerTags is emitted; custom
   * and contactless tags never appear.
   */
  public String toMsrContainerString(TagContainerFilter filter) {
    return toContainerString(Arrays.asList(Type.msrContainerTags), filter);
  }

  /**
   * Null or empty data does nothing. Defaults are parsed as BER and routed by flags, so only those
   * landing in the EMV list are considered. Each default is appended only when findEmvTag finds no
   * tag of that type. Because additions go straight into tagsEmv, a type repeated within the
   * defaults is added once.
   */
  private void applyDefaults(byte[] data) {
    if (data != null && data.length > 0) {
      TagCollection defaults = fromBufferBER(data);
      for (Tag defaultTag : defaults.getTagsEmv()) {
        if (this.findEmvTag(defaultTag.type) == null) {
          this.tagsEmv.add(defaultTag);
        }
      }
    }
  }

  public String toIccContainerString() {
    return toIccContainerString(null);
  }

  public String toIccContainerString(TagContainerFilter filter) {
    return toContainerString(Arrays.asList(Type.iccContainerTags), filter);
  }

  /**
   * Output is the plain concatenation of each tag's toTLV string in list order, with no
   * separators. A filter returning true excludes that tag, and a null typeFilter throws
   * NullPointerException.
   */
  public String toContainerString(List<Type> typeFilter, TagContainerFilter tagFilter) {
    final StringBuilder containerBuilder = new StringBuilder();
    for (Tag t : tagsEmv) {
      if (typeFilter.contains(t.type)) {
        if (tagFilter == null || !tagFilter.filterTag(t, this)) {
          containerBuilder.append(t.toTLV());
        }
      }
    }
    return containerBuilder.toString();
  }

  public TransactionData toTransactionData(
      boolean includeIccContainer,
      boolean includeMsrContainer,
      boolean includeDebugFields
  ) {
    return toTransactionData(includeIccContainer, includeMsrContainer, includeDebugFields, null);
  }

  public TransactionData toTransactionData(
      boolean includeIccContainer,
      boolean includeMsrContainer,
      boolean includeDebugFields,
      TagContainerFilter fullFilter
  ) {
    // The dedicated file name is used as the card AID only when no card AID tag exists, because
    // the AID value overwrites it below.
    TransactionData data = new TransactionData();
    data.iccApplicationIdentifierCard = parseTagValue(Type.DEDICATED_FILE_DF_NAME);
    String aid = parseTagValue(Type.APPLICATION_IDENTIFIER_AID_CARD);
    if (aid != null) {
      data.iccApplicationIdentifierCard = aid;
    }
    data.iccApplicationIdentifierTerminal = parseTagValue(Type.APPLICATION_IDENTIFIER_AID_TERMINAL);
    Tag tag = findEmvTag(Type.CARDHOLDER_VERIFICATION_METHOD_CVM_RESULTS);
    if (tag != null) {
      // Keeps the low six bits of the first value byte, e.g. 0x42 & 0x3F = 0x02, which maps to
      // ONLINE_PIN; an empty value would throw ArrayIndexOutOfBoundsException here.
      byte CVMresult = (byte) (tag.getData()[0] & (byte) 0x3f);

      // All six bits set means NO_CVM_REQUIRED, handled in the else branch.
      if (CVMresult != (byte) 0x3F) {
        switch (CVMresult) {
          case (byte) 0x01:
          case (byte) 0x04: // Offline Enciphered PIN
            //Let's see if we have contactless CVM OUT PARAM
            if (applyCVMOutParam(data) == TransactionData.CvmResult.DEVICE) {
              data.cvmResult = TransactionData.CvmResult.DEVICE;
            } else {
              data.cvmResult = TransactionData.CvmResult.PIN;
            }
            break;
          case (byte) 0x02: // Online Enciphered PIN
            data.cvmResult = TransactionData.CvmResult.ONLINE_PIN;
            break;
          case (byte) 0x03:
          case (byte) 0x05:
            data.cvmResult = TransactionData.CvmResult.SIGNATURE_AND_PIN;
            break;
          case (byte) 0x1E: //Signature
            data.cvmResult = TransactionData.CvmResult.SIGNATURE;
            break;
          case (byte) 0x00: // fail CVM
            data.cvmResult = TransactionData.CvmResult.CVM_FAILED;
            break;
          case (byte) 0x1F: // No CVM performed
          // Every code not listed above also falls to NO_CVM_REQUIRED.
          default:          // we have a tag, just need to map if we can
            data.cvmResult = TransactionData.CvmResult.NO_CVM_REQUIRED;
        }
      } else {
        data.cvmResult = TransactionData.CvmResult.NO_CVM_REQUIRED;
      }
    } else {
      // Without a CVM results tag, the result comes only from the contactless CVM tag and stays
      // null if that tag is absent or carries an unmapped byte.
      data.cvmResult = applyCVMOutParam(data);
    }

    // The masked track is read from the custom list only, never from EMV tags.
    tag = findCustomTag(Type.MASKED_TRACK_2);
    if (tag != null) {
      data.iccMaskedEmv57 = tag.getDataHex();
    }

    data.iccApplicationInterchangeProfile = parseTagValue(Type.APPLICATION_INTERCHANGE_PROFILE);
    data.iccApplicationPanSequenceNumber = parseTagValue(Type.APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN_SEQUENCE_NUMBER);
    data.iccApplicationExpirationDate = parseTagValue(Type.APPLICATION_EXPIRATION_DATE);
    data.iccApplicationEffectiveDate = parseTagValue(Type.APPLICATION_EFFECTIVE_DATE);
    data.iccAmountAuthorized = parseTagValue(Type.AMOUNT_AUTHORISED_NUMERIC);
    data.iccAmountOther = parseTagValue(Type.AMOUNT_OTHER_NUMERIC);
    String intBinAmt = data.iccAmountAuthorized;

    data.iccTransactionCurrencyCode = parseTagValue(Type.TRANSACTION_CURRENCY_CODE);
    data.iccTransactionCurrencyExponent = parseTagValue(Type.TRANSACTION_CURRENCY_EXPONENT);
    data.iccApplicationUsageControl = parseTagValue(Type.APPLICATION_USAGE_CONTROL);
    data.iccIssuerActionCodeDefault = parseTagValue(Type.ISSUER_ACTION_CODE_DEFAULT);
    data.iccIssuerActionCodeDenial = parseTagValue(Type.ISSUER_ACTION_CODE_DENIAL);
    data.iccIssuerActionCodeOnline = parseTagValue(Type.ISSUER_ACTION_CODE_ONLINE);
    data.iccApplicationLabel = parseTagValue(Type.APPLICATION_LABEL);
    data.iccApplicationCryptogram = parseTagValue(Type.APPLICATION_CRYPTOGRAM);
    data.iccApplicationTransactionCounter = parseTagValue(Type.APPLICATION_TRANSACTION_COUNTER_ATC);
    data.iccApplicationVersionNumber = parseTagValue(Type.APPLICATION_VERSION_NUMBER);
    data.iccCryptogramInformationData = parseTagValue(Type.CRYPTOGRAM_INFORMATION_DATA);
    data.iccCvmResults = parseTagValue(Type.CARDHOLDER_VERIFICATION_METHOD_CVM_RESULTS);
    data.iccInterfaceDeviceSerialNumber = parseTagValue(Type.INTERFACE_DEVICE_IFD_SERIAL_NUMBER);
    data.terminalID = parseTagValue(Type.TERMINAL_IDENTIFICATION);
    data.issuerCountryCode = parseTagValue(Type.ISSUER_COUNTRY_CODE);
    data.iccIssuerApplicationData = parseTagValue(Type.ISSUER_APPLICATION_DATA);
    data.iccPosEntryModeCode = parseTagValue(Type.POINTOFSERVICE_POS_ENTRY_MODE);
    data.iccTerminalCapabilities = parseTagValue(Type.TERMINAL_CAPABILITIES);
    data.iccTerminalCountryCode = parseTagValue(Type.TERMINAL_COUNTRY_CODE);
    data.iccTerminalType = parseTagValue(Type.TERMINAL_TYPE);
    data.iccTvr = parseTagValue(Type.TERMINAL_VERIFICATION_RESULTS);
    data.iccTransactionDate = parseTagValue(Type.TRANSACTION_DATE);
    data.iccTsi = parseTagValue(Type.TRANSACTION_STATUS_INFORMATION);
    data.iccTransactionType = parseTagValue(Type.TRANSACTION_TYPE);
    data.iccUnpredictableNumber = parseTagValue(Type.UNPREDICTABLE_NUMBER);
    data.iccTransactionTime = parseTagValue(Type.TRANSACTION_TIME);
    data.iccAdditionalTerminalCapabilities = parseTagValue(Type.ADDITIONAL_TERMINAL_CAPABILITIES);

    data.iccTransactionCategoryCode = parseTagValue(Type.TRANSACTION_CATEGORY_CODE);
    data.iccIssuerApplicationPreferredName = parseTagValue(Type.APPLICATION_PREFERRED_NAME);
    data.iccCardholderName = parseTagValue(Type.CARDHOLDER_NAME);
    data.iccIssuerCodeTableIndex = parseTagValue(Type.ISSUER_CODE_TABLE_INDEX);
    data.iccIssuerScripts = parseTagValue(Type.ISSUER_SCRIPTS);
    data.iccIssuerScriptResults = parseTagValue(Type.ISSUER_SCRIPT_RESULTS);

    data.schemePunATC = parseTagValue(Type.PUNATC_T2);
    data.schemeThirdPartyData = parseTagValue(Type.THIRD_PARTY_DATA);
    data.schemeMerchantCustomData = parseTagValue(Type.MERCHANT_CUSTOM_DATA);
    // This is a fixed one-byte value rendered as hex, not read from any tag.
    data.schemeTerminalEntryCapability = Type.bytesToHexString(new byte[]{(byte) 0x05});
    // Passing true lets the value come from the custom list when no EMV tag has this type.
    data.forcedAcceptanceIndicator = parseTagValue(Type.FORCED_ACCEPTANCE_INDICATOR, true);
    if (includeDebugFields) {
      data.debugAuthorisationResponseCode = parseTagValue(Type.AUTHORISATION_RESPONSE_CODE);
      data.debugAmountAuthorizedBinary = parseTagValue(Type.AMOUNT_AUTHORISED_BINARY);
      data.debugAmountOtherBinary = parseTagValue(Type.AMOUNT_OTHER_BINARY);
      data.debugApplicationPan = parseTagValue(Type.APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN);
      data.debugTrack2EquivalentData = parseTagValue(Type.TRACK_2_EQUIVALENT_DATA);
      data.debugTransactionStatusInformation = parseTagValue(Type.TRANSACTION_STATUS_INFORMATION);
      data.debugPlainTrack1 = parseTagValue(Type.PLAIN_TRACK_1, true);
      data.debugPlainTrack2 = parseTagValue(Type.PLAIN_TRACK_2, true);
      data.debugForcedAcceptanceIndicator = parseTagValue(Type.FORCED_ACCEPTANCE_INDICATOR, true);
      data.debugMerchantIdentifier = parseTagValue(Type.MERCHANT_IDENTIFIER);
      data.debugMerchantName = parseTagValue(Type.MERCHANT_NAME_AND_LOCATION);
    }
    // Set SRED from the first available source: track 2, track 1, then manual entry
    if (parseTagValue(Type.SRED_DATA_TRACK2, true) != null) {
      data.sred = parseTagValue(Type.SRED_DATA_TRACK2, true);
      data.ksn = parseTagValue(Type.SRED_DATA_KSN_2, true);
    } else if (parseTagValue(Type.SRED_DATA_TRACK1, true) != null) {
      data.sred = parseTagValue(Type.SRED_DATA_TRACK1, true);
      data.ksn = parseTagValue(Type.SRED_DATA_KSN_1, true);
    } else if (parseTagValue(Type.SRED_MANUAL_DATA, true) != null) {
      data.sred = parseTagValue(Type.SRED_MANUAL_DATA, true);
      data.ksn = parseTagValue(Type.SRED_MANUAL_KSN, true);
    }
    // The PIN block and its KSN are read on their own, whichever SRED source was chosen.
    data.pinBlock = parseTagValue(Type.SRED_PIN_BLOCK, true);
    data.pinBlockKsn = parseTagValue(Type.SRED_PIN_BLOCK_KSN, true);
    if (includeIccContainer) {
      // The filter is passed on only if it says it applies to this container; otherwise the
      // container is built unfiltered.
      data.iccContainer = toIccContainerString(fullFilter != null && fullFilter.isAppliedsToEmvContainer() ? fullFilter : null);
    }
    if (includeMsrContainer) {
      data.msrContainer = toMsrContainerString(fullFilter != null && fullFilter.isAppliesToMsrContainer() ? fullFilter : null);
    }
    // For card AIDs with this prefix, the contactless CVM tag overrides the cvmResult set earlier,
    // but only when it yields a non-null result.
    if (data.iccApplicationIdentifierCard != null && data.iccApplicationIdentifierCard.startsWith("A000000003")) {
      TransactionData.CvmResult result = applyCVMOutParam(data);
      if (result != null) {
        data.cvmResult = result;
      }
    }
    Tag availableOfflineSpendingAmount = findEmvTag(Type.AVAILABLE_OFFLINE_SPENDING_AMOUNT);
    if (availableOfflineSpendingAmount != null) {
      Double availableOfflineSpendingAmountDouble = null;
      try {
        // The hex text of the value is parsed as a decimal number and divided by 100; e.g. bytes
        // 00 00 00 01 23 45 give "000000012345", then 12345.0, then 123.45. If the text doesn't
        // parse, the field is left unset.
        availableOfflineSpendingAmountDouble = Double.parseDouble(availableOfflineSpendingAmount.getDataHex());
        availableOfflineSpendingAmountDouble = availableOfflineSpendingAmountDouble / 100;
      } catch (NumberFormatException nfe) {
        // leave the amount unset when the value cannot be parsed
      }
      if (availableOfflineSpendingAmountDouble != null) {
        data.availableOfflineSpendingAmount = availableOfflineSpendingAmountDouble;
      }
    }
    return data;
  }

  /**
   * The data argument is used only for the 0xFF case. Any byte not listed returns null, as does a
   * missing tag; an empty value throws ArrayIndexOutOfBoundsException.
   */
  private TransactionData.CvmResult applyCVMOutParam(TransactionData data) {
    Tag tagAccepted = findCustomTag(Type.CONTACTLESS_CVM);
    if (tagAccepted != null) {
      byte outCvmParam = tagAccepted.getData()[0];
      switch (outCvmParam) {
        case (byte) 0x01:
          return TransactionData.CvmResult.ONLINE_PIN;
        case (byte) 0x03:
          return TransactionData.CvmResult.SIGNATURE;
        case (byte) 0x04: {
          return TransactionData.CvmResult.NO_CVM_REQUIRED;
        }
        case (byte) 0x02:
          return TransactionData.CvmResult.DEVICE;
        case (byte) 0xFF:
          return handleNotApplicable(data);
      }
    }
    return null;
  }

  /**
   * Returns null, not a fallback, when neither AID matches, so callers keep or leave unset their
   * current result.
   */
  private TransactionData.CvmResult handleNotApplicable(TransactionData data) {
    if (isDiscover(data.iccApplicationIdentifierTerminal) || isDiscover(data.iccApplicationIdentifierCard)) {
      return TransactionData.CvmResult.NO_CVM_REQUIRED;
    }
    return null;
  }

  /**
   * A null AID string yields false, since each compared ApplicationIdentifier constant is
   * non-null.
   */
  private boolean isDiscover(String aidHex) {
    ApplicationIdentifier aid;
    if (aidHex == null) {
      aid = null;
    } else {
      aid = ApplicationIdentifier.valueOf(Type.hexStringToByteArray(aidHex));
    }
    return aid == ApplicationIdentifier.DISCOVER
        || aid == ApplicationIdentifier.DINERS_CLUB_DISCOVER
        || aid == ApplicationIdentifier.DISCOVER_COMMON_DEBIT_AID;
  }

  private String parseTagValue(Type type) {
    return parseTagValue(type, false);
  }

  /**
   * The EMV list is always tried first; the custom list is consulted only when customMap is true
   * and the EMV lookup found nothing. The result is the hex data string, or null.
   */
  private String parseTagValue(Type type, boolean customMap) {
    String value = null;
    Tag tag = findEmvTag(type);
    if (tag != null) {
      value = tag.getDataHex();
    } else if (customMap) {
      tag = findCustomTag(type);
      if (tag != null) {
        value = tag.getDataHex();
      }
    }
    return value;
  }
  //</editor-fold>

  //<editor-fold desc="Binary Marshaling">
  private static final int MODIFIED_TLV_LENGTH_LENGTH = 2;

  /**
   * Any exception from toModifiedTLV is swallowed and the tag is silently left out; only the
   * stream's own IOException propagates.
   */
  private void writeTag(Tag tag, OutputStream outputStream) throws IOException {
    byte[] tagBuffer = null;
    try {
      tagBuffer = tag.toModifiedTLV();
    } catch (Exception e) {
      // Do nothing
    }
    if (tagBuffer != null) {
      outputStream.write(tagBuffer);
    }
  }

  protected byte[] toBuffer() throws IOException {
    return toBuffer(0);
  }

  /**
   * The layout is a six-byte header (total, EMV length, contactless length), then the EMV bytes,
   * contactless bytes, custom bytes and pad zero bytes. The total counts everything after the
   * header, including the pad. The custom length isn't stored; readers derive it. For example, EMV
   * 10, contactless 8, custom 4 and pad 2 gives a 30-byte array with header 24, 10, 8. Each length
   * must fit a signed short, at most 32767.
   */
  protected byte[] toBuffer(int pad) throws IOException {
    ByteArrayOutputStream emvStream = new ByteArrayOutputStream();
    ByteArrayOutputStream customStream = new ByteArrayOutputStream();
    ByteArrayOutputStream contactlessStream = new ByteArrayOutputStream();
    for (Tag t : tagsEmv) {
      writeTag(t, emvStream);
    }
    for (Tag t : tagsCustom) {
      writeTag(t, customStream);
    }
    for (Tag t : tagsContactless) {
      writeTag(t, contactlessStream);
    }
    short emvLen = (short) emvStream.size();
    short concatelessLen = (short) contactlessStream.size();
    short customLen = (short) customStream.size();
    ByteBuffer buf = ByteBuffer.allocate(emvLen + 3 * MODIFIED_TLV_LENGTH_LENGTH + concatelessLen + customLen + pad);
    buf.putShort((short) (emvLen + concatelessLen + customLen + pad));
    buf.putShort(emvLen);
    buf.putShort(concatelessLen);
    buf.put(emvStream.toByteArray());
    buf.put(contactlessStream.toByteArray());
    buf.put(customStream.toByteArray());
    return buf.array();
  }

  public void fromBuffer(byte[] buffer) {
    fromBuffer(ByteBuffer.wrap(buffer));
  }

  /**
   * Offsets count from the start of the header, so this works only with the buffer positioned at
   * its start. With header 24, 10, 8, bytes 6 to 15 are read as EMV, 16 to 23 as contactless, and
   * 24 onward as custom. Contactless records use four-byte tags and the other regions use two-byte
   * tags. A total of zero or less reads nothing past the header.
   */
  protected void fromBuffer(ByteBuffer buf) {
    short totalLen = buf.getShort();
    short emvLen = buf.getShort();
    short contactlessLen = buf.getShort();

    if (totalLen > 0) {
      int pos = 3 * MODIFIED_TLV_LENGTH_LENGTH;
      int emvStart = 3 * MODIFIED_TLV_LENGTH_LENGTH;
      int cStart = emvStart + emvLen;
      int cEnd = cStart + contactlessLen;
      int end = 3 * MODIFIED_TLV_LENGTH_LENGTH + totalLen;
      while (pos < end) {
        boolean contactless = (pos >= cStart) && (pos < cEnd);
        ConfigRegion cr = contactless ? ConfigRegion.CONTACTLESS
            : pos < cStart ? ConfigRegion.EMV : ConfigRegion.CUSTOM;

        int tagLength = contactless ? 4 : 2;
        // There must be room for both the tag and its length field, or the buffer is rejected.
        if (buf.remaining() < tagLength + MODIFIED_TLV_LENGTH_LENGTH) {
          throw new IllegalArgumentException("Invalid modified TLV buffer.");
        }
        byte[] tagBytes = new byte[tagLength];
        buf.get(tagBytes);
        short tsLength = buf.getShort();
        // A length of 0x8000 or above reads as negative, so it is rejected along with any length
        // longer than the remaining bytes.
        if (tsLength < 0 || tsLength > buf.remaining()) {
          throw new IllegalArgumentException("Invalid modified TLV buffer.");
        }

        byte[] tagData = new byte[tsLength];
        buf.get(tagData);
        pos += tagLength + MODIFIED_TLV_LENGTH_LENGTH + tsLength;
        Tag tag = null;
        // Unknown tag bytes are still kept, as raw-tag Tags; either way the list is chosen by
        // region, not by the tag's flags.
        Type type = Type.findByTag(tagBytes);
        if (type != null) {
          tag = new Tag(type, contactless, tagData);
          addTagInternal(tag, cr);
        } else {
          addTagInternal(new Tag(tagBytes, tagData, contactless), cr);
        }
      }
    }
  }

  /**
   * Parses simple BER-TLV into a new collection. A first byte whose low five bits are all set
   * starts a multi-byte tag, and each following byte with its high bit set adds one more byte, up
   * to nine more. For example, 1F 81 05 gives a tag length of 3, and the length byte follows at
   * t+3. Only single-byte lengths from 0 to 127 are accepted. 0xFF followed by a byte with high
   * nibble F ends parsing early.
   */
  public static TagCollection fromBufferBER(byte[] buffer) {
    TagCollection result = new TagCollection();
    int t = 0;
    int l = 1;
    int v = 0;

    // outer loop across every tag in TLV
    while (t < buffer.length) {
      int tagLength = 1;
      if ((buffer[t] & 0x1F) == 0x1F) // final 5 bits are 11111
      {
        tagLength = 2; // at least 2 bytes

        // stop at 0xFF followed by 0xFx
        if ((buffer[t] & 0xFF) == 0xFF && t + 1 < buffer.length) {
          if ((buffer[t + 1] & 0xF0) == 0xF0) {
            break;
          }
        }

        // search for additional tag: leftMost/Bit7 is a 1 and loop no more than 10x
        for (int tr = t + 1; ((tr < t + 10) && (tr < buffer.length)
            && ((buffer[tr] & 0x80) == 0x80)); tr++) {
          tagLength++;
        }
      }

      // At least one byte must follow the tag to hold the length, otherwise the buffer is
      // rejected.
      if (t + tagLength >= buffer.length) {
        throw new IllegalArgumentException("Invalid BER TLV buffer.");
      }
      byte[] tlvTag = new byte[tagLength];
      System.arraycopy(buffer, t, tlvTag, 0, tagLength);
      l = t + tagLength;
      v = l + 1;
      byte lengthCount = buffer[l]; // check the length of value bytes
      // A length byte of 0x80 or above is negative as a Java byte, so multi-byte length forms are
      // rejected here.
      if (lengthCount < 0 || v + lengthCount > buffer.length) {
        throw new IllegalArgumentException("Invalid BER TLV buffer.");
      }
      byte[] tlvValue = new byte[lengthCount];
      System.arraycopy(buffer, v, tlvValue, 0, lengthCount);
      t = v + lengthCount; // next tlv would start into the tag
      Type type = Type.findByTag(tlvTag);
      // Unlike fromBuffer, tags of unknown type are dropped; known ones go through addTag and are
      // routed by their flags.
      if (type != null) {
        Tag tag = new Tag(type, tlvValue);
        result.addTag(tag);
      }
    }
    return result;
  }

  /**
   * Each record is sizeTag tag bytes, a two-byte length, then the value; a null buffer gives an
   * empty collection. Trailing bytes too short to hold a tag and length end the loop quietly,
   * while a value running past the end throws. With sizeTag 2, a record with value length N takes
   * 4 + N bytes.
   */
  public static TagCollection fromBufferModifiedTLV(byte[] buffer, int sizeTag) {
    TagCollection tagCollection = new TagCollection();
    if (buffer == null) {
      return tagCollection;
    }
    int t = 0;
    int l = sizeTag;
    int v = l + MODIFIED_TLV_LENGTH_LENGTH;

    // outer loop across every tag in TLV
    while (t < buffer.length) {
      if (v > buffer.length) {
        break;
      }
      byte[] tlvTag = new byte[sizeTag];
      System.arraycopy(buffer, t, tlvTag, 0, sizeTag);
      int lengthCount = ByteUtils.byteArrayToInt(buffer, l, MODIFIED_TLV_LENGTH_LENGTH);
      byte[] tlvValue = new byte[lengthCount];
      t = v + lengthCount; // next tlv would start into the tag
      // The overrun is checked before the copy, so a bad length throws IllegalArgumentException
      // rather than an index error.
      if (buffer.length < t) {
        throw new IllegalArgumentException("Invalid modified TLV buffer.");
      }
      System.arraycopy(buffer, v, tlvValue, 0, lengthCount);
      Type type = Type.findByTag(tlvTag);
      if (type != null) {
        Tag tag = new Tag(type, tlvValue);
        tagCollection.addTag(tag);
      }
      // The length and value offsets are recomputed from the new record start t.
      l = t + sizeTag;
      v = l + MODIFIED_TLV_LENGTH_LENGTH;
    }
    return tagCollection;
  }
  //</editor-fold>

  public boolean isEmpty() {
    // True only when all three lists are empty.
    return tagsEmv.isEmpty() && tagsCustom.isEmpty() && tagsContactless.isEmpty();
  }

  //<editor-fold desc="ToString">
  @Override
  public String toString() {
    // Only non-empty lists get a section, each tag on its own indented line, and the text always
    // ends with a closing brace.
    final StringBuilder sb = new StringBuilder();
    if ((tagsEmv != null) && (tagsEmv.size() > 0)) {
      sb.append("\tEMV:\n");
      for (Tag t : tagsEmv) {
        sb.append("\t\t").append(t).append("\n");
      }
    }
    if ((tagsCustom != null) && (tagsCustom.size() > 0)) {
      sb.append("\tCustom:\n");
      for (Tag t : tagsCustom) {
        sb.append("\t\t").append(t).append("\n");
      }
    }
    if ((tagsContactless != null) && (tagsContactless.size() > 0)) {
      sb.append("\tContactless:\n");
      for (Tag t : tagsContactless) {
        sb.append("\t\t").append(t).append("\n");
      }
    }
    sb.append("}");
    return sb.toString();
  }
  //</editor-fold>

  public interface TagContainerFilter {
    /**
     * Returning true excludes the tag; globalConfig is the collection being serialized, so the
     * decision can depend on its other tags.
     */
    boolean filterTag(Tag tag, TagCollection globalConfig);

    /**
     * toTransactionData passes the filter to the ICC container only when this returns true, and
     * the next method plays the same role for the MSR container.
     */
    boolean isAppliedsToEmvContainer();

    boolean isAppliesToMsrContainer();
  }

  /**
   * fromBuffer picks the region from a record's byte offset and hands it to addTagInternal, which
   * appends to the matching list.
   */
  public enum ConfigRegion {
    EMV,
    CONTACTLESS,
    CUSTOM
  }
}
