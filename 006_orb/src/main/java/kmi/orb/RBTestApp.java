package kmi.orb;

import java.io.File;
import java.io.IOException;

import kmi.tools.Misc;
import kmi.tools.RingBufferFile;
import kmi.tools.UserMsg;

/**
 * Console test of RingBufferFile: two file-backed buffers, then the same two checks with a null
 * filename. Each test fills records with a running byte counter and reads them back expecting the
 * same sequence.
 */
public class RBTestApp
{  //RBTestApp



  public static void main(String[] args)
  {  //main
    UserMsg.info("RingBufferFile Test App" + Misc.EOL);
    try
    {  //try
      (new RBTestApp()).init();
    }  //try
    catch (Exception exc)
    {  //catch - other errors
      UserMsg.debug(exc);
    }  //catch - other errors
  }  //main



  public void init()
  {  //init
    RingBufferFile buf;
      //Ring buffer
    String filename;
      //Stored file
    byte[] data1;
    byte[] data2;
    byte[] readData;
      //Record data read back
    int len1;
    int len2;
    long offset;
    long readOffset;
      //Offset of next record to validate
    byte bVal1;
    byte bVal2;
      //Val to store, & to validate
    int ct;
      //Loop iterator
    int recs;
      //# of records
    int loop;
      //Loop counter

    try
    {  //try-catch - file op errs
      //Create data records
      len1 = 55;
      len2 = 551;
      data1 = new byte[len1];
      data2 = new byte[len2];

      //Create ring buffer for 1st test
      bVal1 = (byte) 0;
      filename = "ring.rng";
      (new File(filename)).delete();
      UserMsg.info("Creating 1st ring buffer");
      buf = new RingBufferFile(5000, filename);
      UserMsg.info("Created 1st ring buffer");

      //1st test - store 80 records
      for (loop = 0; loop < 80; loop++)
      {  //loop
        //Write 80 records of 55 bytes each to a 5K+ ring buffer, starting with zero
        for (ct = 0; ct < len1; ct++)
        {  //element
          data1[ct] = bVal1;
          // The counter runs on across records and wraps at the byte limit. With 55-byte records,
          // record 3 starts at 110, its 18th byte is 127 and its 19th is -128.
          bVal1++;
        }  //element
        //Repeat the write until the buffer returns null
        while (buf.writeRecord(data1) != null)
        {  //retry
        }  //retry
      }  //loop

      //Count records
      offset = buf.getOldestDataOffset();
      recs = 0;
      // recs counts successful advances from the oldest offset, so the oldest record itself is not
      // included.
      while (offset >= 0)
      {  //adv to next rec offset
        offset = buf.getNextRecordOffset(offset);
        if (offset >= 0)
        {  //incr record ct
          recs++;
        }  //incr record ct
      }  //adv to next rec offset
      UserMsg.info("Records: " + recs);

      //Check data values
      offset = buf.getOldestDataOffset();
      ct = 0;
      // Restarts at zero on the assumption that nothing was evicted: 80 records of 55 bytes is
      // 4400 data bytes against a capacity of 5000.
      bVal1 = (byte) 0;
      while (offset >= 0)
      {  //loop recs - validate and adv offset
        readData = buf.readRecord(offset);
        if (readData == null)
          break;  //iterated all records

        for (loop = 0; loop < readData.length; loop++)
        {  //loop vals - validate incr assoc assoc run ct
          if (bVal1 != readData[loop])
          {  //fail
            UserMsg.error("*** Data invalid at record " + (ct + 1) + ", ix " + loop);
            // Leaves only the byte loop, after moving the expected counter past the rest of the
            // record so later records are still checked in step.
            bVal1 += readData.length - loop;
            break;
          }  //fail
          bVal1++;
        }  //loop vals - validate incr assoc assoc run ct

        //Adv to next rec offset & rec ct
        offset = buf.getNextRecordOffset(offset);
        ct++;
      }  //loop recs - validate and adv offset
      UserMsg.info("Validated 1st data of " + ct + " records");

      Misc.sleep(2000);

      //2nd test - store 5000 records, validate 1st data
      filename = "ring2.rng";
      (new File(filename)).delete();
      UserMsg.info("Creating 2nd ring buffer");
      // At 551 bytes per record, about 18 records fit in 10000 bytes (10000 / 551 is about 18.1),
      // so the 5000 writes wrap the buffer many times.
      buf = new RingBufferFile(10000, filename);
      bVal1 = (byte) 0;
      // bVal2 replays the write sequence separately, so validation does not disturb the write
      // counter.
      bVal2 = (byte) 0;
      // Taken before any write. It must be where the first record will land, because reads trail
      // writes by exactly one record.
      readOffset = buf.getOldestDataOffset();
      for (ct = 0; ct < 5000; ct++)
      {  //loop recs - set data, validate offset
        //Create data block with predictable values
        for (loop = 0; loop < len2; loop++)
        {  //loop
          data2[loop] = bVal1;
          bVal1++;
        }  //loop

        //Write to ring buffer, repeating until it returns null
        while (buf.writeRecord(data2) != null)
        {  //retry
        }  //retry

        //Count records
        offset = buf.getOldestDataOffset();
        recs = 0;
        while (offset >= 0)
        {  //adv to next rec offset
          offset = buf.getNextRecordOffset(offset);
          if (offset >= 0)
          {  //incr record ct
            recs++;
          }  //incr record ct
        }  //adv to next rec offset
        // Prints one line per write, 5000 lines per test.
        UserMsg.info("Record " + ct + ", ct: " + recs);

        //Validate data
        readData = buf.readRecord(readOffset);
        if (readData == null)
          break;  //iterated all records

        for (loop = 0; loop < readData.length; loop++)
        {  //loop vals - validate incr assoc assoc run ct
          if (bVal2 != readData[loop])
          {  //fail
            UserMsg.error("*** Data invalid at record " + (ct + 1) + ", ix " + loop);
            bVal2 += readData.length - loop;
            break;
          }  //fail
          bVal2++;
        }  //loop vals - validate incr assoc assoc run ct

        //Adv to next rec offset & check for extra rec(s)
        readOffset = buf.getNextRecordOffset(readOffset);
        // Only the record just validated should exist past the old read position. Anything
        // readable at the next offset means the write count and the read position have drifted
        // apart.
        if (buf.readRecord(readOffset) != null)
        {  //got extra rec
          UserMsg.error("*** Unexpected extra record at " + (ct + 1));
          break;
        }  //got extra rec
      }  //loop recs - set data, validate offset
      UserMsg.info("Validated 2nd data of 5000 records");

      Misc.sleep(2000);

      //3rd test - store 80 records
      UserMsg.info("Creating 3rd ring buffer");
      // Repeats the 1st test with a null filename instead of a file path. The expected data is
      // identical.
      buf = new RingBufferFile(5000, null);
      UserMsg.info("Created 3rd ring buffer");

      bVal1 = (byte) 0;
      for (loop = 0; loop < 80; loop++)
      {  //loop
        //Write 80 records of 55 bytes each to a 5K+ ring buffer, starting with zero
        for (ct = 0; ct < len1; ct++)
        {  //element
          data1[ct] = bVal1;
          bVal1++;
        }  //element
        //Repeat the write until the buffer returns null
        while (buf.writeRecord(data1) != null)
        {  //retry
        }  //retry
      }  //loop

      //Count records
      offset = buf.getOldestDataOffset();
      recs = 0;
      while (offset >= 0)
      {  //adv to next rec offset
        offset = buf.getNextRecordOffset(offset);
        if (offset >= 0)
        {  //incr record ct
          recs++;
        }  //incr record ct
      }  //adv to next rec offset
      UserMsg.info("Records: " + recs);

      //Check data values
      offset = buf.getOldestDataOffset();
      ct = 0;
      bVal1 = (byte) 0;
      while (offset >= 0)
      {  //loop recs - validate and adv offset
        readData = buf.readRecord(offset);
        if (readData == null)
          break;  //iterated all records

        for (loop = 0; loop < readData.length; loop++)
        {  //loop vals - validate incr assoc assoc run ct
          if (bVal1 != readData[loop])
          {  //fail
            UserMsg.error("*** Data invalid at record " + (ct + 1) + ", ix " + loop);
            bVal1 += readData.length - loop;
            break;
          }  //fail
          bVal1++;
        }  //loop vals - validate incr assoc assoc run ct

        //Adv to next rec offset & rec ct
        offset = buf.getNextRecordOffset(offset);
        ct++;
      }  //loop recs - validate and adv offset
      UserMsg.info("Validated 3rd data of " + ct + " records");

      Misc.sleep(2000);

      //4th test - store 5000 records, validate 1st data
      UserMsg.info("Creating 4th ring buffer");
      // Repeats the 2nd test with a null filename.
      buf = new RingBufferFile(10000, null);

      bVal1 = (byte) 0;
      bVal2 = (byte) 0;
      readOffset = buf.getOldestDataOffset();
      for (ct = 0; ct < 5000; ct++)
      {  //loop recs - set data, validate offset
        //Create data block with predictable values
        for (loop = 0; loop < len2; loop++)
        {  //loop
          data2[loop] = bVal1;
          bVal1++;
        }  //loop

        //Write to ring buffer, repeating until it returns null
        while (buf.writeRecord(data2) != null)
        {  //retry
        }  //retry

        //Count records
        offset = buf.getOldestDataOffset();
        recs = 0;
        while (offset >= 0)
        {  //adv to next rec offset
          offset = buf.getNextRecordOffset(offset);
          if (offset >= 0)
          {  //incr record ct
            recs++;
          }  //incr record ct
        }  //adv to next rec offset
        UserMsg.info("Record " + ct + ", ct: " + recs);

        //Validate data
        readData = buf.readRecord(readOffset);
        if (readData == null)
          break;  //iterated all records

        for (loop = 0; loop < readData.length; loop++)
        {  //loop vals - validate incr assoc assoc run ct
          if (bVal2 != readData[loop])
          {  //fail
            UserMsg.error("*** Data invalid at record " + (ct + 1) + ", ix " + loop);
            bVal2 += readData.length - loop;
            break;
          }  //fail
          bVal2++;
        }  //loop vals - validate incr assoc assoc run ct

        //Adv to next rec offset & check for extra rec(s)
        readOffset = buf.getNextRecordOffset(readOffset);
        if (buf.readRecord(readOffset) != null)
        {  //got extra rec
          UserMsg.error("*** Unexpected extra record at " + (ct + 1));
          break;
        }  //got extra rec
      }  //loop recs - set data, validate offset
      UserMsg.info("Validated 4th data of 5000 records");

      Misc.sleep(2000);
    }  //try-catch - file op errs
    catch (IOException exc)
    {  //catch - file op errs
      // Only IOException is handled here. Runtime exceptions reach the catch in main and are
      // logged through UserMsg.debug.
      UserMsg.error("*** FAILED");
    }  //catch - file op errs
  }  //init



}  //RBTestApp
