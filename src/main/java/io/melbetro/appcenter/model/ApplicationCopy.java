package io.melbetro.appcenter.model;

import io.melbetro.appcenter.constant.ApplicationType;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A contextual application carried by a copied list, with its labels per
 * language tag and its illustration in base64.
 */
@Data
public class ApplicationCopy {

  private Long                id;

  private String              title;

  private String              description;

  private Map<String, String> titles;

  private Map<String, String> descriptions;

  private ApplicationType     type;

  private String              url;

  private String              helpPageURL;

  private String              icon;

  private String              badgeName;

  private boolean             sameTab;

  private boolean             mobile;

  private boolean             allowDetach;

  private String              illustration;

  private List<Long>          categoryIds;

}
