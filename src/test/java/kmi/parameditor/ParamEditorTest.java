/*
 * Opens the parameter editor as a modal dialog on real files and checks what it writes when Ok is
 * pressed. A helper thread waits until the editor window shows, optionally edits its fields on the
 * event thread, and clicks Ok. Meanwhile the test thread waits inside the ParamEditor constructor
 * until the dialog closes. The written file is then read back with ConfigFile and compared:
 * against the typed values in one test, and against the file's own earlier values in the other.
 */
package kmi.parameditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import kmi.tools.ConfigFile;

/** Needs a display (run under xvfb-run): the editor is a modal dialog. */
class ParamEditorTest
{
  @TempDir
  Path dir;

  /** The values typed and ticked are written to the output file as key=value on Ok. */
  @Test
  @Timeout(60)
  void okWritesTheChosenValues() throws Exception
  {
    // The resource file defines three widgets, a string, a boolean and a choice, each as a named
    // block of key = value lines.
    File res = new File(dir.toFile(), "edit.res");
    FileWriter w = new FileWriter(res);
    w.write("A\n{\n Type = StringParamWidget\n Name = StationName\n Prompt = Station\n Default = KMI01\n"
            + " Validate = 1, 5, 0, 0, 0, 1\n}\nB\n{\n Type = BoolParamWidget\n Name = Record\n Prompt = Record\n"
            + " Default = false\n}\nC\n{\n Type = ChoiceParamWidget\n Name = SPS\n Prompt = Rate\n Default = 100\n"
            + " Choices = 50|100\n}\n");
    w.close();
    String out = new File(dir.toFile(), "out.cfg").getPath();
    ParamEditor ed = okAfter(res.getPath(), out, true);
    assertFalse(ed.isCancelled());
    ConfigFile cfg = new ConfigFile(out);
    cfg.read();
    // The field was set to "abc2", so the editor writes the string in upper case; Record was
    // ticked and SPS kept its default.
    assertEquals("ABC2", cfg.getValue("StationName"));
    assertEquals("true", cfg.getValue("Record"));
    assertEquals("100", cfg.getValue("SPS"));
  }

  /**
   * The shipped Q330TestGUI resources (Setup > Test GUI, LBB Database) take the station's own files
   * as they are: Ok is accepted and the values stay.
   */
  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void q330TestResourcesAcceptTheStationFiles() throws Exception
  {
    // Each case names a resource file, the station config it edits, and a key whose value must
    // survive an Ok with no edits.
    String[][] cases = { {"Q330Test.ped", "Q330Test.cfg", "DBDir"}, {"Q330LBB.ped", "db/LBB_0000001.cfg", "SensorAULAN"} };
    for (int i = 0; i < cases.length; i++)
    {
      File out = new File(dir.toFile(), "out" + i + ".cfg");
      // Works on a copy so that the station's own file is not overwritten.
      java.nio.file.Files.copy(new File("stations/q330test/" + cases[i][1]).toPath(), out.toPath());
      ConfigFile before = new ConfigFile(out.getPath());
      before.read();
      assertFalse(okAfter("stations/q330test/" + cases[i][0], out.getPath(), false).isCancelled());
      ConfigFile after = new ConfigFile(out.getPath());
      after.read();
      assertEquals(before.getValue(cases[i][2]), after.getValue(cases[i][2]));
    }
  }

  /** Opens the editor on res and out; a user thread (typing and ticking first if edit) presses Ok. */
  private static ParamEditor okAfter(String res, String out, final boolean edit) throws Exception
  {
    File metrics = new File("ParamEditorWinMetrics.cfg");
    // The editor writes this metrics file in the working folder; it is removed afterwards only if
    // this run created it.
    boolean hadMetrics = metrics.exists();

    Thread user = new Thread()
    {
      public void run()
      {
        try
        {
          // Polls every 50 ms, since the editor only appears once the constructor below shows the
          // modal dialog.
          while (editor() == null)
            Thread.sleep(50);
          // Swing components are touched on the event thread; invokeAndWait still runs while the
          // modal dialog is up, because a modal dialog keeps dispatching events.
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run()
            {
              Window ed = editor();
              if (edit)
              {
                ((JTextField)find(ed, JTextField.class, null)).setText("abc2");
                ((JCheckBox)find(ed, JCheckBox.class, null)).setSelected(true);
              }
              ((AbstractButton)find(ed, AbstractButton.class, "Ok")).doClick();
            }
          });
        }
        catch (Exception e)
        {
          // A failure here ends only this thread, and the dialog then stays open until the test
          // timeout.
          throw new RuntimeException(e);
        }
      }
    };
    user.start();
    // Blocks until Ok closes the modal dialog, so the join below returns right after.
    ParamEditor ed = new ParamEditor(null, "Test", res, out);
    user.join();
    if (!hadMetrics)
      metrics.delete();
    return ed;
  }

  private static Window editor()
  {
    // Only a showing ParamEditor counts, so an editor that exists but is not yet visible is
    // skipped.
    Window[] w = Window.getWindows();
    for (int i = 0; i < w.length; i++)
      if (w[i] instanceof ParamEditor && w[i].isShowing())
        return w[i];
    return null;
  }

  /** The first component of the class (with that action command, if given) under c. */
  private static Component find(Component c, Class type, String command)
  {
    // Searches depth first and returns the first match; a non-null command casts the match to
    // AbstractButton, so a command fits only button types.
    if (type.isInstance(c) && (command == null || command.equals(((AbstractButton)c).getActionCommand())))
      return c;
    if (c instanceof Container)
    {
      Component[] kids = ((Container)c).getComponents();
      for (int i = 0; i < kids.length; i++)
      {
        Component f = find(kids[i], type, command);
        if (f != null)
          return f;
      }
    }
    return null;
  }
}
