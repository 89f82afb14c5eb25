package io.melbetro.appcenter.model;

import io.melbetro.appcenter.constant.ApplicationType;

import java.util.List;

import lombok.Data;

/**
 * An application of the application center, contextual when it was created
 * from a Shortcuts portlet and is bound to the setting of that portlet.
 */
@Data
public class Application {

  private long           id;

  private String         title;

  private String         description;

  private ApplicationType type;

  private String         url;

  private String         helpPageURL;

  private String         icon;

  private String         badgeName;

  private boolean        sameTab;

  private boolean        mobile;

  private boolean        allowDetach;

  private boolean        active;

  /** Audience of the application, such as {@code *:/platform/users}. */
  private List<String>   permissions;

  private Long           imageFileId;

  private String         contextSettingName;

  private Long           contextSpaceId;

  public boolean isContextual() {
    return contextSettingName != null;
  }

}
