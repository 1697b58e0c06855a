/*
 * Turns a Nexo-tagged terminal parameter set, given as BER-TLV, into the byte packets a terminal
 * is configured with: a tag database, contact and contactless AID configurations, a protocol
 * configuration and a CA public key list. The constructor parses the input once into nexoTags, and
 * every getter reads that shared collection, mostly by picking a top-level template, parsing its
 * data and copying chosen children under terminal Type tags. updateConfig and deleteConfig change
 * nexoTags in place, so later getter calls see their edits. fromTagDatabase parses a tag database
 * packet back into a new provider.
 */
package com.calvotro.core.api.terminal;

import com.calvotro.core.api.terminal.fd40.TerminalParams;
import com.calvotro.core.external.tlv.clover.ByteUtils;
import com.calvotro.core.external.tlv.emv.GenericTag;
import com.calvotro.core.external.tlv.emv.GenericTagCollection;
import com.calvotro.core.external.tlv.emv.NexoTags;
import com.calvotro.core.external.tlv.emv.Tag;
import com.calvotro.core.external.tlv.emv.Type;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements TerminalConfigurationProvider entirely from the one parsed collection; params only
 * adds custom tags to the contact configuration.
 */
public class NexoTerminalConfigurationProvider implements TerminalConfigurationProvider {

  /**
   * Single-byte value put in AIDS_PARTIAL when an AID allows partial matching; every contactless
   * AID gets it.
   */
  private static final byte PARTIAL_MATCH_ALLOWED = 0x01;
  private static final byte PARTIAL_MATCH_NOT_ALLOWED = 0x00;

  /**
   * Top-level Nexo templates; E6 application profiles may occur several times, while the other
   * templates are read by their first occurrence.
   */
  private GenericTagCollection nexoTags;
  /**
   * Null when built with the single-argument constructor, in which case no custom tags are added
   * to the contact configuration.
   */
  private TerminalParams params;

  /**
   * Parses the whole input as BER-TLV and leaves params null.
   */
  @Deprecated
  public NexoTerminalConfigurationProvider(byte[] nexoTlv) {
    this.nexoTags = GenericTagCollection.fromBerTlv(nexoTlv);
  }

  /**
   * Parses through the other constructor first, then keeps params for getTerminalAndContactConfig.
   */
  public NexoTerminalConfigurationProvider(byte[] nexoTlv, TerminalParams params) {
    this(nexoTlv);
    this.params = params;
  }
  
  /**
   * Copies each top-level template that is present, in a fixed order, retagged with its
   * Type.NEXO_* tag; missing templates are skipped, and all E6 application profiles are inserted
   * right after E5. The collection is then encoded as modified TLV and wrapped in one
   * TERMINAL_TAG_DB tag, which fromTagDatabase unwraps again.
   */
  @Override
  public byte[] getTagDatabase() {

    GenericTagCollection values = new GenericTagCollection();

    addTag(nexoTags, NexoTags.NEXO_E0_PERMANENT_TERM_DATA, values, Type.NEXO_E0);
    addTag(nexoTags, NexoTags.NEXO_E1_TERM_DATA, values, Type.NEXO_E1);
    addTag(nexoTags, NexoTags.NEXO_E2_APP_PROFILE_SELECTION, values, Type.NEXO_E2);
    addTag(nexoTags, NexoTags.NEXO_E3_CAPK_TABLE, values, Type.NEXO_E3);
    addTag(nexoTags, NexoTags.NEXO_E4_SERVICE_SETTING, values, Type.NEXO_E4);
    addTag(nexoTags, NexoTags.NEXO_E5_TERMINAL_AID_LIST, values, Type.NEXO_E5);
    addApplicationProfiles(values);
    addTag(nexoTags, NexoTags.NEXO_E7_TERMINAL_BID_LIST, values, Type.NEXO_E7);
    addTag(nexoTags, NexoTags.NEXO_E8_NON_CHIP_APPLICATION_PROFILE, values, Type.NEXO_E8);
    addTag(nexoTags, NexoTags.NEXO_E9_EXCEPTION_FILE, values, Type.NEXO_E9);
    addTag(nexoTags, NexoTags.NEXO_EA_LIMIT_SET_LIST, values, Type.NEXO_EA);
    addTag(nexoTags, NexoTags.NEXO_EB_DEFAULT_KERNEL_PER_AID, values, Type.NEXO_EB);
    addTag(nexoTags, NexoTags.NEXO_EC_COMBINATIONS_LIST_PARAMS, values, Type.NEXO_EC);
    addTag(nexoTags, NexoTags.NEXO_ED_ACQR_PARAMETER_TABLE, values, Type.NEXO_ED);
    addTag(nexoTags, NexoTags.NEXO_EE_AID_PREF_TABLE, values, Type.NEXO_EE);
    addTag(nexoTags, NexoTags.NEXO_EF_ADD_DATA_ELEMENTS, values, Type.NEXO_EF);
    addTag(nexoTags, NexoTags.NEXO_F0_PROCESS_TABLE, values, Type.NEXO_F0);
    addTag(nexoTags, NexoTags.NEXO_F1_ONLY_LIST_OF_AID, values, Type.NEXO_F1);
    
    Tag tag = new Tag(Type.TERMINAL_TAG_DB, values.toModifiedTLV());
    byte[] encoding = tag.toModifiedTLV();
    return encoding;
  }
  
  /**
   * Looks up a version list inside the E1 terminal data template; returns null when E1 or the list
   * is absent, which getAppVersion treats as no versions.
   */
  GenericTag getAppVersions(NexoTags tag) {
    GenericTag versions = null;
    GenericTagCollection coll = getTemplate(NexoTags.NEXO_E1_TERM_DATA);
    if (coll != null) {
      versions = coll.getFirstTag(tag.getTagBytes());
    }
    return versions;
  }
  
  /**
   * Parses the data of the first top-level tag matching the given one on every call; null when the
   * template is absent.
   */
  GenericTagCollection getTemplate(NexoTags tag) {
    GenericTagCollection coll = null;
    GenericTag templateTag = nexoTags.getFirstTag(tag.getTagBytes());
    if (templateTag != null) {
      coll = GenericTagCollection.fromBerTlv(templateTag.getData());
    }
    return coll;
  }
  
  /**
   * Builds the contact configuration from the E5 AID list: each BF01 entry yields an AID, an
   * application config holding its version from the DF40 list, and a partial-match flag. These
   * per-AID tags are followed by params' custom tags and then packed with the EMV terminal tags
   * taken from E1.
   */
  @Override
  public byte[] getTerminalAndContactConfig() {

    List<Tag> aidEntries = new LinkedList<Tag>();
    List<Tag> partialMatchFlag = new LinkedList<Tag>();
    List<Tag> appConfigs = new LinkedList<Tag>();

    // Counts only entries whose BF01 data parsed; it is sent as a single byte, so 256 AIDs would
    // wrap to 0.
    int nbrAIDS = 0;
    
    GenericTagCollection aidCollection = getTemplate(NexoTags.NEXO_E5_TERMINAL_AID_LIST);
    if (aidCollection != null) {
      GenericTag appVersions = getAppVersions(NexoTags.NEXO_DF40_TERM_APP_VERSION_LIST_CONTACT);
      List<GenericTag> trmAids = aidCollection.getTags(NexoTags.NEXO_BF01_TEMPLATE.getTagBytes());
      for (GenericTag trmAid : trmAids) {
        GenericTagCollection trmAidColl = GenericTagCollection.fromBerTlv(trmAid.getData());
        if (trmAidColl != null) {
          nbrAIDS++;
          // Every parsed BF01 entry needs a DF01 AID; the AID bytes are also the lookup key for
          // the application version.
          byte[] data = trmAidColl.getFirstTag(NexoTags.NEXO_DF01_TEMPLATE_1.getTagBytes()).getData();
          aidEntries.add(new Tag(Type.AIDS_LIST, data));
          GenericTag tag = trmAidColl.getFirstTag(NexoTags.NEXO_DF02_TEMPLATE_1.getTagBytes());
          if (tag != null && tag.getData() != null && tag.getData().length > 0) {
            // The Nexo DF02 byte is inverted for the terminal: a first byte of 0 gives flag 1, and
            // any other value gives 0. For example, 0x00 gives 0x01 and 0x01 gives 0x00. A missing
            // or empty DF02 allows partial matching, so each AID keeps its own flag by position.
            int i = tag.getData()[0] == 0?1:0;
            partialMatchFlag.add(new Tag(Type.AIDS_PARTIAL.getValue(), new byte[] {(byte) i}, false));
          } else {
            partialMatchFlag.add(new Tag(Type.AIDS_PARTIAL.getValue(), new byte[] {PARTIAL_MATCH_ALLOWED}, false));
          }
          GenericTagCollection appConfigToBe = new GenericTagCollection();
          // The version is only added when the AID's first five bytes appear in the DF40 list;
          // otherwise appConfigToBe stays empty.
          byte[] appVersion = getAppVersion(data, appVersions);
          if (appVersion != null) {
            appConfigToBe.addTag(new GenericTag(Type.APPLICATION_VERSION_NUMBER.getValue(), appVersion));          
          }
          appConfigs.add(new Tag(Type.AIDS_CONFIG, appConfigToBe.toModifiedTLV()));
        }
      }
    }
    
    LinkedList<Tag> terminalConfig = new LinkedList<Tag>();
    // With no AIDs the count tag is left out, but the packet is still built from the EMV and
    // custom tags.
    if (nbrAIDS > 0) {
      terminalConfig.add(new Tag(Type.AIDS_LENGTH, new byte[] {(byte) nbrAIDS}));
    }
    // Tags are grouped by kind rather than by AID, so each list holds one entry per AID in the same
    // order.
    terminalConfig.addAll(aidEntries);
    terminalConfig.addAll(appConfigs);
    terminalConfig.addAll(partialMatchFlag);

    // Custom tags go after all per-AID lists.
    if (params != null) {
      params.addCustomConfigTags(terminalConfig);
    }
    
    List<Tag> emvTags = new LinkedList<Tag>();
    GenericTagCollection emv = getTemplate(NexoTags.NEXO_E1_TERM_DATA);
    // A missing E1 makes emv null, which the addTag helpers accept by adding nothing.
    getEMVTags(emv, emvTags);

    // The third list stays empty for contact; getContactlessConfig uses it for its AID tags.
    byte[] config = TerminalParams.toEmvPacket(emvTags, terminalConfig, Collections.<Tag>emptyList());    
    return config;
  }
  
  /**
   * Same per-AID walk as the contact form but over the EC combinations list and the DF49 version
   * list; every AID allows partial matching and DF02 is not read. Tags are built with the
   * Type-based Tag constructor and a true flag, and the application config is encoded with
   * toModifiedTLV(4).
   */
  @Override
  public byte[] getContactlessConfig() {
    List<Tag> aidEntries = new LinkedList<Tag>();
    List<Tag> partialMatchFlag = new LinkedList<Tag>();
    List<Tag> appConfigs = new LinkedList<Tag>();

    int nbrAIDS = 0;
    GenericTagCollection aidCollection = getTemplate(NexoTags.NEXO_EC_COMBINATIONS_LIST_PARAMS);
    if (aidCollection != null) {
      GenericTag appVersions = getAppVersions(NexoTags.NEXO_DF49_TERM_APP_VERSION_LIST_CONTACTLESS);
      List<GenericTag> trmAids = aidCollection.getTags(NexoTags.NEXO_BF01_TEMPLATE.getTagBytes());
      for (GenericTag trmAid : trmAids) {
        GenericTagCollection trmAidColl = GenericTagCollection.fromBerTlv(trmAid.getData());
        if (trmAidColl != null) {
          nbrAIDS++;
          byte[] data = trmAidColl.getFirstTag(NexoTags.NEXO_DF01_TEMPLATE_1.getTagBytes()).getData();
          aidEntries.add(new Tag(Type.AIDS_LIST, true, data));
          partialMatchFlag.add(new Tag(Type.AIDS_PARTIAL, true, new byte[] {PARTIAL_MATCH_ALLOWED}));
          GenericTagCollection appConfigToBe = new GenericTagCollection();
          byte[] appVersion = getAppVersion(data, appVersions);
          if (appVersion != null) {
            appConfigToBe.addTag(new GenericTag(Type.APPLICATION_VERSION_NUMBER.getValue(), appVersion));          
          }
          appConfigs.add(new Tag(Type.AIDS_CONFIG, true, appConfigToBe.toModifiedTLV(4)));
        }
      }
    }
    
    // No contactless AIDs gives an empty array instead of a packet, unlike the contact form.
    if (nbrAIDS == 0) {
      return new byte[0];
    }
    
    List<Tag> terminalConfig = new LinkedList<Tag>();
    
    // The CONFIG_TYPE tag is the only entry of the middle list; the count and per-AID tags go into
    // the third list.
    terminalConfig.add(new Tag(Type.CONFIG_TYPE, Type.ConfigType.CONTACTLESS.getValue()));

    List<Tag> aidLengthConfig = new LinkedList<Tag>(); 
    if (nbrAIDS > 0) {
      aidLengthConfig.add(new Tag(Type.AIDS_LENGTH, true, new byte[] {(byte) nbrAIDS}));
    }
    aidLengthConfig.addAll(aidEntries);
    aidLengthConfig.addAll(appConfigs);
    aidLengthConfig.addAll(partialMatchFlag);
    
    List<Tag> emvTags = new LinkedList<Tag>();
    GenericTagCollection emv = getTemplate(NexoTags.NEXO_E1_TERM_DATA);
    getEMVTags(emv, emvTags);

    byte[] config = TerminalParams.toEmvPacket(emvTags, terminalConfig, aidLengthConfig);
    return config;
  }

  /**
   * Gathers a subset of the templates listed in getTagDatabase, without E0, E3, E4, E5, ED and EF,
   * as Tag objects, with each E6 profile retagged to Type.NEXO_E6. Only the middle list of the
   * packet is filled.
   */
  @Override
  public byte[] getProtocolConfig() {
    List<Tag> protocolConfig = new LinkedList<Tag>();
    addTag(nexoTags, NexoTags.NEXO_E1_TERM_DATA, protocolConfig, Type.NEXO_E1);
    addTag(nexoTags, NexoTags.NEXO_E2_APP_PROFILE_SELECTION, protocolConfig, Type.NEXO_E2);
    addApplicationProfiles(protocolConfig);
    addTag(nexoTags, NexoTags.NEXO_E7_TERMINAL_BID_LIST, protocolConfig, Type.NEXO_E7);
    addTag(nexoTags, NexoTags.NEXO_E8_NON_CHIP_APPLICATION_PROFILE, protocolConfig, Type.NEXO_E8);
    addTag(nexoTags, NexoTags.NEXO_E9_EXCEPTION_FILE, protocolConfig, Type.NEXO_E9);
    addTag(nexoTags, NexoTags.NEXO_EA_LIMIT_SET_LIST, protocolConfig, Type.NEXO_EA);
    addTag(nexoTags, NexoTags.NEXO_EB_DEFAULT_KERNEL_PER_AID, protocolConfig, Type.NEXO_EB);
    addTag(nexoTags, NexoTags.NEXO_EC_COMBINATIONS_LIST_PARAMS, protocolConfig, Type.NEXO_EC);
    addTag(nexoTags, NexoTags.NEXO_EE_AID_PREF_TABLE, protocolConfig, Type.NEXO_EE);
    addTag(nexoTags, NexoTags.NEXO_F0_PROCESS_TABLE, protocolConfig, Type.NEXO_F0);
    addTag(nexoTags, NexoTags.NEXO_F1_ONLY_LIST_OF_AID, protocolConfig, Type.NEXO_F1);

    byte[] config = TerminalParams.toEmvPacket(Collections.<Tag>emptyList(), protocolConfig, Collections.<Tag>emptyList());
    return config;
  }
  
  /**
   * Copies five terminal tags from E1 under their own tag and renames the Nexo currency code and
   * exponent to the transaction currency tags; absent tags, or a null collection, add nothing.
   */
  private void getEMVTags(GenericTagCollection in, List<Tag> tagList) {
    addTag(in, Type.ADDITIONAL_TERMINAL_CAPABILITIES, tagList);
    addTag(in, Type.TERMINAL_CAPABILITIES, tagList);
    addTag(in, Type.TERMINAL_COUNTRY_CODE, tagList);
    addTag(in, Type.TERMINAL_IDENTIFICATION, tagList);
    addTag(in, Type.TERMINAL_TYPE, tagList);
    addTag(in, NexoTags.NEXO_DF35_TERMINAL_CURRENCY_CODE, tagList, Type.TRANSACTION_CURRENCY_CODE);
    addTag(in, NexoTags.NEXO_DF36_TERMINAL_CURRENCY_EXPONENT, tagList, Type.TRANSACTION_CURRENCY_EXPONENT);
  }

  /**
   * Turns each child of the E3 table, other than the DF76 parameter set version, into one
   * CA_KEY_CONTAINER holding the key's RID, index, algorithms, modulus, exponent, hash and a
   * disabled flag of 0. The containers are followed by a CA_KEY_COUNT tag and encoded as modified
   * TLV; with no E3 the result holds the count alone.
   */
  @Override
  public byte[] getCapkConfig() {
    GenericTag capkTag = nexoTags.getFirstTag(NexoTags.NEXO_E3_CAPK_TABLE.getTagBytes());
    GenericTagCollection capks = new GenericTagCollection();
    if (capkTag != null) {
      
      GenericTagCollection capkColl = GenericTagCollection.fromBerTlv(capkTag.getData());
      for (GenericTag tag : capkColl.getTags()) {
        if (NexoTags.NEXO_DF76_PARAMETER_SET_VERSION.matchesTag(tag.getTag())) {
          continue;
        }
        
        GenericTagCollection individualApp = GenericTagCollection.fromBerTlv(tag.getData());
        
        GenericTagCollection appCapkData = new GenericTagCollection();
        // Chained with &&, so after the first missing field the later mapTag calls are skipped and
        // the whole key is dropped, leaving any partly filled appCapkData unused.
        boolean isMapped;
        GenericTag caRid = individualApp.getFirstTag(NexoTags.NEXO_DF01_TEMPLATE_1.getTagBytes());
        isMapped = mapTag(caRid, Type.CA_KEY_RID.getValue(), appCapkData);
        GenericTag caKeyIndex = individualApp.getFirstTag(Type.CERTIFICATION_AUTHORITY_PUBLIC_KEY_INDEX_2.getValue());
        isMapped = isMapped && mapTag(caKeyIndex, Type.CA_KEY_INDEX.getValue(), appCapkData);
        GenericTag caHashAlgorithmIndex = individualApp.getFirstTag(NexoTags.NEXO_DF02_TEMPLATE_1.getTagBytes());
        isMapped = isMapped && mapTag(caHashAlgorithmIndex, Type.CA_KEY_HASH_ALG.getValue(), appCapkData);
        GenericTag caSignAlgorithmIndex = individualApp.getFirstTag(NexoTags.NEXO_DF03_TEMPLATE_1.getTagBytes());
        isMapped = isMapped && mapTag(caSignAlgorithmIndex, Type.CA_KEY_SIGN_ALG.getValue(), appCapkData);
        GenericTag caModerus = individualApp.getFirstTag(NexoTags.NEXO_DF04_TEMPLATE_1.getTagBytes());
        isMapped = isMapped && mapTag(caModerus, Type.CA_KEY_MODULUS.getValue(), appCapkData);
        GenericTag caExponent = individualApp.getFirstTag(NexoTags.NEXO_DF05_TEMPLATE_1.getTagBytes());
        isMapped = isMapped && mapTag(caExponent, Type.CA_KEY_EXPONENT.getValue(), appCapkData);
        
        GenericTag caHash = individualApp.getFirstTag(NexoTags.NEXO_DF06_TEMPLATE_1.getTagBytes());
        // A missing DF06 hash is computed as SHA-1 over RID, key index, modulus and exponent
        // concatenated in that order; a 5-byte RID, 1-byte index, 128-byte modulus and 3-byte
        // exponent give a 137-byte buffer. If SHA-1 is unavailable, caHash stays null and the key
        // is dropped at the next mapTag.
        if (isMapped && caHash == null) {
          try {
            ByteBuffer bb = ByteBuffer.allocate(caRid.getData().length + caKeyIndex.getData().length + caModerus.getData().length + caExponent.getData().length);
            bb.put(caRid.getData()).put(caKeyIndex.getData()).put(caModerus.getData()).put(caExponent.getData());        
            byte[] bytes = ByteUtils.calculateSHA1(bb.array());
            caHash = new GenericTag(NexoTags.NEXO_DF06_TEMPLATE_1.getTagBytes(), bytes);
          } catch (NoSuchAlgorithmException e) {}
        }
        isMapped = isMapped && mapTag(caHash, Type.CA_KEY_HASH.getValue(), appCapkData);
        if (isMapped) {
          // The disabled flag is always 0, so no key is exported as disabled.
          appCapkData.addTag(new GenericTag(Type.CA_KEY_DISABLED.getValue(), new byte[] {0}));
          byte[] appCapkContainer = appCapkData.toModifiedTLV();
          if (appCapkContainer != null) {
            capks.addTag(new GenericTag(Type.CA_KEY_CONTAINER.getValue(), appCapkContainer));
          }
        }
      }
    }
   
    // The count is taken before the count tag itself is added; three containers give the two bytes
    // 0x00 0x03 in big-endian order.
    short total = (short) capks.getTags().size();
    capks.addTag(new GenericTag(Type.CA_KEY_COUNT.getValue(), ByteUtils.shortToByteArray2(total, ByteUtils.Endian.BIG)));
    return capks.toModifiedTLV();
  }
  
  /**
   * Copies the source tag's data under newTag into the collection and reports success; a null
   * source, meaning the field was absent, returns false without adding.
   */
  private boolean mapTag(GenericTag tag, byte[] newTag, GenericTagCollection unmarshalledCapks) {
    if (tag != null && newTag != null && unmarshalledCapks != null) {
      unmarshalledCapks.addTag(new GenericTag(newTag, tag.getData()));
      return true;
    }
    return false;
  }

  /**
   * No revoked keys are produced; the result is always empty.
   */
  @Override
  public byte[] getRevokedCapkConfig() {
    return new byte[0];
  }

  /**
   * Merges top-level tags parsed from config into nexoTags by replacement only, so a tag whose
   * kind is not already stored is ignored. An E6 application profile replaces only the stored
   * profile with the same DF19 number, while any other tag replaces the first stored tag with the
   * same tag. Null or empty input changes nothing.
   */
  @Override
  public void updateConfig(byte[] config) {
    if (config != null && config.length > 0) {
      GenericTagCollection container = GenericTagCollection.fromBerTlv(config);
      List<GenericTag> tags = container.getTags();
      for (GenericTag tag : tags) {
        if (NexoTags.NEXO_E6_APPLICATON_PROFILE.matchesTag(tag.getTag())) {
          GenericTagCollection appProfileContainer = GenericTagCollection.fromBerTlv(tag.getData());
          GenericTag appProfileNumTag = appProfileContainer.getFirstTag(NexoTags.NEXO_DF19_APP_PROFILE_NBR.getTagBytes());
          // A profile without DF19, or one whose number matches no stored profile, is dropped
          // rather than added.
          if (appProfileNumTag != null) {
            GenericTag appTag = findApplicationProfile(appProfileNumTag);
            if (appTag != null) {
              nexoTags.removeTag(appTag);
              nexoTags.addTag(tag);
            }
          }
        } else {
          GenericTag firstCurrentTag = nexoTags.getFirstTag(tag.getTag());
          if (firstCurrentTag != null) {
            nexoTags.removeTag(firstCurrentTag);
            nexoTags.addTag(tag);
          }
        }
      }
    }
  }

  /**
   * Returns the first stored E6 profile whose DF19 tag equals the given one by GenericTag.equals,
   * or null; each profile's data is parsed again on every call.
   */
  public GenericTag findApplicationProfile(GenericTag appProfileNumTag) {
    List<GenericTag> appProfiles = nexoTags.getTags(NexoTags.NEXO_E6_APPLICATON_PROFILE.getTagBytes());
    for (GenericTag appProfile : appProfiles) {
      GenericTagCollection appProfileContainer = GenericTagCollection.fromBerTlv(appProfile.getData());
      GenericTag appProfileCompare = appProfileContainer.getFirstTag(NexoTags.NEXO_DF19_APP_PROFILE_NBR.getTagBytes());
      if (appProfileNumTag.equals(appProfileCompare)) {
        return appProfile;
      }
    }
    return null;
  }

  /**
   * Reads tags as a run of one-byte tag values. A non-E6 byte removes the first stored tag with
   * that value. An E6 byte followed by the two DF19 tag bytes and one profile-number byte removes
   * only that profile, e.g. E6, the DF19 bytes, then 0x02 removes the profile numbered 0x02; an E6
   * byte not followed by DF19 removes every stored profile.
   */
  @Override
  public void deleteConfig(byte[] tags) {
    if (tags != null) {
      for (int i = 0; i < tags.length; i++) {
        if (NexoTags.NEXO_E6_APPLICATON_PROFILE.matchesTag(new byte[]{tags[i]})) {
          if (i < tags.length + 3 && NexoTags.NEXO_DF19_APP_PROFILE_NBR.matchesTag(Arrays.copyOfRange(tags, i + 1, i + 3))) {
            byte[] profile = Arrays.copyOfRange(tags, i + 3, i + 4);
            GenericTag appProfileTag = new GenericTag(NexoTags.NEXO_DF19_APP_PROFILE_NBR.getTagBytes(), profile);
            GenericTag appTag = findApplicationProfile(appProfileTag);
            if (appTag != null) {
              nexoTags.removeTag(appTag);
            }
          } else {
            nexoTags.removeAllTags(new byte[]{tags[i]});
          }
        } else {
          nexoTags.removeFirstTag(new byte[]{tags[i]});
        }
      }
    }
  }

  /**
   * Scans the version list as 7-byte entries, each a 5-byte prefix followed by a 2-byte version,
   * and returns the version of the first entry whose prefix equals the AID's first five bytes. For
   * a 14-byte list, idx 0 compares bytes 0 to 4 and, if that fails, idx 7 compares bytes 7 to 11
   * and returns bytes 12 and 13. Null when either argument is null or nothing matches.
   */
  private static byte[] getAppVersion(byte[] aid, GenericTag appVersions) {
    if (aid != null && appVersions != null) {
      byte[] appVersionsData = appVersions.getData();
      byte[] aidSubSeq = Arrays.copyOfRange(aid, 0, 5);
      int sequenceLen = 7;
      for (int idx = 0; idx < appVersionsData.length; idx += sequenceLen) {
        if (Arrays.equals(aidSubSeq, Arrays.copyOfRange(appVersionsData, idx, idx + 5))) {
          // idx + 5 + sequenceLen - 5 is idx + 7, so the copy is the entry's last two bytes.
          return Arrays.copyOfRange(appVersionsData, idx + 5, idx + 5 + sequenceLen - 5);
        }
      }
    }
    return null;
  }
  

  /**
   * Copies the first occurrence of tag from in into out under destTag; any null argument or an
   * absent tag adds nothing.
   */
  private void addTag(GenericTagCollection in, NexoTags tag, GenericTagCollection out, Type destTag) {
    if (tag == null || destTag == null || in == null || out == null) {
      return;
    }
    GenericTag t = in.getFirstTag(tag.getTagBytes());
    if (t != null) {
      out.addTag(new GenericTag(destTag.getValue(), t.getData()));
    }
  }
  
  /**
   * Same copy as above, but into a list of Tag as used for packet building.
   */
  private void addTag(GenericTagCollection in, NexoTags tag, List<Tag> out, Type destTag) {
    if (tag == null || destTag == null || in == null || out == null) {
      return;
    }
    GenericTag t = in.getFirstTag(tag.getTagBytes());
    if (t != null) {
      out.add(new Tag(destTag.getValue(), t.getData(), false));
    }
  }

  /**
   * Copies a standard tag under its own value rather than renaming it.
   */
  private void addTag(GenericTagCollection in, Type tag, List<Tag> out) {
    if (tag == null || in == null || out == null) {
      return;
    }
    GenericTag t = in.getFirstTag(tag.getValue());
    if (t != null) {
      out.add(new Tag(tag.getValue(), t.getData(), false));
    }
  }

  /**
   * Adds every stored E6 profile with the tag it is stored under, while the list form rebuilds
   * them under Type.NEXO_E6.
   */
  private void addApplicationProfiles(GenericTagCollection out) {
    List<GenericTag> appProfiles = nexoTags.getTags(NexoTags.NEXO_E6_APPLICATON_PROFILE.getTagBytes());
    if (appProfiles != null) {
      out.addAll(appProfiles);
    }
  }
  
  /**
   * Rebuilds each profile as a Tag under Type.NEXO_E6 with the same data.
   */
  private void addApplicationProfiles(List<Tag> out) {
    List<GenericTag> appProfiles = nexoTags.getTags(NexoTags.NEXO_E6_APPLICATON_PROFILE.getTagBytes());
    if (appProfiles != null) {
      for (GenericTag appProfile : appProfiles) {
        out.add(new Tag(Type.NEXO_E6.getValue(), appProfile.getData(), false));
      }
    }
  }
  
  /**
   * Rebuilds the BER-TLV form the constructors parse. Types without a case below are skipped.
   */
  public static NexoTerminalConfigurationProvider fromTagDatabase(byte[] tagDatabase, TerminalParams params) {
    
    GenericTagCollection nexoTags = new GenericTagCollection();
    if (tagDatabase != null) {
      // Expects the outer TERMINAL_TAG_DB wrapper that getTagDatabase writes; both layers are
      // parsed as modified TLV with the argument 2. Without that wrapper, or with null input, the
      // provider is built from an empty collection.
      GenericTagCollection tagContainer = GenericTagCollection.fromModifiedTlv(tagDatabase, 2);
      GenericTag tagDb = tagContainer.getFirstTag(Type.TERMINAL_TAG_DB.getValue());
      if (tagDb != null) {
        GenericTagCollection collection = GenericTagCollection.fromModifiedTlv(tagDb.getData(), 2);
        List<GenericTag> tags = collection.getTags();
        for (GenericTag tag : tags) {
          // Each recognised Type.NEXO_* tag is mapped back to its Nexo tag with the data
          // unchanged; tags with no Type are skipped.
          Type tagType = Type.findByTag(tag.getTag());
          if (tagType != null) {
            switch (tagType) {
              case NEXO_E0:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_E0_PERMANENT_TERM_DATA.getTagBytes(), tag.getData()));
                break;
              case NEXO_E1:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_E1_TERM_DATA.getTagBytes(), tag.getData()));
                break;
              case NEXO_E2:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_E2_APP_PROFILE_SELECTION.getTagBytes(), tag.getData()));
                break;
              case NEXO_E3:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_E3_CAPK_TABLE.getTagBytes(), tag.getData()));
                break;
              case NEXO_E4:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_E4_SERVICE_SETTING.getTagBytes(), tag.getData()));
                break;
              case NEXO_E5:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_E5_TERMINAL_AID_LIST.getTagBytes(), tag.getData()));
                break;
              case NEXO_E6:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_E6_APPLICATON_PROFILE.getTagBytes(), tag.getData()));
                break;
              case NEXO_E7:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_E7_TERMINAL_BID_LIST.getTagBytes(), tag.getData()));
                break;
              case NEXO_E8:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_E8_NON_CHIP_APPLICATION_PROFILE.getTagBytes(), tag.getData()));
                break;
              case NEXO_E9:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_E9_EXCEPTION_FILE.getTagBytes(), tag.getData()));
                break;
              case NEXO_EA:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_EA_LIMIT_SET_LIST.getTagBytes(), tag.getData()));
                break;
              case NEXO_EB:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_EB_DEFAULT_KERNEL_PER_AID.getTagBytes(), tag.getData()));
                break;
              case NEXO_EC:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_EC_COMBINATIONS_LIST_PARAMS.getTagBytes(), tag.getData()));
                break;
              case NEXO_ED:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_ED_ACQR_PARAMETER_TABLE.getTagBytes(), tag.getData()));
                break;
              case NEXO_EE:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_EE_AID_PREF_TABLE.getTagBytes(), tag.getData()));
                break;
              case NEXO_EF:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_EF_ADD_DATA_ELEMENTS.getTagBytes(), tag.getData()));
                break;
              case NEXO_F0:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_F0_PROCESS_TABLE.getTagBytes(), tag.getData()));
                break;
              case NEXO_F1:
                nexoTags.addTag(new GenericTag(NexoTags.NEXO_F1_ONLY_LIST_OF_AID.getTagBytes(), tag.getData()));
                break;
              default : 
            }
          }
        }
      }
    }
    // The collection is encoded as BER-TLV and parsed again by the constructor, so params is kept
    // and updateConfig and deleteConfig work on the result.
    NexoTerminalConfigurationProvider provider = new NexoTerminalConfigurationProvider(nexoTags.toBerTlv(), params);
    return provider;
  }
  
  /**
   * Prints each top-level template on its own line through GenericTag.toString.
   */
  void printTags(PrintStream out) {
    for (GenericTag tag : nexoTags.getTags()) {
      out.println(tag.toString());
    }
  }
  
  /**
   * Builds the CAPK packet and parses it back, so the printout shows the containers and the count
   * tag as exported.
   */
  void printCapks(PrintStream out) {
    GenericTagCollection capks = GenericTagCollection.fromModifiedTlv(this.getCapkConfig(), 2);
    for (GenericTag tag : capks.getTags()) {
      out.println(tag);
    }
  }
  
  
  /**
   * Takes exactly one hex argument holding Nexo BER-TLV and prints nothing for any other argument
   * count; it uses the single-argument constructor, so params stays null.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 1) {
      byte[] bytes = Type.hexStringToByteArray(args[0]);
      NexoTerminalConfigurationProvider p = new NexoTerminalConfigurationProvider(bytes);
      System.out.println("Template data :");
      p.printTags(System.out);
      System.out.println("Capk data :");
      p.printCapks(System.out);
    }
  }
}
