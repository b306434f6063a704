/*
 * Classifies calls and subscripts on security-sensitive functions, identified by fully qualified
 * name, into labels describing how the call is configured. The static block fills SINK_RULES once;
 * classifyCall looks up a rule, returns its label when any matcher accepts the call and its safe
 * label otherwise, and returns an empty string for names without a rule. Matchers either test a
 * keyword argument's value or run a predicate that checks content-type and environment-key
 * arguments. classifySubscript handles only indexing of the Flask request environ.
 */
package app.evvitra.python;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.sonar.plugins.python.api.symbols.Symbol;
import org.sonar.plugins.python.api.tree.Argument;
import org.sonar.plugins.python.api.tree.CallExpression;
import org.sonar.plugins.python.api.tree.Expression;
import org.sonar.plugins.python.api.tree.HasSymbol;
import org.sonar.plugins.python.api.tree.Name;
import org.sonar.plugins.python.api.tree.RegularArgument;
import org.sonar.plugins.python.api.tree.StringLiteral;
import org.sonar.plugins.python.api.tree.SubscriptionExpression;
import org.sonar.plugins.python.api.tree.Tree;

/**
 * Classification of security-sensitive call sites. When a call to a listed
 * fully qualified name is matched by any matcher of its rule, the rule's label
 * is returned, otherwise its safe label. For example, for calls to
 * <code>subprocess.call</code>, the label <code>!shell=True</code> is returned
 * if the keyword argument <code>shell</code> is <code>True</code>.
 */
public class SecuritySinkRules {

  /**
   * Compared exactly, after the literal's quotes are trimmed.
   */
  private static final List<String> CONTENT_TYPES_HTML = Arrays.asList("text/html",
    "application/xhtml+xml");

  /**
   * Literal environ keys in this set mark a lookup as unsafe; any other key, or a non-literal key,
   * is safe.
   */
  private static final Set<String> ENV_KEYS = new HashSet<>(Arrays.asList(
    "REQUEST_METHOD",
    "QUERY_STRING",
    "HTTP_ACCEPT",
    "HTTP_ACCEPT_CHARSET",
    "HTTP_ACCEPT_ENCODING",
    "HTTP_ACCEPT_LANGUAGE",
    "HTTP_HOST",
    "HTTP_REFERER",
    "HTTP_USER_AGENT",
    "REMOTE_ADDR",
    "REMOTE_HOST",
    "REMOTE_PORT",
    "REMOTE_USER",
    "REQUEST_URI"
  ));

  /**
   * Filled only by the static block below and read afterwards.
   */
  private static final Map<String, SinkRule> SINK_RULES = new HashMap<>();

  private SecuritySinkRules() {
  }

  /**
   * subprocess.run(cmd, shell=True) yields "!shell=True"; without shell=True it yields that rule's
   * safe label, which is empty.
   */
  public static String classifyCall(String functionName, CallExpression call) {
    SinkRule rule = SINK_RULES.get(functionName);
    if (rule == null) {
      return "";
    }
    for (CallMatcher matcher : rule.matchers) {
      if (matcher.matches(call)) {
        return rule.label;
      }
    }
    return rule.safeLabel;
  }

  public static String classifySubscript(String functionName, SubscriptionExpression subscriptExpr) {
    List<Expression> expressions = subscriptExpr.subscripts().expressions();
    if ("flask.globals.request.environ.__getitem__".equals(functionName)) {
      // Only the first subscript is checked: environ["HTTP_HOST"] gives "!key=unsafe", environ[k]
      // with a variable gives "!key=safe".
      return isEnvKeyLiteral(expressions.get(0)) ? "!key=unsafe" : "!key=safe";
    }
    return "";
  }


  static {
    // One rule instance is shared by all five subprocess entry points.
    SinkRule subprocess = new SinkRule("!shell=True",
      new ArgumentValueMatcher("shell", "True"));
    SINK_RULES.put("subprocess.call", subprocess);
    SINK_RULES.put("subprocess.check_call", subprocess);
    SINK_RULES.put("subprocess.check_output", subprocess);
    SINK_RULES.put("subprocess.run", subprocess);
    SINK_RULES.put("subprocess.Popen", subprocess);

    // Either matcher suffices; each value contains a dot, so it is compared against the resolved
    // symbol's fully qualified name.
    SINK_RULES.put("yaml.load", new SinkRule("!Loader=unsafe_loader",
      new ArgumentValueMatcher("Loader", "yaml.loader.Loader"),
      new ArgumentValueMatcher("Loader", "yaml.UnsafeLoader")));

    SINK_RULES.put("simplejson.dumps", new SinkRule("!cls=JSONEncoderForHTML",
      new ArgumentValueMatcher("cls", "simplejson.JSONEncoderForHTML"),
      new ArgumentValueMatcher("cls", "simplejson.encoder.JSONEncoderForHTML"))
      .withSafeLabel("!cls<>JSONEncoderForHTML"));

    SINK_RULES.put("flask.wrappers.Response", new SinkRule("!mimetype=html",
      new PredicateMatcher((CallExpression call) ->
        isHtmlContentType(call.arguments(), 3, "mimetype")))
      .withSafeLabel("!mimetype<>html"));

    SINK_RULES.put("django.http.response.HttpResponse", new SinkRule("!content_type=html",
      new PredicateMatcher((CallExpression call) ->
        isHtmlContentType(call.arguments(), 1, "content_type")))
      .withSafeLabel("!content_type<>html"));

    SINK_RULES.put("flask.globals.request.environ.get", new SinkRule("!key=unsafe",
      new PredicateMatcher((CallExpression call) -> {
        // Only a positional key counts; a key passed by keyword yields the safe label.
        final RegularArgument arg = PythonUcfgUtils.positionalArgument(call.arguments(), 0);
        return arg != null && isEnvKeyLiteral(arg.expression());
      })).withSafeLabel("!key=safe"));

  }

  private static boolean isHtmlContentType(List<Argument> arguments, int pos, String keyword) {
    RegularArgument argument = PythonUcfgUtils.argumentByPositionOrName(arguments, pos, keyword);
    if (argument == null) {
      // An absent argument counts as HTML, so Response("x") is labelled "!mimetype=html".
      return true;
    }
    if (argument.expression().is(Tree.Kind.NONE)) {
      // a None content type counts as HTML
      return true;
    }
    Expression contentType = argument.expression();
    // A non-literal content type, such as a variable, is not HTML and gets the safe label.
    return contentType.is(Tree.Kind.STRING_LITERAL) && CONTENT_TYPES_HTML.contains(((StringLiteral) contentType).trimmedQuotesValue());
  }

  private static boolean isEnvKeyLiteral(Expression envKey) {
    return envKey.is(Tree.Kind.STRING_LITERAL) && ENV_KEYS.contains(((StringLiteral) envKey).trimmedQuotesValue());
  }

  private interface CallMatcher {
    boolean matches(CallExpression call);
  }

  /**
   * A label for calls matched by any of the matchers, and a safe label for
   * all other calls.
   */
  private static class SinkRule {
    /**
     * Tried in list order; the first match decides and the rest are skipped.
     */
    private final List<CallMatcher> matchers;
    private final String label;
    /**
     * Stays empty unless withSafeLabel sets it, and classifyCall returns it when no matcher
     * accepts the call.
     */
    private String safeLabel;

    private SinkRule(String label, CallMatcher... matchers) {
      this.label = label;
      this.safeLabel = "";
      this.matchers = Arrays.asList(matchers);
    }

    /**
     * Returns the same rule so the call can be chained inside SINK_RULES.put.
     */
    private SinkRule withSafeLabel(String safeLabel) {
      this.safeLabel = safeLabel;
      return this;
    }
  }

  private static class PredicateMatcher implements CallMatcher {
    private final Predicate<CallExpression> predicate;

    public PredicateMatcher(Predicate<CallExpression> predicate) {
      this.predicate = predicate;
    }

    @Override
    public boolean matches(CallExpression call) {
      return predicate.test(call);
    }
  }

  /** Matches if the given keyword argument has the given value */
  private static class ArgumentValueMatcher implements CallMatcher {
    private final String argName;
    private final String expectedValue;

    private ArgumentValueMatcher(String argName, String value) {
      this.argName = argName;
      expectedValue = value;
    }

    @Override
    public boolean matches(CallExpression call) {
      RegularArgument arg = PythonUcfgUtils.keywordArgument(call.arguments(), argName);
      if (arg == null) {
        return false;
      }
      return valueMatches(expectedValue, arg.expression());
    }

    /**
     * An expected value with a dot needs a resolved symbol, so an imported alias still matches; a
     * plain value like "True" needs a bare name with that text.
     */
    private static boolean valueMatches(String expected, Expression expression) {
      if (expected.contains(".")) {
        if (expression instanceof HasSymbol) {
          Symbol symbolValue = ((HasSymbol) expression).symbol();
          return symbolValue != null && expected.equals(symbolValue.fullyQualifiedName());
        }
        return false;
      }
      return expression.is(Tree.Kind.NAME) && ((Name) expression).name().equals(expected);
    }
  }
}
