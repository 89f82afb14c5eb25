/*
 * Kinds of application; createApplication stores LINK when none is given.
 */
package io.melbetro.appcenter.constant;

public enum ApplicationType {
  LINK
}
