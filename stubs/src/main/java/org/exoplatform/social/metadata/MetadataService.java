// Stand-in for the portal's metadata: the categories of the stand-in data, metadata of type
// category.
package org.exoplatform.social.metadata;

import org.exoplatform.social.metadata.model.Metadata;
import org.exoplatform.social.metadata.model.MetadataType;
import org.exoplatform.standin.PortalData;
import org.springframework.stereotype.Service;

@Service
public class MetadataService {

  private static final MetadataType CATEGORY = new MetadataType(1, "category");

  private final PortalData          portalData;

  public MetadataService(PortalData portalData) {
    this.portalData = portalData;
  }

  /**
   * @return the metadata, null when it doesn't exist
   */
  public Metadata getMetadataById(long id) {
    if (!portalData.getCategories().containsKey(id)) {
      return null;
    }
    Metadata metadata = new Metadata();
    metadata.setId(id);
    metadata.setType(CATEGORY);
    return metadata;
  }

}
