package kmi.guiutil;

import java.awt.Component;

import javax.swing.JToggleButton;

/** A tool bar button that stays down when pressed; image as for ToolBarButton. */
public class ToolBarToggleButton extends JToggleButton
{
  public ToolBarToggleButton(Component owner, String imageName)
  {
    ToolBarButton.setup(this, owner, imageName);
  }
}
