/*
 * Spring Boot binds the datadog.* properties into these mutable fields through the setters. Any
 * value left unset keeps the initial value shown here, so a bare configuration targets
 * localhost:8125 with no prefix and no extra tags.
 */
package com.galreto.platform.metrics;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The {@code datadog.*} settings: where the DogStatsD agent listens, the metric prefix and the
 * extra tags (comma-separated).
 */
@Component
@ConfigurationProperties(prefix = "datadog")
public class MetricsConfiguration {

  private String prefix;
  private String host = "localhost";
  /**
   * 8125 is the standard DogStatsD UDP port. The tests override it with the datadog.port system
   * property.
   */
  private int port = 8125;
  private List<String> tags = new ArrayList<>();

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  /**
   * Hands back the stored list object itself, so a caller that modifies it changes the
   * configuration.
   */
  public List<String> getTags() {
    return tags;
  }

  public void setTags(List<String> tags) {
    this.tags = tags;
  }
}
