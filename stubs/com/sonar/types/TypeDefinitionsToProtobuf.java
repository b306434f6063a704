package com.sonar.types;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Stand-in for the analysis engine's UCFG library: writes one type definition per call as a
 * length-delimited protobuf message, field 1 of the stream, so that a stream of many appended
 * definitions reads as one message whose field 1 repeats.
 * <pre>
 * TypeDefinition 1 id, 2 base_classes (repeated string), 3 fields (repeated Field)
 * Field          1 name, 2 type
 * </pre>
 */
public class TypeDefinitionsToProtobuf {

  private TypeDefinitionsToProtobuf() {
  }

  public static void serialize(TypeDefinition typeDefinition, OutputStream stream) throws IOException {
    ByteString.Output bytes = ByteString.newOutput();
    CodedOutputStream message = CodedOutputStream.newInstance(bytes);
    message.writeString(1, typeDefinition.id());
    for (String baseClassName : typeDefinition.baseClassNames) {
      message.writeString(2, baseClassName);
    }
    for (Map.Entry<String, String> field : typeDefinition.fields.entrySet()) {
      message.writeTag(3, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      message.writeUInt32NoTag(CodedOutputStream.computeStringSize(1, field.getKey()) + CodedOutputStream.computeStringSize(2, field.getValue()));
      message.writeString(1, field.getKey());
      message.writeString(2, field.getValue());
    }
    message.flush();
    CodedOutputStream out = CodedOutputStream.newInstance(stream);
    out.writeBytes(1, bytes.toByteString());
    out.flush();
  }
}
