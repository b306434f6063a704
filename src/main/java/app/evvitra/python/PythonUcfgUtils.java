/*
 * Static helpers shared by the UCFG generator and the sink rules: collision-free output file
 * names, source locations, checks on symbol bindings and decorators, lookup of call arguments by
 * position or keyword, and small fixed UCFGs. uniqueOutputPath relies on sanitizeFileName and
 * ucfgFileName to build a name, then probes the directory until that name is free. locationOf
 * turns a tree into a location carrying the file's local path when one can be derived.
 * argumentByPositionOrName tries positionalArgument first and then keywordArgument.
 */
package app.evvitra.python;

import com.sonar.ucfg.Expression;
import com.sonar.ucfg.LocationInFile;
import com.sonar.ucfg.UCFG;
import com.sonar.ucfg.UCFGBuilder;

import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.sonar.plugins.python.api.IssueLocation;
import org.sonar.plugins.python.api.PythonFile;
import org.sonar.plugins.python.api.symbols.Symbol;
import org.sonar.plugins.python.api.symbols.Usage;
import org.sonar.plugins.python.api.tree.Argument;
import org.sonar.plugins.python.api.tree.AssignmentStatement;
import org.sonar.plugins.python.api.tree.FunctionDef;
import org.sonar.plugins.python.api.tree.HasSymbol;
import org.sonar.plugins.python.api.tree.Name;
import org.sonar.plugins.python.api.tree.RegularArgument;
import org.sonar.plugins.python.api.tree.Tree;

/**
 * Helpers for building Python UCFGs.
 */
public class PythonUcfgUtils {

  /**
   * Only the last this-many characters of a sanitized method id go into a file name.
   */
  private static final int MAX_NAME_LENGTH = 15;
  public static final String UCFG_PREFIX = "ucfg_";
  public static final String UCFG_EXTENSION = ".ucfg";

  private PythonUcfgUtils() {
  }

  /**
   * Returns an output path for a ucfg of method <code>methodId</code> in source
   * file <code>fileName</code>. The file is created in the directory given by
   * <code>dir</code>. If a file already exists, a counter is appended to make it
   * unique.
   */
  public static String uniqueOutputPath(Path dir, String fileName, String methodId) {
    // For "views.py" and "app.views.index" the name becomes "app_views_index" and the path
    // "ucfg_views_app_views_index.ucfg", or "..._1.ucfg", "..._2.ucfg" once earlier ones exist.
    String name = sanitizeFileName(methodId);
    int counter = 0;
    Path path = dir.resolve(ucfgFileName(fileName, name, counter));
    // Files left by earlier runs count as taken too.
    while (path.toFile().exists()) {
      counter++;
      path = dir.resolve(ucfgFileName(fileName, name, counter));
    }
    return path.toAbsolutePath().toString();
  }

  private static String sanitizeFileName(String name) {
    // Each run of non-word characters collapses into one underscore, so "a.b" becomes "a_b".
    String sanitized = name.replaceAll("[\\W]+", "_");
    if (sanitized.length() > MAX_NAME_LENGTH) {
      // Keeps the tail: "package_module_function" (23 characters) becomes "module_function" (15).
      sanitized = sanitized.substring(sanitized.length() - MAX_NAME_LENGTH);
    }
    return sanitized;
  }

  private static String ucfgFileName(String fileName, String methodId, int counter) {
    // The base is the text before the first dot, so "a.b.py" gives "a"; a fileName without a dot
    // makes indexOf return -1 and substring throw.
    String base = fileName.substring(0, fileName.indexOf('.'));
    String suffix = counter == 0 ? "" : "_" + counter;
    return UCFG_PREFIX + base + "_" + methodId + suffix + UCFG_EXTENSION;
  }

  @CheckForNull
  private static Path toLocalPath(PythonFile pyFile) {
    try {
      URI uri = pyFile.uri();
      if ("file".equalsIgnoreCase(uri.getScheme())) {
        return Paths.get(uri);
      }
      return Paths.get(pyFile.toString());
    } catch (InvalidPathException e) {
      // not a valid local path
      return null;
    }
  }

  static LocationInFile locationOf(Tree tree, PythonFile file) {
    // Only the line and column range is used, so no message is needed.
    IssueLocation issueLocation = IssueLocation.preciseLocation(tree, null);
    Path localPath = toLocalPath(file);
    String filePath = localPath != null ? localPath.toString() : file.toString();
    return new LocationInFile(
      filePath,
      issueLocation.startLine(),
      issueLocation.startLineOffset(),
      issueLocation.endLine(),
      issueLocation.endLineOffset());
  }

  /**
   * Counts binding usages only: a def f followed by f = 1 gives two bindings and returns false.
   */
  static boolean hasSingleBindingOfKind(Symbol symbol, Usage.Kind kind) {
    List<Usage> bindings = symbol.usages().stream()
      .filter(Usage::isBindingUsage)
      .collect(Collectors.toList());
    return bindings.size() == 1 &&
      bindings.get(0).kind() == kind;
  }

  /**
   * Creates a simple UCFG that returns a new object of the given type.
   */
  static UCFG simpleUcfg(String methodId, String returnedType) {
    // Uses the builder's default location in place of a real one.
    return simpleReturnUcfg(methodId, returnedType, UCFGBuilder.LOC);
  }

  /**
   * One block labelled "simpleReturn" creates a new object of the type in %1 and returns it, with
   * the UCFG and both instructions at returnLocation.
   */
  static UCFG simpleReturnUcfg(String methodId, String returnedType, LocationInFile returnLocation) {
    Expression.Variable var = new Expression.Variable("%1");
    UCFGBuilder.BlockBuilder builder = UCFGBuilder.newBasicBlock("simpleReturn");
    builder.newObject(var, returnedType, returnLocation);
    builder.ret(var, returnLocation);
    UCFGBuilder ucfgBuilder = UCFGBuilder.createUCFGForMethod(methodId);
    ucfgBuilder.at(returnLocation);
    ucfgBuilder.addStartingBlock(builder);
    return ucfgBuilder.build();
  }

  /**
   * Creates a simple UCFG that instantiates the class and assigns its fields.
   */
  static UCFG fieldsUcfg(String className, Map<String, String> fieldValues) {
    UCFGBuilder.BlockBuilder builder = UCFGBuilder.newBasicBlock("1");
    Expression.Variable var = UCFGBuilder.variableWithId("%1");
    builder.newObject(var, className);
    fieldValues.forEach(
      (fieldName, fieldValue) -> builder.newObject(UCFGBuilder.fieldAccess(var, UCFGBuilder.variableWithId(fieldName)), fieldValue));
    builder.ret(UCFGBuilder.constant(""));
    // The "!field_" prefix keeps this method id apart from those named after Python functions or
    // classes.
    UCFGBuilder ucfgBuilder = UCFGBuilder.createUCFGForMethod("!field_" + className);
    ucfgBuilder.addStartingBlock(builder);
    return ucfgBuilder.build();
  }

  /**
   * Empty both for trees that carry no symbol and for unresolved ones.
   */
  static Optional<Symbol> symbolOf(Tree tree) {
    if (tree instanceof HasSymbol) {
      return Optional.ofNullable(((HasSymbol) tree).symbol());
    }
    return Optional.empty();
  }

  static boolean isStaticMethod(FunctionDef functionDef) {
    return functionDef.decorators().stream()
      .map(decorator -> {
        // Only the last segment of a dotted decorator name is compared, so @a.staticmethod counts
        // as well.
        List<Name> names = decorator.name().names();
        return names.get(names.size() - 1).name();
      })
      .anyMatch(name -> name.equals("staticmethod"));
  }

  /**
   * Positional lookup wins; the keyword is tried only when no plain argument sits at pos.
   */
  static RegularArgument argumentByPositionOrName(List<Argument> args, int pos, String keyword) {
    RegularArgument result = positionalArgument(args, pos);
    if (result != null) {
      return result;
    }
    return keywordArgument(args, keyword);
  }

  static RegularArgument positionalArgument(List<Argument> args, int pos) {
    // pos counts every argument, including unpacked ones; in f(a, b, mimetype=x) position 2 is a
    // keyword argument, so this returns null.
    if (pos < args.size() && args.get(pos).is(Tree.Kind.REGULAR_ARGUMENT)) {
      RegularArgument arg = (RegularArgument) args.get(pos);
      if (arg.keywordArgument() == null) {
        return arg;
      }
    }
    return null;
  }

  static RegularArgument keywordArgument(List<Argument> args, String keyword) {
    // The first argument with the keyword wins; null when none has it.
    return (RegularArgument) args.stream()
      .filter(arg -> arg.is(Tree.Kind.REGULAR_ARGUMENT) && hasKeyword(keyword, (RegularArgument) arg))
      .findFirst().orElse(null);
  }

  private static boolean hasKeyword(String keyword, RegularArgument regularArgument) {
    final Name name = regularArgument.keywordArgument();
    return name != null && name.name().equals(keyword);
  }

  /**
   * If the symbol of the given name is bound only by a single assignment
   * statement, returns the assigned value.
   */
  @Nullable
  public static org.sonar.plugins.python.api.tree.Expression assignedValueOf(
    Name name) {
    Symbol symbol = name.symbol();
    if (symbol == null) {
      return null;
    }
    org.sonar.plugins.python.api.tree.Expression value = null;
    // Any second assignment or any other binding, such as an import or a for-loop target, gives
    // null; a name never assigned also ends with null.
    for (Usage usage : symbol.usages()) {
      if (usage.kind() == Usage.Kind.ASSIGNMENT_LHS) {
        if (value != null) {
          // more than one assignment
          return null;
        }
        // usage.tree() is the assigned name, so its parent and grandparent show whether it is the
        // target of a plain assignment statement.
        Tree lhs = usage.tree().parent();
        if (lhs.is(Tree.Kind.EXPRESSION_LIST) && lhs.parent().is(Tree.Kind.ASSIGNMENT_STMT)) {
          // only single assignments
          value = ((AssignmentStatement) lhs.parent()).assignedValue();
        } else {
          // not a plain assignment statement
          return null;
        }
      } else if (usage.isBindingUsage()) {
        return null;
      }
    }
    return value;
  }
}
