import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

/**
 * Stand-in for the client's scene reader: parses a mixscene with the JDK's XML parser, so that a
 * malformed scene throws as in the client.
 */
public class ProjectHelper{
  public Page createPage( String xml ) throws Exception{
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) );
    return new Page( xml );
  }
}
