package com.sonar.ucfg;

/**
 * Stand-in for the analysis engine's UCFG library, which no registry serves: an operand of an
 * instruction, a variable, a constant or a field of a variable.
 */
public abstract class Expression {

  private Expression() {
  }

  public static class Variable extends Expression {
    final String id;

    public Variable(String id) {
      this.id = id;
    }
  }

  static class Constant extends Expression {
    final String value;

    Constant(String value) {
      this.value = value;
    }
  }

  static class FieldAccess extends Expression {
    final Variable object;
    final Variable field;

    FieldAccess(Variable object, Variable field) {
      this.object = object;
      this.field = field;
    }
  }
}
