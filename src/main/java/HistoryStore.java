import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Named lists of strings. save() writes a store to NAME.history in the data folder, which the
 * system property "datadir" names ("data" in the working directory by default), so that a restart
 * finds it.
 */
public class HistoryStore{
  private static final String SUFFIX = ".history";
  private static Hashtable stores = new Hashtable();
  /**
   * On when the program is started with -Dlocalmode=true, until resetLocalMode().
   */
  private static boolean localMode = Boolean.getBoolean( "localmode" );

  private File file;
  private Vector items = new Vector();

  private HistoryStore( String name ){
    file = new File( dataDir(), name + SUFFIX );
    if( file.exists() ){
      try{
        items.addAll( Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 ) );
      }catch( IOException e ){
        Logger.log( "error", "HistoryStore", 0, "read " + file, e.getMessage() );
      }
    }
  }

  static File dataDir(){
    return new File( System.getProperty( "datadir", "data" ) );
  }

  /**
   * One object per name, holding what was last saved under that name.
   */
  public static synchronized HistoryStore get( String name ){
    HistoryStore store = (HistoryStore) stores.get( name );
    if( store == null ){
      store = new HistoryStore( name );
      stores.put( name, store );
    }
    return store;
  }

  /**
   * The names of the stores in use and of those saved in the data folder.
   */
  public static synchronized Vector getNames(){
    Vector names = new Vector( stores.keySet() );
    String[] files = dataDir().list();
    for( int i = 0; files != null && i < files.length; i++ ){
      if( files[i].endsWith( SUFFIX ) ){
        String name = files[i].substring( 0, files[i].length() - SUFFIX.length() );
        if( !names.contains( name ) ){
          names.addElement( name );
        }
      }
    }
    return names;
  }

  public Vector getItems(){
    return items;
  }

  public void add( String item ){
    items.addElement( item );
  }

  /**
   * Removes the first item equal to the given one.
   */
  public void remove( String item ){
    items.removeElement( item );
  }

  public void clear(){
    items.removeAllElements();
  }

  public void save(){
    try{
      dataDir().mkdirs();
      Files.write( file.toPath(), items, StandardCharsets.UTF_8 );
    }catch( IOException e ){
      Logger.log( "error", "HistoryStore", 0, "write " + file, e.getMessage() );
    }
  }

  public static boolean isLocalMode(){
    return localMode;
  }

  public static void resetLocalMode(){
    localMode = false;
  }
}
