package kmi.guiutil;

import java.awt.Component;
import java.awt.Insets;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * An icon button for a tool bar. The image is a resource beside the owner's class; when it is
 * absent the button shows the image name instead.
 */
public class ToolBarButton extends JButton
{
  public ToolBarButton(Component owner, String imageName)
  {
    setup(this, owner, imageName);
  }

  static void setup(AbstractButton b, Component owner, String imageName)
  {
    URL url = owner == null ? null : owner.getClass().getResource(imageName);
    if (url != null)
      b.setIcon(new ImageIcon(url));
    else
    {
      int dot = imageName.lastIndexOf('.');
      b.setText(dot > 0 ? imageName.substring(0, dot) : imageName);
    }
    b.setMargin(new Insets(1, 1, 1, 1));
    b.setFocusable(false);
  }
}
