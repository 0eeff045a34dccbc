package com.belbelio.libs.page;

/**
 * A page whose full name equals its name and which reports itself as never
 * modified.
 */

public abstract class AuxillaryPage  extends Page {

  protected AuxillaryPage(String name) throws IllegalArgumentException {
    super(name);
  }

  /**
   * The full name has no id suffix, so isSessionSingleton is true for these pages.
   */
  protected final String computeFullName() {
    return getName();
  }

  public long getLastModification() {
    return NEVER_MODIFIED;
  }
}
