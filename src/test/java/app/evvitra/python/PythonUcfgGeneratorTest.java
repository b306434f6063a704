/*
 * Runs the command-line example once over two files into one directory, then checks the UCFG ids,
 * block contents, file count and type definitions it writes. Another test runs the generator twice
 * on one file and compares the two outputs. UcfgFiles decodes the protobuf files for these checks.
 */
package app.evvitra.python;

import com.google.protobuf.UnknownFieldSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonar.plugins.python.api.PythonVisitorContext;
import org.sonar.python.TestPythonVisitorRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PythonUcfgGeneratorTest {

  @ClassRule
  public static final TemporaryFolder EXAMPLE = new TemporaryFolder();
  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A module-level call, a function, a class with __init__ and a class with no methods.
   */
  private static final String SHAPES = "print('start')\n"
    + "def hello(name):\n  return name\n"
    + "class Point:\n  def __init__(self, x):\n    self.x = x\n"
    + "class Empty:\n  pass\n";

  private static Path exampleOutput;

  /** The example does the engine's part once, on two files into one directory. */
  @BeforeClass
  public static void runExample() throws Exception {
    File shapes = EXAMPLE.newFile("shapes.py");
    Files.write(shapes.toPath(), SHAPES.getBytes(StandardCharsets.UTF_8));
    File second = EXAMPLE.newFile("second.py");
    Files.write(second.toPath(), "class Other:\n  pass\n".getBytes(StandardCharsets.UTF_8));
    String out = EXAMPLE.getRoot() + "/out";
    // GenerateUcfgs sits in the default package, which a named package cannot import, so main is
    // found by reflection. The cast to Object passes the array as the single argument instead of
    // spreading it.
    Class.forName("GenerateUcfgs").getMethod("main", String[].class).invoke(null, (Object) new String[] {out, shapes.getPath(), second.getPath()});
    // The generator writes under the ucfg2/python subdirectory of the directory it is given.
    exampleOutput = Path.of(out, "ucfg2/python");
  }

  @Test
  public void writesAUcfgForTheModuleEachFunctionAndEachClass() throws IOException {
    Map<String, Map<String, List<String>>> ucfgs = UcfgFiles.read(exampleOutput);
    // A module's id is its file URI followed by a number: 1 for the first file of the run and 2
    // for the second.
    String shapes = EXAMPLE.getRoot().toPath().resolve("shapes.py").toUri() + "1";
    String second = EXAMPLE.getRoot().toPath().resolve("second.py").toUri() + "2";
    // Eight ids: two modules, the function, three classes and the two predefined models; __init__
    // has no id of its own.
    assertEquals(Set.of(shapes, second, "shapes.hello", "shapes.Point", "shapes.Empty", "second.Other",
      "flask.globals.request", "!field_flask.wrappers.Request"), ucfgs.keySet());
    assertEquals(Map.of("1", List.of("%1 = print(\"start\")", "jump 2"), "2", List.of("ret \"implicit return\"")), ucfgs.get(shapes));
    assertEquals(Map.of("1", List.of("jump 2"), "2", List.of("ret name"), "3", List.of("ret \"implicit return\"")), ucfgs.get("shapes.hello"));
    // __init__ is written under its class and returns a new instance
    assertEquals(Map.of("1", List.of("jump 2"), "2", List.of("self.x = __id(x)", "jump 3"), "3", List.of("%1 = new shapes.Point", "ret %1")),
      ucfgs.get("shapes.Point"));
    // A class without __init__ gets a single simpleReturn block that only creates an instance.
    assertEquals(Map.of("simpleReturn", List.of("%1 = new shapes.Empty", "ret %1")), ucfgs.get("shapes.Empty"));
  }

  @Test
  public void writesThePredefinedModelsOnceAndTheirTypeDefinitionFirst() throws IOException {
    try (Stream<Path> files = Files.list(exampleOutput)) {
      // Eight files for eight ids, so the predefined models were written once although two files
      // were processed.
      assertEquals(8, files.filter(f -> f.toString().endsWith(".ucfg")).count());
    }
    Map<String, Map<String, List<String>>> ucfgs = UcfgFiles.read(exampleOutput);
    assertEquals(Map.of("simpleReturn", List.of("%1 = new flask.wrappers.Request", "ret %1")), ucfgs.get("flask.globals.request"));
    assertEquals(Map.of("1", List.of("%1 = new flask.wrappers.Request", "%1.environ = new dict", "ret \"\"")),
      ucfgs.get("!field_flask.wrappers.Request"));
    UnknownFieldSet typeDefinitions = UnknownFieldSet.parseFrom(Files.readAllBytes(exampleOutput.resolve("all.typedefs")));
    List<UnknownFieldSet> definitions = UcfgFiles.messages(typeDefinitions, 1);
    // Field 1 of all.typedefs repeats once per definition: the predefined Request first, then the
    // classes in the order processed.
    assertEquals(List.of("flask.wrappers.Request", "shapes.Point", "shapes.Empty", "second.Other"),
      definitions.stream().map(d -> UcfgFiles.string(d, 1)).collect(Collectors.toList()));
    // Field 3 of shapes.Point holds its fields; the first is __init__, typed by its method id.
    UnknownFieldSet initField = UcfgFiles.messages(definitions.get(1), 3).get(0);
    assertEquals(List.of("__init__", "shapes.Point.__init__"), List.of(UcfgFiles.string(initField, 1), UcfgFiles.string(initField, 2)));
  }

  @Test
  public void runningAgainAddsFilesAndOverwritesNone() throws IOException {
    File file = tmp.newFile("again.py");
    Files.write(file.toPath(), SHAPES.getBytes(StandardCharsets.UTF_8));
    PythonVisitorContext context = TestPythonVisitorRunner.createContext(file);
    Path out = tmp.getRoot().toPath().resolve("ucfg2/python");
    // A generator is built directly rather than through getInstance, writing under the temporary
    // root.
    context.rootTree().accept(new PythonUcfgGenerator(context.pythonFile(), tmp.getRoot()));
    Map<Path, byte[]> first = contents(out);
    context.rootTree().accept(new PythonUcfgGenerator(context.pythonFile(), tmp.getRoot()));
    Map<Path, byte[]> second = contents(out);
    // With n files after the first run, the second run adds n - 1 new ones and keeps all.typedefs,
    // giving 2n - 1.
    assertEquals(2 * first.size() - 1, second.size());
    // Only all.typedefs may change; every other file from the first run must keep its bytes.
    first.forEach((path, bytes) -> assertTrue(path.endsWith("all.typedefs") || Arrays.equals(bytes, second.get(path))));
  }

  private static Map<Path, byte[]> contents(Path dir) throws IOException {
    Map<Path, byte[]> contents = new HashMap<>();
    try (Stream<Path> files = Files.list(dir)) {
      for (Path file : files.collect(Collectors.toList())) {
        contents.put(file, Files.readAllBytes(file));
      }
    }
    return contents;
  }
}
