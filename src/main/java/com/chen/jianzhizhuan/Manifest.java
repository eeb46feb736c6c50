/*
 * Holds the app's custom JPush message permission name as a string constant.
 */
package com.chen.jianzhizhuan;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.chen.jianzhizhuan.permission.JPUSH_MESSAGE";
  }
}
