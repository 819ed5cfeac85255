import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Stand-in for the mobile client program that loads the plug-in; it is not rebuilt and renders
 * nothing. Scenes are printed, prj:// links go to the SearchController, the country and language
 * scenes ask on the console, rs://NAME prints the items of store NAME (the client's
 * autocompletion) and any other URL is printed, since the server is not rebuilt.
 */
public class M2Active{
  public ProjectHelper projectHelper = new ProjectHelper();
  private BufferedReader console = new BufferedReader( new InputStreamReader( System.in ) );

  public void open( String url ){
    go( url, null );
  }

  public void go( String url, String postData ){
    if( url.startsWith( "prj://" ) ){
      SearchController.getInstance().handleRequest( url.substring( "prj://".length() ), postData );
    }else if( url.equals( "/countrySelect.xml" ) ){
      String country = ask( "country" );
      if( country != null ){
        AppState.getInstance().update( country, null );
        open( "prj://langselect" );
      }
    }else if( url.equals( "/languageSelect.xml" ) ){
      String language = ask( "language" );
      if( language != null ){
        AppState.getInstance().update( AppState.getInstance().getCountry(), language );
        open( "prj://zoek" );
      }
    }else if( url.startsWith( "rs://" ) ){
      Vector items = HistoryStore.get( url.substring( "rs://".length() ) ).getItems();
      for( int i = 0; i < items.size(); i++ ){
        System.out.println( items.elementAt( i ) );
      }
    }else{
      System.out.println( "open " + url + ( postData == null ? "" : " " + postData ) );
    }
  }

  /**
   * Shows a scene: here it is printed.
   */
  public void open( Page page, String url ){
    System.out.println( "scene " + url + " " + page.xml );
  }

  /**
   * Asks for a code on the console; null at the end of the input.
   */
  private String ask( String what ){
    System.out.println( what + "?" );
    try{
      return console.readLine();
    }catch( IOException e ){
      return null;
    }
  }

  /**
   * Starts the client with the plug-in, then goes to each line of standard input:
   * "URL [post data]".
   */
  public static void main( String[] args ) throws IOException{
    M2Active client = new M2Active();
    SearchController.getInstance().setNavigator( client );
    client.open( "prj://initflow" );
    String line;
    while( ( line = client.console.readLine() ) != null ){
      int space = line.indexOf( ' ' );
      if( space == -1 ){
        client.open( line );
      }else{
        client.go( line.substring( 0, space ), line.substring( space + 1 ) );
      }
    }
  }
}
