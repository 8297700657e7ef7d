package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stand-in for the JBuilder component library's VerticalFlowLayout: stacks the visible components
 * top down at their preferred heights, each as wide as the container, 5 pixels apart. It keeps no
 * state, so one instance may lay out several containers.
 */
public class VerticalFlowLayout implements LayoutManager
{
  private static final int GAP = 5;

  /** Components are read from the container at layout time, so there is nothing to record. */
  public void addLayoutComponent(String name, Component comp)
  {
  }

  /** Components are read from the container at layout time, so there is nothing to forget. */
  public void removeLayoutComponent(Component comp)
  {
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    return size(parent, false);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return size(parent, true);
  }

  private Dimension size(Container parent, boolean minimum)
  {
    synchronized (parent.getTreeLock())
    {
      int w = 0;
      int h = GAP;
      for (int i = 0; i < parent.getComponentCount(); i++)
      {
        Component c = parent.getComponent(i);
        if (!c.isVisible())
          continue;
        Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
        w = Math.max(w, d.width);
        h += d.height + GAP;
      }
      Insets in = parent.getInsets();
      return new Dimension(w + 2 * GAP + in.left + in.right, h + in.top + in.bottom);
    }
  }

  public void layoutContainer(Container parent)
  {
    synchronized (parent.getTreeLock())
    {
      Insets in = parent.getInsets();
      int x = in.left + GAP;
      int w = parent.getWidth() - in.left - in.right - 2 * GAP;
      int y = in.top + GAP;
      for (int i = 0; i < parent.getComponentCount(); i++)
      {
        Component c = parent.getComponent(i);
        if (!c.isVisible())
          continue;
        int h = c.getPreferredSize().height;
        c.setBounds(x, y, w, h);
        y += h + GAP;
      }
    }
  }
}
