package kmi.seismic;

/**
* This class provides a trigger that uses the ratio between a short-term 
* average and a long-term average to set the trigger condition.
*/
public class STALTATriggerImpl implements Trigger
{
  private int _fullScale, _sampleRate;
  private double _triggerRatio, _detriggerPercentage, _staLength,
      _ltaLength, _postEventLength, _detriggerRatio;
  private double _sta=0.0d, _lta=0.0d;
  private double invC, oneMinusC, invN, oneMinusN, invNM, oneMinusNM;
  private double _staDuration=0.0d, _ltaDuration=0.0d, _detriggerDelayCounter, 
            _detriggerDelay=5.0d;
  private int _spikeTrigger=4194304;
  private double staCount, ltaCount, ltaMin;
  private int _state;
  private boolean _buildingLTA=false;
  private static final int TF0=0, TFSL1=1, TFSL2=2, TFSL3=3, TFSL4=4, 
      TFSL5=5, TFSL6=6, TFSL7=7;
  private int _sample;
  private boolean _isTriggered=false;
  private boolean _globalTrigger=false;

  /**
   * Constructs a STALTATriggerImpl object with the given trigger limits.
   *
   * @param fullScale The maximum value any sample can achieve.
   *
   * @param sampleRate The number of samples per second.
   *
   * @param triggerRatio The ratio of sta and lta used to begin an event.
   *
   * @param detriggerPercentage The percentage reduction of trigger ratio to 
   * use for detrigger. Calculated as: detriggerRatio=1+detriggerPercentage * 
   * (triggerRatio-1)/100; the detrigger ratio is clipped to a minimum of 1.1.
   *
   * @param staLength The length of time in seconds of the sta sequence.
   *
   * @param ltaLength The length of time in seconds of the lta sequence.
   *
   * @param postEventLength The length of time, in seconds, after an event 
   * used to delay the detrigger.
   */
  public STALTATriggerImpl(int fullScale, int sampleRate, 
    double triggerRatio, double detriggerPercentage, double staLength,
    double ltaLength, double postEventLength) {
    // Only stores the limits. The durations, ratios and filter constants are derived in reset, so
    // reset must run before isExceeded.
    setTriggerLimits(fullScale, sampleRate, triggerRatio, detriggerPercentage, 
      staLength, ltaLength, postEventLength);
  }

  /** 
  * Initializes the state variables used by isExceeded from the current 
  * trigger limits.
  */
  public synchronized void reset() {

    // initialize _state, set TF0
    _state=TF0;
    _buildingLTA=false;

    // initialize all of the convenience variables
    _staDuration = _staLength*_sampleRate;
    // Like the sta duration, this is in samples and is matched exactly by ltaCount in TFSL4 and
    // TFSL7.
    _ltaDuration = _ltaLength*_sampleRate;
    // Half the post-event length, in samples: 10 s at 100 sps gives 500. The TFSL7 countdown
    // leaves only on exactly 0.
    _detriggerDelay = _postEventLength/2*_sampleRate;
    _detriggerDelayCounter = _detriggerDelay;

    // initialize the detriggering ratio
    _detriggerRatio = 1+_detriggerPercentage*.01*(_triggerRatio-1.);

    // the detrigger ratio must be at least 1.1
    if(_detriggerRatio<1.1) {
      // For example, trigger ratio 4 with 50 percent gives 1+0.5*3=2.5, while 0 percent gives 1.0,
      // raised here to 1.1.
      _detriggerRatio=1.1;
    }

    // set up filter constants
    invC = 1/(6*60.*_sampleRate);
    // Six-minute time constant for lta while triggered. At 100 sps, invC is 1/36000.
    oneMinusC = 1 - invC;

    // init trigger parameters
    invNM=0.5;
    invN = 0.5;
    oneMinusN = 1 - invN;
    oneMinusNM = 1 - invNM;

    // set the spike trigger
    _spikeTrigger=_fullScale/2;

    // clear the averages
    _lta=0.;
    _sta=0.;

    // set the minimum lta;
    ltaMin=8.;

    _isTriggered=false;
    _globalTrigger=false;
  }

  /**
  * Checks for a trigger condition with the given sample.
  *
  * @param sample The next sample value.
  *
  * @return True if the trigger is on, false otherwise.
  */
  public synchronized boolean isExceeded(int sample) {
    // work with the magnitude of the sample
    _sample = Math.abs(sample);

    // begin processing a sample
    switch(_state) {
      case TF0:
        // wait for the first non-zero sample
        if(_sample!=0) {
          // This sample only starts the sequence and is not averaged in; TFSL1 seeds sta with the
          // next one.
          _state=TFSL1; // short term samples
        }
        _isTriggered=false;
        break;
      case TFSL1:
        // init _sta with the first sample
        _sta = _sample;
        // Starting at 2 weights the next sample by 1/2, so sta stays the plain mean of samples
        // seen so far. Once staCount reaches _staDuration, invN stays at 1/_staDuration and sta
        // becomes an exponential average over that many samples.
        staCount=2.; // counter, starts at 2
        _state=TFSL2;
        _isTriggered=false;
        break;
      case TFSL2:
        // fills up _sta with samples until reaches _staDuration
        invN = 1/(staCount);
        oneMinusN = 1 - invN;
        _isTriggered=false;
        _sta = _sample*invN+_sta*oneMinusN;
        // The count is compared with exact equality, so _staDuration is expected to be a whole
        // number of at least 2. For example, 0.5 s at 100 sps gives 50.
        if(staCount==_staDuration) {
          _state=TFSL3;
        } else {
          staCount++;
        }
        break;
      case TFSL3:
        _sta = _sample*invN+_sta*oneMinusN;
        // because we have not filled _lta, sta cannot be used for trigratio
        _isTriggered=false;
        // init the _lta as equal to _sta;
        _lta=_sta;
        // lta starts from the current sta and is then built as a running mean of sta values, not
        // raw samples.
        ltaCount=2.; // counter, starts at 2
        _state=TFSL4;
        _buildingLTA=true;
        break;
      case TFSL4:
        // increment sta
        _sta = _sample*invN+_sta*oneMinusN;
        // fill up lta as we begin to fill up sta
        invNM = 1/(ltaCount);
        oneMinusNM = 1 - invNM;
        _lta = _sta*invNM+_lta*oneMinusNM;

        // check for maxing out _lta
        if(_lta>_fullScale) {
          _lta=_fullScale;
        }

        // check for complete _lta build
        if(ltaCount==_ltaDuration) {
          _buildingLTA=false;
          _state=TFSL5;
        } else {
          ltaCount++;
        }

        // clamp lta to the minimum
        if(_lta < ltaMin) {
          // The floor stops quiet input from triggering. With a ratio of 4, an lta of 0.5 would
          // fire at sta 2, but the floor requires sta 32.
          _lta=ltaMin;
        }

        // test for trigger (spike or sta/lta ratio)
        if((_sample>=_spikeTrigger)||((_sta)>=(_triggerRatio*_lta))) {
          _state=TFSL6;
          _isTriggered=true;
        } else {
          _isTriggered=false;
        }
        break;

      case TFSL5:
        // increment sta and lta
        _sta = _sample*invN+_sta*oneMinusN;
        _lta = _sta*invNM+_lta*oneMinusNM;

        // check for maxing out _lta
        if(_lta>_fullScale) {
          _lta=_fullScale;
        }

        // clamp lta to the minimum
        if(_lta < ltaMin) {
          _lta=ltaMin;
        }

        // test for trigger (spike or sta/lta ratio)
        if((_sample>=_spikeTrigger)||((_sta)>=(_triggerRatio*_lta))) {
          _state=TFSL6;
          _isTriggered=true;
        } else {
          _isTriggered=false;
        }
        break;

      case TFSL6:
        // increment sta; lta follows slowly while triggered
        _sta = _sample*invN+_sta*oneMinusN;
        // While triggered, lta follows with the slow invC weight, so the event itself barely
        // raises it.
        _lta = _sta*invC+_lta*oneMinusC;

        // lta max'd out
        if(_lta>_fullScale) {
          _lta=_fullScale;
        }

        // detrigger
        if(_sta < (_lta*_detriggerRatio)) {
          _state=TFSL7;
          _isTriggered=false;
          _detriggerDelayCounter=_detriggerDelay;
        } else {
          _isTriggered=true;
        }
        break;

      case TFSL7:
        // detriggered, waiting out the detrigger delay unless retriggered
        _sta = _sample*invN+_sta*oneMinusN;

        if(_buildingLTA) {
          // update the lta filter constants while the lta is still being built
          invNM = 1/(ltaCount);
          oneMinusNM = 1 - invNM;
          if(ltaCount==_ltaDuration) {
            _buildingLTA=false;
          } else {
            ltaCount++;
          }
        }

        _lta = _sta*invNM+_lta*oneMinusNM;

        // lta max'd out
        if(_lta>_fullScale) {
          _lta=_fullScale;
        }

        // retrigger on a spike or when the sta reaches the detrigger ratio
        if((_sample>=_spikeTrigger)||((_sta)>=(_lta*_detriggerRatio))) {
          // Retriggering uses the lower detrigger ratio, not the trigger ratio.
          _state=TFSL6;
          _isTriggered=true;
        } else {
          // still detriggering; count down the delay
          _detriggerDelayCounter--;
          if(_detriggerDelayCounter==0.) {
            _isTriggered=false;
            if(_buildingLTA) {
              // Returns to building or running the lta, depending on how far the build got.
              _state=TFSL4;
            } else {
              _state=TFSL5;
            }
          }
        }
        break;

      default:
        // shouldn't get here
        break;
    }

    return _isTriggered;
  }

  /**
  * This method can be used to set the state of the global trigger.
  *
  * @param trig Set the state of the global trigger (true==trigger, false==no 
  * trigger).
  */
  public synchronized void notifyOfGlobalTrigger(boolean trig) {
    _globalTrigger=trig;
  }

  /**
  * This method can be used to update the trigger limits. The derived values 
  * are recalculated on the next reset.
  *
  * @param fullScale The maximum value any sample can achieve.
  *
  * @param sampleRate The number of samples per second.
  *
  * @param triggerRatio The ratio of sta and lta used to begin an event.
  *
  * @param detriggerPercentage The percentage reduction of the trigger ratio to 
  * use for detrigger.
  *
  * @param staLength The length of time in seconds of the sta sequence.
  *
  * @param ltaLength The length of time in seconds of the lta sequence.
  *
  * @param postEventLength The length of time, in seconds, after an event 
  * used to delay the detrigger.
  */
  public synchronized void updateTriggerLimits(int fullScale, int sampleRate, 
    double triggerRatio,  double detriggerPercentage, double staLength,
    double ltaLength, double postEventLength) {
    // New limits take effect only at the next reset.
    setTriggerLimits(fullScale, sampleRate, triggerRatio, detriggerPercentage, 
      staLength, ltaLength, postEventLength);
  }

  /**
  * Sets up the trigger & detrigger limits.
  */
  private void setTriggerLimits(int fullScale, int sampleRate, 
    double triggerRatio,  double detriggerPercentage, double staLength,
    double ltaLength, double postEventLength) {
    _fullScale=fullScale;
    _sampleRate=sampleRate;
    _triggerRatio=triggerRatio;
    _detriggerPercentage=detriggerPercentage;
    _staLength=staLength;
    _ltaLength=ltaLength;
    _postEventLength=postEventLength;
  }

  /**
  * Returns a string representation of the given object.
  */
  public String toString() {
    String tmp=_sample+" ";
    if(_isTriggered) {
      tmp+="1";
    } else {
      tmp+="0";
    }
    // Before lta is set it is 0, so the ratio prints as NaN or Infinity.
    tmp+=" "+_state+" "+_sta+" "+_lta+" "+(_sta/_lta)+"  "+_buildingLTA;
    return tmp;
  }
}
