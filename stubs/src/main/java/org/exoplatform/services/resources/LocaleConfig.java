// Stand-in for the portal's locale configuration: one language of the portal.
package org.exoplatform.services.resources;

import java.util.Locale;

public class LocaleConfig {

  private final Locale locale;

  public LocaleConfig(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }

}
