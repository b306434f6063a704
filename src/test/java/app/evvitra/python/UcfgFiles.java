/*
 * A test helper that runs the generator on a source and decodes its protobuf output with
 * UnknownFieldSet, addressing fields by number since no schema is loaded. read turns each .ucfg
 * file into lines that the tests compare with plain strings. messages, strings and string expose
 * raw fields, which the tests use for the type definitions.
 */
package app.evvitra.python;

import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;
import org.sonar.plugins.python.api.PythonVisitorContext;
import org.sonar.python.TestPythonVisitorRunner;

/** Generates UCFGs of Python sources and reads them back, with the field numbers of UCFGtoProtobuf. */
final class UcfgFiles {

  private UcfgFiles() {
  }

  /** Writes the source as fileName, runs a generator of its own on it, and reads the output. */
  static Map<String, Map<String, List<String>>> generate(TemporaryFolder tmp, String fileName, String source) throws IOException {
    // A new folder per call, so each generation reads only its own output.
    File file = tmp.newFolder().toPath().resolve(fileName).toFile();
    Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
    PythonVisitorContext context = TestPythonVisitorRunner.createContext(file);
    File out = file.getParentFile();
    // The source's folder is the output root, so files land in its ucfg2/python subdirectory.
    context.rootTree().accept(new PythonUcfgGenerator(context.pythonFile(), out));
    return read(out.toPath().resolve("ucfg2/python"));
  }

  /** Each UCFG file's method id with its blocks by label, as lines: "lhs = name(args)", then "ret v" or "jump labels". */
  static Map<String, Map<String, List<String>>> read(Path dir) throws IOException {
    Map<String, Map<String, List<String>>> ucfgs = new HashMap<>();
    try (Stream<Path> files = Files.list(dir)) {
      for (Path file : files.filter(f -> f.toString().endsWith(".ucfg")).collect(Collectors.toList())) {
        // The field numbers used are these. UCFG: 1 method id, 4 blocks. Block: 1 label, 2
        // instructions, 3 jump, 4 return. Instruction: 1 call or 2 new object, each with 2 target,
        // 3 method id or type, and 4 arguments.
        UnknownFieldSet ucfg = UnknownFieldSet.parseFrom(Files.readAllBytes(file));
        Map<String, List<String>> blocks = new HashMap<>();
        for (UnknownFieldSet block : messages(ucfg, 4)) {
          List<String> lines = new ArrayList<>();
          for (UnknownFieldSet instruction : messages(block, 2)) {
            UnknownFieldSet call = instruction.hasField(1) ? messages(instruction, 1).get(0) : messages(instruction, 2).get(0);
            String arguments = messages(call, 4).stream().map(UcfgFiles::expression).collect(Collectors.joining(", "));
            lines.add(expression(messages(call, 2).get(0)) + " = " + (instruction.hasField(1) ? string(call, 3) + "(" + arguments + ")" : "new " + string(call, 3)));
          }
          // A block with field 4 returns; otherwise its jump message lists the target labels in
          // field 1.
          lines.add(block.hasField(4)
            ? "ret " + expression(messages(messages(block, 4).get(0), 2).get(0))
            : "jump " + String.join(" ", strings(messages(block, 3).get(0), 1)));
          // Blocks are keyed by label and UCFGs by method id, so a repeated key keeps the last one
          // read.
          blocks.put(string(block, 1), lines);
        }
        ucfgs.put(string(ucfg, 1), blocks);
      }
    }
    return ucfgs;
  }

  /** The messages of field 1 of all.typedefs, or of any message's repeated field. */
  static List<UnknownFieldSet> messages(UnknownFieldSet message, int field) {
    // An absent field yields an empty list, so the get(0) calls that follow throw when a field is
    // missing. A parse failure is rethrown unchecked because the lambda cannot throw IOException.
    return message.getField(field).getLengthDelimitedList().stream().map(bytes -> {
      try {
        return UnknownFieldSet.parseFrom(bytes);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }).collect(Collectors.toList());
  }

  static List<String> strings(UnknownFieldSet message, int field) {
    return message.getField(field).getLengthDelimitedList().stream().map(ByteString::toStringUtf8).collect(Collectors.toList());
  }

  static String string(UnknownFieldSet message, int field) {
    return strings(message, field).get(0);
  }

  private static String expression(UnknownFieldSet expression) {
    // Field 1 is a variable id, field 2 a constant shown quoted, and field 3 a field access shown
    // as object.field.
    if (expression.hasField(1)) {
      return string(expression, 1);
    }
    if (expression.hasField(2)) {
      return "\"" + string(expression, 2) + "\"";
    }
    UnknownFieldSet fieldAccess = messages(expression, 3).get(0);
    return string(fieldAccess, 1) + "." + string(fieldAccess, 2);
  }
}
