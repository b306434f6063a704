package com.sonar.ucfg;

/**
 * Stand-in for the analysis engine's UCFG library: the label of a block that a jump goes to.
 */
public class Label {
  final String id;

  Label(String id) {
    this.id = id;
  }
}
