package com.sonar.types;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the analysis engine's UCFG library: a class, its base classes and its fields (name
 * to fully qualified name).
 */
public class TypeDefinition {
  private final String id;
  final Set<String> baseClassNames;
  final Map<String, String> fields;

  public TypeDefinition(String id, Set<String> baseClassNames, Map<String, String> fields) {
    this.id = id;
    this.baseClassNames = Set.copyOf(baseClassNames);
    this.fields = Map.copyOf(fields);
  }

  public String id() {
    return id;
  }
}
