// Stand-in for the portal's file storage: file contents in memory by id.
package org.exoplatform.commons.file.services;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;

@Service
public class FileService {

  private final AtomicLong        lastId = new AtomicLong();

  private final Map<Long, byte[]> files  = new ConcurrentHashMap<>();

  /**
   * @return the id of the stored file
   */
  public long writeFile(String name, byte[] content) {
    long id = lastId.incrementAndGet();
    files.put(id, content.clone());
    return id;
  }

  public InputStream getFileAsStream(long id) throws FileStorageException {
    byte[] content = files.get(id);
    if (content == null) {
      throw new FileStorageException(String.format("Binary of file %s not found", id));
    }
    return new ByteArrayInputStream(content);
  }

}
