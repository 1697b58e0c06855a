package com.calvotro.sdk;

/**
 * Implemented by a model's CacheKey enum: each constant is named after the JSON key it reads and extracts
 * that key's value from the model's JSON object.
 */
public interface ValueExtractorEnum<T> {

  Object extractValue(T owner);
}
