package kmi.tools;

/**
* The NamedEvent is a special type of event which makes it
* easier to have one generic internal event which holds a name
* string, data object, and origin object.
* All info contained within the object is made available via
* getXXX() methods defined within the class.
*/
public class NamedEvent {
   /********************************************************************
    ** Static Data Members
    ********************************************************************/
   private final static String _blank	= "";


   /********************************************************************
    ** Data Members
    ********************************************************************/
   /** This is the title of the event we are holding. */
   protected String _name;

   /** This is the source where the event came from. */
   protected Object _source;

   /** This is the data associated with the matching name event. */
   protected Object _data;

   /** This is the time of the matching event. */
   protected long _diagTime;

   /** This is the last event handler for the event. */
   protected EventHandler _lastHandler;


   /********************************************************************
    ** Constructors
    ********************************************************************/
   /**
    * Constructor of the class.
    * @param	name	The name of the event.
    * @param	source	The source where the event came from.
    * @param	data	The data associated with the event.
    */
   public NamedEvent( String name, Object source, Object data ) {
	// Stores the given references directly; none is copied or checked for null.
	_name	= name;
	_source	= source;
	_data	= data;
   }


   /********************************************************************
    ** Member Functions
    ********************************************************************/
   /**
    * Get the name of the event.
    * @return	The name of the event.
    */
   public String getName() {
	return _name;
   }

   /**
    * Get the origin source of the event.
    * @return	The source of the event.
    */
   public Object getSource() {
	return _source;
   }

   /**
    * Get the data associated with the event.
    * @return	The data of the event.
    */
   public Object getData() {
	return _data;
   }

   /**
    * Get a readable string of the event.
    */
   public String toString() {
	// Without data only the name is returned; otherwise the result is the name, a comma and space,
	// then the data's own text.
	if( _data != null )
	   return _name + ", " + _data.toString();

	return _name;
   }

   /**
    * Set the diag time of the event.
    * @param	time	The diagnostic time in ms.
    */
   public void setDiagTime( long time ) {
	// The constructor does not set this, so it reads 0 until this method is called.
	_diagTime = time;
   }

   /**
    * Get the diag time of the event.
    * @return	The diagnostic time in ms.
    */
   public long getDiagTime() {
	return _diagTime;
   }

   /**
    * Set the last EventHandler of the event.
    * @param	lastHandler	The last EventHandler.
    */
   public void setLastHandler( EventHandler lastHandler )  {
	// Null until set; the event keeps only the reference and never calls the handler itself.
	_lastHandler = lastHandler;
   }

   /**
    * Get the last EventHandler of the event.
    * @return	The last EventHandler.
    */
   public EventHandler getLastHandler()  { return _lastHandler; }


}
