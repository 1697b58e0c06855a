package com.calvotro.content.sync;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The server side of a sync: the operations on one table's items by key, the paged query and the
 * sync token.
 */
public interface SyncApi {

  void create(String table, String uuid, String content) throws IOException;

  String read(String table, String uuid) throws IOException;

  void update(String table, String uuid, String content) throws IOException;

  void delete(String table, String uuid, String content) throws IOException;

  QueryResult query(String table, Map<String, List<String>> parameters) throws IOException;

  String token(String table, Map<String, List<String>> parameters) throws IOException;

  void close();

  /**
   * The items a query returned, each as its serialized content, and the metadata sent with them.
   */
  interface QueryResult {
    List<String> getContent();

    Map<String, String> getMetadata();
  }

  /**
   * Makes the SyncApi for an account.
   */
  interface Factory {
    SyncApi getSyncApi(Context context, Account account);
  }
}
