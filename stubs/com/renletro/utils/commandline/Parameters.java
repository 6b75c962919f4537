// Stand-in for the maker's support library (com.renletro.utils): named parameters, also read from a command line.
package com.renletro.utils.commandline;

import com.renletro.utils.PropertyBag;

/**
 * A bag of named parameters that can also be filled from command line arguments.
 */
public class Parameters extends PropertyBag {
  private static final long serialVersionUID = 1L;

  /**
   * Sets the parameters given as arguments, in order, so a later one wins. Accepted forms:
   * {@code name=value}, {@code -name=value}, {@code -name value}, and a lone {@code -name}
   * (followed by another option or by nothing), which sets "true". Any number of leading dashes
   * is allowed. Other arguments are ignored.
   */
  public void loadCommandLine(String[] args) {
    if (null == args) {
      return;
    }
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (null == arg || 0 == arg.length()) {
        continue;
      }
      boolean option = arg.startsWith("-");
      String name = option ? arg.replaceFirst("^-+", "") : arg;
      int equals = name.indexOf('=');
      if (0 < equals) {
        setProperty(name.substring(0, equals).trim(), name.substring(equals + 1));
      } else if (option && 0 != name.length() && equals < 0) {
        if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
          setProperty(name, args[++i]);
        } else {
          setProperty(name, "true");
        }
      }
    }
  }
}
