/*
 * Reads each Python source named after the output directory as UTF-8, parses it into a syntax tree
 * and lets the generator's visitor walk that tree, writing under the directory. Each source
 * reaches the engine through an anonymous PythonFile that serves its text, name and URI.
 */
import app.evvitra.python.PythonUcfgGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.sonar.plugins.python.api.PythonFile;
import org.sonar.plugins.python.api.PythonVisitorContext;
import org.sonar.plugins.python.api.tree.FileInput;
import org.sonar.python.parser.PythonParser;
import org.sonar.python.tree.PythonTreeMaker;

/**
 * Does the analysis engine's part: parses each .py file, builds its symbol table and hands it to
 * the generator. Usage: GenerateUcfgs OUTPUT_DIR FILE.py...
 */
public class GenerateUcfgs {

  public static void main(String[] args) throws IOException {
    // Without at least one source after the directory, it prints the usage and exits with status
    // 2.
    if (args.length < 2) {
      System.err.println("usage: GenerateUcfgs OUTPUT_DIR FILE.py...");
      System.exit(2);
    }
    File outputDir = new File(args[0]);
    for (int i = 1; i < args.length; i++) {
      Path path = Paths.get(args[i]).toAbsolutePath();
      String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
      PythonFile file = new PythonFile() {
        @Override
        public String content() {
          return content;
        }

        @Override
        public String fileName() {
          return path.getFileName().toString();
        }

        @Override
        public URI uri() {
          return path.toUri();
        }
      };
      FileInput tree = new PythonTreeMaker().fileInput(PythonParser.create().parse(content));
      // The context is built only for its side effect, the symbol table on the tree that qualified
      // names rely on, so it must come before the walk.
      new PythonVisitorContext(tree, file, null, "");
      tree.accept(PythonUcfgGenerator.getInstance(file, outputDir));
    }
  }
}
