package app.evvitra.python;

import app.evvitra.python.PythonUcfgGenerator.VariableFactory;
import com.sonar.ucfg.UCFGBuilder;

import java.util.Collections;

import org.sonar.plugins.python.api.PythonFile;
import org.sonar.plugins.python.api.tree.Decorator;
import org.sonar.plugins.python.api.tree.FunctionDef;

/**
 * Records a function's decorators at the top of its UCFG, so that the engine can tell how the
 * function is decorated.
 */
class FunctionDefPrologue {

  private FunctionDefPrologue() {
  }

  /** One "%n = __decorator(qualified name)" per decorator, in source order. */
  static void addTo(FunctionDef functionDef, UCFGBuilder.BlockBuilder blockBuilder, VariableFactory variableFactory, PythonFile file) {
    for (Decorator decorator : functionDef.decorators()) {
      String name = InstructionVisitor.qualifiedNameOf(decorator.expression());
      blockBuilder.assignTo(variableFactory.newVariable(), "__decorator",
        Collections.singletonList(UCFGBuilder.constant(name)), PythonUcfgUtils.locationOf(decorator, file));
    }
  }
}
