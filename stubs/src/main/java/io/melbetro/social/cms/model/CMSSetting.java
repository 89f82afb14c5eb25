// Stand-in for the portal's CMS settings: a named setting of a page, in a space or not (0).
package io.melbetro.social.cms.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CMSSetting {

  private String type;

  private String name;

  private String pageReference;

  private long   spaceId;

}
