package com.calvotro.common.appcompat.help.vault;

import com.contentful.vault.ContentType;
import com.contentful.vault.Field;
import com.contentful.vault.Resource;

import java.util.List;

/**
 * Help-center content (Contentful vault model): a country the help center serves, with its languages.
 * A country still in preview mode is not offered.
 */
@ContentType("supportedCountry")
public class SupportedCountry extends Resource {
  @Field String country;
  @Field Boolean previewMode;
  @Field List<Language> languages;

  public String getCountry() {
    return country;
  }

  public boolean isPreviewMode() {
    return Boolean.TRUE.equals(previewMode);
  }

  public List<Language> getLanguages() {
    return languages;
  }
}
