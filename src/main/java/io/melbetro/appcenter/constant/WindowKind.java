package io.melbetro.appcenter.constant;

/**
 * Where the window of a setting stands.
 */
public enum WindowKind {
  PAGE
}
