/*
 * Builds the content URIs that clients use to reach the inventory content provider under one
 * authority. Each nested class names one table or join as a path under AUTHORITY_URI and offers
 * static methods that return that path scoped to a merchant, either by an Android Account or by a
 * token. All scoping goes through the two package-private helpers, which copy the base URI with
 * buildUpon and append query parameters, so the shared static CONTENT_URI constants themselves are
 * never changed.
 */
package com.calvotro.sdk.v3.inventory;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The engine's inventory provider (engine/providers/InventoryProvider): one table a path, chosen for a merchant
 * by account or token query parameters. The *_for_item and *_for_printer paths join a table with its links.
 */
public final class InventoryContract {

  /**
   * Every URI below is built from this value, so changing it moves all paths at once, and it has
   * to match the authority the provider registers.
   */
  public static final String AUTHORITY = "com.calvotro.inventory";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  /**
   * Private so the class serves only as a holder of constants and nested types.
   */
  private InventoryContract() {
  }

  static Uri withAccount(Uri uri, Account account) {
    return uri.buildUpon().appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type).build();
  }

  static Uri withToken(Uri uri, String token) {
    return uri.buildUpon().appendQueryParameter("token", token).build();
  }

  /**
   * BaseColumns gives each nested class the standard _ID and _COUNT column names.
   */
  public static final class Item implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return withToken(CONTENT_URI, token);
    }
  }

  /**
   * Only account scoping is offered here, with no token variant, unlike Item.
   */
  public static final class Category implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "category");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }
  }

  public static final class Modifier implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "modifier");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }
  }

  /** Modifier groups. */
  public static final class Group implements BaseColumns {
    /**
     * The path segment is modifier_group, not group, even though the class is named Group.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "modifier_group");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }
  }

  public static final class ItemModifierGroup implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_modifier_group");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }
  }

  public static final class TaxRate implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tax_rate");
    /** Tax rates joined with their items (item_uuid). */
    public static final Uri CONTENT_FOR_ITEMS_URI = Uri.withAppendedPath(AUTHORITY_URI, "tax_rates_for_item");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return withToken(CONTENT_URI, token);
    }

    /**
     * Applies the same account scoping as contentUriWithAccount, but to the tax_rates_for_item
     * join path instead of the plain table.
     */
    public static Uri contentForItemsUriWithAccount(Account account) {
      return withAccount(CONTENT_FOR_ITEMS_URI, account);
    }
  }

  public static final class ItemTaxRate implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_tax_rate");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return withToken(CONTENT_URI, token);
    }
  }

  public static final class Tag implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tag");
    /** Tags joined with their items (item_uuid). */
    public static final Uri CONTENT_FOR_ITEMS_URI = Uri.withAppendedPath(AUTHORITY_URI, "tags_for_item");
    /** Tags joined with their printers (printer_uid). */
    public static final Uri CONTENT_FOR_PRINTERS_URI = Uri.withAppendedPath(AUTHORITY_URI, "tags_for_printer");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return withToken(CONTENT_URI, token);
    }

    public static Uri contentForItemsUriWithAccount(Account account) {
      return withAccount(CONTENT_FOR_ITEMS_URI, account);
    }

    /**
     * Scopes the tags_for_printer join, and neither join path has a token variant.
     */
    public static Uri contentForPrintersUriWithAccount(Account account) {
      return withAccount(CONTENT_FOR_PRINTERS_URI, account);
    }
  }

  public static final class ItemTag implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_tag");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return withToken(CONTENT_URI, token);
    }
  }

  public static final class PrinterTag implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "printer_tag");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return withToken(CONTENT_URI, token);
    }
  }

  public static final class Attribute implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "attribute");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return withToken(CONTENT_URI, token);
    }
  }

  public static final class Option implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "option");
    /** Options joined with their items (item_uuid). */
    public static final Uri CONTENT_FOR_ITEMS_URI = Uri.withAppendedPath(AUTHORITY_URI, "options_for_item");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return withToken(CONTENT_URI, token);
    }

    public static Uri contentForItemsUriWithAccount(Account account) {
      return withAccount(CONTENT_FOR_ITEMS_URI, account);
    }
  }

  public static final class ItemOption implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_option");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return withToken(CONTENT_URI, token);
    }
  }

  public static final class ItemGroup implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_group");
    /** Item groups joined with their items. */
    public static final Uri CONTENT_URI_AND_ITEMS = Uri.withAppendedPath(AUTHORITY_URI, "item_groups_and_items");

    /**
     * Scopes only the plain item_group path, because CONTENT_URI_AND_ITEMS has no scoping helper
     * in this class.
     */
    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return withToken(CONTENT_URI, token);
    }
  }

  public static final class Discount implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "discount");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }
  }

  /** The stock of items, keyed by item_uuid. */
  public static final class ItemStock implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_stock");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }
  }

  public static final class TaxRule implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tax_rule");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }
  }

  public static final class TaxRuleTaxRate implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tax_rule_tax_rate");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }
  }

  /**
   * Like TaxRule and TaxRuleTaxRate, this class provides only account scoping.
   */
  public static final class TaxRuleItem implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tax_rule_item");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }
  }
}
