package kmi.smarts.guilib;

import java.awt.Color;
import java.awt.FontMetrics;

import javax.swing.JFrame;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.GMTCalendar;
import kmi.tools.Parameters;

//--------------------------------------------------------------------------------------
class OASISStatusUpdateWorker
extends Thread
{
    /**
     * While true, each pass skips all refresh work but the loop still sleeps, so the thread stays
     * alive until interrupted.
     */
    volatile boolean _paused = false;
    /**
     * -1 means no data flow seen yet, and the gray-out check needs a positive value, so the
     * indicator cannot go gray before the first activity.
     */
    long _timeOfLastSystemActivity = -1;
    long _lastNArrivals = 0;
    long _lastNGroupsPublished = 0;
    int _lastDisplayedEventCount = 0;
    long _lastDataTime = 0;
    long _lastLogTime = 0;
    JFrame _lastBuildingObject = null;

    /**
     * Stamped once at the start of each unpaused pass, so every age check in that pass compares
     * against this one value.
     */
    public long _lastStatusUpdateTime = 0;
    String _lastDisplayedEventTime = "";
    String pvalue, fvalue;
    StringBuffer lvalue;
    OASISGUI _parent;

    public OASISStatusUpdateWorker(OASISGUI parent)
   {
		_parent = parent;
   }

    /* ------------------- run ---------------------------
     *
     * Main loop for the thread.
     * ------------------ run ----------------------------
     */
    public void run()
   {
		Parameters params = RuntimeParams.getParams();

		try
		{
			// An interrupt during the sleep throws out of the loop into the catch below, which
			// ends the thread.
			while (!this.isInterrupted())
			{
				if (!_paused)
				{
					String name;

					 // See if there's a new digitizer
					 _parent.checkForNewDigitizers();

					 
					// update the status timer
					_lastStatusUpdateTime = System.currentTimeMillis();

					int col = 2;
					boolean forceLog = false;

					// Determine the size of the columns in the status display window based on the 
					// Amount of space (number of chars need for the text) required to display the data
					double[] colWidths = new double[_parent.digitizerActivity().getNColumns()];
					
					// Set the first columns 'manually'
					int[] rbUp = new int [_parent.nameList().size()];
					FontMetrics headerMetrics = _parent.digitizerActivity().getFontMetrics(_parent.digitizerActivity().getHeaderFont());
					for (col = 0; col < _parent.digitizerActivity().getNColumns(); col++)
					{
						// Each column starts at 1.5 times its title width, for example 40 px to 60
						// px. Cell contents can only widen it.
						colWidths[col] = headerMetrics.getStringBounds(_parent.digitizerActivity().getColumnTitle(col), _parent.digitizerActivity().getGraphics()).getWidth() * 1.5;
					}
					FontMetrics cellMetrics = _parent.digitizerActivity().getFontMetrics(_parent.digitizerActivity().getCellFont());
					for (int j = 0; j < _parent.srcList().size(); j++)
					{
						// Rows start as "no data" (-1), and only sources heard from recently are
						// marked up below.
						_parent.digitizerActivity().setTextAt( j,0,(String)_parent.srcList().get(j));
						_parent.digitizerActivity().setTextAt( j,1,(String)_parent.nameList().get(j));
						rbUp[j] = -1;
					}

					for (int i = 0; i < _parent.nSources(); i++)
					{
						// A time of zero or less means this source never reported, so its row
						// keeps the default -1 and its colors are left as they were.
						if (_parent.arrivalTimes()[i] <= 0) 
						{
							// We never heard from this rb...
							continue;
						}
						
						// Sources are numbered from 1, so index 0 matches the list entry "rb1".
						name = "rb" + (i+1);
						// Find the index name in the total lists (go ahead and do it for 
						// all rbs until we find it.  It's not a time critical routine...
						for (int j = 0; j < _parent.srcList().size(); j++)
						{
							if (((String) _parent.srcList().get(j)).equals(name))
							{
								// A source silent for more than 30000 ms (30 s) is grayed and
								// counted as down.
								if (_lastStatusUpdateTime > _parent.arrivalTimes()[i] + 30000) 
								{
									_parent.digitizerActivity().setBgColorAt(j,0,Color.gray);
									_parent.digitizerActivity().setFgColorAt(j,0,Color.white);
									rbUp[j] = -1;
								} 
								else
								{
									_parent.digitizerActivity().setBgColorAt(j,0,Color.green);
									_parent.digitizerActivity().setFgColorAt(j,0,Color.black);									
									rbUp[j] = 1;
								}
							}
						}
						
					}

					// Look through the monitored parameters to update the gui
					for (int i = 0; i < _parent.nDigitizers(); i++)
					{
						// Log line format is "Status OK" or "Status NO DATA", then ",value" for
						// each enabled parameter in order.
						lvalue = new StringBuffer("Status ");
						if (rbUp[i] == 1)
						{
							lvalue.append("OK");
						}
						else
						{
							lvalue.append("NO DATA");
						}
						// Columns 0 and 1 hold source and name. Only enabled parameters advance
						// col, so disabled ones take no column.
						col = 2;
						
						if (_parent.parameters() != null)
						{
  						for (int j = 0; j < _parent.parameters().size(); j++)
  						{
  							 OASISDigitizerParameters p = (OASISDigitizerParameters) _parent.parameters().get(j);

								// Skip if this param is not enabled
								if (p.getEnable() != 1 )
								{
									 continue;
								}

  							 // With Republish the key is "<src>.<dig>.Local<keyname>", for example
  							 // "rb1.D1.LocalTemp". Otherwise it is "rb<n>.Local<keyname>".
  							 if (params.getBoolean("Republish", false))
  							 {
									  pvalue = null;

									  // This check prevents index out of bounds
									  if ( (i < _parent.srcList().size()) &&
									       (i < _parent.digList().size()) )
									  {
										   // Get the local copy of the republished variable
										   pvalue = params.getValue( _parent.srcList().get(i) + "." + 
					  												   _parent.digList().get(i) + ".Local" + 
					  												    p.getKeyname() );
									  }
  							 }
  							 else
  							 {
									  // Display the rb-indexed copy of the variable
									  pvalue = params.getValue("rb" + (i+1) + ".Local" + p.getKeyname() );
  							 }

  							 // See if we got the parameter we wanted
  							 fvalue = "N/A";
  							 if (pvalue != null)
  							 {
  								  fvalue = p.format(pvalue);

  								  _parent.digitizerActivity().setTextAt( i, col, fvalue);
  								  _parent.digitizerActivity().setBgColorAt( i, col, p.color(pvalue));
  								  _parent.digitizerActivity().setFgColorAt( i, col, p.fontColor(pvalue));
  							 }
  							 else
  							 {
  								  // A missing value shows "N/A" but keeps the cell's previous
  								  // colors.
  								  _parent.digitizerActivity().setTextAt( i, col, fvalue);
  							 }

  							 // Resize the column width to the longest cell contents
  							 double pixels = cellMetrics.getStringBounds(fvalue, _parent.digitizerActivity().getGraphics()).getWidth() * 1.2;
  							 // A column only grows within a pass. Widths are rebuilt every pass,
  							 // so it can shrink on the next one.
  							 if (pixels > colWidths[col])
								 {
									  colWidths[col] = pixels;
  							 }
	
  							 // Log the status info
  							 lvalue.append(",");
  							 lvalue.append(fvalue);
							 col++;
						}
				   	}

						// log to file once per log interval
						if (_lastStatusUpdateTime > _lastLogTime + _parent.logInterval() * 60 * 1000)
						{
	 						 forceLog = true;
							 _parent.digitizerLog(i, lvalue.toString());
						}
					 }
					for (int i = 0; i < _parent.digitizerActivity().getNColumns(); i++)
					{
						_parent.digitizerActivity().setColWidth(i, (int) colWidths[i]);
					}
	
					if (forceLog)
					{
	 					 _lastLogTime = _lastStatusUpdateTime;
	 					 int jCheck = 0;
					}
	
					 // Check for data flow and set the system activity status /////////////////////////
	
					// See if the arrival and published group counts have changed recently
					long nArrivals = params.getLong("DataIntegrator.NArrivals", 0);
					long nGroups = params.getLong("DataIntegrator.NGroupsPublished", 0);
					// Both counters must change to count as activity. If only one moves, this
					// falls through to the timeout check.
					if ((nArrivals != _lastNArrivals) && (nGroups != _lastNGroupsPublished))
					{
	 					 _lastNArrivals = nArrivals;
	 					 _lastNGroupsPublished = nGroups;
	
	 					 _timeOfLastSystemActivity = _lastStatusUpdateTime;
	
	 					 // "Data flow resuming" is logged only when coming back from gray.
	 					 if (_parent.activityColor() == Color.gray)
						 {
	  						 _parent.systemLog( "Data flow resuming");
	 					 }
	 					 _parent.setActivityColor(Color.green);
	
					}
	
					// See if we need to go gray due to data flow problems
					else if ((_timeOfLastSystemActivity > 0) && 
							(_lastStatusUpdateTime > _timeOfLastSystemActivity + 200000) &&
						   (_parent.activityColor() != Color.gray))
					{
	 					 _parent.setActivityColor(Color.gray);
	 					 _parent.systemLog( "Data flow problems");
					}
					
					 //  Update the trigger level based on the highest level
					 Color trigColor = _parent.activityColor(); // Start out with the activity color
					 // A trigger level of 1 to 3 overrides the activity color. Any other level
					 // shows green or gray.
					 switch(_parent.triggerLevel())
					 {
						  case 1:
					       trigColor = Color.yellow;
					       break;
						  case 2:
					       trigColor = Color.orange.darker();
					   		 break;
						  case 3:
					       trigColor = Color.red;
					       break;
						  default:
					       break;
					 }
	
					// Set the system activity display
					if (_parent.statusColor() != trigColor)
					{
						 _parent.systemActivity().setBackground(trigColor);
						 _parent.setStatusColor(trigColor);
					}
	
					// Set the system activity display in the Building frame if it is used
					if (_parent.building() != null)
					{
						 // And set the data and event display in the Building frame if it exists
   					 if (_parent.building().statusColor() != trigColor)
   					 {
						  _parent.building().systemActivity().setBackground(trigColor);
						  // Foreground and caret are set to the background color, so the area
						  // shows only the solid color.
						  _parent.building().systemActivity().setForeground(trigColor);
						  _parent.building().systemActivity().setCaretColor(trigColor);
   					 	 _parent.building().setStatusColor(trigColor);
   					 }
					}
	
					// Now set the most recent datatime stamp /////////////////////////////////////////
	
					boolean update = false;
					long mostRecentQueuedTime;
	
					mostRecentQueuedTime = params.getLong("DataIntegrator.NewestNomTQueued", 0);
	
					// Update the most recent data time
					if (mostRecentQueuedTime != _lastDataTime)
					{
						 update = true;
	
						 _lastDataTime = mostRecentQueuedTime;
					}
	
					// And the event count...
					int eventCount = 0;
	
					Parameters pvs = SMARTSModule.getPersistentConfig();
					eventCount = pvs.getInt("EventCount", 0);
	
					if (eventCount != _lastDisplayedEventCount)
					{
						update = true;
						_lastDisplayedEventCount = eventCount;
						// log to file
	   				 _parent.systemLog( "New event count: " + _lastDisplayedEventCount);
					}
	
					// Finally, get the last recorded event time...
					String lastEventTime = params.getValue("LastEventLocal", "None");
	
					// If the event counter indicates that no events have been detected, 
					// ignore the event time string (it could contain some leftover string
					// from the regenerator that is not a real event).
					if (eventCount <= 0)
					   lastEventTime = "None";
	
					if (!_lastDisplayedEventTime.equals(lastEventTime))
					{
						update = true;
						_lastDisplayedEventTime = lastEventTime;
					}
	
	
					// Update the building display management object
					if (_lastBuildingObject == null && _parent.building() != null)
					{
						update = true;
					}
					_lastBuildingObject = _parent.building();
	
					// Update the display
					if (update)
					{
						// Zero means nothing has been queued yet, shown as "None".
						if (_lastDataTime == 0)
	 					{
							 _parent.lastDataTime().setText("None");
							 if (_parent.building() != null)
							 {
								  _parent.building().lastDataTime().setText("None");
							 }
		
	 					}
	 					else 
	 					{
	  						 String tmp = new GMTCalendar(_lastDataTime).toShortString();
	  						 _parent.lastDataTime().setText(tmp);
	  						 if (_parent.building() != null)
	  						 {
	  							  _parent.building().lastDataTime().setText(tmp);
	  						 }
	 					}
	
						 _parent.eventCount().setText("" + _lastDisplayedEventCount);
						 if (_parent.building() != null)
						 {
							  _parent.building().eventCount().setText("" + _lastDisplayedEventCount);
						 }

						  _parent.lastEvent().setText(_lastDisplayedEventTime);
						  _parent.statusPane().revalidate();
						  
						  if (_parent.building() != null)
						  {
						   _parent.building().lastEvent().setText(_lastDisplayedEventTime);
						  }
					}
	
					_parent.digitizerActivity().repaint();
				}
				
				// Passes run every 2 s, paused or not.
				Thread.sleep(2000);
			}
		}
		catch (java.lang.InterruptedException e)
		{
			System.out.println ("OASISStatusUpdateWorker 1: " + e.toString());
		}
   }

    /**
     * Setting the persisted count to "0" makes the next pass log the new count and show "None" as
     * the last event time.
     */
    public void eventReset()
   {
		Parameters pvs = SMARTSModule.getPersistentConfig();
		pvs.setValue("EventCount", "0");
		_parent.systemLog("Event counts reset");
   }

    public void alarmReset()
   {
		// Argc must match the number of ArgvN entries that follow.
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "OASIS");
		p.setValue("Argv1", "AlarmReset");
		SMARTSModule.broadcast(p);
   }

    public void pause()
   {
	 	 _paused = true;
   }

    public void unpause()
   {
	 	 _paused = false;
   }
}
