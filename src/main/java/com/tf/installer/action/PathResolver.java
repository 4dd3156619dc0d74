package com.tf.installer.action;

public class PathResolver
{

  /**
   * @return the directory that the environment variable {@code name} points to
   */
  public static String resolve(String name)
  {
    return System.getenv(name);
  }
}
