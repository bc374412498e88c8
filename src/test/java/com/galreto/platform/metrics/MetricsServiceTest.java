/*
 * Opens a UDP socket on a free localhost port and publishes that port as datadog.port before the
 * Spring context binds it, so the application's metric export sends its datagrams to the test.
 * Each test then reads datagrams until it finds a line with the expected metric name and checks
 * the whole DogStatsD line, including the tag suffix. All tests share the one static socket, so
 * lines from periodic exports or other tests are skipped rather than failing a check.
 */
package com.galreto.platform.metrics;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.CounterService;
import org.springframework.boot.actuate.metrics.GaugeService;
import org.springframework.boot.actuate.metrics.Metric;
import org.springframework.boot.actuate.metrics.writer.Delta;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Runs the example application against a UDP socket standing where the Datadog agent listens.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"spring.application.name=test", "datadog.prefix=test",
  "datadog.tags=team:ops", "spring.metrics.export.delay-millis=100"})
public class MetricsServiceTest {

  private static DatagramSocket socket;
  private static String tags;

  @Rule
  public OutputCapture output = new OutputCapture();

  @Autowired
  private CounterService counterService;

  @Autowired
  private GaugeService gaugeService;

  @BeforeClass
  public static void listen() throws Exception {
    // Port 0 lets the operating system choose a free port, which avoids clashing with a real agent
    // on 8125.
    socket = new DatagramSocket(0, InetAddress.getByName("localhost"));
    socket.setSoTimeout(15000);
    System.setProperty("datadog.port", String.valueOf(socket.getLocalPort()));
    // The app and team entries match the spring.application.name and datadog.tags properties set
    // on the class.
    tags = "|#host:" + InetAddress.getLocalHost().getHostName() + ",profile:default,app:test,team:ops";
  }

  /** Returns the first line received that starts with the given text. */
  private static String receive(String start) throws Exception {
    // Each blocking receive can wait up to 15 seconds on its own. A call that starts waiting at
    // 14.9s can therefore run to about 30s, or end with a SocketTimeoutException instead of the
    // AssertionError.
    long end = System.currentTimeMillis() + 15000;
    byte[] buffer = new byte[8192];
    while (System.currentTimeMillis() < end) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      socket.receive(packet);
      // The buffer is reused, so only getLength bytes are decoded. A single datagram may hold
      // several newline-separated metrics.
      for (String line : new String(packet.getData(), 0, packet.getLength(), "UTF-8").split("\n")) {
        if (line.startsWith(start)) {
          return line;
        }
      }
    }
    throw new AssertionError("Nothing received starting with " + start);
  }

  @Test
  public void systemMetricsArriveAsGaugesWithEachTagOnce() throws Exception {
    // The memory value changes between runs, so only its digits are matched.
    assertThat(receive("test.gauge.mem:")).matches("test\\.gauge\\.mem:\\d+\\|g" + Pattern.quote(tags));
  }

  @Test
  public void countersArriveAsCounts() throws Exception {
    counterService.increment("jobs");
    assertThat(receive("test.counter.jobs:")).isEqualTo("test.counter.jobs:1|c" + tags);
  }

  @Test
  public void gaugesArriveWithTheirFullValue() throws Exception {
    // 16777217 cannot be held exactly as a float and would arrive as 16777216 if it were rounded
    // through one.
    gaugeService.submit("big", 16777217);
    assertThat(receive("test.gauge.big:")).isEqualTo("test.gauge.big:16777217|g" + tags);
  }

  @Test
  public void failuresAreLoggedNotThrown() throws Exception {
    // An empty tag array gives lines with no tag suffix, and the writer prefix keeps these lines
    // apart from the application's.
    DatadogMetricWriter writer = new DatadogMetricWriter("writer", "localhost", socket.getLocalPort(),
      new String[]{});
    // The null delta value makes this write fail. The following set proves that the writer keeps
    // working and logs the error.
    writer.increment(new Delta<Long>("broken", null));
    writer.set(new Metric<Integer>("after", 1));
    assertThat(receive("writer.")).isEqualTo("writer.after:1|g");
    assertThat(output.toString()).contains("Error logging metrics to Datadog");
  }
}
