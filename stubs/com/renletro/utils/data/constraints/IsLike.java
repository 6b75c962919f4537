// Stand-in for the maker's support library (com.renletro.utils): a name filter with LIKE-style wildcards.
package com.renletro.utils.data.constraints;

import java.util.regex.Pattern;

/**
 * Matches whole names against an expression, ignoring case: '*' or '%' stands for any run of
 * characters, '?' for one character; everything else is literal.
 */
public class IsLike {

  private final String expression;
  private final Pattern pattern;

  public IsLike(String expression) {
    this.expression = expression;
    StringBuilder regex = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    for (char c : (null == expression ? "" : expression.trim()).toCharArray()) {
      if ('*' == c || '%' == c || '?' == c) {
        if (literal.length() > 0) {
          regex.append(Pattern.quote(literal.toString()));
          literal.setLength(0);
        }
        regex.append('?' == c ? "." : ".*");
      } else {
        literal.append(c);
      }
    }
    if (literal.length() > 0) {
      regex.append(Pattern.quote(literal.toString()));
    }
    this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  }

  /** True when the whole value matches; null never does. */
  public boolean allow(String value) {
    return null != value && pattern.matcher(value).matches();
  }

  @Override
  public String toString() {
    return "like '" + expression + "'";
  }
}
