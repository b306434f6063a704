package com.sonar.ucfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Stand-in for the analysis engine's UCFG library: builds a {@link UCFG} from its parameters and
 * blocks. Each block holds its instructions and ends with a jump or a return.
 */
public class UCFGBuilder {

  /** The location of what has no place in a source file. */
  public static final LocationInFile LOC = new LocationInFile("", 0, 0, 0, 0);

  private final String methodId;
  private final List<Expression.Variable> parameters = new ArrayList<>();
  private final List<BlockBuilder> entryBlocks = new ArrayList<>();
  private final List<BlockBuilder> blocks = new ArrayList<>();
  @Nullable
  private LocationInFile location;

  private UCFGBuilder(String methodId) {
    this.methodId = methodId;
  }

  public static UCFGBuilder createUCFGForMethod(String methodId) {
    return new UCFGBuilder(methodId);
  }

  public void addMethodParam(Expression.Variable parameter) {
    parameters.add(parameter);
  }

  /** A starting block is also one of the UCFG's blocks. */
  public void addStartingBlock(BlockBuilder block) {
    entryBlocks.add(block);
    blocks.add(block);
  }

  public void addBasicBlock(BlockBuilder block) {
    blocks.add(block);
  }

  public void at(LocationInFile location) {
    this.location = location;
  }

  public UCFG build() {
    return new UCFG(methodId, parameters, entryBlocks, blocks, location);
  }

  public static BlockBuilder newBasicBlock(String label) {
    return newBasicBlock(label, LOC);
  }

  public static BlockBuilder newBasicBlock(String label, LocationInFile location) {
    return new BlockBuilder(label, location);
  }

  public static Label createLabel(String label) {
    return new Label(label);
  }

  public static Expression constant(String value) {
    return new Expression.Constant(value);
  }

  public static Expression.Variable variableWithId(String id) {
    return new Expression.Variable(id);
  }

  public static Expression fieldAccess(Expression.Variable object, Expression.Variable field) {
    return new Expression.FieldAccess(object, field);
  }

  /** One instruction: a call assigned to a target, or a new object when methodId is null. */
  static class Instruction {
    final Expression target;
    @Nullable
    final String methodId;
    final List<Expression> arguments;
    @Nullable
    final String newObjectType;
    final LocationInFile location;

    private Instruction(Expression target, @Nullable String methodId, List<Expression> arguments, @Nullable String newObjectType,
      LocationInFile location) {
      this.target = target;
      this.methodId = methodId;
      this.arguments = List.copyOf(arguments);
      this.newObjectType = newObjectType;
      this.location = location;
    }
  }

  public static class BlockBuilder {
    final String label;
    final LocationInFile location;
    final List<Instruction> instructions = new ArrayList<>();
    // a block ends with either a jump or a return
    final List<Label> jumps = new ArrayList<>();
    @Nullable
    Expression returnedValue;
    @Nullable
    LocationInFile returnLocation;

    private BlockBuilder(String label, LocationInFile location) {
      this.label = label;
      this.location = location;
    }

    public void assignTo(Expression target, String methodId, List<Expression> arguments, LocationInFile location) {
      instructions.add(new Instruction(target, methodId, arguments, null, location));
    }

    public void newObject(Expression target, String type) {
      newObject(target, type, LOC);
    }

    public void newObject(Expression target, String type, LocationInFile location) {
      instructions.add(new Instruction(target, null, List.of(), type, location));
    }

    public void jumpTo(Label... labels) {
      jumps.addAll(Arrays.asList(labels));
    }

    public void ret(Expression value) {
      ret(value, LOC);
    }

    public void ret(Expression value, LocationInFile location) {
      returnedValue = value;
      returnLocation = location;
    }
  }
}
