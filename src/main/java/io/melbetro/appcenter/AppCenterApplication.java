/*
 * Starts the Spring Boot application, which scans this package and its subpackages for the
 * services and storages.
 */
package io.melbetro.appcenter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AppCenterApplication {

  public static void main(String[] args) {
    SpringApplication.run(AppCenterApplication.class, args);
  }

}
