package com.sonar.ucfg;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the analysis engine's UCFG library: writes a UCFG as one protobuf message.
 * <pre>
 * UCFG        1 method_id, 2 parameters (repeated string), 3 entries (repeated block label),
 *             4 basic_blocks (repeated BasicBlock), 5 location
 * BasicBlock  1 id, 2 instructions (repeated Instruction), 3 jump, 4 ret, 5 location
 * Instruction 1 assign_call {1 location, 2 lhs, 3 method_id, 4 args (repeated Expression)}
 *             or 2 new_object {1 location, 2 lhs, 3 type}
 * Expression  1 var (string), 2 const (string) or 3 field_access {1 object, 2 field}
 * Jump        1 destinations (repeated block label)
 * Return      1 location, 2 value (Expression)
 * Location    1 file_id, 2 start_line, 3 start_line_offset, 4 end_line, 5 end_line_offset
 * </pre>
 */
public class UCFGtoProtobuf {

  private UCFGtoProtobuf() {
  }

  public static void toProtobufFile(UCFG ucfg, String path) throws IOException {
    try (OutputStream out = Files.newOutputStream(Paths.get(path))) {
      ucfg(ucfg).writeTo(out);
    }
  }

  private static ByteString ucfg(UCFG ucfg) throws IOException {
    Message message = new Message().string(1, ucfg.methodId());
    for (Expression.Variable parameter : ucfg.parameters) {
      message.string(2, parameter.id);
    }
    for (UCFGBuilder.BlockBuilder entry : ucfg.entryBlocks) {
      message.string(3, entry.label);
    }
    for (UCFGBuilder.BlockBuilder block : ucfg.blocks) {
      message.message(4, block(block));
    }
    if (ucfg.location != null) {
      message.message(5, location(ucfg.location));
    }
    return message.bytes();
  }

  private static ByteString block(UCFGBuilder.BlockBuilder block) throws IOException {
    Message message = new Message().string(1, block.label);
    for (UCFGBuilder.Instruction instruction : block.instructions) {
      message.message(2, instruction(instruction));
    }
    if (block.returnedValue != null) {
      message.message(4, new Message().message(1, location(block.returnLocation)).message(2, expression(block.returnedValue)).bytes());
    } else {
      Message jump = new Message();
      for (Label label : block.jumps) {
        jump.string(1, label.id);
      }
      message.message(3, jump.bytes());
    }
    return message.message(5, location(block.location)).bytes();
  }

  private static ByteString instruction(UCFGBuilder.Instruction instruction) throws IOException {
    Message message = new Message().message(1, location(instruction.location)).message(2, expression(instruction.target));
    if (instruction.methodId == null) {
      return new Message().message(2, message.string(3, instruction.newObjectType).bytes()).bytes();
    }
    message.string(3, instruction.methodId);
    for (Expression argument : instruction.arguments) {
      message.message(4, expression(argument));
    }
    return new Message().message(1, message.bytes()).bytes();
  }

  private static ByteString expression(Expression expression) throws IOException {
    if (expression instanceof Expression.Variable) {
      return new Message().string(1, ((Expression.Variable) expression).id).bytes();
    }
    if (expression instanceof Expression.Constant) {
      return new Message().string(2, ((Expression.Constant) expression).value).bytes();
    }
    Expression.FieldAccess fieldAccess = (Expression.FieldAccess) expression;
    return new Message().message(3, new Message().string(1, fieldAccess.object.id).string(2, fieldAccess.field.id).bytes()).bytes();
  }

  private static ByteString location(LocationInFile location) throws IOException {
    return new Message().string(1, location.fileId)
      .int32(2, location.startLine).int32(3, location.startLineOffset)
      .int32(4, location.endLine).int32(5, location.endLineOffset)
      .bytes();
  }

  /** The fields of one message, written in order. */
  private static class Message {
    private final ByteString.Output bytes = ByteString.newOutput();
    private final CodedOutputStream out = CodedOutputStream.newInstance(bytes);

    Message string(int field, String value) throws IOException {
      out.writeString(field, value);
      return this;
    }

    Message int32(int field, int value) throws IOException {
      out.writeInt32(field, value);
      return this;
    }

    Message message(int field, ByteString value) throws IOException {
      out.writeBytes(field, value);
      return this;
    }

    ByteString bytes() throws IOException {
      out.flush();
      return bytes.toByteString();
    }
  }
}
