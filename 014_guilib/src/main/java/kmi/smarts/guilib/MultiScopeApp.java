package kmi.smarts.guilib;

import javax.swing.UIManager;

import kmi.guiutil.GUI;

public class MultiScopeApp {
  private static boolean packFrame = false;
  private static boolean _ranOnce=false;
  private static Object _lock=new Object();
  private static int _instanceCount=0;

//==========================================================
// Construct and show the application.
//==========================================================
  public MultiScopeApp() {
    createFrame("MultiScope");
  }

//==========================================================
// Application entry point.
//==========================================================
  public static void main(String[] args) {
    new MultiScopeApp();
  }

  public static MultiScopeFrame createFrame(String From) {
    // Counts every frame ever created and is used only for placement.
    _instanceCount++;

    // The look and feel is set once for all frames. If setting it fails, the default stays.
    synchronized(_lock) {
     //Set the look and feel once
      if(!_ranOnce) {
        _ranOnce=true;
        try {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e) {}
      }
    } // end sync

    //Validate frames that have preset sizes
    //Pack frames that have useful preferred size info, e.g. from their layout
    MultiScopeFrame frame = new MultiScopeFrame(From);
    if (packFrame) {
      frame.pack();
    }
    else {
      frame.validate();
    }
    //Place the window near the right edge, stacked by instance
    int frameWidth=Math.min(GUI.SCREEN_SIZE.width-100, 1032);

    // y cycles through 1, 257 and 513, so every fourth frame reuses the first position.
    frame.setLocation(GUI.SCREEN_SIZE.width-(frameWidth+10), 1+(_instanceCount-1)%3*256);
    frame.setVisible(true);

    return frame;
  }
}
