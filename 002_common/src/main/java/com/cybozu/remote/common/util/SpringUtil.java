/*
 * Looks up beans by type or by name through the context stored in ApplicationContextHolder.
 */
package com.cybozu.remote.common.util;

public class SpringUtil {

  public static <T> T getBean(Class<T> clazz) {
    return ApplicationContextHolder.getCurrentApplicationContext().getBean(clazz);
  }

  public static Object getBean(String beanName) {
    return ApplicationContextHolder.getCurrentApplicationContext().getBean(beanName);

  }

}
