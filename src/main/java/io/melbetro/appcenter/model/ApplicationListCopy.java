package io.melbetro.appcenter.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The copied list of a window: its header titles per language tag and its
 * contextual applications.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationListCopy {

  private Map<String, String>   headerTitles;

  private List<ApplicationCopy> applications;

}
