package com.calvotro.common.appcompat.help.vault;

import com.contentful.vault.ContentType;
import com.contentful.vault.Field;
import com.contentful.vault.Resource;

/**
 * Help-center content (Contentful vault model): a category of articles, found by its permalink, the last
 * part of its URL.
 */
@ContentType("category")
public class Category extends Resource {
  @Field String permalink;

  public String getPermalink() {
    return permalink;
  }
}
