/*
 * Maps content URIs to a route object and a MIME type. Each set call registers the pattern with
 * UriMatcher using the current list size as its code, so a matched code is the index into both
 * parallel lists.
 */
package com.calvotro.content;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Router<T> {

  private final UriMatcher mUriMatcher;
  private final List<T> mRoutes;
  private final List<String> mTypes;

  public Router() {
    mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    mRoutes = new ArrayList<T>();
    mTypes = new ArrayList<String>();
  }

  private int getIndex(Uri uri) {
    int index = mUriMatcher.match(uri);
    // A URI matching no pattern throws instead of yielding a null route.
    if (index == UriMatcher.NO_MATCH)
      throw new IllegalArgumentException("unknown content URI " + uri);
    return index;
  }

  public T get(Uri uri) {
    return mRoutes.get(getIndex(uri));
  }

  public String getType(Uri uri) {
    return mTypes.get(getIndex(uri));
  }

  public void set(String authority, String path, String type, T route) {
    int index = mRoutes.size();
    mUriMatcher.addURI(authority, path, index);
    mRoutes.add(route);
    mTypes.add(type);
  }
}
