package kmi.registration;

import java.io.IOException;

import kmi.tools.ConfigFile;
import kmi.tools.Parameters;

/**
 * Encapsulate program registration information and maintain all data.
 * RegData is also capable of loading a RegData object from a Parameters 
 * object which can have its configuration data saved to a file.
 */
public class RegData
{
	/** Name of the program */
	private String _programName;
	/** Name of the module registering */
	private String _moduleName;
	/** Company holding the copyright of the program */
	private String _copyrightCo;
	/** Code to unlock this module */
	private String _unlockCode;
	/** Hardware ID of machine program was installed on */
	private String _hwIdString;
	/** Program version */
	private String _version;
	/** Year of company's copyright of program */
	private String _copyrightYr;
	/** User/Company name that this program is registered to */
	private String _registeredTo;
	/** Serial number of this registration */
	private String _serialNumber;
	/** Seed used to compute the unlock code */
	private short _magicSeed;

	/**
	 * Constructor
	 * @param programName name of the program
	 * @param moduleName name of the module
	 * @param version version of the program being registered
	 * @param copyrightCo company to copyright to
	 * @param copyrightYr calendar year of the copyright
	 * @param hwIdString registration id string
	 * @param magicSeed seed used to compute the unlock code
	 */
	public RegData(String programName, String moduleName, String version, String copyrightCo, String copyrightYr, String hwIdString, short magicSeed)
	{
		_programName = programName.trim();
		_moduleName = moduleName.trim();
		_version = version.trim();
		_copyrightCo = copyrightCo.trim();
		_copyrightYr = copyrightYr.trim();
		_hwIdString = hwIdString.trim();
		_magicSeed = magicSeed;
	}

	/**
	 * Constructor
	 * @param programName name of the program
	 * @param moduleName name of the module
	 * @param copyrightCo company to copyright to
	 * @param registeredTo who the program is registered to
	 * @param serialNumber serial number of the registration
	 * @param hwIdString registration id string
	 */
	public RegData(String programName, String moduleName, String copyrightCo, String registeredTo, String serialNumber, String hwIdString)
	{
		_programName = programName.trim();
		_moduleName = moduleName.trim();
		_copyrightCo = copyrightCo.trim();
		_registeredTo = registeredTo.trim();
		_serialNumber = serialNumber.trim();
		_hwIdString = hwIdString.trim();
	}

	/**
	 * Constructor for a RegData which is loaded from a Parameters object
	 * Calls loadFromParams to copy contained parameters into RegData data
	 * @param params Parameters object used to fill in the RegData object
	 * @param moduleName name of the module to be registered
	 */
	public RegData(Parameters params, String moduleName)
	{
		_moduleName = moduleName;
		loadFromParams(params);
	}

	/**
	 * Constructor for a RegData which is loaded from a Config File on disk
	 * Calls loadFromParams to copy contained parameters into RegData data
	 * @param filename the registration file
	 * @param moduleName name of the module to be registered
	 * @throws IOException if the registration file cannot be read
	 */
	public RegData(String filename, String moduleName) throws IOException
	{
		_moduleName = moduleName;
		ConfigFile cf = new ConfigFile(filename);
		cf.read();
		loadFromParams(cf);
	}

	/**
	 * Loads the Registration information from the configuration parameters
	 * @param params Parameters from which registration data is loaded.
	 */
	public void loadFromParams(Parameters params)
	{
		_programName = params.getValue("ProgramName", "");
		_copyrightCo = params.getValue("Copyright", "");
		_registeredTo = params.getValue("RegisteredTo", "");
		_serialNumber = params.getValue("SerialNumber", "");
		_hwIdString = params.getValue("HWId", "");
		_unlockCode = params.getValue(_moduleName, "");
	}

	/**
	 * Sets the program name
	 * @param programName name of the program
	 */
	public void setProgramName(String programName)
	{
		_programName = programName.trim();
	}

	/**
	 * Sets the name of the module being registered
	 * @param moduleName name of the module
	 */
	public void setModuleName(String moduleName)
	{
		_moduleName = moduleName.trim();
	}

	/**
	 * Sets the version of the program
	 * @param version version of the program
	 */
	public void setVersion(String version)
	{
		_version = version.trim();
	}

	/**
	 * Sets the company to copyright
	 * @param copyrightCo company to copyright to
	 */
	public void setCopyrightCo(String copyrightCo)
	{
		_copyrightCo = copyrightCo.trim();
	}

	/**
	 * Sets the calendar year of copyright
	 * @param copyrightYr a string representation of the program copyright year
	 */
	public void setCopyrightYr(String copyrightYr)
	{
		_copyrightYr = copyrightYr.trim();
	}

	/**
	 * Sets the person or company this program is registered to.
	 * @param registeredTo user name or company program is licensed to
	 */
	public void setRegisteredTo(String registeredTo)
	{
		_registeredTo = registeredTo.trim();
	}

	/**
	 * Sets the serial number of this registration
	 * @param serialNumber the serial number for this registration
	 */
	public void setSerialNumber(String serialNumber)
	{
		_serialNumber = serialNumber.trim();
	}

	/**
	 * Sets the hardware id string used with this registration.
	 * @param hwIdString hardware id of the licensed machine
	 */
	public void setHWIdString(String hwIdString)
	{
		_hwIdString = hwIdString.trim();
	}

	/**
	 * Sets the unlock code for this registration
	 * @param unlockCode string code unlocks the module corresponding to this RegData
	 */
	public void setUnlockCode(String unlockCode)
	{
		_unlockCode = unlockCode.trim();
	}

	/**
	 * Sets the magic seed used to compute this RegData's unlock code.
	 *  
	 * @param magicSeed the seed value used in calculating the unlock code.
	 * */
	public void setMagicSeed(short magicSeed)
	{
		_magicSeed = magicSeed;
	}

	/** Name of this program */
	public String getProgramName()
	{
		return _programName;
	}

	/** Name of this module */
	public String getModuleName()
	{
		return _moduleName;
	}

	/** Version of this program */
	public String getVersion()
	{
		return _version;
	}

	/** Company being copyrighted/licensed to */
	public String getCopyrightCo()
	{
		return _copyrightCo;
	}

	/** Calendar year company was copyrighted */
	public String getCopyrightYr()
	{
		return _copyrightYr;
	}

	/** User or company named by this registration */
	public String getRegisteredTo()
	{
		return _registeredTo;
	}

	/** Serial number of this registration */
	public String getSerialNumber()
	{
		return _serialNumber;
	}

	/** Host hardware ID for which this registration is valid */
	public String getHWIdString()
	{
		return _hwIdString;
	}

	/** Unlock code for this registration/program */
	public String getUnlockCode()
	{
		return _unlockCode;
	}

	/** Magic seed used to compute/validate unlock code */
	public short getMagicSeed()
	{
		return _magicSeed;
	}

	/**
	 * The Registration Composite (RegComposite) is the concatenation of the following strings:<br>
	 *  ProgramName + ModuleName + Copyright + RegisteredTo + SerialNumber + HWId<br>
	 * The unlock code is a function of the magic seed and the composite<br>
	 * registration string and is compared to a code in the configuration file.  If they match<br>
	 * then the program is registered.  In this way if any of these fields, or the magic seed is changed, then the<br>
	 * code computed from them will not match and the program will not be registered.
	 * @return a concatenation of composite RegData fields, used to validate user input
	 */
	public String getRegComposite()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(_programName);
		sb.append(_moduleName);
		sb.append(_copyrightCo);
		sb.append(_registeredTo);
		sb.append(_serialNumber);
		sb.append(_hwIdString);
		return sb.toString();
	}

	/**
	 * Stores the data in the RegData into a Parameters object which may then be stored to persistent disk.
	 * @param params where RegData data will be stored 
	 */
	public void storeTo(Parameters params)
	{
		params.setValue("ProgramName", _programName);
		params.setValue("Copyright", _copyrightCo);
		params.setValue("RegisteredTo", _registeredTo);
		params.setValue("SerialNumber", _serialNumber);
		params.setValue("HWId", _hwIdString);
		params.setValue(_moduleName, _unlockCode);
	}
}
