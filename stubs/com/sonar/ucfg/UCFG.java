package com.sonar.ucfg;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Stand-in for the analysis engine's UCFG library: the control-flow graph of one method, built by
 * {@link UCFGBuilder}.
 */
public class UCFG {
  private final String methodId;
  final List<Expression.Variable> parameters;
  final List<UCFGBuilder.BlockBuilder> entryBlocks;
  final List<UCFGBuilder.BlockBuilder> blocks;
  @Nullable
  final LocationInFile location;

  UCFG(String methodId, List<Expression.Variable> parameters, List<UCFGBuilder.BlockBuilder> entryBlocks,
    List<UCFGBuilder.BlockBuilder> blocks, @Nullable LocationInFile location) {
    this.methodId = methodId;
    this.parameters = List.copyOf(parameters);
    this.entryBlocks = List.copyOf(entryBlocks);
    this.blocks = List.copyOf(blocks);
    this.location = location;
  }

  public String methodId() {
    return methodId;
  }
}
