// Stand-in for the portal's metadata: one item of metadata.
package org.exoplatform.social.metadata.model;

import lombok.Data;

@Data
public class Metadata {

  private long         id;

  private MetadataType type;

}
