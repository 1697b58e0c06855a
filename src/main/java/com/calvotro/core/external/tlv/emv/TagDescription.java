/*
 * Holds a text description for a tag together with its TagFormat; the one-argument constructor
 * keeps the TLV default, while the two-argument constructor replaces it.
 */
package com.calvotro.core.external.tlv.emv;

public class TagDescription {

  private TagFormat format = TagFormat.TLV;

  public TagDescription(String tagDescription, TagFormat format) {
    this.tagDescription = tagDescription;
    this.format = format;
  }

  public TagDescription(String tagDescription) {
    this.tagDescription = tagDescription;
  }

  public String getTagDescription() {
    return tagDescription;
  }

  private String tagDescription;

  public TagFormat getFormat() {
    return format;
  }

}
