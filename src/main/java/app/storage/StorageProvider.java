/*
 * Supplies a new Storage on each get call, built from four injected providers held unchanged since
 * construction.
 */
package app.storage;

import android.content.Context;

import java.io.File;

import app.splitinstall.ContextProvider;
import app.splitinstall.StoreConfig;

import app.internal.CacheFactory;
import app.internal.Provider;

public final class StorageProvider implements Provider {
  private final Provider contextProvider;

  private final Provider fileProvider;

  private final Provider configProvider;

  private final Provider strategyProvider;

  /**
   * Casts each provider, or its result, to the type Storage needs, so a mismatched provider fails
   * here with ClassCastException. The strategy provider is passed through CacheFactory.toCache
   * rather than called directly.
   */
  @Override
  public final Object get() {
    return new Storage(
        ((ContextProvider) contextProvider).getContext(),
        (File) fileProvider.get(),
        (StoreConfig) configProvider.get(),
        CacheFactory.toCache(strategyProvider));
  }

  public StorageProvider(
      Provider contextProvider,
      Provider fileProvider,
      Provider configProvider,
      Provider strategyProvider) {
    this.contextProvider = contextProvider;
    this.fileProvider = fileProvider;
    this.configProvider = configProvider;
    this.strategyProvider = strategyProvider;
  }
}
