package com.ibm.blowfish;

/**
 * Checked conversion exception with an optional severity code. The one-argument constructor sets
 * severity 0, for which all four tests return false; isFatal, isError, isWarn and isWrong match
 * codes 4, 3, 2 and 1.
 */
public class DCBAconvertionException extends Exception {
  private final int FATAL = 4;
  private final int ERROR = 3;
  private final int WARN  = 2;
  private final int WRONG = 1;

  private int severity;

  public DCBAconvertionException(String  arg) {
    super(arg);
    severity = 0;
  }

  public DCBAconvertionException(String  arg,int sev) {
    super(arg);
    severity = sev;
  }

  public boolean isFatal() {
    if (severity == FATAL)
      return true;
    return false;
  }

  public boolean isError() {
    if (severity == ERROR)
      return true;
    return false;
  }

  public boolean isWarn() {
    if (severity == WARN)
      return true;
    return false;
  }

  public boolean isWrong() {
    if (severity == WRONG)
      return true;
    return false;
  }

}
