package kmi.smarts.guilib;

/**
 * Circular buffer for integer values.
 */
public class IntRingBuf {
  /**
   * Fixed capacity. Once full, each add overwrites the oldest value.
   */
  private int[] _buf=null;
  private int _size=0;
  /**
   * _tail is the next slot to write. When the buffer is full, it is also the oldest value.
   */
  private int _tail=0;
  private int _addCount=0;
  private int _nEntries=0;
  private int _snapshotSampleNum=0;

/**
 * Constructs a circular buffer of default length (4096).
 */
//================================================
// IntRingBuf()
//================================================
public IntRingBuf()
{
  _size=4096;
  _buf=new int[_size];
}

/**
 * Constructs a circular buffer of the given length.
 * @param size The length
 */
//================================================
// IntRingBuf(int size)
//================================================
public IntRingBuf(int size)
{
  // size must be positive: 0 makes add() fail on the first write, and a negative size fails here.
  _size=size;
  _buf=new int[_size];
}

/**
 * @return int The size of the circular buffer
 */
//================================================
// size()
//================================================
public int size()
{
  return _size;
}

/**
 * Clears the contents of the circular buffer.
 */
//================================================
// clear()
//================================================
public synchronized void clear()
{
  // The array is not zeroed; old values are unreachable once _nEntries is 0.
  _nEntries=0;
  _tail=0;
  _addCount=0;
  _snapshotSampleNum=0;
}

/*-------incTail---------------------------------
  private void incTail()
---------------------------------------------*/
private void incTail()
{
  if(++_tail >= _size) _tail=0;
}

/*-------incNEntries-----------------------------
  private void incNEntries()
---------------------------------------------*/
private void incNEntries()
{
  if(_nEntries < _size) ++_nEntries;
}


/*-------add-------------------------------------
  public synchronized void add(int val)
---------------------------------------------*/
public synchronized void add(int val)
{
  _buf[_tail]=val;
  incNEntries();
  incTail();
  // Wraps back to 0 instead of going negative after int overflow.
  if(++_addCount < 0) _addCount=0;
}


/*-------add-------------------------------------
  public synchronized void add(int[] val)
---------------------------------------------*/
public synchronized void add(int[] val)
{
  for(int i=0;i<val.length;++i) {
    add(val[i]);
  }
}

/**
 * Returns a new int array
 * with all entries arranged correctly with oldest value first.
 * @return int[]
 */
/*-------getIntSnapshot--------------------------
  public synchronized int[] getIntSnapshot()
---------------------------------------------*/
public synchronized int[] getIntSnapshot()
{
  if(_nEntries == 0) return null;
  // Records how many adds preceded this snapshot.
  _snapshotSampleNum=_addCount; // store for future use
  int[] ret=new int[_nEntries];
  // When full, the oldest value is at _tail. For example, size 4 with tail 1 returns buf[1..3] and
  // then buf[0]. When tail is 0, the first loop alone copies everything.
  if(_nEntries == _size) { // buf is full
    int j=0;
    int end=_tail-1;
    if(end < 0) end=_size-1;
    for(int i=_tail;i<_size;++i) { // oldest value...not end of buf!
      ret[j++]=_buf[i];
    }
    if(_tail>end) {
      for(int i=0;i<=end;++i) { // most recent value ...
        ret[j++]=_buf[i];
      }
    }
  }
  else { // buf is not full
    // Not full means no wrap has happened yet, so the values start at index 0 in order.
    for(int i=0;i<_nEntries;++i) {
      ret[i]=_buf[i];
    }
  }
  return ret;
}

public synchronized double[] getDoubleSnapshot()
{
  if(_nEntries == 0) return null;
  _snapshotSampleNum=_addCount; // store for future use
  double[] ret=new double[_nEntries];
  // Same ordering as getIntSnapshot(), converted to double.
  if(_nEntries == _size) { // buf is full
    int j=0;
    int end=_tail-1;
    if(end < 0) end=_size-1;
    for(int i=_tail;i<_size;++i) { // oldest value...not end of buf!
      ret[j++]=(double)_buf[i];
    }
    if(_tail>end) {
      for(int i=0;i<=end;++i) { // most recent value ...
        ret[j++]=(double)_buf[i];
      }
    }
  }
  else { // buf is not full
    for(int i=0;i<_nEntries;++i) {
      ret[i]=(double)_buf[i];
    }
  }
  return ret;
}

//================================================
// getSnapshotSampleNum()
//================================================
public int getSnapshotSampleNum()
{
  // Not synchronized, so it can miss a snapshot taken on another thread.
  return _snapshotSampleNum;
}

}
