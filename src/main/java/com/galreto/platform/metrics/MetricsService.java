/*
 * Every five seconds, copies each system public metric into the GaugeService as a gauge, and
 * registers a DatadogMetricWriter bean marked for metric export so those values can be shipped to
 * Datadog. The writer's tags are built once from the configured tags plus app, profile and host
 * tags. The host name comes from a local host lookup taken in the constructor, before the writer
 * bean is built. If that lookup fails, a random UUID is used.
 */
package com.galreto.platform.metrics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.ExportMetricWriter;
import org.springframework.boot.actuate.endpoint.SystemPublicMetrics;
import org.springframework.boot.actuate.metrics.GaugeService;
import org.springframework.boot.actuate.metrics.Metric;
import org.springframework.boot.actuate.metrics.writer.MetricWriter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ComponentScan
@EnableScheduling
public class MetricsService {

  private Logger logger = LoggerFactory.getLogger(MetricsService.class);

  @Value("${spring.application.name}")
  private String applicationName;

  @Value("${spring.profiles.active:default}")
  private String profileName;

  private MetricsConfiguration metricsConfiguration;
  private GaugeService gaugeService;
  private SystemPublicMetrics systemPublicMetrics;

  private String hostName;
  private String[] datadogTags;

  /**
   * Starts at -1 so the trace message is logged on the first run. After that it is reset every 180
   * runs, which is about every 15 minutes at the five-second rate.
   */
  private int reportCount = -1;

  MetricsService(@Autowired MetricsConfiguration metricsConfiguration,
                 @Autowired GaugeService gaugeService,
                 @Autowired SystemPublicMetrics systemPublicMetrics) {
    this.metricsConfiguration = metricsConfiguration;
    this.gaugeService = gaugeService;
    this.systemPublicMetrics = systemPublicMetrics;
    try {
      this.hostName = InetAddress.getLocalHost().getHostName();
      logger.info("Current HostName:" + hostName);
    } catch (UnknownHostException e) {
      // A random value keeps the host tag present and distinct for this instance even when no name
      // can be resolved.
      this.hostName = UUID.randomUUID().toString();
    }
  }

  @Bean
  @ExportMetricWriter
  MetricWriter metricWriter() {
    // getDatadogTags is called here and again below, and the second call returns the cached array,
    // so the logged tags match the ones passed to the writer.
    logger.info("Setting up DatadogMetricWriter with prefix '{}', host '{}', port '{}', and default tags '{}'",
      metricsConfiguration.getPrefix(),
      metricsConfiguration.getHost(),
      metricsConfiguration.getPort(),
      getDatadogTags());
    return new DatadogMetricWriter(metricsConfiguration.getPrefix(),
      metricsConfiguration.getHost(),
      metricsConfiguration.getPort(),
      getDatadogTags());
  }

  /**
   * Caching matters because the first call appends to the list from the configuration. Without the
   * cache, the second call in metricWriter would add the app, profile and host tags a second time.
   */
  private String[] getDatadogTags() {
    if (datadogTags != null) {
      return datadogTags;
    }
    List<String> tags = metricsConfiguration.getTags();
    tags.add("app:" + applicationName);
    tags.add("profile:" + profileName);
    tags.add("host:" + hostName);
    datadogTags = tags.toArray(new String[]{});
    return datadogTags;
  }

  /**
   * Report spring metrics to datadog
   */
  @Scheduled(fixedRate = 5000)
  public void reportMetrics() {
    // Sequence: -1 becomes 0, then 1 after the increment, and it climbs to 180, where it resets to
    // 0 and logs again.
    if (reportCount == -1 || reportCount == 180) {
      logger.trace("Reporting metrics to datadog.");
      reportCount = 0;
    }
    for (Metric<?> springMetric : systemPublicMetrics.metrics()) {
      // Submitting each value as a gauge overwrites the previous reading, so only the latest value
      // is kept for each name.
      gaugeService.submit(springMetric.getName(), springMetric.getValue().doubleValue());
    }
    reportCount++;
  }

}
