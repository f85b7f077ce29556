/*
 * Lets static code reach the Spring context: Spring passes it to setApplicationContext when it
 * creates this component, and the static methods read it back.
 */
package com.cybozu.remote.common.util;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextHolder implements ApplicationContextAware {

  /**
   * Null until Spring has created this component.
   */
  private static ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext ac) {
    applicationContext = ac;
  }

  public static ApplicationContext getCurrentApplicationContext() {
    return applicationContext;
  }

  public static void exit() {
    SpringApplication.exit(applicationContext);
  }
}
