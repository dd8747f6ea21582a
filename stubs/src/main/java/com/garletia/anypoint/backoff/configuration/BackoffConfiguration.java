// Stand-in for the platform's backoff library: when and how far a scheduled task backs off. After an answer with one of the
// status codes the task's delay grows by the backoff base for each of up to "steps" outages in a
// row, capped at the multiplier, and spread by the dispersion; each other answer undoes "steps"
// of backon.
package com.garletia.anypoint.backoff.configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BackoffConfiguration {

  private final boolean enabled;
  private final Set<Integer> statusCodes;
  private final double base;
  private final double multiplier;
  private final double dispersion;
  private final int backoffSteps;
  private final int backonSteps;

  private BackoffConfiguration(Builder builder) {
    this.enabled = builder.enabled;
    this.statusCodes = builder.statusCodes;
    this.base = builder.base;
    this.multiplier = builder.multiplier;
    this.dispersion = builder.dispersion;
    this.backoffSteps = builder.backoffSteps;
    this.backonSteps = builder.backonSteps;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isOutage(int statusCode) {
    return statusCodes.contains(statusCode);
  }

  public int getBackoffSteps() {
    return backoffSteps;
  }

  public int getBackonSteps() {
    return backonSteps;
  }

  /** How many times the normal delay to wait at a backoff level, with a random spread. */
  public double factor(int level, double random) {
    double factor = Math.min(Math.pow(base, level), multiplier);
    return level == 0 ? 1 : factor * (1 + dispersion * (2 * random - 1));
  }

  public static class Builder {
    private final boolean enabled;
    private final Set<Integer> statusCodes = new HashSet<>();
    private double base = 1;
    private double multiplier = 1;
    private double dispersion;
    private int backoffSteps;
    private int backonSteps = 1;

    public Builder(boolean enabled) {
      this.enabled = enabled;
    }

    /** Adds to the codes given before. */
    public Builder statusCodes(Integer... codes) {
      statusCodes.addAll(Arrays.asList(codes));
      return this;
    }

    public Builder backoff(double base, double multiplier, double dispersion, int steps) {
      this.base = base;
      this.multiplier = multiplier;
      this.dispersion = dispersion;
      this.backoffSteps = steps;
      return this;
    }

    public Builder backon(double base, double multiplier, double dispersion, int steps) {
      this.backonSteps = steps;
      return this;
    }

    public BackoffConfiguration build() {
      return new BackoffConfiguration(this);
    }
  }
}
