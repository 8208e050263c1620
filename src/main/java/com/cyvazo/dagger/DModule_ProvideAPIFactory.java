/*
 * Supplies the API client binding by asking DModule for it each time get() is called. get()
 * rejects a null result with Preconditions.checkNotNull, while proxyProvideAPI returns the
 * module's value without that check.
 */
package com.cyvazo.dagger;

import com.cyvazo.retrofit.APICall;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DModule_ProvideAPIFactory implements Factory<APICall> {
  private final DModule module;

  public DModule_ProvideAPIFactory(DModule module) {
    this.module = module;
  }

  @Override
  public APICall get() {
    return Preconditions.checkNotNull(
        module.provideAPI(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<APICall> create(DModule module) {
    return new DModule_ProvideAPIFactory(module);
  }

  /** Proxies {@link DModule#provideAPI()}. */
  public static APICall proxyProvideAPI(DModule instance) {
    return instance.provideAPI();
  }
}
