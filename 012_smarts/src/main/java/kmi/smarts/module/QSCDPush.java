/*
 * Gathers incoming sample blocks for up to twelve configured groups of one to three channels and
 * keeps a sliding window of recent blocks per channel. Whenever a block arrives with a new nominal
 * start time, it builds one QSCDPacket per active group, with per-component min, max and mean in
 * gal, peak excursions, horizontal and total PGA and an optional two-channel correlation, and
 * sends it by UDP to every configured host. onInit must run first, because it builds the group,
 * correlation and channel tables that onArrival reads. onArrival starts a TxWorker thread on the
 * first enabled arrival and queues dataAndId items in _dataVector. The worker drains that queue in
 * order into arrivalHandler, which shares _channelList, _channelDetails, _qscdGroups and
 * _lastNominalTime with the module.
 */
package kmi.smarts.module;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.QSCDPacket;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DataSet;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class QSCDPush extends SMARTSModule {

    protected static final int RECENT_FT_OR_SRT=10000; // msec
    
    /**
     * Sets how many ChannelGroupN and GroupCorrN keys are read (N from 1 to 12). It also bounds
     * the group index that is packed into packet channel codes.
     */
    static final int QSCD_GROUPS=12;
    int   _qscdGroupCount=0;
    /**
     * For each group, up to three channel ids, or null if the group is undefined or disabled. Slot
     * 0 feeds the UD fields, slot 1 the NS fields and slot 2 the EW fields of the packet.
     */
    String _qscdGroups[][];
    String _qscdCorrelations[][];                       // For each correlation, Ch1, Ch2
    /**
     * Queue handed from onArrival to the worker thread. It stays null until the first enabled
     * arrival, and onArrival drops data while it is null.
     */
    protected Vector _dataVector=null;
    protected TxWorker _txWorker=null;
    protected Hashtable _channelList=null;              // key=channel; value=Vector of last qscdWindow SMARTSData
    protected Hashtable _channelDetails=null;           // key=channel; value=ChDetails
    /**
     * Nominal start time of the last block that triggered processing. It is shared by all
     * channels, so only the first block carrying a new time triggers packet building.
     */
    long _lastNominalTime=0;
    /**
     * Set when the worker is created; packets whose time falls within _dataGoodHoldoff of it get
     * quality 2.
     */
    long _systemStartupTime=0;
    /**
     * onInit replaces this with DataGoodHoldoff, which defaults to 30 seconds, so 30000 ms.
     */
    long _dataGoodHoldoff=60*1000; // Convert seconds to ms.
    String _hosts[]=null;
    /**
     * Used both as the local bind port and as the destination port for every host.
     */
    int    _qscdPort=9908;
    /**
     * Number of blocks kept per channel. The window buffer holds _sps*_qscdWindow samples, e.g.
     * 20*10=200.
     */
    int    _qscdWindow=10;
    /**
     * Expected sample rate. A group whose channels report any other rate is disabled on first
     * processing.
     */
    int    _sps=20;
    boolean _crcMode=false;
    DatagramSocket _qscdSocket=null;

    protected void onCreate() throws SMARTSException {
        // Signals readiness for shutdown straight away at creation.
        setReadyForShutdown();
    }

    protected void onInit() {
        super.onInit();
        rereadDynamicParameters();

        _channelList=new Hashtable();
        _channelDetails=new Hashtable();
        _qscdGroups=new String[QSCD_GROUPS][3];
        _qscdCorrelations=new String[QSCD_GROUPS][2];
        // Tokens are split on commas or spaces. Only one to three tokens are accepted, e.g.
        // "HHZ,HHN,HHE" fills all three slots; four or more tokens leave the group null.
        for (int i=0; i<QSCD_GROUPS; i++) {
            String ch=getConfig().getValue("ChannelGroup" + (i+1), "");
            StringTokenizer st=new StringTokenizer(ch, ", ");
            _qscdGroups[i]=null;
            if (st.countTokens()>0 && st.countTokens()<4) {
                _qscdGroups[i]=new String[3];
                int jj=0;
                while (st.hasMoreTokens()) {
                    String tk=st.nextToken();
                    if (tk==null || tk.equals("")) break;
                    // A channel may belong to only one group, because _channelList is keyed by
                    // channel. A repeat disables the group that holds the repeat.
                    if (_channelList.containsKey(tk)) {
                        UserMsg.error(getName() + ": Channel is duplicated at group " + (i+1) + ": " + tk);
                        _qscdGroups[i]=null;
                        break;
                    }
                    _qscdGroups[i][jj]=tk;
                    _channelList.put(tk, new Vector());
                    jj=jj+1;
                }
            }
        }
        // Needs exactly two tokens split on commas only, so "A, B" yields " B" with a leading
        // space, which fails the lookup. Both channels must already appear in some group.
        for (int i=0; i<QSCD_GROUPS; i++) {
            String co=getConfig().getValue("GroupCorr" + (i+1), "");
            StringTokenizer st=new StringTokenizer(co, ",");
            _qscdCorrelations[i]=null;
            if (st.countTokens()==2) {
                _qscdCorrelations[i]=new String[2];
                for (int jj=0; jj<2; jj++) {
                    String tk=st.nextToken();
                    if (tk==null || tk.equals("")) {
                        UserMsg.error(getName() + ": Invalid QSCD correlation " + (i+1) + ": " + co);
                        _qscdCorrelations[i]=null;
                        break;
                    }
                    if (!_channelList.containsKey(tk)) {
                        UserMsg.error(getName() + ": Correlation channel not found for group " + (i+1) + ": " + tk);
                        _qscdCorrelations[i]=null;
                        break;
                    }
                    _qscdCorrelations[i][jj]=tk;
                }
            }
        }
        
// Print out groups:
        _qscdGroupCount=0;
        // Counts the groups that survived parsing and logs their members, joined by commas.
        for (int i=0; i<QSCD_GROUPS; i++) {
            if (_qscdGroups[i]!=null) {
                String tmp=_qscdGroups[i][0];
                for (int jj=1; jj<3; jj++) {
                    if (_qscdGroups[i][jj]!=null) tmp=tmp + "," + _qscdGroups[i][jj];
                }
                UserMsg.log(getName() + ": QSCD group " + (i+1) + ": " + tmp);
                _qscdGroupCount++;
                if (_qscdCorrelations[i]!=null) {
                    UserMsg.log(getName() + ": QSCD group correlation " + (i+1) + ": " + _qscdCorrelations[i][0] + "," + _qscdCorrelations[i][1]);
                }
            }
        }
        // With no groups, _channelList becomes null, so onArrival queues nothing.
        if (_qscdGroupCount==0) {
            UserMsg.log(getName() + ": No QSCD groups defined");
            _qscdGroups=null;
            _channelList=null;
        }

        _dataGoodHoldoff=getConfig().getInt("DataGoodHoldoff", 30);                 // In seconds.
        _dataGoodHoldoff=_dataGoodHoldoff*1000;                                     // Convert to ms.

        String host=getConfig().getValue("Host");

        // The Host value is a comma-separated list; each entry receives its own copy of every
        // packet.
        StringTokenizer st=new StringTokenizer(host, ",");
        if (st.countTokens()>0) {
            int i=0;
            _hosts=new String[st.countTokens()];
            while (st.hasMoreTokens()) {
                _hosts[i++]=new String(st.nextToken());
            } 
        }

        _qscdPort=getConfig().getInt("UDPPort", 9908);
        _qscdWindow=getConfig().getInt("Window", 10);
        // Misc.atoi reads the rate from the SPS value, whose default text is "20sps".
        _sps=Misc.atoi(getConfig().getValue("SPS", "20sps"));
        _crcMode=getConfig().getBoolean("CRCMode", false);
        // Sets the CRC mode statically on QSCDPacket, so it applies to every packet built
        // afterwards.
        QSCDPacket.crcMode(_crcMode);
    }

    protected void rereadDynamicParameters() {
    }

    protected void onArrival(String src, SMARTSData sd) {
        // End-of-file markers, trigger info, quitting and disabled states all bypass the queue.
        if (SDManipulator.isEOFMarker(sd)) return;
        if (SDManipulator.isSysTriggerInfo(sd)) return;
        if (isQuit()) return;
        if (!isEnabled()) return;

        // Synchronizing on the module ensures at most one worker and one queue are created, even
        // if arrivals overlap.
        synchronized(this) {

            // On the first enabled arrival, the startup time and last nominal time are reset
            // before the thread starts.
            if (_txWorker==null) {
                _txWorker=new TxWorker(this, this.getName());
                _dataVector=new Vector();
                _lastNominalTime=0;
                _systemStartupTime=System.currentTimeMillis();
                _txWorker.start();
            }
    
            // Empty blocks are dropped after the worker check, so even an empty first block starts
            // the worker.
            if (sd.getNSamples()<=0) return;
            if (_dataVector==null) return;

            // The channel id comes from the runtime parameter "<uniqId>.Id". Channels that are not
            // in any group are ignored.
            String chan=RuntimeParams.getParams().getValue(sd.getUniqId() + ".Id");
            if (_channelList!=null && _channelList.containsKey(chan)) {
                dataAndId dai=new dataAndId(sd, (Vector)_channelList.get(chan), chan);
                _dataVector.add(dai);                                 // Transfer data to arrivalHandler ASAP.
            }
        }
    }

// SMARTSModule methods:

    public String getCategory() { return "Telemetry"; }
    public final boolean requiresRegistration() { return true; }

// Local methods and classes:

    private class ChDetails {
        /**
         * Rate and scale values are read once per channel from its first buffered block and cached
         * in _channelDetails.
         */
        int _sps;
        double _fsadc;
        double _fs;
        double _sens;
        double _gscale;
        double _galscale;
        String _locCode;
        String _staCode;
        /**
         * Group index and slot index of the channel, used to build correlation channel codes.
         */
        int _gix;
        int _cix;
        
        public ChDetails(int isps, double ifsadc, double ifs, double isens, String ilocCode, String istaCode, int igix, int icix) {
            _sps=isps;
            _fsadc=ifsadc;
            _fs=ifs;
            _sens=isens;
            _locCode=ilocCode;
            _staCode=istaCode;
            _gix=igix;
            _cix=icix;
            // Counts to g: with the defaults fs=2.5, fsadc=8388608 and sens=1.25 this gives about
            // 2.384e-7 g per count, and times 981 about 2.339e-4 gal per count.
            _gscale=_fs/_fsadc/_sens;
            _galscale=_gscale*981.0; // from g to gal
        }
    }

    /**
     * Pairs a block with its channel id and with that channel's shared window Vector, so the
     * worker can update the window without another lookup.
     */
    private class dataAndId {
        SMARTSData _sd;
        String _id;
        Vector _data;
        
        public dataAndId(SMARTSData isd, Vector idata, String iid) {
            _sd=isd;
            _data=idata;
            _id=iid;
        }
    }

    /**
     * Static so it reaches module state only through owner. It runs the socket and all packet
     * processing on its own thread.
     */
    protected static class TxWorker extends Thread {
        private final QSCDPush owner;

        public TxWorker(QSCDPush iowner, String iname) {
            super(iname);
            owner=iowner;
        }

        public void run() {
            if (owner.isQuit()) return;
            if (!owner.isEnabled()) return;
        
            try {
        
                // Retries the bind every 200 ms until it succeeds or the module quits, discarding
                // queued data meanwhile so the queue does not grow without bound.
                while (owner._qscdSocket==null) {
                    if (owner.isQuit()) return;
                    try {
                        owner._qscdSocket=new DatagramSocket(owner._qscdPort);
                    } catch (IOException e) {
                        System.out.println("e1:" + e.toString());
                        owner._dataVector.clear();
                        Misc.sleep(200);
                    }
                }

                while (true) {
                    if (owner.isQuit()) return;
                    // Handles the head item before removing it, so processing order matches
                    // arrival order. The queue is polled every 200 ms.
                    while (owner._dataVector.size()>0) {
                        arrivalHandler((dataAndId)owner._dataVector.elementAt(0));
                        owner._dataVector.removeElementAt(0);
                    }
                    Misc.sleep(200);
                }
                    
            } catch (Exception e) {
                if (!owner.isQuit()) UserMsg.error(getName() + ": " + e.getMessage());
                return;
            } finally {
                // The socket is closed however the loop ends, including on quit or an exception.
                if (owner._qscdSocket!=null) owner._qscdSocket.close();
            }
        }
    
        /**
         * Packets are built from the windows as they stood before this block. The block itself is
         * added only at the end, which also trims the window to _qscdWindow blocks.
         */
        public void arrivalHandler(dataAndId dai) {
        
            String chan=dai._id;
            SMARTSData sd=dai._sd;
            Vector data=dai._data;
        
            if (owner._lastNominalTime!=sd.getNominalStartTime()) { // New start time: process old data
                // Only the arriving channel's window length is checked; other channels' windows
                // are checked per group below.
                if (data.size()>=owner._qscdWindow) {
                    DataSet dataSets[]=new DataSet[3];
                    DataSet dataSets2[]=new DataSet[3];
                    for (int i=0; i<QSCD_GROUPS; i++) {
                        if (owner._qscdGroups[i]!=null) {
                            int sps=-1;
                            int totalSamples=0;
                            int buf[]=null;
                            for (int k=0; k<3; k++) {
                                int ix=0;
                                if (owner._qscdGroups[i][k]!=null) {
                                    Vector cdata=(Vector)owner._channelList.get(owner._qscdGroups[i][k]);
                                    // A channel with no buffered data disables its whole group
                                    // permanently.
                                    if (cdata==null || cdata.size()<=0) {
                                        UserMsg.error(getName() + ": No data for channel " + owner._qscdGroups[i][k] + " in group " + (i+1));
                                        owner._qscdGroups[i]=null;
                                        break;
                                    }
                                    ChDetails cd=(ChDetails)owner._channelDetails.get(owner._qscdGroups[i][k]);
                                    if (cd==null) {
                                        SMARTSData tmp=(SMARTSData)cdata.get(0);
                                        Parameters params=RuntimeParams.getParams();
                                        double fsadc, fs, sens;
                                        String locCode, staCode;
                                        // Parameter keys are built from templates using the
                                        // block's digitizer id and channel number, with defaults
                                        // used when a key is absent.
                                        fsadc=params.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", tmp.getDigitizerId()), "ch", "" + tmp.getChNumber()), 8388608.0);
                                        fs=params.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", tmp.getDigitizerId()), "ch", "" + tmp.getChNumber()), 2.5);
                                        sens=params.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", tmp.getDigitizerId()), "ch", "" + tmp.getChNumber()), 1.25);
                                        locCode=params.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.LocationCode", "sta", tmp.getDigitizerId()), "ch", "" + tmp.getChNumber()), "00");
                                        // If no station code is configured, the hardware SMARTSId
                                        // is used, and "Unk" if that is missing too.
                                        staCode=params.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.StationCode", "sta", tmp.getDigitizerId()), "ch", "" + tmp.getChNumber()), getHardwareConfig().getValue("SMARTSId", "Unk"));
                                        cd=owner.new ChDetails(tmp.getSPS(), fsadc, fs, sens, locCode, staCode, i, k);
                                        owner._channelDetails.put(owner._qscdGroups[i][k], cd);
                                    }
                                    int sps1=cd._sps;
                                    // sps starts at -1, so the first channel sets the group rate
                                    // and allocates the buffer. Any later channel with a different
                                    // rate disables the group.
                                    if (sps!=sps1) {
                                        if (sps>=0) {
                                            UserMsg.error(getName() + ": Inconsistent SPS for group " + (i+1));
                                            owner._qscdGroups[i]=null;
                                            break;
                                        } else {
                                            sps=sps1;
                                        }
                                        totalSamples=sps*owner._qscdWindow;
                                        buf=new int[totalSamples];
                                        if (sps!=owner._sps) {
                                            UserMsg.error(getName() + ": Wrong SPS for group " + (i+1) + ", should be " + owner._sps);
                                            owner._qscdGroups[i]=null;
                                            break;
                                        }
                                    }
                                    // Concatenates the window's blocks oldest first, stopping at
                                    // totalSamples. ix ends as the number of samples actually
                                    // copied.
                                    for (int jj=0; jj<cdata.size(); jj++) {
                                        SMARTSData x=(SMARTSData)cdata.get(jj);
                                        for (int j=0; j<x.getNSamples(); j++) {
                                            if (ix<totalSamples) buf[ix++]=x.getSamples()[j];
                                        }
                                    }
                                    // dataSets covers the whole window and gives the mean;
                                    // dataSets2 covers only the newest block and gives the peaks.
                                    dataSets[k]=new DataSet(buf, ix);
                                    SMARTSData x1=(SMARTSData)cdata.get(cdata.size()-1);
                                    dataSets2[k]=new DataSet(x1.getSamples(), x1.getNSamples());
                                }
                            }
                            if (owner._qscdGroups[i]==null) continue;
                            // Packet time is taken from the oldest buffered block of the group's
                            // first channel.
                            SMARTSData tmp=(SMARTSData)((Vector)owner._channelList.get(owner._qscdGroups[i][0])).get(0);
                            long nt=tmp.getNominalStartTime();
                            int q=0;
                            Parameters params=RuntimeParams.getParams();
                            // Later checks overwrite earlier ones, so 4 beats 2 and 2 beats 1. For
                            // example, bad clock quality during the startup holdoff yields 2. A
                            // missing clock quality defaults to 0, giving 1.
                            if ((int)params.getDouble(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", tmp.getDigitizerId()), 0.0)<90) q=1; // Missing or bad GPS
                            if (nt<(owner._systemStartupTime+owner._dataGoodHoldoff)) q=2;
                            if (nt<(params.getLong("SNSCALTime",0)+owner._dataGoodHoldoff)) q=4;
                            {
                                QSCDPacket qp=new QSCDPacket();
                                // Converts milliseconds to whole seconds.
                                qp.setTime((int)(nt/1000));
                                qp.setQualityFlags(q);
                                ChDetails cd=(ChDetails)owner._channelDetails.get(owner._qscdGroups[i][0]);
                                qp.setLocationCode(cd._locCode);
                                qp.setStationCode(cd._staCode);
                                // NS and EW are rescaled below with their own channel's factor
                                // when those slots are present.
                                double ud=cd._galscale;
                                double ns=cd._galscale;
                                double ew=cd._galscale;
                                qp.setUDWinMin(dataSets2[0].minPeak()*ud);
                                qp.setUDWinMax(dataSets2[0].maxPeak()*ud);
                                qp.setUDWinMean(dataSets[0].mean()*ud);
                                if (owner._qscdGroups[i][1]!=null) {
                                    cd=(ChDetails)owner._channelDetails.get(owner._qscdGroups[i][1]);
                                    ns=cd._galscale;
                                    qp.setNSWinMin(dataSets2[1].minPeak() * ns);
                                    qp.setNSWinMax(dataSets2[1].maxPeak() * ns);
                                    qp.setNSWinMean(dataSets[1].mean() * ns);
                                }
                                if (owner._qscdGroups[i][2]!=null) {
                                    cd=(ChDetails)owner._channelDetails.get(owner._qscdGroups[i][2]);
                                    ew=cd._galscale;
                                    qp.setEWWinMin(dataSets2[2].minPeak() * ew);
                                    qp.setEWWinMax(dataSets2[2].maxPeak() * ew);
                                    qp.setEWWinMean(dataSets[2].mean() * ew);
                                }
                                qp.setDataTypeFlags(1);
                                // Distance of the newest block's peaks from the window mean, e.g.
                                // min -5, max 9, mean 2 gives 7 and 7, so MEC is 7.
                                double an1=Math.abs(dataSets2[0].minPeak() - dataSets[0].mean())*ud;
                                double ap1=Math.abs(dataSets2[0].maxPeak() - dataSets[0].mean())*ud;
                                qp.setUDTrueMin(an1);
                                qp.setUDTrueMax(ap1);
                                double mec_ud=Math.max(an1, ap1);
                                qp.setUDMEC(mec_ud);
                                double mec_ns=0;
                                double mec_ew=0;
                                if (owner._qscdGroups[i][1]!=null) {
                                    double an2=Math.abs(dataSets2[1].minPeak() - dataSets[1].mean())*ns;
                                    double ap2=Math.abs(dataSets2[1].maxPeak() - dataSets[1].mean())*ns;
                                    qp.setNSTrueMin(an2);
                                    qp.setNSTrueMax(ap2);
                                    mec_ns=Math.max(an2, ap2);
                                    qp.setNSMEC(mec_ns);
                                }
                                if (owner._qscdGroups[i][2]!=null) {
                                    double an3=Math.abs(dataSets2[2].minPeak() - dataSets[2].mean())*ew;
                                    double ap3=Math.abs(dataSets2[2].maxPeak() - dataSets[2].mean())*ew;
                                    qp.setEWTrueMin(an3);
                                    qp.setEWTrueMax(ap3);
                                    mec_ew=Math.max(an3, ap3);
                                    qp.setEWMEC(mec_ew);
                                }
                                qp.setDataTypeFlags(2);
                                qp.setDataTypeFlags(4);
                                // Absent components keep MEC 0. With NS 3 and EW 4 the horizontal
                                // value is 5; a UD of 12 then gives a total of 13.
                                qp.setHorizontalPGA(Math.sqrt(mec_ns*mec_ns+mec_ew*mec_ew));
                                qp.setDataTypeFlags(8);
                                qp.setTotalPGA(Math.sqrt(mec_ns*mec_ns+mec_ew*mec_ew+mec_ud*mec_ud));
                                qp.setDataTypeFlags(16);
                                // Needs both channels' windows and cached details. The pair is
                                // dropped for good if either referenced group has been disabled or
                                // either window is empty.
                                if (owner._qscdCorrelations[i]!=null) {
                                    Vector cdata1=(Vector)owner._channelList.get(owner._qscdCorrelations[i][0]);
                                    Vector cdata2=(Vector)owner._channelList.get(owner._qscdCorrelations[i][1]);
                                    ChDetails cd1=(ChDetails)owner._channelDetails.get(owner._qscdCorrelations[i][0]);
                                    ChDetails cd2=(ChDetails)owner._channelDetails.get(owner._qscdCorrelations[i][1]);
                                    if (cdata1!=null && cdata2!=null && cd1!=null && cd2!=null) {
                                        int gix1=cd1._gix;
                                        int gix2=cd2._gix;
                                        if (owner._qscdGroups[gix1]!=null && owner._qscdGroups[gix2]!=null) {
                                           // Packs group and slot, e.g. group index 1, slot 2
                                           // gives (1+1)*16+2+1=35.
                                           qp.setChannelCode1((gix1+1)*16+cd1._cix+1);
                                           qp.setChannelCode2((gix2+1)*16+cd2._cix+1);
                                           int ncdata1=cdata1.size();
                                           int ncdata2=cdata2.size();
                                           SMARTSData last1=(SMARTSData)cdata1.get(ncdata1-1);
                                           SMARTSData last2=(SMARTSData)cdata2.get(ncdata2-1);
                                           // Uses the overlapping length of the two newest blocks.
                                           // The dot product is normalized without removing the
                                           // means, then clamped to [-1,1].
                                           int nsmin=Math.min(last1.getNSamples(), last2.getNSamples());
                                           long c12=0;
                                           long c11=0;
                                           long c22=0;
                                           int[] s1=last1.getSamples();
                                           int[] s2=last2.getSamples();
                                           for (int jj=0; jj<nsmin; jj++) {
                                              long x1=s1[jj];
                                              long x2=s2[jj];
                                              c12+=x1*x2;
                                              c11+=x1*x1;
                                              c22+=x2*x2;
                                           }
                                           double xc=c12/Math.sqrt((double)c11*c22);
                                           xc=Math.max(Math.min(xc, 1.0), -1.0);
                                           qp.setCorrelation(xc);
                                           qp.setDataTypeFlags(64);
                                        } else {
                                            owner._qscdCorrelations[i]=null;
                                        }
                                    } else {
                                        // If only the details are missing while data exists, the
                                        // correlation is kept and retried on the next trigger.
                                        if (cdata1==null || cdata2==null || cdata1.size()<=0 || cdata2.size()<=0) {
                                            owner._qscdCorrelations[i]=null;
                                        }
                                    }
                                }
                            
                                // The CRC is set after all fields are filled, so it covers the
                                // final packet contents.
                                qp.setCRC();
                                if (owner.isDebugMask(1)) UserMsg.debug(getName() + ": " + qp.toString());
                                if (owner._hosts!=null) {
                                    for (int j=0; j<owner._hosts.length; j++) {
                                        try {
                                            // A new datagram is sent per host. A failure for one
                                            // host is printed and the remaining hosts are still
                                            // tried.
                                            DatagramPacket p = new DatagramPacket(qp.getPkt(), QSCDPacket.getPktSize());
                                            p.setAddress (InetAddress.getByName(owner._hosts[j]));
                                            p.setPort(owner._qscdPort);
                                            owner._qscdSocket.send(p);
                                        } catch (IOException e) { System.out.println("e2:" + e.toString()); }
                                    }
                                }
                            }
                        }
                    }
                }
                // The new time is recorded only after all groups are processed, so later blocks
                // with the same time just join their windows.
                owner._lastNominalTime=sd.getNominalStartTime();
            }
            data.add(sd);
            // Keeps at most _qscdWindow blocks per channel by dropping the oldest.
            if (data.size()>owner._qscdWindow) data.removeElementAt(0);
        }

    }

}
