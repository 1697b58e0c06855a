package com.calvotro.android.support.v4.content;

/**
 * The support library's FileProvider under the app's own name, so the app declares its own
 * provider class for the receipt files it shares.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
