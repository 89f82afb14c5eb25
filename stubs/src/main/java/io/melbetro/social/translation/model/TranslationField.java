// Stand-in for the portal's translations: the labels of a field per language.
package io.melbetro.social.translation.model;

import java.util.Locale;
import java.util.Map;

import lombok.Data;

@Data
public class TranslationField {

  private Map<Locale, String> labels;

}
