// Stand-in for the maker's support library (com.renletro.utils.monitor): accumulates measurements into summary figures.
package com.renletro.utils.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.renletro.utils.data.mime.json.DefaultJsonMarshaler;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.json.ToJSON;

/**
 * Counts measurements (latencies in milliseconds) and keeps their exact minimum, mean and maximum,
 * and a histogram of {@code steps} equal buckets over [min, max] from which the median and 95th
 * percentile are estimated; values outside the range count in the end buckets. Measurements may be
 * tagged, each tag feeding a sub-accumulator of its own. Iterating gives this accumulator, then one
 * per tag. Its JSON form is an object of the figures, with a "tags" array of the tags' figures.
 */
public class Accumulator implements Iterable<Accumulator>, ToJSON {

  private static final double MILLIS_PER_MINUTE = 60000.0;

  private final double low;
  private final double high;
  private final int steps;
  private final String name;
  private final long[] buckets;
  private final long created = System.currentTimeMillis();
  private final Map<String, Accumulator> tags = new LinkedHashMap<String, Accumulator>();

  private int count;
  private double sum;
  private double min;
  private double max;

  public Accumulator(double min, double max, int steps, String name) {
    if (!(max > min) || 0 >= steps) {
      throw new IllegalArgumentException("Accumulator " + name + " needs min < max and steps > 0");
    }
    this.low = min;
    this.high = max;
    this.steps = steps;
    this.name = name;
    this.buckets = new long[steps];
  }

  /** Adds a measurement, also to the sub-accumulator of each (non-empty) tag. */
  public synchronized void add(double value, String... tags) {
    record(value);
    if (null != tags) {
      for (String tag : tags) {
        if (null == tag || 0 == tag.trim().length()) {
          continue;
        }
        String t = tag.trim();
        Accumulator sub = this.tags.get(t);
        if (null == sub) {
          sub = new Accumulator(low, high, steps, t);
          this.tags.put(t, sub);
        }
        sub.add(value);
      }
    }
  }

  private void record(double value) {
    if (0 == count || value < min) min = value;
    if (0 == count || value > max) max = value;
    count++;
    sum += value;
    int b = (int) Math.floor((value - low) / (high - low) * steps);
    buckets[Math.max(0, Math.min(steps - 1, b))]++;
  }

  /** The sub-accumulator of a tag, or null when that tag was never given. */
  public synchronized Accumulator forTag(String tag) {
    return null == tag ? null : tags.get(tag.trim());
  }

  public synchronized int count() {
    return count;
  }

  public synchronized int tagCount() {
    return tags.size();
  }

  public String name() {
    return name;
  }

  /** Measurements per minute since this accumulator was created, over at least one minute. */
  public synchronized double rate() {
    double minutes = Math.max(1.0, (System.currentTimeMillis() - created) / MILLIS_PER_MINUTE);
    return count / minutes;
  }

  public synchronized double min() {
    return min;
  }

  public synchronized double max() {
    return max;
  }

  public synchronized double mean() {
    return 0 == count ? 0.0 : sum / count;
  }

  public synchronized double median() {
    return percentile(0.5);
  }

  public synchronized double the95thPercentile() {
    return percentile(0.95);
  }

  /** Interpolates within the bucket holding the fraction p of the measurements. */
  private double percentile(double p) {
    if (0 == count) {
      return 0.0;
    }
    double width = (high - low) / steps;
    double rank = p * count;
    long below = 0;
    for (int i = 0; i < steps; i++) {
      if (0 != buckets[i] && below + buckets[i] >= rank) {
        double estimate = low + width * (i + (rank - below) / buckets[i]);
        return Math.max(min, Math.min(max, estimate));
      }
      below += buckets[i];
    }
    return max;
  }

  /** This accumulator, then those of the tags in the order they first appeared. */
  @Override
  public synchronized Iterator<Accumulator> iterator() {
    List<Accumulator> all = new ArrayList<Accumulator>(1 + tags.size());
    all.add(this);
    all.addAll(tags.values());
    return all.iterator();
  }

  @Override
  public Marshaler createMarshaller() {
    return new JsonForm();
  }

  /** Writes accumulators, alone or in arrays and collections, as JSON. */
  public static class JsonForm extends DefaultJsonMarshaler {

    @Override
    public void marshal(Object data, JsonWriter writer) throws IOException, MarshalerException {
      if (data instanceof Accumulator) {
        write((Accumulator) data, writer);
      } else {
        writer.writeValue(data);
      }
    }

    private static void write(Accumulator a, JsonWriter writer) throws IOException {
      List<Accumulator> tagged;
      writer.writeStartObject();
      synchronized (a) {
        writer.writeField("name", a.name);
        writer.writeField("count", a.count);
        writer.writeField("rate", a.rate());
        writer.writeField("min", a.min);
        writer.writeField("mean", a.mean());
        writer.writeField("median", a.median());
        writer.writeField("95th", a.the95thPercentile());
        writer.writeField("max", a.max);
        tagged = new ArrayList<Accumulator>(a.tags.values());
      }
      if (!tagged.isEmpty()) {
        writer.writeFieldName("tags");
        writer.writeStartArray();
        for (Accumulator t : tagged) {
          write(t, writer);
        }
        writer.writeEndArray();
      }
      writer.writeEndObject();
    }
  }

  @Override
  public synchronized String toString() {
    return name + "[count=" + count + ", min=" + min + ", mean=" + mean() + ", median=" + median()
        + ", 95th=" + the95thPercentile() + ", max=" + max + "]";
  }
}
