// Stand-in for the portal's spaces: the spaces of the stand-in data by group id.
package org.exoplatform.social.core.space.spi;

import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.standin.PortalData;
import org.springframework.stereotype.Service;

@Service
public class SpaceService {

  private final PortalData portalData;

  public SpaceService(PortalData portalData) {
    this.portalData = portalData;
  }

  public Space getSpaceByGroupId(String groupId) {
    String id = portalData.getSpaces().get(groupId);
    return id == null ? null : new Space(id);
  }

}
