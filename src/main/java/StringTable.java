/**
 * The numbered texts of the current language, from the same table as AppState.localize.
 */
public class StringTable{
  public static String getString( int id ){
    return AppState.getInstance().getText( String.valueOf( id ) );
  }
}
