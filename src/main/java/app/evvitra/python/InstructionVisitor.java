/*
 * Lowers the Python statements of one block element into UCFG instructions appended to a shared
 * BlockBuilder. The visit methods for calls, subscriptions, assignments and returns go through
 * valueOf, which turns an expression into an operand. Names become variables and plain literals
 * become constants. Anything else becomes a fresh numbered variable, assigned by assignNew after
 * its sub-expressions are lowered, so instructions follow evaluation order. Call and subscript
 * names come from qualifiedNameOf plus a suffix from SecuritySinkRules.
 */
package app.evvitra.python;

import app.evvitra.python.PythonUcfgGenerator.VariableFactory;
import com.sonar.ucfg.UCFGBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonar.plugins.python.api.PythonFile;
import org.sonar.plugins.python.api.symbols.Symbol;
import org.sonar.plugins.python.api.tree.Argument;
import org.sonar.plugins.python.api.tree.AssignmentStatement;
import org.sonar.plugins.python.api.tree.BaseTreeVisitor;
import org.sonar.plugins.python.api.tree.CallExpression;
import org.sonar.plugins.python.api.tree.ClassDef;
import org.sonar.plugins.python.api.tree.Expression;
import org.sonar.plugins.python.api.tree.ExpressionList;
import org.sonar.plugins.python.api.tree.FunctionDef;
import org.sonar.plugins.python.api.tree.Name;
import org.sonar.plugins.python.api.tree.NumericLiteral;
import org.sonar.plugins.python.api.tree.Parameter;
import org.sonar.plugins.python.api.tree.QualifiedExpression;
import org.sonar.plugins.python.api.tree.RegularArgument;
import org.sonar.plugins.python.api.tree.ReturnStatement;
import org.sonar.plugins.python.api.tree.StringElement;
import org.sonar.plugins.python.api.tree.StringLiteral;
import org.sonar.plugins.python.api.tree.SubscriptionExpression;
import org.sonar.plugins.python.api.tree.Tree;
import org.sonar.plugins.python.api.tree.UnpackingExpression;

/**
 * Adds the instructions of one element of a control-flow block to the block: its calls, its
 * subscriptions, its assignments and its return.
 */
class InstructionVisitor extends BaseTreeVisitor {

  private final UCFGBuilder.BlockBuilder blockBuilder;
  private final VariableFactory variableFactory;
  private final PythonFile file;
  /**
   * Any visited return sets it, and nothing here clears it.
   */
  boolean hasExplicitReturn = false;

  InstructionVisitor(UCFGBuilder.BlockBuilder blockBuilder, VariableFactory variableFactory, PythonFile file) {
    this.blockBuilder = blockBuilder;
    this.variableFactory = variableFactory;
    this.file = file;
  }

  /**
   * Not calling super stops the walk here, so no instruction of the nested body lands in this
   * block.
   */
  @Override
  public void visitFunctionDef(FunctionDef functionDef) {
    // the body gets its own UCFG
  }

  @Override
  public void visitClassDef(ClassDef classDef) {
    // the body gets its own UCFG
  }

  @Override
  public void visitParameter(Parameter parameter) {
    // parameters are the UCFG's method parameters
  }

  /**
   * There is no call to super, because valueOfCall lowers the callee and arguments itself; walking
   * the children again would emit the nested calls twice.
   */
  @Override
  public void visitCallExpression(CallExpression call) {
    valueOf(call);
  }

  @Override
  public void visitSubscriptionExpression(SubscriptionExpression subscription) {
    valueOf(subscription);
  }

  @Override
  public void visitAssignmentStatement(AssignmentStatement assignment) {
    // The value is computed once, before any target, and each target of a chained or unpacked
    // assignment gets __id of it. For "x, t[f(1)] = g(h(o), *t), 2" that gives %4 = __tuple(%3,
    // "2") then x = __id(%4).
    com.sonar.ucfg.Expression value = valueOf(assignment.assignedValue());
    for (ExpressionList targets : assignment.lhsExpressions()) {
      for (Expression target : targets.expressions()) {
        if (target.is(Tree.Kind.NAME)) {
          assign(variableFactory.variableFor((Name) target), "__id", List.of(value), target);
        } else if (target.is(Tree.Kind.QUALIFIED_EXPR)) {
          assign(fieldOf((QualifiedExpression) target), "__id", List.of(value), target);
        } else {
          // only the calls inside other targets
          target.accept(new BaseTreeVisitor() {
            @Override
            public void visitCallExpression(CallExpression call) {
              valueOf(call);
            }
          });
        }
      }
    }
  }

  @Override
  public void visitReturnStatement(ReturnStatement returnStatement) {
    List<Expression> expressions = returnStatement.expressions();
    com.sonar.ucfg.Expression value;
    // A bare return gives the constant "None"; several expressions are packed by one __tuple
    // instruction.
    if (expressions.isEmpty()) {
      value = UCFGBuilder.constant("None");
    } else if (expressions.size() == 1) {
      value = valueOf(expressions.get(0));
    } else {
      // "return a, b" returns a tuple
      value = assignNew("__tuple", valuesOf(expressions), returnStatement);
    }
    blockBuilder.ret(value, PythonUcfgUtils.locationOf(returnStatement, file));
    hasExplicitReturn = true;
  }

  private com.sonar.ucfg.Expression valueOf(Expression expression) {
    if (expression.is(Tree.Kind.NAME)) {
      return variableFactory.variableFor((Name) expression);
    }
    // An f-string has interpolated elements, so it falls to the generic case below, giving %7 =
    // __string_literal(x) for f'{x}'.
    if (expression.is(Tree.Kind.STRING_LITERAL)
      && ((StringLiteral) expression).stringElements().stream().noneMatch(StringElement::isInterpolated)) {
      // trimmedQuotesValue drops the quotes, so 'ls ' becomes the constant "ls ".
      return UCFGBuilder.constant(((StringLiteral) expression).trimmedQuotesValue());
    }
    if (expression.is(Tree.Kind.NUMERIC_LITERAL)) {
      return UCFGBuilder.constant(((NumericLiteral) expression).valueAsString());
    }
    if (expression.is(Tree.Kind.CALL_EXPR)) {
      return valueOfCall((CallExpression) expression);
    }
    if (expression.is(Tree.Kind.SUBSCRIPTION)) {
      return valueOfSubscription((SubscriptionExpression) expression);
    }
    // An attribute is read as a field only when its symbol lacks a fully qualified name: t.b gives
    // %1 = __id(t.b). request.environ, which has such a name, reaches the generic case as
    // __qualified_expr(request, environ).
    if (expression.is(Tree.Kind.QUALIFIED_EXPR) && !PythonUcfgUtils.symbolOf(expression).map(Symbol::fullyQualifiedName).isPresent()) {
      return assignNew("__id", List.of(fieldOf((QualifiedExpression) expression)), expression);
    }
    // Any other kind becomes a pseudo-call named after the lower-cased kind, applied to its
    // nearest sub-expressions, so 'ls ' + cmd gives %1 = __plus("ls ", cmd).
    String kind = "__" + expression.getKind().name().toLowerCase(Locale.ROOT);
    return assignNew(kind, valuesOf(subExpressionsOf(expression)), expression);
  }

  /**
   * The callee is walked only for the calls inside it and never becomes an argument, so
   * env.get('QUERY_STRING') passes just the constant.
   */
  private com.sonar.ucfg.Expression valueOfCall(CallExpression call) {
    // the calls inside the callee come first, as Python evaluates it first
    call.callee().accept(this);
    List<Expression> arguments = new ArrayList<>();
    // Keyword names and unpacking stars are dropped, leaving each argument's value: shell=True
    // passes True and *t passes t.
    for (Argument argument : call.arguments()) {
      arguments.add(argument.is(Tree.Kind.REGULAR_ARGUMENT)
        ? ((RegularArgument) argument).expression()
        : ((UnpackingExpression) argument).expression());
    }
    String calleeName = qualifiedNameOf(call.callee());
    // The suffix labels the call, as in subprocess.call!shell=True; in the tests, unlabelled calls
    // keep the bare callee name.
    String name = calleeName + SecuritySinkRules.classifyCall(calleeName, call);
    return assignNew(name, valuesOf(arguments), call);
  }

  private com.sonar.ucfg.Expression valueOfSubscription(SubscriptionExpression subscription) {
    // The object's value is the first argument and the subscripts follow, so
    // request.environ['HTTP_HOST'] passes (%4, "HTTP_HOST").
    List<com.sonar.ucfg.Expression> arguments = new ArrayList<>();
    arguments.add(valueOf(subscription.object()));
    arguments.addAll(valuesOf(subscription.subscripts().expressions()));
    String getItem = qualifiedNameOf(subscription.object()) + ".__getitem__";
    return assignNew(getItem + SecuritySinkRules.classifySubscript(getItem, subscription), arguments, subscription);
  }

  /** Field a of the value of o, for "o.a". */
  private com.sonar.ucfg.Expression fieldOf(QualifiedExpression qualifiedExpression) {
    com.sonar.ucfg.Expression object = valueOf(qualifiedExpression.qualifier());
    // A field access needs a Variable as its object, so a constant or field-access qualifier is
    // first copied to a fresh variable by __id.
    if (!(object instanceof com.sonar.ucfg.Expression.Variable)) {
      // a field belongs to a variable
      object = assignNew("__id", List.of(object), qualifiedExpression.qualifier());
    }
    return UCFGBuilder.fieldAccess((com.sonar.ucfg.Expression.Variable) object,
      UCFGBuilder.variableWithId(qualifiedExpression.name().name()));
  }

  private List<com.sonar.ucfg.Expression> valuesOf(List<Expression> expressions) {
    return expressions.stream().map(this::valueOf).collect(Collectors.toList());
  }

  /** The nearest expressions below the tree, in source order. */
  private static List<Expression> subExpressionsOf(Tree tree) {
    // Children that are not expressions, such as tokens and argument lists, are searched through.
    // Each path stops at its first expression, leaving deeper ones to valueOf.
    return tree.children().stream()
      .flatMap(child -> child instanceof Expression ? Stream.of((Expression) child) : subExpressionsOf(child).stream())
      .collect(Collectors.toList());
  }

  /** Adds "%n = methodId(arguments)" with a fresh %n, once the arguments are computed. */
  private com.sonar.ucfg.Expression.Variable assignNew(String methodId, List<com.sonar.ucfg.Expression> arguments, Tree tree) {
    return assign(variableFactory.newVariable(), methodId, arguments, tree);
  }

  /** Adds "target = methodId(arguments)", located at the tree, and gives the target. */
  private <T extends com.sonar.ucfg.Expression> T assign(T target, String methodId, List<com.sonar.ucfg.Expression> arguments, Tree tree) {
    // Every instruction is located at the tree that produced it; returning T lets callers keep a
    // Variable type.
    blockBuilder.assignTo(target, methodId, arguments, PythonUcfgUtils.locationOf(tree, file));
    return target;
  }

  /**
   * The symbol's fully qualified name; for a name without one, the qualified name of its single
   * assigned value, else the name itself; for "q.n", that of q and ".n"; for a call, its callee's.
   */
  static String qualifiedNameOf(Expression expression) {
    // A new set per top-level lookup, so symbols followed in one lookup never cut short another.
    return qualifiedNameOf(expression, new HashSet<>());
  }

  private static String qualifiedNameOf(Expression expression, Set<Symbol> followed) {
    Optional<String> fullyQualifiedName = PythonUcfgUtils.symbolOf(expression).map(Symbol::fullyQualifiedName);
    if (fullyQualifiedName.isPresent()) {
      return fullyQualifiedName.get();
    }
    if (expression.is(Tree.Kind.NAME)) {
      Name name = (Name) expression;
      // A name is followed through its assigned value at most once per symbol, and add marks the
      // symbol only when a value exists. For loop = loop.next, loop.go gives loop.next.go: loop is
      // followed to loop.next, whose loop is already marked and stays "loop".
      Expression value = PythonUcfgUtils.assignedValueOf(name);
      // a value that leads back to the same name is not followed again
      return value != null && followed.add(name.symbol()) ? qualifiedNameOf(value, followed) : name.name();
    }
    if (expression.is(Tree.Kind.QUALIFIED_EXPR)) {
      QualifiedExpression qualifiedExpression = (QualifiedExpression) expression;
      return qualifiedNameOf(qualifiedExpression.qualifier(), followed) + "." + qualifiedExpression.name().name();
    }
    // A call is named by its callee, so after app = Flask(__name__) the decorator app.route
    // becomes flask.app.Flask.route.
    if (expression.is(Tree.Kind.CALL_EXPR)) {
      return qualifiedNameOf(((CallExpression) expression).callee(), followed);
    }
    // Other kinds get the same __kind form that valueOf uses for its pseudo-calls.
    return "__" + expression.getKind().name().toLowerCase(Locale.ROOT);
  }
}
