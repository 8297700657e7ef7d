package kmi.omegapio;

public class OmegaPIO
{
    // Native method for Omega OME-PIO-DA8 initialization
    private native int native_init(int overSample,
				   double c0MaxVolts,
				   double c1MaxVolts,
				   double c2MaxVolts,
				   double c3MaxVolts,
				   double c4MaxVolts,
				   double c5MaxVolts,
				   double c6MaxVolts,
				   double c7MaxVolts);

    // Native method to queue data for specified channel
    private native void native_queueData(int channel, int []pData);

    // Native method to return current number of items in queue
    private native int native_queueLevel();

    // Native method to bring the board into inactive state
    private native void native_cleanup();

    // Library name loaded (on Windows, w/o .dll extension)
    private static final String _libName = "kmiomegapiox86win";

    // Static OmegaPIO reference to access native methods
    private static OmegaPIO _staticThis = null;

    // Static flag to indicate if dll was successfully loaded or not
    private static boolean _libLoaded = false;

    // Static initialization block
    static
    {
	// A failed load is caught so class initialization still succeeds; afterwards every public
	// method returns -1 or does nothing instead of calling native code.
	try
	{
	    System.loadLibrary(_libName);
	    _libLoaded = true;
	}
	catch (LinkageError e)
	{
	    e.printStackTrace();
	    System.err.println("\nError: Failed to load " + _libName +
			       ".dll or its dependencies.");
	    String name = "os.arch";
	    String arch = System.getProperty(name).toLowerCase();
	    // An "os.arch" containing "64", such as "amd64", means a 64-bit JVM, which cannot load
	    // this 32-bit library.
	    if (arch.indexOf("64") != -1)
	    {
		System.err.println("\nNote: The Omega I/O board does " +
				   "not support a 64-bit JVM.");
		System.err.println("      Running a 32-bit JVM may solve " +
				   "this loading problem.");
	    }
	}
	// Initialize class
	_staticThis = new OmegaPIO();
    }

    // Initializes all 8 Omega analog output channels
    public static int init(int overSample,
			    double c0Max,
			    double c1Max,
			    double c2Max,
			    double c3Max,
			    double c4Max,
			    double c5Max,
			    double c6Max,
			    double c7Max)
    {
	// -1 means the library is not loaded; callers treat any nonzero result as a failed init.
	if (!_libLoaded)
	    return -1;
	return _staticThis.native_init(overSample,
				       c0Max,
				       c1Max,
				       c2Max,
				       c3Max,
				       c4Max,
				       c5Max,
				       c6Max,
				       c7Max);
    }

    // Queues data for specified channel
    // It expects data in an array of 32-bit signed integers.
    public static void queueData(int channel, int []pData)
    {
	if (!_libLoaded)
	    return;
	_staticThis.native_queueData(channel, pData);
    }

	// Returns current number of items in thread queue
	public static int queueLevel()
	{
		if (!_libLoaded)
		    return -1;
		return _staticThis.native_queueLevel();
	}

    // Brings the board into inactive state
    public static void cleanup()
    {
	if (!_libLoaded)
	    return;
	_staticThis.native_cleanup();
    }

    // Simple demo
    public static void main(String []args)
    {
	final int SIZE = 200;
	int []data = new int[SIZE];
	// Builds a ramp of 200 values from -100 up to 99.
	for (int i = 0; i < SIZE; i++)
	    data[i] = -(SIZE / 2) + i;
	if (0 != init(2, 1.0, 2.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0))
	{
	    System.err.println("\nThe Omega OME-PIO-DA8 board must be installed.");
	    System.err.println("PIODA.dll/kmiomegapiox86win.dll must be in CWD or system32 dir.\n");
	    // The board is cleaned up even when init fails.
	    cleanup();
	    return;
	}
	System.out.println("\nStarting KMI OmegaPIO Test...\n");
	// The pre-increment runs the body for i = 1..119, which is 119 passes.
	for (int i = 0; ++i < 120;)
	{
		queueData(0, data);
	    queueData(1, data);
		// Add code here to monitor for memory leaks via Task Manager
		if (queueLevel() > 2)
		{
			// Once more than 2 items are queued, pausing a second keeps the queue from growing
			// without bound.
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
	    			e.printStackTrace();
			}
		}
	}
	System.out.println("\nEnding KMI OmegaPIO Test.\n");
	cleanup();
    }
}
