/*
 * Supplies the preferences binding by calling DModule.providePrefs on every get(). A null result
 * makes get() throw with the non-@Nullable message, while proxyProvidePrefs passes the module's
 * value through unchecked.
 */
package com.cyvazo.dagger;

import com.cyvazo.utils.MyPrefs;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DModule_ProvidePrefsFactory implements Factory<MyPrefs> {
  private final DModule module;

  public DModule_ProvidePrefsFactory(DModule module) {
    this.module = module;
  }

  @Override
  public MyPrefs get() {
    return Preconditions.checkNotNull(
        module.providePrefs(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MyPrefs> create(DModule module) {
    return new DModule_ProvidePrefsFactory(module);
  }

  /** Proxies {@link DModule#providePrefs()}. */
  public static MyPrefs proxyProvidePrefs(DModule instance) {
    return instance.providePrefs();
  }
}
