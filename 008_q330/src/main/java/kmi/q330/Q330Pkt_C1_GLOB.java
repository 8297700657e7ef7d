package kmi.q330;

/**
 * Prototype for class that hold Q330 GLOB packet data.
 *
 */
public class Q330Pkt_C1_GLOB extends Q330Pkt
{
	/**
	 * These offsets index the whole buffer, header included.
	 */
	public final int AUXSTATBITMAP_DATAINDEX = 18;
	public final int GAINBITMAP_DATAINDEX = 20;
	public final int INPUTBITMAP_DATAINDEX = 24;

	public final int SENSORCONTROL_DATAINDEX = 38;

	public Q330Pkt_C1_GLOB(Q330Pkt pkt)
	{
		super(pkt._buf);
	}

	public int getAuxStatBitmap()
	{
		return _buf.get2ByteInt(AUXSTATBITMAP_DATAINDEX);
	}

	public void setAuxStatBitmap(int bits)
	{
		_buf.set2ByteInt(AUXSTATBITMAP_DATAINDEX, bits);
	}

	/**
	 * Replaces the whole bitmap: bit 0 for dasc, bit 8 for media, all other bits cleared.
	 */
	public void setAuxStatEnable(boolean dasc, boolean media)
	{
		int aux = 0;
		if (dasc)
		{
			aux |= 0x01;
		}
		if (media)
		{
			aux |= 0x100;
		}
		_buf.set2ByteInt(AUXSTATBITMAP_DATAINDEX, aux);
	}

	/**
	 * Sets the gain codes of the six channels and the high frequency bits
	 * into the input bitmap.
	 */
	public void setPGAAndHF(int[] pga, int frequency) 
	{
		//  (1:gain_1, 2:gain_2, 4:gain_4, 8:gain_8)
		int ret = 0;
		// Only 250 and 1000 set a high-frequency bit (0x40 and 0x80). Any other frequency sets
		// neither.
		switch (frequency)
		{
		case 250:
			ret = 0x40;
			break;
		case 1000:
			ret = 0x80;
			break;
		}		
		// pga must hold at least six entries. Gains 2, 4 and 8 map to codes 1-3, and any other
		// value, 1 included, gives 0. Channels 0-2 use bits 0-5 and channels 3-5 bits 8-13,
		// leaving bits 6-7 for frequency. Gains {2,1,1,1,1,8} at 250 give 0x3041.
		for (int i = 0; i < 6; i++) 
		{
			int gainCode = 0;
			switch(pga[i]) 
			{
			case 2:
				gainCode = 1;
				break;
			case 4:
				gainCode = 2;
				break;
			case 8:
				gainCode = 3;
				break;
			}
			switch (i)
			{
			case 0:
				ret |= gainCode;
				break;
			case 1:
				ret |= (gainCode << 2);
				break;
			case 2:
				ret |= (gainCode << 4);
				break;
			case 3:
				ret |= (gainCode << 8);
				break;
			case 4:
				ret |= (gainCode << 10);
				break;
			case 5:
				ret |= (gainCode << 12);
				break;
			}
		} //for
		_buf.set2ByteInt(INPUTBITMAP_DATAINDEX, ret);
	} //public void setPGAAndHF(int[] pga, int frequency) 

	public int getInputBitmap()
	{
		return _buf.get2ByteInt(INPUTBITMAP_DATAINDEX);
	}

	public void setInputBitmap(int bits)
	{
		_buf.set2ByteInt(INPUTBITMAP_DATAINDEX, bits);
	}

	public void setInputsNormal()
	{
		_buf.set2ByteInt(INPUTBITMAP_DATAINDEX, 0x0F00);
	}

	public void setInputsGroundedPreampsOn()
	{
		_buf.set2ByteInt(INPUTBITMAP_DATAINDEX, 0x0F3F);
	}

	public void setInputsReferenceOn()
	{
		_buf.set2ByteInt(INPUTBITMAP_DATAINDEX, 0x053F);
	}

	public void setSensorControlResting(int rest)
	{
		_buf.set2ByteInt(SENSORCONTROL_DATAINDEX, rest);
	}


	public void configurePreampsOn()
	{
		// every channel with a non-zero gain code gets code 2 (preamp on)
		int pre = 0;
		int preampBits = _buf.get2ByteInt(GAINBITMAP_DATAINDEX);
		// Six 2-bit fields in bits 0-11. Fields with code 0 stay 0, so 0x0001 becomes 0x0002.
		for (int i = 0; i < 12; i += 2) 
		{
			if ((preampBits & (0x03 << i)) != 0)
			{
				pre |= (0x02 << i);
			}
		}
		_buf.set2ByteInt(GAINBITMAP_DATAINDEX, pre);
	} //public void configurePreampsOn()

	public void configurePreampsOff()
	{
		// every channel with a non-zero gain code gets code 1 (preamp off)
		int pre = 0;
		int preampBits = _buf.get2ByteInt(GAINBITMAP_DATAINDEX);
		// Same walk as configurePreampsOn, so 0x0003 becomes 0x0001.
		for (int i = 0; i < 12; i += 2) 
		{
			if ((preampBits & (0x03 << i)) != 0)
			{
				pre |= (0x01 << i);
			}
		}
		_buf.set2ByteInt(GAINBITMAP_DATAINDEX, pre);
	} //public void configurePreampsOff()

	/**
	 * @return true:ON or ACALTEST
	 */
	public boolean getPreampStatus()
	{
		int status = _buf.get2ByteInt(GAINBITMAP_DATAINDEX);
		// 0x0AAA is code 2 on all six channels, and 0x002A is code 2 on channels 0-2 only. Any
		// other mix returns false.
		if ((status == 0x0AAA) || (status == 0x002A)) 
		{
			return true;
		}
		return false;
	}

	public int getPreampMask() 
	{
		return _buf.get2ByteInt(GAINBITMAP_DATAINDEX);
	}

}
