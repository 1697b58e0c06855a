package com.calvotro.common.appcompat.help.vault;

import com.contentful.vault.ContentType;
import com.contentful.vault.Field;
import com.contentful.vault.Resource;

/**
 * Help-center content (Contentful vault model): a language, by its ISO 639 code ("de").
 */
@ContentType("language")
public class Language extends Resource {
  @Field String languageCode;

  public String getLanguageCode() {
    return languageCode;
  }
}
