/**
 * Writes each entry as one line on standard error.
 */
public class Logger{
  public static void log( String level, String source, int line, String message, String detail ){
    System.err.println( level + " " + source + ":" + line + " " + message + " " + detail );
  }
}
