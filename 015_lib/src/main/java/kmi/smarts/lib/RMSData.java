package kmi.smarts.lib;

/**
*   Storage for RMS "pick" values.
**/
public class RMSData
    {
    /**
    * Physical Source channel ID for these results
    **/
    int physicalSourceChannel;

    /**
    * frequency number of these results
    **/
    int frequencyNumber = 0;

    /**
    * name of RMS channel
    **/
    String RMSname = ".";

    /**
    * Is this RMSData a Structure channel? (otherwise its a Site Channel)
    **/
    boolean isStruct = false;

    /**
     * startTime holds the floor (start) time. value stays 0.0 until setValue is called, since the
     * constructor does not set it.
     */
    long startTime;
    double value;

    /**
    * channel UniqId
    **/
    String chSourceUniqId = "";

    String stationSource = "";



    /**
    * Constructor
    * @param pSourceChannel input physical source channel
    **/
    public RMSData( String stationName, int pSourceChannel, String sourceChUniqId, int freqNum, long startTime, boolean isStruct )
        {
        // Fields are package-private, so other classes in kmi.smarts.lib can read or change them
        // without these accessors. The constructor takes no RMS name, so RMSname keeps "." from
        // its initializer.
        this.isStruct = isStruct;
        physicalSourceChannel = pSourceChannel;
        frequencyNumber = freqNum;
        this.startTime = startTime;
        // Save the channel UniqId
        chSourceUniqId = sourceChUniqId;
        stationSource = stationName;
        }

    /**
    * get value
    **/
    public double getValue()
        {
        return value;
        }

    /**
    * get the unique id of the channel source
    **/
    public String getChSourceUniqId()
        {
        return chSourceUniqId;
        }

    /**
    * get the name of the station from the station source
    **/
    public String getStationName()
        {
        return stationSource;
        }

    /**
    * set value
    **/
    public void setValue( double val )
        {
        value = val;
        }

    /**
    * set floor (start) time
    **/
    public void setStartTime( long stime )
        {
        startTime = stime;
        }

    /**
    * get frequency number for these results
    **/
    public int getFreq()
        {
        return frequencyNumber;
        }

    /**
    * get floor (start) time
    **/
    public long getStartTime()
        {
        return startTime;
        }

    /**
    * set physical source channel
    **/
    public void setSourceChannel( int srcChan )
        {
        physicalSourceChannel = srcChan;
        }

    /**
    * get physical source channel
    **/
    public int getSourceChannel()
        {
        return physicalSourceChannel;
        }
    } /* end of RMSData class */
