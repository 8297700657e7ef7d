package kmi.altus;

/**
 * Packet type code values; the trailing hex comments give each value in hex.
 */
public interface AltusPKR
{
	int MSG = 0;

  int STRNAK    = 137;  //0x89
  int STRDATA   = 138;  //0x8A
  int STRRQDATA = 139;  //0x8B
  int ACK       = 128;  //0x80
  int PARMS     = 129;  //0x81
  int STATUS    = 131;  //0x83
  int DIR       = 132;  //0x84
  int FILE      = 133;  //0x85
  int EXT_STATUS= 134;  //0x86
  int PING      = 136;  //0x88
	int DIRNAME   = 150;
  int EVENT_SUMMARY=155;

  int SI        = 157;  //0x9D

}
