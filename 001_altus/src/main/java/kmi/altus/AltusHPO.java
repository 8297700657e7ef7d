/*
 * Holds, as int constants, the positions of fields in a fixed binary header, with each field's
 * type and some value codes noted in the comment above it. Each value is a byte offset: the UInt32
 * fields STARTTIME at 556 and TRIGGERTIME at 560 sit four bytes apart. A scalar field has one
 * offset, while per-channel, per-voter and other repeated fields have an int array indexed from 0.
 * Many fields appear twice, under a plain name and an M-prefixed name, giving two layouts of the
 * same fields. Nothing here reads bytes, so a caller pairs each offset with the width given in its
 * type comment.
 */
package kmi.altus;

/**
 * In the plain layout the per-channel arrays list 12 real offsets and fill indexes 12 to 17 with
 * 0, while the M-prefixed arrays list 18. Channel blocks repeat at a fixed stride: MAXPEAK moves
 * 36 bytes per channel, so channel 2 sits at 124 + 2*36 = 196, and CHANID moves 76 bytes, 712 then
 * 788. The M layout holds six more blocks of each kind, which shifts every later field: MSTARTTIME
 * 772 = 556 + 6*36, and MFILTERFLAG 2296 = 1624 + 6*36 + 6*76. The voter arrays follow the same
 * pattern, with 15 real offsets four bytes apart and then six zeros in VOTERTYPE, against 21
 * offsets in MVOTERTYPE.
 */
public interface AltusHPO {
	/**
	 * HEADID has no type comment and spans offsets 0 to 2, since INSTRUMENTCODE begins at 3. The
	 * plain-layout arrays fill their unused entries with this same value 0, so an entry such as
	 * MAXPEAK[12] points here rather than at a channel field. Because these are interface fields,
	 * they are implicitly public, static and final, and a class that implements the interface can
	 * use the names unqualified.
	 */
	public final static int HEADID = 0; 
	//UInt8[3]
	public final static int INSTRUMENTCODE = 3;
	//UInt8
	 public final static int HEADERVERSION = 4;
	//Uint16
	//8 for GPS systems, 4 for non-GPS
	public final static int SIZEHEADER = 6;
	//Uint8
	//12 for most systems, 24 for Gem A2D and some Kinemetrics A2D
	public final static int A2DBITS = 8;
	//Uint8
	public final static int SAMPLEBYTES = 9;
	//Uint32
	//000-power fail
	//001-user request
	//002-comm failure
	//003-operation failure
	//004-cable break
	//006-watchdog fail
	//008-invalid data headers
	//and a few oddballs
	public final static int RESTARTSOURCE = 10;
	//UInt16
	public final static int INSTALLEDCHAN = 14;
	//UInt16
	public final static int MAXCHANNELS = 16;
	//UInt16
	public final static int SYSBLKVERSION = 18;
	//UInt16
	public final static int BOOTBLKVERSION = 20;
	//UInt16
	public final static int APPBLKVERSION = 22;
	//Uint16
	public final static int DSPBLKVERSION = 24;
	//Uint32
	//Volts=(val/233409)
	public final static int BATTERYVOLTAGE = 26;
	//Uint32
	//bits 0-7:
	//0 =  multi-plexer OR gain out of range
	//1 = A2D conversion error
	//2 = selfcalibration error
	//3 = selfcalibration in progress
	//4 = calibration pulse in use
	//9 = acquisition has started
	//10= end of acquisition
	//11= acquisition running
	//12= acquisition unrecoverable error
	//13= acquisition paused
	//14= GPS timing error
	//15= GPS receiver UTC invalid
	public final static int SYSERRORFLAGS = 30;
	//SINT16
	public final static int TEMPERATURE = 32;
	//UInt8
	//0 = invalid
	//1 = internal clock
	//2 = GPS
	public final static int CLOCKSOURCE = 56;
	//UInt8
	//0 = switched off
	//1 = powered, no satellites
	//2 = 1 sat, not enough for position
	//3 = 3+ satellites, no position
	//4 = 3D position-good clock lock
	//5 = 3D position- poor clock lock
	public final static int GPSSTATUS = 57;
	//UInt8
	//0xFF = bad GPS module
	//0-int.clock
	//1+ receiver specific diagnostic code
	public final static int GPSSOH = 58;
	//Uint16
	public final static int GPSLOCKFAILCOUNT = 64;
	//Uint16
	public final static int GPSUPDATERTCCOUNT = 66;
	//SInt16
	public final static int ACQDELAY = 68;
	//UInt16
	public final static int GPSLATITUDE = 70;
	//UInt16
	public final static int GPSLONGITUDE = 72;
	//UInt16
	public final static int GPSALTITUDE = 74;
	//UInt16
	public final static int DACCOUNT = 76;
	//[2]SINT16
	public final static int[] GPSLASTDRIFT = {80,82};
	//[2]SINT16
	public final static int[] GPSLASTTURNONTIME = {84,88};
	//[2]SINT16
	public final static int[] GPSLASTUPDATETIME = {92,96};
	//[2]SINT16
	public final static int[] GPSLASTLOCKTIME = {100,104};
	//[12]SINT32
	public final static int[] MAXPEAK = {124,160,196,232,268,304,340,376,412,448,484,520,0,0,0,0,0,0};
	//[18]SINT32
	public final static int[] MMAXPEAK = {124,160,196,232,268,304,340,376,412,448,484,520,556,592,628,664,700,736};
	//[12]SINT32
	public final static int[] MAXPEAKOFFSET = {128,164,200,236,272,308,344,380,416,452,488,524,0,0,0,0,0,0};
	//[18]SINT32
	public final static int[] MMAXPEAKOFFSET = {128,164,200,236,272,308,344,380,416,452,488,524,560,596,632,668,704,740};
	//[12]SINT32
	public final static int[] MINPEAK = {132,168,204,240,276,312,348,384,420,456,492,528,0,0,0,0,0,0};
	//[18]SINT32
	public final static int[] MMINPEAK = {132,168,204,240,276,312,348,384,420,456,492,528,564,600,636,672,708,744};
	//[12]SINT32
	public final static int[] MINPEAKOFFSET = {136,172,208,244,280,316,352,388,424,460,496,532,0,0,0,0,0,0};
	//[18]SINT32
	public final static int[] MMINPEAKOFFSET = {136,172,208,244,280,316,352,388,424,460,496,532,568,604,640,676,712,748};
	//[12]SINT32
	public final static int[] MEAN = {140,176,212,248,284,320,356,392,428,464,500,536,0,0,0,0,0,0};
	//[18]SINT32
	public final static int[] MMEAN = {140,176,212,248,284,320,356,392,428,464,500,536,572,608,644,680,716,752};
	//[12]SINT32
	public final static int[] AQOFFSET = {144,180,216,252,288,324,360,396,432,468,504,540,0,0,0,0,0,0};
	//[18]SINT32
	public final static int[] MAQOFFSET = {144,180,216,252,288,324,360,396,432,468,504,540,576,612,648,684,720,756};
	//[12]SINT32
	public final static int[] EPISENSEDRANGE = {148,184,220,256,292,328,364,400,436,472,508,544,0,0,0,0,0,0};
	//[18]SINT32
	public final static int[] MEPISENSEDRANGE = {148,184,220,256,292,328,364,400,436,472,508,544,580,616,652,688,724,760};
	//UInt32
	public final static int STARTTIME = 556;
	//UInt32
	public final static int MSTARTTIME = 772;
	//UInt32
	public final static int TRIGGERTIME = 560;
	//UInt32
	public final static int MTRIGGERTIME = 776;
	//UInt32
	public final static int DURATION = 564;
	//UInt32
	public final static int MDURATION = 780;
	//UInt16
	public final static int ERRORS = 568;
	//UInt16
	public final static int MERRORS = 784;
	//UInt16
	public final static int TESTFLAGS = 570;
	//UInt16
	public final static int MTESTFLAGS = 786;
	//UInt16
	public final static int STARTTIMEMSEC = 572;
	//UInt16
	public final static int MSTARTTIMEMSEC = 788;
	//UInt16
	public final static int TRIGGERTIMEMSEC = 574;
	//UInt16
	public final static int MTRIGGERTIMEMSEC = 790;
	//UInt16
	public final static int NSCANS = 576;
	//UInt16
	public final static int MNSCANS = 792;
	//UInt32
	public final static int TRIGGERBITMAP = 580;
	//UInt32
	public final static int MTRIGGERBITMAP = 796;
	//UInt16
	public final static int JMAINTENSITY = 580;
	//UInt16
	public final static int MAXACCL = 582;
	//UInt16
	public final static int SERIALNUMBER = 588;
	//UInt16
	public final static int MSERIALNUMBER = 804;
	//UInt16
	public final static int NCHANNELS = 590;
	//UInt16
	public final static int MNCHANNELS = 806;
	//String[5]
	public final static int STNID = 592;
	//String[5]
	public final static int MSTNID = 808;
	//String[32]
	public final static int COMMENT = 597;
	//String[32]
	public final static int MCOMMENT = 813;
	//UInt16
	public final static int ELEVATION = 630;
	//UInt16
	public final static int MELEVATION = 846;
	//Uint16
	public final static int LATITUDE = 632;
	//Uint16
	public final static int MLATITUDE = 848;
	//Uint16
	public final static int LONGITUDE = 636;
	//Uint16
	public final static int MLONGITUDE = 852;
	//Uint16[4]
	public final static int[] USERCODES = {640,642,644,646};
	//Uint16[4]
	public final static int[] MUSERCODES = {856,858,860,862};
	//UInt8
	public final static int DFSBAUDRATE = 648;
	//UInt8
	public final static int MDFSBAUDRATE = 864;
	//real8a (4.4)
	public final static int MINBATTERYALARMVOLTAGE = 649;
	//real8a (4.4)
	public final static int MMINBATTERYALARMVOLTAGE = 865;
	//UInt8
	public final static int DFSDECIMATE = 650;
	//UInt8
	public final static int MDFSDECIMATE = 866;
	//UInt8
	public final static int DFSIRIGTYPE = 651;
	//UInt8
	public final static int MDFSIRIGTYPE = 867;
	//UInt32
	public final static int DFSBITMAP = 652;
	//UInt32
	public final static int MDFSBITMAP = 868;
	//UInt32
	public final static int RECORDEDCHANBITMAP = 656;
	//UInt32
	public final static int MRECORDEDCHANBITMAP = 872;
	//UInt8
	public final static int DFSPROTOCOL = 660;
	//UInt8
	public final static int MDFSPROTOCOL = 876;
	//UInt8
	public final static int SITEID = 661;
	//UInt8
	public final static int MSITEID = 877;
	//UInt8
	public final static int BUF256 = 679;
	//UInt8
	public final static int MBUF256 = 895;
	//UInt16
	public final static int GPSTURNONINTERVAL = 680;
	//UInt16
	public final static int MGPSTURNONINTERVAL = 896;
	//UInt8
	public final static int GPSMAXTURNONTIME = 681;
	//UInt8
	public final static int MGPSMAXTURNONTIME = 897;
	//UInt8
	public final static int GPSMASTERSLAVE = 682;
	//UInt8
	public final static int MGPSMASTERSLAVE = 898;
	//Real8a (9.2)
	//This specifies the (local - GMT) time in hours
	public final static int LOCALOFFSET = 688;
	//Real8a (9.2)
	//This specifies the (local - GMT) time in hours
	public final static int MLOCALOFFSET = 904;
	//STRING[24]
	public final static int[] CHANID = {712,788,864,940,1016,1092,1168,1244,1320,1396,1472,1548,0,0,0,0,0,0};
	//STRING[24]
	public final static int[] MCHANID = {928,1004,1080,1156,1232,1308,1384,1460,1536,1612,1688,1764,1840,1916,1992,2068,2144,2220};
	//UInt16
	public final static int[] PHYSICALCHANMAPPED = {717,793,869,945,1021,1097,1173,1249,1325,1401,1477,1553,0,0,0,0,0,0};
	//UInt16
	public final static int[] MPHYSICALCHANMAPPED = {933,1009,1085,1161,1237,1313,1389,1465,1541,1617,1693,1769,1845,1921,1997,2073,2149,2225};
	//Real4a (2.4),8.793,0.01,20km,15NM,1QTR,5DEG,1MIN,60SEC
	public final static int[] NORTH = {720,796,872,948,1024,1100,1176,1252,1328,1404,1480,1556,0,0,0,0,0,0};
	//Real4a (2.4),8.793,0.01,20km,15NM,1QTR,5DEG,1MIN,60SEC
	public final static int[] MNORTH = {936,1012,1088,1164,1240,1316,1392,1468,1544,1620,1696,1772,1848,1924,2000,2076,2152,2228};
	//Real4a (2.4),0.01,1,20km,1QTR,5DEG,1MIN,
	public final static int[] EAST = {722,798,874,950,1026,1102,1178,1254,1330,1406,1482,1558,0,0,0,0,0,0};
	//Real4a (2.4),0.01,1,20km,1QTR,5DEG,1MIN,
	public final static int[] MEAST = {938,1014,1090,1166,1242,1318,1394,1470,1546,1622,1698,1774,1850,1926,2002,2078,2154,2230};
	//Real4a (2.4),0.01,1,20km,1QTR,5DEG,1MIN,
	public final static int[] UP = {724,800,876,952,1028,1104,1180,1256,1332,1408,1484,1560,0,0,0,0,0,0};
	//Real4a (2.4),0.01,1,20km,1QTR,5DEG,1MIN,
	public final static int[] MUP = {940,1016,1092,1168,1244,1320,1396,1472,1548,1624,1700,1776,1852,1928,2004,2080,2156,2232};
	//Real4a (2.4),1,1,1000m
	public final static int[] ALTITUDE = {726,802,878,954,1030,1106,1182,1258,1334,1410,1486,1562,0,0,0,0,0,0};
	//Real4a (2.4),1,1,1000m
	public final static int[] MALTITUDE = {942,1018,1094,1170,1246,1322,1398,1474,1550,1626,1702,1778,1854,1930,2006,2082,2158,2234};
	//Real4a (2.4),0.01,1,5Deg
	public final static int[] AZIMUTH = {728,804,880,956,1032,1108,1184,1260,1336,1412,1488,1564,0,0,0,0,0,0};
	//Real4a (2.4),0.01,1,5Deg
	public final static int[] MAZIMUTH = {944,1020,1096,1172,1248,1324,1400,1476,1552,1628,1704,1780,1856,1932,2008,2084,2160,2236};
	//String[2]
	public final static int[] SENSORTYPE = {730,806,882,958,1034,1110,1186,1262,1338,1414,1490,1566,0,0,0,0,0,0};
	//String[2]
	public final static int[] MSENSORTYPE = {946,1022,1098,1174,1250,1326,1402,1478,1554,1630,1706,1782,1858,1934,2010,2086,2162,2238};
	//String[7]
	public final static int[] SENSORSERIALNUMBEREXT = {718,794,870,946,1022,1098,1174,1250,1326,1402,1478,1554,0,0,0,0,0,0};
	//String[7]
	public final static int[] MSENSORSERIALNUMBEREXT = {934,1010,1086,1162,1238,1314,1390,1466,1542,1618,1694,1770,1846,1922,1998,2074,2150,2226};
	//UInt16
	public final static int[] SENSORSERIALNUMBER = {732,808,884,960,1036,1112,1188,1264,1340,1416,1492,1568,0,0,0,0,0,0};
	//UInt16
	public final static int[] MSENSORSERIALNUMBER = {948,1024,1100,1176,1252,1328,1404,1480,1556,1632,1708,1784,1860,1936,2012,2088,2164,2240};
	//UInt8
	public final static int[] GAIN = {734,810,886,962,1038,1114,1190,1266,1342,1418,1494,1570,0,0,0,0,0,0};
	//UInt8
	public final static int[] MGAIN = {950,1026,1102,1178,1254,1330,1406,1482,1558,1634,1710,1786,1862,1938,2014,2090,2166,2242};
	//UInt8a
	public final static int[] TRIGGERTYPE = {736,812,888,964,1040,1116,1192,1268,1344,1420,1496,1572,0,0,0,0,0,0};
	//UInt8a
	public final static int[] MTRIGGERTYPE = {952,1028,1104,1180,1256,1332,1408,1484,1560,1636,1712,1788,1864,1940,2016,2092,2168,2244};
	//UInt8a
	public final static int[] IIRTRIGGERFILTER = {737,813,889,965,1041,1117,1193,1269,1345,1421,1497,1573,0,0,0,0,0,0};
	//UInt8a
	public final static int[] MIIRTRIGGERFILTER = {953,1029,1105,1181,1257,1333,1409,1485,1561,1637,1713,1789,1865,1941,2017,2093,2169,2245};
	//UInt8a
	public final static int[] STASECONDSTIMESTEN = {738,814,890,966,1042,1118,1194,1270,1346,1422,1498,1574,0,0,0,0,0,0};
	//UInt8a
	public final static int[] MSTASECONDSTIMESTEN = {954,1030,1106,1182,1258,1334,1410,1486,1562,1638,1714,1790,1866,1942,2018,2094,2170,2246};
	//UInt8a
	public final static int[] LTASECONDS = {739,815,891,967,1043,1119,1195,1271,1347,1423,1499,1575,0,0,0,0,0,0};
	//UInt8a
	public final static int[] MLTASECONDS = {955,1031,1107,1183,1259,1335,1411,1487,1563,1639,1715,1791,1867,1943,2019,2095,2171,2247};
	//UInt8a
	public final static int[] STALTARATIOXTEN = {740,816,892,968,1044,1120,1196,1272,1348,1424,1500,1576,0,0,0,0,0,0};
	//UInt8a
	public final static int[] MSTALTARATIOXTEN = {956,1032,1108,1184,1260,1336,1412,1488,1564,1640,1716,1792,1868,1944,2020,2096,2172,2248};
	//UInt16a
	public final static int[] STALTAPERCENT = {742,818,894,970,1046,1122,1198,1274,1350,1426,1502,1578,0,0,0,0,0,0};
	//UInt16a
	public final static int[] MSTALTAPERCENT = {958,1034,1110,1186,1262,1338,1414,1490,1566,1642,1718,1794,1870,1946,2022,2098,2174,2250};
	//Real4a (4.4)
	public final static int[] FULLSCALE = {744,820,896,972,1048,1124,1200,1276,1352,1428,1504,1580,0,0,0,0,0,0};
	//Real4a (4.4)
	public final static int[] MFULLSCALE = {960,1036,1112,1188,1264,1340,1416,1492,1568,1644,1720,1796,1872,1948,2024,2100,2176,2252};
	//Real4a (5.3)
	public final static int[] SENSITIVITY = {748,824,900,976,1052,1128,1204,1280,1356,1432,1508,1584,0,0,0,0,0,0};
	//Real4a (5.3)
	public final static int[] MSENSITIVITY = {964,1040,1116,1192,1268,1344,1420,1496,1572,1648,1724,1800,1876,1952,2028,2104,2180,2256};
	//Real4a (5.3)
	public final static int[] DAMPING = {752,828,904,980,1056,1132,1208,1284,1360,1436,1512,1588,0,0,0,0,0,0};
	//Real4a (5.3)
	public final static int[] MDAMPING = {968,1044,1120,1196,1272,1348,1424,1500,1576,1652,1728,1804,1880,1956,2032,2108,2184,2260};
	//Real4a (5.3)
	public final static int[] NATURALFREQUENCY = {756,832,908,984,1060,1136,1212,1288,1364,1440,1516,1592,0,0,0,0,0,0};
	//Real4a (5.3)
	public final static int[] MNATURALFREQUENCY = {972,1048,1124,1200,1276,1352,1428,1504,1580,1656,1732,1808,1884,1960,2036,2112,2188,2264};
	//Real4a (5.3)
	public final static int[] TRIGGERTHRESHOLD = {760,836,912,988,1064,1140,1216,1292,1368,1444,1520,1596,0,0,0,0,0,0};
	//Real4a (5.3)
	public final static int[] MTRIGGERTHRESHOLD = {976,1052,1128,1204,1280,1356,1432,1508,1584,1660,1736,1812,1888,1964,2040,2116,2192,2268};
	//Real4a (5.3)
	public final static int[] DETRIGGERTHRESHOLD = {764,840,916,992,1068,1144,1220,1296,1372,1448,1524,1600,0,0,0,0,0,0};
	//Real4a (5.3)
	public final static int[] MDETRIGGERTHRESHOLD = {980,1056,1132,1208,1284,1360,1436,1512,1588,1664,1740,1816,1892,1968,2044,2120,2196,2272};
	//Real4a (5.3)
	public final static int[] ALARMTRIGGERTHRESHOLD = {768,844,920,996,1072,1148,1224,1300,1376,1452,1528,1604,0,0,0,0,0,0};
	//Real4a (5.3)
	public final static int[] MALARMTRIGGERTHRESHOLD = {984,1060,1136,1212,1288,1364,1440,1516,1592,1668,1744,1820,1896,1972,2048,2124,2200,2276};
	//UInt8a
	public final static int[] EPICALCOIL = {772,848,924,1000,1076,1152,1228,1304,1380,1456,1532,1608,0,0,0,0,0,0};
	//UInt8a
	public final static int[] MEPICALCOIL = {988,1064,1140,1216,1292,1368,1444,1520,1596,1672,1748,1824,1900,1976,2052,2128,2204,2280};
	//Real4a (5.3)
	public final static int[] EPIRANGE = {776,852,928,1004,1080,1156,1232,1308,1384,1460,1536,1612,0,0,0,0,0,0};
	//Real4a (5.3)
	public final static int[] MEPIRANGE = {992,1068,1144,1220,1296,1372,1448,1524,1600,1676,1752,1828,1904,1980,2056,2132,2208,2284};
	//UInt8a
	public final static int[] EPISENSORGAIN = {777,853,929,1005,1081,1157,1233,1309,1385,1461,1537,1613,0,0,0,0,0,0};
	//UInt8a
	public final static int[] MEPISENSORGAIN = {993,1069,1145,1221,1297,1373,1449,1525,1601,1677,1753,1829,1905,1981,2057,2133,2209,2285};
	//UInt8a
	public final static int[] CHANNETWORKCODE = {778,854,930,1006,1082,1158,1234,1310,1386,1462,1538,1614,0,0,0,0,0,0};
	//UInt8a
	public final static int[] MCHANNETWORKCODE = {994,1070,1146,1222,1298,1374,1450,1526,1602,1678,1754,1830,1906,1982,2058,2134,2210,2286};
	//UInt8a
	public final static int[] CHANLOCATIONCODE = {781,857,933,1009,1085,1161,1237,1313,1389,1465,1541,1617,0,0,0,0,0,0};
	//UInt8a
	public final static int[] MCHANLOCATIONCODE = {997,1073,1149,1225,1301,1377,1453,1529,1605,1681,1757,1833,1909,1985,2061,2137,2213,2289};
	//UInt8
	public final static int FILTERFLAG = 1624;
	//UInt8
	public final static int MFILTERFLAG = 2296;
	//UInt8
	public final static int PRIMARYSTORAGE = 1625;
	//UInt8
	public final static int MPRIMARYSTORAGE = 2297;
	//UInt8
	public final static int SECONDARYSTORAGE = 1626;
	//UInt8
	public final static int MSECONDARYSTORAGE = 2298;
	//UInt32  
	public final static int CHECKINTIME = 1630;
	//UInt32  
	public final static int MCHECKINTIME = 2302;
	//UInt16
	public final static int SPS = 1634;
	//UInt16
	public final static int MSPS = 2306;
	//UInt16 
	public final static int APW = 1636;
	//UInt16 
	public final static int MAPW = 2308;
	//UInt16
	public final static int PREEVENT = 1638;
	//UInt16
	public final static int MPREEVENT = 2310;
	//UInt16
	public final static int POSTEVENT = 1640;
	//UInt16
	public final static int MPOSTEVENT = 2312;
	//UInt16
	public final static int MINRUNTIME = 1642;
	//UInt16
	public final static int MMINRUNTIME = 2314;
	//UInt8
	public final static int VOTESTOTRIGGER = 1644;
	//UInt8
	public final static int MVOTESTOTRIGGER = 2316;
	//UInt8
	public final static int VOTESTODETRIGGER = 1646;
	//UInt8
	public final static int MVOTESTODETRIGGER = 2318;
	//UInt8
	public final static int FILTERTYPE = 1649;
	//UInt8
	public final static int MFILTERTYPE = 2321;
	//UInt8
	public final static int DATAFORMAT = 1650;
	//UInt8
	public final static int MDATAFORMAT = 2322;
	//UInt16 
	public final static int SDSTIMEOUT = 1652;
	//UInt16 
	public final static int MSDSTIMEOUT = 2324;
	//UInt16
	public final static int SDSTXBLOCKSIZE = 1654;
	//UInt16
	public final static int MSDSTXBLOCKSIZE = 2326;
	//UInt16 
	public final static int SDSBUFFERSIZE = 1656;
	//UInt16
	public final static int MSDSBUFFERSIZE = 2328;
	//UInt16 
	public final static int SDSSAMPLERATE = 1658;
	//UInt16
	public final static int MSDSSAMPLERATE = 2330;
	//UInt16
	public final static int SDSTXCHANNELMAP = 1660;
	//UInt16
	public final static int MSDSTXCHANNELMAP = 2332;
	//STRING[100]
	public final static int CALLOUTACKSTRING = 1664;
	//STRING[100]
	public final static int MCALLOUTACKSTRING = 2336;
	//UInt32 
	public final static int[] VOTERTYPE = {1672,1676,1680,1684,1688,1692,1696,1700,1704,1708,1712,1716,1720,1724,1728,0,0,0,0,0,0};
	//UInt32
	public final static int[] MVOTERTYPE = {2344,2348,2352,2356,2360,2364,2368,2372,2376,2380,2384,2388,2392,2396,2400,2404,2408,2412,2416,2420,2424};
	//UInt8
	public final static int[] VOTERCHANNELNUMBER = {1673,1677,1681,1685,1689,1693,1697,1701,1705,1709,1713,1717,1721,1725,1729,0,0,0,0,0,0};
	//UInt8
	public final static int[] MVOTERCHANNELNUMBER = {2345,2349,2353,2357,2361,2365,2369,2373,2377,2381,2385,2389,2393,2397,2401,2405,2409,2413,2417,2421,2425};
	//UInt16 
	public final static int[] VOTERWEIGHT = {1674,1678,1682,1686,1690,1694,1698,1702,1706,1710,1714,1718,1722,1726,1730,0,0,0,0,0,0};
	//UInt16 
	public final static int[] MVOTERWEIGHT = {2346,2350,2354,2358,2362,2366,2370,2374,2378,2382,2386,2390,2394,2398,2402,2406,2410,2414,2418,2422,2426};
	//STRING[64]
	public final static int MODEMINITSTRING = 1732;
	//STRING[64]
	public final static int MMODEMINITSTRING = 2428;
	//STRING[16]
	public final static int MODEMDIALINGPREFIX = 1796;
	//STRING[16]
	public final static int MMODEMDIALINGPREFIX = 2492;
	//STRING[16]
	public final static int MODEMDIALINGSUFFIX = 1812;
	//STRING[16]
	public final static int MMODEMDIALINGSUFFIX = 2508;
	//STRING[16]
	public final static int MODEMHANGUPCMD = 1828;
	//STRING[16]
	public final static int MMODEMHANGUPCMD = 2524;
	//STRING[12]
	public final static int[] MODEMPHONENUMBER = {1876,1900,1924,1948};
	//STRING[12]
	public final static int[] MMODEMPHONENUMBER = {2572,2596,2620,2644};
	//UInt8  
	public final static int MODEMWAITFORCONNECTION = 1972;
	//UInt8  
	public final static int MMODEMWAITFORCONNECTION = 2668;
	//UInt8  
	public final static int MODEMPAUSEBETWEENCALLS = 1973;
	//UInt8  
	public final static int MMODEMPAUSEBETWEENCALLS = 2669;
	//UInt8  
	public final static int MODEMMAXDIALATTEMPTS = 1974;
	//UInt8  
	public final static int MMODEMMAXDIALATTEMPTS = 2670;
	//UInt8  
	public final static int MODEMCELLSHARE = 1975;
	//UInt8  
	public final static int MMODEMCELLSHARE = 2671;
	//UInt8  
	public final static int MODEMCELLONTIME = 1976;
	//UInt8  
	public final static int MMODEMCELLONTIME = 2672;
	//UInt8  
	public final static int MODEMCELLWARMUPTIME = 1977;
	//UInt8  
	public final static int MMODEMCELLWARMUPTIME = 2673;
	//Real4a (3.5)
	public final static int[] MODEMCELLSTARTTIME = {1978,1980,1982,1984,1986};
	//Real4a (3.5)
	public final static int[] MMODEMCELLSTARTTIME = {2674,2676,2678,2680,2682};
	//UInt8  
	public final static int MODEMEXTENDPAUSEBETWEENCALLS = 1988;
	//UInt8  
	public final static int MMODEMEXTENDPAUSEBETWEENCALLS = 2684;
	//UInt8  
	public final static int MODEMCOMPLETECALLOUT = 1989;
	//UInt8  
	public final static int MMODEMCOMPLETECALLOUT = 2685;
	//UInt32 
	public final static int MODEMCALLOUTFLAGS = 1992;
	//UInt32 
	public final static int MMODEMCALLOUTFLAGS = 2688;
	//String[7]
	public final static int MODEMCALLOUTMSG = 1994;
	//String[7]
	public final static int MMODEMCALLOUTMSG = 2690;
}
