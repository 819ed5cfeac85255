import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;

/**
 * Runs links through the plug-in as the program joins it: SearchController with the stubs'
 * M2Active as its navigator. Each test starts with country NL and leaves every store empty.
 */
public abstract class ClientRun{
  protected M2Active client;
  protected ByteArrayOutputStream logged = new ByteArrayOutputStream();
  private ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @Before
  public void startClient(){
    AppState.getInstance().update( "NL", "nl" );
    start( "" );
  }

  /**
   * A new client whose console answers with the given lines.
   */
  protected void start( String consoleLines ){
    System.setIn( new ByteArrayInputStream( consoleLines.getBytes() ) );
    client = new M2Active();
    SearchController.getInstance().setNavigator( client );
  }

  /**
   * Goes to the URL with the post data; returns what the client printed, keeps what was logged.
   */
  protected String go( String url, String postData ){
    PrintStream out = System.out;
    PrintStream err = System.err;
    printed.reset();
    logged.reset();
    System.setOut( new PrintStream( printed, true ) );
    System.setErr( new PrintStream( logged, true ) );
    try{
      client.go( url, postData );
    }finally{
      System.setOut( out );
      System.setErr( err );
    }
    return printed.toString();
  }

  protected Vector items( String store ){
    return HistoryStore.get( store ).getItems();
  }

  protected void save( String store, String[] values ){
    HistoryStore historyStore = HistoryStore.get( store );
    for( int i = 0; i < values.length; i++ ){
      historyStore.add( values[i] );
    }
    historyStore.save();
  }

  @After
  public void emptyStores(){
    Vector names = HistoryStore.getNames();
    for( int i = 0; i < names.size(); i++ ){
      HistoryStore historyStore = HistoryStore.get( (String) names.elementAt( i ) );
      historyStore.clear();
      historyStore.save();
    }
    GpsManager.getInstance().stop();
    // A request that runs to its end drops the form and query a forward left behind.
    go( "prj://taf", null );
  }
}
