package kmi.seismic;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import kmi.tools.UserMsg;

/**
 * An class to generate a signal based on a previously collected
 * array of scalar values.
 */
public class FileWaveGenerator
    implements WaveFormGenerator
{

    private BufferedReader _in = null;
    private String    _fileName = null;
    private boolean   _hasSamples = false;
    private boolean   _ready = false;
    private double    _bias = 0.0;
    private double    _dPeak = 0.0;
    private double    _scaleFactor = 0.0;
    private int       _nSweeps = 0;
    private int       _peak = 0;
    private int       _sps = 0;
    private int       _sweepCount = 0;
    private long      _nGenerated = 0;

    public FileWaveGenerator( int sps, double bias, double factor, String fileName, int sweeps )
        throws IOException
    {
        _sps = sps;
        _bias = bias;
        _scaleFactor = factor;
        _fileName = fileName;
	_nSweeps = sweeps;
        // If the file cannot be opened the constructor throws, so a constructed generator starts
        // ready.
        _in = new BufferedReader( new FileReader( _fileName ));
        _ready = true;
    }

    /**
      * return the current DC offset in volts.
      */
    public double getBias()
    {
        return( _bias );
    }

    /**
      * Get the sample rate associated with the generator.
      * @return int.
      */
    public int getSPS()
    {
        return( _sps );
    }

    /**
    * return true if a generator has is started.
    */
    public boolean isReady()
    {
        return( _ready );
    }

    /**
      * Finish what we're doing and reinitialize
      * the file reader.
      */
    private void reOpen()
    {
        stop();

        _hasSamples = false;

        try
        {
            _in = new BufferedReader( new FileReader( _fileName ));
            _ready = true;
        }
        catch ( IOException e )
        {
            UserMsg.error( e );
        }
    }

    /**
      * Reset the signal generator by reinitializing all values to zero
      * and reopening the file.
      */
    public void reset()
    {
	_nGenerated = 0;
	_sweepCount = 0;
        reOpen();
    }

    public void stop()
    {
        _ready = false;
        // close the file
        try
        {
            if ( _in != null )
            {
                _in.close();
                _in = null;
            }
        }
        catch ( IOException e )
        {
            // Don't report another error.
        }
    }

    /**
      * Get the signal value in the time domain. This is a polling mode
      * call. **CAUTION** all other field variables referenced
      * by this method MUST be set up in the consructor.
      * accept no parameters.
      *
      */
    public int nextSample()
    {
        int data;

        if ( _ready == false )
            data = 0;   // The File is not open.
        else
            data = readSample();

        return( data );
    }

    private int readSample()
    {
	int data = 0;
	try
	{
	    // Retry the file if necessary.
	    while( true )
	    {
		String  line = _in.readLine();

		// A file with no data lines stops at the first end of file. With _nSweeps <= 0 the file
		// repeats without end.
		if ( line == null )
		{
		    // End of file encountered.
		    if ( _hasSamples == false )
		    {
			UserMsg.error( "FileWaveGenerator: File content error, " + _fileName );
			stop();
			data = 0;
			break;
		    }
		    _sweepCount++;
		    if (( _sweepCount >= _nSweeps ) && ( _nSweeps > 0 ))
		    {
			stop();
			data = 0;
			break;
		    }
		    // clean up and reset buffering, then read from the start again.
		    reOpen();
		    continue;
		}

		if ( line.length() < 1 )
		    continue;

		// Test if line is a comment. C/++ and shell comment
		// characters are accepted.

		char firstChar = line.charAt( 0 );
		// Only the first character is tested. A leading space before a comment mark reaches
		// parseDouble, throws, and stops the generator.
		if (( firstChar == '#' ) || ( firstChar == ';' ) || ( firstChar == '/' ))
		    continue;

		// Got a good data record.
		_hasSamples = true;
		_nGenerated++;
		// The cast truncates toward zero, e.g. factor 1000 and "0.0015" give 1.5, which becomes 1.
		data = (int)( _scaleFactor * ( Double.parseDouble( line )));
		break;
	    }
	}
	catch ( Exception e )
	{
	    // Any read or parse error stops the generator. Later calls return 0 until reset() reopens
	    // the file.
	    stop();
	    UserMsg.error( "FileWaveGenerator: " + e );
	    data = 0;
	}

        return( data );
    }

    public long nGenerated()
    {
	return( _nGenerated );
    }

    protected void finalize()
        throws Throwable
    {
        stop();
    }
}
