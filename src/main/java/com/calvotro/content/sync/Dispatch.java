/*
 * Holds a routing table for syncing. For each table name, an Endpoint maps each Action to a Route:
 * an HTTP method plus a full URI split into literal and {key} segments. An Endpoint also names
 * Attributes that compute values per record. Global Parameters compute values from the context and
 * account. The Builder is the only way to fill a Dispatch: endpoint(table) gives an
 * EndpointBuilder, route, defaults and attribute configure it, and add registers it. Relative
 * route paths are resolved against the base URI.
 */
package com.calvotro.content.sync;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class Dispatch {
  public enum Action {
    CREATE, READ, UPDATE, DELETE, QUERY, TOKEN
  };

  public enum Method {
    HTTP_GET, HTTP_POST, HTTP_PUT, HTTP_DELETE, ABORT
  };

  /**
   * Keyed by table name; adding a second endpoint for the same table replaces the first.
   */
  private final Map<String, Endpoint> mEndpoints;
  private final Map<String, Parameter> mParameters;
  private final Uri mBaseUri;

  public Dispatch(final Uri baseUri) {
    mEndpoints = new HashMap<String, Endpoint>();
    mParameters = new HashMap<String, Parameter>();
    mBaseUri = baseUri;
  }

  public Uri getBaseUri() {
    return mBaseUri;
  }

  /**
   * Returns null when the table has no endpoint or its endpoint has no route for the action.
   */
  public Endpoint.Route getRoute(final String table, final Action action) {
    final Endpoint endpoint = mEndpoints.get(table);
    if (endpoint != null) {
      return endpoint.getRoute(action);
    }
    return null;
  }

  /**
   * Evaluates every parameter anew for this context and account, and returns a new map on each
   * call.
   */
  public Map<String, String> getParameterValues(final Context context, final Account account) {
    final Map<String, String> values = new HashMap<String, String>();
    for (final String key : mParameters.keySet()) {
      values.put(key, mParameters.get(key).getValue(context, account));
    }
    return values;
  }

  private void addEndpoint(Endpoint endpoint) {
    mEndpoints.put(endpoint.getTable(), endpoint);
  }

  private void addParameter(final String name, final Parameter parameter) {
    mParameters.put(name, parameter);
  }

  public static final class Segment {
    private final String mText;
    private final String mKey;

    /**
     * A spec wrapped in braces becomes a key with the braces removed, so "{id}" gives key "id" and
     * null text. Any other spec is literal text with a null key, so exactly one of the two is set.
     */
    private Segment(String spec) {
      if (spec.startsWith("{") && spec.endsWith("}")) {
        mText = null;
        mKey = spec.substring(1, spec.length() - 1);
      } else {
        mText = spec;
        mKey = null;
      }
    }

    public String getText() {
      return mText;
    }

    public String getKey() {
      return mKey;
    }
  }

  public static final class Endpoint {
    /**
     * Holds one route per action; adding a route for the same action replaces the earlier one.
     */
    private final EnumMap<Action, Route> mRoutes;
    private final Map<String, Attribute> mAttributes;
    private final String mTable;

    private Endpoint(String table) {
      mRoutes = new EnumMap<Action, Route>(Action.class);
      mAttributes = new HashMap<String, Attribute>();
      mTable = table;
    }

    public String getTable() {
      return mTable;
    }

    public Route getRoute(final Action action) {
      return mRoutes.get(action);
    }

    public Attribute getAttribute(final String name) {
      return mAttributes.get(name);
    }

    private void addRoute(final Action action, final Method method, final String path) {
      mRoutes.put(action, new Route(method, path));
    }

    private void addAttribute(final String name, final Attribute attribute) {
      mAttributes.put(name, attribute);
    }

    public final class Route {
      private final List<Segment> mSegments;
      private final List<Segment> mPublicSegments;
      private final Method mMethod;
      private final String mPath;

      private Route(Method method, String path) {
        mSegments = new ArrayList<Segment>();
        // Callers get a read-only view, so segments can only be added in this constructor.
        mPublicSegments = Collections.unmodifiableList(mSegments);
        mMethod = method;
        mPath = path;
        for (final String spec : mPath.split("/")) {
          mSegments.add(new Segment(spec));
        }
      }

      public Method getMethod() {
        return mMethod;
      }

      public String getPath() {
        return mPath;
      }

      public List<Segment> getSegments() {
        return mPublicSegments;
      }

      /**
       * Attributes are looked up on the enclosing Endpoint, so all of its routes share them.
       */
      public Attribute getAttribute(final String name) {
        return Endpoint.this.getAttribute(name);
      }
    }
  }

  public interface Attribute {
    public String getValue(final Context context, final Account account, final String table,
        final String id, final String json);
  }

  /**
   * Returns the table argument unchanged; ID_ATTRIBUTE below does the same with the id argument.
   */
  public static final Attribute TABLE_ATTRIBUTE = new Attribute() {
    @Override
    public String getValue(Context context, Account account, String table, String id, String json) {
      return table;
    }
  };

  public static final Attribute ID_ATTRIBUTE = new Attribute() {
    @Override
    public String getValue(Context context, Account account, String table, String id, String json) {
      return id;
    }
  };

  public interface Parameter {
    public String getValue(final Context context, final Account account);
  }

  public static class Builder {
    public static final Action CREATE = Action.CREATE;
    public static final Action READ = Action.READ;
    public static final Action UPDATE = Action.UPDATE;
    public static final Action DELETE = Action.DELETE;
    public static final Action QUERY = Action.QUERY;
    public static final Action TOKEN = Action.TOKEN;

    public static final Method HTTP_GET = Method.HTTP_GET;
    public static final Method HTTP_POST = Method.HTTP_POST;
    public static final Method HTTP_PUT = Method.HTTP_PUT;
    public static final Method HTTP_DELETE = Method.HTTP_DELETE;

    /**
     * These subinterfaces add no methods; the anonymous Parameter created in parameter(name,
     * value) implements this one.
     */
    public interface Attribute extends Dispatch.Attribute {
    };

    public interface Parameter extends Dispatch.Parameter {
    };

    public final class EndpointBuilder {
      private final Endpoint mEndpoint;

      final Pattern HTTP_PREFIX_PATTERN = Pattern.compile("^https?://.*$");

      private EndpointBuilder(String table) {
        mEndpoint = new Endpoint(table);
      }

      public EndpointBuilder defaults() {
        return defaults("{table}");
      }

      /**
       * Registers CREATE and QUERY at the path, and READ, UPDATE and DELETE at path/{id}; TOKEN
       * gets no route. UPDATE uses POST, not PUT. It also binds attributes named "table" and "id",
       * matching the keys in those paths.
       */
      public EndpointBuilder defaults(final String path) {
        route(Builder.CREATE, Builder.HTTP_POST, path);
        route(Builder.READ, Builder.HTTP_GET, path + "/{id}");
        route(Builder.UPDATE, Builder.HTTP_POST, path + "/{id}");
        route(Builder.DELETE, Builder.HTTP_DELETE, path + "/{id}");
        route(Builder.QUERY, Builder.HTTP_GET, path);
        attribute("table", TABLE_ATTRIBUTE);
        attribute("id", ID_ATTRIBUTE);
        return this;
      }

      public EndpointBuilder route(final Action action, final Method method, final String path) {
        String uri;
        if (HTTP_PREFIX_PATTERN.matcher(path).matches()) {
          uri = path;
        } else {
          uri = mDispatch.getBaseUri().buildUpon().appendEncodedPath(path).toString();
        }
        mEndpoint.addRoute(action, method, uri);
        return this;
      }

      public EndpointBuilder attribute(final String name, final Dispatch.Attribute attribute) {
        mEndpoint.addAttribute(name, attribute);
        return this;
      }

      /**
       * Until add is called, the endpoint is not part of the Dispatch; routes added afterwards
       * still affect the same registered object.
       */
      public Builder add() {
        mDispatch.addEndpoint(mEndpoint);
        return Builder.this;
      }
    }

    public final EndpointBuilder endpoint(String table) {
      return new EndpointBuilder(table);
    }

    public final Builder parameter(String name, Dispatch.Parameter parameter) {
      mDispatch.addParameter(name, parameter);
      return this;
    }

    /**
     * Wraps a fixed string as a Parameter that ignores the context and the account.
     */
    public final Builder parameter(final String name, String value) {
      return parameter(name, new Parameter() {
        @Override
        public String getValue(Context context, Account account) {
          return value;
        }
      });
    }

    /**
     * Returns the same Dispatch the builder fills, so later builder calls still change it.
     */
    public final Dispatch build() {
      return mDispatch;
    }

    /**
     * Created with the base URI by the constructors below; every builder method writes into it.
     */
    private final Dispatch mDispatch;

    public Builder(final String uri) {
      this(Uri.parse(uri));
    }

    public Builder(final Uri uri) {
      mDispatch = new Dispatch(uri);
    }
  }
}
