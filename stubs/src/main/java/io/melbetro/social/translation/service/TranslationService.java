// Stand-in for the portal's translations: labels in memory by object type, object id and field.
package io.melbetro.social.translation.service;

import io.melbetro.social.translation.model.TranslationField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class TranslationService {

  private final Map<List<String>, Map<Locale, String>> labels = new ConcurrentHashMap<>();

  /**
   * @throws ObjectNotFoundException when the field has no labels
   */
  public TranslationField getTranslationField(String objectType,
                                              String objectId,
                                              String fieldName) throws ObjectNotFoundException {
    Map<Locale, String> fieldLabels = labels.get(List.of(objectType, objectId, fieldName));
    if (fieldLabels == null) {
      throw new ObjectNotFoundException(String.format("No %s labels for %s %s", fieldName, objectType, objectId));
    }
    TranslationField field = new TranslationField();
    field.setLabels(new LinkedHashMap<>(fieldLabels));
    return field;
  }

  /**
   * Replaces the labels of the field.
   */
  public void saveTranslationLabels(String objectType,
                                    String objectId,
                                    String fieldName,
                                    Map<Locale, String> fieldLabels,
                                    boolean richText) throws ObjectNotFoundException {
    labels.put(List.of(objectType, objectId, fieldName), new LinkedHashMap<>(fieldLabels));
  }

  /**
   * Replaces the labels of the field on behalf of a user.
   */
  public void saveTranslationLabels(String objectType,
                                    String objectId,
                                    String fieldName,
                                    Map<Locale, String> fieldLabels,
                                    String username,
                                    boolean richText) throws IllegalAccessException, ObjectNotFoundException {
    // This stub ignores username and richText and never throws IllegalAccessException, unlike the
    // portal's translation service, which refuses the labels when the user may not edit the
    // object.
    saveTranslationLabels(objectType, objectId, fieldName, fieldLabels, richText);
  }

}
