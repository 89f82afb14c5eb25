/*
 * Lombok @Data bean of the fields that createCopiedContextApplication copies onto a new active
 * Application; the audience, setting and space are added there, not taken from here.
 */
package io.melbetro.appcenter.model;

import io.melbetro.appcenter.constant.ApplicationType;

import java.util.List;

import lombok.Data;

/**
 * The fields of an application to create.
 */
@Data
public class ApplicationForm {

  /**
   * A blank title is refused as appCenter.contextual.invalidTitle; it also names the stored
   * illustration file.
   */
  private String          title;

  private String          description;

  private ApplicationType type;

  private String          url;

  private String          helpPageURL;

  private String          icon;

  private String          badgeName;

  private boolean         sameTab;

  private boolean         mobile;

  private boolean         allowDetach;

  /**
   * Linked only after the application is stored, and skipped when null.
   */
  private List<Long>      categoryIds;

}
