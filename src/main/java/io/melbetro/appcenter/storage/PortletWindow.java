package io.melbetro.appcenter.storage;

import java.util.Map;

/**
 * Handle to a portlet window storage, given to the task of
 * {@link PortletWindowStorage#callOnWindow(String, java.util.function.Function, java.lang.Runnable)},
 * which runs it while holding the lock of the window.
 */
public class PortletWindow {

  private final PortletWindowStorage storage;

  private final String               storageId;

  /**
   * Only created by PortletWindowStorage, bound to one storage id.
   */
  PortletWindow(PortletWindowStorage storage, String storageId) {
    this.storage = storage;
    this.storageId = storageId;
  }

  public String getStorageId() {
    return storageId;
  }

  /**
   * @return the preferences saved in the window storage
   */
  public Map<String, String> getPreferences() {
    // Reads with no transaction or lock of its own; it relies on those held by the running task.
    return storage.readPreferences(storageId);
  }

  /**
   * Save the given preferences values in the window storage, overwriting
   * existing ones of the same name.
   * 
   * @param values the preferences values to save
   */
  public void savePreferences(Map<String, String> values) {
    // When the window no longer exists, nothing is written.
    storage.writePreferences(storageId, values);
  }

}
