// Stand-in for the portal's metadata: a type of metadata, such as category.
package org.exoplatform.social.metadata.model;

public record MetadataType(long id, String name) {

  public String getName() {
    return name;
  }

}
