/*
 * Holds the name string of the app's one custom permission, INCOMING_CALL.
 */
package com.jalrodex.business.service;

public final class Manifest {
  public static final class permission {
    public static final String INCOMING_CALL = "com.jalrodex.business.service.permission.INCOMING_CALL";
  }
}
