/*
 * Paints a read-only text summary of the current filter onto a double-buffered canvas. Each paint
 * pulls the design, type, corners, attenuation, ripple and sample rate from the calling
 * FilterScreen. It pulls state, status, a label and the a and b degrees from the calling
 * ActivityPanel, so the display shows whatever those hold at repaint time. Text is drawn to an
 * offscreen image, which is then copied to the screen in one step. The static limit flag is shared
 * by every instance and cleared by each constructor.
 */
package kmi.filtergen;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**********************************************************************************
 * The MonitorPanel displays information about the current filter that the
 * user is working on, together with the state and status reported by the
 * ActivityPanel.
 **********************************************************************************/

public class MonitorPanel extends Canvas {

  public static final String 
    filDesignString = "Design  : ",
    filTypeString = "Type    : ",
    filMethodString = "   Bilinear Transform",	
    filRealizationString = "   1st & 2nd Sections",	
    filCorner_sString = " Corner(s)   : ",
    filAttenuationString = " Attenuation : ",
    filRippleString = " Ripple      : ",
    filSampleRateString = " Sample Rate : ",
    filSpaceString = "  ",
    stateString = "State         :  ",
    infoString = "FILTER Info   :  ";
 
  public String[] design_identifier = {
   "Butterworth    "
  };

	public String[] filter_identifier = {
   "Low pass ",
   "High pass",
   "Band pass"
  };
  
  public int final_filter_degree = 0;
  	
  public ActivityPanel callingPanel;
  public FilterScreen callingScreen;
  
  Dimension minSize;
  public String designStr, typeStr;
  
  public int typeStrIdx = 0;
  
  /** If there has been a limit exceeded set to true */
  public static boolean limited = false;

  Image offscreenImage;
  Graphics offscreenGraphics;
  
  /**
   * Rows are 14 pixels apart (font height 10 plus gutter 4) starting at 12. That puts y12, the
   * last row drawn, at 166, inside the 175-pixel minimum height.
   */
  private int 
  font_height = 10,
  gutter = 4,
  new_line = font_height + gutter,
  x = 5,
  y1 = 12,
  y2 = y1+new_line,
  y3 = y2+new_line,
  y4 = y3+new_line,
  y5 = y4+new_line,
  y6 = y5+new_line,
  y7 = y6+new_line,
  y8 = y7+new_line,
  y9 = y8+new_line,
  y10 = y9+new_line,
  y11 = y10+new_line,
  y12 = y11+new_line,
  y13 = y12+new_line;

  boolean initialized = false;    
   

  /** Initialize the design string */
  public MonitorPanel(ActivityPanel callingPanel, FilterScreen callingScreen) {
    this.callingPanel = callingPanel;
    minSize = new Dimension(100,175);
    designStr = new String("--");
    typeStr = new String("--");
    this.callingScreen = callingScreen;
    limited = false;
  };

  public Dimension preferredSize() {return minimumSize();}
  public synchronized Dimension minimumSize() {return minSize;}

  /**
   * Returns the larger of the a and b degrees: a=4 and b=2 give 4, and a tie returns the a degree.
   */
  public int filterDegree() {
  	int lhs_deg = callingPanel.get_a_degree();
  	int rhs_deg = callingPanel.get_b_degree();
  	int temp = 0;
  	if(lhs_deg>=rhs_deg) {
	  	temp = lhs_deg;
	  } else temp = rhs_deg;
  	return temp;
  }      
  
  public static void setLimitFlag() {limited = true;}
  public static void clearLimitFlag() {limited = false;}
  public static boolean getLimitFlag() {return limited;}
 
  /**
   * typeStrIdx is shared with getFilterIDString, and whichever runs last sets the value paint
   * tests. The design index must be 0, the only design_identifier entry.
   */
  public void getDesignIDString() {
  	typeStrIdx = callingScreen.getDesignIdentifierIdx();
  	designStr = design_identifier[typeStrIdx];
  }
  public void getFilterIDString() {
  	typeStrIdx = callingScreen.getFilterIdentifierIdx();
  	typeStr = filter_identifier[typeStrIdx];
  }
    
  /** Draw the filter parameters on the screen */
  public void paint(Graphics g) {
    Dimension d = getSize();
    int width = d.width;
    int height = d.height;
    
    // Initialize offscreen image if necessary
    if(!initialized || offscreenImage.getWidth(null) != width
       || offscreenImage.getHeight(null) != height) {
      offscreenImage = createImage(width,height);
      offscreenGraphics = offscreenImage.getGraphics();
      initialized = true;
    }
    // Fill background
    offscreenGraphics.setColor(callingPanel.getBackgroundColor());
    offscreenGraphics.fill3DRect(0,0,width-1,height-1,true);
    
    // Write text
    offscreenGraphics.setColor(Color.blue);
    offscreenGraphics.setFont(new Font("Courier", Font.PLAIN, 12));
    
  	// The filter call runs second, so typeStrIdx holds the filter index for the corner test below.
  	getDesignIDString();
  	getFilterIDString();

	offscreenGraphics.drawString (filDesignString + designStr, x, y1);
  	offscreenGraphics.drawString (filTypeString + typeStr, x, y2);
  	
    offscreenGraphics.drawString (filMethodString, x, y3);
    offscreenGraphics.drawString (filRealizationString, x, y4);
    // Index 0 or 1 (low or high pass) prints one corner, and any other index prints both.
    if (typeStrIdx == 0 || typeStrIdx == 1) {
    	offscreenGraphics.drawString (filCorner_sString
  					      + callingScreen.getFirstCorner()
  					      + "Hz", x, y5);
  	}
  	else {
    	offscreenGraphics.drawString (filCorner_sString
  					      + callingScreen.getFirstCorner()
  					      + "Hz  " 
  					      + callingScreen.getSecondCorner()
  					      + "Hz", x, y5);
    }
    offscreenGraphics.drawString (filAttenuationString
				   + callingScreen.getAttenuation()
				   + "dB", x, y6);
    offscreenGraphics.drawString (filRippleString
				   + callingScreen.getRipple()
				   + "dB", x, y7);				   				   				   
    offscreenGraphics.drawString (filSampleRateString
				   + callingScreen.getSampleRate() + " /s", x, y8);
    offscreenGraphics.drawString (filSpaceString, x, y9);

    offscreenGraphics.drawString (stateString + callingPanel.getState(), x, y10);
    offscreenGraphics.drawString (infoString + callingPanel.getStatus(), x, y11);
    
    // Kept in a public field as well as drawn, so it holds the degree from the latest paint.
    final_filter_degree = filterDegree();
    offscreenGraphics.drawString (callingPanel.getFDS() + final_filter_degree, x, y12);
    
	// Copy offscreen image to screen
    g.drawImage(offscreenImage,0,0,this);
	}
}
