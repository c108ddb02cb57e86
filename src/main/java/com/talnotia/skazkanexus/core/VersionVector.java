/*
 * Holds six component version numbers; supports compares only schema, and display prints all six
 * in a fixed labelled order.
 */
package com.talnotia.skazkanexus.core;

public record VersionVector(int app, int cfg, int reg, int srv, int ops, int schema) {
  public boolean supports(int requiredSchema) {
    return schema >= requiredSchema;
  }

  public String display() {
    return "APP " + app + " | CFG " + cfg + " | REG " + reg
        + " | SRV " + srv + " | OPS " + ops + " | SCHEMA " + schema;
  }
}
