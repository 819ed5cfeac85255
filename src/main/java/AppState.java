import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The chosen country and language, kept in state.properties in the data folder across restarts,
 * the texts of the current language and the shipped app.properties.
 */
public class AppState{
  private static AppState instance = null;
  private static Properties appProperties = null;

  private File file = new File( HistoryStore.dataDir(), "state.properties" );
  private Properties state = new Properties();

  private AppState(){
    if( file.exists() ){
      try( InputStream in = new FileInputStream( file ) ){
        state.load( in );
      }catch( IOException e ){
        Logger.log( "error", "AppState", 0, "read " + file, e.getMessage() );
      }
    }
  }

  public static synchronized AppState getInstance(){
    if( instance == null ){
      instance = new AppState();
    }
    return instance;
  }

  public String getCountry(){
    return state.getProperty( "country" );
  }

  /**
   * Sets both values, a null removes one, and saves them.
   */
  public void update( String country, String language ){
    state.clear();
    if( country != null ){
      state.setProperty( "country", country );
    }
    if( language != null ){
      state.setProperty( "language", language );
    }
    file.getParentFile().mkdirs();
    try( OutputStream out = new FileOutputStream( file ) ){
      state.store( out, null );
    }catch( IOException e ){
      Logger.log( "error", "AppState", 0, "write " + file, e.getMessage() );
    }
  }

  /**
   * The current language's text for the key from the texts table: texts_LANGUAGE.properties, or
   * the Dutch texts.properties for a language without a table of its own.
   */
  String getText( String key ){
    Locale language = new Locale( state.getProperty( "language", "" ) );
    ResourceBundle.Control noFallback = ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_PROPERTIES );
    return ResourceBundle.getBundle( "texts", language, noFallback ).getString( key );
  }

  /**
   * The current language's text for the key, with {0} replaced by the value.
   */
  public static String localize( String key, String value ){
    return getInstance().getText( key ).replace( "{0}", value );
  }

  /**
   * A property from the shipped app.properties.
   */
  public static synchronized String getProperty( String name ){
    if( appProperties == null ){
      appProperties = new Properties();
      try( InputStream in = AppState.class.getResourceAsStream( "/app.properties" ) ){
        appProperties.load( in );
      }catch( IOException e ){
        Logger.log( "error", "AppState", 0, "read app.properties", e.getMessage() );
      }
    }
    return appProperties.getProperty( name );
  }
}
