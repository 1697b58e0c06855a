/*
 * Supplies EMV terminal configuration through TerminalConfigurationProvider, built from a
 * TerminalParams object and from lists of CA keys and revoked keys fixed at construction. The
 * terminal-and-contact blob and the contactless blob both come from TerminalParams.toEmvParams
 * with different flag sets. The two key blobs are assembled here as a count tag followed by one
 * container tag per key. Update and delete calls do nothing, and the tag database and protocol
 * config are empty arrays.
 */
package com.calvotro.core.api.terminal;

import com.calvotro.core.api.terminal.emv.CapkKey;
import com.calvotro.core.api.terminal.emv.CapkRevokedKey;
import com.calvotro.core.api.terminal.fd40.TerminalParams;
import com.calvotro.core.external.tlv.clover.ByteUtils;
import com.calvotro.core.external.tlv.emv.GenericTag;
import com.calvotro.core.external.tlv.emv.GenericTagCollection;
import com.calvotro.core.external.tlv.emv.Type;

import java.util.List;

public class CloverTerminalConfigurationProvider implements TerminalConfigurationProvider{

    private final TerminalParams terminalParams;
    private final List<CapkKey> capks;
    private final List<CapkRevokedKey> revokedKeys;

    /**
     * The lists are stored by reference, so later changes to them appear in the next getCapkConfig
     * or getRevokedCapkConfig call; a null list makes those calls throw on size().
     */
    public CloverTerminalConfigurationProvider(final TerminalParams terminalParams, final List<CapkKey> capks, final List<CapkRevokedKey> revokedKeys) {
        this.terminalParams = terminalParams;
        this.capks = capks;
        this.revokedKeys = revokedKeys;
    }

    @Override
    public void updateConfig(byte[] config) {
    }

    @Override
    public void deleteConfig(byte[] config) {
    }

    @Override
    public byte[] getTerminalAndContactConfig() {
        return terminalParams.toEmvParams(true, true, true, false);
    }

    @Override
    public byte[] getContactlessConfig() {
        return terminalParams.toEmvParams(false, false,false, true);
    }

    @Override
    public byte[] getTagDatabase() {
        return new byte[0];
    }

    @Override
    public byte[] getCapkConfig() {
        // The count goes first as a two-byte big-endian value, so three keys give 0x00 0x03. One
        // container per key follows in list order, each holding that key's keyData decoded from
        // hex.
        GenericTagCollection tagList = new GenericTagCollection();
        tagList.addTag(new GenericTag(
                Type.CA_KEY_COUNT.getValue(),
                ByteUtils.shortToByteArray2((short) capks.size(), ByteUtils.Endian.BIG)));

        for (CapkKey capkKey : capks) {
            tagList.addTag(new GenericTag(Type.CA_KEY_CONTAINER.getValue(), Type.hexStringToByteArray(capkKey.keyData)));
        }
        return tagList.toModifiedTLV();
    }

    @Override
    public byte[] getRevokedCapkConfig() {
        // Same layout as getCapkConfig, using revocation containers in place of key containers.
        GenericTagCollection tagList = new GenericTagCollection();
        tagList.addTag(new GenericTag(
                Type.CA_KEY_COUNT.getValue(),
                ByteUtils.shortToByteArray2((short) revokedKeys.size(), ByteUtils.Endian.BIG)));

        for (CapkRevokedKey key : revokedKeys) {
            tagList.addTag(new GenericTag(Type.CA_KEY_REVOCATION_CONTAINER.getValue(), Type.hexStringToByteArray(key.keyData)));
        }
        return tagList.toModifiedTLV();
    }

    @Override
    public byte[] getProtocolConfig() {
        return new byte[0];
    }
}
