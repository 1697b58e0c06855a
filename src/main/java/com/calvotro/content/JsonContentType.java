/*
 * Binds each projection field onto a JSONObject under its alias, turning the
 * AbstractContentType.NULL sentinel into JSONObject.NULL on the way in and back again on the way
 * out; the column type is inferred from the stored value's runtime type.
 */
package com.calvotro.content;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonContentType extends AbstractContentType<JSONObject> {

    public JsonContentType(Projection projection) {
        super(projection);
    }

    @Override
    public JSONObject newInstance() {
        return new JSONObject();
    }

    @Override
    public void bind(JSONObject instance, int index, String field, Object value) {
        if (value == NULL) {
            value = JSONObject.NULL;
        }
        try {
            instance.put(field, value);
        } catch (JSONException e) {
            // JSONObject.put rejects non-finite doubles, which surfaces here as
            // IllegalArgumentException.
            throw new IllegalArgumentException("illegal JSON value: "+ value.getClass());
        }
    }

    @Override
    public int typeOf(JSONObject instance, int index, String field) {
        return fieldTypeOf(read(instance, index, field));
    }

    @Override
    public Object read(JSONObject instance, int index, String field) {
        // A missing field yields null, which toContent skips, while a JSON null comes back as the
        // NULL sentinel so it is written as SQL null.
        Object value = instance.opt(field);
        return (value == JSONObject.NULL ? NULL : value);
    }

}
