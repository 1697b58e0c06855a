package com.calvotro.common.appcompat.help.vault;

import com.contentful.vault.ContentType;
import com.contentful.vault.Field;
import com.contentful.vault.Resource;

/**
 * Help-center content (Contentful vault model): an article, found by its permalink, the last part of
 * its URL.
 */
@ContentType("article")
public class Article extends Resource {
  @Field String permalink;

  public String getPermalink() {
    return permalink;
  }
}
