/*
 * Holds one registration file in static state and checks registration data against it. setRegFile
 * should run first; if its read fails the file stays null, so validation fails and the info dialog
 * and string fall back. showRegEntryDialog collects entries, stores them into the file object and
 * revalidates.
 */
package kmi.registration;

import java.io.IOException;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

/**
     Provides generic program registration services backed by a
     registration configuration file.
*/
public class RegMgr
{
    /** Filename of registration file */
    private static String _regFilename = null;
	private static ConfigFile _regFile = null;

	public static boolean setRegFile(String filename)
	{
		_regFilename = filename;
		_regFile = new ConfigFile(filename);
		try
		{
			_regFile.read();
			return true;
		}
		catch(IOException ioe)
		{
			_regFile = null;
			return false;
		}
	}
	
	public static String getRegFilename()
	{
		return _regFilename;
	}

    public static boolean validate(RegData regData)
    {
        if(_regFile == null)
			return false;

		// Reads program name, serial, hardware id and this module's unlock code from the file; the
		// magic seed comes only from the caller.
		RegData regFileData = new RegData(_regFile, regData.getModuleName());
		
		if(!regFileData.getProgramName().equalsIgnoreCase(regData.getProgramName()))
			return false;
			
		if(!regFileData.getHWIdString().equalsIgnoreCase(regData.getHWIdString()))
			return false;

		// Validate license key.
		String composite = regFileData.getRegComposite();
		
		// A composite under eight characters is refused whatever unlock code is stored.
		if(composite.length() < 8)
			return false;

        long calc = RegCalc.calc(regData.getMagicSeed(), composite);
        long code = 0;

        try
        {
            // A blank or non-numeric stored code fails validation instead of throwing.
            code = Long.parseLong(regFileData.getUnlockCode());
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }

        return calc == code;
    }

    public static boolean showRegEntryDialog(RegData regData)
    {
		// Without a readable file, a new unread ConfigFile on the stored filename collects
		// entries; that filename is null if setRegFile never ran.
		if(_regFile == null)
			_regFile = new ConfigFile(_regFilename);

        try
        {
			RegDialog regDlg = new RegDialog(regData);
			// Only a confirmed dialog writes to the file object; a cancelled one still revalidates
			// existing data.
			if(!regDlg.isCancelled())
				regData.storeTo(_regFile);
        }
        catch(Exception e)
        {
            GUI.error("Registration Error:" + Misc.EOL + e.getMessage());
			return false;
        }

		return validate(regData);
    }

    public static void showRegInfoDialog(RegData regData)
    {
		if(_regFile == null)
			return;

		new RegInfoDlg(regData, _regFile);
    }

	public static String getInfoString(RegData regData)
	{
		if(_regFile == null)
			return "Unknown Registration";

		StringBuffer sb = new StringBuffer(256);
		sb.append("Program       : ");
		sb.append(regData.getProgramName());
		sb.append(Misc.EOL);
		sb.append("Copyright     : (C) ");
		sb.append(regData.getCopyrightCo());
		sb.append(' ');
		sb.append(regData.getCopyrightYr());
		sb.append("  All rights reserved.");
		sb.append(Misc.EOL);
		sb.append("Registered To : ");
		sb.append(_regFile.getValue("RegisteredTo", ""));
		sb.append(Misc.EOL);
		sb.append("Registration #: ");
		sb.append(_regFile.getValue("SerialNumber", ""));
		return sb.toString();
	}
}
