package kmi.smarts.smartstalk;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.smarts.lib.SMARTSVersion;

/**
 * Frame2's about box: program name, version and copyright year; OK closes it.
 */
public class Frame2_AboutBox extends JDialog
{
  public Frame2_AboutBox(Frame2 owner)
  {
    // The true makes the dialog modal, so Frame2 takes no input while it is shown.
    super(owner, "About", true);
    JPanel text = new JPanel(new GridLayout(3, 1));
    text.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
    text.add(new JLabel("KMI ModuleDoc: module documentation"));
    text.add(new JLabel("Version " + SMARTSVersion.getSWVersionStr()));
    text.add(new JLabel("Copyright (c) " + SMARTSVersion.getCopyRightYear() + " KMI"));
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    JPanel south = new JPanel();
    south.add(ok);
    getContentPane().add(text, BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    // pack() only sizes the dialog to fit its labels and button; the caller still has to make it
    // visible.
    pack();
  }
}
