/*
 * Turns command requests from a scene-based UI into updates of named HistoryStore lists, and
 * builds the XML mixscene pages that the navigator shows next. handleRequest splits the request
 * into a command name and a query, parses the query and any post body into the queryParams and
 * formData fields, and dispatches on the name. Most commands must run after setNavigator, because
 * their branches reach the navigator directly or through navigateTo; only initflow and langselect
 * check it for null. Mutating branches change a store, save it, and forward with navigator.go or
 * navigator.open, while display branches build XML that reads queryParams and formData, so page
 * builders only see a request's values while handleRequest is running. getInstance creates the
 * single instance lazily and seeds the static escape table used by decodeEntities and
 * extractPlace.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds per-request state in instance fields instead of passing it to the page builders, so
 * concurrent handleRequest calls on the shared instance would share formData, queryParams and
 * skipHistory.
 */
public class SearchController{
  /**
   * Created on the first getInstance call; the private constructor leaves getInstance as the only
   * way to obtain an instance.
   */
  private static SearchController instance  = null;
  /**
   * Maps percent escapes to the characters they replace. The table is filled only inside
   * getInstance, so decodeEntities called before the first getInstance sees an empty table and
   * returns its input unchanged.
   */
  private static Hashtable entities = new Hashtable();

  /**
   * Receives every open and go call and supplies projectHelper for building pages; it stays null
   * until setNavigator is called.
   */
  private M2Active navigator = null;

  /**
   * Set by editLocationXml when the edit page is built and read by the saveeditlocation branch.
   * The save post only carries the new location, so this field is the only link back to the entry
   * being replaced. It is never cleared, so the edit page must be built before its save command
   * runs.
   */
  private String lastEditedDescription = null;

  /**
   * Parsed post body of the current request. It is replaced only when a request brings a non-empty
   * body and is nulled at the end of handleRequest. Branches that return early skip that reset, so
   * the old values can still be present when the next request has no body.
   */
  private Hashtable formData = null;
  /**
   * Parsed query of the current request. It is replaced only when the url contains '?', and, like
   * formData, it survives the early-return branches.
   */
  private Hashtable queryParams = null;
  /**
   * Set when savefwd forwards to a search. searchXml consumes it once, emitting <nohistory/> and
   * resetting it, so only the first search page built after the forward is marked.
   */
  private boolean skipHistory = false;

  /**
   * Private so that the shared instance from getInstance is the only one that exists.
   */
  private SearchController(){
    super();
  }

  /**
   * Must be called before most commands are handled; the navigator is kept until replaced.
   */
  public void setNavigator( M2Active navigator ){
    this.navigator = navigator;
  }

  /**
   * Locks on the static escape table, so the creation of the instance and the seeding of the table
   * each happen once even when threads race on the first call.
   */
  public static SearchController getInstance(){
    synchronized( entities ){
      if( instance == null ){
        instance = new SearchController();
      }
      // Seeding only when the table is empty keeps repeated getInstance calls from re-adding
      // entries.
      if( entities.isEmpty() ){
        entities.put( "%20", " " ); // spatie
        entities.put( "%40", "@" );
      }
    }
    return instance;
  }

  public Page handleRequest( String url,  String postData ){
    // Splits command from query. Example: "savefwd?next=/proj/ilocal/zoek" gives url "savefwd" and
    // queryParams {next=/proj/ilocal/zoek}; a url without '?' leaves queryParams as it was.
    int qsPos = url.indexOf( '?' );

    String query = null;
    if( qsPos != -1 ){
      query = url.substring( qsPos + 1 );
      url   = url.substring( 0, qsPos );
      queryParams = parseParams( query );
    }

    // An empty body is skipped, so formData stays as it was and no empty table is created.
    if( postData != null && postData.length() != 0  ){
      formData = parseParams( postData );
    }

    // forward naar project
    if( url.equals( "initflow" ) ){
      // With no country chosen yet, the country picker is shown first; otherwise the search scene
      // opens directly.
      String nextPage = "prj://zoek";
      // Reads the country from AppState, so the choice of next page depends on state set
      // elsewhere, for example by initflowclean.
      if( AppState.getInstance().getCountry() == null ){
        nextPage = "/countrySelect.xml";
      }
      if( navigator != null ){
        navigator.open( nextPage );
      }

    }else if( url.equals( "langselect" ) ){
      String nextPage = "prj://zoek";
      // For "NL" the language is fixed to "nl" and the language picker is skipped; every other
      // country goes to the picker.
      if( AppState.getInstance().getCountry().equals( "NL" ) ){
        AppState.getInstance().update( AppState.getInstance().getCountry(), "nl" );
      }else{
        nextPage = "/languageSelect.xml";
      }
      if( navigator != null ){
        navigator.open( nextPage );
      }

    } else if( url.equals( "initflowclean" ) ){

      //reset language and country:
      AppState.getInstance().update( null, null );

      // and clean the history:
      Vector historyNames = HistoryStore.getNames();
      // Goes through every store name HistoryStore reports, including myactions and mylocations,
      // not only the "last" stores that cleanhistory handles.
      for( int i = 0; i < historyNames.size(); i++ ){
        //empty the store, also for the next start:
        HistoryStore historyStore = HistoryStore.get( (String) historyNames.elementAt( i ) );
        historyStore.clear();
        historyStore.save();
      }
      // give control back to itself.
      return handleRequest( "initflow", null );
    } else if( url.equals( "savefwd" ) ){

      // the 'waar' field might contain the actual place, which is currently
      // stored in the 'mylocations' store. If this is the case, translate
      // it to a descriptive text.
      if( formData != null && formData.containsKey( "waar" ) ){
        // The typed waar value is compared against the prefix of each stored
        // "description:location" entry.
        String where = (String) formData.get( "waar" );
        Vector waars = HistoryStore.get( "mylocations" ).getItems();

        // There is no break, so when several entries start with the typed text the last one in the
        // store decides the value.
        for( int i = 0; i < waars.size(); i++ ){
          String waar = (String) waars.elementAt( i );
          int colon = waar.indexOf( ":" );
          // Prefix match, e.g. waar "Home" with entry "Home:1234AB" sets waar to "1234AB"; "Ho"
          // would match the same entry. Entries without a colon are never used.
          if( colon != -1 && waar.startsWith( where ) ){
            // found: translate to descriptive text!
            String descriptive = waar.substring( colon + 1 );
            formData.put( "waar", descriptive );
          }
        }
      }

      // check and store the current form data
      if( formData != null ){
        // Each posted field is recorded in a store named "last" plus the field name, so the search
        // form's wat and waar fields land in "lastwat" and "lastwaar".
        Enumeration names = formData.keys();
        while( names != null && names.hasMoreElements() ){
          String name = (String) names.nextElement();
          // The store for a field name is looked up on every request.
          HistoryStore matching = HistoryStore.get( "last" + name );
          Vector historyItems = matching.getItems();
          boolean add = true;
          String item = (String) formData.get( name );
          // check if the item is not yet in the store, and add if not
          for( int i = 0; i < historyItems.size(); i++ ){
            // add is recomputed for each stored item and the loop stops on the first equal one, so
            // add ends false only on an exact match; an empty store leaves it true.
            add = !( ((String) historyItems.elementAt( i ) ).equals( item ) );
            if( !add ){
              break; // already existing item, get out
            }
          }
          if( add ){
            // Only values not yet in the store are added, so repeated searches for the same text
            // keep one entry.
            matching.add( item );
          }
        }
      }

      // forward to next command
      if( queryParams != null ){
        // Forwards to the next scene with the form rebuilt as a query, including any waar value
        // translated above.
        String next  = (String) queryParams.get( "next" );
        navigator.go( next, buildQuery( formData ) );
        // Set after the forward so the next search page built is marked with <nohistory/>.
        skipHistory = true;
        // Returns before the cleanup at the end, so formData and queryParams stay set.
        return null;
      }

    } else if( url.equals( "myactions" ) ){
      // The presence of orig, not its value, selects the full page; without it, and also when no
      // query was given, the settings-side menu page is built.
      if( queryParams != null && queryParams.containsKey( "orig" ) ){
        navigateTo( myActionsXml() );
      }else{
        navigateTo( myActionsMenuXml() );
      }
    } else if( url.equals( "addactions" ) ){
      navigateTo( addActionXml() );
    }else if( url.equals( "saveactionfwd" ) ){
      if( formData != null ){
        HistoryStore myActions = HistoryStore.get( "myactions" );
        // Reads the "value" field posted by the page from addActionXml.
        String newAction = (String) formData.get( "value" );
        myActions.add( newAction );
        myActions.save();
      }
      // forward to next command
      if( queryParams != null ){
        String next = (String) queryParams.get( "next" );
        if( !queryParams.containsKey( "orig" ) ){
          next=next + "_menu";
        }
        // Forwards the raw post body, not the parsed formData.
        navigator.go( next, postData );
        return null;
      }
    }else if( url.equals( "markforactionremoval" ) ){
       navigateTo( removeActionXml() );
    }else if( url.equals( "removeactionfwd" ) ){
      HistoryStore myActions = HistoryStore.get( "myactions" );
      // delete every selected item
      if( formData != null ){
        // Removes every posted value whatever its key, so all selections of the multiple choice
        // named "values" are deleted.
        Enumeration values = formData.elements();
        while( values != null && values.hasMoreElements() ){
          String value = (String) values.nextElement();
          myActions.remove( value );
        }
      }
      // Saved even when nothing was posted.
      myActions.save();

      // forward to next command
      if( queryParams != null ){
        String next = (String) queryParams.get( "next" );
        if( !queryParams.containsKey( "orig" ) ){
          next=next + "_menu";
        }
        navigator.go( next, postData );
        return null;
      }
    }else if( url.equals( "removeallactionsfwd" ) ){
      // Empties the action list and saves it before the forward.
      HistoryStore myActions = HistoryStore.get( "myactions" );
      myActions.clear();
      myActions.save();

      // forward to next command
      if( queryParams != null ){
        String next = (String) queryParams.get( "next" );
        navigator.go( next, postData );
        return null;
      }
    }else if( url.equals( "zoek" ) ){
   	  // Local mode is reset before opening /ilocal.xml, so the next zoek request builds the normal
   	  // search page.
   	  if( HistoryStore.isLocalMode() ){
   	  	HistoryStore.resetLocalMode();
   	  	navigator.open( "/ilocal.xml" );
   	  } else{
      	navigateTo( searchXml() );
   	  }
    }else if( url.equals( "mylocations" ) ){
      // Same orig rule as myactions: with orig the full page, otherwise the settings-side menu.
      if( queryParams != null && queryParams.containsKey( "orig" ) ){
        navigateTo( myLocationsXml() );
      }else{
        navigateTo( myLocationsMenuXml() );
      }
    }else if( url.equals( "savelocation" ) ){
      // make an entry, <description>:<location> and add it to the store as new
      // location
      if( formData.containsKey( "description" ) && formData.containsKey( "location" ) ){
        // Entries are stored as "description:location", e.g. "Home" and "1234AB" become
        // "Home:1234AB"; savefwd, findLocationValue and the list pages all split on the first
        // colon.
        String newLocation = formData.get( "description" ) + ":" + formData.get( "location" );
        HistoryStore myLocations = HistoryStore.get( "mylocations" );
        myLocations.add( newLocation );
        myLocations.save();
      }
      // go to the mijn_lokaties scene
      String next = "prj://mylocations";
      if( queryParams != null && !queryParams.containsKey( "orig" ) ){
        next=next + "_menu";
      }
      navigator.open( next );
      return null;
    }else if( url.equals( "addlocation" ) ){
      navigateTo( addLocationXml() );
    }else if( url.equals( "edit_mijn_locatie" ) ){
      navigateTo( editLocationXml() );
    }else if( url.equals( "choose_edit_location" ) ){
      navigateTo( chooseEditLocationXml() );
    }else if( url.equals( "saveeditlocation" ) ){
      // Replaces the entry chosen on the edit page, found through lastEditedDescription.
      HistoryStore myLocations = HistoryStore.get( "mylocations" );
      Vector history = myLocations.getItems();
      for( int i = 0; i < history.size(); i++ ){
        String match = (String) history.elementAt( i );
          // Prefix match on the description; only the first matching entry is removed.
          if( match.startsWith( lastEditedDescription ) ){
          // remove the old one!
          myLocations.remove( match );
          break;
        }
      }
      //create the new one:
      String locationValue = (String) formData.get( "location" );
      // The new entry keeps the old description and takes the posted location, so the edited entry
      // goes back to the store through add.
      myLocations.add( lastEditedDescription + ":" + locationValue );
      myLocations.save();

      // go to the mijn_lokaties scene
      String next = "prj://mylocations_menu";
      // The menu variant is the default here, and orig switches to the full page.
      if( queryParams != null && queryParams.containsKey( "orig" ) ){
        next = "prj://mylocations";
      }
      navigator.open( next );
      return null;
    }else if( url.equals( "remove_selected_location" ) ){
      HistoryStore myLocations = HistoryStore.get( "mylocations" );
      if( formData != null ){
        // Only keys starting with "locaties", the name of the choice built by removeLocationXml,
        // are treated as selections.
        Enumeration names = formData.keys();
        while( names != null && names.hasMoreElements() ){
          String name = (String) names.nextElement();
          if( name.startsWith( "locaties" ) ){
            String place = (String) formData.get( name );
            // The item list is fetched again for each key, so entries removed for earlier keys are
            // no longer seen.
            Vector history = myLocations.getItems();
            for( int i = 0; i < history.size(); i++ ){
              String match = (String) history.elementAt( i );
              // Prefix match against the raw stored text, so a selected "Ho" would remove the
              // first entry starting with "Ho", e.g. "Home:1234AB".
              if( match.startsWith( place ) ){
                // remove the old one!
                myLocations.remove( match );
                break;
              }
            }
          }
        }
      }
      myLocations.save();

      // go to the mijn_lokaties scene
      String next = "prj://mylocations";
      // A missing query or one without orig returns to the menu variant.
      if( queryParams == null || !queryParams.containsKey( "orig" ) ){
        next = next + "_menu";
      }
      navigator.open( next );
      return null;
    }else if( url.equals( "mark_location_removal" ) ){
      navigateTo( removeLocationXml() );
    }else if( url.equals( "remove_all_locations" ) ){
      // Empties all saved locations and saves before returning to the list page.
      HistoryStore myLocations = HistoryStore.get( "mylocations" );
      myLocations.clear();
      myLocations.save();
      // go to the mijn_lokaties scene
      String next = "prj://mylocations";
      if( queryParams == null || !queryParams.containsKey( "orig" ) ){
        next = next + "_menu";
      }
      navigator.open( next );
      return null;
    }else if( url.equals( "settings" ) ){
      navigateTo( settingsXml() );
    }else if( url.equals( "myactions_menu" ) ){
      navigateTo( myActionsMenuXml() );
    }else if( url.equals( "mylocations_menu" ) ){
      navigateTo( myLocationsMenuXml() );
    }else if( url.equals( "cleanhistory" ) ){
      // Clears only stores whose names start with "last", the ones filled by savefwd; myactions
      // and mylocations are kept.
      Vector storeNames = HistoryStore.getNames();
      for( int i = 0; i < storeNames.size(); i++ ){
        String storeName = (String) storeNames.elementAt( i );
        if( storeName.startsWith( "last" ) ){
          HistoryStore historyStore = HistoryStore.get( storeName );
          historyStore.clear();
          historyStore.save();
        }
      }
      navigateTo( settingsXml() );
    }else if( url.equals( "savegpssettings" ) ){
      // The two texts are fetched from StringTable by index and compared with the posted gpson
      // choice.
      String on  = StringTable.getString( 44 );
      String off = StringTable.getString( 114 );
      // Only gpson is read; the gpsonstart choice on the same page is not handled here.
      if( formData.containsKey( "gpson" ) ){
        String startOn = (String) formData.get( "gpson" );
        // Case-insensitive comparison; a value equal to neither text leaves GPS as it is.
        if( startOn.toLowerCase().equals( on.toLowerCase() ) ){
          GpsManager.getInstance().start();
        }
        if( startOn.toLowerCase().equals( off.toLowerCase() ) ){
          GpsManager.getInstance().stop();
        }
      }
      // The settings page is rebuilt after the change.
      navigateTo( settingsXml() );
    }else if( url.equals( "gpssettings" ) ){
      navigateTo( gpsSettingsXml() );
    }else if( url.equals( "plugin" ) ){
      navigateTo( searchXml() );
    }else if( url.equals( "taf" ) ){
      navigateTo( tellFriendXml() );
    }

    // clean up
    formData = null;
    queryParams = null;
    return null;
  }

  /**
   * Splits on '&' and then on the first '=' of each pair without decoding, e.g. "a=1&b=x=y" gives
   * {a=1, b=x=y}. A null query gives null, an empty query gives an empty table, and a later
   * duplicate key overwrites the earlier one.
   */
  public static Hashtable parseParams( String query ){
    if( query == null ){ return null; }

    Hashtable params = new Hashtable();
    String nextParam = query;
    int paramDel = nextParam.indexOf( "&" );
    while( paramDel != -1 ){
      // Cuts from the shrinking remainder, not from nextParam, so each pass takes the text before
      // the next '&'.
      nextParam = query.substring( 0, paramDel );
      int whatDel = nextParam.indexOf( "=" );
      String what = nextParam.substring( 0, whatDel );
      String value = nextParam.substring( whatDel + 1 );
      params.put( what, value );
      // Drops the consumed pair and its '&'; a trailing '&' leaves an empty remainder that the
      // check after the loop skips.
      query = query.substring( paramDel + 1 );
      paramDel = query.indexOf( "&" );
    }
    // Handles the text after the last '&', or the whole query when it had no '&'.
    if( query.length() != 0 ){
      // still one more param left, or no params but just one
      int whatDel = query.indexOf( "=" );
      String what = query.substring( 0, whatDel );
      String value = query.substring( whatDel + 1 );
      params.put( what, value );
    }
    return params;
  }

  /**
   * Joins pairs with '=' and '&' without encoding. Order follows the Hashtable enumeration, not
   * insertion order, and an empty table gives "".
   */
  public static String buildQuery( Hashtable params ){
    StringBuffer query = new StringBuffer( "" );
    Enumeration names = params.keys();
    while( names != null && names.hasMoreElements() ){
      String name = (String) names.nextElement();
      String value = (String) params.get( name );
      query.append( name );
      query.append( "=" );
      query.append( value );
      // Adds the separator only between pairs, so the result never ends with '&'.
      if( names.hasMoreElements() ){
        query.append( "&" );
      }
    }
    return query.toString();
  }

  /**
   * Builds the full action list used from the search page. Its choice is named "rubriek" and posts
   * to zoek, so the chosen action becomes the wat default in searchXml.
   */
  private String myActionsXml(){
    // als xml item
    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
    page.append( "<mixscene>" );
    page.append( "<title>#*title_mijn_zoekacties*#</title>" );
    page.append( "<subtitle> </subtitle>" );
    page.append( "<style>graybackground</style>" );
    page.append( "<mixitems>" );
    page.append( "<textitem>" ) ;
    page.append( "<line><text>#*section_title_mijn_zoekacties*#</text></line>");
    page.append( "<style>level2orangetextstyle</style>" ) ;
    page.append( "<idx>1</idx>" );
    page.append( "</textitem>" );
    // mijn zoekacties
    HistoryStore myActions = HistoryStore.get( "myactions" );
    Vector items = myActions.getItems();
    if( items != null && items.size() > 0 ){
      page.append( "<choiceitem>" );
      page.append( "<nodefault/>" );
      page.append( "<idx>2</idx>" );
      page.append( "<values>" );
      for( int i = 0; i < items.size(); i++ ){
        String item = (String) items.elementAt( i );
        // Stored text can contain percent escapes, which are turned back into characters for
        // display.
        page.append( "<value>" + SearchController.decodeEntities( item ) +"</value>" );
      }
      page.append( "</values>" );
      page.append( "<type>implicit</type>" );
      page.append( "<name>rubriek</name>" );
      page.append( "<commands><command><text>#*select*#</text><url>prj://zoek</url><post/><itemdefault/><prio>1</prio></command></commands>" );
      page.append( "</choiceitem>" );
    }
    page.append( "<textitem><line><text>#*button_voeg_toe*#</text></line>" );
    // A missing query counts as the orig case, so the add link carries orig=true.
    if( queryParams!= null && !queryParams.containsKey( "orig" ) ){
      page.append( "<url>prj://addactions</url>" );
    }else{
      page.append( "<url>prj://addactions?orig=true</url>" );
    }
    page.append( "<idx>3</idx><style>narrowmenuitemstyle</style>" );
    page.append( "</textitem>" );
    if( items != null && items.size() > 0 ){
      page.append( "<textitem><line><text>#*button_verwijder*#</text></line>" );
      page.append( "<url>prj://markforactionremoval</url>" );
      page.append( "<idx>4</idx><style>narrowmenuitemstyle</style>" );
      page.append( "</textitem>" );
      page.append( "<textitem><line><text>#*button_verwijder_alles*#</text></line>" );
      // The url appears both before and after the text inside the command.
      page.append( "<command><url>prj://removeallactionsfwd?next=prj://zoek</url><prio>1</prio><confirm/><text>#*command_verwijder*#</text><url>prj://removeallactionsfwd?next=prj://zoek</url></command>" );
      page.append( "<idx>5</idx><style>narrowmenuitemstyle</style>" );
      page.append( "</textitem>" );
    }
    page.append( "</mixitems>" ) ;
    page.append( "<commands>" );
    appendGoSearchCommand( page );
    page.append( "<command><text>#*back*#</text><url>prj://zoek</url><prio>0</prio></command>" );
    page.append( "</commands>" ) ;
    // Key 0 jumps to zoek with an empty lokatie value.
    page.append( "<keymap><key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Builds the form for a new action; its single mandatory field "value" is what saveactionfwd
   * stores.
   */
  private String addActionXml(){
    // default
    String next = "prj://zoek";
    boolean fromSettings = false;
    if( queryParams != null && queryParams.containsKey( "returnto" ) ){
      next =(String) queryParams.get( "returnto" );
    }
    // Unlike other builders, this one requires orig to equal "true", not merely to be present.
    if( queryParams != null && queryParams.containsKey( "orig" ) && queryParams.get( "orig" ).equals( "true" ) ){
      fromSettings = true;
    }
    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
    page.append( "<mixscene>" ) ;
    page.append( "<title>#*fill_search_action*#</title>" ) ;
    page.append( "<subtitle> </subtitle>" ) ;
    page.append( "<style>graybackground</style>" ) ;
    page.append( "<emptystring>#*fill_search_action_error*#</emptystring>" ) ;
    page.append( "<mixitems>" ) ;
    page.append( "<textitem>" ) ;
    page.append( "<line><text>#*section_fill_search_action*#</text></line>" ) ;
    page.append( "<style>level2orangetextstyle</style>" ) ;
    page.append( "<idx>0</idx>" ) ;
    page.append( "</textitem>" ) ;
    page.append( "<textitem>" ) ;
    // Fills the localized explanation with the ILOCALWHAT property.
    String localizedText = AppState.localize( "fill_search_action_explain", AppState.getProperty( "ILOCALWHAT" ) );
    page.append( "<line><text>"+localizedText+"</text></line>" ) ;
    page.append( "<idx>0</idx>" ) ;
    page.append( "</textitem>" ) ;
    page.append( "<textfielditem>" ) ;
    page.append( "<name>value</name>" ) ;
    page.append( "<labelnewline/>" ) ;
    page.append( "<idx>1</idx>" ) ;
    // Limits a saved action to 24 characters.
    page.append( "<maxsize>24</maxsize>" ) ;
    page.append( "<constraints>0</constraints>" ) ;
    page.append( "<mandatory/>" ) ;
    page.append( "</textfielditem>" ) ;
    page.append( "</mixitems>" ) ;
    page.append( "<commands>" ) ;
    appendGoSearchCommand( page );
    page.append( "<command>" ) ;
    page.append( "<text>#*command_add*#</text>" ) ;
    // When fromSettings is true, orig is passed on so that saveactionfwd returns to the full
    // myactions page instead of the menu variant.
    if( fromSettings ){
      // The '&' is written as &amp; because the url sits inside XML.
      page.append( "<url>prj://saveactionfwd?next=prj://myactions&amp;orig=true</url>" ) ;
    }else{
      page.append( "<url>prj://saveactionfwd?next=prj://myactions</url>" ) ;
    }
    page.append( "<post/>" ) ;
    page.append( "<prio>1</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "<command>" ) ;
    page.append( "<text>#*back*#</text>" ) ;
    page.append( "<url>prj://myactions?returnto="+next+"&amp;orig=true</url>" ) ;
    page.append( "<prio>0</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "<keymap><key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</commands>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Lists every action in a multiple choice named "values"; the remove command posts the selection
   * to removeactionfwd, which deletes every posted value.
   */
  private String removeActionXml(){
    // als xml item
    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
    page.append( "<mixscene>" ) ;
    page.append( "<title>#*title_remove_search_actions*#</title>" ) ;
    page.append( "<subtitle> </subtitle>" ) ;
    page.append( "<style>graybackground</style>" ) ;
    page.append( "<mixitems>" ) ;
    page.append( "<choiceitem>" ) ;
    page.append( "<idx>4</idx>" ) ;
    page.append( "<label>#*explain_remove_search_actions*#</label>" ) ;
    page.append( "<values>" ) ;
    HistoryStore myActions = HistoryStore.get( "myactions" );
    Vector items = myActions.getItems();
    // No empty-list check here; with no actions the choice has no values.
    for( int i = 0; i < items.size(); i++ ){
      String item = (String) items.elementAt( i );
      page.append( "<value>" + SearchController.decodeEntities( item ) +"</value>" );
    }
    page.append( "</values>" ) ;
    page.append( "<type>multiple</type>" ) ;
    page.append( "<name>values</name>" ) ;
    page.append( "</choiceitem>" ) ;
    page.append( "</mixitems>" ) ;
    page.append( "<commands>" ) ;
    appendGoSearchCommand( page );
    page.append( "<command>" ) ;
    page.append( "<text>#*button_verwijder*#</text>" ) ;
    // A missing query counts as the orig case and keeps orig=true in the remove url.
    if( queryParams != null && !queryParams.containsKey( "orig" ) ){
      page.append( "<url>prj://removeactionfwd?next=prj://myactions</url>" ) ;
    }else{
      page.append( "<url>prj://removeactionfwd?next=prj://myactions&amp;orig=true</url>" ) ;
    }
    page.append( "<post/>" ) ;
    page.append( "<prio>1</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "<command>" ) ;
    page.append( "<text>#*back*#</text>" ) ;
    page.append( "<url>prj://myactions?returnto=prj://zoek&amp;orig=true</url>" ) ;
    page.append( "<prio>0</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "</commands>" ) ;
    page.append( "<keymap><key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</mixscene>" );
    return page.toString();
  }

  /**
   * Builds the search scene. Defaults are resolved in order: lokatie from the form sets the place,
   * a rubriek with "@" splits into subject and place, then a "what" query overrides the subject.
   * Example: rubriek "pizza@Utrecht" gives subject "pizza" and place "Utrecht".
   */
  private String searchXml(){
    // als xml item
    String rubriekDefault= null;
    String  plaatsDefault= null;

    // check if a location is filled in, this overrides the default 'my location'
    if( formData != null && formData.containsKey( "lokatie" ) ){
      plaatsDefault=(String) formData.get( "lokatie" );
    }
    // check if a rubriek is filled in.. typical for when the scene is revisited
    if( formData != null && formData.containsKey( "rubriek" ) ){
      rubriekDefault=(String) formData.get( "rubriek" );
      // check if a location is appended to the rubriek
      int locationDel = rubriekDefault.indexOf( "@" );
      // Only the first '@' splits; the place taken from rubriek overrides any lokatie set above.
      if( locationDel != -1 ){
        // found it!
        plaatsDefault = rubriekDefault.substring( locationDel + 1 );
        rubriekDefault = rubriekDefault.substring( 0, locationDel );
      }
    }
    // check if a 'what' has been passed in
    if( queryParams != null && queryParams.containsKey( "what" ) ){
      // The query value wins over any rubriek from the form.
      rubriekDefault = (String) queryParams.get( "what" );
    }
    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
    page.append( "<mixscene>" ) ;
    page.append( "<title>#*SCENESEARCH*#</title>" ) ;
    page.append( "<subtitle> </subtitle>" ) ;
    page.append( "<type>menu</type>" ) ;
    page.append( "<formpostname>zoeken</formpostname>" ) ;
    // Consumes the flag set by savefwd so only one page gets <nohistory/>.
    if( skipHistory ){
      page.append( "<nohistory/>" ) ;
      skipHistory = false;
    }
    // huidigetmp moves focus to item 4, the search button further down.
    if( queryParams != null && queryParams.containsKey( "huidigetmp" ) ){
      page.append( "<focuseditem>4</focuseditem>" );
      page.append( "<noautofocus/>" );
    }
    page.append( "<mixitems>" ) ;
    page.append( "<editablepopup>" ) ;
    page.append( "<name>wat</name>" ) ;
    // The property is trimmed before being inserted into the localized label.
    String whatLabel =  AppState.localize( "SEARCHWHAT",AppState.getProperty( "ILOCALWHAT" ).trim() );
    page.append( "<label>" ) ;
    page.append(whatLabel);
    page.append( "</label>" ) ;
    page.append( "<idx>1</idx>" ) ;
    page.append( "<constraints>0</constraints>" ) ;
    page.append( "<maxsize>80</maxsize>" ) ;
    page.append( "<width>250</width>" ) ;
    page.append( "<values>") ;
    page.append( "<value>" ) ;
    page.append( "<label>#*SEARCHLASTACTIONS*#</label>" ) ;
    page.append( "<url>/proj/ilocal/laatste_zoekacties</url>" ) ;
    // Offers earlier searches as completions for the wat field.
    page.append( "<autocompleteurl>rs://lastwat</autocompleteurl>" ) ;
    page.append( "</value>" ) ;
    page.append( "<value>" ) ;
    page.append( "<label>#*SEARCHMYACTIONS*#</label>" ) ;
    page.append( "<url>prj://myactions?orig=true</url>" ) ;
    page.append( "</value>" ) ;
    page.append( "<value>" ) ;
    page.append( "<label>#*SEARCHCATEGORY*#</label>" ) ;
    page.append( "<url>/rubriek.xml</url>" ) ;
    page.append( "<autocompleteurl>/rubriek.csv</autocompleteurl>" ) ;
    page.append( "</value>" ) ;
    page.append( "</values>") ;
    if( rubriekDefault != null ){
      page.append( "<default>" ) ;
      page.append( rubriekDefault ) ;
      page.append( "</default>" );
    }
    page.append( "</editablepopup>" ) ;
    page.append( "<editablepopup>" ) ;
    page.append( "<name>waar</name>" ) ;
    String whereLabel =  AppState.localize( "SEARCHWHERE", AppState.getProperty( "ILOCALWHERE" ).trim() );
    page.append( "<label>" ) ;
    page.append( whereLabel ) ;
    page.append( "</label>" ) ;
    page.append( "<idx>2</idx>" ) ;
    page.append( "<constraints>0</constraints>" ) ;
    page.append( "<maxsize>80</maxsize>" ) ;
    page.append( "<width>250</width>" ) ;
    page.append( "<values>");

    // check for available current location:
    LocationInfo locationInfo = GpsManager.getInstance();
    if( locationInfo != null && locationInfo.hasLocation() ){
      page.append( "<value>" ) ;
      page.append( "<label>#*MYLOCATION*#</label>" ) ;
      page.append( "<url>/proj/ilocal/zoekenhuidigelocatietmp</url>" ) ;
      page.append( "</value>" );
      // The current-location entry becomes the default only when no place came from the form.
      if( plaatsDefault == null )
        plaatsDefault = "#*MYLOCATION*#";
    }
    page.append( "<value>" ) ;
    page.append( "<label>#*SEARCHLASTLOCATIONS*#</label>" ) ;
    page.append( "<url>/proj/ilocal/laatste_locaties</url>" ) ;
    page.append( "<autocompleteurl>rs://lastwaar</autocompleteurl>" ) ;
    page.append( "</value>" );
    page.append( "<value>" ) ;
    page.append( "<label>#*SEARCHMYLOCATIONS*#</label>" ) ;
    // Opens the full location list with orig, whose choice posts lokatie back to zoek.
    page.append( "<url>prj://mylocations?returnto=prj://zoek&amp;orig=true</url>" ) ;
    page.append( "</value>" );
    page.append( "<value>" ) ;
    page.append( "<label>#*SEARCHTOPLOCATIONS*#</label>" ) ;
    page.append( "<url>/proj/ilocal/laatste_locaties</url>" ) ;
    page.append( "<autocompleteurl>/location.csv</autocompleteurl>" ) ;
    page.append( "</value>" );
    page.append( "</values>") ;
    // With no place and no known position the field has no default.
    if( plaatsDefault != null ){
      page.append( "<default>" ) ;
      page.append( plaatsDefault ) ;
      page.append( "</default>" );
    }

    page.append( "</editablepopup>" ) ;

    page.append( "<imageitem>");
    page.append( "<img>/spacer.png</img>");
    page.append( "<idx>3</idx>");
    page.append( "<layout>left</layout>");
    page.append( "</imageitem>");

    page.append( "<extendedimageitem>");
    page.append( "<img>/zoeken.png</img>");
    page.append( "<hover>/zoeken_hover.png</hover>");
    page.append( "<idx>4</idx>");
    page.append( "<layout>left</layout>");
    // Posts the form to savefwd, which records the values in the "last" stores, translates a saved
    // location name, and forwards to /proj/ilocal/zoek.
    page.append( "<command><text>Zoek</text><post/><url>prj://savefwd?next=/proj/ilocal/zoek</url><nexturl>/proj/ilocal/zoek</nexturl><prio>1</prio>");
    page.append( "</command>");
    page.append( "<style>spacedbutton</style>");
    page.append( "</extendedimageitem>");

    page.append( "</mixitems>" ) ;
    page.append( "<commands>" ) ;

    page.append( "<command>" ) ;
    page.append( "<text>#*SEARCHMAINMENU*#</text>" ) ;
    page.append( "<prio>0</prio>" ) ;
    page.append( "<url>/menu.xml</url>" ) ;
    page.append( "</command>" ) ;

    page.append( "<command>" );
    page.append( "<text>#*SCENEMYILOCAL*#</text>" );
    page.append( "<prio>1</prio>" );

    page.append( "<url>prj://settings</url>" );
    page.append( "</command>" );

    page.append( "</commands>" ) ;
    // The fire key sends the same post as the search button.
    page.append( "<keymap><fire><command><post/><url>prj://savefwd?next=/proj/ilocal/zoek</url></command></fire></keymap>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Builds the full location list used from the search page. Entries are shown by description
   * only, e.g. "Home:1234AB" shows "Home"; choosing one posts lokatie=Home to zoek, searchXml puts
   * "Home" in the waar field, and savefwd turns it back into "1234AB".
   */
  private String myLocationsXml(){
    HistoryStore myLocations = HistoryStore.get( "mylocations" );
    Vector locaties = myLocations.getItems();

    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
    page.append( "<mixscene>" );
    page.append( "<title>#*title_mijn_lokaties*#</title>" );
    page.append( "<subtitle> </subtitle>" );
    page.append( "<style>graybackground</style>" );
    // voeg toe mijn lokaties:
    page.append( "<mixitems>" ) ;
    page.append( "<textitem>" ) ;
    page.append( "<line><text>#*section_title_mijn_lokaties*#</text></line>" ) ;
    page.append( "<style>level2orangetextstyle</style> " ) ;
    page.append( "<idx>1</idx>" ) ;
    page.append( "</textitem>" ) ;

    // The choice is omitted when the store is empty, leaving only the add item.
    if( locaties != null && locaties.size() != 0 ){
      // mijn lokaties:
      page.append( "<choiceitem>" ) ;
      page.append( "<idx>2</idx>" ) ;
      page.append( "<values>" ) ;
      for( int i = 0; i < locaties.size(); i++ ){
        String locatie = (String) locaties.elementAt( i );
        // Decodes escapes before splitting, so a colon produced by decoding would also be taken as
        // the separator.
        locatie = SearchController.decodeEntities( locatie );
        int gescheiden = locatie.indexOf( ":" );
        // An entry without a colon is shown whole.
        if( gescheiden != -1 ){
          locatie = locatie.substring( 0, gescheiden );
        }
        page.append( "<value>" + locatie + "</value>" );
      }
      page.append( "</values>" ) ;
      page.append( "<type>implicit</type>" ) ;
      page.append( "<name>lokatie</name>" ) ;
      page.append( "<commands>" ) ;
      page.append( "<command>" ) ;
      page.append("<text>#*select*#</text>");
      page.append("<url>prj://zoek</url>");
      page.append("<post/>");
      page.append("<itemdefault/>");
      page.append("<prio>1</prio>");
      page.append("</command>");
      page.append( "</commands>" ) ;
      page.append( "</choiceitem>" ) ;
    }
    page.append( "<textitem>" ) ;
    page.append( "<line><text>#*button_voeg_toe*#</text></line>" ) ;
    page.append( "<url>prj://addlocation?returnto=prj://zoek&amp;orig=true</url>" ) ;
    page.append( "<idx>3</idx><style>narrowmenuitemstyle</style>" );
    page.append( "</textitem>" );
    // Change, remove and remove-all items are shown only when at least one location exists.
    if( locaties != null && locaties.size() != 0 ){
      // already some locations.
      page.append( "<textitem>" ) ;
        page.append( "<line><text>#*change*#</text></line>" ) ;
        page.append( "<url>prj://choose_edit_location?returnto=prj://zoek&amp;orig=true</url>" ) ;
        page.append( "<idx>4</idx>" ) ;
        page.append( "<style>narrowmenuitemstyle</style>" ) ;
      page.append( "</textitem> " ) ;

      page.append( "<textitem>" ) ;
        page.append( "<line><text>#*button_verwijder*#</text></line>" ) ;
        page.append( "<url>prj://mark_location_removal?returnto=prj://zoek&amp;orig=true</url>" ) ;
        page.append( "<idx>5</idx>" ) ;
        page.append( "<style>narrowmenuitemstyle</style>" ) ;
      page.append( "</textitem> " ) ;

      page.append("<textitem>");
        page.append("<line><text>#*button_verwijder_alles*#</text></line>");
        page.append("<command>");
        // The url appears both before and after the text inside the command.
        page.append("<url>prj://remove_all_locations?returnto=prj://zoek&amp;orig=true</url>");
        page.append("<prio>1</prio>");
        page.append("<confirm/>");
        page.append("<text>#*command_verwijder*#</text>");
        page.append("<url>prj://remove_all_locations?returnto=prj://zoek&amp;orig=true</url>");
        page.append("</command>");
        page.append("<idx>6</idx>");
        page.append("<style>narrowmenuitemstyle</style>");
      page.append("</textitem> ");
    }

    page.append( "</mixitems>" ) ;
    page.append( "<commands>" ) ;
    appendGoSearchCommand( page );
    page.append( "<command>" ) ;
    page.append( "<text>#*back*#</text>" ) ;
    page.append( "<url>prj://zoek</url>" ) ;
    page.append( "<prio>0</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "</commands>" ) ;
    page.append( "<keymap><key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Builds the form whose description and location fields savelocation joins into a
   * "description:location" entry.
   */
  private String addLocationXml(){
    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
    page.append( "<mixscene>" ) ;
    page.append( "<title>#*title_add_location*#</title>" ) ;
    page.append( "<subtitle> </subtitle>" ) ;
    page.append( "<emptystring>#*fill_location_error*#</emptystring>" ) ;
    page.append( "<style>graybackground</style>" ) ;
    page.append( "<mixitems>" ) ;
    page.append( " <textitem>" ) ;
    page.append( "<line><text>#*add_location_explain*#</text></line>" ) ;
    page.append( "<style>level2orangetextstyle</style>" ) ;
    page.append( "<idx>1</idx>" ) ;
    page.append( "</textitem> " ) ;

    page.append( "<textfielditem>" ) ;
    page.append( "<name>description</name>" ) ;
    page.append( "<label>#*description*#</label>" ) ;
    page.append( "<mandatory/>" ) ;
    page.append( "<labelnewline/>" ) ;
    page.append( "<idx>2</idx>" ) ;
    // Descriptions are limited to 24 characters and locations to 100.
    page.append( "<maxsize>24</maxsize>" ) ;
    page.append( "<constraints>0</constraints>" ) ;
    page.append( "</textfielditem>" );
    page.append( "<textfielditem>" ) ;
    page.append( "<name>location</name>" ) ;
    page.append( "<label>#*add_location_postcode_explain*#</label>" ) ;
    page.append( "<labelnewline/>" ) ;
    page.append( "<mandatory/>" ) ;
    page.append( "<idx>3</idx>" ) ;
    page.append( "<maxsize>100</maxsize>" ) ;
    page.append( "<constraints>0</constraints>" ) ;
    page.append( "</textfielditem>" );

    page.append( "</mixitems>" ) ;
    page.append( "<commands>" ) ;
    appendGoSearchCommand( page );
    page.append( "<command>" ) ;
    page.append( "<text>#*command_add*#</text>" ) ;
    // A missing query counts as the orig case for both the add and back urls.
    if( queryParams != null && !queryParams.containsKey( "orig" ) ){
      page.append( "<url>prj://savelocation?returnto=prj://zoek</url>" ) ;
    }else{
      page.append( "<url>prj://savelocation?returnto=prj://zoek&amp;orig=true</url>" ) ;
    }
    page.append( "<post/>" ) ;
    page.append( "<prio>1</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "<command>" ) ;
    page.append( "<text>#*back*#</text>" ) ;
    if( queryParams != null && !queryParams.containsKey( "orig" ) ){
      page.append( "<url>prj://mylocations?returnto=prj://zoek</url>" ) ;
    }else{
      page.append( "<url>prj://mylocations?returnto=prj://zoek&amp;orig=true</url>" ) ;
    }
    page.append( "<prio>0</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "</commands>" ) ;
    page.append( "<keymap><key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Lists location descriptions in a choice named "description"; choosing one posts it to
   * edit_mijn_locatie, where editLocationXml reads it.
   */
  private String chooseEditLocationXml(){
    HistoryStore myLocations = HistoryStore.get( "mylocations" );
    Vector locaties = myLocations.getItems();

    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
    page.append( "<mixscene>" ) ;
    page.append( "<title>#*title_edit_location*#</title>" ) ;
    page.append( "<subtitle> </subtitle>" ) ;
    page.append( "<style>graybackground</style>" ) ;
    page.append( "<mixitems>" ) ;
    page.append( "<choiceitem>" ) ;
    page.append( "<idx>4</idx>" ) ;
    page.append( "<label>#*explain_edit_location*#</label>" ) ;
    page.append( "<values>" ) ;

    // No empty-list check; with no locations the choice has no values.
    for( int i = 0; i < locaties.size(); i++ ){
      String locatie = (String) locaties.elementAt( i );
      locatie = SearchController.decodeEntities( locatie );
      int gescheiden = locatie.indexOf( ":" );
      if( gescheiden != -1 ){
        locatie = locatie.substring( 0, gescheiden );
      }
      page.append( "<value>" + locatie + "</value>" );
    }

    page.append( "</values>" ) ;
    page.append( "<type>implicit</type>" ) ;
    page.append( "<name>description</name>" ) ;
    page.append( "<commands>" ) ;
    page.append( "<command>" ) ;
    page.append( "    <text>#*change*#</text>" ) ;
    // orig is passed on so the edit page and the later save return to the matching list variant.
    if( queryParams != null && queryParams.containsKey( "orig" ) ){
      page.append( "    <url>prj://edit_mijn_locatie?returnto=prj://zoek&amp;orig=true</url>" ) ;
    }else{
      page.append( "    <url>prj://edit_mijn_locatie?returnto=prj://zoek</url>" ) ;
    }
    page.append( "    <post/>" ) ;
    page.append( "    <itemdefault/>" ) ;
    page.append( "    <prio>1</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "</commands>" ) ;
    page.append( "</choiceitem>" ) ;
    page.append( "</mixitems>" ) ;
    page.append( "<commands>" ) ;
    appendGoSearchCommand( page );
    page.append( "<command>" ) ;
    page.append( "    <text>#*back*#</text>" ) ;
    if( queryParams != null && queryParams.containsKey( "orig" ) ){
      page.append( "    <url>prj://mylocations?returnto=prj://zoek&amp;orig=true</url>" ) ;
    }else{
      page.append( "    <url>prj://mylocations?returnto=prj://zoek</url>" ) ;
    }
    page.append( "    <prio>0</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "</commands>" ) ;
    page.append( "<keymap><key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Builds the edit form for one saved location, prefilled with the part after the colon of its
   * stored entry.
   */
  private String editLocationXml(){
    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );

    String description = "";
    String location = "";
    // The description comes only from the post by the choose page; without it the page is built
    // with an empty description and lastEditedDescription keeps its old value.
    if( formData != null && formData.containsKey( "description" ) ){
      description = (String) formData.get("description");
      // Remembered here because the save command posts only the location field.
      lastEditedDescription = description;
      location = findLocationValue( description );
    }
    page.append( "<mixscene>" ) ;
      page.append( "<title>#*title_edit_location*#</title>" ) ;
      page.append( "<subtitle> </subtitle>" ) ;
      page.append( "<style>graybackground</style>" ) ;
      page.append( "<emptystring>#*edit_location_error*#</emptystring>" ) ;
      page.append( "<mixitems>" ) ;
      page.append( " <textitem>" ) ;
        // The localized label embeds the description being edited.
        String label = AppState.localize("change_location_label", description);
        page.append( "      <line><text>" + label + "</text></line>" ) ;
        page.append( "      <style>level2orangetextstyle</style>" ) ;
        page.append( "      <idx>1</idx>" ) ;
      page.append( " </textitem> " ) ;

      page.append( " <textitem>" ) ;
        page.append( "      <line><text>#*add_location_postcode_explain*#</text></line>" ) ;
        page.append( "      <idx>2</idx>" ) ;
      page.append( " </textitem> " ) ;

      page.append( " <textfielditem>" ) ;
        page.append( " <name>location</name>" ) ;
        page.append( "     <label>#*location_label*#</label>" ) ;
        page.append( "     <text>"+ location +"</text>" ) ;
        page.append( " <labelnewline/>" ) ;
        page.append( " <mandatory/> <idx>3</idx>" ) ;
        page.append( " <maxsize>100</maxsize>" ) ;
        page.append( " <constraints>0</constraints>" ) ;
       page.append( " </textfielditem>" ) ;

      page.append( "</mixitems>" ) ;
      page.append( "<commands>" ) ;
      appendGoSearchCommand( page );
      page.append( "<command>" ) ;
        page.append( "    <text>#*save*#</text>" ) ;
        // Same orig rule as on the choose page: with orig the save and back urls carry orig=true.
        if( queryParams != null && queryParams.containsKey( "orig" ) ){
          page.append( "    <url>prj://saveeditlocation?returnto=prj://zoek&amp;orig=true</url>" ) ;
        }else{
          page.append( "    <url>prj://saveeditlocation?returnto=prj://zoek</url>" ) ;
        }
        page.append( "    <post/>" ) ;
        page.append( "    <prio>1</prio>" ) ;
      page.append( "</command>" ) ;
      page.append( "<command>" ) ;
        page.append( "    <text>#*back*#</text>" ) ;
        if( queryParams != null && queryParams.containsKey( "orig" ) ){
          page.append( "    <url>prj://choose_edit_location?returnto=prj://zoek&amp;orig=true</url>" ) ;
        }else{
          page.append( "    <url>prj://choose_edit_location?returnto=prj://zoek</url>" ) ;
        }
        page.append( "    <prio>0</prio>" ) ;
      page.append( "</command>" ) ;
      page.append( "</commands>" ) ;
    page.append( "<keymap><key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Builds the multiple choice named "locaties" whose selections remove_selected_location deletes
   * by prefix match.
   */
  private String removeLocationXml(){
    HistoryStore myLocations = HistoryStore.get( "mylocations" );
    Vector locaties = myLocations.getItems();

    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
    page.append( "<mixscene>" ) ;
    page.append( "<title>#*title_remove_location*#</title>" ) ;
    page.append( "<subtitle> </subtitle>" ) ;
    page.append( "<style>graybackground</style>" ) ;
    page.append( "<mixitems>" ) ;
    page.append( "<choiceitem>" ) ;
    page.append( "<idx>4</idx>" ) ;
    page.append( "<label>#*explain_remove_location*#</label>" ) ;
    page.append( "<values>" ) ;

    for( int i = 0; i < locaties.size(); i++ ){
      String locatie = (String) locaties.elementAt( i );
      // Cuts at the first colon without decoding escapes, so the posted name matches the raw
      // stored prefix that remove_selected_location compares against.
      String locatieNaam = locatie.substring( 0, locatie.indexOf( ":" ) );
      page.append( "<value>" + locatieNaam + "</value>" );
    }

    page.append( "</values>" ) ;
    page.append( "<type>multiple</type>" ) ;
    page.append( "<name>locaties</name>" ) ;
    page.append( "</choiceitem>" ) ;
    page.append( "</mixitems>" ) ;
    page.append( "<commands>" ) ;
    appendGoSearchCommand( page );
    page.append( "<command>" ) ;
    page.append( "<text>#*button_verwijder*#</text>" ) ;
    // Here a missing query drops orig, unlike the action builders where a missing query counts as
    // orig.
    if( queryParams != null && queryParams.containsKey( "orig" ) ){
      page.append( "<url>prj://remove_selected_location?returnto=prj://zoek&amp;orig=true</url>" ) ;
    }else{
      page.append( "<url>prj://remove_selected_location?returnto=prj://zoek</url>" ) ;
    }
    page.append( "<post/>" ) ;
    page.append( "<prio>1</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "<command>" ) ;
    page.append( "<text>#*back*#</text>" ) ;
    if( queryParams != null && queryParams.containsKey( "orig" ) ){
      page.append( "<url>prj://mylocations?returnto=prj://zoek&amp;orig=true</url>" ) ;
    }else{
      page.append( "<url>prj://mylocations?returnto=prj://zoek</url>" ) ;
    }
    page.append( "<prio>0</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "</commands>" ) ;
    page.append( "<keymap><key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Builds the settings menu; its items open the menu variants of the action and location lists,
   * the GPS page, a country reset through initflowclean, and a confirmed cleanhistory.
   */
  private String settingsXml(){
    // als xml item
    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
    page.append( "<mixscene>" ) ;
    page.append( "<title>#*my_ilocal*#</title>" ) ;
    page.append( "<subtitle> </subtitle>" ) ;
    page.append( "<style>graybackground</style>" ) ;
    page.append( "<mixitems>" ) ;
    page.append( "<textitem>" ) ;
    page.append( "     <line><text>#*label_my_ilocal*#</text></line>" ) ;
    page.append( "      <style>level2orangetextstyle</style>" ) ;
    page.append( "      <idx>1</idx>" ) ;
    page.append( " </textitem>" ) ;
    page.append( " <textitem>" ) ;
    page.append( "     <line><text>#*explain_my_ilocal*#</text></line>" ) ;
    page.append( "      <idx>2</idx>" ) ;
    page.append( " </textitem>" ) ;
    page.append( " <textitem>" ) ;
    page.append( "     <line><text>#*title_mijn_zoekacties*#</text></line>" ) ;
    page.append( "      <url>prj://myactions_menu?returnto=prj://settings</url>" ) ;
    page.append( "      <idx>3</idx>" ) ;
    page.append( "    <style>narrowmenuitemstyle</style>" ) ;
    page.append( " </textitem>" ) ;
    page.append( " <textitem>" ) ;
    page.append( "      <line><text>#*title_mijn_lokaties*#</text></line>" ) ;
    page.append( "      <url>prj://mylocations_menu?returnto=prj://settings</url>" ) ;
    page.append( "      <idx>4</idx>" ) ;
    page.append( "      <style>narrowmenuitemstyle</style>" ) ;
    page.append( " </textitem> " ) ;
    page.append( " <textitem>" ) ;
    page.append( "      <line><text>#*map_settings*#</text></line>" ) ;
    page.append( "      <url>/proj/ilocal/mijn_weergave</url>" ) ;
    page.append( "      <idx>5</idx>" ) ;
    page.append( "      <style>narrowmenuitemstyle</style>" ) ;
    page.append( " </textitem> " ) ;
    page.append( " <textitem>" ) ;
      page.append( "      <line><text>#*title_gps_settings*#</text></line>" ) ;
      page.append( "      <url>prj://gpssettings</url>" ) ;
      page.append( "      <idx>6</idx>" ) ;
      page.append( "      <style>narrowmenuitemstyle</style>" ) ;
    page.append( " </textitem> " ) ;

    page.append( " <textitem>" ) ;

    page.append( "<line><text>#*SETTINGSCOUNTRY*#</text></line>" ) ;
      page.append( "<command>" ) ;
      // initflowclean resets country and language and empties every history store, not only the
      // "last" ones.
      page.append( "<url>prj://initflowclean</url>" ) ;
      page.append( "<prio>1</prio>" ) ;
      page.append( "<text>#*select*#</text>" ) ;
      page.append( "<url>prj://initflowclean</url>" ) ;
      page.append( "</command>" ) ;
      page.append( "<idx>7</idx>" ) ;
      page.append( "<style>narrowmenuitemstyle</style>" ) ;
    page.append( "</textitem>" ) ;

    page.append( " <textitem>" ) ;

    page.append( "<line><text>#*clear_history*#</text></line>" ) ;

      page.append( "<command>" ) ;
      page.append( "<url>prj://cleanhistory</url>" ) ;
      page.append( "<prio>1</prio>" ) ;
      // The confirm flag asks before running cleanhistory, which clears the "last" stores.
      page.append( "<confirm/>" ) ;
      page.append( "<text>#*button_verwijder*#</text>" ) ;
      page.append( "<url>prj://cleanhistory</url>" ) ;
      page.append( "</command>" ) ;
      page.append( "<idx>9</idx>" ) ;
      page.append( "<style>narrowmenuitemstyle</style>" ) ;
    page.append( "</textitem>" ) ;

    page.append( "</mixitems>" ) ;

    page.append( "<commands>" ) ;
    appendGoSearchCommand( page );
    page.append( "<command>" ) ;
    page.append( "    <text>#*back*#</text>" ) ;
    page.append( "    <url>/menu.xml</url>" ) ;
    page.append( "    <prio>0</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "</commands>" ) ;
    page.append( "<keymap><key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Builds the settings-side action page, with management items first and the direct choice list
   * after them.
   */
  private String myActionsMenuXml(){
    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
    HistoryStore myActions = HistoryStore.get( "myactions" );
    Vector actions = myActions.getItems();
    page.append( "<mixscene>" ) ;
    page.append( "<title>#*title_mijn_zoekacties*#</title>" ) ;
    page.append( "<subtitle> </subtitle>" ) ;
    page.append( "<style>graybackground</style>" ) ;
    page.append( "<mixitems>" ) ;

    page.append( " <textitem>" ) ;
      page.append( "<line><text>#*section_title_mijn_zoekacties*#</text></line>" ) ;
      page.append( "<style>level2orangetextstyle</style>" ) ;
      page.append( "<idx>1</idx>" ) ;
    page.append( "</textitem>" ) ;
    page.append( "<textitem>" ) ;
      page.append( "<line><text>#*button_voeg_toe*#</text></line>" ) ;
      page.append( "<url>prj://addactions?returnto=prj://settings</url>" ) ;
      page.append( "<idx>2</idx>" ) ;
      page.append( "<style>narrowmenuitemstyle</style>" ) ;
    page.append( "</textitem>" ) ;
    // With no actions, only the add item and a message are shown; the remove items and the choice
    // are left out.
    if( actions.size() > 0 ){
      page.append( "<textitem>" ) ;
        page.append( "<line><text>#*button_verwijder*#</text></line>" ) ;
        page.append( "<url>prj://markforactionremoval?returnto=prj://settings</url>" ) ;
        page.append( "<idx>3</idx>" ) ;
        page.append( "<style>narrowmenuitemstyle</style>" ) ;
      page.append( "</textitem> " ) ;

      page.append( "<textitem>" ) ;
        page.append( "<line><text>#*button_verwijder_alles*#</text></line>" ) ;
        page.append( "<command>" ) ;
        page.append( "<prio>4</prio>" ) ;
        // Remove-all returns straight to this page, because removeallactionsfwd adds no _menu
        // suffix.
        page.append( "<url>prj://removeallactionsfwd?next=prj://myactions_menu</url>" ) ;
        page.append( "<confirm/>" ) ;
        page.append( "<text>#*command_verwijder*#</text>" ) ;
        page.append( "</command>" ) ;
        page.append( "<idx>4</idx>" ) ;
        page.append( "<url>prj://removeallactionsfwd?next=prj://myactions_menu</url>" ) ;
        page.append( "<style>narrowmenuitemstyle</style>" ) ;
      page.append( "</textitem> " ) ;

      page.append( "<textitem>" ) ;
      page.append( "<line><text>#*zoekacties_direct*#</text></line>" ) ;
      page.append( "<style>level2orangetextstyle</style> " ) ;
      page.append( "<idx>5</idx>" ) ;
      page.append( "</textitem>" ) ;

      // The choice is named "rubriek" and posts to zoek, so a chosen action becomes the wat
      // default there.
      page.append( "<choiceitem>" ) ;
        page.append( "<nodefault/>" ) ;
      page.append( "<idx>6</idx>" ) ;
      page.append( "<values>" ) ;
      for( int i = 0; i < actions.size(); i++ ){
        String action = (String) actions.elementAt( i );
        page.append( "<value>"  ) ;
        page.append( SearchController.decodeEntities( action ) );
        page.append( "</value>" );
      }
      page.append( "</values>" ) ;
      page.append( "<type>implicit</type>" ) ;
      page.append( "<name>rubriek</name>" ) ;
      page.append( "<commands>" ) ;
      page.append( "  <command>" ) ;
      page.append( "    <text>#*select*#</text>" ) ;
      page.append( "    <url>prj://zoek</url>" ) ;
      page.append( "    <post/>" ) ;
      page.append( "    <itemdefault/>" ) ;
      page.append( "    <prio>1</prio>" ) ;
      page.append( "  </command>" ) ;
      page.append( "</commands>" ) ;
      page.append( "</choiceitem>" ) ;
    }else{
      page.append( "<textitem>" ) ;
        page.append( "<line><text>#*geen_zoekacties*#</text></line>" ) ;
        page.append( "<idx>3</idx>" ) ;
      page.append( "</textitem> " ) ;
    }
    page.append( "</mixitems>" ) ;
    page.append( "<commands>" ) ;
    appendGoSearchCommand( page );
    page.append( "<command>" ) ;
    page.append( "    <text>#*back*#</text>" ) ;
    page.append( "    <url>prj://settings</url>" ) ;
    page.append( "    <prio>0</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "</commands>" ) ;
    page.append( "<keymap><key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Builds the settings-side location page, which mirrors myLocationsMenuXml's layout for actions.
   */
  private String myLocationsMenuXml(){
    StringBuffer page = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );

    HistoryStore myLocations = HistoryStore.get( "mylocations" );
    Vector locaties = myLocations.getItems();
    page.append( "<mixscene>" ) ;
    page.append( "<title>#*title_mijn_lokaties*#</title>" ) ;
    page.append( "<subtitle> </subtitle>" ) ;
    page.append( "<style>graybackground</style>" ) ;
    page.append( "<mixitems>" ) ;
    page.append( " <textitem>" ) ;
    page.append( "     <line><text>#*section_title_mijn_lokaties*#</text></line>" ) ;
    page.append( "     <style>level2orangetextstyle</style> " ) ;
    page.append( "      <idx>1</idx>" ) ;
    page.append( " </textitem>" ) ;
    page.append( " <textitem>" ) ;
    page.append( "     <line><text>#*button_voeg_toe*#</text></line>" ) ;
    page.append( "      <url>prj://addlocation?returnto=prj://settings</url>" ) ;
    page.append( "      <idx>2</idx>" ) ;
    page.append( "    <style>narrowmenuitemstyle</style>" ) ;
    page.append( " </textitem>" ) ;
    // With no locations only the add item and a message are shown.
    if( locaties.size() > 0 ){

      page.append( " <textitem>" ) ;
        page.append( "<line><text>#*change*#</text></line>" ) ;
        page.append( "<url>prj://choose_edit_location?returnto=prj://settings</url>" ) ;
        page.append( "<idx>3</idx>" ) ;
        page.append( "<style>narrowmenuitemstyle</style>" ) ;
      page.append( "</textitem> " ) ;

      page.append( "<textitem>" ) ;
      page.append( "<line><text>#*button_verwijder*#</text></line>" ) ;
      page.append( "      <url>prj://mark_location_removal?returnto=prj://settings</url>" ) ;
      page.append( "      <idx>4</idx>" ) ;
      page.append( "      <style>narrowmenuitemstyle</style>" ) ;
      page.append( " </textitem> " ) ;

      page.append( " <textitem>" ) ;
      page.append( "      <line><text>#*button_verwijder_alles*#</text></line>" ) ;
      page.append( "      <command>" ) ;
      page.append( "          <prio>1</prio>" ) ;
      page.append( "          <confirm/>" ) ;
      page.append( "          <text>#*command_verwijder*#</text>" ) ;
      // returnto is ignored by remove_all_locations; the missing orig sends it back to the menu
      // variant.
      page.append( "          <url>prj://remove_all_locations?returnto=prj://settings</url>" ) ;
      page.append( "      </command>" ) ;
      page.append( "      <idx>5</idx>" ) ;
      page.append( "      <style>narrowmenuitemstyle</style>" ) ;
      page.append( " </textitem> " ) ;


      page.append( " <textitem>" ) ;
        page.append( "     <line><text>#*lokaties_direct*#</text></line>" ) ;
        page.append( "     <style>level2orangetextstyle</style> " ) ;
        page.append( "      <idx>6</idx>" ) ;
      page.append( " </textitem>" ) ;
      page.append( "<choiceitem>" ) ;
      page.append( "<idx>7</idx>" ) ;
      page.append( "<values>" ) ;
      for( int i = 0; i < locaties.size(); i++ ){
        String locatie = (String) locaties.elementAt( i );
        // Same display split as myLocationsXml: decode, then keep the text before the first colon.
        locatie = SearchController.decodeEntities( locatie );
        int gescheiden = locatie.indexOf( ":" );
        if( gescheiden != -1 ){
          locatie = locatie.substring( 0, gescheiden );
        }
        page.append( "<value>" + locatie + "</value>" );
      }
      page.append( "</values>" ) ;
      page.append( "<nodefault/>" ) ;
      page.append( "<type>implicit</type>" ) ;
      page.append( "<name>lokatie</name>" ) ;
      page.append( "<commands>" ) ;
      page.append( "  <command>" ) ;
      page.append( "    <text>#*select*#</text>" ) ;
      page.append( "    <url>prj://zoek</url>" ) ;
      page.append( "    <post/>" ) ;
      page.append( "    <itemdefault/>" ) ;
      page.append( "    <prio>1</prio>" ) ;
      page.append( "  </command>" ) ;
      page.append( "</commands>" ) ;
      page.append( "</choiceitem>" ) ;
    }else{
      page.append( "<textitem>" ) ;
      page.append( "<line><text>#*geen_lokaties*#</text></line>" ) ;
      page.append( "<idx>3</idx>" ) ;
      page.append( "</textitem> " ) ;
    }
    page.append( "</mixitems>" ) ;
    page.append( "<commands>" ) ;
    appendGoSearchCommand( page );
    page.append( "<command>" ) ;
    page.append( "    <text>#*back*#</text>" ) ;
    page.append( "    <url>prj://settings</url>" ) ;
    page.append( "    <prio>0</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "</commands>" ) ;
    // The fire key posts the focused choice's default item to zoek, like selecting it.
    page.append( "<keymap><fire><command><post/><itemdefault/><url>prj://zoek</url></command></fire>" ) ;
    page.append( "<key0>prj://zoek?lokatie= </key0></keymap>" ) ;
    page.append( "</mixscene>" );

    return page.toString();
  }

  /**
   * Builds the GPS form; only the gpson choice is acted on by savegpssettings, while gpsonstart
   * carries storevalue.
   */
  private String gpsSettingsXml(){
    StringBuffer page  = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );

    // Post-incremented for each item, so the three items get idx 0, 1 and 2.
    int idx = 0;
    page.append( "<mixscene>" ) ;
      page.append( "<title>#*title_gps_settings*#</title>" ) ;
      page.append( "<subtitle> </subtitle>" ) ;
      page.append( "<style>graybackground</style>" ) ;
      page.append( "<mixitems>" ) ;
      page.append( " <textitem>" ) ;
        page.append( "     <line><text>#*title_gps_settings*#</text></line>" ) ;
        page.append( "      <idx>" + idx++ + "</idx>" ) ;
        page.append( "      <style>boldtextstyle</style>" ) ;
      page.append( " </textitem>" ) ;

      // optie voor gps on bij startup
      page.append( "<choiceitem>" );
      page.append( "  <label>#*start_gps_on*#</label>" );
      page.append( "  <idx>" + idx++ + "</idx>" );
      page.append( "  <type>exclusive</type>" );
      page.append( "  <name>gpsonstart</name>" );
      page.append( "  <values>" );
      page.append( "    <value>#*on*#</value>" );
      page.append( "    <value>#*off*#</value>" );
      page.append( "  </values>" );
      page.append( "  <storevalue/>" );
      page.append( "</choiceitem>" );

      page.append( "<choiceitem>" );
      page.append( "  <label>#*gps_on*#</label>" );
      page.append( "  <idx>" + idx++ + "</idx>" );
      page.append( "  <type>exclusive</type>" );
      page.append( "  <name>gpson</name>" );
      page.append( "  <values>" );
      page.append( "    <value>#*on*#</value>" );
      page.append( "    <value>#*off*#</value>" );
      page.append( "  </values>" );
      page.append( "</choiceitem>" );
    page.append( "</mixitems>" ) ;
    page.append( "<commands>" ) ;
    appendGoSearchCommand( page );
    page.append( "<command>" ) ;
      page.append( "    <text>#*save*#</text>" ) ;
      page.append( "    <post/>" ) ;
      page.append( "    <url>prj://savegpssettings</url>" ) ;
      page.append( "    <prio>1</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "<command>" ) ;
      page.append( "    <text>#*back*#</text>" ) ;
      page.append( "    <url>prj://settings</url>" ) ;
      page.append( "    <prio>0</prio>" ) ;
    page.append( "</command>" ) ;
    page.append( "</commands>" ) ;
    page.append( "</mixscene>" ) ;
    return page.toString();
  }

  /**
   * Builds a form with sender, number and a single-option choice that posts to
   * /post/ilocal/sendtofriend; it is reached through the taf command.
   */
  private String tellFriendXml(){
    StringBuffer page  = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );

    page.append( "<mixscene>" ) ;
      page.append( "<title>tell a friend</title>" ) ;
      page.append( "<subtitle> </subtitle>" ) ;
      page.append( "<style>graybackground</style>" ) ;
      page.append( "<emptystring>#*taf_error*#</emptystring>" ) ;
      page.append( "<mixitems>" ) ;
        page.append( "<textitem>" ) ;
          page.append( "<line><text>#*taf_friend*#</text></line>" ) ;
          page.append( "<idx>0</idx>" ) ;
        page.append( "</textitem>" ) ;
        page.append( "<textfielditem>" ) ;
          page.append( "<name>afzender</name>" ) ;
          page.append( "<label>#*fill_name*#</label>" ) ;
          page.append( "<labelnewline/>" ) ;
          page.append( "<idx>1</idx>" ) ;
          page.append( "<maxsize>15</maxsize>" ) ;
          page.append( "<mandatory/>" ) ;
          page.append( "<native/>" ) ;
          page.append( "<storevalue/>" ) ;
        page.append( "</textfielditem>" ) ;
        page.append( "<textfielditem>" ) ;
          page.append( "<name>msisdn</name>" ) ;
          page.append( "<label>#*fill_number*#</label>" ) ;
          page.append( "<labelnewline/>" ) ;
          page.append( "<idx>2</idx>" ) ;
          page.append( "<maxsize>12</maxsize>" ) ;
          // The number field allows at most 12 characters and uses constraint and input mode codes
          // as given.
          page.append( "<constraints>3</constraints>" ) ;
          page.append( "<inputmode>4</inputmode>" ) ;
          page.append( "<mandatory/>" ) ;
          page.append( "<native/>" ) ;
        page.append( "</textfielditem>" ) ;
        page.append( "<choiceitem>" ) ;
          page.append( "<idx>3</idx>" ) ;
          page.append( "<type>multiple</type>" ) ;
          page.append( "<values>" ) ;
          page.append( "<value>#*taf_wm*#</value>" ) ;
          page.append( "</values>" ) ;
          page.append( "<name>wm</name>" ) ;
        page.append( "</choiceitem>" ) ;
        page.append( "<textitem>" ) ;
          page.append( "<line><text>#*SCENESENDTOFRIEND*#</text></line>" ) ;
          page.append( "<command>" ) ;
            page.append( "<post/>" ) ;
            page.append( "<url>/post/ilocal/sendtofriend</url>\n" ) ;
            page.append( "<post/>" ) ;
            page.append( "<post/>" ) ;
            page.append( "<prio>1</prio>" ) ;
          page.append( "</command>" ) ;
          page.append( "<idx>4</idx>" ) ;
          page.append( "<style>narrowmenuitemstyle</style>" ) ;
        page.append( "</textitem>" ) ;
      page.append( "</mixitems>" ) ;
      page.append( "<keymap><key0>/menu.xml</key0></keymap>" ) ;
      page.append( "<commands>" ) ;
        appendGoSearchCommand( page );
        page.append( "<command>" ) ;
          page.append( "<text>terug</text>" ) ;
          page.append( "<url>/menu.xml</url>" ) ;
          page.append( "<prio>0</prio>" ) ;
        page.append( "</command>" ) ;
      page.append( "</commands>" ) ;

    page.append( "</mixscene>" ) ;
    return page.toString();
  }

  /**
   * Turns scene XML into a Page through the navigator's projectHelper and opens it with "/verify".
   * Any exception, including a failed parse or a missing navigator, is logged and not rethrown, so
   * the calling branch goes on to its cleanup.
   */
  private void navigateTo( String mixscene ){
    try{
      Page next = navigator.projectHelper.createPage( mixscene );
      navigator.open( next, "/verify" );
    }catch( Exception e ){
      Logger.log( "error", "com.service2media.m2active.ProjectHelper", 1861, "e:" + e.getClass().getName() + "/", e.getMessage() );
    }
  }

  /**
   * Returns the text after the first colon of the first entry that starts with the description,
   * e.g. "Home" with "Home:1234AB" gives "1234AB". An entry without a colon yields the whole
   * entry, because indexOf gives -1 and +1 makes the start 0. Returns null when no entry matches.
   */
  private String findLocationValue( String description ){
    HistoryStore myLocations = HistoryStore.get( "mylocations" );
    Vector locaties = myLocations.getItems();

    for( int i = 0; i < locaties.size(); i++ ){
      String locatie = (String) locaties.elementAt( i );
      if( locatie.startsWith( description ) ){
        // found it. return the value after the ':'
        return locatie.substring( locatie.indexOf( ":" ) + 1 );
      }
    }
    return null;
  }

  /**
   * Replaces every occurrence of each escape in the table, e.g. "my%20place" becomes "my place".
   * It rescans from the start after each replacement, which ends because the replacement
   * characters contain no '%'. A null table entry cannot occur, since getInstance seeds both
   * entries.
   */
  public static String decodeEntities( String source ){
    String sourceDecoded = source;
    Enumeration entitiesEnum = entities.keys();
    while( entitiesEnum != null && entitiesEnum.hasMoreElements() ){
      String entity		 = (String) entitiesEnum.nextElement();
      String value		 = (String) entities.get( entity );
      int strPos = sourceDecoded.indexOf( entity );
      while( strPos != -1 ){
        String part1 = sourceDecoded.substring( 0, strPos );
        String part2 = sourceDecoded.substring( strPos + entity.length() );
        sourceDecoded = part1 + value + part2;
        // move onto the next
        strPos = sourceDecoded.indexOf( entity );
      }
    }
    return sourceDecoded;
  }

  /**
   * Cuts at the first separator found in the list order ("%40", "@", ":"), not at the earliest
   * position in the text, then decodes what is left. Example: "pizza%40Utrecht" gives "pizza";
   * "a:b@c" gives "a:b" because '@' is checked before ':'. Text without any separator is returned
   * undecoded.
   */
  public static String extractPlace( String source ){
    // cut off at the first separator that is found
    String[] postfixes = new String[]{ "%40", "@", ":" };

    for( int i = 0; i < postfixes.length; i++ ){
      int uitbreidingsPos = source.indexOf( postfixes[i] );
      if( uitbreidingsPos != -1 ){
        String extractedPart = source.substring( 0, uitbreidingsPos );
        return SearchController.decodeEntities( extractedPart );
      }
    }
    return source;
  }

  /**
   * Adds the shared priority-2 command that opens zoek with an empty lokatie; most page builders
   * call it first inside their commands element.
   */
  private void appendGoSearchCommand( StringBuffer sceneDef ){
    sceneDef.append( "<command>" );
      sceneDef.append( "<text>#*gosearch*#</text>" );
      sceneDef.append( "<prio>2</prio>" );
      sceneDef.append( "<url>prj://zoek?lokatie=</url>" );
    sceneDef.append( "</command>" );

  }

}
