/*
 * Checks loosely typed setting values, such as those in a parsed JSON object, against rules for
 * each option, and builds JSON Schema style maps that describe those rules. Each to* converter
 * either returns the value in its typed form or throws the IllegalArgumentException from
 * notAccepted, which names the option. requireKnownOptions rejects unexpected keys before any
 * values are converted. The translation helpers convert between maps keyed by language tag and
 * maps keyed by Locale. The schema builders share a private helper and use LinkedHashMap, so keys
 * come out in insertion order.
 */
package io.melbetro.appcenter.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.exoplatform.services.resources.LocaleConfigService;

public class ApplicationSettingsUtils {

  private ApplicationSettingsUtils() {
    // Utility class
  }

  public static IllegalArgumentException notAccepted(String option) {
    return new IllegalArgumentException(String.format("value is not accepted for %s", option));
  }

  /**
   * Throws on the first settings key that is missing from options. It checks keys only, and an
   * empty settings map passes.
   */
  public static void requireKnownOptions(Map<String, Object> settings, Collection<String> options) {
    for (String option : settings.keySet()) {
      if (!options.contains(option)) {
        throw notAccepted(option);
      }
    }
  }

  public static boolean toBoolean(Object value, String option) {
    if (value instanceof Boolean bool) {
      return bool;
    }
    throw notAccepted(option);
  }

  /**
   * Accepts any Number whose double value is whole and lies within min and max inclusive. For
   * example, 3.0 yields 3, while 3.5, or 11 with a max of 10, is rejected. Strings such as "3" are
   * rejected.
   */
  public static int toInt(Object value, String option, int min, int max) {
    if (value instanceof Number number
        && number.doubleValue() == Math.rint(number.doubleValue())) {
      double doubleValue = number.doubleValue();
      if (doubleValue >= min && doubleValue <= max) {
        return (int) doubleValue;
      }
    }
    throw notAccepted(option);
  }

  public static String toText(Object value, String option, int maxLength) {
    if (value instanceof String text && text.length() <= maxLength) {
      return text;
    }
    throw notAccepted(option);
  }

  public static String toValue(Object value, String option, Collection<String> values) {
    if (value instanceof String text && values.contains(text)) {
      return text;
    }
    throw notAccepted(option);
  }

  /**
   * Each item goes through toId, and the list order is kept. The input [4, "4"] is rejected as a
   * duplicate because both items become 4L. An empty list returns an empty list.
   */
  public static List<Long> toIds(Object value, String option) {
    if (value instanceof List<?> list) {
      List<Long> ids = new ArrayList<>();
      for (Object item : list) {
        long id = toId(item, option);
        if (ids.contains(id)) {
          throw notAccepted(option);
        }
        ids.add(id);
      }
      return ids;
    }
    throw notAccepted(option);
  }

  /**
   * NumberUtils.toLong returns 0 for text it cannot parse, so "abc", "0" and "-5" all fail the
   * positive check, while "12" yields 12.
   */
  public static long toId(Object value, String option) {
    if (value instanceof Number number
        && number.doubleValue() == Math.rint(number.doubleValue())
        && number.longValue() > 0) {
      return number.longValue();
    }
    if (value instanceof String text
        && NumberUtils.toLong(text) > 0) {
      return NumberUtils.toLong(text);
    }
    throw notAccepted(option);
  }

  public static Map<String, String> toTranslations(Object value,
                                                   String option,
                                                   int maxLength,
                                                   Collection<String> languages,
                                                   Map<String, String> stored) {
    if (value instanceof Map<?, ?> map) {
      Map<String, String> translations = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        if (!(entry.getKey() instanceof String language)
            || !(entry.getValue() instanceof String text)) {
          throw notAccepted(option);
        }
        // An entry equal to the stored text for its language passes even if that language is no
        // longer listed or the text is longer than maxLength. Any other entry needs a listed
        // language and a length within maxLength.
        if (!text.equals(stored.get(language))
            && (!languages.contains(language)
                || text.length() > maxLength)) {
          throw notAccepted(option);
        }
        // Blank texts are checked but dropped, so sending "" for a language leaves that language
        // out of the result.
        if (StringUtils.isNotBlank(text)) {
          translations.put(language, text);
        }
      }
      return translations;
    }
    throw notAccepted(option);
  }

  /**
   * Returns language tags such as "fr" or "pt-BR" for each configured locale. Because the result
   * is a set, duplicates collapse and no order is kept.
   */
  public static Set<String> getLanguages(LocaleConfigService localeConfigService) {
    return localeConfigService.getLocalConfigs()
                              .stream()
                              .map(config -> config.getLocale().toLanguageTag())
                              .collect(Collectors.toSet());
  }

  /**
   * Unlike toLanguageLabels, this keeps blank texts and keeps the input order.
   */
  public static Map<Locale, String> toLocaleLabels(Map<String, String> translations) {
    Map<Locale, String> labels = new LinkedHashMap<>();
    translations.forEach((language, text) -> labels.put(Locale.forLanguageTag(language), text));
    return labels;
  }

  /**
   * A null labels map yields an empty map, and blank texts are skipped.
   */
  public static Map<String, String> toLanguageLabels(Map<Locale, String> labels) {
    Map<String, String> translations = new LinkedHashMap<>();
    if (labels != null) {
      labels.forEach((locale, text) -> {
        if (StringUtils.isNotBlank(text)) {
          translations.put(locale.toLanguageTag(), text);
        }
      });
    }
    return translations;
  }

  /**
   * Setting additionalProperties to false forbids keys outside properties, matching the check in
   * requireKnownOptions.
   */
  public static Map<String, Object> objectSchema(Map<String, Object> properties) {
    Map<String, Object> schema = new LinkedHashMap<>();
    schema.put("type", "object");
    schema.put("properties", properties);
    schema.put("additionalProperties", false);
    return schema;
  }

  public static Map<String, Object> booleanSchema(String description) {
    return schema("boolean", description);
  }

  public static Map<String, Object> integerSchema(int min, int max, String description) {
    Map<String, Object> schema = schema("integer", description);
    schema.put("minimum", min);
    schema.put("maximum", max);
    return schema;
  }

  public static Map<String, Object> stringSchema(String description) {
    return schema("string", description);
  }

  public static Map<String, Object> enumSchema(Collection<String> values, String description) {
    Map<String, Object> schema = schema("string", description);
    schema.put("enum", new ArrayList<>(values));
    return schema;
  }

  public static Map<String, Object> idsSchema(String description) {
    Map<String, Object> schema = schema("array", description);
    schema.put("items", schema("integer", null));
    return schema;
  }

  /**
   * Every value must be a string no longer than maxLength. Which language keys are allowed is not
   * stated here.
   */
  public static Map<String, Object> translationsSchema(int maxLength, String description) {
    Map<String, Object> schema = schema("object", description);
    Map<String, Object> text = schema("string", null);
    text.put("maxLength", maxLength);
    schema.put("additionalProperties", text);
    return schema;
  }

  /**
   * The description is left out when it is null, as it is for item and value schemas.
   */
  private static Map<String, Object> schema(String type, String description) {
    Map<String, Object> schema = new LinkedHashMap<>();
    schema.put("type", type);
    if (description != null) {
      schema.put("description", description);
    }
    return schema;
  }

}
