/*
 * Checks what the card-reader types report for fixed inputs. Masked magnetic-stripe tracks must
 * give their first six digits, last four digits and expiry, and a malformed track must count as
 * invalid. Track status bits, the XOR check byte, a chip application id's prefix lookup and the
 * terminal verification flags are each checked against hand-built values. A small TLV terminal
 * configuration is parsed, and the tail of its hex output is compared.
 */
package com.calvotro.common.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.api.terminal.NexoTerminalConfigurationProvider;
import com.calvotro.core.external.tlv.emv.TerminalVerificationResult;
import com.calvotro.core.external.tlv.emv.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The masked track data a reader hands over, its status byte and its check byte; a chip's
 * application id and verification results, and the contact AIDs a Nexo terminal config lists.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackParsingTest {

  @Test
  public void goodTracksGiveCardNumberPartsAndExpiry() {
    // In track 1 the masked card number runs from "%B" to the first "^", and the four digits after
    // the second "^" are YYMM, so "2512" gives year 25 and month 12.
    Track1 track1 = new Track1("%B412345******1234^CARDHOLDER/JANE^2512101*****?");
    assertTrue(track1.isValid());
    assertEquals("412345", track1.getFirst6());
    assertEquals("1234", track1.getLast4());
    assertEquals(25, track1.getYear());
    assertEquals(12, track1.getMonth());

    // Track 2 is built here from bytes, not from a String. The four digits after "=" are YYMM, so
    // "3007" gives year 30 and month 7.
    Track2 track2 = new Track2(";541234******9876=3007*****?".getBytes());
    assertTrue(track2.isValid());
    assertEquals("541234", track2.getFirst6());
    assertEquals("9876", track2.getLast4());
    assertEquals(30, track2.getYear());
    assertEquals(7, track2.getMonth());
    // Both tracks share 541234 and 9876 but differ in expiry, so equality must compare more than
    // the first six and last four digits.
    assertFalse(new Track2(";541234******9876=0001*****?").equals(track2));
  }

  @Test
  public void malformedTrackIsInvalidAndNeverExpired() {
    // This track has no masked run of asterisks like the good tracks, and the test expects it to
    // be rejected as a whole.
    Track2 track2 = new Track2(";5412349876=3007?");
    assertFalse(track2.isValid());
    assertFalse(track2.isExpired());
    // An invalid track reports -1 for its year, not a parsed value.
    assertEquals(-1, track2.getYear());
    // The cast picks the byte[] constructor, since a bare null would be ambiguous between the
    // overloads.
    assertFalse(new Track1((byte[]) null).isValid());
    // "0001" is year 00, month 01, which has long passed, so this valid track counts as expired.
    assertTrue(new Track2(";541234******9876=0001*****?").isExpired());
  }

  @Test
  public void statusNeedsSignalAndDecodeAndLrcIsXorOfBytes() {
    // The mask 0x01 | 0x08 | 0x02 = 0x0B is expected to make only track 1 valid.
    TrackStatus status = new TrackStatus(0x01 | 0x08 | 0x02);
    assertTrue(status.isTrack1Valid());
    assertFalse(status.isTrack2Valid());
    assertFalse(status.isTrack3Valid());

    byte[] data = {0x02, 0x41, 0x42, 0x03};
    LrcCalculator lrc = new LrcCalculator().add(data);
    // 0x02 ^ 0x41 = 0x43, then ^ 0x42 = 0x01, then ^ 0x03 = 0x02, so the expected LRC is 0x02.
    assertEquals((byte) (0x02 ^ 0x41 ^ 0x42 ^ 0x03), lrc.lrc);
    // add returns the same calculator and keeps accumulating, so feeding it its own LRC XORs that
    // value with itself and gives 0.
    assertEquals(0, lrc.add(lrc.lrc).lrc);
  }

  @Test
  public void chipAidMatchesItsLongestKnownPrefix() {
    // The longer id resolves to one constant while its shorter prefix resolves to another, so a
    // longer known prefix must win over a shorter one.
    assertSame(ApplicationIdentifier.EAPS_BANCOMAT_ITALY, ApplicationIdentifier.fromString("A00000035910100380"));
    assertSame(ApplicationIdentifier.EAPS_ZKA_GERMANY_GIROCARD, ApplicationIdentifier.fromString("A0000003591010"));
  }

  @Test
  public void verificationResultsReadTheirOwnBits() {
    // The same bit 0x10 means a different flag in byte 1 than in byte 2, so each check must read
    // its own byte index.
    assertTrue(TerminalVerificationResult.isCardAppearsOnExceptionFile(new byte[] {0x10}));
    assertTrue(TerminalVerificationResult.isExpiredApplication(new byte[] {0, 0x40}));
    assertTrue(TerminalVerificationResult.isRequestedServiceIsNotAllowedForCardProduct(new byte[] {0, 0x10}));
  }

  @Test
  public void contactAidWithoutDf02KeepsItsOwnPartialMatchFlag() {
    // E5 { BF01 { DF01 visa }, BF01 { DF01 mastercard, DF02 01 } }
    byte[] nexo = Type.hexStringToByteArray("E51EBF010ADF0107A0000000031010"
        + "BF010EDF0107A0000000041010DF020101");
    // Template E5 has length 0x1E = 30 bytes: 13 for the first BF01 (2 tag, 1 length, 10 value)
    // plus 17 for the second (2, 1, 14).
    String config = Type.bytesToHexString(new NexoTerminalConfigurationProvider(nexo, null).getTerminalAndContactConfig());
    // Only the output's tail is compared, and the whole hex string is the failure message so a
    // mismatch shows it.
    assertTrue(config, config.endsWith("CC30000101CC30000100"));
  }
}
