/*
 * Forwards Spring Boot actuator metric writes to a StatsD client: counter deltas are sent as
 * counts and whole metric values as gauges, all under the prefix, host, port and tags fixed at
 * construction. Any error thrown while sending is logged and not rethrown, so metric delivery
 * problems do not reach the caller.
 */
package com.galreto.platform.metrics;

import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.metrics.Metric;
import org.springframework.boot.actuate.metrics.writer.Delta;
import org.springframework.boot.actuate.metrics.writer.MetricWriter;

public class DatadogMetricWriter implements MetricWriter {

  private Logger logger = LoggerFactory.getLogger(DatadogMetricWriter.class);
  private StatsDClient statsd;

  public DatadogMetricWriter(String prefix, String host, int port, String[] tags) {
    statsd = new NonBlockingStatsDClient(prefix, host, port, tags);
  }

  @Override
  public void increment(Delta<?> delta) {
    try {
      // The delta is converted with longValue, so a fractional delta is truncated, for example 2.7
      // is sent as a count of 2.
      statsd.count(delta.getName(), delta.getValue().longValue());
    } catch (Throwable e) {
      logger.error("Error logging metrics to Datadog", e);
    }
  }

  @Override
  public void reset(String metricName) {

  }

  @Override
  public void set(Metric<?> metric) {
    try {
      // Each set replaces the gauge with the metric's current value, converted to double.
      statsd.recordGaugeValue(metric.getName(), metric.getValue().doubleValue());
    } catch (Throwable e) {
      logger.error("Error logging metrics to Datadog", e);
    }
  }
}
