// Stand-in for the portal's CMS settings: setting names in memory by type, first read from the
// stand-in data as settings of type myApplicationsPortlet.
package io.melbetro.social.cms.service;

import io.melbetro.social.cms.model.CMSSetting;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.standin.PortalData;
import org.springframework.stereotype.Service;

@Service
public class CMSService {

  private final Map<List<String>, CMSSetting> settings = new ConcurrentHashMap<>();

  public CMSService(PortalData portalData) {
    portalData.getSettings()
              .forEach((name, setting) -> settings.put(List.of("myApplicationsPortlet", name),
                                                       new CMSSetting("myApplicationsPortlet",
                                                                      name,
                                                                      setting.getPageReference(),
                                                                      setting.getSpaceId())));
  }

  public CMSSetting getSetting(String type, String name) {
    return name == null ? null : settings.get(List.of(type, name));
  }

  public boolean isSettingNameExists(String type, String name) {
    return getSetting(type, name) != null;
  }

  public void saveSettingName(String type,
                              String name,
                              String pageReference,
                              long spaceId,
                              long ownerIdentityId) throws ObjectAlreadyExistsException {
    if (settings.putIfAbsent(List.of(type, name), new CMSSetting(type, name, pageReference, spaceId)) != null) {
      throw new ObjectAlreadyExistsException(String.format("Setting %s of %s exists already", name, type));
    }
  }

}
