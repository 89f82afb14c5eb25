package io.melbetro.appcenter.storage;

import io.melbetro.appcenter.model.exception.WindowPreferencesTimeoutException;
import io.melbetro.common.ContainerTransactional;

import jakarta.annotation.PreDestroy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.portal.pom.spi.portlet.Preference;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads and writes portlet window preferences on a dedicated thread pool, each
 * call running in its own container transaction and being awaited for a
 * limited time.
 */
@Component
public class PortletWindowStorage {

  public static final long     TIMEOUT_SECONDS = 10;

  private static final Log     LOG             = ExoLogger.getLogger(PortletWindowStorage.class);

  private static final AtomicInteger THREAD_COUNT    = new AtomicInteger();

  long                         timeoutMillis   = TIMEOUT_SECONDS * 1000;

  /**
   * 64 striped locks: storage ids whose hashes map to the same stripe serialize each other even
   * when they name different windows.
   */
  private final ReentrantLock[] windowLocks     =
                                            IntStream.range(0, 64).mapToObj(index -> new ReentrantLock()).toArray(ReentrantLock[]::new);

  /**
   * Four daemon threads bound the concurrent calls and never keep the JVM alive; the static
   * counter numbers threads across all instances.
   */
  private final ExecutorService        executor        = Executors.newFixedThreadPool(4, runnable -> {
                                                     Thread thread = new Thread(runnable,
                                                                                "AppCenter-PortletWindow-" + THREAD_COUNT.incrementAndGet());
                                                     thread.setDaemon(true);
                                                     return thread;
                                                   });

  @Autowired
  private LayoutService        layoutService;

  public Map<String, String> getPreferences(String storageId) {
    return callInOwnRequest(() -> readPreferences(storageId));
  }

  public boolean exists(String storageId) {
    return callInOwnRequest(() -> layoutService.existsCommitted(storageId));
  }

  public void savePreferences(String storageId, Map<String, String> values) {
    callOnWindow(storageId, window -> {
      window.savePreferences(values);
      return null;
    }, null);
  }

  /**
   * Check and write share one window lock, so of two concurrent callers the first value wins and
   * the other gets it back. A blank stored value counts as absent and is overwritten.
   */
  public String getOrSetPreference(String storageId, String name, String value) {
    return callOnWindow(storageId, window -> {
      String storedValue = window.getPreferences().get(name);
      if (StringUtils.isNotBlank(storedValue)) {
        return storedValue;
      }
      window.savePreferences(Map.of(name, value));
      return value;
    }, null);
  }

  /**
   * Run a task on a window exclusively, while holding the lock of the window,
   * in its own container transaction on an executor thread, waiting up to
   * {@link #TIMEOUT_SECONDS TIMEOUT_SECONDS} seconds for its completion and
   * returning its result.
   *
   * <p>
   * The task is given a {@link PortletWindow} handle through which it can both
   * read and write the window.
   * 
   * @param <T>       the result type of the task
   * @param storageId the identifier of the window storage
   * @param task      the task to run given an handle to the window
   * @param onEnd     optional callback run once the task has ended, or when it
   *                    couldn't be submitted
   * @return the result of the task
   */
  public <T> T callOnWindow(String storageId, Function<PortletWindow, T> task, Runnable onEnd) {
    Future<T> future;
    try {
      // onEnd runs in the task's finally, or in the catch below when submit throws, for example
      // after stop; a task dropped by stop never runs it.
      future = executor.submit(() -> {
        try {
          return callInRequest(() -> withWindowLock(storageId, () -> task.apply(new PortletWindow(this, storageId))));
        } finally {
          if (onEnd != null) {
            onEnd.run();
          }
        }
      });
    } catch (RuntimeException e) {
      if (onEnd != null) {
        onEnd.run();
      }
      throw e;
    }
    // A timeout doesn't cancel the task: it keeps running, and onEnd still runs when it ends.
    return await(future);
  }

  @ContainerTransactional
  public <T> T callInRequest(Supplier<T> task) {
    return task.get();
  }

  /**
   * Stops the executor, interrupting running calls and dropping pending ones.
   */
  @PreDestroy
  public void stop() {
    // Futures of dropped tasks never complete, so their callers fail only when the wait times out.
    executor.shutdownNow();
  }

  /**
   * Returns a new mutable map, empty when the window doesn't exist.
   */
  Map<String, String> readPreferences(String storageId) {
    HashMap<String, String> preferences = new HashMap<>();
    // Reads the committed window state
    Portlet storeWindow = layoutService.loadCommitted(storageId);
    if (storeWindow != null) {
      Iterator<Preference> storeWindowPreferences = storeWindow.iterator();
      while (storeWindowPreferences.hasNext()) {
        Preference preference = storeWindowPreferences.next();
        preferences.put(preference.getName(), preference.getValue());
      }
    }
    return preferences;
  }

  void writePreferences(String storageId, Map<String, String> values) {
    Portlet storePortlet = layoutService.loadCommitted(storageId);
    if (storePortlet == null) {
      LOG.debug("Window {} no longer exists, its preferences are not written", storageId);
      return;
    }

    // Existing preferences are copied in stored order so names absent from values survive; values
    // then overwrite same-named ones.
    Map<String, Preference> preferences = new LinkedHashMap<>();
    Iterator<Preference> storePreferences = storePortlet.iterator();
    while (storePreferences.hasNext()) {
      Preference preference = storePreferences.next();
      preferences.put(preference.getName(), preference);
    }
    Portlet updatedStorePortlet = new Portlet(preferences);
    values.forEach(updatedStorePortlet::setValue);
    layoutService.saveCommitted(storageId, updatedStorePortlet);
  }

  private <T> T withWindowLock(String storageId, Supplier<T> task) {
    // floorMod keeps negative hash codes in range: a hash of -1 picks lock 63, where % would give
    // -1.
    ReentrantLock windowLock = windowLocks[Math.floorMod(storageId.hashCode(), windowLocks.length)];
    windowLock.lock();
    try {
      return task.get();
    } finally {
      windowLock.unlock();
    }
  }

  private <T> T callInOwnRequest(Supplier<T> task) {
    // No window lock is taken here, so a read can interleave with a locked write on the same
    // window.
    return await(executor.submit(() -> callInRequest(task)));
  }

  private <T> T await(Future<T> task) {
    try {
      return task.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new WindowPreferencesTimeoutException("Interrupted while reading or writing window preferences", e);
    } catch (TimeoutException e) {
      throw new WindowPreferencesTimeoutException("Window preferences not read or written in time", e);
    } catch (ExecutionException e) {
      // Runtime exceptions from the task propagate with their own type; checked exceptions and
      // errors are wrapped.
      if (e.getCause() instanceof RuntimeException runtimeException) {
        throw runtimeException;
      }
      throw new IllegalStateException("Unable to read or write window preferences", e.getCause());
    }
  }

}
