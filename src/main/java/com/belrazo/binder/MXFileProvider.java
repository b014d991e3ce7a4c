/*
 * Declares an empty subclass of androidx FileProvider, so all its behavior is inherited unchanged.
 */
package com.belrazo.binder;

import androidx.core.content.FileProvider;

public class MXFileProvider extends FileProvider {
}
