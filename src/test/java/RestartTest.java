/*
 * Runs M2Active's main twice in separate JVMs over one data folder, restart under datadir, feeding
 * standard input and reading the merged output. The saved country, language and location are
 * expected to carry into the second run; after initflowclean they are expected to be gone.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import org.junit.Test;

/**
 * Starts the program's main twice in new JVMs on one data folder.
 */
public class RestartTest{
  private File data = new File( System.getProperty( "datadir" ), "restart" );

  @Test
  public void savedStateSurvivesARestartTillTheCountryIsChanged() throws Exception{
    if( data.exists() ){
      // Deepest paths are deleted first, so each folder is already empty when its turn comes.
      Files.walk( data.toPath() ).sorted( Comparator.reverseOrder() ).map( Path::toFile ).forEach( File::delete );
    }
    // Main starts at initflow and reads DE and en at the two prompts; the last line holds a space,
    // so it is a URL followed by post data.
    String first = run( "-Dlocalmode=false", "DE\nen\nprj://savelocation?orig=true description=Home&location=1234AB\n" );
    assertTrue( first.startsWith( "country?" ) );
    String second = run( "-Dlocalmode=true", "prj://mylocations?orig=true\nprj://zoek\n" );
    assertFalse( second.contains( "country?" ) );
    assertTrue( second.startsWith( "open /ilocal.xml" ) );
    assertTrue( second.contains( "<value>Home</value>" ) );
    assertTrue( second.contains( "<label>What (e.g. pizza)</label>" ) );
    run( "-Dlocalmode=false", "prj://initflowclean\nNL\n" );
    assertFalse( run( "-Dlocalmode=false", "prj://mylocations?orig=true\n" ).contains( "<value>Home</value>" ) );
  }

  private String run( String localMode, String input ) throws Exception{
    String java = System.getProperty( "java.home" ) + "/bin/java";
    ProcessBuilder builder = new ProcessBuilder( java, "-Ddatadir=" + data, localMode, "-cp", System.getProperty( "java.class.path" ), "M2Active" );
    // Log lines go to standard error, so merging them puts them in the returned text too.
    builder.redirectErrorStream( true );
    Process process = builder.start();
    // Closing the process's input ends the console, so the main loop stops and any further prompt
    // reads null.
    try( OutputStream in = process.getOutputStream() ){
      in.write( input.getBytes() );
    }
    // All output is read before waitFor, so a full pipe cannot stall the child.
    String printed = new String( process.getInputStream().readAllBytes() );
    process.waitFor();
    return printed;
  }
}
