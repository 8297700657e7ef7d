package kmi.altus;

import kmi.tools.ByteUtil;
import kmi.tools.GMTCalendar;

/**
 * Represents a directory entry for Altus files.
 *
 */
public class AltusDirEntry {
	/**
	 * Layout of the 22 bytes: 0-3 creation seconds since 1980, 4-7 size, 8-10 extension, 12-19
	 * base name, 21 attribute.
	 */
	public static final int DIRENT_SIZE = 22; /* Num of bytes in dir entry */
	private byte[] _buf = new byte[DIRENT_SIZE];
	private String _name = null;	


	/** Creates directory entry from a data buffer. */
	public AltusDirEntry(byte[] data_buffer, int offset) {
		// Copies exactly DIRENT_SIZE bytes, so data_buffer must hold offset + 22 bytes. Later
		// changes to data_buffer do not reach this entry.
		System.arraycopy(data_buffer, offset, _buf, 0, _buf.length);
	}


	/** Creates an empty dir entry. */
	public AltusDirEntry() {
	}

	
	/** Returns the creation time of the file in millis since 1970.
	 *  (The time is since 1980 in the dir entry).
	 */
	public long getCreationTime() {
		// A stored value of 60 gives the 1980 offset plus 60000 ms.
		return  AltusPacket.get1970To1980MS() +
			1000L * ByteUtil.toLong(_buf, 0,4); //sec to ms
	}

	
	/** Sets file creation time. Takes numbers of ms since 1970.
	 ** The time is stored in in 1 sec resolution so only the second 
	 ** is saved.
	 */
	public void setCreationTime(long ms_since_1970) {
		// The division truncates, so the sub-second part is lost. For example, 1980 offset + 1999
		// ms stores 1.
		int secSince1980 = (int)
			((ms_since_1970 - AltusPacket.get1970To1980MS())/1000L);
		ByteUtil.stuffInt(secSince1980, _buf, 0);
	}


	/** Gets size of file in bytes. */
	public long getSize() {
		return ByteUtil.toLong(_buf, 4, 4);
	}


	/** Sets size of file in bytes. */
	public void setSize(long size) {
		// Only the low 32 bits of size are stored.
		ByteUtil.stuffInt((int) size, _buf, 4);
	}


	/** Gets the file name component of the dir entry */
	public String getName() {
		// The decoded name is cached. setName overwrites the cache with the full string given,
		// even when the stored bytes were cut short.
		if (_name != null)
			return _name;
		
		StringBuffer name = new StringBuffer(12);
		char ch;
		int i;

		// copy filename chars into buffer, stopping when null or space found
		for (i = 0; i < 8; ++i) {
			ch = (char) (_buf[12+i] & 0xff);  // record layout
			// Any byte up to 0x20 ends the field, so both space padding and zero bytes are
			// excluded.
			if (ch <= ' ')
				break;

			name.append(ch);
		}

		// copy extension chars into buffer, stopping when null or space found
		if ((char)(_buf[8] & 0xff) > ' ')
			name.append('.');

		// Base "DATA" and extension "EVT" give "DATA.EVT". No dot is added when the first
		// extension byte is padding.
		for (i = 0; i < 3; ++i) {
			ch = (char) (_buf[8+i] & 0xff); // record layout
			if (ch <= ' ')
				break;

			name.append(ch);
		}
	
		// return entry
		_name = name.toString();
		return _name;
	}


	/** Sets the file name. */
	public void setName(String fname) {
		_name = fname;

		// get the basename and extension
		byte[] baseNm = null;
		byte[] extNm = null;
		int pos = fname.lastIndexOf('.');
		// ".", ".." and names with no dot or only a leading dot are stored whole as the base.
		// "a.b.c" splits into base "a.b" and extension "c".
		if(fname.equals(".") || fname.equals("..") || pos <= 0) {
		    baseNm = fname.getBytes();
		} else {
		    baseNm = fname.substring(0,pos).getBytes();
		    extNm = fname.substring(pos+1).getBytes();
		}

		/* Fill fields with spaces */
		for(int i=0; i<3; i++)
		{
		    // extension is a space (0x20)
		    _buf[8+i] = 0x20;
		}
		// Padding first means a shorter name leaves no bytes behind from an earlier name.
		for(int i=0; i<8; i++)
		{
		    // filename is a space (0x20)
		    _buf[12+i] = 0x20;
		}
		
		// set file base name and extension
		for(int i=0; i<baseNm.length && i<8; i++) {
			// Bases longer than 8 bytes and extensions longer than 3 are cut silently.
			_buf[12+i] = baseNm[i];
		}
		for(int i=0; extNm != null && (i<extNm.length && i<3); i++) {
			_buf[8+i] = extNm[i];
		}
	}


	/** Returns the attribute of the dir entry. */
	public int getAttribute() {
		return ByteUtil.toInt1(_buf, 21);
	}

	
	/** Gets whether or not the dir entry is a directory */
	public boolean isDir() {
		// 0x10 is the subdirectory attribute bit
		return (getAttribute() & 0x10) != 0;
	}


	/** Sets whether or not the dir entry is a directory */
	public void setDir(boolean dir) {
		int attrib = getAttribute();
		// 0xef clears only the 0x10 bit and keeps the other attribute bits.
		attrib &= 0xef;
		if(dir) {
			attrib |= 0x10;
		}
		ByteUtil.stuff1ByteInt(attrib, _buf, 21);
	}


	/** Gets whether or not the dir entry has archive bit */
	public boolean isArchiveBit() {
		// 0x20 is the archive attribute bit
		return (getAttribute() & 0x20) != 0;
	}


	/** Sets whether or not the dir entry has archive bit */
	public void setArchiveBit(boolean arch) {
		int attrib = getAttribute();
		// 0xdf clears only the 0x20 bit.
		attrib &= 0xdf;
		if(arch) {
			attrib |= 0x20;
		}
		ByteUtil.stuff1ByteInt(attrib, _buf, 21);
	}


	/** Gets whether or not the dir entry is a file */
	public boolean isFile() {
		return (getAttribute() & 0x10) == 0;
	}


	/** Returns the actual data of the record. */
	public byte[] getData() { return _buf; }


	/** Returns a formatted for the directory listing */
	public String toString() {
		final String PADDING = "                "; // 16 spaces
		StringBuffer msg = new StringBuffer();

		// add name plus trailing backslash
		msg.append(getName());
		if (isDir())
			msg.append("\\");

		// fill with spaces to align file sizes
		msg.append(PADDING);
		// setLength pads or cuts to fixed columns: name 0-15, size 16-26, 'A' at 27, timestamp
		// from 31. Names of 16 or more characters are cut.
		msg.setLength(16);

		// add file size
		if(!isDir()) {
		    msg.append(getSize());
		}

		// fill with spaces to align archive bit
		msg.append(PADDING);
		msg.setLength(27);

		// add archive bit
		if (isArchiveBit())
			msg.append('A');

		// fill with spaces to align timestamp
		msg.append(PADDING);
		msg.setLength(31);

		// add file timestamp
		GMTCalendar fileDate = new GMTCalendar(getCreationTime());
		msg.append(fileDate.toUSAString());

		return msg.toString();
	}
}
