/*
 * Each test writes a small Python module, generates its UCFGs with UcfgFiles.generate and compares
 * the rendered lines of one block, found by method id and label. A function's body sits in block
 * "2" and its decorator prologue in block "1".
 */
package app.evvitra.python;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class InstructionVisitorTest {

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void emitsTheCallsSubscriptionsAssignmentsAndReturnOfAFunction() throws IOException {
    Map<String, Map<String, List<String>>> ucfgs = UcfgFiles.generate(tmp, "views.py", "import subprocess\n"
      + "from flask import request\n"
      + "from flask.wrappers import Response\n"
      + "def run(cmd, safe):\n"
      + "  subprocess.call('ls ' + cmd, shell=True)\n"
      + "  subprocess.call(safe)\n"
      + "  key = request.environ['HTTP_HOST']\n"
      + "  env = request.environ\n"
      + "  return Response(env.get('QUERY_STRING'))\n");
    // %1 comes before the call because arguments are lowered first. env.get resolves through env's
    // assigned value to flask.globals.request.environ.get, and its receiver is not an argument, so
    // only "QUERY_STRING" is passed.
    assertEquals(List.of(
      "%1 = __plus(\"ls \", cmd)",
      "%2 = subprocess.call!shell=True(%1, True)",
      "%3 = subprocess.call(safe)",
      "%4 = __qualified_expr(request, environ)",
      "%5 = flask.globals.request.environ.__getitem__!key=unsafe(%4, \"HTTP_HOST\")",
      "key = __id(%5)",
      "%6 = __qualified_expr(request, environ)",
      "env = __id(%6)",
      "%7 = flask.globals.request.environ.get!key=unsafe(\"QUERY_STRING\")",
      "%8 = flask.wrappers.Response!mimetype=html(%7)",
      "ret %8"), ucfgs.get("views.run").get("2"));
    // the module's graph holds the def, not its body
    ucfgs.entrySet().stream().filter(e -> e.getKey().endsWith("views.py1"))
      .forEach(module -> assertEquals(Map.of("1", List.of("jump 2"), "2", List.of("ret \"implicit return\"")), module.getValue()));
  }

  @Test
  public void recordsDecoratorsAtTheTopOfTheFunction() throws IOException {
    Map<String, Map<String, List<String>>> ucfgs = UcfgFiles.generate(tmp, "routes.py", "from flask import Flask\n"
      + "from django.contrib.auth.decorators import login_required\n"
      + "app = Flask(__name__)\n"
      + "@app.route('/hello')\n"
      + "@login_required\n"
      + "def hello(name):\n  return name\n"
      + "def plain(name):\n  return name\n");
    // Decorators appear in source order, and app.route resolves through app = Flask(__name__) to
    // flask.app.Flask.route.
    assertEquals(List.of("%1 = __decorator(\"flask.app.Flask.route\")",
      "%2 = __decorator(\"django.contrib.auth.decorators.login_required\")", "jump 2"), ucfgs.get("routes.hello").get("1"));
    // Without decorators, the first block only jumps to the body.
    assertEquals(List.of("jump 2"), ucfgs.get("routes.plain").get("1"));
  }

  @Test
  public void labelsSecuritySensitiveCalls() throws IOException {
    // Pairs of similar calls check that the suffix follows the arguments: simplejson.dumps with
    // and without cls, and Response with text/plain against HttpResponse with an HTML type.
    Map<String, Map<String, List<String>>> ucfgs = UcfgFiles.generate(tmp, "sinks.py", "import subprocess, yaml, simplejson\n"
      + "from flask import request, Response\n"
      + "from django.http import HttpResponse\n"
      + "def sinks(name):\n"
      + "  subprocess.run(name, shell=False)\n"
      + "  yaml.load(name, Loader=yaml.Loader)\n"
      + "  simplejson.dumps(name, cls=simplejson.JSONEncoderForHTML)\n"
      + "  simplejson.dumps(name)\n"
      + "  Response(name, mimetype='text/plain')\n"
      + "  HttpResponse(name, 'application/xhtml+xml')\n"
      + "  request.environ.get(name)\n"
      + "  request.environ[name]\n");
    // subprocess.run with shell=False gets no suffix. The block ends in jump 3 rather than ret, as
    // the function has no return statement.
    assertEquals(List.of(
      "%1 = subprocess.run(name, False)",
      "%2 = __qualified_expr(yaml, Loader)",
      "%3 = yaml.load!Loader=unsafe_loader(name, %2)",
      "%4 = __qualified_expr(simplejson, JSONEncoderForHTML)",
      "%5 = simplejson.dumps!cls=JSONEncoderForHTML(name, %4)",
      "%6 = simplejson.dumps!cls<>JSONEncoderForHTML(name)",
      "%7 = flask.wrappers.Response!mimetype<>html(name, \"text/plain\")",
      "%8 = django.http.response.HttpResponse!content_type=html(name, \"application/xhtml+xml\")",
      "%9 = flask.globals.request.environ.get!key=safe(name)",
      "%10 = __qualified_expr(request, environ)",
      "%11 = flask.globals.request.environ.__getitem__!key=safe(%10, name)",
      "jump 3"), ucfgs.get("sinks.sinks").get("2"));
  }

  @Test
  public void computesValuesOnceAndAssignsOnlyNamesAndFields() throws IOException {
    Map<String, Map<String, List<String>>> ucfgs = UcfgFiles.generate(tmp, "values.py", "def values(o, t):\n"
      + "  o.a = t.b\n"
      + "  x, t[f(1)] = g(h(o), *t), 2\n"
      + "  loop = loop.next\n"
      + "  loop.go(f'{x}')\n"
      + "  return\n");
    // t.b gets an __id copy because it has no fully qualified name. *t passes t, 2 passes "2",
    // t[f(1)] contributes only f("1"), and the bare return yields ret "None".
    assertEquals(List.of(
      "%1 = __id(t.b)",
      "o.a = __id(%1)",
      "%2 = h(o)",
      "%3 = g(%2, t)",
      "%4 = __tuple(%3, \"2\")",
      "x = __id(%4)",
      "%5 = f(\"1\")",
      "%6 = __id(loop.next)",
      "loop = __id(%6)",
      "%7 = __string_literal(x)",
      "%8 = loop.next.go(%7)",
      "ret \"None\""), ucfgs.get("values.values").get("2"));
  }
}
