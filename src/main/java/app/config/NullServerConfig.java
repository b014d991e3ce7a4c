/*
 * ConfigListener implementation that adds no members of its own.
 */
package app.config;

import app.kit.ConfigListener;

public class NullServerConfig implements ConfigListener {
}
