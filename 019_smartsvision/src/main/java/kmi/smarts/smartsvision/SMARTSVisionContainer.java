/*
 * Connects to a host and port, reads serialized SMARTSData objects one after another on a daemon
 * thread, and routes each one to a ScopePanel for its channel, creating panels up to
 * maxTxChannels. init builds the pane and status bar, connect starts the reader, and cleanup stops
 * it. All Swing changes from the reader thread are posted with invokeLater. The _quit flag and the
 * socket, guarded by this object's monitor, coordinate shutdown between cleanup and the reader
 * thread.
 */
package kmi.smarts.smartsvision;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import kmi.smarts.guilib.ScopePanel;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Live view of a unit's telemetry tee (kmi.smarts.module.TelemetryTee): reads the stream of
 * serialized SMARTSData from host:port and shows one ScopePanel per received channel (dig.chN),
 * up to maxTxChannels. CPV/SNS come from the keys CPV.&lt;dig&gt;.ch&lt;n&gt; and SNS.&lt;dig&gt;.ch&lt;n&gt;.
 * singlePane puts all scopes in one pane, otherwise each scope has its own tab.
 */
public class SMARTSVisionContainer extends java.awt.Container
{
  private String _host;
  private int _port;
  private boolean _realTimeFFT;
  private boolean _negative;
  private int _minBitLevel;
  private int _maxTxChannels;
  private Parameters _cpv;
  private Parameters _sns;
  private String _diagnostics;
  private boolean _singlePane;

  private JPanel _scopePane = new JPanel(new GridLayout(0, 1));
  private JTabbedPane _tabs = new JTabbedPane();
  private JLabel _statusBar = new JLabel();
  private final Hashtable _scopes = new Hashtable();
  private Socket _socket = null;
  private Thread _reader = null;
  /**
   * Written by cleanup and read on the reader thread, so it is volatile.
   */
  private volatile boolean _quit = false;

  public SMARTSVisionContainer(String host, String port, boolean realTimeFFT, boolean negative,
                               int minBitLevel, int maxTxChannels, Parameters cpv, Parameters sns,
                               String diagnostics, boolean singlePane)
  {
    _host = host;
    _port = Misc.atoi(port);
    _realTimeFFT = realTimeFFT;
    _negative = negative;
    _minBitLevel = minBitLevel;
    _maxTxChannels = maxTxChannels;
    _cpv = cpv;
    _sns = sns;
    _diagnostics = diagnostics;
    _singlePane = singlePane;
  }

  public void init() throws Exception
  {
    setLayout(new BorderLayout());
    add(_singlePane ? (java.awt.Component)_scopePane : _tabs, BorderLayout.CENTER);
    add(_statusBar, BorderLayout.SOUTH);
    _statusBar.setText("Telemetry " + _host + ":" + _port);
  }

  /** Starts the reader; it connects to the tee and feeds the scopes until cleanup. */
  public void connect()
  {
    // The reader runs readLoop once; it is not restarted when the connection ends.
    _reader = new Thread("SMARTSVision " + _host + ":" + _port)
    {
      public void run()
      {
        readLoop();
      }
    };
    // As a daemon the reader never keeps the JVM alive on its own.
    _reader.setDaemon(true);
    _reader.start();
  }

  private void readLoop()
  {
    try
    {
      Socket s = new Socket(_host, _port);
      // The check and the assignment happen under the monitor that cleanup also takes. If cleanup
      // already ran, the socket it could not see is closed here, so no connection is left open.
      synchronized (this)
      {
        if (_quit)
        {
          s.close();
          return;
        }
        _socket = s;
      }
      status("Connected to " + _host + ":" + _port);
      ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
      // cleanup closing the socket makes readObject throw, which ends this loop even while it is
      // blocked.
      while (!_quit)
      {
        SMARTSData data = (SMARTSData)in.readObject();
        ScopePanel scope = scopeFor(data);
        if (scope != null)
        {
          scope.addSamples(data.getSamples());
          scope.setSPS(data.getSPS());
          // Data from channels that have no panel, because the limit was reached, is read and
          // dropped.
          scope.render();
        }
      }
    }
    catch (Exception e)
    {
      // Errors caused by cleanup are not reported; any other error ends the loop with a status
      // message.
      if (!_quit)
        status("Disconnected: " + e);
    }
  }

  /** The scope of the data's channel; a new one while fewer than maxTxChannels are shown. */
  private ScopePanel scopeFor(SMARTSData data)
  {
    final String id = data.getUniqId();
    ScopePanel scope = (ScopePanel)_scopes.get(id);
    // Existing channels get their panel. Once maxTxChannels panels exist, a new channel returns
    // null.
    if (scope != null || _scopes.size() >= _maxTxChannels)
      return scope;
    final ScopePanel sp = new ScopePanel();
    String key = data.getDigitizerId() + ".ch" + data.getChNumber();
    sp.setRealTimeFFT(_realTimeFFT);
    sp.setNegative(_negative);
    sp.setMinBitLevel(_minBitLevel);
    sp.setDiagnostics(_diagnostics);
    // A key missing from the parameters leaves the panel's own CPV or SNS unchanged.
    if (_cpv.getValue("CPV." + key) != null)
      sp.setCPV(Misc.atod(_cpv.getValue("CPV." + key)));
    if (_sns.getValue("SNS." + key) != null)
      sp.setSNS(Misc.atod(_sns.getValue("SNS." + key)));
    sp.setChanId(id);
    sp.setChTitle(key);
    // The panel is registered at once on the reader thread so later data for the same id finds it,
    // while the Swing add is deferred to the event thread.
    _scopes.put(id, sp);
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (_singlePane)
          _scopePane.add(sp);
        else
          _tabs.addTab(id, sp);
        validate();
      }
    });
    return sp;
  }

  private void status(final String text)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        _statusBar.setText(text);
      }
    });
  }

  /** Closes the telemetry socket and stops the scopes. */
  public void cleanup()
  {
    synchronized (this)
    {
      _quit = true;
      if (_socket != null)
      {
        try
        {
          _socket.close();
        }
        catch (IOException e)
        {
        }
      }
    }
    // The panels are copied to an array first, so stopping them does not walk the table while the
    // reader may still add to it.
    Object[] scopes = _scopes.values().toArray();
    for (int i = 0; i < scopes.length; i++)
      ((ScopePanel)scopes[i]).quit();
  }
}
