/*
 * Holds a failure count and backoff deadline for each route in RoutePolicy order. Callers report
 * outcomes through recordFailure or recordSuccess, using the same millisecond clock they pass to
 * select.
 */
package com.talnotia.skazkanexus.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Picks the first route in policy order that is not backing off after failures. */
public final class RouteSelector {
  private static final class State {
    int failures;
    long unavailableUntilMs;
  }

  /**
   * Insertion order equals policy order, and select relies on that for preference.
   */
  private final Map<String, State> states = new LinkedHashMap<>();

  public RouteSelector() {
    for (String route : RoutePolicy.order()) states.put(route, new State());
  }

  public String select(long nowMs) {
    for (Map.Entry<String, State> entry : states.entrySet()) {
      if (entry.getValue().unavailableUntilMs <= nowMs) return entry.getKey();
    }
    // Null means every route is still backing off.
    return null;
  }

  public void recordFailure(String route, long nowMs) {
    State state = state(route);
    // The count is capped at 10 and shifted down by one, so the first failure asks BackoffPolicy
    // for attempt 0, seeded by the route name's hash.
    state.failures = Math.min(state.failures + 1, 10);
    state.unavailableUntilMs =
        nowMs + BackoffPolicy.delayMs(state.failures - 1, route.hashCode());
  }

  public void recordSuccess(String route) {
    State state = state(route);
    state.failures = 0;
    state.unavailableUntilMs = 0L;
  }

  public int failureCount(String route) {
    return state(route).failures;
  }

  private State state(String route) {
    State state = states.get(route);
    if (state == null) throw new IllegalArgumentException("Unknown route: " + route);
    return state;
  }
}
