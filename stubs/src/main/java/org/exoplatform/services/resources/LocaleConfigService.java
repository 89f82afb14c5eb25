// Stand-in for the portal's locale configuration: the languages of the stand-in data, the first one
// being the default.
package org.exoplatform.services.resources;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.exoplatform.standin.PortalData;
import org.springframework.stereotype.Service;

@Service
public class LocaleConfigService {

  private final List<LocaleConfig> configs;

  public LocaleConfigService(PortalData portalData) {
    configs = portalData.getLanguages().stream().map(tag -> new LocaleConfig(Locale.forLanguageTag(tag))).toList();
  }

  public Collection<LocaleConfig> getLocalConfigs() {
    return configs;
  }

  public LocaleConfig getDefaultLocaleConfig() {
    return configs.get(0);
  }

}
