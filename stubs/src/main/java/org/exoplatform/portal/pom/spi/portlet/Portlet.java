// Stand-in for the portal's window storage: the preferences of a window, in order.
package org.exoplatform.portal.pom.spi.portlet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Portlet implements Iterable<Preference> {

  private final Map<String, Preference> preferences;

  public Portlet(Map<String, Preference> preferences) {
    this.preferences = new LinkedHashMap<>(preferences);
  }

  public void setValue(String name, String value) {
    preferences.put(name, new Preference(name, value));
  }

  @Override
  public Iterator<Preference> iterator() {
    return preferences.values().iterator();
  }

}
