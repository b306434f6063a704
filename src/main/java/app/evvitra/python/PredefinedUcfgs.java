package app.evvitra.python;

import com.sonar.types.TypeDefinition;
import com.sonar.ucfg.UCFG;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Models of library objects that no analysed file defines, written once per generator.
 */
class PredefinedUcfgs {

  private PredefinedUcfgs() {
  }

  /** flask's global request is a new flask.wrappers.Request whose environ is a dict. */
  static List<UCFG> ucfgs() {
    return Arrays.asList(
      PythonUcfgUtils.simpleUcfg("flask.globals.request", "flask.wrappers.Request"),
      PythonUcfgUtils.fieldsUcfg("flask.wrappers.Request", Collections.singletonMap("environ", "dict")));
  }

  static List<TypeDefinition> typeDefinitions() {
    return Collections.singletonList(
      new TypeDefinition("flask.wrappers.Request", Collections.emptySet(), Collections.emptyMap()));
  }
}
