/*
 * Walks a parsed Python file and writes UCFG protobuf files: one per function, one per class that
 * has no __init__, and one for the module body whenever a control flow graph can be built, while
 * class type definitions are appended to a shared typedefs file. getInstance reuses one instance
 * and re-targets it at each file through initialize; the generated flag keeps the predefined UCFGs
 * and type definitions to one write per instance, and seenUris skips a file URI already visited.
 * visitClassDef records a class's __init__ symbol in initDefs before descending, so
 * visitFunctionDef can name that function's UCFG after the class. buildUcfg turns each control
 * flow graph block into a UCFG block, with BlockLabels and VariableFactory keeping labels and
 * variable names consistent within one UCFG.
 */
package app.evvitra.python;

import com.sonar.types.TypeDefinition;
import com.sonar.types.TypeDefinitionsToProtobuf;
import com.sonar.ucfg.Expression;
import com.sonar.ucfg.Label;
import com.sonar.ucfg.LocationInFile;
import com.sonar.ucfg.UCFG;
import com.sonar.ucfg.UCFGBuilder;
import com.sonar.ucfg.UCFGtoProtobuf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.plugins.python.api.PythonFile;
import org.sonar.plugins.python.api.cfg.CfgBlock;
import org.sonar.plugins.python.api.cfg.ControlFlowGraph;
import org.sonar.plugins.python.api.symbols.Symbol;
import org.sonar.plugins.python.api.symbols.Usage;
import org.sonar.plugins.python.api.tree.AnyParameter;
import org.sonar.plugins.python.api.tree.ArgList;
import org.sonar.plugins.python.api.tree.Argument;
import org.sonar.plugins.python.api.tree.BaseTreeVisitor;
import org.sonar.plugins.python.api.tree.ClassDef;
import org.sonar.plugins.python.api.tree.FileInput;
import org.sonar.plugins.python.api.tree.FunctionDef;
import org.sonar.plugins.python.api.tree.HasSymbol;
import org.sonar.plugins.python.api.tree.Name;
import org.sonar.plugins.python.api.tree.Parameter;
import org.sonar.plugins.python.api.tree.ParameterList;
import org.sonar.plugins.python.api.tree.RegularArgument;
import org.sonar.plugins.python.api.tree.Tree;

public class PythonUcfgGenerator extends BaseTreeVisitor {

  private static final Logger LOG = Loggers.get(PythonUcfgGenerator.class);

  /**
   * Relative to the base directory given to initialize; UCFGs and the typedefs file both go here.
   */
  private static final String OUTPUT_DIR_NAME = "ucfg2/python";
  private static final String TYPEDEFS_FILE_NAME = "all.typedefs";
  /**
   * Opened in append mode, so type definitions from every visited file accumulate in this one
   * file.
   */
  private Path typeDefsPath;

  /**
   * Replaced on every initialize call; output file names and all locations are computed from it.
   */
  private PythonFile currentFile;
  private Path outputDir;
  // the first file is assigned number 1
  private int fileCounter = 1;
  // __init__ symbols mapped to their classes (to build their ucfgs)
  private Map<Symbol, ClassDef> initDefs = new HashMap<>();
  /**
   * Instance state, so a new instance built through the package-private constructor writes the
   * predefined UCFGs again.
   */
  private boolean generated = false;

  private static PythonUcfgGenerator INSTANCE;

  /**
   * Created fresh by visitFileInput; visitClassDef adds to it, so classes must be reached through
   * visitFileInput first.
   */
  private List<TypeDefinition> typeDefinitions;

  private PythonUcfgGenerator(){
  }

  /**
   * Initializes at once, which already writes the predefined UCFGs and type definitions.
   */
  PythonUcfgGenerator(PythonFile file, File outputDir) {
    initialize(file, outputDir);
  }

  private void initialize(PythonFile file, File baseDir) {
    currentFile = file;
    outputDir = baseDir.toPath().resolve(OUTPUT_DIR_NAME);
    typeDefsPath = outputDir.resolve(TYPEDEFS_FILE_NAME);
    // The directory must exist before generateAll writes into it.
    outputDir.toFile().mkdirs();
    generateAll();
  }

  public static PythonUcfgGenerator getInstance(PythonFile file, File outputDir) {
    if(INSTANCE == null){
      INSTANCE = new PythonUcfgGenerator();
    }
    INSTANCE.initialize(file, outputDir);
    return INSTANCE;
  }

  private void generateAll(){
    if(!generated){
      // writeUcfg names output after currentFile, so predefined UCFGs carry the name of the file
      // being initialized at that moment.
      PredefinedUcfgs.ucfgs().forEach(u -> writeUcfg(u.methodId(), u));
      writeTypeDefinitions(PredefinedUcfgs.typeDefinitions());
      generated = true;
    }
  }

  private void writeTypeDefinitions(List<TypeDefinition> typeDefinitions){
    // CREATE plus APPEND never truncates, so content already in the file is kept and new
    // definitions follow it.
    try (OutputStream os = Files.newOutputStream(typeDefsPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
      typeDefinitions.forEach(td -> {
          try {
            TypeDefinitionsToProtobuf.serialize(td, os);
          } catch (IOException e) {
            // forEach's lambda cannot throw a checked IOException, so it is wrapped in an
            // unchecked exception.
            throw new IllegalStateException("Failed to serialize " + td.id(), e);
          }
      });
    } catch (IOException e){
      throw new IllegalStateException("Failed to open " + typeDefsPath, e);
    }
  }

  private Set<String> seenUris = new HashSet<>();

  @Override
  public void visitFileInput(FileInput fileInput) {
    // Reset before the duplicate check, so a skipped file also leaves both collections empty.
    initDefs.clear();
    typeDefinitions = new ArrayList<>();
    if (!seenUris.add(currentFile.uri().toString())) {
      // UCFGs for this file have already been generated
      return;
    }
    super.visitFileInput(fileInput);
    // Written only after the whole tree has been walked, so every class in the file has added its
    // definition.
    writeTypeDefinitions(typeDefinitions);
    ControlFlowGraph cfg = ControlFlowGraph.build(fileInput, currentFile);
    // The module UCFG is named by the URI string followed by the counter, for example the URI plus
    // "1" for the first module processed.
    emitUcfg(currentFile.uri().toString()  + fileCounter, fileInput, null, cfg, false, Collections.emptyList());
    // Advances only for files not skipped, so numbers stay consecutive.
    fileCounter++;
  }

  @Override
  public void visitFunctionDef(FunctionDef functionDef) {
    // Finds a match only because visitClassDef stored the __init__ symbol before
    // super.visitClassDef descended into the class body.
    ClassDef constructorClass = initDefs.get(functionDef.name().symbol());
    if (constructorClass != null) {
      // Named after the class, so a call to the class resolves to this constructor UCFG, which
      // returns a new instance.
      addFunctionUcfg(qualifiedNameOf(constructorClass.name()), functionDef, true);
    } else {
      addFunctionUcfg(qualifiedNameOf(functionDef.name()), functionDef, false);
    }
    // Descends after emitting, so nested functions get their own UCFGs.
    super.visitFunctionDef(functionDef);
  }

  @Override
  public void visitClassDef(ClassDef classDef) {
    String fullyQualifiedName = qualifiedNameOf(classDef.name());
    Set<String> baseClassNames = baseClassNames(classDef);
    // Keeps only fields bound exactly once by a def, mapping each simple name to its fully
    // qualified name.
    Map<String, String> fields = classDef.classFields().stream()
      .filter(field -> PythonUcfgUtils.hasSingleBindingOfKind(field, Usage.Kind.FUNC_DECLARATION))
      .collect(Collectors.toMap(Symbol::name, Symbol::fullyQualifiedName));
    typeDefinitions.add(new TypeDefinition(fullyQualifiedName, baseClassNames, fields));
    Optional<Symbol> init = classDef.classFields().stream()
      .filter(field -> PythonUcfgUtils.hasSingleBindingOfKind(field, Usage.Kind.FUNC_DECLARATION))
      .filter(field -> "__init__".equals(field.name()))
      .findFirst();
    if (init.isPresent()) {
      initDefs.put(init.get(), classDef);
    } else {
      //Generate simple ucfg
      writeUcfg(fullyQualifiedName, PythonUcfgUtils.simpleReturnUcfg(fullyQualifiedName, fullyQualifiedName,
        PythonUcfgUtils.locationOf(classDef.name(), currentFile)));
    }
    super.visitClassDef(classDef);
  }

  /** If the name has no symbol, then just return the (simple) identifier */
  private static String qualifiedNameOf(Name name) {
    return Optional.ofNullable(name.symbol()).map(Symbol::fullyQualifiedName).orElse(name.name());
  }

  /**
   * An empty set when the class has no parentheses; arguments whose symbol or fully qualified name
   * is null are dropped.
   */
  private static Set<String> baseClassNames(ClassDef classDef) {
    ArgList args = classDef.args();
    if (args == null) {
      return Collections.emptySet();
    }
    return args.arguments().stream()
      .map(PythonUcfgGenerator::symbolOfArgument)
      .filter(Objects::nonNull)
      .map(Symbol::fullyQualifiedName)
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());
  }

  /**
   * Keyword arguments such as metaclass=M are regular arguments too, so their symbol is returned;
   * unpacked arguments yield null.
   */
  private static Symbol symbolOfArgument(Argument argument) {
    if (argument.is(Tree.Kind.REGULAR_ARGUMENT)) {
      RegularArgument regularArgument = (RegularArgument) argument;
      if (regularArgument.expression() instanceof HasSymbol) {
        return ((HasSymbol) regularArgument.expression()).symbol();
      }
    }
    return null;
  }

  private void addFunctionUcfg(String functionName, FunctionDef functionDef, boolean isConstructor) {
    LocationInFile location = PythonUcfgUtils.locationOf(functionDef.name(), currentFile);
    ControlFlowGraph cfg = ControlFlowGraph.build(functionDef, currentFile);
    List<AnyParameter> parameters = Collections.emptyList();
    ParameterList parameterList = functionDef.parameters();
    if (parameterList != null) {
      parameters = parameterList.all();
      // For def m(self, x) only x becomes a UCFG parameter; a classmethod's cls is dropped the
      // same way, and static methods keep all parameters.
      if (functionDef.isMethodDefinition() && !PythonUcfgUtils.isStaticMethod(functionDef)) {
        // ignore the first parameter of non-static methods
        parameters = parameters.subList(1, parameters.size());
      }
    }
    emitUcfg(functionName, functionDef, location, cfg, isConstructor, parameters);
  }

  private void emitUcfg(
    String functionName,
    Tree treeToComputeLocations,
    @Nullable LocationInFile location,
    @Nullable ControlFlowGraph cfg,
    boolean isConstructor,
    List<AnyParameter> parameters) {
    // A null graph produces no UCFG and no file.
    if (cfg == null) {
      // no control flow graph could be built
      return;
    }
    writeUcfg(functionName, buildUcfg(functionName, cfg, treeToComputeLocations, location, isConstructor, parameters));
  }

  private UCFG buildUcfg(
    String functionName,
    ControlFlowGraph cfg,
    Tree treeToComputeLocations,
    @Nullable LocationInFile location,
    boolean isConstructor,
    List<AnyParameter> parameters) {
    UCFGBuilder ucfgBuilder = UCFGBuilder.createUCFGForMethod(functionName);
    VariableFactory nameFactory = new VariableFactory();
    for (AnyParameter param : parameters) {
      // A tuple parameter has no single name, so it gets a fresh temporary such as %1.
      if (param.is(Tree.Kind.TUPLE_PARAMETER)) {
        ucfgBuilder.addMethodParam(nameFactory.newVariable());
      }
      if (param.is(Tree.Kind.PARAMETER)) {
        Parameter parameter = (Parameter) param;
        Name name = parameter.name();
        // A bare * separator has no name and adds no parameter.
        if (name != null) {
          ucfgBuilder.addMethodParam(nameFactory.variableFor(name));
        }
      }
    }

    BlockLabels blockLabels = new BlockLabels();
    // Non-null only for __init__; fillBlock then ends exit blocks by returning a new instance of
    // this class.
    String constructorCallName = isConstructor ? functionName : null;
    // The last token of the function or module serves as the location of every implicit return.
    LocationInFile lastLocation = treeLocation(treeToComputeLocations);
    CfgBlock startBlock = cfg.start();
    UCFGBuilder.BlockBuilder startBlockBuilder = UCFGBuilder.newBasicBlock(blockLabels.labelFor(startBlock), blockLocation(startBlock));
    if (treeToComputeLocations.is(Tree.Kind.FUNCDEF)) {
      // The prologue goes into the start block before that block's own elements are translated.
      FunctionDefPrologue.addTo((FunctionDef) treeToComputeLocations, startBlockBuilder, nameFactory, currentFile);
    }
    fillBlock(startBlock, lastLocation, startBlockBuilder, nameFactory, blockLabels, constructorCallName);
    ucfgBuilder.addStartingBlock(startBlockBuilder);
    // Shares blockLabels with the start block, so a jump to a block not built yet gets the same
    // label that block receives later.
    cfg.blocks().stream()
      .filter(b -> b != cfg.start())
      .forEach(b -> ucfgBuilder.addBasicBlock(buildBlock(b, lastLocation, nameFactory, blockLabels, constructorCallName)));
    // The module UCFG passes null here and keeps the builder's default location.
    if (location != null) {
      ucfgBuilder.at(location);
    }
    return ucfgBuilder.build();
  }

  private void fillBlock(
    CfgBlock block,
    LocationInFile lastLocation,
    UCFGBuilder.BlockBuilder blockBuilder,
    VariableFactory nameFactory,
    BlockLabels blockLabels,
    @Nullable String constructorCallName) {
    InstructionVisitor expressionVisitor = new InstructionVisitor(blockBuilder, nameFactory, currentFile);
    block.elements().forEach(elt -> elt.accept(expressionVisitor));
    // An explicit return already ended the block; adding a jump or return after it would give the
    // block a second terminator.
    if (!expressionVisitor.hasExplicitReturn) {
      Set<CfgBlock> successors = block.successors();
      if (!successors.isEmpty()) {
        // A block with several successors, such as a branch, jumps to all of their labels.
        blockBuilder.jumpTo(
          successors.stream().map(succ -> UCFGBuilder.createLabel(blockLabels.labelFor(succ))).toArray(Label[]::new));
      } else if (constructorCallName != null) {
        // __init__ returns a new instance of its class
        Expression.Variable var = nameFactory.newVariable();
        blockBuilder.newObject(var, constructorCallName, lastLocation);
        blockBuilder.ret(var, lastLocation);
      } else {
        // An exit block without a return statement returns a constant.
        blockBuilder.ret(UCFGBuilder.constant("implicit return"), lastLocation);
      }
    }
  }

  private UCFGBuilder.BlockBuilder buildBlock(
    CfgBlock block,
    LocationInFile lastLocation,
    VariableFactory nameFactory,
    BlockLabels blockLabels,
    @Nullable String constructorCallName) {
    UCFGBuilder.BlockBuilder blockBuilder = UCFGBuilder.newBasicBlock(blockLabels.labelFor(block), blockLocation(block));
    fillBlock(block, lastLocation, blockBuilder, nameFactory, blockLabels, constructorCallName);
    return blockBuilder;
  }

  private void writeUcfg(String methodId, UCFG ucfg) {
    try {
      UCFGtoProtobuf.toProtobufFile(ucfg, PythonUcfgUtils.uniqueOutputPath(outputDir, currentFile.fileName(), methodId));
    } catch (IOException e) {
      // Write failures are logged and skipped, unlike type definition failures, which throw.
      LOG.error("Failed to create UCFG for " + methodId, e);
    }
  }

  private LocationInFile blockLocation(CfgBlock block) {
    // An empty block has no element to locate, so it gets an all-zero location in the current
    // file.
    if (block.elements().isEmpty()) {
      return new LocationInFile(currentFile.fileName(), 0, 0, 0, 0);
    }
    return PythonUcfgUtils.locationOf(block.elements().get(0), currentFile);
  }

  private LocationInFile treeLocation(Tree tree) {
    return PythonUcfgUtils.locationOf(tree.lastToken(), currentFile);
  }

  /**
   * Hands out "1", "2", ... in first-request order and returns the same label on repeated
   * requests; buildUcfg asks for the start block first, so it is "1".
   */
  private static class BlockLabels {
    private int nextLabel;
    private final Map<CfgBlock, String> labels = new HashMap<>();

    private String labelFor(CfgBlock block) {
      return labels.computeIfAbsent(
        block,
        k -> {
          nextLabel++;
          return String.valueOf(nextLabel);
        });
    }
  }

  /**
   * Temporaries are "%" plus a counter starting at 1; "%" cannot begin a Python identifier, so
   * they never clash with named variables.
   */
  static class VariableFactory {
    private int counter;

    Expression.Variable newVariable() {
      counter++;
      return new Expression.Variable("%" + counter);
    }

    Expression.Variable variableFor(Name name) {
      // Derived only from the name, so each occurrence of a Python variable maps to the same UCFG
      // variable.
      String varName = Optional.ofNullable(name.symbol()).map(Symbol::name).orElse(name.name());
      return new Expression.Variable(varName);
    }
  }
}
